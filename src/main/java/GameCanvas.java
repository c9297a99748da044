import app.state.Anchor;
import app.state.Attributes;
import app.state.Band;
import app.state.Bank;
import app.state.Camera;
import app.state.Channel;
import app.state.CombatStats;
import app.state.Context;
import app.state.Coords;
import app.state.Frame;
import app.state.GameState;
import app.state.Header;
import app.state.Inventory;
import app.state.Link;
import app.state.Mark;
import app.state.Model;
import app.state.MoveState;
import app.state.Palette;
import app.state.Placement;
import app.state.PlayerState;
import app.state.PlayerState2;
import app.state.Profile;
import app.state.Progress;
import app.state.Rect;
import app.state.Region;
import app.state.SaveRecord;
import app.state.SessionState;
import app.state.Settings;
import app.state.Slots;
import app.state.Sprite;
import app.state.Table20;
import app.state.Ticket;
import app.state.Timer;
import app.state.Tracker;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import java.io.InputStream;
import app.state.GameState2;
import app.state.Transform;
import app.state.UnitState;

/**
 * A Canvas that also implements Runnable, so one instance can both paint and be handed to a Thread
 * to drive its own loop. It keeps the state for every screen and mini-game as fields.
 */
class GameCanvas extends Canvas implements Runnable {
    /**
     * Off unless set elsewhere. cheatLevel holds 10 from the start whether or not cheatMode is on.
     */
    boolean cheatMode = false;
    int cheatLevel = 10;
    Mose2 midlet;
    Font font;
    SoundPlayer menu = null;
    Graphics gameGraphics;
    /**
     * Starts null; any draw through it must wait until the image has been created.
     */
    Image backBuffer = null;
    Graphics screenGraphics;
    Image frameImage2 = null;
    Graphics bufferGraphics;
    int frameIndex;
    int frameStep;
    int charWidth = 19;
    int charHeight = 18;
    long startTime = 0;
    long lastTime = 0;
    int score = 0;
    /**
     * Starts true, so anything that reads it before a save is checked treats a saved game as
     * present.
     */
    boolean hasSavedGame = true;

    // name and description of each pet
    String[][] petProfiles = {new String[]{"小阿", "梦想是周游全世界!"}, new String[]{"粉红佳人", "你想知道我心里有什么吗?"}, new String[]{"高高", "极具气概,令人着迷的男子!!"}, new String[]{"索尼", "那只跑得飞快的经典蓝色刺猬"}, new String[]{"芒果兵曹", "长得像只蜘蛛的芒果士兵"}, new String[]{"大亨", "黑客大亨,我爱网络!"}, new String[]{"老家伙", "已经活了286年,并且还将继续活下去的老乌龟."}, new String[]{"小火龙", "虽然现在我还很小,但总有一天我会成为喷火巨龙!"}, new String[]{"赤蝎将军", "全世界总有一天会属于我."}, new String[]{"死神", "我签了份终身收割灵魂的合同!"}, new String[]{"轰炸机", "听到我俯冲时发出的尖啸了吗!"}, new String[]{"鱿鱿", "其实以前我会变色的"}, new String[]{"旺财", "我是很有名的哦!"}, new String[]{"国宝", "对,我就是大熊猫,我就是国宝."}, new String[]{"嘭", "别烦我,不然炸你哦!"}};
    /**
     * Thirteen entries. Entry 0 costs nothing, the values never go down, and from the ninth entry
     * on each step costs 700; for example entries 0 to 3 add up to 0 + 300 + 400 + 400 = 1100.
     */
    int[] expCost = {0, 300, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 700};
    /**
     * Four labels. The array reference is final but its elements can still be reassigned.
     */
    public final String[] upgradeNames = {"提高金币的出现率", "加快反应速度", "提升跳跃高度", "提升移动速度"};
    public final String backgroundNames[] = {"基本", "万圣节", "秋天", "圣诞节", "纪念日"};
    /**
     * One hint per entry, eighteen in all. The digits in parentheses are the keypad keys that
     * match the arrow or dot symbols before them, and "无" marks an entry with no key. Keep the
     * count in step with whatever index selects the hint.
     */
    public final String[] controlKeys = {"●(5)", "←/→(4/6)", "←/→(4/6)", "●(5)", "←确认→(4/5/6)", "●(5)", "●(5)", "无", "●(5)", "●(5)", "←/→(4/6)", "●(5)", "●(5)", "●(5)", "●(5)", "←/→(4/6)", "●(5)转换方向", "●(5)"};
    /**
     * This and the other public finals below have no initializer here. Java requires every
     * constructor to assign each of them exactly once, or the class will not compile.
     */
    public final String controlHelp;
    public final String[] labels2;
    public final String[] levelHints;
    public final String[] names;
    public final String[] cardNames;
    public final String[] cardDescs;
    public final String[] stageNames;
    Coords pointA;
    Coords pointB;
    Coords pointC;
    Coords pointD;
    Coords resultPoint;
    int screenState;
    int prevScreenState;
    int screenMode;
    int blockedFlag;
    int[] boardPositions;
    int[] altSlotIndexes;
    public final int[] bonusMultipliers;
    public final int[] comboLimit;
    public final int[] bonusGainA;
    public final int[] baseScore;
    public final int[] comboBonus;
    public final int[][] shieldTable;
    public final int[][] cellColors;
    public final int[][] shieldColors;
    public final int[] maxExp;
    public final int[] itemIds;
    public final int[] bonusTable;
    Attributes attributes;
    Attributes viewport;
    Attributes backdrop3;
    Slots viewport2;
    Slots ballManager;
    Slots coinManager;
    Frame palette;
    SaveRecord[] frames;
    GameState[] opponents;
    GameState launcher;
    int currentStage;
    int[][] layout;
    public final byte[][] tileMap;
    int screenWidth;
    int screenHeight;
    int statusTextX;
    int statusTextY;
    int drawTarget;
    int nextState;
    int phase3;
    int resumeScreen;
    byte animPhase;
    byte speedLevel;
    byte effectId;
    byte menuFlag;
    int phase2;
    int speedStep;
    int frameDelay;
    int level2;
    int slideStep;
    int frameCounter;
    String imageName;
    int started;
    Model playerData;
    int menuSel;
    int idleTimer;
    int confirmStep;
    int phase;
    int playerCount;
    int difficulty;
    int mode;
    int[] laneIndex;
    int[] lastTouchY;
    int cursorRow;
    int dialogState;
    int overlayState;
    int bgmOffset;
    int menuIndex;
    int resultIndex;
    int[] gaugeValues;
    int countdown;
    int menuTimer;
    int newCount;
    int menuOffset;
    byte inputKey;
    byte inputState;
    byte lastKey;
    byte phaseFlag;
    int[] trailX;
    int[] trailY;
    int trailLength;
    Tracker[] players;
    int gearTimer;
    int cooldown2;
    int score2;
    int streak;
    int bestStreak;
    int hitCount;
    int lives;
    int level;
    int maxLevel2;
    int levelTimer;
    int spawnTimer2;
    int multiplier;
    int bonusCount2;
    int spawnTimer;
    int spawnRate;
    int baseSpawnDelay;
    int spawnRange;
    public final int maxBalls;
    int[] order;
    int[] rowY;
    int cameraHeight2;
    int idleTicks;
    int frameDelay2;
    int scrollSpeed;
    Vector3 cloudPos;
    Vector3 cloudDrift;
    long sessionStartSeconds;
    long sessionElapsed;
    int changed;
    int moveStep;
    int moveTimer;
    int hitsLeft;
    int moveCount;
    public final int[] iconOrder;
    public final int[][] dropTable;
    public final int[][] riseTable;
    public final int[][] cellGrid;
    public final int[][] cardCounts;
    public final int[][] rightMoves;
    public final int[][] pathA;
    public final int[][] pathB;
    public final int[][] pathC;
    public final int[][] pathD;
    public final int[][] pathE;
    public final int[][] pathF;
    public final int maxSlots2;
    PlayerState2[] turrets;
    int lastY;
    int lastX;
    int turretCount;
    int rotation;
    Vector3 flagCounter;
    Vector3 flagTimer;
    Vector3 flagScore;
    Vector3 backdrop2;
    Vector3 cameraB;
    int bonusTimer;
    public final int[][] gridLayout;
    int gridX;
    int gridStep;
    int gridIndex;
    int gridCols;
    int gridRows;
    int cellWidth;
    int cellHeight;
    int baseX;
    int baseY;
    int rowCount;
    int columnOffset;
    int gridY;
    int rowOffset;
    int selectedCell;
    int bonusTimer3;
    int[] cellTypes;
    int cellCount;
    int tilt;
    int scrollOffset;
    int scrollLimit;
    int amount;
    GameState currentPet;
    int blinkTimer;
    int[] statValues;
    int[] statLimits;
    int[] bonusC;
    int[] bonusD;
    int bonusLevel;
    int bonusPercent2;
    int boostTime;
    int bonusPercent;
    int[] bonusE;
    int[] bonusF;
    int[] bonusG;
    int[] bonusH;
    int[] healAmount;
    int[] boostAmount;
    int healTimer;
    int boostTimer;
    int bonusTimer4;
    int bonusState;
    public final int boardSize2;
    public final int[] rewardIds;
    public final int[] frameDelays;
    public final String[] labels;
    int blinkCounter;
    public final int[][] rewardTable;
    public final int[] patternLevels;
    int[] completed;
    int[][] flags;
    int patternIndex;
    public final int gameDuration;
    public final int[][] conditionTable;
    int cardCount;
    int cardIndex;
    int[] hitCounts;
    int pageCount;
    int pageIndex;
    int pageSize;
    int cursorIndex2;
    int pickMode;
    int[][] eventQueue;
    int hoverIndex;
    int[] pendingHits;
    int holdIndex;
    int medalState;
    int levelUpState;
    int dropTimer;
    int[] dropSlots;
    int[] dropCounts;
    public final String[] treeNames;
    public final String[] cardNames2;
    int subVariant;
    int itemIndex;
    int fromMenu;
    int flashTimer;
    int hitScore;
    int[][] gearCounts;
    public final int[][] colorTable;
    int[] color;
    public final int gridWidth;
    public final int gridHeight;
    public final int[][] gemColors;
    public final int[][] gemShades;
    public final int[][] boosterColors;
    public final int[][] boosterShades;
    int posX;
    int posY;
    int speed;
    int lapCount;
    int lapTime;
    int raceTime;
    int bestLap;
    Profile[] bricks;
    int maxVelocity;
    int cycleLength;
    int dirStep;
    int dirIndex;
    boolean bouncing;
    int bounceCount;
    Context[] effectEmitters;
    int angle3;
    int moveDirX;
    int velX;
    int moveDirY;
    int velY;
    int playerX;
    int playerY;
    int playerSpeed;
    int playerDir;
    int lastTick;
    int renderX;
    int renderScale;
    int renderY;
    int timerY;
    int pauseFrames;
    int lockTimer;
    int cooldownTicks;
    int chainCount;
    public final int arenaWidth;
    int[] laneTimers;
    int laneCursor;
    int lastFrame;
    int savedFrame;
    int[] hitFlags;
    CombatStats[] effects;
    public final int[][] skyColors;
    public final int[][] sunColors;
    public final int arenaHeight;
    public final int[][] cloudColors;
    Band[] bubbles2;
    int heroIndex;
    int bonusCount;
    int scoreRoll;
    Placement[] bones;
    int cameraDir;
    Context bouncer;
    int bounceX;
    int bounceY;
    int bounceZ;
    int bonusCount3;
    int wheelAngle;
    int wheelSpeed;
    int lapStart;
    int lapTime2;
    int bounceTargetDepth;
    int horizonY;
    Region[] enemies2;
    int enemyCount;
    int enemyTimer;
    int lapCountdown;
    int hintCost;
    Context spiritSprite;
    int spiritTimer;
    int brakeLevel;
    int hazardCount;
    Settings[] hazards;
    int loadedCount;
    Palette[] enemyGroups;
    Sprite[] cannons;
    public final int maxPoints;
    Context[] extraEmitters;
    Table20[] bars;
    int[] barLimits;
    int[] barOffsets;
    int[] barSpeeds;
    public final int gridSize2;
    Rect[] enemies5;
    int[][] gridPos;
    int[][] gridScore;
    int[][] gridState;
    int[][] gridHits;
    int[][] gridOwner;
    int[][] enemyLayouts;
    int[][] pegSpeeds;
    int[][] gridTime;
    int[][] targets;
    int[] aimX;
    int fireCount;
    int offsetX;
    int[] aimDir;
    int direction;
    int colorStep;
    int[] armOffset;
    int targetAngle;
    int cooldown;
    int bmStep;
    int baseHeight;
    int heightDir;
    int cooldown3;
    public final int maxSpin;
    int spinIndex;
    int curIndex;
    int[] spinPos;
    int[] baseOffsets;
    int[] carSpeeds;
    int lastIndex;
    Link[] items;
    Camera[] cameras;
    int boostUsed;
    int cameraIndex;
    int[] particleTimers;
    int hitTarget;
    int lastItemIndex;
    int spawnDelay;
    int lastSpawnDelta;
    int dirFlag;
    int pendingHit;
    int cooldownTimer;
    int blinkCount;
    SessionState anchor;
    Coords anchorStart;
    Coords anchorEnd;
    int anchorStep;
    int idle;
    int[][] mapGrid;
    int comboCount;
    int flipDirection;
    int steerRate;
    int[] rowScores;
    int[] rowTimers;
    Vector3[][] rowCounters;
    Coords[][] frameObjects;
    Header[] opponents2;
    int aimBonus;
    int offsetY;
    Channel[] obstacles;
    int maxSpeed;
    int activeEnemies2;
    int[] aimSpeeds;
    Progress[] enemies6;
    Progress[] enemies3;
    int[] fadeLevels;
    MoveState[] enemies;
    int enemyHead;
    Vector3 aimVector;
    int ballsLeft;
    int ballsShot;
    int bestTime;
    int bonusTimeLeft;
    Vector3 cameraTarget;
    Vector3 aimOrigin;
    int angle2;
    int aimAngle;
    int aimTimer;
    Anchor[] hurdles;
    Inventory[] particles;
    int activeCount2;
    int maxSlots;
    int bonusTimer5;
    Vector3 bonus;
    Coords backdrop;
    int playerReady;
    int lapTimer;
    Bank ball;
    Ticket controller;
    PlayerState[] sparks;
    int[] hitFlags2;
    int[] gemCounts;
    int[][] boardCells;
    Coords[] popupPositions;
    int popupCount;
    int lastSpawn;
    int activeEnemies;
    int spawnIndex;
    Mark[] squads;
    Mark[] enemies8;
    int activeCount3;
    int enemyAlive;
    int bonusActive;
    int killStreak;
    int lives2;
    int spawnCount;
    int countdownMax;
    int comboTimer;
    Coords beamPool;
    Vector3[] barrierPoints;
    int[] beamTimers;
    int[] ammo;
    int bonus2;
    int dropX;
    int dropY;
    int explosionFrame;
    int explosionX;
    int explosionY;
    int explosionTimer;
    int explosionCount;
    Timer[] drops;
    Coords[] anchors;
    Image[] cardImagesA;
    Image[] cardImagesB;
    Image backImage;
    Image backgroundImage;
    Image background;
    Image iconImage;
    Image panelImage;
    Image buttonImage;
    Image cannonImage;
    Image flagImage;
    Image[] digitImages;
    Image[] cardImages;
    Image[] frameImages;
    Image[] bgImages;
    Image imageRoad;
    Image gaugeImage;
    Image panelImage2;
    Image statusImage;
    Image heartImage;
    Image starImage;
    Image titleImage;
    Image mouthIcon;
    Image cheerIcon;
    Image idleIcon;
    Image hudImage;
    Image barImage;
    Image[] petImages;
    Image petShadow;
    Image[][] animFrames;
    Image[] explosionImages;
    Image[] cursorImages;
    Image[] carImages;
    Image[] iconImages;
    Image[] images;
    Image backgroundImage2;
    Image backImage2;
    Image bannerImage;
    Image panelSheet;
    Image effectImage;
    Image[] decorImages;
    Image[] barImages2;
    Image[] barrelImages;
    Image[] shadowImages;
    Image[] bannerImages;
    Image[] carSprites;
    Image[] badgeImages3;
    Image[] iconImages2;
    Image[] badgeImages2;
    Image[] fishImages;
    Image[] imageBi;
    Image[] ballImages;
    Image[] hudImages;
    Image[] barImages;
    Image[] badgeImages;
    Image[] dropImages;
    Image[] badgeImages4;
    Image bannerImage2;
    int loadStep;
    int loadTotal;
    int cursorIndex;
    int modeLoaded;
    int gameLoaded;
    int charImagesLoaded;
    int frameIndex2;
    int loadState;
    int treesLoaded;
    int activeCount;
    int imagesLoaded;
    Image[] ringImages;
    Image[] digitImages3;
    Image[] spikeImages;
    Image[] banners;
    Image[] iconImages4;
    Image[] labelImages;
    Image[] charImages;
    Image[] shellImages;
    Image[] buttonIcons;
    Image[] arrowImages;
    Image[] eventTextImages;
    Image[] eventSuccessImages;
    Image[] eventFailImages;
    Image[] eventLoseImages;
    int freeCount;
    int freeStep;
    int freeTimer;
    int pulseTimer;
    int pulseState;
    int laneCount;
    int cycles;
    int[] loadedFlags;
    Coords[] bubbles;
    int bubbleCount;
    Coords[] barrelPoints;
    Coords[] cartridges;
    Coords shadowPos;
    Coords cursorPoint;
    Coords enemyVelocity;
    /**
     * Parallel with ringOffsetsY: entry i of both gives one point, here (-99, -41) for entry 0.
     * Both arrays must keep four entries. As static arrays they are shared by every canvas, and a
     * write through one instance shows in all of them.
     */
    static int[] ringOffsetsX = {-99, -7, 96, 101};
    /**
     * Must stay the same length as ringOffsetsX.
     */
    static int[] ringOffsetsY = {-41, -147, -70, 33};
    int cameraHeight;
    int[] blinkTimers;
    /**
     * Five rows of three entries. faceOffsetsY must have the same shape, because a point is read
     * from the same row and column of both tables; row 0, column 0 gives (61, 37).
     */
    static int[][] faceOffsetsX = {new int[]{61, 59, 57}, new int[]{1, 1, -4}, new int[]{38, 39, 37}, new int[]{25, 29, 30}, new int[]{32, 33, 32}};
    /**
     * Must match faceOffsetsX row for row and column for column.
     */
    static int[][] faceOffsetsY = {new int[]{37, 34, 30}, new int[]{52, 56, 59}, new int[]{37, 36, 37}, new int[]{43, 44, 46}, new int[]{43, 40, 43}};
    int faceFrames;
    /**
     * Same five-by-three shape as the face tables, and paired with eyeOffsetsY. Row 1 is negative
     * in every column, so that point sits left of the reference position; its first point is (-19,
     * 53).
     */
    static int[][] eyeOffsetsX = {new int[]{56, 56, 56}, new int[]{-19, -19, -19}, new int[]{28, 28, 28}, new int[]{55, 56, 55}, new int[]{14, 15, 13}};
    /**
     * Must match eyeOffsetsX in shape.
     */
    static int[][] eyeOffsetsY = {new int[]{48, 47, 46}, new int[]{53, 54, 55}, new int[]{40, 39, 39}, new int[]{133, 131, 131}, new int[]{54, 53, 53}};
    int eyeFrames;
    int[] blinkX;
    int[] blinkY;
    /**
     * Five rows of five points, paired with wingOffsetsY. Column 0 is 0 or within two pixels of it
     * in every row, so that point barely moves from one row to the next.
     */
    static int[][] wingOffsetsX = {new int[]{0, 61, 20, 58, 41}, new int[]{-1, 62, 19, 58, 41}, new int[]{-2, 64, 19, 58, 41}, new int[]{-1, 62, 19, 58, 41}, new int[]{0, 62, 19, 58, 41}};
    /**
     * Must match wingOffsetsX in shape. Columns 1 and 2 hold 13 and 7 in every row.
     */
    static int[][] wingOffsetsY = {new int[]{0, 13, 7, 84, 81}, new int[]{0, 13, 7, 83, 81}, new int[]{0, 13, 7, 82, 81}, new int[]{0, 13, 7, 83, 81}, new int[]{0, 13, 7, 84, 81}};
    int wingFrames;
    /**
     * Four rows of seven points, paired with legOffsetsY. The values run from -109 to 93, so
     * points may fall on either side of the reference position.
     */
    static int[][] legOffsetsX = {new int[]{5, 90, 49, 24, -98, -95, -98}, new int[]{2, 93, 52, 22, -109, -92, -103}, new int[]{2, 87, 50, 14, -95, -103, -95}, new int[]{1, 89, 50, 14, -95, -91, -95}};
    /**
     * Must match legOffsetsX in shape.
     */
    static int[][] legOffsetsY = {new int[]{-83, -34, -119, 10, -118, -5, -20}, new int[]{-81, -34, -125, -3, -130, 10, -31}, new int[]{-80, -33, -115, -14, -137, 2, -15}, new int[]{-81, -34, -123, 11, -123, 19, 1}};
    int legFrames;
    public final int partCount;
    /**
     * dotX, dotY and dotSize are parallel: entry i of each describes one dot, so all three must
     * keep twenty entries. Dot 0 sits at (38, -51) with size 2.
     */
    static int[] dotX = {38, -114, -65, -30, 40, -145, -89, -31, -56, -127, 24, -111, -28, 46, -139, -9, -106, 3, -56, -132};
    static int[] dotY = {-51, -50, -49, -40, -40, -38, -34, -21, -17, -20, -9, 1, 10, 9, 17, 37, 45, 65, 81, 76};
    /**
     * The first fourteen dots have size 2 and the last six size 3. Reordering dotX or dotY without
     * reordering this array moves the larger dots.
     */
    static int[] dotSize = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3};
    int[][] trailPoints;
    int[][] trailColors;
    public final int maxTrail;
    int[][] sparkPoints;
    int sparkCount;
    /**
     * Four rows of four points, paired with tailOffsetsY. The rows differ by at most one pixel per
     * point.
     */
    static int[][] tailOffsetsX = {new int[]{-22, -25, -35, -19}, new int[]{-22, -25, -35, -20}, new int[]{-22, -25, -36, -20}, new int[]{-22, -25, -35, -19}};
    /**
     * Must match tailOffsetsX in shape.
     */
    static int[][] tailOffsetsY = {new int[]{-18, -34, -5, -12}, new int[]{-18, -35, -4, -12}, new int[]{-18, -34, -4, -11}, new int[]{-18, -35, -5, -11}};
    int tailFrames;
    int bobOffset;
    int bobStep;
    int flapIndex;
    int flapStep;
    public final int[] offsetsA;
    public final int[] offsetsB;
    int pulsePhase;
    int bulletCount;
    Coords[] bullets;
    int[] bulletTimers;
    int animStep2;
    int bulletSpeed;
    int bulletDelay;
    int[][] formationTable;
    int[][] actionTable;
    int formationIndex;
    int actionIndex;
    int actionTimer;
    int actionStep;
    int loopIndex;
    int loopCount;
    int loopTimer;
    int waveIndex;
    int waveTimer;
    int bonusTimer2;
    String statusText;
    String hintText;
    String titleText;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int textLine;
    int textLines;
    int textPage;
    int textSpeed;
    public final int maxLevels;
    public final int modeTitle;
    public final int modeMenu;
    public final int modeLoad;
    public final int modePause;
    public final int modeLevel;
    public final int modeShop;
    public final int modePet;
    public final int modeHelp;
    public final int modeScore;
    public final int modeOptions;
    public final int modeCredits;
    public final int screenHeight2;
    public final int modeEnd;
    public final int baseSpeed;
    public final int gameWidth;
    public final int gameHeight;
    public final int dirDown;
    public final int dirNone;
    public final int dirAny;
    int speedSlow;
    public final int maxLevel;
    int turnCount;
    int turnTimer;
    int roundCount;
    int roundTimer;
    int roundScore;
    int gameOver;
    int gameOverTimer;
    int[] pairCounts;
    int[] pairTimers;
    int[] pairFlags;
    int pairIndex;
    int effectTimer;
    int touchX;
    int deathCount;
    int[] lockFlags;
    int lockCount;
    SplashScreen popup;
    /**
     * ENERGY_OVER is one above this, so it can never be confused with any value up to ENERGY_MAX.
     */
    public static final int ENERGY_MAX = 100;
    public static final int ENERGY_OVER = 101;
    public boolean soundOn;
    public boolean debugMode;
    String confirmText;
    public int soundNum;
    int confirmChoice;
    public final int costSmall;
    public final int costMedium;
    public final int costLarge;
    Vector3 bullets2;
    Vector3 bulletsOrigin;
    Vector3 cameraOffset;
    Coords cameraPoint;
    Vector3 cameraVector;
    public final int colorBlack;
    public final int colorWhite;
    public final int colorRed;
    public final int colorGreen;
    public final int colorBlue;
    public final int colorYellow;
    public final int colorGray;
    public final int colorOrange;
    public final int colorPink;
    public final int colorBrown;
    public final int colorPurple;
    public final int colorCyan;
    public final int colorDark;
    public final int colorLight;
    public final int colorShadow;
    public final String[] menuItems;
    public final int keyUp;
    public final int keyDown;
    public final int keyLeft;
    public final int keyRight;
    public final int keyFire;
    public final int keySoft;
    public final String footerText;
    Vector3 shakeVector;
    Vector3 moveVector;
    Vector3 jumpVector;
    Vector3 fallVector;
    int[][] scoreTable;
    public int soundVolume;
    public int musicVolume;
    public int vibrateLevel;
    short[] soundData;


    static final int GAME_STATE_TITLE = 2;
    static final int GAME_STATE_DIFFICULTY = 3;
    static final int GAME_STATE_MENU = 4;
    static final int GAME_STATE_HELP = 5;
    static final int GAME_STATE_OPTION = 6;
    static final int GAME_STATE_SHOW_CHAR = 7;
    static final int GAME_STATE_VIEW_CHAR = 12;
    static final int GAME_STATE_ABOUT = 9;
    static final int GAME_STATE_EASY_NORMAL_SEL = 10;
    static final int GAME_STATE_GAME_INTRO = 11;
    static final int GAME_STATE_GAME = 13;
    static final int GAME_STATE_ITEM_SEL = 14;
    static final int GAME_STATE_GAME_MENU = 100;
    static final int GAME_STATE_GAME_OVER = 101;
    static final int SPAWN_DELAY_BASE = 250;
  void redrawAt(int p_r, int p_g, int p_b) {
    setColorRgb(p_r, p_g, p_b);
    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
  }

  // ======================== SIN / COS / ABS / MIN / MAX ========================

  int sin(int p_deg) {
    // Java's % keeps the sign of the dividend, so -30 % 360 is -30; the next line lifts it to 330.
    int l_normalizedDeg = p_deg % 360;
    if (l_normalizedDeg < 0) l_normalizedDeg += 360;
    int l_idx = l_normalizedDeg % 90;
    // soundData is read from index 0 through 90 inclusive, so it needs at least 91 entries. The
    // other quadrants mirror or negate that quarter: 120 degrees reads soundData[60], and 210
    // degrees reads -soundData[30].
    if (l_normalizedDeg < 90)  return soundData[l_idx];
    else if (l_normalizedDeg < 180) return soundData[90 - l_idx];
    else if (l_normalizedDeg < 270) return -soundData[l_idx];
    else return -soundData[90 - l_idx];
  }

  int cos(int p_deg) {
    // Shifting by 90 degrees turns sine into cosine, so both use the same table.
    return sin(p_deg + 90);
  }

  int abs(int p_v) {
    return p_v < 0 ? -p_v : p_v;
  }

  int min(int p_a, int p_b) {
    return p_a > p_b ? p_b : p_a;
  }

  int max(int p_a, int p_b) {
    return p_a > p_b ? p_a : p_b;
  }

  // ======================== 随机数 ========================

  void reseedRandom() {
    // The cast applies before the %, so this value lies in -9999..9999. Its square is at most
    // 99980001, which fits in an int, so vibrateLevel ends up in 0..9999.
    vibrateLevel = (int) System.currentTimeMillis() % 10000;
    vibrateLevel = (vibrateLevel * vibrateLevel) % 10000;
  }

  int randomRange(int p_low, int p_high) {
    int l_val = (int) nextRandom();
    if (l_val < 0) l_val *= -1;
    // The result lies in [p_low, p_high). If p_high equals p_low, the % divides by zero.
    return p_low + l_val % (p_high - p_low);
  }

  long nextRandom() {
    long l_seedA = soundVolume;
    long l_seedB = musicVolume;
    reseedRandom();
    return vibrateLevel;
  }

  int approxDistance(int p_x, int p_y) {
    int l_ax = abs(p_x);
    int l_ay = abs(p_y);
    int l_min = min(l_ax, l_ay);
    // This estimates the distance as max + 0.3125 * min without a square root. For (30, 40) it
    // gives 70 - 15 - 7 + 1 = 49, against a true 50.
    return l_ax + l_ay - (l_min >> 1) - (l_min >> 2) + (l_min >> 4);
  }

  // ======================== 存档 ========================

  boolean saveRecord(String p_name, byte[] p_data, int p_len) {
    try {
      RecordStore l_rs = RecordStore.openRecordStore(p_name, true);
      if (l_rs.getNumRecords() > 0) {
        // Only record id 1 is ever written. A new store's first addRecord gets id 1, so later
        // saves overwrite that same record.
        l_rs.setRecord(1, p_data, 0, p_len);
      } else {
        l_rs.addRecord(p_data, 0, p_len);
      }
      l_rs.closeRecordStore();
      l_rs = null;
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * This returns null when the store has no records or any call throws.
   */
  byte[] loadRecord(String p_name) {
    ByteArrayInputStream l_bis = null;
    DataInputStream l_dis = null;
    byte[] l_result = null;
    try {
      RecordStore l_rs = RecordStore.openRecordStore(p_name, true);
      if (l_rs.getNumRecords() > 0) {
        l_bis = new ByteArrayInputStream(l_rs.getRecord(1));
        l_dis = new DataInputStream(l_bis);
        l_result = new byte[l_dis.available()];
        l_dis.read(l_result, 0, l_dis.available());
        l_bis.close();
        l_rs.closeRecordStore();
        l_rs = null;
        return l_result;
      } else {
        l_rs.closeRecordStore();
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return l_result;
  }

  // ======================== 图片 ========================

  Image loadImageWithAlpha(String p_name, int p_alpha) {
    Image l_img = loadImage(p_name);
    int[] l_pixels = new int[l_img.getWidth() * l_img.getHeight()];
    l_img.getRGB(l_pixels, 0, l_img.getWidth(), 0, 0, l_img.getWidth(), l_img.getHeight());
    int l_alphaVal = 0;
    // Alpha is bucketed into steps of 25 and each step maps to its midpoint, for example 60 to 62.
    // A value of 0 or less gives null.
    if (p_alpha <= 0) return null;
    else if (p_alpha >= 255) l_alphaVal = 255;
    else if (p_alpha <= 25)  l_alphaVal = 12;
    else if (p_alpha <= 50)  l_alphaVal = 37;
    else if (p_alpha <= 75)  l_alphaVal = 62;
    else if (p_alpha <= 100) l_alphaVal = 87;
    else if (p_alpha <  125) l_alphaVal = 112;
    else if (p_alpha <= 150) l_alphaVal = 137;
    else if (p_alpha <= 175) l_alphaVal = 162;
    else if (p_alpha <= 200) l_alphaVal = 187;
    else if (p_alpha <= 225) l_alphaVal = 212;
    else if (p_alpha <  255) l_alphaVal = 237;
    for (int i = 0; i < l_pixels.length; i++) {
      // Any pixel that is not fully transparent gets the same new alpha and keeps its RGB. Fully
      // transparent pixels become 0.
      if ((l_pixels[i] & 0xFF000000) != 0) {
        l_pixels[i] = (l_alphaVal << 24) | (l_pixels[i] & 0x00FFFFFF);
      } else {
        l_pixels[i] = 0;
      }
    }
    Image l_result = Image.createRGBImage(l_pixels, l_img.getWidth(), l_img.getHeight(), true);
    l_img = null;
    l_pixels = null;
    return l_result;
  }

  Image loadImage(String p_name) {
    Image l_img = null;
    try {
      l_img = Image.createImage(new StringBuffer().append("/res/").append(p_name).append(".png").toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return l_img;
  }

  void drawImageRegion(Graphics p_g, int p_dx, int p_dy, int p_w, int p_h, Image p_src, int p_sx, int p_sy) {
    p_g.drawRegion(p_src, p_sx, p_sy, p_w, p_h, javax.microedition.lcdui.game.Sprite.TRANS_NONE, p_dx, p_dy, Graphics.TOP | Graphics.LEFT);
  }

  void drawRegion(Image p_src, int p_dx, int p_dy, int p_w, int p_h, int p_sx, int p_sy) {
    // drawTarget 0 draws to screenGraphics, and any other value draws to bufferGraphics.
    if (drawTarget == 0) {
      drawImageRegion(screenGraphics, p_dx, p_dy, p_w, p_h, p_src, p_sx, p_sy);
    } else {
      drawImageRegion(bufferGraphics, p_dx, p_dy, p_w, p_h, p_src, p_sx, p_sy);
    }
  }

  // 对齐标志: 0x1 右, 0x10 水平居中, 0x100 顶, 0x1000 底, 0x10000 垂直居中
  void drawImageAligned(Image p_img, int p_x, int p_y, int p_flags) {
    int l_w = p_img.getWidth();
    int l_h = p_img.getHeight();
    int l_dx = p_x;
    int l_dy = p_y;
    if ((p_flags & 0) != 0)   l_dx = p_x;
    else if ((p_flags & 0x1) != 0) l_dx = p_x - l_w;
    else if ((p_flags & 0x10) != 0) l_dx = p_x - (l_w >> 1);
    if ((p_flags & 0x100) != 0)    l_dy = p_y;
    else if ((p_flags & 0x1000) != 0) l_dy = p_y - l_h;
    else if ((p_flags & 0x10000) != 0) l_dy = p_y - (l_h >> 1);
    if (drawTarget == 0) {
      drawImageRegion(screenGraphics, l_dx, l_dy, l_w, l_h, p_img, 0, 0);
    } else {
      drawImageRegion(bufferGraphics, l_dx, l_dy, l_w, l_h, p_img, 0, 0);
    }
  }


  void drawRegionFrom(Graphics p_g, int p_dx, int p_dy, int p_w, int p_h, Graphics p_src, int p_sx, int p_sy) {
    Image l_img = null;
    // Only the two known Graphics objects are mapped back to the image they draw into.
    if (p_src == screenGraphics) l_img = backBuffer;
    else if (p_src == bufferGraphics) l_img = frameImage2;
    p_g.drawRegion(l_img, p_sx, p_sy, p_w, p_h, javax.microedition.lcdui.game.Sprite.TRANS_NONE, p_dx, p_dy, Graphics.TOP | Graphics.LEFT);
  }

  void hook(int p_x, int p_y, int p_z) {
  }

  // ======================== 绘制文字 ========================

  void drawText(String p_txt, int p_x, int p_y, int p_flags) {
    int l_w = font.stringWidth(p_txt);
    int l_h = charHeight;
    int l_dx = p_x;
    // Text is anchored at its bottom edge, 2 px above p_y. Flag 0x100 adds charHeight so that p_y
    // acts as the top of the line.
    int l_dy = p_y - 2;
    if ((p_flags & 0x1) == 0x1) {
      l_dx = p_x - l_w;
    } else if ((p_flags & 0x10) == 0x10) {
      l_dx = p_x - (l_w >> 1);
    }
    if ((p_flags & 0x100) == 0x100) {
      l_dy += l_h;
    } else if ((p_flags & 0x10000) == 0x10000) {
      l_dy += (l_h >> 1);
    }
    screenGraphics.drawString(p_txt, l_dx, l_dy, Graphics.BOTTOM | Graphics.LEFT);
  }

  // 自动换行绘制
  void drawWrappedText(String p_txt, int p_x, int p_y, int p_maxW, int p_lineH) {
    String l_str = p_txt;
    int l_row = p_y + charHeight;
    int l_col = p_x;
    l_row -= 2;
    try {
      int l_lines = 0;
      while (true) {
        int l_pw = font.stringWidth(l_str);
        if (l_pw <= p_maxW) {
          // Each further line sits p_lineH lower than the one before.
          screenGraphics.drawString(l_str, l_col, l_row + l_lines * p_lineH, Graphics.BOTTOM | Graphics.LEFT);
          l_lines++;
          break;
        }
        int l_len = l_str.length();
        for (int i = 1; i <= l_len; i++) {
          int l_w = font.substringWidth(l_str, 0, i);
          // A break comes at the shortest prefix whose width reaches p_maxW, so that line may end
          // up slightly wider than p_maxW.
          if (l_w >= p_maxW) {
            String l_half = l_str.substring(0, i);
            screenGraphics.drawString(l_half, l_col, l_row + l_lines * p_lineH, Graphics.BOTTOM | Graphics.LEFT);
            l_lines++;
            l_str = l_str.substring(i, l_len);
            break;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 过宽时偏移绘制
  void drawTextRight(String p_txt, int p_x, int p_y, int p_maxW, int p_margin) {
    int l_h = charHeight;
    int l_row = p_y - 2;
    // Text at least p_maxW wide starts at p_x + p_maxW - p_margin instead of p_x.
    if (font.stringWidth(p_txt) >= p_maxW) {
      screenGraphics.drawString(p_txt, p_x + p_maxW - p_margin, l_row, Graphics.LEFT | Graphics.TOP);
    } else {
      screenGraphics.drawString(p_txt, p_x, l_row, Graphics.LEFT | Graphics.TOP);
    }
  }

  void fillInts(int[] p_arr, int p_val, int p_len) {
    for (int i = 0; i < p_len; i++) {
      p_arr[i] = p_val;
    }
  }

  void fillBytes(byte[] p_arr, int p_val, int p_len) {
    for (int i = 0; i < p_len; i++) {
      p_arr[i] = (byte) p_val;
    }
  }

  int readInt(byte[] p_arr, int p_offset) {
    // The value is read little-endian: bytes 01 00 00 00 give 1.
    return ((p_arr[p_offset + 3] & 0xFF) << 24) |
           ((p_arr[p_offset + 2] & 0xFF) << 16) |
           ((p_arr[p_offset + 1] & 0xFF) << 8 ) |
            (p_arr[p_offset + 0] & 0xFF);
  }

  short readShort(byte[] p_arr, int p_offset) {
    return (short) (
           ((p_arr[p_offset + 1] & 0xFF) << 8) |
           ((p_arr[p_offset + 0] & 0xFF) << 0) );
  }

  void writeShort(byte[] p_arr, int p_offset, int p_vs) {
    // Only the low 16 bits are kept, so 70000 is stored as 4464.
    short l_val = (short) p_vs;
    p_arr[p_offset + 1] = (byte) ((l_val & 0xFF00) >> 8);
    p_arr[p_offset + 0] = (byte) ((l_val & 0x00FF) >> 0);
  }

  void writeInt(byte[] p_arr, int p_offset, int p_val) {
    p_arr[p_offset + 3] = (byte) ((p_val & 0xFF000000) >> 24);
    p_arr[p_offset + 2] = (byte) ((p_val & 0x00FF0000) >> 16);
    p_arr[p_offset + 1] = (byte) ((p_val & 0x0000FF00) >> 8);
    p_arr[p_offset + 0] = (byte) ((p_val & 0x000000FF) >> 0);
  }

	/**
	 * Approximates the length of (x, y, z) without a square root. After the three swaps z holds
	 * the largest magnitude and x the smallest, and the result is z + 11/32 y + 1/4 x. The <<10
	 * keeps ten fractional bits until the final >>10, which applies to the whole sum because +
	 * binds tighter than >>. Example (3, 4, 0): 4096 + 11*96 + 0 = 5152, and 5152 >> 10 = 5.
	 * Magnitudes must stay below 2^21 or the <<10 overflows.
	 */
	int computeDepth(int x, int y, int z) {
        x = abs(x) << 10;
        y = abs(y) << 10;
        z = abs(z) << 10;
        int a;
        if (y < x) {
            a = x;
            x = y;
            y = a;
        }
        if (z < y) {
            a = y;
            y = z;
            z = a;
        }
        if (y < x) {
            a = x;
            x = y;
            y = a;
        }
        return z + 11 * (y >> 5) + (x >> 2) >> 10;
    }
	int interpolateAngle(int angle) {
        // angle / 100 picks the table entry and the remainder blends linearly toward the next one.
        // Example: 4550 lies halfway between sin(45) and sin(46).
        int i = angle / 100;
        return sin(i) + (sin(i + 1) - sin(i)) * (angle % 100) / 100;
    }
	int cosine(int angle) {
		// cos(a) = sin(a + 90 degrees). 9000 moves the table index by 90 steps in the hundredths
		// used by interpolateAngle.
		return interpolateAngle(angle + 9000);
	}
	void setVector(Vector3 vector, int x, int y, int z) {
		vector.first = x;
		vector.second = y;
		vector.third = z;
	}
	Transform buildMatrix(int length, Vector3 directionZ, Vector3 directionX)// builds orthonormal rotation matrix from approach vector
	{
		Transform matrix = new Transform();
		matrix.scale.copyFrom(directionZ);
		matrix.scale.copyFrom(scaleToLength(length, matrix.scale));     // Z axis: the direction vector scaled to length
		matrix.position.copyFrom(crossVectors(directionX, matrix.scale));// X axis
		// A zero cross product means directionX is parallel to Z. In that case X falls back to
		// (length, 0, 0).
		if ((matrix.position.first == 0) && (matrix.position.second == 0) && (matrix.position.third == 0)) {
			matrix.position.first = length;   // Fallback when the X axis is degenerate
		} else {
			matrix.position.copyFrom(scaleToLength(length, matrix.position));
		}
		// Y = Z x X. Swapping the operands negates Y and mirrors every transformed model.
		matrix.rotation.copyFrom(crossVectors(matrix.scale, matrix.position));// Y axis
		matrix.rotation.copyFrom(scaleToLength(length, matrix.rotation));
		return matrix;
	}
	void transformModel(UnitState unit, Transform matrix) {
		moveVector.first = unit.target.names[0];
		moveVector.second = unit.target.names[1];
		moveVector.third = unit.target.names[2];
		for (int i = 0; i < unit.target.major; i++) {
			// shakeVector, moveVector and jumpVector are shared scratch vectors. These transforms are not
			// reentrant, and each result is copied out at once.
			shakeVector.copyFrom(addVectors(unit.target.tiles[i], unit.target.header));
			unit.skills[i].copyFrom(combineTransform(moveVector, shakeVector, unit.speed, unit.range, unit.cooldown));
			unit.skills[i].copyFrom(addVectors(unit.skills[i], unit.effects));
			shakeVector.copyFrom(addVectors(unit.skills[i], unit.weapon));
			// Columns are position = X, rotation = Y, scale = Z, as set by buildMatrix. The >>7
			// divides by 128, so axes of length 128 keep model scale.
			unit.skills[i].first = (((shakeVector.first * matrix.position.first) + (shakeVector.second * matrix.rotation.first) + (shakeVector.third * matrix.scale.first)) >> 7);
			unit.skills[i].second = (((shakeVector.first * matrix.position.second) + (shakeVector.second * matrix.rotation.second) + (shakeVector.third * matrix.scale.second)) >> 7);
			unit.skills[i].third = (((shakeVector.first * matrix.position.third) + (shakeVector.second * matrix.rotation.third) + (shakeVector.third * matrix.scale.third)) >> 7);
			// An arithmetic >>7 rounds toward negative infinity. The increment moves negative
			// results up by one, e.g. -100 >> 7 = -1, then 0.
			if (unit.skills[i].first < 0) {
				Vector3 temp1 = unit.skills[i];
				temp1.first++;
			}
			if (unit.skills[i].second < 0) {
				Vector3 temp2 = unit.skills[i];
				temp2.second++;
			}
			if (unit.skills[i].third < 0) {
				Vector3 temp3 = unit.skills[i];
				temp3.third++;
			}
		}
		// armor is the unit's center run through the same pose. Its z is the part's depth key in
		// renderCharacter, and backfaceCull uses it as the reference point.
		unit.armor.copyFrom(combineTransform(moveVector, unit.target.header, unit.speed, unit.range, unit.cooldown));
		unit.armor.copyFrom(addVectors(unit.armor, unit.effects));
		shakeVector.copyFrom(addVectors(unit.armor, unit.weapon));
		unit.armor.first = (((shakeVector.first * matrix.position.first) + (shakeVector.second * matrix.rotation.first) + (shakeVector.third * matrix.scale.first)) >> 7);
		unit.armor.second = (((shakeVector.first * matrix.position.second) + (shakeVector.second * matrix.rotation.second) + (shakeVector.third * matrix.scale.second)) >> 7);
		unit.armor.third = (((shakeVector.first * matrix.position.third) + (shakeVector.second * matrix.rotation.third) + (shakeVector.third * matrix.scale.third)) >> 7);
		if (unit.armor.first < 0) {
			Vector3 temp4 = unit.armor;
			temp4.first++;
		}
		if (unit.armor.second < 0) {
			Vector3 temp5 = unit.armor;
			temp5.second++;
		}
		if (unit.armor.third < 0) {
			Vector3 temp6 = unit.armor;
			temp6.third++;
		}
	}
	// Rotates a point around the pivot by the given angles
	Vector3 combineTransform(Vector3 pivot, Vector3 point, int angleX, int angleY,int angleZ) {
		jumpVector.copyFrom(subtractVectors(point, pivot));
		if (angleX != 0) {
			jumpVector.copyFrom(rotateX(jumpVector, angleX));
		}
		if (angleY != 0) {
			jumpVector.copyFrom(rotateY(jumpVector, angleY));
		}
		if (angleZ != 0) {
			jumpVector.copyFrom(rotateZ(jumpVector, angleZ));
		}
		jumpVector.copyFrom(addVectors(jumpVector, pivot));
		return jumpVector;
	}
	void projectPolygons(UnitState unitstate, Vector3 offset, Slots slots, Attributes attributes) {
		for (int i = 0; i < unitstate.target.major; i++) {
			unitstate.skills[i].copyFrom(addVectors(unitstate.skills[i], offset));
			// Order matters: add the offset, then apply the camera transform, then project.
			// Afterwards skills hold camera space and waypoints hold screen positions, which
			// backfaceCull reads together.
			unitstate.skills[i].copyFrom(transformPoint(slots, unitstate.skills[i]));
			unitstate.waypoints[i].copyFrom(toScreenPos(attributes, unitstate.skills[i]));
		}
		unitstate.armor.copyFrom(addVectors(unitstate.armor, offset));
		unitstate.armor.copyFrom(transformPoint(slots, unitstate.armor));
		unitstate.origin.copyFrom(toScreenPos(attributes, unitstate.armor));
	}
	void transformBones(GameState2 model, UnitState unitstate, Vector3 offset,Transform transform) {
		if (unitstate == null) {
			return;
		}
		// The cards take pivot, angles, swing and weapon offset from the given unit, so they
		// follow its animation.
		moveVector.first = unitstate.target.names[0];
		moveVector.second = unitstate.target.names[1];
		moveVector.third = unitstate.target.names[2];
		for (int i = 0; i < model.modifier.countA; i++) {
			shakeVector.first = model.modifier.slots[i].first + offset.first;
			shakeVector.second = model.modifier.slots[i].second + offset.second;
			shakeVector.third = model.modifier.slots[i].third + offset.third;
			model.slots[i].copyFrom(combineTransform(moveVector, shakeVector, unitstate.speed, unitstate.range,unitstate.cooldown));
			model.slots[i].copyFrom(addVectors(model.slots[i], unitstate.effects));
			shakeVector.copyFrom(addVectors(model.slots[i], unitstate.weapon));
			model.slots[i].first = (((shakeVector.first * transform.position.first) + (shakeVector.second * transform.rotation.first) + (shakeVector.third * transform.scale.first)) >> 7);
			model.slots[i].second = (((shakeVector.first * transform.position.second)+ (shakeVector.second * transform.rotation.second)+ (shakeVector.third * transform.scale.second)) >> 7);
			model.slots[i].third = (((shakeVector.first * transform.position.third) + (shakeVector.second * transform.rotation.third)+ (shakeVector.third * transform.scale.third)) >> 7);
			if (model.slots[i].first < 0) {
				Vector3 temp7 = model.slots[i];
				temp7.first++;
			}
			if (model.slots[i].second < 0) {
				Vector3 temp8 = model.slots[i];
				temp8.second++;
			}
			if (model.slots[i].third < 0) {
				Vector3 temp9 = model.slots[i];
				temp9.third++;
			}
		}
	}
	void projectModel(GameState2 model, Vector3 offset, Slots slots,Attributes attributes) {
		for (int i = 0; i < model.modifier.countA; i++) {
			model.slots[i].first += offset.first;
			model.slots[i].second += offset.second;
			model.slots[i].third += offset.third;
			model.slots[i].copyFrom(transformPoint(slots, model.slots[i]));
			model.cells[i].copyFrom(toScreenPos(attributes, model.slots[i]));
		}
	}
	// Draws the faces of the unit whose normal points towards the viewer
	void backfaceCull(UnitState unitstate) {
		int[] rgb = {0, 0, 0};
		// faceSize must not exceed 10, the size of these arrays.
		int[] xs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int[] ys = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		Vector3 v0 = new Vector3();
		Vector3 v1 = new Vector3();
		Vector3 v2 = new Vector3();
		Vector3 normal = new Vector3();
		for (int i = 0; i < unitstate.target.minor; i++) {
			byte vertex = unitstate.target.gridTiles[i][0];
			v0.first = unitstate.waypoints[vertex].x;
			v0.second = unitstate.waypoints[vertex].y;
			v0.third = unitstate.skills[vertex].third;
			vertex = unitstate.target.gridTiles[i][1];
			v1.first = unitstate.waypoints[vertex].x;
			v1.second = unitstate.waypoints[vertex].y;
			v1.third = unitstate.skills[vertex].third;
			vertex = unitstate.target.gridTiles[i][2];
			v2.first = unitstate.waypoints[vertex].x;
			v2.second = unitstate.waypoints[vertex].y;
			v2.third = unitstate.skills[vertex].third;
			normal.first = (((v0.second * (v1.third - v2.third))+ (v1.second * (v2.third - v0.third))+ (v2.second * (v0.third - v1.third))));
			normal.second = (((v0.third * (v1.first - v2.first))+ (v1.third * (v2.first - v0.first))+ (v2.third * (v0.first - v1.first))));
			normal.third = (((v0.first * (v1.second - v2.second))+ (v1.first * (v2.second - v0.second))+ (v2.first * (v0.second - v1.second))));
			// The triple product v0 . (v1 x v2) equals normal . v for every point v on the face's
			// plane. Comparing the reference point against it shows which side that point is on.
			// After the flip the normal always points to the reference point's side, so the
			// winding order in the face data does not matter. These are products of three
			// coordinates; with all magnitudes below about 600 the sum stays within int range.
			int det = (((v0.first * ((v1.second * v2.third)- (v2.second * v1.third)))+ (v1.first* ((v2.second * v0.third)- (v0.second * v2.third)))+ (v2.first* ((v0.second * v1.third)- (v1.second * v0.third)))));
			// This mixes screen x,y from origin with camera z from armor, matching how v0..v2 were
			// built above.
			int dot = (((unitstate.origin.x * normal.first)+ (unitstate.origin.y * normal.second)+ (unitstate.armor.third * normal.third)));
			if (dot < det) {
				normal.first *= -1;
				normal.second *= -1;
				normal.third *= -1;
			}
			if (normal.third < 0) {
				int faceSize = unitstate.target.flags[i];
				for (int j = 0; j < faceSize; j++) {
					vertex = unitstate.target.gridTiles[i][j];
					xs[j] = unitstate.waypoints[vertex].x;
					ys[j] = unitstate.waypoints[vertex].y;
				}
				unpackRgb565(unitstate.target.values[i], rgb);
				setColorRgb(rgb[0], rgb[1], rgb[2]);
				fillPolygon(xs, ys, faceSize);
				// The outline is drawn at half the fill colour, giving a darker edge.
				rgb[0] /= 2;
				rgb[1] /= 2;
				rgb[2] /= 2;
				setColorRgb(rgb[0], rgb[1], rgb[2]);
				drawPolygon(xs, ys, faceSize);
			}
		}
	}
	void sortPolygons(GameState2 model) {
		// pointCount must not exceed 10.
		int[] xs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int[] ys = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int[] rgb = {0, 0, 0};
		for (int i = 0; i < model.modifier.countA; i++) {
			xs[i] = model.cells[i].x;
			ys[i] = model.cells[i].y;
		}
		unpackRgb565(model.modifier.countB, rgb);
		setColorRgb(rgb[0], rgb[1], rgb[2]);
		fillPolygon(xs, ys, model.modifier.countA);
		rgb[0] /= 2;
		rgb[1] /= 2;
		rgb[2] /= 2;
		setColorRgb(rgb[0], rgb[1], rgb[2]);
		drawPolygon(xs, ys, model.modifier.countA);
	}
	void initCharacter(GameState pet, SaveRecord record, Frame frame) {
		pet.reset();
		pet.owner = record;
		pet.selected = frame;
		for (int i = 0; i < 8; i++) {
			pet.players[i].target = record.blocks[i];
		}
		for (int i = 0; i < 5; i++) {
			pet.cards[i].modifier = pet.owner.groups[i];
		}
		for (int i = 0; i < 4; i++) {
			// Example: payload 10 gives 0 and payload 0 gives -30. Steps are 3 apart.
			pet.costs[i] = -30 + frame.payload[i] * 3;
		}
		for (int i = 0; i < 3; i++) {
			// Each triple packs three two-digit decimal fields, e.g. 123456 gives 12, 34, 56.
			pet.grid[i][0] = pet.owner.triple[i] / 10000;
			pet.grid[i][1] = (pet.owner.triple[i] / 100) % 100;
			pet.grid[i][2] = pet.owner.triple[i] % 100;
			pet.grid[i][3] = 0;
		}
	}
	void resetCharacter(GameState pet, int turn) {
		pet.turn = turn;
		for (int slot = 0; slot < 8; slot++) {
			// Only slots with padding > 0 take part; the others are left untouched. rank = 1
			// starts each swing in the positive direction.
			if (pet.owner.padding[slot] > 0) {
				pet.players[slot].ammo = 0;
				pet.players[slot].effects.first = 0;
				pet.players[slot].effects.second = 0;
				pet.players[slot].effects.third = 0;
				pet.players[slot].speed = 0;
				pet.players[slot].range = 0;
				pet.players[slot].cooldown = 0;
				pet.players[slot].rank = 1;
			}
		}
	}
	void advanceAnimation(GameState pet) {
		for (int i = 0; i < 8; i++) {
			if ((pet.owner.padding[i] > 0) && (pet.owner.blocks != null)) {
				UnitState unitstate = pet.players[i];
				// ammo is a swing phase stepping by rank (+1 or -1). Once its magnitude exceeds
				// swingLimit the direction reverses. Example: limit 3 gives 1, 2, 3, 4, flip, 3,
				// 2, ... -4, flip. The three angles accumulate with the same sign, so they swing
				// back and forth too.
				unitstate.ammo += unitstate.rank;
				if (abs(pet.players[i].ammo) > pet.players[i].target.mode) {
					UnitState bounced = pet.players[i];
					bounced.rank *= -1;
				}
				UnitState turnedX = pet.players[i];
				turnedX.speed += pet.players[i].target.level * pet.players[i].rank;
				UnitState turnedY = pet.players[i];
				turnedY.range += pet.players[i].target.lives * pet.players[i].rank;
				UnitState turnedZ = pet.players[i];
				turnedZ.cooldown += pet.players[i].target.status * pet.players[i].rank;
				Vector3 effects = pet.players[i].effects;
				effects.first = pet.players[i].target.codes[0] * pet.players[i].ammo;
				effects.second = pet.players[i].target.codes[1] * pet.players[i].ammo;
				effects.third = pet.players[i].target.codes[2] * pet.players[i].ammo;
			}
		}
	}
	void renderCharacter(GameState pet, Slots slots, Attributes attributes) {
		// Entries 0..7 are the eight parts and entry 8 is the group of five cards. scoreTable[i]
		// holds {entry, depth}.
		for (int i = 0; i < 9; i++) {
			if (i < 8) {
				if (pet.owner.padding[i] > 0) {
					pet.players[i].target = pet.owner.blocks[i];
					pet.players[i].weapon.copyFrom(pet.owner.rows[i]);
					transformModel(pet.players[i], pet.map);
					projectPolygons(pet.players[i], pet.board, slots,attributes);
				}
				scoreTable[i][1] = pet.players[i].armor.third;
			} else {
				fallVector.copyFrom(pet.owner.summary);
				for (int card = 0; card < 5; card++) {
					pet.cards[card].modifier = pet.owner.groups[card];
					pet.cards[card].attributes.copyFrom(addVectors(pet.cards[card].modifier.headSlot, fallVector));
					transformBones(pet.cards[card], pet.players[0],pet.cards[card].attributes, pet.map);
					projectModel(pet.cards[card], pet.board, slots,attributes);
				}
				// The card group's depth comes from summary scaled by 10 and sent through the same
				// matrix, rounding, board offset and camera transform as the parts.
				fallVector.first = pet.owner.summary.first * 10;
				fallVector.second = pet.owner.summary.second * 10;
				fallVector.third = pet.owner.summary.third * 10;
				pet.clock.first = (((fallVector.first * pet.map.position.first)
						+ (fallVector.second * pet.map.rotation.first)
						+ (fallVector.third * pet.map.scale.first)) >> 7);
				pet.clock.second = (((fallVector.first * pet.map.position.second)
						+ (fallVector.second * pet.map.rotation.second)
						+ (fallVector.third * pet.map.scale.second)) >> 7);
				pet.clock.third = (((fallVector.first * pet.map.position.third)
						+ (fallVector.second * pet.map.rotation.third)
						+ (fallVector.third * pet.map.scale.third)) >> 7);
				if (pet.clock.first < 0) {
					Vector3 vector3 = pet.clock;
					vector3.first++;
				}
				if (pet.clock.second < 0) {
					Vector3 vector3 = pet.clock;
					vector3.second++;
				}
				if (pet.clock.third < 0) {
					Vector3 vector3 = pet.clock;
					vector3.third++;
				}
				pet.clock.first += pet.board.first;
				pet.clock.second += pet.board.second;
				pet.clock.third += pet.board.third;
				pet.clock.copyFrom(transformPoint(slots, pet.clock));
				scoreTable[i][1] = pet.clock.third;
			}
			scoreTable[i][0] = i;
		}
		for (int i = 0; i < 9; i++) { // order the parts by depth
			for (int j = i + 1; j < 9; j++) {
				if (scoreTable[i][1] > scoreTable[j][1]) {
					int swap = scoreTable[i][0];
					scoreTable[i][0] = scoreTable[j][0];
					scoreTable[j][0] = swap;
				} else if (scoreTable[i][1] == scoreTable[j][1]) {
					int distA;
					if (scoreTable[i][0] < 8) {
						distA = abs(pet.players[scoreTable[i][0]].armor.first+ pet.players[scoreTable[i][0]].armor.second);
					} else {
						distA = abs(pet.clock.first + pet.clock.second);
					}
					int distB;
					if (scoreTable[j][0] < 8) {
						distB = abs(pet.players[scoreTable[j][0]].armor.first+ pet.players[scoreTable[j][0]].armor.second);
					} else {
						distB = abs(pet.clock.first + pet.clock.second);
					}
					if (distA < distB) {
						int swap = scoreTable[i][0];
						scoreTable[i][0] = scoreTable[j][0];
						scoreTable[j][0] = swap;
					}
				}
			}
		}
		int i = 0;
		// Entries are drawn in scoreTable order. Entry 8 draws all five cards at once.
		while (i < 9) {
			if (scoreTable[i][0] < 8) {
				if (pet.owner.padding[scoreTable[i][0]] != 0) {
					backfaceCull(pet.players[scoreTable[i][0]]);
				}
			} else {
				for (int card = 0; card < 5; card++) {
					sortPolygons(pet.cards[card]);
				}
			}
			i++;
		}
	}
	byte[] loadResource(String filePath) {
		byte[] buf = null;
		try {
			// The whole resource is read with one read sized by available(). On an exception the
			// stack trace is printed and buf is returned as it stands, null if not yet allocated.
			InputStream is = getClass().getResourceAsStream("/res/" + filePath);
			int size = is.available();
			buf = new byte[size];
			is.read(buf, 0, size);
			is = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return buf;
	}
	boolean loadCharacter(SaveRecord record, int modelIndex,boolean loadFromRes) {
		byte[] data = null;
		if (loadFromRes) {
			data = loadResource("data/sdchar" + modelIndex + ".dat");
		}
		// Only loadFromRes fetches data; otherwise record.read is handed null.
		record.read(data, 0);
		record.nameA = petProfiles[modelIndex][0];
		record.nameB = petProfiles[modelIndex][1];
		for (int i = 0; i < 8; i++) {
			// Stored values carry a bias of 100, e.g. stored 130 becomes 30.
			record.rows[i].second -= 100;
		}
		data = null;
		return true;
	}
	void initPart(Frame frame, int partId, int charIndex,boolean isEnemy) {
		// -1 marks an empty part. Only sizeA is set, and tag and payload keep their old values.
		if (partId == -1) {
			frame.sizeA = -1;
			return;
		}
		frame.sizeA = partId;
		if (isEnemy) {
			frame.tag = 1;
		} else {
			frame.tag = 0;
		}
		frame.tagExtra = 0;
		// These four header values feed costs in initCharacter (-30 + payload * 3).
		frame.payload[0] = frames[charIndex].headerA[0];
		frame.payload[1] = frames[charIndex].headerA[1];
		frame.payload[2] = frames[charIndex].headerA[2];
		frame.payload[3] = frames[charIndex].headerA[3];
	}
	boolean saveCharData() {
		// The buffer must hold all five written records, 2492 bytes each on average. The full
		// 12460 bytes are saved whatever the records used.
		byte[] bytes = new byte[12460];
		int offset = 0;
		for (int i = 0; i < 5; i++) {
			offset += frames[i].write(bytes, offset);
		}
		if (!saveRecord("totChar.dat", bytes, bytes.length)) {
			bytes = null;
			return false;
		}
		bytes = null;
		return true;
	}
	boolean loadCharData() {
		byte[] bytes = null;
		bytes = loadRecord("totChar.dat");
		if (bytes == null) {
			return false;
		}
		int offset = 0;
		for (int i = 0; i < 5; i++) {
			// Records must be read in the same order and with the same lengths that saveCharData
			// writes.
			offset += frames[i].read(bytes, offset);
			if (i < 15) {
				frames[i].nameA = petProfiles[i][0];
				frames[i].nameB = petProfiles[i][1];
			}
		}
		bytes = null;
		return true;
	}

	// Sets the given RGB colour on both the screen and the buffer graphics.
	void setColor(int argb) {
		// The colour is set on both contexts so it holds whichever one drawTarget selects later.
		screenGraphics.setColor(argb);
		bufferGraphics.setColor(argb);
	}

	// Sets the colour from individual RGB components (0-255) on both the screen
	// and the buffer graphics.
	void setColorRgb(int r, int g, int b) {
		screenGraphics.setColor(r, g, b);
		bufferGraphics.setColor(r, g, b);
	}

	// Packs three 8-bit colour components into a single 0xRRGGBB integer.
	int packRgb(int r, int g, int b) {
		return ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
	}

	// Expands a 16-bit RGB565 pixel value into three 8-bit colour components.
	// Each component is scaled to the 0-255 range:
	//   Red:   top 5 bits shifted right 11, multiplied by 8
	//   Green: middle 6 bits shifted right 5, multiplied by 4
	//   Blue:  bottom 5 bits multiplied by 8
	void unpackRgb565(int rgb565, int[] out) {
		// Example: 65535 gives 248, 252, 248, so full white never reaches 255.
		out[0] = ((rgb565 & 63488) >> 11) * 8; // r
		out[1] = ((rgb565 & 2016) >> 5) * 4;   // g
		out[2] = (rgb565 & 31) * 8;            // b
	}

	// Draws a line between (x1,y1) and (x2,y2) on the current draw target:
	//   screenGraphics when drawTarget == 0, otherwise bufferGraphics.
	void drawLine(int x1, int y1, int x2, int y2) {
		if (drawTarget == 0) {
			screenGraphics.drawLine(x1, y1, x2, y2);
		} else {
			bufferGraphics.drawLine(x1, y1, x2, y2);
		}
	}

	// Same target-aware drawing as drawLine — renders a line segment on the current
	// draw target (screen or buffer).
	void drawSegment(int x1, int y1, int x2, int y2) {
		if (drawTarget == 0) {
			screenGraphics.drawLine(x1, y1, x2, y2);
		} else {
			bufferGraphics.drawLine(x1, y1, x2, y2);
		}
	}

	// Fills a rectangle on the given graphics context.
	void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	// Draws an outlined (not filled) rectangle on the current target.
	// Delegates to the underlying Graphics.drawRect.
	void drawRect(int x, int y, int w, int h) {
		if (drawTarget == 0) {
			screenGraphics.drawRect(x, y, w, h);
		} else {
			bufferGraphics.drawRect(x, y, w, h);
		}
	}

	// Fills a rectangle on the current draw target.
	void fillTargetRect(int x, int y, int w, int h) {
		if (drawTarget == 0) {
			fillRect(screenGraphics, x, y, w, h);
		} else {
			fillRect(bufferGraphics, x, y, w, h);
		}
	}

	// Draws a filled arc (pie slice) on the current draw target.
	void fillArc(int x, int y, int w, int h, int startAngle, int sweepAngle) {
		if (drawTarget == 0) {
			screenGraphics.fillArc(x, y, w, h, startAngle, sweepAngle);
		} else {
			bufferGraphics.fillArc(x, y, w, h, startAngle, sweepAngle);
		}
	}

	void drawPolygon(int xs[], int ys[], int n) {
		if (n == 0) {
			return;
		}
		int i = 0;
		// n - 1 edges join consecutive vertices, and the last call closes the outline from the
		// final vertex back to vertex 0.
		while (i <= n - 2) {
			if (drawTarget == 0) {
				screenGraphics.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
			} else {
				bufferGraphics.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
			}
			i++;
		}
		if (drawTarget == 0) {
			screenGraphics.drawLine(xs[0], ys[0], xs[n - 1], ys[n - 1]);
		} else {
			bufferGraphics.drawLine(xs[0], ys[0], xs[n - 1], ys[n - 1]);
		}
	}

	// Fills the polygon as a triangle fan; stops at the first vertex far off screen
	void fillPolygon(int xs[], int ys[], int n) {
		// This needs n >= 3 to draw anything. Only fan vertices 1 to n-2 are tested against x in
		// -70..300 and y in -20..399. The first one outside ends the fill, so later triangles stay
		// undrawn.
		for (int i = 1; n - 1 > i; i++) {
			if (xs[i] < -70 || xs[i] > 300 || ys[i] < -20 || ys[i] >= 400) {
				return;
			}
			if (drawTarget == 0) {
				screenGraphics.fillTriangle(xs[0], ys[0], xs[i], ys[i],xs[i + 1], ys[i + 1]);
			} else {
				bufferGraphics.fillTriangle(xs[0], ys[0], xs[i], ys[i],xs[i + 1], ys[i + 1]);
			}
		}
	}
	void blitFrame() {
		drawRegionFrom(gameGraphics, 0, frameIndex, screenWidth, screenHeight,screenGraphics, 0, 0);
	}
	void setClipRect(int x, int y, int w, int h) {
		if (drawTarget == 0) {
			screenGraphics.setClip(x, y, w, h);
		} else {
			bufferGraphics.setClip(x, y, w, h);
		}
	}

    /**
     * Turns a touch into the key code that the current screen's handler expects, so touch and keys
     * share one path. Option lists and yes/no pairs follow one rule: the first tap on an option
     * only selects it, and a tap on the option already selected activates it.
     */
    void handleTouchInput(int x, int y) {
        int baseX = 0;
        int baseY = 0;
        // All hit tests below use y with frameIndex subtracted, so every target's y is relative to
        // that offset. Only x is taken as given.
        int localY = y - frameIndex;
        // The 30x30 top-left square sends key -7 on every screen. It is tested before screenState
        // and blockedFlag, so neither of them can suppress it.
        if (abs(x - 17) < 15 && abs(localY - 17) < 15) {
            this.keyPressed(-7);
            return;
        }
        // While screenState is positive, any touch anywhere acts only as fire (-5).
        if (screenState > 0) {
            this.handleFireKey(-5);
            return;
        }
        // Swallows exactly one touch and clears itself, so the next touch is handled normally.
        if (blockedFlag > 0) {
            blockedFlag = 0;
            return;
        }
        // An open overlay takes priority over every screen. Its two buttons are centred at
        // statusTextX-40 and statusTextX+40, 60 pixels wide. They sit 80 apart, so one tap can hit at most
        // one of them.
        if (overlayState == 1) {
            for (int i = 0; i < 2; ++i) {
                if (abs(this.statusTextX - 40 + 80 * i - x) < 30 && abs(this.statusTextY + 30 - localY) < 20) {
                    if (this.confirmStep != i) {
                        this.confirmStep = i;
                        continue;
                    }
                    this.onKey3(-5);
                }
            }
            return;
        }
        switch (this.nextState) {
            case 9: {
                // Touches are ignored while a transition runs. This returns, so no touch effect is
                // drawn either.
                if (freeStep != 0) {
                    return;
                }
                if (this.dialogState == 0) {
                    for (int i = 0; i < 4; ++i) {
                        int cx = this.statusTextX;
                        int cy = this.statusTextY - 60 + i * 30;
                        if (abs(cx - x) < 40 && abs(cy - localY) < 15) {
                            if (this.idleTimer != i) {
                                this.idleTimer = i;
                                continue;
                            }
                            this.handleAboutKey(-5);
                        }
                    }
                    break;
                }
                if (this.dialogState > 1 && this.dialogState < 4) {
                    for (int i = 0; i < 2; ++i) {
                        if (abs(this.statusTextX - 40 + 80 * i - x) >= 30 || abs(this.statusTextY + 50 - localY) >= 20) continue;
                        if (this.confirmStep != i) {
                            this.confirmStep = i;
                            continue;
                        }
                        this.handleAboutKey(-5);
                    }
                    break;
                }
                // Any tap in the other dialog states only closes the dialog.
                this.dialogState = 0;
                break;
            }
            case 7: {
                if (freeStep != 0) {
                    return;
                }
                if (abs(this.statusTextX - 90 - x) < 30 && abs(this.screenHeight - 30 - localY) < 30) {
                    this.handleCardKey(42);
                    break;
                }
                if (abs(this.statusTextX + 90 - x) < 30 && abs(this.screenHeight - 30 - localY) < 30) {
                    this.handleCardKey(35);
                    break;
                }
                // 15 cells in 3 columns and 5 rows, 20x15 pixels each, selected by a single tap.
                // For example, i = 7 is column 1, row 2, centred at (statusTextX-50, 119).
                for (int i = 0; i < 15; ++i) {
                    int cx = this.statusTextX - 70 + i % 3 * 20;
                    int cy = 89 + i / 3 * 15;
                    if (abs(cx - x) >= 10 || abs(cy - localY) >= 7) continue;
                    this.blinkCounter = i;
                }
                break;
            }
            case 5: {
                if (freeStep != 0) {
                    return;
                }
                if (abs(this.statusTextX - 90 - x) < 30 && abs(this.screenHeight - 30 - localY) < 30) {
                    this.handleHelpKey(-3);
                    break;
                }
                if (abs(this.statusTextX + 90 - x) < 30 && abs(this.screenHeight - 30 - localY) < 30) {
                    this.handleHelpKey(-4);
                }
                break;
            }
            case 4: {
                if (freeStep != 0) {
                    return;
                }
                for (int i = 0; i < 7; ++i) {
                    int cx = this.statusTextX - 50;
                    int cy = this.statusTextY - 80 + i * 30;
                    if (abs(cx - x) < 50 && abs(cy - localY) < 15) {
                        if (this.menuSel != i) {
                            this.menuSel = i;
                            continue;
                        }
                        this.handleKeyAction(-5);
                    }
                }
                break;
            }
            case 6: {
                if (freeStep != 0) {
                    return;
                }
                // While one of these dialogs is open, a tap anywhere confirms.
                if (this.dialogState >= 1 && this.dialogState <= 3) {
                    this.handleOptionKey(-5);
                    break;
                }
                if (abs(this.statusTextX - x) < 30 && abs(this.screenHeight - 15 - localY) < 15) {
                    this.handleOptionKey(-7);
                    break;
                }
                if (abs(this.statusTextX - 40 - x) < 20 && abs(this.statusTextY - 70 - localY) < 20) {
                    this.handleOptionKey(-3);
                    break;
                }
                if (abs(this.statusTextX + 40 - x) < 20 && abs(this.statusTextY - 70 - localY) < 20) {
                    this.handleOptionKey(-4);
                    break;
                }
                if (abs(this.statusTextX - x) < 20 && abs(this.statusTextY - 20 - localY) < 20) {
                    this.handleOptionKey(-1);
                    break;
                }
                if (abs(this.statusTextX - x) < 20 && abs(this.statusTextY + 40 - localY) < 20) {
                    this.handleOptionKey(-2);
                    break;
                }
                if (abs(this.statusTextX - x) < 40 && abs(this.statusTextY + 10 - localY) < 20) {
                    this.handleOptionKey(-5);
                }
                break;
            }
            case 14: {
                if (freeStep != 0) {
                    return;
                }
                if (abs(30 - x) < 30 && abs(this.screenHeight - 15 - localY) < 15) {
                    this.handleKey4(42);
                    break;
                }
                if (this.dialogState <= 1) {
                    if (abs(this.statusTextX - x) < 30 && abs(this.screenHeight - 15 - localY) < 15) {
                        this.handleKey4(-5);
                        break;
                    }
                    if (abs(this.statusTextX + 58 - x) < 40 && abs(this.statusTextY - 30 - localY) < 15) {
                        this.handleKey4(35);
                        break;
                    }
                    if (this.dialogState == 1) {
                        for (int i = 0; i < 4; ++i) {
                            int cx = this.statusTextX - 25;
                            int cy = this.statusTextY - 50 + i * 20;
                            if (abs(cx - x) >= 40 || abs(cy - localY) >= 10) continue;
                            this.gridRows = i;
                        }
                    }
                    break;
                }
                if (this.dialogState != 2 && this.dialogState != 4) {
                    if (this.dialogState != 3) break;
                    if (abs(this.statusTextX - x) < 30 && abs(this.statusTextY + 40 - localY) < 15) {
                        this.handleKey4(-5);
                        break;
                    }
                    if (abs(this.statusTextX - 60 - x) < 30 && abs(this.statusTextY - 11 - localY) < 20) {
                        this.handleKey4(-3);
                        break;
                    }
                    if (abs(this.statusTextX + 60 - x) >= 30 || abs(this.statusTextY - 11 - localY) >= 20) break;
                    this.handleKey4(-4);
                    break;
                }
                // Confirm pair for dialog states 2 and 4. This ends with return, so no touch
                // effect follows.
                for (int i = 0; i < 2; ++i) {
                    if (abs(this.statusTextX - 40 + 80 * i - x) >= 30 || abs(this.statusTextY + 40 - localY) >= 20) continue;
                    if (this.confirmStep != i) {
                        this.confirmStep = i;
                        continue;
                    }
                    this.handleKey4(-5);
                }
                return;
            }
            case 10: {
                if (freeStep != 0) {
                    return;
                }
                if (abs(this.statusTextX - x) < 40 && abs(this.screenHeight - 15 - localY) < 15) {
                    this.onKey3(-5);
                    break;
                }
                for (int i = 0; i < 2; ++i) {
                    if (abs(this.statusTextX - 55 + 110 * i - x) < 50 && abs(this.statusTextY - 40 - localY) < 40) {
                        if (this.playerCount != i) {
                            this.playerCount = i;
                            continue;
                        }
                        this.handleModeKey(-5);
                    }
                }
                break;
            }
            case 11: {
                if (freeStep != 0) {
                    return;
                }
                if (this.dialogState == 1) {
                    for (int i = 0; i < 2; ++i) {
                        if (abs(this.statusTextX - 40 + 80 * i - x) < 30 && abs(this.statusTextY + 30 - localY) < 20) {
                            if (this.confirmStep != i) {
                                this.confirmStep = i;
                                continue;
                            }
                            this.onKey3(-5);
                        }
                    }
                    break;
                }
                if (this.dialogState == 4) {
                    if (abs(this.statusTextX - x) < 20 && abs(this.statusTextY + 88 - localY) < 15) {
                        this.onKey3(-5);
                        break;
                    }
                    if (abs(this.statusTextX + 70 - x) < 20 && abs(this.statusTextY + 88 - localY) < 15) {
                        this.onKey3(35);
                        break;
                    }
                    // Two rows of five slots on page 0. For example, i = 6 is column 1, row 1,
                    // centred at (statusTextX-25, statusTextY-31).
                    if (this.pageIndex == 0) {
                        for (int i = 0; i < 10; ++i) {
                            int cx = this.statusTextX - 50 + i % 5 * 25;
                            int cy = this.statusTextY - 57 + i / 5 * 26;
                            if (abs(cx - x) < 12 && abs(cy - localY) < 13) {
                                this.cursorIndex2 = i;
                            }
                        }
                    }
                    break;
                }
                // Dialog states 2 and 3 close on any tap.
                if (this.dialogState > 1) {
                    this.dialogState = 0;
                    break;
                }
                if (abs(this.statusTextX - x) < 40 && abs(this.screenHeight - 15 - localY) < 15) {
                    this.onKey3(-5);
                    break;
                }
                if (abs(this.statusTextX - 100 - x) < 20 && abs(this.statusTextY + 85 - localY) < 20) {
                    this.onKey3(-3);
                    break;
                }
                if (abs(this.statusTextX + 25 - x) < 20 && abs(this.statusTextY + 85 - localY) < 20) {
                    this.onKey3(-4);
                    break;
                }
                if (x < 80 && abs(this.screenHeight - 15 - localY) < 15) {
                    this.onKey3(42);
                    break;
                }
                if (abs(this.statusTextX + 60 - x) < 30 && abs(this.statusTextY - 90 - localY) < 30) {
                    this.onKey3(-1);
                    break;
                }
                if (abs(this.statusTextX + 60 - x) < 30 && abs(this.statusTextY - 30 - localY) < 30) {
                    this.onKey3(35);
                }
                break;
            }
            case 12: {
                if (freeStep != 0) {
                    return;
                }
                if (this.dialogState == 1) {
                    for (int i = 0; i < 2; ++i) {
                        if (abs(this.statusTextX - 40 + 80 * i - x) < 30 && abs(this.statusTextY + 60 - localY) < 30) {
                            if (this.confirmStep != i) {
                                this.confirmStep = i;
                                continue;
                            }
                            this.handleKey3(-5);
                        }
                    }
                    break;
                }
                if (this.dialogState != 2 && this.dialogState != 4) {
                    if (this.cursorRow < 2) {
                        if (abs(30 - x) < 30 && abs(this.screenHeight - 15 - localY) < 15) {
                            this.handleKey3(42);
                            break;
                        }
                        if (abs(this.statusTextX - x) < 30 && abs(this.screenHeight - 15 - localY) < 15) {
                            this.handleKey3(-5);
                            break;
                        }
                        if (x < 100 && abs(this.statusTextY + 75 - localY) < 15) {
                        }
                        // Row 0's pad has its origin at the centre point, and row 1's pad is 100
                        // pixels higher. The four arrows sit 9 pixels outside a 100-pixel box on
                        // each side: left -3, right -4, up -1, down -2.
                        if (this.cursorRow == 0) {
                            baseX = this.statusTextX;
                            baseY = this.statusTextY;
                        } else if (this.cursorRow == 1) {
                            baseX = this.statusTextX;
                            baseY = this.statusTextY - 100;
                        }
                        if (abs(baseX - 9 - x) < 20 && abs(baseY + 50 - localY) < 20) {
                            this.handleKey3(-3);
                        } else if (abs(baseX + 109 - x) < 20 && abs(baseY + 50 - localY) < 20) {
                            this.handleKey3(-4);
                        } else if (abs(baseX + 50 - x) < 20 && abs(baseY - 9 - localY) < 20) {
                            this.handleKey3(-1);
                        } else if (abs(baseX + 50 - x) < 20 && abs(baseY + 109 - localY) < 20) {
                            this.handleKey3(-2);
                        }
                        if (this.cursorRow == 0) {
                            int bx = this.statusTextX + 87;
                            int by = this.statusTextY - 4;
                            if (abs(bx - x) < 20 && abs(by - localY) < 20) {
                                this.handleKey3(35);
                            }
                            break;
                        }
                        if (this.cursorRow == 1) {
                            int bx = this.statusTextX + 87;
                            int by = this.statusTextY + 110;
                            if (abs(bx - x) < 20 && abs(by - localY) < 20) {
                                this.handleKey3(35);
                            }
                        }
                        break;
                    }
                    if (abs(this.statusTextX - x) < 30 && abs(this.statusTextY + 70 - localY) < 20) {
                        this.handleKey3(-5);
                        return;
                    }
                    // Tapping a row that is not selected only selects it and returns with no touch
                    // effect. Tapping the selected row falls through to that row's left and right
                    // buttons. The loop always runs, so baseX holds statusTextX below.
                    for (int i = 0; i < 2; ++i) {
                        baseX = this.statusTextX;
                        int rowY = this.statusTextY - 50 + i * 60;
                        if (abs(baseX - x) < 100 && abs(rowY - localY) < 30 && this.bgmOffset != i) {
                            this.bgmOffset = i;
                            return;
                        }
                    }
                    // Vertical centre of the selected row. For example, bgmOffset 1 gives
                    // statusTextY+10.
                    int rowY = this.statusTextY - 50 + this.bgmOffset * 60;
                    if (abs(baseX - 60 - x) < 20 && abs(rowY - localY) < 20) {
                        this.handleKey3(-3);
                        break;
                    }
                    if (abs(baseX + 60 - x) < 20 && abs(rowY - localY) < 20) {
                        this.handleKey3(-4);
                    }
                    break;
                }
                this.dialogState = 0;
                break;
            }
            case 2: 
            case 3: {
                if (freeStep != 0) {
                    return;
                }
                this.keyPressed(-5);
                break;
            }
            case 13: {
                // Touches are not blocked by freeStep here.
                switch (this.phase3) {
                    case 0: {
                        this.handleKeyPressed(-5);
                        break;
                    }
                    case 3: {
                        // The lockFlags index marks which on-screen button was pressed: 0 left, 1
                        // middle, 2 right. paintOverlay draws the pressed frame from these flags.
                        if (this.playerCount == 1) {
                            if (x < this.statusTextX) {
                                this.handleKeyPressed(-3);
                                this.lockFlags[0] = 1;
                                break;
                            }
                            this.handleKeyPressed(-4);
                            this.lockFlags[2] = 1;
                            break;
                        }
                        // The zones here must match the buttons that paintOverlay draws for the
                        // same difficulty. Difficulty 4 has three zones split at statusTextX-60 and
                        // statusTextX+60. Difficulty 16 has a left button, and every other tap counts
                        // as middle.
                        switch (this.difficulty) {
                            case 16: {
                                if (abs(this.statusTextX - 60 - x) < 30 && abs(this.screenHeight - 30 - localY) < 30) {
                                    this.handleKeyPressed(-3);
                                    this.lockFlags[0] = 1;
                                    break;
                                }
                                this.handleKeyPressed(-5);
                                this.lockFlags[1] = 1;
                                break;
                            }
                            case 4: {
                                if (x < this.statusTextX - 60) {
                                    this.handleKeyPressed(-3);
                                    this.lockFlags[0] = 1;
                                    break;
                                }
                                if (x < this.statusTextX + 60) {
                                    this.handleKeyPressed(-5);
                                    this.lockFlags[1] = 1;
                                    break;
                                }
                                this.handleKeyPressed(-4);
                                this.lockFlags[2] = 1;
                                break;
                            }
                            case 1: 
                            case 2: 
                            case 10: 
                            case 15: {
                                if (x < this.statusTextX) {
                                    this.handleKeyPressed(-3);
                                    this.lockFlags[0] = 1;
                                    break;
                                }
                                this.handleKeyPressed(-4);
                                this.lockFlags[2] = 1;
                                break;
                            }
                            case 0: 
                            case 12: 
                            case 13: 
                            case 14: 
                            case 17: {
                                this.handleKeyPressed(-5);
                                this.lockFlags[1] = 1;
                                break;
                            }
                            case 3: 
                            case 5: 
                            case 6: 
                            case 8: 
                            case 9: 
                            case 11: {
                                this.handleKeyPressed(-5);
                                this.lockFlags[1] = 1;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: {
                        this.handleKeyPressed(-5);
                        break;
                    }
                    case 12: {
                        // Back button at the top-left, tested before any dialog.
                        if (abs(30 - x) < 30 && abs(15 - localY) < 15) {
                            this.pauseMenuKeyPressed(-7);
                            break;
                        }
                        if (this.difficulty == 7) {
                            for (int i = 0; i < 2; ++i) {
                                if (abs(this.statusTextX - 40 + 80 * i - x) >= 30 || abs(this.statusTextY + 40 - localY) >= 20) continue;
                                if (this.confirmStep != i) {
                                    this.confirmStep = i;
                                    continue;
                                }
                                this.pauseMenuKeyPressed(-5);
                            }
                            break;
                        }
                        switch (this.subVariant) {
                            case 0: {
                                for (int i = 0; i < 6; ++i) {
                                    int cx = this.statusTextX;
                                    int cy = this.statusTextY - 60 + i * 25;
                                    if (abs(cx - x) >= 40 || abs(cy - localY) >= 10) continue;
                                    if (this.itemIndex != i) {
                                        this.itemIndex = i;
                                        continue;
                                    }
                                    this.pauseMenuKeyPressed(-5);
                                }
                                break;
                            }
                            case 2: {
                                break;
                            }
                            case 1: {
                                break;
                            }
                            case 3: {
                                for (int i = 0; i < 2; ++i) {
                                    if (abs(this.statusTextX - 40 + 80 * i - x) >= 30 || abs(this.statusTextY + 30 - localY) >= 30) continue;
                                    if (this.confirmStep != i) {
                                        this.confirmStep = i;
                                        continue;
                                    }
                                    this.pauseMenuKeyPressed(-5);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 11: {
                        // A value of -1 means nothing is pending. While any popup value is set,
                        // the tap only confirms it and returns, so no touch effect is drawn.
                        if (this.pendingHits[0] > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        if (this.pendingHits[1] > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        if (this.pendingHits[2] > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        if (this.holdIndex > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        if (this.medalState > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        if (this.levelUpState > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        // There is no break here, so the confirm pair below is still tested for
                        // the same tap.
                        if (abs(this.statusTextX - 50 - x) < 30 && abs(185 - localY) < 20) {
                            this.handleKey8(42);
                        }
                        for (int i = 0; i < 2; ++i) {
                            if (abs(this.statusTextX - 50 + 100 * i - x) >= 30 || abs(this.screenHeight - 10 - localY) >= 20) continue;
                            if (this.confirmStep != i) {
                                this.confirmStep = i;
                                continue;
                            }
                            this.handleKey8(-5);
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Reached only when the screen code breaks out of the switch, not when it returns. This
        // stores the tap point and starts a 5-frame effect that paintOverlay draws and counts
        // down.
        this.effectTimer = 5;
        this.touchX = x;
        this.deathCount = localY;
        this.hook(50, 50, this.effectId);
    }

    /**
     * During phases 1 to 3 of state 13, draws the touch buttons, and the tap effect is held back
     * until those phases end. Buttons are 50 pixels wide at statusTextX-95, -25 and +45, so they are
     * centred at -70, 0 and +70. Source x 0, 50 and 100 picks left, middle or right. Source y is
     * the lock flag times 50, so a flag of 1 selects the second, pressed row.
     */
    void paintOverlay() {
        if (this.nextState == 13
                && this.phase3 >= 1 && this.phase3 < 4) {
            int i;
            if (this.playerCount == 1) {
                i = -95;
                drawRegion(this.panelSheet, this.statusTextX + i, this.screenHeight - 60, 50, 50, 0, this.lockFlags[0] * 50);
                i = 45;
                drawRegion(this.panelSheet, this.statusTextX + i, this.screenHeight - 60, 50, 50, 100, this.lockFlags[2] * 50);
            } else {
                switch (this.difficulty) {
                    case 1: 
                    case 2: 
                    case 10: 
                    case 15: {
                        i = -95;
                        drawRegion(this.panelSheet, this.statusTextX + i, this.screenHeight - 60, 50, 50, 0, this.lockFlags[0] * 50);
                        i = 45;
                        drawRegion(this.panelSheet, this.statusTextX + i, this.screenHeight - 60, 50, 50, 100, this.lockFlags[2] * 50);
                        break;
                    }
                    case 7: {
                        break;
                    }
                    case 16: {
                        i = -95;
                        drawRegion(this.panelSheet, this.statusTextX + i, this.screenHeight - 60, 50, 50, 0, this.lockFlags[0] * 50);
                        i = -25;
                        drawRegion(this.panelSheet, this.statusTextX + i, this.screenHeight - 60, 50, 50, 50, this.lockFlags[1] * 50);
                        break;
                    }
                    case 4: {
                        i = -95;
                        drawRegion(this.panelSheet, this.statusTextX + i, this.screenHeight - 60, 50, 50, 0, this.lockFlags[0] * 50);
                        i = -25;
                        drawRegion(this.panelSheet, this.statusTextX + i, this.screenHeight - 60, 50, 50, 50, this.lockFlags[1] * 50);
                        i = 45;
                        drawRegion(this.panelSheet, this.statusTextX + i, this.screenHeight - 60, 50, 50, 100, this.lockFlags[2] * 50);
                        break;
                    }
                    default: {
                        i = -25;
                        drawRegion(this.panelSheet, this.statusTextX + i, this.screenHeight - 60, 50, 50, 50, this.lockFlags[1] * 50);
                        break;
                    }
                }
            }
        } else if (this.effectTimer > 0) {
            // Offsetting by effectTimer % 3 shakes the image by 0 to 2 pixels as the timer counts
            // down from 5.
            drawImageAligned(this.effectImage, this.touchX + (this.effectTimer % 3), this.deathCount + (this.effectTimer % 3), 256);
            --this.effectTimer;
        }
    }

    void drawCornerButton() {
        // The position uses the image's full size, but only its top-left 30x30 region is drawn,
        // with a 2-pixel margin.
        drawRegion(this.backImage2, this.screenWidth - this.backImage2.getWidth() - 2, this.screenHeight - this.backImage2.getHeight() - 2, 30, 30, 0, 0);
    }

    /**
     * Sets slotA, the point that updateTransform measures the view direction from. Call it before
     * updateTransform.
     */
    void setForVec(Slots slots, int x, int y, int z) {
        slots.slotA.first = x;
        slots.slotA.second = y;
        slots.slotA.third = z;
    }

    /**
     * Sets slotB, the point subtracted in updateTransform and transformPoint. Call it before
     * updateTransform.
     */
    void setIfVec(Slots slots, int x, int y, int z) {
        slots.slotB.first = x;
        slots.slotB.second = y;
        slots.slotB.third = z;
    }

    // Builds the orthonormal camera axes (fixed point, unit length 1024) from the eye and target points.
    void updateTransform(Slots slots, Vector3 up) {
        // Each helper result lives in the shared scratch vector, so it is copied into a slot
        // before the next helper call overwrites it.
        slots.slotC.copyFrom(subtractVectors(slots.slotA, slots.slotB));
        slots.slotC.copyFrom(scaleToLength(1024, slots.slotC));
        slots.slotD.copyFrom(crossVectors(up, slots.slotC));
        // A zero cross product means up is parallel to the view direction. The side axis then
        // falls back to (1024, 0, 0) instead of scaling a zero vector.
        if (slots.slotD.first == 0 && slots.slotD.second == 0 && slots.slotD.third == 0) {
            slots.slotD.first = 1024;
        } else {
            slots.slotD.copyFrom(scaleToLength(1024, slots.slotD));
        }
        // Two 1024-length axes multiply to about 1024*1024, so this product is scaled back to
        // 1024.
        slots.slotE.copyFrom(crossVectors(slots.slotC, slots.slotD));
        slots.slotE.copyFrom(scaleToLength(1024, slots.slotE));
    }

    /**
     * Returns the shared bullets2, which the next call overwrites. Each product is an axis
     * component (at most 1024) times a coordinate, summed three times. Coordinates must stay below
     * about 699,000 in magnitude for the sum to fit in an int.
     */
    Vector3 transformPoint(Slots slots, Vector3 point) {
        this.bulletsOrigin.copyFrom(subtractVectors(point, slots.slotB));
        this.cameraOffset.copyFrom(subtractVectors(slots.slotA, slots.slotB));
        int dotX = slots.slotD.first * this.cameraOffset.first + slots.slotD.second * this.cameraOffset.second + slots.slotD.third * this.cameraOffset.third;
        int dotY = slots.slotE.first * this.cameraOffset.first + slots.slotE.second * this.cameraOffset.second + slots.slotE.third * this.cameraOffset.third;
        int dotZ = slots.slotC.first * this.cameraOffset.first + slots.slotC.second * this.cameraOffset.second + slots.slotC.third * this.cameraOffset.third;
        // Subtraction binds tighter than >>, so the whole sum minus the dot term is shifted. The
        // shift removes the 1024 axis scale: for example, 5 * 1024 >> 10 = 5.
        this.bullets2.first = bulletsOrigin.first * slots.slotD.first + bulletsOrigin.second * slots.slotE.first + bulletsOrigin.third * slots.slotC.first - dotX >> 10;
        this.bullets2.second = bulletsOrigin.first * slots.slotD.second + bulletsOrigin.second * slots.slotE.second + bulletsOrigin.third * slots.slotC.second - dotY >> 10;
        this.bullets2.third = bulletsOrigin.first * slots.slotD.third + bulletsOrigin.second * slots.slotE.third + bulletsOrigin.third * slots.slotC.third - dotZ >> 10;
        return this.bullets2;
    }

    // Mode 1 projects orthographically; otherwise the point is divided by its depth.
    Coords toScreenPos(Attributes attr, Vector3 pos) {
        if (attr.critRate == 1) {
            this.cameraPoint.x = attr.attack + (attr.luck * attr.magicAttack * pos.first >> 10);
            this.cameraPoint.y = attr.defense + (attr.luck * attr.magicDefense * pos.second >> 10);
        } else {
            // A depth of 0 is replaced by 1 to avoid division by zero. This writes into the
            // caller's vector.
            if (pos.third == 0) {
                pos.third = 1;
            }
            this.cameraPoint.x = attr.attack + attr.luck * attr.magicAttack * pos.first / pos.third;
            this.cameraPoint.y = attr.defense + attr.luck * attr.magicDefense * pos.second / pos.third;
        }
        // Returns the shared cameraPoint, which the next call overwrites.
        return this.cameraPoint;
    }

    // The vector helpers below write into one shared scratch vector and return it.
    Vector3 scaleVector(Vector3 v, int percent) {
        // Integer division truncates toward zero. For example, 7 at 50 percent gives 3.
        this.cameraVector.first = v.first * percent / 100;
        this.cameraVector.second = v.second * percent / 100;
        this.cameraVector.third = v.third * percent / 100;
        return this.cameraVector;
    }

    Vector3 addVectors(Vector3 lhs, Vector3 rhs) {
        this.cameraVector.first = lhs.first + rhs.first;
        this.cameraVector.second = lhs.second + rhs.second;
        this.cameraVector.third = lhs.third + rhs.third;
        return this.cameraVector;
    }

    Vector3 subtractVectors(Vector3 lhs, Vector3 rhs) {
        this.cameraVector.first = lhs.first - rhs.first;
        this.cameraVector.second = lhs.second - rhs.second;
        this.cameraVector.third = lhs.third - rhs.third;
        return this.cameraVector;
    }

    /**
     * Neither argument may be the shared scratch vector: first is written before second and third
     * read lhs.first and rhs.first.
     */
    Vector3 crossVectors(Vector3 lhs, Vector3 rhs) {
        this.cameraVector.first = lhs.second * rhs.third - lhs.third * rhs.second;
        this.cameraVector.second = lhs.third * rhs.first - lhs.first * rhs.third;
        this.cameraVector.third = lhs.first * rhs.second - lhs.second * rhs.first;
        return this.cameraVector;
    }

    /**
     * Each component is multiplied by scale before dividing, to keep precision, so component *
     * scale must fit in an int.
     */
    Vector3 scaleToLength(int scale, Vector3 v) {
        int depth = computeDepth(v.first, v.second, v.third);
        this.cameraVector.first = v.first * scale / depth;
        this.cameraVector.second = v.second * scale / depth;
        this.cameraVector.third = v.third * scale / depth;
        return this.cameraVector;
    }

    /**
     * The >> 10 assumes sin and cos return values scaled by 1024. An arithmetic shift rounds
     * toward negative infinity: -1 >> 10 is -1, not 0. v must not be the shared scratch vector,
     * because second is overwritten before third reads it.
     */
    Vector3 rotateX(Vector3 v, int angle) {
        this.cameraVector.first = v.first;
        this.cameraVector.second = v.second * cos(angle) - v.third * sin(angle) >> 10;
        this.cameraVector.third = v.second * sin(angle) + v.third * cos(angle) >> 10;
        return this.cameraVector;
    }

    /**
     * v must not be the shared scratch vector, because first is overwritten before third reads it.
     */
    Vector3 rotateY(Vector3 v, int angle) {
        this.cameraVector.first = v.first * cos(angle) + v.third * sin(angle) >> 10;
        this.cameraVector.second = v.second;
        this.cameraVector.third = -v.first * sin(angle) + v.third * cos(angle) >> 10;
        return this.cameraVector;
    }

    /**
     * v must not be the shared scratch vector, because first is overwritten before second reads
     * it.
     */
    Vector3 rotateZ(Vector3 v, int angle) {
        this.cameraVector.first = v.first * cos(angle) - v.second * sin(angle) >> 10;
        this.cameraVector.second = v.first * sin(angle) + v.second * cos(angle) >> 10;
        this.cameraVector.third = v.third;
        return this.cameraVector;
    }

    /**
     * The target arrays must already exist with at least these lengths, because each loop fills a
     * fixed count. rowCounters and frameObjects need 18 rows of at least 2.
     */
    void allocateObjects() {
        int i;
        int k = 0;
        int l = 0;
        for(i = 0; i < 3; i++) 
            opponents[i] = new GameState();
        for(i = 0; i < 3; i++) 
            players[i] = new Tracker();
        for(i = 0; i < 20; i++) 
            turrets[i] = new PlayerState2();
        for(i = 0; i < 30; i++) 
            bricks[i] = new Profile();
        for(i = 0; i < 3; i++) 
            effectEmitters[i] = new Context();
        for(i = 0; i < 5; i++) 
            effects[i] = new CombatStats();
        for(i = 0; i < 8; i++) 
            bubbles2[i] = new Band();
        for(i = 0; i < 5; i++) 
            bones[i] = new Placement();
        for(i = 0; i < 14; i++) 
            enemies2[i] = new Region();
        for(i = 0; i < 20; i++) 
            hazards[i] = new Settings();
        for(i = 0; i < 10; i++) 
            enemyGroups[i] = new Palette();
        for(i = 0; i < 6; i++) 
            cannons[i] = new Sprite();
        for(i = 0; i < 6; i++) 
        {
            extraEmitters[i] = new Context();
            bars[i] = new Table20();
        }
        for(i = 0; i < 10; i++) 
            enemies5[i] = new Rect();
        for(i = 0; i < 20; i++) 
            items[i] = new Link();
        for(i = 0; i < 10; i++) 
            cameras[i] = new Camera();
        for(i = 0; i < 18; i++)
        {
            for(k = 0; k < 2; k++)
            {
                rowCounters[i][k] = new Vector3();
                frameObjects[i][k] = new Coords();
            }
        }
        for(i = 0; i < 10; i++) 
            opponents2[i] = new Header();
        for(i = 0; i < 2; i++) 
            obstacles[i] = new Channel();
        for(i = 0; i < 8; i++) 
            enemies6[i] = new Progress();
        for(i = 0; i < 5; i++) 
            enemies3[i] = new Progress();
        for(i = 0; i < 15; i++) 
            enemies[i] = new MoveState();
        for(i = 0; i < 2; i++) 
            hurdles[i] = new Anchor();
        for(i = 0; i < 8; i++) 
            particles[i] = new Inventory();
        for(i = 0; i < 10; i++) 
            sparks[i] = new PlayerState();
        for(i = 0; i < 5; i++) 
            popupPositions[i] = new Coords();
        for(i = 0; i < 40; i++) 
            squads[i] = new Mark();
        for(i = 0; i < 30; i++) 
            enemies8[i] = new Mark();
        for(i = 0; i < 24; i++) 
            drops[i] = new Timer();
        for(i = 0; i < 3; i++) 
            anchors[i] = new Coords();
        for(i = 0; i < 10; i++) 
            bubbles[i] = new Coords();
        for(i = 0; i < 3; i++)
        {
            barrelPoints[i] = new Coords();
            cartridges[i] = new Coords();
        }
        for(i = 0; i < 10; i++) 
            bullets[i] = new Coords();
        for(i = 0; i < 5; i++) 
            frames[i] = new SaveRecord();
        for(i = 0; i < 4; i++) 
            barrierPoints[i] = new Vector3();

    }
    
    public void showNotify() {
    	
    }
    
    /**
     * Pausing stops sound and sets frameStep to 1, which resumeFromPause() clears.
     */
    public void hideNotify() { 
        if(!soundOn) {
        	return;
        }
        // While paused, paint() draws only the pause screen and keyPressed() sends every key to
        // handlePauseKey().
        debugMode = true;
        menu.stopSound();
        if(nextState == GAME_STATE_GAME && phase3 == 3) {}
        frameStep = 1;
    }

    public void run() {
    	
    	while(true)  {
    		startTime = System.currentTimeMillis();
	    	repaint();
	        lastTime = System.currentTimeMillis();
	        // repaint() only queues a paint request, so this is the time taken by the call, not by
	        // the paint itself. The sleep below does the pacing.
	        score = (int)(lastTime - startTime);
	        // remainingTime drops by the full frame budget when the frame fit, and by the measured
	        // time plus one when it overran. Once it reaches zero or below it is pinned at 0.
	        if(menu.remainingTime <= 0) 
	        {
	            menu.remainingTime = 0;
	        } else
	        if(score <= frameDelay)
	            menu.remainingTime -= frameDelay;
	        else
	            menu.remainingTime -= score + 1;
	        // pace the loop to the frame limit
	        try
	        {
	            // The title screen always sleeps a fixed 50 ms, whatever the frame budget.
	            if(nextState == GAME_STATE_TITLE) {
	            	Thread.sleep(50L);
	            }
	            else if(score <= frameDelay) {
	            	Thread.sleep(frameDelay - score);
	            	System.out.println((new StringBuffer("NowSpd - g_timeUsed==")).append(frameDelay - score).toString()); 
	            }
	            else {
	            	// After an overrun the thread still sleeps 1 ms, so other threads get time to
	            	// run.
	            	Thread.sleep(1L);
	            }
	        }
	        catch(Exception exception)
	        {
	            exception.printStackTrace();
	        }
	        if(!soundOn) {
		        try {
		        	midlet.platformRequest("http://portal.example/go/page");
		        } catch (Exception e) {
		            
		        }
		        midlet.notifyDestroyed();
		        soundOn = true;
	    	}
    	}
    }
 
    protected void keyPressed(int keyCode)
    {
    	
        // Key routing order matters here. Pause takes every key first, then the reward overlay
        // (screenState). After that, a pending blockedFlag swallows exactly one press before normal
        // dispatch.
        if(debugMode)
        {
            handlePauseKey(keyCode);
            return;
        }
        if(screenState > 0)
        {
            handleFireKey(keyCode);
            return;
        }
        if(blockedFlag > 0)
        {
            blockedFlag = 0;
            return;
        }
        switch(nextState)
        {
        default:
			break;
        case GAME_STATE_TITLE: 
            if(freeStep != 0) {
            	return;
            }
            handleIntroKey(keyCode);
			break;
        case GAME_STATE_DIFFICULTY:
            if(freeStep != 0) {
            	return;
            }
            onMenuKey(keyCode);
			break;
        case GAME_STATE_MENU:
            if(freeStep != 0) {
            	return;
            }
            handleKeyAction(keyCode);
			break;
        case GAME_STATE_HELP:
            if(freeStep != 0) {
            	return;
            }
            handleHelpKey(keyCode);
			break;
        case GAME_STATE_OPTION:
            if(freeStep != 0) {
            	return;
            }
            handleOptionKey(keyCode);
			break;
        case GAME_STATE_SHOW_CHAR:
            if(freeStep != 0) {
            	return;
            }
            handleCardKey(keyCode);
			break;
        case GAME_STATE_ABOUT:
            if(freeStep != 0) {
            	return;
            }
            handleAboutKey(keyCode);
			break;
        case GAME_STATE_EASY_NORMAL_SEL:
            if(freeStep != 0) {
            	return;
            }
            handleModeKey(keyCode);
			break;
        case GAME_STATE_GAME_INTRO:
            if(freeStep != 0) {
            	return;
            }
            onKey3(keyCode);
			break;
        case GAME_STATE_VIEW_CHAR:
        	if(freeStep != 0) {
        		return;
            }
            handleKey3(keyCode);
			break;
        // Gameplay keys are not held back during a transition, and the two dialog states hand keys
        // to popup.
        case GAME_STATE_GAME:
            handleKeyPressed(keyCode);
			break;
        case GAME_STATE_ITEM_SEL:
            if(freeStep != 0) {
            	return;
            }
            handleKey4(keyCode);
            break;
        case GAME_STATE_GAME_MENU:
            popup.handleKey(keyCode);
            break;
        case GAME_STATE_GAME_OVER:
            popup.handleKey(keyCode);
			break;
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Key releases are forwarded only during gameplay when phase3 is 3.
        if(nextState == GAME_STATE_GAME && phase3 == 3)
            handleKeyRepeat(keyCode);
    }

    protected void pointerPressed(int x, int y) {
    	handleTouchInput(x, y);
    }

    protected void pointerReleased(int i, int j) {
    	
    }
    
    public void drawPaused() {

        gameGraphics.setColor(0x000000);
        gameGraphics.fillRect(0, 0, screenWidth, screenHeight);
        gameGraphics.setColor(0xffffff);
        // The confirm text is centred on its x and drawn with its baseline at statusTextY over a
        // black screen.
        gameGraphics.drawString(confirmText, statusTextX, statusTextY, Graphics.HCENTER | Graphics.BASELINE);
        
    }

    public void handlePauseKey(int keyCode) {
    	
        switch(keyCode)
        {
        // Only key code -5 leaves the pause screen; all other keys are ignored.
        case -5: 
            resumeFromPause();
        	break;
        }
    }
    
    public void resumeFromPause() {
    	
        debugMode = false;
        System.out.println((new StringBuffer("soundNum_cyl==")).append(soundNum).toString());
        // Music restarts only when modeA is nonzero, the current state is not the title, and
        // soundNum is not one of the listed ids. The title check inside makes the outer title
        // condition pass without playing anything.
        if((playerData.modeA != 0) || (nextState == GAME_STATE_TITLE)) {
	        if(	soundNum != 3 && 
        			soundNum != 2 && 
        			soundNum != 1 && 
        			soundNum != 0 && 
        			soundNum != 17 && 
        			soundNum != 4 && 
        			soundNum != 5 && 
        			soundNum != 6 && 
        			nextState != GAME_STATE_TITLE) { 
	        	
	        	menu.playSound(soundNum, 0, true);
	        }
        }
        // Clearing frameStep undoes the value 1 that hideNotify() sets.
        frameStep = 0;
    }

    public void paint(Graphics graphics) {
    	
    	try {
	        gameGraphics = graphics; 
	        // The font is set on both off-screen graphics every frame, before any scene draws
	        // text.
	        screenGraphics.setFont(font);
	        bufferGraphics.setFont(font);
	        if(debugMode) {
	            drawPaused();
	        } else {
	        	
	            switch(nextState) { 
                    case GAME_STATE_TITLE:
		                drawSplashFrame();
		                break;
                    case GAME_STATE_DIFFICULTY:
		                updateTitleScene();
		                break;
                    case GAME_STATE_MENU:
                    	drawMenu();
                    	break;
                    case GAME_STATE_HELP:
                    	drawHelpPage();
                    	break;
                    case GAME_STATE_OPTION:
                    	drawOptionsScene();
                    	break;
                    case GAME_STATE_SHOW_CHAR:
                    	drawCardCollection();
                    	break;
                    case GAME_STATE_ABOUT:
                    	drawAboutPage();
                    	break;
                    case GAME_STATE_EASY_NORMAL_SEL:
                    	drawModeSelectScene();
                    	break;
                    case GAME_STATE_GAME_INTRO:
                    	drawFrame3();
                    	break;
                    case GAME_STATE_VIEW_CHAR:
		                paintShop();
		                break;
                    case GAME_STATE_GAME:
                    	runJsrSeq();
                    	if(cheatMode) {
	                    	setColorRgb(255, 255, 255);
	                    	drawText("CheatLv = " + cheatLevel, screenWidth, screenHeight, 4097);
                    	}
                    	break;
                    case GAME_STATE_ITEM_SEL:
                    	paintUpgradeScreen();
                    	break;
                    case GAME_STATE_GAME_MENU:
                    	popup.drawDialog();
                    	break;
                    case GAME_STATE_GAME_OVER:
                    	popup.drawDialog();
		                break;
	            }
	            paintOverlay();
	            // The reward overlay takes precedence over the pending-key prompt, and both draw
	            // after the scene and before blitFrame().
	            if(screenState > 0) {
	                drawCardReward();
	            } else
	            if(blockedFlag > 0) {
	                drawUnlockHint(blockedFlag);
	            }
	            blitFrame();
	            // frameCounter runs from 0 to 10000 and then wraps to 0.
	            if(frameCounter < 10000) {
	            	frameCounter++;
	            } else {
	            	frameCounter = 0;
	            }
	        }
    	} 
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    void startSession() {

    	// When the character file cannot be loaded, all five records are reset, rebuilt from index
    	// and written back. A failed write is only logged.
    	if(!loadCharData()) {

	        for(int index = 0; index < 5; index++) {
	        	frames[index].reset();
	        }

	        for(int index = 0; index < 5; index++) {
	        	loadCharacter(frames[index], index, true);
	        }
        	if(!saveCharData()) {
        		System.out.println("=========== 통합캐릭터 파일 생성 실패");
        	}
        }
        
        // hasSavedGame ends false only when no save record existed and defaults were just written.
        hasSavedGame = true;
        
        // Defaults are saved straight away, so the next session finds a record.
        if(!loadSaveData()) {
            resetSaveData();
            saveGame();
            hasSavedGame = false;
        }
        
        sessionStartSeconds = System.currentTimeMillis() / 1000;
        // The session copies its settings out of playerData. Changing a setting later needs both
        // the field and playerData updated before saveGame().
        animPhase = playerData.modeA;
        speedLevel = playerData.modeB;
        effectId = playerData.modeC;
        menuFlag = playerData.modeD;
        // Volume scales by 20 per step, so the default modeA of 5 gives 100.
        menu.setVolume(animPhase * 20);
        speedStep = 50;
        // Frame budget in milliseconds. The default speedLevel 4 gives 50 * 1 + 50 = 100 ms, and
        // speedLevel 0 gives 300 ms. A speedLevel above 5 would make the budget negative.
        frameDelay = speedStep * (5 - speedLevel) + 50;
        level2 = 0;
        frameCounter = 0;
        imageName = null;
        dialogState = 0;
        overlayState = 0;
        initPart(palette, 0, 0, true);
        palette.tag = 1;
        reseedRandom();
        // The result indexes frames, which holds five entries.
        currentStage = randomRange(0, 5);
        initCharacter(launcher, frames[currentStage], palette);
        resetCharacter(launcher, 1);
        fromMenu = 0;
        frameStep = 0;
        bonusTimer3 = 0;
        fillInts(cellTypes, 0, cellTypes.length);

        for(int index = 5; index < 5; index++) {
            if((playerData.frames[index].tag > 0) && ((frames[index].checksum != 105) || (frames[index].trailer != 105))) {
	            if(playerData.frames[index].sizeA < 5) {
	            	frames[index].copyFrom(frames[playerData.frames[index].sizeA]);	
	            } else {
	            	cellTypes[bonusTimer3] = index;
	            	bonusTimer3++;
	            }
            }
        }
        // The title state is chosen only when no entry was queued into cellTypes.
        if(bonusTimer3 == 0) {
        	nextState = GAME_STATE_TITLE;
        }
        sessionStartSeconds = 0L;
        sessionElapsed = 0L;
    }

    // Reads the fixed-layout save record written by saveGame().
    boolean loadSaveData() {
        byte[] data = null;
        data = loadRecord("savemose.dat");
        if(data == null) {
            return false;
        }
        playerData.modeA = data[0];
        playerData.modeB = data[1];
        playerData.modeC = data[2];
        playerData.modeD = data[3];
        playerData.modeE = data[4];
        playerData.modeF = data[5];
        playerData.hCount = readInt(data, 6);
        playerData.caseCount = readInt(data, 10);
        playerData.depthCount = readInt(data, 14);
        playerData.gotoCount = readInt(data, 18);
        playerData.tryCount = readInt(data, 22);
        playerData.newCount = readInt(data, 26);
        playerData.doCount = readInt(data, 30);
        playerData.jIndex = readInt(data, 34);
        playerData.iIndex = readInt(data, 38);
        // The offset advances in exactly the order saveGame() writes, so the two methods must
        // change together. A reordered or resized table shifts every later field.
        int offset = 42;
        System.out.println("load mose data------------------------------------------------------------");
        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            playerData.contextTable[i][j] = readInt(data, offset);
        	}
        }

        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            playerData.longTable[i][j] = readInt(data, offset);
	        }
        }

        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            playerData.nullTable[i][j] = readInt(data, offset);
	        }
        }
        
        
        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            playerData.eTable[i][j] = readInt(data, offset);
	        }
        }

        // five 16-byte frame entries
        for(int index = 0; index < 5; index++) {
            // Each frame entry is tag (short), tagExtra (short), four payload bytes, then sizeA
            // and sizeB (ints at +8 and +12). The base offset stays fixed inside the loop and is
            // advanced once afterwards.
            playerData.frames[index].tag = readShort(data, offset + index * 16 + 0);
            playerData.frames[index].tagExtra = readShort(data, offset + index * 16 + 2);
            playerData.frames[index].payload[0] = data[offset + index * 16 + 4];
            playerData.frames[index].payload[1] = data[offset + index * 16 + 5];
            playerData.frames[index].payload[2] = data[offset + index * 16 + 6];
            playerData.frames[index].payload[3] = data[offset + index * 16 + 7];
            playerData.frames[index].sizeA = readInt(data, offset + index * 16 + 8);
            playerData.frames[index].sizeB = readInt(data, offset + index * 16 + 12);
        }
        offset += 5 * 16;
        for(int index = 0; index < 18; index++) {
            playerData.bValues[index] = readInt(data, offset);
            offset += 4;
        }
        for(int index = 0; index < 18; index++) {
            // byteValues and charValues take four bytes each in the record but are narrowed back
            // to a byte here. Only the low eight bits survive a save and load.
            playerData.byteValues[index] = (byte)readInt(data, offset);
            offset += 4;
        }
        for(int index = 0; index < 18; index++) {
            playerData.charValues[index] = (byte)readInt(data, offset);
            offset += 4;
        }
        for(int index = 0; index < 2; index++) {
            playerData.pairValues[index] = readInt(data, offset);
            offset += 4;
        }
        return true;
    }

    boolean saveGame() {
        // Fixed layout, 970 bytes: six mode bytes at 0..5, nine ints at 6..41, contextTable at 42
        // (264 bytes), longTable at 306 (48), nullTable at 354 (264), eTable at 618 (48), five
        // 16-byte frames at 666, then bValues at 746, byteValues at 818 and charValues at 890 (72
        // bytes each), and pairValues at 962, ending at 970. loadSaveData must read the same
        // order, so a field added here also needs a larger buffer and a matching read.
        byte[] data = new byte[970];
        data[0] = playerData.modeA;
        data[1] = playerData.modeB;
        data[2] = playerData.modeC;
        data[3] = playerData.modeD;
        data[4] = playerData.modeE;
        data[5] = playerData.modeF;
        writeInt(data, 6, playerData.hCount);
        writeInt(data, 10, playerData.caseCount);
        writeInt(data, 14, playerData.depthCount);
        writeInt(data, 18, playerData.gotoCount);
        writeInt(data, 22, playerData.tryCount);
        writeInt(data, 26, playerData.newCount);
        writeInt(data, 30, playerData.doCount);
        writeInt(data, 34, playerData.jIndex);
        writeInt(data, 38, playerData.iIndex);
        int offset = 42;
        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            writeInt(data, offset, playerData.contextTable[i][j]);
	        }
        }
        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            writeInt(data, offset, playerData.longTable[i][j]);
	        }
        }
        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            writeInt(data, offset, playerData.nullTable[i][j]);
	        }
        }
        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            writeInt(data, offset, playerData.eTable[i][j]);
	        }
        }
        
        for(int index = 0; index < 5; index++) {
            writeShort(data, offset + index * 16 + 0, playerData.frames[index].tag);
            writeShort(data, offset + index * 16 + 2, playerData.frames[index].tagExtra);
            data[offset + index * 16 + 4] = playerData.frames[index].payload[0];
            data[offset + index * 16 + 5] = playerData.frames[index].payload[1];
            data[offset + index * 16 + 6] = playerData.frames[index].payload[2];
            data[offset + index * 16 + 7] = playerData.frames[index].payload[3];
            writeInt(data, offset + index * 16 + 8, playerData.frames[index].sizeA);
            writeInt(data, offset + index * 16 + 12, playerData.frames[index].sizeB);
        }
        offset += 5 * 16;
        for(int index = 0; index < 18; index++) {
            writeInt(data, offset, playerData.bValues[index]);
            offset += 4;
        }
        for(int index = 0; index < 18; index++) {
            writeInt(data, offset, playerData.byteValues[index]);
            offset += 4;
        }
        for(int index = 0; index < 18; index++) {
            writeInt(data, offset, playerData.charValues[index]);
            offset += 4;
        }
        for(int index = 0; index < 2; index++) {
            writeInt(data, offset, playerData.pairValues[index]);
            offset += 4;
        }

        boolean saved = saveRecord("savemose.dat", data, offset);
        // Saving from the options screen leaves hasSavedGame false; a save from any other state
        // sets it true.
        if(nextState == GAME_STATE_OPTION) {
            hasSavedGame = false;
        } else {
            hasSavedGame = true;
        }
        return saved;
    }

    void resetSaveData() {
        // Fields not assigned here (caseCount, depthCount, nullTable, eTable, bValues, charValues)
        // keep whatever they held before.
        playerData.modeA = 5;
        playerData.modeB = 4;
        playerData.modeC = 0;
        playerData.modeD = 1;
        playerData.modeE = 0;
        playerData.modeF = 0;
        playerData.hCount = 0;
        playerData.gotoCount = 0;
        // With cheatMode set, tryCount starts at 300000 instead of 3000.
        if(cheatMode) {
	        playerData.tryCount = 300000;
        } else {
	        playerData.tryCount = 3000;
        }
        playerData.doCount = 0;
        // doCount starts at 129 (0, plus 1, plus 128).
        playerData.doCount++;
        playerData.doCount += 128;
        playerData.jIndex = 0;
        playerData.iIndex = 0;
        

        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++) {
	            playerData.contextTable[i][j] = 0;
	        }
        }

        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++) {
	            playerData.longTable[i][j] = 0;
	        }
        }

        for(int index = 0; index < 18; index++) {
            playerData.byteValues[index] = 0;
        }
        playerData.newCount = 0;
        for(int index = 0; index < 5; index++) {
            playerData.frames[index].reset();
        }
        for(int index = 0; index < 5; index++) {
            // Only frame 0 is initialised with the true flag.
            if(index == 0) {
	            initPart(playerData.frames[index], index, index, true);
            } else if(index < 5) {
	            initPart(playerData.frames[index], index, index, false);
            } else {
	            initPart(playerData.frames[index], -1, index, false);
            }
        }
        for(int index = 0; index < 2; index++) {
            playerData.pairValues[index] = 0;
        }
    }

    void resetProgress()
    {
        // Unlike resetSaveData(), this keeps modeA, modeB, modeC and modeE, so volume and speed
        // settings survive. It also clears bValues.
        playerData.modeD = 1;
        playerData.modeF = 0;
        playerData.hCount = 0;
        playerData.gotoCount = 0;
        if(cheatMode) {
	        playerData.tryCount = 300000;
        } else {
	        playerData.tryCount = 3000;
        }
        playerData.doCount = 0;
        playerData.doCount++;
        playerData.doCount += 128;
        playerData.jIndex = 0;
        playerData.iIndex = 0;
        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++) {
	            playerData.contextTable[i][j] = 0;
	        }
        }
        for(int index = 0; index < 18; index++) {
            playerData.bValues[index] = 0;
            playerData.byteValues[index] = 0;
        }
        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++) {
	            playerData.longTable[i][j] = 0;
	        }
        }
        for(int index = 0; index < 18; index++) {
            playerData.byteValues[index] = 0;
        }
        playerData.newCount = 0;
        for(int index = 0; index < 5; index++) {
            playerData.frames[index].reset();
        }
        for(int index = 0; index < 5; index++) {
            if(index == 0) {
	            initPart(playerData.frames[index], index, index, true);
            } else if(index < 5) {
	            initPart(playerData.frames[index], index, index, false);
            } else {
	            initPart(playerData.frames[index], -1, index, false);
            }
        }
        for(int index = 0; index < 2; index++) {
            playerData.pairValues[index] = 0;
        }
    }

    public GameCanvas(Mose2 midlet) {
        controlHelp = "\u2190/\u2192/\u2193/\u2191(2/4/6/8)\u70b8\u5f39";
        labels2 = new String[]{"\u8eb2\u907f\u9ed1\u8272\u969c\u788d\u7269\u5403\u6389\u5b9d\u77f3",
                "\u8eb2\u907f\u9ed1\u8272\u661f\u661f\u72b6\u7684\u969c\u788d\u7269",
                "\u4e0d\u8981\u6389\u5230\u7011\u5e03\u91cc", "\u5f39\u51fa\u5b9d\u77f3\u589e\u52a0\u65f6\u95f4",
                "\u7528\u4fdd\u62a4\u819c\u80fd\u5f39\u51fa\u5b9d\u77f3,\u91d1\u5e01\u53ef\u4ee5\u76f4\u63a5\u5f39\u51fa",
                "\u8eb2\u907f\u9760\u8fd1\u7684\u6fc0\u5149", "\u8eb2\u907f\u9760\u8fd1\u7684\u5708",
                "\u8ddf\u91d1\u5e01\u78b0\u649e\u6536\u96c6\u91d1\u5e01,\u4e0d\u9700\u8981\u64cd\u4f5c.",
                "\u8eb2\u907f\u9ed1\u8272\u661f\u661f,\u5403\u6389\u5b9d\u77f3.",
                "\u79fb\u52a8\u8df3\u677f\u4e0d\u80fd\u8ba9\u670b\u53cb\u6389\u4e0b\u53bb",
                "\u5bf9\u51c6\u5de6\u53f3\u5e73\u8861",
                "\u8f6c\u52a8\u5706\u6876\u8eb2\u5f00\u9ed1\u8272\u7684\u661f\u661f",
                "\u7528\u7403\u649e\u51fb\u65d7\u5b50\u548c\u91d1\u5e01\u53ef\u4ee5\u589e\u52a0\u65f6\u95f4\u503c\u548c\u72c2\u66b4\u503c",
                "\u6309\u4e00\u6b21\u8df3\u4e00\u683c\u6309\u4e24\u6b21\u8df3\u4e24\u683c",
                "\u628a\u5730\u677f\u6362\u6210\u8ddf\u6389\u4e0b\u6765\u7684\u5b9d\u77f3\u4e00\u6837\u7684\u989c\u8272.\u8fde\u51fb\u540e\u98de\u7684\u9ad8.",
                "\u4e0d\u8981\u8ba9\u7403\u6389\u5230\u5730\u4e0a",
                "\u6253\u5230\u5b9d\u77f3,\u72c2\u66b4\u503c\u4f1a\u589e\u52a0.\u7528\u72c2\u66b4\u503c\u8865\u5145\u4fdd\u62a4\u819c\u5f3a\u5ea6.",
                "\u6253\u5230\u89d2\u4e0a\u7684\u7269\u4f53\u83b7\u5f97\u5956\u52b1\u5206\u6570"};
        levelHints = new String[]{"\u5de6\u4e0b\u89d2\u7684\u7a7a\u680f\u7528\u4e00\u6837\u989c\u8272\u7684\u5b9d\u77f3\u586b\u6ee1",
                "\u8fde\u7eed\u5403\u4e00\u6837\u989c\u8272\u7684\u5b9d\u77f3", "\u5728\u683c\u5b50\u5185\u8df3\u8dc3",
                "\u5f39\u51fa\u8ddf\u5173\u5361\u4e00\u6837\u989c\u8272\u7684\u5b9d\u77f3",
                "\u78b0\u5230\u5b9d\u77f3\u548c\u5f39\u51fa\u91d1\u5e01",
                "\u9519\u8fc7\u98de\u8d70\u7684\u5b9d\u77f3\u548c\u91d1\u5e01,\u8fde\u51fb\u7ed3\u675f.",
                "\u5403\u4e00\u6837\u989c\u8272\u7684\u5b9d\u77f3",
                "\u5e78\u798f\u4e4b\u6811(\u58f0\u671b\u503c)\u8d8a\u5927,\u6210\u957f\u65f6\u95f4\u8d8a\u957f",
                "\u5403\u4e00\u6837\u989c\u8272\u7684\u5b9d\u77f3",
                "\u5403\u9ed1\u8272\u7684\u5b9d\u77f3\u8fde\u51fb\u7ed3\u675f", "\u4e00\u6b21\u8c03\u597d\u5747\u8861",
                "\u575a\u6301\u4e00\u5b9a\u65f6\u95f4\u540e,\u72c2\u66b4\u6a21\u5f0f\u5f39\u5f00\u969c\u788d\u7269.",
                "\u72c2\u66b4\u6a21\u5f0f\u7684\u65f6\u5019\u6253\u5230\u4e00\u4e2a\u4ee5\u4e0a\u654c\u4eba",
                "\u84dd\u8272\u661f\u661f\u7684\u65f6\u5019\u8e29",
                "\u5de6\u4e0b\u89d2\u7684\u751f\u547d\u503c\u51cf\u5c11,\u8fde\u51fb\u7ed3\u675f.",
                "\u5bf9\u51c6\u661f\u661f\u6837\u5b50\u7684\u5b9d\u77f3",
                "\u8fde\u7eed\u5403\u6389\u540c\u989c\u8272\u5b9d\u77f3\u53ef\u4ee5\u4ea7\u751f\u8fde\u51fb.",
                "\u5403\u4e00\u6837\u7684\u5b9d\u77f3\u53ef\u4ee5\u8fde\u51fb,\u5403\u4e0d\u5230\u8fde\u51fb\u7ed3\u675f."};
        names = new String[]{"\u78b0\u5230\u9ed1\u8272\u661f\u661f\u6682\u65f6\u505c\u987f,\u4e0d\u80fd\u5403\u5b9d\u77f3.",
                "\u591a\u5403\u65d7\u5b50\u4f1a\u80dc\u5229",
                "\u653b\u51fb\u5bf9\u65b9\u7684\u5706\u51cf\u5c11\u80fd\u91cf",
                "\u78b0\u5230\u7d2b\u5916\u7ebf\u4f1a\u8f93"};
        cardNames = new String[]{"\u7edd\u5bf9\u4e0d\u80fd\u504f\u98df", "\u8ba8\u538c\u7ea2\u8272",
                "\u6765\u6765\u53bb\u53bb", "\u541b\u5b50\u5927\u8def\u884c", "\u65e0\u6761\u4ef6\u8eb2\u5f00",
                "33\u52a0\u6cb9", "\u8702\u6876\u662f\u6211\u7684", "\u559d\u8702\u871c\u9152\u9189\u4e86",
                "\u6bd4\u91d1\u5e01\u91cd\u8981\u7684286\u8fde\u51fb", "\u81ea\u7531\u98de\u8239", "\u5f80\u91cc\u8fb9",
                "\u8fde\u51fb\u592a\u53ef\u60dc\u4e86", "\u8ba8\u538c\u7ea2\u8272", "\u98de\u5427\u98de\u5427",
                "\u51c6\u5907\u597d\u9632\u5fa1\u819c", "\u4e0d\u6015\u7ea2\u8272\u7ebf", "\u5bb3\u6015\u5b9d\u77f3",
                "\u55b3\u55b3\u514b", "\u5174\u594b", "\u91d1\u5e01\u662f\u6211\u7684\u6700\u7231",
                "\u9ed1\u8272\u5014\u5f3a\u9b3c", "H0", "\u9690\u85cfH1", "\u9690\u85cfH2", "\u8fbe\u5230100",
                "\u4e09\u539f\u8272", "\u91d1\u5e01\u8ff7", "\u8e0f\u677f\u592a\u6c89", "7\u5c31\u8db3\u591f\u4e86",
                "\u5230500\u70b9\u809a\u5b50\u997f", "\u592a\u68d2\u4e86", "\u6700\u540e\u7684\u751f\u5b58\u8005",
                "\u5206\u6570 5:0", "\u5c31\u8f6c\u5427", "\u778e\u8f6c\u5427", "\u4e0d\u8981\u5174\u594b",
                "\u5728\u51cf\u80a5\u4e2d", "\u8c01\u4e5f\u522b\u8e22", "\u6e38\u620f\u5931\u8d25",
                "\u6bd4\u8fde\u51fb\u8fd8\u96be", "\u4e0d\u8981\u7740\u6025", "\u8e66\u8e66\u8df3\u8df3",
                "\u60f3\u98de\u7fd4", "\u6211\u5df2\u7ecf\u662f\u5bcc\u4eba", "\u8ba8\u538c\u84dd\u8272",
                "\u6e05\u626b", "\u4e0d\u8981\u52a8", "\u4e3a\u4ec0\u4e48\u6253\u670b\u53cb?",
                "\u5623\u5623\u5230\u4e94\u70b9", "\u91d1\u5e01\u5206\u8eab", "\u4e01\u4e01",
                "\u5947\u5f02\u7684\u7284\u89d2", "\u56fd\u571f\u5927\u957f\u5f81", "\u9ed1\u8272\u661f\u9b54\u738b"};
        cardDescs = new String[]{"\u4e0d\u7528\u8fde\u51fb\u8fbe\u5230100\u5206",
                "\u4e0d\u5403\u7ea2\u8272\u5b9d\u77f3\u8fbe\u5230100\u5206",
                "\u5403\u5b9d\u77f3\u4e4b\u524d\u5f80\u8fd45\u6b21",
                "\u5728\u4e2d\u592e\u8fde\u7eed5\u6b21\u6e38\u620f\u5931\u8d25",
                "\u4e0d\u5403\u5b9d\u77f3\u8fbe\u5230500\u5206", "\u572833\u8fde\u51fb\u65f6\u6e38\u620f\u7ed3\u675f",
                "\u6389\u5230\u8702\u6876\u524d\u9762", "\u6309\u5de6\u53f3\u952e\u524d\u8fdb10\u6b65",
                "\u4e0d\u5403\u91d1\u5e01\u8fbe\u5230286\u8fde\u51fb", "\u4e0d\u6309\u952e\u8f6c\u4e00\u5708",
                "\u4e0d\u8d34\u5230\u5916\u8fb9", "\u572810\u8fde\u51fb\u4ee5\u4e0a\u65f6\u6e38\u620f\u5931\u8d25",
                "\u7528\u7ea2\u8272\u5b9d\u77f3\u53d6\u6d88\u751f\u547d",
                "\u5230500\u70b9\u4e4b\u524d\u4e0d\u5403\u91d1\u5e01",
                "10\u8fde\u51fb\u4ee5\u524d\u9632\u5fa1\u819c50\u56de",
                "\u8fde\u7eed\u8f6c\u540c\u4e00\u65b9\u54117\u5708", "\u4e0d\u7528\u8fde\u51fb\u8fbe\u5230500\u5206",
                "\u540c\u65f6\u649e\u51fb\u4e24\u4e2a\u7ebf", "\u8eb2\u907f\u969c\u788d\u7269",
                "\u7528\u91d1\u5e01\u5b8c\u621010\u8fde\u51fb", "\u7528\u9ed1\u8272\u8fbe\u62101000\u70b9",
                "\u9690\u85cfH0", "\u9690\u85cfH1", "\u9690\u85cfH2", "100\u7c89\u4e4b\u524d\u630930\u56de\u952e",
                "\u7528\u7ea2\u9ec4\u7eff\u7684\u987a\u5e8f\u5403",
                "\u53ea\u5403\u91d1\u5e01\u8fbe\u621010\u8fde\u51fb",
                "\u628a\u8e0f\u677f\u79fb\u52303\u6b21\u4ee5\u5185\u8fbe\u6210100\u70b9",
                "7\u6b21\u8df3\u8dc3\u540e\u6b7b\u53bb", "\u4ec0\u4e48\u4e5f\u4e0d\u5403\u8fbe\u6210500\u5206",
                "\u63a5\u4ece\u5de6\u53f3\u6389\u4e0b\u6765\u7684\u91d1\u5e01",
                "\u8fde\u7eed5\u6b21\u4e24\u8fb9\u7559\u4e00\u4e2a", "\u4e00\u8fb95\u4e2a\u5bf9\u97620\u4e2a",
                "\u53ea\u5411\u4e00\u4e2a\u65b9\u5411\u8f6c\u56f0\u96be\u6a21\u5f0f",
                "\u56f0\u96be\u6a21\u5f0f\u524d\u6309\u786e\u8ba4\u952e30\u6b21",
                "\u53d8\u6210\u56f0\u96be\u6a21\u5f0f\u524d\u8fbe\u6210100\u70b9",
                "\u4ec0\u4e48\u4e5f\u4e0d\u5403\u6e38\u620f\u5931\u8d25",
                "\u4e0d\u7528\u8fde\u51fb\u8fbe\u6210500\u5206",
                "\u56f0\u96be\u7684\u65f6\u5019\u6e38\u620f\u7ed3\u675f",
                "\u4e0d\u7528\u8fde\u51fb\u8fbe\u6210100\u5206", "\u6389\u5230\u524d\u9762\u6b7b",
                "7\u56de\u8fde\u7eed2\u6bb5\u8df3\u8dc3", "\u8df3\u5230\u5929\u9876",
                "\u8fde\u7eed\u4e0d\u54037\u4e2a\u91d1\u5e01", "\u8fde\u7eed\u4e0d\u54035\u6b21\u7eff\u8272",
                "\u6d88\u706d\u5168\u90e8\u5b9d\u77f3", "\u5728\u539f\u5730\u8df330\u56de", "\u5bf9\u51c6\u4eba\u7269",
                "\u987a\u65f6\u9488\u65b9\u5411\u8fde\u7eed\u8f6c5\u5708", "\u7528\u8eab\u5b50\u63a5\u91d1\u5e01",
                "\u7528\u4fdd\u62a4\u89e3\u96647\u4e2a\u6ce1\u6cab",
                "\u5728\u56db\u89d2\u5f62\u7684\u89d2\u6e38\u620f\u5931\u8d25", "\u4ece\u5de6\u5230\u53f3",
                "\u78b0\u5230\u9ed1\u8272\u661f\u661f\u6e38\u620f\u5931\u8d25"};
        stageNames = new String[]{"\u661f\u9645\u6781\u901f", "\u65f6\u901f300\u516c\u91cc", "\u6253\u52ab\u8702\u5de2",
                "\u592a\u7a7a\u6728\u9a6c", "\u7a7a\u4e2d\u97f3\u7b26", "\u9003\u79bb\u9b54\u90fd",
                "\u9ed1\u6d1e\u96f7\u8fbe", "\u72c2\u626b\u91d1\u5e01", "\u661f\u9645\u6e05\u9053\u592b",
                "\u72c2\u91ce\u963f\u62c9\u65af\u52a0", "\u9cb8\u9c7c\u7fd8\u7fd8\u677f",
                "\u5927\u6218\u7ae0\u9c7c\u602a", "\u5b87\u5b99\u8db3\u7403", "\u4e91\u4e2d\u6f2b\u6b65",
                "\u98de\u5929\u9cb8\u9c7c", "\u6d77\u5e95\u4e8c\u4e07\u91cc", "\u65cb\u8f6c\u70ae\u5854",
                "\u75af\u72c2\u6ce1\u6cab"};
        pointA = new Coords();
        pointB = new Coords();
        pointC = new Coords();
        pointD = new Coords();
        resultPoint = new Coords();
        // Nine entries, each an index into the 18-entry per-stage tables such as stageNames. Every
        // value must stay below 18, or the lookup throws ArrayIndexOutOfBoundsException.
        boardPositions = new int[]{0, 2, 6, 11, 12, 15, 14, 8, 7};
        altSlotIndexes = new int[]{0, 5};
        // This table and the four below it each hold 18 entries, one per stage, in the same order
        // as stageNames. Adding or reordering a stage means changing all of them together.
        bonusMultipliers = new int[]{10, 10, 3, 10, 1, 15, 10, 10, 15, 15, 10, 15, 15, 10, 15, 15, 15, 15};
        comboLimit = new int[]{100, 100, 100, 100, 500, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        bonusGainA = new int[]{1, 1, 0, 0, 0, 5, 0, 0, 1, 5, 0, 0, 3, 3, 0, 3, 0, 0};
        baseScore = new int[]{10, 5, 0, 0, 0, 3, 0, 0, 5, 3, 0, 0, 0, 0, 0, 0, 0, 0};
        comboBonus = new int[]{1, 10, 1, 5, 0, 10, 20, 10, 10, 10, 2, 5, 30, 10, 5, 20, 10, 10};
        // Three rows of four columns, matching cellColors and shieldColors. Every minimum is 50
        // and every maximum is 60.
        shieldTable = new int[][]{{50, 50, 50, 50}, {50, 50, 50, 50}, {50, 50, 50, 50}};
        cellColors = new int[][]{{60, 60, 60, 60}, {60, 60, 60, 60}, {60, 60, 60, 60}};
        // Row r doubles the weight of exactly one column, namely column r + 1. Row 0 doubles
        // column 1, and row 2 doubles column 3.
        shieldColors = new int[][]{{1, 2, 1, 1}, {1, 1, 2, 1}, {1, 1, 1, 2}};
        // Twenty-one ascending values, one more than the 20 entries of itemIds and
        // bonusTable. The final 200000 lies far above every other threshold.
        maxExp = new int[]{1, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1200, 1300, 1400, 1500, 1600, 1700, 1800,
                1900, 2000, 200000};
        itemIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        // The counts rise by one every three ranks, from 5 up to 10, and then stay at 10 for the
        // last five ranks.
        bonusTable = new int[]{5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 10};
        attributes = new Attributes();
        viewport = new Attributes();
        backdrop3 = new Attributes();
        viewport2 = new Slots();
        ballManager = new Slots();
        coinManager = new Slots();
        palette = new Frame();
        frames = new SaveRecord[5];
        opponents = new GameState[3];
        launcher = new GameState();
        layout = new int[3][2];
        // Eight signed {dx, dy} pixel pairs, the same number as the charImages entries. In
        // MIDP, screen y grows downward, so a negative dy moves up.
        tileMap = new byte[][]{{0, -5}, {5, -10}, {10, -5}, {10, 0}, {0, 10}, {-10, 0}, {-10, -5}, {-5, -10}};
        imageName = null;
        playerData = new Model();
        laneIndex = new int[2];
        lastTouchY = new int[2];
        gaugeValues = new int[2];
        trailX = new int[20];
        trailY = new int[20];
        players = new Tracker[3];
        maxBalls = 30;
        order = new int[30];
        rowY = new int[30];
        cloudPos = new Vector3();
        cloudDrift = new Vector3();
        // A four-step cycle that goes back to 0 between 1 and 2. dropTable and riseTable
        // likewise have four rows.
        iconOrder = new int[]{0, 1, 0, 2};
        // Four rows of 14 pixel offsets, the same shape as riseTable. The rows differ by only a
        // pixel or two, and most offsets are negative, which places the drawing up and to the left
        // of the anchor point.
        dropTable = new int[][]{{-10, -10, -1, -23, 4, -6, -39, -46, 26, -23, -21, -24, -28, -6},
                {-11, -10, -1, -23, 4, -6, -40, -47, 25, -22, -22, -23, -29, -7},
                {-10, -10, -1, -23, 4, -6, -39, -46, 26, -23, -21, -24, -28, -6},
                {-9, -10, -1, -23, 4, -6, -38, -45, 27, -24, -20, -25, -27, -5}};
        riseTable = new int[][]{{-34, -7, -12, -43, -43, -45, -96, -66, -83, -101, -123, -109, -67, -74},
                {-35, -7, -12, -44, -42, -45, -95, -65, -82, -101, -122, -109, -66, -73},
                {-34, -7, -12, -43, -43, -45, -96, -66, -83, -102, -123, -110, -67, -74},
                {-35, -7, -12, -42, -44, -45, -95, -65, -82, -101, -122, -109, -66, -73}};
        // Five rows of 14 entries, one row per name in cardNames2 and per row of animFrames.
        // Rows 1 to 4 hold -1 in column 11, which is not a valid array index, so any code that
        // indexes images with these values has to test for it first.
        cellGrid = new int[][]{{14, 15, 16, 17, 18, 19, 6, 7, 8, 9, 10, 11, 12, 13},
                {14, 20, 21, 22, 6, 23, 7, 8, 9, 10, 11, -1, 12, 13},
                {14, 24, 21, 25, 6, 26, 7, 8, 9, 10, 11, -1, 12, 13},
                {14, 24, 21, 25, 6, 26, 7, 8, 9, 10, 11, -1, 12, 13},
                {14, 20, 21, 22, 6, 23, 7, 8, 9, 10, 11, -1, 12, 13}};
        // Five rows, matching the five rows of cellGrid.
        cardCounts = new int[][]{{-9, -10, -12, 0, -24, 2, -43, -50, 22, -27, -25, -28, -32, -11},
                {-12, -8, 1, -3, -44, -21, -51, 21, -27, -26, -30, -33, -12, 0},
                {-6, -2, 7, 5, -38, -20, -45, 27, -24, -20, -25, -27, -6, 0},
                {-6, -2, 7, 5, -38, -20, -45, 27, -21, -20, -22, -27, -6, 0},
                {-8, -4, 5, 1, -40, -17, -47, 25, -23, -22, -24, -29, -8, 0}};
        rightMoves = new int[][]{{-39, -22, -9, -24, -37, -42, -92, -62, -79, -97, -119, -105, -63, -70},
                {-45, -27, -34, -50, -98, -50, -68, -85, -103, -125, -111, -69, -76, 0},
                {-54, -36, -43, -59, -107, -60, -77, -94, -113, -134, -121, -78, -85, 0},
                {-51, -33, -40, -56, -104, -57, -74, -91, -111, -131, -119, -75, -82, 0},
                {-44, -26, -33, -49, -97, -49, -67, -84, -103, -124, -111, -68, -75, 0}};
        // Two rows of 17 entries. pathB and pathC have the same 2-by-17 shape.
        pathA = new int[][]{{27, 14, 15, 16, 17, 28, 6, 7, 8, 9, 10, 11, 12, 13, 29, 30, 31},
                {27, 14, 15, 16, 17, 28, 6, 7, 8, 9, 10, 11, 12, 13, 29, 30, 31}};
        pathB = new int[][]{{-13, -9, -10, -12, 0, 1, -44, -51, 21, -28, -26, -29, -33, -11, -19, -52, 35},
                {-13, -9, -10, -12, 0, 1, -44, -51, 21, -28, -26, -29, -33, -11, -19, -55, 32}};
        pathC = new int[][]{{-39, -39, -22, -9, -24, -42, -92, -62, -79, -100, -119, -108, -63, -70, -50, -99, -99},
                {-40, -39, -22, -10, -24, -43, -91, -61, -78, -96, -118, -104, -62, -69, -50, -101, -98}};
        // Three identical rows of 14 entries. pathE and pathF each give three rows
        // of offsets for them.
        pathD = new int[][]{{14, 15, 16, 17, 18, 3, 6, 7, 8, 9, 10, 11, 12, 13},
                {14, 15, 16, 17, 18, 3, 6, 7, 8, 9, 10, 11, 12, 13},
                {14, 15, 16, 17, 18, 3, 6, 7, 8, 9, 10, 11, 12, 13}};
        pathE = new int[][]{{-9, -10, -12, 0, -27, -18, -46, -53, 19, -29, -28, -30, -35, -13},
                {-8, -10, -11, 0, -26, -17, -48, -55, 17, -32, -30, -33, -37, -15},
                {-8, -10, -13, 0, -29, -20, -50, -57, 15, -36, -32, -37, -39, -17}};
        pathF = new int[][]{{-39, -22, -9, -24, -38, -38, -90, -60, -77, -95, -117, -103, -61, -68},
                {-39, -23, -10, -24, -38, -39, -89, -59, -76, -96, -116, -104, -60, -67},
                {-38, -21, -8, -24, -33, -35, -86, -56, -73, -92, -113, -100, -57, -64}};
        maxSlots2 = 20;
        turrets = new PlayerState2[20];
        flagCounter = new Vector3();
        flagTimer = new Vector3();
        flagScore = new Vector3();
        backdrop2 = new Vector3();
        cameraB = new Vector3();
        // Each entry is an {r, g, b} triple with every component in 0..255, the range accepted by
        // Graphics.setColor(int, int, int). The same holds for every other color table in this
        // constructor.
        gridLayout = new int[][]{{152, 211, 253}, {155, 255, 223}, {188, 255, 162}, {255, 0, 0}, {255, 244, 126},
                {254, 198, 199}, {255, 184, 252}, {219, 181, 255}};
        cellTypes = new int[45];
        currentPet = null;
        statValues = new int[3];
        statLimits = new int[3];
        bonusC = new int[3];
        bonusD = new int[3];
        bonusE = new int[3];
        bonusF = new int[3];
        bonusG = new int[3];
        bonusH = new int[3];
        healAmount = new int[3];
        boostAmount = new int[3];
        boardSize2 = 56;
        // Fifty-four entries, the same length as patternLevels.
        rewardIds = new int[]{104, -1, 105, -1, -1, -1, 106, 107, 108, -1, -1, -1, -1, -1, -1, -1, -1, -1, 109, 110, 111, -1,
                -1, -1, 212, 213, 214, -1, -1, -1, -1, -1, -1, 112, 113, 114, 204, -1, 205, -1, -1, -1, 209, 210, 211,
                206, 207, 208, -1, -1, -1, -1, -1, -1};
        frameDelays = new int[]{-1, -1, 0, -1, -1, -1, 1, -1, 102, -1, -1, 2, -1, -1, 101, 100, -1, -1, 3, 103, -1, -1};
        labels = new String[]{"\ub7ad\ud0b9\ub4f1\ub85d\ud558\uae30",
                "\uce5c\uad6c\uc5d0\uac8c \uce90\ub9ad\ud130\ubcf4\ub0b4\uae30",
                "\uce90\ub9ad\ud130\uc0f5 \uc811\uc18d\ud558\uae30",
                "\uce5c\uad6c\uc5d0\uac8c \ud1a1\uc120\ubb3c\ud558\uae30",
                "\uce5c\uad6c\uc5d0\uac8c \uce90\ub9ad\ud130\ubc1b\uae30"};
        rewardTable = new int[][]{{2, 6, 11, 20, 200, 202, 206, 207, 208, 218, 219, 220, 233, 234, 235},
                {15, 14, 8, 25, 236, 238, 245, 246, 247, 242, 243, 244, 224, 225, 226}};
        // Each value is its own index mod 3. For example, index 4 holds 1 and index 53 holds 2.
        patternLevels = new int[]{0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1,
                2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2};
        completed = new int[3];
        flags = new int[3][3];
        gameDuration = 180;
        // The rows form 18 blocks of 10 triples. For example, rows 20..29 form the third block,
        // which begins {0, 5000, 20}. The eighth block, rows 70..79, is all zeros, so every field
        // read from there is 0.
        conditionTable = new int[][]{{0, 3000, 20}, {1, 35, 30}, {0, 7000, 50}, {1, 75, 70}, {0, 15000, 100}, {3, 100, 120},
                {1, 110, 150}, {5, 100, 170}, {0, 30000, 200}, {1, 150, 250}, {0, 3000, 20}, {1, 25, 30}, {0, 8000, 50},
                {1, 45, 70}, {3, 30, 100}, {0, 15000, 120}, {1, 65, 150}, {5, 35, 170}, {0, 20000, 200}, {1, 100, 250},
                {0, 5000, 20}, {1, 50, 30}, {2, 12, 50}, {0, 25000, 70}, {1, 100, 100}, {2, 25, 120}, {0, 40000, 150},
                {1, 150, 170}, {0, 50000, 200}, {1, 200, 250}, {0, 3000, 20}, {1, 20, 100}, {0, 8000, 30}, {3, 35, 200},
                {1, 32, 120}, {0, 20000, 50}, {5, 50, 250}, {1, 50, 150}, {0, 35000, 200}, {1, 65, 170}, {0, 3000, 20},
                {1, 70, 30}, {3, 50, 50}, {0, 17000, 70}, {1, 80, 100}, {0, 35000, 120}, {1, 300, 150}, {5, 80, 170},
                {0, 50000, 200}, {1, 450, 250}, {0, 1500, 20}, {1, 10, 30}, {0, 3000, 50}, {1, 15, 70}, {0, 6000, 100},
                {1, 20, 120}, {0, 10000, 150}, {1, 25, 170}, {0, 15000, 200}, {1, 30, 250}, {0, 3000, 20}, {1, 20, 30},
                {0, 5500, 50}, {1, 45, 70}, {0, 12000, 100}, {3, 50, 150}, {1, 60, 150}, {5, 45, 170}, {0, 30000, 200},
                {1, 70, 250}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
                {0, 0, 0}, {0, 0, 0}, {0, 3000, 20}, {1, 30, 30}, {0, 8000, 50}, {1, 50, 70}, {3, 70, 100},
                {0, 35000, 120}, {1, 60, 150}, {0, 50000, 170}, {1, 70, 200}, {5, 50, 250}, {0, 3000, 20}, {1, 10, 30},
                {0, 7000, 50}, {1, 20, 70}, {1, 25, 100}, {0, 15000, 120}, {1, 30, 150}, {0, 25000, 170}, {1, 40, 200},
                {1, 45, 250}, {0, 3000, 20}, {1, 20, 30}, {0, 4500, 50}, {2, 9, 70}, {1, 40, 100}, {0, 12000, 120},
                {2, 15, 150}, {1, 70, 170}, {0, 20000, 200}, {1, 100, 250}, {0, 4500, 20}, {1, 15, 30}, {2, 5, 50},
                {0, 8500, 70}, {1, 23, 100}, {0, 18000, 120}, {1, 27, 150}, {2, 12, 170}, {0, 30000, 200}, {1, 30, 250},
                {0, 2000, 20}, {1, 8, 30}, {3, 8, 50}, {0, 8000, 70}, {1, 33, 100}, {5, 15, 120}, {0, 15000, 150},
                {1, 55, 170}, {0, 30000, 200}, {1, 70, 250}, {0, 2000, 20}, {1, 10, 30}, {0, 4500, 50}, {2, 7, 70},
                {1, 15, 100}, {0, 10000, 120}, {2, 15, 150}, {1, 25, 170}, {0, 15000, 200}, {1, 30, 250}, {0, 2000, 20},
                {1, 15, 30}, {2, 10, 50}, {0, 5000, 70}, {1, 20, 100}, {0, 9000, 120}, {1, 25, 150}, {2, 20, 170},
                {0, 15000, 200}, {1, 30, 250}, {0, 2000, 20}, {1, 15, 30}, {0, 8000, 50}, {3, 42, 70}, {1, 25, 100},
                {0, 15000, 120}, {5, 75, 150}, {1, 40, 170}, {0, 25000, 200}, {1, 50, 250}, {0, 3000, 20}, {1, 15, 30},
                {0, 7000, 50}, {2, 10, 70}, {1, 25, 100}, {0, 17000, 120}, {1, 36, 150}, {2, 17, 170}, {0, 25000, 200},
                {1, 45, 250}, {0, 3000, 20}, {1, 10, 30}, {0, 8000, 50}, {2, 12, 70}, {1, 35, 100}, {0, 15000, 120},
                {2, 25, 150}, {1, 40, 170}, {0, 20000, 200}, {1, 50, 250}};
        hitCounts = new int[5];
        eventQueue = new int[6][2];
        pendingHits = new int[3];
        dropSlots = new int[4];
        dropCounts = new int[2];
        treeNames = new String[]{"\u5e78\u798f\u4e4b\u6811\u7684\u79cd\u5b50", "\u5e78\u798f\u4e4b\u6811\u7684\u5e7c\u82bd",
                "\u5e78\u798f\u4e4b\u6811\u7684\u82bd", "\u5e78\u798f\u4e4b\u6811\u7684\u80b2\u82d7",
                "\u5e78\u798f\u4e4b\u6811\u7684\u82d7", "\u5e7c\u5c0f\u7684\u5e78\u798f\u4e4b\u6811",
                "\u77ee\u5c0f\u7684\u5e78\u798f\u4e4b\u6811", "\u8302\u5bc6\u7684\u5e78\u798f\u4e4b\u6811",
                "\u9ad8\u5927\u7684\u5e78\u798f\u4e4b\u6811", "\u4e30\u76db\u7684\u5e78\u798f\u4e4b\u6811",
                "\u95ea\u5149\u7684\u5e78\u798f\u4e4b\u6811", "\u4e30\u6536\u7684\u5e78\u798f\u4e4b\u6811"};
        cardNames2 = new String[]{"\u718a\u5148\u751f", "\u8001\u9152\u9b3c", "\u7ae0\u9c7c\u738b", "\u5c0f\u6076\u9b54",
                "\u5927\u660e\u661f"};
        gearCounts = new int[3][2];
        // The last two entries are both black.
        colorTable = new int[][]{{235, 50, 0}, {255, 169, 10}, {39, 206, 0}, {16, 62, 255}, {191, 20, 255}, {0, 0, 0},
                {0, 0, 0}};
        color = new int[3];
        // A 6-by-5 grid holds 30 cells.
        gridWidth = 6;
        gridHeight = 5;
        gemColors = new int[][]{{255, 78, 30}, {143, 90, 203}, {255, 183, 28}, {107, 193, 60}, {68, 32, 255}, {0, 0, 0}};
        gemShades = new int[][]{{140, 204, 255}, {255, 130, 75}, {255, 229, 123}, {172, 225, 132}, {176, 131, 221},
                {128, 128, 128}};
        boosterColors = new int[][]{{68, 156, 255}, {255, 78, 30}, {255, 183, 28}, {107, 193, 60}, {143, 90, 203}};
        // These five rows are identical to the first five rows of gemShades.
        boosterShades = new int[][]{{140, 204, 255}, {255, 130, 75}, {255, 229, 123}, {172, 225, 132}, {176, 131, 221}};
        bricks = new Profile[30];
        effectEmitters = new Context[3];
        arenaWidth = 5;
        laneTimers = new int[5];
        hitFlags = new int[2];
        effects = new CombatStats[5];
        skyColors = new int[][]{{191, 255, 248}, {127, 255, 241}, {0, 246, 255}, {0, 210, 255}};
        sunColors = new int[][]{{255, 222, 0}, {255, 186, 0}, {255, 128, 0}};
        arenaHeight = 120;
        cloudColors = new int[][]{{191, 223, 128}, {191, 223, 160}, {191, 223, 192}, {159, 223, 223}};
        bubbles2 = new Band[8];
        bones = new Placement[5];
        bouncer = new Context();
        enemies2 = new Region[14];
        spiritSprite = new Context();
        hazards = new Settings[20];
        enemyGroups = new Palette[10];
        cannons = new Sprite[6];
        maxPoints = 6;
        extraEmitters = new Context[6];
        bars = new Table20[6];
        barLimits = new int[6];
        barOffsets = new int[6];
        barSpeeds = new int[6];
        gridSize2 = 10;
        enemies5 = new Rect[10];
        gridPos = new int[10][2];
        gridScore = new int[10][2];
        gridState = new int[10][2];
        gridHits = new int[10][2];
        gridOwner = new int[10][2];
        enemyLayouts = new int[10][2];
        pegSpeeds = new int[10][2];
        gridTime = new int[10][3];
        targets = new int[10][5];
        aimX = new int[2];
        aimDir = new int[2];
        armOffset = new int[2];
        maxSpin = 3;
        spinPos = new int[2];
        baseOffsets = new int[4];
        carSpeeds = new int[4];
        items = new Link[20];
        cameras = new Camera[10];
        particleTimers = new int[20];
        anchor = new SessionState();
        anchorStart = new Coords();
        anchorEnd = new Coords();
        // A 36-by-36 table holds 1296 ints.
        mapGrid = new int[36][36];
        rowScores = new int[18];
        rowTimers = new int[18];
        rowCounters = new Vector3[18][2];
        frameObjects = new Coords[18][2];
        opponents2 = new Header[10];
        obstacles = new Channel[2];
        aimSpeeds = new int[2];
        enemies6 = new Progress[8];
        enemies3 = new Progress[5];
        fadeLevels = new int[25];
        enemies = new MoveState[15];
        aimVector = new Vector3();
        cameraTarget = new Vector3();
        aimOrigin = new Vector3();
        hurdles = new Anchor[2];
        particles = new Inventory[8];
        bonus = new Vector3();
        backdrop = new Coords();
        ball = new Bank();
        controller = new Ticket();
        sparks = new PlayerState[10];
        hitFlags2 = new int[3];
        gemCounts = new int[3];
        boardCells = new int[5][2];
        popupPositions = new Coords[5];
        squads = new Mark[40];
        enemies8 = new Mark[30];
        beamPool = new Coords();
        barrierPoints = new Vector3[4];
        beamTimers = new int[4];
        ammo = new int[2];
        drops = new Timer[24];
        anchors = new Coords[3];
        cardImagesA = new Image[7];
        cardImagesB = new Image[4];
        digitImages = new Image[4];
        cardImages = new Image[5];
        frameImages = new Image[9];
        bgImages = new Image[5];
        petImages = new Image[5];
        animFrames = new Image[5][4];
        explosionImages = new Image[5];
        cursorImages = new Image[2];
        carImages = new Image[4];
        iconImages = new Image[3];
        images = new Image[6];
        decorImages = new Image[11];
        barImages2 = new Image[10];
        barrelImages = new Image[3];
        shadowImages = new Image[3];
        bannerImages = new Image[10];
        carSprites = new Image[10];
        badgeImages3 = new Image[4];
        iconImages2 = new Image[6];
        badgeImages2 = new Image[14];
        fishImages = new Image[11];
        imageBi = new Image[10];
        ballImages = new Image[14];
        hudImages = new Image[11];
        barImages = new Image[6];
        badgeImages = new Image[7];
        dropImages = new Image[9];
        badgeImages4 = new Image[2];
        ringImages = new Image[32];
        digitImages3 = new Image[4];
        spikeImages = new Image[3];
        banners = new Image[10];
        iconImages4 = new Image[2];
        labelImages = new Image[3];
        charImages = new Image[8];
        shellImages = new Image[4];
        buttonIcons = new Image[2];
        arrowImages = new Image[18];
        eventTextImages = new Image[3];
        eventSuccessImages = new Image[2];
        eventFailImages = new Image[2];
        eventLoseImages = new Image[2];
        loadedFlags = new int[20];
        bubbles = new Coords[10];
        barrelPoints = new Coords[3];
        cartridges = new Coords[3];
        shadowPos = new Coords();
        cursorPoint = new Coords();
        enemyVelocity = new Coords();
        blinkTimers = new int[4];
        blinkX = new int[2];
        blinkY = new int[2];
        partCount = 20;
        trailPoints = new int[20][2];
        trailColors = new int[10][10];
        maxTrail = 3;
        sparkPoints = new int[3][3];
        // Each start plus its length gives the next start: 0 + 17 = 17 and 17 + 18 = 35. The last
        // section ends at 35 + 17 = 52, so the sections cover indexes 0..51 without gaps or
        // overlaps.
        offsetsA = new int[]{0, 17, 35};
        offsetsB = new int[]{17, 18, 17};
        bullets = new Coords[10];
        bulletTimers = new int[10];
        // Ten rows of 12 columns. The only values that appear are 0, 1, 20 and 25.
        formationTable = new int[][]{{0, 0, 0, 0, 0, 0, 0, 25, 1, 1, 0, 0}, {0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0},
                {0, 0, 0, 0, 0, 20, 1, 1, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 1, 20, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 25, 1, 1, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 20, 1, 1, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0}};
        actionTable = new int[3][2];
        // The screen states are numbered 0..13 without gaps. drawTarget starts at 0, which equals
        // maxLevels, and the values must stay distinct.
        maxLevels = 0;
        modeTitle = 1;
        modeMenu = 2;
        modeLoad = 3;
        modePause = 4;
        modeLevel = 5;
        modeShop = 6;
        modePet = 7;
        modeHelp = 8;
        modeScore = 9;
        modeOptions = 10;
        modeCredits = 11;
        screenHeight2 = 12;
        modeEnd = 13;
        // The phases are numbered 0..5 without gaps and must stay distinct.
        baseSpeed = 0;
        gameWidth = 1;
        gameHeight = 2;
        dirDown = 3;
        dirNone = 4;
        dirAny = 5;
        speedSlow = 1;
        maxLevel = 23;
        pairCounts = new int[5];
        pairTimers = new int[5];
        pairFlags = new int[5];
        lockFlags = new int[3];
        popup = null;
        soundOn = true;
        debugMode = false;
        confirmText = "\u6309\u786e\u8ba4\u952e\u8fd4\u56de\u6e38\u620f";
        soundNum = 7;
        confirmChoice = 0;
        costSmall = 0;
        costMedium = 1;
        // 1.0 in fixed point
        costLarge = 1024;
        bullets2 = new Vector3();
        bulletsOrigin = new Vector3();
        cameraOffset = new Vector3();
        cameraPoint = new Coords();
        cameraVector = new Vector3();
        colorBlack = 105;
        colorWhite = 0;
        colorRed = 1;
        colorGreen = 2;
        colorBlue = 9;
        // The ability codes run from 0 to 9. Code 0 is colorYellow and pairs with entry 0 of
        // menuItems.
        colorYellow = 0;
        colorGray = 1;
        colorOrange = 2;
        colorPink = 3;
        colorBrown = 4;
        colorPurple = 5;
        colorCyan = 6;
        colorDark = 7;
        colorLight = 8;
        colorShadow = 9;
        // Fifteen entries, so indexes 10..14 have entries but no named ability constant.
        menuItems = new String[]{"\u65e0",
                "\u6e38\u620f\u5931\u8d25\u540e\u6309\u4e00\u5b9a\u6bd4\u7387\u589e\u52a0\u5206\u6570",
                "\u6e38\u620f\u5931\u8d25\u540e\u6309\u4e00\u5b9a\u6bd4\u7387\u5956\u52b1\u91d1\u5e01",
                "\u8fde\u51fb\u65f6\u6309\u4e00\u5b9a\u6bd4\u7387\u589e\u52a0\u5206\u6570",
                "\u8fde\u51fb\u65f6\u6309\u4e00\u5b9a\u6bd4\u7387\u5956\u52b1\u91d1\u5e01", "\u8ffd\u52a0\u751f\u547d",
                "\u52a0\u5feb\u72c2\u7206\u53d1\u503c\u7684\u589e\u52a0\u901f\u5ea6",
                "\u589e\u52a0\u72c2\u7206\u72b6\u6001\u7684\u6301\u7eed\u65f6\u95f4",
                "\u7528\u53cc\u4eba\u6a21\u5f0f\u8fdb\u884c\u6e38\u620f\u65f6\u53ef\u83b7\u5f97\u5956\u52b1\u91d1\u5e01",
                "\u5728\u91d1\u5e01\u5956\u52b1\u6a21\u5f0f\u4e2d\u589e\u52a0\u65f6\u95f4",
                "\u8fdb\u884c\u7279\u5b9a\u6e38\u620f\u65f6\u6309\u4e00\u5b9a\u6bd4\u7387\u5956\u52b1\u91d1\u5e01",
                "\u8fdb\u884c\u9ad8\u96be\u5ea6\u6a21\u5f0f\u65f6\u6309\u4e00\u5b9a\u6bd4\u7387\u5956\u52b1\u91d1\u5e01",
                "\u589e\u52a0\u6700\u4f73\u56de\u8f6c\u6ce1\u6cab\u503c", "", ""};
        keyUp = 4;
        keyDown = 10;
        keyLeft = 0;
        keyRight = 1;
        keyFire = 2;
        keySoft = 3;
        footerText = "totChar.dat";
        shakeVector = new Vector3();
        moveVector = new Vector3();
        jumpVector = new Vector3();
        fallVector = new Vector3();
        scoreTable = new int[9][2];
        soundVolume = 1391973145;
        musicVolume = 1848115530;
        vibrateLevel = 0;
        // sine of 0..90 degrees, scaled by 1024
        soundData = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
                350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658,
                672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896,
                904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011,
                1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
        // Assigned before SoundPlayer receives this canvas, so the player can reach the MIDlet
        // through it during its own construction.
        this.midlet = midlet;
        menu = new SoundPlayer(this);
        // Full-screen mode is set before getWidth and getHeight are read, because in MIDP the size
        // a Canvas reports depends on this mode. Reading the size first would size both buffers to
        // the smaller non-full-screen area.
        setFullScreenMode(true);
        // The MIDP constants used here are face system (0), style plain (0) and size small (8).
        font = Font.getFont(0, 0, 8);
        drawTarget = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // A right shift halves the size and rounds down. For example, 240 gives 120, and an odd
        // 177 gives 88.
        statusTextX = screenWidth >> 1;
        statusTextY = screenHeight >> 1;
        // SplashScreen receives the screen size directly, because it is built before the buffers
        // exist.
        popup = new SplashScreen(this, screenWidth, screenHeight);
        // Both off-screen images take the size read above, so backBuffer and frameImage2 always
        // match each other and the full screen.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        screenGraphics = backBuffer.getGraphics();
        frameImage2 = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = frameImage2.getGraphics();
        // Runs after both buffers exist and before the single images below are loaded through
        // loadImage.
        allocateObjects();
        loadStep = 0;
        panelImage = loadImage("i_onicon");
        backgroundImage = loadImage("i_box");
        backImage2 = loadImage("i_back");
        idleTimer = 0;
        phase2 = 0;
        menuSel = 0;
        resumeScreen = 60;
        nextState = 2;
        // The public final fields are blank finals, each assigned exactly once above. startSession and
        // allocateObjects run after all of those assignments, so they see the filled tables rather
        // than zeros or nulls.
        startSession();
        // The thread starts before popup.loadLogo and loadTitleImages are called, so run() can
        // already be executing while those two calls are still being made.
        new Thread(this).start();
        popup.loadLogo();
        loadTitleImages();
    }

    void drawUnlockHint(int type)
    {
        if (type == 1)
        {
            // Panel height fits three text lines. Wrapping at 160 pixels leaves a 20-pixel margin
            // inside the 200-pixel panel.
            drawPanel(statusTextX - 100, statusTextY - 50, 200, charHeight * 3 + 24, 1);
            setColorRgb(0, 0, 0);
            drawWrappedText("已打开的游戏8个以上时才能使用.", statusTextX - 80, statusTextY - 37, 160, charHeight + 2);
        }
        else
        if (type == 2)
        {
            // The second message is longer, so its panel allows one more line.
            drawPanel(statusTextX - 100, statusTextY - 50, 200, charHeight * 4 + 24, 1);
            setColorRgb(0, 0, 0);
            drawWrappedText("除了'国宝'和'\u562d',所有的宠物都开启时才能使用.", statusTextX - 80, statusTextY - 37, 160, charHeight + 2);
        }
    }

    void drawChoice(int x, int y, int dir, int alpha)
    {
        // dir 0 centres the arrows on the left option at x - 40, and dir 1 on the right option at
        // x + 40.
        int left = x - 40 + dir * 80;
        // Arrow frames are 15 pixels apart in the sheet and cycle through 4 frames with the frame
        // counter.
        drawRegion(panelImage, left - 40, y, 15, 17, frameCounter % 4 * 15, 41);
        drawRegion(panelImage, left + 25, y, 15, 17, frameCounter % 4 * 15, 41);
        if (dir == 0)
        {
            setColorRgb(255, 0, 0);
        }
        else
        {
            setColorRgb(0, 0, 0);
        }
        if (nextState == 13)
        {
            if (alpha == 1)
            {
                drawText("  是", x - 40, y + 2, 272);
            }
            else
            {
                drawText("  是", x - 40, y + 2, 272);
            }
            if (dir == 1)
            {
                setColorRgb(255, 0, 0);
            }
            else
            {
                setColorRgb(0, 0, 0);
            }
            drawText("  否", x + 40, y + 2, 272);
        }
        else
        {
            // Outside state 13 the options carry key numbers, and alpha 1 adds a marker to the
            // first.
            if (alpha == 1)
            {
                drawText("1.是*", x - 40, y + 2, 272);
            }
            else
            {
                drawText("1.是", x - 40, y + 2, 272);
            }
            if (dir == 1)
            {
                setColorRgb(255, 0, 0);
            }
            else
            {
                setColorRgb(0, 0, 0);
            }
            drawText("2.否", x + 40, y + 2, 272);
        }
    }

    void drawInsufficientCoins()
    {
        drawPanel(statusTextX - 100, statusTextY - 50, 200, charHeight * 3 + 27, 1);
        setColorRgb(0, 0, 0);
        drawText("金币不足.", statusTextX, statusTextY - 50 + 13, 272);
        // The second line sits one line height plus 3 pixels below the first, matching the extra 3
        // pixels in the panel height.
        drawText("请通过游戏收集金币.", statusTextX, statusTextY - 50 + 13 + charHeight + 3, 272);
    }


    void handleConfirmKey(int key)
    {
        switch (key)
        {
            case -7:
                overlayState = 0;
                confirmStep = 0;
                break;

            // Select and the numeric shortcuts return the dialog to its idle value of 0, as the
            // soft key above does.
            case -5: // '\377'
            case 49: // '1'
            case 50: // '2'
            case 53: // '5'
                overlayState = 0;
                confirmStep = 0;
                break;

            case -4: // '\374'
            case -3: // '\375'
            case 52: // '4'
            case 54: // '6'
                // Direction keys, with keypad 4 and 6, toggle the highlight between options 0 and
                // 1.
                if (confirmStep == 0)
                {
                    confirmStep = 1;
                    break;
                }
                confirmStep = 0;
                break;

            default:
                break;
        }
    }


    void drawPanel(int x, int y, int w, int h, int type)
    {
        setColorRgb(255, 255, 255);
        fillTargetRect(x + 3, y + 4, w - 6, h - 8);
        // Clipping 10 pixels short of the right edge stops the last top and bottom tile from
        // running under the right corners.
        setClipRect(x, y, w - 10, h);
        // For w = 200 this is 19 tiles starting at x + 10. The last tile is cut by the clip above.
        int count = (w - 20) / 10 + 1;
        for (int k = 0; k < count; k++)
        {
            drawRegion(backgroundImage, x + 10 + k * 10, y, 10, 4, 40, 7);
            drawRegion(backgroundImage, x + 10 + k * 10, y + h - 4, 10, 4, 40, 7);
        }
        setClipRect(x, y, w, h - 10);
        int rows = (h - 20) / 10 + 1;
        for (int k = 0; k < rows; k++)
        {
            drawRegion(backgroundImage, x, y + 11 + k * 10, 3, 10, 47, 0);
            drawRegion(backgroundImage, x + w - 3, y + 11 + k * 10, 3, 10, 47, 0);
        }
        // The full-screen clip must be restored before the corners. Otherwise the corners and all
        // later drawing stay clipped.
        setClipRect(0, 0, screenWidth, screenHeight);
        drawRegion(backgroundImage, x, y, 10, 11, 30, 0);
        drawRegion(backgroundImage, x + w - 10, y, 10, 11, 20, 0);
        drawRegion(backgroundImage, x, y + h - 11, 10, 11, 10, 0);
        drawRegion(backgroundImage, x + w - 10, y + h - 11, 10, 11, 0, 0);
        if (type == 1)
        {
            int sx = x + w / 2 - 24;
            // Places the 27-pixel button about at the panel's horizontal centre, 13 pixels left of
            // x + w / 2.
            drawRegion(panelImage, sx + 20 - 9, y + h - 20, 27, 14, 0, 0);
        }
        else
        if (type == 2)
        {
            // Type 2 shows the yes/no choice, with the current confirmChoice highlighted.
            drawChoice(x + w / 2, y + h - 25, confirmStep, 0);
        }
    }

    boolean loadMainImages()
    {
        for (int i = 0; i < 7; i++)
        {
            // Index 2 is skipped, so digitImages[2] is not set by this method.
            if (i != 2)
            {
                imageName = (new StringBuffer()).append("i_Num").append(i).toString();
                cardImagesA[i] = loadImage(imageName);
            }
        }

        for (int i = 0; i < 4; i++)
        {
            imageName = (new StringBuffer()).append("i_sNumC").append(i).toString();
            cardImagesB[i] = loadImage(imageName);
        }

        backImage = loadImage("i_IconAble");
        background = loadImage("i_Dir");
        iconImage = loadImage("i_iconpart");
        buttonImage = loadImage("i_icondif");
        cannonImage = loadImage("i_iconsel");
        badgeImages4[0] = loadImage("i_safe0");
        badgeImages4[1] = loadImage("i_safe1");
        for (int i = 0; i < 5; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                imageName = (new StringBuffer()).append("i_eat").append(i).append(j).toString();
                animFrames[i][j] = loadImage(imageName);
            }

            imageName = (new StringBuffer()).append("i_skinicon").append(i).toString();
            bgImages[i] = loadImage(imageName);
            imageName = (new StringBuffer()).append("i_card").append(i).toString();
            cardImages[i] = loadImage(imageName);
        }

        flagImage = loadImage("i_button");
        digitImages[0] = loadImage("i_combohelp0");
        digitImages[1] = loadImage("i_combohelp1");
        digitImages[2] = loadImage("i_combohelp2");
        digitImages[3] = loadImage("i_combohelp3");
        for (int i = 0; i < 9; i++)
        {
            imageName = (new StringBuffer()).append("i_mtitle").append(i).toString();
            frameImages[i] = loadImage(imageName);
        }

        panelSheet = loadImage("i_touchdir");
        effectImage = loadImage("i_thand");
        bannerImage = loadImage("i_pause");
        return true;
    }

    void releaseMainImages()
    {
        // Only the first four digit sets and the mode titles are dropped here.
        for (int i = 0; i < 4; i++)
        {
            cardImagesA[i] = null;
        }

        for (int i = 0; i < 9; i++)
        {
            frameImages[i] = null;
        }

    }

    boolean loadMenuImages()
    {
        // cursorIndex serves as a loaded flag, so repeated loads and releases do no work and stay
        // paired.
        if (cursorIndex == 0)
        {
            for (int i = 0; i < 7; i++)
            {
                imageName = (new StringBuffer()).append("i_Menu").append(i).toString();
                banners[i] = loadImage(imageName);
            }

            popup.loadMenuImages();
            cursorIndex = 1;
        }
        return true;
    }


    void releaseMenuImages()
    {
        if (cursorIndex == 1)
        {
            for (int i = 0; i < 7; i++)
            {
                banners[i] = null;
            }

            popup.releaseMenuImages();
            cursorIndex = 0;
        }
    }

    void resetTurrets()
    {
        lastY = 0;
        lastX = 0;
        flagCounter.first = 0;
        flagCounter.second = 0;
        flagCounter.third = 0;
        turretCount = 0;
        // All 20 ring slots are cleared, so turrets must hold at least 20 entries.
        for (int i = 0; i < 20; i++)
        {
            turrets[i].reset();
        }
    }

    void updateTurrets()
    {
        Vector3 vec = new Vector3();
        Context mirror = new Context();
        Table20 poly = new Table20();
        redrawAt(255, 255, 255);
        // One extra 10-pixel column covers widths that are not a multiple of 10.
        for (int i = 0; i < screenWidth / 10 + 1; i++)
        {
            drawRegion(banners[0], i * 10, screenHeight - 112, 10, 112, bonusTimer * 10, 0);
        }

        setBounds(backdrop3, 0, 5, 100, 100);
        // ease the camera a fifth of the way towards its targets
        flagTimer.first = coinManager.slotA.first + (backdrop2.first - coinManager.slotA.first) / 5;
        flagTimer.second = coinManager.slotA.second + (backdrop2.second - coinManager.slotA.second) / 5;
        flagTimer.third = coinManager.slotA.third + (backdrop2.third - coinManager.slotA.third) / 5;
        setForVec(coinManager, flagTimer.first, flagTimer.second, flagTimer.third);
        flagScore.first = coinManager.slotB.first + (cameraB.first - coinManager.slotB.first) / 5;
        flagScore.second = coinManager.slotB.second + (cameraB.second - coinManager.slotB.second) / 5;
        flagScore.third = coinManager.slotB.third + (cameraB.third - coinManager.slotB.third) / 5;
        setIfVec(coinManager, flagScore.first, flagScore.second, flagScore.third);
        setVector(vec, 0, 1000, 0);
        updateTransform(coinManager, vec);
        flagCounter.first = 0;
        flagCounter.second = 0;
        flagCounter.third = 0;
        if (frameCounter % 10 == 0)
        {
            lastX = randomRange(1, 3);
            for (int i = 0; i < 20; i++)
            {
                if (turrets[i].health == 0)
                {
                    turrets[i].equipment.copyFrom(flagCounter);
                    // Ring size parameter never drops below 3, even if rotation was left lower.
                    if (rotation < 3)
                    {
                        rotation = 3;
                    }
                    turrets[i].mana = rotation;
                    turrets[i].strength = randomRange(10, 15) * 10;
                    turrets[i].luck = randomRange(0, 2);
                    turrets[i].intellect = 2;
                    // Each new ring turns 195 to 225 degrees past the previous one, so consecutive
                    // rings head off roughly opposite ways.
                    lastY += 180 + randomRange(15, 45);
                    // The stored angle is taken before the wrap below, so it can exceed 360. It
                    // also keeps growing by 10 every frame while the ring is alive.
                    turrets[i].agility = lastY;
                    // Wrapping only the running angle keeps lastY between 0 and 360 for the next
                    // spawn.
                    if (lastY > 360)
                    {
                        lastY -= 360;
                    }
                    // Multiplication binds tighter than the shift, so this is (20 * sin) >> 10,
                    // i.e. divided by 1024. The sideways drift stays small, and a negative product
                    // rounds down rather than towards zero.
                    turrets[i].buffs.first = 20 * sin(lastY + 45) >> 10;
                    turrets[i].buffs.second = 20 * cos(lastY + 45) >> 10;
                    turrets[i].buffs.third = 100;
                    turrets[i].health = 1;
                    lastX--;
                    // The count is decremented before the test, and the loop stops only once it
                    // drops below zero. A draw of 1 therefore fills two free slots, and a draw of
                    // 3 fills four.
                    if (lastX < 0)
                    {
                        break;
                    }
                }
            }

        }
        for (int i = 0; i < 20; i++)
        {
            if (turrets[i].health == 1)
            {
                turrets[i].equipment.first += turrets[i].buffs.first;
                turrets[i].equipment.second += turrets[i].buffs.second;
                turrets[i].equipment.third += turrets[i].buffs.third;
                turrets[i].agility += 10;
                initRing(mirror, turrets[i].equipment, turrets[i].mana, turrets[i].strength, turrets[i].agility, turrets[i].intellect);
                poly.copyFrom(buildShape(mirror, backdrop3, coinManager));
                setColor(gridIndex);
                fillPolygon(poly.valuesA, poly.valuesB, poly.count);
                // Rings with luck 0 get a half-size white shape over the coloured one, so they
                // show as hollow. Other values stay solid.
                if (turrets[i].luck == 0)
                {
                    initRing(mirror, turrets[i].equipment, turrets[i].mana, turrets[i].strength / 2, turrets[i].agility, turrets[i].intellect);
                    poly.copyFrom(buildShape(mirror, backdrop3, coinManager));
                    setColorRgb(255, 255, 255);
                    fillPolygon(poly.valuesA, poly.valuesB, poly.count);
                }
                turrets[i].location.copyFrom(projectToScreen(turrets[i].equipment, backdrop3, coinManager));
                // A ring is retired once its projected centre is more than 30 pixels beyond either
                // side of the screen. This frees the slot for the next spawn.
                if (abs(turrets[i].location.x - statusTextX) > statusTextX + 30)
                {
                    turrets[i].health = 0;
                }
                if (abs(turrets[i].location.y - statusTextY) > statusTextY + 30)
                {
                    turrets[i].health = 0;
                }
            }
        }
    }

    void drawHeaderBar(int x, int y)
    {
        // The bar is 80 pixels wide: a 5-pixel cap, seven 10-pixel middle tiles, then a 5-pixel
        // cap.
        drawRegion(panelImage, x, y, 5, 19, 82, 61);
        for (int i = 0; i < 7; i++)
        {
            drawRegion(panelImage, x + 5 + i * 10, y, 10, 19, 87, 61);
        }
        drawRegion(panelImage, x + 75, y, 5, 19, 97, 61);
        drawRegion(panelImage, x + 3, y + 3, 13, 12, 90, 28);
        drawNumber(playerData.tryCount, x + 75, y + 3, 0, cardImagesA[6]);
    }

    void countEvent(int evt, int value)
    {
        // Only events 0, 5, 12 and 17 have their own rows, 0 to 3. Any other event is counted in
        // row 0, and value must be a valid column.
        int lv = 0;
        if (evt == 0)
        {
            lv = 0;
        }
        else if (evt == 5)
        {
            lv = 1;
        }
        else if (evt == 12)
        {
            lv = 2;
        }
        else if (evt == 17)
        {
            lv = 3;
        }
        playerData.longTable[lv][value]++;
    }

    void drawRewardRow(int worldLevel, int x, int y)
    {
        // Uses the same level-to-row mapping as countEvent, and reads columns 0 to 2 of that row.
        int lv = 0;
        if (worldLevel == 0)
        {
            lv = 0;
        }
        else if (worldLevel == 5)
        {
            lv = 1;
        }
        else if (worldLevel == 12)
        {
            lv = 2;
        }
        else if (worldLevel == 17)
        {
            lv = 3;
        }
        drawRegion(panelImage, x, y, 21, 10, 0, 58);
        drawNumber(playerData.longTable[lv][0], x + 45, y + 12, 0, cardImagesA[3]);
        drawRegion(panelImage, x + 50, y, 25, 10, 21, 58);
        drawNumber(playerData.longTable[lv][1], x + 95, y + 12, 0, cardImagesA[3]);
        drawRegion(panelImage, x + 100, y, 27, 10, 46, 58);
        drawNumber(playerData.longTable[lv][2], x + 145, y + 12, 0, cardImagesA[3]);
    }

    boolean loadChainImages()
    {
        // activeCount serves as a loaded flag for the 32 chain images, so loading twice does not
        // reload them.
        if (activeCount == 0)
        {
            for (int i = 0; i < 32; i++)
            {
                imageName = (new StringBuffer()).append("i_ch").append(i).toString();
                ringImages[i] = loadImage(imageName);
            }

            activeCount = 1;
        }
        return true;
    }

    void releaseChainImages()
    {
        if (activeCount == 1)
        {
            for (int i = 0; i < 32; i++)
            {
                ringImages[i] = null;
            }

            activeCount = 0;
        }
    }

    void drawAnimatedSprites(int x, int y)
    {
        if (hitsLeft == 0 && frameCounter % 20 == 0)
        {
            reseedRandom();
            int r = randomRange(0, 100);
            if (r > 90)
            {
                hitsLeft = 2;
            }
            else if (r > 80)
            {
                hitsLeft = 1;
            }
        }
        else
        {
            // Any frame that does not pass the test clears the extras. A roll of 1 or 2 extra
            // sprites therefore lasts one frame only.
            hitsLeft = 0;
        }
        if (changed == 0)
        {
            // Resets a frame index left over from a longer cycle. For example, switching from mode
            // 1 at step 4 would otherwise index past this mode's 4 rows.
            if (moveStep > 3)
            {
                moveStep = 0;
            }
            // Tables for this mode need at least 14 columns, because up to two extra sprites are
            // drawn.
            for (int k = 0; k < 12 + hitsLeft; k++)
            {
                drawImageAligned(ringImages[k], x + dropTable[moveStep][k], y + riseTable[moveStep][k], 256);
            }

            if (moveStep < 3)
            {
                moveStep++;
            }
            else
            {
                moveStep = 0;
            }
        }
        else if (changed == 1)
        {
            if (moveStep > 4)
            {
                moveStep = 0;
            }
            for (int k = 0; k < 12 + hitsLeft; k++)
            {
                int index = cellGrid[moveStep][k];
                // A negative cell entry means no sprite in that position for this frame.
                if (index >= 0)
                {
                    drawImageAligned(ringImages[index], x + cardCounts[moveStep][k], y + rightMoves[moveStep][k], 256);
                }
            }

            if (moveStep < 4)
            {
                moveStep++;
            }
            else
            {
                moveStep = 0;
            }
        }
        else if (changed == 2)
        {
            // This mode advances moveStep 0..3 but indexes rows by moveStep / 2. Each row is shown
            // for two frames, and the sprite count is fixed at 17.
            if (moveStep / 2 > 1)
            {
                moveStep = 0;
            }
            for (int k = 0; k < 17; k++)
            {
                int index = pathA[moveStep / 2][k];
                if (index >= 0)
                {
                    drawImageAligned(ringImages[index], x + pathB[moveStep / 2][k], y + pathC[moveStep / 2][k], 256);
                }
            }

            if (moveStep < 3)
            {
                moveStep++;
            }
            else
            {
                moveStep = 0;
            }
        }
        else if (changed == 3)
        {
            if (moveStep > 2)
            {
                moveStep = 0;
            }
            for (int k = 0; k < 12 + hitsLeft; k++)
            {
                int index = pathD[moveStep][k];
                if (index >= 0)
                {
                    drawImageAligned(ringImages[index], x + pathE[moveStep][k], y + pathF[moveStep][k], 256);
                }
            }

            if (moveStep < 2)
            {
                moveStep++;
            }
            else
            {
                moveStep = 0;
            }
        }
    }

    void loadLogoImages()
    {
        // The first logo slot stands for all three, so the set is loaded or released as a unit.
        if (spikeImages[0] == null)
        {
            for (int i = 0; i < 3; i++)
            {
                imageName = (new StringBuffer()).append("logo/i_logo").append(i).toString();
                spikeImages[i] = loadImage(imageName);
            }

        }
    }


    void releaseLogoImages()
    {
        if (spikeImages[0] != null)
        {

            for (int i = 0; i < 3; i++)
            {
                spikeImages[i] = null;
            }

        }
    }

    void drawSplashFrame()
    {
        int stepA = 30;
        int stepB = 60;
        int stepC = 90;
        if (level2 == 0)
        {
            popup.clearAndDrawLogo();

            int row = 0;
            int angle = 360;
            int cx = statusTextX;
            int baseY = statusTextY - 10 - row * 20;
            int lx = cx + 51 + (6 * cos(angle - 30) >> 10);
            int ly = baseY - 77 + (8 * sin(angle + 30) >> 10) + 50;

            drawImageAligned(digitImages3[0], 5, 5, 0x0100);

            drawImageAligned(digitImages3[1], 120, 110, 0x0010 | 0x10000);


        }
        else if (level2 == 2)
        {
            popup.drawSplash();
        }
    }


    void handleIntroKey(int key)
    {
        if (level2 == 0)
        {
            switch (key)
            {
                default:
                    break;

                case -6:
                    level2 = 2;
                    popup.loadImages();
                    animPhase = 5;
                    // Volume is animPhase * 20: 100 for one soft key and 0 for the other. The
                    // choice is kept in modeA.
                    menu.setVolume(animPhase * 20);
                    playerData.modeA = animPhase;
                    return;

                case -7:
                    level2 = 2;
                    popup.loadImages();
                    animPhase = 0;
                    menu.setVolume(animPhase * 20);
                    playerData.modeA = animPhase;
                    break;
            }
        }
    }



    public void onStateChanged(int page)
    {
        switch (page)
        {
            default:
                break;

            case 0: // '\0'
                loadMainImages();
                loadTreeImages();
                loadChainImages();
                break;

            case 1: // '\001'
                loadMenuImages();
                loadModeImages();
                loadGameImages();
                break;

            case 2: // '\002'
                loadCharImages();
                lockInput();
                loadImages3();
                break;

            case 3: // '\003'
                loadCharImages();
                lockInput();
                loadImages3();
                break;

            case 4:
                loadImages2();
                break;

            // Entering the title state with transitionDir 1 makes updateTitleScene slide the title
            // in.
            case 5:
                int step = 0;
                freeStep = 1;
                nextState = 3;
                break;
        }
    }



    boolean loadTitleImages()
    {
        // titleLoaded guards both load and release, so updateTitleScene may call the load on every
        // slide-in.
        if (loadTotal == 0)
        {
            for (int i = 0; i < 4; i++)
            {
                imageName = (new StringBuffer()).append("title/i_title").append(i).toString();
                digitImages3[i] = loadImage(imageName);
            }

            loadTotal = 1;
        }
        return true;
    }

    void releaseTitleImages()
    {
        if (loadTotal == 1)
        {

            for (int i = 0; i < 4; i++)
            {
                digitImages3[i] = null;
            }

            loadTotal = 0;
        }
    }

    void updateTitleScene()
    {
        int k;
        if (freeStep == 1)
        {
            // Setup runs only when the slide starts from step 0. The slide-out below ends at
            // exactly 0 when it starts from 10, so re-entering the title runs setup again.
            if (slideStep == 0)
            {
                setVector(backdrop2, 3200, -3800, 4800);
                setVector(cameraB, 1100, -1300, 400);
                rotation = 3;
                bonusTimer = 0;
                gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
                loadTitleImages();
                menu.playSound(7, 0, true);
            }
            // The offset is read before the step advances. The first frame uses k = 10, which puts
            // the title 300 pixels higher, and the last uses k = 0.
            k = 10 - slideStep;
            if (slideStep < 10)
            {
                slideStep++;
            }
            else
            {
                // Once fully in, the offset k stays 0 until a key starts the slide-out.
                freeStep = 0;
            }
        }
        else if (freeStep == -1)
        {
            k = 10 - slideStep;
            // Images are released and the state switches before anything is drawn this frame. The
            // return keeps the released images from being used.
            if (slideStep <= 0)
            {
                releaseTitleImages();
                nextState = 4;
                freeStep = 1;
                return;
            }
            // Sliding out runs twice as fast as sliding in, so it takes 5 frames.
            slideStep -= 2;
        }
        else
        {
            k = 0;
        }

        if (frameCounter % 100 == 0)
        {
            rotation = randomRange(3, 6);
            // bonusTimer picks a colour row from gridLayout and also the background strip column
            // in updateTurrets. It must stay within both.
            bonusTimer = randomRange(0, 8);
            gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        }

        updateTurrets();
        int lx = statusTextX;
        int ly = statusTextY - 20 - k * 30;
        drawImageAligned(digitImages3[3], lx, ly, 0x0010 | 0x10000);
        drawAnimatedSprites(statusTextX + 30 + k * 20, statusTextY + 25);
        // moveStep returns to 0 only when the current sprite cycle has finished, so mode changes
        // happen between cycles.
        if (moveStep == 0)
        {
            if (changed == 0)
            {
                if (moveTimer == 0)
                {
                    // From the idle mode, after 20 to 30 finished cycles, a roll of 0 picks mode 3
                    // and anything else picks mode 1. Any other mode plays one cycle and then
                    // returns to idle.
                    changed = randomRange(0, 2);
                    if (changed == 0)
                    {
                        changed = 3;
                    }
                    else
                    {
                        changed = 1;
                    }
                    moveTimer = randomRange(20, 30);
                }
                else
                {
                    moveTimer--;
                }
            }
            else
            {
                changed = 0;
            }
            reseedRandom();
        }

        // Angle steps 10 degrees per frame, so one full bob takes 36 frames.
        int angle = frameCounter % 36 * 10;
        int baseY = statusTextY - 10 - k * 20;

        lx = 25 + (6 * cos(angle - 30) >> 10);
        ly = baseY - 77 + (8 * sin(angle + 30) >> 10) - 60;

        drawImageAligned(digitImages3[0], lx, ly, 0x0100);

        lx = 120 + (6 * cos(angle - 30) >> 10);
        ly = 190 + (8 * sin(angle + 30) >> 10);
        drawImageAligned(digitImages3[1], lx, ly, 0x0010 | 0x10000);

        // The prompt image blinks: it is shown for 6 of every 8 frames.
        if (frameCounter % 8 < 6)
        {
            lx = statusTextX;
            ly = statusTextY + 80 + k * 10 + 16;

            drawImageAligned(digitImages3[2], lx, ly, 0x0010 | 0x0100);
        }
    }

    void onMenuKey(int key)
    {
        if (key == -5)
        {
            // The selected menu entry depends on whether a saved game exists.
            if (hasSavedGame)
            {
                menuSel = 1;
            }
            else
            {
                menuSel = 0;
            }
            // Starts the title slide-out. Leaving the title happens in updateTitleScene once the
            // slide finishes.
            freeStep = -1;
            freeTimer = 4;
        }
    }

    // Draws the plant whose size follows the current growth value, plus its gauge.
    void drawPlantGrowth(int x, int y) {
        int stage;
        if (playerData.gotoCount < 10) {
            stage = 0;
        } else if (playerData.gotoCount < 20) {
            stage = 1;
        } else if (playerData.gotoCount < 30) {
            stage = 2;
        } else if (playerData.gotoCount < 40) {
            stage = 3;
        } else if (playerData.gotoCount < 50) {
            stage = 4;
        } else if (playerData.gotoCount < 60) {
            stage = 5;
        } else if (playerData.gotoCount < 70) {
            stage = 6;
        } else if (playerData.gotoCount < 80) {
            stage = 7;
        } else if (playerData.gotoCount < 90) {
            stage = 8;
        } else if (playerData.gotoCount < 100) {
            stage = 9;
        } else if (playerData.gotoCount < 110) {
            stage = 10;
        } else {
            stage = 11;
        }
        // The base image is drawn first so every stage's pieces are layered over it; within a
        // stage, later calls cover earlier ones, so reordering changes the picture.
        drawRegion(arrowImages[0], x - 60, y - 64, 112, 66, 0, 0);
        switch (stage) {
            case 0:
                drawRegion(arrowImages[1], x - 6, y - 27, 11, 13, 0, 0);
                break;
            case 1:
                drawRegion(arrowImages[2], x - 18, y - 39, 35, 29, 0, 0);
                break;
            case 2:
                drawRegion(arrowImages[3], x - 7, y - 49, 19, 39, 0, 0);
                drawRegion(arrowImages[9], x - 27, y - 52, 22, 14, 0, 0);
                drawRegion(arrowImages[13], x + 12, y - 49, 14, 8, 0, 0);
                drawRegion(arrowImages[10], x + 11, y - 61, 22, 14, 0, 0);
                break;
            case 3:
                drawRegion(arrowImages[3], x - 7, y - 49, 19, 39, 0, 0);
                drawRegion(arrowImages[4], x - 7, y - 57, 18, 25, 0, 0);
                drawRegion(arrowImages[8], x - 15, y - 60, 13, 23, 0, 0);
                drawRegion(arrowImages[9], x - 23, y - 64, 22, 14, 0, 0);
                drawRegion(arrowImages[9], x - 25, y - 48, 22, 14, 0, 0);
                drawRegion(arrowImages[13], x + 12, y - 48, 14, 8, 0, 0);
                drawRegion(arrowImages[13], x + 4, y - 43, 14, 8, 0, 0);
                drawRegion(arrowImages[11], x + 2, y - 75, 13, 23, 0, 0);
                drawRegion(arrowImages[10], x + 11, y - 61, 22, 14, 0, 0);
                drawRegion(arrowImages[10], x + 4, y - 56, 22, 14, 0, 0);
                drawRegion(arrowImages[10], x + 5, y - 65, 22, 14, 0, 0);
                break;
            case 4:
                drawRegion(arrowImages[5], x - 11, y - 62, 29, 52, 0, 0);
                drawRegion(arrowImages[12], x - 18, y - 38, 14, 8, 0, 0);
                drawRegion(arrowImages[9], x - 23, y - 50, 22, 14, 0, 0);
                drawRegion(arrowImages[9], x - 26, y - 62, 22, 14, 0, 0);
                drawRegion(arrowImages[8], x - 16, y - 67, 13, 23, 0, 0);
                drawRegion(arrowImages[8], x - 9, y - 74, 13, 23, 0, 0);
                drawRegion(arrowImages[9], x - 25, y - 69, 22, 14, 0, 0);
                drawRegion(arrowImages[13], x + 4, y - 45, 14, 8, 0, 0);
                drawRegion(arrowImages[11], x + 1, y - 63, 13, 23, 0, 0);
                drawRegion(arrowImages[11], x + 2, y - 79, 13, 23, 0, 0);
                drawRegion(arrowImages[10], x + 8, y - 55, 22, 14, 0, 0);
                drawRegion(arrowImages[10], x + 3, y - 67, 22, 14, 0, 0);
                break;
            case 5:
                drawRegion(arrowImages[6], x - 16, y - 58, 31, 29, 0, 0);
                drawRegion(arrowImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(arrowImages[14], x - 30, y - 76, 31, 28, 0, 0);
                drawRegion(arrowImages[15], x - 8, y - 81, 45, 37, 0, 0);
                break;
            case 6:
                drawRegion(arrowImages[6], x - 16, y - 62, 31, 29, 0, 0);
                drawRegion(arrowImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(arrowImages[14], x - 14, y - 90, 31, 28, 0, 0);
                drawRegion(arrowImages[15], x - 37, y - 83, 45, 37, 0, 0);
                drawRegion(arrowImages[15], x - 8, y - 81, 45, 37, 0, 0);
                break;
            case 7:
                drawRegion(arrowImages[6], x - 16, y - 64, 31, 29, 0, 0);
                drawRegion(arrowImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(arrowImages[15], x - 32, y - 97, 45, 37, 0, 0);
                drawRegion(arrowImages[15], x - 9, y - 97, 45, 37, 0, 0);
                drawRegion(arrowImages[14], x - 40, y - 77, 31, 28, 0, 0);
                drawRegion(arrowImages[14], x + 12, y - 77, 31, 28, 0, 0);
                break;
            case 8:
                drawRegion(arrowImages[6], x - 15, y - 65, 31, 29, 0, 0);
                drawRegion(arrowImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(arrowImages[15], x - 32, y - 103, 45, 37, 0, 0);
                drawRegion(arrowImages[15], x - 10, y - 96, 45, 37, 0, 0);
                drawRegion(arrowImages[14], x - 39, y - 76, 31, 28, 0, 0);
                drawRegion(arrowImages[14], x - 39, y - 87, 31, 28, 0, 0);
                drawRegion(arrowImages[15], x - 6, y - 88, 45, 37, 0, 0);
                drawRegion(arrowImages[14], x + 15, y - 67, 31, 28, 0, 0);
                break;
            case 9:
                drawRegion(arrowImages[6], x - 16, y - 69, 31, 29, 0, 0);
                drawRegion(arrowImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(arrowImages[15], x - 41, y - 73, 45, 37, 0, 0);
                drawRegion(arrowImages[15], x - 23, y - 118, 45, 37, 0, 0);
                drawRegion(arrowImages[15], x - 35, y - 104, 45, 37, 0, 0);
                drawRegion(arrowImages[15], x - 9, y - 102, 45, 37, 0, 0);
                drawRegion(arrowImages[14], x + 12, y - 82, 31, 28, 0, 0);
                drawRegion(arrowImages[14], x - 51, y - 81, 31, 28, 0, 0);
                drawRegion(arrowImages[14], x - 42, y - 87, 31, 28, 0, 0);
                break;
            // Stages 10 and 11 share the full-grown drawing; stage 11 only adds the six
            // arrowImages[1] overlays on top.
            case 10:
            case 11:
                drawRegion(arrowImages[6], x - 16, y - 69, 31, 29, 0, 0);
                drawRegion(arrowImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(arrowImages[14], x - 10, y - 122, 31, 28, 0, 0);
                drawRegion(arrowImages[14], x - 37, y - 86, 31, 28, 0, 0);
                drawRegion(arrowImages[15], x + 4, y - 70, 45, 37, 0, 0);
                drawRegion(arrowImages[15], x - 41, y - 71, 45, 37, 0, 0);
                drawRegion(arrowImages[15], x - 32, y - 106, 45, 37, 0, 0);
                drawRegion(arrowImages[15], x - 9, y - 102, 45, 37, 0, 0);
                drawRegion(arrowImages[15], x - 37, y - 113, 45, 37, 0, 0);
                drawRegion(arrowImages[14], x - 7, y - 68, 31, 28, 0, 0);
                drawRegion(arrowImages[14], x - 42, y - 84, 31, 28, 0, 0);
                drawRegion(arrowImages[14], x + 12, y - 83, 31, 28, 0, 0);
                if (stage == 11) {
                    drawRegion(arrowImages[1], x - 37, y - 78, 11, 13, 0, 0);
                    drawRegion(arrowImages[1], x - 19, y - 98, 11, 13, 0, 0);
                    drawRegion(arrowImages[1], x - 31, y - 53, 11, 13, 0, 0);
                    drawRegion(arrowImages[1], x - 6, y - 72, 11, 13, 0, 0);
                    drawRegion(arrowImages[1], x + 16, y - 81, 11, 13, 0, 0);
                    drawRegion(arrowImages[1], x + 19, y - 54, 11, 13, 0, 0);
                }
                break;
            default:
                break;
        }
        // The gauge is drawn after the plant so the plant never covers it.
        drawRegion(arrowImages[16], x + 30, y - 45 + 5, arrowImages[16].getWidth(), arrowImages[16].getHeight(), 0, 0);
        // Each stage selects a 36-pixel-high slice by stepping the last argument by 36: stage 5
        // reads from 180 and stage 11 from 396. arrowImages[17] must therefore be at least 432
        // pixels tall.
        drawRegion(arrowImages[17], x + 37, y - 32, arrowImages[17].getWidth(), 36, 0, 36 * stage);
    }

    /**
     * Draws the pause screen. difficulty 7 gets a single yes/no prompt showing hitCount; every
     * other level gets the six-row menu, plus a confirmation box when subVariant is 3.
     */
    void drawPauseMenu() {
        String[] labels = {"\u7ee7\u7eed\u6e38\u620f", "\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bf4\u660e",
                "\u73af\u5883\u8bbe\u7f6e", "\u9009\u62e9\u6e38\u620f", "\u4e3b\u83dc\u5355"};
        // Node positions and bonusTimer are reset on every call, so the pause screen's lighting
        // does not depend on what the level left behind.
        setVector(backdrop2, -2500, 2800, 4000);
        setVector(cameraB, -800, 1000, 500);
        bonusTimer = 5;
        gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        updateTurrets();
        if (difficulty == 7) {
            setColorRgb(0, 0, 0);
            drawText("-\u63d0\u793a-", statusTextX, statusTextY - 59, 272);
            setColorRgb(0, 0, 0);
            imageName = new StringBuffer().append("\u5f53\u524d\u91d1\u5e01: ").append(hitCount).append("\u4e2a").toString();
            drawText(imageName, statusTextX, statusTextY - 40, 272);
            drawText("\u8981\u79fb\u52a8\u5230\u4e3b\u83dc\u5355\u5417?", statusTextX, statusTextY - 20, 272);
            drawText("(\u53ea\u83b7\u5f97\u5230\u76ee\u524d\u79ef\u7d2f\u7684\u91d1\u5e01)", statusTextX, statusTextY, 272);
            drawChoice(statusTextX, statusTextY + 30, confirmStep, 0);
        } else {
            drawPlantGrowth(screenWidth - 50, screenHeight - 10);
            // A leftover scroll offset is cleared only once scrolling has stopped.
            if (moveStep == 0 && changed != 0) {
                changed = 0;
            }
            // Arrows sit 8 pixels above each row's text line (rows start at statusTextY - 60 and
            // step 25), so changing the row step means changing both places.
            int arrowY = statusTextY - 68 + itemIndex * 25;
            // frameCounter % 4 cycles four 15-pixel-wide arrow frames.
            drawRegion(panelImage, statusTextX - 55, arrowY, 15, 17, frameCounter % 4 * 15, 41);
            drawRegion(panelImage, statusTextX + 40, arrowY, 15, 17, frameCounter % 4 * 15, 41);
            setColorRgb(0, 0, 0);
            // The six rows match the six labels and the 0..5 wrap of itemIndex in
            // pauseMenuKeyPressed.
            for (int row = 0; row < 6; row++) {
                int rowY = statusTextY - 60 + row * 25;
                imageName = new StringBuffer().append("").append(labels[row]).toString();
                setColorRgb(128, 128, 128);
                if (itemIndex == row) {
                    setColorRgb(255, 0, 0);
                } else {
                    setColorRgb(0, 0, 0);
                }
                drawText(imageName, statusTextX, rowY, 65552);
            }
            if (subVariant == 3) {
                // With charHeight 18, the box is 18 * 3 + 27 = 81 pixels high; the text
                // inside wraps at 160 pixels with a 20-pixel line step.
                drawPanel(statusTextX - 100, statusTextY - 40, 200, charHeight * 3 + 27, 2);
                setColorRgb(0, 0, 0);
                drawWrappedText("\u8981\u7ed3\u675f\u5417?(\u4e0d\u4fdd\u5b58\u76ee\u524d\u79ef\u7d2f\u7684\u91d1\u5e01)",
                        statusTextX - 80, statusTextY - 27, 160, charHeight + 2);
            }
        }
        drawCornerButton();
    }

    // Key handling for the pause menu and its confirmation dialog.
    void pauseMenuKeyPressed(int keyCode) {
        if (difficulty == 7) {
            switch (keyCode) {
                // Resuming sets phase3 back to 3, the in-play phase of runJsrSeq.
                case -7:
                    fromMenu = 0;
                    phase3 = 3;
                    break;
                case -5:
                // The negative code and the number key always share a case, so both keys act the
                // same.
                case 53:
                    if (confirmStep == 0) {
                        // Confirming here skips the result overlays and goes straight to phase 11.
                        stopGame();
                        resolveRound();
                        level2 = 0;
                        phase3 = 11;
                        break;
                    }
                    fromMenu = 0;
                    phase3 = 3;
                    break;
                case -4:
                case -3:
                case 52:
                // Left and right both just flip confirmStep between 0 and 1.
                case 54:
                    if (confirmStep == 0) {
                        confirmStep = 1;
                        break;
                    }
                    confirmStep = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (subVariant) {
            case 0:
                switch (keyCode) {
                    case -7:
                        fromMenu = 0;
                        phase3 = 3;
                        break;
                    case -5:
                    case 53:
                        switch (itemIndex) {
                            case 0:
                                fromMenu = 0;
                                phase3 = 3;
                                break;
                            case 1:
                            // Rows 1, 4 and 5 do not act at once; they open the confirmation with
                            // the cursor on the confirming choice.
                            case 4:
                            case 5:
                                fromMenu = 0;
                                confirmStep = 0;
                                subVariant = 3;
                                break;
                            // Rows 2 and 3 hand over to other screens via nextState without
                            // changing phase3, so the round resumes where it was.
                            case 2:
                                fromMenu = 1;
                                nextState = 5;
                                break;
                            case 3:
                                fromMenu = 1;
                                nextState = 6;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        itemIndex++;
                        // The cursor wraps at both ends across the six rows.
                        if (itemIndex > 5) {
                            itemIndex = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        itemIndex--;
                        if (itemIndex < 0) {
                            itemIndex = 5;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    case -7:
                        subVariant = 0;
                        break;
                    case -5:
                    case 53:
                        if (confirmStep == 0) {
                            switch (itemIndex) {
                                case 1:
                                    fromMenu = 0;
                                    menuIndex = 0;
                                    // menuIndex 0 with phase3 13 makes runJsrSeq rebuild the
                                    // current level at once and replay its intro from phase 1.
                                    phase3 = 13;
                                    break;
                                case 4:
                                    // Rows 4 and 5 both stop the game and mark it as being left;
                                    // they differ only in nextState.
                                    stopGame();
                                    level2 = 0;
                                    freeStep = 1;
                                    nextState = 11;
                                    menu.playSound(7, 0, true);
                                    break;
                                case 5:
                                    stopGame();
                                    level2 = 0;
                                    freeStep = 1;
                                    nextState = 4;
                                    menu.playSound(7, 0, true);
                                    break;
                                default:
                                    break;
                            }
                            // On any confirmed choice, including a restart, the player model goes
                            // back to the skin in laneIndex[0] if it differs from currentStage.
                            // The model is then re-initialised so the change shows.
                            if (currentStage != laneIndex[0]) {
                                currentStage = laneIndex[0];
                                initCharacter(launcher, frames[currentStage], palette);
                                resetCharacter(launcher, 1);
                            }
                            break;
                        }
                        // Choosing the other option closes only the confirmation and keeps
                        // itemIndex.
                        subVariant = 0;
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        if (confirmStep == 0) {
                            confirmStep = 1;
                            break;
                        }
                        confirmStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Round state machine keyed on phase3. The phases run 0 or 13 (load), 1 and 2 (intro), 3
     * (play), 4 to 7 (result overlay for 30 frames), 11 (paintGameFrame) and 12 (pause menu).
     */
    void runJsrSeq() {
        switch (phase3) {
            case 0:
            case 13:
                // On a first entry, the stage UI is drawn for two frames before loading, so it is
                // on screen while the level loads. A restart from phase 13 skips this wait.
                if (phase3 == 0) {
                    if (playerCount == 0) {
                        drawInfoPanel(difficulty, playerCount, false);
                    } else if (mode == 0) {
                        drawInfoPanel(difficulty, playerCount, false);
                    } else {
                        // Adding 10 to playerCount selects a different stage UI when both
                        // mode and playerCount are nonzero.
                        drawInfoPanel(difficulty, playerCount + 10, false);
                    }
                    if (menuIndex < 2) {
                        menuIndex++;
                    }
                } else {
                    menuIndex = 2;
                }
                // Loading happens exactly once, on the frame menuIndex reaches 2.
                if (menuIndex == 2) {
                    updateDifficultyUi();
                    if (!loadGameImages2()) {}
                    if (!loadDifficultyReady()) {}
                    // A first entry parks on menuIndex 3, which stops both the counting and
                    // the reloading; phase3 stays 0 here. A restart instead moves straight on to
                    // phase 1.
                    if (phase3 == 0) {
                        menuIndex = 3;
                        break;
                    }
                    level2 = 0;
                    phase3 = 1;
                }
                break;
            case 1:
                drawScene();
                // Phase 1 shows the scene for 30 frames, then switches on the 31st.
                if (level2 < 30) {
                    level2++;
                } else {
                    level2 = 0;
                    phase3 = 2;
                }
                if (level2 == 2) {}
                break;
            case 2:
                drawScene();
                // In phase 2, drawReadyOverlay covers the first 20 frames and drawGoOverlay the last
                // ten.
                if (level2 < 20) {
                    drawReadyOverlay();
                } else {
                    drawGoOverlay();
                }
                if (level2 < 30) {
                    level2++;
                    break;
                }
                // Opponent setup runs once, at the end of phase 2. Level 1 prepares only
                // players[0] and opponents[0]; all other levels assume at least two entries in
                // each array.
                if (difficulty == 1) {
                    players[0].flagB = 0;
                    resetCharacter(opponents[0], 1);
                } else {
                    players[0].flagB = 1;
                    players[1].flagB = -1;
                    resetCharacter(opponents[0], 1);
                    resetCharacter(opponents[1], 1);
                }
                // With cheatLevel 10, this adds 50000 to score2, 500 to each of the first
                // five hitCounts entries, 100 to hitCount and 500 to streak. bestStreak is then
                // set to the new streak.
                if (cheatMode) {
                    score2 += cheatLevel * 5000;
                    hitCounts[0] += cheatLevel * 50;
                    hitCounts[1] += cheatLevel * 50;
                    hitCounts[2] += cheatLevel * 50;
                    hitCounts[3] += cheatLevel * 50;
                    hitCounts[4] += cheatLevel * 50;
                    hitCount += cheatLevel * 10;
                    streak += cheatLevel * 50;
                    bestStreak = streak;
                }
                level2 = 0;
                phase3 = 3;
                break;
            case 3:
                backgroundTick();
                drawScene();
                // Music restarts whenever it is found stopped; the track is 7 + playerData.modeE.
                if (menu.getMusicState() == 0) {
                    menu.playSound(7 + playerData.modeE, 3, true);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                drawScene();
                if (phase3 == 4) {
                    drawImageAligned(titleImage, statusTextX, statusTextY, 65552);
                } else if (phase3 == 5) {
                    drawImageAligned(mouthIcon, statusTextX, statusTextY, 65552);
                } else if (phase3 == 6) {
                    drawImageAligned(cheerIcon, statusTextX, statusTextY, 65552);
                } else if (phase3 == 7) {
                    drawImageAligned(idleIcon, statusTextX, statusTextY, 65552);
                }
                // The hook fires only on the first frame of the overlay; level2 must be 0 when
                // entering phases 4 to 7.
                if (level2 == 0) {
                    hook(50, 50, effectId);
                }
                level2++;
                // After 30 frames the game pauses and control passes to phase 11 with level2
                // reset.
                if (level2 >= 30) {
                    resolveRound();
                    level2 = 0;
                    phase3 = 11;
                }
                break;
            case 11:
                paintGameFrame();
                break;
            case 12:
                drawPauseMenu();
                break;
            default:
                break;
        }
    }

    /**
     * resetBonuses runs before every per-level init, so each init starts from the same base
     * state. Levels 0 to 17 are handled; any other difficulty is left as reset. A new level
     * needs a case here and in the three dispatchers below.
     */
    void updateDifficultyUi() {
        resetBonuses();
        switch (difficulty) {
            case 0:
                resetRound();
                break;
            case 1:
                resetGame();
                break;
            case 2:
                initLevel2();
                break;
            case 3:
                initGame3();
                break;
            case 4:
                setupRace();
                break;
            case 5:
                initLevel5();
                break;
            case 6:
                initGame4();
                break;
            case 7:
                initLevel7();
                break;
            case 8:
                initLevel(0);
                break;
            case 9:
                initLevel9();
                break;
            case 10:
                initGame2();
                break;
            case 11:
                resetRace();
                break;
            case 12:
                startGame();
                break;
            case 13:
                initLevel();
                break;
            case 14:
                initGame();
                break;
            case 15:
                startRace();
                break;
            case 16:
                startLevel2();
                break;
            case 17:
                resetGame2();
                break;
            default:
                break;
        }
    }

    /**
     * Return value of the loader for difficulty. Levels outside 0 to 17 have nothing to load
     * and report true.
     */
    boolean loadDifficultyReady() {
        switch (difficulty) {
            case 0:
                return loadImages4();
            case 1:
                return enterScreen();
            case 2:
                return loadResources2();
            case 3:
                return startLevel();
            case 4:
                return loadRaceBackground();
            case 5:
                return drawBackdrop2();
            case 6:
                return loadResources8();
            case 7:
                return loadLevel7();
            case 8:
                return loadResources3();
            case 9:
                return prepareScene();
            case 10:
                return loadResources4();
            case 11:
                return loadResources7();
            case 12:
                return loadLevel12();
            case 13:
                return loadImages5();
            case 14:
                return showGame();
            case 15:
                return loadGraphics();
            case 16:
                return loadResources6();
            case 17:
                return loadResources5();
            default:
                return true;
        }
    }

    /**
     * Per-frame update for difficulty; it runs only in phase 3, before drawScene, so each
     * frame shows the updated state.
     */
    void backgroundTick() {
        switch (difficulty) {
            case 0:
                updateGame();
                break;
            case 1:
                updateGame3();
                break;
            case 2:
                updateFrame4();
                break;
            case 3:
                updateFrame2();
                break;
            case 4:
                tickRace();
                break;
            case 5:
                tickGame();
                break;
            case 6:
                updateGame2();
                break;
            case 7:
                doIntro();
                break;
            case 8:
                updateProgress();
                break;
            case 9:
                updateFrame3();
                break;
            case 10:
                update2();
                break;
            case 11:
                updatePhysics();
                break;
            case 12:
                tick2();
                break;
            case 13:
                updateGame4();
                break;
            case 14:
                update();
                break;
            case 15:
                spawnEnemies2();
                break;
            case 16:
                updateFrame5();
                break;
            case 17:
                updateFrame();
                break;
            default:
                break;
        }
    }

    /**
     * Per-level drawing, shared by the intro, play and overlay phases. Levels outside 0 to 17 draw
     * nothing.
     */
    void drawScene() {
        switch (difficulty) {
            case 0:
                drawGame();
                break;
            case 1:
                drawLevel1();
                break;
            case 2:
                drawLevel2();
                break;
            case 3:
                drawLevel3();
                break;
            case 4:
                drawLevel4();
                break;
            case 5:
                drawLevel5();
                break;
            case 6:
                drawFrame2();
                break;
            case 7:
                renderFrame();
                break;
            case 8:
                drawLevel8();
                break;
            case 9:
                renderScene2();
                break;
            case 10:
                paintFrame3();
                break;
            case 11:
                drawFrame5();
                break;
            case 12:
                drawDuelHud();
                break;
            case 13:
                updateCamera();
                break;
            case 14:
                drawLevel14();
                break;
            case 15:
                render();
                break;
            case 16:
                drawLevel16();
                break;
            case 17:
                paintScene2();
                break;
            default:
                break;
        }
    }

    // Stops the round's music when the pause menu leaves the game.
    void stopGame() {
        menu.stopSound();
    }

	void handleKeyPressed(int keyCode) {
		switch (this.phase3) {
		case 0:
			switch (keyCode) {
			case -5:
			case 53:
				// A confirm press is ignored while menuIndex is 2 or less.
				if (menuIndex <= 2) {
					return;
				}
				
				this.level2 = 0;
				this.phase3 = 1;
				
				break;
			default:
			}
			
			break;
		case 3:
			switch (keyCode) {
			case -6:
				this.subVariant = 0;
				this.itemIndex = 0;
				this.confirmStep = 0;
				this.phase3 = 12;
				
				break;
			default:
				// each game type handles its own keys
				switch (this.difficulty) {
				case 0:
					this.handleTurnKey(keyCode);
					break;
				case 1:
					this.handleKey(keyCode);
					break;
				case 2:
					this.handleKey11(keyCode);
					break;
				case 3:
					this.handleKeyCode(keyCode);
					break;
				case 4:
					this.handleKey9(keyCode);
					break;
				case 5:
					this.handleKey12(keyCode);
					break;
				case 6:
					this.handleKey7(keyCode);
					break;
				case 7:
					this.dispatchDefault(keyCode);
					break;
				case 8:
					this.handleKey6(keyCode);
					break;
				case 9:
					this.handleFire(keyCode);
					break;
				case 10:
					this.setDirection(keyCode);
					break;
				case 11:
					this.onKey2(keyCode);
					break;
				case 12:
					this.handleKey5(keyCode);
					break;
				case 13:
					this.keyPressed2(keyCode);
					break;
				case 14:
					this.onKey(keyCode);
					break;
				case 15:
					this.onKeyDown(keyCode);
					break;
				case 16:
					this.handleKey13(keyCode);
					break;
				case 17:
					this.handleKey10(keyCode);
					break;
				default:
				}
			}
			
			// This runs after the game's own handler, so these keys reach both.
			if (cheatMode) {
				if (keyCode == 57) {
					// Cycles 0 through 10.
					cheatLevel = (cheatLevel + 1) % 11;
				} else if (keyCode == 49) {
					playerData.tryCount += 100;
				}
			}
			
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			// After 10 ticks a key press jumps level2 straight to 30. Earlier presses are ignored.
			if (level2 > 10) {
				level2 = 30;
			}
			
			break;
		case 11:
			handleKey8(keyCode);
			
			break;
		case 12:
			pauseMenuKeyPressed(keyCode);
			
			break;
		default:
		}
	}

	void handleKeyRepeat(int keyCode) {
		// Forwarded only in that one state, phase and game type.
		if (this.nextState == 13 && phase3 == 3 && difficulty == 15) {
			onKeyUp(keyCode);
		}
	}

	boolean loadGameImages2() {
		int headKey = playerData.hCount;

		// cycles marks the set as loaded, so repeated calls do not reload. The score and combo
		// images depend on playerData.hCount.
		if (cycles == 0) {
			imageName = new StringBuffer().append("i_score").append(headKey).toString();
			imageRoad = this.loadImage(imageName);
			
			imageName = new StringBuffer().append("i_scoreN").append(headKey).toString();
			gaugeImage = loadImage(imageName);
			
			imageName = new StringBuffer().append("i_combo").append(headKey).toString();
			panelImage2 = loadImage(imageName);
			
			imageName = new StringBuffer().append("i_comboN").append(headKey).toString();
			statusImage = loadImage(imageName);
			
			imageName = "i_ready0";
			heartImage = loadImage(imageName);
			
			imageName = "i_go0";
			starImage = loadImage(imageName);
			
			imageName = "i_gameover0";
			titleImage = loadImage(imageName);
			
			mouthIcon = loadImage("i_1pw");
			cheerIcon = loadImage("i_2pw");
			idleIcon = loadImage("i_draw");
			hudImage = loadImage("i_dual");
			barImage = loadImage("i_gage");
			
			// The target arrays must already exist with at least 5, 5, 2, 4, 3 and 6 entries.
			for (int i = 0; i < 5; ++i) {
				imageName = new StringBuffer().append("i_life").append(i).append(0).toString();
				petImages[i] = loadImage(imageName);
				
				imageName = new StringBuffer().append("i_Toceff").append(i).toString();
				explosionImages[i] = loadImage(imageName);
			}
			
			petShadow = loadImage("i_lifeb0");
			cursorImages[0] = loadImage("i_crsh0");
			cursorImages[1] = loadImage("i_crsh1");
			
			for (int i = 0; i < 4; ++i) {
				imageName = new StringBuffer().append("i_dec").append(i).toString();
				carImages[i] = loadImage(imageName);
			}
			
			for (int i = 0; i < 3; ++i) {
				imageName = new StringBuffer().append("i_heart").append(i).toString();
				iconImages[i] = loadImage(imageName);
			}
			
			for (int i = 0; i < 6; ++i) {
				imageName = new StringBuffer().append("i_boom").append(i).toString();
				images[i] = loadImage(imageName);
			}
			
			cycles = 1;
		}
		
		return true;
	}

	void freeGameImages() {
		// These images are dropped only when loaded. The release calls below always run.
		if (cycles == 1) {
			imageRoad = null;
			gaugeImage = null;
			panelImage2 = null;
			statusImage = null;
			heartImage = null;
			starImage = null;
			titleImage = null;
			mouthIcon = null;
			cheerIcon = null;
			idleIcon = null;
			hudImage = null;
			barImage = null;
			
			for (int i = 0; i < 5; ++i) {
				petImages[i] = null;
				explosionImages[i] = null;
			}

			petShadow = null;
			
			for (int i = 0; i < 2; ++i) {
				cursorImages[i] = null;
			}
			
			for (int i = 0; i < 4; ++i) {
				carImages[i] = null;
			}

			cycles = 0;

			System.out.println(new StringBuffer().append("============== FreeGameImage : ").append(cycles).toString());
		}

		this.releaseImages2();
		
		this.onPause();
		
		this.freeImages();
		
		this.releaseImages4();
		
		this.unloadRaceBackground();
		
		this.releaseAssets();
		
		this.releaseCarSprites();

		this.releaseDecorImages();
		
		this.unloadResources();
		
		this.releaseImages5();
		
		this.releaseImages6();
		
		this.unloadResources2();

		this.unloadImages();
		
		this.releaseGameImages();
		
		this.unloadImages2();
		
		this.clearCarImages();

		this.unloadFrames();
		
		this.releaseImages3();
	}

	void drawInfoPanel(int info1, int info2, boolean first) {
		int x, y;
		
		if (!first) {
			// This also leaves bonusTimer at 7, which selects the banner tile column at x 70.
			this.bonusTimer = 7;
			
			this.redrawAt(255, 255, 255);
			
			// One extra 10 px tile covers a partial column at the right edge.
			for (this.loopIndex = 0; this.loopIndex < (this.screenWidth / 10 + 1); ++this.loopIndex) {
				this.drawRegion(this.banners[0], this.loopIndex * 10, this.screenHeight - 112, 10, 112, this.bonusTimer * 10, 0);
			}

			this.drawRegion(this.charImages[6], statusTextX - 100, statusTextY - 120 - 12, 62, 32, 0, 0);

			if (menuIndex > 2) {
				x = this.statusTextX - 24;
				y = this.screenHeight - 20;
				
				this.drawRegion(this.panelImage, x + 20 - 9, y, 27, 14, 0, 0);
			}
		}

		x = this.statusTextX - 80;
		y = this.statusTextY - 75 - 15;

		this.setColorRgb(0, 0, 0);
		
		// info2 0 is the single-player title; above 10 and 1 to 10 use the other two title forms.
		if (info2 == 0) {
			imageName = new StringBuffer().append("-").append(stageNames[info1]).append("-").toString();
		} else if (info2 > 10) {
			imageName = new StringBuffer().append("-").append(stageNames[info1]).append("(\u8054\u5408)-").toString();
		} else {
			imageName = new StringBuffer().append("-").append(stageNames[info1]).append("(\u5bf9\u6218)-").toString();
		}
		
		this.drawText(imageName, x + 80, y - 7, 272);

		int left = this.statusTextX - 80 - 16;

		this.drawText("[\u4f7f\u7528\u952e]", left, y + 20 - 5, 256);

		if (info2 == 0) {
			imageName = new StringBuffer().append("").append(controlKeys[info1]).toString();
			this.drawText(imageName, left + 50 + 20, y + 20 - 5, 256);

			if (info1 == 16) {
				this.drawText("\u2190/\u2192/\u2193/\u2191(2/4/6/8)\u70b8\u5f39", left + 7, y + 40 - 5, 256);
			}
		} else {
			drawText("[\u73a9\u5bb61]\u2190(4)", left + 60 + 20, y + 20 - 5, 256);
			drawText("[\u73a9\u5bb62]\u2192(6)", left + 60 + 20, y + 40 - 5, 256);
		}

		this.drawText("[\u6e38\u620f\u65b9\u6cd5]", left, y + 55 + 3, 256);

		if (info2 == 1) {
			if (info1 == 0) {
				imageName = new StringBuffer().append("").append(names[0]).toString();
			} else if (info1 == 12) {
				imageName = new StringBuffer().append("").append(names[1]).toString();
			} else if (info1 == 17) {
				imageName = new StringBuffer().append("").append(names[2]).toString();
			} else if (info1 == 5) {
				imageName = new StringBuffer().append("").append(names[3]).toString();
			}
		} else {
			imageName = new StringBuffer().append("").append(labels2[info1]).toString();
		}

		this.drawWrappedText(imageName, left, y + 55 + 3 + charHeight + 3, 182, charHeight + 2);

		if (info1 == 7) {
			this.drawText("[\u65f6\u95f4]", left, y + 105 + 40, 256);
		} else {
			this.drawText("[\u8fde\u51fb]", left, y + 105 + 40, 256);
		}

		if (info2 != 0 && info2 <= 10) {
			this.drawText("\u65e0", left, y + 105 + 40 + charHeight + 3, 256);
		} else {
			imageName = new StringBuffer().append("").append(levelHints[info1]).toString();
			this.drawWrappedText(imageName, left, y + 105 + 40 + charHeight + 3, 182, charHeight + 3);
		}
	}

	void drawReadyOverlay() {
		drawImageAligned(heartImage, statusTextX, statusTextY, 65552);

		if (playerCount == 1) {
			pointA.copyFrom(opponents[0].players[0].origin);
			drawRegion(this.hudImage, pointA.x - 20, pointA.y - 50, 21, 15, 44, 16);
			
			pointB.copyFrom(opponents[1].players[0].origin);
			drawRegion(this.hudImage, pointB.x, pointB.y - 50, 23, 15, 65, 16);
		}
	}

	void drawGoOverlay() {
		drawImageAligned(starImage, statusTextX, statusTextY, 65552);

		if (playerCount == 1) {
			pointA.copyFrom(opponents[0].players[0].origin);
			
			drawRegion(this.hudImage, pointA.x - 20, pointA.y - 50, 21, 15, 44, 16);
			pointB.copyFrom(opponents[1].players[0].origin);
			
			drawRegion(this.hudImage, pointB.x, pointB.y - 50, 23, 15, 65, 16);
		}
	}

	void drawHud() {
		if (this.phase3 == 3) {
			this.drawImageAligned(bannerImage, 0, this.screenHeight, 4096);
		}

		this.drawImageAligned(imageRoad, 12, 35, 4096);
		
		// The score always shows 8 zero-padded digits ending at x 95.
		this.drawNumber(score2, 95, 36, 8, gaugeImage);
	}

	void drawCombo(int x, int y) {
		if (this.streak == 0) {
			return;
		}
		
		y -= 20;
		
		// flashTimer is 5 only on the first frame of a new combo flash, so the bonus rolls and
		// popup happen once per flash.
		if (this.flashTimer == 5) {
			// A new heal bonus is only rolled after the previous one has finished showing its 20
			// frames.
			if (healAmount[1] == 0 && bonusC[0] == 1 && this.randomRange(0, 100) < bonusC[1]) {
				// bonusC holds enable flag, percent chance and percent of hitScore. Example:
				// hitScore 80 at 25% adds 20 to score2 and to the running total in healAmount[2].
				final int bonus = this.hitScore * bonusC[2] / 100;
				
				if (bonus > 0) {
					healAmount[0] = bonus;
					healAmount[1] = 20;
					
					this.score2 += healAmount[0];
					healAmount[2] += healAmount[0];
				}
			}

			if (boostAmount[1] == 0 && bonusD[0] == 1 && this.randomRange(0, 100) < bonusD[1]) {
				boostAmount[0] = bonusD[2];
				boostAmount[1] = 20;
				
				this.hitCount += boostAmount[0];
				boostAmount[2] += boostAmount[0];
			}
			
			this.hook(50, 50, this.effectId);
			
			// Three popup slots, value 0 meaning free. When all three are busy the new popup is
			// dropped.
			for (int slot = 0; slot < 3; ++slot) {
				if (gearCounts[slot][0] == 0) {
					gearCounts[slot][0] = this.hitScore;
					gearCounts[slot][1] = 10;
					
					break;
				}
			}
		}

		// The count starts 10 px up and sinks 1 px per frame down to the resting y - 5.
		if (this.flashTimer > 0) {
			drawNumber(streak, x - 2, y - 10 + (5 - this.flashTimer), 0, statusImage);
			--this.flashTimer;
		} else {
			drawNumber(streak, x - 2, y - 5, 0, statusImage);
		}
		
		this.drawImageAligned(panelImage2, x, y + 20, 4096);

		// floating score popups
		for (int slot = 0; slot < 3; ++slot) {
			if (gearCounts[slot][0] > 0) {
				if (gearCounts[slot][1] > 3) {
					// The popup rises 3 px per frame over its 10 frames and switches digit images
					// for the last three.
					this.drawNumber(gearCounts[slot][0], x + 20, y - 30 + gearCounts[slot][1] * 3, 0, cardImagesA[3]);
				} else {
					this.drawNumber(gearCounts[slot][0], x + 20, y - 32 + gearCounts[slot][1] * 3, 0, cardImagesA[4]);
				}
				
				--gearCounts[slot][1];
				
				if (gearCounts[slot][1] == 0) {
					gearCounts[slot][0] = 0;
				}
			}
		}

		if (healAmount[1] > 0) {
			drawRegion(this.iconImage, x + 3, y + 20 + healAmount[1] % 3, 12, 12, 24, 0);
			drawNumber(healAmount[0], x + 20, y + 34 + healAmount[1] % 3, 0, cardImagesA[4]);
			--healAmount[1];
		}
		
		if (boostAmount[1] > 0) {
			drawRegion(this.iconImage, x + 43, y + 20 + boostAmount[1] % 3, 12, 12, 36, 0);
			drawRegion(this.panelImage, x + 47, y + 34 + boostAmount[1] % 3, 13, 12, 90, 28);
			drawNumber(boostAmount[0], x + 46, y + 35 + boostAmount[1] % 3, 0, cardImagesA[4]);
			--boostAmount[1];
		}
	}

	// Draws n right-aligned ending at x; a positive digit count pads with leading zeros.
	void drawNumber(int n, int x, int y, int mode, Image image) {
		// The image is a strip of ten equal-width glyphs for 0 to 9, so each digit is cut at digit
		// * numWidth.
		final int numWidth = image.getWidth() / 10;
		final int height = image.getHeight();
		
		int param = 1;
		int maxDigits;

		if (mode > 0) {
			maxDigits = mode;
		} else {
			maxDigits = 10;
		}

		// With a positive mode exactly mode digits are drawn, zero-padded. Otherwise at least one
		// digit is drawn and more only while n still has them, up to 10. Example: n=305 draws 5,
		// 0, 3 leftwards from x; mode 8 gives 00000305.
		for (int bit = 0; bit < maxDigits && (mode > 0 || bit <= 0 || n >= param); ++bit) {
			int digit = (n / param) % 10;

			param *= 10;

			x -= numWidth;

			// drawTarget 0 draws straight to the screen; any other value draws to the back buffer.
			if (this.drawTarget == 0) {
				this.drawImageRegion(screenGraphics, x, y, numWidth, height, image, digit * numWidth, 0);
			} else {
				this.drawImageRegion(bufferGraphics, x, y, numWidth, height, image, digit * numWidth, 0);
			}
		}
	}
	
	void drawPlayerStatus() {
		this.drawRegion(panelImage, this.screenWidth - 50, 5, 13, 12, 90, 28);
		this.drawNumber(this.hitCount, this.screenWidth - 5, 5, 0, this.cardImagesA[6]);
		
		if (this.cardIndex >= 0) {
			// bonusState is only cleared by resetState, so the burst plays once per game.
			if (this.bonusState == 0 && this.checkCondition()) {
				this.bonusState = 1;
				this.lockCount = 10;
			}

			this.drawCard(this.screenWidth - 30, this.screenHeight - 30, difficulty, this.cardIndex);
			
			if (this.bonusState == 1) {
				this.drawRegion(this.labelImages[1], this.screenWidth - 30, this.screenHeight - 35, 22, 22, 32, 0);
				
				if (this.lockCount > 0) {
					this.pointA.x = this.screenWidth - 19;
					this.pointA.y = this.screenHeight - 19;
					
					// Ten particles 36 degrees apart. The radius grows 5 px per frame, 0 to 45,
					// while the ring turns 10 degrees per frame.
					for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
						this.pointB.x = (10 - this.lockCount) * 5 * this.sin(this.lockCount * 10 + this.loopIndex * 36) >> 10;
						this.pointB.y = (10 - this.lockCount) * 5 * this.cos(this.lockCount * 10 + this.loopIndex * 36) >> 10;
						
						// The early frames (lockCount 10 down to 5) alternate columns 2 and 3, and
						// the last frames use columns 0 and 1, so each animFrames row needs
						// four images.
						if (this.lockCount < 5) {
							this.drawImageAligned(
								this.animFrames[this.loopIndex % 5][this.lockCount / 3],
								this.pointA.x + this.pointB.x,
								this.pointA.y + this.pointB.y,
								65552
							);
						} else {
							this.drawImageAligned(
								this.animFrames[this.loopIndex % 5][2 + (10 - this.lockCount) % 2],
								this.pointA.x + this.pointB.x,
								this.pointA.y + this.pointB.y,
								65552
							);
						}
					}

					--this.lockCount;
				}
			}
		}
		
		if (this.phase3 < 3) {
			this.pointA.x = this.screenWidth - 70;
			
			// In phase 1 the buttons slide up 7 px per step until level2 reaches 10. In phase 2
			// they slide back down once level2 passes 20.
			if (this.phase3 == 1 && this.level2 < 10) {
				this.pointA.y = this.screenHeight - 40 + (10 - this.level2) * 7;
			} else if (this.phase3 == 2 && this.level2 > 20) {
				this.pointA.y = this.screenHeight - 40 + (this.level2 - 20) * 7;
			} else {
				this.pointA.y = this.screenHeight - 40;
			}

			if (playerCount == 0) {
				if (mode == 1) {
					drawRegion(this.buttonImage, pointA.x, pointA.y + 2, 33, 32, 0, 0);
				}
			} else {
				if (mode == 0) {
					this.drawRegion(this.buttonImage, this.pointA.x - 2, this.pointA.y + 2, 38, 32, 33, 0);
				} else {
					this.drawRegion(this.buttonImage, this.pointA.x - 2, this.pointA.y + 1, 38, 33, 33, 33);
				}
			}
		}
	}

	void initRing(Context ring, Vector3 center, int n, int radius, int begin, int type) {
		Vector3 newPos = new Vector3();
		newPos.copyFrom(center);
		
		ring.reset();
		ring.headKey.copyFrom(newPos);
		
		ring.stateA = n;
		ring.stateB = radius;
		
		// n must be positive (zero divides by zero). Integer division leaves a gap when n does not
		// divide 360: n=7 steps 51 degrees, so the last point sits 54 degrees from the first.
		int ind = 360 / ring.stateA;

		// type selects the plane the ring lies in
		for (int i = 0; i < n; ++i) {
			switch (type) {
			case 0:
				// The >> 10 divides by 1024, the fixed-point scale the sin and cos results are
				// used at here. Each type sets two offset components; the third keeps whatever
				// reset left, and any other type leaves all of them so.
				ring.keys[i].second = radius * cos(ind * i + begin) >> 10;
				ring.keys[i].third = radius * sin(ind * i + begin) >> 10;
				break;
			case 1:
				ring.keys[i].third = radius * cos(ind * i + begin) >> 10;
				ring.keys[i].first = radius * sin(ind * i + begin) >> 10;
				break;
			case 2:
				ring.keys[i].first = radius * cos(ind * i + begin) >> 10;
				ring.keys[i].second = radius * sin(ind * i + begin) >> 10;
				break;
			default:
				break;
			}
		}
	}

	Table20 buildShape(Context ring, Attributes view, Slots slots) {
		Vector3 newPos = new Vector3();
		Coords pos2d = new Coords();
		Table20 shape = new Table20();
		
		// valuesA and valuesB must hold at least stateA entries. Each point is center plus offset,
		// transformed by slots and then projected through view.
		shape.count = ring.stateA;
		
		for (int i = 0; i < ring.stateA; ++i) {
			newPos.copyFrom(this.addVectors(ring.headKey, ring.keys[i]));
			newPos.copyFrom(this.transformPoint(slots, newPos));
			
			pos2d.copyFrom(this.toScreenPos(view, newPos));
			
			shape.valuesA[i] = pos2d.x;
			shape.valuesB[i] = pos2d.y;
		}
		
		return shape;
	}

	Coords projectToScreen(Vector3 point, Attributes view, Slots slots) {
		Vector3 newPos = new Vector3();
		newPos.copyFrom(this.transformPoint(slots, point));
		
		return this.toScreenPos(view, newPos);
	}

	boolean intersectSegments(Coords a, Coords b, Coords c, Coords d, Coords x) {
		// Cross product of the two directions. Zero means the lines are parallel or collinear, and
		// no point is reported.
		final long dem = (d.y - c.y) * (b.x - a.x) - (d.x - c.x) * (b.y - a.y);

		if (dem == 0) {
			return false;
		}
		
		final long nume_a = (d.x - c.x) * (a.y - c.y) - (d.y - c.y) * (a.x - c.x);
		final long nume_b = (b.x - a.x) * (a.y - c.y) - (b.y - a.y) * (a.x - c.x);
		// ua and ub are positions along AB and CD in whole percent, so the stored point is rounded
		// to 1% of AB. Example: a=(0,0), b=(10,0), c=(5,-5), d=(5,5) gives dem 100, ua 50 and
		// x=(5,0).
		final int ua = (int) ((nume_a * 100) / dem);
		final int ub = (int) ((nume_b * 100) / dem);

		// Only ua is range-checked, so the point always lies on segment AB, while ub is not
		// bounded.
		if (ua < 0 || ua > 100) {
			return false;
		}
		
		// A crossing exactly at a and c at once is rejected.
		if (ua == 0 && ub == 0) {
			return false;
		}

		x.x = a.x + (b.x - a.x) * ua / 100;
		x.y = a.y + (b.y - a.y) * ua / 100;

		return true;
	}

	// Projects p onto the line through a and b, stores the foot in c and returns its distance to p.
	int projectPoint(Coords a, Coords b, Coords p, Coords c) {
		// a and b must differ: l_ab is then zero and the long division throws ArithmeticException.
		final long l_ab = (b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y);
		final long r = ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y));

		// r / l_ab is not clamped, so the foot can fall outside the segment ab, on the extended
		// line.
		c.x = a.x + (int) ((b.x - a.x) * r / l_ab);
		c.y = a.y + (int) ((b.y - a.y) * r / l_ab);

		return this.approxDistance(c.x - p.x, c.y - p.y);
	}
	
	void setBounds(Attributes view, int r, int luck, int offset_x, int offset_y) {
		view.attack = this.statusTextX;
		view.defense = this.statusTextY;
		view.hpMax = this.screenWidth;
		view.mpMax = this.screenHeight;
		
		int size;

		// On screens shorter than 250 px the offsets shrink to 75%: offset_x 40 becomes 30.
		if (this.screenHeight < 250) {
			size = 75;
		} else {
			size = 100;
		}

		view.magicAttack = offset_x * size / 100;
		view.magicDefense = offset_y * size / 100;
		view.luck = luck;
		view.critRate = r;
	}
	
	void resetState() {
		this.spawnTimer2 = 0;
		
		this.level2 = 0;
		this.level = 0;
		this.maxLevel2 = 20;
		this.levelTimer = 0;
		
		this.hitCount = 0;
		this.score2 = 0;
		this.lives = 0;
		this.streak = 0;
		this.bestStreak = 0;
		
		this.cameraHeight2 = -1;
		this.spawnTimer = 0;
		this.spawnRate = 0;
		
		this.explosionX = -1;
		this.dropX = 0;
		this.dropY = 0;
		this.explosionFrame = 0;
		this.flashTimer = 0;
		
		this.bonusCount2 = 0;
		this.explosionTimer = 0;
		this.explosionCount = 0;
		this.phase2 = 0;
		
		this.gearTimer = 0;
		this.cooldown2 = 0;
		
		this.angle2 = 0;
		this.aimAngle = 1;
		this.aimTimer = 0;
		
		// Only the first five rows of boardCells are cleared.
		for (int i = 0; i < 5; ++i) {
			fillInts(boardCells[i], 0, boardCells[i].length);
		}
		
		fillInts(hitFlags2, 0, hitFlags2.length);
		fillInts(gemCounts, 0, gemCounts.length);
		fillInts(healAmount, 0, healAmount.length);
		fillInts(boostAmount, 0, boostAmount.length);
		
		this.cardCount = 0;
		
		fillInts(hitCounts, 0, hitCounts.length);
		
		this.bonusState = 0;
		
		for (int i = 0; i < 3; ++i) {
			fillInts(this.flags[i], 0, this.flags[i].length);
		}

		for (int index = 0; index < 3; ++index) {
			// Bit index of this game type's saved byte marks entry index: -1 when the bit is set,
			// otherwise 0.
			if ((this.playerData.byteValues[this.difficulty] & (1 << index)) == 0) {
				this.completed[index] = 0;
			} else {
				this.completed[index] = -1;
			}
		}

		// The multiplier is 2 only for playerCount 0 with mode 1.
		if (this.playerCount == 0) {
			if (this.mode == 1) {
				this.multiplier = 2;
			} else {
				this.multiplier = 1;
			}
		} else {
			this.multiplier = 1;
		}
		
		fillInts(this.lockFlags, 0, this.lockFlags.length);
	}

    /**
     * Frees the ten car sprites and clears loadedFlags[6] so they load again next time.
     */
    void releaseCarSprites() {
        if (loadedFlags[6] == 1) {
            int i = 0;
            while (i < 10) {
                carSprites[i] = null;
                i++;
            }
            loadedFlags[6] = 0;
        }
    }

    /**
     * Level rises after 150 + 15*level frames (180 at level 2), up to maxLevel2. The player moves
     * before collisions so the test uses this frame's positions.
     */
    void updateGame2() {
        if (level < maxLevel2) {
            if (levelTimer < 150 + level * 15) {
                levelTimer++;
            } else {
                level++;
                levelTimer = 0;
            }
        }
        updatePlayer2();
        updateCollisions();
        updateDecor();
    }

    /**
     * countC is the heading in hundredths of a degree, kept in 0..35999, and countA is the turn
     * per frame. The cos/sin results are shifted right by 10, which treats them as scaled by 1024.
     */
    void updatePlayer2() {
        int heading;
        if (players[0].flagA == 0) {
            if (scrollSpeed < 60) {
                scrollSpeed += 3;
            } else if (scrollSpeed < 70) {
                scrollSpeed += 2;
            } else if (scrollSpeed < 70 + level * 4) {
                scrollSpeed++;
            }
            // Turn acceleration grows with speed and stat 1. With scrollSpeed 60 and costs[1] 20:
            // (50 + 90) * 120 / 100 = 168. The turn-rate cap with level 0 and costs[3] 0 is 300,
            // which is 3 degrees per frame.
            players[0].trackC.first = (50 + scrollSpeed * 3 / 2) * (100 + opponents[0].costs[1]) / 100;
            players[0].trackC.second = (300 + level * 5) * (100 + opponents[0].costs[3]) / 100;
            players[0].countA = players[0].countA + players[0].flagB * players[0].trackC.first;
            if (players[0].countA < -players[0].trackC.second) {
                players[0].countA = -players[0].trackC.second;
            } else if (players[0].countA > players[0].trackC.second) {
                players[0].countA = players[0].trackC.second;
            }
            players[0].countC = players[0].countC + players[0].countA;
            if (players[0].countC < 0) {
                players[0].countC = players[0].countC + 36000;
            } else if (players[0].countC >= 36000) {
                players[0].countC = players[0].countC - 36000;
            }
            heading = players[0].countC / 100;
            players[0].trackA.first = players[0].countD * cos(heading) >> 10;
            players[0].trackA.second = players[0].countD * sin(heading) >> 10;
            players[0].trackA.third = speed - 1000;
        } else {
            scrollSpeed -= 20;
            if (scrollSpeed < 0) {
                scrollSpeed = 0;
            }
            players[0].trackA.third = players[0].trackA.third + scrollSpeed;
            if (players[0].countK < 5) {
                players[0].countK++;
            } else {
                phase3 = 4;
            }
        }
        // Walks from the tail down so each trail point takes its predecessor's last-frame value
        // before that value is overwritten. cannons[5] therefore lags the head by five frames.
        int i = 5;
        while (i > 0) {
            if (cannons[i - 1].layer == 1) {
                cannons[i].velocity.copyFrom(cannons[i - 1].velocity);
                cannons[i].frame = cannons[i - 1].frame;
                cannons[i].velocity.third = cannons[i].velocity.third + scrollSpeed;
            }
            i--;
        }
        cannons[0].velocity.copyFrom(players[0].trackA);
        cannons[0].frame = players[0].countC / 100;
        cannons[0].layer = 1;
    }

    /**
     * Cell codes in colors[]: 0 is wall and crashes the player, 1 is open, 10 is the special
     * pickup, 20 to 24 are coloured pickups whose last digit indexes colorTable, 25 is a hazard,
     * and 100 to 102 are the short break animation that drawEnemy returns to 1. The player's head
     * is tested for walls, but pickups are tested against the trail tail cannons[5].
     */
    void updateCollisions() {
        if (flashTimer > 0) {
            flashTimer--;
        }
        int i = 0;
        while (i < 10) {
            enemyGroups[i].blend = enemyGroups[i].blend + scrollSpeed;
            if (enemyGroups[i].blend > speed - 200) {
                spawnEnemy2(i);
            }
            // The window equals this frame's ring movement, so each ring is tested about once as
            // it passes the player.
            if (abs(enemyGroups[i].blend - players[0].trackA.third) <= scrollSpeed) {
                int diff = (players[0].countC / 100 - enemyGroups[i].tint) % 360;
                if (diff < 0) {
                    diff = diff + 360;
                } else if (diff > 360) {
                    diff = diff - 360;
                }
                // The ring is split into 12 segments of 30 degrees each
                int seg = diff / 30;
                if (seg >= 12) {
                    seg -= 12;
                }
                if (enemyGroups[i].colors[seg] == 0) {
                    players[0].flagA = 1;
                    players[0].countK = 0;
                }
            }
            // Any non-wall cell under 100 scores comboBonus once, so open cells (1) score too.
            // Pickups must also lie within 10 degrees of the segment centre, because diff % 30 -
            // 15 is the offset from the centre drawEnemy draws at (tint + seg*30 + 15).
            if (abs(enemyGroups[i].blend - cannons[5].velocity.third) <= scrollSpeed) {
                int diff = cannons[5].frame - enemyGroups[i].tint;
                if (diff < 0) {
                    diff = diff + 360;
                } else if (diff > 360) {
                    diff = diff - 360;
                }
                int seg = diff / 30;
                if (seg >= 12) {
                    seg -= 12;
                }
                if ((enemyGroups[i].colors[seg] != 0) && (enemyGroups[i].colors[seg] < 100)) {
                    if (enemyGroups[i].colors[seg] == 25) {
                        if ((enemyGroups[i].colors[seg] >= 10) && (abs(diff % 30 - 15) < 7)) {
                            // A hazard taken within 7 degrees of its centre ends the run by the
                            // same phase3 = 4 as a crash; the early return skips the remaining
                            // rings for this frame.
                            phase3 = 4;
                            return;
                        }
                        if (flags[0][0] == 0) {
                            flags[0][0] = 1;
                        }
                    } else {
                        score2 = score2 + comboBonus[difficulty] * multiplier;
                        if ((enemyGroups[i].colors[seg] >= 10) && (abs(diff % 30 - 15) < 10)) {
                            // A new colour resets the streak and becomes the current one, so only
                            // a repeat of the held colour, or the colour-free 10, grows the
                            // streak.
                            if ((cameraHeight2 != enemyGroups[i].colors[seg])
                                    && (enemyGroups[i].colors[seg] != 10)) {
                                streak = 0;
                                cameraHeight2 = enemyGroups[i].colors[seg];
                            } else {
                                streak++;
                                flashTimer = 5;
                                if (bestStreak < streak) {
                                    bestStreak = streak;
                                }
                                // The combo bonus stops growing at comboLimit. With
                                // bonusMultipliers 5, comboLimit 4 and multiplier 2, streak 3
                                // gives 30 and any streak from 4 on gives 40.
                                if (streak < comboLimit[difficulty]) {
                                    hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                                } else {
                                    hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                                }
                                score2 += hitScore;
                            }
                            if (enemyGroups[i].colors[seg] == 10) {
                                hitCount++;
                                hook(50, 50, effectId);
                                explosionX = 0;
                                explosionFrame = 0;
                                enemyGroups[i].colors[seg] = 1;
                            } else {
                                hitCounts[enemyGroups[i].colors[seg] % 10]++;
                                enemyGroups[i].colors[seg] = 100;
                            }
                        }
                    }
                }
            }
            i++;
        }
    }

    void updateDecor() {
        int i = 0;
        while (i < 3) {
            effectEmitters[i].reset();
            i++;
        }
        angle3 += 10;
        if (angle3 >= 360) {
            angle3 -= 360;
        }
        // Emitter 0 is an 8-point star, because every second point is pulled halfway in. drawEnemy
        // draws hazards with it.
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 80, angle3, 2);
        int k = 0;
        while (k < effectEmitters[0].stateA) {
            effectEmitters[0].keys[k].first = effectEmitters[0].keys[k].first / 2;
            effectEmitters[0].keys[k].second = effectEmitters[0].keys[k].second / 2;
            k += 2;
        }
        // Emitter 1 spins about Y and marks the 10 cells. Emitter 2 spins in plane and marks the
        // coloured pickups.
        initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 100, 45, 2);
        int j = 0;
        while (j < effectEmitters[1].stateA) {
            effectEmitters[1].keys[j].copyFrom(rotateY(effectEmitters[1].keys[j], angle3));
            j++;
        }
        initRing(effectEmitters[2], effectEmitters[0].headKey, 4, 100, angle3, 2);
    }

    void drawFrame2() {
        if (phase3 == 4) {
            // After the run ends the camera pulls back 50 per frame, up to speed + 500.
            if (viewport2.slotA.third < speed + 500) {
                viewport2.slotA.third += 50;
            }
        } else if (scrollSpeed < 100) {
            // Camera distance follows speed and meets at speed 100. Speed 0 gives the field speed -
            // 100, speed 100 gives +300 on either branch, and speed 150 gives +350.
            setForVec(viewport2, players[0].trackA.first * 2, players[0].trackA.second, speed + 300 - (100 - scrollSpeed) * 4);
        } else {
            setForVec(viewport2, players[0].trackA.first * 2, players[0].trackA.second, speed + 200 + scrollSpeed);
        }
        setIfVec(viewport2, players[0].trackA.first, players[0].trackA.second / 2, players[0].trackA.third - 500);
        cloudPos.first = 0;
        cloudPos.second = 1000;
        cloudPos.third = 0;
        if (phase3 == 1) {
            cloudPos.copyFrom(rotateZ(cloudPos, (30 - level2) * 10));
            int tilt = 30 - level2;
            viewport2.slotA.first = viewport2.slotA.first - (1000 * sin(tilt * 6) >> 10);
            viewport2.slotA.second = viewport2.slotA.second + (1000 * cos(90 - tilt * 6) >> 10);
            viewport2.slotA.third = viewport2.slotA.third - (1000 * cos(90 - tilt * 6) >> 10);
        }
        updateTransform(viewport2, cloudPos);
        drawCar();
        drawWorld();
        // Below level 3 the held colour digit is shown as a hint, bobbing 0, 2 or 4 pixels.
        if ((level < 3) && cameraHeight2 >= 0) {
            int bob = frameCounter % 3 * 2;
            drawImageAligned(petImages[cameraHeight2 % 10], 55, screenHeight - 30 + bob, 272);
            drawImageAligned(digitImages[0], 55, screenHeight - 50 + bob, 272);
        }
        drawPlayerStatus();
        drawHud();
        drawCombo(screenWidth - 70, 40);
    }

    void drawWorld() {
        Vector3 vecA = new Vector3();
        Vector3 vecB = new Vector3();
        for (int i = 0; i < 10; i++) {
            if (enemyGroups[i].blend > speed - 9000) {
                drawEnemy(i);
            }
        }

        // Transform cannon anchor points
        for (int j = 0; j < 6; j++) {
            if (cannons[j].layer == 1) {
                cannons[j].body.copyFrom(projectToScreen(cannons[j].velocity, attributes, viewport2));
            }
        }

        // Draw cannon connections
        if (cameraHeight2 == -1) {
            setColorRgb(0, 0, 0);
        } else {
            int colorIdx = cameraHeight2 % 10;
            setColorRgb(colorTable[colorIdx][0], colorTable[colorIdx][1], colorTable[colorIdx][2]);
        }
        int k = 0;
        while (k < 5) {
            if ((cannons[k].layer > 0) && (cannons[k + 1].layer > 0)) {
                drawLine(cannons[k].body.x, cannons[k].body.y,
                         cannons[k + 1].body.x, cannons[k + 1].body.y);
            }
            k++;
        }

        vecA.first = players[0].trackA.first / 2;
        vecA.second = players[0].trackA.second / 2;
        vecA.third = players[0].trackA.third;
        pointA.copyFrom(projectToScreen(vecA, attributes, viewport2));

        // Five offset copies draw the tether about 3 pixels thick.
        drawLine(pointA.x, pointA.y, cannons[0].body.x, cannons[0].body.y);
        drawLine(pointA.x + 1, pointA.y, cannons[0].body.x + 1, cannons[0].body.y);
        drawLine(pointA.x - 1, pointA.y, cannons[0].body.x - 1, cannons[0].body.y);
        drawLine(pointA.x, pointA.y + 1, cannons[0].body.x, cannons[0].body.y + 1);
        drawLine(pointA.x, pointA.y - 1, cannons[0].body.x, cannons[0].body.y - 1);

        opponents[0].board.copyFrom(cannons[5].velocity);
        vecA.first = 0;
        vecA.second = 0;
        vecA.third = -1000;
        vecB.first = players[0].trackA.first;
        vecB.second = players[0].trackA.second;
        vecB.third = 0;
        opponents[0].map.copyFrom(buildMatrix(50, vecA, vecB));
        advanceAnimation(opponents[0]);
        renderCharacter(opponents[0], viewport2, attributes);

        // Explosion effect
        if (explosionX >= 0) {
            dropX = opponents[explosionX].players[0].origin.x;
            dropY = opponents[explosionX].players[0].origin.y;
            drawImageAligned(explosionImages[explosionFrame], dropX, dropY, 65552);
            explosionFrame++;
            if (explosionFrame == 4) {
                explosionFrame = 0;
                explosionX = -1;
            }
        }
    }

    void drawCar() {
        Vector3 tmp1 = new Vector3();

        // phase2: 0 paints the sky once, 1 redraws each frame, 3 means the static background is
        // cached and only copied between the two graphics.
        if (phase2 == 3) {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        } else {
            if (phase2 == 0) {
                setColor(explosionY);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                phase2 = 1;
            } else {
                drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
            }

            if (menuFlag == 0) {
                drawImageAligned(carSprites[0], statusTextX, statusTextY, 65552);
                drawImageAligned(carSprites[1], 0, 0, 65552);
                drawImageAligned(carSprites[2], screenWidth, 0, 65552);
                drawImageAligned(carSprites[3], 0, screenHeight, 65552);
                drawImageAligned(carSprites[4], screenWidth, screenHeight, 65552);
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                phase2 = 3;
            } else {
                tmp1.first = 0;
                tmp1.second = 0;
                tmp1.third = speed - 10000;
                pointA.copyFrom(projectToScreen(tmp1, attributes, viewport2));
                drawImageAligned(carSprites[0], pointA.x, pointA.y, 65552);

                if (phase3 != 1) {
                    tmp1.first = 0;
                    tmp1.second = 0;
                    tmp1.third = speed - 2000;
                    drawImageAligned(carSprites[1], pointA.x - 200, pointA.y - 210, 256);
                    drawImageAligned(carSprites[2], pointA.x + 200, pointA.y - 210, 257);
                    drawImageAligned(carSprites[3], pointA.x - 200, pointA.y + 210, 4096);
                    drawImageAligned(carSprites[4], pointA.x + 200, pointA.y + 210, 4097);
                }

                // The sparkle starts 220 from centre and moves 20 per axis each frame. From
                // (0,-220) with velocity (-20,20), x passes -250 after 13 frames and a new start
                // is picked.
                if ((abs(cursorPoint.x) <= 250) && (abs(cursorPoint.y) <= 250)) {
                    cursorPoint.x += enemyVelocity.x;
                    cursorPoint.y += enemyVelocity.y;
                } else {
                    switch (randomRange(0, 4)) {
                        case 0:
                            cursorPoint.x = 0;
                            cursorPoint.y = -220;
                            enemyVelocity.x = -20;
                            enemyVelocity.y = 20;
                            break;
                        case 1:
                            cursorPoint.x = 0;
                            cursorPoint.y = 220;
                            enemyVelocity.x = 20;
                            enemyVelocity.y = -20;
                            break;
                        case 2:
                            cursorPoint.x = -220;
                            cursorPoint.y = 0;
                            enemyVelocity.x = 20;
                            enemyVelocity.y = 20;
                            break;
                        case 3:
                            cursorPoint.x = 220;
                            cursorPoint.y = 0;
                            enemyVelocity.x = -20;
                            enemyVelocity.y = -20;
                            break;
                        default:
                            break;
                    }
                }

                shadowPos.x = pointA.x + cursorPoint.x;
                shadowPos.y = pointA.y + cursorPoint.y;
                drawImageAligned(carSprites[5], shadowPos.x - 6, shadowPos.y - 13, 256);

                // The two sprite pairs alternate every two frames.
                if (frameCounter % 4 < 2) {
                    drawImageAligned(carSprites[6], shadowPos.x + 6, shadowPos.y - 47, 256);
                    drawImageAligned(carSprites[8], shadowPos.x - 28, shadowPos.y - 41, 256);
                } else {
                    drawImageAligned(carSprites[7], shadowPos.x + 7, shadowPos.y - 11, 256);
                    drawImageAligned(carSprites[9], shadowPos.x - 28, shadowPos.y - 6, 256);
                }
            }
        }
    }

    /**
     * Rebuilds ring index as the next one in the chain, placed 2200 behind the previous ring (the
     * index before it, with 0 wrapping to 9) plus a random multiple of 100. loadedCount is the
     * centre of the open path and drifts one segment per ring, wrapped to 0..11.
     */
    void spawnEnemy2(int index) {
        int[] spawn = new int[3];
        reseedRandom();

        int prev = index - 1;
        if (prev < 0) {
            prev += 10;
        }

        int s = 0;
        while (s < 12) {
            enemyGroups[index].colors[s] = 0;
            s++;
        }

        // Only r % 3 == 1 steps down, so the path drifts upward about twice as often as downward.
        if (randomRange(0, 100) % 3 == 1) {
            loadedCount--;
        } else {
            loadedCount++;
        }
        if (loadedCount < 0) {
            loadedCount += 12;
        } else if (loadedCount >= 12) {
            loadedCount -= 12;
        }

        spawn[1] = 1;
        // Below level 3, cooldown2 is set back to 1 and always counts down in the else branch, so
        // the centre-only ring never appears there.
        if (level < 3) {
            cooldown2 = 1;
        }
        if (cooldown2 == 0) {
            spawn[0] = 0;
            spawn[2] = 0;
            cooldown2 = 10 - level / 3 + randomRange(0, 5);
        } else {
            cooldown2--;
            int r = randomRange(0, 100);
            // Both side slots open while r < 70 - 2*level, one side while r < 90 - 2*level,
            // otherwise only the centre. Higher levels narrow the path.
            if (r < 70 - level * 2) {
                spawn[0] = 1;
                spawn[2] = 1;
            } else if (r < 90 - level * 2) {
                if (r % 2 == 0) {
                    spawn[0] = 1;
                    spawn[2] = 0;
                } else {
                    spawn[0] = 0;
                    spawn[2] = 1;
                }
            }
        }

        int lastKind = -1;
        int dir = 0;
        while (dir < 3) {
            if (spawn[dir] != 0) {
                int slotPos = loadedCount - 1 + dir;
                if (slotPos < 0) {
                    slotPos += 12;
                } else if (slotPos >= 12) {
                    slotPos -= 12;
                }

                enemyGroups[index].colors[slotPos] = 1;
                // The centre slot always stays open and never holds an item.
                if (dir == 1) {
                    dir++;
                    continue;
                }

                if (spawnTimer == 0) {
                    enemyGroups[index].colors[slotPos] = 10;
                    spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
                    dir++;
                    continue;
                }

                int kind;
                // The first item on a ring favours the held colour, so a streak can go on; later
                // picks draw from more colours as level rises.
                if ((lastKind == -1) && (randomRange(0, 100) < 70 - level)) {
                    kind = cameraHeight2 == -1 ? randomRange(0, 2) : cameraHeight2;
                } else if (level < 4) {
                    kind = randomRange(0, 2);
                } else if (level < 9) {
                    kind = randomRange(0, 3);
                } else if (level < 14) {
                    kind = randomRange(0, 4);
                } else {
                    kind = randomRange(0, 5);
                }

                lastKind = kind;
                int chance = randomRange(0, 100);
                // Higher levels raise both the pickup chance (50 + level) and the hazard chance
                // (above 90 - level). Rolls in between leave the slot open at 1.
                if (chance < 50 + level) {
                    enemyGroups[index].colors[slotPos] = kind % 10 + 20;
                } else if (chance > 90 - level) {
                    enemyGroups[index].colors[slotPos] = 25;
                }
            }
            dir++;
        }

        enemyGroups[index].tint = enemyGroups[prev].tint;
        // From level 4 the ring twists up to about 30 degrees against the previous one, then wraps
        // to 0..359.
        if (level > 3) {
            enemyGroups[index].tint += randomRange(0, 60) - 30;
        }

        if (enemyGroups[index].tint < 0) {
            enemyGroups[index].tint += 360;
        } else if (enemyGroups[index].tint >= 360) {
            enemyGroups[index].tint -= 360;
        }

        enemyGroups[index].shade = 12;
        enemyGroups[index].blend = enemyGroups[prev].blend - 2200 + randomRange(0, 4 - level / 10) * 100;
    }

    void drawEnemy(int index) {
        int[] xs = new int[4];
        int[] ys = new int[4];
        Context ringA = new Context();
        Context ringB = new Context();
        Context ringC = new Context();
        Table20 tableA = new Table20();
        Table20 tableB = new Table20();
        Table20 tableC = new Table20();

        ringA.headKey.first = 0;
        ringA.headKey.second = 0;
        ringA.headKey.third = enemyGroups[index].blend;
        // Two 12-point rings at radius 800 and 750 give the outer and inner edges of the wall
        // quads.
        initRing(ringA, ringA.headKey, enemyGroups[index].shade, 800, enemyGroups[index].tint, 2);

        ringB.headKey.first = 0;
        ringB.headKey.second = 0;
        ringB.headKey.third = enemyGroups[index].blend;
        initRing(ringB, ringB.headKey, enemyGroups[index].shade, 750, enemyGroups[index].tint, 2);

        tableA.copyFrom(buildShape(ringA, attributes, viewport2));
        tableB.copyFrom(buildShape(ringB, attributes, viewport2));

        for (int seg = 0; seg < enemyGroups[index].shade; seg++) {
            if (enemyGroups[index].colors[seg] >= 10) {
                int ang = enemyGroups[index].tint + seg * 30 + 15;

                if (enemyGroups[index].colors[seg] == 10) {
                    ringC.headKey.first = 800 * cos(ang) >> 10;
                    ringC.headKey.second = 800 * sin(ang) >> 10;
                    ringC.headKey.third = enemyGroups[index].blend;
                    buildPentagon(effectEmitters[1], ringC.headKey, packRgb(0, 0, 0));
                } else if (enemyGroups[index].colors[seg] >= 100) {
                    // Destruction animation
                    ringC.headKey.first = 800 * cos(ang) >> 10;
                    ringC.headKey.second = 800 * sin(ang) >> 10;
                    ringC.headKey.third = enemyGroups[index].blend;
                    // The break animation grows the spark radius to 100, 130 and 160, then the
                    // cell becomes open (1).
                    initRing(ringC, ringC.headKey, 4, 100 + (enemyGroups[index].colors[seg] - 100) * 30, angle3, 2);
                    tableC.copyFrom(buildShape(ringC, attributes, viewport2));
                    setColorRgb(64, 32, 64);
                    drawPolygon(tableC.valuesA, tableC.valuesB, tableC.count);
                    enemyGroups[index].colors[seg]++;
                    if (enemyGroups[index].colors[seg] > 102) {
                        enemyGroups[index].colors[seg] = 1;
                    }
                } else {
                    if (enemyGroups[index].colors[seg] == 25) {
                        ringC.copyFrom(effectEmitters[0]);
                    } else if (enemyGroups[index].colors[seg] >= 20) {
                        ringC.copyFrom(effectEmitters[2]);
                    }
                    ringC.headKey.first = 800 * cos(ang) >> 10;
                    ringC.headKey.second = 800 * sin(ang) >> 10;
                    ringC.headKey.third = enemyGroups[index].blend;
                    tableC.copyFrom(buildShape(ringC, attributes, viewport2));
                    int colorIdx = enemyGroups[index].colors[seg] % 10;
                    setColorRgb(colorTable[colorIdx][0], colorTable[colorIdx][1], colorTable[colorIdx][2]);
                    fillPolygon(tableC.valuesA, tableC.valuesB, tableC.count);
                    setColorRgb(64, 32, 64);
                    drawPolygon(tableC.valuesA, tableC.valuesB, tableC.count);
                }
            } else if (enemyGroups[index].colors[seg] == 0) {
                // The last segment's quad closes back onto point 0.
                int next = seg + 1;
                if (next == enemyGroups[index].shade) {
                    next = 0;
                }
                xs[0] = tableA.valuesA[seg];
                ys[0] = tableA.valuesB[seg];
                xs[1] = tableA.valuesA[next];
                ys[1] = tableA.valuesB[next];
                xs[2] = tableB.valuesA[next];
                ys[2] = tableB.valuesB[next];
                xs[3] = tableB.valuesA[seg];
                ys[3] = tableB.valuesB[seg];

                // Segments fade in with distance from the camera
                setColorRgb(0, 255 - (speed - enemyGroups[index].blend) * 255 / 9000, 0);
                fillPolygon(xs, ys, 4);
            }
        }
    }

    void dispatchDefault(int value) {
        switch (value) {
            default:
                return;
        }
    }

    void initLevel7() {
        setBounds(attributes, 1, 1, 100, 100);
        resetState();
        if (playerCount == 0) {
            spawnRate = opponents[0].costs[0];
        } else {
            spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
        }

        baseSpawnDelay = 3;
        // Higher spawnRate narrows the random spawn delay. A stat of 40 gives a range of 20 * 60 /
        // 100 = 12.
        spawnRange = 20 * (100 - spawnRate) / 100;
        spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);

        // In mode 1 with no other players the run starts at level 5.
        if ((playerCount == 0) && (mode == 1)) {
            level = 5;
        }

        barLimits[0] = 1600;
        barLimits[1] = 1200;
        barLimits[2] = 1200;
        barLimits[3] = 800;
        barLimits[4] = 800;
        barLimits[5] = 400;
        barOffsets[0] = 0;
        barOffsets[1] = 0;
        barOffsets[2] = 0;
        barOffsets[3] = 0;
        barOffsets[4] = 0;
        barOffsets[5] = 0;
        barSpeeds[0] = -3;
        barSpeeds[1] = -3;
        barSpeeds[2] = 2;
        barSpeeds[3] = 2;
        barSpeeds[4] = -1;
        barSpeeds[5] = -1;

        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            enemies5[loopIndex].reset();
        }

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            players[loopIndex].reset();
        }

        // The player starts on radius 1400 at heading 0 with an initial turn of 50 per frame.
        players[0].flagA = 0;
        players[0].countD = 1400;
        players[0].countA = 50;
        players[0].countC = 0;
        players[0].trackA.first = (players[0].countD * sin(players[0].countC) >> 10);
        players[0].trackA.second = 0;
        players[0].trackA.third = (players[0].countD * cos(players[0].countC) >> 10);
        // With gotoCount 10 and bonusPercent 20: (30000 + 1000) * 120 / 100 = 37200.
        bonus2 = (30000 + playerData.gotoCount * 100) * (100 + bonusPercent) / 100;

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            effectEmitters[loopIndex].reset();
        }

        angle3 = 0;
    }

    boolean loadLevel7() {
        explosionY = packRgb(111, 107, 255);
        setColor(explosionY);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
        explosionTimer = 0;
        anchors[0].x = statusTextX;
        anchors[0].y = statusTextY;
        if (loadedFlags[7] == 0) {
            for (int i = 0; i < 11; i++) {
                // Loads i_A0 through i_A10.
                imageName = new StringBuffer().append("i_A").append(i).toString();
                decorImages[i] = loadImage(imageName);
            }
            loadedFlags[0] = 1;
        }

        return true;
    }

    /**
     * Clears loadedFlags[0], the flag loadLevel7 sets once these images are loaded.
     */
    void releaseDecorImages() {
        if (loadedFlags[0] == 1) {
            for (int i = 0; i < 11; i++) {
                decorImages[i] = null;
            }
            loadedFlags[0] = 0;
        }
    }

    void doIntro() {
        updateEnemies(0);
        spinIndicators();
        // The intro ends once bonus2 is no longer positive. It falls by 5 per frame.
        if (bonus2 > 0) {
            bonus2 -= 5;
        } else {
            phase3 = 4;
        }
    }

    /**
     * Unit states in left: 0 is a free slot, 1 is moving, and 2 or 3 is fading. right counts fade
     * frames, and the slot is freed after it passes 5. margin is the radius and padding is the
     * angle, both starting from the player's countD and countC.
     */
    void updateEnemies(int flag) {
        if (spawnTimer2 <= 0) {
            spawnTimer2 = randomRange(40, 60);
            for (int slot = 0; slot < 10; slot++) {
                if (enemies5[slot].left == 0) {
                    // Each random-typed spawn is followed by a run of top-10 spawns, and cooldown2
                    // counts that run down.
                    if (cooldown2 <= 0) {
                        enemies5[slot].top = randomRange(0, 5);
                        cooldown2 = 3 + randomRange(0, 7);
                    } else {
                        enemies5[slot].top = 10;
                        --cooldown2;
                    }
                    enemies5[slot].margin = players[0].countD;
                    enemies5[slot].padding = players[0].countC;
                    enemies5[slot].scale = 10 + randomRange(0, 5);
                    enemies5[slot].left = 1;
                    // At most one slot is filled each time the timer expires.
                    break;
                }
            }
        } else {
            spawnTimer2--;
        }
        for (int slot = 0; slot < 10; slot++) {
            if (enemies5[slot].left == 1) {
                int dist = abs(enemies5[slot].margin);
                // These checks only form bands if barLimits decreases from index 0 to 5. Within
                // barLimits[5] the angle stays fixed. Outside it, the unit turns with ring 4, 2 or
                // 0, whichever band contains it.
                if (dist >= barLimits[5]) {
                    if (dist < barLimits[4]) {
                        enemies5[slot].padding += barSpeeds[4];
                    } else if (dist < barLimits[2]) {
                        enemies5[slot].padding += barSpeeds[2];
                    } else if (dist < barLimits[0]) {
                        enemies5[slot].padding += barSpeeds[0];
                    }
                }
                // The radius keeps falling below zero, so a unit passes through the centre and
                // leaves on the opposite side. Once the magnitude exceeds barLimits[0] it switches
                // to state 3.
                enemies5[slot].margin -= enemies5[slot].scale;
                // sin/cos return values scaled by 1024
                enemies5[slot].bottom.first = enemies5[slot].margin
                    * sin(enemies5[slot].padding) >> 10;
                enemies5[slot].bottom.second = 0;
                enemies5[slot].bottom.third = enemies5[slot].margin
                    * cos(enemies5[slot].padding) >> 10;
                if (abs(enemies5[slot].margin) > barLimits[0]) {
                    enemies5[slot].left = 3;
                    enemies5[slot].right = 0;
                }
            } else if (enemies5[slot].left >= 2) {
                if (enemies5[slot].right < 5) {
                    ++enemies5[slot].right;
                } else {
                    enemies5[slot].left = 0;
                    enemies5[slot].right = 0;
                }
            }
        }
        for (int slot = 0; slot < 10; slot++) {
            for (int other = slot + 1; other < 10; other++) {
                if (enemies5[slot].left == 1 && enemies5[other].left == 1) {
                    // Members are tested in pairs only while both are in state 1. Moving either
                    // out of state 1 keeps it from scoring a second time in the same pass.
                    if (approxDistance(
                        enemies5[slot].bottom.first - enemies5[other].bottom.first,
                        enemies5[slot].bottom.third - enemies5[other].bottom.third) < 150) {
                        enemies5[slot].right = 0;
                        enemies5[other].right = 0;
                        int score = 0;
                        score += comboBonus[difficulty] * multiplier;
                        score2 += score;
                        // Every close pair scores comboBonus times multiplier first. Two units with
                        // top below 10 just fade together and leave the streak alone. Two with top
                        // 10 extend the streak, and the second one is freed at once. A mixed pair
                        // resets the streak.
                        if (enemies5[slot].top < 10 && enemies5[other].top < 10) {
                            enemies5[slot].left = 3;
                            enemies5[other].left = 3;
                        } else {
                            if (enemies5[slot].top == 10 && enemies5[other].top == 10) {
                                enemies5[slot].left = 2;
                                enemies5[other].left = 0;
                                hitCount++;
                                streak++;
                                if (streak > bestStreak) {
                                    bestStreak = streak;
                                }
                                flashTimer = 5;
                                if (streak < comboLimit[difficulty]) {
                                    // Example: streak 3, bonusMultipliers 10 and multiplier 2 give
                                    // 60. From comboLimit onward the value is held at bonus times
                                    // limit times multiplier.
                                    hitScore = streak * bonusMultipliers[difficulty]
                                        * multiplier;
                                } else {
                                    hitScore = bonusMultipliers[difficulty]
                                        * comboLimit[difficulty]
                                        * multiplier;
                                }
                                score2 += hitScore;
                            } else {
                                enemies5[slot].left = 3;
                                enemies5[other].left = 3;
                                streak = 0;
                            }
                            // The effect fires for every close pair except two with top below 10,
                            // and only when flag is 0.
                            if (flag == 0) {
                                hook(50, 50, effectId);
                            }
                        }
                    }
                }
            }
        }
        players[0].countC++;
        // The player orbits at radius countD, and its angle advances by one step per frame.
        players[0].trackA.first = players[0].countD * sin(players[0].countC) >> 10;
        players[0].trackA.second = 0;
        players[0].trackA.third = players[0].countD * cos(players[0].countC) >> 10;
    }

    void spinIndicators() {
        angle3 += 10;
        // angle3 stays in the range 0 to 359. In renderBackground, explosionTimer is allowed to reach 360.
        if (angle3 >= 360) {
            angle3 -= 360;
        }
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 70,
            frameCounter % 90 * 4, 2);
        for (int idx = 0; idx < effectEmitters[0].stateA; idx += 2) {
            // >> 1 rounds negative coordinates down, while initLevel uses / 2, which rounds toward
            // zero.
            effectEmitters[0].keys[idx].first = effectEmitters[0].keys[idx].first >> 1;
            effectEmitters[0].keys[idx].second = effectEmitters[0].keys[idx].second >> 1;
        }
        initRing(effectEmitters[2], effectEmitters[2].headKey, 4, 60,
            frameCounter % 60 * 6, 2);
        effectEmitters[1].headKey.first = 0;
        effectEmitters[1].headKey.second = 0;
        effectEmitters[1].headKey.third = 0;
        // The five-point ring is rebuilt at the origin every frame before it is rotated by angle3,
        // so rotation never accumulates.
        initRing(effectEmitters[1], effectEmitters[1].headKey, 5, 80, 45, 0);
        for (int idx = 0; idx < effectEmitters[1].stateA; idx++) {
            effectEmitters[1].keys[idx].copyFrom(
                rotateY(effectEmitters[1].keys[idx], angle3));
        }
    }

    void renderFrame() {
        viewport2.slotB.first = players[0].trackA.first / 3;
        viewport2.slotB.second = 0;
        viewport2.slotB.third = players[0].trackA.third / 3;
        viewport2.slotA.first = 0;
        viewport2.slotA.second = 7000;
        viewport2.slotA.third = 10000;
        cloudPos.first = 0;
        cloudPos.second = 1000;
        cloudPos.third = 0;
        if (phase3 == 1) {
            // When level2 reaches 30, all these offsets are zero and the view settles. With level2
            // = 20, the eye is at x = 2000 and z = 8000.
            viewport2.slotA.first = (30 - level2) * 200;
            viewport2.slotA.third -= (30 - level2) * 200;
            // This replaces the player-tracking value, so the net result is -(30 - level2) * 50.
            // At level2 = 20 that is -500.
            viewport2.slotB.first = (30 - level2) * 50;
            viewport2.slotB.first -= (30 - level2) * 100;
            viewport2.slotB.third += (30 - level2) * 50;
        }
        updateTransform(viewport2, cloudPos);
        renderBackground();
        renderTanks();
        drawRegion(hudImage, statusTextX - 12, 5, 24, 24, 0, 15);
        if (bonus2 == 0) {
            drawRegion(hudImage, statusTextX - 44, 30, 49, 15, 0, 0);
            drawRegion(hudImage, statusTextX + 5, 30, 42, 15, 47, 0);
        } else {
            // The value is shown divided by 100, as three digits.
            drawNumber(bonus2 / 100, statusTextX + 15, 30, 3, cardImagesA[4]);
        }
        drawPlayerStatus();
        drawHud();
        drawCombo(screenWidth - 50, 47);
    }

    void renderTanks() {
        Vector3 offset = new Vector3();
        Context ring = new Context();
        Table20 poly = new Table20();
        for (int idx = 0; idx < 6; idx++) {
            barOffsets[idx] += barSpeeds[idx];
            extraEmitters[idx].headKey.first = 0;
            extraEmitters[idx].headKey.second = 0;
            extraEmitters[idx].headKey.third = 0;
            initRing(extraEmitters[idx], extraEmitters[idx].headKey, 20, barLimits[idx],
                barOffsets[idx], 1);
        }
        for (int idx = 0; idx < 6; idx++) {
            bars[idx].copyFrom(buildShape(extraEmitters[idx], attributes, viewport2));
        }
        for (int idx = 0; idx < 6; idx++) {
            int shade = idx;
            setColorRgb(255 - (shade << 4), 128 + (shade << 4), 255 - (shade << 4));
            if (idx % 2 == 1) {
                drawPolygon(bars[idx].valuesA, bars[idx].valuesB, bars[idx].count);
                // connect every other vertex to the neighbouring ring
                for (int pt = 0; pt < bars[idx].count; pt++) {
                    if (pt % 2 == 0) {
                        int nextIdx;
                        // The partner vertex is one step back or ahead depending on spin
                        // direction, and it wraps within count.
                        if (barSpeeds[idx] < 0) {
                            nextIdx = pt + 1;
                        } else {
                            nextIdx = pt - 1;
                        }
                        if (nextIdx >= bars[idx].count) {
                            nextIdx -= bars[idx].count;
                        } else if (nextIdx < 0) {
                            nextIdx += bars[idx].count;
                        }
                        drawLine(bars[idx].valuesA[pt], bars[idx].valuesB[pt],
                            bars[idx - 1].valuesA[nextIdx],
                            bars[idx - 1].valuesB[nextIdx]);
                    }
                }
            } else if (idx == 0) {
                drawPolygon(bars[idx].valuesA, bars[idx].valuesB, bars[idx].count);
            }
        }
        pointA.copyFrom(projectToScreen(players[0].trackA, attributes, viewport2));
        setColorRgb(128, 128, 128);
        fillArc(pointA.x - 5, pointA.y - 3, 11, 7, 0, 360);
        for (int idx = 0; idx < 10; idx++) {
            if (enemies5[idx].left > 0) {
                if (enemies5[idx].left == 1) {
                    pointA.copyFrom(projectToScreen(enemies5[idx].bottom, attributes, viewport2));
                    setColorRgb(64, 64, 64);
                    fillArc(pointA.x - 5, pointA.y - 3, 11, 7, 0, 360);
                }
                if (enemies5[idx].top == 10) {
                    ring.copyFrom(effectEmitters[1]);
                    ring.headKey.copyFrom(enemies5[idx].bottom);
                    if (enemies5[idx].left == 2) {
                        // The shape shifts on the second axis by 100 plus 50 per fade step. At
                        // right = 5 that is 350.
                        ring.headKey.second -= 100 + enemies5[idx].right * 50;
                        pointA.copyFrom(projectToScreen(ring.headKey, attributes, viewport2));
                        drawRegion(panelImage, pointA.x - 6, pointA.y - 6, 13, 12, 90, 28);
                    } else if (enemies5[idx].left == 3) {
                        ring.headKey.second -= 100 + enemies5[idx].right * 50;
                        poly.copyFrom(buildShape(ring, attributes, viewport2));
                        setColorRgb(255, 255, 255);
                        drawPolygon(poly.valuesA, poly.valuesB, poly.count);
                    } else {
                        ring.headKey.second -= 100;
                        buildPentagon(ring, ring.headKey, packRgb(255, 255, 255));
                    }
                } else {
                    ring.copyFrom(effectEmitters[0]);
                    ring.headKey.copyFrom(enemies5[idx].bottom);
                    if (enemies5[idx].left == 1) {
                        ring.headKey.second -= 100;
                        int top = enemies5[idx].top;
                        setColorRgb(0, 0, 0);
                    } else {
                        ring.headKey.second -= 100 + enemies5[idx].right * 50;
                        setColorRgb(255, 255, 255);
                    }
                    poly.copyFrom(buildShape(ring, attributes, viewport2));
                    if (enemies5[idx].left != 3) {
                        // State 3 is drawn as an outline only. Other states are filled first and
                        // then outlined in gray.
                        fillPolygon(poly.valuesA, poly.valuesB, poly.count);
                        setColorRgb(64, 64, 64);
                    }
                    drawPolygon(poly.valuesA, poly.valuesB, poly.count);
                }
            }
        }
        opponents[0].board.copyFrom(players[0].trackA);
        opponents[0].board.second -= 30;
        offset.first = players[0].trackA.third;
        offset.second = 0;
        // (x, z) becomes (z, -x), which is perpendicular to the radius. The model therefore faces
        // along its circular path.
        offset.third = -players[0].trackA.first;
        cloudPos.first = 0;
        cloudPos.second = 1000;
        cloudPos.third = 0;
        opponents[0].map.copyFrom(buildMatrix(100, offset, cloudPos));
        advanceAnimation(opponents[0]);
        renderCharacter(opponents[0], viewport2, attributes);
    }

    void renderBackground() {
        // phase2 runs 0 to 1 to 2, and reaches 3 once menuFlag is 0. After that, each frame only
        // copies between the two graphics, with no animation.
        if (phase2 == 3) {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight,
                bufferGraphics, 0, 0);
        } else {
            if (phase2 == 0) {
                setColor(explosionY);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight,
                    screenGraphics, 0, 0);
                phase2 = 1;
                anchors[0].x = statusTextX;
                anchors[0].y = statusTextY;
                for (int idx = 0; idx < 4; idx++) {
                    blinkTimers[idx] = randomRange(20, 30);
                }
            } else {
                drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight,
                    bufferGraphics, 0, 0);
            }
            explosionTimer++;
            if (explosionTimer > 360) {
                explosionTimer -= 360;
            }
            int shift;
            if (menuFlag == 0) {
                shift = 0;
            } else if (phase3 == 1) {
                shift = 30 - level2;
            } else {
                shift = 0;
            }
            if (phase2 == 1) {
                pointA.x = anchors[0].x + shift * 10;
                pointA.y = anchors[0].y + shift * 3;
                drawImageAligned(decorImages[7], pointA.x + 17, pointA.y - 150,
                    256);
                drawImageAligned(decorImages[7], pointA.x - 78, pointA.y + 77,
                    256);
                drawImageAligned(decorImages[7], pointA.x - 120, pointA.y + 97,
                    256);
                drawImageAligned(decorImages[7], pointA.x + 79, pointA.y - 35,
                    256);
                // The four large decorations are drawn only while phase2 is 1. When shift reaches
                // 0 they are copied once and phase2 moves on.
                if (shift == 0) {
                    drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight,
                        screenGraphics, 0, 0);
                    phase2 = 2;
                }
            }
            for (int idx = 0; idx < 4; idx++) {
                pointA.x = anchors[0].x + shift * 7 + ringOffsetsX[idx];
                pointA.y = anchors[0].y + shift * 5 + ringOffsetsY[idx];
                // The wrap is a single add or subtract, so a point more than one screen size out
                // stays outside.
                if (pointA.x < 0) {
                    pointA.x += screenWidth;
                }
                if (pointA.x > screenWidth) {
                    pointA.x -= screenWidth;
                }
                if (pointA.y < 0) {
                    pointA.y += screenHeight;
                }
                if (pointA.y > screenHeight) {
                    pointA.y -= screenHeight;
                }
                // Timer 0 shows frame 10 and reloads the timer. Timer 1 shows frame 9, and other
                // values show frame 8. The decrement below runs on every path.
                if (blinkTimers[idx] == 0) {
                    drawImageAligned(decorImages[10], pointA.x, pointA.y, 65552);
                    blinkTimers[idx] = randomRange(20, 30);
                } else if (blinkTimers[idx] == 1) {
                    drawImageAligned(decorImages[9], pointA.x, pointA.y, 65552);
                } else {
                    drawImageAligned(decorImages[8], pointA.x, pointA.y, 65552);
                }
                blinkTimers[idx]--;
            }
            pointA.x = anchors[0].x + shift * 8 - 103
                + (10 * sin(explosionTimer) >> 10);
            pointA.y = anchors[0].y + shift * 3 - 11
                + (5 * cos(explosionTimer) >> 10);
            if (pointA.x < 0) {
                pointA.x += screenWidth;
            }
            if (pointA.x > screenWidth) {
                pointA.x -= screenWidth;
            }
            if (pointA.y < 0) {
                pointA.y += screenHeight;
            }
            if (pointA.y > screenHeight) {
                pointA.y -= screenHeight;
            }
            drawImageAligned(decorImages[5], pointA.x, pointA.y, 256);
            pointA.x = anchors[0].x + shift * 7 + 89
                - (7 * cos(explosionTimer + 30) >> 10);
            pointA.y = anchors[0].y + shift * 5 - 96
                + (4 * sin(explosionTimer) >> 10);
            if (pointA.x < 0) {
                pointA.x += screenWidth;
            }
            if (pointA.x > screenWidth) {
                pointA.x -= screenWidth;
            }
            if (pointA.y < 0) {
                pointA.y += screenHeight;
            }
            if (pointA.y > screenHeight) {
                pointA.y -= screenHeight;
            }
            drawImageAligned(decorImages[6], pointA.x, pointA.y, 256);
            if (menuFlag == 0) {
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                phase2 = 3;
            } else {
                pointA.copyFrom(projectToScreen(extraEmitters[0].headKey, attributes, viewport2));
                drawImageAligned(decorImages[cameraHeight], pointA.x, pointA.y, 65552);
                // cameraHeight cycles from 0 to 4 and selects decorImages 0 to 4.
                if (cameraHeight < 4) {
                    cameraHeight++;
                } else {
                    cameraHeight = 0;
                }
                if (phase2 == 2) {
                    // The anchor eases a tenth of the gap per frame. Gaps smaller than 10 in
                    // magnitude move nothing because integer division truncates.
                    anchors[0].x += (statusTextX - pointA.x) / 10;
                    anchors[0].y += (statusTextY - pointA.y) / 10;
                    if (anchors[0].x < 0) {
                        anchors[0].x += screenWidth;
                    }
                    if (anchors[0].x > screenWidth) {
                        anchors[0].x -= screenWidth;
                    }
                    if (anchors[0].y < 0) {
                        anchors[0].y += screenHeight;
                    }
                    if (anchors[0].y > screenHeight) {
                        anchors[0].y -= screenHeight;
                    }
                }
            }
        }
    }

    void handleKey6(int keyCode) {
        switch (keyCode) {
            case -5:
            case 53:
                // A zero direction becomes 1, and after that each press flips the sign.
                if (direction > 0) {
                    direction = -1;
                } else {
                    direction = 1;
                }
                if (score2 < 100) {
                    // This counter advances only while score2 is below 100.
                    flags[0][0]++;
                }
                break;
            default:
                break;
        }
    }

    void initLevel(int variant) {
        setBounds(attributes, 0, 1, 100, 100);
        resetState();
        if (playerCount == 0) {
            spawnRate = opponents[0].costs[0];
        } else {
            spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
        }
        baseSpawnDelay = 100;
        // Example: spawnRate 60 gives a range of 20. spawnRate above 100 would make the range
        // negative.
        spawnRange = 50 * (100 - spawnRate) / 100;
        spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
        if (playerCount == 0 && mode == 1) {
            level = 5;
        }
        for (int idx = 0; idx < 10; idx++) {
            fillInts(gridPos[idx], 0, gridPos[idx].length);
            fillInts(gridHits[idx], 0, gridHits[idx].length);
            fillInts(gridOwner[idx], 0, gridOwner[idx].length);
        }
        for (int idx = 0; idx < 10; idx++) {
            order[idx] = idx;
        }
        // Segment 0 is anchored at the origin before the segments are built in index order.
        gridPos[0][0] = 0;
        gridPos[0][1] = 0;
        reseedRandom();
        bmStep = 0;
        baseHeight = 0;
        heightDir = 1;
        cooldown3 = 0;
        for (int idx = 0; idx < 10; idx++) {
            generateSegment(idx, variant);
        }
        curIndex = 3;
        int originX = gridPos[curIndex][0];
        int originY = gridPos[curIndex][1];
        // All segments are shifted so that segment curIndex (3) sits at the origin where the
        // player starts.
        for (int idx = 0; idx < 10; idx++) {
            gridPos[idx][0] -= originX;
            gridPos[idx][1] -= originY;
        }
        scrollSpeed = 10;
        players[0].trackA.first = gridPos[curIndex][0];
        players[0].trackA.second = gridPos[curIndex][1];
        players[0].trackA.third = 0;
        players[0].trackB.first = gridScore[curIndex][0] * scrollSpeed;
        players[0].trackB.second = gridScore[curIndex][1] * scrollSpeed;
        players[0].trackB.third = 0;
        aimX[0] = 50;
        aimX[1] = 50;
        aimDir[0] = -1;
        aimDir[1] = 1;
        direction = 0;
        armOffset[0] = gridState[curIndex][0];
        armOffset[1] = gridState[curIndex][1];
        targetAngle = gridTime[curIndex][2];
        colorStep = packRgb(192, 192, 192);
        fillInts(baseOffsets, 0, baseOffsets.length);
        // baseOffsets was just zeroed, so this is trackB * 5 / 10. With trackB.first = 10 it gives
        // 5.
        carSpeeds[0] = (players[0].trackB.first * 5 - baseOffsets[0]) / 10;
        carSpeeds[1] = (players[0].trackB.second * 5 - baseOffsets[1]) / 10;
        carSpeeds[2] = (players[0].trackB.first * 4 - baseOffsets[2]) / 10;
        carSpeeds[3] = (players[0].trackB.second * 4 - baseOffsets[3]) / 10;
        lastIndex = 0;
        for (int idx = 0; idx < 10; idx++) {
            targets[idx][2] = -1;
        }
        for (int idx = 0; idx < 3; idx++) {
            effectEmitters[idx].reset();
        }
        angle3 = 0;
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 1000, 45, 2);
        for (int idx = 0; idx < effectEmitters[0].stateA; idx += 2) {
            effectEmitters[0].keys[idx].first /= 2;
            effectEmitters[0].keys[idx].second /= 2;
        }
        // Rings 1 and 2 are centred on emitter 0's head.
        initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 700, 45, 2);
        initRing(effectEmitters[2], effectEmitters[0].headKey, 4, 1000, 0, 2);
    }

    boolean loadResources3() {
        explosionY = packRgb(111, 107, 255);
        setColor(explosionY);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
        explosionTimer = 0;
        anchors[0].x = statusTextX;
        anchors[0].y = statusTextY;
        // loadedFlags[8] guards the images against double loading. unloadResources clears these
        // same index ranges, so the two must stay in step.
        if (loadedFlags[8] == 0) {
            for (int idx = 0; idx < 4; idx++) {
                imageName = new StringBuffer().append("i_I").append(idx).toString();
                badgeImages3[idx] = loadImage(imageName);
            }
            for (int idx = 7; idx < 11; idx++) {
                imageName = new StringBuffer().append("i_A").append(idx).toString();
                decorImages[idx] = loadImage(imageName);
            }
            loadedFlags[8] = 1;
        }
        return true;
    }

    void unloadResources() {
        if (loadedFlags[8] == 1) {
            for (int idx = 0; idx < 4; idx++) {
                badgeImages3[idx] = null;
            }
            for (int idx = 7; idx < 11; idx++) {
                decorImages[idx] = null;
            }
            loadedFlags[8] = 0;
        }
    }

    void updateProgress() {
        // maximum scroll speed for the current level
        int tier;
        if (level < 1) {
            tier = 9;
        } else if (level < 2) {
            tier = 10;
        } else if (level < 3) {
            tier = 11;
        } else if (level < 5) {
            tier = 12;
        } else if (level < 7) {
            tier = 13;
        } else if (level < 9) {
            tier = 14;
        } else if (level < 11) {
            tier = 15;
        } else if (level < 15) {
            tier = 16;
        } else {
            tier = 17;
        }
        if (scrollSpeed < tier) {
            ++scrollSpeed;
        }
        // spawnTimer2 accumulates distance travelled. Passing the current segment's length in
        // gridTime advances the player to the next segment.
        spawnTimer2 += scrollSpeed;
        if (spawnTimer2 >= gridTime[curIndex][0]) {
            if (level < maxLevel2) {
                ++levelTimer;
                // (level << 2) + level is 5 * level. At level 3, the level rises after 26 segment
                // crossings.
                if (levelTimer > 10 + (level << 2) + level) {
                    levelTimer = 0;
                    ++level;
                }
            }
            // On a frame that crosses a segment, gearTimer steps here and again below, so
            // crossings count toward the bonus interval.
            if (gearTimer < baseScore[difficulty]) {
                gearTimer++;
            } else {
                score2 += bonusGainA[difficulty] * multiplier;
                gearTimer = 0;
            }
            reseedRandom();
            if (cooldown <= 0) {
                // At level 0 no branch applies, so bmStep keeps its previous value.
                if (level > 10) {
                    bmStep = randomRange(0, 11) - 5;
                } else if (level > 5) {
                    bmStep = randomRange(0, 9) - 4;
                } else if (level > 0) {
                    bmStep = randomRange(0, 7) - 3;
                }
                cooldown = randomRange(20, 30);
            } else {
                --cooldown;
            }
            // This must run before nextTarget, because curIndex still names the segment being
            // left.
            generateSegment(curIndex - 3, 0);
            nextTarget();
        }
        if (spawnTimer > 0) {
            spawnTimer--;
        }
        if (gearTimer < baseScore[difficulty]) {
            gearTimer++;
        } else {
            score2 += bonusGainA[difficulty] * multiplier;
            gearTimer = 0;
        }
        updateArms(0);
        updateShapes();
    }

    void nextTarget() {
        // The overshoot carries over. With a length of 100 and a timer of 107, 7 remains.
        spawnTimer2 -= gridTime[curIndex][0];
        if (curIndex < 9) {
            ++curIndex;
        } else {
            curIndex = 0;
        }
        players[0].trackB.first = gridScore[curIndex][0] * scrollSpeed;
        players[0].trackB.second = gridScore[curIndex][1] * scrollSpeed;
        // The position snaps to the new segment's start, discarding drift.
        players[0].trackA.first = gridPos[curIndex][0];
        players[0].trackA.second = gridPos[curIndex][1];
        // These are not divided by 10 as they are in initLevel, and they use factor 6 for the
        // first entry.
        carSpeeds[0] = players[0].trackB.first * 6 - baseOffsets[0];
        carSpeeds[1] = players[0].trackB.second * 5 - baseOffsets[1];
        carSpeeds[2] = players[0].trackB.first * 5 - baseOffsets[2];
        carSpeeds[3] = players[0].trackB.second * 4 - baseOffsets[3];
    }

    void updateArms(int mode) {
        players[0].trackA.first += players[0].trackB.first;
        players[0].trackA.second += players[0].trackB.second;
        // fireCount scales with costs[3] as a percentage: speed 2 and costs[3] 50 give 5 * 150 /
        // 100 = 7. offsetX with costs[1] 50 is 80 + 1500 / 100 = 95.
        fireCount = (3 + scrollSpeed) * (100 + opponents[0].costs[3]) / 100;
        this.offsetX = 80 + 10 * (100 + opponents[0].costs[1]) / 100;
        // One arm grows while the other shrinks, depending on the active side
        if (direction > 0) {
            // Both lengths stay within 20 to offsetX, and the growing arm only extends once
            // the other is below 50.
            if (aimX[1] > 20) {
                aimX[1] -= fireCount;
            }
            if (aimX[1] < 50 && aimX[0] < this.offsetX) {
                aimX[0] += fireCount;
            }
            if (aimX[1] < 20) {
                aimX[1] = 20;
            }
            if (aimX[0] > this.offsetX) {
                aimX[0] = this.offsetX;
            }
        } else {
            if (aimX[0] > 20) {
                aimX[0] -= scrollSpeed * 2;
            }
            if (aimX[0] < 50 && aimX[1] < this.offsetX) {
                aimX[1] += fireCount;
            }
            if (aimX[0] < 20) {
                aimX[0] = 20;
            }
            if (aimX[1] > this.offsetX) {
                aimX[1] = this.offsetX;
            }
        }
        // Turn the arms gradually towards the current segment's angle
        if (targetAngle != gridTime[curIndex][2]) {
            // The angle moves 2 per frame toward the target and is clamped so it never overshoots.
            // Segment 0 has no predecessor, so it always turns by increasing.
            if (curIndex == 0) {
                targetAngle += 2;
                if (targetAngle > gridTime[curIndex][2]) {
                    targetAngle = gridTime[curIndex][2];
                }
            } else if (gridTime[curIndex][2] > gridTime[curIndex - 1][2]) {
                targetAngle += 2;
                if (targetAngle > gridTime[curIndex][2]) {
                    targetAngle = gridTime[curIndex][2];
                }
            } else {
                targetAngle -= 2;
                if (targetAngle < gridTime[curIndex][2]) {
                    targetAngle = gridTime[curIndex][2];
                }
            }
            // sin and cos are read as values scaled by 1024, so armOffset has a length of about 100.
            // With cos 0 at 1024, angle 0 gives (0, 100).
            armOffset[0] = -(100 * sin(targetAngle) >> 10);
            armOffset[1] = 100 * cos(targetAngle) >> 10;
        }
        // Each arm end lies armOffset times its length from the mover, so length 90 puts it 9000
        // units away.
        pointA.x = players[0].trackA.first + armOffset[0] * aimX[0];
        pointA.y = players[0].trackA.second + armOffset[1] * aimX[0];
        pointB.x = players[0].trackA.first - armOffset[0] * aimX[1];
        pointB.y = players[0].trackA.second - armOffset[1] * aimX[1];
        for (int itemIndex = 0; itemIndex < 10; itemIndex++) {
            if (targets[itemIndex][2] >= 0 && targets[itemIndex][2] != 99) {
                // Besides lying within 1000 of the arm line, an item counts only if the point
                // projectPoint leaves in resultPoint falls between the arm ends: its distances
                // to both ends may exceed the arm span by at most 500.
                pointC.x = targets[itemIndex][0];
                pointC.y = targets[itemIndex][1];
                // The item is hit when it lies close to the segment between both arm ends
                if (projectPoint(pointA, pointB, pointC, resultPoint) <= 1000 && approxDistance(pointA.x - resultPoint.x, pointA.y - resultPoint.y) + approxDistance(pointB.x - resultPoint.x, pointB.y - resultPoint.y)
                        <= approxDistance(pointB.x - pointA.x, pointB.y - pointA.y) + 500) {
                    if (targets[itemIndex][2] == 5) {
                        phase3 = 4;
                    } else {
                        int itemType = targets[itemIndex][2];
                        // flags[1] holds [0] the previous type, [1] whether a type was
                        // recorded yet, [2] the stage. The stage goes from 0 to 1 on a 0 followed
                        // directly by a 2, and from 1 to 2 on a 2 followed directly by a 3. Other
                        // types in between keep the stage, and at stage 2 updates stop.
                        if (flags[1][2] < 2) {
                            if (flags[1][1] == 0) {
                                flags[1][0] = itemType;
                                flags[1][1] = 1;
                                flags[1][2] = 0;
                            } else {
                                if (flags[1][2] == 0) {
                                    if (flags[1][0] == 0 && itemType == 2) {
                                        flags[1][2] = 1;
                                    }
                                } else if (flags[1][2] == 1 && flags[1][0] == 2 && itemType == 3) {
                                    flags[1][2] = 2;
                                }
                                flags[1][0] = itemType;
                            }
                        }
                        if (itemType < 10) {
                            colorStep = packRgb(colorTable[itemType][0], colorTable[itemType][1], colorTable[itemType][2]);
                            hitCounts[itemType]++;
                        }
                        if (mode == 0) {
                            // A new type other than the bonus 10 pays the base score and restarts
                            // the combo. A repeat of cameraHeight2, or a bonus, extends the combo
                            // without changing cameraHeight2. The first hit while cameraHeight2 is
                            // -1 always pays the base score.
                            if (cameraHeight2 != itemType && itemType != 10) {
                                score2 += comboBonus[difficulty] * multiplier;
                                streak = 0;
                                cameraHeight2 = itemType;
                            } else {
                                streak++;
                                flashTimer = 5;
                                if (bestStreak < streak) {
                                    bestStreak = streak;
                                }
                                // The combo bonus stops growing at comboLimit. With multiplier 5,
                                // limit 4 and multiplier 2, combo 3 gives 30 and combo 6
                                // gives 40.
                                if (streak < comboLimit[difficulty]) {
                                    hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                                } else {
                                    hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                                }
                                score2 += hitScore;
                                if (itemType != 10) {
                                    flags[2][0] = 1;
                                }
                            }
                            if (itemType == 10) {
                                hitCount++;
                                hook(50, 50, effectId);
                                explosionX = 0;
                                explosionFrame = 0;
                                // 99 keeps the slot busy while drawTrack8 plays the four explosion
                                // frames; drawTrack8 sets it to -1 afterwards.
                                targets[itemIndex][2] = 99;
                            } else {
                                targets[itemIndex][2] = -1;
                            }
                        } else {
                            targets[itemIndex][2] = -1;
                        }
                    }
                }
            }
        }
    }

    void updateShapes() {
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }
        // Shapes are rebuilt after reset on every call, so the halving and rotation below apply to
        // fresh vertices and never accumulate. angle3 advances 10 per call and stays within 0
        // to 359.
        angle3 += 10;
        if (angle3 >= 360) {
            angle3 -= 360;
        }
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 1000, angle3, 2);
        for (int i = 0; i < effectEmitters[0].stateA; i += 2) {
            effectEmitters[0].keys[i].first /= 2;
            effectEmitters[0].keys[i].second /= 2;
        }
        initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 800, 45, 2);
        for (int i = 0; i < effectEmitters[1].stateA; i++) {
            effectEmitters[1].keys[i].copyFrom(rotateZ(effectEmitters[1].keys[i], angle3));
        }
        initRing(effectEmitters[2], effectEmitters[0].headKey, 4, 1000, angle3, 2);
    }

    void drawLevel8() {
        for (int i = 0; i < 4; i++) {
            // Offsets move by speed / 16 per frame and freeze while phase3 is 4. The shift
            // rounds toward negative infinity, so a speed of -8 still moves by -1 while 8 moves by
            // 0.
            if (phase3 != 4 && carSpeeds[i] != 0) {
                baseOffsets[i] += carSpeeds[i] >> 4;
            }
        }
        viewport2.slotA.first = players[0].trackA.first + baseOffsets[0];
        viewport2.slotA.second = players[0].trackA.second + baseOffsets[1];
        // The camera hangs 10000 above the ground plane at z 0 and looks at a point near the
        // mover.
        viewport2.slotA.third = 10000;
        viewport2.slotB.first = players[0].trackA.first + baseOffsets[2];
        viewport2.slotB.second = players[0].trackA.second + baseOffsets[3];
        viewport2.slotB.third = 0;
        cloudPos.first = 0;
        cloudPos.second = -1000;
        cloudPos.third = 0;
        if (phase3 == 1) {
            // The intro offsets shrink to zero as level2 reaches 30. At level2 20,
            // slotA.second rises by 2000, slotA.third becomes 12000 and the X rotation is 100.
            viewport2.slotA.second += (30 - level2) * 200;
            viewport2.slotA.third = 10000 + (30 - level2) * 200;
            viewport2.slotA.copyFrom(rotateX(viewport2.slotA, (30 - level2) * 10));
        } else if (mode == 1) {
            cloudPos.copyFrom(rotateY(cloudPos, cameraIndex));
            // Each time lastItemIndex runs out, the sway reverses direction with a new step and waits
            // randomRange(30, 50) frames. Above level 10 the step size is always 1; otherwise it is
            // random.
            if (lastItemIndex == 0) {
                if (level > 10) {
                    if (hitTarget > 0) {
                        hitTarget = -1;
                    } else {
                        hitTarget = 1;
                    }
                } else if (hitTarget > 0) {
                    hitTarget = -randomRange(0, 2);
                } else {
                    hitTarget = randomRange(0, 2);
                }
                lastItemIndex = randomRange(30, 50);
            } else {
                lastItemIndex--;
                if (abs(cameraIndex) < 20) {
                    cameraIndex += hitTarget;
                }
            }
        }
        updateTransform(viewport2, cloudPos);
        drawBackground8();
        drawTrack8();
        if (level < 3 && cameraHeight2 >= 0) {
            // This bobs the hint by 0, 2 or 4 pixels over a three-frame cycle.
            int bob = frameCounter % 3 * 2;
            drawImageAligned(petImages[cameraHeight2], 55, screenHeight - 30 + bob, 272);
            drawImageAligned(digitImages[0], 55, screenHeight - 50 + bob, 272);
        }
        drawPlayerStatus();
        drawHud();
        drawCombo(screenWidth - 70, 40);
    }

    void drawTrack8() {
        Vector3 segStart = new Vector3();
        Vector3 segEnd = new Vector3();
        Vector3 down = new Vector3();
        Coords screenA = new Coords();
        Coords screenB = new Coords();
        Context shape = new Context();
        Table20 polygon = new Table20();
        // Track edges around the current segment; the segment ring holds 10 entries
        for (int i = 0; i < 8; i++) {
            // Edges run from three segments behind curIndex to five ahead. A single ±10
            // correction is enough only while curIndex stays within 0 to 9.
            int from = this.curIndex - 3 + i;
            int to = this.curIndex - 3 + i + 1;
            if (from < 0) {
                from += 10;
            } else if (from > 9) {
                from -= 10;
            }
            if (to < 0) {
                to += 10;
            } else if (to > 9) {
                to -= 10;
            }
            // Shade depends on the ring index, not on distance from curIndex: indices 0 and
            // 9 get 128, and indices 4 and 5 get 192.
            if (from < 5) {
                int shade = 128 + 16 * from;
                setColorRgb(255, shade, shade);
            } else {
                int shade = 128 + 16 * (9 - from);
                setColorRgb(255, shade, shade);
            }
            segStart.first = gridPos[from][0] + enemyLayouts[from][0];
            segStart.second = gridPos[from][1] + enemyLayouts[from][1];
            segStart.third = 0;
            segEnd.first = gridPos[to][0] + enemyLayouts[to][0];
            segEnd.second = gridPos[to][1] + enemyLayouts[to][1];
            segEnd.third = 0;
            screenA.copyFrom(projectToScreen(segStart, attributes, viewport2));
            screenB.copyFrom(projectToScreen(segEnd, attributes, viewport2));
            drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
            // Three lines one pixel apart give a three-pixel-wide edge.
            drawLine(screenA.x + 1, screenA.y, screenB.x + 1, screenB.y);
            drawLine(screenA.x - 1, screenA.y, screenB.x - 1, screenB.y);
            segStart.first = gridPos[from][0] + pegSpeeds[from][0];
            segStart.second = gridPos[from][1] + pegSpeeds[from][1];
            segStart.third = 0;
            segEnd.first = gridPos[to][0] + pegSpeeds[to][0];
            segEnd.second = gridPos[to][1] + pegSpeeds[to][1];
            segEnd.third = 0;
            screenA.copyFrom(projectToScreen(segStart, attributes, viewport2));
            screenB.copyFrom(projectToScreen(segEnd, attributes, viewport2));
            drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
            drawLine(screenA.x + 1, screenA.y, screenB.x + 1, screenB.y);
            drawLine(screenA.x - 1, screenA.y, screenB.x - 1, screenB.y);
        }
        for (int i = 0; i < 10; i++) {
            // Type 99 marks an item whose explosion is being animated
            if (targets[i][2] == 99) {
                shape.headKey.first = targets[i][0];
                shape.headKey.second = targets[i][1];
                shape.headKey.third = 0;
                pointA.copyFrom(projectToScreen(shape.headKey, attributes, viewport2));
                drawImageAligned(explosionImages[explosionFrame], pointA.x, pointA.y, 65552);
                // explosionFrame is one shared counter, advanced once for every exploding item
                // drawn.
                explosionFrame++;
                if (explosionFrame == 4) {
                    explosionFrame = 0;
                    explosionX = -1;
                    targets[i][2] = -1;
                }
            } else if (targets[i][2] >= 0) {
                if (targets[i][2] == 10) {
                    shape.headKey.first = targets[i][0];
                    shape.headKey.second = targets[i][1];
                    shape.headKey.third = 0;
                    buildPentagon(effectEmitters[1], shape.headKey, packRgb(0, 0, 0));
                } else {
                    if (targets[i][2] == 5) {
                        shape.copyFrom(effectEmitters[0]);
                    } else {
                        shape.copyFrom(effectEmitters[2]);
                    }
                    shape.headKey.first = targets[i][0];
                    shape.headKey.second = targets[i][1];
                    shape.headKey.third = 0;
                    polygon.copyFrom(buildShape(shape, attributes, viewport2));
                    // Types 0 to 9 map straight to colorTable rows; type 10 takes the branch
                    // above.
                    int colorRow = targets[i][2] % 10;
                    setColorRgb(colorTable[colorRow][0], colorTable[colorRow][1], colorTable[colorRow][2]);
                    fillPolygon(polygon.valuesA, polygon.valuesB, polygon.count);
                    setColorRgb(0, 0, 0);
                    drawPolygon(polygon.valuesA, polygon.valuesB, polygon.count);
                }
            }
        }
        setColor(colorStep);
        int currentSegment = this.curIndex;
        screenA.copyFrom(projectToScreen(players[0].trackA, attributes, viewport2));
        segStart.first = players[0].trackA.first + armOffset[0] * aimX[0];
        segStart.second = players[0].trackA.second + armOffset[1] * aimX[0];
        segStart.third = 0;
        screenB.copyFrom(projectToScreen(segStart, attributes, viewport2));
        drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
        drawLine(screenA.x + 1, screenA.y + 1, screenB.x + 1, screenB.y + 1);
        shape.copyFrom(effectEmitters[2]);
        shape.headKey.copyFrom(segStart);
        polygon.copyFrom(buildShape(shape, attributes, viewport2));
        fillPolygon(polygon.valuesA, polygon.valuesB, polygon.count);
        setColorRgb(64, 64, 64);
        drawPolygon(polygon.valuesA, polygon.valuesB, polygon.count);
        setColor(colorStep);
        segStart.first = players[0].trackA.first - armOffset[0] * aimX[1];
        segStart.second = players[0].trackA.second - armOffset[1] * aimX[1];
        segStart.third = 0;
        screenB.copyFrom(projectToScreen(segStart, attributes, viewport2));
        drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
        drawLine(screenA.x + 1, screenA.y + 1, screenB.x + 1, screenB.y + 1);
        shape.copyFrom(effectEmitters[2]);
        shape.headKey.copyFrom(segStart);
        polygon.copyFrom(buildShape(shape, attributes, viewport2));
        fillPolygon(polygon.valuesA, polygon.valuesB, polygon.count);
        setColorRgb(64, 64, 64);
        drawPolygon(polygon.valuesA, polygon.valuesB, polygon.count);
        opponents[0].board.copyFrom(players[0].trackA);
        segStart.first = players[0].trackB.first;
        segStart.second = players[0].trackB.second;
        segStart.third = players[0].trackB.third;
        down.first = 0;
        down.second = 0;
        down.third = -1000;
        opponents[0].map.copyFrom(buildMatrix(1200, segStart, down));
        advanceAnimation(opponents[0]);
        renderCharacter(opponents[0], viewport2, attributes);
    }

    void drawBackground8() {
        // phase2 0 paints the background colour and resets the origin and star timers.
        // State 1 adds the decorImages[7] layer until drift is 0, and state 2 keeps that
        // layer in the buffer. State 3 means a finished frame is cached and only copied. With
        // menuFlag 0 the first call already ends at 3, so clouds and stars stop moving.
        if (phase2 == 3) {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        } else {
            if (phase2 == 0) {
                setColor(explosionY);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                phase2 = 1;
                anchors[0].x = statusTextX;
                anchors[0].y = statusTextY;
                for (int i = 0; i < 4; i++) {
                    blinkTimers[i] = randomRange(20, 30);
                }
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                phase2 = 1;
            } else {
                drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
            }
            explosionTimer++;
            if (explosionTimer > 360) {
                explosionTimer -= 360;
            }
            int drift;
            // Drift is nonzero only during the intro with menuFlag set. Each layer moves by a
            // different multiple of it (10, 8, 7 and 5 on x), so the layers shift at different
            // rates.
            if (menuFlag == 0) {
                drift = 0;
            } else if (phase3 == 1) {
                drift = 30 - level2;
            } else {
                drift = 0;
            }
            if (phase2 == 1) {
                pointA.x = anchors[0].x + drift * 10;
                pointA.y = anchors[0].y + drift * 3;
                drawImageAligned(decorImages[7], pointA.x + 17, pointA.y - 150, 256);
                drawImageAligned(decorImages[7], pointA.x - 78, pointA.y + 77, 256);
                drawImageAligned(decorImages[7], pointA.x - 120, pointA.y + 97, 256);
                drawImageAligned(decorImages[7], pointA.x + 79, pointA.y - 35, 256);
                if (drift == 0) {
                    drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                    phase2 = 2;
                }
            }
            // Twinkling stars wrap around the screen edges
            for (int star = 0; star < 4; star++) {
                pointA.x = anchors[0].x + drift * 7 + ringOffsetsX[star];
                pointA.y = anchors[0].y + drift * 5 + ringOffsetsY[star];
                // One wrap per axis keeps a star on screen only while its offset stays within one
                // screen size.
                if (pointA.x < 0) {
                    pointA.x += screenWidth;
                }
                if (pointA.x > screenWidth) {
                    pointA.x -= screenWidth;
                }
                if (pointA.y < 0) {
                    pointA.y += screenHeight;
                }
                if (pointA.y > screenHeight) {
                    pointA.y -= screenHeight;
                }
                // The timer counts down to 1 (image 9), then 0 (image 10), and is then reset. The
                // decrement below also runs after the reset, so the next wait is one shorter than
                // the value drawn.
                if (blinkTimers[star] == 0) {
                    drawImageAligned(decorImages[10], pointA.x, pointA.y, 65552);
                    blinkTimers[star] = randomRange(20, 30);
                } else if (blinkTimers[star] == 1) {
                    drawImageAligned(decorImages[9], pointA.x, pointA.y, 65552);
                } else {
                    drawImageAligned(decorImages[8], pointA.x, pointA.y, 65552);
                }
                blinkTimers[star]--;
            }
            pointA.x = anchors[0].x + drift * 10 + 41 + (10 * cos(explosionTimer) >> 10);
            pointA.y = anchors[0].y + drift * 5 - 82 + (15 * sin(explosionTimer) >> 10);
            drawImageAligned(badgeImages3[0], pointA.x, pointA.y, 256);
            pointA.x = anchors[0].x + drift * 8 - 62 + (15 * sin(explosionTimer) >> 10);
            pointA.y = anchors[0].y + drift * 4 - 50 + (25 * cos(explosionTimer + 30) >> 10);
            drawImageAligned(badgeImages3[1], pointA.x, pointA.y, 256);
            pointA.x = anchors[0].x + drift * 7 - 74 + (20 * cos(explosionTimer) >> 10);
            pointA.y = anchors[0].y + drift * 3 + 20 + (25 * sin(explosionTimer) >> 10);
            drawImageAligned(badgeImages3[2], pointA.x, pointA.y, 256);
            pointA.x = anchors[0].x + drift * 5 + 31 + (30 * sin(explosionTimer + 40) >> 10);
            pointA.y = anchors[0].y + drift * 2 + 52 + (10 * cos(explosionTimer) >> 10);
            drawImageAligned(badgeImages3[3], pointA.x, pointA.y, 256);
            if (menuFlag == 0) {
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                phase2 = 3;
            }
        }
    }

    void generateSegment(int index, int mode) {
        // baseHeight drifts by bmStep before every segment, so the track keeps curving even when
        // this segment does not bend.
        baseHeight -= bmStep;
        // Only one wrap is applied, so index must be within -10 to 9.
        if (index < 0) {
            index += 10;
        }
        int previous = index - 1;
        if (previous < 0) {
            previous += 10;
        }
        // Each segment begins where the previous one ends: the previous start plus its direction
        // times its length.
        gridPos[index][0] = gridPos[previous][0] + gridScore[previous][0] * gridTime[previous][0];
        gridPos[index][1] = gridPos[previous][1] + gridScore[previous][1] * gridTime[previous][0];
        int unitLength = 100;
        int bend = 5 + randomRange(0, 6) * 2;
        int turnRoll = randomRange(10, 30);
        if (turnRoll < 10) {
            gridTime[index][2] = baseHeight - bend;
        } else if (turnRoll < 20) {
            gridTime[index][2] = baseHeight + bend;
        } else {
            gridTime[index][2] = baseHeight;
        }
        gridScore[index][0] = unitLength * cos(gridTime[index][2]) >> 10;
        gridScore[index][1] = unitLength * sin(gridTime[index][2]) >> 10;
        gridState[index][0] = -gridScore[index][1];
        gridState[index][1] = gridScore[index][0];
        // Length shrinks as level rises, in steps of 5 levels. Level 10 with a roll of 3 gives 70
        // + 3 * 8 = 94, a span of about 9400 units.
        gridTime[index][0] = 70 + randomRange(0, 4) * (10 - level / 5);
        gridTime[index][1] = 30;
        // Edges sit half-width times the normal on either side, for example 30 * 100 = 3000 units.
        gridHits[index][0] = gridState[index][0] * gridTime[index][1];
        gridHits[index][1] = gridState[index][1] * gridTime[index][1];
        gridOwner[index][0] = -gridState[index][0] * gridTime[index][1];
        gridOwner[index][1] = -gridState[index][1] * gridTime[index][1];
        // Join the left edge with the previous segment's left edge
        pointA.x = gridPos[index][0] + gridHits[index][0] + gridScore[index][0] * gridTime[index][0];
        pointA.y = gridPos[index][1] + gridHits[index][1] + gridScore[index][1] * gridTime[index][0];
        pointB.x = gridPos[index][0] + gridHits[index][0] - gridScore[index][0] * gridTime[index][0];
        pointB.y = gridPos[index][1] + gridHits[index][1] - gridScore[index][1] * gridTime[index][0];
        pointC.x = gridPos[previous][0] + gridHits[previous][0];
        pointC.y = gridPos[previous][1] + gridHits[previous][1];
        pointD.x = gridPos[previous][0] + gridHits[previous][0] - gridScore[previous][0] * gridTime[previous][0] * 2;
        pointD.y = gridPos[previous][1] + gridHits[previous][1] - gridScore[previous][1] * gridTime[previous][0] * 2;
        if (!intersectSegments(pointA, pointB, pointC, pointD, resultPoint)) {
            resultPoint.x = gridPos[index][0] + gridHits[index][0];
            resultPoint.y = gridPos[index][1] + gridHits[index][1];
        }
        // Joins are stored relative to gridPos, and drawTrack8 adds them back.
        enemyLayouts[index][0] = resultPoint.x - gridPos[index][0];
        enemyLayouts[index][1] = resultPoint.y - gridPos[index][1];
        // Same for the right edge
        pointA.x = gridPos[index][0] + gridOwner[index][0] + gridScore[index][0] * gridTime[index][0];
        pointA.y = gridPos[index][1] + gridOwner[index][1] + gridScore[index][1] * gridTime[index][0];
        pointB.x = gridPos[index][0] + gridOwner[index][0] - gridScore[index][0] * gridTime[index][0];
        pointB.y = gridPos[index][1] + gridOwner[index][1] - gridScore[index][1] * gridTime[index][0];
        pointC.x = gridPos[previous][0] + gridOwner[previous][0];
        pointC.y = gridPos[previous][1] + gridOwner[previous][1];
        pointD.x = gridPos[previous][0] + gridOwner[previous][0] - gridScore[previous][0] * gridTime[previous][0] * 2;
        pointD.y = gridPos[previous][1] + gridOwner[previous][1] - gridScore[previous][1] * gridTime[previous][0] * 2;
        if (!intersectSegments(pointA, pointB, pointC, pointD, resultPoint)) {
            resultPoint.x = gridPos[index][0] + gridOwner[index][0];
            resultPoint.y = gridPos[index][1] + gridOwner[index][1];
        }
        pegSpeeds[index][0] = resultPoint.x - gridPos[index][0];
        pegSpeeds[index][1] = resultPoint.y - gridPos[index][1];
        if (mode == 0) {
            // spawnTimer is only reset here and never decremented in this method.
            if (spawnTimer == 0) {
                targets[index][2] = 10;
                spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
            } else {
                int itemType;
                // Above the threshold 50 + level, the type repeats cameraHeight2, which offers
                // combo chances. Otherwise the pool widens with level, from randomRange(0, 2) below
                // level 2 to randomRange(0, 5) from level 10.
                if (randomRange(0, 100) > 50 + level) {
                    if (cameraHeight2 == -1) {
                        itemType = randomRange(0, 2);
                    } else {
                        itemType = cameraHeight2;
                    }
                } else if (level < 2) {
                    itemType = randomRange(0, 2);
                } else if (level < 5) {
                    itemType = randomRange(0, 3);
                } else if (level < 10) {
                    itemType = randomRange(0, 4);
                } else {
                    itemType = randomRange(0, 5);
                }
                // When this roll reaches 97 the method returns, leaving targets[index] and the side
                // pattern as they were.
                if (randomRange(0, 100) >= 97) {
                    return;
                }
                // The threshold 40 - level falls as level rises, so type 5 replaces the chosen
                // type more often.
                if (randomRange(0, 100) > 40 - level) {
                    targets[index][2] = 5;
                } else {
                    targets[index][2] = itemType;
                }
            }
        }
        // The item sits half a segment length back from gridPos along the direction, then
        // sideOffset pushes it sideways along the normal.
        int halfLength = gridTime[index][0] / 2;
        targets[index][0] = gridPos[index][0] - gridScore[index][0] * halfLength;
        targets[index][1] = gridPos[index][1] - gridScore[index][1] * halfLength;
        int spread = gridTime[previous][1] + randomRange(20, 40);
        // heightDir flips when cooldown3 runs out. The new run length comes from thresholds that
        // drop by 2 per level, so higher levels give shorter runs. A roll at or above 100 - 2 *
        // level leaves cooldown3 at zero or below, so the side flips again on the next call.
        if (cooldown3 <= 0) {
            heightDir *= -1;
            int roll = randomRange(0, 1000) % 100;
            if (roll < 40 - level * 2) {
                cooldown3 = 3;
            } else if (roll < 60 - level * 2) {
                cooldown3 = 2;
            } else if (roll < 80 - level * 2) {
                cooldown3 = 1;
            } else if (roll < 100 - level * 2) {
                cooldown3 = 0;
            }
        } else {
            cooldown3--;
        }
        int sideOffset = spread * heightDir;
        if (mode == 1) {
            // In mode 1, faceFrames 6 to 8 places type 5 at twice the half-width: 6000 units out
            // with half-width 30, beyond the 3000-unit edge.
            if (faceFrames > 5 && faceFrames < 9) {
                targets[index][2] = 5;
                sideOffset = gridTime[previous][1] * 2;
            } else {
                targets[index][2] = randomRange(0, 3);
            }
        }
        targets[index][0] += gridState[index][0] * sideOffset;
        targets[index][1] += gridState[index][1] * sideOffset;
    }

    void handleFire(int i) {
        switch (i) {
            case -5:
            case '5':
                // A new boost can start only after the previous one has fully run out. flags[0][0]
                // counts boosts until flags[0][1] latches, which needs score2 of 100 or more by
                // the third boost.
                if (this.boostUsed == 0) {
                    boostUsed = cameraIndex;
                    if (flags[0][1] == 0) {
                        flags[0][0]++;
                        if (score2 >= 100 && flags[0][0] <= 3) {
                            flags[0][1] = 1;
                            return;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    void initLevel9() {
        setBounds(attributes, 0, 2, 100, 100);
        resetState();
        if (playerCount == 0) {
            spawnRate = opponents[0].costs[0];
        } else {
            spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
        }
        baseSpawnDelay = 80;
        // spawnRange shrinks as spawnRate grows. A spawnRate of 30 gives 70, so the first mode 10
        // enemy waits 80 plus randomRange(0, 70) frames.
        spawnRange = (100 * (100 - spawnRate)) / 100;
        spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
        if (playerCount == 0 && mode == 1) {
            level = 5;
        }
        for (int i = 0; i < 20; i++) {
            items[i].reset();
        }

        // countA -1 marks a platform slot free, and order starts as the identity.
        for (int i = 0; i < 20; i++) {
            items[i].countA = -1;
            order[i] = i;
        }
        boostUsed = 0;
        cameraIndex = 5;
        lastItemIndex = -1;
        lastSpawnDelta = 0;
        reseedRandom();
        for (int i = 0; i < 5; i++) {
            // With lastItemIndex at -1 and all slots free, the first call puts the starting
            // platform in slot 0 at x -6000, width 5000, height 0. The next four chain on after
            // it.
            spawnObstacle2();
        }
        for (int i = 0; i < 10; i++) {
            cameras[i].reset();
        }
        // mode -1 marks an enemy slot free.
        for (int i = 0; i < 10; i++) {
            cameras[i].mode = -1;
        }
        // The player starts 1000 into that first platform at its height, moving right by 5, with
        // gravity 220.
        players[0].trackA.first = items[0].headSlot.first + 1000;
        players[0].trackA.second = items[0].headSlot.second;
        players[0].trackA.third = 0;
        players[0].trackD.copyFrom(players[0].trackA);
        players[0].trackB.first = 5;
        players[0].trackB.second = 0;
        players[0].trackB.third = 0;
        players[0].trackC.first = 0;
        players[0].trackC.second = 220;
        players[0].trackC.third = 0;
        hitTarget = 0;
        scrollSpeed = 500;
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }
        angle3 = 0;
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 1000, 45, 2);
        for (int i = 0; i < effectEmitters[0].stateA; i += 2) {
            effectEmitters[0].keys[i].first /= 2;
            effectEmitters[0].keys[i].second /= 2;
        }
        initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 1000, 45, 0);
        initRing(effectEmitters[2], effectEmitters[0].headKey, 12, 800, 0, 2);
        for (int i = 0; i < effectEmitters[2].stateA; i += 3) {
            effectEmitters[2].keys[i].first /= 2;
            effectEmitters[2].keys[i].second /= 2;
        }
    }

    boolean prepareScene() {
        explosionY = packRgb(219, 247, 250);
        setColor(explosionY);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
        explosionTimer = 0;
        anchors[0].x = statusTextX;
        anchors[0].y = statusTextY;
        // Icons load only once. releaseImages5 clears flag 9 so the next call reloads them.
        if (loadedFlags[9] == 0) {
            for (int i = 0; i < 6; i++) {
                imageName = (new StringBuffer()).append("i_J").append(i).toString();
                iconImages2[i] = loadImage(imageName);
            }

            loadedFlags[9] = 1;
        }
        return true;
    }

    void releaseImages5() {
        if (loadedFlags[9] == 1) {
            for (int i = 0; i < 6; i++) {
                iconImages2[i] = null;
            }

            loadedFlags[9] = 0;
        }
    }

    void updateFrame3() {
        spawnTimer2 += scrollSpeed;
        // A platform spawns each time the summed scroll distance passes 3000. At speed 500 that is
        // every 7th frame, since 6 × 500 is not above 3000. The level rises after 31 + level
        // spawns, and only then is scrollSpeed recomputed.
        if (spawnTimer2 > 3000) {
            spawnTimer2 = 0;
            spawnObstacle2();
            if (levelTimer < 30 + level) {
                levelTimer++;
            } else {
                if (level < maxLevel2) {
                    level++;
                }
                scrollSpeed = 500 + level * 10;
                levelTimer = 0;
            }
        }
        // Passive score is paid once every baseScore[difficulty] + 1 frames.
        if (gearTimer < baseScore[difficulty]) {
            gearTimer++;
        } else {
            score2 += bonusGainA[difficulty] * multiplier;
            gearTimer = 0;
        }
        spawnEnemy(0);
        updatePhysics(0);
        updateRotors();
    }

    void spawnEnemy(int i) {
        if (cooldown2 == 0) {
            int j = 0;
            do {
                // The first free slot (mode < 0) is taken. When all 10 are busy nothing spawns,
                // but the cooldown still restarts.
                if (j >= 10) {
                    break;
                }
                if (cameras[j].mode >= 0) {
                    j++;
                    continue;
                }
                cameras[j].position.first = 15000;
                cameras[j].position.second = -8000 + (randomRange(0, 5) - 2) * 500;
                cameras[j].position.third = 0;
                cameras[j].velocity.first = -500;
                cameras[j].velocity.second = 0;
                cameras[j].velocity.third = 0;
                cameras[j].width = 1000;
                cameras[j].height = 0;
                if (i == 0) {
                    // The mode 10 enemy appears only when spawnTimer has run out. Otherwise mode 1
                    // grows likelier as level rises, since the threshold is 90 - level.
                    if (spawnTimer == 0) {
                        cameras[j].mode = 10;
                        spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
                    } else if (randomRange(0, 100) > 90 - level) {
                        cameras[j].mode = 1;
                    } else {
                        cameras[j].mode = 0;
                    }
                } else if (randomRange(0, 100) > 90 - level) {
                    cameras[j].mode = 1;
                } else {
                    cameras[j].mode = 0;
                }
                break;
            } while (true);
            cooldown2 = randomRange(35, 40);
        } else {
            cooldown2--;
        }
        // spawnTimer counts down every frame, even for callers that pass a nonzero i.
        if (spawnTimer > 0) {
            spawnTimer--;
        }
    }


    void updatePhysics(int variant) {
        for (int i = 0; i < 20; i++) {
            if (items[i].countA >= 0) {
                if (boostUsed == 0) {
                    items[i].tailSlot.second = 0;
                } else if (boostUsed == cameraIndex) {
                    // A boost sets each live platform's vertical speed to -2 × height /
                    // cameraIndex, but only on the frame when boostUsed still equals cameraIndex.
                    // That speed holds while boostUsed counts down and is cleared at 0, so it acts
                    // for cameraIndex frames and mirrors the platform about height 0. With height
                    // 3000 and cameraIndex 5 the speed is -1200 for 5 frames, ending at -3000.
                    // Integer division can leave a few units over.
                    particleTimers[i] = items[i].headSlot.second / cameraIndex;
                    items[i].tailSlot.second = -particleTimers[i] * 2;
                }
                // Platforms scroll left by scrollSpeed and are freed once their right end passes
                // -12000.
                items[i].headSlot.first += -scrollSpeed;
                items[i].headSlot.second += items[i].tailSlot.second;
                if (items[i].headSlot.first + items[i].countB < -12000) {
                    items[i].countA = -1;
                }
            }
        }

        if (boostUsed > 0) {
            boostUsed--;
        }
        // Sort item indices by descending height
        for (int m = 0; m < 20; m++) {
            // This exchange sort covers all 20 slots, free ones included. Positive height is
            // downward, so the lowest platforms come first and are drawn first, and higher ones
            // paint over them.
            for (int n = m + 1; n < 20; n++) {
                if (items[order[m]].headSlot.second < items[order[n]].headSlot.second) {
                    int swap = order[m];
                    order[m] = order[n];
                    order[n] = swap;
                }
            }

        }

        // hitTarget is dropped once the player's x passes the right end of its platform. A value
        // of -1 means the player is unsupported.
        if (hitTarget >= 0 && players[0].trackA.first > items[hitTarget].headSlot.first + items[hitTarget].countB) {
            hitTarget = -1;
        }
        // Gravity is scaled by (500 - costs[1]) / 500, so with costs[1] = 100 the 220 set in
        // initLevel9 becomes 176 per frame. Height grows downward, and a player past 10000 has
        // fallen out, which sets phase3 to 4.
        int fall = (players[0].trackC.second * (500 - opponents[0].costs[1])) / 500;
        players[0].trackB.second += fall;
        players[0].trackA.second += players[0].trackB.second;
        // flags[1][1] counts rises that start without support. flags[1][0] latches so each rise
        // counts once, and the first frame that ends such a rise pays comboBonus once.
        if (hitTarget == -1 && players[0].trackB.second < 0) {
            if (flags[1][0] == 0) {
                flags[1][1]++;
            }
            flags[1][0] = 1;
        } else {
            if (flags[1][0] == 1) {
                score2 += comboBonus[difficulty] * multiplier;
            }
            flags[1][0] = 0;
        }
        if (players[0].trackA.second > 10000) {
            phase3 = 4;
        }
        for (int n = 0; n < 10; n++) {
            if (cameras[n].mode >= 0) {
                cameras[n].position.first += cameras[n].velocity.first;
                cameras[n].position.second += cameras[n].velocity.second;
                if (cameras[n].height > 0) {
                    if (cameras[n].height < 5) {
                        cameras[n].height++;
                    } else {
                        cameras[n].mode = -1;
                    }
                } else {
                    if (cameras[n].position.first < -12000) {
                        cameras[n].mode = -1;
                    }
                    // The hit box reaches 1500 either side on x and 2000 either side of a point
                    // 1500 above the player.
                    if (abs(players[0].trackA.first - cameras[n].position.first) < 1500 && abs((players[0].trackA.second - 1500) - cameras[n].position.second) < 2000) {
                        score2 += comboBonus[difficulty] * multiplier;
                        if (cameras[n].mode == 10) {
                            hitCount++;
                            if (variant == 0) {
                                hook(50, 50, effectId);
                            }
                            explosionX = n;
                            explosionFrame = 0;
                        } else {
                            // Only modes 0 and 1 reach here, so hitCounts needs at least two
                            // entries.
                            hitCounts[cameras[n].mode]++;
                        }
                        if (cameras[n].mode == 1) {
                            streak = 0;
                        } else {
                            streak++;
                            flashTimer = 5;
                            if (bestStreak < streak) {
                                bestStreak = streak;
                            }
                            // Combo pay is streak × bonus × multiplier, capped at comboLimit ×
                            // bonus × multiplier. With bonus 10, limit 5 and multiplier 2, this
                            // gives 60 at streak 3 and 100 from streak 5 on. Mode 1 enemies reset
                            // the streak instead.
                            if (streak < comboLimit[difficulty]) {
                                hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                            } else {
                                hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                            }
                            score2 += hitScore;
                        }
                        // A hit enemy stops colliding, because height > 0 runs a fade that frees
                        // the slot once height reaches 5.
                        cameras[n].height = 1;
                    }
                }
            }
        }

        for (int n = 0; n < 20; n++) {
            if (items[n].countA >= 0 && players[0].trackA.first >= items[n].headSlot.first && players[0].trackA.first <= items[n].headSlot.first + items[n].countB) {
                if (players[0].trackA.second >= items[n].headSlot.second) {
                    // A landing counts only if the player's previous height (position minus speed)
                    // was at or above the platform's previous top. For a platform moving down, the
                    // check uses the platform's current top instead.
                    if (items[n].tailSlot.second <= 0 && players[0].trackA.second - players[0].trackB.second <= items[n].headSlot.second - items[n].tailSlot.second) {
                        players[0].trackA.second = items[n].headSlot.second;
                        hitTarget = n;
                        // The player takes the platform's vertical speed scaled by (2000 +
                        // costs[2]) / 2000. With costs[2] = 500, a platform rising at -1200
                        // launches the player at -1500.
                        players[0].trackB.second = (items[n].tailSlot.second * (2000 + opponents[0].costs[2])) / 2000;
                    } else if (items[n].tailSlot.second > 0 && players[0].trackA.second - players[0].trackB.second <= items[n].headSlot.second) {
                        players[0].trackA.second = items[n].headSlot.second;
                        hitTarget = n;
                        players[0].trackB.second = (items[n].tailSlot.second * (2000 + opponents[0].costs[2])) / 2000;
                    }
                }
                // The shadow height follows every platform under the player's x, whether the
                // player landed or not. Where spans overlap, the highest slot index wins.
                players[0].trackD.first = players[0].trackA.first;
                players[0].trackD.third = players[0].trackA.third;
                players[0].trackD.second = items[n].headSlot.second;
            }
        }

    }

    void updateRotors() {
        // angle3 advances 10 degrees per frame and wraps. Emitter 1 is rebuilt before each
        // rotation, so rotations do not pile up.
        angle3 += 10;
        if (angle3 >= 360) {
            angle3 -= 360;
        }
        initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 1000, 45, 0);
        for (int i = 0; i < effectEmitters[1].stateA; i++) {
            effectEmitters[1].keys[i].copyFrom(rotateY(effectEmitters[1].keys[i], angle3));
        }

        initRing(effectEmitters[2], effectEmitters[0].headKey, 4, 1000, angle3, 2);
    }

    void renderScene2() {
        viewport2.slotA.first = -300 * level;
        // The camera follows the player's height at quarter scale.
        viewport2.slotA.second = (players[0].trackA.second >> 2) - 15000;
        viewport2.slotA.third = 20000;
        viewport2.slotB.first = 100 * level;
        viewport2.slotB.second = (players[0].trackA.second >> 2) - 5000;
        viewport2.slotB.third = 0;
        cloudPos.first = 0;
        cloudPos.second = -1000;
        cloudPos.third = 0;
        if (phase3 == 1) {
            // In phase3 1 the eye starts offset by 15000 per axis at level2 0 and settles as
            // level2 reaches 30.
            viewport2.slotA.first += (30 - level2) * 500;
            viewport2.slotA.second -= (30 - level2) * 500;
            viewport2.slotA.third += (30 - level2) * 500;
            viewport2.slotA.copyFrom(rotateY(viewport2.slotA, (30 - level2) * 2));
            cloudPos.copyFrom(rotateZ(cloudPos, (30 - level2) * 5));
        }
        if (players[0].trackA.second < -3000) {
            // + binds tighter than >>, so the camera backs off by half of how far the player is
            // above -3000. At -5000, both coordinates shift by 1000.
            viewport2.slotA.third -= players[0].trackA.second + 3000 >> 1;
            viewport2.slotA.second -= players[0].trackA.second + 3000 >> 1;
        }
        if (mode == 1) {
            // The camera sways about X. aimTimer is a target angle of at most 25 that angle2
            // approaches by 1 per frame. Once it is reached the target is cleared, angle2 walks
            // back to 0, and a new target is drawn.
            if (angle2 == 0 && aimTimer == 0) {
                aimTimer = randomRange(5, 10 + level);
                if (aimTimer > 25) {
                    aimTimer = 25;
                }
            } else if (aimTimer > angle2) {
                angle2++;
            } else if (aimTimer < angle2) {
                angle2--;
            } else {
                aimTimer = 0;
            }
            viewport2.slotA.copyFrom(rotateX(viewport2.slotA, angle2));
        }
        updateTransform(viewport2, cloudPos);
        drawIntro();
        renderSprites(0);
        if (level < 2) {
            // The bob offset cycles through 0, 2 and 4.
            int i = (frameCounter % 3) * 2;
            drawImageAligned(digitImages[3], 55, screenHeight - 30, 272);
            drawImageAligned(digitImages[1], 45, (screenHeight - 45) + i, 256);
            drawImageAligned(digitImages[0], 55, (screenHeight - 60) + i, 272);
        }
        drawPlayerStatus();
        drawHud();
        drawCombo(screenWidth - 70, 40);
    }

    void renderSprites(int i) {
        final Vector3 vec = new Vector3();
        final Vector3 vec2 = new Vector3();
        final int[] xs = new int[4];
        final int[] ys = new int[4];
        final Context context = new Context();
        final Table20 table20 = new Table20();
        vec.second = 0;
        vec.third = -2000;
        vec.first = -20000;
        pointA.copyFrom(projectToScreen(vec, attributes, viewport2));
        vec.first = 30000;
        pointB.copyFrom(projectToScreen(vec, attributes, viewport2));
        setColorRgb(110, 232, 221);
        // The ground line at height 0 is drawn three pixels thick.
        drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
        drawLine(pointA.x, pointA.y + 1, pointB.x, pointB.y + 1);
        drawLine(pointA.x, pointA.y - 1, pointB.x, pointB.y - 1);
        for (int j = 0; j < 10; j++) {
            if (cameras[j].mode < 0) {
                continue;
            }
            // The hit mode 10 enemy plays four explosion frames, then its slot is freed.
            if (explosionX == j) {
                pointA.copyFrom(projectToScreen(cameras[j].position, attributes, viewport2));
                drawImageAligned(explosionImages[explosionFrame], pointA.x, pointA.y, 65552);
                explosionFrame++;
                if (explosionFrame == 4) {
                    explosionFrame = 0;
                    explosionX = -1;
                    cameras[j].mode = -1;
                }
                continue;
            }
            if (cameras[j].mode == 10) {
                if (cameras[j].height == 0) {
                    buildPentagon(effectEmitters[1], cameras[j].position, packRgb(0, 0, 0));
                    continue;
                }
                context.copyFrom(effectEmitters[1]);
            } else {
                context.copyFrom(effectEmitters[2]);
            }
            context.headKey.copyFrom(cameras[j].position);
            table20.copyFrom(buildShape(context, attributes, viewport2));
            if (cameras[j].height > 0) {
                context.headKey.copyFrom(cameras[j].position);
                table20.copyFrom(buildShape(context, attributes, viewport2));
                setColorRgb(0, 0, 0);
                drawPolygon(table20.valuesA, table20.valuesB, table20.count);
            } else {
                buildSpinSlice(context, cameras[j].position, cameras[j].mode);
            }
        }

        for (int j = 0; j < 20; j++) {
            int k = order[j];
            if (items[k].countA >= 0) {
                vec.first = items[k].headSlot.first + (items[k].countB >> 1);
                vec.second = items[k].headSlot.second;
                vec.third = items[k].headSlot.third - 2000;
                pointA.copyFrom(projectToScreen(vec, attributes, viewport2));
                vec.first = items[k].headSlot.first + (items[k].countB >> 1);
                vec.second = 0;
                vec.third = items[k].headSlot.third - 2000;
                pointB.copyFrom(projectToScreen(vec, attributes, viewport2));
                setColorRgb(110, 232, 221);
                drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
                vec.first = items[k].headSlot.first;
                vec.second = items[k].headSlot.second;
                vec.third = items[k].headSlot.third - 2000;
                pointA.copyFrom(projectToScreen(vec, attributes, viewport2));
                vec.first = items[k].headSlot.first + items[k].countB;
                vec.second = items[k].headSlot.second;
                vec.third = items[k].headSlot.third - 2000;
                pointB.copyFrom(projectToScreen(vec, attributes, viewport2));
                vec.first = items[k].headSlot.first;
                vec.second = items[k].headSlot.second;
                vec.third = items[k].headSlot.third + 2000;
                pointC.copyFrom(projectToScreen(vec, attributes, viewport2));
                vec.first = items[k].headSlot.first + items[k].countB;
                vec.second = items[k].headSlot.second;
                vec.third = items[k].headSlot.third + 2000;
                pointD.copyFrom(projectToScreen(vec, attributes, viewport2));
                xs[0] = pointA.x;
                ys[0] = pointA.y;
                xs[1] = pointB.x;
                ys[1] = pointB.y;
                // Corners go A, B, D, C around the slab so the quad does not cross itself.
                xs[2] = pointD.x;
                ys[2] = pointD.y;
                xs[3] = pointC.x;
                ys[3] = pointC.y;
                setColorRgb(255, 192, 60);
                fillPolygon(xs, ys, 4);
                setColorRgb(68, 168, 108);
                drawPolygon(xs, ys, 4);
            }
        }

        if (players[0].trackD.second >= players[0].trackA.second) {
            // The shadow shrinks by 1/32 of the gap, so a gap of 6400 gives size 800. It is drawn
            // only when the shadow height is at or below the player.
            int size = 1000 - ((players[0].trackD.second - players[0].trackA.second) >> 5);
            initRing(context, players[0].trackD, 12, size, 0, 1);
            table20.copyFrom(buildShape(context, attributes, viewport2));
            setColorRgb(128, 128, 128);
            fillPolygon(table20.valuesA, table20.valuesB, table20.count);
        }
        opponents[0].board.copyFrom(players[0].trackA);
        // The character is drawn 600 above the player's point.
        opponents[0].board.second -= 600;
        vec.first = 1000;
        vec.second = 0;
        vec.third = 0;
        vec2.first = 0;
        vec2.second = 1000;
        vec2.third = 0;
        opponents[0].map.copyFrom(buildMatrix(1000, vec, vec2));
        advanceAnimation(opponents[0]);
        renderCharacter(opponents[0], viewport2, attributes);
    }

    void drawIntro() {
        // phase2 3 only copies the finished background. 0 draws the backdrop once, 1 slides the
        // intro layer in, and 2 keeps animating.
        if (phase2 == 3) {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
            return;
        }
        explosionTimer += 2;
        if (explosionTimer > 360) {
            explosionTimer -= 360;
        }
        if (phase2 == 0) {
            setColor(explosionY);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            for (int i = 0; i < 3; i++) {
                drawImageAligned(iconImages2[0], 108 * i, statusTextY - 60, 256);
            }

            drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
            phase2 = 1;
        } else {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        }
        if (menuFlag == 0) {
            pointB.y = 0;
        } else if (phase3 == 1) {
            // The slide offset is (30 - level2) × 10: 300 at level2 0 and 0 at 30, when phase2
            // moves to 2.
            pointB.y = (30 - level2) * 10;
        } else {
            pointB.y = 0;
        }
        if (phase2 == 1) {
            pointA.x = statusTextX;
            pointA.y = statusTextY + pointB.y;
            drawImageAligned(iconImages2[1], pointA.x - 106, pointA.y + 34, 256);
            drawImageAligned(iconImages2[2], pointA.x - 11, pointA.y + 67, 256);
            drawImageAligned(iconImages2[4], pointA.x - 81, pointA.y + 115, 256);
            if (pointB.y == 0) {
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                phase2 = 2;
            }
        }
        // The factor before >> 10 sets how far each floating image sways.
        pointA.x = statusTextX + ((5 * sin(explosionTimer)) >> 10);
        pointA.y = (statusTextY - pointB.y) + ((10 * cos(explosionTimer)) >> 10);
        drawImageAligned(iconImages2[3], pointA.x - 108, pointA.y - 42, 256);
        pointA.x = statusTextX + ((10 * sin(explosionTimer)) >> 10);
        pointA.y = (statusTextY - pointB.y) + ((20 * cos(explosionTimer)) >> 10);
        drawImageAligned(iconImages2[3], pointA.x - 84, pointA.y - 35, 256);
        pointA.x = statusTextX + ((10 * cos(explosionTimer)) >> 10);
        pointA.y = (statusTextY - pointB.y) + ((10 * sin(explosionTimer)) >> 10);
        drawImageAligned(iconImages2[3], pointA.x - 91, pointA.y - 99, 256);
        drawImageAligned(iconImages2[4], pointA.x + 14, pointA.y - 56, 256);
        drawImageAligned(iconImages2[4], pointA.x + 54, pointA.y - 53, 256);
        drawImageAligned(iconImages2[5], pointA.x + 31, pointA.y - 72, 256);
        pointA.x = (statusTextX - 25) + ((20 * sin(explosionTimer)) >> 10);
        pointA.y = (statusTextY - pointB.y) - 119 + ((10 * cos(explosionTimer)) >> 10);
        drawImageAligned(carImages[2], pointA.x, pointA.y + 15, 256);
        drawImageAligned(carImages[1], pointA.x + 12, pointA.y + 4, 256);
        drawImageAligned(carImages[0], pointA.x + 41, pointA.y - 2, 256);
        drawImageAligned(carImages[1], pointA.x + 79, pointA.y + 16, 256);
        // With menuFlag 0 the intro is drawn once and then frozen in phase2 3.
        if (menuFlag == 0) {
            drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
            phase2 = 3;
        }
    }

    void spawnObstacle2() {
        // i = 1 limits each call to one platform. With no free slot, nothing spawns.
        int i = 1;
        for (int j = 0; j < 20; j++) {
            if (items[j].countA == -1) {
                if (lastItemIndex < 0) {
                    items[j].headSlot.first = -6000;
                    items[j].headSlot.second = 0;
                    items[j].headSlot.third = 0;
                    items[j].tailSlot.first = -6000;
                    items[j].tailSlot.second = 0;
                    items[j].tailSlot.third = 0;
                    items[j].countB = 5000;
                } else {
                    // Each new platform starts where the previous one ends, so the track has no
                    // horizontal gaps.
                    items[j].headSlot.first = items[lastItemIndex].headSlot.first + items[lastItemIndex].countB;
                    int k;
                    // The rare branch subtracts 3 instead of 5, so its lowest roll gives -3000
                    // rather than -5000.
                    if (randomRange(0, 100) < 95 + level / 2) {
                        k = (randomRange(0, 11) - 5) * 1000;
                    } else {
                        k = (randomRange(0, 9) - 3) * 1000;
                    }
                    items[j].headSlot.second = k;
                    lastSpawnDelta = k;
                    // Width shrinks with level. At level 2 with a roll of 20, it is 7000 + 2000 -
                    // 100 = 8900.
                    if (level < 3) {
                        items[j].countB = 7000 + randomRange(10, 30) * 100 - (level * 50);
                    } else if (level < 7) {
                        items[j].countB = 7000 + randomRange(5, 30) * 100 - (level * 100);
                    } else {
                        items[j].countB = 7000 + randomRange(0, 30) * 100 - (level * 150);
                    }
                    items[j].tailSlot.first = -500;
                    items[j].tailSlot.second = 0;
                }
                items[j].countA = 1;
                lastItemIndex = j;
                if (--i <= 0) {
                    return;
                }
            }
        }

    }

    void setDirection(int i) {
        // Each direction accepts a negative key code or its numeric key. Other keys leave dirFlag
        // unchanged.
        switch (i) {
            case -4:
            case '6':
                dirFlag = 2;
                return;

            case -3:
            case '4':
                dirFlag = 1;
                return;
        }
    }

    // Activates the first free enemy slot at a random position.
    void spawnEnemy() {
        int idx = 0;
        // Only slots 0 to 7 are used; when all are busy the call does nothing.
        while (idx < 8 && enemies6[idx].level != 0) {
            idx++;
        }
        if (idx >= 8) {
            return;
        }
        // The position is a random multiple of 10 near the range -15000 to 15000; a draw of 2000
        // gives 5000.
        enemies6[idx].quests.first = (randomRange(0, 3000) - 1500) * 10;
        enemies6[idx].quests.second = (randomRange(0, 3000) - 1500) * 10;
        enemies6[idx].deaths = 1000;
        // Rank 0 enemies chase a player and get their velocity recomputed each frame; other ranks
        // drift with a random speed of 300 plus a multiple of 20.
        enemies6[idx].rank = randomRange(0, 100) % 3;
        if (enemies6[idx].rank != 0) {
            enemies6[idx].achievements.first = 300 + randomRange(0, 10) * 20;
            enemies6[idx].achievements.second = 300 + randomRange(0, 10) * 20;
        }
        enemies6[idx].kills = 0;
        enemies6[idx].level = 2;
        activeEnemies2++;
    }

    void moveEnemy(int idx, int ms) {
        int[] delta = new int[2];
        int dinableAux;
        int nux;

        if (enemies6[idx].level == 0) {
            return;
        }
        // Enemy level values: 0 free slot, 2 spawning, 1 active, 3 knocked away. A spawning enemy
        // stays put while player 0 is grounded, but once the player leaves the ground it moves and
        // collides like an active one.
        if (enemies6[idx].level == 2) {
            if (enemies6[idx].kills < 30) {
                enemies6[idx].kills++;
            } else {
                enemies6[idx].kills = 500 + level * 10;
                enemies6[idx].level = 1;
            }
            if (players[0].flagA == 0) {
                return;
            }
        } else if (enemies6[idx].level == 3) {
            enemies6[idx].quests.first += enemies6[idx].achievements.first;
            enemies6[idx].quests.second += enemies6[idx].achievements.second;
            enemies6[idx].kills++;
            // Knocked enemies use a wider limit than the 30000 bounce, so they fly out instead of
            // bouncing back, and their slot is freed.
            if (abs(enemies6[idx].quests.first) > 33000 || abs(enemies6[idx].quests.second) > 33000) {
                enemies6[idx].kills = 0;
                enemies6[idx].level = 0;
            }
            return;
        }

        enemies6[idx].quests.first += enemies6[idx].achievements.first;
        enemies6[idx].quests.second += enemies6[idx].achievements.second;

        for (int i = 0; i < 1 + playerCount; i++) {
            dinableAux = obstacles[i].alpha.first - enemies6[idx].quests.first;
            nux = obstacles[i].alpha.second - enemies6[idx].quests.second;
            delta[i] = approxDistance(dinableAux, nux);

            // The hit radius grows by 500 for each flagA step, so jumping players reach enemies
            // from farther away than grounded ones.
            if (delta[i] < obstacles[i].lengthX + enemies6[idx].deaths + players[i].flagA * 500) {
                int divisor = delta[i] / 10;

                if (players[i].flagA == 0) {
                    // the enemy pushes the player away
                    obstacles[i].beta.first = dinableAux * 300 / divisor;
                    obstacles[i].beta.second = nux * 300 / divisor;

                    if (playerCount != 1 || mode != 0) {
                        // The penalty always goes to players[0], whichever player was pushed.
                        players[0].countB -= 1000;
                    }
                    obstacles[i].lengthV = 1;
                } else if (players[i].flagA == 1) {
                    // a jumping player knocks the enemy away
                    enemies6[idx].level = 3;
                    // The active count drops at the moment of the knock, not when the slot is
                    // later freed.
                    activeEnemies2--;
                    enemies6[idx].kills = 0;

                    enemies6[idx].achievements.first = -dinableAux * 300 / divisor;
                    enemies6[idx].achievements.second = -nux * 300 / divisor;

                    if (playerCount != 1 || mode != 0) {
                        players[0].countB += 1500;

                        streak++;
                        flashTimer = 5;
                        if (streak > bestStreak) {
                            bestStreak = streak;
                        }
                        if (streak < comboLimit[difficulty]) {
                            hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                        } else {
                            hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                        }
                        score2 += hitScore;

                        cameraHeight2++;
                    }
                    // One knock per enemy per frame; the remaining players, the bounce and the
                    // chase are skipped.
                    return;
                }
            }
        }

        // Reversing both components bounces an enemy back into the play area.
        if (abs(enemies6[idx].quests.first) > 30000 || abs(enemies6[idx].quests.second) > 30000) {
            enemies6[idx].achievements.first *= -1;
            enemies6[idx].achievements.second *= -1;
        }

        if (enemies6[idx].rank == 0) {
            // chase the nearest player
            int distance;
            if (playerCount == 1 && delta[0] > delta[1]) {
                distance = delta[1];
                dinableAux = obstacles[1].alpha.first - enemies6[idx].quests.first;
                nux = obstacles[1].alpha.second - enemies6[idx].quests.second;
            } else {
                distance = delta[0];
                dinableAux = obstacles[0].alpha.first - enemies6[idx].quests.first;
                nux = obstacles[0].alpha.second - enemies6[idx].quests.second;
            }

            int divisor;
            // Far enemies move slower: at distance 20000 the speed is about 20000 * 20 / 2000 =
            // 200, at 5000 about 5000 * 20 / 250 = 400.
            if (distance > 10000) {
                divisor = distance / 10;
            } else {
                divisor = distance / 20;
            }

            // Distances under 20 would give a zero divisor here.
            if (divisor == 0) {
                divisor = 1;
            }

            enemies6[idx].achievements.first = dinableAux * 20 / divisor;
            enemies6[idx].achievements.second = nux * 20 / divisor;
        }

        // Active enemies count down from 500 + level * 10 frames, then reroll the movement rank
        // and use 100-frame periods after that.
        if (enemies6[idx].level == 1) {
            enemies6[idx].kills--;
            if (enemies6[idx].kills == 0) {
                enemies6[idx].rank = randomRange(0, 3);
                enemies6[idx].kills = 100;
            }
        }
    }

    void drawEnemy(int idx, int ms) {
        Vector3 vectorAux1 = new Vector3();

        if (enemies6[idx].level == 0) {
            return;
        }
        // blink while spawning
        if (enemies6[idx].level == 2 && (enemies6[idx].kills % 5 < 2)) {
            return;
        }

        enemies6[idx].stats.copyFrom(projectToScreen(enemies6[idx].quests, attributes, viewport2));

        if (playerCount == 0) {
            enemies6[idx].wins = 10;
            pointA.x = enemies6[idx].stats.x - enemies6[idx].wins;
            pointA.y = enemies6[idx].stats.y - enemies6[idx].wins;
            pointB.x = pointB.y = enemies6[idx].wins * 2;

            setColorRgb(128, 128, 128);
            fillArc(pointA.x, pointA.y, pointB.x, pointB.y, 0, 360);
        }

        int distance = approxDistance(enemies6[idx].achievements.first, enemies6[idx].achievements.second) / 10;
        if (distance == 0) {
            distance = 1;
        }
        // offset perpendicular to the direction of movement
        int vx = -enemies6[idx].achievements.second * 100
                / distance;
        int vy = enemies6[idx].achievements.first * 100
                / distance;

        vectorAux1.first = enemies6[idx].quests.first + vx;
        vectorAux1.second = enemies6[idx].quests.second + vy;
        vectorAux1.third = enemies6[idx].quests.third + 500;

        pointA.copyFrom(projectToScreen(vectorAux1, attributes, viewport2));

        // ms 0 draws sprites; any other value draws circles whose radius is the projected width of
        // a fixed world offset, so they shrink with depth.
        if (ms == 0) {
            drawImageAligned(ballImages[7 + textWidth], pointA.x, pointA.y, 65552);
        } else {
            vectorAux1.first += 500;
            pointB.copyFrom(projectToScreen(vectorAux1, attributes, viewport2));

            int nux = abs(pointB.x - pointA.x);
            setColorRgb(0, 0, 128);
            fillArc(pointA.x - nux, pointA.y - nux, nux * 2, nux * 2, 0, 360);
        }

        vectorAux1.first = enemies6[idx].quests.first - vx;
        vectorAux1.second = enemies6[idx].quests.second - vy;
        vectorAux1.third = enemies6[idx].quests.third + 500;

        pointA.copyFrom(projectToScreen(vectorAux1, attributes, viewport2));
        if (ms == 0) {
            drawImageAligned(ballImages[7 + textWidth], pointA.x, pointA.y, 65552);
        } else {
            vectorAux1.first += 100;
            pointB.copyFrom(projectToScreen(vectorAux1, attributes, viewport2));
            int nux = abs(pointB.x - pointA.x);
            setColorRgb(0, 0, 128);
            fillArc(pointA.x - nux, pointA.y - nux, nux * 2, nux * 2, 0, 360);
        }

        vectorAux1.copyFrom(enemies6[idx].quests);
        vectorAux1.third += 1200;
        pointA.copyFrom(projectToScreen(vectorAux1, attributes, viewport2));
        if (ms == 0) {
            drawImageAligned(ballImages[4 + textWidth], pointA.x, pointA.y, 65552);
        } else {
            vectorAux1.first += 1200;
            pointB.copyFrom(projectToScreen(vectorAux1, attributes, viewport2));
            int nux = abs(pointB.x - pointA.x);
            setColorRgb(0, 128, 0);
            fillArc(pointA.x - nux, pointA.y - nux, nux * 2, nux * 2, 0, 360);
        }
    }

    // Projects all drawable objects and sorts their indices by depth.
    void updateDrawOrder() {
        int[] visionTimer = new int[17];
        Vector3 aux = new Vector3();

        if (playerCount == 0) {
            aimSpeeds[0] = 5;
            aimSpeeds[1] = 10;
        } else {
            aux.first = 0;
            aux.second = 0;
            aux.third = 0;
            pointA.copyFrom(projectToScreen(aux, attributes, viewport2));

            aux.first = 700;
            aux.second = 0;
            aux.third = 0;
            pointB.copyFrom(projectToScreen(aux, attributes, viewport2));
            // Projected width of 700 world units at the origin, so sizes follow the current zoom.
            aimSpeeds[0] = abs(pointB.x - pointA.x);
            aimSpeeds[1] = (aimSpeeds[0] * 2);
        }

        // Ids in order: 0 to 7 are enemies6, 8 to 12 enemies3, 13 and 15 the ground positions of
        // players 0 and 1, 14 and 16 their tracked positions. Depth is stored per id, so order
        // must hold each of 0 to 16 exactly once.
        for (int i = 0; i < 17; i++) {
            if (order[i] < 8) {
                aux.copyFrom(transformPoint(viewport2, enemies6[order[i]].quests));
                visionTimer[order[i]] = aux.third;

                enemies6[order[i]].stats.copyFrom(toScreenPos(attributes, aux));
            }
            else {
                if (order[i] < 13) {
                    aux.copyFrom(transformPoint(viewport2, enemies3[order[i] - 8].quests));
                    visionTimer[order[i]] = aux.third;

                    enemies3[order[i] - 8].stats.copyFrom(toScreenPos(attributes, aux));
                }
                else {
                    if (order[i] == 13 || order[i] == 15) {
                        int playerId = 0;
                        if (order[i] == 13) playerId = 0;
                        else  playerId = 1;
                        aux.first = obstacles[playerId].alpha.first;
                        aux.second = obstacles[playerId].alpha.second;
                        aux.third = 0;
                        aux.copyFrom(transformPoint(viewport2, aux));
                        visionTimer[order[i]] = aux.third;
                        obstacles[playerId].delta.copyFrom(projectToScreen(obstacles[playerId].alpha, attributes, viewport2));
                    }else if (order[i] == 14 || order[i] == 16){
                        int playerId2 = 0;
                        if (order[i] == 14) playerId2 = 0;
                        else  playerId2 = 1;
                        aux.copyFrom(transformPoint(viewport2, players[playerId2].trackA));
                        visionTimer[order[i]] = aux.third;
                    }
                }

            }
        }

        // Exchange sort on view depth, ascending; with 17 items the quadratic cost is small.
        for (int i = 0; i < 17; i++) {
            for (int j = i + 1; j < 17; j++) {
                if (visionTimer[order[i]] > visionTimer[order[j]]) {
                    int aux3 = order[i];
                    order[i] = order[j];
                    order[j] = aux3;
                }
            }
        }
    }

    void keyPressed2(int keyCode) {
        switch (keyCode) {
            // jump; pressed again early in the jump it becomes a double jump
            case -5:
            case 53:
                if (players[0].flagA == 0) {
                    players[0].countC = 0;
                    players[0].flagA = 1;
                } else if (players[0].flagA == 1 && players[0].countC < 5) {
                    players[0].flagA = 2;
                    players[0].flagC = 1;
                }
                break;
            default:
                break;
        }
    }

    void initLevel() {
        setBounds(attributes, 0, 4, 100, 100);
        resetState();

        if (playerCount == 0) {
            spawnRate = opponents[0].costs[0];
        } else {
            spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
        }

        baseSpawnDelay = 170;

        // A higher spawnRate narrows the random extra delay: spawnRate 50 gives spawnRange 40, so
        // the first delay falls in 170 to 210.
        spawnRange = 80 * (100 - spawnRate) / 100;
        spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);

        if (playerCount == 0 && mode == 1) {
            level = 5;
        }

        setForVec(viewport2, 0, 0, 0);
        setIfVec(viewport2, 0, 0, 0);

        ballsLeft = 0;
        ballsShot = 0;
        bestTime = 0;

        for (int i = 0; i < 15; i++) {
            enemies[i].reset();
        }

        for (int i = 0; i < 15; i++) {
            // Segment 0 starts at the origin and solid (dx 1).
            if (i == 0) {
                enemies[0].velocity.first = 0;
                enemies[0].velocity.second = 0;
                enemies[0].velocity.third = 0;
                enemies[0].dx = 1;
                enemies[0].dy = 0;
            } else if (nextState == 11) {
                spawnEnemy(i, 1);
            } else {
                spawnEnemy(i, 0);
            }
            order[i] = i;
        }

        enemyHead = 0;
        scrollSpeed = 0;

        for (int i = 0; i < 3; i++) {
            players[i].reset();
        }

        players[0].flagA = 0;
        players[0].flagC = 0;
        // The player starts on segment 7, which is forced solid so the first frame does not fall.
        players[0].countD = 7;
        players[0].countC = 0;
        players[0].trackA.copyFrom(enemies[players[0].countD].velocity);
        players[0].countB = 0;

        obstacles[0].lengthV = 0;
        enemies[players[0].countD].dx = 1;

        angle3 = 0;

        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }

        initRing(effectEmitters[0],
                effectEmitters[0].headKey,
                5, 150, angle3, 2);

        initRing(effectEmitters[1],
                effectEmitters[1].headKey,
                5, 100, 45, 0);

        for (int i = 0; i < effectEmitters[1].stateA; i++) {
            effectEmitters[1].keys[i].copyFrom(rotateZ(effectEmitters[1].keys[i], angle3));
        }

        initRing(effectEmitters[2],
                effectEmitters[2].headKey,
                10, 150, angle3, 2);

        // Halving every even key gives ring 2 alternating radii of 150 and 75.
        for (int i = 0; i < effectEmitters[2].stateA; i += 2) {
            effectEmitters[2].keys[i].first /= 2;
            effectEmitters[2].keys[i].second /= 2;
        }
    }

    boolean loadImages5() {
        explosionY = packRgb(255, 255, 255);
        setColor(explosionY);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);

        explosionTimer = 0;

        anchors[0].x = statusTextX;
        anchors[0].y = statusTextY;

        // loadedFlags[13] keeps the ten digit images from being loaded twice; unloadImages clears
        // it.
        if (loadedFlags[13] == 0) {
            for (int i = 0; i < 10; i++) {
                imageName = "i_N" + i;
                imageBi[i] = loadImage(imageName);
            }
            loadedFlags[13] = 1;
        }

        return true;
    }

    void unloadImages() {
        if (loadedFlags[13] == 1) {
            for (int i = 0; i < 10; i++) {
                imageBi[i] = null;
            }
            loadedFlags[13] = 0;
        }
    }

    void updateGame4() {
        // Scroll speed rises with level and reaches the cap of 38 at level 16.
        scrollSpeed = (30 + level / 2);
        if (scrollSpeed > 38) {
            scrollSpeed = 38;
        }

        // Levels last 200 + level * 5 frames, so 220 frames at level 4; level stops rising at
        // maxLevel2.
        if (levelTimer < (200 + level * 5)) {
            levelTimer++;
        } else {
            levelTimer = 0;
            if (level < maxLevel2) {
                level++;
            }
        }

        advanceTrack(0);

        if (spawnTimer > 0) spawnTimer--;

        if (flags[0][0] == 0 && score2 >= 100) if (bestStreak == 0) flags[0][0] = 1;

        if (players[0].trackA.third <= 0) {
            obstacles[0].lengthV = 0;
            phase3 = 4;
        }

        pointA.copyFrom(projectToScreen(players[0].trackA, attributes, viewport2));

        // the player has left the visible area
        if (abs(statusTextX - pointA.x) > statusTextX + 10 || abs(statusTextY - pointA.y) > statusTextY + 20) {
            phase3 = 4;
            if (players[0].trackA.third > 1500) {
                flags[1][0] = 1;
            }
        }

        rotateOrbits();
    }

    void rotateOrbits() {
        // reset orbital systems before reinitializing them
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }

        // Advances 10 degrees per frame and wraps at 360.
        angle3 += 10;
        if (angle3 >= 360) {
            angle3 -= 360;
        }

        initRing(effectEmitters[1],
                effectEmitters[1].headKey,
                5, 130, 45, 0);

        for (int i = 0; i < effectEmitters[1].stateA; i++) {
            effectEmitters[1].keys[i].copyFrom(rotateZ(effectEmitters[1].keys[i], angle3));
        }

        initRing(effectEmitters[0],
                effectEmitters[0].headKey,
                5, 150, angle3, 2);

        initRing(effectEmitters[2],
                effectEmitters[2].headKey,
                10, 150, angle3, 2);

        for (int i = 0; i < effectEmitters[2].stateA; i += 2) {
            effectEmitters[2].keys[i].first /= 2;
            effectEmitters[2].keys[i].second /= 2;
        }
    }

    void advanceTrack(int ms) {
        for (int i = 0; i < 15; i++) {
            // The 15 segments form a ring moving toward the camera by scrollSpeed each frame; one
            // that passes 0 is respawned and the next index becomes the head.
            enemies[i].velocity.third -= scrollSpeed;

            if (enemies[i].velocity.third < 0) {
                spawnEnemy(i, ms);

                enemyHead = i + 1;
                if (enemyHead >= 15) {
                    enemyHead -= 15;
                }

                // The camera aims at the segment 7 past the head, wrapped into 0 to 14.
                int targetIdx = enemyHead + 7;
                if (targetIdx >= 15) {
                    targetIdx -= 15;
                }
                aimOrigin.copyFrom(enemies[targetIdx].velocity);
                // aimOrigin holds one fifth of the gap between that segment and the view, an
                // easing step.
                aimOrigin.first = (aimOrigin.first - viewport2.slotB.first) / 5;
                aimOrigin.second = (aimOrigin.second - viewport2.slotB.second) / 5;
                aimOrigin.third = (aimOrigin.third - viewport2.slotB.third) / 5;
            }

            // Segment types 2 and 3 alternate, spending 10 frames as 2 and 20 frames as 3.
            if (enemies[i].dx == 2) {
                if (enemies[i].dy < 10) {
                    enemies[i].dy++;
                } else {
                    enemies[i].dx = 3;
                    enemies[i].dy = 0;
                }
            } else if (enemies[i].dx == 3) {
                if (enemies[i].dy < 20) {
                    enemies[i].dy++;
                } else {
                    enemies[i].dx = 2;
                    enemies[i].dy = 0;
                }
            }

            // dz counts up from -5 and stops at -1, so a landing triggers the hit effect only
            // while dz is 0 or above.
            if (enemies[i].dz < -1) {
                enemies[i].dz++;
            }
        }

        if (players[0].flagA == 0) {
            players[0].trackA.copyFrom(enemies[players[0].countD].velocity);
        } else if (players[0].flagA == 3) {
            // dx 0 means no ground under the player: gravity removes 100 height per frame, floored
            // at 0, which updateGame4 then treats as game over.
            if (enemies[players[0].countD].dx == 0) {
                // no ground below: fall
                players[0].trackB.third -= 100;

                players[0].trackA.first += players[0].trackB.first;
                players[0].trackA.second += players[0].trackB.second;
                players[0].trackA.third += players[0].trackB.third;

                if (players[0].trackA.third < 0) {
                    players[0].trackA.third = 0;
                }
            } else {
                players[0].trackA.copyFrom(enemies[players[0].countD].velocity);

                players[0].flagA = 0;
                // Landing on type 3 extends the combo; landing on type 2 breaks it and gives base
                // score only.
                if (enemies[players[0].countD].dx == 3) {
                    streak++;
                    flashTimer = 5;
                    if (bestStreak < streak) {
                        bestStreak = streak;
                    }
                    // Combo score grows with the streak until comboLimit, then stays flat. With
                    // multiplier 10, limit 5 and global multiplier 2, streak 3 scores 60 and
                    // streak 5 or more scores 100.
                    if (streak < comboLimit[difficulty]) {
                        hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                    } else {
                        hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                    }

                    score2 += hitScore;

                    // At most 5 landing effects run at once; when all are busy no effect is
                    // started.
                    for (int i = 0; i < 5; i++) {
                        if (bones[i].zone == 0) {
                            bones[i].offset.copyFrom(enemies[players[0].countD].velocity);
                            bones[i].layer = 0;
                            bones[i].zone = 1;
                            break;
                        }
                    }
                } else if (enemies[players[0].countD].dx == 2) {
                    streak = 0;

                    score2 += comboBonus[difficulty] * multiplier;

                    cameraHeight2 = enemies[players[0].countD].dz;
                }

                if (enemies[players[0].countD].dz >= 0) {
                    hitCount++;

                    if (ms == 0) {
                        hook(50, 50, effectId);
                    }

                    explosionX = 0;
                    explosionFrame = 0;

                    enemies[players[0].countD].dz = -5;
                }
            }

            // Landing or falling always restarts the jump frame counter.
            players[0].countC = 0;
        } else {
            if (players[0].flagA == 1) {
                // On the first jump frame the per-frame step is set to reach the next segment in 6
                // frames.
                if (players[0].countC == 0) {
                    int em = players[0].countD + 1;
                    if (em >= 15) {
                        em -= 15;
                    }

                    players[0].trackB.first = (enemies[em].velocity.first - players[0].trackA.first) / 6;
                    players[0].trackB.second = (enemies[em].velocity.second - players[0].trackA.second) / 6;
                    players[0].trackB.third = (enemies[em].velocity.third - players[0].trackA.third) / 6;
                }

                players[0].countC++;

                // After 6 frames the player is on the next segment (wrapped) and lands, in state
                // 3.
                if (players[0].countC == 6) {
                    players[0].countD++;
                    if (players[0].countD >= 15) {
                        players[0].countD -= 15;
                    }

                    players[0].flagA = 3;

                    score2 += bonusGainA[difficulty] * multiplier;

                    if (flags[2][0] < 7) {
                        flags[2][0] = 0;
                    }
                    System.out.println("" + flags[2][0]);
                }
            } else if (players[0].flagA == 2) {
                if (players[0].flagC == 1) {
                    int em = players[0].countD + 2;
                    if (em >= 15) em -= 15;

                    // Steps are never zero: a double jump is only accepted while countC is below
                    // 5, so 8 - countC is at least 4. Pressed at countC 3, the player reaches the
                    // segment two ahead in 5 frames.
                    int steps = 8 - players[0].countC;
                    players[0].trackB.first = (enemies[em].velocity.first - players[0].trackA.first) / steps;
                    players[0].trackB.second = (enemies[em].velocity.second - players[0].trackA.second) / steps;
                    players[0].trackB.third = (enemies[em].velocity.third - players[0].trackA.third) / steps;

                    players[0].flagC = 0;

                    score2 += bonusGainA[difficulty] * multiplier;
                }

                players[0].countC++;

                // A double jump spans two segments and always ends at frame 8.
                if (players[0].countC == 8) {
                    players[0].countD += 2;
                    if (players[0].countD >= 15) {
                        players[0].countD -= 15;
                    }

                    players[0].flagA = 3;

                    if (flags[2][0] < 7) {
                        flags[2][0]++;
                    }
                    System.out.println("" + flags[2][0]);
                }
            }

            players[0].trackA.first += players[0].trackB.first;
            players[0].trackA.second += players[0].trackB.second;
            players[0].trackA.third += players[0].trackB.third;
        }

        // Each active landing effect lasts 6 frames, then its slot is freed.
        for (int i = 0; i < 5; i++) {
            if (bones[i].zone == 1) {
                bones[i].offset.third += scrollSpeed;
                if (bones[i].layer < 5) {
                    bones[i].layer++;
                } else {
                    bones[i].layer = 0;
                    bones[i].zone = 0;
                }
            }
        }
    }

	void updateCamera() {

		Vector3 step = new Vector3();

		if (phase3 == 1) { // scene1
			// Cells form a ring buffer of 15 starting at enemyHead, so one subtraction of 15 wraps
			// the index; for example head 12 plus 7 gives 19, which becomes cell 4.
			int i = (enemyHead + 7);
			if (i >= 15)
				i -= 15;
			// In scene 1 the target moves a fifth of the way toward the cell 7 ahead each frame; a
			// gap of 1000 closes by 200.
			aimOrigin.copyFrom(enemies[i].velocity);
			aimOrigin.first = (aimOrigin.first - viewport2.slotB.first) / 5;
			aimOrigin.second = (aimOrigin.second - viewport2.slotB.second) / 5;
			aimOrigin.third = (aimOrigin.third - viewport2.slotB.third) / 5;
		} else if (phase3 == 4) { // scene4
			// In scene 4 the last offset shrinks by a fifth per frame, so the target drifts to a
			// stop instead of jumping.
			aimOrigin.first /= 5;
			aimOrigin.second /= 5;
			aimOrigin.third /= 5;
		}
		viewport2.slotB.first += aimOrigin.first;
		viewport2.slotB.second += aimOrigin.second;
		viewport2.slotB.third += aimOrigin.third;

		cameraTarget.first = viewport2.slotB.first;
		cameraTarget.second = viewport2.slotB.second + 3000;
		if (obstacles[0].lengthV == 0)
			cameraTarget.third = viewport2.slotB.third + 5000;
		else
			cameraTarget.third = viewport2.slotB.third + 7000;

		// The eye trails the target by (0, 3000, 5000 or 7000). Depth eases at a tenth per frame,
		// slower than x and y. Integer division leaves it up to 4 or 9 units short.
		step.first = (cameraTarget.first - viewport2.slotA.first) / 5;
		step.second = (cameraTarget.second - viewport2.slotA.second) / 5;
		step.third = (cameraTarget.third - viewport2.slotA.third) / 10;

		viewport2.slotA.first += step.first;
		viewport2.slotA.second += step.second;
		viewport2.slotA.third += step.third;

		cloudPos.first = 0;
		cloudPos.second = 1000;
		cloudPos.third = 0;

		updateTransform(viewport2, cloudPos);

		// The background goes first and the HUD last, so the HUD stays on top of the world.
		drawScenery();

		drawWorld(0);

		drawPlayerStatus();
		drawHud();
		drawCombo(screenWidth - 70, 40);

	}

	void drawWorld(int second) {
		int flag1 = 0;

		Context shape = new Context();
		Table20 poly = new Table20();
		Vector3 direction = new Vector3();

		for (int i = 0; i < 10; i++) {
			int c = (enemyHead + i);
			if (c >= 15)
				c -= 15;
			if (enemies[c].dx <= 0)
				continue;
			// Only cells with depth below 2250 get a ground shadow. Setting z to 0 below projects
			// it onto the ground.
			if (((150 - enemies[c].velocity.third / 15 > 0)) == false)
				continue;

			switch (enemies[c].dx) {
			case 1:
			case 4:
				shape.copyFrom(effectEmitters[0]);
				break;
			case 2:
			case 3:
				shape.copyFrom(effectEmitters[2]);
				break;
			case 0:
			default:
				break;
			}

			shape.headKey.copyFrom(enemies[c].velocity);
			shape.headKey.third = 0;

			poly.copyFrom(buildShape(shape, attributes, viewport2));
			setColorRgb(0xBB, 0xD1, 0xDB);
			fillPolygon(poly.valuesA, poly.valuesB, poly.count);
		}

		for (int k5 = 0; k5 < 5; k5++) {
			if (bones[k5].zone != 1)
				continue;

			initRing(shape, bones[k5].offset, 10, 150 + bones[k5].layer * 50,
					angle3, 2);

			// Halving every other vertex turns the ring outline into alternating inner and outer
			// points.
			for (int i = 0; i < shape.stateA; i += 2) {
				shape.keys[i].first /= 2;
				shape.keys[i].second /= 2;
			}

			poly.copyFrom(buildShape(shape, attributes, viewport2));
			// Stage 0 gives ll 120 and a dark colour. Stage 5 gives ll 0 and (64, 128, 192).
			int ll = (5 - bones[k5].layer) * 24;
			setColorRgb(64, 128 - ll, 192 - ll);
			drawPolygon(poly.valuesA, poly.valuesB, poly.count);
		}

		// cell after which the player is drawn
		int playerCell;
		// The player is drawn inside the cell loop right after playerCell, so cells drawn later
		// overlap the player.
		if (players[0].trackA.second < enemies[players[0].countD].velocity.second)
			playerCell = players[0].countD;
		else
			playerCell = players[0].countD + players[0].flagA;

		if (playerCell >= 15)
			playerCell -= 15;

		for (int k8 = 0; k8 < 15; k8++) {
			int cc = enemyHead + k8;

			if (cc >= 15)
				cc -= 15;

			if (enemies[cc].dx > 0) {
				// Cells within 2000 of the eye depth are not drawn.
				if (enemies[cc].velocity.third > viewport2.slotA.third - 2000)
					continue;

				switch (enemies[cc].dx) {
				case 1:
				case 4:
					shape.copyFrom(effectEmitters[0]);
					break;
				case 2:
				case 3:
					int radius = 0;
					if (enemies[cc].dx == 2)
						radius = 150 + enemies[cc].dy * 4;
					else
						radius = 170 - (enemies[cc].dy - 10) * 2;

					// The ring is rebuilt into effectEmitters[2] itself for every such cell before
					// being copied. Kind 2 grows with size; kind 3 shrinks from 170 at size 10.
					initRing(effectEmitters[2], effectEmitters[2].headKey, 10,
							radius, angle3, 2);

					for (int i = 0; i < effectEmitters[2].stateA; i += 2) {
						effectEmitters[2].keys[i].first = effectEmitters[2].keys[i].first >> 1;
						effectEmitters[2].keys[i].second = effectEmitters[2].keys[i].second >> 1;
					}

					shape.copyFrom(effectEmitters[2]);
					break;
				case 0:
				default:
					break;
				}

				shape.headKey.copyFrom(enemies[cc].velocity);
				if (cc == players[0].countD && players[0].flagA == 0)
					shape.headKey.third -= 100;

				poly.copyFrom(buildShape(shape, attributes, viewport2));

				// shade value, not used
				int t = 0;
				if (obstacles[0].lengthV == 0)
					t = 128 + enemies[cc].velocity.third / 40;
				else
					t = 0xFF - (frameCounter % 10) * 25;

				if (cc == players[0].countD && players[0].flagA == 0)
					setColorRgb(88, 133, 38);
				else if (enemies[cc].dx < 3)
					setColorRgb(0xFE, 0x9A, 0xC1);
				else if (enemies[cc].dx == 3)
					setColorRgb(0, 174, 239);
				else
					setColorRgb(128, 128, 128);

				fillPolygon(poly.valuesA, poly.valuesB, poly.count);

				if (cc == players[0].countD && players[0].flagA == 0)
					setColorRgb(141, 198, 63);
				else if (enemies[cc].dx < 3)
					setColorRgb(240, 110, 170);
				else if (enemies[cc].dx == 3)
					setColorRgb(0, 118, 163);

				drawPolygon(poly.valuesA, poly.valuesB, poly.count);

				if (enemies[cc].dz != -1) {
					if (enemies[cc].dz >= 0) {
						shape.copyFrom(effectEmitters[1]);
						shape.headKey.copyFrom(enemies[cc].velocity);

						if (enemies[cc].dz >= 0)
							shape.headKey.third += 300;
						else
							shape.headKey.third += 600 + (4 + enemies[cc].dz)
									* 50;

						buildPentagon(shape, shape.headKey, packRgb(128, 64, 64));
					} else {
						pointA
								.copyFrom(projectToScreen(enemies[cc].velocity, attributes, viewport2));

						drawImageAligned(explosionImages[explosionFrame], pointA.x,
								pointA.y, 65552);

						// explosionFrame is shared by all cells. After 4 frames the explosion ends
						// and the cell's item returns to -1.
						explosionFrame++;
						if (explosionFrame == 4) {
							explosionFrame = 0;
							explosionX = -1;

							enemies[cc].dz = -1;
						}
					}
				}
			}

			if (phase3 != 4 && playerCell == cc) {
				opponents[0].board.copyFrom(players[0].trackA);

				int ang;
				if (players[0].flagA == 1)
					ang = players[0].countC * 180 / 6;
				else if (players[0].flagA == 2)
					ang = players[0].countC * 180 / 8;
				else
					ang = 0;

				opponents[0].board.third += (700 * sin(ang)) >> 10;

				int nextCell = players[0].countD + 1;
				if (nextCell >= 15)
					nextCell -= 15;

				direction.first = enemies[nextCell].velocity.first
						- enemies[players[0].countD].velocity.first;
				direction.second = enemies[nextCell].velocity.second
						- enemies[players[0].countD].velocity.second;
				direction.third = (enemies[nextCell].velocity.third - enemies[players[0].countD].velocity.third) >> 1;

				cloudPos.first = 0;
				cloudPos.second = 0;
				cloudPos.third = -1000;

				opponents[0].map.copyFrom(buildMatrix(120, direction, cloudPos));

				advanceAnimation(opponents[0]);

				renderCharacter(opponents[0], viewport2, attributes);
			}
		}

	}

	void drawScenery() {
		if (gearTimer == 3) {
			drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
		} else {

			if (menuFlag == 0) {
				pointB.y = 0;
			} else {
				if (phase3 == 1)
					pointB.y = 30 - level2;
				else
					pointB.y = 0;
			}

			// gearTimer 0 paints the static scenery once and caches it in bufferGraphics. 1
			// restores that cache each frame. 3 replays a cached full frame. The random jitter
			// below is therefore fixed until gearTimer is set back to 0.
			if (gearTimer == 0) {
				gearTimer = 1;

				setColor(explosionY);
				fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);

				for (int i = 0; i < 10; i++) {
					pointA.x = statusTextX - 125 + i * 30;
					pointA.y = statusTextY - 84;
					drawImageAligned(imageBi[0], pointA.x, pointA.y, 256);

					pointA.x = statusTextX - 120 + i * 30;
					pointA.y = statusTextY - 78;
					drawImageAligned(imageBi[0], pointA.x, pointA.y, 256);
				}

				for (int i = 0; i < 5; i++) {
					pointA.x = statusTextX - 100 + i * 60 + randomRange(0, 5);
					pointA.y = statusTextY - 70 - randomRange(0, 5);
					drawImageAligned(imageBi[1], pointA.x, pointA.y, 256);

					pointA.x = statusTextX - 125 + i * 60 + randomRange(0, 5);
					pointA.y = statusTextY - 60 - randomRange(0, 5);
					drawImageAligned(imageBi[1], pointA.x, pointA.y, 256);
				}

				for (int i = 0; i < 15; i++) {
					pointA.x = statusTextX + dotX[i];
					pointA.y = statusTextY + dotY[i];

					drawImageAligned(imageBi[dotSize[i]], pointA.x, pointA.y,
							256);
				}

				// Cache base image
				drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
			} else {
				drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
			}

			explosionTimer += 5;
			if (explosionTimer > 360)
				explosionTimer -= 360;

			for (int i = 15; i < 20; i++) {
				pointA.x = statusTextX + dotX[i];
				if (i < 13)
					pointA.y = statusTextY + dotY[i]
							+ ((-1 * 10 * sin(explosionTimer + i * 5)) >> 10);
				else
					pointA.y = statusTextY + dotY[i]
							+ ((1 * 7 * sin(explosionTimer + i * 5)) >> 10);

				drawImageAligned(imageBi[dotSize[i]], pointA.x, pointA.y,
						256);
			}

			// A sin result shifted right by 10 gives up to the multiplier in pixels. This sprite
			// sways up to 30 pixels sideways and 7 vertically. In scene 1 it also shifts by
			// pointB.y.
			pointA.x = statusTextX - 20 - ((30 * sin(explosionTimer)) >> 10) - pointB.y * 3;
			pointA.y = statusTextY - 130 + ((1 * 7 * sin(explosionTimer)) >> 10) - pointB.y
					* 2;
			drawImageAligned(imageBi[7], pointA.x, pointA.y, 256);

			if ((frameCounter % 6) < 3)
				drawImageAligned(imageBi[8], pointA.x + 24, pointA.y + 30,
						256);
			else
				drawImageAligned(imageBi[9], pointA.x + 22, pointA.y + 25,
						256);

			// With menuFlag 0 the animated layer is also cached, so later frames show it frozen.
			if (menuFlag == 0) {
				drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
				gearTimer = 3;
			}
		}

		// scene4
		if (phase3 == 4) {
			if (level2 < 3) {
				pointA
						.copyFrom(projectToScreen(players[0].trackA, attributes, viewport2));
				drawImageAligned(imageBi[4 + level2], pointA.x, pointA.y,
						65552);
			}
		}

	}

	void spawnEnemy(int newIndex, int skin) {
		int prevIndex2 = 0;
		int prevIndex = newIndex - 1;
		if (prevIndex < 0) {
			prevIndex += 15;
		}

		// ballsLeft drifts by ballsShot on every spawn, and ballsShot takes a new size and sign of
		// 5..15 every 20..30 spawns. Each new cell is offset from the previous one by the result.
		ballsLeft += ballsShot;

		if (bestTime <= 0) {
			ballsShot = randomRange(5, 15);
			if (randomRange(0, 100) < 50)
				ballsShot *= -1;
			bestTime = randomRange(20, 30);
		} else
			bestTime--;

		aimVector.first = 0;
		aimVector.second = 500;
		aimVector.third = 200;
		aimVector.copyFrom(rotateZ(aimVector, ballsLeft));
		enemies[newIndex].velocity.first = enemies[prevIndex].velocity.first + aimVector.first;
		enemies[newIndex].velocity.second = enemies[prevIndex].velocity.second + aimVector.second;
		enemies[newIndex].velocity.third = enemies[prevIndex].velocity.third + aimVector.third;

		int t = randomRange(0, 100);

		prevIndex2 = prevIndex - 1;
		if (prevIndex2 < 0)
			prevIndex2 += 15;

		// A gap (kind 0) is always followed by a filled cell, so gaps never run two long. A higher
		// level makes gaps likelier in both remaining branches.
		if (enemies[prevIndex].dx == 0)
			enemies[newIndex].dx = 1;
		else if (enemies[prevIndex2].dx >= 1) {
			if (t > 60 + level)
				enemies[newIndex].dx = 1;
			else
				enemies[newIndex].dx = 0;
		} else {
			if (t < 60 - level)
				enemies[newIndex].dx = 1;
			else
				enemies[newIndex].dx = 0;
		}

		enemies[newIndex].dy = 0;
		enemies[newIndex].dz = -1;
		if (enemies[newIndex].dx == 1) {
			int tt = randomRange(0, 100);
			// The parity of tt picks kind 2 or 3.
			if (tt < 30 + level)
				enemies[newIndex].dx = 2 + tt % 2;

			if (skin == 0) {
				// spawnTimer is also counted down and reset by update, so items and bonuses share
				// one timer.
				if (spawnTimer == 0) {
					enemies[newIndex].dz = randomRange(0, 5);
					spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
				}
			}
		}
	}

	void onKey(int keyCode) {
		switch (keyCode) {
		case -5:
		// 53 is the MIDP KEY_NUM5 code. Each press swaps both factions' sides. A jump starts only
		// while y is above -13000, so repeated presses can climb until that limit.
		case 53: {
			if (hurdles[0].slot == 0)
				hurdles[0].slot = 1;
			else
				hurdles[0].slot = 0;

			if (hurdles[1].slot == 0)
				hurdles[1].slot = 1;
			else
				hurdles[1].slot = 0;

			if (players[0].trackA.second > -13000) {
				players[0].trackB.second = -1000;
				players[0].flagA = 1;
			}
			break;
		}
		default:
			break;
		}
	}

	void initGame() {
		setBounds(attributes, 0, 4, 100, 100);

		resetState();

		if (playerCount == 0)
			spawnRate = opponents[0].costs[0];
		else
			spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;

		baseSpawnDelay = 150;
		// This equals 100 - spawnRate; for example, rate 40 gives delays of 150 plus up to 60.
		spawnRange = 100 * (100 - spawnRate) / 100;

		spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
		if (playerCount == 0 && mode == 1)
			level = 5;

		spawnTimer2 = 50;

		for (int i = 0; i < 2; i++) {
			if (i == 0)
				hurdles[i].position.first = -5000; // left
			else
				hurdles[i].position.first = 5000; // right

			hurdles[i].position.second = 0;
			hurdles[i].position.third = 0;

			hurdles[i].slot = i;
			hurdles[i].mark = 3000;

		}

		for (int k11 = 0; k11 < 8; k11++) {
			particles[k11].reset();
		}

		maxSlots = 3 + bonusLevel;
		activeCount2 = maxSlots;

		bonusTimer5 = 0;
		playerReady = 0;
		lapTimer = 0;
		for (int k14 = 0; k14 < 3; k14++) {
			players[k14].reset();
		}
		players[0].flagA = 0;

		players[0].trackA.first = 0;
		players[0].trackA.second = 0;

		players[0].trackA.third = 0;

		players[0].trackB.second = 0;

		for (int k20 = 0; k20 < 3; k20++)
			effectEmitters[k20].reset();

		angle3 = 0;
		initRing(effectEmitters[0], effectEmitters[0].headKey,
				6, 150, 45, 2);

	}

	boolean showGame() {
		explosionY = packRgb(233, 223, 250);

		setColor(explosionY);
		fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);

		setColorRgb( 0xFF, 0xFF, 0xFF);
		fillRect(bufferGraphics, 0, statusTextY + 42, screenWidth, screenHeight
				- (statusTextY + 42));

		backgroundImage2 = loadImage("i_gameback_O");
		// One extra 10-pixel tile covers the remainder; width 176 draws 18 tiles, 180 pixels. The
		// image is dropped afterwards, since it lives on only in bufferGraphics.
		for (int i2 = 0; i2 < 1 + screenWidth / 10; i2++)
			drawImageRegion(bufferGraphics, i2 * 10, statusTextY + 42,
					10, 100, backgroundImage2, 0, 0);
		backgroundImage2 = null;

		explosionTimer = 0;
		anchors[0].x = statusTextX;
		anchors[0].y = statusTextY;

		// loadedFlags[14] keeps the HUD images from loading twice; unloadImages2 clears it.
		if (loadedFlags[14] == 0) {
			for (int i2 = 0; i2 < 11; i2++) {
				imageName = "i_O" + i2;
				hudImages[i2] = loadImage(imageName);
			}
			loadedFlags[14] = 1;
		}

		wingFrames = 0;
		return true;
	}

	void unloadImages2() {
		if (loadedFlags[14] == 1) {
			for (int i2 = 0; i2 < 11; i2++)
				hudImages[i2] = null;
			loadedFlags[14] = 0;
		}
	}

	void update() {
		int i;

		int spawnInterval = 0;

		// The interval steps down by 3 extra at level 3. Level 2 gives 58 and level 3 gives 54.
		if (level < 3)
			spawnInterval = 60 - level;
		else
			spawnInterval = 57 - level;

		if (spawnTimer2 >= spawnInterval) {
			spawnTimer2 = 0;

			// The level rises after 6 + 2*level intervals and stops at maxLevel2.
			if (levelTimer < 5 + level * 2)
				levelTimer++;
			else {
				levelTimer = 0;
				if (level < maxLevel2)
					level += 1;
			}

			reseedRandom();

			// At most one free particle of the 8 is launched per interval, starting 15000 above a
			// random faction. When all are active, none is.
			for (i = 0; i < 8; i++) {
				if (particles[i].slot == 0) {
					int color = randomRange(0, 100) % 2;
					particles[i].items.first = hurdles[color].position.first;
					particles[i].items.second = hurdles[color].position.second - 15000;
					particles[i].items.third = hurdles[color].position.third;

					particles[i].count = randomRange(0, 100) % 2;
					particles[i].equipment.first = 0;

					particles[i].equipment.second = 0;
					particles[i].equipment.third = 0;
					int tt = randomRange(0, 100);

					if (level < 3) {
						particles[i].weight = randomRange(0, 4);
					} else {
						if (tt > 90 + level)
							particles[i].weight = 0;
						else if (tt > 50 + level)
							particles[i].weight = randomRange(1, 5 + level / 4);
						else
							particles[i].weight = randomRange(2, 5 + level / 4);
					}

					particles[i].slot = 1;
					break;
				}
			}
		} else
			spawnTimer2++;

		// lapTimer 1 stops this countdown until it is cleared again. playerReady is set only when
		// the shared delay has reached 0.
		if (lapTimer == 0) {
			if (bonusTimer5 > 0)
				bonusTimer5--;
			else {
				bonusTimer5 = randomRange(50, 100);
				bonus.first = players[0].trackA.first;
				bonus.second = -6500 + randomRange(0, 3) * 500;
				bonus.third = players[0].trackA.third;

				if (spawnTimer == 0) {
					playerReady = 1;
					spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
				} else {
					playerReady = 0;
				}
				lapTimer = 1;
			}
		}

		if (spawnTimer > 0) {
			spawnTimer--;
		}

		updateRacers(0);

		updateTruckModels();

	}

  void updateRacers(int i)
  {
    if (players[0].flagA == 1)
    {
      // Velocity on the second axis grows by 100 + (100 + costs[2])% of 100 each frame. costs[2] 0
      // adds 200 and costs[2] 50 adds 250. The jump ends when position passes back above 0.
      players[0].trackB.second += 100 + (100 * (100 + opponents[0].costs[2])) / 100;
      players[0].trackA.second += players[0].trackB.second;
      if (players[0].trackA.second > 0)
      {
        players[0].trackA.second = 0;
        players[0].trackB.second = 0;
        players[0].flagA = 0;
      }
      // flags[0][0] latches to 1 the first time a jump reaches below -12000.
      if (flags[0][0] == 0 &&  players[0].trackA.second < -12000)
      {
        flags[0][0] = 1;
      }
    }
    // lapTimer states: 1 means the bonus is waiting, 2 means it was collected and flies to the
    // HUD, 3 means it was missed and fades.
    if (lapTimer == 1)
    {
      // Collection happens only while the player's height is within 2000 of the bonus.
      if (abs(bonus.second - players[0].trackA.second) < 2000)
      {
        backdrop.copyFrom(projectToScreen(bonus, attributes, viewport2));
        // With playerReady 1, the pickup plays an explosion at its screen point instead of
        // scoring. flags[1][0] is cleared only while it is still under 7.
        if (playerReady == 1)
        {
          hitCount++;
          explosionX = 0;
          explosionFrame = 0;
          dropX = backdrop.x;
          dropY = backdrop.y;
          lapTimer = 0;
          bonusTimer5 = randomRange(50, 100);
          if (flags[1][0] < 7)
          {
            flags[1][0] = 0;
          }
        }
        else
        {
          // The popup holds 30 × multiplier in boardCells[0][0], with its rise counter in [0][1].
          // The 10-frame fly-out starts here.
          boardCells[0][0] = 30 * multiplier;
          boardCells[0][1] = 0;
          score2 += boardCells[0][0];
          popupPositions[0].x = backdrop.x + 5;
          popupPositions[0].y = backdrop.y;
          lapTimer = 2;
          bonusTimer5 = 10;
        }
      }
      else
      {
       
        // While out of reach the bonus counts down. On expiry it counts as missed, and flags[1][0]
        // climbs to at most 7 when playerReady is 1.
        bonusTimer5--;
        if (bonusTimer5 == 0)
        {
          lapTimer = 3;
          if (flags[1][0] < 7 && playerReady == 1)
          {
            flags[1][0]++;
          }
        }
      }
    }
    else
    {
      if (lapTimer == 2)
      {
        // The guard keeps the divisor non-zero. Each frame covers remaining distance / remaining
        // frames. For example, 100 px left over 10 frames moves 10 px, so the point reaches (25,
        // screenHeight - 20) on the last step.
        if (bonusTimer5 > 0)
        {
          pointA.x = 25;
          pointA.y = screenHeight - 20;
          backdrop.x += (pointA.x - backdrop.x) / bonusTimer5;
          backdrop.y += (pointA.y - backdrop.y) / bonusTimer5;
        }
        bonusTimer5--;
        if (bonusTimer5 == 0)
        {
          // A collected bonus fills one more life slot. When all maxSlots are full, the first
          // three icons flash instead, so hitFlags2 needs at least 3 entries.
          if (activeCount2 < maxSlots)
          {
            activeCount2++;
            hitFlags2[activeCount2 - 1] = 1;
          }
          else
          {
            hitFlags2[0] = 1;
            hitFlags2[1] = 1;
            hitFlags2[2] = 1;
          }
          lapTimer = 0;
          bonusTimer5 = 100 + randomRange(50, 100);
        }
      }
      else
      {
        if (lapTimer == 3)
        {
          // The miss state counts bonusTimer5 up to 10 before going idle. drawObjects shows the
          // outline only while it is under 5.
          if (bonusTimer5 < 10)
          {
            bonusTimer5++;
          }
          else
          {
            lapTimer = 0;
            bonusTimer5 = randomRange(50, 100);
          }
        }
      }
    }
    // Exactly 8 particles are updated. slot 0 is free, 1 is in play, 2 is knocked out.
    for (int i4 = 0; i4 < 8; i4++)
    {
      if (particles[i4].slot == 0)
      {
        continue;
      }
      // Gravity: 80 per frame added to the second-axis velocity.
      particles[i4].equipment.second += 80;
      particles[i4].items.first += particles[i4].equipment.first;
      particles[i4].items.second += particles[i4].equipment.second;
      particles[i4].items.third += particles[i4].equipment.third;
      if (particles[i4].slot == 1)
      {
        // Balls are judged when they pass their paddle's height. The sign of first picks the
        // paddle: negative uses hurdles[0], otherwise hurdles[1].
        if (particles[i4].items.second > hurdles[0].position.second)
        {
          if (particles[i4].items.first < 0)
          {
            // Outer-half test. If the ball lands more than mark - 1000 from this paddle's centre,
            // it is removed, the streak grows and it scores. Otherwise a colour mismatch knocks it
            // out, and a match falls through to the bounce below.
            if (abs(particles[i4].items.first - hurdles[0].position.first) > hurdles[0].mark - 1000)
            {
              particles[i4].slot = 0;
              streak++;
              flashTimer = 5;
              if (streak > bestStreak)
              {
                bestStreak = streak;
              }
              // Combo score is capped at comboLimit. For example, with bonusMultipliers 10,
              // comboLimit 5 and multiplier 2, streak 3 gives 60, and streak 7 or more gives 100.
              if (streak < comboLimit[difficulty])
              {
                hitScore = streak * bonusMultipliers[difficulty] * multiplier;
              }
              else
              {
                hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
              }
              score2 += hitScore;
            }
            else
            {
              // Wrong colour: the ball becomes a falling miss (slot 2) and rebounds at half speed.
              // The continue skips the scoring and relaunch below.
              if (particles[i4].count != hurdles[0].slot)
              {
                particles[i4].slot = 2;
                particles[i4].slot = 2;
                particles[i4].equipment.second /= -2;
                continue;
              }
            }
          }
          else
          {
            if (abs(particles[i4].items.first - hurdles[1].position.first) > hurdles[1].mark - 1000)
            {
              particles[i4].slot = 0;
              streak++;
              flashTimer = 5;
              if (streak > bestStreak)
              {
                bestStreak = streak;
              }
              if (streak < comboLimit[difficulty])
              {
                hitScore = streak * bonusMultipliers[difficulty] * multiplier;
              }
              else
              {
                hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
              }
              score2 += hitScore;
            }
            else
            {
              if (particles[i4].count != hurdles[1].slot)
              {
                particles[i4].slot = 2;
                particles[i4].equipment.second /= -2;
                particles[i4].equipment.third = 300;
                continue;
              }
            }
          }
          // With weight 0 the ball drifts outward at a fixed ±200. Otherwise weight counts down
          // the number of aimed returns.
          if (particles[i4].weight == 0)
          {
            if (particles[i4].items.first > 0)
            {
              particles[i4].equipment.first = 200;
            }
            else
            {
              particles[i4].equipment.first = -200;
            }
          }
          else
          {
            int rand;
            // capacity 1 draws from 70..100, so it never takes the < 40 jitter branch and always
            // heads toward the paddle at position / 16.
            if (particles[i4].capacity == 1)
            {
              rand = randomRange(70, 100);
            }
            else
            {
              rand = randomRange(0, 100);
            }
            if (rand < 40)
            {
              if (particles[i4].items.first > 0)
              {
                if (hurdles[0].position.first > particles[i4].items.first)
                {
                  particles[i4].equipment.first = -3 * randomRange(1, 7);
                }
                else
                {
                  particles[i4].equipment.first = 3 * randomRange(1, 3);
                }
              }
              else
              {
                if (hurdles[1].position.first > particles[i4].items.first)
                {
                  particles[i4].equipment.first = -3 * randomRange(1, 7);
                }
                else
                {
                  particles[i4].equipment.first = 3 * randomRange(1, 7);
                }
              }
            }
            else
            {
              if (particles[i4].items.first > 0)
              {
                particles[i4].equipment.first = hurdles[0].position.first / 16;
              }
              else
              {
                particles[i4].equipment.first = hurdles[1].position.first / 16;
              }
            }
            particles[i4].weight--;
          }
          score2 += comboBonus[difficulty] * multiplier;
          // In mode 0 the ball rebounds with its own speed, clamped to -1400. Otherwise the launch
          // speed is random. For example, at level 5 the cut-offs shift to 25/55/75, favouring the
          // slower -1250.
          if (mode == 0)
          {
            if (particles[i4].equipment.second > 1400)
            {
              particles[i4].equipment.second = -1400;
            }
            else
            {
              particles[i4].equipment.second *= -1;
            }
          }
          else
          {
            int rand1 = randomRange(0, 100);
            if (rand1 < 30 - level)
            {
              particles[i4].equipment.second = -1400;
            }
            else if (rand1 < 60 - level)
            {
              particles[i4].equipment.second = -1350;
            }
            else if (rand1 < 80 - level)
            {
              particles[i4].equipment.second = -1300;
            }
            else
            {
              particles[i4].equipment.second = -1250;
            }
          }
          // The first two balls restart at their paddle's height, the rest at 0.
          if (i4 >= 2)
          {
            particles[i4].items.second = 0;
          }
          else
          {
            particles[i4].items.second = hurdles[i4].position.second;
          }
        }
      }
      else if (particles[i4].slot == 2 && i4 < 2 && particles[i4].items.second > (hurdles[i4].position.second + 1000))
      {
        // flags[2][0] counts consecutive losses of count-1 balls up to 5. Losing any other ball
        // resets it.
        if (flags[2][0] < 5)
        {
          if (particles[i4].count == 1)
          {
            flags[2][0]++;
          }
          else
          {
            flags[2][0] = 0;
          }
        }
        streak = 0;
        particles[i4].slot = 0;
        // Losing the last slot sets phase3 to 4.
        activeCount2--;
        if (activeCount2 <= 0)
        {
          phase3 = 4;
        }
      }
    }
  }

  void updateTruckModels()
  {
    // angle3 stays in 0..350 in steps of 10.
    angle3 += 10;
    if (angle3 >= 360)
    {
      angle3 -= 360;
    }
    effectEmitters[0].headKey.first = 0;
    effectEmitters[0].headKey.second = 0;
    effectEmitters[0].headKey.third = 0;
    initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 1000, 45, 2);
    // Halving every other vertex of the 8-point ring turns it into a star.
    for (int i = 0; i < effectEmitters[0].stateA; i += 2)
    {
      effectEmitters[0].keys[i].first /= 2;
      effectEmitters[0].keys[i].second /= 2;
    }

    for (int i1 = 0; i1 < effectEmitters[0].stateA; i1++)
    {
      effectEmitters[0].keys[i1].copyFrom(rotateZ(effectEmitters[0].keys[i1], angle3));
    }

    initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 1000, 0, 2);
    for (int j = 0; j < effectEmitters[1].stateA; j++)
    {
      effectEmitters[1].keys[j].copyFrom(rotateY(effectEmitters[1].keys[j], angle3 * 2));
    }

    initRing(effectEmitters[2], effectEmitters[0].headKey, 8, 1000, 0, 2);
    effectEmitters[2].headKey.copyFrom(effectEmitters[0].headKey);
    effectEmitters[2].stateA = 8;
    for (int k = 0; k < 8; k++)
    {
      // Ring 2's vertices come from the first 8 rows of tileMap, scaled by 100. tileMap needs 8
      // rows with 2 columns each.
      effectEmitters[2].keys[k].first = tileMap[k][0] * 100;
      effectEmitters[2].keys[k].second = tileMap[k][1] * 100;
      effectEmitters[2].keys[k].copyFrom(rotateY(effectEmitters[2].keys[k], angle3));
    }

  }

  void drawLevel14()
  {
    viewport2.slotA.first = 0;
    viewport2.slotA.second = -15000;
    viewport2.slotA.third = 30000;
    viewport2.slotB.first = 0;
    viewport2.slotB.second = 0;
    viewport2.slotB.third = -30000;
    cloudPos.first = 0;
    cloudPos.second = -1000;
    cloudPos.third = 0;
    // During phase3 1 the camera and view are offset by (30 - level2). For example, level2 20
    // pushes slotB.third by 10000 and rotates 30. level2 30 leaves the default view.
    if (phase3 == 1)
    {
      viewport2.slotB.third += (30 - level2) * 1000;
      viewport2.slotB.second += (30 - level2) * 100;
      viewport2.slotB.copyFrom(rotateX(viewport2.slotB, (30 - level2) * 3));
      viewport2.slotA.third -= (30 - level2) * 100;
      viewport2.slotA.second += (30 - level2) * 100;
      viewport2.slotA.copyFrom(rotateY(viewport2.slotA, (30 - level2) * 2));
      cloudPos.copyFrom(rotateX(cloudPos, (30 - level2) * 3));
    }
    updateTransform(viewport2, cloudPos);
    drawBackdrop();
    drawObjects(0);
    drawPlayerStatus();
    drawHud();
    drawCombo(screenWidth - 70, 40);
  }

  void drawObjects(int i)
  {
    Vector3 vector3 = new Vector3();
    Vector3 vector3_1 = new Vector3();
    Context ring = new Context();
    Table20 table = new Table20();
    for (int i1 = 0; i1 < 2; i1++)
    {
      initRing(ring, hurdles[i1].position, 4, hurdles[i1].mark, 45, 1);
      table.copyFrom(buildShape(ring, attributes, viewport2));
      if (hurdles[i1].slot == 0)
      {
        setColorRgb(255, 0, 0);
      }
      else
      {
        setColorRgb(0, 0, 255);
      }
      fillPolygon(table.valuesA, table.valuesB,  table.count);
      setColorRgb(128, 0, 128);
      drawPolygon(table.valuesA, table.valuesB,  table.count);
    }
    for (int j1 = 0; j1 < 8; j1++)
    {
      if (particles[j1].slot <= 0)
      {
        continue;
      }
      // Shadow half-width shrinks with height: 7 + second / 1000. For example, -3000 gives a
      // shadow 8 px wide, and -7000 or higher gives none.
      int k1 = 7 + particles[j1].items.second / 1000;
      if (k1 > 0)
      {
        vector3.copyFrom(particles[j1].items);
        vector3.second = 0;
        pointA.copyFrom(projectToScreen(vector3, attributes, viewport2));
        setColorRgb(64, 128, 64);
        fillTargetRect(pointA.x - k1, pointA.y - 1, k1 * 2, 2);
      }
      if (particles[j1].slot == 2)
      {
        setColorRgb(128, 128, 128);
      }
      else if (particles[j1].count == 0)
      {
        setColorRgb(255, 0, 0);
      }
      else if (particles[j1].count == 1)
      {
        setColorRgb(0, 0, 255);
      }
      if (particles[j1].capacity == 0)
      {
        ring.copyFrom(effectEmitters[0]);
      }
      else
      {
        ring.copyFrom(effectEmitters[1]);
      }
      ring.headKey.copyFrom(particles[j1].items);
      ring.headKey.second -= 1000;
      table.copyFrom(buildShape(ring, attributes, viewport2));
      fillPolygon(table.valuesA, table.valuesB,  table.count);
      setColorRgb(255, 255, 255);
      drawPolygon(table.valuesA, table.valuesB,  table.count);
    }

    // The player's shadow is an ellipse half as tall as it is wide. It disappears at heights of
    // -12000 and beyond.
    pointB.x = 12 + players[0].trackA.second / 1000;
    if (pointB.x > 0)
    {
      pointB.y = pointB.x / 2;
      vector3.copyFrom(players[0].trackA);
      vector3.second = 0;
      pointA.copyFrom(projectToScreen(vector3, attributes, viewport2));
      pointA.x -= pointB.x;
      pointA.y -= pointB.y;
      setColorRgb(128, 128, 128);
      fillArc(pointA.x, pointA.y, pointB.x * 2, pointB.y * 2, 0, 360);
    }

    opponents[0].board.copyFrom(players[0].trackA);
    opponents[0].board.second -= 400;
    vector3.first = 0;
    vector3.second = 0;
    vector3.third = 1000;
    vector3_1.first = 0;
    vector3_1.second = 1000;
    vector3_1.third = 0;
    opponents[0].map.copyFrom(buildMatrix(700, vector3, vector3_1));
    advanceAnimation(opponents[0]);
    renderCharacter(opponents[0], viewport2, attributes);

    if (lapTimer == 1)
    {
      if (playerReady == 1)
      {
        buildPentagon(effectEmitters[1], bonus, packRgb(255, 255, 255));
      }
      else
      {
        ring.copyFrom(effectEmitters[2]);
        ring.headKey.copyFrom(bonus);
        table.copyFrom(buildShape(ring, attributes, viewport2));
        setColorRgb(255, 109, 79);
        fillPolygon(table.valuesA, table.valuesB,  table.count);
        setColorRgb(98, 55, 55);
        drawPolygon(table.valuesA, table.valuesB,  table.count);
      }
      backdrop.copyFrom(projectToScreen(bonus, attributes, viewport2));
      if (bonusTimer5 < 30)
      {
        pointC.x = backdrop.x - 8;
        pointC.y = backdrop.y - 35;
        // Label frame = bonusTimer5 / 10, so timer values 0..29 pick frames 0, 1 and 2, each 17 px
        // wide.
        drawRegion(labelImages[1], pointC.x, pointC.y, 17, 20, 17 * (bonusTimer5 / 10), 35);
      }
    }
    else if (lapTimer == 2)
    {
      int l1;
      // Explosion frames 0..2 play for the last three ticks. Earlier ticks alternate frames 2 and
      // 3.
      if (bonusTimer5 < 3)
      {
        l1 = bonusTimer5;
      }
      else
      {
        l1 = 2 + bonusTimer5 % 2;
      }
      drawImageAligned(animFrames[0][l1], backdrop.x, backdrop.y, 65552);
      if (boardCells[0][0] > 0)
      {
        // The popup rises 5 px per frame for 10 frames, then is cleared by zeroing its value.
        drawNumber(boardCells[0][0], popupPositions[0].x + 5, popupPositions[0].y - boardCells[0][1] * 5, 0, cardImagesA[4]);
        if (boardCells[0][1] < 10)
        {
          boardCells[0][1]++;
        }
        else
        {
          boardCells[0][0] = 0;
        }
      }
    }
    else if (lapTimer == 3)
    {
      if (bonusTimer5 < 5)
      {
        if (playerReady == 1)
        {
          ring.copyFrom(effectEmitters[1]);
        }
        else
        {
          ring.copyFrom(effectEmitters[2]);
        }
        ring.headKey.copyFrom(bonus);
        table.copyFrom(buildShape(ring, attributes, viewport2));
        setColorRgb(255, 255, 255);
        drawPolygon(table.valuesA, table.valuesB,  table.count);
      }
    }
    // explosionX ≥ 0 marks a pickup explosion in progress. It runs 4 frames, then resets to -1.
    if (explosionX >= 0)
    {
      drawImageAligned(explosionImages[explosionFrame], dropX, dropY, 65552);
      explosionFrame++;
      if (explosionFrame == 4)
      {
        explosionFrame = 0;
        explosionX = -1;
      }
    }
    if (i == 0)
    {
      for (int i2 = 0; i2 < maxSlots; i2++)
      {
        if (i2 < activeCount2)
        {
          if (hitFlags2[i2] > 0)
          {
            // hitFlags2 doubles as the icon index: 1 shows icon 1, 2 shows icon 2, then it returns
            // to 0.
            drawImageAligned(iconImages[hitFlags2[i2]], 15 + i2 * 25, screenHeight - 22, 4112);
            hitFlags2[i2]++;
            if (hitFlags2[i2] > 2)
            {
              hitFlags2[i2] = 0;
            }

          }
          else
          {
            drawImageAligned(iconImages[1], 15 + i2 * 25, screenHeight - 22, 4112);
          }
        }
        else
        {
          drawImageAligned(iconImages[0], 15 + i2 * 25, screenHeight - 22, 4112);
        }
      }
    }
  }

  void drawBackdrop()
  {
    // From phase2 3 on, the saved frame is restored each frame instead of redrawn. Outside phase3
    // 1 the road is drawn once and saved back, so later frames skip it (phase2 4).
    if (phase2 >= 3)
    {
      drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
      if (phase3 != 1)
      {
        drawRoad();
        drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
        phase2 = 4;
      }
      else
      {
        drawRoad();
      }
      return;
    }
    explosionTimer += 2;
    if (explosionTimer > 360)
    {
      explosionTimer -= 360;
    }
    int i;
    if (menuFlag == 0)
    {
      i = 0;
    }
    else if (phase3 == 1)
    {
      // During phase3 1 the backdrop slides by (30 - level2) × 5 px, matching the camera offset in
      // drawLevel14.
      i = (30 - level2) * 5;
    }
    else
    {
      i = 0;
    }
    if (phase2 == 0)
    {
      drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
      pointA.x = 0;
      pointA.y = statusTextY - 36 + i;
      drawImageAligned(hudImages[0], pointA.x, pointA.y, 256);
      // The HUD base is saved only once there is no slide offset.
      if (i == 0)
      {
        drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
        phase2 = 1;
      }
    }
    else
    {
      drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
    }
    pointA.x = (statusTextX - 5) - i * 2 + ((5 * sin(explosionTimer)) >> 10);
    pointA.y = (statusTextY - 143) + ((10 * cos(explosionTimer)) >> 10);
    drawImageAligned(hudImages[1], pointA.x, pointA.y, 257);
    pointA.x = statusTextX + 60 - i;
    pointA.y = (statusTextY - 110) + (i >> 1);
    if (wingFrames == 0 || wingFrames == 4)
    {
      drawImageAligned(hudImages[9], pointA.x - 120, pointA.y + 32, 257);
      drawImageAligned(hudImages[8], pointA.x - 120, pointA.y + 26, 257);
      drawImageAligned(hudImages[7], pointA.x - 120, pointA.y + 16, 257);
    }
    else if (wingFrames == 1 || wingFrames == 3)
    {
      drawImageAligned(hudImages[9], pointA.x - 121, pointA.y + 33, 257);
      drawImageAligned(hudImages[8], pointA.x - 121, pointA.y + 28, 257);
      drawImageAligned(hudImages[7], pointA.x - 121, pointA.y + 18, 257);
    }
    else if (wingFrames == 2)
    {
      drawImageAligned(hudImages[9], pointA.x - 122, pointA.y + 34, 257);
      drawImageAligned(hudImages[8], pointA.x - 122, pointA.y + 30, 257);
      drawImageAligned(hudImages[7], pointA.x - 122, pointA.y + 21, 257);
    }
    if (wingFrames < 3)
    {
      drawImageAligned(hudImages[10], pointA.x - 22, (pointA.y - 36) - wingFrames * 3, 257);
    }
    // wingOffsetsX and wingOffsetsY need one row per wingFrames value 0..4, with 5 columns for
    // hudImages[2..6].
    for (int j = 0; j < 5; j++)
    {
      pointA.x = (statusTextX + 60 - wingOffsetsX[wingFrames][j]) - i;
      pointA.y = (statusTextY - 110 + wingOffsetsY[wingFrames][j]) + (i >> 1);
      drawImageAligned(hudImages[j + 2], pointA.x, pointA.y, 257);
    }

    // wingFrames cycles 0..4, advancing every second frame.
    if (frameCounter % 2 == 0)
    {
      if (wingFrames < 4)
      {
        wingFrames++;
      }
      else
      {
        wingFrames = 0;
      }
    }
    // With menuFlag 0 the whole backdrop is saved and phase2 becomes 3, so it is drawn only this
    // once.
    if (menuFlag == 0)
    {
      drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
      phase2 = 3;
    }
    drawRoad();
  }

  void drawRoad()
  {
    Vector3 vector3 = new Vector3();
    setColorRgb(185, 180, 244);
    // Ten road lines run from x = -20000 to 16000, 4000 apart, spanning depth -8000..20000. Each
    // is drawn twice to make it 2 px thick.
    for (int i = -5; i < 5; i++)
    {
      vector3.first = 4000 * i;
      vector3.second = 0;
      vector3.third = -8000;
      pointA.copyFrom(projectToScreen(vector3, attributes, viewport2));
      vector3.third = 20000;
      pointB.copyFrom(projectToScreen(vector3, attributes, viewport2));
      drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
      drawLine(pointA.x, pointA.y + 1, pointB.x, pointB.y + 1);

    }

  }

  void onKeyDown(int i)
  {
    switch (i)
    {
      case -3:
      // 52 and 54 are the '4' and '6' number keys. flags[1][0] is cleared by steering only while
      // it is below 30.
      case 52:
        controller.firstValue = -1;
        if (flags[1][0] < 30)
        {
          flags[1][0] = 0;
        }
        break;

      case -4:
      case 54:
        controller.firstValue = 1;
        if (flags[1][0] < 30)
        {
          flags[1][0] = 0;
        }
        break;
    }
  }

  void onKeyUp(int i)
  {
    switch (i)
    {
      case -3:
      case 52:
      case 54:
      case -4:
        // Releasing either direction stops steering, even if the other key is still held.
        controller.firstValue = 0;
        break;
    }
  }

  void startRace()
  {
    setBounds(attributes, 0, 2, 100, 100);
    resetState();
    if (playerCount == 0)
    {
      spawnRate = opponents[0].costs[0];
    }
    else
    {
      spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
    }
    baseSpawnDelay = 200;
    // Spawn spread = 100 - spawnRate. For example, spawnRate 30 gives delays of 200 plus
    // randomRange(0, 70).
    spawnRange = (100 * (100 - spawnRate)) / 100;
    spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
    if (playerCount == 0)
    {
      if (mode == 1)
      {
        level = 5;
      }
    }
    popupCount = 0;
    lastSpawn = -1;
    activeEnemies = 0;
    spawnIndex = 0;
    controller.reset();
    controller.startSlot.first = 0;
    controller.startSlot.second = 10000;
    controller.startSlot.third = 0;
    // endSlot.first = 400 + (100 + costs[3])% of 300. For example, costs[3] 0 gives 700 and
    // costs[3] 50 gives 850.
    controller.endSlot.first = 400 + (300 * (100 + opponents[0].costs[3])) / 100;
    controller.endSlot.second = 0;
    controller.endSlot.third = 0;
    controller.secondValue = 0;
    controller.thirdValue = 2000;
    controller.fourthValue = 2000;
    controller.fifthValue = 100;
    ball.reset();
    ball.third = 500;
    ball.lead.first = 0;
    // The ball starts 500 below the controller's start height: 10000 - 500 = 9500.
    ball.lead.second = controller.startSlot.second - ball.third;
    ball.lead.third = 0;
    ball.first = 0;
    ball.second = 10000 - popupCount;
    for (loopIndex = 0; loopIndex < 5; loopIndex++)
    {
      fillInts(boardCells[loopIndex], 0, boardCells[loopIndex].length);
    }
    for (loopIndex = 0; loopIndex < 10; loopIndex++)
    {
      sparks[loopIndex].reset();
    }
    for (loopIndex = 0; loopIndex < 3; loopIndex++)
    {
      players[loopIndex].reset();
    }
    players[0].trackA.first = 0;
    players[0].trackA.second = 0;
    players[0].trackA.third = 0;
    players[0].flagA = 0;
    players[0].flagB = 0;
    players[0].countA = 0;

    for (loopIndex = 0; loopIndex < 3; loopIndex++)
    {
      effectEmitters[loopIndex].reset();
    }
    angle3 = 0;
    // bonusCount2 is set to 5 only below level 5. Otherwise it keeps its current value.
    if (level < 5)
    {
      bonusCount2 = 5;
    }
  }

  boolean loadGraphics()
  {
    explosionY = packRgb(173, 234, 255);
    setColor(explosionY);
    fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
    backgroundImage2 = loadImage("i_gameback_P");
    // Tiles 10-px strips plus one extra so odd widths are covered. For example, width 176 uses 18
    // strips, or 180 px. The source image is dropped afterwards.
    for (int i = 0; i < 1 + screenWidth / 10; i++)
    {
      drawImageRegion(bufferGraphics, i * 10, 0, 10, 100, backgroundImage2, 0, 0);
    }

    backgroundImage2 = null;
    explosionTimer = 0;
    anchors[0].x = statusTextX;
    anchors[0].y = statusTextY;
    // loadedFlags[15] makes the six bar images load only once.
    if (loadedFlags[15] == 0)
    {
      for (int i = 0; i < 6; i++)
      {
        imageName = (new StringBuffer()).append("i_P").append(i).toString();
        barImages[i] = loadImage(imageName);
      }

      loadedFlags[15] = 1;
    }
    for (int i = 0; i < 3; i++)
    {
      fillInts(sparkPoints[i], 0, sparkPoints[i].length);
    }

    return true;
  }

  void drawGoalText(int i, int j, int k, int l) {
    // Each k owns a block of 10 rows in conditionTable, e.g. k 2, l 4 reads row 24.
    int i1 = k * 10 + l;
    setColorRgb(0, 0, 0);
    switch (conditionTable[i1][0]) {
      case 0: // '\0'
        imageName = (new StringBuffer()).append("\u8FBE\u5230 '").append(conditionTable[i1][1]).append("\u5206'\u4EE5\u4E0A").toString();
        drawText(imageName, i, j, 272);
        break;

      case 1: // '\001'
        imageName = (new StringBuffer()).append("\u8FBE\u5230'").append(conditionTable[i1][1]).append("\u8FDE\u51FB'\u4EE5\u4E0A").toString();
        drawText(imageName, i, j, 272);
        break;

      case 2: // '\002'
        imageName = (new StringBuffer()).append("\u83B7\u5F97'\u91D1\u5E01 ").append(conditionTable[i1][1]).append("\u4E2A'\u4EE5\u4E0A").toString();
        drawText(imageName, i, j, 272);
        break;

      default:
        // conditions from 3 on ask for gems, coloured by colorTable
        imageName = (new StringBuffer()).append("\u83B7\u5F97").append(conditionTable[i1][1]).append("\u4E2A").toString();
        drawText(imageName, i - 70, j, 256);
        // l is reused for the text width; its first value is already folded into i1.
        l = font.stringWidth(imageName);
        // colorTable rows start at condition type 3, so type 3 reads row 0.
        color[0] = colorTable[conditionTable[i1][0] - 3][0];
        color[1] = colorTable[conditionTable[i1][0] - 3][1];
        color[2] = colorTable[conditionTable[i1][0] - 3][2];
        setColorRgb(color[0], color[1], color[2]);
        // The swatch sits 2 px after the text and the label 2 px after the swatch, e.g. a 40 px
        // text puts the swatch at i-28 and the label at i-14.
        fillTargetRect((i - 70 + l) + 2, j + 2, 12, 12);
        setColorRgb(0, 0, 0);
        drawRect((i - 70 + l) + 2, j + 2, 12, 12);
        drawText("\u5B9D\u77F3", (i - 70 + l) + 2 + 12 + 2, j, 256);
        break;
    }
  }

  void drawTaskText(int i, int j, int k, int l) {
    // Same row layout as drawGoalText, but the number shown is cardCount rather than the
    // table value.
    int i1 = k * 10 + l;
    setColorRgb(0, 0, 0);
    switch (conditionTable[i1][0]) {
      case 0: // '\0'
        imageName = (new StringBuffer()).append("\u8FBE\u6210\u5206\u6570'").append(cardCount).append("\u5206'").toString();
        drawText(imageName, i, j, 272);
        break;

      case 1: // '\001'
        imageName = (new StringBuffer()).append("\u8FBE\u6210'").append(cardCount).append("\u4E2A\u8FDE\u51FB'").toString();
        drawText(imageName, i, j, 272);
        break;

      case 2: // '\002'
        imageName = (new StringBuffer()).append("\u83B7\u5F97\u4E86'").append(cardCount).append("\u4E2A\u91D1\u5E01'").toString();
        drawText(imageName, i, j, 272);
        break;

      default:
        imageName = (new StringBuffer()).append("\u83B7\u5F97\u4E86").append(cardCount).append("\u4E2A").toString();
        drawText(imageName, i - 76, j + 2, 256);
        l = font.stringWidth(imageName);
        color[0] = colorTable[conditionTable[i1][0] - 3][0];
        color[1] = colorTable[conditionTable[i1][0] - 3][1];
        color[2] = colorTable[conditionTable[i1][0] - 3][2];
        setColorRgb(color[0], color[1], color[2]);
        fillTargetRect((i - 76 + l) + 2, j + 8, 12, 12);
        setColorRgb(0, 0, 0);
        drawRect((i - 76 + l) + 2, j + 8, 12, 12);
        drawText("\u5B9D\u77F3", (i - 76 + l) + 2 + 12 + 2, j + 6, 256);
        break;
    }
  }
  
  void drawRewardSlot(int i, int j, int k, int l) {
    int i1 = k * 10 + l;
    drawRegion(labelImages[1], i - 11, j, 26, 13, 32, 22);
    drawRegion(panelImage, i - 30, j + 15 + 3, 13, 12, 90, 28);
    drawNumber(conditionTable[i1][2], i + 30, j + 15 + 3, 0, cardImagesA[6]);
  }

  /**
   * The ten cards form two rows of five; number keys and the negative key codes are handled alike,
   * and cursor movement only applies on page 0.
   */
  void handleKey2(int i) {
    switch (i) {
      case 52: // '4'
      case -3: // '\375'
        // Left and right wrap over the whole 0 to 9 range.
        if (pageIndex == 0)
          if (cursorIndex2 > 0)
            cursorIndex2--;
          else
            cursorIndex2 = 9;
        break;

      case 54: // '6'
      case -4: // '\374'
        if (pageIndex == 0)
          if (cursorIndex2 < 9)
            cursorIndex2++;
          else
            cursorIndex2 = 0;
        break;

      case 53: // '5'
      case -5: // '\373'
        if (pageIndex == 0) {
          // only a card whose bit is not yet set for this difficulty can be picked
          if ((playerData.bValues[difficulty] & 1 << cursorIndex2) == 0) {
            pulseState = 2;
            laneCount = 0;
            cardIndex = cursorIndex2;
            dialogState = 0;
          }
        } else
          dialogState = 0;
        break;

      case 50: // '2'
      case -1: // '\377'
        if (pageIndex == 0) {
          // Up and down move a whole row and wrap, e.g. 2 minus 5 gives -3, then 7.
          cursorIndex2 -= 5;
          if (cursorIndex2 < 0)
            cursorIndex2 += 10;
        }
        break;

      case 56: // '8'
      case -2: // '\376'
        if (pageIndex == 0) {
          cursorIndex2 += 5;
          if (cursorIndex2 > 9)
            cursorIndex2 -= 10;
        }
        break;

      case 35: // '#'
        if (pageIndex == 0)
          pageIndex = 1;
        else
          pageIndex = 0;
        break;

      case -7: // '\371'
        dialogState = 0;
        break;
    }
  }

  boolean loadCharImages() {
    // The flag makes repeated calls load only once; the result is always true.
    if (charImagesLoaded == 0) {
      for (int i = 0; i < 8; i++) {
        imageName = (new StringBuffer()).append("i_CharSel").append(i).toString();
        charImages[i] = loadImage(imageName);
      }

      charImagesLoaded = 1;
    }
    return true;
  }

  void releaseCharImages() {
    // Dropping the references lets the eight images be reclaimed, and the cleared flag allows a
    // later reload.
    if (charImagesLoaded == 1) {
      for (int i = 0; i < 8; i++) {
        charImages[i] = null;
      }

      charImagesLoaded = 0;
    }
  }
  
  void setupCardSlide() {
    Vector3 localVector1 = new Vector3();
    Vector3 localVector2 = new Vector3();
    setBounds(viewport, 0, 3, 100, 100);
    setIfVec(ballManager, 0, 0, 0);
    setForVec(ballManager, 0, 0, 3000);
    cloudPos.first = 0;
    cloudPos.second = -1000;
    cloudPos.third = 0;
    updateTransform(ballManager, cloudPos);
    for (int i = 0; i < 2; i++) {
      // laneIndex picks both the frame record and the player state for each opponent.
      initCharacter(this.opponents[i], this.frames[this.laneIndex[i]], this.playerData.frames[this.laneIndex[i]]);
      resetCharacter(this.opponents[i], 1);
      this.opponents[i].board.first = 0;
      this.opponents[i].board.second = 0;
      this.opponents[i].board.third = 0;
      // The two models stand at x 500 and x -500, 1000 ahead, each given the same 150 and up
      // vector.
      localVector1.first = (500 - i * 1000);
      localVector1.second = 0;
      localVector1.third = 1000;
      localVector2.first = 0;
      localVector2.second = 1000;
      localVector2.third = 0;
      this.opponents[i].map.copyFrom(buildMatrix(150, localVector1, localVector2));
    }
  }

  void drawPetCard(int i, int j, int k, int flag) {
    drawPanel(i, j, 100, 50, 0);
    // Slots sit 20 px apart in rows of 15; the target is capped at 230.
    int l = (k % 15) * 20;
    if (l > 230)
      l = 230;

    // The scroll eases halfway toward the target each call, e.g. 0 to 200 goes 100, 150, 175; with
    // integer halving it stops moving once the gap is below 2.
    if (l > scrollOffset)
      scrollOffset += (l - scrollOffset) / 2;
    else if (l < scrollOffset)
      scrollOffset += (l - scrollOffset) / 2;
    setClipRect(i + 5, j + 5, 90, 90);
    setColorRgb(255, 128, 128);
    drawSegment(i + 5, j + 35 + 6, (i + 90) + 5, j + 35 + 6);
    drawSegment(i + 5, j + 36 + 6, (i + 90) + 5, j + 36 + 6);
    setColorRgb(64, 64, 64);
    fillTargetRect(i + 10 + 1, j + 5 + 1, 75, 4);
    setColorRgb(255, 255, 0);
    fillTargetRect(i + 12 + (k % 15) * 17, j + 6 + 1, 5, 2);
    int i1 = 5;
    int j1 = 0;
    int k1 = 0;
    // Five slots are drawn, shifted by scrollOffset and clipped to the 90x90 window set above.
    for (int l1 = 0; l1 < i1; l1++) {
      j1 = (i + 20) + (l1 % 15) * 20 - scrollOffset;
      k1 = (j + 18) + (l1 / 15) * 20 + 4;
      if (l1 >= 15 && l1 < 30)
        k1++;
      else if (l1 >= 30 && l1 < 45)
        k1--;
      // A tag of 0 uses the frame at x 60; the selected slot cycles four 15 px frames with
      // frameCounter.
      if (playerData.frames[l1].tag == 0)
        drawRegion(panelImage, j1, k1, 15, 17, 60, 41);
      else if (k == l1)
        drawRegion(panelImage, j1, k1, 15, 17, (frameCounter % 4) * 15, 41);
      else
        drawRegion(panelImage, j1, k1, 15, 17, 0, 41);
      if (k == l1)
        drawRegion(panelImage, j1 - 5, k1 - 10, 27, 21, 75, 40);
      if (l1 >= 13 && l1 < 15)
        drawRegion(panelImage, j1 + 3, k1 + 5, 6, 7, 95, 80);
    }

    setClipRect(0, 0, screenWidth, screenHeight);
    // the arrows blink
    if (frameCounter % 5 < 2)
      return;
    drawRegion(background, i - 18, (j + 41) - 25, 18, 18, 54, 0);
    drawRegion(background, i + 100, (j + 41) - 25, 18, 18, 36, 0);
  }

  void paintShop() {
    int slide = 0;
    setVector(backdrop2, -2500, 2800, 4000);
    setVector(cameraB, -800, 1000, 500);
    bonusTimer = 5;
    gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
    updateTurrets();
    // Slide-in: slide is computed before the step moves, so it runs 5, 4, ... 0 over successive
    // frames, and freeStep clears on the frame that reaches 0.
    if (freeStep == 0)
      slide = 0;
    else if (freeStep == 1) {
      slide = 5 - slideStep;
      // On the first slide-in frame the lanes are taken from gaugeValues and the models are rebuilt
      // before anything reads them.
      if (slideStep == 0) {
        laneIndex[0] = gaugeValues[0];
        laneIndex[1] = gaugeValues[1];
        setupCardSlide();
      }
      if (slideStep < 5)
        slideStep++;
      else
        freeStep = 0;
    } else if (freeStep == -1) {
      // Slide-out runs slide upward from 0 to 5; once slideStep hits 0 the state switches to
      // freeTimer and a slide-in is armed for it.
      slide = 5 - slideStep;
      if (slideStep > 0)
        slideStep--;
      else {
        nextState = freeTimer;
        freeStep = 1;
        if (nextState == 13)
          menuIndex = 0;
      }
    }
    // Every piece is offset by slide times a per-item step, e.g. the banner starts 50 px higher at
    // slide 5; bonusTimer 5 selects the gridLayout row and the banner frame at x 440.
    drawRegion(banners[3], statusTextX - 44, 10 - slide * 10, 88, 32, bonusTimer * 88, 0);
    drawImageAligned(frameImages[8], statusTextX - 44 + 44, 10 - slide * 10 + 16, 65552);
    drawCornerButton();
    if (playerCount == 1) {
      if (this.mode == 0) {
        drawRegion(this.charImages[0], this.statusTextX - 25 - slide * 25, this.statusTextY - 10 + slide * 20, 23, 24, 0, 0);
        drawRegion(this.charImages[0], this.statusTextX + 2 + slide * 25, this.statusTextY - 10 + slide * 20, 23, 22, 0, 26);
      }
      else {
        drawRegion(this.charImages[0], this.statusTextX - 25 - slide * 25, this.statusTextY - 9 + slide * 20, 23, 23, 0, 50);
        drawRegion(this.charImages[0], this.statusTextX + 2 - slide * 25, this.statusTextY - 9 + slide * 20, 23, 23, 0, 74);
      }
    }

    int i = this.statusTextX - 108 - slide * 50;
    int j = this.statusTextY - 98;
    drawPetDetail(i, j, laneIndex[0], opponents[0]);
    if (playerCount == 1)
      drawRegion(charImages[1], i, j, 42, 18, 0, 8);
    // The marker shows only when the lane's sizeA is 0 or more.
    if (cursorRow == 0 && playerData.frames[laneIndex[0]].sizeA >= 0) {
      i += 175;
      j += 82;
      drawRegion(panelImage, i - 2, j + 2, 12, 12, 42, 68);
      drawRegion(panelImage, i + 13 - 1, j + 1, 26, 14, 53, 14);
    }
    
    if (this.playerCount == 1) {
      if (this.mode == 0) {
        drawRewardRow(this.difficulty, this.statusTextX - 75, this.screenHeight - 50);
      }
      if (this.cursorRow >= 1) {
        int k = this.statusTextX - 108 + slide * 50;
        int l = this.statusTextY + 25;
        drawPetPanel(k, l, this.laneIndex[1], this.opponents[1]);
        drawRegion(this.charImages[1], k + 188 - 14, l - 11, 44, 17, 0, 26);
        if ((this.cursorRow == 1) && (this.playerData.frames[this.laneIndex[1]].sizeA >= 0)) {
          k += 175;
          l += 65;
          drawRegion(this.panelImage, k - 2, l + 2, 12, 12, 42, 68);
          drawRegion(this.panelImage, k + 13 - 1, l, 26, 14, 53, 14);
        }
      }
    }

    if (this.cursorRow == 0) {
      drawPetCard(statusTextX + slide * 20, statusTextY + 30, laneIndex[0], 0);
    }
    else if (this.cursorRow == 1) {
      drawPetCard(statusTextX + slide * 20, statusTextY - 100, laneIndex[1], 1);
    }

    if (this.playerCount == 0) {
      int i1 = this.statusTextX - 100 - slide * 20;
      int j1 = this.statusTextY + 10;
      this.imageName = (new StringBuffer()).append("").append(this.frames[this.laneIndex[0]].nameB).toString();
      setColorRgb(0, 0, 0);
      drawWrappedText(this.imageName, i1 - 9, j1, 90, 17);
    }

    drawHeaderBar(8, this.screenHeight - 23 + slide * 10);
    if (this.cursorRow < 2) {
      drawRegion(this.panelImage, this.statusTextX - 24 + 20 - 5, this.screenHeight - 20 + slide * 5, 27, 14, 0, 0);
    }
    else {
      int k = statusTextY + slide * 50;
      drawPanel(statusTextX - 100, k - 80, 200, 160, 1);
      setColorRgb(0, 0, 0);
      drawText("- \u9009\u62e9\u80cc\u666f\u97f3 -", statusTextX, k - 60, 272);
      System.out.println((new StringBuffer()).append("000OP_BGM==").append(playerData.modeE).toString());
      if (playerData.modeE <= 9)
        imageName = (new StringBuffer()).append("[ \u80cc\u666f\u97f3 ").append(playerData.modeE + 1).append(" ]").toString();
      drawText(imageName, statusTextX, k - 60 + charHeight + 5, 272);
      setColorRgb(0, 0, 0);
      drawText("- \u9009\u62e9\u80cc\u666f -", statusTextX, k, 272);
      // hCount indexes both bgImages and the five backgroundNames, so it must stay within 0 to 4.
      drawImageAligned(bgImages[playerData.hCount], statusTextX - 35, k + charHeight * 3 / 2 + 5, 65552);
      imageName = (new StringBuffer()).append("[").append(backgroundNames[playerData.hCount]).append("]").toString();
      drawText(imageName, statusTextX + 20, k + charHeight + 5, 272);
      // bgmOffset moves both arrows 60 px per row; (charHeight-18)/2 centres the 18 px arrow and
      // is 0 at the current line height.
      drawRegion(background, statusTextX - 78, k - 60 + charHeight + 5 + (charHeight - 18) / 2 + bgmOffset * 60, 18, 18, 54, 0);
      drawRegion(background, statusTextX + 60, k - 60 + charHeight + 5 + (charHeight - 18) / 2 + bgmOffset * 60, 18, 18, 36, 0);
    }
    if (overlayState == 1) {
      drawInsufficientCoins();
    } else if (dialogState == 1) {
      // The taller 140 px panel makes room for the red wrapped line drawn further down under the
      // same condition; keep both conditions identical.
      if ((laneIndex[cursorRow] < 5) && (playerData.frames[laneIndex[cursorRow]].sizeA >= 3)) {
          drawPanel(statusTextX - 100, statusTextY - 70, 200, 140, 2);
      } else {
          drawPanel(statusTextX - 100, statusTextY - 70, 200, 104, 2);
      }      
      setColorRgb(0, 0, 0);
      imageName = (new StringBuffer()).append("'").append(opponents[cursorRow].owner.nameA).append("'").toString();
      drawText(imageName, statusTextX, statusTextY - 60, 272);
      drawText("\u8981\u8d2d\u4e70\u5ba0\u7269\u5417?", statusTextX, statusTextY - 40, 272);
      // expCost has 13 entries, so lanes 0 to 12 are valid here.
      imageName = (new StringBuffer()).append("(\u6d88\u8017").append(expCost[laneIndex[cursorRow]]).append("\u4e2a\u91d1\u5e01)").toString();
      drawText(imageName, statusTextX, statusTextY - 25 + 3, 272);
      if ((laneIndex[cursorRow] < 5) && (playerData.frames[laneIndex[cursorRow]].sizeA >= 3)) {
        imageName = (new StringBuffer()).append("\u5b8c\u6210'").append(cardNames2[laneIndex[cursorRow] - 3]).append("'\u5361\u7247\u65f6\u4e5f\u80fd\u83b7\u5f97.").toString();
        setColorRgb(255, 0, 0);
        drawWrappedText(imageName, statusTextX - 80, statusTextY - 5 + 6, 160, charHeight + 2);
      }
    } else if (dialogState == 2) {
      drawPanel(statusTextX - 100, statusTextY - 70, 200, 140, 1);
      setColorRgb(0, 0, 0);
      setColorRgb(0, 0, 0);
      drawWrappedText("이벤트 참여를 통해 받으실 수 있습니다.(이벤트 공지를 확인하세요.)", statusTextX - 80, statusTextY - 40, 160, 17);
    } else if (dialogState == 4) {
      drawPanel(statusTextX - 100 - 10, statusTextY - 50, 220, 110, 1);
      setColorRgb(0, 0, 0);
      imageName = (new StringBuffer()).append("\u83b7\u5f97\u4e86\u5ba0\u7269'").append(opponents[cursorRow].owner.nameA).append("'").toString();
      drawText(imageName, statusTextX, statusTextY - 30, 65552);
      imageName = (new StringBuffer()).append("").append(opponents[cursorRow].owner.nameB).toString();
      drawWrappedText(imageName, (statusTextX - 80) - 20, statusTextY - 20, 180, charHeight + 2);
      imageName = (new StringBuffer()).append("(\u58f0\u671b\u503c +1/ \u58f0\u671b\u503c:").append(playerData.gotoCount).append(")").toString();
      drawText(imageName, statusTextX, statusTextY + 20 + 7, 65552);
    }
  }

  void drawPetStats(int i, int j, GameState gamestate) {
    // Four stat columns 13 px apart; each bar rises 2 px per point from a fixed base, e.g. a value
    // of 10 draws 20 px.
    for (int k = 0; k < 4; k++) {
      drawRegion(backImage, i + k * 13, j + 45, 12, 12, k * 12, 0);
      if (k == 0)
        setColorRgb(255, 108, 88);
      else if (k == 1)
        setColorRgb(248, 162, 89);
      else if (k == 2)
        setColorRgb(98, 134, 158);
      else if (k == 3)
        setColorRgb(100, 158, 99);
      int i1 = gamestate.owner.headerB[k] * 2;
      // A coloured frame, then a black inset, then the gold bar, so the frame shows as an outline
      // around it.
      fillTargetRect(i + k * 13, j + 41 - i1, 12, i1 + 4);
      setColorRgb(0, 0, 0);
      fillTargetRect(i + 1 + k * 13, (j + 42) - i1, 10, i1 + 2);
      if (k == 0)
        setColorRgb(251, 54, 0);
      else if (k == 1)
        setColorRgb(244, 218, 0);
      else if (k == 2)
        setColorRgb(10, 188, 252);
      else if (k == 3)
        setColorRgb(157, 246, 4);
      i1 = gamestate.selected.payload[k] * 2;
      fillTargetRect(i + 2 + k * 13, j + 43 - i1, 8, i1);
      drawNumber(gamestate.selected.payload[k], i + 9 + k * 13, j + 37, 0, cardImagesB[0]);
      i1 = gamestate.owner.headerB[k] * 2;
      drawNumber(gamestate.owner.headerB[k], i + 9 + k * 13, j + 44 - i1, 0, cardImagesB[3]);
    }
  }

  void drawPetDetail(int i, int j, int k, GameState gamestate) {
    // The panel is a 77 px left piece, twelve 10 px tiles and a 22 px cap at i+197, which is 77
    // plus 120.
    drawRegion(charImages[2], i, j, 77, 85, 0, 0);
    for (int l = 0; l < 12; l++)
      drawRegion(charImages[3], (i + 77) + l * 10, j, 10, 80, 0, 0);

    drawRegion(charImages[3], i + 197, j, 22, 80, 0, 0);
    // Anything but checksum 105 shows only the wrapped message and returns early, so neither the
    // stats nor the 3D model are drawn for that entry.
    if (gamestate.owner.checksum != 105) {
      setColorRgb(0, 0, 0);
      drawWrappedText("\u4fee\u590d\u5ba0\u7269\u4ee5\u540e\u624d\u80fd\u4f7f\u7528.", i + 80, j + 10, 100, 17);
      return;
    }
    drawRegion(charImages[1], i + 80, j + 5, 25, 12, 44, 0);
    setColorRgb(0, 0, 0);
    drawRegion(charImages[7], i + 80, j + 15 + 3, charImages[7].getWidth(), 15, 0, indexOfTypeName(gamestate.owner.nameA));
    drawRegion(charImages[1], i + 80, j + 35, 25, 11, 44, 23);
    drawNumber(gamestate.selected.tag, (i + 120) + 17, (j + 34) + 1, 2, cardImagesA[4]);
    drawRegion(charImages[1], i + 78, (j + 70) - 1, 25, 11, 44, 12);
    setColorRgb(0, 0, 0);
    fillTargetRect(i + 105, j + 70, 102, 8);
    // Bar width is tagExtra scaled to 100 px against maxExp for the current tag, e.g. tagExtra 50
    // with a max of 200 gives 50 px inside the 102 px black track; maxExp[tag] must not be zero.
    int j1 = (gamestate.selected.tagExtra * 100) / maxExp[gamestate.selected.tag];
    setColorRgb(255, 144, 0);
    fillTargetRect(i + 106, j + 70 + 1, j1, 6);
    drawNumber(gamestate.selected.tagExtra, i + 106 + 15 + 26, j + 70 + 2, 0, cardImagesB[1]);
    // The max value is printed only below tag 20.
    if (gamestate.selected.tag < 20)
      drawNumber(maxExp[gamestate.selected.tag], i + 106 + 15 + 26 + 23, j + 70 + 2, 0, cardImagesB[1]);
    setColorRgb(255, 255, 255);
    drawLine(i + 153, j + 70 + 2, i + 150, j + 70 + 2 + 5);
    drawRegion(iconImage, i + 80, j + 50 + 1, 20, 11, 144, 0);
    for (int k1 = 0; k1 < 3; k1++) {
      // Dividing by 10000 gives an icon id: 1 to 10 pick their own 12 px frame (id 3 reads from x
      // 24), 11 to 28 share x 120, 29 and up use x 132, and 0 or below draws nothing.
      int l1 = gamestate.owner.triple[k1] / 10000;
      if (l1 > 0) {
        if (l1 < 11)
          drawRegion(iconImage, i + 105 + k1 * 14, j + 50, 12, 12, l1 * 12 - 12, 0);
        else if (l1 < 29)
          drawRegion(iconImage, i + 105 + k1 * 14, j + 50, 12, 12, 120, 0);
        else
          drawRegion(iconImage, i + 105 + k1 * 14, j + 50, 12, 12, 132, 0);
      }
    }

    drawPetStats(i + 155, j + 10, gamestate);
    setBounds(viewport, 0, 3, 100, 100);
    // The viewport's attack and defense fields receive the screen position the model is drawn at,
    // (i+40, j+50), so they must be set after setBounds and before renderCharacter.
    viewport.attack = (i + 40);
    viewport.defense = (j + 50);
    setIfVec(ballManager, 0, 0, 0);
    setForVec(ballManager, 0, 0, 3000);
    cloudPos.first = 0;
    cloudPos.second = -1000;
    cloudPos.third = 0;
    updateTransform(ballManager, cloudPos);
    advanceAnimation(gamestate);
    renderCharacter(gamestate, ballManager, viewport);
  }

  /** Draws the info panel of the given pet, or a notice if it is not repaired yet. */
  void drawPetPanel(int left, int top, int extra, GameState pet) {
    drawRegion(charImages[5], left, top - 8, 22, 80, 0, 0);
    for (int seg = 0; seg < 13; seg++) {
      drawRegion(charImages[5], left + 22 + seg * 10, top - 8, 10, 80, 12, 0);
    }
    drawRegion(charImages[4], left + 144, top - 13, 77, 85, 0, 0);
    // Only pets whose owner checksum is 105 get the full panel. Any other pet shows the notice and
    // returns before the stats or the model are drawn.
    if (pet.owner.checksum != 105) {
      setColorRgb(0, 0, 0);
      drawWrappedText("修复宠物以后才能使用.", left + 10, top + 10, 100, 17);
      return;
    }
    drawRegion(charImages[1], left + 10, top + 5, 25, 12, 44, 0);
    setColorRgb(0, 0, 0);
    drawRegion(charImages[7], left + 40 - charImages[7].getWidth() / 2, top + 18, charImages[7].getWidth(), 15, 0, indexOfTypeName(pet.owner.nameA));
    drawRegion(charImages[1], left + 10, top + 35, 25, 11, 44, 23);
    drawNumber(pet.selected.tag, left + 50 + 17, top + 35 + 1, 2, cardImagesA[4]);
    drawRegion(iconImage, left + 10, top + 50 + 1, 20, 11, 144, 0);
    for (int slot = 0; slot < 3; slot++) {
      // Tier is the skill value divided by 10000, so 35000 gives 3. Tiers 1–10 pick icon x 0..108
      // in 12 px steps, 11–28 share x 120, and 29 and up use x 132. Tier 0 or less draws no icon.
      int tier = pet.owner.triple[slot] / 10000;
      if (tier > 0) {
        if (tier < 11) {
          drawRegion(iconImage, left + 35 + slot * 14, top + 50, 12, 12, 12 * (tier - 1), 0);
        } else if (tier < 29) {
          drawRegion(iconImage, left + 35 + slot * 14, top + 50, 12, 12, 120, 0);
        } else {
          drawRegion(iconImage, left + 35 + slot * 14, top + 50, 12, 12, 132, 0);
        }
      }
    }
    drawPetStats(left + 85, top + 10, opponents[1]);
    viewport.attack = left + 180;
    viewport.defense = top + 40;
    advanceAnimation(opponents[1]);
    renderCharacter(opponents[1], ballManager, viewport);
  }

  /** Returns the vertical offset of the pet's name strip in the name image. */
  int indexOfTypeName(String name) {
    // Each known name maps to a 15 px step, matching the 15 px strip height used by callers. An
    // unknown name falls back to 0, the first strip.
    int index = 0;
    if (name.compareTo("小阿") == 0) {
      index = 0;
    } else if (name.compareTo("粉红佳人") == 0) {
      index = 15;
    } else if (name.compareTo("高高") == 0) {
      index = 30;
    } else if (name.compareTo("索尼") == 0) {
      index = 45;
    } else if (name.compareTo("芒果兵曹") == 0) {
      index = 60;
    } else if (name.compareTo("大亨") == 0) {
      index = 75;
    } else if (name.compareTo("老家伙") == 0) {
      index = 90;
    } else if (name.compareTo("小火龙") == 0) {
      index = 105;
    } else if (name.compareTo("赤蝎将军") == 0) {
      index = 120;
    } else if (name.compareTo("死神") == 0) {
      index = 135;
    } else if (name.compareTo("轰炸机") == 0) {
      index = 150;
    } else if (name.compareTo("鱿鱿") == 0) {
      index = 165;
    } else if (name.compareTo("旺财") == 0) {
      index = 180;
    } else if (name.compareTo("国宝") == 0) {
      index = 195;
    } else if (name.compareTo("嘭") == 0) {
      index = 210;
    }
    return index;
  }

  void handleKey3(int key) {
    // An open overlay takes every key before any dialog or row logic.
    if (overlayState == 1) {
      handleConfirmKey(key);
      return;
    }
    // States 2 and above are notices, and any key closes them.
    if (dialogState >= 2) {
      dialogState = 0;
      return;
    }
    if (dialogState == 1) {
      switch (key) {
        case -7:
        case 50:
          dialogState = 0;
          break;
        // Key 49 clears confirmStep and then falls through into the confirm branch, so it always
        // buys, whatever the yes/no toggle shows.
        case 49:
          confirmStep = 0;
        case -5:
        case 53:
          if (confirmStep == 0) {
            // The cost is expCost at the current lane. On success tryCount is lowered, gotoCount
            // is raised, the lane's frame tag is set to 1 and dialogState becomes 4. If there is
            // not enough, the overlay opens instead.
            if (playerData.tryCount >= expCost[laneIndex[cursorRow]]) {
              playerData.tryCount -= expCost[laneIndex[cursorRow]];
              playerData.gotoCount++;
              playerData.frames[laneIndex[cursorRow]].tag = 1;
              saveGame();
              dialogState = 4;
            } else {
              overlayState = 1;
              dialogState = 0;
            }
          } else {
            dialogState = 0;
          }
          break;
        case -4:
        case -3:
        case 52:
        case 54:
          // Left/right flip confirmStep between 0 (buy) and 1 (cancel). Only 0 reaches the
          // purchase above.
          if (confirmStep == 0) {
            confirmStep = 1;
            break;
          } else {
            confirmStep = 0;
            break;
          }
      }
      return;
    }
    
    // Row 2 is the options row. bgmOffset picks the item: 0 is music track modeE, wrapping 0..9
    // and played as sound 7+modeE. 1 is hCount, wrapping 0..4. Up/down swap the item.
    if (cursorRow == 2) {
      switch (key) {
        case -7:
          if (playerCount == 0) {
            cursorRow = 0;
          } else {
            cursorRow = 1;
          }
          menu.playSound(7, 0, true);
          break;
        case -5:
        case 53:
          if (!saveGame()) {
          }
          level2 = 0;
          phase3 = 0;
          freeTimer = 13;
          freeStep = -1;
          break;
        case -4:
        case 54:  
          if (bgmOffset == 0) {
            if (playerData.modeE < 9) {
              playerData.modeE++;
            } else {
              playerData.modeE = 0;
            }
            if (playerData.modeE >= 0 && playerData.modeE <= 9) {
              menu.playSound(7 + playerData.modeE, 0, true);
            } else {
              menu.stopSound();
            }
            soundNum = 7 + playerData.modeE;
            System.out.println("sgData.OP_BGM==" + playerData.modeE);
            System.out.println("_G.RESSND_TITLE + sgData.OP_BGM==" + (7 + playerData.modeE));
          } else if (bgmOffset == 1) {
            if (playerData.hCount < 4) {
              playerData.hCount++;
            } else {
              playerData.hCount = 0;
            }
          }
          break;
        case -3:
        case 52:
          if (bgmOffset == 0) {
            if (playerData.modeE > 0) {
              playerData.modeE--;
            } else {
              playerData.modeE = 9;
            }
            if (playerData.modeE >= 0 && playerData.modeE <= 9) {
              menu.playSound(7 + playerData.modeE, 0, true);
            } else {
              menu.stopSound();
            }
            soundNum = 7 + playerData.modeE;
          } else if (bgmOffset == 1) {
            if (playerData.hCount > 0) {
              playerData.hCount--;
            } else {
              playerData.hCount = 4;
            }
          }
          break;
        case -2:
        case -1:
        case 50:
        case 56:
          if (bgmOffset == 0) {
            bgmOffset = 1;
          } else {
            bgmOffset = 0;
          }
          break;
      }
      return;
    }
    switch (key) {
      case -7:
        // Back on row 0 slides out toward state 11. On row 1 it goes back to row 0.
        if (cursorRow == 0) {
          freeTimer = 11;
          freeStep = -1;
        } else if (playerCount == 1) {
          cursorRow--;
        } else {
          cursorRow = 0;
        }
        break;
      case -5:
      case 53:
        if (cursorRow < 2) {
          // Row 0 ignores confirm for lanes 5 and above.
          if (cursorRow == 0 && laneIndex[cursorRow] >= 5) {
            return;
          }
          if (frames[laneIndex[cursorRow]].checksum != 105) {
            return;
          }
          // A negative sizeA makes the lane inert for confirm. The pound key at the bottom checks
          // the same thing.
          if (playerData.frames[laneIndex[cursorRow]].sizeA < 0) {
            break;
          }
          if (playerData.frames[laneIndex[cursorRow]].tag == 0) {
            // Lanes 13 and 14 are refused (blockedFlag 2) unless the first three frames all have a
            // nonzero tag.
            if (laneIndex[cursorRow] == 13 || laneIndex[cursorRow] == 14) {
              int allFilled = 1;
              for (int slot = 0; slot < 3; slot++) {
                if (playerData.frames[slot].tag == 0) {
                  allFilled = 0;
                }
              }
              if (allFilled == 0) {
                blockedFlag = 2;
                return;
              }
            }
            // Fewer than 6 newCount blocks the purchase dialog with blockedFlag 1.
            if (playerData.newCount < 6) {
              blockedFlag = 1;
              return;
            }
            dialogState = 1;
            confirmStep = 0;
          } else {
            // If the lane is already owned, confirm moves to the next row. With playerCount 0 it
            // jumps straight to row 2, the options row, which resets bgmOffset to the music item
            // and previews the chosen track.
            if (playerCount == 0) {
              cursorRow = 2;
            } else {
              cursorRow++;
            }
            if (cursorRow == 2) {
              bgmOffset = 0;
              if (playerData.modeE >= 0 && playerData.modeE <= 9) {
                menu.playSound(7 + playerData.modeE, 0, true);
              }
            }
          }
        }
        break;
      case -4:
      case 54:
        if (cursorRow > 1) {
          return;
        }
        // Each of rows 0 and 1 keeps its own choice in gaugeValues, wrapping 0..4. laneIndex copies
        // it, and the slide animation restarts from step 0.
        gaugeValues[cursorRow]++;
        if (gaugeValues[cursorRow] > 4) {
          gaugeValues[cursorRow] = 0;
        }
        laneIndex[cursorRow] = gaugeValues[cursorRow];
        changed = 1;
        moveStep = 0;
        setupCardSlide();
        break;
      case -3:
      case 52:
        if (cursorRow > 1) {
          return;
        }
        gaugeValues[cursorRow]--;
        if (gaugeValues[cursorRow] < 0) {
          gaugeValues[cursorRow] = 4;
        }
        laneIndex[cursorRow] = gaugeValues[cursorRow];
        changed = 1;
        moveStep = 0;
        setupCardSlide();
        break;
      case -2:
      case 56:
        if (cursorRow > 1) {
          return;
        }
        break;
      case -1:
      case 50:
        if (cursorRow > 1) {
          return;
        }
        break;
      // Key 35 (KEY_POUND) starts the exit slide toward state 14, but only on an available,
      // 105-checked lane.
      case 35:
        if (cursorRow < 2 && playerData.frames[laneIndex[cursorRow]].sizeA >= 0) {
          if (frames[laneIndex[cursorRow]].checksum != 105) {
            return;
          }
          blinkTimer = 100;
          freeTimer = 14;
          freeStep = -1;
        }
        break;
      default:
        break;
    }
  }
  
  /**
   * This is the same viewport and camera setup that paintUpgradeScreen repeats before rendering,
   * so change both together.
   */
  void resetCamera() {
    setBounds(viewport, 0, 3, 100, 100);
    setIfVec(ballManager, 0, 0, 0);
    setForVec(ballManager, 0, 0, 3000);
    cloudPos.first = 0;
    cloudPos.second = -1000;
    cloudPos.third = 0;
    updateTransform(ballManager, cloudPos);
  }
  
  void paintUpgradeScreen() {
    int slideOffset = 0;
    int laneValue = 0;
    // On row 2, currentPet keeps the previous row's pet and laneValue stays 0.
    if (cursorRow == 0) {
      currentPet = opponents[0];
      laneValue = laneIndex[0];
    } else if (cursorRow == 1) {
      currentPet = opponents[1];
      laneValue = laneIndex[1];
    }
    setVector(backdrop2, -2500, 2800, 4000);
    setVector(cameraB, -800, 1000, 500);
    // gridLayout row 7 is packed into one colour value for gridIndex.
    bonusTimer = 7;
    gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
    updateTurrets();
    // Slide transition. 1 slides in, with slideOffset going 5,4,...,0 as slideStep climbs to 5. -1
    // slides out. When slideStep hits 0, the pending freeTimer state is handed to nextState and
    // nothing is drawn this frame. Example: slideStep 2 gives offset 3, which pushes the bottom
    // bars 15 px and the header 30 px down.
    if (freeStep == 0) {
      slideOffset = 0;
    } else if (freeStep == 1) {
      slideOffset = 5 - slideStep;
      if (slideStep < 5) {
        slideStep++;
      } else {
        freeStep = 0;
      }
    } else if (freeStep == -1) {
      slideOffset = 5 - slideStep;
      if (slideStep <= 0) {
        nextState = freeTimer;
        freeStep = 1;
        return;
      }
      slideStep--;
    }
    drawCornerButton();
    // While a dialog is up, the four-stat upgrade list is drawn and the method returns early,
    // skipping the model and description.
    if (dialogState > 0) {
      drawRegion(charImages[1], this.statusTextX - 27, this.statusTextY - 80, 29, 15, 0, 43);
      for (int row = 0; row < 4; row++) {
        int x = this.statusTextX - 60;
        int y = this.statusTextY - 60 + row * 20;
        if (gridRows == row) {
          drawRegion(panelImage, x - 5, y - 3, 5, 19, 82, 61);
          for (int col = 0; col < 7; col++) {
            drawRegion(panelImage, x + col * 10, y - 3, 10, 19, 87, 61);
          }
          drawRegion(panelImage, x + 70, y - 3, 5, 19, 97, 61);
        }
        drawRegion(backImage, x, y + 1, 12, 12, row * 12, 0);
        // The selected row's level blinks: it is hidden when frameCounter % 5 is 3 or 4.
        if (gridRows != row || frameCounter % 5 < 3) {
          drawNumber(currentPet.selected.payload[row], x + 40, y, 0, cardImagesA[3]);
        }
        drawRegion(charImages[1], x + 41, y + 1, 6, 12, 59, 44);
        drawNumber(currentPet.owner.headerB[row], x + 70, y, 0, cardImagesA[3]);
      }
      imageName = "" + upgradeNames[gridRows];
      drawPanel(this.statusTextX + 20, this.statusTextY - 60, 83, 60, 0);
      setColorRgb(0, 0, 0);
      drawWrappedText(upgradeNames[gridRows], this.statusTextX + 25, this.statusTextY - 50, 60, charHeight + 4);
      drawRegion(charImages[1], this.statusTextX + 25, this.statusTextY + 2, 15, 15, 44, 41);
      drawNumber(currentPet.selected.sizeB, this.statusTextX + 90, this.statusTextY + 5, 0, cardImagesA[4]);
      // The next step costs bonusTable at the current level and is offered only below the cap. The
      // warning line is added when that cost exceeds sizeB.
      if (currentPet.selected.payload[gridRows] < currentPet.owner.headerB[gridRows]) {
        drawText("消耗", this.statusTextX - 60, this.statusTextY + 20, 256);
        drawRegion(charImages[1], this.statusTextX - 22, this.statusTextY + 20, 15, 15, 44, 41);
        drawNumber(bonusTable[currentPet.selected.payload[gridRows]], this.statusTextX + 16, this.statusTextY + 22, 0, cardImagesA[4]);
        setColorRgb(0, 0, 0);
        if (bonusTable[currentPet.selected.payload[gridRows]] > currentPet.selected.sizeB) {
          setColorRgb(0, 0, 0);
          drawText("金星不足", this.statusTextX - 60, this.statusTextY + 40 + 3, 256);
        }
      } else {
        setColorRgb(0, 0, 0);
        drawText("完成升级", this.statusTextX - 60, this.statusTextY + 20, 256);
      }
      int textX = 10;
      int textY = screenHeight - 20 + slideOffset * 5;
      drawRegion(panelImage, textX, textY + 1, 11, 12, 54, 68);
      drawRegion(charImages[1], textX + 12, textY - 1, 15, 15, 44, 41);
      drawRegion(panelImage, textX + 30, textY, 27, 14, 0, 14);
      int barX = this.statusTextX - 24;
      int barY = screenHeight - 20 + slideOffset * 5;
      drawRegion(panelImage, barX + 20 - 5, barY, 27, 14, 0, 0);
      drawHeaderBar(8, screenHeight - 50 + slideOffset * 10);
      
      
      // The overlay has priority over the dialogState 2–4 boxes.
      if (overlayState == 1) {
        drawInsufficientCoins();
      } else if (dialogState == 2) {
        drawPanel(this.statusTextX - 90, this.statusTextY - 50, 180, charHeight * 3 + 32, 2);
        // The group is charWidth*2+15+40 = 93 px wide and centred by subtracting 46. The icon sits
        // 41 px into it.
        drawRegion(charImages[1], this.statusTextX - (charWidth * 2 + 15 + 40) / 2 + charWidth * 2 + 3, this.statusTextY - 40, 15, 15, 44, 41);
        drawNumber(bonusTable[currentPet.selected.payload[gridRows]], this.statusTextX - (charWidth * 2 + 15 + 40) / 2 + charWidth * 2 + 3 + 40, this.statusTextY - 38 + 2, 0, cardImagesA[4]);
        setColorRgb(0, 0, 0);
        drawText("消耗", this.statusTextX - (charWidth * 2 + 15 + 40) / 2, this.statusTextY - 40 + 5, 256);
        drawText("要升级吗?", this.statusTextX, this.statusTextY - 40 + charHeight + 10, 272);
      } else if (dialogState == 3) {
        drawPanel(this.statusTextX - 100, this.statusTextY - 50, 200, 100, 1);
        setColorRgb(0, 0, 0);
        drawText("选择购买数量", this.statusTextX, this.statusTextY - 40, 272);
        drawRegion(background, this.statusTextX - 68, this.statusTextY - 20, 18, 18, 54, 0);
        drawRegion(background, this.statusTextX + 50, this.statusTextY - 20, 18, 18, 36, 0);
        drawRegion(charImages[1], this.statusTextX - 30, this.statusTextY - 20, 15, 15, 44, 41);
        drawNumber(amount, this.statusTextX + 30, this.statusTextY - 17, 0, cardImagesA[4]);
        drawRegion(panelImage, this.statusTextX - 30, this.statusTextY + 7, 13, 12, 90, 28);
        // The price is ten times amount. The confirm text at dialogState 4 uses the same product.
        drawNumber(amount * 10, this.statusTextX + 30, this.statusTextY + 7, 0, cardImagesA[6]);
      } else if (dialogState == 4) {
        drawPanel(this.statusTextX - 100, this.statusTextY - 50, 200, 100, 2);
        setColorRgb(0, 0, 0);
        imageName = "需要" + (amount * 10) + "个金币.要购买吗?";
        drawWrappedText(imageName, this.statusTextX - 80, this.statusTextY - 40 + 5, 160, charHeight + 3);
      }
      return;
    }
    int cx = this.statusTextX;
    int cy = this.statusTextY;
    setBounds(viewport, 0, 3, 100, 100);
    viewport.attack = cx - 60;
    viewport.defense = cy - 60;
    setIfVec(ballManager, 0, 0, 0);
    setForVec(ballManager, 0, 0, 3000);
    cloudPos.first = 0;
    cloudPos.second = -1000;
    cloudPos.third = 0;
    updateTransform(ballManager, cloudPos);
    advanceAnimation(currentPet);
    renderCharacter(currentPet, ballManager, viewport);
    drawPetStats(cx + 40, cy - 100, currentPet);
    drawRegion(charImages[1], cx - 10, cy - 100, 25, 11, 44, 23);
    drawNumber(currentPet.selected.tag, cx + 25 + 5, cy - 100, 0, cardImagesA[4]);
    // The power, experience and gold block is drawn only for lanes below 5. Row 2 always qualifies
    // because its laneValue is 0.
    if (laneValue < 5) {
      drawRegion(charImages[1], cx - 10, cy - 85, 25, 11, 44, 12);
      drawNumber(currentPet.selected.tagExtra, cx + 8, cy - 75 + 3, 0, cardImagesA[1]);
      // maxExp is indexed by level, so it must have an entry for every level a pet can reach.
      drawNumber(maxExp[currentPet.selected.tag], cx + 33, cy - 75 + 3, 0, cardImagesA[1]);
      drawRegion(charImages[1], cx + 9, cy - 74 + 3, 5, 8, 0, 0);
      drawRegion(charImages[1], cx - 10, cy - 64 + 3, 15, 15, 44, 41);
      drawNumber(currentPet.selected.sizeB, cx + 33, cy - 60 + 3, 0, cardImagesA[4]);
      drawRegion(panelImage, cx + 25 + 12, cy - 40, 12, 12, 42, 68);
      drawRegion(charImages[1], cx + 38 + 13, cy - 40 - 1, 29, 15, 0, 43);
    }
    drawRegion(charImages[1], cx - 100, cy - 40, 25, 12, 44, 0);
    setColorRgb(0, 0, 0);
    drawRegion(charImages[7], cx - 64, cy - 40 - 2, charImages[7].getWidth(), 15, 0, indexOfTypeName(currentPet.owner.nameA));
    setColorRgb(128, 128, 192);
    // The description box is charHeight*2+12 = 48 px tall, and its border is drawn 1 px inside it.
    fillTargetRect(cx - 100, cy - 25, 200, charHeight * 2 + 12);
    setColorRgb(192, 192, 255);
    drawRect(cx - 99, cy - 24, 197, charHeight * 2 + 12 - 3);
    setColorRgb(0, 0, 0);
    drawWrappedText(currentPet.owner.nameB, cx - 90, cy - 20, 170, charHeight + 1);
    for (int row = 0; row < 3; row++) {
      drawHint(cx - 85, cy + 25 + row * (charHeight + 12) + 5, currentPet.owner.triple[row]);
    }
    // blinkTimer counts 0..360 and wraps.
    if (blinkTimer < 360) {
      blinkTimer++;
    } else {
      blinkTimer = 0;
    }
    int tailX = this.statusTextX - 24;
    int tailY = screenHeight - 20 + slideOffset * 5;
    drawRegion(panelImage, tailX + 20 - 5, tailY, 27, 14, 0, 0);
    drawHeaderBar(8, screenHeight - 23 + slideOffset * 10);
  }

	// code packs the hint kind * 10000 + chance * 100 + value
	void drawHint(int x, int y, int code) {
		if (code / 10000 > 0) {
			setColorRgb(192, 192, 255);
			fillTargetRect(x - 2, y - 2 - 1, 172, this.charHeight + 6);
			int chance = code / 100 % 100;
			int value = code % 100;
			// Cleared before the switch, so any kind that no case matches leaves imageName null.
			this.imageName = null;
			switch (code / 10000) {
			case 1:
				this.imageName = "\u6e38\u620f\u7ed3\u675f\u540e\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u8ffd\u52a0\u5206\u6570" + value
						+ "%";
				break;
			case 2:
				this.imageName = "\u6e38\u620f\u7ed3\u675f\u540e\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u5956\u52b1\u91d1\u5e01(\u6700\u9ad8\u5956\u52b1"
						+ value + "\u4e2a)";
				break;
			case 3:
				this.imageName = "\u8fde\u51fb\u65f6\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u8ffd\u52a0\u5206\u6570(\u8fde\u51fb\u5206\u6570\u7684"
						+ value + "%)";
				break;
			case 4:
				this.imageName = "\u8fde\u51fb\u65f6\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u5956\u52b1\u91d1\u5e01" + value
						+ "\u4e2a";
				break;
			case 5:
				this.imageName = "\u589e\u52a0\u751f\u547d" + chance;
				break;
			case 6:
				this.imageName = "\u589e\u52a0\u72c2\u66b4\u589e\u52a0\u901f\u5ea6" + chance
						+ "%";
				break;
			case 7:
				this.imageName = "\u589e\u52a0\u72c2\u66b4\u7ef4\u6301\u65f6\u95f4" + chance
						+ "%";
				break;
			case 8:
				this.imageName = "\u53cc\u4eba\u6a21\u5f0f\u4e2d\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u8ffd\u52a0\u5206\u6570" + value
						+ "%";
				break;
			case 9:
				this.imageName = "'" + this.stageNames[7]
						+ "' \u589e\u52a0\u65f6\u95f4" + chance + "%";
				break;
			case 10:
				this.imageName = "\u56f0\u96be\u6a21\u5f0f\u4e2d\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u5956\u52b1\u91d1\u5e01(\u6700\u9ad8" + value
						+ "\u4e2a)";
				break;
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
				// Kinds 11 to 28 pick stageNames[kind - 11]. Kind 11 reads stageNames[0].
				this.imageName = "'" + this.stageNames[code / 10000 - 11]
						+ "'\u4e2d\u4ee5" + chance + "%\u7684\u6982\u7387\u8ffd\u52a0\u5206\u6570"
						+ value + "%";
				break;
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
				// Kinds 29 to 46 pick stageNames[kind - 29], the same stage order as kinds 11 to
				// 28.
				this.imageName = "'" + this.stageNames[code / 10000 - 29]
						+ "'\u4e2d\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u5956\u52b1\u91d1\u5e01(\u6700\u9ad8" + value
						+ "\u4e2a)";
			}
			// Kinds 1 to 10 each have their own 12-pixel icon column, at 12 * (kind - 1), so x
			// runs from 0 to 108. All kinds from 11 to 28 share column 120, and all higher kinds
			// share column 132.
			if (code / 10000 < 11) {
				drawRegion(this.iconImage, x, y + 2, 12, 12,
						12 * (code / 10000 - 1), 0);
			} else if (code / 10000 < 29) {
				drawRegion(this.iconImage, x, y + 2, 12, 12, 120, 0);
			} else {
				drawRegion(this.iconImage, x, y + 2, 12, 12, 132, 0);
			}
			if (code / 10000 > 10) {
				setColorRgb(128, 128, 128);
				int pulse;
				// frameCounter % 3 cycles the pulse through 0, 1 and 2. The square grows to sides
				// of 3, 5 and 7 about the same centre, x + 5 and y + 5.
				drawRect(
						x + 4 - (pulse = this.frameCounter % 3),
						y + 4 - pulse,
						3 + pulse * 2,
						3 + pulse * 2);
			}
			setColorRgb(0, 0, 0);
			// Text is clipped to the box right of the icon and drawn with blinkTimer. The
			// full-screen clip must be restored afterwards, or later drawing is cut off.
			setClipRect(x + 14 + 2, y - 1, 149, 20);
			drawTextRight(this.imageName, x + 15, y, 150, this.blinkTimer);
			setClipRect(0, 0, this.screenWidth, this.screenHeight);
		}
	}

	/**
	 * Rebuilds every bonus from the equipped slots: up to 3 per character, one character when
	 * playerCount is 0 and two otherwise. Everything is zeroed first because the merge below keeps
	 * maxima and tests index 0 as the "already seen" flag.
	 */
	void resetBonuses() {
		fillInts(this.statValues, 0, this.statValues.length);
		fillInts(this.statLimits, 0, this.statLimits.length);
		fillInts(this.bonusC, 0, this.bonusC.length);
		fillInts(this.bonusD, 0, this.bonusD.length);
		this.bonusLevel = 0;
		this.bonusPercent2 = 0;
		this.boostTime = 0;
		this.bonusPercent = 0;
		fillInts(this.bonusE, 0, this.bonusE.length);
		fillInts(this.bonusF, 0, this.bonusF.length);
		fillInts(this.bonusG, 0, this.bonusG.length);
		fillInts(this.bonusH, 0, this.bonusH.length);
		int count = this.playerCount == 0 ? 1 : 2;

		for (int player = 0; player < count; ++player) {
			this.initCharacter(this.opponents[player],
					this.frames[this.laneIndex[player]],
					this.playerData.frames[this.laneIndex[player]]);
			this.resetCharacter(this.opponents[player], 0);

			for (int slot = 0; slot < 3; ++slot) {
				// grid[slot][0] is the slot kind. For array bonuses, the first matching slot sets
				// [0] = 1 and copies [1] and [2]. Later slots raise [1] and [2] each to its own
				// maximum, so the two may come from different slots.
				switch (this.opponents[player].grid[slot][0]) {
				case 1:
					if (this.statValues[0] == 0) {
						this.statValues[0] = 1;
						this.statValues[1] = this.opponents[player].grid[slot][1];
						this.statValues[2] = this.opponents[player].grid[slot][2];
					} else {
						if (this.statValues[1] < this.opponents[player].grid[slot][1]) {
							this.statValues[1] = this.opponents[player].grid[slot][1];
						}

						if (this.statValues[2] < this.opponents[player].grid[slot][2]) {
							this.statValues[2] = this.opponents[player].grid[slot][2];
						}
					}
					break;
				case 2:
					if (this.statLimits[0] == 0) {
						this.statLimits[0] = 1;
						this.statLimits[1] = this.opponents[player].grid[slot][1];
						this.statLimits[2] = this.opponents[player].grid[slot][2];
					} else {
						if (this.statLimits[1] < this.opponents[player].grid[slot][1]) {
							this.statLimits[1] = this.opponents[player].grid[slot][1];
						}

						if (this.statLimits[2] < this.opponents[player].grid[slot][2]) {
							this.statLimits[2] = this.opponents[player].grid[slot][2];
						}
					}
					break;
				case 3:
					if (this.bonusC[0] == 0) {
						this.bonusC[0] = 1;
						this.bonusC[1] = this.opponents[player].grid[slot][1];
						this.bonusC[2] = this.opponents[player].grid[slot][2];
					} else {
						if (this.bonusC[1] < this.opponents[player].grid[slot][1]) {
							this.bonusC[1] = this.opponents[player].grid[slot][1];
						}

						if (this.bonusC[2] < this.opponents[player].grid[slot][2]) {
							this.bonusC[2] = this.opponents[player].grid[slot][2];
						}
					}
					break;
				case 4:
					if (this.bonusD[0] == 0) {
						this.bonusD[0] = 1;
						this.bonusD[1] = this.opponents[player].grid[slot][1];
						this.bonusD[2] = this.opponents[player].grid[slot][2];
					} else {
						if (this.bonusD[1] < this.opponents[player].grid[slot][1]) {
							this.bonusD[1] = this.opponents[player].grid[slot][1];
						}

						if (this.bonusD[2] < this.opponents[player].grid[slot][2]) {
							this.bonusD[2] = this.opponents[player].grid[slot][2];
						}
					}
					break;
				case 5:
					this.bonusLevel = 1;
					break;
				case 6:
					if (this.bonusPercent2 < this.opponents[player].grid[slot][1]) {
						this.bonusPercent2 = this.opponents[player].grid[slot][1];
					}
					break;
				case 7:
					if (this.boostTime < this.opponents[player].grid[slot][1]) {
						this.boostTime = this.opponents[player].grid[slot][1];
					}
					break;
				case 8:
					if (this.playerCount == 1) {
						if (this.bonusE[0] == 0) {
							this.bonusE[0] = 1;
							this.bonusE[1] = this.opponents[player].grid[slot][1];
							this.bonusE[2] = this.opponents[player].grid[slot][2];
						} else {
							if (this.bonusE[1] < this.opponents[player].grid[slot][1]) {
								this.bonusE[1] = this.opponents[player].grid[slot][1];
							}

							if (this.bonusE[2] < this.opponents[player].grid[slot][2]) {
								this.bonusE[2] = this.opponents[player].grid[slot][2];
							}
						}
					}
					break;
				case 9:
					// Kind 9 overwrites instead of taking a maximum, so the last matching slot
					// wins.
					this.bonusPercent = this.opponents[player].grid[slot][1];
					break;
				case 10:
					// Kind 10 counts only when playerCount is 0 and mode is 1. Each match
					// overwrites bonusF.
					if (this.playerCount == 0 && this.mode == 1) {
						this.bonusF[0] = 1;
						this.bonusF[1] = this.opponents[player].grid[slot][1];
						this.bonusF[2] = this.opponents[player].grid[slot][2];
					}
					break;
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
					// Kinds 11 to 28 count only in single play, and only when difficulty equals
					// kind - 11.
					if (this.playerCount == 0
							&& this.difficulty == this.opponents[player].grid[slot][0] - 11) {
						if (this.bonusG[0] == 0) {
							this.bonusG[0] = 1;
							this.bonusG[1] = this.opponents[player].grid[slot][1];
							this.bonusG[2] = this.opponents[player].grid[slot][2];
						} else {
							if (this.bonusG[1] < this.opponents[player].grid[slot][1]) {
								this.bonusG[1] = this.opponents[player].grid[slot][1];
							}

							if (this.bonusG[2] < this.opponents[player].grid[slot][2]) {
								this.bonusG[2] = this.opponents[player].grid[slot][2];
							}
						}
					}
					break;
				// Kind 29, and any kind outside 1 to 47, adds no bonus.
				case 29:
				default:
					break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
					// Kinds 30 to 47 count only when difficulty equals kind - 30.
					if (this.playerCount == 0
							&& this.difficulty == this.opponents[player].grid[slot][0] - 30) {
						if (this.bonusH[0] == 0) {
							this.bonusH[0] = 1;
							this.bonusH[1] = this.opponents[player].grid[slot][1];
							this.bonusH[2] = this.opponents[player].grid[slot][2];
						} else {
							if (this.bonusH[1] < this.opponents[player].grid[slot][1]) {
								this.bonusH[1] = this.opponents[player].grid[slot][1];
							}

							if (this.bonusH[2] < this.opponents[player].grid[slot][2]) {
								this.bonusH[2] = this.opponents[player].grid[slot][2];
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Routes keys by dialogState: 1 is the upgrade list, 2 confirms an upgrade, 3 picks an
	 * exchange amount, 4 confirms the exchange, and any other value is the base screen. While
	 * overlayState is 1, the overlay takes every key.
	 */
	void handleKey4(int key) {
		if (this.overlayState == 1) {
			this.handleConfirmKey(key);
		} else {
			switch (this.dialogState) {
			case 1:
				// upgrade list
				switch (key) {
				case -7:
					this.dialogState = 0;
					return;
				case -5:
				case 53:
					// An upgrade at headerB is refused. Otherwise the confirm step opens only if
					// sizeB covers bonusTable[level].
					if (this.currentPet.selected.payload[this.gridRows] >= this.currentPet.owner.headerB[this.gridRows]) {
						return;
					}

					if (this.bonusTable[this.currentPet.selected.payload[this.gridRows]] <= this.currentPet.selected.sizeB) {
						this.confirmStep = 0;
						this.dialogState = 2;
					}
					return;
				case -2:
				case 56:
					// gridRows wraps through the four rows, 0 to 3, in both directions.
					++this.gridRows;
					if (this.gridRows > 3) {
						this.gridRows = 0;
					}
					return;
				case -1:
				case 50:
					--this.gridRows;
					if (this.gridRows < 0) {
						this.gridRows = 3;
					}
					return;
				case 42:
					// The exchange opens only once newCount is at least 6. Otherwise only
					// blockedFlag is set, and the amount starts at 1.
					if (this.playerData.newCount < 6) {
						this.blockedFlag = 1;
					} else {
						this.dialogState = 3;
						this.amount = 1;
					}

					return;
				default:
					return;
				}
			case 2:
				// confirm an upgrade
				switch (key) {
				case -7:
					this.dialogState = 1;
					return;
				case -5:
				case 49:
				case 50:
				case 53:
					// KEY_NUM1 selects confirmStep 0 (accept) and KEY_NUM2 selects 1 (cancel). The
					// other keys act on the current choice.
					if (key == 49) {
						this.confirmStep = 0;
					} else if (key == 50) {
						this.confirmStep = 1;
					}

					if (this.confirmStep == 0) {
						// The cost is checked again before it is taken, so sizeB cannot go below
						// zero here. The level rises by one and the result is saved right away.
						if (this.currentPet.selected.sizeB >= this.bonusTable[this.currentPet.selected.payload[this.gridRows]]) {
							this.currentPet.selected.sizeB -= this.bonusTable[this.currentPet.selected.payload[this.gridRows]];
							++this.currentPet.selected.payload[this.gridRows];
							this.saveGame();
							this.dialogState = 1;
						}
					} else {
						this.dialogState = 1;
					}
					return;
				case -4:
				case -3:
				case 52:
				case 54:
					if (this.confirmStep == 0) {
						this.confirmStep = 1;
					} else {
						this.confirmStep = 0;
					}

					return;
				default:
					return;
				}
			case 3:
				// choose an amount, 10 each
				switch (key) {
				case -7:
					this.dialogState = 1;
					return;
				case -5:
				case 53:
					// Each unit costs 10 tryCount, so an amount of 7 needs 70. If tryCount falls
					// short, the overlay opens instead of the confirm step.
					if (this.amount * 10 > this.playerData.tryCount) {
						this.overlayState = 1;
					} else {
						this.dialogState = 4;
					}

					this.confirmStep = 0;
					return;
				case -4:
				case 54:
					// amount stays between 1 and 99.
					if (this.amount < 99) {
						++this.amount;
					}

					return;
				case -3:
				case 52:
					if (this.amount > 1) {
						--this.amount;
					}

					return;
				default:
					return;
				}
			case 4:
				// confirm the exchange
				switch (key) {
				case -7:
					this.dialogState = 1;
					return;
				case -5:
				case 49:
				case 50:
				case 53:
					if (key == 49) {
						this.confirmStep = 0;
					} else if (key == 50) {
						this.confirmStep = 1;
					}

					if (this.confirmStep == 0) {
						// No balance check is made here. This step relies on state 3 having
						// checked amount * 10 against tryCount before entering state 4.
						this.currentPet.selected.sizeB += this.amount;
						this.playerData.tryCount -= this.amount * 10;
						this.saveGame();
						this.dialogState = 1;
					} else {
						this.dialogState = 1;
					}
					return;
				case -4:
				case -3:
				case 52:
				case 54:
					if (this.confirmStep == 0) {
						this.confirmStep = 1;
					} else {
						this.confirmStep = 0;
					}

					return;
				default:
					return;
				}
			default:
				switch (key) {
				case -7:
				case -5:
				case 53:
					// Sets freeTimer to 12 and freeStep to -1 to start the leaving
					// transition. Key 35 instead opens the upgrade list at row 0.
					this.freeTimer = 12;
					this.freeStep = -1;
					return;
				case 35:
					this.dialogState = 1;
					this.gridRows = 0;
					this.phase = 0;
					return;
				default:
				}
			}
		}
	}

	/**
	 * Only changes 0 to 1, leaving any other value alone, and always returns true.
	 */
	boolean lockInput() {
		if (this.imagesLoaded == 0) {
			this.imagesLoaded = 1;
		}

		return true;
	}

	/**
	 * Only clears a lock value of 1.
	 */
	void unlockInput() {
		if (this.imagesLoaded == 1) {
			this.imagesLoaded = 0;
		}

	}

	/**
	 * In two-player play (playerCount 1) no goal is checked, and all three pendingHits become -1.
	 * Otherwise each difficulty has three goals that can only move completed[i] from 0 to 1.
	 * Difficulty 7, and any value above 17, has none.
	 */
	void updateAchievements() {
		if (this.playerCount == 1) {
			for (int i = 0; i < 3; ++i) {
				this.pendingHits[i] = -1;
			}
		} else {
			switch (this.difficulty) {
			case 0:
				if (this.completed[0] == 0 && this.score2 >= 100
						&& this.bestStreak == 0) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.score2 >= 100
						&& this.hitCounts[0] == 0) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][1] >= 10) {
					this.completed[2] = 1;
				}
				break;
			case 1:
				if (this.completed[0] == 0 && this.patternIndex >= 5) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0) {
					// Set from the score first, then cleared again in the same call if any of
					// hitCounts[0..4] is nonzero.
					if (this.score2 >= 500) {
						this.completed[1] = 1;
					}

					for (int i = 0; i < 5; ++i) {
						if (this.hitCounts[i] > 0) {
							this.completed[1] = 0;
						}
					}
				}

				if (this.completed[2] == 0 && this.streak == 33) {
					this.completed[2] = 1;
				}
				break;
			case 2:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][1] >= 10) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.bestStreak >= 123
						&& this.hitCount == 0) {
					this.completed[2] = 1;
				}
				break;
			case 3:
				if (this.completed[0] == 0 && this.flags[0][1] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 0) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.streak >= 10) {
					this.completed[2] = 1;
				}
				break;
			case 4:
				if (this.completed[0] == 0 && this.flags[0][0] == 0) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] >= 50) {
					this.completed[2] = 1;
				}
				break;
			case 5:
				if (this.completed[0] == 0 && this.flags[0][0] >= 7) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.bestStreak == 0
						&& this.score2 >= 500) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 2) {
					this.completed[2] = 1;
				}
				break;
			case 6:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.bestStreak >= 5
						&& this.cameraHeight2 == -1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.cameraHeight2 == -1
						&& this.score2 >= 1000) {
					this.completed[2] = 1;
				}
				break;
			case 7:
			default:
				break;
			case 8:
				if (this.completed[0] == 0 && this.flags[0][0] >= 30) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][2] == 2) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 0
						&& this.bestStreak >= 10) {
					this.completed[2] = 1;
				}
				break;
			case 9:
				if (this.completed[0] == 0 && this.flags[0][1] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][1] == 7) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.cameraHeight2 == -1
						&& this.score2 >= 500) {
					this.completed[2] = 1;
				}
				break;
			case 10:
				if (this.completed[0] == 0 && this.flags[0][0] == 1
						&& this.flags[0][1] != 0) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 5) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 1) {
					this.completed[2] = 1;
				}
				break;
			case 11:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 1) {
					this.completed[2] = 1;
				}
				break;
			case 12:
				if (this.completed[0] == 0 && this.flags[0][0] == 0) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.players[0].flagA == 1) {
					this.completed[2] = 1;
				}
				break;
			case 13:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] >= 7) {
					this.completed[2] = 1;
				}
				break;
			case 14:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] >= 7) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] >= 5) {
					this.completed[2] = 1;
				}
				break;
			case 15:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] >= 30) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 1) {
					this.completed[2] = 1;
				}
				break;
			case 16:
				if (this.completed[0] == 0 && this.flags[0][0] == 5) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 1) {
					this.completed[2] = 1;
				}
				break;
			case 17:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 2) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 1) {
					this.completed[2] = 1;
				}
			}

			for (int i = 0; i < 3; ++i) {
				if (this.completed[i] == 1) {
					// Each completed goal adds bit 1 << i to the byte for this difficulty and adds
					// 20 to tryCount. Its reward id is taken from rewardIds[difficulty * 3 + i],
					// minus 100, and split by 100. For example, id 305 becomes 205, which grants
					// (2, 5).
					this.playerData.byteValues[this.difficulty] += 1 << i;
					this.playerData.tryCount += 20;
					this.lapTime = this.rewardIds[this.difficulty * 3 + i] - 100;
					this.collectPiece(this.lapTime / 100, this.lapTime % 100, false);
					// pendingHits records 1 for an earned goal and -1 for the rest.
					this.pendingHits[i] = 1;
				} else {
					this.pendingHits[i] = -1;
				}
			}
		}

	}

    void resolveRound() {
        int slot = 0;
        // Single-player records use the difficulty as the slot. Versus records map difficulties 0,
        // 5, 12 and 17 to slots 18-21, and any other versus difficulty leaves the slot at 0.
        if (playerCount == 0) {
            slot = difficulty;
        } else {
            // versus games keep their records in separate slots
            if (difficulty == 0) {
                slot = 18;
            } else if (difficulty == 5) {
                slot = 19;
            } else if (difficulty == 12) {
                slot = 20;
            } else if (difficulty == 17) {
                slot = 21;
            }
            // loadImages2 reads pickMode to choose the versus title image for phase3 values 5, 6
            // and 7.
            pickMode = phase3;
        }
        for (int r = 0; r < 6; r++) {
            fillInts(eventQueue[r], 0, eventQueue[r].length);
        }
        // collect bonus events as {kind, amount} pairs
        int n = 0;
        if (bonusC[0] == 1 && healAmount[2] > 0) {
            eventQueue[n][0] = 3;
            eventQueue[n][1] = healAmount[2];
            n++;
        }
        if (bonusD[0] == 1 && boostAmount[2] > 0) {
            eventQueue[n][0] = 4;
            eventQueue[n][1] = boostAmount[2];
            n++;
        }
        // Bonus arrays hold an enable flag, a percent chance and a magnitude. Percentage bonuses
        // are computed on the running score, so bonusG applies to a score already raised by
        // statValues. For example, a score of 2000 with statValues[2] = 10 gains 200.
        if (statValues[0] == 1 && randomRange(0, 100) < statValues[1]) {
            eventQueue[n][0] = 1;
            eventQueue[n][1] = score2 * statValues[2] / 100;
            score2 += eventQueue[n][1];
            n++;
        }
        if (statLimits[0] == 1 && randomRange(0, 100) < statLimits[1]) {
            eventQueue[n][0] = 2;
            // Hit bonuses always add at least 1.
            eventQueue[n][1] = 1 + randomRange(0, statLimits[2]);
            hitCount += eventQueue[n][1];
            n++;
        }
        if (bonusE[0] == 1 && randomRange(0, 100) < bonusE[1]) {
            eventQueue[n][0] = 8;
            eventQueue[n][1] = 1 + randomRange(0, bonusE[2]);
            hitCount += eventQueue[n][1];
            n++;
        }
        if (bonusF[0] == 1 && randomRange(0, 100) < bonusF[1]) {
            eventQueue[n][0] = 10;
            eventQueue[n][1] = 1 + randomRange(0, bonusF[2]);
            hitCount += eventQueue[n][1];
            n++;
        }
        if (bonusG[0] == 1 && randomRange(0, 100) < bonusG[1]) {
            eventQueue[n][0] = 11;
            eventQueue[n][1] = score2 * bonusG[2] / 100;
            score2 += eventQueue[n][1];
            n++;
        }
        if (bonusH[0] == 1 && randomRange(0, 100) < bonusH[1]) {
            eventQueue[n][0] = 12;
            eventQueue[n][1] = 1 + randomRange(0, bonusH[2]);
            hitCount += eventQueue[n][1];
            n++;
        }
        // Score bonuses are applied above this point, so they count toward the experience gain and
        // the high-score check below.
        updateAchievements();
        // holdIndex is -1 when no challenge applies, 0 when it was met and 1 when it failed. The
        // reward comes from the conditionTable row difficulty * 10 + cardIndex, column 2.
        if (playerCount == 1) {
            holdIndex = -1;
        } else if (cardIndex == -1) {
            holdIndex = -1;
        } else if (checkCondition()) {
            holdIndex = 0;
            playerData.gotoCount++;
            playerData.tryCount += conditionTable[difficulty * 10 + cardIndex][2];
            playerData.bValues[slot] += 1 << cardIndex;
        } else {
            holdIndex = 1;
        }
        // three completed challenges on a stage unlock its hard mode
        if (playerCount == 0 && difficulty != 7) {
            medalState = -1;
            if ((playerData.jIndex & 1 << difficulty) == 0) {
                int matches = 0;
                for (int bit = 0; bit < 10; bit++) {
                    // Bits 0-9 of the slot's challenge mask are counted, and the loop stops at the
                    // third set bit. The jIndex check above means the unlock and its
                    // reputation point happen only once per stage.
                    if ((playerData.bValues[slot] & 1 << bit) > 0 && ++matches >= 3) {
                        medalState = 1;
                        playerData.gotoCount++;
                        playerData.jIndex += 1 << difficulty;
                        break;
                    }
                }
            }
        } else {
            medalState = -1;
        }
        if (playerCount == 1) {
            levelUpState = -1;
        } else if (playerData.frames[laneIndex[0]].tag < 20) {
            // Experience gain is score / 100, capped at 100 + level * 20. For example, at level 3
            // a score of 25000 gives 250, which is capped to 160.
            int gain = score2 / 100;
            if (gain > 100 + playerData.frames[laneIndex[0]].tag * 20) {
                gain = 100 + playerData.frames[laneIndex[0]].tag * 20;
            }
            playerData.frames[laneIndex[0]].tagExtra += gain;
            // Only one level can be gained per round, and exp restarts at 0. Reaching level 20 is
            // pushed back to 19 with no reputation, exp reset or stat points.
            if (playerData.frames[laneIndex[0]].tagExtra >= maxExp[playerData.frames[laneIndex[0]].tag]) {
                playerData.frames[laneIndex[0]].tag++;
                if (playerData.frames[laneIndex[0]].tag >= 20) {
                    playerData.frames[laneIndex[0]].tag = 19;
                } else {
                    playerData.gotoCount++;
                    playerData.frames[laneIndex[0]].tagExtra = 0;
                    // Stat points are indexed by the new level minus one.
                    playerData.frames[laneIndex[0]].sizeB += bonusTable[playerData.frames[laneIndex[0]].tag - 1];
                    levelUpState = 0;
                }
            } else {
                levelUpState = -1;
            }
        } else {
            levelUpState = -1;
        }
        // Single-player games and versus games with a mode other than 0 update coins and high
        // scores here. Versus mode 0 records a win, loss or draw instead.
        if (playerCount != 1 || mode != 0) {
            if (playerCount == 1 && mode == 1) {
                // Versus mode 1 pays half of the hits as coins.
                playerData.tryCount += hitCount / 2;
            } else {
                playerData.tryCount += hitCount;
            }
            hoverIndex = -1;
            // The three ranks are checked best first. The score is written into the first rank it
            // beats, and hoverIndex keeps that rank, or -1 when none is beaten.
            for (int rank = 0; rank < 3; rank++) {
                if (score2 > playerData.contextTable[slot][rank]) {
                    hoverIndex = rank;
                    for (int m = 2; m > rank; m--) {
                    }
                    playerData.contextTable[slot][rank] = score2;
                    playerData.nullTable[slot][rank] = mode;
                    break;
                }
            }
        } else if (phase3 == 5) {
            countEvent(difficulty, 0);
            playerData.tryCount += hitCount;
        } else if (phase3 == 6) {
            countEvent(difficulty, 1);
        } else if (phase3 == 7) {
            countEvent(difficulty, 2);
            playerData.tryCount += hitCount / 2;
        }
        if (!saveGame()) {
        }
        // Runs after all records are updated, so the result figures are built from the new
        // character data.
        layoutPanels();
        confirmStep = 0;
        fillInts(dropCounts, 0, dropCounts.length);
        fillInts(dropSlots, 0, dropSlots.length);
    }

    boolean loadImages2() {
        // loadState keeps repeated calls from reloading. The method always reports success.
        if (loadState == 0) {
            for (int i = 0; i < 2; i++) {
                imageName = new StringBuffer().append("i_result").append(i).toString();
                buttonIcons[i] = loadImage(imageName);
            }
            eventTextImages[0] = loadImage("i_eventn0");
            eventTextImages[1] = loadImage("i_eventn1");
            eventTextImages[2] = loadImage("i_eventn2");
            eventSuccessImages[0] = loadImage("i_events0");
            eventSuccessImages[1] = loadImage("i_events1");
            eventFailImages[0] = loadImage("i_eventf0");
            eventFailImages[1] = loadImage("i_eventf1");
            eventLoseImages[0] = loadImage("i_eventl0");
            eventLoseImages[1] = loadImage("i_eventl1");
            if (pickMode == 5) {
                titleImage = loadImage("i_1pw");
            } else if (pickMode == 6) {
                titleImage = loadImage("i_2pw");
            } else if (pickMode == 7) {
                titleImage = loadImage("i_draw");
            }
            loadState = 1;
        }
        return true;
    }

    void unloadImages5() {
        if (loadState == 1) {
            for (int i = 0; i < 2; i++) {
                buttonIcons[i] = null;
            }
            eventTextImages[0] = null;
            eventTextImages[1] = null;
            eventTextImages[2] = null;
            eventSuccessImages[0] = null;
            eventSuccessImages[1] = null;
            eventFailImages[0] = null;
            eventFailImages[1] = null;
            eventLoseImages[0] = null;
            eventLoseImages[1] = null;
            // Only versus results load a title image, so only those clear it.
            if (pickMode >= 5) {
                titleImage = null;
            }
            loadState = 0;
        }
    }

    void layoutPanels() {
        Vector3 posA = new Vector3();
        Vector3 posB = new Vector3();
        setBounds(viewport, 0, 3, 100, 100);
        setIfVec(ballManager, 0, 0, 0);
        setForVec(ballManager, 500, -500, 3000);
        cloudPos.first = 0;
        cloudPos.second = -1000;
        cloudPos.third = 0;
        updateTransform(ballManager, cloudPos);
        // The two figures stand at x = 500 and x = -500.
        for (int i = 0; i < 2; i++) {
            initCharacter(opponents[i], frames[laneIndex[i]], playerData.frames[laneIndex[i]]);
            resetCharacter(opponents[i], 1);
            opponents[i].board.first = 0;
            opponents[i].board.second = 0;
            opponents[i].board.third = 0;
            posA.first = 500 - i * 1000;
            posA.second = 0;
            posA.third = 1000;
            posB.first = 0;
            posB.second = 1000;
            posB.third = 0;
            // in versus games the winner is drawn larger
            if (playerCount == 1) {
                // phase3 5 means player 0 won and 6 means player 1 won. The winner is drawn at
                // scale 300, and the loser and both players in a draw at 150.
                if (phase3 == 5) {
                    if (i == 0) {
                        opponents[i].map.copyFrom(buildMatrix(300, posA, posB));
                    } else {
                        opponents[i].map.copyFrom(buildMatrix(150, posA, posB));
                    }
                } else if (phase3 == 6) {
                    if (i == 1) {
                        opponents[i].map.copyFrom(buildMatrix(300, posA, posB));
                    } else {
                        opponents[i].map.copyFrom(buildMatrix(150, posA, posB));
                    }
                } else {
                    opponents[i].map.copyFrom(buildMatrix(150, posA, posB));
                }
            } else {
                opponents[i].map.copyFrom(buildMatrix(200, posA, posB));
            }
        }
    }

    void drawResultScreen(int kind, int sub) {
        Vector3 posA = new Vector3();
        if (dropTimer == 0) {
            dropTimer = 1;
        }
        setVector(cameraB, 0, 0, 0);
        setVector(backdrop2, 0, 0, 4000);
        // Kind 0 uses gridLayout row 0 and every other kind uses row kind + 1, so row 1 is skipped
        // and gridLayout needs rows up to 5.
        if (kind == 0) {
            bonusTimer = kind;
        } else {
            bonusTimer = kind + 1;
        }
        gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        updateTurrets();
        int cx = this.statusTextX;
        int cy = statusTextY + 50;
        // Kind 3 holds the figure in pose 2. Otherwise, whenever moveStep is 0, the pose flips to
        // 1 when the roll is above 70 and returns to 0 on the next pass.
        if (kind == 3) {
            changed = 2;
            drawAnimatedSprites(cx + 20, cy);
        } else {
            if (kind == 4) {
                drawAnimatedSprites(cx + 60, cy);
            } else {
                drawAnimatedSprites(cx, cy);
            }
            if (moveStep == 0) {
                if (changed == 0 && randomRange(0, 100) > 70) {
                    changed = 1;
                } else {
                    changed = 0;
                }
            }
        }
        switch (kind) {
            case 0: {
                int x = this.statusTextX;
                int y = statusTextY - 90;
                drawImageAligned(eventTextImages[0], x, y - 30, 272);
                // frameCounter % 36 * 10 steps the angle by 10 per frame, repeating every 36
                // frames. The multiply by 5 happens before the shift by 10.
                int bob = 5 * sin(frameCounter % 36 * 10) >> 10;
                drawImageAligned(eventTextImages[1], x, y + bob, 257);
                drawImageAligned(eventTextImages[2], x, y + bob, 256);
                break;
            }
            case 1: {
                int x = this.statusTextX;
                int y = statusTextY - 90;
                int bob = 5 * sin(frameCounter % 36 * 10) >> 10;
                drawImageAligned(eventSuccessImages[0], x, y + bob, 257);
                drawImageAligned(eventSuccessImages[1], x, y + bob, 256);
                break;
            }
            case 2: {
                int x = this.statusTextX;
                int y = statusTextY - 90;
                drawPanel(x - 15, y - 28, 30, 31, 0);
                drawCard(x - 12, y - 25, difficulty, cardIndex);
                int bob = 5 * sin(frameCounter % 36 * 10) >> 10;
                drawImageAligned(eventSuccessImages[0], x, y + bob, 257);
                drawImageAligned(eventSuccessImages[1], x, y + bob, 256);
                break;
            }
            case 3: {
                int x = this.statusTextX;
                int y = statusTextY - 110;
                drawImageAligned(eventFailImages[0], x - 96 + 10, y, 256);
                drawImageAligned(eventFailImages[1], x + 12 - 20, y - 16 + 12, 256);
                break;
            }
            case 4: {
                int x = this.statusTextX;
                int y = statusTextY - 110;
                int bob = 5 * sin(frameCounter % 36 * 10) >> 10;
                drawImageAligned(eventLoseImages[0], x - 49, y + bob, 256);
                drawImageAligned(eventLoseImages[1], x - 49 + eventLoseImages[0].getWidth(), y + bob, 256);
                // The level-up figure swings sideways with the same 36-frame cycle, but at 100
                // times the text's amplitude.
                viewport.attack = this.statusTextX - 30;
                viewport.defense = statusTextY - 20;
                posA.first = 500 * sin(frameCounter % 36 * 10) >> 10;
                posA.second = 0;
                posA.third = 1000;
                cloudPos.first = 0;
                cloudPos.second = 1000;
                cloudPos.third = 0;
                opponents[0].map.copyFrom(buildMatrix(200, posA, cloudPos));
                advanceAnimation(opponents[0]);
                renderCharacter(opponents[0], ballManager, viewport);
                break;
            }
        }
        int px = this.statusTextX - 100;
        int py = statusTextY + 20;
        drawPanel(px, py, 200, 105, 0);
        switch (kind) {
            case 0:
                setColorRgb(0, 0, 0);
                drawText("祝贺你!!", px + 100, py + 10, 272);
                imageName = new StringBuffer().append("'").append(stageNames[difficulty]).append("'的").toString();
                drawText(imageName, px + 100, py + 10 + charHeight + 3, 272);
                drawText("困难模式打开了.", px + 100, py + 10 + charHeight * 2 + 6, 272);
                imageName = new StringBuffer().append("(声望值 +1/ 声望值:").append(playerData.gotoCount).append(")").toString();
                drawText(imageName, px + 100, py + 10 + charHeight * 3 + 12, 272);
                break;
            case 1:
                setColorRgb(0, 0, 0);
                // Card names and descriptions use three entries per stage, indexed by difficulty *
                // 3 + sub, unlike the ten-per-stage conditionTable rows.
                imageName = new StringBuffer().append("'").append(cardNames[difficulty * 3 + sub]).append("'").toString();
                drawText(imageName, px + 100, py + 10, 272);
                imageName = new StringBuffer().append("-").append(cardDescs[difficulty * 3 + sub]).append("-").toString();
                drawText(imageName, px + 100, py + 10 + charHeight + 3, 272);
                drawText("[奖励]", px + 100, py + 10 + charHeight * 2 + 6, 272);
                drawRegion(panelImage, px + 80, py + 10 + charHeight * 3 + 12, 13, 12, 90, 28);
                drawNumber(20, px + 120, py + 10 + charHeight * 3 + 12, 0, cardImagesA[6]);
                break;
            case 2:
                drawRewardSlot(px + 100, py + 50, difficulty, cardIndex);
                setColorRgb(0, 0, 0);
                imageName = new StringBuffer().append("(声望值 +1/ 声望值:").append(playerData.gotoCount).append(")").toString();
                drawText(imageName, px + 100, py + 80, 272);
            // Case 2 has no break, so a met challenge also draws the card title and description
            // from case 3.
            case 3:
                drawGoalText(px + 100, py + 10, difficulty, cardIndex);
                drawTaskText(px + 100, py + 30, difficulty, cardIndex);
                break;
            case 4:
                setColorRgb(0, 0, 0);
                drawText("祝贺你!!", px + 100, py + 10, 272);
                // The level shown is the one already raised by resolveRound.
                imageName = new StringBuffer().append("'").append(opponents[0].owner.nameA).append("'等级上升为").append(playerData.frames[laneIndex[0]].tag).append("级").toString();
                drawWrappedText(imageName, px + 20, py + 10 + charHeight + 2, 160, 17);
                drawRegion(charImages[1], px + 70, py + 60, 15, 15, 44, 41);
                drawRegion(panelImage, px + 90, py + 63, 8, 8, 91, 80);
                drawNumber(5, px + 130, py + 61, 0, cardImagesA[4]);
                imageName = new StringBuffer().append("(声望值 +1/ 声望值:").append(playerData.gotoCount).append(")").toString();
                drawText(imageName, px + 100, py + 80, 272);
                break;
        }
        int ix = this.statusTextX - 24;
        int iy = screenHeight - 20;
        drawRegion(panelImage, ix + 20 - 9, iy, 27, 14, 0, 0);
    }

   /**
    * Only one overlay is drawn per frame. The order is pendingHits[0], [1], [2], then holdIndex,
    * medalState and levelUpState, and -1 means an overlay is off. The main screen appears only
    * when every one of them is -1, and handleKey8 dismisses them in the same order.
    */
   void paintGameFrame() {
      Vector3 axis = new Vector3();

      if (this.pendingHits[0] > -1) {
         this.drawResultScreen(1, 0);
      } else if (this.pendingHits[1] > -1) {
         this.drawResultScreen(1, 1);
      } else if (this.pendingHits[2] > -1) {
         this.drawResultScreen(1, 2);
      } else if (this.holdIndex > -1) {
         this.drawResultScreen(2 + this.holdIndex, 0);
      } else if (this.medalState > -1) {
         this.drawResultScreen(0, 0);
      } else if (this.levelUpState > -1) {
         this.drawResultScreen(4, 0);
      } else {
         this.setVector(this.backdrop2, 0, -2000, 4000);
         this.setVector(this.cameraB, 0, -700, 500);
         // bonusTimer moves on once every 100 frames and wraps to stay in 0..7, so gridLayout
         // needs at least 8 rows of three components each.
         if (this.frameCounter % 100 == 0) {
            ++this.bonusTimer;
            if (this.bonusTimer > 7) {
               this.bonusTimer -= 8;
            }
         }

         this.gridIndex = this.packRgb(this.gridLayout[this.bonusTimer][0], this.gridLayout[this.bonusTimer][1], this.gridLayout[this.bonusTimer][2]);
         this.updateTurrets();
         int value;
         if (this.playerCount == 1 && this.mode == 0) {
            this.drawRewardRow(this.difficulty, this.statusTextX - 75, this.screenHeight - 55);

            if (this.pickMode == 6) {
               this.drawImageAligned(this.buttonIcons[0], this.statusTextX - 50, this.statusTextY + 10, 65552);
            } else if (this.pickMode == 5) {
               this.drawImageAligned(this.buttonIcons[0], this.statusTextX + 50, this.statusTextY + 10, 65552);

            }

            this.changed = 0;

            // 影
            this.drawShadow(this.statusTextX, this.statusTextY + 30);
            // This is read as (10 * sin) >> 10, since * binds tighter than >>. The angle runs 0,
            // 10, ..., 350, so one full swing takes 36 frames. A sine of 1024 gives +10 px and
            // -1024 gives -10 px. The shift rounds toward negative infinity, so -1 >> 10 is -1.
            int bounce = 10 * this.sin(this.frameCounter % 36 * 10) >> 10;
            if (this.pickMode == 5) {
               this.drawImageAligned(this.mouthIcon, this.statusTextX, this.statusTextY - 110 + bounce, 272);
            } else if (this.pickMode == 6) {
               this.drawImageAligned(this.cheerIcon, this.statusTextX, this.statusTextY - 110 + bounce, 272);
            } else {
               this.drawImageAligned(this.idleIcon, this.statusTextX, this.statusTextY - 110 + bounce, 272);
            }

            this.cloudPos.first = 0;
            this.cloudPos.second = 1000;
            this.cloudPos.third = 0;
            // The second character uses the negated sway, so the two swing as mirror images.
            axis.first = 500 * this.sin(this.frameCounter % 36 * 10) >> 10;
            axis.second = 0;
            axis.third = 1000;
            // With pickMode 6 the left character is built with 130 instead of 250 and sits 10 px
            // higher. pickMode 5 does the same for the right character.
            if (this.pickMode == 6) {
               this.viewport.attack = this.statusTextX - 50;
               this.viewport.defense = this.statusTextY + 20;
               this.opponents[0].map.copyFrom(this.buildMatrix(130, axis, this.cloudPos));
            } else {
               this.viewport.attack = this.statusTextX - 50;
               this.viewport.defense = this.statusTextY + 30;
               this.opponents[0].map.copyFrom(this.buildMatrix(250, axis, this.cloudPos));
            }

            this.advanceAnimation(this.opponents[0]);
            this.renderCharacter(this.opponents[0], this.ballManager, this.viewport);
            if (this.pickMode == 5) {
               this.drawRegion(this.buttonIcons[1], this.viewport.attack - 50, this.viewport.defense - 70, 46, 40, 0, 41);
               // Each dropSlots slot is a looping frame counter. Frames 0..3 draw
               // animFrames[k][counter], and higher values draw nothing until the counter
               // wraps. The wrap limits 10, 13, 11 and 9 give cycles of 11, 14, 12 and 10 frames,
               // so the four bursts drift out of step. Each animFrames[k] needs at least 4
               // images.
               if (this.dropSlots[0] < 4) {
                  this.drawImageAligned(this.animFrames[0][this.dropSlots[0]], this.viewport.attack + 10, this.viewport.defense - 10, 65552);
               }

               ++this.dropSlots[0];
               if (this.dropSlots[0] > 10) {
                  this.dropSlots[0] = 0;
               }

               if (this.dropSlots[1] < 4) {
                  this.drawImageAligned(this.animFrames[1][this.dropSlots[1]], this.viewport.attack - 10, this.viewport.defense - 15, 65552);

               }

               ++this.dropSlots[1];
               if (this.dropSlots[1] > 13) {
                  this.dropSlots[1] = 0;
               }

               if (this.dropSlots[2] < 4) {
                  this.drawImageAligned(this.animFrames[2][this.dropSlots[2]], this.viewport.attack + 5, this.viewport.defense + 10, 65552);

               }

               ++this.dropSlots[2];
               if (this.dropSlots[2] > 11) {
                  this.dropSlots[2] = 0;
               }

               if (this.dropSlots[3] < 4) {
                  this.drawImageAligned(this.animFrames[3][this.dropSlots[3]], this.viewport.attack + 15, this.viewport.defense + 5, 65552);

               }

               ++this.dropSlots[3];
               if (this.dropSlots[3] > 9) {
                  this.dropSlots[3] = 0;
               }
            } else if (this.pickMode == 6) {
               this.drawRegion(this.buttonIcons[1], this.viewport.attack - 30, this.viewport.defense - 40, 23, 23, 22, 81);

            }

            axis.first = -500 * this.sin(this.frameCounter % 36 * 10) >> 10;
            axis.second = 0;
            axis.third = 1000;
            if (this.pickMode == 5) {
               this.viewport.attack = this.statusTextX + 50;
               this.viewport.defense = this.statusTextY + 20;
               this.opponents[1].map.copyFrom(this.buildMatrix(130, axis, this.cloudPos));
            } else {
               this.viewport.attack = this.statusTextX + 50;
               this.viewport.defense = this.statusTextY + 30;
               this.opponents[1].map.copyFrom(this.buildMatrix(250, axis, this.cloudPos));
            }

            this.advanceAnimation(this.opponents[1]);
            this.renderCharacter(this.opponents[1], this.ballManager, this.viewport);
            // These counters are shared with the pickMode 5 block above. pickMode cannot be 5 and
            // 6 at once, so each counter advances at most once per frame.
            if (this.pickMode == 6) {
               this.drawRegion(this.buttonIcons[1], this.viewport.attack + 10, this.viewport.defense - 70, 46, 40, 0, 41);
               if (this.dropSlots[0] < 4) {
                  this.drawImageAligned(this.animFrames[0][this.dropSlots[0]], this.viewport.attack + 10, this.viewport.defense - 10, 65552);

               }

               ++this.dropSlots[0];
               if (this.dropSlots[0] > 10) {
                  this.dropSlots[0] = 0;
               }

               if (this.dropSlots[1] < 4) {
                  this.drawImageAligned(this.animFrames[1][this.dropSlots[1]], this.viewport.attack - 10, this.viewport.defense - 15, 65552);

               }

               ++this.dropSlots[1];
               if (this.dropSlots[1] > 13) {
                  this.dropSlots[1] = 0;
               }

               if (this.dropSlots[2] < 4) {
                  this.drawImageAligned(this.animFrames[2][this.dropSlots[2]], this.viewport.attack + 5, this.viewport.defense + 10, 65552);
               }

               ++this.dropSlots[2];
               if (this.dropSlots[2] > 11) {
                  this.dropSlots[2] = 0;
               }

               if (this.dropSlots[3] < 4) {
                  this.drawImageAligned(this.animFrames[3][this.dropSlots[3]], this.viewport.attack + 15, this.viewport.defense + 5, 65552);

               }

               ++this.dropSlots[3];
               if (this.dropSlots[3] > 9) {
                  this.dropSlots[3] = 0;
               }
            } else if (this.pickMode == 5) {
               this.drawRegion(this.buttonIcons[1], this.viewport.attack + 20, this.viewport.defense - 40, 23, 23, 22, 81);
            }

            value = this.statusTextX - 90;
            int y = this.statusTextY + 55;
            this.drawPanel(value - 10, y - 8, 100, 30, 0);
            this.drawRegion(this.hudImage, value, y, 21, 15, 44, 16);
            this.drawRegion(this.panelImage, value + 23, y + 1, 13, 12, 90, 28);
            this.drawRegion(this.cardImagesA[1], value + 38, y + 3, 7, 7, 60, 0);
            this.drawNumber(this.dropCounts[0], value + 80, y + 2, 0, this.cardImagesA[4]);
            value = this.statusTextX + 10;
            y = this.statusTextY + 55;
            this.drawPanel(value - 10, y - 8, 100, 30, 0);
            this.drawRegion(this.hudImage, value, y, 23, 15, 65, 16);
            this.drawRegion(this.panelImage, value + 23, y + 1, 13, 12, 90, 28);
            this.drawRegion(this.cardImagesA[1], value + 38, y + 3, 7, 7, 60, 0);
            this.drawNumber(this.dropCounts[1], value + 80, y + 2, 0, this.cardImagesA[4]);
            value = this.statusTextX - 40;
            y = this.statusTextY + 80;
            this.drawRegion(this.panelImage, value + 10, y + 1, 13, 12, 90, 28);
            this.drawRegion(this.cardImagesA[1], value + 25, y + 4, 7, 7, 60, 0);
            this.drawNumber(this.hitCount, value + 70, y + 2, 0, this.cardImagesA[4]);
            // One point moves from hitCount into a lane per frame. pickMode 5 feeds dropCounts[0] and
            // pickMode 6 feeds dropCounts[1]. pickMode 7 moves two at a time, one to each lane, and
            // drops an odd last point. For example, hitCount 5 gives each lane +2 and then 1 is
            // cleared. The confirm prompt in the else branch shows only once hitCount is 0. With
            // any other pickMode, hitCount stays unchanged.
            if (this.hitCount > 0) {
               if (this.pickMode == 5) {
                  ++this.dropCounts[0];
                  --this.hitCount;
               } else if (this.pickMode == 6) {
                  ++this.dropCounts[1];
                  --this.hitCount;
               } else if (this.pickMode == 7) {
                  if (this.hitCount > 1) {
                     ++this.dropCounts[0];
                     ++this.dropCounts[1];
                     this.hitCount -= 2;
                  } else {
                     this.hitCount = 0;
                  }
               }
            } else {
               // The arrow pair centres on statusTextX - 50 when confirmStep is 0 and on statusTextX + 50
               // when it is 1. frameCounter % 4 * 15 steps through four 15-px columns, so x runs
               // 0, 15, 30, 45.
               value = this.statusTextX - 50 + this.confirmStep * 100;
               y = this.screenHeight - 20;
               this.drawRegion(this.panelImage, value - 50 + 0 - 5, y, 15, 17, this.frameCounter % 4 * 15, 41);

               this.drawRegion(this.panelImage, value + 35 + 0 + 7, y, 15, 17, this.frameCounter % 4 * 15, 41);

               int cx = this.statusTextX;
               int screenHeight = this.screenHeight;
               // The option matching confirmStep takes its label from source row 32 (left) or 48
               // (right). The other option uses row 0 or 16.
               if (this.confirmStep == 0) {
                  this.drawRegion(this.labelImages[2], cx - 49 - this.labelImages[2].getWidth() / 2, screenHeight - 20 + 2, this.labelImages[2].getWidth(), 16, 0, 32);
               } else {
                  this.drawRegion(this.labelImages[2], cx - 49 - this.labelImages[2].getWidth() / 2, screenHeight - 20 + 2, this.labelImages[2].getWidth(), 16, 0, 0);
               }

               if (this.confirmStep == 1) {
                  this.drawRegion(this.labelImages[2], cx + 51 - this.labelImages[2].getWidth() / 2, screenHeight - 20 + 2, this.labelImages[2].getWidth(), 16, 0, 48);
               } else {
                  this.drawRegion(this.labelImages[2], cx + 51 - this.labelImages[2].getWidth() / 2, screenHeight - 20 + 2, this.labelImages[2].getWidth(), 16, 0, 16);

               }
            }
         } else {

            // With playerCount 0 the difficulty is used as is. Otherwise difficulties 0, 5, 12 and
            // 17 map to 18..21, and any other difficulty leaves value unassigned here.
            if (this.playerCount == 0) {
               value = this.difficulty;
            } else if (this.difficulty == 0) {
               value = 18;
            } else if (this.difficulty == 5) {
               value = 19;
            } else if (this.difficulty == 12) {
               value = 20;
            } else if (this.difficulty == 17) {
               value = 21;
            }

            this.drawPlantGrowth(this.statusTextX - 60, this.statusTextY + 5);
            int iconX = this.screenWidth - 150;
            int iconY = 10;

            // Each eventQueue row is {type, count}, and type 0 means an empty slot. The icon is
            // taken from column (type - 1) * 12, so type 1 starts at x 0. Types 2, 4, 8 and 12 get
            // an extra panel mark.
            for (int index = 0; index < 3; ++index) {
               if (this.eventQueue[index][0] > 0) {

                  this.drawRegion(this.iconImage, iconX + index * 50, iconY, 12, 12, (this.eventQueue[index][0] - 1) * 12, 0);
                  this.drawNumber(this.eventQueue[index][1], iconX + 45 + index * 50, iconY, 0, this.cardImagesA[1]);
                  switch (this.eventQueue[index][0]) {
                     case 2:
                     case 4:
                     case 8:
                     case 12:
                        this.drawRegion(this.panelImage, iconX + 13 + index * 50, iconY, 13, 12, 90, 28);
                  }
               }
            }

            int statsX = this.screenWidth - 150;
            int statsY = 30;
            this.drawRegion(this.buttonIcons[1], statsX, statsY, 46, 14, 0, 0);
            this.drawNumber(this.score2, statsX + 145, statsY - 2, 0, this.cardImagesA[3]);
            this.drawRegion(this.buttonIcons[1], statsX, statsY + 15, 46, 14, 0, 14);
            this.drawNumber(this.bestStreak, statsX + 145, statsY + 16, 0, this.cardImagesA[3]);

            this.cloudPos.first = 0;
            this.cloudPos.second = 1000;
            this.cloudPos.third = 0;
            // With two players each bar shows hitCount / 2, so an odd remainder is not shown. For
            // example, 7 shows 3 on each bar.
            if (this.playerCount == 1) {
               this.drawBadge(statsX + 65, statsY + 30);
               this.viewport.attack = this.statusTextX + 40 - 70;
               this.viewport.defense = 210;
               axis.first = 500 * this.sin(this.frameCounter % 36 * 10) >> 10;
               axis.second = 0;
               axis.third = 1000;
               this.opponents[0].map.copyFrom(this.buildMatrix(150, axis, this.cloudPos));
               this.advanceAnimation(this.opponents[0]);
               this.renderCharacter(this.opponents[0], this.ballManager, this.viewport);
               this.viewport.attack = this.statusTextX + 80;
               this.viewport.defense = 190;
               axis.first = -500 * this.sin(this.frameCounter % 36 * 10) >> 10;
               axis.second = 0;
               axis.third = 1000;
               this.opponents[1].map.copyFrom(this.buildMatrix(150, axis, this.cloudPos));
               this.advanceAnimation(this.opponents[1]);
               this.renderCharacter(this.opponents[1], this.ballManager, this.viewport);
               int barX = this.statusTextX + 20;
               int barY = 82;
               this.drawRegion(this.hudImage, barX, barY, 21, 15, 44, 16);
               this.drawRegion(this.panelImage, barX + 23, barY + 1, 13, 12, 90, 28);
               this.drawRegion(this.cardImagesA[1], barX + 38, barY + 3, 7, 7, 60, 0);
               this.drawNumber(this.hitCount / 2, barX + 80, barY + 2, 0, this.cardImagesA[4]);

               barX = this.statusTextX + 20;
               barY = 100;
               this.drawRegion(this.hudImage, barX, barY, 23, 15, 65, 16);
               this.drawRegion(this.panelImage, barX + 23, barY + 1, 13, 12, 90, 28);
               this.drawRegion(this.cardImagesA[1], barX + 38, barY + 3, 7, 7, 60, 0);
               this.drawNumber(this.hitCount / 2, barX + 80, barY + 2, 0, this.cardImagesA[4]);
            } else {

               this.drawRegion(this.panelImage, statsX + 18, statsY + 36, 13, 12, 90, 28);
               this.drawRegion(this.cardImagesA[1], statsX + 40, statsY + 38, 7, 7, 60, 0);
               this.drawNumber(this.hitCount, statsX + 145, statsY + 35, 0, this.cardImagesA[3]);

               this.drawBadge(statsX + 65, statsY + 50);

               this.viewport.attack = this.statusTextX + 50;
               this.viewport.defense = 230;
               axis.first = 500 * this.sin(this.frameCounter % 36 * 10) >> 10;
               axis.second = 0;
               axis.third = 1000;
               this.opponents[0].map.copyFrom(this.buildMatrix(200, axis, this.cloudPos));
               this.advanceAnimation(this.opponents[0]);
               this.renderCharacter(this.opponents[0], this.ballManager, this.viewport);
            }

            // This is the same two-option confirm prompt as in the single-player branch.
            int x = this.statusTextX - 50 + this.confirmStep * 100;
            int y = this.screenHeight - 20;
            this.drawRegion(this.panelImage, x - 50 + 0 - 5, y, 15, 17, this.frameCounter % 4 * 15, 41);
            this.drawRegion(this.panelImage, x + 35 + 0 + 7, y, 15, 17, this.frameCounter % 4 * 15, 41);
            x = this.statusTextX;
            y = this.screenHeight - 20;
            if (this.confirmStep == 0) {
               this.drawRegion(this.labelImages[2], x - 49 - this.labelImages[2].getWidth() / 2, y + 2, this.labelImages[2].getWidth(), 16, 0, 32);
            } else {
               this.drawRegion(this.labelImages[2], x - 49 - this.labelImages[2].getWidth() / 2, y + 2, this.labelImages[2].getWidth(), 16, 0, 0);

            }

            if (this.confirmStep == 1) {
               this.drawRegion(this.labelImages[2], x + 51 - this.labelImages[2].getWidth() / 2, y + 2, this.labelImages[2].getWidth(), 16, 0, 48);
            } else {
               this.drawRegion(this.labelImages[2], x + 51 - this.labelImages[2].getWidth() / 2, y + 2, this.labelImages[2].getWidth(), 16, 0, 16);

            }

         }
      }
   }

   /**
    * Any key first closes the highest-priority open overlay and resets dropTimer. Keys are read as
    * commands only when no overlay is open.
    */
   void handleKey8(int keyCode) {
      if (this.pendingHits[0] >= 0) {
         this.dropTimer = 0;
         this.pendingHits[0] = -1;
      } else if (this.pendingHits[1] >= 0)  {
         this.dropTimer = 0;
         this.pendingHits[1] = -1;
      } else if (this.pendingHits[2] >= 0) {
         this.dropTimer = 0;
         this.pendingHits[2] = -1;
      } else if (this.holdIndex >= 0) {
         this.dropTimer = 0;
         // Closing hold overlay 0 also clears cardIndex.
         if (this.holdIndex == 0) {
            this.cardIndex = -1;
         }

         this.holdIndex = -1;
      } else if (this.medalState >= 0) {
         this.dropTimer = 0;
         this.medalState = -1;
      } else  {
         if (this.levelUpState >= 0) {
            this.dropTimer = 0;
            this.levelUpState = -1;
         } else {
            switch(keyCode) {
            case -7: // right soft key
               this.freeGameImages();
               // The launcher character is rebuilt only when the chosen lane differs from
               // currentStage. Otherwise it keeps its current state.
               if (this.currentStage != this.laneIndex[0]) {
                  this.currentStage = this.laneIndex[0];
                  this.initCharacter(this.launcher, this.frames[this.currentStage], this.palette);
                  this.resetCharacter(this.launcher, 1);
               }

               // viewport2 is reset, then the screen is switched to state 11 with freeStep 1.
               this.setForVec(this.viewport2, 0, 0, 10000);
               this.setIfVec(this.viewport2, 0, 0, 0);
               this.level2 = 0;
               this.freeStep = 1;
               this.nextState = 11;
               break;
            case -5: // select
            case 49: // '1'
            case 50: // '2'
            case 53: // '5'
               // Keys '1' and '2' pick an option directly. Select and '5' confirm whichever option
               // confirmStep already holds.
               if (keyCode == 49) {
                  this.confirmStep = 0;
               } else if (keyCode == 50) {
                  this.confirmStep = 1;
               }

               // Option 0 moves on to phase3 13 with level2 and menuIndex reset. Option 1 leaves
               // through the same path as the right soft key and also plays sound 7.
               if (this.confirmStep == 0) {
                  this.phase3 = 13;
                  this.level2 = 0;
                  this.menuIndex = 0;
               } else {
                  if (this.currentStage != this.laneIndex[0]) {
                     this.currentStage = this.laneIndex[0];
                     this.initCharacter(this.launcher, this.frames[this.currentStage], this.palette);
                     this.resetCharacter(this.launcher, 1);
                  }

                  this.freeGameImages();
                  this.setForVec(this.viewport2, 0, 0, 10000);
                  this.setIfVec(this.viewport2, 0, 0, 0);
                  this.level2 = 0;
                  this.freeStep = 1;
                  this.nextState = 11;
                  this.menu.playSound(7, 0, true);
               }
               break;
            case -4:
            case -3:
            case 52: // '4'
            case 54: // '6'
               // Left, right, '4' and '6' flip between the two options.
               if (this.confirmStep == 0) {
                  this.confirmStep = 1;
               } else {
                  this.confirmStep = 0;
               }
               break;
            case 42: // '*'
               if (this.hoverIndex >= 0) {
                  int index = this.difficulty * 3 + this.hoverIndex;
               }
            }
         }
      }


   }

   /**
    * Loads i_tree0..i_tree17 into arrowImages, so the array needs at least 18 slots. The
    * treesLoaded flag makes repeat calls do nothing until releaseTreeImages runs. It always
    * returns true.
    */
   boolean loadTreeImages() {
      if (this.treesLoaded == 0) {
         for (int i = 0; i < 18; ++i) {
            this.imageName = new StringBuffer().append("i_tree").append(i).toString();
            this.arrowImages[i] = this.loadImage(this.imageName);
         }

         this.treesLoaded = 1;
      }

      return true;
   }

   /**
    * Drops the tree image references and clears treesLoaded, so the next loadTreeImages loads them
    * again. It does nothing if the images are not loaded.
    */
   void releaseTreeImages() {
      if (this.treesLoaded == 1) {
         for (int i = 0; i < 18; ++i) {
            this.arrowImages[i] = null;
         }

         this.treesLoaded = 0;
      }

   }

   /**
    * Gap: called by paintGameFrame and defined in no slice. The versus result draws it (the 影,
    * "shadow", comment there) before the two pets at x - 50 and x + 50 are rendered over it: a
    * flat grey disc under each pet, as other scenes draw their shadows with fillArc.
    */
   void drawShadow(int x, int y) {
      this.setColorRgb(128, 128, 128);
      this.fillArc(x - 50 - 25, y - 5, 50, 10, 0, 360);
      this.fillArc(x + 50 - 25, y - 5, 50, 10, 0, 360);
   }

   /**
    * Gap: called by paintGameFrame and defined in no slice. It stands under the score rows of the
    * result screen; resolveRound leaves in hoverIndex the high-score rank (0 is the best) that
    * score2 took, or -1 when it beat none. The rank is drawn counted from 1, right-aligned at x.
    */
   void drawBadge(int x, int y) {
      if (this.hoverIndex >= 0) {
         this.drawNumber(this.hoverIndex + 1, x, y, 0, this.cardImagesA[3]);
      }
   }

    /**
     * Each draw* method below renders one frame of a scene. When animStep2 is 0, the method runs that
     * scene's one-time setup and leaves animStep2 non-zero, so the setup runs again only if the caller
     * resets it to 0. Each scene is drawn while drawTarget is 1, then drawTarget goes back to 0 and
     * the x, y, width, height region of bufferGraphics is copied to screenGraphics.
     */
    // =========================================================================
    // Game loop / rendering helpers
    // =========================================================================

    void drawIntro(int x, int y, int width, int height) {

        // Allocated on every frame; only used for the per-axis easing step below.
        Vector3 scratch = new Vector3();
        if (animStep2 == 0) {
            started = 1;
            laneIndex[0] = 0;
            initLevel();
            initCharacter(opponents[0], frames[0], palette);
            resetCharacter(opponents[0], 1);
            scrollSpeed = 30;
            attributes.magicAttack = 80;
            attributes.magicDefense = 80;
            attributes.attack = x + width / 2;
            attributes.defense = y + height / 2;
            aimOrigin.first = 0;
            aimOrigin.second = 0;
            aimOrigin.third = 0;
            actionTable[0][0] = 5;
            phase3 = 3;
        }

        // The highlight lasts one frame: it is cleared here and set only on the frame a flagA
        // transition happens.
        actionTable[0][1] = 0;
        if (players[0].flagA == 0 && players[0].trackA.third < 1500) {
            players[0].countC = 0;
            players[0].flagA = 1;
            actionTable[0][1] = 1;
        } else if (players[0].flagA == 1 && players[0].countC > 1) {
            // Wraps the next index into 0..14, so countD 14 gives 0. This relies on enemies having
            // at least 15 entries.
            int next = players[0].countD + 1;
            if (next >= 15) next -= 15;
            if (enemies[next].dx == 0) {
                players[0].flagA = 2;
                players[0].flagC = 1;
                actionTable[0][1] = 1;
            }
        }

        advanceTrack(1);
        rotateOrbits();

        // On the first frame the offset becomes the negation of slotB, so adding it below puts
        // slotB at the origin. Example: slotB (400, 0, 9000) gives offset (-400, 0, -9000). Later
        // frames keep adding that same offset to whatever slotB holds after advanceTrack.
        if (animStep2 == 0) {
            aimOrigin.first  = aimOrigin.first  - viewport2.slotB.first;
            aimOrigin.second = aimOrigin.second - viewport2.slotB.second;
            aimOrigin.third  = aimOrigin.third  - viewport2.slotB.third;
            // This is the only increment in this method, so animStep2 stays at 1 and the setup
            // block never repeats.
            animStep2 = animStep2 + 1;
        }

        viewport2.slotB.first  = viewport2.slotB.first  + aimOrigin.first;
        viewport2.slotB.second = viewport2.slotB.second + aimOrigin.second;
        viewport2.slotB.third  = viewport2.slotB.third  + aimOrigin.third;

        cameraTarget.first  = viewport2.slotB.first;
        // The target sits 3000 above slotB and 5000 ahead, or 7000 once obstacles[0].lengthV is
        // non-zero.
        cameraTarget.second = viewport2.slotB.second + 3000;
        if (obstacles[0].lengthV == 0)
            cameraTarget.third = viewport2.slotB.third + 5000;
        else
            cameraTarget.third = viewport2.slotB.third + 7000;

        // slotA eases toward the target by 1/5 of the gap on x and y and 1/10 on z. A gap of 5000
        // moves 1000 this frame. Integer division stops the motion once a gap is under 5, or under
        // 10 on z.
        scratch.first  = (cameraTarget.first  - viewport2.slotA.first)  / 5;
        scratch.second = (cameraTarget.second - viewport2.slotA.second) / 5;
        scratch.third  = (cameraTarget.third  - viewport2.slotA.third)  / 10;

        viewport2.slotA.first  = viewport2.slotA.first  + scratch.first;
        viewport2.slotA.second = viewport2.slotA.second + scratch.second;
        viewport2.slotA.third  = viewport2.slotA.third  + scratch.third;

        cloudPos.first  = 0; cloudPos.second = 1000; cloudPos.third = 0;
        updateTransform(viewport2, cloudPos);

        drawTarget = 1;
        setColorRgb(0xFF, 0xD6, 0xCA);
        fillTargetRect(0, 0, screenWidth, screenHeight);
        drawWorld(1);
        drawRider(x + 132, y + 96, actionTable[0][0], actionTable[0][1]);

        drawTarget = 0;
        drawRegionFrom(screenGraphics, x, y, width, height, bufferGraphics, x, y);
    }

    void drawMenu(int x, int y, int width, int height) {

        if (this.animStep2 == 0) {
            this.started = 1;
            this.laneIndex[0] = 0;
            initGame();

            initCharacter(this.opponents[0], this.frames[0], this.palette);
            resetCharacter(this.opponents[0], 1);

            this.attributes.magicAttack  = 80;
            this.attributes.magicDefense = 80;

            this.attributes.attack  = x + width  / 2;
            this.attributes.defense = y + height / 2 - 30;

            this.aimOrigin.first  = 0;
            this.aimOrigin.second = 0;
            this.aimOrigin.third  = 0;

            this.actionTable[0][0] = 5;

            this.phase3    = 3;
            this.bulletSpeed = 0;
            this.bulletDelay   = 0;
            // Setup leaves animStep2 at 1 and the increment below makes it 2 on the first frame.
            // After that it cycles through 1..20.
            this.animStep2 += 1;
        }

        this.actionTable[0][1] = 0;
        this.animStep2 += 1;
        if (this.animStep2 > 20) {
            this.animStep2 = 1;

            // Every 20 frames the active lane alternates and one particle is launched from it.
            if (this.bulletSpeed == 0)
                this.bulletSpeed = 1;
            else
                this.bulletSpeed = 0;

            // Takes the first idle particle (slot == 0) among the first 8. If none is idle, nothing
            // is launched this cycle.
            for (int index = 0; index < 8; index += 1) {
                if (this.particles[index].slot == 0) {
                    int lane = this.bulletSpeed;
                    this.particles[index].items.first  = this.hurdles[lane].position.first;
                    this.particles[index].items.second = this.hurdles[lane].position.second - 15000;
                    this.particles[index].items.third  = this.hurdles[lane].position.third;
                    // Picks 0 or 1, recorded in bulletDelay so the check at step 15 can compare
                    // against it.
                    this.particles[index].count = randomRange(0, 100) % 2;
                    this.bulletDelay = this.particles[index].count;
                    this.particles[index].equipment.first  = 0;
                    this.particles[index].equipment.second = 0;
                    this.particles[index].equipment.third  = 0;
                    this.particles[index].weight            = 0;
                    this.particles[index].slot               = 1;
                    break;
                }
            }
        } else if (this.animStep2 == 15) {
            // Fourteen frames after a launch, a mismatch between the active faction's slot and the
            // recorded pick flips both factions' slots and triggers the player's jump. Any
            // non-zero slot becomes 0.
            if (this.hurdles[this.bulletSpeed].slot != this.bulletDelay) {
                if (this.hurdles[0].slot == 0) this.hurdles[0].slot = 1;
                else                            this.hurdles[0].slot = 0;
                if (this.hurdles[1].slot == 0) this.hurdles[1].slot = 1;
                else                            this.hurdles[1].slot = 0;
                this.players[0].trackB.second = -800;
                this.players[0].flagA         = 1;
                this.actionTable[0][1]        = 1;
            }
        }

        updateRacers(1);
        updateTruckModels();

        setForVec(this.viewport2, 0, -15000, 30000);
        setIfVec (this.viewport2, 0, 0, -30000);

        this.cloudPos.first = 0; this.cloudPos.second = -1000; this.cloudPos.third = 0;
        updateTransform(this.viewport2, this.cloudPos);

        this.drawTarget = 1;
        setColorRgb(0xE9, 0xDF, 0xFA);
        fillTargetRect(0, 0, this.screenWidth, this.screenHeight);
        drawObjects(1);
        drawRider(x + 132, y + 96, this.actionTable[0][0], this.actionTable[0][1]);

        this.drawTarget = 0;
        drawRegionFrom(this.screenGraphics, x, y, width, height, this.bufferGraphics, x, y);
    }

    void drawRace(int x, int y, int width, int height) {

        if (this.animStep2 == 0) {
            this.started = 1;
            this.laneIndex[0] = 0;

            startRace();

            initCharacter(this.opponents[0], this.frames[0], this.palette);
            resetCharacter(this.opponents[0], 1);

            this.attributes.magicAttack  = 70;
            this.attributes.magicDefense = 70;

            this.attributes.attack  = x + width  / 2;
            this.attributes.defense = y + height / 2 - 25;

            this.aimOrigin.first  = 0;
            this.aimOrigin.second = 0;
            this.aimOrigin.third  = 0;

            this.actionTable[0][0] = 4;
            this.actionTable[1][0] = 6;

            this.actionTable[0][1] = 0;
            this.actionTable[1][1] = 0;

            this.phase3     = 3;
            this.bulletSpeed = 0;
            this.bulletDelay   = 0;
            this.animStep2 += 1;

            // Only x is seeded here. The y used in the range test below comes from whatever
            // startSlot.second already holds.
            this.controller.startSlot.first = 1000;
        }

        // bulletSpeed is reused here to hold the x of ball.slots[29]. It is refreshed only while
        // this condition holds, so the release test below may compare against an older value.
        if (ball.slots[29].second >= controller.startSlot.second - ball.third) {

            bulletSpeed = ball.slots[29].first;

            // Hysteresis: steering starts when the gap exceeds 2000 and stops once it is within
            // 1500. Example: target 5000, x 2500 starts steering right, which ends when x passes
            // 3500.
            if (controller.startSlot.first < bulletSpeed - 2000) {
                controller.firstValue = 1;
                actionTable[1][1]     = 1;
            } else if (controller.startSlot.first > ball.slots[29].first + 2000) {
                controller.firstValue = -1;
                actionTable[0][1]     = 1;
            }
        }

        if (controller.firstValue == 1 && controller.startSlot.first > bulletSpeed - 1500) {
            controller.firstValue = 0;
            actionTable[1][1]     = 0;
        } else if (controller.firstValue == -1 && controller.startSlot.first < bulletSpeed + 1500) {
            controller.firstValue = 0;
            actionTable[0][1]     = 0;
        }

        // Every 20 frames one idle slot (gold == 0) among the first 10 hazards is filled.
        this.animStep2 += 1;
        if (this.animStep2 > 20) {
            this.animStep2 = 1;
            for (int index = 0; index < 10; index += 1) {
                if (this.sparks[index].gold == 0) {
                    // The first hazard enters at the left edge (x -10000) with a rightward, upward
                    // velocity that grows with level. Setting activeEnemies to 1 makes this branch
                    // fire only once.
                    if (this.activeEnemies == 0 && this.spawnIndex == 0) {
                        this.sparks[index].weapon.first  = -10000;
                        this.sparks[index].weapon.second = this.popupCount;
                        this.sparks[index].weapon.third  = 0;

                        this.sparks[index].armor.first  = 60 + randomRange(0, 30 + this.level);
                        this.sparks[index].armor.second = -10 - randomRange(0, 50 + this.level);
                        this.sparks[index].armor.third  = 0;

                        this.sparks[index].exp = randomRange(0, 3);

                        this.sparks[index].strength = 1000;
                        this.sparks[index].speed    = 0;
                        this.sparks[index].dexterity = 0;
                        this.sparks[index].agility  = 2;
                        this.activeEnemies            = 1;
                        this.sparks[index].gold     = 1;
                    } else {
                        this.sparks[index].weapon.first  = randomRange(0, 20000) - 10000;
                        this.sparks[index].weapon.second = randomRange(0, 10000) * -1;
                        this.sparks[index].weapon.third  = 0;

                        this.sparks[index].armor.first  = 0;
                        this.sparks[index].armor.second = 0;
                        this.sparks[index].armor.third  = 0;

                        this.sparks[index].exp = randomRange(0, 3);

                        // agility is not assigned in this branch, so the half-width depends on the
                        // value the slot already holds. The first hazard leaves 2 there.
                        if (this.sparks[index].agility == 1)
                            this.sparks[index].strength = 1000;
                        else
                            this.sparks[index].strength = 1000 + randomRange(0, 5) * 100;

                        // keep the whole body inside the -10000..10000 range
                        if (this.sparks[index].weapon.first - this.sparks[index].strength < -10000)
                            this.sparks[index].weapon.first = -10000 + this.sparks[index].strength;
                        else if (this.sparks[index].weapon.first + this.sparks[index].strength > 10000)
                            this.sparks[index].weapon.first = 10000 - this.sparks[index].strength;

                        this.sparks[index].speed     = randomRange(60, 100) - this.level;
                        this.sparks[index].dexterity = 0;
                        this.sparks[index].gold      = 1;
                    }
                    break;
                }
            }
        }

        updatePhysics2(1);
        updateSpinner();

        setForVec(this.viewport2, 0, 5000, 20000);
        setIfVec (this.viewport2, 0, 0, 0);

        this.cloudPos.first  = 0;
        this.cloudPos.second = -1000;
        this.cloudPos.third  = 0;
        updateTransform(this.viewport2, this.cloudPos);

        this.drawTarget = 1;
        setColorRgb(0xAD, 0xEA, 0xFF);
        fillTargetRect(0, 0, this.screenWidth, this.screenHeight);
        drawScene(1);
        drawRider(x + 2,   y + 96, this.actionTable[0][0], this.actionTable[0][1]);
        drawRider(x + 132, y + 96, this.actionTable[1][0], this.actionTable[1][1]);

        this.drawTarget = 0;
        drawRegionFrom(this.screenGraphics, x, y, width, height, this.bufferGraphics, x, y);
    }

    void drawBonusRound(int x, int y, int width, int height) {

        if (this.animStep2 == 0) {
            this.started = 1;
            this.laneIndex[0] = 0;

            startLevel2();

            initCharacter(this.opponents[0], this.frames[0], this.palette);
            resetCharacter(this.opponents[0], 1);

            this.attributes.magicAttack  = 80;
            this.attributes.magicDefense = 80;

            this.attributes.attack  = x + width  / 2;
            this.attributes.defense = y + height / 2;

            this.actionTable[0][0] = 5;
            this.actionTable[0][1] = 2;

            this.phase3     = 3;
            this.bulletSpeed = 0;
            this.bulletDelay   = 0;
            this.animStep2 += 1;
        }

        this.actionTable[0][1] = 0;
        this.actionTable[1][1] = 0;
        // The frame counter runs 2..120. Reaching 120 starts a 30-tick bonus and restarts the
        // count, so the flip at multiples of 70 happens only at 70 in each cycle.
        if (this.animStep2 == 120) {
            this.animStep2   = 1;
            this.bonusActive = 1;
            this.spawnCount = 30;
            this.actionTable[1][1] = 1;
        } else {
            if (this.animStep2 % 70 == 0) {
                this.players[0].flagB = (byte) (this.players[0].flagB * -1);
                this.actionTable[0][1] = 1;
            }
        }

        updatePlayer();

        // Starting from 0, the total exceeds 200 on the 21st frame, so enemies spawn once every 21
        // frames.
        this.spawnTimer2 += 10;
        if (this.spawnTimer2 > 200) {
            this.spawnTimer2 = 0;
            spawnEnemies();
        }

        updateSprites(1);

        setForVec(this.viewport2,
                this.players[0].trackC.first,
                5000 + this.players[0].trackC.second,
                18000);
        setIfVec(this.viewport2, 0, 0, 0);

        this.cloudPos.first  = 0;
        this.cloudPos.second = 1000;
        this.cloudPos.third  = 0;
        updateTransform(this.viewport2, this.cloudPos);

        this.drawTarget = 1;
        setColorRgb(0xAD, 0xEA, 0xFF);
        fillTargetRect(0, 0, this.screenWidth, this.screenHeight);
        drawSprites(1);
        drawRider(x + 132, y + 96, this.actionTable[0][0], this.actionTable[0][1]);
        // Kind 10 falls in the kind >= 10 branch of drawRider and shares the kind 4 cell.
        drawRider(x + 2,   y + 96, 10,                     this.actionTable[1][1]);

        this.drawTarget = 0;
        drawRegionFrom(this.screenGraphics, x, y, width, height, this.bufferGraphics, x, y);

        this.animStep2 += 1;
        if (this.animStep2 > 130) this.animStep2 = 1;
    }

    void drawDuel(int x, int y, int width, int height) {

        if (this.animStep2 == 0) {
            this.started = 1;
            this.laneIndex[0] = 0;

            resetGame2();

            // The two players start 9000 apart and face opposite ways. The swap below turns both
            // at once every 50 frames.
            this.players[0].countC = 0;
            this.players[1].countC = 9000;
            this.players[0].flagB  = -1;
            this.players[1].flagB  = 1;

            initCharacter(this.opponents[0], this.frames[0], this.palette);
            resetCharacter(this.opponents[0], 1);

            initCharacter(this.opponents[1], this.frames[1], this.palette);
            resetCharacter(this.opponents[1], 1);

            this.attributes.magicAttack  = 70;
            this.attributes.magicDefense = 70;

            this.attributes.attack  = x + width  / 2;
            this.attributes.defense = y + height / 2;

            // With playerCount 0 only one rider is shown, at the right-hand position with kind 5.
            // Otherwise kinds 4 and 6 appear at the left and right positions.
            if (this.playerCount == 0) {
                this.actionTable[0][0] = 5;
            } else {
                this.actionTable[0][0] = 4;
                this.actionTable[1][0] = 6;
            }

            this.phase3     = 3;
            this.bulletSpeed = 0;
            this.bulletDelay   = 0;
            this.animStep2 += 1;
        }

        this.actionTable[0][1] = 0;
        this.actionTable[1][1] = 0;
        this.animStep2 += 1;
        if (this.animStep2 > 50) {
            this.players[0].flagB      = (byte) (this.players[0].flagB * -1);
            this.actionTable[0][1]     = 1;
            this.players[1].flagB      = (byte) (this.players[1].flagB * -1);
            this.actionTable[1][1]     = 1;
            this.animStep2             = 1;
        }

        this.spawnTimer2 += 10;
        if (this.spawnTimer2 > 200) {
            this.spawnTimer2 = 0;
            spawnEnemy3();
        }

        updateSprites2(1);

        setForVec(this.viewport2,
                this.players[0].trackC.first,
                5000 + this.players[0].trackC.second,
                18000);
        setIfVec(this.viewport2, 0, 0, 0);

        this.cloudPos.first  = 0;
        this.cloudPos.second = 1000;
        this.cloudPos.third  = 0;
        updateTransform(this.viewport2, this.cloudPos);

        this.drawTarget = 1;
        setColorRgb(0xBB, 0xFF, 0xD4);
        fillTargetRect(0, 0, this.screenWidth, this.screenHeight);
        drawFrame(1);
        if (this.playerCount == 0) {
            drawRider(x + 132, y + 96, this.actionTable[0][0], this.actionTable[0][1]);
        } else {
            drawRider(x + 2,   y + 96, this.actionTable[0][0], this.actionTable[0][1]);
            drawRider(x + 132, y + 96, this.actionTable[1][0], this.actionTable[1][1]);
        }

        this.drawTarget = 0;
        drawRegionFrom(this.screenGraphics, x, y, width, height, this.bufferGraphics, x, y);
    }

    // Draws the rider icon for the given kind; a non-zero flag selects the
    // highlighted row and adds the panel and effect overlays.
    void drawRider(int x, int y, int kind, int flag) {

        // The flagImage cells are 17 rows high: row 0 is normal and row 17 highlighted. Columns
        // start at 0 for kind 4 and kinds 10 and up, 18 for kind 5 (17 wide), and 35 for kind 6.
        // Any other kind draws no icon, though the overlays still appear when flag is non-zero.
        if (flag == 0) {
            if (kind == 4) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 0, 0);
            } else if (kind == 5) {
                drawRegion(this.flagImage, x + 4, y + 2, 17, 17, 18, 0);
            } else if (kind == 6) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 35, 0);
            } else if (kind >= 10) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 0, 0);
            }
        } else {
            if (kind == 4) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 0, 17);
            } else if (kind == 5) {
                drawRegion(this.flagImage, x + 4, y + 2, 17, 17, 18, 17);
            } else if (kind == 6) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 35, 17);
            } else if (kind >= 10) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 0, 17);
            }

            // The panel is drawn 10 pixels above the icon and the effect offset 10 pixels right
            // and down. Both are drawn after the icon, so they appear on top of it.
            drawRegion(this.panelImage, x - 2, y - 10, 27, 12, 51, 80);
            drawImageAligned(this.effectImage, x + 10, y + 10, 256);
        }
    }

    boolean isTouchEnabled() {
        return false;
    }

  /**
   * Main-menu and help screens of the canvas. Both slide in and out over five steps of slideStep,
   * and nextState picks the screen that follows.
   */
  void drawMenu() {
    int dx;
    // Slide-in: dx drops from 5 to 0 as slideStep climbs to 5. dx is taken before the step
    // changes, so the first frame still draws fully offset.
    if (freeStep == 1) {
      dx = 5 - slideStep;
      if (slideStep < 5) {
        slideStep++;
        changed = 1;
        moveStep = 2;
        freeCount = 0;
      } else {
        freeStep = 0;
      }
    } else if (freeStep == -1) {
      dx = 5 - slideStep;
      changed = 1;
      if (moveStep < 2) {
        moveStep++;
      } else {
        moveStep = 2;
      }
      if (slideStep > 0) {
        slideStep--;
      } else {
        // Items 0 and 1 lead to the same state here. They differ only in the save checks made when
        // select is pressed.
        switch (menuSel) {
          case 0:
            playerCount = 0;
            nextState = 10;
            break;
          case 1:
            playerCount = 0;
            nextState = 10;
            break;
          case 2:
            idleTimer = 0;
            nextState = 5;
            break;
          case 3:
            popup.dialogState = 2;
            popup.loadDialogImages();
            nextState = 101;
            break;
          case 4:
            idleTimer = 0;
            nextState = 6;
            break;
          case 5:
            // This must run before nextState is overwritten below, or the screen to return to is
            // lost.
            resumeScreen = nextState;
            idleTimer = 0;
            blinkCounter = 0;
            nextState = 7;
            break;
          case 6:
            dialogState = 0;
            idleTimer = 0;
            confirmChoice = 0;
            nextState = 9;
            break;
          case 7:
            popup.dialogState = 0;
            popup.loadDialogImages();
            nextState = 100;
            break;
        }
        // A single subtraction keeps rotation in 0..5 only while rotation plus the added amount
        // stays below 12.
        rotation += randomRange(1, 4);
        if (rotation >= 6) {
          rotation -= 6;
        }
        freeStep = 1;
      }
    } else {
      dx = 0;
    }
    setVector(cameraB, 0, 0, 0);
    setVector(backdrop2, 0, 0, 4000);
    bonusTimer = menuSel;
    System.out.println(new StringBuffer().append("Mian==").append(menuSel).toString());
    // bonusTimer indexes gridLayout rows 0..7 and the banners[3] header tile at x = bonusTimer *
    // 88. For example, item 7 reads x 616.
    if (bonusTimer > 7) {
      bonusTimer = 7;
    }
    gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
    updateTurrets();
    setOffset(statusTextX + 60 + dx * 20, statusTextY + 100);
    if (moveStep == 0) {
      if (changed != 0) {
        changed = 0;
      }
    }
    // (frameCounter % 120) * 3 sweeps 0..357, so this sway repeats every 120 frames.
    launcher.board.first = -400 + ((300 * sin((frameCounter % 120) * 3)) >> 10);
    launcher.board.second = -800;
    launcher.board.third = 400;
    // The unary minus binds before >>, and the arithmetic shift rounds toward negative infinity.
    // So this can differ by one from the negated offset used for the launcher.
    cloudDrift.first = -(300 * sin((frameCounter % 120) * 3)) >> 10;
    cloudDrift.second = 0;
    cloudDrift.third = 500;
    cloudPos.first = 0;
    cloudPos.second = -1000;
    cloudPos.third = 0;
    launcher.map.copyFrom(buildMatrix(100, cloudDrift, cloudPos));
    advanceAnimation(launcher);
    renderCharacter(launcher, coinManager, backdrop3);
    int ang = (frameCounter % 60) * 6;
    int ox;
    int oy;
    ox = statusTextX + 26 + (cos(ang) >> 7);
    oy = (statusTextY - 128) + (sin(ang) >> 8) - dx * 25;
    drawRegion(banners[4], ox, oy, 19, 18, 0, 0);
    ox = statusTextX - 100 + (sin(ang) >> 7);
    oy = (statusTextY - 104) + (sin(ang) >> 6) - dx * 20;
    drawRegion(banners[5], ox, oy, 27, 28, 0, 0);
    ox = statusTextX + 56 + (sin(ang) >> 6);
    oy = (statusTextY - 120) + (cos(ang) >> 7) - dx * 15;
    drawRegion(banners[6], ox, oy, 39, 38, 0, 0);
    ang = ((frameCounter % 10) * 36);
    ox = statusTextX + 15 + dx * 20;
    oy = (statusTextY - 50) + (cos(ang + 80) >> 9) - dx * 20;
    drawRegion(banners[3], ox, oy, 88, 32, bonusTimer * 88, 0);
    // frameImages has no entry for item 3, whose label comes from popup.menuImages. Items 4..7
    // therefore use frameImages[menuSel - 1], for indexes 0..6.
    if (menuSel <= 2) {
      drawImageAligned(frameImages[menuSel], ox + 44, oy + 16, 65552);
    } else if (menuSel == 3) {
      drawImageAligned(popup.menuImages[2], ox + 44, oy + 16, 65552);
    } else {
      drawImageAligned(frameImages[menuSel - 1], ox + 44, oy + 16, 65552);
    }
    ox = (statusTextX - 90) - dx * 20;
    // Rows are 30 px apart. Each label has its own x offset, and the two cursor frames are placed
    // around it by hand.
    for (int i = 0; i <= 7; i++) {
      oy = (statusTextY - 90) + i * 30;
      int pox;
      if (i == 0) {
        if (menuSel == 0) {
          pox = ox + 6;
          // The cursor animates through four 15 px frames at source y 41.
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = ox + 90 + 6;
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        // Labels are 22 px strips of banners[1] at source y 0, 22, 44, 66, 88, 110 and 132. Row 3
        // is drawn from popup.menuImages, so it takes no strip.
        drawRegion(banners[1], ox + 20 + 6, oy, 63, 22, 0, 0);
      } else if (i == 1) {
        if (menuSel == 1) {
          pox = (ox - 10);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          drawRegion(panelImage, ox + 80, oy, 15, 17, (frameCounter % 4) * 15,
                     41);
        }
        drawRegion(banners[1], ox + 10, oy, 63, 22, 0, 22);
      } else if (i == 2) {
        if (menuSel == 2) {
          pox = (ox + 10);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = (ox + 100);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        drawRegion(banners[1], ox + 30, oy, 63, 22, 0, 44);
      } else if (i == 3) {
        if (menuSel == 3) {
          pox = (ox + (-15) + 5);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = (ox + 72 + 5);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        if (menuSel == 3) {
          drawImageAligned(popup.menuImages[1], ox + 10, oy, 0);
        } else {
          drawImageAligned(popup.menuImages[0], ox + 10, oy, 0);
        }
      } else if (i == 4) {
        if (menuSel == 4) {
          pox = (ox + (-15));
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = (ox + 72);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        drawRegion(banners[1], ox + 5, oy, 63, 22, 0, 66);
      } else if (i == 5) {
        if (menuSel == 5) {
          pox = (ox + 15 + (-9));
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = (ox + 90);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        drawRegion(banners[1], ox + 35 + (-10), oy, 63, 22, 0, 88);
      } else if (i == 6) {
        if (menuSel == 6) {
          pox = (ox + (-20));
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = (ox + 65);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        drawRegion(banners[1], ox, oy, 63, 22, 0, 110);
      } else if (i == 7) {
        if (menuSel == 7) {
          pox = ox;
          drawRegion(panelImage, pox, oy + 5, 15, 17, (frameCounter % 4) * 15,
                     41);
          pox = ox + 85;
          drawRegion(panelImage, pox, oy + 5, 15, 17, (frameCounter % 4) * 15,
                     41);
        }
        drawRegion(banners[1], ox + 20, oy + 5, 63, 22, 0, 132);
      }
    }
    if (dialogState == 1) {
      // With charHeight 18 this panel is 96 px tall. The one below is 70 px.
      drawPanel(statusTextX - 100, statusTextY - 50, 200, charHeight * 4 + 24, 2);
      setColorRgb(0, 0, 0);
      drawText("要重新开始游戏吗?", statusTextX, statusTextY - 32, 272);
      drawText("(保存的数据将丢失!)", statusTextX,
               (statusTextY - 32 + charHeight + 4), 272);
    } else if (dialogState == 2) {
      drawPanel(statusTextX - 100, statusTextY - 50, 200, charHeight * 3 + 16, 1);
      setColorRgb(0, 0, 0);
      drawText("没有保存的游戏!", statusTextX, statusTextY - 32, 272);
    }
  }

  // Negative key codes: -1/-2/-3/-4 arrows, -5 select, -7 right soft key
  void handleKeyAction(int keyCode) {
    if (dialogState == 1) {
      switch (keyCode) {
        // Key 1 restarts at once, whatever confirmStep holds.
        case KEY_NUM1:
          resetProgress();
          playerCount = 0;
          nextState = 10;
          hasSavedGame = false;
          confirmStep = 0;
          dialogState = 0;
          break;
        // Left and right toggle confirmStep between 0 and 1.
        case -4:
        case 54:
          if (confirmStep != 0) {
            confirmStep = 0;
          } else {
            confirmStep = 1;
          }
          break;
        case -3:
        case KEY_NUM4:
          if (confirmStep != 0) {
            confirmStep = 0;
          } else {
            confirmStep = 1;
          }
          break;
        case -5:
        case KEY_NUM5:
          // Select wipes the save only when confirmStep is 0. The dialog opens with confirmStep 1,
          // so an immediate select just closes it.
          if (confirmStep == 0) {
            resetProgress();
            playerCount = 0;
            nextState = 10;
            hasSavedGame = false;
          }
          confirmStep = 0;
          dialogState = 0;
          break;
        case -7:
        case 50:
          confirmStep = 0;
          dialogState = 0;
          break;
      }
      return;
    }
    if (dialogState == 2) {
      switch (keyCode) {
        case -7:
        case -5:
        case KEY_NUM5:
          confirmStep = 0;
          dialogState = 0;
          break;
      }
      return;
    }
    switch (keyCode) {
      // Selection wraps within 0..7, matching the eight rows drawn by drawMenu.
      case -1:
      case 50:
        if (menuSel > 0) {
          menuSel--;
        } else {
          menuSel = 7;
        }
        // drawMenu resets changed to 0 on its next frame while moveStep stays 0.
        changed = 3;
        moveStep = 0;
        freeCount = -1;
        break;
      case -2:
      case 56:
        if (menuSel < 7) {
          menuSel++;
        } else {
          menuSel = 0;
        }
        changed = 3;
        moveStep = 0;
        freeCount = 1;
        break;
      case -5:
      case KEY_NUM5:
        // Item 0 asks for confirmation only when a save exists. Item 1 refuses with dialog 2 when
        // none exists.
        if (menuSel == 0) {
          if (hasSavedGame) {
            confirmStep = 1;
            dialogState = 1;
          } else {
            freeStep = -1;
          }
        } else if (menuSel == 1) {
          if (hasSavedGame) {
            freeStep = -1;
          } else {
            confirmStep = 0;
            dialogState = 2;
          }
        } else {
          freeStep = -1;
        }
        break;
    }
  }

  /**
   * Help pages are numbered 0..22 in idleTimer. The header reuses menu item 2's header tile (x 176
   * = 2 * 88) and its frameImages[2] label.
   */
  void drawHelpPage() {
    setVector(backdrop2, -2500, -2800, 4000);
    setVector(cameraB, -800, -1000, 500);
    bonusTimer = 2;
    gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1],
                        gridLayout[bonusTimer][2]);
    updateTurrets();
    int dx;
    if (freeStep == 1) {
      dx = 5 - slideStep;
      if (slideStep < 5) {
        slideStep++;
      } else {
        freeStep = 0;
      }
    } else if (freeStep == -1) {
      dx = 5 - slideStep;
      if (slideStep > 0) {
        slideStep--;
      } else {
        // The return skips drawing for this one frame. The next screen comes from freeTimer, which
        // the help key handler sets.
        nextState = freeTimer;
        freeStep = 1;
        return;
      }
    } else {
      dx = 0;
    }
    int ox = (statusTextX - 44);
    int oy = (10 + (-10) * dx);
    drawRegion(banners[3], ox, oy, 88, 32, 176, 0);
    drawImageAligned(frameImages[2], ox + 44, oy + 16, 65552);
    oy = ((screenHeight - 40) + 10 * dx);
    int _cx = statusTextX;
    drawRegion(background, (_cx - 103 + 27), oy - 2, 18, 18, 2 * 27, 0);
    drawRegion(background, (_cx + 85 - 27), oy - 2, 18, 18, 2 * 18, 0);
    _cx = (statusTextX + -5);
    // Shown as "page n / 23". The 23 must stay equal to the last page index, 22, plus one.
    drawNumber(idleTimer + 1, _cx, oy + 2, 0, cardImagesA[4]);
    drawNumber(23, (_cx + 30), oy + 2, 0, cardImagesA[4]);
    drawRegion(panelImage, _cx + 3, oy + 1, 5, 11, 103, 28);
    setColorRgb(0, 0, 0);
    switch (idleTimer) {
      case 0:
        drawText("[游戏简介]", statusTextX, statusTextY - 80, 272);
        drawWrappedText("一款男女老少都喜欢的小游戏合集.", statusTextX - 80,
                        statusTextY - 80 + (charHeight + 6), 160, charHeight + 3);
        break;
      case 1:
        drawText("[多样的小游戏]", statusTextX, statusTextY - 80, 272);
        drawWrappedText("由9款单人游戏以及2款双人游戏组成.开启新游戏时需要一定的金币.", statusTextX - 80,
                        (statusTextY - 80 + (charHeight + 6)), 160, charHeight + 3);
        break;
      case 2:
        drawText("[单人模式和双人模式]", statusTextX, statusTextY - 80, 272);
        drawText("-单人模式-", statusTextX, (statusTextY - 80 + (charHeight + 6)),
                 272);
        drawWrappedText("自己进行,可选择普通或高难二种模式.", statusTextX - 80,
                        statusTextY - 80 + (charHeight * 2 + 9), 160, charHeight + 3);
        drawText("-双人模式-", statusTextX, (statusTextY + 20), 272);
        drawWrappedText("分为与朋友合作或是相互竞争二种模式.", statusTextX - 80,
                        statusTextY + 20 + (charHeight + 3), 160, charHeight + 3);
        break;
      case 3:
        drawText("[金币]", statusTextX, statusTextY - 80, 272);
        drawWrappedText("进行游戏时会获得金币.使用金币可以开启新的游戏和获得新的宠物.", statusTextX - 80,
                        statusTextY - 80 + (charHeight + 6), 160, charHeight + 3);
        break;
      case 4:
        drawText("[宠物能力属性]", statusTextX, statusTextY - 80, 272);
        drawText("红:提高金币的出现率", statusTextX - 80, (statusTextY - 80 + (6) +
                 ((charHeight + 3) * 1)), 256);
        drawText("黄:加快反应速度", statusTextX - 80, (statusTextY - 80 + (6) +
                 ((charHeight + 3) * 2)), 256);
        drawText("蓝:提高跳跃高度", statusTextX - 80, (statusTextY - 80 + (6) +
                 ((charHeight + 3) * 3)), 256);
        drawText("绿:提升移动速度", statusTextX - 80, (statusTextY - 80 + (6) +
                 ((charHeight + 3) * 4)), 256);
        break;
      case 5:
        drawText("[连击]", statusTextX, statusTextY - 80, 272);
        drawWrappedText("每款小游戏都有达成连击的条件,达成连击一定次数后,获得的分数将随之增加.",
                        statusTextX - 80, (statusTextY - 80 + (charHeight + 6)), 160, charHeight +
                        3);
        break;
      case 6:
        drawText("[宝石]", statusTextX, statusTextY - 80, 272);
        drawWrappedText("游戏中共有3种颜色不同的宝石.是培育幸福之树所须的重要宝物.", statusTextX - 80,
                        statusTextY - 80 + (charHeight + 6), 160, charHeight + 3);
        drawWrappedText("收集的宝石越多,则幸福之树的增长速度越快,最终让整个世界都变得和谐美好.", statusTextX -
                        80, statusTextY + 4,
                        160, charHeight + 3);
        break;
      case 7:
        drawText("[幸福之树]", statusTextX, statusTextY - 80, 272);
        drawWrappedText("通过游戏中各类任务来培育幸福之树.", statusTextX - 80,
                        statusTextY - 80 + (charHeight + 6), 160, charHeight + 3);
        drawWrappedText("幸福之树在开始的时候只是一颗种子,通过培育最终将长成参天大树.", statusTextX -
                        80, statusTextY - 20 + 7,
                        160, charHeight + 3);
        break;
      case 8:
        drawText("[任务]", statusTextX, statusTextY - 80, 272);
        drawWrappedText("分为隐藏任务与可选择任务.", statusTextX - 80,
                        statusTextY - 80 + (charHeight + 2), 160, charHeight + 3);
        drawWrappedText("隐藏的任务可以通过提示了解,选择任务则是在游戏开始时按#键获得信息.", statusTextX -
                        80, statusTextY - 40 + 20,
                        160, charHeight + 3);
        break;
      // Pages 18-19 and 20-21 show the same two altSlotIndexes entries, with 1 and 11 as the
      // second argument.
      case 18:
      case 19:
        drawInfoPanel(altSlotIndexes[idleTimer - 18], 1, true);
        break;
      case 20:
      case 21:
        drawInfoPanel(altSlotIndexes[idleTimer - 20], 11, true);
        break;
      case 22:
        drawText("[保存说明]", statusTextX, statusTextY - 80, 272);
        drawWrappedText("每当您的分数达到一个新的高度或者开启了某些新的功能，系统都会为您自动保存数据。", statusTextX - 80,
                        statusTextY - 80 + (charHeight + 6), 160, charHeight + 3);
        break;
      // Pages 9..17 map to boardPositions[0..8], so that array needs at least nine entries.
      case 16:
      case 17:
      case 15:
      case 14:
      case 13:
      case 12:
      case 11:
      case 10:
      case 9:
        drawInfoPanel(boardPositions[idleTimer - 9], 0, true);
        break;
    }
    drawCornerButton();
  }

  void handleHelpKey(int keyCode) {
    switch (keyCode) {
      case -7:
        // Resetting the page here makes help reopen on page 0.
        idleTimer = 0;
        // The exit target depends on fromMenu: state 4 when it is 0, otherwise 13.
        if (fromMenu == 0) {
          freeTimer = 4;
        } else {
          freeTimer = 13;
        }
        freeStep = -1;
        break;
      case -3:
      case 52:
        if (idleTimer > 0) {
          idleTimer--;
        } else {
          // The 0..22 wrap must match the last case in drawHelpPage.
          idleTimer = 22;
        }
        break;
      case -4:
      case 54:
        if (idleTimer < 22) {
          idleTimer++;
        } else {
          idleTimer = 0;
        }
        break;
    }
  }

  boolean loadImages3() {
    // frameIndex2 records whether the four i_Op images are loaded (1) or not (0), so repeated
    // calls load them only once. This always returns true.
    if (frameIndex2 == 0) {
      for (int i = 0; i < 4; i++) {
        imageName = new StringBuffer().append("i_Op").append(i).toString();
        shellImages[i] = loadImage(imageName);
        System.out.println(new StringBuffer()
                           .append("Img_Op[i] ============ ")
                           .append(shellImages[i])
                           .toString());
      }
      frameIndex2 = 1;
    }
    return true;
  }

  void unloadImages4() {
    // Clearing the references lets the images be garbage-collected. The flag reset allows
    // loadImages3 to load them again.
    if (frameIndex2 == 1) {
      for (int i = 0; i < 4; i++) {
        shellImages[i] = null;
      }
      frameIndex2 = 0;
    }
  }

  // Written in the merge: drawMenu calls it and no slice defines it. It sets the screen point
  // (attack, defense) that backdrop3 projects to, as slice 7 sets viewport.attack/defense before
  // renderCharacter.
  void setOffset(int x, int y) {
    backdrop3.attack = x;
    backdrop3.defense = y;
  }

    void drawFrame3()
    {
        // bonusTimer is 0 or 5. It selects the gridLayout colour row and the 88 px banner frame:
        // source x 0 or 440.
        if (playerCount == mode)
            bonusTimer = 0;
        else
            bonusTimer = 5;
        int resultOffset = 0;

        setVector(backdrop2, 0, -2000, 4000);
        setVector(cameraB, 0, -700, 500);
        gridIndex = packRgb(gridLayout[bonusTimer][0],
            gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        updateTurrets();
        int yOffset;

        // Slide-in / slide-out transition of the screen.
        if (freeStep == 1)
        {
            // yOffset runs from 5 to 0 while sliding in and from 0 to 5 while sliding out. Each
            // element moves by a multiple of it; for example, the preview starts 150 px left at
            // yOffset 5.
            yOffset = 5 - slideStep;
            if (slideStep == 0)
            {
                loadStep = -1;
                animStep2 = 0;
                cardIndex = -1;
                // One subtraction keeps rotation in 0..5 as long as it was in range and the step
                // is below 6.
                rotation += randomRange(1, 4);
                if (rotation >= 6)
                    rotation -= 6;
            }
            // The slide-in lasts until slideStep reaches 5. Any pending highlight pulse is then
            // cleared.
            if (slideStep < 5)
            {
                slideStep++;
            }
            else
            {
                freeStep = 0;
                pulseState = 0;
                laneCount = 0;
            }
        }
        else if (freeStep == -1)
        {
            yOffset = 5 - slideStep;
            // When the slide-out finishes, the target state in freeTimer becomes current and a
            // slide-in is armed. Nothing more is drawn this frame. Clearing loadStep forces the
            // banner to reload on return.
            if (slideStep <= 0)
            {
                bannerImage2 = null;
                loadStep = -1;
                nextState = freeTimer;
                freeStep = 1;
                return;
            }
            slideStep--;
        }
        else
            yOffset = 0;

        drawCornerButton();

        // Reload the banner image when the selected stage changes.
        if (loadStep != difficulty)
        {
            if (loadStep >= 0)
                bannerImage2 = null;

            imageName = new StringBuffer().append("i_game").append(difficulty)
                              .toString();
            bannerImage2 = loadImage(imageName);
            loadStep = difficulty;
        }
        int imgX = statusTextX - 44;
        int imgY = 10 - ( yOffset * 10 );
        drawRegion(banners[3], imgX, imgY, 88, 32, bonusTimer * 88, 0);
        drawImageAligned(frameImages[7], imgX + 44, imgY + 16, 65552);

        launcher.board.first = -450;
        launcher.board.second = -1200;
        launcher.board.third = 1000 + yOffset * 100;
        // Multiplication binds tighter than >>, so the product is shifted, not the sine alone. The
        // angle steps 0..350 in tens, repeating every 36 frames; for example, frame 40 gives angle
        // 40.
        cloudDrift.first = 400 + ( 500 * sin(frameCounter % 36 * 10) >> 10 );
        cloudDrift.second = 200;
        cloudDrift.third = 1000;
        cloudPos.first = 200;
        cloudPos.second = -800;
        cloudPos.third = 0;
        launcher.map.copyFrom(buildMatrix(150, cloudDrift, cloudPos));
        advanceAnimation(launcher);
        renderCharacter(launcher, coinManager, backdrop3);
        int px = ( statusTextX - 110 ) - yOffset * 30;
        int py = statusTextY - 100;
        // The scene preview is drawn only once the screen is still. Stages outside 0..17 draw no
        // preview.
        if (freeStep == 0)
        {
            switch (difficulty)
            {
                case 0:
                    drawStageOne(px, py, 160, 120);
                    break;
                case 1:
                    drawStageThree(px, py, 160, 120);
                    break;
                case 2:
                    drawStageTwo(px, py, 160, 120);
                    break;
                case 3:
                    drawKeysScene(px, py, 160, 120);
                    break;
                case 4:
                    drawKeysScene(px, py, 160, 120);
                    break;
                case 5:
                    drawKeysScene(px, py, 160, 120);
                    break;
                case 6:
                    drawKeysScene(px, py, 160, 120);
                    break;
                case 7:
                    drawKeysScene(px, py, 160, 120);
                    break;
                case 8:
                    drawKeysScene(px, py, 160, 120);
                    break;
                case 9:
                    drawKeysScene(px, py, 160, 120);
                    break;
                case 10:
                    drawKeysScene(px, py, 160, 120);
                    break;
                case 11:
                    drawKeysScene(px, py, 160, 120);
                    break;
                case 12:
                    drawKeysScene(px, py, 160, 120);
                    break;
                case 13:
                    drawIntro(px, py, 160, 120);
                    break;
                case 14:
                    drawMenu(px, py, 160, 120);
                    break;
                case 15:
                    drawRace(px, py, 160, 120);
                    break;
                case 16:
                    drawBonusRound(px, py, 160, 120);
                    break;
                case 17:
                    drawDuel(px, py, 160, 120);
                    break;
                default:
                    break;
            }
        }
        if (playerCount == 0)
        {
            if (mode == 0)
                setColorRgb(138, 174, 208);
            else
                setColorRgb(208, 174, 138);
        }
        else if (mode == 0)
            setColorRgb(208, 174, 138);
        else
            setColorRgb(138, 174, 208);
        // Three nested outlines make a 3 px border just outside the 160x120 preview.
        drawRect(px - 1, py - 1, 161, 121);
        drawRect(px - 2, py - 2, 163, 123);
        drawRect(px - 3, py - 3, 165, 125);
        if (playerCount == 0)
        {
            // Mode 1 shows one entry fewer. onKey3 wraps at 9 and 8 entries, so boardPositions is
            // expected to hold 9.
            int dataCount;
            if (mode == 1)
                dataCount = boardPositions.length - 1;
            else
                dataCount = boardPositions.length;

            for (int gi = 0; gi < dataCount; gi++)
            {
                int iconx = ( statusTextX - 110 ) + gi * 9 - yOffset * 30;
                int icony = statusTextY - 110;
                if (mode == 0)
                    resultOffset = playerData.doCount
                        & 1 << boardPositions[gi];
                else
                    resultOffset = playerData.jIndex
                        & 1 << boardPositions[gi];
                // The selected slot uses a 12x12 icon moved 2 px up and left, so it stays centred
                // on the 8x8 slot.
                if (resultIndex == gi)
                {
                    if (resultOffset == 0)
                        drawRegion(panelImage, iconx - 2, icony + 133, 12, 12,
                            56, 28);
                    else if (mode == 0)
                        drawRegion(panelImage, iconx - 2, icony + 133, 12, 12,
                            67, 28);
                    else
                        drawRegion(panelImage, iconx - 2, icony + 133, 12, 12,
                            78, 28);
                }
                else
                {
                    if (resultOffset == 0)
                        drawRegion(panelImage, iconx, icony + 135, 8, 8, 66, 72);
                    else if (mode == 0)
                        drawRegion(panelImage, iconx, icony + 135, 8, 8, 74, 64);
                    else
                        drawRegion(panelImage, iconx, icony + 135, 8, 8, 74, 72);
                }
            }
        }
        else
        {
            for (int gi = 0; gi < altSlotIndexes.length; gi++)
            {
                int iconx = ( statusTextX - 110 ) + gi * 9 - yOffset * 30;
                int icony = statusTextY - 110;
                // This list tests iIndex bits, and its colour choice keys on mode 1, the reverse
                // of the other list.
                resultOffset = playerData.iIndex & 1 << altSlotIndexes[gi];
                if (resultIndex == gi)
                {
                    if (resultOffset == 0)
                        drawRegion(panelImage, iconx - 2, icony + 133, 12, 12,
                            56, 28);
                    else if (mode == 1)
                        drawRegion(panelImage, iconx - 2, icony + 133, 12, 12,
                            67, 28);
                    else
                        drawRegion(panelImage, iconx - 2, icony + 133, 12, 12,
                            78, 28);
                }
                else
                {
                    if (resultOffset == 0)
                        drawRegion(panelImage, iconx, icony + 135, 8, 8, 66, 72);
                    else if (mode == 1)
                        drawRegion(panelImage, iconx, icony + 135, 8, 8, 74, 64);
                    else
                        drawRegion(panelImage, iconx, icony + 135, 8, 8, 74, 72);
                }
            }
        }
        if (playerCount == 0)
        {
            int cx = ( statusTextX - 110 ) - yOffset * 30;
            int cy = statusTextY + 40;
            drawRegion(labelImages[0], cx, cy, 46, 13, 0, 0);
            drawNumber(playerData.contextTable[difficulty][0], cx + 130, cy, 8,
                cardImagesA[3]);
        }
        else
        {
            if (mode == 0)
            {
                int cx = ( statusTextX - 110 ) - yOffset * 30;
                int cy = statusTextY + 35;
                drawRewardRow(difficulty, cx, cy);
            }
            else
            {
                // Only stages 0, 5, 12 and 17 map to context rows 18 to 21 here.
                switch (difficulty)
                {
                    case 0:
                        resultOffset = 18;
                        break;
                    case 5:
                        resultOffset = 19;
                        break;
                    case 12:
                        resultOffset = 20;
                        break;
                    case 17:
                        resultOffset = 21;
                        break;
                }
                int cx = ( statusTextX - 110 ) - yOffset * 30;
                int cy = statusTextY + 40;
                drawRegion(labelImages[0], cx, cy, 46, 13, 0, 0);
                drawNumber(playerData.contextTable[resultOffset][0], cx + 130,
                    cy, 8, cardImagesA[3]);
            }
        }

        if (loadStep >= 0)
        {
            int lx = statusTextX - 30;
            int ly = statusTextY + 85;
            drawImageAligned(bannerImage2, lx, ly, 65552);
            drawRegion(background, lx - 72, ly - 9, 18, 18, 54, 0);
            drawRegion(background, lx + 55, ly - 9, 18, 18, 36, 0);
        }

        // Stage 7 has neither the mode button nor the card slot. onKey3 ignores the mode and '#'
        // keys for it too.
        if (difficulty != 7)
        {
            int bx = statusTextX + 60 + yOffset * 15;
            int by = statusTextY - 90;
            if (playerCount == 0)
            {
                if (mode == 0)
                    drawRegion(buttonImage, bx, by, 33, 34, 0, 32);
                else
                    drawRegion(buttonImage, bx, by + 2, 33, 32, 0, 0);
            }
            else
            {
                if (mode == 0)
                    drawRegion(buttonImage, bx - 2, by + 2, 38, 32, 33, 0);
                else
                    drawRegion(buttonImage, bx - 2, by + 1, 38, 33, 33, 33);
            }
            // The two arrows bob apart by 0..4 px on a five-frame cycle.
            int i = frameCounter % 5;
            drawRegion(labelImages[0], bx + 38, by + 5 - i, 9, 6, 47, 1);
            drawRegion(labelImages[0], bx + 38, by + 25 + i, 9, 6, 47, 7);
            // pulseState 1 flashes the mode button and 2 flashes the card slot. laneCount draws at
            // 0..5, growing the outline 2 px per frame, then resets, so a pulse lasts six frames.
            if (pulseState == 1)
            {
                if (mode == playerCount)
                    setColorRgb(0, 0, 255);
                else
                    setColorRgb(255, 0, 0);
                drawRect(bx - laneCount, by - laneCount, 35 + laneCount * 2,
                    35 + laneCount * 2);
                drawRect(bx - laneCount - 2, by - laneCount - 2,
                    39 + laneCount * 2, 39 + laneCount * 2);
                laneCount++;
                if (laneCount > 5)
                {
                    laneCount = 0;
                    pulseState = 0;
                }
            }
        }
        if (difficulty != 7)
        {
            if (playerCount == 0)
            {
                int ibx = statusTextX + 60 + yOffset * 15;
                int iby = statusTextY - 30;
                drawRegion(panelImage, ibx, iby + 31, 12, 12, 42, 68);
                drawRegion(panelImage, ibx + 15, iby + 30, 27, 13, 27, 28);
                if (cardIndex == -1)
                    drawRegion(cannonImage, ibx + 9, iby, 24, 27, 192, 0);
                else
                    drawCard(ibx + 9, iby, difficulty, cardIndex);
                if (pulseState == 2)
                {
                    if (mode == 1)
                        setColorRgb(255, 0, 0);
                    else
                        setColorRgb(0, 0, 255);
                    drawRect(( ibx + 9 ) - laneCount, iby - laneCount,
                        24 + laneCount * 2, 25 + laneCount * 2);
                    drawRect(( ibx + 9 ) - laneCount - 2, iby - laneCount - 2,
                        28 + laneCount * 2, 29 + laneCount * 2);
                    laneCount++;
                    if (laneCount > 5)
                    {
                        laneCount = 0;
                        pulseState = 0;
                    }
                }
            }
        }
        int wx = statusTextX - 24;
        int wy = ( screenHeight - 20 ) + yOffset * 5;
        if (playerCount == 0)
            resultOffset = playerData.doCount & 1 << difficulty;
        else
            resultOffset = playerData.iIndex & 1 << difficulty;
        if (resultOffset > 0)
            drawRegion(panelImage, ( wx + 20 ) - 9, wy, 27, 14, 0, 0);
        else
            drawRegion(panelImage, ( wx + 20 ) - 9, wy, 27, 14, 81, 0);
        int hx = 10;
        int hy = ( screenHeight - 20 ) + yOffset * 5;
        drawRegion(panelImage, hx, hy + 1, 11, 12, 54, 68);
        drawRegion(panelImage, hx + 13, hy + 1, 38, 14, 40, 95);

        drawHeaderBar(8, ( screenHeight - 50 ) + yOffset * 10);
        // The overlay wins over any dialog. With charHeight 18, the confirm panel is 18 * 4 + 27 =
        // 99 px tall.
        if (overlayState == 1)
            drawInsufficientCoins();
        else if (dialogState == 1)
        {
            int dw = 200;
            int dh = ( charHeight * 4 ) + 27;
            int dx = statusTextX - ( dw / 2 );
            int dy = statusTextY - 50;
            drawPanel(dx, dy, dw, dh, 2);
            setColorRgb(0, 0, 0);
            imageName = new StringBuffer().append("'")
                            .append(stageNames[difficulty]).append("'")
                            .toString();
            drawText(imageName, statusTextX, ( statusTextY - 50 ) + 10, 272);
            drawText("要开启游戏吗?", statusTextX, ( statusTextY - 50 ) + 10
                + 5 + charHeight, 272);
            // This price must match the 500 deducted in onKey3.
            imageName = "(消耗 500个金币)";
            drawText(imageName, statusTextX, ( statusTextY - 50 ) + 10
                + 7 + charHeight * 2, 272);
        }
        else if (dialogState == 2)
        {
            int dw = 200;
            int dh = ( charHeight * 2 ) + 24;
            int dx = statusTextX - ( dw / 2 );
            int dy = statusTextY - 50;
            drawPanel(dx, dy, dw, dh, 1);
            setColorRgb(0, 0, 0);
            drawText("请先开启游戏.", statusTextX, ( statusTextY - 50 ) + 10, 272);
        }
        else if (dialogState == 3)
        {
            int dw = 200;
            int dh = ( charHeight * 3 ) + 24;
            int dx = statusTextX - ( dw / 2 );
            int dy = statusTextY - 50;
            drawPanel(dx, dy, dw, dh, 1);
            setColorRgb(0, 0, 0);
            imageName = "完成3个以上任务才能继续.";
            drawWrappedText(imageName, statusTextX - 80, ( statusTextY - 50 )
                + 10, 160, charHeight + 2);
        }
        else if (dialogState == 4)
            drawTaskPanel();
        else if (dialogState == 5)
        {
            int dw = 200;
            int dh = ( charHeight * 3 ) + 24;
            int dx = statusTextX - ( dw / 2 );
            int dy = statusTextY - 50;
            drawPanel(dx, dy, dw, dh, 1);
            setColorRgb(0, 0, 0);
            imageName = new StringBuffer().append("'")
                            .append(stageNames[difficulty]).append("'已开启.")
                            .toString();
            drawText(imageName, statusTextX, ( statusTextY - 50 ) + 13, 272);
            imageName = new StringBuffer()
                            .append("(声望值+1/ 声望值:")
                            .append(playerData.gotoCount).append(")")
                            .toString();
            drawText(imageName, statusTextX, ( ( statusTextY - 50 ) + 13 ) + 3
                + charHeight, 272);
        }
    }

    void onKey3(int key)
    {
        // The order of these checks sets input priority: overlay, then task panel, then notices,
        // then the confirm dialog, then navigation. State 4 must be tested before the >= 2 test,
        // or the task panel would close on fire.
        if (overlayState == 1)
        {
            handleConfirmKey(key);
            return;
        }
        if (dialogState == 4)
        {
            handleKey2(key);
            return;
        }
        if (dialogState >= 2)
        {
            switch (key)
            {
                case -5:
                case 53:
                    dialogState = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        if (dialogState == 1)
        {
            switch (key)
            {
                case -7:
                case 50:
                    dialogState = 0;
                    break;
                // Key '1' forces "yes" and falls into the confirm case, so it buys even when "no"
                // is highlighted.
                case 49:
                    confirmStep = 0;
                    // falls through to confirm
                case -5:
                case 53:
                    // confirmStep 0 means "yes" and 1 means "no". The left and right keys below
                    // toggle it.
                    if (confirmStep == 0)
                    {
                        // The 500 here must stay in step with the cost shown in the dialogState 1
                        // text. Without enough coins the overlay opens and the dialog closes.
                        if (playerData.tryCount >= 500)
                        {
                            playerData.tryCount -= 500;
                            playerData.gotoCount++;
                            if (playerCount == 0)
                            {
                                // Each entry packs card * 100 + piece. For example, 305 opens
                                // piece 5 of card 3. A negative entry means no card, though that
                                // is checked only when playerCount is 0.
                                if (frameDelays[difficulty] >= 0)
                                    collectPiece(frameDelays[difficulty]
                                        / 100, frameDelays[difficulty] % 100,
                                        false);
                            }
                            else
                                collectPiece(frameDelays[resultIndex + 18] / 100,
                                    frameDelays[resultIndex + 18] % 100,
                                    false);
                            // Adding the bit works only because it is still clear here: the
                            // confirm dialog opens only after the same bit tested zero. If the bit
                            // were already set, += would carry into the next stage's bit.
                            if (playerCount == 0)
                                playerData.doCount += 1 << difficulty;
                            else
                                playerData.iIndex += 1 << difficulty;
                            playerData.newCount++;
                            if (!saveGame())
                            {
                            }
                            dialogState = 5;
                        }
                        else
                        {
                            overlayState = 1;
                            dialogState = 0;
                        }
                    }
                    else
                        dialogState = 0;
                    break;
                case -4:
                case -3:
                case 52:
                case 54:
                    if (confirmStep == 0)
                        confirmStep = 1;
                    else
                        confirmStep = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (key)
        {
            case -7:
                // freeTimer carries the state to enter once the slide-out ends.
                freeTimer = 10;
                freeStep = -1;
                break;
            case -5:
            case 53:
                int unlockBits = 0;
                if (playerCount == 0)
                {
                    if (mode == 0)
                        unlockBits = playerData.doCount & 1 << difficulty;
                    else
                        unlockBits = playerData.jIndex & 1 << difficulty;
                }
                else
                    unlockBits = playerData.iIndex & 1 << difficulty;
                // An unlocked stage slides out toward state 12.
                if (unlockBits > 0)
                {
                    cursorRow = 0;
                    freeTimer = 12;
                    freeStep = -1;
                }
                else
                {
                    // In this list locked stages cannot be bought, so only the requirement notice
                    // is shown.
                    if (playerCount == 0 && mode == 1)
                    {
                        dialogState = 3;
                        break;
                    }
                    dialogState = 1;
                    confirmStep = 0;
                }
                break;
            case -4:
            case 54:
                // Mode 0 cycles 9 entries and mode 1 cycles 8, matching the icon counts drawn in
                // drawFrame3. A single subtraction wraps only an overshoot of one; for example, 8
                // becomes 9, then 0 in mode 0.
                resultIndex++;
                if (playerCount == 0)
                {
                    if (mode == 0 && resultIndex > 8)
                        resultIndex -= 9;
                    else if (mode == 1 && resultIndex > 7)
                        resultIndex -= 8;
                    difficulty = boardPositions[resultIndex];
                }
                else
                {
                    if (resultIndex >= altSlotIndexes.length)
                        resultIndex -= altSlotIndexes.length;
                    difficulty = altSlotIndexes[resultIndex];
                }
                animStep2 = 0;
                cardIndex = -1;
                changed = 3;
                moveStep = 0;
                freeCount = -1;
                break;
            case -3:
            case 52:
                // Stepping left from 0 wraps to the last entry, which is 8 in mode 0 and 7 in mode
                // 1.
                resultIndex--;
                if (playerCount == 0)
                {
                    if (resultIndex < 0)
                    {
                        if (mode == 0)
                            resultIndex += 9;
                        else
                            resultIndex += 8;
                    }
                    difficulty = boardPositions[resultIndex];
                }
                else
                {
                    if (resultIndex < 0)
                        resultIndex += altSlotIndexes.length;
                    difficulty = altSlotIndexes[resultIndex];
                }
                animStep2 = 0;
                cardIndex = -1;
                changed = 3;
                moveStep = 0;
                freeCount = 1;
                break;
            case -2:
            case -1:
            case 50:
            case 56:
                // Stage 7 keeps its mode. Toggling also starts the mode button pulse.
                if (difficulty == 7)
                    return;
                animStep2 = 0;
                if (mode == 0)
                    mode = 1;
                else
                    mode = 0;
                pulseState = 1;
                laneCount = 0;
                break;
            case 35: // #
                if (difficulty == 7)
                    return;
                if (playerCount == 0)
                {
                    cursorIndex2 = 0;
                    dialogState = 4;
                    pageIndex = 0;
                }
                break;
            case 42: // *
                // The current state is saved in resumeScreen before sliding out to state 7.
                resumeScreen = nextState;
                idleTimer = 0;
                blinkCounter = 0;
                freeStep = -1;
                freeTimer = 7;
                break;
            default:
                break;
        }
    }

    boolean checkCondition()
    {
        // There are 10 tasks per stage. For example, difficulty 2 with cardIndex 4 reads row 24.
        // cardIndex must be 0..9, since -1 would read the last row of the previous stage.
        int gi = difficulty * 10 + cardIndex;

        // Column 0 selects the counter: 0 is score2, 1 is bestStreak, 2 is hitCount, and 3 or more
        // is hitCounts[kind - 3]. Column 1 is the threshold, and the task is met when the counter
        // reaches it. cardCount keeps the value read.
        switch (conditionTable[gi][0])
        {
            case 0:
                cardCount = score2;
                break;
            case 1:
                cardCount = bestStreak;
                break;
            case 2:
                cardCount = hitCount;
                break;
            default:
                cardCount = hitCounts[conditionTable[gi][0]
                    - 3];
                break;
        }
        if (cardCount >= conditionTable[gi][1])
            return true;
        else
            return false;
    }

    // Task panel: page 0 lists the tasks, the other page lists the cards.
    void drawTaskPanel()
    {
        int x = statusTextX - 100;
        int y = statusTextY - 100;
        int w = 200;
        int h = 200;
        drawPanel(x, y, w, h, 1);
        if (pageIndex == 0)
        {
            drawRegion(panelImage, ( statusTextX - 26 ) - 1, statusTextY
                - 90, 27, 14, 27, 0);
            drawRegion(panelImage, statusTextX + 1, statusTextY
                - 90, 27, 13, 27, 28);
            for (int i = 0; i < 10; i++)
            {
                // Ten cards sit in two rows of five, spaced 25 px by 28 px. For example, i = 7 is
                // column 2, row 1.
                int cx = ( statusTextX - 62 ) + i % 5 * 25;
                int cy = ( statusTextY - 70 ) + i / 5 * 28;
                drawCard(cx, cy, difficulty, i);
                if (cursorIndex2 == i)
                {
                    setColorRgb(255, 0, 0);
                    drawRect(cx, cy, 23, 26);
                    // The outer cursor outline shows on 4 of every 5 frames, giving a blink.
                    if (frameCounter % 5 < 4)
                        drawRect(cx - 1, cy - 1, 25, 28);
                }
                if ((playerData.bValues[difficulty] & ( 1 << i )) > 0)
                    drawRegion(labelImages[1], cx, cy - 10, 22, 22, 32, 0);
            }
            drawGoalText(statusTextX, statusTextY, difficulty, cursorIndex2);
            int ba = playerData.bValues[difficulty]
                & ( 1 << cursorIndex2 );
            if (ba == 0)
                drawRewardSlot(statusTextX, statusTextY + 30, difficulty,
                    cursorIndex2);
            else
            {
                drawText("已经完成的任务", statusTextX - 76 + 32, statusTextY
                    + 40 + 2, 256);
                drawRegion(labelImages[1], statusTextX - 76, statusTextY + 40
                    - ( 35 - charHeight ) / 2, 32, 35, 0, 0);
            }
            drawRegion(panelImage, statusTextX + 50, statusTextY + 82, 12, 12,
                42, 68);
            drawRegion(panelImage, statusTextX + 65, statusTextY
                + 81, 27, 14, 54, 0);
        }
        else
        {
            drawRegion(panelImage, statusTextX - 26, statusTextY
                - 90, 27, 14, 54, 0);
            drawRegion(panelImage, statusTextX + 1, statusTextY
                - 90, 27, 13, 27, 28);
            for (int i = 0; i < 3; i++)
            {
                int cy = statusTextY - 70 + i * 49;
                setColorRgb(128, 128, 192);
                drawRect(x + 10, cy, 180, 20);
                // Each stage has 3 cards, indexed difficulty * 3 + i across cardNames, cardDescs
                // and rewardIds. For example, stage 4, card 2 uses index 14. Bit i of byteValues
                // marks the card as obtained.
                int unlocked = playerData.byteValues[difficulty] & ( 1 << i );
                if (unlocked > 0)
                    setColorRgb(255, 0, 0);
                else
                    setColorRgb(0, 0, 0);
                imageName = new StringBuffer().append("'")
                                .append(cardNames[difficulty * 3 + i])
                                .append("'").toString();
                int nw = font.stringWidth(imageName);
                drawText(imageName, statusTextX, cy + 10 + 1 + 1, 65552);
                if (unlocked > 0)
                {
                    setColorRgb(0, 0, 0);
                    imageName = new StringBuffer().append("(")
                                    .append(cardDescs[difficulty * 3
                                        + i]).append(")").toString();
                    // The clip limits scrolling text to a 180 px band. It must be reset to the
                    // full screen afterwards, or later drawing is cut.
                    setClipRect(statusTextX - 90,
                        cy + 30 + 6 - charHeight / 2 - 3,
                        180, charHeight + 6);
                    drawTextRight(imageName, statusTextX - 90, cy + 30 + 6
                        - ( charHeight / 2 ), 180, blinkTimer);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    // nw places the obtained icon to the left of the centred name.
                    drawRegion(labelImages[1], statusTextX - ( nw / 2 ) - 20,
                        cy - 10, 32, 35, 0, 0);
                }
                else
                {
                    // Values of 100 or more name a card 1-based in the hundreds and a piece
                    // 0-based in the rest. For example, 203 reads cardNames2[1], piece 4. Smaller
                    // values keep the reward hidden.
                    int it = rewardIds[difficulty * 3 + i];
                    if (it >= 100)
                    {
                        setColorRgb(0, 0, 0);
                        imageName = new StringBuffer().append("奖励:'")
                                        .append(cardNames2[it / 100 - 1])
                                        .append("'卡片的第")
                                        .append(it % 100 + 1)
                                        .append("片.").toString();
                        setClipRect(statusTextX - 90, cy + 30 + 6
                            - charHeight / 2 - 3, 180,
                            charHeight + 6);
                        drawTextRight(imageName, statusTextX - 90, cy + 30 + 6
                            - ( charHeight / 2 ), 180, blinkTimer);
                        setClipRect(0, 0, screenWidth, screenHeight);
                    }
                    else
                    {
                        setColorRgb(0, 0, 0);
                        imageName = "(内容隐藏)";
                        drawText(imageName, statusTextX, cy + 30 + 4, 65552);
                    }
                }
            }
            // One scroll offset is shared by every row and wraps at 13 * charWidth, which is 247
            // px with charWidth 19.
            blinkTimer = ( blinkTimer + 1 )
                % ( 13 * charWidth );
            drawRegion(panelImage, statusTextX + 50, statusTextY + 82, 12, 12,
                42, 68);
            drawRegion(panelImage, statusTextX + 65, statusTextY
                + 81, 27, 13, 0, 28);
        }
    }

    void drawCard(int x, int y, int diff, int index)
    {
        int i = diff * 10 + index;

        // The task's counter kind picks a 24 px wide cell of cannonImage.
        drawRegion(cannonImage, x, y, 24, 27, conditionTable[i][0]
            * 24, 0);
        drawNumber(conditionTable[i][1], x + 22, y + ( 6 - 2 ),
            0, cardImagesB[0]);
        // This pass, one pixel higher, is drawn over the first, so the order of the two calls
        // matters.
        drawNumber(conditionTable[i][1], x + 22, y + ( 5 - 2 ),
            0, cardImagesB[1]);
    }

    // Written in the merge: drawFrame3 shows a preview of the selected game in the 160x120 box,
    // and no slice holds one for games 3 to 12 (37 and 38 hold those of games 0, 1, 2 and 13 to
    // 17). This one fills the box and names the keys the game uses, which is what those previews
    // show with their key icons.
    void drawKeysScene(int x, int y, int width, int height)
    {
        setColorRgb(255, 255, 255);
        fillTargetRect(x, y, width, height);
        setColorRgb(0, 0, 0);
        drawText(controlKeys[difficulty], x + width / 2, y + height / 2, 65552);
    }

  /**
   * The menu scenes (options, card collection, about, easy/normal select). Each draw method runs
   * once per frame: it sets the backdrop vectors and colour, advances its slide transition, then
   * draws. The matching handle method only sets state that later frames act on.
   */
  void drawOptionsScene() {
        int shiftB;

        setVector(backdrop2, 2500, -2800, 4000);
        setVector(cameraB, 800, -1000, 500);
        bonusTimer = 4;
        gridIndex=packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        updateTurrets();

        // slide the screen in (1) or out (-1) before switching to freeTimer
        if(freeStep==1)
        {
            // shiftB is how far the scene is still displaced, read before slideStep changes.
            // Sliding in gives 5, 4, ... 0, so titleY runs from -40 to 10. Sliding out counts
            // slideStep down to 0, then switches nextState and arms a slide-in. slideStep stays at
            // 0, so the next scene starts fully displaced.
            shiftB = 5 - slideStep;
            if(slideStep<5)
                slideStep++;
            else
            {
                // Finishing the slide-in puts the selection back on the first option.
                idleTimer = 0;
                freeStep = 0;
            }
        }
        else if(freeStep==-1)
        {
            shiftB = 5 - slideStep;
            if(slideStep<=0)
            {
                nextState = freeTimer;
                freeStep = 1;
                return;
            }
            slideStep--;
        }
        else
            shiftB = 0;

        int titleX = statusTextX - 44;
        int titleY = 10 - shiftB * 10;

        drawRegion(banners[3], titleX, titleY, 88, 32, 264, 0);
        drawImageAligned(frameImages[3], titleX + 44, titleY + 16, 65552);

        drawCornerButton();

        int x = statusTextX;
        int y = statusTextY - 70 - shiftB * 20;
        drawPanel(x - 25, y - 25, 50, 50, 0);

        int nudge;
        if(freeCount>=1 && freeCount<10)
            nudge = freeCount;
        else
            nudge = 0;

        drawRegion(background, x - 48 - nudge * 2, y - 9, 18, 18, 54, 0);

        if(freeCount<=-1 && freeCount>-10)
            nudge = freeCount;
        else
            nudge = 0;

        drawRegion(background, x + 30 + nudge * 2, y - 9, 18, 18, 36, 0);

        for(int i = 0; i<2; i++)
        {
            int angle;
            // The two items sit at 180 and 360 degrees and turn 20 degrees per freeCount step.
            // The >>10 treats sin and cos as scaled by 1024, so the radius is 80 pixels, widened
            // by 20 per shiftB step while sliding.
            if(abs(freeCount)<10)
                angle = 180 + i * 180 + freeCount * 20;
            else
                angle = 180 + i * 180;

            int itemX;
            int itemY;
            if(freeStep==0)
            {
                itemX = x + (80 * sin(angle) >> 10);
                itemY = statusTextY + 10 + (80 * cos(angle) >> 10);
            }
            else
            {
                itemX = x + ((80 + shiftB * 20) * sin(angle) >> 10);
                itemY = statusTextY + 10 + ((80 + shiftB * 20) * cos(angle) >> 10);
            }

            // Item i shows option (idleTimer + i) mod 2, so the selected option is always the one
            // at 180 degrees.
            int item = idleTimer + i;
            if(item>1)
                item -= 2;

            drawImageAligned(shellImages[item], itemX, itemY + 3, 65552);
        }

        // A horizontal move finishes in one frame. The counter is bumped, the selection steps with
        // wrap between 0 and 1, and freeCount returns to 0, which lets handleOptionKey accept
        // keys again.
        if(freeCount!=0 && abs(freeCount)<10)
        {
            if(freeCount>0)
                freeCount++;
            else if(freeCount<0)
                freeCount--;
            if(abs(freeCount)>=1)
            {
                if(freeCount>0)
                    idleTimer--;
                else
                    idleTimer++;
                if(idleTimer<0)
                    idleTimer = 1;
                else if(idleTimer>1)
                    idleTimer = 0;
                freeCount = 0;
            }
        }

        // Arrows and option text are drawn only once the slide has stopped.
        if(freeStep!=0)
            return;

        if(idleTimer<5)
        {
            x = statusTextX;
            y = statusTextY - 20 - shiftB * 20;

            if(freeCount!=0 && freeCount>=10)
                drawRegion(background, x - 9, y - 9 + (freeCount - 10) * 2, 18, 18, 0, 0);
            else
                drawRegion(background, x - 9, y - 9, 18, 18, 0, 0);

            x = statusTextX;
            y = statusTextY + 40 + shiftB * 20 + 5;

            if(freeCount!=0 && freeCount<=-10)
                drawRegion(background, x - 9, y - 9 - (freeCount + 10) * 2, 18, 18, 18, 0);
            else
                drawRegion(background, x - 9, y - 9, 18, 18, 18, 0);
        }
        // Vertical presses start at ±10 and count to ±13. The pressed arrow is drawn shifted by 0,
        // 2 and 4 pixels over three frames, then freeCount returns to 0.
        if(abs(freeCount)>=10)
        {
            if(freeCount>0)
                freeCount++;
            else if(freeCount<0)
                freeCount--;
            if(abs(freeCount)>=13)
                freeCount = 0;
        }

        x = statusTextX;
        y = statusTextY + 10+6;

        setColorRgb(0, 0, 0);
        switch(idleTimer)
        {
        	case 0:
            drawText("[\u58F0\u97F3]", x, y - 10, 16|0x10000);
        		if(animPhase==0)
              imageName = "\u5173";
            else
              imageName = "\u5F00";
            drawText(imageName, x, y + 10, 16|0x10000);
        		break;
        	case 1:
            drawText("[\u901F\u5EA6]", x, y - 10, 16|0x10000);
        		if(speedLevel==5)
              imageName = "\u5FEB";
            else
              imageName = "\u6162";
            drawText(imageName, x, y + 10, 16|0x10000);
        }
        return;
  }

  void handleOptionKey(int key)
  {
        // Keys are dropped while an arrow or carousel animation is still running.
        if(freeCount!=0)
          return;

        switch(key)
        {
        case 56: // '8'
        case -2: 
        	// Up and down both flip the current two-valued option. They differ only in which arrow
        	// animates, -10 or 10.
        	freeCount = -10;

        	switch(idleTimer)
        	{
        	case 0: 
        		if(animPhase!=0)
        			animPhase = 0;        		
              else
        			animPhase = 5;
        		// animPhase is kept at 0 or 5, giving volume 0 or 100. The same value goes to
        		// playerData.modeA: 0 stops the sound, anything else calls playSound with
        		// soundNum.
        		menu.setVolume(animPhase * 20);
            
            this.playerData.modeA=animPhase;
            System.out.println("sgData.OP_SND=="+this.playerData.modeA);
            if(this.playerData.modeA==0)
            {
              this.menu.stopSound();
            }
            else
            {
              this.menu.playSound(soundNum, 0, true);
            }

        		break;
        	case 1: 
        		if(speedLevel!=4)
        			speedLevel = 4;
        		else
        			speedLevel = 5;
        		// speedLevel is kept at 4 or 5. Level 5 gives a frameDelay of 50; level 4 adds one
        		// speedStep, e.g. 60 when speedStep is 10.
        		frameDelay = speedStep * (5 - speedLevel) + 50;

            this.playerData.modeB=speedLevel;
        		break;
            default: 
        	}

        	if(idleTimer<5 && !isTouchEnabled()) ;
          break;
        case 54: // '6'
        case -4: 
        	freeCount = -1;
          break;
        case 52: // '4'
        case -3: 
        	freeCount = 1;
          break;
        case 50: // '2'
        case -1: 
          freeCount = 10;
        	switch(idleTimer)
        	{
            case 0: 
        		if(animPhase!=5)
        			animPhase = 5;
              else
        			animPhase = 0;
        		menu.setVolume(animPhase * 20);
            
            this.playerData.modeA=animPhase;
            System.out.println("sgData.OP_SND=="+this.playerData.modeA);
            if(this.playerData.modeA==0)
            {
              this.menu.stopSound();
            }
            else
            {
              System.out.println("soundNum_cyl=="+soundNum);
              this.menu.playSound(soundNum, 0, true);
            }

        		break;
        	case 1:
        		if(speedLevel!=5)
        			speedLevel = 5;
        		else
        			speedLevel = 4;
        		frameDelay = speedStep * (5 - speedLevel) + 50;
        		
            this.playerData.modeB=speedLevel;
        		break;
            default: 
        	}

        	if(idleTimer<5 && !isTouchEnabled()) ;
          break;
        case -7: 
          freeStep = -1;
        	// Back goes to state 4, or to state 13 when fromMenu is non-zero.
        	if(fromMenu==0)
        	    freeTimer = 4;
            else
        	    freeTimer = 13;
          menu.playSound(soundNum, 0, true);
          break;
        }
        return;
  }

  void drawCardCollection()
  {
        int shiftB;
        setVector(backdrop2, 2500, 2800, 4000);
        setVector(cameraB, 800, 1000, 500);

        bonusTimer = 5;
        gridIndex=packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        updateTurrets();

        if(freeStep==1)
        {
            shiftB = 5 - slideStep;
            if(slideStep<5)
                slideStep++;
            else
                freeStep = 0;
        }
        else if(freeStep==-1)
        {
            shiftB = 5 - slideStep;
            if(slideStep<=0)
            {
                nextState = freeTimer;
                freeStep = 1;
                return;
            }
            slideStep--;
        }
        else
            shiftB = 0;

        int titleX = statusTextX - 44;
        int titleY = 10 - shiftB * 10;

        drawRegion(banners[3], titleX, titleY, 88, 32, 352, 0);
        drawImageAligned(frameImages[4], titleX + 44, titleY + 16, 65552);

        drawCornerButton();

        int posA = statusTextX;
        int posB = 30 - shiftB * 10;

        // idleTimer picks card set 0 to 2. Sets 0 and 1 show the card grid; set 2 shows a text
        // panel instead.
        if(idleTimer<2)
        {
            drawRegion(cardImages[idleTimer], posA - 80, posB + 50, 61, 81, 0, 0);

            // grey out the cards not yet collected and mark the selected one
            int n;
            for(n = 0; n<15; n++)
            {
                // Bit n of playerData.pairValues[idleTimer] marks card n of the set as collected.
                // Clear bits are drawn greyed out.
                if((playerData.pairValues[idleTimer] & 1 << n)==0)
                {
                    setColorRgb(128, 128, 128);
                    // Cards form 3 columns by 5 rows of 20 by 15 pixel cells. Card 7 sits in
                    // column 1, row 2, at offset (20, 52 + 30).
                    fillTargetRect(posA - 80+n%3*20, posB + 52+n/3*15, 20, 15);
                    setColorRgb(32, 32, 32);
                    drawRect(posA - 80+n%3*20, posB + 52+n/3*15, 20, 15);
                }
                if(blinkCounter==n)
                {
                    setColorRgb(255, 0, 0);
                    drawRect(posA - 80+n%3*20, posB + 52+n/3*15, 19, 14);
                }
            }

            imageName = cardNames2[idleTimer] + "\u5361\u7247";
            // The panel width is rounded up to a multiple of 10. For example, 4 characters give
            // 4*19+16 = 92, widened to 100.
            n = imageName.length() * charWidth + 16;
            if(n % 10!=0)
                n = n / 10 * 10 + 10;

            drawPanel(posA, posB + 50, n, charHeight + 14, 0);
            setColorRgb(0, 0, 0);
            drawText(imageName, posA + n / 2, posB + 50 + charHeight / 2 + 7, 16|0x10000);

            drawText("\u5B8C\u6210\u65F6\u83B7\u5F97", posA, posB + 90, 256);
            // The reward for completing set n is read from frames[n + 3].
            drawText("'" + frames[idleTimer + 3].nameA + "'", posA, posB + 90 + charHeight + 3, 256);

            String condition = "[\u6536\u96C6\u5361\u7247\u6761\u4EF6(" + (blinkCounter + 1) + "/" + 15 + ")]";
 
            // 200+ refers to a card, 100+ to a label, below that to a stage (20+ for two-player mode)
            int rewardIndex;
            if(rewardTable[idleTimer][blinkCounter]>=200)
            {
                rewardIndex = rewardTable[idleTimer][blinkCounter] - 200;
                imageName = "'" + cardNames[rewardIndex] + "'";
            }
            else if(rewardTable[idleTimer][blinkCounter]>=100)
            {
                rewardIndex = rewardTable[idleTimer][blinkCounter] - 100;
                imageName = "'" + labels[rewardIndex] + "'";
            }
            else
            {
                rewardIndex = rewardTable[idleTimer][blinkCounter];
                if (rewardIndex < 20) 
                    imageName = "'" + stageNames[rewardIndex] + "'\u5F00\u542F"; 
                else
                    imageName = "'" + stageNames[rewardIndex - 20] + "(\u53CC\u4EBA\u6A21\u5F0F)'\u5F00\u542F"; 
            }

            int boxWidth = imageName.length() * charWidth + 16;
            if(boxWidth % 10!=0)
                boxWidth = boxWidth / 10 * 10 + 10;
            // The reward box stays between 182 and 240 pixels wide, whatever the text length.
            if(boxWidth<182)
                boxWidth = 182;
            if(boxWidth>240)
                boxWidth = 240;

            drawPanel(posA - boxWidth / 2, posB + 140, boxWidth, charHeight * 2 + 16, 0);

            setColorRgb(0, 0, 0);
            drawText(condition, posA, posB + 140 + 8 + charHeight / 2, 16|0x10000);
            drawText(imageName, posA, posB + 140 + 9 + charHeight * 3 / 2, 16|0x10000);
        }
        else
        {
            drawPanel(statusTextX - 100, statusTextY - 100, 200, charHeight * 2 + 20, 0);
            setColorRgb(0, 0, 0);
            imageName = "\u63D0\u9AD8\u58F0\u671B\u503C\u57F9\u80B2\u5E78\u798F\u4E4B\u6811" 
              + ".[\u58F0\u671B\u503C:" 
               + this.playerData.gotoCount + "]";
            drawWrappedText(imageName, statusTextX - 80, statusTextY - 90, 160, charHeight + 2);
            changed = 0;
            drawAnimatedSprites(statusTextX + 60, statusTextY + 60 + 15);
            drawPlantGrowth(statusTextX - 27, statusTextY + 90);
        }

        posA = screenHeight - 40 + shiftB * 10;
        posB = statusTextX - 103;
    		drawRegion(background, posB + 145 - 118, posA - 2, 18, 18, 54, 0);

        posB = statusTextX + 85;
    		drawRegion(background, posB - 27, posA - 2, 18, 18, 36, 0);

        posB = statusTextX - 81;
    		drawRegion(panelImage, posB + 108 - 81, posA, 11, 12, 54, 68);

        posB = statusTextX + 70;
    		drawRegion(panelImage, posB - 27, posA, 12, 12, 42, 68);

        posA = statusTextX - 5;
        posB = screenHeight - 40 + shiftB * 10;
        posB += 2;
        // The footer reads the set number out of 3.
        drawNumber(idleTimer + 1, posA, posB, 0, cardImagesA[4]);
        drawNumber(3, posA + 20, posB, 0, cardImagesA[4]);
        drawRegion(panelImage, posA + 3, posB - 1, 5, 11, 103, 28);
        return;
  }

  /**
   * blinkCounter is a cursor over 15 cards, 3 per row. Left and right step through 0..14 with
   * wrap. Up and down move a whole row and wrap, so card 1 moved up becomes 13 in the same column.
   * '*' and '#' cycle the set through 0..2 and put the cursor back on the first card.
   */
  void handleCardKey(int key)
  {
    if(key==-7)
    {
        blinkCounter = 0;
        freeTimer = resumeScreen;
        freeStep = -1;
    }
    else if(key==54 || key==-4)
    {
        blinkCounter++;
        if(blinkCounter>14)
            blinkCounter = 0;
    }
    else if(key==52 || key==-3)
    {
        blinkCounter--;
        if(blinkCounter<0)
            blinkCounter = 14;
    }
    else if(key==50 || key==-1)
    {
        blinkCounter -= 3;
        if(blinkCounter<0)
            blinkCounter += 15;
    }
    else if(key==56 || key==-2)
    {
        blinkCounter += 3;
        if(blinkCounter>14)
            blinkCounter -= 15;
    }
    else if(key==42)
    {
        idleTimer--;
        if(idleTimer<0)
            idleTimer = 2;
        blinkCounter = 0;
    }
    else if(key==35)
    {
        idleTimer++;
        if(idleTimer>2)
            idleTimer = 0;
        blinkCounter = 0;
    }
    return;
  }

  /**
   * Shows one of three pages, chosen by confirmChoice 0..2, with the same slide handling as the other
   * scenes.
   */
  void drawAboutPage()
  {
        int shiftB=0;
        int spare=0;
        setVector(backdrop2, 0, 2000, 4000);
        setVector(cameraB, 0, 700, 500);

        bonusTimer = 6;
        gridIndex=packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        updateTurrets();

        if(freeStep==1)
        {
            shiftB = 5 - slideStep;
            if(slideStep<5)
                slideStep++;
            else
                freeStep = 0;
        }
        else if(freeStep==-1)
        {
            shiftB = 5 - slideStep;
            if(slideStep<=0)
            {
                nextState = freeTimer;
                freeStep = 1;
                return;
            }
            slideStep--;
        }
        else
            shiftB = 0;

        int titleX = statusTextX - 44;
        int titleY = 10 - shiftB * 10;
        int headerY = 10 - shiftB * 10;

        drawRegion(banners[3], titleX, titleY, 88, 32, 440, 0);
        drawImageAligned(frameImages[5], titleX + 44, titleY + 16, 65552);

        drawCornerButton();

        drawPanel(statusTextX - 80 - 20, statusTextY - 65 - 20, 200, 170, 0);

        int textY = statusTextY - 55 + 14;
        setColorRgb(0, 0, 0);
        if(confirmChoice==0)
        {
            drawText("\u6E38\u620F\u5173\u4E8E", statusTextX, textY - 20, 16|0x100);
            drawText("\u53D1\u884C\u5546\uFF1A", statusTextX, textY, 16|0x100);
            drawText("\u793A\u4F8B\u6E38\u620F", statusTextX, textY + 20, 16|0x100);
            drawText("\u5DE5\u4F5C\u5BA4", statusTextX, textY + 40, 16|0x100);
            drawText("   \u7B80\u79F0\uFF1A ", statusTextX, textY + 60, 16|0x100);
            drawText("\u793A\u4F8B\u6E38\u620F ", statusTextX, textY + 85, 16|0x100);
        }
        else if(confirmChoice==1)
        {
            drawText("\u6E38\u620F\u5173\u4E8E", statusTextX, textY - 20, 16|0x100);
            drawText("\u5BA2\u670D\u7535\u8BDD\uFF1A", statusTextX, textY, 16|0x100);
            drawText("010-12345678", statusTextX, textY + 20, 16|0x100);
            drawText("\u79FB\u52A8\u624B\u673A\uFF1A", statusTextX, textY + 40, 16|0x100);
            drawText("13800000000", statusTextX, textY + 60, 16|0x100);
        }
        else if(confirmChoice==2)
        {
            drawText("\u6E38\u620F\u5173\u4E8E", statusTextX, textY - 20, 16|0x100);
            drawText("\u5BA2\u670D\u90AE\u7BB1\uFF1A", statusTextX, textY, 16|0x100);
            drawText("cs@studio.example", statusTextX, textY + 20, 16|0x100);
            drawText("\u516C\u53F8\u7F51\u5740\uFF1A", statusTextX, textY + 40, 16|0x100);
            drawText("www.studio.example", statusTextX, textY + 60, 16|0x100);
        }

        drawText(confirmChoice + 1 + "/" + "3", statusTextX, statusTextY - 85+170 - 3, 16|0x1000);
        return;
  }

  /**
   * Left and right cycle confirmChoice through 0..2 with wrap. Back slides out to state 4.
   */
  void handleAboutKey(int key)
  {
        if(key==-7)
        {
            freeTimer = 4;
            freeStep = -1;
        }
        else if(key==54 || key==-4)
        {
            if(confirmChoice<2)
                confirmChoice++;
            else
                confirmChoice = 0;
        }
        else if(key==52 || key==-3)
        {
            if(confirmChoice>0)
                confirmChoice--;
            else
                confirmChoice = 2;
        }
        return;
  }

  /**
   * Loads the two mode images only once; modeLoaded keeps repeat calls from loading again. Always
   * returns true.
   */
  boolean loadModeImages() {
        int index;

        if (modeLoaded == 0) 
        {
            for (index = 0; index < 2; ++index) 
            {
                imageName = "i_ModeSel" + index;
                iconImages4[index] = loadImage(imageName);
            }
          
            modeLoaded = 1;
        }

        return true;
  }

  /**
   * Drops the references only if they were loaded, then clears modeLoaded so the next
   * loadModeImages loads them again.
   */
  void unloadModeImages() 
  {
        if (modeLoaded == 1) 
        {
            for (int i = 0; i < 2; i++)
              iconImages4[i] = null;
            modeLoaded = 0;
        }
        return;
  }


  void drawModeSelectScene()
  {
        Vector3 tmpVec = new Vector3();
        int shiftB;
        Transform tmpTra = new Transform();
        setVector(backdrop2, 0, -2000, 4000);
        setVector(cameraB, 0, -700, 500);

        // menuSel % 2 picks row 0 or 1 of gridLayout for the packed colour. The options, card and
        // about scenes use rows 4, 5 and 6.
        bonusTimer = menuSel % 2;
        gridIndex=packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        updateTurrets();

        if(freeStep==1)
        {
            // moveStep is 2 while sliding in and 3 once settled. Sliding out raises it to at most
            // 2 and sets 0 on the last step; changed is then cleared once moveStep is 0.
            shiftB = 5 - slideStep;
            changed = 1;
            moveStep = 2;
            if(slideStep<5)
                slideStep++;
            else
            {
                moveStep = 3;
                freeStep = 0;
            }
        }
        else if(freeStep==-1)
        {
            shiftB = 5 - slideStep;
            changed = 1;
            if(slideStep==0)
                moveStep = 0;
            else
            {
                if(moveStep<2)
                    moveStep++;
                else
                    moveStep = 2;
            }
            if(slideStep<=0)
            {
                nextState = freeTimer;
                freeStep = 1;
                return;
            }
            slideStep--;
        }
        else
            shiftB = 0;

        drawCornerButton();
        drawAnimatedSprites(statusTextX + 20 + shiftB * 30, statusTextY+100 - shiftB * 20);

        if(moveStep==0 && changed!=0)
            changed = 0;

        tmpVec.first = 0;
        tmpVec.second = 0;
        tmpVec.third = 1000;
        cloudPos.first = 0;
        cloudPos.second = 1000;
        cloudPos.third = 0;
        tmpVec.copyFrom(rotateX(tmpVec, frameCounter % 120 * 3));
        tmpVec.copyFrom(rotateY(tmpVec, frameCounter % 120 * 3));
        tmpTra.copyFrom(buildMatrix(200, tmpVec, cloudPos));


        // tilt moves 10 per frame toward 30 for playerCount 0, or toward -30 otherwise, and is
        // clamped there.
        if (playerCount == 0) 
        {
            if (tilt < 30) 
                tilt += 10;
            else 
                tilt = 30;
        } 
        else 
        {
            if (tilt > -30) 
                tilt -= 10;
            else 
                tilt = -30;
        }

        // floating decorations follow the frame counter
        int angle = frameCounter % 60 * 6;
        // The angle repeats every 60 frames in 6-degree steps. The shift after sin or cos sets
        // each decoration's sway, and each extra bit halves it.
        int x = statusTextX + 26 + (cos(angle) >> 7);
        int y = statusTextY - 128 + (sin(angle) >> 8) - shiftB * 25;
        drawRegion(banners[4], x, y, 19, 18, 0, 0);

        x = statusTextX - 100 + (sin(angle) >> 7);
        y = statusTextY - 104 + (sin(angle) >> 6) - shiftB * 20;
        drawRegion(banners[5], x, y, 27, 28, 0, 0);

        x = statusTextX + 56 + (sin(angle) >> 6);
        y = statusTextY - 120 + (cos(angle) >> 7) - shiftB * 15;
        drawRegion(banners[6], x, y, 39, 38, 0, 0);

        x = statusTextX - 55 - shiftB * 20;
        int iconY;
        // The selected mode's icon bobs with the angle and gets two animated markers. frameCounter
        // % 4 picks one of four 15-pixel-wide frames; the other icon rests at statusTextY - 40.
        if(playerCount==0)
        {
            iconY = statusTextY - 60 + (sin(angle) >> 7);
            drawRegion(panelImage, x - 60, iconY - 10, 15, 17, frameCounter % 4 * 15, 41);
            drawRegion(panelImage, x + 45, iconY - 10, 15, 17, frameCounter % 4 * 15, 41);
        }
        else
            iconY = statusTextY - 40;

        drawImageAligned(iconImages4[0], x, iconY, 65552);

        x = statusTextX + 55 + shiftB * 20;

        if(playerCount==1)
        {
            iconY = statusTextY - 60 + (sin(angle) >> 7);
            drawRegion(panelImage, x - 60, iconY - 10, 15, 17, frameCounter % 4 * 15, 41);
            drawRegion(panelImage, x + 45, iconY - 10, 15, 17, frameCounter % 4 * 15, 41);
        }
        else
            iconY = statusTextY - 40;

        drawImageAligned(iconImages4[1], x, iconY, 65552);

        x = statusTextX - 24;
        y = screenHeight - 20 + shiftB * 5;
        drawRegion(panelImage, x + 20 - 9, y, 27, 14, 0, 0);
        return;
  }

  void handleModeKey(int key)
  {
        // Fire starts a game. difficulty comes from boardPositions[0] for playerCount 0, otherwise
        // from altSlotIndexes[0]. Both best scores and mode are reset, then the scene slides out
        // to state 11.
        if(key==53 || key==-5)
        {
            resultIndex = 0;
            if (playerCount == 0) 
              difficulty = boardPositions[0];
            else
              difficulty = altSlotIndexes[0];
            gaugeValues[0] = 0;
            gaugeValues[1] = 0;
            mode = 0;

            freeTimer = 11;
            freeStep = -1;
        }
        else if(key==-7)
        {
            freeTimer = 4;
            freeStep = -1;
        }
        else if(key==54 || key==-4 || key==52 || key==-3)
        {
          // Left and right both just toggle playerCount between 0 and 1.
          if (playerCount == 0) 
              playerCount = 1;
          else
              playerCount = 0;
        }
        return;
  }

  /**
   * Loads the three game images only once; gameLoaded guards against reloading. Always returns
   * true.
   */
  boolean loadGameImages() {
        int index;

        if (gameLoaded == 0) 
        {
            for (index = 0; index < 3; ++index) 
            {
                imageName = "i_GameSel" + index;
                labelImages[index] = loadImage(imageName);
            }
            gameLoaded = 1;
        }

        return true;
  }

  /**
   * Drops the references only if they were loaded, then clears gameLoaded so they are loaded again
   * next time.
   */
  void unloadGameImages() 
  {
        if (gameLoaded == 1) 
        {
            for (int index = 0; index < 3; ++index)
                labelImages[index] = null;
            gameLoaded = 0;
        }
        return;
  }

    /**
     * Fills five triangles from the projected centre to each outline edge, coloured by colorTable
     * rows 0..4, then outlines them. The shape needs at least five vertices.
     */
    void buildPentagon(Context emitter, Vector3 position, int colorId) {
        Table20 table = new Table20();
        Vector3 center = new Vector3();
        int[] xPoly = new int[3];
        int[] yPoly = new int[3];
        center.copyFrom(position);
        emitter.headKey.copyFrom(center);
        table.copyFrom(buildShape(emitter, attributes, viewport2));
        pointA.copyFrom(projectToScreen(position, attributes, viewport2));
        xPoly[0] = pointA.x;
        yPoly[0] = pointA.y;
        for (int i = 0; i < 5; i++) {
            xPoly[1] = table.valuesA[i];
            yPoly[1] = table.valuesB[i];
            int next = (i+1)%5;
            xPoly[2] = table.valuesA[next];
            yPoly[2] = table.valuesB[next];
            setColorRgb(colorTable[i][0], colorTable[i][1], colorTable[i][2]);
            fillPolygon(xPoly, yPoly, 3);
        }
        setColor(colorId);
        drawPolygon(table.valuesA, table.valuesB, table.count);
    }
    void buildSpinSlice(Context emitter, Vector3 position, int colorMode) {
        Table20 table = new Table20();
        Vector3 center = new Vector3();
        int[] xPoly = new int[3];
        int[] yPoly = new int[3];
        center.copyFrom(position);
        emitter.headKey.copyFrom(center);
        table.copyFrom(buildShape(emitter, attributes, viewport2));
        pointA.copyFrom(projectToScreen(position, attributes, viewport2));
        xPoly[0] = pointA.x;
        yPoly[0] = pointA.y;
        for (int i = 0; i < 4; i++) {
            xPoly[1] = table.valuesA[i];
            yPoly[1] = table.valuesB[i];
            int next = (i + 1) % 4;
            xPoly[2] = table.valuesA[next];
            yPoly[2] = table.valuesB[next];
            // Adding frameCounter makes the colours cycle by one slice each frame. Mode 1
            // alternates two greys by parity instead.
            int colorOffset = (i + frameCounter) % 5;
            if (colorMode == 1) {
                if (colorOffset % 2 == 0) {
                    setColorRgb(64, 64, 64);
                } else {
                    setColorRgb(128, 128, 128);
                }
            } else {
                setColorRgb(colorTable[colorOffset][0], colorTable[colorOffset][1], colorTable[colorOffset][2]);
            }
            fillPolygon(xPoly, yPoly, 3);
        }
    }

    void collectPiece(int i, int j, boolean save) {
        if (i < 0 || j < 0) {
            return;
        }
        prevScreenState = i;
        screenMode = j;
        // Each card holds 15 pieces as bits 0..14, and 32767 means all 15 are set. The bit is
        // added only after checking it is clear, so += cannot carry into another bit. A duplicate
        // piece still updates prevScreenState and screenMode but leaves screenState unchanged.
        if ((playerData.pairValues[i] & (1 << j)) != 0) {
            return;
        }
        playerData.pairValues[i] += 1 << j;
        // Completing a card sets up playerData.frames[card + 3] once, only while its tag is still 0.
        if (playerData.pairValues[prevScreenState] == 32767 && playerData.frames[prevScreenState + 3].tag == 0) {
            initPart(playerData.frames[prevScreenState + 3], prevScreenState + 3, prevScreenState + 3, true);
        }
        if (save) {
            saveGame();
        }
        screenState = 1;
    }

    void drawCardReward() {
        drawPanel(statusTextX - 100, statusTextY - 80, 200, 160 + charHeight + 6, 1);
        int centerX = statusTextX;
        int cardY = statusTextY - 70;
        drawRegion(cardImages[prevScreenState], centerX - 30, cardY, 61, 81, 0, 0);
        // The pieces are laid out 3 wide and 5 tall, each 20x15. For example, piece 7 is at column
        // 1, row 2, offset by 20 and 30.
        for (int i = 0; i < 15; i++) {
            if ((playerData.pairValues[prevScreenState] & (1 << i)) == 0) {
                setColorRgb(128, 128, 128);
                fillTargetRect(centerX - 29 + 20 * (i % 3), cardY + 2 + 15 * (i / 3), 20, 15);
            }
            // The new piece blinks for 5 frames out of every 10.
            if (screenState == 1 && screenMode == i && frameCounter % 10 < 5) {
                setColorRgb(255, 0, 0);
                drawRect(centerX - 29 + 20 * (i % 3), cardY + 2 + 15 * (i / 3), 19, 14);
            }
        }
        if (screenState == 1) {
            setColorRgb(0, 0, 0);
            imageName = "获得'" + cardNames2[prevScreenState] + "'的第" + (screenMode + 1) + "片";
            drawText(imageName, centerX, cardY + 90, 272);
            // Reward codes work as follows. 200 and above index cardNames. 100 to 199 index
            // labels. Below 100 is a stage, where 20 and above is the two-player version of stage
            // code - 20, so 23 means stageNames[3] in two-player.
            if (rewardTable[prevScreenState][screenMode] >= 200) {
                int i = rewardTable[prevScreenState][screenMode] - 200;
                imageName = "'" + cardNames[i] + "'";
            } else if(rewardTable[prevScreenState][screenMode] >= 100){
                int i = rewardTable[prevScreenState][screenMode] - 100;
                imageName = "'" + labels[i] + "'";
            }else{
                int i = rewardTable[prevScreenState][screenMode];
                if (i < 20) {
                    imageName = "开启了'" + stageNames[i] + "'";
                } else {
                    imageName = "开启了'" + stageNames[i - 20] + "(双人模式)'";
                }
            }
            drawWrappedText(imageName, centerX - 80, cardY + 90 + charHeight + 7, 160, charHeight + 2);
        } else {
            setColorRgb(0, 0, 0);
            imageName = "'" + cardNames2[prevScreenState] + "卡片'收集完成";
            drawText(imageName, centerX, cardY + 90, 272);
            
            setColorRgb(255, 0, 0);
            imageName = "获得了'" + frames[prevScreenState + 3].nameA + "'.";
            drawText(imageName, centerX, cardY + 110 + 7, 272);
        }
    }

    void handleFireKey(int keyCode) {
        switch (keyCode) {
            case 53:
            case -5:
            case -7:
                if (screenState == 1) {
                    // After a piece is shown, a full card goes to screen 2, the completion
                    // message. Otherwise the panel closes.
                    if (playerData.pairValues[prevScreenState] == 32767) {
                        screenState = 2;
                    } else {
                        screenState = 0;
                    }
                } else if (screenState != 0) {
                    screenState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * In two-player, keys 4 and 6 steer players 0 and 1. In single-player, key 5 steers. Negating
     * flagB reverses the steering pull, and a flagB of 0 stays 0.
     */
    void handleTurnKey(int keyCode) {
        switch (keyCode) {
            case 52:
            case -3:
                if (playerCount == 1) {
                    players[0].flagB = (byte) (-1 * players[0].flagB);
                }
                break;
            case 54:
            case -4:
                if (playerCount == 1) {
                    players[1].flagB = (byte) (-1 * players[1].flagB);
                }
                break;
            case 53:
            case -5:
                if (playerCount == 0){
                    players[0].flagB = (byte) (-1 * players[0].flagB);
                }
                break;
        }
    }

    void resetRound() {
        setBounds(attributes, 0, 5, 100, 100);
        resetState();
        if (playerCount == 0) {
            spawnRate = opponents[0].costs[0];
        } else {
            spawnRate = (opponents[0].costs[0] + opponents[1].costs[0]) / 2;
        }
        baseSpawnDelay = 50;
        // A higher spawnRate narrows the random spawn delay. For example, 60 gives a range of 20,
        // so a delay of 50..70. spawnRate above 100 would make the range negative.
        spawnRange = 50 * (100 - spawnRate) / 100;
        spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
        lastFrame = 0;
        savedFrame = -1;
        for (int i = 0; i < 5; i++) {
            laneTimers[i] = -1;
        }
        for (int i = 0; i < 5; i++) {
            effects[i].reset();
        }
        hitFlags[0] = -1;
        hitFlags[1] = -1;
        if (playerCount == 0) {
            if (mode == 0) {
                laneCursor = 3;
            } else {
                laneCursor = 5;
                level = 5;
            }
        } else {
            if (mode == 1) {
                laneCursor = 3;
            } else {
                laneCursor = 0;
            }
        }
        cooldownTicks = 0;
        chainCount = 0;
        pauseFrames = 0;
        lockTimer = 0;
        scrollSpeed = 0;
        initTunnel(400, 512, true, 8);
        viewport2.slotA.first = posX;
        viewport2.slotA.second = posY;
        viewport2.slotA.third = speed + 1000;
        for (int i = 0; i < 3; i++) {
            players[i].reset();
        }
        if (playerCount == 1) {
            for (int i = 0; i < 2; i++) {
                // The two players start 200 to each side of centre, with 100 of the 0..200 countB.
                players[i].countD = (-200) + 400 * i;
                players[i].trackA.copyFrom(bricks[2].initialSlot);
                players[i].trackA.first = players[i].countD;
                players[i].flagB = 0;
                players[i].countA = 0;
                players[i].flagC = 0;
                players[i].countB = 100;
                players[i].flagA = 1;
            }
            // Mode 0 is the timed duel: 10000 at 10 per tick lasts 1000 ticks.
            if (mode == 0) {
                bonus2 = 10000;
            } else {
                bonus2 = 0;
            }
        } else {
            players[0].trackA.copyFrom(bricks[2].initialSlot);
            players[0].flagB = 0;
            players[0].countA = 0;
            players[0].countD = 0;
            initCharacter(opponents[0], frames[laneIndex[0]], playerData.frames[laneIndex[0]]);
            resetCharacter(opponents[0], 1);
            bonus2 = 0;
        }
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }
        angle3 = 0;
    }

    //-------------------------------------------------------------------------------------------------

    /**
     * 初始化图片
     */
    boolean loadImages4() {
        explosionY = packRgb(111, 107, 255);
        setColor(explosionY);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
        anchors[0].x = statusTextX;
        anchors[0].y = statusTextY;

        // The 11 images "i_A0".."i_A10" load only once while loadedFlags[0] is 0. releaseImages2
        // clears the flag so the next call reloads them.
        if (loadedFlags[0] == 0) {
            for (int i = 0; i < 11; i++) {
                imageName = "i_A" + i;
                decorImages[i] = loadImage(imageName);
            }
            loadedFlags[0] = 1;
        }
        return true;
    }

    void releaseImages2() {
        if (loadedFlags[0] == 1) {
            for (int i = 0; i < 11; i++) {
                decorImages[i] = null;
            }
            loadedFlags[0] = 0;
        }
    }

    void updateGame() {
        int topBrick = 0;
        int marker = 0;


        // bonus2 counts down by 10 per tick. It must start at a multiple of 10, such as 10000, or
        // it skips 0 and the timed duel never ends.
        if (bonus2 > 0) {
            bonus2 -= 10;
        }

        // When the timer hits 0, both players freeze while the track slows by 5 per tick. Then
        // phase3 becomes 5 if player 0 has more countB, 6 if player 1 has more, and 7 on a tie.
        if (playerCount == 1 && mode == 0 && bonus2 == 0) {
            if (scrollSpeed > 0) {
                scrollSpeed -= 5;
                players[0].flagA = 0;
                players[0].countK = 0;
                players[1].flagA = 0;
                players[1].countK = 0;
            } else if (players[0].countB > players[1].countB) {
                phase3 = 5;
            } else if (players[0].countB < players[1].countB) {
                phase3 = 6;
            } else {
                phase3 = 7;
            }
        } else if (scrollSpeed < 50) {
            scrollSpeed += 5;
        } else if (scrollSpeed < 100) {
            scrollSpeed += 4;
        } else if (scrollSpeed < 150) {
            scrollSpeed += 3;
        } else if (scrollSpeed < 200) {
            scrollSpeed += 2;
        } else if (level < 5) {
            if (scrollSpeed < 200 + level * 20) {
                scrollSpeed++;
            }
        } else if (scrollSpeed < 300) {
            scrollSpeed++;
        }



        // Passive score is paid once every baseScore[difficulty] + 1 ticks.
        if (gearTimer < baseScore[difficulty]) {
            gearTimer++;
        } else {
            if (cheatMode) {
                score2 += bonusGainA[difficulty] * multiplier * cheatLevel * 2 * 100;
            } else {
                score2 += bonusGainA[difficulty] * multiplier;
            }
            gearTimer = 0;
        }

        for (int i = 0; i < 30; i++) {
            bricks[i].initialSlot.third += scrollSpeed;
        }

        spawnTimer2 += scrollSpeed;


        // A while loop is used because one tick's scroll can exceed cycleLength and recycle
        // several bricks. cycleLength must be positive or the loop never ends.
        while(spawnTimer2 > cycleLength){
            spawnTimer2 -= cycleLength;

            if (level < maxLevel2) {

                levelTimer++;
                // A level takes 70 + 5 * level brick cycles, so level 0 takes 70 and level 3 takes
                // 85. Levels stop at maxLevel2.
                if (levelTimer == 70 + level * 5) {
                    levelTimer = 0;
                    level++;
                }
            }



            if (level < 3) {
                bonusCount2 = 1;
            } else {
                bonusCount2 = 0;
            }
            // The farthest brick in order is emptied and moved to the front, so order stays a
            // permutation of the 30 bricks.
            topBrick = order[29];
            bricks[topBrick].spanA = 0;
            for (int j = 0; j < 3; j++) {
                bricks[topBrick].trio[j] = -1;
            }
            for (int i = 29; i > 0; i--) {
                order[i] = order[i - 1];
            }
            order[0] = topBrick;

            advanceSegment(0);
            // Each brick is shifted by its position in order times lapCount and lapTime, so the
            // offsets build up along the track.
            for (int j = 0; j < 30; j++) {
                bricks[order[j]].initialSlot.first += lapCount * j;
                bricks[order[j]].initialSlot.second += lapTime * j;
            }
        }


        updatePlayers();
        // After the duel timer ends, collisions and pulses are skipped so the result cannot
        // change.
        if (playerCount == 1 && mode == 0 && bonus2 == 0) {
            return;
        }
        topBrick = order[27];
        hitFlags[0] = -1;
        hitFlags[1] = -1;


        // A stun lasts 20 ticks through countK, after which flagA returns to 1.
        if (players[0].flagA == 2) {
            if (players[0].countK < 20) {
                players[0].countK++;
            } else {
                players[0].flagA = 1;
            }
        }
        if (players[1].flagA == 2) {
            if (players[1].countK < 20) {
                players[1].countK++;
            } else {
                players[1].flagA = 1;
            }
        }
        // Each brick has three lanes in trio; -1 marks an empty lane. Lanes are tested only on
        // order[27], the same brick updatePlayers positions the players against.
        for (int j = 0; j < 3; j++) {
            if (bricks[topBrick].trio[j] < 0) {
                continue;
            } else if (abs(players[0].trackA.third - bricks[topBrick].initialSlot.third) >= scrollSpeed) {
                continue;
            }
            // Lane centres sit at -3/4, 0 and +3/4 of maxVelocity. For example, maxVelocity 400
            // gives -300, 0 and 300. A player whose countD is within 100 of a lane centre touches
            // it.
            int offset = (j - 1) * maxVelocity * 3 / 4;
            int d1 = abs(players[0].countD - offset);
            if (playerCount == 0) {
                if (d1 < 100) {
                    // Value 5 snaps the player onto the brick and ends the run through phase3 4.
                    if (bricks[topBrick].trio[j] == 5) {
                        players[0].trackA.third = bricks[topBrick].initialSlot.third;
                        phase3 = 4;
                    } else {
                        // In single-player, 10 replays the last item id stored in cameraHeight2,
                        // or 0 if none has been taken yet. Any other value is an item id that must
                        // be a valid index into hitCounts.
                        if (bricks[topBrick].trio[j] == 10) {
                            explosionX = 0;
                            explosionFrame = 0;
                            hitCount++;
                            if (cameraHeight2 < 0) {
                                hitFlags[0] = 0;
                            } else {
                                hitFlags[0] = cameraHeight2;
                            }
                            hook(50, 50, effectId);
                        } else {
                            hitFlags[0] = bricks[topBrick].trio[j];
                            cameraHeight2 = bricks[topBrick].trio[j];
                            hook(50, 50, effectId);
                            if (cheatMode) {
                                hitCounts[hitFlags[0]] += cheatLevel * 10;
                            } else {
                                hitCounts[hitFlags[0]]++;
                            }
                        }
                        bricks[topBrick].trio[j] = -1;
                        score2 += comboBonus[difficulty] * multiplier;
                        bricks[topBrick].trio[j] = -1;
                    }
                }
            } else {
                int index = 2;
                int delta = 0;


                int d2 = abs(players[1].countD - offset);
                // A stunned player (flagA 2) cannot collect. If both are stunned, the break skips
                // the remaining lanes for this tick. Otherwise the nearer player takes the lane,
                // and an exact tie gives index 2, meaning both.
                if (players[0].flagA == 2 && players[1].flagA == 2) {
                    break;
                } else if (players[0].flagA == 2) {
                    index = 1;
                    delta = d2;
                } else if (players[1].flagA == 2) {
                    index = 0;
                    delta = d1;
                } else if (d1 < d2) {
                    index = 0;
                    delta = d1;
                } else if (d1 > d2) {
                    index = 1;
                    delta = d2;
                } else {
                    index = 2;
                    delta = d1;
                }

                // marker is the other player, the one who gains or loses opposite to index. It is
                // not updated when index is 2, and those paths do not read it.
                if (index == 0) {
                    marker = 1;
                } else if (index == 1) {
                    marker = 0;
                }
                if (delta < 100) {
                    if (bricks[topBrick].trio[j] == 5) {
                        if (mode == 1) {
                            phase3 = 4;
                        } else {
                            if (index == 2) {
                                players[0].countK = 0;
                                players[0].flagA = 2;
                                players[1].countK = 0;
                                players[1].flagA = 2;
                            } else {
                                // Value 5 in the timed duel moves 20 countB from the hitter to the
                                // rival, clamps both to 0..200 and stuns the hitter for 20 ticks.
                                // On a tie both are stunned and no points move.
                                players[index].countB -= 20;
                                players[marker].countB += 20;
                                if (players[index].countB < 0) {
                                    players[index].countB = 0;
                                }
                                if (players[marker].countB > 200) {
                                    players[marker].countB = 200;
                                }
                                players[index].countK = 0;
                                players[index].flagA = 2;
                            }
                        }
                    } else {
                        // flags[2][2] is set to 1 here, and updatePlayers counts wall bumps into
                        // flags[2][1] only while it is 0.
                        flags[2][2] = 1;
                        // In two-player, any value of 10 or more triggers the explosion for the
                        // collecting player. A tie picks one player at random.
                        if (bricks[topBrick].trio[j] >= 10) {
                            if (index < 2) {
                                explosionX = index;
                            } else {
                                explosionX = randomRange(0, 100) % 2;
                            }
                            hitFlags[0] = 0;
                            hitFlags[1] = 0;
                            explosionFrame = 0;
                            hitCount++;
                            hook(50, 50, effectId);
                        } else {
                            if (index == 2) {
                                hitFlags[0] = bricks[topBrick].trio[j];
                                hitFlags[1] = bricks[topBrick].trio[j];
                                if (mode == 1) {
                                    score2 += comboBonus[difficulty] * multiplier;
                                }
                            } else {
                                hitFlags[index] = bricks[topBrick].trio[j];
                                if (mode == 0) {
                                    players[index].countB += 10;
                                    players[marker].countB -= 10;
                                    if (players[index].countB > 200) {
                                        players[index].countB = 200;
                                    }
                                    if (players[marker].countB < 0) {
                                        players[marker].countB = 0;
                                    }
                                } else {
                                    score2 += comboBonus[difficulty] * multiplier;
                                }
                            }
                        }
                    }
                    bricks[topBrick].trio[j] = -1;
                }
            }
        }






        tickPulses();
        updateRotors2();
    }

    void updatePlayers() {
        for (int i = 0; i < playerCount + 1; i++) {
            players[i].countA += players[i].flagB;
            if (players[i].countA > 3) {
                players[i].countA = 3;
            } else if (players[i].countA < -3) {
                players[i].countA = -3;
            }
            // The sideways step grows with speed. For example, countA 3 with scrollSpeed 200 and
            // costs[3] 40 gives 720 >> 4 = 45 units per tick.
            int offset = players[i].countA * (scrollSpeed + opponents[i].costs[3]);
            players[i].countD += offset >> 4;
            // The player is held inside ±(maxVelocity - 100). Hitting a wall zeroes the steering
            // velocity.
            if (abs(players[i].countD) > maxVelocity - 100) {
                if (players[i].countD > 0) {
                    players[i].countD = maxVelocity - 100;
                    // flags[2][0] records which wall was hit last, 0 for the right and 1 for the
                    // left. flags[2][1] grows only when the side alternates.
                    if (flags[2][2] == 0) {
                        if (flags[2][0] == 1) {
                            flags[2][1]++;
                        }
                        flags[2][0] = 0;
                    }
                } else if (players[i].countD < 0) {
                    players[i].countD = -(maxVelocity - 100);
                    if (flags[2][2] == 0) {
                        if (flags[2][0] == 0) {
                            flags[2][1]++;
                        }
                        flags[2][0] = 1;
                    }
                }
                players[i].countA = 0;
            }
            // The lane centre and sideways axis are taken from brick order[27], pushed along its
            // difference to order[28] by levelTimer / cycleLength.
            pointA.x = bricks[order[27]].finalSlot.first + (bricks[order[27]].finalSlot.first - bricks[order[28]].finalSlot.first) * levelTimer / cycleLength;
            pointA.y = bricks[order[27]].finalSlot.second + (bricks[order[27]].finalSlot.second - bricks[order[28]].finalSlot.second) * levelTimer / cycleLength;
            pointB.x = bricks[order[27]].initialSlot.first + (bricks[order[27]].initialSlot.first - bricks[order[28]].initialSlot.first) * levelTimer / cycleLength;
            pointB.y = bricks[order[27]].initialSlot.second + (bricks[order[27]].initialSlot.second - bricks[order[28]].initialSlot.second) * levelTimer / cycleLength;
            // countD / maxVelocity scales the sideways axis, so countD equal to maxVelocity would
            // be one full axis length from the centre.
            players[i].trackA.first = pointB.x + pointA.x * players[i].countD / maxVelocity;
            players[i].trackA.second = pointB.y + pointA.y * players[i].countD / maxVelocity;
        }
    }

    void updateRotors2() {
        for (int j = 0; j < 3; j++) {
            effectEmitters[j].reset();
        }
        // frameCounter % 90 * 4 turns ring 0 fully every 90 frames. Halving every second point
        // draws a star.
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 70, frameCounter % 90 * 4, 2);
        for(int j = 0;j < effectEmitters[0].stateA;j += 2){
            effectEmitters[0].keys[j].first = effectEmitters[0].keys[j].first >> 1;
            effectEmitters[0].keys[j].second = effectEmitters[0].keys[j].second >> 1;
        }

        initRing(effectEmitters[1], effectEmitters[1].headKey, 5, 60, frameCounter % 90 * 4, 2);
        // Ring 1 gets an extra 10 degrees of spin about Y each tick, kept within 0..359.
        angle3 += 10;
        if(angle3 >= 360) angle3 -= 360;
        for(int j = 0;j < effectEmitters[1].stateA;j++){
            effectEmitters[1].keys[j].copyFrom(rotateZ(effectEmitters[1].keys[j], angle3));
        }

        // Ring 2 turns fully every 60 frames.
        initRing(effectEmitters[2], effectEmitters[2].headKey, 4, 50, frameCounter % 60 * 6, 2);
    }

	/**
	 * Draw order matters: background, then tunnel and players, then HUD, each painting over the
	 * last.
	 */
	void drawGame()
	{
		updateTrack();
		drawBackground();
		drawSegments();
		if (hitFlags[0] >= 0)
		{
			launchPulse(opponents[0].players[0].origin.x, opponents[0].players[0].origin.y, 50, screenHeight - 20, 5, hitFlags[0]);
		}
		if (playerCount == 1)
		{
			int markerX;
			if (mode == 0)
			{
				markerX = screenWidth - 50;
			}
			else
			{
				markerX = 50;
			}
			if (hitFlags[1] >= 0)
			{
				launchPulse(opponents[1].players[0].origin.x, opponents[1].players[0].origin.y, markerX, screenHeight - 20, 5, hitFlags[1]);
			}
		}
		if (playerCount == 1 && mode == 0)
		{
			// versus HUD: countdown and both health bars
			drawRegion(hudImage, statusTextX - 12, 5, 24, 24, 0, 15);
			if (bonus2 == 0)
			{
				drawRegion(hudImage, statusTextX - 44, 30, 49, 15, 0, 0);
				drawRegion(hudImage, statusTextX + 5, 30, 42, 15, 47, 0);
			}
			else
			{
				drawNumber(bonus2 / 100, statusTextX + 10, 30, 2, cardImagesA[4]);
			}
			drawRegion(hudImage, 10, screenHeight - 37 - 10, 21, 15, 44, 16);
			drawRegion(hudImage, screenWidth - 33, screenHeight - 37 - 10, 23, 15, 65, 16);
			drawRegion(barImage, statusTextX - 103, screenHeight - 20 - 10, 3, 9, 91, 10);
			// Each full 10 health is one 10 px cell: health 73 gives 7 cells and a 73 px strip.
			int firstCells = players[0].countB / 10;
			for (int i = 0; i < firstCells; i++)
			{
				drawRegion(barImage, statusTextX - 100 + i * 10, screenHeight - 20 - 10, 10, 9, 93, 10);
			}
			drawRegion(barImage, statusTextX + 100, screenHeight - 20 - 10, 3, 9, 116, 10);
			// Player 2's cells and strip grow leftwards from statusTextX + 100, mirroring player 1.
			int secondCells = players[1].countB / 10;
			for (int i = 0; i < secondCells; i++)
			{
				drawRegion(barImage, statusTextX + 90 - i * 10, screenHeight - 20 - 10, 10, 9, 107, 10);
			}
			if (effects[0].hit == 1)
			{
				setColorRgb(255, 192, 128);
			}
			else if (players[0].countK > 0)
			{
				setColorRgb(128, 128, 128);
			}
			else
			{
				setColorRgb(255, 0, 0);
			}
			fillTargetRect(statusTextX - 100, screenHeight - 17 - 10, players[0].countB, 3);
			if (effects[1].hit == 1)
			{
				setColorRgb(128, 192, 255);
			}
			else if (players[1].countK > 0)
			{
				setColorRgb(128, 128, 128);
			}
			else
			{
				setColorRgb(0, 0, 255);
			}
			fillTargetRect(statusTextX + 100 - players[1].countB, screenHeight - 17 - 10, players[1].countB, 3);
			drawRegion(hudImage, statusTextX - 103 + players[0].countB, screenHeight - 23 - 10, 7, 15, 37, 16);
			drawRegion(cursorImages[1], statusTextX - 106 + players[0].countB, screenHeight - 40 - 10, 13, 15, 0, 0);
			if (phase3 == 3)
			{
				drawImageAligned(bannerImage, 0, screenHeight, 4096);
			}
		}
		else
		{
			for (int i = 0; i < laneCursor; i++)
			{
				if (lastFrame > i)
				{
					// The highlighted slot, or every slot when savedFrame is 9, is raised by
					// 4 px.
					if (savedFrame != i && savedFrame != 9)
					{
						drawRegion(petImages[laneTimers[i]], 5 + i * 20, screenHeight - 21 - 20, 19, 19, 0, 0);
					}
					else
					{
						drawRegion(petImages[laneTimers[i]], 5 + i * 20, screenHeight - 25 - 20, 19, 19, 0, 0);
					}
				}
				else
				{
					drawRegion(petShadow, 5 + i * 20, screenHeight - 20 - 20, 19, 18, 0, 0);
				}
			}
			// The highlight lasts one frame and must be set again before each draw.
			savedFrame = -1;
			if (bonusCount2 == 1 && laneCursor == lastFrame)
			{
				// Bobs the arrows by 0, 2 or 4 px in a three-frame cycle.
				int bob = frameCounter % 3 * 2;
				if (playerCount == 0 && mode == 1)
				{
					drawImageAligned(digitImages[1], 95, screenHeight - 40 + bob, 256);
					drawImageAligned(digitImages[0], 80, screenHeight - 50 + bob, 256);
				}
				else
				{
					drawImageAligned(digitImages[1], 55, screenHeight - 40 + bob, 256);
					drawImageAligned(digitImages[0], 40, screenHeight - 50 + bob, 256);
				}
			}
			drawHud();
		}
		drawPlayerStatus();
		drawCombo(screenWidth - 70, 40);
		drawPulses();
	}

	/**
	 * phase2: 0 fills and caches the plain colour, 1 slides the fixed decorations in and
	 * bakes them into the cache once the slide ends, 2 draws the animated layer over the cache, 3
	 * only restores the cache.
	 */
	void drawBackground()
	{
		if (phase2 == 3)
		{
			// copyGraphics takes the destination first, so this restores the cached background.
			drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
		}
		else
		{
			if (phase2 == 0)
			{
				setColor(explosionY);
				fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
				drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
				phase2 = 1;
				anchors[0].x = statusTextX;
				anchors[0].y = statusTextY;
				for (int i = 0; i < 4; i++)
				{
					blinkTimers[i] = randomRange(20, 30);
				}
			}
			else
			{
				drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
			}
			explosionTimer++;
			// Only one 360 is removed, and the rays below add more, so explosionTimer can briefly exceed
			// 360.
			if (explosionTimer > 360)
			{
				explosionTimer -= 360;
			}
			int shift;
			if (menuFlag == 0)
			{
				shift = 0;
			}
			else if (phase3 == 1)
			{
				// During the intro the layers start offset by 30 - level2 steps and slide
				// into place, each at its own rate per step.
				shift = 30 - level2;
			}
			else
			{
				shift = 0;
			}
			if (phase2 == 1)
			{
				pointA.x = anchors[0].x + shift * 10;
				pointA.y = anchors[0].y + shift * 3;
				drawImageAligned(decorImages[7], pointA.x + 17, pointA.y - 150, 256);
				drawImageAligned(decorImages[7], pointA.x - 78, pointA.y + 77, 256);
				drawImageAligned(decorImages[7], pointA.x - 120, pointA.y + 97, 256);
				drawImageAligned(decorImages[7], pointA.x + 79, pointA.y - 35, 256);
				// Once in place the decorations are copied into the cache so they are not drawn
				// again.
				if (shift == 0)
				{
					drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
					phase2 = 2;
				}
			}
			// twinkling stars, wrapped around the screen edges
			for (int i = 0; i < 4; i++)
			{
				pointA.x = anchors[0].x + shift * 7 + ringOffsetsX[i];
				pointA.y = anchors[0].y + shift * 5 + ringOffsetsY[i];
				// A single add or subtract per axis assumes the point is less than one screen size
				// outside.
				if (pointA.x < 0)
				{
					pointA.x += screenWidth;
				}
				if (pointA.x > screenWidth)
				{
					pointA.x -= screenWidth;
				}
				if (pointA.y < 0)
				{
					pointA.y += screenHeight;
				}
				if (pointA.y > screenHeight)
				{
					pointA.y -= screenHeight;
				}
				// A star shows image 8 while counting down, 9 one frame before zero, 10 at zero,
				// then restarts its timer.
				if (blinkTimers[i] == 0)
				{
					drawImageAligned(decorImages[10], pointA.x, pointA.y, 65552);
					blinkTimers[i] = randomRange(20, 30);
				}
				else if (blinkTimers[i] == 1)
				{
					drawImageAligned(decorImages[9], pointA.x, pointA.y, 65552);
				}
				else
				{
					drawImageAligned(decorImages[8], pointA.x, pointA.y, 65552);
				}
				blinkTimers[i]--;
			}
			pointA.x = anchors[0].x + shift * 8 - 103 + (10 * cos(explosionTimer) >> 10);
			pointA.y = anchors[0].y + shift * 3 - 11 + (5 * sin(explosionTimer) >> 10);
			if (pointA.x < 0)
			{
				pointA.x += screenWidth;
			}
			if (pointA.x > screenWidth)
			{
				pointA.x -= screenWidth;
			}
			if (pointA.y < 0)
			{
				pointA.y += screenHeight;
			}
			if (pointA.y > screenHeight)
			{
				pointA.y -= screenHeight;
			}
			drawImageAligned(decorImages[5], pointA.x, pointA.y, 256);
			pointA.x = anchors[0].x + shift * 7 + 89 - (7 * sin(explosionTimer + 30) >> 10);
			pointA.y = anchors[0].y + shift * 5 - 96 + (4 * cos(explosionTimer) >> 10);
			if (pointA.x < 0)
			{
				pointA.x += screenWidth;
			}
			if (pointA.x > screenWidth)
			{
				pointA.x -= screenWidth;
			}
			if (pointA.y < 0)
			{
				pointA.y += screenHeight;
			}
			if (pointA.y > screenHeight)
			{
				pointA.y -= screenHeight;
			}
			drawImageAligned(decorImages[6], pointA.x, pointA.y, 256);
			// With menuFlag 0 everything drawn so far is cached, and state 3 freezes the
			// background from the next frame on.
			if (menuFlag == 0)
			{
				drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
				phase2 = 3;
			}
			else
			{
				// Rays and pulse are centred on position 5, the farthest segment drawSegments
				// paints.
				pointA.copyFrom(bricks[order[5]].thirdCounter);
				setColorRgb(3, 158, 200);
				// With the increment above, scrollSpeed 128 turns the rays 4 degrees per frame.
				explosionTimer += 1 + (scrollSpeed >> 6);
				// rays around the tunnel's far end
				for (int i = 0; i < 12; i++)
				{
					pointB.x = cos(i * 30 + explosionTimer) >> 1;
					pointB.y = sin(i * 30 + explosionTimer) >> 1;
					pointC.x = pointA.x + pointB.x;
					pointC.y = pointA.y + pointB.y;
					drawLine(pointA.x, pointA.y, pointC.x, pointC.y);
				}
				drawImageAligned(decorImages[cameraHeight], pointA.x, pointA.y, 65552);
				if (cameraHeight < 4)
				{
					cameraHeight++;
				}
				else
				{
					cameraHeight = 0;
				}
				if (phase2 == 2)
				{
					// The starfield drifts by a fiftieth of the gap between the screen centre and
					// the tunnel end; integer division means gaps under 50 px move nothing.
					anchors[0].x += (statusTextX - pointA.x) / 50;
					anchors[0].y += (statusTextY - pointA.y) / 50;
					if (anchors[0].x < 0)
					{
						anchors[0].x += screenWidth;
					}
					if (anchors[0].x > screenWidth)
					{
						anchors[0].x -= screenWidth;
					}
					if (anchors[0].y < 0)
					{
						anchors[0].y += screenHeight;
					}
					if (anchors[0].y > screenHeight)
					{
						anchors[0].y -= screenHeight;
					}
				}
			}
		}
	}

	/**
	 * Paints positions 5 to 28 far to near so nearer rims cover farther ones; the five farthest
	 * and the nearest are never drawn, and a depth of 500 or more is skipped.
	 */
	void drawSegments()
	{
		Vector3 point = new Vector3();
		for (int i = 5; i < 29; i++)
		{
			int index = order[i];
			if (rowY[index] < 500)
			{
				if (bricks[order[i]].spanA >= 2)
				{
					setColor(bricks[index].weight);
					fillPolygon(bricks[index].history.valuesA, bricks[index].history.valuesB, bricks[index].history.count);
				}
				setColor(bricks[index].rank);
				drawSegment(bricks[index].firstCounter.x, bricks[index].firstCounter.y, bricks[index].secondCounter.x, bricks[index].secondCounter.y);
				drawSegment(order[i]);
				// players are drawn between the segments at this depth
				if (i == 27)
				{
					// Skips every third frame while hitTimer runs, so the player blinks; a timer
					// of 0 always draws.
					if (players[0].countK % 3 != 1)
					{
						renderCharacter(opponents[0], viewport2, attributes);
					}
					if (playerCount == 1)
					{
						if (players[1].countK % 3 != 1)
						{
							renderCharacter(opponents[1], viewport2, attributes);
						}
						// The dot marks a point two direction steps behind the player, projected
						// to the screen.
						point.first = opponents[0].board.first - opponents[0].map.scale.first * 2;
						point.second = opponents[0].board.second - opponents[0].map.scale.second * 2;
						point.third = opponents[0].board.third - opponents[0].map.scale.third * 2;
						pointA.copyFrom(projectToScreen(point, attributes, viewport2));
						setColorRgb(255, 0, 0);
						fillArc(pointA.x - 4, pointA.y - 4, 9, 9, 0, 360);
						if (players[0].flagA == 2 && loadedFlags[0] > 0)
						{
							// Three shield icons 120 degrees apart circle on a 20 by 10 px
							// ellipse, moving 30 degrees per hitTimer tick, a full turn every 12
							// ticks.
							int orbit = players[0].countK % 12 * 30;
							pointB.x = pointA.x + (20 * cos(orbit) >> 10);
							pointB.y = pointA.y + (10 * sin(orbit) >> 10);
							drawRegion(charImages[1], pointB.x - 7, pointB.y - 7, 15, 15, 44, 41);
							pointB.x = pointA.x + (20 * cos(orbit + 120) >> 10);
							pointB.y = pointA.y + (10 * sin(orbit + 120) >> 10);
							drawRegion(charImages[1], pointB.x - 7, pointB.y - 7, 15, 15, 44, 41);
							pointB.x = pointA.x + (20 * cos(orbit + 240) >> 10);
							pointB.y = pointA.y + (10 * sin(orbit + 240) >> 10);
							drawRegion(charImages[1], pointB.x - 7, pointB.y - 7, 15, 15, 44, 41);
						}
						point.first = opponents[1].board.first - opponents[1].map.scale.first * 2;
						point.second = opponents[1].board.second - opponents[1].map.scale.second * 2;
						point.third = opponents[1].board.third - opponents[1].map.scale.third * 2;
						pointA.copyFrom(projectToScreen(point, attributes, viewport2));
						setColorRgb(0, 0, 255);
						fillArc(pointA.x - 3, pointA.y - 3, 7, 7, 0, 360);
						if (players[1].flagA == 2 && loadedFlags[0] > 0)
						{
							int orbit = players[1].countK % 12 * 30;
							pointB.x = pointA.x + (20 * cos(orbit) >> 10);
							pointB.y = pointA.y + (10 * sin(orbit) >> 10);
							drawRegion(charImages[1], pointB.x - 7, pointB.y - 7, 15, 15, 44, 41);
							pointB.x = pointA.x + (20 * cos(orbit + 120) >> 10);
							pointB.y = pointA.y + (10 * sin(orbit + 120) >> 10);
							drawRegion(charImages[1], pointB.x - 7, pointB.y - 7, 15, 15, 44, 41);
							pointB.x = pointA.x + (20 * cos(orbit + 240) >> 10);
							pointB.y = pointA.y + (10 * sin(orbit + 240) >> 10);
							drawRegion(charImages[1], pointB.x - 7, pointB.y - 7, 15, 15, 44, 41);
						}
					}
					if (explosionX >= 0)
					{
						dropX = opponents[explosionX].players[0].origin.x;
						dropY = opponents[explosionX].players[0].origin.y;
						drawImageAligned(explosionImages[explosionFrame], dropX, dropY, 65552);
						explosionFrame++;
						// The hit effect runs five frames, then explosionX -1 turns it off.
						if (explosionFrame == 5)
						{
							explosionFrame = 0;
							explosionX = -1;
						}
					}
				}
			}
		}
	}

	void initTunnel(int radius, int segmentSpacing, boolean rotating, int specialType)
	{
		Vector3 point = new Vector3();
		this.cycleLength = segmentSpacing;
		this.maxVelocity = radius;
		this.bouncing = rotating;
		this.bounceCount = specialType;
		posX = 0;
		posY = 0;
		speed = 10000;
		lapCount = 0;
		lapTime = 0;
		velX = 0;
		moveDirX = 0;
		velY = 0;
		moveDirY = 0;
		playerY = 0;
		playerX = 0;
		playerDir = 0;
		playerSpeed = 0;
		if (!this.bouncing)
		{
			renderX = 0;
			lastTick = 0;
		}
		else
		{
			renderX = 1;
			lastTick = 1;
		}
		renderScale = 0;
		timerY = 0;
		renderY = 0;
		for (int i = 0; i < 30; i++)
		{
			bricks[i].reset();
		}
		bricks[0].initialSlot.first = 0;
		bricks[0].initialSlot.second = 0;
		bricks[0].initialSlot.third = 0;
		for (int i = 1; i < 30; i++)
		{
			bricks[i].spanA = 0;
			bricks[i].initialSlot.first = bricks[i - 1].initialSlot.first;
			bricks[i].initialSlot.second = bricks[i - 1].initialSlot.second;
			bricks[i].initialSlot.third = bricks[i - 1].initialSlot.third - this.cycleLength;
		}
		dirIndex = 0;
		dirStep = 1;
		point.first = this.maxVelocity;
		point.second = 0;
		point.third = 0;
		for (int i = 0; i < 30; i++)
		{
			// Position 0 holds segment 29, the farthest at -29 spacings; position 29 holds segment
			// 0 at the origin.
			order[i] = 29 - i;
			bricks[order[i]].kind = 0;
			bricks[order[i]].finalSlot.copyFrom(point);
			for (int j = 0; j < 3; j++)
			{
				bricks[i].trio[j] = -1;
			}
			if (i == 0)
			{
				// Segment 0 gets colour 0; the rest take colour rows 0,1,2,3,2,1,0,... so each
				// colour table needs four rows.
				bricks[i].rank = 0;
			}
			else
			{
				if (difficulty == 1)
				{
					bricks[i].rank = packRgb(cloudColors[dirIndex][0], cloudColors[dirIndex][1], cloudColors[dirIndex][2]);
				}
				else
				{
					bricks[i].rank = packRgb(skyColors[dirIndex][0], skyColors[dirIndex][1], skyColors[dirIndex][2]);
				}
				// the colour index bounces between 0 and 3
				dirIndex += dirStep;
				if (dirIndex == 0 || dirIndex == 3)
				{
					dirStep *= -1;
				}
			}
			// Segments 3-5 and 18-20 become special, using sunColors rows 0 to 2, so that
			// table needs three rows.
			int slot = order[i] % 15;
			if (slot >= 3 && slot <= 5)
			{
				bricks[order[i]].spanA = this.bounceCount;
				bricks[order[i]].spanC = 0;
				bricks[order[i]].spanB = this.maxVelocity + 1000;
				bricks[order[i]].weight = packRgb(sunColors[slot - 3][0], sunColors[slot - 3][1], sunColors[slot - 3][2]);
			}
		}
	}

	void advanceSegment(int variant)
	{
		Vector3 point = new Vector3();
		int curveRange;
		// Curve amplitude shrinks with level: level 0 gives 500, level 9 gives 455, level 10 drops
		// to 430.
		if (level < 10)
		{
			curveRange = 500 - level * 5;
		}
		else
		{
			curveRange = 450 - level * 2;
		}
		playerY = 2 + level / 6;
		updateSpeed();
		switch (moveDirX)
		{
			case -1:
				if (velX < -playerX)
				{
					playerY = randomRange(playerY, 9) * 2;
					playerX = randomRange(0, curveRange);
					moveDirX *= -1;
				}
				break;
			case 0:
				// Direction 0 means no curve has started; the first call picks a direction, speed
				// and limit.
				moveDirX = randomRange(0, 2) * 2 - 1;
				playerY = randomRange(playerY, 9) * 2;
				playerX = randomRange(0, curveRange);
				break;
			case 1:
				if (velX > playerX)
				{
					playerY = randomRange(playerY, 9) * 2;
					playerX = randomRange(0, curveRange);
					moveDirX *= -1;
				}
				break;
			default:
				break;
		}
		switch (moveDirY)
		{
			case -1:
				if (velY < -playerSpeed)
				{
					playerDir = randomRange(2, 5) * 2;
					playerSpeed = randomRange(0, curveRange);
					moveDirY *= -1;
				}
				break;
			case 0:
				moveDirY = randomRange(0, 2) * 2 - 1;
				playerDir = randomRange(2, 5) * 2;
				playerSpeed = randomRange(0, curveRange);
				break;
			case 1:
				if (velY > playerSpeed)
				{
					playerDir = randomRange(2, 5) * 2;
					playerSpeed = randomRange(0, curveRange);
					moveDirY *= -1;
				}
				break;
			default:
				break;
		}
		velX += playerY * moveDirX;
		velY += playerDir * moveDirY;
		// velX and velY accumulate, so each new centre is offset from the previous one and the
		// tunnel bends.
		bricks[order[0]].initialSlot.first = bricks[order[1]].initialSlot.first + velX;
		bricks[order[0]].initialSlot.second = bricks[order[1]].initialSlot.second + velY;
		bricks[order[0]].initialSlot.third = bricks[order[1]].initialSlot.third - cycleLength;
		if (bouncing)
		{
			if (level == 0)
			{
				renderScale = 0;
			}
			else if (renderScale == bricks[order[0]].kind)
			{
				renderX = (level >> 3) + 1;
				lastTick *= -1;
				int turn = randomRange(30, 50);
				renderScale = (bricks[order[1]].kind + lastTick * renderX * turn) % 360;
			}
			point.first = maxVelocity;
			point.second = 0;
			point.third = 0;
			bricks[order[0]].kind = (bricks[order[1]].kind + lastTick * renderX) % 360;
			bricks[order[0]].finalSlot.copyFrom(rotateZ(point, bricks[order[0]].kind));
		}
		bricks[order[0]].rank = packRgb(skyColors[dirIndex][0], skyColors[dirIndex][1], skyColors[dirIndex][2]);
		dirIndex += dirStep;
		if (dirIndex == 0 || dirIndex == 3)
		{
			dirStep *= -1;
		}
		// Index % 15 == 5 means index 5 or 20, so subtracting j up to 2 stays within 3..20 and
		// marks this segment and the two below it as kind 8.
		if (order[0] % 15 == 5)
		{
			for (int j = 0; j < 3; j++)
			{
				bricks[order[0] - j].spanA = 8;
				bricks[order[0] - j].spanC = 0;
				bricks[order[0] - j].spanB = maxVelocity * 3;
				bricks[order[0] - j].weight = packRgb(sunColors[j][0], sunColors[j][1], sunColors[j][2]);
			}
		}
		// Variant 1 only shapes the segment: no obstacles are placed, and spawnTimer and
		// cooldownTicks keep their values.
		if (variant == 1)
		{
			return;
		}
		// start a new obstacle pattern or keep placing the current one
		if (cooldownTicks == 0)
		{
			int lane = randomRange(0, 3);
			if (chainCount == lane)
			{
				// With random(1, 3) giving 1 or 2, this picks a lane different from the previous
				// pattern's.
				chainCount = (lane + randomRange(1, 3)) % 3;
			}
			else
			{
				chainCount = lane;
			}
			// The chance of an obstacle pattern falls with level; otherwise, or when cooldown2
			// is used up, a type-5 run starts and cooldown2 is refilled from a base of 8 -
			// level / 4, which is 6 at level 8.
			if (randomRange(0, 100) <= 70 - level && cooldown2 > 0)
			{
				if (randomRange(0, 100) < 40 - level && cameraHeight2 != -1)
				{
					pauseFrames = cameraHeight2;
				}
				else if (playerCount == 0 && mode == 1)
				{
					// Java division truncates, so levels 0 to 8 all give an upper bound of 2 here.
					pauseFrames = randomRange(0, 2 + (level - 4) / 5);
				}
				else
				{
					pauseFrames = randomRange(0, 2 + level / 7);
				}
				lockTimer = 1 + randomRange(0, 2);
				// cooldownTicks counts the obstacle segments plus the empty ones after them; this
				// setup call itself uses up one step.
				cooldownTicks = lockTimer + randomRange(0, 3);
			}
			else
			{
				cooldown2 = 8 - level / 4 + randomRange(0, 5);
				pauseFrames = 5;
				lockTimer = 1 + randomRange(0, 2);
				cooldownTicks = lockTimer + randomRange(0, 2);
			}
			if (cooldown2 > 0)
			{
				cooldown2--;
			}
		}
		else
		{
			for (int j = 0; j < 3; j++)
			{
				if (j == chainCount && lockTimer > 0)
				{
					// An item (10) replaces the obstacle whenever the cooldown has run out; the
					// cooldown then restarts.
					if (spawnTimer == 0)
					{
						bricks[order[0]].trio[j] = 10;
						spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
					}
					else
					{
						bricks[order[0]].trio[j] = pauseFrames;
					}
					lockTimer--;
				}
				else
				{
					bricks[order[0]].trio[j] = -1;
				}
			}
		}
		if (spawnTimer > 0)
		{
			spawnTimer--;
		}
		// cooldownTicks is set to at least 1, so after this decrement it never goes below 0, and
		// reaching 0 triggers the next pattern setup.
		cooldownTicks--;
	}

	// Not in any slice; advanceSegment calls it after setting the curve-speed floor for the level.
	// Nothing the callers or the slices beside it show is left for it to change, so it does nothing.
	void updateSpeed()
	{
	}

    void updateTrack() {
        Vector3 point = new Vector3();
        Vector3 axis = new Vector3();
        Context ring = new Context();
        // Per-tick drift taken from the gap between rows 27 and 29, scaled by progress through the
        // current cycle. For example, a gap of 200, spawnTimer2 500 and cycleLength 1000 give
        // 200*500/2000 = 50.
        lapCount = (bricks[order[27]].initialSlot.first - bricks[order[29]].initialSlot.first) * spawnTimer2 / (cycleLength * 2);
        lapTime = (bricks[order[27]].initialSlot.second - bricks[order[29]].initialSlot.second) * spawnTimer2 / (cycleLength * 2);
        // Extrapolates past row 28, away from row 27, by the fraction of the cycle already run.
        posX = bricks[order[28]].initialSlot.first - (bricks[order[27]].initialSlot.first - bricks[order[28]].initialSlot.first) * spawnTimer2 / cycleLength;
        posY = bricks[order[28]].initialSlot.second - (bricks[order[27]].initialSlot.second - bricks[order[28]].initialSlot.second) * spawnTimer2 / cycleLength;
        axis.first = 0;
        axis.second = 1000;
        axis.third = 0;
        int sideX;
        int sideY;
        if (difficulty == 0) {
            // Shifting by 11 rather than the 10 used for sparks gives half the magnitude at the
            // same multiplier.
            sideX = 700 * sin(bricks[order[27]].kind) >> 11;
            sideY = -(700 * cos(bricks[order[27]].kind) >> 11);
            viewport2.slotA.first = 0;
            viewport2.slotA.second = 0;
            viewport2.slotA.third = speed + 800 + scrollSpeed;
            viewport2.slotB.first = -sideX - (bricks[order[27]].initialSlot.first - bricks[order[17]].initialSlot.first) / cycleLength;
            viewport2.slotB.second = -sideY - (bricks[order[27]].initialSlot.second - bricks[order[17]].initialSlot.second) / cycleLength;
            viewport2.slotB.third = speed + players[0].trackA.third;
            // While phase3 is 1, the viewpoint is pulled away and tilted in proportion to 30 -
            // level2, and the offset vanishes at level2 30. For example, level2 20 adds 1000 to
            // the depth.
            if (phase3 == 1) {
                viewport2.slotA.first -= (30 - level2) * 100;
                viewport2.slotA.second -= (30 - level2) * 50;
                viewport2.slotA.third += (30 - level2) * 100;
                axis.copyFrom(rotateX(axis, (30 - level2) * 6));
            }
        } else {
            sideX = 0;
            sideY = -200 - scrollSpeed / 3;
            int offset = -players[0].countD / 2;
            viewport2.slotA.first = offset;
            viewport2.slotA.second = 0;
            viewport2.slotA.third = speed + 300 + scrollSpeed;
            viewport2.slotB.first = offset - (bricks[order[27]].initialSlot.first - bricks[order[17]].initialSlot.first) / cycleLength;
            viewport2.slotB.second = -sideY - (bricks[order[27]].initialSlot.second - bricks[order[17]].initialSlot.second) / cycleLength;
            viewport2.slotB.third = speed + players[0].trackA.third - 1000;
            if (phase3 == 1) {
                viewport2.slotA.first += (30 - level2) * 100;
                viewport2.slotA.second -= (30 - level2) * 100;
                viewport2.slotA.third += (30 - level2) * 100;
                axis.copyFrom(rotateX(axis, (30 - level2) * 3));
            }
        }
        updateTransform(viewport2, axis);
        // Rows below slot 5 still spin but are not projected this frame.
        for (int slot = 29; slot >= 0; slot--) {
            int brick = order[slot];
            // Brick indices below 15 spin one way and the rest spin the other way.
            if (brick < 15) {
                bricks[brick].spanC += 5;
            } else {
                bricks[brick].spanC -= 5;
            }
            if (slot >= 5) {
                int depth = bricks[brick].initialSlot.third / cycleLength;
                bricks[brick].middleSlot.first = posX - bricks[brick].initialSlot.first - lapCount * depth;
                bricks[brick].middleSlot.second = posY - bricks[brick].initialSlot.second - lapTime * depth;
                bricks[brick].middleSlot.third = speed + bricks[brick].initialSlot.third;
                // Clamps each row's depth to 100 short of the viewpoint depth in slotA.third, so
                // no row is handed to the transform at or beyond that depth.
                if (bricks[brick].middleSlot.third > viewport2.slotA.third - 100) {
                    bricks[brick].middleSlot.third = viewport2.slotA.third - 100;
                }
                point.copyFrom(transformPoint(viewport2, bricks[brick].middleSlot));
                // The transformed depth is kept so drawTrack can skip rows at 500 or more.
                rowY[brick] = point.third;
                bricks[brick].thirdCounter.copyFrom(toScreenPos(attributes, point));
                // The left and right edges are middleSlot minus and plus finalSlot. drawTrack
                // joins them into the road quads.
                point.first = bricks[brick].middleSlot.first - bricks[brick].finalSlot.first;
                point.second = bricks[brick].middleSlot.second - bricks[brick].finalSlot.second;
                point.third = bricks[brick].middleSlot.third;
                point.copyFrom(transformPoint(viewport2, point));
                bricks[brick].firstCounter.copyFrom(toScreenPos(attributes, point));
                point.first = bricks[brick].middleSlot.first + bricks[brick].finalSlot.first;
                point.second = bricks[brick].middleSlot.second + bricks[brick].finalSlot.second;
                point.third = bricks[brick].middleSlot.third;
                point.copyFrom(transformPoint(viewport2, point));
                bricks[brick].secondCounter.copyFrom(toScreenPos(attributes, point));
                if (bricks[brick].spanA >= 2) {
                    initRing(ring, bricks[brick].middleSlot, bricks[brick].spanA, bricks[brick].spanB, bricks[brick].spanC, 2);
                    bricks[brick].history.copyFrom(buildShape(ring, attributes, viewport2));
                }
            }
        }
        // Runs playerCount + 1 times over the three-entry players array, so playerCount must stay
        // within 0..2.
        for (int index = 0; index < playerCount + 1; index++) {
            int depth = players[index].trackA.third / cycleLength;
            opponents[index].board.first = posX - players[index].trackA.first - lapCount * depth;
            opponents[index].board.second = posY - players[index].trackA.second - lapTime * depth;
            opponents[index].board.third = speed + players[index].trackA.third;
            int sway;
            if (difficulty == 0) {
                sway = players[index].countA;
            } else {
                sway = players[index].countA / 10;
            }
            point.first = (bricks[order[27]].initialSlot.first - bricks[order[26]].initialSlot.first) * 2 + sway * sideY / 5;
            point.second = (bricks[order[27]].initialSlot.second - bricks[order[26]].initialSlot.second) * 2 - sway * sideX / 5;
            point.third = -(bricks[order[27]].initialSlot.third - bricks[order[26]].initialSlot.third);
            axis.first = sideX;
            axis.second = sideY;
            axis.third = 0;
            opponents[index].map.copyFrom(buildMatrix(50, point, axis));
            advanceAnimation(opponents[index]);
            players[0].trackD.copyFrom(opponents[index].board);
            if (players[0].flagA != 0) {
                players[0].trackD.second = posY - lapTime * depth;
            }
        }
    }

    void drawSegment(int brick) {
        int[] rgb = new int[3];
        Vector3 point = new Vector3();
        Vector3 normal = new Vector3();
        Context shape = new Context();
        Table20 polygon = new Table20();
        point.first = 0;
        point.second = 0;
        point.third = 1000;
        normal.copyFrom(crossVectors(bricks[brick].finalSlot, point));
        normal.copyFrom(scaleToLength(50, normal));
        for (int lane = 0; lane < 3; lane++) {
            int item = bricks[brick].trio[lane];
            if (item >= 0) {
                // Lanes 0, 1 and 2 sit at -3/4, 0 and +3/4 of finalSlot across the row, raised by
                // a 50-long normal.
                point.first = bricks[brick].middleSlot.first - normal.first - (lane - 1) * (bricks[brick].finalSlot.first * 3 / 4);
                point.second = bricks[brick].middleSlot.second - normal.second - (lane - 1) * (bricks[brick].finalSlot.second * 3 / 4);
                point.third = bricks[brick].middleSlot.third - normal.third;
                // A value of 10 or more draws the white emitter and returns, so later lanes of
                // this row are not drawn in this call.
                if (item >= 10) {
                    buildPentagon(effectEmitters[1], point, packRgb(255, 255, 255));
                    return;
                }
                if (item == 5) {
                    shape.copyFrom(effectEmitters[0]);
                } else {
                    shape.copyFrom(effectEmitters[2]);
                }
                shape.headKey.copyFrom(point);
                polygon.copyFrom(buildShape(shape, attributes, viewport2));
                if (bricks[brick].trio[lane] >= 10) {
                    rgb[0] = colorTable[bricks[brick].trio[lane] - 10][0];
                    rgb[1] = colorTable[bricks[brick].trio[lane] - 10][1];
                    rgb[2] = colorTable[bricks[brick].trio[lane] - 10][2];
                    setColorRgb(rgb[0], rgb[1], rgb[2]);
                } else {
                    rgb[0] = colorTable[bricks[brick].trio[lane]][0];
                    rgb[1] = colorTable[bricks[brick].trio[lane]][1];
                    rgb[2] = colorTable[bricks[brick].trio[lane]][2];
                    setColorRgb(rgb[0], rgb[1], rgb[2]);
                }
                fillPolygon(polygon.valuesA, polygon.valuesB, polygon.count);
                setColorRgb(0, 0, 0);
                drawPolygon(polygon.valuesA, polygon.valuesB, polygon.count);
            }
        }
    }

    // Starts a pulse in the first free slot that travels from (fromX, fromY) to (toX, toY) in the given number of frames.
    void launchPulse(int fromX, int fromY, int toX, int toY, int frames, int kind) {
        byte slot = 0;
        // At most five pulses run at once. When every slot is busy, the request is dropped.
        while (slot < 5) {
            if (effects[slot].hit != 0) {
                slot++;
                continue;
            }
            effects[slot].dodge = toX;
            effects[slot].block = toY;
            // The step truncates toward zero, and drawPulses works back from the target, so the
            // end point is exact but the start can be off. For example, 0 to 100 over 3 frames
            // gives a step of 33, and the first drawn x is 1.
            effects[slot].evade = (toX - fromX) / frames;
            effects[slot].parry = (toY - fromY) / frames;
            // frames must be nonzero because it divides above. Values over 127 wrap when cast to
            // byte.
            effects[slot].miss = (byte) frames;
            effects[slot].crit = (byte) kind;
            effects[slot].hit = 1;
            break;
        }
    }

    void tickPulses() {
        for (byte slot = 0; slot < 5; slot++) {
            if (effects[slot].hit == 1) {
                if (effects[slot].miss > 0) {
                    effects[slot].miss--;
                } else {
                    effects[slot].hit = 0;
                    savedFrame = lastFrame;
                    // Sequence tracking is skipped only when playerCount is 1 and mode is 0.
                    if (playerCount != 1 || mode != 0) {
                        if (lastFrame == 0) {
                            laneTimers[lastFrame] = effects[slot].crit;
                            lastFrame++;
                        } else if (laneTimers[lastFrame - 1] == effects[slot].crit) {
                            if (lastFrame < laneCursor) {
                                if (laneTimers[lastFrame - 1] != 10) {
                                    laneTimers[lastFrame] = effects[slot].crit;
                                }
                                lastFrame++;
                            } else {
                                savedFrame = 9;
                                if (cheatMode) {
                                    streak += cheatLevel * 36;
                                } else {
                                    streak++;
                                }
                                if (streak > bestStreak) {
                                    bestStreak = streak;
                                }
                                flashTimer = 5;
                                // The bonus grows with streak until comboLimit, then stays flat.
                                // For example, with multiplier 2, bonus 10 and limit 5, streak 3
                                // gives 60 and streak 7 gives 100.
                                if (streak < comboLimit[difficulty]) {
                                    hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                                } else {
                                    hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                                }
                                score2 += hitScore;
                            }
                        } else {
                            // A different kind starts a new sequence of length 1 and clears the
                            // streak.
                            laneTimers[0] = effects[slot].crit;
                            lastFrame = 1;
                            streak = 0;
                        }
                    }
                }
            }
        }
    }

    void drawPulses() {
        for (int slot = 0; slot < 5; slot++) {
            if (effects[slot].hit == 1) {
                // The position is measured back from the target by the remaining frame count, so
                // it reaches the target when miss hits 0.
                int x = effects[slot].dodge - effects[slot].evade * effects[slot].miss;
                int y = effects[slot].block - effects[slot].parry * effects[slot].miss;
                int frame;
                // Countdown values 0..2 map straight to frames; higher values alternate frames 2
                // and 3. Each animFrames row therefore needs at least four images.
                if (effects[slot].miss < 3) {
                    frame = effects[slot].miss;
                } else {
                    frame = 2 + effects[slot].miss % 2;
                }
                drawImageAligned(animFrames[effects[slot].crit][frame], x, y, 65552);
            }
        }
    }

    // -4 / 54 steer right, -3 / 52 steer left
    void handleKey(int key) {
        switch (key) {
            case -4:
            case 54:
                // flagB stays within -1..1, one lane per key press.
                if (players[0].flagB < 1) {
                    players[0].flagB++;
                }
                break;
            case -3:
            case 52:
                if (players[0].flagB > -1) {
                    players[0].flagB--;
                }
                break;
            default:
                break;
        }
    }

    void resetGame() {
        setBounds(attributes, 0, 5, 100, 100);
        resetState();
        if (playerCount == 0) {
            spawnRate = opponents[0].costs[0];
        } else {
            spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
        }
        baseSpawnDelay = 150;
        // A higher spawnRate narrows the random extra delay. A rate of 20 gives a range of 40, and
        // a rate of 100 gives 0.
        spawnRange = 50 * (100 - spawnRate) / 100;
        spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
        if (mode == 1) {
            level = 5;
        }
        lastFrame = 0;
        // -1 marks an empty entry. With lastFrame at 0, the next pulse starts a fresh sequence.
        for (int i = 0; i < 5; i++) {
            laneTimers[i] = -1;
        }
        for (int i = 0; i < 5; i++) {
            effects[i].reset();
        }
        hitFlags[0] = -1;
        hitFlags[1] = -1;
        cooldownTicks = 0;
        chainCount = 0;
        pauseFrames = 0;
        lockTimer = 0;
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }
        angle3 = 0;
        scrollSpeed = 0;
        initTunnel(400, 700, true, 0);
        // Players are reset after initLayout and before the start position is copied, so the copy
        // from brick 2 is not cleared.
        for (int i = 0; i < 3; i++) {
            players[i].reset();
        }
        players[0].trackA.copyFrom(bricks[2].initialSlot);
        players[0].flagB = 0;
        players[0].countA = 0;
        players[0].countD = 0;
    }

    boolean enterScreen() {
        explosionY = packRgb(239, 221, 255);
        setColor(explosionY);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
        explosionTimer = 0;
        anchors[0].x = statusTextX;
        anchors[0].y = statusTextY;
        return true;
    }

    void onPause() {}

    void updateGame3() {
        // Speed climbs by 10 per tick to 300, then by 1 up to a level cap. The cap is 300 +
        // level*20 below level 8, then 450 + (level-8)*10 with 550 as the ceiling. Level 5 caps at
        // 400, level 12 at 490, and level 18 or higher at 550.
        if (scrollSpeed < 300) {
            scrollSpeed += 10;
        } else if (level < 8) {
            if (scrollSpeed < 300 + level * 20) {
                scrollSpeed++;
            }
        } else if (scrollSpeed < 550 && scrollSpeed < 450 + (level - 8) * 10) {
            scrollSpeed++;
        }
        for (int i = 0; i < 30; i++) {
            bricks[i].initialSlot.third += scrollSpeed;
        }
        spawnTimer2 += scrollSpeed;
        // A while loop, not an if, so one tick can recycle several rows when scrollSpeed exceeds
        // cycleLength. The test is strict, so spawnTimer2 may end equal to cycleLength.
        while (spawnTimer2 > cycleLength) {
            spawnTimer2 -= cycleLength;
            if (level < maxLevel2) {
                levelTimer++;
                // A level-up needs 80 + level*5 recycled rows, for example 95 at level 3, and
                // stops at maxLevel2.
                if (levelTimer == 80 + level * 5) {
                    levelTimer = 0;
                    level++;
                }
            }
            // The farthest row is recycled to the front of the track.
            int recycled = order[29];
            // The recycled row is emptied of its ring and all three lane items before it is
            // shifted in.
            bricks[recycled].spanA = 0;
            for (int j = 0; j < 3; j++) {
                bricks[recycled].trio[j] = -1;
            }
            // This shifts every row one slot back so the recycled row takes slot 0. Each row is
            // then nudged by the drift times its new slot.
            for (int j = 29; j > 0; j--) {
                order[j] = order[j - 1];
            }
            order[0] = recycled;
            advanceSegment(0);
            for (int j = 0; j < 30; j++) {
                bricks[order[j]].initialSlot.first += lapCount * j;
                bricks[order[j]].initialSlot.second += lapTime * j;
            }
        }
        if (spawnTimer > 0) {
            spawnTimer--;
        }
        // The timed bonus is paid once every baseScore + 1 ticks.
        if (gearTimer < baseScore[difficulty]) {
            gearTimer++;
        } else {
            if (cheatMode) {
                score2 += bonusGainA[difficulty] * multiplier * cheatLevel * 3 * 100;
            } else {
                score2 += bonusGainA[difficulty] * multiplier;
            }
            gearTimer = 0;
        }
        for (int player = 0; player <= playerCount; player++) {
            updatePlayer2(player);
            int row = order[27];
            hitFlags[player] = -1;
            for (int lane = 0; lane < 3; lane++) {
                // Only the row at order[27] is tested. The depth window equals this tick's
                // scrollSpeed, which is the distance every row moved this tick. Values 0..19 are
                // items not yet taken.
                if (bricks[row].trio[lane] < 20 && bricks[row].trio[lane] >= 0 && abs(players[player].trackA.third - bricks[row].initialSlot.third) <= scrollSpeed) {
                    // Lane centres sit at -3/4, 0 and +3/4 of maxVelocity. For example,
                    // maxVelocity 200 gives -150, 0 and 150, and a hit needs countD within 119 of
                    // that centre.
                    int laneOffset = (lane - 1) * maxVelocity * 3 / 4;
                    if (abs(players[player].countD - laneOffset) < 120) {
                        // Kind 5 takes no score. It pins the player's depth to the row and sets
                        // phase3 to 4. patternIndex only counts when completed[0] is 0 and the player is
                        // within 49 of the centre.
                        if (bricks[row].trio[lane] == 5) {
                            if (players[0].trackA.third < bricks[row].initialSlot.third) {
                                players[0].trackA.third = bricks[row].initialSlot.third;
                            }
                            if (completed[0] == 0 && abs(players[0].countD) < 50) {
                                patternIndex++;
                            }
                            phase3 = 4;
                        } else {
                            score2 += comboBonus[difficulty] * multiplier;
                            // Kind 10 continues any streak without changing the current kind. Any
                            // other new kind becomes current and resets streak to 0.
                            if (cameraHeight2 != bricks[row].trio[lane] && bricks[row].trio[lane] != 10) {
                                cameraHeight2 = bricks[row].trio[lane];
                                streak = 0;
                            } else {
                                streak++;
                                flashTimer = 5;
                                if (bestStreak < streak) {
                                    bestStreak = streak;
                                }
                                if (streak < comboLimit[difficulty]) {
                                    hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                                } else {
                                    hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                                }
                                score2 += hitScore;
                            }
                            if (bricks[row].trio[lane] == 10) {
                                hitCount++;
                                hook(50, 50, effectId);
                                explosionX = 0;
                                explosionFrame = 0;
                            } else {
                                hitCounts[bricks[row].trio[lane]]++;
                            }
                            // Adding 20 marks the item as taken. The "< 20" test above then skips
                            // it on later ticks, and drawSegment still sees it as 10 or more.
                            bricks[row].trio[lane] += 20;
                        }
                    } else {
                        // An occupied lane the player is not in still adds the base score.
                        score2 += comboBonus[difficulty] * multiplier;
                    }
                }
            }
        }
        updateGauges();
    }

    void updatePlayer2(int player) {
        // countA is half the remaining distance to the lane target flagB * maxVelocity/2, so
        // countD eases in. For example, with maxVelocity 200 and flagB 1, countD goes 0, 50, 75,
        // 87 and so on toward 100.
        players[player].countA = (players[player].flagB * (maxVelocity >> 1) - players[player].countD) / 2;
        players[player].countD += players[player].countA;
        pointA.x = bricks[order[27]].finalSlot.first + (bricks[order[27]].finalSlot.first - bricks[order[28]].finalSlot.first) * spawnTimer2 / cycleLength;
        pointA.y = bricks[order[27]].finalSlot.second + (bricks[order[27]].finalSlot.second - bricks[order[28]].finalSlot.second) * spawnTimer2 / cycleLength;
        pointB.x = bricks[order[27]].initialSlot.first + (bricks[order[27]].initialSlot.first - bricks[order[28]].initialSlot.first) * spawnTimer2 / cycleLength;
        pointB.y = bricks[order[27]].initialSlot.second + (bricks[order[27]].initialSlot.second - bricks[order[28]].initialSlot.second) * spawnTimer2 / cycleLength;
        // The lateral offset is applied along the row's finalSlot direction, scaled by countD /
        // maxVelocity.
        players[player].trackA.first = pointB.x + pointA.x * players[player].countD / maxVelocity;
        players[player].trackA.second = pointB.y + pointA.y * players[player].countD / maxVelocity;
    }

    void updateGauges() {
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }
        // The ring angle steps by 4 and repeats every 90 frames (0..356). Gauge 2 below steps by 6
        // and repeats every 60 frames.
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 70, frameCounter % 90 * 4, 2);
        for (int i = 0; i < effectEmitters[0].stateA; i += 2) {
            // Halving the first two coordinates of every even-indexed vertex alternates long and
            // short points around the ring.
            effectEmitters[0].keys[i].first = effectEmitters[0].keys[i].first >> 1;
            effectEmitters[0].keys[i].second = effectEmitters[0].keys[i].second >> 1;
        }
        initRing(effectEmitters[1], effectEmitters[1].headKey, 5, 70, frameCounter % 90 * 4, 2);
        // angle3 stays within 0..359.
        angle3 += 10;
        if (angle3 >= 360) {
            angle3 -= 360;
        }
        for (int i = 0; i < effectEmitters[1].stateA; i++) {
            effectEmitters[1].keys[i].copyFrom(rotateZ(effectEmitters[1].keys[i], angle3));
        }
        initRing(effectEmitters[2], effectEmitters[2].headKey, 4, 50, frameCounter % 60 * 6, 2);
    }

    void drawLevel1() {
        updateTrack();
        drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        pointA.copyFrom(bricks[order[5]].thirdCounter);
        explosionTimer += 37 + scrollSpeed / 100;
        explosionCount = 5 + scrollSpeed / 100;
        int slot = 0;
        // At most one spark is started per frame. Once all 24 are active, none is added.
        while (slot < 24) {
            if (drops[slot].frames != 0) {
                slot++;
                continue;
            }
            drops[slot].weeks = explosionCount * sin(explosionTimer) >> 10;
            drops[slot].minutes = explosionCount * cos(explosionTimer) >> 10;
            drops[slot].seconds = 10 * sin(explosionTimer) >> 10;
            drops[slot].days = 10 * cos(explosionTimer) >> 10;
            drops[slot].frames = 1;
            break;
        }
        setColorRgb(77, 177, 255);
        for (int i = 0; i < 24; i++) {
            if (drops[i].frames == 1) {
                drops[i].seconds += drops[i].weeks;
                drops[i].days += drops[i].minutes;
                pointB.x = pointA.x + drops[i].seconds;
                pointB.y = pointA.y + drops[i].days;
                // A spark that leaves the screen is still drawn this frame and freed for the next.
                if (pointB.x < 0 || pointB.x > screenWidth) {
                    drops[i].frames = 0;
                }
                if (pointB.y < 0 || pointB.y > screenHeight) {
                    drops[i].frames = 0;
                }
                int radius = abs(drops[i].seconds) / 10;
                fillArc(pointB.x - radius, pointB.y - radius, radius * 2, radius * 2, 0, 360);
            }
        }
        drawTrack();
        if (cameraHeight2 >= 0) {
            // The vertical bob cycles through 0, 2 and 4 pixels.
            int bob = frameCounter % 3 * 2;
            drawImageAligned(petImages[cameraHeight2], 55, screenHeight - 30 + bob, 272);
            drawImageAligned(digitImages[0], 55, screenHeight - 50 + bob, 272);
        }
        drawHud();
        drawPlayerStatus();
        drawCombo(screenWidth - 70, 40);
    }

    void drawTrack() {
        int[] xs = new int[4];
        int[] ys = new int[4];
        // Only slots 8..28 are drawn. The neighbour is found by brick index, wrapping from 0 to
        // 29, not by slot order.
        for (int slot = 8; slot < 29; slot++) {
            int brick = order[slot];
            if (rowY[brick] < 500) {
                int previous = brick - 1;
                if (previous < 0) {
                    previous = 29;
                }
                xs[0] = bricks[brick].firstCounter.x;
                ys[0] = bricks[brick].firstCounter.y;
                xs[1] = bricks[previous].firstCounter.x;
                ys[1] = bricks[previous].firstCounter.y;
                xs[2] = bricks[previous].secondCounter.x;
                ys[2] = bricks[previous].secondCounter.y;
                xs[3] = bricks[brick].secondCounter.x;
                ys[3] = bricks[brick].secondCounter.y;
                // When the near edge lies below the far edge on screen, the edge is drawn first
                // and the fill covers it. Otherwise the edge is drawn on top.
                if (ys[0] > ys[1]) {
                    drawSegment(brick);
                    setColorRgb(128, 128, 128);
                } else {
                    int shade = bricks[brick].rank * 16;
                    setColor(bricks[brick].rank);
                }
                fillPolygon(xs, ys, 4);
                if (ys[0] <= ys[1]) {
                    drawSegment(brick);
                }
                // The opponent is drawn right after the row in slot 27, so rows later in the loop
                // paint over it.
                if (slot == 27) {
                    pointA.copyFrom(projectToScreen(opponents[0].board, attributes, viewport2));
                    setColorRgb(128, 128, 128);
                    fillArc(pointA.x - 8, pointA.y - 4, 17, 9, 0, 360);
                    renderCharacter(opponents[0], viewport2, attributes);
                    // The explosion set up on collecting kind 10 plays four frames, then
                    // explosionX returns to -1.
                    if (explosionX >= 0) {
                        dropX = opponents[explosionX].players[0].origin.x;
                        dropY = opponents[explosionX].players[0].origin.y;
                        drawImageAligned(explosionImages[explosionFrame], dropX, dropY, 65552);
                        explosionFrame++;
                        if (explosionFrame == 4) {
                            explosionFrame = 0;
                            explosionX = -1;
                        }
                    }
                }
            }
        }
    }

    void updateEnemy(int moveOnly) {
        reseedRandom();
        if (renderY == 0) {
            if (moveDirX == 0) {
                if (randomRange(0, 100) < 50) {
                    moveDirX = -1;
                } else {
                    moveDirX = 1;
                }
            } else {
                moveDirX = 0;
            }
            if (moveDirX == 0) {
                // Each axis alternates between a pause and a move. The pause length shrinks with
                // the level, and during a pause the offset snaps to the gap between units 1 and 2.
                renderY = randomRange(10, 50 - level);
            } else {
                int range = 500 - level * 5;
                playerY = randomRange(30, 50 + level) / 10;
                renderY = randomRange(30, 50 + level);
            }
        } else {
            renderY--;
        }
        if (moveDirX == 0) {
            velX = bricks[order[1]].initialSlot.first - bricks[order[2]].initialSlot.first;
        } else {
            velX += playerY * moveDirX;
        }
        if (timerY == 0) {
            if (moveDirY == 0) {
                if (randomRange(0, 100) < 50) {
                    moveDirY = -1;
                } else {
                    moveDirY = 1;
                }
            } else {
                moveDirY = 0;
            }
            if (moveDirY == 0) {
                timerY = randomRange(10, 35 - level);
            } else {
                int range = 500 - level * 5;
                playerDir = randomRange(20, 60 + level) / 10;
                timerY = randomRange(30, 50 + level);
            }
        } else {
            timerY--;
        }
        if (moveDirY == 0) {
            velY = bricks[order[1]].initialSlot.second - bricks[order[2]].initialSlot.second;
        } else {
            velY += playerDir * moveDirY;
        }
        // Unit 0 trails unit 1 by cycleLength in depth and copies its lateral and vertical
        // position plus the drift.
        bricks[order[0]].initialSlot.first = bricks[order[1]].initialSlot.first + velX;
        bricks[order[0]].initialSlot.second = bricks[order[1]].initialSlot.second + velY;
        bricks[order[0]].initialSlot.third = bricks[order[1]].initialSlot.third - cycleLength;
        bricks[order[0]].finalSlot.first = maxVelocity;
        bricks[order[0]].finalSlot.second = 0;
        bricks[order[0]].finalSlot.third = 0;
        bricks[order[0]].rank = packRgb(skyColors[dirIndex][0], skyColors[dirIndex][1], skyColors[dirIndex][2]);
        // color index swings back and forth between 0 and 3
        dirIndex += dirStep;
        // dirStep must be +1 or -1 so that the index lands exactly on 0 or 3. Otherwise it would
        // run past the rows of skyColors.
        if (dirIndex == 0 || dirIndex == 3) {
            dirStep *= -1;
        }
        if (moveOnly == 1) {
            return;
        }
        if (cooldownTicks == 0) {
            int lane = randomRange(0, 3);
            // Hitting the same lane again shifts it by a random step modulo 3, so chainCount stays
            // within 0..2.
            if (chainCount == lane) {
                chainCount = (lane + randomRange(1, 3)) % 3;
            } else {
                chainCount = lane;
            }
            randomRange(0, 100);
            if (randomRange(0, 100) < 80) {
                pauseFrames = 5;
            } else {
                pauseFrames = randomRange(0, 2 + level / 7);
            }
            lockTimer = 1;
            int roll = randomRange(0, 100);
            int pause;
            // The thresholds drop as the level rises, making short pauses likelier. At level 5:
            // below 20 gives 3, below 50 gives 2, below 75 gives 1, otherwise 0.
            if (roll < 30 - level * 2) {
                pause = 3;
            } else if (roll < 60 - level * 2) {
                pause = 2;
            } else if (roll < 80 - level) {
                pause = 1;
            } else {
                pause = 0;
            }
            // lockTimer is 1 and pause is 0..3, so the timer is 1..4 in mode 0 and 0..3 in mode 1.
            // A 0 rerolls on the next call without filling lanes in between.
            cooldownTicks = lockTimer + pause - mode;
        } else {
            for (int lane = 0; lane < 3; lane++) {
                if (lane == chainCount && lockTimer > 0) {
                    // A type-10 drop replaces the regular type only when spawnTimer has run out,
                    // and then spawnTimer is rearmed.
                    if (spawnTimer == 0) {
                        bricks[order[0]].trio[lane] = 10;
                        spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
                    } else {
                        bricks[order[0]].trio[lane] = pauseFrames;
                    }
                    lockTimer--;
                } else {
                    // Lanes left at -1 are skipped by drawUnits.
                    bricks[order[0]].trio[lane] = -1;
                }
            }
            cooldownTicks--;
        }
    }

    void drawUnits(int index) {
        Vector3 star = new Vector3();
        Coords brick = new Coords();
        Context stars = new Context();
        Table20 brickShape = new Table20();

        // The block size is one sixteenth of the slot span and is used as the half-length of the
        // lane line.
        int blockSize = (bricks[index].secondCounter.x - bricks[index].firstCounter.x) >> 4;

        for (int k = 0; k < 3; k++) {
            int brickTypes = bricks[index].trio[k];
            if (brickTypes < 0) {
                continue;
            }

            if (brickTypes < 20) {
                // Lane 1 is centred, and lanes 0 and 2 sit half of finalSlot.first to either side.
                star.first = bricks[index].middleSlot.first - (k - 1) * (bricks[index].finalSlot.first >> 1);
                star.second = bricks[index].middleSlot.second + 100;
                star.third = bricks[index].middleSlot.third;

                if (brickTypes == 10) {
                    buildPentagon(effectEmitters[1], star, packRgb(0, 0, 0));
                } else {
                    if (brickTypes == 5) {
                        stars.copyFrom(effectEmitters[0]);
                    } else {
                        stars.copyFrom(effectEmitters[2]);
                    }
                    stars.headKey.copyFrom(star);
                    brickShape.copyFrom(buildShape(stars, attributes, viewport2));

                    setColorRgb(colorTable[brickTypes][0], colorTable[brickTypes][1], colorTable[brickTypes][2]);

                    fillPolygon(brickShape.valuesA, brickShape.valuesB, brickShape.count);

                    setColorRgb(64, 64, 64);

                    drawPolygon(brickShape.valuesA, brickShape.valuesB, brickShape.count);
                }
                //画线
                star.second -= 100;
                brick.copyFrom(projectToScreen(star, attributes, viewport2));
                setColorRgb(0, 0, 0);

                drawLine(brick.x - blockSize, brick.y, brick.x + blockSize, brick.y);
            } else {
                if (brickTypes == 5) {
                    stars.copyFrom(effectEmitters[0]);
                } else if (brickTypes == 10) {
                    stars.copyFrom(effectEmitters[1]);
                } else {
                    stars.copyFrom(effectEmitters[2]);
                }

                stars.headKey.first = opponents[0].board.first;
                stars.headKey.second = opponents[0].board.second + 200;
                stars.headKey.third = opponents[0].board.third;
                brickShape.copyFrom(buildShape(stars, attributes, viewport2));

                // Grey falls off with depth at one tenth: a depth gap of 1500 gives 150.
                // setColorRgb needs the result to stay in 0..255.
                int value3 = (bricks[index].initialSlot.third - players[0].trackA.third) / 10;
                setColorRgb(value3, value3, value3);

                drawPolygon(brickShape.valuesA, brickShape.valuesB, brickShape.count);
            }
        }
    }

    void handleKey11(int keyCode) {
        switch (keyCode) {
            case -4:
            case Canvas.KEY_NUM6:
                // Direction keys are ignored while the player is jumping or falling (flagA != 0).
                // flagC is consumed by updatePlayer.
                if (players[0].flagA != 0) return;
                players[0].flagC = 2;
                return;
            case -3:
            case Canvas.KEY_NUM4:
                if (players[0].flagA != 0) return;
                players[0].flagC = 1;
                return;
        }
    }

    void initLevel2() {
        setBounds(attributes, 0, 2, 100, 100);
        resetState();
        if (playerCount == 0) {
            spawnRate = opponents[0].costs[0];
        } else {
            spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
        }
        baseSpawnDelay = 50;
        // A higher spawnRate narrows the random spread: spawnRate 60 gives a spread of 20, so the
        // first delay is 50..70.
        spawnRange = 50 * (100 - spawnRate) / 100;
        spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
        if (mode == 1) {
            level = 5;
        }
        for (int i = 0; i < 8; i++) {
            bubbles2[i].reset();
        }
        heroIndex = 0;
        bonusCount = 2;
        scoreRoll = 0;
        // Row 0 is prepared by hand as the starting row, with cells 1..3 set so the player stands
        // on one. generateRow fills only rows 1..7.
        bubbles2[heroIndex].bandCount = 6000;
        bubbles2[heroIndex].levels[bonusCount - 1] = 1;
        bubbles2[heroIndex].levels[bonusCount] = 1;
        bubbles2[heroIndex].levels[bonusCount + 1] = 1;
        for (int i = 1; i < 8; i++) {
            generateRow(i);
        }
        if (mode == 0) {
            cameraHeight2 = 2000;
        } else {
            cameraHeight2 = 1000;
        }
        cameraDir = 1;
        for (int i = 0; i < 5; i++) {
            bones[i].reset();
        }
        scrollSpeed = 0;
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }
        angle3 = 0;
        initRing(effectEmitters[0], effectEmitters[0].headKey, 6, 400, angle3, 1);
        initRing(effectEmitters[1], effectEmitters[1].headKey, 5, 300, 45, 2);
        initRing(effectEmitters[2], effectEmitters[2].headKey, 4, 400, angle3, 0);
        for (int i = 0; i < 3; i++) {
            players[i].reset();
        }
        players[0].flagC = 0;
        players[0].flagB = 1;
        players[0].flagA = 0;
        players[0].countK = 0;
        players[0].countD = 0;
        players[0].countE = 2;
        // With countE 2 on row 0, the player starts at x = 0.
        players[0].trackA.first = players[0].countE * 1000 + players[0].countD % 2 * 500 - 2000;
        players[0].trackA.second = 0;
        players[0].trackA.third = bubbles2[players[0].countD].bandCount;
    }

    boolean loadResources2() {
        explosionY = packRgb(107, 207, 255);
        setColor(explosionY);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);

        {
            backgroundImage2 = loadImage("i_gameback_C");
            // Tiles are 10 px wide. The extra tile covers a width that is not a multiple of 10: a
            // width of 176 draws 18 tiles.
            for (int i = 0; i < 1 + screenWidth / 10; i++) {
                drawImageRegion(bufferGraphics, i * 10, 0, 10, 70, backgroundImage2, 0, 0);
            }
            // The background is needed only for this one draw into the buffer, so the reference is
            // dropped right away.
            backgroundImage2 = null;

            explosionTimer = 0;
            anchors[0].x = statusTextX;
            anchors[0].y = statusTextY;

            // loadedFlags[2] guards against loading twice, and freeImages clears it again.
            if (loadedFlags[2] == 0) {
                for (int i = 0; i < 10; i++) {
                    imageName = "i_C" + i;
                    barImages2[i] = loadImage(imageName);
                }
                loadedFlags[2] = 1;
                System.out.println("LoadImage C ==== " + difficulty + "  " + loadedFlags[difficulty]);
            }
        }
        return true;
    }

    void freeImages() {
        int i;
        if (loadedFlags[2] == 1) {
            for (i = 0; i < 10; i++) {
                barImages2[i] = null;
                System.out.println("FreeImage C ==== " + i);
            }
            loadedFlags[2] = 0;
        }
    }

    void updateFrame4() {
        // Speed climbs by 10 per frame up to 200, then by 1 per frame up to 200 + 5*level.
        if (scrollSpeed < 200) {
            scrollSpeed += 10;
        } else if (scrollSpeed < 200 + level * 5) {
            scrollSpeed++;
        }
        // A level lasts 100 + 10*level frames. At level 3 that is 131 frames including the reset
        // frame.
        if (levelTimer < 100 + level * 10) {
            levelTimer++;
        } else {
            levelTimer = 0;
            if (level < maxLevel2) {
                level++;
            }
        }

        if (mode == 0) {
            // In mode 0 the camera height shrinks by 15 per frame while it is above both 800 and
            // 2000 - 150*level. In mode 1 it bounces between 1000 and 1500 in steps of 10.
            if (cameraHeight2 > 800 && cameraHeight2 > 2000 - level * 150) {
                cameraHeight2 -= 15;
            }
        } else {
            if (cameraHeight2 >= 1500) {
                cameraDir = -1;
            } else if (cameraHeight2 <= 1000) {
                cameraDir = 1;
            }
            cameraHeight2 += cameraDir * 10;
        }
        for (int i = 0; i < 8; i++) {
            bubbles2[i].bandCount += scrollSpeed;
            // Rows that scroll past 9000 are regenerated, so the eight rows are recycled.
            if (bubbles2[i].bandCount > 9000) {
                generateRow(i);
            }
        }
        if (spawnTimer > 0) {
            spawnTimer--;
        }
        // The player update runs after the rows have scrolled, so positions snap to this frame's
        // band positions.
        updatePlayer(0);
        updateProjectiles();
    }

    void updatePlayer(int flag) {
        if (players[0].flagC != 0) {
            players[0].trackC.copyFrom(players[0].trackA);
            if (players[0].flagC == 1) {
                if (flags[1][0] < 10) {
                    // flags[1][1] increases when the new direction reverses the previous one and
                    // resets to 0 otherwise.
                    if (flags[1][0] == -1) {
                        flags[1][1]++;
                    } else {
                        flags[1][1] = 0;
                    }
                    flags[1][0] = 1;
                }
                players[0].flagB = 1;
                // Rows are staggered, so the column index changes only when leaving an odd row for
                // this direction, or an even row for the other.
                if (players[0].countD % 2 == 1) {
                    players[0].countE++;
                }
            } else if (players[0].flagC == 2) {
                if (flags[1][0] < 10) {
                    if (flags[1][0] == 1) {
                        flags[1][1]++;
                    } else {
                        flags[1][1] = 0;
                    }
                    flags[1][0] = -1;
                }
                players[0].flagB = -1;
                if (players[0].countD % 2 == 0) {
                    players[0].countE--;
                }
            }
            // When flag is 0 and the current row equals heroIndex, the move ends the round with
            // phase3 = 4 instead of starting a jump.
            if (flag == 0 && players[0].countD == heroIndex) {
                flags[0][0] = 1;
                phase3 = 4;
                return;
            }

            // next row
            players[0].countD++;

            if (players[0].countD >= 8) {
                players[0].countD -= 8;
            }
            players[0].flagC = 0;
            // This uses the same depth threshold as the guide line drawn in drawScene while level
            // < 2. A jump that starts past it extends the streak, and any other jump resets the
            // streak to zero.
            if (players[0].trackA.third > 8000 - cameraHeight2) {
                streak++;
                flashTimer = 5;
                if (streak > bestStreak) {
                    bestStreak = streak;
                }
                // The per-jump bonus grows with the streak until comboLimit, then stays flat. For
                // example, with streak 3, bonusMultipliers 10 and multiplier 2, hitScore is 60.
                if (streak < comboLimit[difficulty]) {
                    hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                } else {
                    hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                }

                score2 += hitScore;
            } else {
                streak = 0;
            }
            //calc forward V
            players[0].flagA = 1;
            players[0].countK = 0;

            // A jump is meant to span three frames: 500/3 = 166 sideways per frame, and the
            // forward step closes the gap to the target row's band position plus three frames of
            // scrolling. The flagA == 1 branch below already runs in this same call.
            players[0].trackB.first = players[0].flagB * 500 / 3;
            players[0].trackB.second = 0;
            players[0].trackB.third = (bubbles2[players[0].countD].bandCount +
                    scrollSpeed * 3 - players[0].trackC.third) / 3;

        }
        if (players[0].flagA == 0) {
            // Odd rows are shifted half a column (500), so x = countE*1000 + (countD%2)*500 -
            // 2000. With countE 2 on an even row, x is 0.
            players[0].trackA.first = players[0].countE * 1000 + players[0].countD % 2 * 500 - 2000;
            players[0].trackA.second = -100;
            players[0].trackA.third = bubbles2[players[0].countD].bandCount;
            // A row that scrolls past 8000 drops the player into the falling state, keeping the
            // current scroll speed as forward speed.
            if (players[0].trackA.third > 8000) {
                players[0].trackB.first = 0;
                players[0].trackB.second = 0;
                players[0].trackB.third = scrollSpeed;
                players[0].flagA = 2;
            }
        } else if (players[0].flagA == 1) {
            players[0].trackA.first += players[0].trackB.first;
            players[0].trackA.second = 500 * sin(players[0].countK * 180 / 3) >> 10;
            players[0].trackA.third += players[0].trackB.third;
            players[0].countK++;
            // countK is 1 after the starting call and 2 after the next one, so the landing check
            // comes after two steps. The flagA == 0 branch on the following frame snaps the player
            // onto the row.
            if (players[0].countK >= 2) {
                if (bubbles2[players[0].countD].levels[players[0].countE] != 0) {
                    int bone = 0;
                    for (bone = 0; bone < 5; bone++) {
                        // The landing effect goes into the first free slot of five. If all five
                        // are busy, no effect is shown.
                        if (bones[bone].zone == 0) {
                            bones[bone].offset.first = players[0].countE * 1000 + players[0].countD % 2 * 500 - 2000;
                            bones[bone].offset.second = 0;
                            bones[bone].offset.third = bubbles2[players[0].countD].bandCount;
                            bones[bone].layer = 0;
                            bones[bone].zone = 1;
                            break;
                        }
                    }
                    // A cell value of 10 is converted to 1, so it counts for hitCount and the
                    // explosion only once.
                    if (bubbles2[players[0].countD].levels[players[0].countE] == 10) {
                        bubbles2[players[0].countD].levels[players[0].countE] = 1;
                        hitCount++;
                        hook(50, 50, effectId);

                        explosionX = 0;
                        explosionFrame = 0;
                    }
                    players[0].countK = 0;
                    players[0].flagA = 0;

                    if (cheatMode) {
                        score2 += comboBonus[difficulty] * multiplier * cheatLevel * 3 * 100;
                    } else {
                        score2 += comboBonus[difficulty] * multiplier;
                    }
                } else {
                    players[0].flagA = 2;
                }
            }
        } else if (players[0].flagA == 2) {
            // Falling adds -100 per frame to the vertical speed. Before depth 8000 the round ends
            // just below the row height. Past 8000 the player may drop to -2000 first.
            players[0].trackB.second -= 100;
            players[0].trackA.first += players[0].trackB.first;
            players[0].trackA.second += players[0].trackB.second;
            players[0].trackA.third += players[0].trackB.third;
            if (players[0].trackA.third < 8000) {
                if (players[0].trackA.second < -100) {
                    phase3 = 4;
                }
            } else {
                if (players[0].trackA.second < -2000) {
                    phase3 = 4;
                }
            }
        }

        // advance the landing effects
        for (int bone = 0; bone < 5; bone++) {
            if (bones[bone].zone == 1) {
                bones[bone].offset.third += scrollSpeed;
                // Each landing effect runs layers 0..5, which is six frames, and then frees its
                // slot.
                if (bones[bone].layer < 5) {
                    bones[bone].layer++;
                } else {
                    bones[bone].layer = 0;
                    bones[bone].zone = 0;
                }
            }
        }
    }

    void updateProjectiles() {
        // Emitters are rebuilt from a reset every frame so rotations never stack up. angle3 stays
        // in 0..359 in steps of 10.
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }
        angle3 += 10;
        if (angle3 >= 360) {
            angle3 -= 360;
        }
        initRing(effectEmitters[0], effectEmitters[0].headKey, 6, 400, angle3, 1);
        initRing(effectEmitters[1], effectEmitters[1].headKey, 5, 300, 45, 2);

        for (int i = 0; i < effectEmitters[1].stateA; i++) {
            effectEmitters[1].keys[i].copyFrom(rotateX(effectEmitters[1].keys[i], angle3));
        }

        initRing(effectEmitters[2], effectEmitters[2].headKey, 8, 400, angle3, 1);

        // Emitter 2 is set up with eight points and then scaled to half width and half height.
        for (int i = 0; i < effectEmitters[2].stateA; i++) {
            effectEmitters[2].keys[i].first /= 2;
            effectEmitters[2].keys[i].second /= 2;
        }
    }

    void drawLevel2() {
        Vector3 point = new Vector3();
        viewport2.slotB.first = 500;
        viewport2.slotB.second = 0;
        viewport2.slotB.third = 5000;
        viewport2.slotA.first = -500;
        viewport2.slotA.second = -4000;
        viewport2.slotA.third = 9000;
        cloudPos.first = 0;
        cloudPos.second = 0;
        cloudPos.third = 1000;
        if (phase3 == 1) {
            // The intro offset shrinks to zero as level2 reaches 30.
            viewport2.slotA.first += (30 - level2) * 200;
            viewport2.slotA.second += (30 - level2) * 100;
            viewport2.slotA.third += (30 - level2) * 100;
        } else if (mode == 1) {
            // camera sways between random limits
            if (colorStep == 0) {
                colorStep = 1;
            }
            // The sway reverses once it passes the current limit and then picks a new random limit
            // on the opposite side.
            if (colorStep > 0 && direction > targetAngle) {
                targetAngle = -30 - randomRange(0, 20);
                colorStep *= -1;
            } else if (colorStep < 0 && direction < targetAngle) {
                targetAngle = 20 + randomRange(0, 10);
                colorStep *= -1;
            }
            direction += colorStep;
            cloudPos.copyFrom(rotateX(cloudPos, direction));
        }
        updateTransform(viewport2, cloudPos);
        drawMenu2();
        drawWaves();
        aimCannon();
        if (explosionX >= 0) {
            dropX = opponents[explosionX].players[0].origin.x;
            dropY = opponents[explosionX].players[0].origin.y;
            drawImageAligned(explosionImages[explosionFrame], dropX, dropY, 65552);
            explosionFrame++;
            // The explosion plays four frames, and then targetIndex -1 hides it.
            if (explosionFrame == 4) {
                explosionFrame = 0;
                explosionX = -1;
            }
        }
        if (menuFlag == 1) {
            anchors[0].x = screenWidth - 30;
            anchors[0].y = screenHeight;
            if (phase3 == 1) {
                anchors[0].x += (30 - level2) * 5;
                anchors[0].y += (30 - level2) * 5;
            } else {
                anchors[0].x += faceFrames;
                anchors[0].y += faceFrames;
            }
            // bubbleCount moves on every third frame and cycles 0..2. That index picks the column of
            // faceOffsetsX and faceOffsetsY, which each have three columns.
            if (faceFrames < 2) {
                faceFrames++;
            } else {
                if (bubbleCount < 2) {
                    bubbleCount++;
                } else {
                    bubbleCount = 0;
                }
                faceFrames = 0;
            }
            for (int i = 0; i < 5; i++) {
                pointA.x = anchors[0].x - faceOffsetsX[i][bubbleCount];
                pointA.y = anchors[0].y - faceOffsetsY[i][bubbleCount];
                // HUD rows 0..4 use images 5..9, which loadResources2 loads as part of barImages2.
                drawImageAligned(barImages2[i + 5], pointA.x, pointA.y, 256);
            }
        }
        if (level < 2) {
            // guide line with a triangle at each end and a marker in the middle
            point.first = 2700;
            point.second = 0;
            point.third = 8000 - cameraHeight2;
            pointA.copyFrom(projectToScreen(point, attributes, viewport2));
            point.first = 2700;
            point.second = 0;
            point.third = 8000;
            pointB.copyFrom(projectToScreen(point, attributes, viewport2));
            setColorRgb(255, 255, 255);
            drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
            // The line is drawn twice, one pixel apart, to make it two pixels wide.
            drawLine(pointA.x + 1, pointA.y, pointB.x + 1, pointB.y);
            point.first = 2500;
            point.second = 0;
            point.third = 8000 - cameraHeight2 + 200;
            pointC.copyFrom(projectToScreen(point, attributes, viewport2));
            point.first = 2900;
            pointD.copyFrom(projectToScreen(point, attributes, viewport2));
            trailX[0] = pointA.x;
            trailY[0] = pointA.y;
            trailX[1] = pointC.x;
            trailY[1] = pointC.y;
            trailX[2] = pointD.x;
            trailY[2] = pointD.y;
            fillPolygon(trailX, trailY, 3);
            point.first = 2500;
            point.second = 0;
            point.third = 7800;
            pointC.copyFrom(projectToScreen(point, attributes, viewport2));
            point.first = 2900;
            pointD.copyFrom(projectToScreen(point, attributes, viewport2));
            trailX[0] = pointB.x;
            trailY[0] = pointB.y;
            trailX[1] = pointC.x;
            trailY[1] = pointC.y;
            trailX[2] = pointD.x;
            trailY[2] = pointD.y;
            fillPolygon(trailX, trailY, 3);
            point.first = 2700;
            point.second = 0;
            point.third = 8000 - cameraHeight2 / 2;
            pointA.copyFrom(projectToScreen(point, attributes, viewport2));
            // The marker bobs by 0, 2 and 4 px over a three-frame cycle.
            int bob = frameCounter % 3 * 2;
            drawImageAligned(digitImages[1], pointA.x - 11, pointA.y - 21 + bob, 256);
            drawImageAligned(digitImages[0], pointA.x - 25, pointA.y - 33 + bob, 256);
        }
        drawHud();
        drawPlayerStatus();
        drawCombo(screenWidth - 70, 40);
    }

  void initGame2() {
    setBounds(this.attributes, 0, 2, 100, 100);
    resetState();

    if (playerCount == 0) {
      spawnRate = this.opponents[0].costs[0];
    } else {
      spawnRate = (this.opponents[0].costs[0] + this.opponents[0].costs[0]) / 2;
    }

    baseSpawnDelay = 5;
    // A higher spawnRate narrows the random part of the countdown; spawnRate 40 gives a range of
    // 12, and spawnRate 100 leaves the countdown fixed at 5.
    spawnRange = (20) * (100 - this.spawnRate) / 100;
    this.spawnTimer = baseSpawnDelay + randomRange(0, this.spawnRange);

    // Mode 1 with playerCount 0 starts at level 5. That is past the offset threshold (3) but not
    // the weight-2 threshold (5).
    if (playerCount == 0 && mode == 1) {
      level = 5;
    }

    anchor.reset();

    anchor.gotoCount = 0;
    anchor.aTriplet.first = 0;
    anchor.aTriplet.second = -(10) * (100);
    anchor.aTriplet.third = 0;

    anchor.level = 0;
    anchor.count = 0;
    anchor.forCount = 0;
    anchor.intCount = 0;
    anchor.tryCount = 1;

    SessionState state = anchor;
    anchor.blockIndex = 0;
    state.numBlocks = 0;
    // -1 marks a slot inactive on both sides.
    for (int index = 0; index < 5; index++) {
      anchor.elseStack[index] = -1;
      anchor.doStack[index] = -1;
    }

    dirFlag = 0;
    pendingHit = 0;
    anchorStep = 0;
    idle = 0;
    cooldownTimer = 0;
    blinkCount = 0;

    for (int index = 0; index < 3; index++) {
      players[index].reset();
    }

    players[0].trackA.first = 0;
    players[0].trackA.second = 0;
    players[0].trackA.third = 0;
    players[0].flagA = 0;
    players[0].flagB = 0;
    players[0].countA = 0;

    for (int index = 0; index < 3; index++) {
      effectEmitters[index].reset();
    }

    angle3 = 0;
  }

  boolean loadResources4() {
    explosionY = this.packRgb(0xFF, 0xD6, 0xCA);
    setColor(explosionY);
    fillRect(this.bufferGraphics, 0, 0, screenWidth, screenHeight);

    setColorRgb(255, 255, 255);
    fillRect(this.bufferGraphics, 0, this.statusTextY + ((42) * (1)), screenWidth,
             screenHeight - (this.statusTextY + ((42) * (1))));

    // Tile the ground strip across the screen width
    this.backgroundImage2 = loadImage("i_gameback_K");
    // One extra tile covers the remainder; width 176 draws 18 tiles, or 180 pixels.
    for (int index = 0; index < 1 + screenWidth / ((10) * (1)); ++index) {
      // The strip's top is statusTextY - 36 + 78 = statusTextY + 42, the same line where the white fill
      // starts.
      drawImageRegion(this.bufferGraphics, index * ((10) * (1)),
                      (this.statusTextY - ((36) * (1)) + ((78) * (1))),
                      ((10) * (1)), ((100) * (1)), this.backgroundImage2, 0, 0);
    }

    // The strip is drawn into the buffer once, so the image reference is dropped straight after.
    this.backgroundImage2 = null;

    explosionTimer = 0;
    anchors[0].x = this.statusTextX;
    anchors[0].y = this.statusTextY;

    // loadedFlags[10] keeps the 14 badge images from being loaded twice. releaseImages6 clears it
    // so the next call reloads them.
    if (loadedFlags[10] == 0) {
      for (int index = 0; index < 14; index++) {
        imageName = new StringBuffer().append("i_K").append(index).toString();
        this.badgeImages2[index] = this.loadImage(imageName);
      }
      this.loadedFlags[10] = 1;
    }

    this.wingFrames = 0;
    return true;
  }

  void releaseImages6() {
    if (this.loadedFlags[10] == 1) {
      for (int index = 0; index < 14; index++) {
        this.badgeImages2[index] = null;
      }
      this.loadedFlags[10] = 0;
    }
  }

  void update2() {
    // The level goes up after 300 + 20·level ticks plus one, e.g. 401 ticks at level 5, and stops
    // at maxLevel2.
    if (levelTimer < 300 + level * 20) {
      levelTimer++;
    } else {
      levelTimer = 0;
      if (level < this.maxLevel2) {
        level++;
      }
    }

    this.updateOpponents2(0);
    this.updateSpinners();
  }

  void updateOpponents2(int pass) {
    SessionState session;

    // The player's acceleration scales with costs[1]; costs[1] 20 gives 60 per tick. Velocity is
    // then clamped to ±100 scaled by costs[3].
    players[0].trackC.first = (50) * (100 + this.opponents[0].costs[1]) / 100;

    // Only flagB == 1 accelerates upward; 0 and -1 both accelerate downward.
    if (this.players[0].flagB == 1) {
      this.players[0].countA += this.players[0].trackC.first;
    } else {
      this.players[0].countA -= this.players[0].trackC.first;
    }

    this.players[0].trackC.second =
        (100) * (100 + this.opponents[0].costs[3]) / 100;
    if (this.players[0].countA > this.players[0].trackC.second) {
      this.players[0].countA = this.players[0].trackC.second;
    } else if (this.players[0].countA < -this.players[0].trackC.second) {
      this.players[0].countA = -this.players[0].trackC.second;
    }

    this.players[0].trackA.first += this.players[0].countA;

    // Turn back at the edges of the track
    if (this.players[0].trackA.first > 1500) {
      this.players[0].trackA.first = 1500;
      this.players[0].flagB = -1;
    } else if (this.players[0].trackA.first < -1500) {
      this.players[0].trackA.first = -1500;
      this.players[0].flagB = 1;
    }

    session = this.anchor;

    // aTriplet is rebuilt every tick, so the drift offset added below applies to one tick only and
    // never builds up.
    session.aTriplet.first = 0;
    session.aTriplet.second = -(10) * (100);
    session.aTriplet.third = 0;

    if (session.gotoCount == 0) {
      // Set up a new round of blocks on both sides
      session.numBlocks = 1 + this.randomRange(0, 40) / 10;
      session.blockIndex = 1 + this.randomRange(0, 40) / 10;
      if (session.numBlocks == session.blockIndex) {
        int pick = this.randomRange(0, 10);
        if (session.numBlocks == 1) {
          if (pick < 5) {
            session.numBlocks = this.randomRange(2, 5);
          } else {
            session.blockIndex = this.randomRange(2, 5);
          }
        } else if (session.numBlocks == 4) {
          if (pick < 5) {
            session.numBlocks = this.randomRange(1, 4);
          } else {
            session.blockIndex = this.randomRange(1, 4);
          }
        }
      }
      session.offset = 0;
      session.depth = 0;
      if (this.level > 3) {
        // Above level 3, slots past a side's count up to offset/depth start already falling. They
        // are not counted in bitsLeft or longCount.
        session.offset = this.randomRange(session.numBlocks, 5);
        session.depth = this.randomRange(session.blockIndex, 5);
      }
      session.bitsLeft = 0;
      session.longCount = 0;
      for (int slot = 0; slot < 5; ++slot) {
        // A side uses slots 0..numBlocks, which is numBlocks + 1 entries. The round score below
        // adds 2 to make up for this.
        if (slot <= session.numBlocks) {
          session.elseStack[slot] = 0;
          // Above level 5, any slot but slot 0 gets weight 2 on a draw above 80.
          if (slot > 0 && this.level > 5 && this.randomRange(0, 100) > 80) {
            session.mStack[slot] = 2;
          } else {
            session.mStack[slot] = 1;
          }
          session.bitsLeft += session.mStack[slot];
        } else if (slot <= session.offset) {
          session.elseStack[slot] = 1;
        }

        session.byteStack[slot] = this.randomRange(0, 5);
        // A weight-2 entry gets +20, which keeps it out of the 10..19 band the hit checks test.
        // Otherwise, each time spawnTimer runs out, one slot gets +10 and the countdown is
        // redrawn. The countdown advances once for every slot on each side, used or not.
        if (session.mStack[slot] == 2) {
          session.byteStack[slot] += 20;
        } else if (this.spawnTimer == 0) {
          session.byteStack[slot] += 10;
          this.spawnTimer =
              this.baseSpawnDelay + this.randomRange(0, this.spawnRange);
        } else {
          --this.spawnTimer;
        }

        if (slot <= session.blockIndex) {
          session.doStack[slot] = 0;
          if (slot > 0 && this.level > 5 && this.randomRange(0, 100) > 80) {
            session.charStack[slot] = 2;
          } else {
            session.charStack[slot] = 1;
          }
          session.longCount += session.charStack[slot];
        } else if (slot <= session.depth) {
          session.doStack[slot] = 1;
        }

        session.kStack[slot] = this.randomRange(0, 5);
        if (session.charStack[slot] == 2) {
          session.kStack[slot] += 20;
        } else if (this.spawnTimer == 0) {
          session.kStack[slot] += 10;
          this.spawnTimer =
              this.baseSpawnDelay + this.randomRange(0, this.spawnRange);
        } else {
          --this.spawnTimer;
        }

        // Slot 0 starts furthest out at 6 steps of newTriplet and slot 4 closest at 2 steps. All
        // slots start 1000 below the reference height and rise 100 per tick in state 1, so they
        // take 10 ticks to line up.
        session.hTriplets[slot].first =
            session.aTriplet.first - session.newTriplet.first * (6 - slot);
        session.hTriplets[slot].third =
            session.aTriplet.third - session.newTriplet.third * (6 - slot);
        session.hTriplets[slot].second =
            session.aTriplet.second - (10) * (100);

        session.gTriplets[slot].first =
            session.aTriplet.first + session.newTriplet.first * (6 - slot);
        session.gTriplets[slot].third =
            session.aTriplet.third + session.newTriplet.third * (6 - slot);
        session.gTriplets[slot].second =
            session.aTriplet.second - (10) * (100);
      }

      // Avoid a tie between the two sides
      if (session.bitsLeft == session.longCount) {
        int pick = this.randomRange(0, session.numBlocks);
        if (session.charStack[pick] == 1) {
          session.charStack[pick] = 2;
          session.kStack[pick] = 20;
        } else {
          session.charStack[pick] = 1;
          session.kStack[pick] = this.randomRange(0, 10);
        }
      }

      cameraHeight2 = 0;
      this.idleTicks = 1;
      // frameDelay2 records which side was heavier at setup: +1 for h, -1 for g.
      if (session.bitsLeft > session.longCount) {
        this.frameDelay2 = 1;
      } else {
        this.frameDelay2 = -1;
      }

      session.gotoCount = 1;

    } else {
      if (session.gotoCount == 1 && session.hTriplets[0].second >= session.aTriplet.second) {
        session.gotoCount = 2;
      } else if (session.gotoCount == 2) {
        // An input pops the top entry of one side into the falling state, letting numBlocks or
        // blockIndex reach -1. anchorStep is set to ±2 and loses one before use, so each pop shifts the
        // stack by 50 for a single tick.
        if (this.dirFlag == 1 && session.numBlocks >= 0 && session.blockIndex >= 0) {
          session.elseStack[session.numBlocks] = 1;
          --session.numBlocks;
          this.anchorStep = -2;
        } else if (this.dirFlag == 2 && session.blockIndex >= 0
                   && session.numBlocks >= 0) {
          session.doStack[session.blockIndex] = 1;
          --session.blockIndex;
          this.anchorStep = 2;
        }

        if (this.anchorStep != 0) {
          if (this.anchorStep > 0) {
            --this.anchorStep;
          } else {
            ++this.anchorStep;
          }
        }
        session.aTriplet.first += this.anchorStep * 50;

        session.bitsLeft = 0;
        session.longCount = 0;
        for (int slot = 0; slot < 5; ++slot) {
          if (session.elseStack[slot] == 0) {
            session.bitsLeft += session.mStack[slot];
          }
          if (session.doStack[slot] == 0) {
            session.longCount += session.charStack[slot];
          }
        }

        // The pull is 100 plus 20 per unit of imbalance plus 8 per level; an imbalance of 2 at
        // level 3 gives 164 per tick, so |count| passes 4500 after 28 ticks (4592) and the round
        // ends with phase3 = 4.
        session.intCount = (100) + abs(session.bitsLeft - session.longCount) * 20 +
                      (this.level) * 8;

        if (session.bitsLeft > session.longCount) {
          session.count += session.intCount;
        } else if (session.bitsLeft < session.longCount) {
          session.count -= session.intCount;
        } else {
          // With the sides equal, count decays toward zero by integer division by 3, so 100
          // becomes 33, 11, 3, 1 and then 0. Only at zero does the round move on to state 3 or 4.
          if (session.count < 0) {
            session.count /= 3;
          } else if (session.count > 0) {
            session.count /= 3;
          }

          if (session.count == 0) {
            if (this.level > 5 && this.cooldownTimer <= 0) {
              session.frameIndex = 0;
              session.gotoCount = 4;
              if (this.level < 5) {
                this.cooldownTimer = 5;
              } else {
                this.cooldownTimer = 3;
              }
              // The cooldown is a base plus a random draw, halved in mode 1 or when session.level
              // is past 18000. It goes down only on settles that do not start state 4.
              this.cooldownTimer += this.randomRange(0, 8);
              if (this.mode == 1) {
                this.cooldownTimer /= 2;
              } else if (session.level > 18000) {
                this.cooldownTimer /= 2;
              }
              this.blinkCount = 30;
            } else {
              session.gotoCount = 3;
              --this.cooldownTimer;
            }
          }
        }

        // If count ever takes the opposite sign to the first value stored in cameraHeight2,
        // idleTicks drops to 0. From then on cameraHeight2 stays fixed and the round pays no
        // streak bonus.
        if (session.count < 0 && cameraHeight2 > 0) {
          this.idleTicks = 0;
        }
        if (session.count > 0 && cameraHeight2 < 0) {
          this.idleTicks = 0;
        }

        if (this.idleTicks == 1) {
          cameraHeight2 = session.count;
        }

        if (abs(session.count) > 4500) {
          this.phase3 = 4;
        }

      } else if (session.gotoCount == 3) {
        // The round ends only when no slot on either side is still falling or landed (state 1 or
        // 2). Removed (-1) and untouched entries do not block it.
        boolean allEmpty = true;
        for (int j = 0; j < 5; j++) {
          if (session.elseStack[j] > 0) {
            allEmpty = false;
          }
          if (session.doStack[j] > 0) {
            allEmpty = false;
          }
        }
        if (allEmpty == true) {
          if (this.idleTicks == 1) {
            streak++;
            this.flashTimer = (5) * (1);
            if (streak > this.bestStreak) {
              this.bestStreak = streak;
            }
            // The bonus grows with the streak up to comboLimit. With comboLimit 5, bonus 10 and
            // multiplier 2, streak 3 gives 60 and any streak from 5 up gives 100.
            if (streak < this.comboLimit[difficulty]) {
              this.hitScore = streak * bonusMultipliers[difficulty] * multiplier;
            } else {
              this.hitScore = bonusMultipliers[difficulty] *
                              comboLimit[difficulty] * multiplier;
            }
            this.score2 += this.hitScore;
          } else {
            streak = 0;
          }
          // The round score covers the entries left on both sides; numBlocks 2 and blockIndex 3
          // give 7 × comboBonus × multiplier.
          this.score2 += (session.numBlocks + session.blockIndex + 2) *
                         comboBonus[difficulty] * multiplier;
          session.gotoCount = 0;

          // This counts rounds in a row that end with both counts at 0, up to 5; any other ending
          // resets it.
          if (this.flags[1][0] < (5) * (1)) {
            if (session.numBlocks == 0 && session.blockIndex == 0) {
              ++this.flags[1][0];
            } else {
              this.flags[1][0] = 0;
            }
          }
        }
      } else if (session.gotoCount == 4) {
        // State 4 runs 9 ticks of +2000, a total of 18000, which is half the 36000 cycle.
        if (session.frameIndex < (9) * (1)) {
          session.level += (200) * (10);
          ++session.frameIndex;
        } else {
          session.frameIndex = 0;
          session.gotoCount = 3;
        }
      }

      // This is set once, when one side is at 4 and the other has popped every entry.
      if (this.flags[2][0] == 0) {
        if (session.numBlocks == (4) * (1) && session.blockIndex == -(1) * (1)) {
          this.flags[2][0] = 1;
        } else if (session.numBlocks == -(1) * (1)
                   && session.blockIndex == (4) * (1)) {
          this.flags[2][0] = 1;
        }
      }

      // tryCount reverses once |forCount| exceeds 5, so forCount swings between -6 and 6 and
      // session.level sways by up to 120 per tick.
      if (abs(session.forCount) > 5) {
        session.tryCount *= -1;
      }
      session.forCount += session.tryCount;
      session.level += session.forCount * (2) * (10);

      // Keep the value within 0..36000
      if (session.level > 36000) {
        session.level -= 36000;
      } else if (session.level < 0) {
        session.level += 36000;
      }

      // dirFlag is cleared after each tick, so every input is used at most once.
      this.dirFlag = 0;

      for (int slot = 0; slot < 5; ++slot) {
        switch (session.elseStack[slot]) {
          case 0: {
            if (session.gotoCount == 1) {
              session.hTriplets[slot].second += 100;
              if (session.hTriplets[slot].second > session.aTriplet.second) {
                session.hTriplets[slot].second = session.aTriplet.second;
              }
            } else if (session.gotoCount == 2) {
              session.hTriplets[slot].first =
                  session.aTriplet.first - session.newTriplet.first * (6 - slot);
              session.hTriplets[slot].second =
                  session.aTriplet.second - session.newTriplet.second * (6 - slot);
              session.hTriplets[slot].third =
                  session.aTriplet.third - session.newTriplet.third * (6 - slot);
            } else if (session.gotoCount >= 3) {
              session.elseStack[slot] = 1;
            }
          } break;
          case 1: {
            session.hTriplets[slot].second += 100;
            // A falling entry stops at height 0 and moves to state 2. Its weight is then zeroed,
            // and mStack is reused as that entry's landed-tick counter.
            if (session.hTriplets[slot].second > 0) {
              session.hTriplets[slot].second = 0;
              session.elseStack[slot] = 2;
              session.mStack[slot] = 0;
            }
            // A hit needs the entry in the 10..19 band, within 200 of the player on x and lower
            // than -300. The entry is removed and the 4-frame explosion restarts. Only pass 0
            // fires the effect hook.
            if (session.byteStack[slot] >= 10 && session.byteStack[slot] < 20) {
              if (abs(players[0].trackA.first - session.hTriplets[slot].first) < 200
                  && session.hTriplets[slot].second > -(3) * (100)) {

                ++this.hitCount;

                if (pass == 0) {
                  hook(50, 50, this.effectId);
                }

                session.elseStack[slot] = -1;
                this.explosionX = 0;
                this.explosionFrame = 0;
                if (this.flags[0][0] == 0) {
                  this.flags[0][0] = 1;
                }
              }
            }
          } break;
          case 2: {
            if (session.byteStack[slot] >= (10) * (1) &&
                session.byteStack[slot] < (20) * (1)) {
              if (abs(this.players[0].trackA.first - session.hTriplets[slot].first) < 200) {

                ++this.hitCount;

                if (pass == 0) {
                  hook(50, 50, this.effectId);
                }

                session.elseStack[slot] = -1;
                this.explosionX = 0;
                this.explosionFrame = 0;
              }
              // A landed entry in the band stays for up to 11 ticks (counter 0..10) before
              // removal.
              if (session.mStack[slot] < (10) * (1)) {
                ++session.mStack[slot];
              } else {
                session.elseStack[slot] = -1;
              }

            } else {
              // A landed entry outside the band slides outward 100 per tick and is removed past
              // 1500.
              if (session.hTriplets[slot].first < 0) {
                session.hTriplets[slot].first -= 100;
              } else {
                session.hTriplets[slot].first += 100;
              }
              if (abs(session.hTriplets[slot].first) > (150) * (10)) {
                session.elseStack[slot] = -1;
              }
            }
          } break;
          default:
            break;
        }

        switch (session.doStack[slot]) {
          case 0: {
            if (session.gotoCount == 1) {
              session.gTriplets[slot].second += 100;
              if (session.gTriplets[slot].second > session.aTriplet.second) {
                session.gTriplets[slot].second = session.aTriplet.second;
              }
            } else if (session.gotoCount == 2) {
              session.gTriplets[slot].first =
                  session.aTriplet.first + session.newTriplet.first * (6 - slot);
              session.gTriplets[slot].second =
                  session.aTriplet.second + session.newTriplet.second * (6 - slot);
              session.gTriplets[slot].third =
                  session.aTriplet.third + session.newTriplet.third * (6 - slot);
            } else if (session.gotoCount >= 3) {
              session.doStack[slot] = 1;
            }
          } break;
          case 1: {
            session.gTriplets[slot].second += 100;
            if (session.gTriplets[slot].second > 0) {
              session.gTriplets[slot].second = 0;
              session.doStack[slot] = 2;
              session.charStack[slot] = 0;
            }
            if (session.kStack[slot] >= 10 && session.kStack[slot] < 20) {
              if (abs(players[0].trackA.first - session.gTriplets[slot].first) < 200
                  && session.gTriplets[slot].second > -(3) * (100)) {

                ++this.hitCount;

                if (pass == 0) {
                  hook(50, 50, this.effectId);
                }

                session.doStack[slot] = -1;
                this.explosionX = 0;
                this.explosionFrame = 0;
                if (this.flags[0][1] == 0) {
                  this.flags[0][1] = 1;
                }
              }
            }
          } break;
          case 2: {
            if (session.kStack[slot] >= (10) * (1) &&
                session.kStack[slot] < (20) * (1)) {
              if (abs(this.players[0].trackA.first - session.gTriplets[slot].first) < 200) {

                ++this.hitCount;

                if (pass == 0) {
                  hook(50, 50, this.effectId);
                }

                session.doStack[slot] = -1;
                this.explosionX = 0;
                this.explosionFrame = 0;
              }
              if (session.charStack[slot] < 10) {
                ++session.charStack[slot];
              } else {
                session.doStack[slot] = -1;
              }
            } else {
              if (session.gTriplets[slot].first < 0) {
                session.gTriplets[slot].first -= 100;
              } else {
                session.gTriplets[slot].first += 100;
              }
              if (abs(session.gTriplets[slot].first) > (150) * (10)) {
                session.doStack[slot] = -1;
              }
            }
          } break;
          default:
            break;
        }
      }
    }
  }

  void updateSpinners() {
    // The emitters are rebuilt every tick because initRing fills them from scratch.
    for (int index = 0; index < 3; index++) {
      this.effectEmitters[index].reset();
    }

    // angle3 steps 10 per tick, so one full turn takes 36 ticks.
    this.angle3 += 10;
    if (this.angle3 >= 360) {
      this.angle3 -= 360;
    }

    this.initRing(this.effectEmitters[0], this.effectEmitters[0].headKey,
                  8, 100, this.angle3, 2);
    // Even-indexed keys are halved on their first and second components, so the ring alternates
    // between two radii.
    for (int index = 0; index < this.effectEmitters[0].stateA; index += 2) {
      this.effectEmitters[0].keys[index].first /= 2;
      this.effectEmitters[0].keys[index].second /= 2;
    }

    this.initRing(this.effectEmitters[1], this.effectEmitters[1].headKey,
                  5, 80, 45, 2);
    for (int index = 0; index < this.effectEmitters[1].stateA; ++index) {
      this.effectEmitters[1].keys[index].copyFrom(
          this.rotateY(this.effectEmitters[1].keys[index], this.angle3));
    }

    this.initRing(this.effectEmitters[2], this.effectEmitters[2].headKey,
                  8, 150, this.angle3, 2);
    for (int index = 0; index < this.effectEmitters[2].stateA; index += 2) {
      this.effectEmitters[2].keys[index].first /= 2;
      this.effectEmitters[2].keys[index].second /= 2;
    }
  }

  void paintFrame3() {
    this.viewport2.slotA.first = 0;
    this.viewport2.slotA.second = -(10) * (100);
    this.viewport2.slotA.third = (25) * (100);
    this.viewport2.slotB.first = 0;
    this.viewport2.slotB.second = -(10) * (100);
    this.viewport2.slotB.third = 0;
    this.cloudPos.first = 0;
    this.cloudPos.second = -(10) * (100);
    this.cloudPos.third = 0;

    if (phase3 == 1) {
      // The offset shrinks as level2 nears 30; level2 20 moves the view back and up by 1000, turns
      // it 20 and tilts the camera 50.
      this.viewport2.slotA.third += ((30) * (1) - level2) * (100);
      this.viewport2.slotA.second -= ((30) * (1) - level2) * (100);
      this.viewport2.slotA.copyFrom(
          this.rotateY(viewport2.slotA, ((30) * (1) - level2) * (2)));
      this.cloudPos.copyFrom(
          rotateX(this.cloudPos, ((30) * (1) - level2) * (5)));
    }

    this.updateTransform(viewport2, this.cloudPos);
    this.drawMenu3();
    this.drawScene2();

    // The explosion plays 4 frames at opponent 0's player position and then stops with explosionX
    // -1. explosionImages must hold at least 4 images.
    if (this.explosionX >= 0) {
      this.dropX = opponents[explosionX].players[0].origin.x;
      this.dropY = opponents[explosionX].players[0].origin.y;
      this.drawImageAligned(this.explosionImages[this.explosionFrame],
                            this.dropX, this.dropY, 65536 | 16);
      ++this.explosionFrame;
      if (this.explosionFrame == 4) {
        this.explosionFrame = 0;
        this.explosionX = -1;
      }
    }

    this.pointA.x = this.statusTextX;
    this.pointA.y = this.statusTextY - ((70) * (1));

    if (anchor.level > 15000) {
      // Image 13 shows every third frame and image 12 otherwise, with image 11 drawn on top.
      if (this.frameCounter % 3 == 0) {
        drawImageAligned(this.badgeImages2[13], pointA.x, pointA.y,
                         65536 | 16);
      } else {
        drawImageAligned(this.badgeImages2[12], pointA.x, pointA.y,
                         65536 | 16);
      }
      drawImageAligned(this.badgeImages2[11], pointA.x, pointA.y + 0,
                       65536 | 16);
    }

    this.drawPlayerStatus();
    this.drawHud();
    drawCombo(screenWidth - ((70) * (1)), ((200) * (1)) / (5));
  }

    /**
     * Draws a 3D marker at anchor.aTriplet: a bar along newTriplet, a line to a point offset by
     * -4000, two coloured axes, up to ten gauges and the player's figure. Trig results are treated
     * as scaled by 1024, so ">> 10" brings products back to world units.
     */
    void drawScene2() {
        Vector3 point3 = new Vector3();
        Vector3 vec = new Vector3();
        // newTriplet is a direction about 200 units long, built from two angles; with a trig value
        // of 1024 the product is 200 * 1024 >> 10 = 200.
        this.anchor.newTriplet.second = (200 * interpolateAngle(-this.anchor.count)) >> 10;
        int k2 = (200 * cosine(-this.anchor.count)) >> 10;
        this.anchor.newTriplet.first = (k2 * cosine(this.anchor.level)) >> 10;
        this.anchor.newTriplet.third = (k2 * interpolateAngle(this.anchor.level)) >> 10;

        // The bar ends lie 7 direction lengths either side of the centre, flattened onto the
        // ground plane (second = 0).
        point3.first = this.anchor.aTriplet.first + 7 * this.anchor.newTriplet.first;
        point3.second = 0;
        point3.third = this.anchor.aTriplet.third + 7 * this.anchor.newTriplet.third;
        this.anchorStart.copyFrom(projectToScreen(point3, this.attributes, this.viewport2));
        point3.first = this.anchor.aTriplet.first - 7 * this.anchor.newTriplet.first;
        point3.second = 0;
        point3.third = this.anchor.aTriplet.third - 7 * this.anchor.newTriplet.third;
        this.anchorEnd.copyFrom(projectToScreen(point3, this.attributes, this.viewport2));
        setColorRgb(230, 109, 118);
        // Five offset copies of each line give a cross-shaped stroke about three pixels wide; the
        // two axes below use the same pattern.
        drawLine(this.anchorStart.x, this.anchorStart.y, this.anchorEnd.x, this.anchorEnd.y);
        drawLine(this.anchorStart.x + 1, this.anchorStart.y, this.anchorEnd.x + 1, this.anchorEnd.y);
        drawLine(this.anchorStart.x - 1, this.anchorStart.y, this.anchorEnd.x - 1, this.anchorEnd.y);
        drawLine(this.anchorStart.x, this.anchorStart.y + 1, this.anchorEnd.x, this.anchorEnd.y + 1);
        drawLine(this.anchorStart.x, this.anchorStart.y - 1, this.anchorEnd.x, this.anchorEnd.y - 1);

        // jCounter, eCounter and voidCounter serve as screen positions for the lines below, so
        // they are projected before any of those lines is drawn.
        this.anchor.jCounter.copyFrom(projectToScreen(this.anchor.aTriplet, this.attributes, this.viewport2));
        point3.first = this.anchor.aTriplet.first - 7 * this.anchor.newTriplet.first;
        point3.second = this.anchor.aTriplet.second - 7 * this.anchor.newTriplet.second;
        point3.third = this.anchor.aTriplet.third - 7 * this.anchor.newTriplet.third;
        this.anchor.eCounter.copyFrom(projectToScreen(point3, this.attributes, this.viewport2));
        point3.first = this.anchor.aTriplet.first + 7 * this.anchor.newTriplet.first;
        point3.second = this.anchor.aTriplet.second + 7 * this.anchor.newTriplet.second;
        point3.third = this.anchor.aTriplet.third + 7 * this.anchor.newTriplet.third;
        this.anchor.voidCounter.copyFrom(projectToScreen(point3, this.attributes, this.viewport2));

        // blinkCount drops by one per call, so the two riders stay visible for that many frames.
        if (this.blinkCount > 0) {
            point3.first = this.anchor.aTriplet.first - 4 * this.anchor.newTriplet.first;
            point3.second = this.anchor.aTriplet.second;
            point3.third = this.anchor.aTriplet.third;
            this.pointA.copyFrom(projectToScreen(point3, this.attributes, this.viewport2));
            point3.first = this.anchor.aTriplet.first + 4 * this.anchor.newTriplet.first;
            this.pointB.copyFrom(projectToScreen(point3, this.attributes, this.viewport2));
            drawRider(this.pointA.x - 12, this.pointA.y - 70, 4, 0);
            drawRider(this.pointB.x - 12, this.pointA.y - 70, 6, 0);
            this.blinkCount--;
        }

        // Anchor point offset by -4000 on the second axis; the line from it to jCounter uses the
        // bar colour.
        point3.copyFrom(this.anchor.aTriplet);
        point3.second -= 4000;
        this.pointA.copyFrom(projectToScreen(point3, this.attributes, this.viewport2));

        setColorRgb(230, 109, 118);
        drawLine(this.pointA.x, this.pointA.y, this.anchor.jCounter.x, this.anchor.jCounter.y);

        setColorRgb(14, 177, 246);
        drawLine(this.anchor.jCounter.x, this.anchor.jCounter.y, this.anchor.eCounter.x, this.anchor.eCounter.y);
        drawLine(this.anchor.jCounter.x, this.anchor.jCounter.y + 1, this.anchor.eCounter.x, this.anchor.eCounter.y + 1);
        drawLine(this.anchor.jCounter.x, this.anchor.jCounter.y - 1, this.anchor.eCounter.x, this.anchor.eCounter.y - 1);
        drawLine(this.anchor.jCounter.x + 1, this.anchor.jCounter.y, this.anchor.eCounter.x + 1, this.anchor.eCounter.y);
        drawLine(this.anchor.jCounter.x - 1, this.anchor.jCounter.y, this.anchor.eCounter.x - 1, this.anchor.eCounter.y);

        setColorRgb(243, 0, 3);
        drawLine(this.anchor.jCounter.x, this.anchor.jCounter.y, this.anchor.voidCounter.x, this.anchor.voidCounter.y);
        drawLine(this.anchor.jCounter.x, this.anchor.jCounter.y + 1, this.anchor.voidCounter.x, this.anchor.voidCounter.y + 1);
        drawLine(this.anchor.jCounter.x, this.anchor.jCounter.y - 1, this.anchor.voidCounter.x, this.anchor.voidCounter.y - 1);
        drawLine(this.anchor.jCounter.x + 1, this.anchor.jCounter.y, this.anchor.voidCounter.x + 1, this.anchor.voidCounter.y);
        drawLine(this.anchor.jCounter.x - 1, this.anchor.jCounter.y, this.anchor.voidCounter.x - 1, this.anchor.voidCounter.y);

        // A negative entry in elseStack or doStack marks an empty slot, and nothing is drawn for
        // it; there are five slots of each kind.
        for (int i4 = 0; i4 < 5; i4++) {
            int i3 = i4;
            if (this.anchor.elseStack[i3] >= 0) {
                drawGauge(1, i4, this.anchor.nullCounters[i3].x, this.anchor.nullCounters[i3].y);
            }
            if (this.anchor.doStack[i3] >= 0) {
                drawGauge(2, i4, this.anchor.caseCounters[i3].x, this.anchor.caseCounters[i3].y);
            }
        }

        // The figure is lifted 50 units, and its lean follows countA at 30 units per step.
        this.opponents[0].board.copyFrom(this.players[0].trackA);
        this.opponents[0].board.second -= 50;
        point3.first = this.players[0].countA * 30;
        point3.second = 0;
        point3.third = 1000;
        vec.first = 0;
        vec.second = 1000;
        vec.third = 0;
        this.opponents[0].map.copyFrom(buildMatrix(120, point3, vec));
        advanceAnimation(this.opponents[0]);
        renderCharacter(this.opponents[0], this.viewport2, this.attributes);
    }

    /**
     * Intro sequence driven by phase2: 0 slides the first badge in, 1 and 2 animate the badge
     * parts, 3 and 4 only redraw the road. Once phase2 reaches 3 this method never lowers it.
     */
    void drawMenu3() {
        if (this.phase2 >= 3) {
            // In phases 3 and 4 the full screen area is transferred between the two graphics; when
            // phase3 is not 1, phase2 moves on to 4.
            drawRegionFrom(this.screenGraphics, 0, 0, this.screenWidth, this.screenHeight, this.bufferGraphics, 0, 0);
            if (this.phase3 != 1) {
                drawRoad2();
                drawRegionFrom(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight, this.screenGraphics, 0, 0);
                this.phase2 = 4;
                return;
            }
            drawRoad2();
            return;
        }
        // explosionTimer stays within 2..360 in steps of 2 and drives the sway of badge part 1.
        this.explosionTimer += 2;
        if (this.explosionTimer > 360) {
            this.explosionTimer -= 360;
        }
        int i = 0;
        // i is the slide offset in pixels, (30 - level2) * 5: level2 = 20 gives 50, and level2 =
        // 30 gives 0. It is non-zero only while menuFlag is set and phase3 is 1.
        if (this.menuFlag != 0) {
            if (this.phase3 == 1) {
                i = (30 - this.level2) * 5;
            } else {
                i = 0;
            }
        }
        if (this.phase2 == 0) {
            drawRegionFrom(this.screenGraphics, 0, 0, this.screenWidth, this.screenHeight, this.bufferGraphics, 0, 0);
            this.pointA.x = 0;
            this.pointA.y = (this.statusTextY - 36) + i;
            drawImageAligned(this.badgeImages2[0], this.pointA.x, this.pointA.y, 256);
            // Phase 0 ends on the first frame the slide offset reaches 0.
            if (i == 0) {
                drawRegionFrom(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight, this.screenGraphics, 0, 0);
                this.phase2 = 1;
            }
        } else {
            drawRegionFrom(this.screenGraphics, 0, 0, this.screenWidth, this.screenHeight, this.bufferGraphics, 0, 0);
        }
        // 5 * sin >> 10 sways part 1 by up to 5 pixels sideways, and 10 * cos >> 10 by up to 10
        // vertically.
        this.pointA.x = ((this.statusTextX + 5) + (i * 2)) + ((5 * sin(this.explosionTimer)) >> 10);
        this.pointA.y = (this.statusTextY - 143) + ((10 * cos(this.explosionTimer)) >> 10);
        drawImageAligned(this.badgeImages2[1], this.pointA.x, this.pointA.y, 256);
        this.pointA.x = (this.statusTextX - 90) + i;
        this.pointA.y = this.statusTextY - 100;
        // wingFrames runs 0..4: frames 0 and 4 share one pose, 1 and 3 another, and 2 is the
        // extreme.
        if (this.wingFrames != 0 && this.wingFrames != 4) {
            if (this.wingFrames == 1 || this.wingFrames == 3) {
                drawImageAligned(this.badgeImages2[9], this.pointA.x + 121, this.pointA.y + 33, 256);
                drawImageAligned(this.badgeImages2[8], this.pointA.x + 121, this.pointA.y + 28, 256);
                drawImageAligned(this.badgeImages2[7], this.pointA.x + 121, this.pointA.y + 18, 256);
            } else if (this.wingFrames == 2) {
                drawImageAligned(this.badgeImages2[9], this.pointA.x + 122, this.pointA.y + 34, 256);
                drawImageAligned(this.badgeImages2[8], this.pointA.x + 122, this.pointA.y + 30, 256);
                drawImageAligned(this.badgeImages2[7], this.pointA.x + 122, this.pointA.y + 21, 256);
            }
        } else {
            drawImageAligned(this.badgeImages2[9], this.pointA.x + 120, this.pointA.y + 32, 256);
            drawImageAligned(this.badgeImages2[8], this.pointA.x + 120, this.pointA.y + 26, 256);
            drawImageAligned(this.badgeImages2[7], this.pointA.x + 120, this.pointA.y + 16, 256);
        }
        // Part 10 appears only on frames 0..2 and rises 3 pixels per frame.
        if (this.wingFrames < 3) {
            drawImageAligned(this.badgeImages2[10], this.pointA.x + 22, (this.pointA.y - 36) - (this.wingFrames * 3), 256);
        }
        // Parts 2..6 take their offsets from row wingFrames of wingOffsetsX and wingOffsetsY, so both
        // tables need five rows of five values.
        for (int i2 = 0; i2 < 5; i2++) {
            this.pointA.x = ((this.statusTextX - 90) + i) + wingOffsetsX[this.wingFrames][i2];
            this.pointA.y = (this.statusTextY - 100) + wingOffsetsY[this.wingFrames][i2];
            drawImageAligned(this.badgeImages2[i2 + 2], this.pointA.x, this.pointA.y, 256);
        }
        // The pose advances every second frame, so a full cycle of five poses takes ten frames.
        if (this.frameCounter % 2 == 0) {
            if (this.wingFrames < 4) {
                this.wingFrames++;
            } else {
                this.wingFrames = 0;
            }
        }
        // Clearing menuFlag ends the animation and moves straight to phase 3.
        if (this.menuFlag == 0) {
            drawRegionFrom(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight, this.screenGraphics, 0, 0);
            this.phase2 = 3;
        }
        drawRoad2();
    }

    /**
     * Ten parallel ground lines run from x = -2500 to 2000 in steps of 500, each spanning third =
     * -2000 to 2000. The copy drawn one pixel lower makes them two pixels thick.
     */
    void drawRoad2() {
        Vector3 p = new Vector3();
        setColorRgb(249, 154, 158);
        for (int i = -5; i < 5; i++) {
            p.first = 500 * i;
            p.second = 0;
            p.third = -2000;
            this.pointA.copyFrom(projectToScreen(p, this.attributes, this.viewport2));
            p.third = 2000;
            this.pointB.copyFrom(projectToScreen(p, this.attributes, this.viewport2));
            drawLine(this.pointA.x, this.pointA.y, this.pointB.x, this.pointB.y);
            drawLine(this.pointA.x, this.pointA.y + 1, this.pointB.x, this.pointB.y + 1);
        }
    }

    /**
     * i picks the slot family (1 uses byteStack and hTriplets, any other value kStack and
     * gTriplets), and i2 picks the slot.
     */
    void drawGauge(int i, int i2, int i3, int i4) {
        Vector3 v3 = new Vector3();
        Context v2 = new Context();
        Table20 v5 = new Table20();
        int i5 = 0;
        if (i == 1) {
            i5 = this.anchor.byteStack[i2];
            v3.copyFrom(this.anchor.hTriplets[i2]);
        } else {
            i5 = this.anchor.kStack[i2];
            v3.copyFrom(this.anchor.gTriplets[i2]);
        }
        // Value bands: 20 and above use emitter 2; 10..19 draw emitter 1 in black and stop there;
        // below 10 use emitter 0.
        if (i5 >= 20) {
            v2.copyFrom(this.effectEmitters[2]);
        } else if (i5 >= 10) {
            v3.second -= 100;
            buildPentagon(this.effectEmitters[1], v3, packRgb(0, 0, 0));
            return;
        } else {
            v2.copyFrom(this.effectEmitters[0]);
        }
        v2.headKey.copyFrom(v3);
        // Only the exact value 20 is lifted 200; every other value is lifted 100.
        if (i5 == 20) {
            v2.headKey.second -= 200;
        } else {
            v2.headKey.second -= 100;
        }
        v5.copyFrom(buildShape(v2, this.attributes, this.viewport2));
        // The fill colour repeats every 10 values, so colorTable needs ten rows; a value of 23
        // uses row 3.
        int i6 = i5 % 10;
        setColorRgb(this.colorTable[i6][0], this.colorTable[i6][1], this.colorTable[i6][2]);
        // The shape is filled first and then outlined in black, so the outline stays visible over
        // the fill.
        fillPolygon(v5.valuesA, v5.valuesB, v5.count);
        setColorRgb(0, 0, 0);
        drawPolygon(v5.valuesA, v5.valuesB, v5.count);
    }

    /**
     * Key 53 is the '5' key in MIDP, and -5 is handled the same way. Each press reverses the
     * steering direction and counts one flip in flags[0][1], which updateSpeed reads when a boost
     * starts.
     */
    void onKey2(int i) {
        switch (i) {
            case -5:
            case 53:
                this.flipDirection *= -1;
                this.flags[0][1] = this.flags[0][1] + 1;
                return;
            default:
                return;
        }
    }

    /**
     * Puts a race into its start state; opponents2 and order need at least ten entries.
     */
    void resetRace() {
        setBounds(this.attributes, 1, 1, 100, 100);
        resetState();
        if (this.playerCount == 0) {
            this.spawnRate = this.opponents[0].costs[0];
        } else {
            this.spawnRate = (this.opponents[0].costs[0] + this.opponents[0].costs[0]) / 2;
        }
        this.baseSpawnDelay = 50;
        // spawnRange shrinks as spawnRate grows: spawnRate 40 gives 50 * 60 / 100 = 30, so the
        // first delay is 50 plus a random value up to 30.
        this.spawnRange = (50 * (100 - this.spawnRate)) / 100;
        this.spawnTimer = this.baseSpawnDelay + randomRange(0, this.spawnRange);
        // Single player in mode 1 starts at level 5, and at that level the check below leaves
        // bonusCount2 as it was.
        if (this.playerCount == 0 && this.mode == 1) {
            this.level = 5;
        }
        this.comboCount = 0;
        this.flipDirection = 1;
        this.steerRate = 0;
        this.scrollSpeed = 50;
        for (int i2 = 0; i2 < 10; i2++) {
            this.opponents2[i2].reset();
            this.opponents2[i2].width = -1;
            // order starts as the identity permutation 0..9.
            this.order[i2] = i2;
        }
        this.players[0].trackA.first = 0;
        this.players[0].trackA.second = 0;
        this.players[0].trackA.third = 0;
        this.players[0].flagA = 0;
        this.players[0].flagB = 0;
        // 18000 is the midpoint of the 16000..20000 range that updateSpeed clamps countC to.
        this.players[0].countC = 18000;
        this.players[0].countA = 0;
        this.players[0].countB = 0;
        this.players[0].flagA = 0;
        // 90 is the resting value of countE; drawPlayer keeps it between 90 and 115.
        this.players[0].countE = 90;
        for (int i3 = 0; i3 < 3; i3++) {
            this.effectEmitters[i3].reset();
        }
        this.angle3 = 0;
        if (this.level < 5) {
            this.bonusCount2 = 3;
        }
    }

    /**
     * Bakes the background into bufferGraphics, so the image reference is released right after
     * drawing; always returns true.
     */
    boolean loadResources7() {
        this.explosionY = packRgb(205, 252, 206);
        setColor(this.explosionY);
        fillRect(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight);
        this.backgroundImage2 = loadImage("i_gameback_L");
        // screenWidth / 10 + 1 tiles of 10 pixels cover any leftover width: a 176-pixel screen
        // takes 18 tiles, or 180 pixels.
        for (int i = 0; i < (this.screenWidth / 10) + 1; i++) {
            drawImageRegion(this.bufferGraphics, i * 10, this.screenHeight - 98, 10, 98, this.backgroundImage2, 0, 0);
        }
        this.backgroundImage2 = null;
        this.explosionTimer = 0;
        this.anchors[0].x = this.statusTextX;
        this.anchors[0].y = this.statusTextY;
        // loadedFlags[11] guards the eleven fish images so repeated calls do not reload them;
        // unloadResources2 clears the images and the flag together.
        if (this.loadedFlags[11] == 0) {
            for (int i2 = 0; i2 < 11; i2++) {
                this.imageName = new StringBuffer().append("i_L").append(i2).toString();
                this.fishImages[i2] = loadImage(this.imageName);
            }
            this.loadedFlags[11] = 1;
        }
        this.legFrames = 0;
        return true;
    }

    void unloadResources2() {
        if (this.loadedFlags[11] == 1) {
            for (int i = 0; i < 11; i++) {
                this.fishImages[i] = null;
            }
            this.loadedFlags[11] = 0;
        }
    }

    /**
     * Per-frame game update. Steering runs first because updateSpeed uses the steerRate it sets.
     */
    void updatePhysics() {
        updateSteering();
        this.scrollSpeed = 60 + this.level;
        if (this.scrollSpeed > 70) {
            this.scrollSpeed = 70;
        }
        if (this.mode == 0) {
            // The shot timer restarts at -100 and must pass 100. In mode 0 at level 0 with no
            // boost it gains 17 per frame, so a shot comes every 12 frames (201 / 17, rounded up).
            this.spawnTimer2 += 17 + this.level;
        } else {
            this.spawnTimer2 += 20 + this.level;
        }
        // While boosting, offsetY and aimBonus climb by one per frame up to 50, then fall back to
        // 0 by one per frame afterwards. offsetY also speeds up the shot timer.
        if (this.players[0].flagA == 1) {
            if (this.offsetY < 50) {
                this.offsetY++;
            }
            if (this.aimBonus < 50) {
                this.aimBonus++;
            }
        } else {
            if (this.offsetY > 0) {
                this.offsetY--;
            }
            if (this.aimBonus > 0) {
                this.aimBonus--;
            }
        }
        this.spawnTimer2 += this.offsetY;
        if (this.spawnTimer2 > 100) {
            spawnShot(0, 0);
            this.spawnTimer2 = -100;
            // The level rises after every 31 + level shots and never goes past maxLevel2.
            if (this.level < this.maxLevel2) {
                if (this.levelTimer < 30 + this.level) {
                    this.levelTimer++;
                } else {
                    this.level++;
                    this.levelTimer = 0;
                }
            }
        }
        if (this.spawnTimer > 0) {
            this.spawnTimer--;
        }
        // Score is added every baseScore[difficulty] + 1 frames, worth bonusGainA[difficulty]
        // times multiplier each time.
        if (this.gearTimer < this.baseScore[this.difficulty]) {
            this.gearTimer++;
        } else {
            this.score2 += this.bonusGainA[this.difficulty] * this.multiplier;
            this.gearTimer = 0;
        }
        updateSpeed(0);
        moveShots(0);
    }

    /**
     * Acceleration is 100 + (100 + costs[1]) and the limit is 800 * (500 + costs[3]) / 500; with
     * both costs at 0 that is 200 per frame up to 800.
     */
    void updateSteering() {
        this.players[0].trackC.first = 100 + ((100 * (100 + this.opponents[0].costs[1])) / 100);
        this.players[0].trackC.second = (800 * (500 + this.opponents[0].costs[3])) / 500;
        this.steerRate += this.flipDirection * this.players[0].trackC.first;
        if (this.steerRate < (-this.players[0].trackC.second)) {
            this.steerRate = -this.players[0].trackC.second;
        } else if (this.steerRate > this.players[0].trackC.second) {
            this.steerRate = this.players[0].trackC.second;
        }
        // comboCount wraps into 0..36000, and one correction is enough while the limit stays below
        // 36000. It is passed on divided by 100, as 0..360.
        this.comboCount += this.steerRate;
        if (this.comboCount > 36000) {
            this.comboCount -= 36000;
        } else if (this.comboCount < 0) {
            this.comboCount += 36000;
        }
    }

    /**
     * countC is clamped to 16000..20000; drawPlayer divides it by 100 and uses it as an angle of
     * 160..200.
     */
    void updateSpeed(int i) {
        this.players[0].countC += this.steerRate;
        if (this.players[0].countC < 16000) {
            this.players[0].countC = 16000;
        } else if (this.players[0].countC > 20000) {
            this.players[0].countC = 20000;
        }
        if (this.players[0].flagA == 0) {
            // Charging only happens at either clamp limit (2000 from the centre); anywhere else
            // countA decays by 100 per frame. countA stays within -500..1000.
            if (abs(this.players[0].countC - 18000) >= 2000) {
                Tracker v3 = this.players[0];
                v3.countA += 300;
            } else {
                Tracker v32 = this.players[0];
                v32.countA -= 100;
            }
            if (this.players[0].countA > 1000) {
                this.players[0].countA = 1000;
            } else if (this.players[0].countA < -500) {
                this.players[0].countA = -500;
            }
            Tracker v33 = this.players[0];
            // countB grows by countA scaled by bonusPercent2; at countA 1000 with no bonus it
            // reaches 150000 in 150 frames, which starts the boost.
            v33.countB += (this.players[0].countA * (100 + this.bonusPercent2)) / 100;
            if (this.players[0].countB <= 0) {
                this.players[0].countB = 0;
            } else if (this.players[0].countB >= 150000) {
                this.players[0].flagA = 1;
                // Above level 3 any remaining bonusCount2 is dropped; otherwise one is used per
                // boost.
                if (this.level > 3) {
                    this.bonusCount2 = 0;
                }
                if (this.bonusCount2 > 0) {
                    this.bonusCount2--;
                }
                // Checks made at boost start: no flips during the charge sets flags[0][0], and 30
                // or more sets flags[1][0]. flags[2] is evaluated only once, with flags[2][1]
                // marking it as done.
                if (this.flags[0][1] == 0) {
                    this.flags[0][0] = 1;
                    System.out.println(new StringBuffer().append("==== ").append(this.flags[0][0]).toString());
                }
                if (this.flags[0][1] >= 30) {
                    this.flags[1][0] = 1;
                }
                if (this.flags[2][1] == 0) {
                    if (this.score2 >= 100) {
                        this.flags[2][0] = 1;
                    }
                    this.flags[2][1] = 1;
                }
            }
        } else if (this.players[0].countB > 0) {
            Tracker v34 = this.players[0];
            // The boost drains 500 * (100 + boostTime) / 100 per frame; with boostTime 0, a full
            // 150000 lasts 300 frames.
            v34.countB -= (500 * (100 + this.boostTime)) / 100;
        } else {
            // When the boost ends, the charge rate, the flip count and streak are cleared.
            this.players[0].countA = 0;
            this.players[0].flagA = 0;
            this.flags[0][1] = 0;
            this.streak = 0;
        }
    }

    void drawFrame5() {
        this.viewport2.slotA.first = 0;
        this.viewport2.slotA.second = 7000;
        this.viewport2.slotA.third = 5000;
        this.viewport2.slotB.first = 0;
        this.viewport2.slotB.second = 0;
        this.viewport2.slotB.third = 1500;
        this.cloudPos.first = 0;
        this.cloudPos.second = 1000;
        this.cloudPos.third = 0;
        // Intro zoom: the offsets scale with 30 - level2 and vanish at level2 = 30. At level2 =
        // 20, slotA becomes (0, 5000, 10000) and slotB.third becomes 500.
        if (this.phase3 == 1) {
            this.viewport2.slotA.first += 0;
            this.viewport2.slotA.second -= (30 - this.level2) * 200;
            this.viewport2.slotA.third += (30 - this.level2) * 500;
            if (this.level2 < 20) {
                this.viewport2.slotB.second += (20 - this.level2) * 300;
            }
            this.viewport2.slotB.third -= (30 - this.level2) * 100;
        }
        updateTransform(this.viewport2, this.cloudPos);
        drawFrame();
        // Draw order sets the layering: shots layer 0, segments, status bar, shots layer 1, then
        // the player on top.
        drawShots(0);
        updateSegments(this.comboCount / 100);
        drawStatusBar(0);
        drawShots(1);
        drawPlayer();
        // explosionX -1 means no explosion; otherwise four frames play over that figure's first
        // part, and then explosionX clears itself.
        if (this.explosionX >= 0) {
            this.dropX = this.opponents[this.explosionX].players[0].origin.x;
            this.dropY = this.opponents[this.explosionX].players[0].origin.y;
            drawImageAligned(this.explosionImages[this.explosionFrame], this.dropX, this.dropY, 65552);
            this.explosionFrame++;
            if (this.explosionFrame == 4) {
                this.explosionFrame = 0;
                this.explosionX = -1;
            }
        }
        // Bar frame: a 2-pixel left cap, twelve 10-pixel tiles (120 pixels) and a right cap.
        drawRegion(this.barImage, this.statusTextX - 62, this.screenHeight - 20, 2, 9, 91, 10);
        this.tailFrames = 0;
        while (this.tailFrames < 12) {
            drawRegion(this.barImage, (this.statusTextX - 60) + (this.tailFrames * 10), this.screenHeight - 20, 10, 9, 93, 10);
            this.tailFrames++;
        }
        drawRegion(this.barImage, this.statusTextX + 60, this.screenHeight - 20, 2, 9, 102, 10);
        // The fill width maps countB 0..150000 onto 0..120 pixels; 75000 gives 60.
        this.pointA.x = (this.players[0].countB * 120) / 150000;
        if (this.players[0].flagA == 0) {
            drawRegion(this.barImage, this.statusTextX - 60, this.screenHeight - 18, this.pointA.x, 5, 0, 5);
            this.pointB.x = this.statusTextX - 90;
            this.pointB.y = this.screenHeight - 37;
            drawRegion(this.barImage, (this.pointB.x + 67) + 3 + 6, this.pointB.y, 27, 13, 44, 10);
        } else {
            setColorRgb(255, 0, 0);
            fillTargetRect(this.statusTextX - 60, this.screenHeight - 18, this.pointA.x, 5);
            setColorRgb(255, 128, 0);
            drawLine(this.statusTextX - 60, this.screenHeight - 16, (this.statusTextX - 60) + this.pointA.x, this.screenHeight - 16);
            // The flashing border is inset 2..6 pixels, and its red and blue levels cycle through
            // 0, 64, 128 and 192.
            int i3 = 2 + (this.frameCounter % 5);
            this.pointA.x = i3;
            this.pointA.y = i3;
            this.pointB.x = this.screenWidth - (i3 * 2);
            this.pointB.y = this.screenHeight - (i3 * 2);
            int i4 = (this.frameCounter % 4) * 64;
            setColorRgb(i4, 0, i4);
            drawRect(this.pointA.x, this.pointA.y, this.pointB.x, this.pointB.y);
            drawRect(this.pointA.x + 1, this.pointA.y + 1, this.pointB.x - 2, this.pointB.y - 2);
            this.pointB.x = this.statusTextX - 90;
            int i5 = (this.frameCounter % 12) * 30;
            this.pointB.y = (this.screenHeight - 37) + ((5 * sin(i5)) >> 10);
            drawRegion(this.barImage, (this.pointB.x + 67) + 3 + 6, this.pointB.y, 14, 13, 44, 10);
            this.pointB.y = (this.screenHeight - 37) + ((5 * sin(i5 + 12)) >> 10);
            drawRegion(this.barImage, this.pointB.x + 84 + 3, this.pointB.y, 14, 13, 58, 10);
            // In the last 30000 of the boost a countdown cell is shown: countB / 10000 picks a
            // 17-pixel cell 0..3 (30000 gives 3, 29999 gives 2).
            if (this.players[0].countB <= 30000) {
                this.pointC.x = this.statusTextX - 8;
                this.pointC.y = this.statusTextY - 10;
                drawRegion(this.labelImages[1], this.pointC.x, this.pointC.y, 17, 20, 17 * (this.players[0].countB / 10000), 35);
            }
        }
        if (this.bonusCount2 > 0 && this.players[0].flagA == 1) {
            this.pointA.x = 30;
            this.pointA.y = this.screenHeight - 80;
            drawImageAligned(this.digitImages[2], this.pointA.x, this.pointA.y + 8, 65552);
            // The digit images bob by 0, 2 or 4 pixels on a three-frame cycle.
            int i6 = (this.frameCounter % 3) * 2;
            drawImageAligned(this.digitImages[1], this.pointA.x - 11, (this.pointA.y - 21) + i6, 256);
            drawImageAligned(this.digitImages[0], this.pointA.x - 26, (this.pointA.y - 35) + i6, 256);
        }
        drawPlayerStatus();
        drawHud();
        drawCombo(this.screenWidth - 70, 40);
    }

    /**
     * Places the player on a circle of radius 500 at third = 2700, with countC / 100 as the angle.
     * If sin and cos return values scaled by 1024, as the ">> 10" implies, 18000 puts the player
     * at (0, -500).
     */
    void drawPlayer() {
        Vector3 v2 = new Vector3();
        int i = this.players[0].countC / 100;
        this.players[0].trackA.first = (500 * sin(i)) >> 10;
        this.players[0].trackA.second = (500 * cos(i)) >> 10;
        this.players[0].trackA.third = 2700;
        this.pointA.copyFrom(projectToScreen(this.players[0].trackA, this.attributes, this.viewport2));
        setColorRgb(64, 64, 64);
        // The shadow disc is drawn before the figure so the figure covers it.
        fillArc(this.pointA.x - 7, this.pointA.y, 15, 15, 0, 360);
        this.opponents[0].board.copyFrom(this.players[0].trackA);
        v2.first = this.steerRate;
        v2.second = 0;
        v2.third = -1000;
        this.cloudPos.first = 0;
        this.cloudPos.second = 1000;
        this.cloudPos.third = 0;
        // countE sets the figure's lean: it eases up to 115 while boosting and back down to 90
        // afterwards, one step per frame.
        if (this.players[0].flagA == 0) {
            if (this.players[0].countE > 90) {
                Tracker v4 = this.players[0];
                v4.countE--;
            }
        } else if (this.players[0].countE < 115) {
            Tracker v42 = this.players[0];
            v42.countE++;
        }
        this.opponents[0].map.copyFrom(buildMatrix(this.players[0].countE, v2, this.cloudPos));
        advanceAnimation(this.opponents[0]);
        renderCharacter(this.opponents[0], this.viewport2, this.attributes);
    }

	void drawFrame() {
		if (phase2 == 3) {
			drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
			return;
		}
		explosionTimer += 2;
		if (explosionTimer > 360) {
			explosionTimer -= 360;
		}
		if (menuFlag == 0) {
			pointB.y = 0;
		} else if (phase3 == 1) {
			// The figure is drawn raised by (30 - level2) * 15 pixels, e.g. 300 at level2 10.
			pointB.y = (30 - level2) * 15;
		} else {
			pointB.y = 0;
		}
		if (phase2 == 0) {
			drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
			phase2 = 1;
		} else {
			drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
		}
		for (int i = 0; i < 7; i++) {
			pointA.x = statusTextX + 7 + legOffsetsX[legFrames][i];
			pointA.y = statusTextY - pointB.y + legOffsetsY[legFrames][i];
			drawImageAligned(fishImages[i + 1], pointA.x, pointA.y, 256);
		}
		pointA.x = statusTextX + 7;
		pointA.y = statusTextY - pointB.y;
		drawImageAligned(fishImages[8], pointA.x + 33, pointA.y - 38, 256);
		drawImageAligned(fishImages[8], pointA.x + 72, pointA.y - 49, 256);
		if (legFrames == 2) {
			drawImageAligned(fishImages[9], pointA.x + 40, pointA.y - 35, 256);
			drawImageAligned(fishImages[9], pointA.x + 78, pointA.y - 46, 256);
		} else {
			drawImageAligned(fishImages[9], pointA.x + 39, pointA.y - 32, 256);
			drawImageAligned(fishImages[9], pointA.x + 78, pointA.y - 43, 256);
		}
		drawImageAligned(fishImages[10], pointA.x + 34, pointA.y - 56, 256);
		drawImageAligned(fishImages[10], pointA.x + 66, pointA.y - 65, 256);
		// advance the body animation in the steering direction every other frame
		if (frameCounter % 2 == 0) {
			if (steerRate > 0) {
				if (legFrames < 3) {
					legFrames++;
				} else {
					legFrames = 0;
				}
			} else if (steerRate < 0) {
				if (legFrames > 0) {
					legFrames--;
				} else {
					legFrames = 3;
				}
			}
		}
		// After this, phase2 is 3, so later calls only repeat the copy at the top.
		if (menuFlag == 0) {
			drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
			phase2 = 3;
		}
	}

	void updateSegments(int baseAngle) {
		final int segCount = 18;
		final int baseRadius = 500;
		final int baseHeight = 3000;

		for (int i = 0; i < segCount; i++) {
			// Segments are 20 degrees apart. The single wrap assumes baseAngle lies within one
			// turn of 0.
			int angleStep = baseAngle + i * 360 / segCount;
			if (angleStep > 360) {
				angleStep -= 360;
			} else if (angleStep < 0) {
				angleStep += 360;
			}
			// The >>10 divides by 1024, so sin and cos results are read as fixed point with 1024
			// as one.
			rowCounters[i][1].first = baseRadius * sin(angleStep) >> 10;
			rowCounters[i][1].second = baseRadius * cos(angleStep) >> 10;
			rowCounters[i][1].third = baseHeight;
			// segments on the far side of the ring
			if (angleStep > 90 && angleStep < 270) {
				mapGrid[0][i] = 1;
			} else {
				mapGrid[0][i] = 0;
			}
			// rowScores and rowTimers hold the outline that drawStatusBar fills, so this must run
			// before it in a frame.
			frameObjects[i][1].copyFrom(projectToScreen(rowCounters[i][1], attributes, viewport2));

			rowScores[i] = frameObjects[i][1].x;
			rowTimers[i] = frameObjects[i][1].y;
		}
	}

	void drawStatusBar(int variant) {
		final int segCount = 18;
		final int barHeight = 150;
		final int barWidth = 94;
		final int blockSize = 20;

		Vector3 tmp = new Vector3();
		tmp.first = 0;
		tmp.second = 0;
		tmp.third = 3000;
		pointC.copyFrom(projectToScreen(tmp, attributes, viewport2));
		// pick the gauge band from the remaining energy
		int tier;
		// tier is both the source row in fishImages[0] (0, 20 or 40) and the bar colour. Without
		// boost it stays at 40. Under 30000 countB it cycles through all three bands every 3000,
		// under 50000 through two, and above that every 10000.
		if (players[0].flagA == 0) {
			tier = 40;
		} else if (players[0].countB < 30000) {
			if (players[0].countB % 3000 < 1000) {
				tier = 0;
			} else if (players[0].countB % 3000 < 2000) {
				tier = 20;
			} else {
				tier = 40;
			}
		} else if (players[0].countB < 50000) {
			if (players[0].countB % 3000 < 1500) {
				tier = 0;
			} else {
				tier = 20;
			}
		} else if (players[0].countB % 10000 < 5000) {
			tier = 0;
		} else {
			tier = 20;
		}
		if (variant == 1) {
			int halfWidth = 40;
			if (tier == 0) {
				setColorRgb(205, 117, 11);
			} else if (tier == 20) {
				setColorRgb(203, 173, 11);
			} else {
				setColorRgb(11, 206, 36);
			}
			fillTargetRect(pointC.x - halfWidth, pointC.y - barHeight, halfWidth * 2, barHeight);
		} else {
			// This is enough 20-pixel blocks to reach the top: at y 95 it is 5 blocks, the last
			// one reaching -5.
			int rowCount = 1 + pointC.y / blockSize;
			for (int next = 0; next < rowCount; next++) {
				drawImageRegion(screenGraphics, pointC.x - (barWidth >> 1), pointC.y - blockSize - blockSize * next, barWidth, blockSize,
						fishImages[0], 0, tier);
			}
		}
		for (int slot = 0; slot < segCount; slot += 2) {
			int neighbour = (slot + 1) % segCount;
			if (mapGrid[0][slot] == 1 || mapGrid[0][neighbour] == 1) {
				pointB.copyFrom(frameObjects[slot][1]);
				setColorRgb(128, 255, 128);
				drawLine(pointB.x, 0, pointB.x, pointB.y);
			}
		}
		setColorRgb(0, 64, 64);
		fillPolygon(rowScores, rowTimers, segCount);
		setColorRgb(0, 128, 128);
		drawLine(frameObjects[0][1].x, frameObjects[0][1].y, pointC.x, pointC.y);
	}

	void spawnShot(int spawnType, int extra) {
		final int slotCount = 10;
		final int baseHeight = 600;

		int idx = 0;
		while (idx < slotCount) {
			// A width below zero marks a free slot; when all ten are in use, nothing spawns.
			if (opponents2[idx].width >= 0) {
				idx++;
				continue;
			}
			opponents2[idx].height = randomRange(0, 36) * 1000;
			opponents2[idx].depth = baseHeight;
			opponents2[idx].primary.third = 0;
			opponents2[idx].primary.first = opponents2[idx].depth * sin(opponents2[idx].height / 100) >> 10;
			opponents2[idx].primary.second = opponents2[idx].depth * cos(opponents2[idx].height / 100) >> 10;
			opponents2[idx].flag = 0;
			opponents2[idx].parity = 0;
			opponents2[idx].lengthA = scrollSpeed;
			if (spawnType == 1) {
				opponents2[idx].width = 5;
			} else if (spawnTimer == 0) {
				opponents2[idx].width = randomRange(0, 5);
				spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
			} else {
				opponents2[idx].width = 5;
			}
			if (level > 10) {
				opponents2[idx].lengthA += randomRange(0, 10 + level);
			}
			if (mode == 1) {
				opponents2[idx].lengthB = randomRange(0, level) * 10;
			}
			break;
		}
	}

	void moveShots(int owner) {
		final int maxShots = 10;
		final int floorHeight = 2950;
		final int proximityRange = 200;
		final int hitRadius = 1800;

		for (int idx = 0; idx < maxShots; idx++) {
			if (opponents2[idx].width >= 0) {
				if (opponents2[idx].flag == 1) {
					opponents2[idx].primary.first += opponents2[idx].secondary.first;
					opponents2[idx].primary.second += opponents2[idx].secondary.second;
					opponents2[idx].primary.third += opponents2[idx].secondary.third;
					if (approxDistance(opponents2[idx].primary.first, opponents2[idx].primary.second) > 3000) {
						opponents2[idx].width = -1;
					}
				} else {
					// height is an angle in hundredths of a degree, kept in 0..36000. Steering
					// turns every shot together with the player, and lengthB adds a drift of its
					// own.
					opponents2[idx].height += steerRate + opponents2[idx].lengthB;
					if (opponents2[idx].height > 36000) {
						opponents2[idx].height -= 36000;
					} else if (opponents2[idx].height < 0) {
						opponents2[idx].height += 36000;
					}
					int angleIdx = opponents2[idx].height / 100;
					opponents2[idx].primary.first = opponents2[idx].depth * sin(angleIdx) >> 10;
					opponents2[idx].primary.second = opponents2[idx].depth * cos(angleIdx) >> 10;
					if (players[0].flagA == 1) {
						opponents2[idx].primary.third += opponents2[idx].lengthA + aimBonus;
					} else {
						opponents2[idx].primary.third += opponents2[idx].lengthA;
					}
					// Shots are split into draw passes by angle. Over 90 and under 270 degrees is
					// mode 1, just over 60 up to 90 is mode 0, and the rest is -1, which drawShots
					// never draws.
					if (opponents2[idx].height > 9000 && opponents2[idx].height < 27000) {
						opponents2[idx].mode = 1;
					} else if (opponents2[idx].height > 6000 && opponents2[idx].height < 24000) {
						opponents2[idx].mode = 0;
					} else {
						opponents2[idx].mode = -1;
					}
					// Reaching the floor depth means the shot got past the player, which pays
					// comboBonus.
					if (opponents2[idx].primary.third > floorHeight) {
						opponents2[idx].width = -1;
						opponents2[idx].parity = 0;
						score2 += comboBonus[difficulty] * multiplier;
					} else if (abs(opponents2[idx].primary.third - players[0].trackA.third) < proximityRange
							&& abs(players[0].countC - opponents2[idx].height) < hitRadius) {
						// Widths 0 to 4 are collected on contact. Width 5 ends the round unless
						// boost is on, in which case it scores and is knocked away.
						if (opponents2[idx].width < 5) {
							opponents2[idx].width = -1;
							hitCount++;
							if (owner == 0) {
								hook(50, 50, effectId);
							}
							explosionX = 0;
							explosionFrame = 0;
						} else if (players[0].flagA == 0) {
							phase3 = 4;
						} else {
							streak++;
							flashTimer = 5;
							if (streak > bestStreak) {
								bestStreak = streak;
							}
							if (streak < comboLimit[difficulty]) {
								// Combo pay grows with the streak up to comboLimit, then stays
								// flat. With bonus 10, limit 5 and multiplier 2, streak 3 pays 60
								// and any streak from 5 up pays 100.
								hitScore = streak * bonusMultipliers[difficulty] * multiplier;
							} else {
								hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
							}
							score2 += hitScore;
							// A knocked-away shot flies outward along its own radius while z drops
							// by 100 a tick. It is freed once it is more than 3000 from the axis.
							opponents2[idx].secondary.first = opponents2[idx].primary.first;
							opponents2[idx].secondary.second = opponents2[idx].primary.second;
							opponents2[idx].secondary.third = -100;
							opponents2[idx].flag = 1;
						}
						opponents2[idx].parity = 0;
					}
				}
			}
		}
	}

	void drawShots(int pass) {
		final int maxShots = 10;
		final int maxSize = 100;
		final int streakLevelBase = 4500;
		final int depthSlot = 2;

		Vector3 tmp = new Vector3();
		Context ring = new Context();
		Table20 shape = new Table20();
		for (int idx = 0; idx < maxShots; idx++) {
			if (opponents2[idx].width >= 0 && opponents2[idx].mode == pass) {
				// scale falls as the angle grows: 45 at height 0, and 0 at height 4500.
				int scale = (-opponents2[idx].height + streakLevelBase) / 100;
				if (opponents2[idx].width == 5) {
					initRing(ring, opponents2[idx].primary, 8, maxSize, scale, depthSlot);
					// Halving every second point of the 8-point ring turns width 5 into a star.
					for (int k = 0; k < ring.stateA; k += 2) {
						ring.keys[k].first = ring.keys[k].first >> 1;
						ring.keys[k].second = ring.keys[k].second >> 1;
					}
					shape.copyFrom(buildShape(ring, attributes, viewport2));
					// The short mark is drawn only in pass 1, and only while the shot has not been
					// knocked away.
					if (pass == 1 && opponents2[idx].flag == 0) {
						setColorRgb(64, 64, 128);
						fillTargetRect(shape.valuesA[5] - 1, shape.valuesB[5], 3, 10);
					}
					setColorRgb(colorTable[opponents2[idx].width][0], colorTable[opponents2[idx].width][1], colorTable[opponents2[idx].width][2]);
					fillPolygon(shape.valuesA, shape.valuesB, shape.count);
					setColorRgb(64, 64, 64);
					drawPolygon(shape.valuesA, shape.valuesB, shape.count);
				} else {
					initRing(ring, opponents2[idx].primary, 5, maxSize, scale, depthSlot);
					if (pass == 1 && opponents2[idx].flag == 0) {
						tmp.first = ring.headKey.first + ring.keys[3].first;
						tmp.second = ring.headKey.second + ring.keys[3].second;
						tmp.third = ring.headKey.third + ring.keys[3].third;
						pointA.copyFrom(projectToScreen(tmp, attributes, viewport2));
						setColorRgb(64, 64, 128);
						fillTargetRect(pointA.x - 1, pointA.y, 3, 10);
					}
					buildPentagon(ring, opponents2[idx].primary, packRgb(0, 0, 0));
				}
			}
		}
	}

	void handleKey5(int key) {
		switch (key) {
		// Key codes 52, 53 and 54 are the digits 4, 5 and 6. Single play uses only 5; with two
		// players, 4 serves the first and 6 the second.
		case -5:
		case 53:
			if (playerCount == 0) {
				// Flipping flagB reverses which way this player circles the ball.
				players[0].flagB *= -1;
			}
			break;
		case -4:
		case 54:
			if (playerCount == 1) {
				players[1].flagB *= -1;
			}
			break;
		case -3:
		case 52:
			if (playerCount == 1) {
				players[0].flagB *= -1;
			}
			break;
		default:
			break;
		}
	}

	void startGame() {
		if (playerCount == 0) {
			setBounds(attributes, 1, 1, 10, 10);
		} else {
			setBounds(attributes, 0, 2, 100, 100);
		}
		resetState();
		if (playerCount == 0) {
			spawnRate = opponents[0].costs[0];
		} else {
			spawnRate = (opponents[0].costs[0] + opponents[1].costs[0]) / 2;
		}
		baseSpawnDelay = 200;
		// A higher spawnRate narrows the random part: spawnRate 70 gives spawnRange 30, so the
		// delay is 200 to 230 ticks.
		spawnRange = 100 * (100 - spawnRate) / 100;
		spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
		if (playerCount == 0 && mode == 1) {
			level = 5;
		} else if (playerCount == 0 && mode == 1) {
			level = 5;
		}
		levelTimer = 100;
		bonus2 = 10000;
		for (int i = 0; i < 8; i++) {
			enemies6[i].reset();
		}
		activeEnemies2 = 0;
		maxSpeed = 2 + mode;
		for (int i = 0; i < maxSpeed; i++) {
			spawnEnemy();
		}
		for (int i = 0; i < 5; i++) {
			enemies3[i].reset();
		}
		fillInts(fadeLevels, 0, fadeLevels.length);
		for (int i = 0; i < 17; i++) {
			order[i] = i;
		}
		for (int i = 0; i < 2; i++) {
			obstacles[i].reset();
		}
		for (int i = 0; i < 3; i++) {
			players[i].reset();
		}
		for (int i = 0; i < 1 + playerCount; i++) {
			if (playerCount == 0) {
				obstacles[i].alpha.first = 0;
			} else {
				obstacles[i].alpha.first = 3000 - i * 6000;
			}
			obstacles[i].alpha.second = 1000;
			obstacles[i].alpha.third = 0;
			obstacles[i].lengthX = 800;
			obstacles[i].lengthV = 0;
			obstacles[i].epsilon.x = 0;
			obstacles[i].epsilon.y = 100;
			obstacles[i].zeta.x = 0;
			obstacles[i].zeta.y = 0;
			obstacles[i].lengthZ = 85;
			obstacles[i].lengthW = 50;
			players[i].trackA.first = obstacles[i].alpha.first;
			players[i].trackA.second = 0;
			players[i].trackA.third = 0;
			players[i].flagA = 0;
			players[i].flagB = 1;
			players[i].countC = 0;
			// In versus play countB starts at 0; otherwise it is a 10000 energy bar that drains.
			if (playerCount == 1 && mode == 0) {
				players[i].countB = 0;
			} else {
				players[i].countB = 10000;
			}
			players[i].countA = 0;
			players[i].flagA = 0;
		}
		for (int i = 0; i < 3; i++) {
			effectEmitters[i].reset();
		}
		angle3 = 0;
		if (level < 5) {
			bonusCount2 = 3;
		}
	}

	boolean loadLevel12() {
		System.out.println("load image M -------------------------------------------");
		explosionY = packRgb(213, 249, 149);
		setColor(explosionY);
		fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
		backgroundImage2 = loadImage("i_gameback_M");
		// The extra strip covers a width not divisible by 10.
		for (int i = 0; i < 1 + screenWidth / 10; i++) {
			drawImageRegion(bufferGraphics, i * 10, screenHeight - 100, 10, 100, backgroundImage2, 0, 0);
		}
		backgroundImage2 = null;
		explosionTimer = 0;
		anchors[0].x = statusTextX;
		anchors[0].y = statusTextY;
		// Ball images load once. releaseGameImages clears the flag so the next load reads them
		// again.
		if (loadedFlags[12] == 0) {
			for (int i = 0; i < 14; i++) {
				imageName = new StringBuffer().append("i_M").append(i).toString();
				ballImages[i] = loadImage(imageName);
			}
			loadedFlags[12] = 1;
		}
		pulsePhase = 0;
		textWidth = 0;
		return true;
	}

	void releaseGameImages() {
		if (loadedFlags[12] == 1) {
			for (int i = 0; i < 14; i++) {
				ballImages[i] = null;
			}
			loadedFlags[12] = 0;
		}
	}

	void tick2() {
		// Waves come every 41 + 3 * level ticks. Levels last 201 + 50 * level ticks, but startGame
		// sets levelTimer to 100, so the first one is shorter.
		if (spawnTimer2 < 40 + level * 3) {
			spawnTimer2++;
		} else {
			spawnTimer2 = 0;
			spawnNextEnemy();
		}
		if (spawnTimer > 0) {
			spawnTimer--;
		}
		if (levelTimer < 200 + level * 50) {
			levelTimer++;
		} else {
			levelTimer = 0;
			if (level < maxLevel2) {
				level++;
			}
			// maxSpeed grows at each level divisible by 3, capped at 8, the size of enemies6.
			if (level % 3 == 0 && maxSpeed < 8) {
				maxSpeed++;
			}
		}
		if (activeEnemies2 < maxSpeed) {
			spawnEnemy();
		}
		moveTurrets(0);
		for (int i = 0; i < 5; i++) {
			updateEnemy(i, 0);
		}
		for (int i = 0; i < 8; i++) {
			moveEnemy(i, 0);
		}
		// In versus play the match ends when bonus2, dropping 5 a tick from 10000, reaches 0 after
		// 2000 ticks. The larger countB wins.
		if (playerCount == 1 && mode == 0) {
			if (bonus2 > 0) {
				bonus2 -= 5;
			} else if (players[0].countB > players[1].countB) {
				phase3 = 5;
			} else if (players[0].countB < players[1].countB) {
				phase3 = 6;
			} else {
				phase3 = 7;
			}
		} else {
			// Drain per tick: at level 10 with costs[3] of 60 it is 17 + 2 + 4 = 23.
			players[0].countB -= 17 + level / 5 + 10 * (100 - opponents[0].costs[3]) / 100;
			if (players[0].countB < 0) {
				players[0].countB = 0;
				phase3 = 4;
			} else if (players[0].countB > 10000) {
				players[0].countB = 10000;
			}
			if (players[0].flagA == 1) {
				players[0].countA -= 50 * (100 + boostTime) / 100;
				if (players[0].countA < 0) {
					players[0].countA = 0;
					players[0].flagA = 0;
					players[1].flagA = 0;
					// When boost ends, a nonzero cameraHeight2 is used up instead of the streak.
					if (cameraHeight2 == 0) {
						streak = 0;
					} else {
						cameraHeight2 = 0;
					}
				}
			}
		}
		if (flags[1][0] == 0 && score2 >= 500 && bestStreak == 0) {
			flags[1][0] = 1;
		}
		updateRadar();
		if (pulsePhase < 2) {
			pulsePhase++;
		} else {
			pulsePhase = 0;
		}
	}

	void updateRadar() {
		for (int i = 0; i < 3; i++) {
			effectEmitters[i].reset();
		}
		// At 10 degrees a tick, one full turn takes 36 ticks.
		angle3 += 10;
		if (angle3 >= 360) {
			angle3 -= 360;
		}
		initRing(effectEmitters[1], effectEmitters[1].headKey, 5, 1000, 45, 0);
		for (int i = 0; i < effectEmitters[1].stateA; i++) {
			effectEmitters[1].keys[i].copyFrom(rotateZ(effectEmitters[1].keys[i], angle3));
		}
	}

	void moveTurrets(int turret) {
		for (int i = 0; i < 1 + playerCount; i++) {
			// Horizontal speed decays to 85% each tick and z falls by 150, so a kicked ball slows
			// down and drops back to z 0, where it bounces.
			obstacles[i].beta.first = obstacles[i].beta.first * 85 / 100;
			obstacles[i].beta.second = obstacles[i].beta.second * 85 / 100;
			obstacles[i].beta.third -= 150;
			obstacles[i].alpha.first += obstacles[i].beta.first;
			obstacles[i].alpha.second += obstacles[i].beta.second;
			obstacles[i].alpha.third += obstacles[i].beta.third;
			if (obstacles[i].alpha.third <= 0) {
				obstacles[i].alpha.third = 0;
				obstacles[i].beta.third *= -1;
			}
			// The walls sit at plus and minus 30000, pulled in by lengthX, so the ball's edge
			// rather than its centre meets them.
			if (obstacles[i].alpha.first < -30000 + obstacles[i].lengthX) {
				obstacles[i].alpha.first = -30000 + obstacles[i].lengthX;
				obstacles[i].beta.first *= -1;
			} else if (obstacles[i].alpha.first > 30000 - obstacles[i].lengthX) {
				obstacles[i].alpha.first = 30000 - obstacles[i].lengthX;
				obstacles[i].beta.first *= -1;
			}
			if (obstacles[i].alpha.second < -30000 + obstacles[i].lengthX) {
				obstacles[i].alpha.second = -30000 + obstacles[i].lengthX;
				obstacles[i].beta.second *= -1;
			} else if (obstacles[i].alpha.second > 30000 - obstacles[i].lengthX) {
				obstacles[i].alpha.second = 30000 - obstacles[i].lengthX;
				obstacles[i].beta.second *= -1;
				// Bouncing off the +y wall also loses half the speed; the other walls only reflect
				// it.
				obstacles[i].beta.second /= 2;
			}
			players[i].trackA.first += obstacles[i].epsilon.x + players[i].flagB * obstacles[i].zeta.x;
			players[i].trackA.second += obstacles[i].epsilon.y + players[i].flagB * obstacles[i].zeta.y;
			int dx = obstacles[i].alpha.first - players[i].trackA.first;
			int dy = obstacles[i].alpha.second - players[i].trackA.second;
			int dist = approxDistance(dx, dy);
			// close enough: knock the ball away from the player
			if (dist < 1200) {
				score2 += bonusGainA[difficulty] * multiplier;
				int scale = dist / 10;
				if (scale == 0) {
					scale = 1;
				}
				// Kick strength grows with costs[1]: with 40 it is 150 + 50 * 140 / 100 = 220. The
				// ball's new speed is about ten times that, pointing from the player to the ball.
				players[i].trackC.first = 150 + 50 * (100 + opponents[0].costs[1]) / 100;
				obstacles[i].beta.first = dx * players[i].trackC.first / scale;
				obstacles[i].beta.second = dy * players[i].trackC.first / scale;
				obstacles[i].beta.third = 300;
			}
			int scale = dist / 10;
			// Below a distance of 10 the divisor would be zero, so it is kept at least 1.
			if (scale == 0) {
				scale = 1;
			}
			obstacles[i].epsilon.x = dx * obstacles[i].lengthZ / scale;
			obstacles[i].epsilon.y = dy * obstacles[i].lengthZ / scale;
			obstacles[i].zeta.x = -dy * obstacles[i].lengthW / scale;
			// Epsilon pulls the player toward the ball, and zeta, turned a quarter from it,
			// circles the ball; flagB picks the way round. Dividing by dist/10 keeps their size
			// near ten times lengthZ or lengthW, so about 850 and 500 with the start values.
			obstacles[i].zeta.y = dx * obstacles[i].lengthW / scale;
			obstacles[i].lengthV = 0;
		}
	}

    /**
     * Sets up the view, draws the track, then lays the HUD on top. drawTrack overwrites
     * pointA..pointD, so they hold nothing across that call.
     */
    void drawDuelHud() {
        if (playerCount == 1) {
            // In the playerCount 1 layout the view looks at the midpoint of both players. The eye
            // rises 20000 plus half their separation so both stay in frame.
            viewport2.slotB.first = (players[0].trackA.first + players[1].trackA.first) / 2;
            viewport2.slotB.second = (players[0].trackA.second + players[1].trackA.second) / 2;
            viewport2.slotB.third = 0;
            viewport2.slotA.first = (players[0].trackA.first + players[1].trackA.first) / 2;
            viewport2.slotA.second = (players[0].trackA.second + players[1].trackA.second) / 2;
            int dist = approxDistance(players[0].trackA.first - players[1].trackA.first, players[0].trackA.second - players[1].trackA.second);
            viewport2.slotA.third = 20000 + dist / 2;
            cloudPos.first = 0;
            cloudPos.second = 0;
            cloudPos.third = 1000;
        } else {
            viewport2.slotB.copyFrom(players[0].trackA);
            viewport2.slotA.first = 0;
            viewport2.slotA.second = -10000;
            viewport2.slotA.third = 0;
            // When level2 is 30, this sweep lands exactly on the steady view: rotation -60, zero
            // offsets and no cloudPos turn.
            if (phase3 == 1) {
                viewport2.slotA.copyFrom(rotateX(viewport2.slotA, -level2 * 2));
                viewport2.slotA.first += (30 - level2) * 100;
                viewport2.slotA.third += (30 - level2) * 100;
            } else {
                viewport2.slotA.copyFrom(rotateX(viewport2.slotA, -60));
            }
            viewport2.slotA.first += viewport2.slotB.first;
            viewport2.slotA.second += viewport2.slotB.second;
            viewport2.slotA.third += viewport2.slotB.third;
            cloudPos.first = -500;
            cloudPos.second = 500;
            cloudPos.third = 1000;
            if (phase3 == 1) {
                cloudPos.copyFrom(rotateZ(cloudPos, (30 - level2) * 9));
            }
            if (mode == 1) {
                viewport2.slotA.copyFrom(rotateZ(viewport2.slotA, 10));
            }
        }
        updateTransform(viewport2, cloudPos);
        // The eye height picks the ball sprite size used in drawTrack: 0 is largest and 2 is
        // smallest.
        if (viewport2.slotA.third < 30000) {
            textWidth = 0;
        } else if (viewport2.slotA.third < 40000) {
            textWidth = 1;
        } else {
            textWidth = 2;
        }
        drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        drawTrack(0);
        if (playerCount == 1 && mode == 0) {
            drawRegion(hudImage, statusTextX - 12, 5, 24, 24, 0, 15);
            if (bonus2 == 0) {
                drawRegion(hudImage, statusTextX - 44, 30, 49, 15, 0, 0);
                drawRegion(hudImage, statusTextX + 5, 30, 42, 15, 47, 0);
            } else {
                drawNumber(bonus2 / 100, statusTextX + 10, 30, 2, cardImagesA[4]);
            }
            drawRegion(hudImage, 10, 10, 21, 15, 44, 16);
            drawNumber(players[0].countB, 40, 26, 3, gaugeImage);
            drawRegion(hudImage, screenWidth - 33, 10, 23, 15, 65, 16);
            drawNumber(players[1].countB, screenWidth - 10, 26, 3, gaugeImage);
        } else {
            drawRegion(barImage, statusTextX - 105, screenHeight - 36 - 12, 27, 13, 44, 10);
            drawRegion(barImage, statusTextX - 62, screenHeight - 35 - 12, 2, 9, 105, 10);
            loopIndex = 0;
            while (loopIndex < 12) {
                drawRegion(barImage, statusTextX - 60 + loopIndex * 10, screenHeight - 35 - 12, 10, 9, 107, 10);
                loopIndex++;
            }
            drawRegion(barImage, statusTextX + 60, screenHeight - 35 - 12, 2, 9, 117, 10);
            // 10000 in countB fills the 120-pixel gauge, so 5000 gives 60 pixels. Below 31 pixels
            // the bar is drawn on only 3 of every 5 frames.
            pointA.x = players[0].countB * 120 / 10000;
            // Blink the gauge while it is low
            if (pointA.x > 30 || frameCounter % 5 < 3) {
                int barWidth = pointA.x;
                // countB gets +3000 per hit with no cap, so the width is held inside the 120-pixel
                // frame.
                if (barWidth >= 120) {
                    barWidth = 119;
                }
                drawRegion(barImage, statusTextX - 60, screenHeight - 33 - 12, barWidth, 5, 0, 0);
            }
            drawRegion(barImage, statusTextX - 62, screenHeight - 20 - 12, 2, 9, 91, 10);
            loopIndex = 0;
            while (loopIndex < 12) {
                drawRegion(barImage, statusTextX - 60 + loopIndex * 10, screenHeight - 20 - 12, 10, 9, 93, 10);
                loopIndex++;
            }
            drawRegion(barImage, statusTextX + 60, screenHeight - 20 - 12, 2, 9, 102, 10);
            // updateEnemy caps countA at 10000, so this bar never exceeds 120 pixels.
            pointA.x = players[0].countA * 120 / 10000;
            if (players[0].flagA == 0) {
                drawRegion(barImage, statusTextX - 60, screenHeight - 18 - 12, pointA.x, 5, 0, 5);
                pointB.x = statusTextX - 175;
                pointB.y = screenHeight - 22 - 12;
                drawRegion(barImage, pointB.x + 67 + 3, pointB.y, 27, 13, 0, 10);
            } else {
                setColorRgb(255, 0, 0);
                fillTargetRect(statusTextX - 60, screenHeight - 18 - 12, pointA.x, 5);
                setColorRgb(255, 128, 0);
                drawLine(statusTextX - 60, screenHeight - 16 - 12, statusTextX - 60 + pointA.x, screenHeight - 16 - 12);
                // pulse runs from 2 to 6, so the double red border throbs inward.
                int pulse = 2 + frameCounter % 5;
                pointA.x = pulse;
                pointA.y = pulse;
                pointB.x = screenWidth - pulse * 2;
                pointB.y = screenHeight - pulse * 2;
                setColorRgb(255, 0, 128);
                drawRect(pointA.x, pointA.y, pointB.x, pointB.y);
                drawRect(pointA.x + 1, pointA.y + 1, pointB.x - 2, pointB.y - 2);
                pointB.x = statusTextX - 175;
                // angle steps 30 degrees per frame and repeats every 12 frames. The second sprite
                // is offset 12 degrees so the pair bob out of step.
                int angle = frameCounter % 12 * 30;
                pointB.y = screenHeight - 22 + (5 * sin(angle) >> 10);
                drawRegion(barImage, statusTextX + 67 + 3, pointB.y - 12, 14, 13, 0, 10);
                pointB.y = screenHeight - 22 + (5 * sin(angle + 12) >> 10);
                drawRegion(barImage, statusTextX + 84, pointB.y - 12, 14, 13, 12, 10);
                // Below 3000 the countdown digit is countA / 1000; for example, 2500 shows the
                // digit in column 2 of the 17-pixel strip.
                if (players[0].countA <= 3000) {
                    pointC.x = statusTextX - 8;
                    pointC.y = statusTextY - 80;
                    if (players[0].countA < 3000) {
                        drawRegion(labelImages[1], pointC.x, pointC.y - 12, 17, 20, 17 * (players[0].countA / 1000), 35);
                    }
                }
            }
            drawHud();
            drawCombo(screenWidth - 70, 40);
        }
        if (bonusCount2 > 0 && players[0].flagA == 1) {
            pointA.x = 30;
            pointA.y = screenHeight - 80;
            drawImageAligned(ballImages[7], pointA.x - 9, pointA.y + 9, 65552);
            drawImageAligned(ballImages[7], pointA.x + 9, pointA.y + 9, 65552);
            drawImageAligned(ballImages[4], pointA.x, pointA.y, 65552);
            int bob = frameCounter % 3 * 2;
            drawImageAligned(digitImages[1], pointA.x - 11, pointA.y - 21 + bob, 256);
            drawImageAligned(digitImages[0], pointA.x - 26, pointA.y - 35 + bob, 256);
        }
        drawPlayerStatus();
    }

    /**
     * Draws the 60000-unit square arena, its grid and then every object in depth order. flag 0
     * draws sprites; other values draw plain shapes.
     */
    void drawTrack(final int flag) {
        Context ctx = new Context();
        Table20 table = new Table20();
        Vector3 tmp = new Vector3();
        tmp.first = -30000;
        tmp.second = -30000;
        tmp.third = 0;
        pointA.copyFrom(projectToScreen(tmp, attributes, viewport2));
        tmp.first = 30000;
        tmp.second = -30000;
        tmp.third = 0;
        pointB.copyFrom(projectToScreen(tmp, attributes, viewport2));
        tmp.first = 30000;
        tmp.second = 30000;
        tmp.third = 0;
        pointC.copyFrom(projectToScreen(tmp, attributes, viewport2));
        tmp.first = -30000;
        tmp.second = 30000;
        tmp.third = 0;
        pointD.copyFrom(projectToScreen(tmp, attributes, viewport2));
        setColorRgb(255, 0, 0);
        drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
        drawLine(pointB.x, pointB.y, pointC.x, pointC.y);
        drawLine(pointC.x, pointC.y, pointD.x, pointD.y);
        drawLine(pointD.x, pointD.y, pointA.x, pointA.y);
        // Each edge is drawn again one pixel inward to make a 2-pixel outline.
        drawLine(pointA.x, pointA.y - 1, pointB.x, pointB.y - 1);
        drawLine(pointB.x - 1, pointB.y, pointC.x - 1, pointC.y);
        drawLine(pointC.x, pointC.y + 1, pointD.x, pointD.y + 1);
        drawLine(pointD.x + 1, pointD.y, pointA.x + 1, pointA.y);
        // Grid lines
        if (players[0].flagA == 0) {
            setColorRgb(114, 180, 12);
        } else {
            int shade = frameCounter % 3 * 30;
            setColorRgb(255 - shade, 107, 82 + shade);
        }
        // step -3..3 gives 7 inner lines each way at multiples of 7500; the edges come from the
        // outline above.
        for (int step = -3; step < 4; step++) {
            tmp.first = 30000 * step / 4;
            tmp.second = -30000;
            tmp.third = 0;
            pointA.copyFrom(projectToScreen(tmp, attributes, viewport2));
            tmp.second = 30000;
            pointB.copyFrom(projectToScreen(tmp, attributes, viewport2));
            drawLine(pointA.x, pointA.y, pointB.x, pointB.y);

            tmp.first = 30000;
            tmp.second = 30000 * step / 4;
            tmp.third = 0;
            pointA.copyFrom(projectToScreen(tmp, attributes, viewport2));
            tmp.first = -30000;
            pointB.copyFrom(projectToScreen(tmp, attributes, viewport2));
            drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
        }
        updateDrawOrder();
        // order holds 17 codes: 0-7 are drawEnemy items, 8-12 are enemy slots 0-4, 13 and 15 are
        // side 0/1 balls, and 14 and 16 are side 0/1 characters.
        for (int idx = 0; idx < 17; idx++) {
            // Without a second player, side 1's codes (15 and 16) are skipped.
            if (playerCount == 0 && order[idx] >= 15) {
                continue;
            }
            if (order[idx] < 8) {
                drawEnemy(order[idx], flag);
            } else if (order[idx] < 13) {
                drawEnemyFx(order[idx] - 8, flag);
            } else if (order[idx] == 14 || order[idx] == 16) {
                final int side = (order[idx] == 14) ? 0 : 1;
                if (playerCount == 0) {
                    initRing(ctx, players[side].trackA, 8, 1000, 45, 2);
                    table.copyFrom(buildShape(ctx, attributes, viewport2));
                    setColorRgb(128, 128, 128);
                    fillPolygon(table.valuesA, table.valuesB, table.count);
                }
                if (players[0].flagA == 1) {
                    initRing(ctx, players[side].trackA, 8, 1200 + frameCounter % 3 * 150, 45, 2);
                    setColorRgb(255, 0, 0);
                    table.copyFrom(buildShape(ctx, attributes, viewport2));
                    drawPolygon(table.valuesA, table.valuesB, table.count);
                }
                opponents[side].board.copyFrom(players[side].trackA);
                tmp.first = obstacles[side].epsilon.x;
                tmp.second = obstacles[side].epsilon.y;
                tmp.third = 0;
                cloudPos.first = 0;
                cloudPos.second = 0;
                cloudPos.third = -1000;
                if (players[0].flagA == 1) {
                    // In flagA mode the character bobs between 1000 and 1150 units above the
                    // board, since abs(3 - f % 7) ranges 0..3.
                    int boost = 1000 + abs(3 - frameCounter % 7) * 50;
                    opponents[side].board.third += boost;
                    opponents[side].map.copyFrom(buildMatrix(boost, tmp, cloudPos));
                } else {
                    opponents[side].board.third += 1000;
                    opponents[side].map.copyFrom(buildMatrix(1000, tmp, cloudPos));
                }
                advanceAnimation(opponents[side]);
                renderCharacter(opponents[side], viewport2, attributes);
            } else if (order[idx] == 13 || order[idx] == 15) {
                final int side = (order[idx] == 13) ? 0 : 1;
                if (playerCount == 1) {
                    if (flag == 0) {
                        if (players[0].flagA == 0) {
                            if (textWidth == 0) {
                                // The sprite column side * size selects each side's colour, and
                                // the sprite size follows the eye height set earlier.
                                drawRegion(ballImages[1], obstacles[side].delta.x - 5, obstacles[side].delta.y - 5, 11, 11, side * 11, 0);
                            } else if (textWidth == 1) {
                                drawRegion(ballImages[2], obstacles[side].delta.x - 4, obstacles[side].delta.y - 4, 9, 9, side * 9, 0);
                            } else {
                                drawRegion(ballImages[3], obstacles[side].delta.x - 3, obstacles[side].delta.y - 3, 6, 6, side * 6, 0);
                            }
                        } else {
                            if (textWidth == 0) {
                                // In flagA mode the sprite row cycles through three frames.
                                drawRegion(ballImages[10], obstacles[side].delta.x - 9, obstacles[side].delta.y - 9, 18, 18, side * 18, frameCounter % 3 * 18);
                            } else if (textWidth == 1) {
                                drawRegion(ballImages[11], obstacles[side].delta.x - 7, obstacles[side].delta.y - 7, 14, 14, side * 14, frameCounter % 3 * 14);
                            } else {
                                drawRegion(ballImages[12], obstacles[side].delta.x - 5, obstacles[side].delta.y - 5, 10, 10, side * 10, frameCounter % 3 * 10);
                            }
                        }
                    } else {
                        tmp.first = obstacles[side].alpha.first;
                        tmp.second = obstacles[side].alpha.second;
                        tmp.third = obstacles[side].alpha.third;
                        initRing(ctx, tmp, 8, 600, 45, 2);
                        table.copyFrom(buildShape(ctx, attributes, viewport2));
                        if (order[idx] == 13) {
                            setColorRgb(255, 0, 0);
                        } else {
                            setColorRgb(0, 0, 255);
                        }
                        fillPolygon(table.valuesA, table.valuesB, table.count);
                        setColorRgb(0, 0, 0);
                        drawPolygon(table.valuesA, table.valuesB, table.count);
                    }
                } else {
                    tmp.first = obstacles[side].alpha.first;
                    tmp.second = obstacles[side].alpha.second;
                    tmp.third = 0;

                    initRing(ctx, tmp, 8, 500, 45, 2);
                    table.copyFrom(buildShape(ctx, attributes, viewport2));
                    setColorRgb(128, 128, 128);
                    fillPolygon(table.valuesA, table.valuesB, table.count);
                    if (flag == 0) {
                        if (players[0].flagA == 0) {
                            drawRegion(ballImages[1], obstacles[side].delta.x - 5, obstacles[side].delta.y - 11, 11, 11, 0, 0);
                        } else {
                            drawRegion(ballImages[10], obstacles[side].delta.x - 9, obstacles[side].delta.y - 9, 18, 18, side * 18, frameCounter % 3 * 18);
                        }
                    } else {
                        setColorRgb(255, 0, 0);
                        int radius = 5;
                        fillArc(obstacles[side].delta.x - radius, obstacles[side].delta.y - radius, radius * 2 + 1, radius * 2 + 1, 0, 360);
                    }
                }
            }
        }
    }

    /**
     * Fills the first slot whose level is 0. If all five are busy, nothing spawns this time.
     */
    void spawnNextEnemy() {
        reseedRandom();
        // Use the first free enemy slot
        int index = 0;
        while (index < 5) {
            if (enemies3[index].level != 0) {
                index++;
                continue;
            }
            int cell = randomRange(0, 25);
            fadeLevels[cell] = 1;
            // cell picks a 5x5 grid point 12000 apart. For example, cell 7 gives column 2 and row
            // 1, so x = 0 and y = -12000.
            enemies3[index].quests.first = -24000 + cell % 5 * 12000;
            enemies3[index].quests.second = -24000 + cell / 5 * 12000;
            enemies3[index].deaths = 0;
            // When spawnTimer is 0 the new enemy is the special rank 10 and the delay is re-armed.
            // Otherwise it gets a random ordinary rank.
            if (spawnTimer == 0) {
                enemies3[index].rank = 10;
                spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
            } else {
                enemies3[index].rank = randomRange(0, 5);
            }
            enemies3[index].kills = 0;
            // A new enemy starts at radius 0 in the appearing state.
            enemies3[index].level = 9;
            break;
        }
    }

    /**
     * Steps one enemy slot through its states. level 9 is appearing, 8 is fading out, 99 is
     * exploding (finished by drawEnemyFx), 0 is free, and any other value is live. For slots that
     * are free or exploding this does nothing.
     */
    void updateEnemy(final int index, final int flag) {
        int[] dists = new int[2];

        // deaths is the enemy's ring radius, so it grows from 0 to 5000 in five updates before the
        // enemy goes live.
        if (enemies3[index].level == 9) {
            // Appearing: grow until full size
            enemies3[index].deaths += 1000;
            if (enemies3[index].deaths >= 5000) {
                enemies3[index].level = 1;
            }
            return;
        } else if (enemies3[index].level == 8) {
            // Enemy is disappearing
            enemies3[index].kills++;
            if (enemies3[index].kills >= 5) {
                enemies3[index].level = 0;
            }
            return;
        } else if (enemies3[index].level != 0 && enemies3[index].level != 99) {
            // Nearest player; 2 means both are equally near
            int best;
            int target;
            if (playerCount == 0) {
                // A hit counts when the player's reach (lengthX) overlaps the ring: distance minus
                // reach must fall below the radius.
                best = approxDistance(obstacles[0].alpha.first - enemies3[index].quests.first, obstacles[0].alpha.second - enemies3[index].quests.second) - obstacles[0].lengthX;
                target = 0;
            } else {
                // dists has two entries. With playerCount 1 both are filled; a tie yields target
                // 2.
                for (int p = 0; p < 1 + playerCount; p++) {
                    dists[p] = approxDistance(obstacles[p].alpha.first - enemies3[index].quests.first, obstacles[p].alpha.second - enemies3[index].quests.second) - obstacles[p].lengthX;
                }
                if (dists[0] < dists[1]) {
                    best = dists[0];
                    target = 0;
                } else if (dists[0] > dists[1]) {
                    best = dists[1];
                    target = 1;
                } else {
                    best = dists[0];
                    target = 2;
                }
            }
            if (best < enemies3[index].deaths) {
                if (playerCount == 1 && mode == 0) {
                    if (target <= 2) {
                        players[target].countB++;
                    }
                } else {
                    // Score up
                    score2 += comboBonus[difficulty] * multiplier;
                    players[0].countB += 3000;
                    if (players[0].flagA == 0) {
                        // The gain shrinks as level rises. For example, radius 4000 at level 4
                        // gives 4000*18/20 = 3600, and bonusPercent2 25 turns that into 4500.
                        int gain = enemies3[index].deaths * (20 - level / 2) / 20;
                        players[0].countA += gain * (100 + bonusPercent2) / 100;
                        // countA is capped at 10000. Crossing the cap puts both players into the
                        // flagA mode, which the HUD and track draw differently.
                        if (players[0].countA > 10000) {
                            players[0].countA = 10000;
                            players[0].flagA = 1;
                            players[1].flagA = 1;
                            if (level > 3) {
                                bonusCount2 = 0;
                            }
                            if (bonusCount2 > 0) {
                                bonusCount2--;
                            }
                        }
                    }
                    if (flags[0][0] == 0) {
                        flags[0][0] = 1;
                    }
                }
                // Rank 10 is the special enemy. It goes to state 99 and becomes the explosion
                // target, while other ranks fade out through state 8 and are tallied by colour.
                if (enemies3[index].rank == 10) {
                    hitCount++;
                    if (flag == 0) {
                        hook(50, 50, effectId);
                    }
                    explosionX = index;
                    explosionFrame = 0;
                    enemies3[index].level = 99;
                } else {
                    hitCounts[enemies3[index].rank % 10]++;
                    enemies3[index].level = 8;
                    enemies3[index].kills = 0;
                }
                if (flag == 0) {
                    hook(50, 50, effectId);
                }
            } else {
                // A live ring that is not hit shrinks every update and frees its slot once the
                // radius drops below 0. A full 5000 ring lasts about 334 updates at 15 per step.
                if (enemies3[index].rank == 10) {
                    enemies3[index].deaths -= 12;
                } else {
                    enemies3[index].deaths -= 15;
                }
                if (enemies3[index].deaths < 0) {
                    enemies3[index].level = 0;
                }
            }
            return;
        }
    }

    /**
     * Draws one enemy slot. flag 0 uses sprites; any other flag uses plain shapes.
     */
    void drawEnemyFx(final int index, final int flag) {
        int outside = 0;
        Context ctx = new Context();
        Table20 table = new Table20();
        Vector3 vec = new Vector3(), v2 = new Vector3(), v3 = new Vector3();

        // Explosion animation
        if (explosionX == index) {
            pointA.copyFrom(projectToScreen(enemies3[index].quests, attributes, viewport2));
            if (flag == 0) {
                drawImageAligned(explosionImages[explosionFrame], pointA.x, pointA.y, 65552);
            }
            explosionFrame++;
            if (explosionFrame == 4) {
                explosionFrame = 0;
                explosionX = -1;
                enemies3[index].level = 0;
            }
            return;
        }
        if (enemies3[index].level == 0) {
            return;
        }
        // Disappearing: the plate rises
        if (enemies3[index].level == 8) {
            pointA.x = enemies3[index].stats.x + 1;
            // The fading plate rises 10 pixels for each of its five fade steps.
            pointA.y = enemies3[index].stats.y - 35 - enemies3[index].kills * 10;
            int rank = enemies3[index].rank;
            if (flag == 0) {
                drawRegion(ballImages[0], pointA.x, pointA.y, offsetsB[pulsePhase], 17, offsetsA[pulsePhase], rank * 17);
            }
            return;
        }

        // rank % 10 maps the special rank 10 onto colour row 0.
        int colorIdx = enemies3[index].rank % 10;
        color[0] = colorTable[colorIdx][0];
        color[1] = colorTable[colorIdx][1];
        color[2] = colorTable[colorIdx][2];

        setColorRgb(color[0], color[1], color[2]);
        ctx.headKey.copyFrom(enemies3[index].quests);
        initRing(ctx, ctx.headKey, 16, enemies3[index].deaths, 0, 2);
        table.copyFrom(buildShape(ctx, attributes, viewport2));
        drawPolygon(table.valuesA, table.valuesB, table.count);
        // Redrawing the ring one pixel lower gives a 2-pixel outline. This edits the table in
        // place, so the table must be rebuilt before any further use.
        for (int j = 0; j < table.count; j++) {
            table.valuesB[j]++;
        }
        drawPolygon(table.valuesA, table.valuesB, table.count);
        // stats holds the enemy's screen position, which is checked against the screen bounds.
        if (enemies3[index].stats.x < 0 || enemies3[index].stats.x > screenWidth) {
            outside = 1;
        }
        if (enemies3[index].stats.y < 0 || enemies3[index].stats.y > screenHeight) {
            outside = 1;
        }
        if (outside == 1) {
            // Off screen: draw an arrow pointing toward the enemy
            v2.first = enemies3[index].quests.first - viewport2.slotB.first;
            v2.second = enemies3[index].quests.second - viewport2.slotB.second;
            v2.third = 0;
            v2.copyFrom(scaleToLength(500, v2));
            v3.first = -v2.second;
            v3.second = v2.first;
            v3.third = 0;
            vec.first = viewport2.slotB.first + v2.first * 20;
            vec.second = viewport2.slotB.second + v2.second * 20;
            vec.third = 0;
            pointA.copyFrom(projectToScreen(vec, attributes, viewport2));
            vec.first = viewport2.slotB.first + v2.first * 16 + v3.first;
            vec.second = viewport2.slotB.second + v2.second * 16 + v3.second;
            vec.third = 0;
            pointC.copyFrom(projectToScreen(vec, attributes, viewport2));
            vec.first = viewport2.slotB.first + v2.first * 16 - v3.first;
            vec.second = viewport2.slotB.second + v2.second * 16 - v3.second;
            vec.third = 0;
            pointD.copyFrom(projectToScreen(vec, attributes, viewport2));
            setColorRgb(0, 0, 0);
            drawLine(pointA.x, pointA.y, pointC.x, pointC.y);
            drawLine(pointA.x, pointA.y, pointD.x, pointD.y);
            drawLine(pointC.x, pointC.y, pointD.x, pointD.y);
            // Special enemies also show a bobbing icon at the arrow's centroid.
            if (enemies3[index].rank >= 10) {
                pointB.x = (pointA.x + pointC.x + pointD.x) / 3;
                pointB.y = (pointA.y + pointC.y + pointD.y) / 3;
                drawRegion(panelImage, pointB.x - 6, pointB.y - 13 + frameCounter % 3, 13, 12, 90, 28);
            }
            return;
        }
        if (enemies3[index].rank < 10) {
            if (flag == 0) {
                drawRegion(ballImages[0], enemies3[index].stats.x - 1, enemies3[index].stats.y - 35, 2, 35, 52, 0);
                pointA.x = enemies3[index].stats.x + 1;
                pointA.y = enemies3[index].stats.y - 35;
                int rank = enemies3[index].rank;
                drawRegion(ballImages[0], pointA.x, pointA.y, offsetsB[pulsePhase], 17, offsetsA[pulsePhase], rank * 17);
            } else {
                pointA.x = enemies3[index].stats.x + 1;
                pointA.y = enemies3[index].stats.y - 35;
                setColorRgb(0, 0, 0);
                fillTargetRect(pointA.x - 1, pointA.y, 2, 35);
                setColorRgb(255, 0, 0);
                fillTargetRect(pointA.x, pointA.y, 10, 10);
            }
        } else {
            ctx.headKey.first = enemies3[index].quests.first;
            ctx.headKey.second = enemies3[index].quests.second;
            ctx.headKey.third = enemies3[index].quests.third + 1000;
            buildPentagon(effectEmitters[1], ctx.headKey, packRgb(0, 0, 0));
        }
    }

    void clearCarImages() {
        if (this.loadedFlags[15] == 1) {
            for (int i = 0; i < 6; i++) {
                this.barImages[i] = null;
            }
            this.loadedFlags[15] = 0;
        }
    }

    void spawnEnemies2() {
        // A spawn tick comes every 31 - level/2 frames, 31 at level 0 and 26 at level 10. Every
        // 11th tick raises level, up to maxLevel2.
        if (this.spawnTimer2 < 30 - (this.level / 2)) {
            this.spawnTimer2++;
        } else {
            this.spawnTimer2 = 0;
            if (this.levelTimer < 10) {
                this.levelTimer++;
            } else {
                this.levelTimer = 0;
                if (this.level < this.maxLevel2) {
                    this.level++;
                }
            }
            // take the first free slot for a falling enemy
            for (int i = 0; i < 10; i++) {
                if (this.sparks[i].gold == 0) {
                    this.sparks[i].weapon.first = randomRange(0, 20000) - 10000;
                    this.sparks[i].weapon.second = randomRange(0, 10000) * -1;
                    this.sparks[i].weapon.third = 0;
                    this.sparks[i].armor.first = 0;
                    this.sparks[i].armor.second = 0;
                    this.sparks[i].armor.third = 0;
                    // A spawn while spawnTimer is 0 becomes the agility 1 enemy, with fixed radius
                    // 1000 and sideways speed of 50..100 either way. spawnTimer then holds off the
                    // next one for baseSpawnDelay plus up to spawnRange frames.
                    if (this.spawnTimer == 0) {
                        this.sparks[i].armor.first = randomRange(50, 100);
                        if (randomRange(0, 100) < 50) {
                            this.sparks[i].armor.first *= -1;
                        }
                        this.sparks[i].agility = 1;
                        this.spawnTimer = this.baseSpawnDelay + randomRange(0, this.spawnRange);
                    } else {
                        this.sparks[i].agility = 0;
                    }
                    this.sparks[i].exp = randomRange(0, 3);
                    if (this.sparks[i].agility == 1) {
                        this.sparks[i].strength = 1000;
                    } else {
                        // Ordinary enemies get radius 1000 plus a multiple of 100.
                        this.sparks[i].strength = randomRange(0, 5) * 100;
                        this.sparks[i].strength += 1000;
                    }
                    // Push the spawn point in so the full radius fits inside ±10000. For example,
                    // x 9500 with radius 1300 moves to 8700.
                    if (this.sparks[i].weapon.first - this.sparks[i].strength < -10000) {
                        this.sparks[i].weapon.first += (-10000) - (this.sparks[i].weapon.first - this.sparks[i].strength);
                    } else if (this.sparks[i].weapon.first + this.sparks[i].strength > 10000) {
                        this.sparks[i].weapon.first -= (this.sparks[i].weapon.first + this.sparks[i].strength) - 10000;
                    }
                    // The start delay shrinks as level rises, and with a chance of about level*2
                    // percent it is halved.
                    this.sparks[i].speed = randomRange(40 - this.level, 80 - (this.level / 2));
                    if (randomRange(0, 100) > 100 - (this.level * 2)) {
                        this.sparks[i].speed /= 2;
                    }
                    this.sparks[i].dexterity = 0;
                    this.sparks[i].gold = 1;
                    // flags[0][2] latches after the first spawn and gates the all-clear check at
                    // the end of updatePhysics2.
                    if (this.flags[0][2] == 0) {
                        this.flags[0][2] = 1;
                        System.out.println("==== 000 \n");
                    }
                    break;
                }
            }
        }
        if (this.spawnTimer > 0) {
            this.spawnTimer--;
        }
        // spawnIndex counts down to the next side-entry enemy, placing them about 150..180
        // frames apart. If no slot is free, spawnIndex stays 0 and the spawn is retried next
        // frame.
        if (this.spawnIndex == 0) {
            // take the first free slot for a bonus enemy entering from the side
            for (int i2 = 0; i2 < 10; i2++) {
                if (this.sparks[i2].gold == 0) {
                    this.sparks[i2].weapon.first = -10000;
                    this.sparks[i2].weapon.second = this.popupCount;
                    this.sparks[i2].weapon.third = 0;
                    this.sparks[i2].armor.first = 80 + randomRange(this.level, (this.level * 2) + 30);
                    this.sparks[i2].armor.second = -10 - randomRange(this.level, 30 + (this.level * 3));
                    this.sparks[i2].armor.third = 0;
                    this.sparks[i2].exp = randomRange(0, 3);
                    this.sparks[i2].strength = 1000;
                    this.sparks[i2].speed = 0;
                    this.sparks[i2].dexterity = 0;
                    this.sparks[i2].agility = 2;
                    this.sparks[i2].gold = 1;
                    this.activeEnemies++;
                    this.spawnIndex = 100 + randomRange(50, 80);
                    // Below level 3, bonusCount2 shows the digit badge over the new enemy for 30
                    // frames.
                    if (this.level < 3) {
                        this.bonusCount2 = 30;
                    }
                    break;
                }
            }
        } else {
            if (this.bonusCount2 > 0) {
                this.bonusCount2--;
            }
            this.spawnIndex--;
        }
        // Passing 0 lets a hit on an agility 1 enemy call hook.
        updatePhysics2(0);
        updateSpinner();
    }

    /**
     * All agility 1 enemies share this shape. It is rebuilt at the origin each frame and turned by
     * the absolute angle3 (10 per frame, kept in 0..359), not by a step.
     */
    void updateSpinner() {
        this.effectEmitters[1].headKey.first = 0;
        this.effectEmitters[1].headKey.second = 0;
        this.effectEmitters[1].headKey.third = 0;
        initRing(this.effectEmitters[1], this.effectEmitters[1].headKey, 5, 1000, 45, 2);
        this.angle3 += 10;
        if (this.angle3 >= 360) {
            this.angle3 -= 360;
        }
        for (int i = 0; i < this.effectEmitters[1].stateA; i++) {
            this.effectEmitters[1].keys[i].copyFrom(rotateY(this.effectEmitters[1].keys[i], this.angle3));
        }
    }

    void updatePhysics2(int i) {
        Coords coords = new Coords();
        // 150 scaled by costs[1] percent: a value of 0 gives 150, and 100 gives 300.
        this.players[0].trackC.first = 150 * (this.opponents[0].costs[1] + 100) / 100;
        // The road line sweeps between -10000 and 0 at that speed plus level. lastSpawn holds the
        // direction, +1 or -1, and flips at each end.
        this.popupCount += this.lastSpawn * (this.players[0].trackC.first + this.level);
        if (this.popupCount <= -10000) {
            this.popupCount = -10000;
            this.lastSpawn = 1;
        } else if (this.popupCount >= 0) {
            this.popupCount = 0;
            this.lastSpawn = -1;
        }
        Ticket bank = this.controller;
        bank.startSlot.first += this.controller.firstValue * this.controller.endSlot.first;
        if (this.controller.startSlot.first > 10000) {
            this.controller.startSlot.first = 10000;
        } else if (this.controller.startSlot.first < -10000) {
            this.controller.startSlot.first = -10000;
        }
        Bank ticket = this.ball;
        ticket.lead.first += this.ball.tail.first;
        if (this.ball.lead.first > 10000 - this.ball.third) {
            this.ball.lead.first = 10000 - this.ball.third;
            this.ball.tail.first *= -1;
        } else if (this.ball.lead.first < -10000 + this.ball.third) {
            this.ball.lead.first = -10000 + this.ball.third;
            this.ball.tail.first *= -1;
            // Touching the left wall within 700 of the road line sets flags[2][0].
            if (abs(this.ball.lead.second - this.popupCount) <= 700) {
                this.flags[2][0] = 1;
            }
        }
        this.ball.tail.second += 6;
        // Height is the paddle line minus amplitude times the sine of the phase, shifted down 10
        // bits. At phase 0 the ball sits on the paddle line, and the phase grows by 6 each frame.
        this.ball.lead.second = this.controller.startSlot.second - ((this.ball.second * sin(this.ball.tail.second)) >> 10);
        // The ball is back down at the paddle line, and landing scores whether or not the paddle
        // is there. Only an overlap within paddle half-width plus ball radius bounces; a miss sets
        // phase3 to 4.
        if (this.ball.lead.second > this.controller.startSlot.second - this.ball.third) {
            if (this.flags[1][0] < 30) {
                this.flags[1][0]++;
            }
            this.score2 += this.bonusGainA[this.difficulty] * this.multiplier;
            int i3 = this.ball.lead.first - this.controller.startSlot.first;
            if (abs(i3) < this.ball.third + this.controller.thirdValue) {
                // bounce off the paddle and precompute the trajectory preview
                this.ball.lead.second = this.controller.startSlot.second - this.ball.third;
                this.ball.tail.second = 0;
                // Arc height follows the road line. popupCount stays in -10000..0, so the amplitude
                // runs from 10000 (line at 0) to 20000 (line at -10000).
                this.ball.second = 10000 - this.popupCount;
                // Sideways speed is one third of the hit offset from the paddle centre. A hit 900
                // units right of centre gives 300 per frame, and a dead-centre hit sends the ball
                // straight up.
                this.ball.tail.first = i3 / 3;
                // ball.first counts frames since the last bounce, and the airborne branch also
                // uses it as the number of preview slots to refill.
                this.ball.first = 0;
                coords.x = this.ball.tail.first;
                coords.y = 0;
                // The 30 slots replay the next 30 frames of the new arc, with the same phase step
                // of 6 and the same wall reflection as the live ball, so the dots follow the path
                // it will take.
                for (int i4 = 0; i4 < 30; i4++) {
                    if (i4 == 0) {
                        this.ball.slots[i4].first = coords.x + this.ball.lead.first;
                    } else {
                        this.ball.slots[i4].first = this.ball.slots[i4 - 1].first + coords.x;
                    }
                    if (this.ball.slots[i4].first > 10000 - this.ball.third) {
                        this.ball.slots[i4].first = 10000 - this.ball.third;
                        coords.x *= -1;
                    } else if (this.ball.slots[i4].first < -10000 + this.ball.third) {
                        this.ball.slots[i4].first = -10000 + this.ball.third;
                        coords.x *= -1;
                    }
                    coords.y += 6;
                    this.ball.slots[i4].second = this.controller.startSlot.second - ((this.ball.second * sin(coords.y)) >> 10);
                }
            } else {
                this.phase3 = 4;
            }
        } else {
            // While the ball is in the air and the last preview point lies over the paddle, the
            // slots already flown past (the first ball.first of them) are refilled with the arc of
            // the next bounce. That arc starts from slot 29 and uses the same one-third rule with
            // the current road amplitude. ball.first is read before the increment below, so on the
            // k-th frame after a bounce k slots are refilled.
            int i5 = this.ball.slots[29].first - this.controller.startSlot.first;
            if (abs(i5) < this.controller.thirdValue + this.ball.third) {
                coords.x = i5 / 3;
                coords.y = 0;
                for (int i6 = 0; i6 < this.ball.first; i6++) {
                    if (i6 == 0) {
                        this.ball.slots[i6].first = coords.x + this.ball.slots[29].first;
                    } else {
                        this.ball.slots[i6].first = this.ball.slots[i6 - 1].first + coords.x;
                    }
                    if (this.ball.slots[i6].first > 10000 - this.ball.third) {
                        this.ball.slots[i6].first = 10000 - this.ball.third;
                        coords.x *= -1;
                    } else if (this.ball.slots[i6].first < -10000 + this.ball.third) {
                        this.ball.slots[i6].first = -10000 + this.ball.third;
                        coords.x *= -1;
                    }
                    coords.y += 6;
                    this.ball.slots[i6].second = this.controller.startSlot.second - (((10000 - this.popupCount) * sin(coords.y)) >> 10);
                    if (this.ball.slots[i6].second > this.controller.startSlot.second - this.ball.third) {
                        this.ball.slots[i6].second = this.controller.startSlot.second - this.ball.third;
                    }
                }
            }
            this.ball.first++;
        }
        for (int i7 = 0; i7 < 10; i7++) {
            if (this.sparks[i7].gold > 0) {
                this.sparks[i7].dexterity += 10;
                // gold is the slot state: 0 free, 1 moving, 2 hit by the ball, 3 reached the
                // paddle line. A hit enemy grows by 200 per frame while speed, reset to 0 on the
                // hit, counts 5 frames before the slot is freed.
                if (this.sparks[i7].gold == 2) {
                    this.sparks[i7].speed++;
                    this.sparks[i7].strength += 200;
                    if (this.sparks[i7].speed > 4) {
                        this.sparks[i7].speed = 0;
                        this.sparks[i7].gold = 0;
                    }
                } else if (this.sparks[i7].gold == 3) {
                    // Once at the paddle line, the enemy is pulled halfway to the paddle centre
                    // each frame and shrinks by 200. A radius-1000 enemy is freed after 5 frames.
                    this.sparks[i7].weapon.first += (this.controller.startSlot.first - this.sparks[i7].weapon.first) / 2;
                    this.sparks[i7].strength -= 200;
                    if (this.sparks[i7].strength <= 0) {
                        this.sparks[i7].speed = 0;
                        this.sparks[i7].gold = 0;
                    }
                } else {
                    // For falling enemies speed is a start delay. Once it reaches 0, the vertical
                    // step is re-rolled every frame, but only from level 1 on. From level 3, an
                    // enemy with no sideways drift gets one in a random direction.
                    if (this.sparks[i7].agility < 2) {
                        if (this.sparks[i7].speed > 0) {
                            this.sparks[i7].speed--;
                        } else {
                            if (this.level > 0) {
                                this.sparks[i7].armor.second = randomRange(30, this.level + 60);
                            }
                            if (this.level > 2 && this.sparks[i7].armor.first == 0) {
                                this.sparks[i7].armor.first = randomRange(30, 50 + this.level);
                                if (randomRange(0, 100) > 50) {
                                    this.sparks[i7].armor.first *= -1;
                                }
                            }
                        }
                    } else if (this.sparks[i7].weapon.second < -10000 + this.sparks[i7].strength) {
                        this.sparks[i7].weapon.second = -10000 + this.sparks[i7].strength;
                        this.sparks[i7].armor.second *= -1;
                    }
                    // Edges are tested against the enemy's radius (strength), so its whole shape
                    // stays within ±10000.
                    if (this.sparks[i7].weapon.first > 10000 - this.sparks[i7].strength) {
                        this.sparks[i7].weapon.first = 10000 - this.sparks[i7].strength;
                        this.sparks[i7].armor.first *= -1;
                    } else if (this.sparks[i7].weapon.first < -10000 + this.sparks[i7].strength) {
                        this.sparks[i7].weapon.first = -10000 + this.sparks[i7].strength;
                        this.sparks[i7].armor.first *= -1;
                    }
                    if (this.sparks[i7].weapon.second > 10000 - this.sparks[i7].strength) {
                        // reached the paddle line
                        if (this.sparks[i7].agility == 1) {
                            this.sparks[i7].exp = this.controller.secondValue;
                        } else if (this.sparks[i7].agility == 2) {
                            this.streak = 0;
                            this.activeEnemies--;
                        }
                        // A match raises the target width by 600, capped at 2000. Once at the cap,
                        // each further match takes a free popup cell worth multiplier*100 and adds
                        // it to the score; with all 5 cells busy, those points are not added.
                        // Agility 1 enemies copy the paddle colour above, so they always match.
                        if (this.controller.secondValue == this.sparks[i7].exp) {
                            Ticket bank2 = this.controller;
                            bank2.fourthValue += 600;
                            if (this.controller.fourthValue >= 2000) {
                                this.controller.fourthValue = 2000;
                                for (int i8 = 0; i8 < 5; i8++) {
                                    if (this.boardCells[i8][0] == 0) {
                                        this.boardCells[i8][0] = this.multiplier * 100;
                                        this.boardCells[i8][1] = 0;
                                        this.score2 += this.boardCells[i8][0];
                                        break;
                                    }
                                }
                            }
                        } else {
                            // On a mismatch the paddle takes the enemy's colour and the target
                            // width drops by 600. The target can go below zero, so the easing
                            // below can drive the width to 0.
                            this.controller.secondValue = this.sparks[i7].exp;
                            Ticket bank3 = this.controller;
                            bank3.fourthValue -= 600;
                        }
                        this.sparks[i7].speed = 0;
                        this.sparks[i7].gold = 3;
                    } else {
                        this.sparks[i7].weapon.first += this.sparks[i7].armor.first;
                        this.sparks[i7].weapon.second += this.sparks[i7].armor.second;
                        if (approxDistance(this.sparks[i7].weapon.first - this.ball.lead.first, this.sparks[i7].weapon.second - this.ball.lead.second) < this.ball.third + this.sparks[i7].strength) {
                            this.sparks[i7].speed = 0;
                            this.sparks[i7].gold = 2;
                            this.score2 += this.comboBonus[this.difficulty] * this.multiplier;
                            if (this.sparks[i7].agility == 1) {
                                this.hitCount++;
                                if (i == 0) {
                                    hook(50, 50, this.effectId);
                                }
                                this.explosionX = i7;
                                this.explosionFrame = 0;
                            } else if (this.sparks[i7].agility == 2) {
                                this.streak++;
                                this.flashTimer = 5;
                                if (this.streak > this.bestStreak) {
                                    this.bestStreak = this.streak;
                                }
                                // Combo payout is min(streak, comboLimit) * bonus * multiplier.
                                // With limit 5, bonus 10 and multiplier 2 this gives 20, 40, ...
                                // and stays at 100 from the fifth hit in a row.
                                if (this.streak < this.comboLimit[this.difficulty]) {
                                    this.hitScore = this.streak * this.bonusMultipliers[this.difficulty] * this.multiplier;
                                } else {
                                    this.hitScore = this.comboLimit[this.difficulty] * this.bonusMultipliers[this.difficulty] * this.multiplier;
                                }
                                this.score2 += this.hitScore;
                                this.activeEnemies--;
                            }
                            // exp is also the colour index into colorTable; it is reduced modulo
                            // 10 to index hitCounts.
                            this.hitCounts[this.sparks[i7].exp % 10]++;
                        }
                    }
                }
            }
        }
        // ease the paddle width towards its target
        if (this.controller.fourthValue > this.controller.thirdValue) {
            Ticket bank4 = this.controller;
            bank4.thirdValue += this.controller.fifthValue;
            // Clamp so a step of fifthValue never overshoots the target width.
            if (this.controller.fourthValue < this.controller.thirdValue) {
                this.controller.thirdValue = this.controller.fourthValue;
            }
        } else if (this.controller.fourthValue < this.controller.thirdValue) {
            Ticket bank5 = this.controller;
            bank5.thirdValue -= this.controller.fifthValue;
            if (this.controller.fourthValue > this.controller.thirdValue) {
                this.controller.thirdValue = this.controller.fourthValue;
            }
            if (this.controller.thirdValue <= 0) {
                this.phase3 = 4;
            }
        }
        // flags[0][0] is set once, the first time every slot is free after at least one spawn.
        if (this.flags[0][0] == 0 && this.flags[0][2] == 1) {
            this.flags[0][1] = 0;
            for (int i9 = 0; i9 < 10; i9++) {
                if (this.sparks[i9].gold > 0) {
                    this.flags[0][1] = 1;
                    break;
                }
            }
            if (this.flags[0][1] == 0) {
                this.flags[0][0] = 1;
            }
        }
    }

    void render() {
        this.viewport2.slotA.first = 0;
        this.viewport2.slotA.second = 5000;
        this.viewport2.slotA.third = 20000;
        this.viewport2.slotB.first = 0;
        this.viewport2.slotB.second = 0;
        this.viewport2.slotB.third = 0;
        this.cloudPos.first = 0;
        this.cloudPos.second = -1000;
        this.cloudPos.third = 0;
        if (this.phase3 == 1) {
            // With phase3 at 1 the view starts pulled back and tilted by (30 - level2) steps, and
            // the offset reaches zero when level2 is 30.
            this.viewport2.slotA.second += (30 - this.level2) * 500;
            this.viewport2.slotA.third += (30 - this.level2) * 500;
            this.cloudPos.copyFrom(rotateZ(this.cloudPos, (30 - this.level2) * 10));
        } else if (this.mode == 1) {
            // The orbit moves three times faster while angle2 is between 120 and 240, so that
            // stretch of the circle passes quickly.
            if (this.angle2 <= 120 || this.angle2 >= 240) {
                this.angle2 += this.aimAngle;
            } else {
                this.angle2 += this.aimAngle * 3;
            }
            // The wrap keeps angle2 in 0..360, and 360 itself is kept.
            if (this.angle2 > 360) {
                this.angle2 -= 360;
            } else if (this.angle2 < 0) {
                this.angle2 += 360;
            }
            Slots slots = this.viewport2;
            slots.slotA.copyFrom(rotateZ(this.viewport2.slotA, this.angle2));
        }
        updateTransform(this.viewport2, this.cloudPos);
        runIntro();
        drawScene(0);
        drawPlayerStatus();
        drawHud();
        drawCombo(this.screenWidth - 70, 40);
    }

    void drawScene(int i) {
        int i2;
        Vector3 vector32 = new Vector3();
        Vector3 axis = new Vector3();
        Context ring = new Context();
        Table20 pointArray = new Table20();
        vector32.first = -10000;
        vector32.second = -10000;
        vector32.third = 0;
        this.pointA.copyFrom(projectToScreen(vector32, this.attributes, this.viewport2));
        vector32.first = 10000;
        this.pointB.copyFrom(projectToScreen(vector32, this.attributes, this.viewport2));
        vector32.first = -10000;
        vector32.second = 10000;
        vector32.third = 0;
        this.pointC.copyFrom(projectToScreen(vector32, this.attributes, this.viewport2));
        vector32.first = 10000;
        this.pointD.copyFrom(projectToScreen(vector32, this.attributes, this.viewport2));
        // the border blinks thicker in the paddle's colour while its width changes
        if (this.controller.fourthValue == this.controller.thirdValue || this.frameCounter % 2 != 0) {
            setColorRgb(99, 166, 209);
            i2 = 1;
        } else {
            setColorRgb(this.colorTable[this.controller.secondValue][0], this.colorTable[this.controller.secondValue][1], this.colorTable[this.controller.secondValue][2]);
            i2 = 2;
        }
        // Two passes, at offset 0 and then i2, give a double border 1 or 2 pixels apart.
        for (int i5 = 0; i5 < 2; i5++) {
            int i6 = i5 * i2;
            drawLine(this.pointA.x, this.pointA.y - i6, this.pointB.x, this.pointB.y - i6);
            drawLine(this.pointB.x + i6, this.pointB.y, this.pointD.x + i6, this.pointD.y);
            drawLine(this.pointA.x - i6, this.pointA.y, this.pointC.x - i6, this.pointC.y);
            drawLine(this.pointC.x, this.pointC.y + i6, this.pointD.x, this.pointD.y + i6);
        }
        vector32.first = -10000;
        vector32.second = this.popupCount;
        vector32.third = 0;
        this.pointA.copyFrom(projectToScreen(vector32, this.attributes, this.viewport2));
        vector32.first = 10000;
        vector32.second = this.popupCount;
        vector32.third = 0;
        this.pointB.copyFrom(projectToScreen(vector32, this.attributes, this.viewport2));
        setColorRgb(207, 139, 248);
        drawLine(this.pointA.x, this.pointA.y, this.pointB.x, this.pointB.y);
        // The road line is drawn two pixels thick.
        drawLine(this.pointA.x, this.pointA.y + 1, this.pointB.x, this.pointB.y + 1);
        for (int i7 = 0; i7 < 10; i7++) {
            if (this.sparks[i7].gold > 0) {
                // The explosion runs 4 frames, then frees the slot and clears explosionX.
                if (this.explosionX == i7) {
                    this.pointA.copyFrom(projectToScreen(this.sparks[i7].weapon, this.attributes, this.viewport2));
                    drawImageAligned(this.explosionImages[this.explosionFrame], this.pointA.x, this.pointA.y, 65552);
                    this.explosionFrame++;
                    if (this.explosionFrame == 4) {
                        this.explosionFrame = 0;
                        this.explosionX = -1;
                        this.sparks[i7].gold = 0;
                    }
                } else if (this.sparks[i7].agility == 1) {
                    buildPentagon(this.effectEmitters[1], this.sparks[i7].weapon, packRgb(0, 0, 0));
                } else {
                    if (this.sparks[i7].agility == 2) {
                        initRing(ring, this.sparks[i7].weapon, 10, this.sparks[i7].strength, this.sparks[i7].dexterity, 2);
                        // pull every other point inwards to form a star
                        for (int i8 = 0; i8 < ring.stateA; i8 += 2) {
                            ring.keys[i8].first = ring.keys[i8].first >> 1;
                            ring.keys[i8].second = ring.keys[i8].second >> 1;
                        }
                        if (i == 0 && this.bonusCount2 > 0) {
                            this.pointA.copyFrom(projectToScreen(this.sparks[i7].weapon, this.attributes, this.viewport2));
                            int i9 = (this.frameCounter % 3) - 5;
                            drawImageAligned(this.digitImages[1], this.pointA.x - 11, (this.pointA.y - 21) + i9, 256);
                            drawImageAligned(this.digitImages[0], this.pointA.x - 25, (this.pointA.y - 33) + i9, 256);
                        }
                    } else {
                        initRing(ring, this.sparks[i7].weapon, 5, this.sparks[i7].strength, this.sparks[i7].dexterity, 2);
                    }
                    pointArray.copyFrom(buildShape(ring, this.attributes, this.viewport2));
                    // Each shape is drawn first in half colour, then one pixel higher in full
                    // colour, which gives an offset shadow.
                    this.color[0] = this.colorTable[this.sparks[i7].exp][0] / 2;
                    this.color[1] = this.colorTable[this.sparks[i7].exp][1] / 2;
                    this.color[2] = this.colorTable[this.sparks[i7].exp][2] / 2;
                    setColorRgb(this.color[0], this.color[1], this.color[2]);
                    drawPolygon(pointArray.valuesA, pointArray.valuesB, pointArray.count);
                    for (int i10 = 0; i10 < pointArray.count; i10++) {
                        pointArray.valuesB[i10]--;
                    }
                    // A hit enemy is drawn in a fixed highlight colour instead of its own.
                    if (this.sparks[i7].gold == 2) {
                        setColorRgb(225, 204, 133);
                    } else {
                        setColorRgb(this.colorTable[this.sparks[i7].exp][0], this.colorTable[this.sparks[i7].exp][1], this.colorTable[this.sparks[i7].exp][2]);
                    }
                    if (this.sparks[i7].agility == 1) {
                        fillPolygon(pointArray.valuesA, pointArray.valuesB, pointArray.count);
                    } else {
                        drawPolygon(pointArray.valuesA, pointArray.valuesB, pointArray.count);
                    }
                }
            }
        }
        vector32.first = this.controller.startSlot.first - this.controller.thirdValue;
        vector32.second = this.controller.startSlot.second;
        vector32.third = 0;
        this.pointA.copyFrom(projectToScreen(vector32, this.attributes, this.viewport2));
        vector32.second = this.controller.startSlot.second + 500;
        this.pointC.copyFrom(projectToScreen(vector32, this.attributes, this.viewport2));
        vector32.first = this.controller.startSlot.first + this.controller.thirdValue;
        vector32.second = this.controller.startSlot.second;
        vector32.third = 0;
        this.pointB.copyFrom(projectToScreen(vector32, this.attributes, this.viewport2));
        vector32.second = this.controller.startSlot.second + 500;
        this.pointD.copyFrom(projectToScreen(vector32, this.attributes, this.viewport2));
        // The corner order A, B, D, C walks the rim of the quad so the polygon does not cross
        // itself. C and D lie 500 units behind the front edge.
        pointArray.count = 4;
        pointArray.valuesA[0] = this.pointA.x;
        pointArray.valuesB[0] = this.pointA.y;
        pointArray.valuesA[1] = this.pointB.x;
        pointArray.valuesB[1] = this.pointB.y;
        pointArray.valuesA[2] = this.pointD.x;
        pointArray.valuesB[2] = this.pointD.y;
        pointArray.valuesA[3] = this.pointC.x;
        pointArray.valuesB[3] = this.pointC.y;
        setColorRgb(this.colorTable[this.controller.secondValue][0], this.colorTable[this.controller.secondValue][1], this.colorTable[this.controller.secondValue][2]);
        fillPolygon(pointArray.valuesA, pointArray.valuesB, pointArray.count);
        // The outline flickers once the paddle half-width is 600 or less.
        if (this.controller.thirdValue <= 600) {
            int i11 = 255 - ((this.frameCounter % 5) * 20);
            setColorRgb(i11, i11, i11);
        } else {
            setColorRgb(0, 0, 0);
        }
        drawPolygon(pointArray.valuesA, pointArray.valuesB, pointArray.count);
        for (int i12 = 0; i12 < 5; i12++) {
            if (this.boardCells[i12][0] > 0) {
                // Popups rise 3 pixels per frame for 10 frames over the paddle centre, then the
                // cell is freed.
                drawNumber(this.boardCells[i12][0], ((this.pointA.x + this.pointB.x) / 2) - 10, this.pointA.y - (this.boardCells[i12][1] * 3), 0, this.cardImagesA[4]);
                if (this.boardCells[i12][1] < 10) {
                    this.boardCells[i12][1]++;
                } else {
                    this.boardCells[i12][0] = 0;
                }
            }
        }
        for (int i13 = 0; i13 < 30; i13++) {
            // Slots before ball.first hold the next arc. They are drawn only under the same
            // over-the-paddle test the physics uses to fill them, and skipped otherwise.
            if (i13 < this.ball.first) {
                if (abs(this.ball.slots[29].first - this.controller.startSlot.first) > this.controller.thirdValue + this.ball.third) {
                    continue;
                }
                setColorRgb(128, 32, 64);
            } else {
                setColorRgb(32, 69, 124);
            }
            this.pointA.copyFrom(projectToScreen(this.ball.slots[i13], this.attributes, this.viewport2));
            fillTargetRect(this.pointA.x - 1, this.pointA.y - 1, 2, 2);
        }
        this.pointA.copyFrom(projectToScreen(this.ball.lead, this.attributes, this.viewport2));
        vector32.copyFrom(this.ball.lead);
        vector32.first += this.ball.third;
        vector32.second += this.ball.third;
        this.pointB.copyFrom(projectToScreen(vector32, this.attributes, this.viewport2));
        // The ball's screen radii come from projecting a point offset by its radius in x and y.
        this.pointB.x = abs(this.pointB.x - this.pointA.x);
        this.pointB.y = abs(this.pointB.y - this.pointA.y);
        setColorRgb(0, 128, 255);
        fillArc(this.pointA.x - this.pointB.x, this.pointA.y - this.pointB.y, this.pointB.x * 2, this.pointB.y * 2, 0, 360);
        // The character stands just outside the left edge on the road line, facing the way the
        // road is moving.
        this.opponents[0].board.first = -10500;
        this.opponents[0].board.second = this.popupCount;
        this.opponents[0].board.third = 0;
        vector32.first = 1000;
        vector32.second = this.lastSpawn * 300;
        vector32.third = 0;
        axis.first = 0;
        axis.second = 0;
        axis.third = -1000;
        this.opponents[0].map.copyFrom(buildMatrix(700, vector32, axis));
        advanceAnimation(this.opponents[0]);
        renderCharacter(this.opponents[0], this.viewport2, this.attributes);
    }

  void runIntro() {
    if (phase2 == 3) {
      drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
    } else {
      explosionTimer += 2;
      if (explosionTimer > 360) {
        explosionTimer -= 360;
      }
      if (menuFlag == 0) {
        pointB.y = 0;
      } else if (phase3 == 1) {
        // The bars slide in as level2 approaches 30. When menuFlag is 0 they are placed at
        // once and the intro finishes after one frame.
        pointB.y = 30 - level2;
      } else {
        pointB.y = 0;
      }
      // Phase 0 runs once: it places the three clouds, then moves straight to the slide-in.
      if (phase2 == 0) {
        drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        for (int i = 0; i < 3; i++) {
          sparkPoints[i][0] = statusTextX - 90 + 60 * i + randomRange(0, 60);
          sparkPoints[i][1] = statusTextY - 30 + i * 30 + randomRange(0, 10) * 5;
          // The rising speed is 1 to 3 px per frame.
          sparkPoints[i][2] = 1 + randomRange(0, 100) % 3;
        }
        sparkCount = 0;
        drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
        phase2 = 1;
      } else {
        drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
      }
      if (phase2 == 1) {
        pointA.x = screenWidth;
        pointA.y = statusTextY - 30 + pointB.y * 10;
        drawImageAligned(barImages[0], pointA.x, pointA.y, 257);
        pointA.x = 0;
        pointA.y = screenHeight + pointB.y * 2;
        drawImageAligned(barImages[1], pointA.x, pointA.y, 4096);
        if (pointB.y == 0) {
          drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
          phase2 = 2;
        }
      }
      // rising clouds, respawned below the centre once they leave the top
      for (int i = 0; i < 3; i++) {
        if (sparkPoints[i][2] > 0) {
          sparkPoints[i][1] -= sparkPoints[i][2];
          drawImageAligned(carImages[2], sparkPoints[i][0], sparkPoints[i][1], 256);
          drawImageAligned(carImages[3], sparkPoints[i][0] - 2, sparkPoints[i][1] + 22, 256);
          drawImageAligned(carImages[3], sparkPoints[i][0] + 5, sparkPoints[i][1] + 32, 256);
          // A cloud above the top edge is parked with speed 0. It is respawned below the centre on
          // the next frame and is not drawn that frame.
          if (sparkPoints[i][1] < -30) {
            sparkPoints[i][2] = 0;
          }
        } else {
          sparkPoints[i][0] = statusTextX + (randomRange(0, 20) - 10) * 10;
          sparkPoints[i][1] = statusTextY + 30 + randomRange(0, 10) * 5;
          sparkPoints[i][2] = 1 + randomRange(0, 100) % 3;
        }
      }
      pointA.x = statusTextX + 20 + (65 * sin(explosionTimer) >> 10);
      pointA.y = statusTextY + 80 + (40 * cos(explosionTimer) >> 10) - pointB.y * 10;
      drawImageAligned(barImages[2], pointA.x - 9 + sparkCount / 2, pointA.y - 30, 256);
      drawImageAligned(barImages[4], pointA.x - 19 - sparkCount / 2, pointA.y + 8, 256);
      drawImageAligned(barImages[3], pointA.x - 30, pointA.y - 13, 256);
      drawImageAligned(barImages[5], pointA.x - 16, pointA.y - 12, 256);
      if (sparkCount < 3) {
        sparkCount++;
      } else {
        sparkCount = 0;
      }
      if (menuFlag == 0) {
        drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
        phase2 = 3;
      }
    }
  }

  void handleKey13(int keyCode) {
    switch (keyCode) {
      // fire or '5' reverses the direction of rotation
      case -5:
      case 53:
        players[0].flagB *= -1;
        break;
      // directions or '2', '4', '6', '8' use up one boost
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
        // lives2 counts boosts held. A new boost cannot start while one is still running.
        if (bonusActive == 0 && lives2 > 0) {
          lives2--;
          bonusActive = 1;
          spawnCount = 30;
        }
        break;
      default:
        break;
    }
  }

  void startLevel2() {
    setBounds(attributes, 0, 2, 100, 100);
    resetState();
    if (playerCount == 0) {
      spawnRate = opponents[0].costs[0];
    } else {
      spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
    }
    baseSpawnDelay = SPAWN_DELAY_BASE;
    // This equals 100 - spawnRate. For example, a rate of 40 lets the first spawn delay be up to
    // 60 frames beyond the 250 base.
    spawnRange = 100 * (100 - spawnRate) / 100;
    spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
    if (playerCount == 0 && mode == 1) {
      level = 5;
    }
    for (loopIndex = 0; loopIndex < 40; ++loopIndex)
      squads[loopIndex].reset();
    for (loopIndex = 0; loopIndex < 30; ++loopIndex)
      enemies8[loopIndex].reset();
    activeCount3 = 0;
    enemyAlive = 0;
    bonusActive = 0;
    killStreak = 0;
    lives2 = 0;
    spawnCount = 0;
    countdownMax = 0;
    comboTimer = 0;
    for (loopIndex = 0; loopIndex < 3; loopIndex++) players[loopIndex].reset();
    players[0].flagA = 0;
    players[0].flagB = 1;
    players[0].countC = 0;
    // Turn speed in hundredths of a degree per frame. With costs[3] = 0 this is 500 + 200 = 700,
    // i.e. 7 degrees per frame.
    players[0].countA = 500 + 200 * (100 + opponents[0].costs[3]) / 100;
    players[0].countE = 1000; // hit radius
    players[0].countD = 1500; // orbit radius
    // Here and below, sin and cos results are shifted right by 10, which treats them as scaled by
    // 1024.
    players[0].trackC.first = players[0].countD * sin(players[0].countC) >> 10;
    players[0].trackC.second = players[0].countD * cos(players[0].countC) >> 10;
    players[0].trackC.third = 0;
    for (loopIndex = 0; loopIndex < 3; loopIndex++) effectEmitters[loopIndex].reset();
    angle3 = 0;
    if (level < 5) bonusCount2 = 8;
  }

  boolean loadResources6() {
    explosionY = packRgb(255, 216, 201);
    setColor(explosionY);
    fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
    backgroundImage2 = loadImage("i_gameback_Q");
    // 1 + screenWidth / 10 strips cover any partial last strip. The strip image is then released,
    // because the drawing stays in bufferGraphics.
    for (int i = 0; i < 1 + screenWidth / 10; i++) {
      drawImageRegion(bufferGraphics, i * 10, screenHeight - 100, 10, 100, backgroundImage2, 0, 0);
    }
    backgroundImage2 = null;
    explosionTimer = 0;
    anchors[0].x = statusTextX;
    anchors[0].y = statusTextY;
    // loadedFlags[16] keeps the seven badge images from loading twice. unloadFrames clears the
    // same flag.
    if (loadedFlags[16] == 0) {
      for (int i = 0; i < 7; i++) {
        imageName = "i_Q" + i;
        badgeImages[i] = loadImage(imageName);
      }
      loadedFlags[16] = 1;
    }

    return true;
  }

  void unloadFrames() {
    if (loadedFlags[16] == 1) {
      for (int i = 0; i < 7; i++) {
        badgeImages[i] = null;
      }
      loadedFlags[16] = 0;
    }
  }

  void updateFrame5() {
    updatePlayer();
    if (level < 10) {
      // At level 0 the timer gains 10 per frame, so enemies spawn every 16 frames. At level 10 it
      // gains 25, so they spawn every 7 frames.
      spawnTimer2 += 10 + level;
    } else {
      spawnTimer2 += 20 + level / 2;
    }
    if (spawnTimer2 > 150) {
      spawnTimer2 = 0;
      spawnEnemies();
      // levelTimer counts spawns. The level goes up after 25 + 2 * level further spawns, and stops
      // at maxLevel2.
      if (levelTimer < 25 + level * 2) {
        levelTimer++;
      } else {
        if (level < maxLevel2) {
          level++;
        }
        levelTimer = 0;
        // The meter hint is switched off for good once the level passes 2.
        if (level > 2) {
          bonusCount2 = 0;
        }
      }
    }
    if (spawnTimer > 0) {
      spawnTimer--;
    }
    updateSprites(0);
  }

  void updatePlayer() {
    players[0].countC += players[0].flagB * players[0].countA;
    int playerAngle = players[0].countC / 100;
    players[0].trackC.first = players[0].countD * sin(playerAngle) >> 10;
    players[0].trackC.second = players[0].countD * cos(playerAngle) >> 10;
    players[0].trackC.third = 0;
    // fire a shot outwards once enough charge has built up
    if (players[0].countK >= 100) {
      // The charge is spent even when all 40 shot slots are busy; in that case no shot appears.
      players[0].countK -= 100;
      for (int i = 0; i < 40; i++) {
        if (squads[i].startA == 0) {
          squads[i].leftSlot.first = players[0].trackA.first + players[0].trackC.first;
          squads[i].leftSlot.second = players[0].trackA.second + players[0].trackC.second;
          squads[i].leftSlot.third = players[0].trackA.third + players[0].trackC.third;
          // A shot moves outwards along the player's orbit direction at a quarter of the orbit
          // radius per frame. At radius 1500 that is 375 per frame.
          squads[i].rightSlot.first = players[0].trackC.first / 4;
          squads[i].rightSlot.second = players[0].trackC.second / 4;
          squads[i].rightSlot.third = players[0].trackC.third / 4;
          squads[i].startA = 1;
          break;
        }
      }
    } else {
      // With costs[1] = 0 the charge grows by 100. The meter then reaches 100 on one frame and
      // fires on the next, giving one shot every two frames.
      players[0].countK += 70 + 30 * (100 + opponents[0].costs[1]) / 100;
    }
    // counts full reverse turns
    if (flags[0][0] < 5) {
      if (players[0].flagB < 0) {
        flags[0][1] += players[0].countA;
        // Angles are kept in hundredths of a degree, so 2 * 180 * 100 = 36000 is one full turn.
        // flags[0][0] therefore counts complete turns made in reverse, up to 5.
        if (flags[0][1] > (2 * 180 * 100)) {
          flags[0][1] -= (2 * 180 * 100);
          flags[0][0]++;
        }
      } else {
        flags[0][1] = 0;
        // Turning forwards again discards the partial turn and the count, so only unbroken reverse
        // turns are counted.
        flags[0][0] = 0;
      }
    }
    if (bonusActive == 1) {
      if (spawnCount > 0) {
        spawnCount -= 2;
        // The hit radius grows by 400 per frame while the boost runs. spawnCount falls 28, 26 … 0,
        // so countE goes 1400 … 7000 over 15 frames and then drops back to 1000.
        players[0].countE = 1000 + (30 - spawnCount) * 200;
      } else {
        if (flags[2][1] < 7) flags[2][1] = 0;
        players[0].countE = 1000;
        spawnCount = 0;
        bonusActive = 0;
      }
      // The streak is cleared on every boosted frame, so a boost always ends the current streak.
      streak = 0;
    } else {
      players[0].countE = 1000;
    }
  }

  void updateSprites(int playerMode) {
    for (int i = 0; i < 40; i++) {
      if (squads[i].startA == 1) {
        squads[i].leftSlot.first += squads[i].rightSlot.first;
        squads[i].leftSlot.second += squads[i].rightSlot.second;
        if (abs(squads[i].leftSlot.first) > 10000
          || abs(squads[i].leftSlot.second) > 10000) {
          squads[i].startA = 0;
          continue;
        }
        for (int j = 0; j < 30; j++) {
          // The shot's radius is taken as 500 and added to the enemy size endA.
          if (
            enemies8[j].startA == 1
            && approxDistance(
              squads[i].leftSlot.first - enemies8[j].leftSlot.first,
              squads[i].leftSlot.second - enemies8[j].leftSlot.second
            ) < (enemies8[j].endA + 500)
          ) {
            switch (enemies8[j].startB) {
              case 10:
                enemies8[j].startA = 2;
                hitCount++;
                if (playerMode == 0) hook(50, 50, effectId);
                explosionX = j;
                explosionFrame = 0;
                break;
              case 0:
                // A type 0 enemy shrinks in two steps, 1000 to 750 to 500, before a third hit
                // kills it.
                if (enemies8[j].endA == 1000) {
                  enemies8[j].endA = 750;
                } else if (enemies8[j].endA == 750) {
                  enemies8[j].endA = 500;
                } else {
                  enemies8[j].startA = 2;
                }
                break;
              case 1:
                splitEnemy(j, i);
                enemyAlive--;
                break;
              case 2:
              case 3:
              case 4:
                enemies8[j].rightSlot.first = squads[i].rightSlot.first;
                enemies8[j].rightSlot.second = squads[i].rightSlot.second;
                // Types 2 to 4 take the shot's velocity and advance one type per hit. After type 4
                // the enemy becomes type 0 and is no longer counted in activeCount3.
                if (enemies8[j].startB < 4) {
                  enemies8[j].startB++;
                } else {
                  enemies8[j].startB = 0;
                  activeCount3--;
                }
                break;
            }
            squads[i].startA = 0;
            score2 += comboBonus[difficulty] * multiplier;
          }
        }
      }
    }
    for (int i = 0; i < 30; i++) {
      if (enemies8[i].startA == 1) {
        enemies8[i].leftSlot.first += enemies8[i].rightSlot.first;
        enemies8[i].leftSlot.second += enemies8[i].rightSlot.second;
        // wrap around the arena
        if (enemies8[i].leftSlot.first < -10000) {
          enemies8[i].leftSlot.first += 20000;
        } else if (enemies8[i].leftSlot.first > 10000) {
          enemies8[i].leftSlot.first -= 20000;
        }
        if (enemies8[i].leftSlot.second < -10000) {
          enemies8[i].leftSlot.second += 20000;
        } else if (enemies8[i].leftSlot.second > 10000) {
          enemies8[i].leftSlot.second -= 20000;
        }
        if (
          approxDistance(
            enemies8[i].leftSlot.first - players[0].trackA.first,
            enemies8[i].leftSlot.second - players[0].trackA.second
          ) <= (players[0].countE + enemies8[i].endA)
        ) {
          if (enemies8[i].startB >= 10) {
            hitCount++;
            if (playerMode == 0) hook(50, 50, effectId);
            explosionX = i;
            explosionFrame = 0;
            enemies8[i].startA = 2;
            // Only the first collection sets this flag; later ones leave it as it is.
            if (flags[1][0] == 0) flags[1][0] = 1;
          } else {
            // Touching any enemy below type 10 without a boost sets phase3 to 4. With a boost
            // the enemy is destroyed and counted in flags[2][1], up to 7.
            if (bonusActive == 0) {
              phase3 = 4;
            } else {
              enemies8[i].startA = 2;
              if (flags[2][1] < 7) {
                flags[2][1]++;
                if (flags[2][1] >= 7) {
                  flags[2][0] = 1;
                }
                System.out.println("" + flags[2][1]);
              }
            }
          }
        }
      } else if (enemies8[i].startA == 2) {
        // The enemy in explosionX plays its explosion frames in drawSprites and is freed there.
        // Every other dying enemy grows by 100 per frame until it reaches 800.
        if (explosionX != i) {
          enemies8[i].endA += 100;
          if (enemies8[i].endA >= 800) {
            enemies8[i].startA = 0;
            // Kills made during a boost do not fill the meter or extend the streak.
            if (bonusActive == 0) {
              if (countdownMax < 5) countdownMax = 5;
              killStreak++;
              // killStreak is compared against a threshold that starts at 5 and rises by 5 after
              // each step, so with the reset at 20 the steps land at 5, 10, 15 and 20 kills. These
              // match the three tick marks and the end of the power meter.
              if (killStreak >= countdownMax) {
                streak++;
                flashTimer = 5;
                if (bestStreak < streak) {
                  bestStreak = streak;
                }
                // The bonus grows with the streak up to comboLimit steps. For example, multiplier
                // 2 with bonusMultipliers 10 and comboLimit 5 gives 60 at streak 3 and 100 at any
                // streak of 5 or more.
                if (streak < comboLimit[difficulty]) {
                  hitScore = (
                    (streak) *
                    bonusMultipliers[difficulty] *
                    multiplier
                  );
                } else {
                  hitScore = (
                    (bonusMultipliers[difficulty] *
                      (comboLimit[difficulty])) *
                    multiplier
                  );
                }
                score2 += hitScore;
                countdownMax += 5;
                // After the 20-kill step the threshold would be 25. It wraps back to 5 so the next
                // meter fill starts its steps again.
                if (countdownMax > 20) countdownMax = 5;
                if (bonusCount2 > 0) bonusCount2--;
              }
              // A full meter empties and starts a 10-frame countdown. The countdown also drives
              // the beam animation drawn beside the meter.
              if (killStreak >= 20) {
                killStreak = 0;
                comboTimer = 10;
              }
            }
          }
        }
      }
    }
    // a full meter gives a boost, or points when all three are held
    if (comboTimer > 0) {
      comboTimer--;
      if (comboTimer == 0) {
        // gemCounts set to 5 starts a three-frame flash of the new boost icon.
        if (lives2 < 3) {
          lives2++;
          gemCounts[lives2 - 1] = 5;
        } else {
          // With all three boosts held, the reward becomes 100 * multiplier points.
          // boardCells[0][1] drives their 11-frame rise on screen.
          boardCells[0][0] = (100 * multiplier);
          boardCells[0][1] = 0;
          score2 += boardCells[0][0];
          gemCounts[0] = 5;
          gemCounts[1] = 5;
          gemCounts[2] = 5;
        }
      }
    }
    updateEffects();
  }

  /** Rebuilds and rotates the ring effects. */
  void updateEffects() {
    angle3 += 10;
    if (angle3 >= 360) {
      angle3 -= 360;
    }
    initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 500, angle3, 2);
    // Halving every second of the 8 points turns the ring into a star.
    for (int k = 0; k < effectEmitters[0].stateA; k += 2) {
      effectEmitters[0].keys[k].first /= 2;
      effectEmitters[0].keys[k].second /= 2;
    }
    initRing(effectEmitters[1], effectEmitters[1].headKey, 5, 750, 45, 0);
    for (int k = 0; k < effectEmitters[1].stateA; k++) {
      effectEmitters[1].keys[k].copyFrom(rotateY(effectEmitters[1].keys[k], angle3));
    }
    // Only difficulty 17 builds the third ring.
    if (difficulty != 17) return;
    if (bonusTimer5 < 0) {
      // A negative bonusTimer5 shrinks the ring. At -5 the radius is 1000, and at -1 it is 1800.
      initRing(
        effectEmitters[2],
        effectEmitters[0].headKey,
        12,
        1000 + (5 + bonusTimer5) * 200,
        45,
        2
      );
    } else {
      initRing(effectEmitters[2], effectEmitters[0].headKey, 12, 1000, 45, 2);
    }
    for (int k = 0; k < effectEmitters[2].stateA; k++) {
      if (k % 3 == 0) {
        effectEmitters[2].keys[k].first = effectEmitters[2].keys[k].first >> 1;
        effectEmitters[2].keys[k].second = effectEmitters[2].keys[k].second >> 1;
      }
      effectEmitters[2].keys[k].copyFrom(rotateY(effectEmitters[2].keys[k], angle3));
    }
  }

  /** Updates the camera, then draws the scene and the HUD. */
  void drawLevel16() {
    viewport2.slotB.first = 0;
    viewport2.slotB.second = 0;
    viewport2.slotB.third = 0;
    viewport2.slotA.first = players[0].trackC.first;
    viewport2.slotA.second = 5000 + players[0].trackC.second;
    viewport2.slotA.third = 18000;
    cloudPos.first = 0;
    cloudPos.second = 1000;
    cloudPos.third = 0;
    if (phase3 == 1) {
      // During phase3 1 the view offset and tilt shrink to zero as level2 reaches 30.
      viewport2.slotB.first = (30 - level2) * 500;
      viewport2.slotB.second = (30 - level2) * 500;
      cloudPos.copyFrom(rotateZ(cloudPos, (30 - level2) * 6));
    } else {
      if (mode == 1) {
        // Between 120 and 240 degrees the camera turns three times as fast.
        if (angle2 > 120 && angle2 < 240) angle2 += 3 * aimAngle;
        else angle2 += aimAngle;
        if (angle2 > 360) {
          angle2 -= 360;
        } else if (angle2 < 0) {
          angle2 += 360;
        }
        viewport2.slotA.copyFrom(rotateZ(viewport2.slotA, angle2));
      }
    }
    updateTransform(viewport2, cloudPos);
    animateIntro();
    drawSprites(0);
    drawPlayerStatus();
    drawHud();
    drawCombo(screenWidth - 70, 40);
  }

  /** Draws the arena border, shots and enemies; the power meter and boosts only when powerUpMode is 0. */
  void drawSprites(int powerUpMode) {
    Vector3 p = new Vector3();
    Context ring = new Context();
    Table20 arr = new Table20();
    p.first = -10000;
    p.second = -10000;
    p.third = 0;
    pointA.copyFrom(projectToScreen(p, attributes, viewport2));
    p.first = 10000;
    pointB.copyFrom(projectToScreen(p, attributes, viewport2));
    p.first = -10000;
    p.second = 10000;
    p.third = 0;
    pointC.copyFrom(projectToScreen(p, attributes, viewport2));
    p.first = 10000;
    pointD.copyFrom(projectToScreen(p, attributes, viewport2));
    setColorRgb(241, 112, 8);
    // Each side is drawn twice, 2 px apart, to thicken the border.
    for (int k = 0; k < 2; k++) {
      drawLine(
        pointA.x,
        pointA.y - k * 2,
        pointB.x,
        pointB.y - k * 2
      );
      drawLine(
        pointB.x + k * 2,
        pointB.y,
        pointD.x + k * 2,
        pointD.y
      );
      drawLine(
        pointA.x - k * 2,
        pointA.y,
        pointC.x - k * 2,
        pointC.y
      );
      drawLine(
        pointC.x,
        pointC.y + k * 2,
        pointD.x,
        pointD.y + k * 2
      );
    }
    setColorRgb(255, 0, 0);
    for (int j = 0; j < 40; j++) {
      if (squads[j].startA > 0) {
        squads[j].counter.copyFrom(projectToScreen(squads[j].leftSlot, attributes, viewport2));
        drawRegion(
          panelImage,
          squads[j].counter.x - 3,
          squads[j].counter.y - 3,
          7,
          7,
          79,
          80
        );
      }
    }
    for (int j = 0; j < 30; j++) {
      if (enemies8[j].startA > 0) {
        if (explosionX == j) {
          pointA.copyFrom(projectToScreen(enemies8[j].leftSlot, attributes, viewport2));
          if (powerUpMode == 0) {
            drawImageAligned(
              explosionImages[explosionFrame],
              pointA.x,
              pointA.y,
              65552
            );
          }
          explosionFrame++;
          if (explosionFrame == 4) {
            explosionFrame = 0;
            explosionX = -1;
            enemies8[j].startA = 0;
          }
        } else {
          // the shape depends on the enemy type; endA is its size
          if (enemies8[j].startB == 0) {
            initRing(ring, enemies8[j].leftSlot, 8, enemies8[j].endA, 0, 2);
            setColorRgb(137, 100, 231);
          } else if (enemies8[j].startB == 1) {
            initRing(ring, enemies8[j].leftSlot, 6, enemies8[j].endA, 0, 2);
            setColorRgb(0, 166, 80);
          } else if (enemies8[j].startB >= 2 && enemies8[j].startB <= 4) {
            ring.copyFrom(effectEmitters[0]);
            ring.headKey.copyFrom(enemies8[j].leftSlot);
            int colorVal = (enemies8[j].startB - 2) * 32;
            setColorRgb(colorVal, colorVal, colorVal);
          } else {
            buildPentagon(effectEmitters[1], enemies8[j].leftSlot, packRgb(194, 100, 100));
            continue;
          }
          arr.copyFrom(buildShape(ring, attributes, viewport2));
          // Dying enemies are drawn grey whatever their type.
          if (enemies8[j].startA == 2) setColorRgb(192, 192, 192);
          if (enemies8[j].startB <= 4) {
            if (enemies8[j].startB >= 2 && enemies8[j].startB <= 4) {
              fillPolygon(arr.valuesA, arr.valuesB, arr.count);
            } else {
              drawPolygon(arr.valuesA, arr.valuesB, arr.count);
              // The outline is drawn a second time one pixel higher, which makes it two pixels
              // thick. The y values are changed in place.
              for (int jj = 0; jj < arr.count; jj++) {
                arr.valuesB[jj]--;
              }
              drawPolygon(arr.valuesA, arr.valuesB, arr.count);
            }
          } else {
            fillPolygon(arr.valuesA, arr.valuesB, arr.count);
            setColorRgb(194, 100, 100);
            drawPolygon(arr.valuesA, arr.valuesB, arr.count);
          }
        }
      }
    }
    drawRacer(0);
    // power meter
    if (powerUpMode == 0) {
      // frame
      drawRegion(barImage, statusTextX - 62, screenHeight - 20, 3, 9, 105, 10);
      for (int i = 0; i < 12; i++)
        drawRegion(barImage, statusTextX - 60 + i * 10, screenHeight - 20, 10, 9, 107, 10);
      drawRegion(barImage, statusTextX + 60, screenHeight - 20, 3, 9, 116, 10);
      // filler
      int meterWidth = killStreak * 120 / 20;
      drawRegion(barImage, statusTextX - 60, screenHeight - 18, meterWidth, 5, 0, 5);
      setColorRgb(255, 255, 255);
      for (int i = 1; i < 4; i++) {
        int offset = 30 * i;
        drawLine(
          statusTextX - 60 + offset,
          screenHeight - 18,
          statusTextX - 60 + offset,
          screenHeight - 13
        );
      }
      // boosts held
      for (int i = 0; i < 3; i++) {
        if (i < lives2) {
          if (gemCounts[i] > 0) {
            drawRegion(images[gemCounts[i]], 5 + i * 17, screenHeight - 22, 13, 15, 0, 0);
            // The icon shows frames 5, 4 and 3, then jumps to 0 and stays on images[1].
            gemCounts[i]--;
            if (gemCounts[i] == 2) {
              gemCounts[i] = 0;
            }
          } else {
            drawRegion(images[1], 5 + i * 17, screenHeight - 22, 13, 15, 0, 0);
          }
        } else {
          drawRegion(images[0], 5 + i * 17, screenHeight - 20, 14, 13, 0, 0);
        }
      }
      if (comboTimer > 0) {
        beamPool.x = statusTextX + 70 + (comboTimer - 10) * 15;
        beamPool.y = screenHeight - 19 + (10 - comboTimer);
        int frameIdx = 2 + comboTimer % 2;
        drawImageAligned(
          animFrames[0][frameIdx],
          beamPool.x,
          beamPool.y,
          65552
        );
      }
      // rising bonus points
      if (boardCells[0][0] > 0) {
        pointA.x = 60;
        pointA.y = screenHeight - 19 - boardCells[0][1] * 3;
        drawNumber(
          boardCells[0][0],
          pointA.x,
          pointA.y,
          0,
          cardImagesA[4]
        );
        if (boardCells[0][1] < 10) {
          boardCells[0][1]++;
        } else {
          boardCells[0][0] = 0;
        }
      }
      if (bonusCount2 > 0) {
        // hint pointing at the next meter section
        pointA.x = statusTextX - 60 + (killStreak + 5) / 5 * 30;
        pointA.y = screenHeight - 20;
        int bob = frameCounter % 3;
        drawImageAligned(digitImages[1], pointA.x - 11, pointA.y - 21 + bob, 256);
        drawImageAligned(digitImages[0], pointA.x - 25, pointA.y - 33 + bob, 256);
        if (lives2 > 0) {
          drawRider(15, screenHeight - 45, 10, 0);
        }
      }
    }
  }

  void animateIntro() {
    if (phase2 == 3) {
      drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
    } else {
      explosionTimer += 2;
      // Angle only takes even values, so it wraps back to 2, not 0.
      if (explosionTimer > 360) {
        explosionTimer -= 360;
      }
      if (menuFlag == 0) {
        pointB.y = 0;
      } else {
        if (phase3 == 1) {
          pointB.y = 30 - level2;
        } else {
          pointB.y = 0;
        }
      }

      // Phase 0 runs once, restarting the wheel animation before phase 1 draws.
      if (phase2 == 0) {
        drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        phase2 = 1;
        tailFrames = 0;
      } else {
        drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
      }

      if (phase2 == 1) {
        pointA.y = statusTextY - 30 + pointB.y * 12;
        drawImageAligned(badgeImages[2], screenWidth, pointA.y, 257);
        pointA.y = statusTextY - 30 + pointB.y * 8;
        drawImageAligned(badgeImages[1], 0, pointA.y + 10, 256);
        pointA.x = 0;
        pointA.y = screenHeight + pointB.y * 2;
        drawImageAligned(badgeImages[0], pointA.x, pointA.y, 4096);
        // Once the slide offset reaches zero the copy runs in the opposite direction and the intro
        // moves to phase 2.
        if (pointB.y == 0) {
          drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
          phase2 = 2;
        }
      }

      for (int i1 = 0; i1 < 3; ++i1) {
        if (sparkPoints[i1][2] > 0) {
          sparkPoints[i1][1] -= sparkPoints[i1][2];
          drawImageAligned(carImages[2], sparkPoints[i1][0], sparkPoints[i1][1], 256);
          drawImageAligned(carImages[3], sparkPoints[i1][0] - 2, sparkPoints[i1][1] + 22, 256);
          drawImageAligned(carImages[3], sparkPoints[i1][0] + 5, sparkPoints[i1][1] + 32, 256);
          if (sparkPoints[i1][1] < -30) {
            sparkPoints[i1][2] = 0;
          }
        } else {
          sparkPoints[i1][0] = statusTextX + (randomRange(0, 20) - 10) * 10;
          sparkPoints[i1][1] = statusTextY + 30 + randomRange(0, 10) * 5;
          // A cloud with speed 0 is re-placed below the centre with a new speed.
          sparkPoints[i1][2] = 1 + randomRange(0, 100) % 3;
        }
      }

      // fixed-point orbit: sin/cos results are scaled by 1024
      pointA.x = statusTextX + 10 + (65 * sin(explosionTimer) >> 10);
      pointA.y = statusTextY - 30 + (40 * cos(explosionTimer) >> 10) - pointB.y * 10;

      for (int i2 = 0; i2 < 4; ++i2) {
        drawImageAligned(badgeImages[3 + i2], pointA.x + tailOffsetsX[tailFrames][i2], pointA.y + tailOffsetsY[tailFrames][i2], 256);
      }

      // Wheel frames cycle through the four wheelOffset rows, one step every second frame.
      if (frameCounter % 2 == 0) {
        if (tailFrames < 3) {
          ++tailFrames;
        } else {
          tailFrames = 0;
        }
      }

      if (menuFlag == 0) {
        drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
        phase2 = 3;
      }
    }
  }

  /**
   * Spawns at most one enemy per call: the first free slot (startA 0) is filled and the loop
   * breaks.
   */
  void spawnEnemies() {
    reseedRandom();

    for (int i1 = 0; i1 < 30; ++i1) {
      if (enemies8[i1].startA == 0) {
        // start on a random edge of the field
        int roll = randomRange(0, 100) % 4;
        switch (roll) {
          case 0:
            enemies8[i1].leftSlot.first = -10000;
            enemies8[i1].leftSlot.second = randomRange(0, 10000) * 2 - 10000;
            break;
          case 1:
            enemies8[i1].leftSlot.first = 10000;
            enemies8[i1].leftSlot.second = randomRange(0, 10000) * 2 - 10000;
            break;
          case 2:
            enemies8[i1].leftSlot.first = randomRange(0, 10000) * 2 - 10000;
            enemies8[i1].leftSlot.second = -10000;
            break;
          case 3:
            enemies8[i1].leftSlot.first = randomRange(0, 10000) * 2 - 10000;
            enemies8[i1].leftSlot.second = 10000;
            break;
          default:
            break;
        }

        enemies8[i1].leftSlot.third = 0;
        int i3;
        if (level < 3) {
          i3 = randomRange(4, 9) * 25;
        } else if (level < 7) {
          i3 = randomRange(4, 8) * 25;
        } else {
          i3 = randomRange(3, 8) * 25;
        }

        // Velocity points back toward the origin so the enemy crosses it after i3 steps; i3 is a
        // multiple of 25. Example: x = -10000, i3 = 100 gives 100 per step.
        enemies8[i1].rightSlot.first = -enemies8[i1].leftSlot.first / i3;
        enemies8[i1].rightSlot.second = -enemies8[i1].leftSlot.second / i3;
        enemies8[i1].rightSlot.third = 0;
        // When the spawn delay has run out, this spawn gets startB 10 and the delay is re-armed
        // from baseSpawnDelay plus a random part.
        if (spawnTimer == 0) {
          enemies8[i1].startB = 10;
          enemies8[i1].endA = 750;
          spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
        } else {
          // The upper bound grows with level, so larger endA values get likelier as the level
          // rises.
          int i2 = randomRange(0, 100 + level);
          if (i2 < 50) {
            enemies8[i1].endA = 500;
          } else if (i2 < 80) {
            enemies8[i1].endA = 750;
          } else {
            enemies8[i1].endA = 1000;
          }

          enemies8[i1].startB = 0;
          if (enemies8[i1].endA >= 750) {
            // startB 1 is capped at fewer than level/2 counted in enemyAlive, so levels 0 and 1
            // never produce it; startB 2 likewise needs activeCount3 below level/3.
            if (randomRange(0, 100) < 40 + level && enemyAlive < level / 2) {
              ++enemyAlive;
              enemies8[i1].startB = 1;
            }
          } else if (activeCount3 < level / 3 && randomRange(0, 100) > 85 - level) {
            ++activeCount3;
            enemies8[i1].startB = 2;
          }
        }

        enemies8[i1].startA = 1;
        break;
      }
    }

  }

  void splitEnemy(int index1, int index2) {
    int i3 = -1;

    // find a free slot for the split-off part
    for (int i2 = 0; i2 < 30; ++i2) {
      if (enemies8[i2].startA == 0) {
        i3 = i2;
        enemies8[i3].startA = 1;
        break;
      }
    }

    // Each split shrinks endA one step, 1000 to 750 to 500; reaching 500 clears startB.
    if (enemies8[index1].endA == 1000) {
      enemies8[index1].endA = 750;
    } else if (enemies8[index1].endA == 750) {
      enemies8[index1].endA = 500;
      enemies8[index1].startB = 0;
    }

    // Both pieces get the rightSlot components of the shot squads[index2] swapped and halved, in opposite
    // directions. Example: (40, 20) gives (-10, -20) here and (10, 20) for the new piece.
    enemies8[index1].rightSlot.first = -squads[index2].rightSlot.second / 2;
    enemies8[index1].rightSlot.second = -squads[index2].rightSlot.first / 2;
    // With no free slot, only the original enemy is shrunk and redirected.
    if (i3 >= 0) {
      enemies8[i3].copyFrom(enemies8[index1]);
      enemies8[i3].rightSlot.first = squads[index2].rightSlot.second / 2;
      enemies8[i3].rightSlot.second = squads[index2].rightSlot.first / 2;
      enemyAlive += 2;
    }

  }

  void handleKey10(int key) {
    switch (key) {
      case -5:
      case 53:
        if (playerCount == 0) {
          // flagB starts at 1, so flipping the sign toggles it between 1 and -1.
          players[0].flagB *= -1;
        }
        break;

      case -4:
      case 54:
        if (playerCount == 1) {
          players[1].flagB *= -1;
        }
        break;

      case -3:
      case 52:
        if (playerCount == 1) {
          players[0].flagB *= -1;
        }
        break;

      default:
        break;
    }

  }

  void resetGame2() {
    setBounds(attributes, 0, 2, 100, 100);
    resetState();
    if (playerCount == 0) {
      spawnRate = opponents[0].costs[0];
    } else {
      spawnRate = (opponents[0].costs[0] + opponents[1].costs[0]) / 2;
    }

    baseSpawnDelay = 200;
    // A higher average cost shortens the random part of the spawn delay. Example: spawnRate 40
    // gives spawnRange 60.
    spawnRange = 100 * (100 - spawnRate) / 100;
    spawnTimer = baseSpawnDelay + randomRange(0, spawnRange);
    if (playerCount == 0 && mode == 1) {
      level = 5;
    } else if (playerCount == 1) {
      level = 5;
    }

    int i1;
    for (i1 = 0; i1 < 40; ++i1) {
      squads[i1].reset();
    }

    for (i1 = 0; i1 < 30; ++i1) {
      enemies8[i1].reset();
    }

    fillInts(beamTimers, 0, beamTimers.length);
    activeCount3 = 0;
    enemyAlive = 0;
    bonusTimer5 = 0;

    for (i1 = 0; i1 < 4; ++i1) {
      barrierPoints[i1].reset();
    }

    // Barrier points sit at the four corners at ±9000, inside the ±10000 edges where enemies
    // spawn.
    barrierPoints[0].first = -9000;
    barrierPoints[0].second = -9000;
    barrierPoints[1].first = 9000;
    barrierPoints[1].second = -9000;
    barrierPoints[2].first = -9000;
    barrierPoints[2].second = 9000;
    barrierPoints[3].first = 9000;
    barrierPoints[3].second = 9000;

    for (i1 = 0; i1 < 3; ++i1) {
      players[i1].reset();
    }

    // All three trackers are reset, but only 1 + playerCount of them are set up for play.
    for (i1 = 0; i1 < 1 + playerCount; ++i1) {
      players[i1].flagA = 0;
      players[i1].flagB = 1;
      players[i1].countC = 0;
      // Example: costs[3] of 0 gives 700, and 50 gives 800.
      players[i1].countA = 500 + 200 * (100 + opponents[i1].costs[3]) / 100;
      players[i1].countE = 1000;
      players[i1].countD = 1500;
      players[i1].trackC.first = players[0].countD * sin(players[i1].countC) >> 10;
      players[i1].trackC.second = players[0].countD * cos(players[i1].countC) >> 10;
      players[i1].trackC.third = 0;
      if (playerCount == 1) {
        // In two-player play the trackers start at x = 3000 and x = -3000.
        players[i1].trackA.first = 3000 - 6000 * i1;
      } else {
        players[i1].trackA.first = 0;
      }

      players[i1].trackA.second = 0;
      players[i1].trackA.third = 0;
      players[i1].countB = 100;
      ammo[i1] = 0;
      hitFlags[i1] = -1;
    }

    bonus2 = 10000;

    for (i1 = 0; i1 < 3; ++i1) {
      effectEmitters[i1].reset();
    }

    angle3 = 0;
  }

  boolean loadResources5() {
    explosionY = packRgb(187, 255, 212);
    setColor(explosionY);
    fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
    backgroundImage2 = loadImage("i_gameback_R");

    // One strip more than width/10 covers any remainder. Example: width 176 draws 18 strips, 180
    // pixels.
    for (int i1 = 0; i1 < 1 + screenWidth / 10; ++i1) {
      drawImageRegion(bufferGraphics, i1 * 10, 0, 10, 100, backgroundImage2, 0, 0);
    }

    // The strip image has been painted into the buffer, so the reference is dropped.
    backgroundImage2 = null;
    explosionTimer = 0;
    anchors[0].x = statusTextX;
    anchors[0].y = statusTextY;
    // loadedFlags[17] keeps the nine images from loading twice; releaseImages3 clears it.
    if (loadedFlags[17] == 0) {
      for (int i2 = 0; i2 < 9; ++i2) {
        imageName = new StringBuffer().append("i_R").append(i2).toString();
        dropImages[i2] = loadImage(imageName);
      }

      loadedFlags[17] = 1;
    }

    return true;
  }

  void releaseImages3() {
    if (loadedFlags[17] == 1) {
      for (int i1 = 0; i1 < 9; ++i1) {
        dropImages[i1] = null;
      }

      loadedFlags[17] = 0;
    }

  }

  void updateFrame() {
    // With level 0 the spawn step fires every 24 frames, since 230 alone does not pass the test.
    spawnTimer2 += 10 + level;
    if (spawnTimer2 > 230) {
      spawnTimer2 = 0;
      spawnEnemy3();
      // The level rises after more than 15 + 2 * level spawn steps, and never past maxLevel2.
      if (levelTimer < 15 + level * 2) {
        ++levelTimer;
      } else {
        if (level < maxLevel2) {
          ++level;
        }

        levelTimer = 0;
      }

      if (bonusTimer5 == 0 && randomRange(0, 100) < 50) {
        bonusTimer5 = randomRange(300, 400) - level;
        // Bonus coordinates fall on a 100-unit grid starting at -5000.
        bonus.first = randomRange(0, 90) * 100 - 5000;
        bonus.second = randomRange(0, 90) * 100 - 5000;
        bonus.third = players[0].trackA.third;
        if (level < 3) {
          bonusCount2 = 30;
        }
      }
    }

    if (spawnTimer > 0) {
      --spawnTimer;
    }

    if (bonusCount2 > 0) {
      --bonusCount2;
    }

    updateSprites2(0);
    if (playerCount == 1 && mode == 0) {
      // Two-player mode 0 is timed: bonus2 drops by 5 a frame, so 10000 lasts 2000 frames. Before
      // then, phase3 is set only when a tracker's countB hits zero; afterwards the higher countB
      // decides.
      if (bonus2 > 0) {
        bonus2 -= 5;
        if (players[0].countB <= 0 && players[1].countB <= 0) {
          phase3 = 7;
        } else if (players[0].countB == 0) {
          phase3 = 6;
        } else if (players[1].countB == 0) {
          phase3 = 5;
        }
      } else {
        if (players[0].countB > players[1].countB) {
          phase3 = 5;
        } else if (players[0].countB < players[1].countB) {
          phase3 = 6;
        } else {
          phase3 = 7;
        }
      }
    }

    updateEffects();
  }

  /**
   * One simulation step: it moves players and bullets, spawns shots, and resolves bonus pickup,
   * barrier hits, bullet hits and enemy contact. hook is only called when tick is 0.
   */
  void updateSprites2(int tick) {
       int distance = 0;
       int[] dists = new int[2];
       for (int i = 0; i < 1 + playerCount; i++) {
          players[i].trackA.first += players[i].trackB.first;
          players[i].trackA.second += players[i].trackB.second;
          // positions wrap around a field 20000 units wide
          if (players[i].trackA.first < -10000) {
             players[i].trackA.first += 20000;
             if (flags[1][0] < 2) {
                flags[1][0] += 1;
             }
          } else if (players[i].trackA.first > 10000) {
             players[i].trackA.first -= 20000;
             if (flags[1][0] < 2) {
                flags[1][0] = 0;
             }
             System.out.println("\u4ece\u5de6\u5230\u53f3" + flags[1][0]);
          }
          if (players[i].trackA.second < -10000) {
             players[i].trackA.second += 20000;
             if (flags[1][0] < 2) {
                flags[1][0] = 0;
             }
          } else if (players[i].trackA.second > 10000) {
             players[i].trackA.second -= 20000;
             if (flags[1][0] < 2) {
                flags[1][0] = 0;
             }
          }
          players[i].countC += players[i].flagB * players[i].countA;
          int angleIndex = players[i].countC / 100;
          // Shifting right by 10 divides by 1024, so the offset has length about countD; for
          // example countD 2000 and sin 512 give 1000.
          players[i].trackC.first = (players[i].countD * sin(angleIndex)) >> 10;
          players[i].trackC.second = (players[i].countD * cos(angleIndex)) >> 10;
          players[i].trackC.third = 0;
          // The next step moves the player against its facing at a tenth of trackC. Position is
          // advanced above with the previous step's trackB, so turning takes effect one frame
          // later.
          players[i].trackB.first = -players[i].trackC.first / 10;
          players[i].trackB.second = -players[i].trackC.second / 10;
          int j;
          // Fire charge: with costs[1] at 0 it gains 100, so the player fires every other frame.
          // With 100 it gains 130. The 100 is spent even when all 20 of the player's slots are
          // busy.
          if (players[i].countK >= 100) {
             players[i].countK -= 100;
             for (j = 0; j < 20; j++) {
                // Each player owns 20 bullet slots: player 0 uses 0..19 and player 1 uses 20..39.
                int slot = j + 20 * i;
                if (squads[slot].startA == 0) {
                   squads[slot].leftSlot.first = players[i].trackA.first + players[i].trackC.first;
                   squads[slot].leftSlot.second = players[i].trackA.second + players[i].trackC.second;
                   squads[slot].leftSlot.third = players[i].trackA.third + players[i].trackC.third;
                   squads[slot].rightSlot.first = players[i].trackC.first / 4;
                   squads[slot].rightSlot.second = players[i].trackC.second / 4;
                   squads[slot].rightSlot.third = players[i].trackC.third / 4;
                   if (squads[slot].leftSlot.first < -10000) {
                      squads[slot].leftSlot.first += 20000;
                   } else if (squads[slot].leftSlot.first > 10000) {
                      squads[slot].leftSlot.first -= 20000;
                   }
                   if (squads[slot].leftSlot.second < -10000) {
                      squads[slot].leftSlot.second += 20000;
                   } else if (squads[slot].leftSlot.second > 10000) {
                      squads[slot].leftSlot.second -= 20000;
                   }
                   squads[slot].endB = 25;
                   squads[slot].startA = 1;
                   break;
                }
             }
          } else {
             players[i].countK += 70 + 30 * (100 + opponents[i].costs[1]) / 100;
          }
          // flagA starts the countE ramp. From 1000 it takes 11 frames of +300 to pass 4000, which
          // resets it and ends flagA. While flagA is set, contact removes enemies without a
          // penalty.
          if (players[i].flagA == 1) {
             players[i].countE += 300;
             if (players[i].countE > 4000) {
                players[i].countE = 1000;
                players[i].flagA = 0;
             }
          }
       }
       if (bonusTimer5 > 0) {
          int nearest;
          if (playerCount == 0) {
             distance = approxDistance(players[0].trackA.first - bonus.first, players[0].trackA.second - bonus.second);
             nearest = 0;
          } else {
             for (nearest = 0; nearest < 2; nearest++) {
                dists[nearest] = approxDistance(players[nearest].trackA.first - bonus.first, players[nearest].trackA.second - bonus.second);
             }
             // 2 means both players are equally close
             if (dists[0] < dists[1]) {
                distance = dists[0];
                nearest = 0;
             } else if (dists[0] > dists[1]) {
                distance = dists[1];
                nearest = 1;
             } else {
                distance = dists[0];
                nearest = 2;
             }
          }
          // A pickup sets a 5-frame cooldown; the timer counts back up to 0 below. streak is reset
          // only when an active bonus times out uncollected.
          if (nearest >= 0 && distance < 1500) {
             bonusTimer5 = -5;
             // In two-player mode 0 a pickup refills health bars, capped at 100 because countB is
             // the bar width in pixels. In other modes it scores instead.
             if (playerCount == 1 && mode == 0) {
                if (nearest < 2) {
                   players[nearest].countB += 10;
                   if (players[nearest].countB > 100) {
                      players[nearest].countB = 100;
                   }
                   hitFlags[nearest] = 1;
                } else {
                   players[0].countB += 10;
                   if (players[0].countB > 100) {
                      players[0].countB = 100;
                   }
                   players[1].countB += 10;
                   if (players[1].countB > 100) {
                      players[1].countB = 100;
                   }
                   hitFlags[0] = 1;
                   hitFlags[1] = 1;
                }
             } else {
                streak++;
                flashTimer = 5;
                if (streak > bestStreak) {
                   bestStreak = streak;
                }
                // This is the streak capped at comboLimit. For example, streak 3 with multiplier 2
                // and bonusMultipliers 5 gives 30.
                if (streak < comboLimit[difficulty]) {
                   hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                } else {
                   hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                }
                score2 += hitScore;
             }
             players[nearest].flagA = 1;
          } else {
             bonusTimer5--;
             if (bonusTimer5 == 0) {
                streak = 0;
             }
          }
       } else if (bonusTimer5 < 0) {
          bonusTimer5++;
       }
       // Cleared every frame, so beamTimers marks only barriers hit in this frame.
       fillInts(beamTimers, 0, beamTimers.length);
       for (int bullet = 0; bullet < 40; bullet++) {
          // A bullet lives 25 frames and is freed on the frame endB is already 0, before it moves.
          if (squads[bullet].endB > 0) {
             squads[bullet].endB--;
          } else {
             squads[bullet].startA = 0;
          }
          if (squads[bullet].startA != 1) {
             continue;
          }
          squads[bullet].leftSlot.first += squads[bullet].rightSlot.first;
          squads[bullet].leftSlot.second += squads[bullet].rightSlot.second;
          // stop at the first barrier point that is hit
          for (int barrier = 0; barrier < 4; barrier++) {
             if (playerCount != 1 || mode != 0) {
                distance = approxDistance(barrierPoints[barrier].first - squads[bullet].leftSlot.first, barrierPoints[barrier].second - squads[bullet].leftSlot.second);
                if (distance >= 1000) {
                   continue;
                }
                beamTimers[barrier] = 1;
                score2 += 10 * multiplier;
             } else {
                // Bullets of player 0 only test barriers 0 and 2, and player 1's only test 1 and
                // 3. A hit costs the other player one point of countB.
                if (bullet / 20 != barrier % 2) {
                   continue;
                }
                distance = approxDistance(barrierPoints[barrier].first - squads[bullet].leftSlot.first, barrierPoints[barrier].second - squads[bullet].leftSlot.second);
                if (distance >= 1000) {
                   continue;
                }
                beamTimers[barrier] = 1;
                players[(barrier + 1) % 2].countB -= 1;
             }
             break;
          }
          // distance still holds the last barrier test here, so it is below 1000 only when the
          // barrier loop broke on a hit; that bullet is then freed and skips the enemy checks.
          if (distance < 1000) {
             squads[bullet].startA = 0;
             continue;
          }
          // A bullet leaving the field is wrapped and skips enemy checks for this frame.
          if (abs(squads[bullet].leftSlot.first) > 10000 || abs(squads[bullet].leftSlot.second) > 10000) {
             if (squads[bullet].leftSlot.first < -10000) {
                squads[bullet].leftSlot.first += 20000;
             } else if (squads[bullet].leftSlot.first > 10000) {
                squads[bullet].leftSlot.first -= 20000;
             }
             if (squads[bullet].leftSlot.second < -10000) {
                squads[bullet].leftSlot.second += 20000;
             } else if (squads[bullet].leftSlot.second > 10000) {
                squads[bullet].leftSlot.second -= 20000;
             }
             continue;
          }
          // There is no break after a hit, so a bullet already freed here is still tested against
          // the remaining targets in this frame.
          for (int target = 0; target < 30; target++) {
             if (enemies8[target].startA == 1) {
                distance = approxDistance(squads[bullet].leftSlot.first - enemies8[target].leftSlot.first, squads[bullet].leftSlot.second - enemies8[target].leftSlot.second);
                // The hit radius is the target's size plus 500.
                if (distance >= enemies8[target].endA + 500) {
                   continue;
                }
                switch (enemies8[target].startB) {
                   case 1:
                      splitEnemy(target, bullet);
                      enemyAlive--;
                      break;
                   case 10:
                      enemies8[target].startA = 2;
                      hitCount++;
                      if (tick == 0) {
                         hook(50, 50, effectId);
                      }
                      explosionX = target;
                      explosionFrame = 0;
                      break;
                   case 2:
                   case 3:
                   case 4:
                      enemies8[target].rightSlot.first = squads[bullet].rightSlot.first;
                      enemies8[target].rightSlot.second = squads[bullet].rightSlot.second;
                      // Types 2 to 3 step up one type per hit. Type 4 turns into 0 and lowers
                      // activeCount3.
                      if (enemies8[target].startB < 4) {
                         enemies8[target].startB++;
                      } else {
                         enemies8[target].startB = 0;
                         activeCount3--;
                      }
                      break;
                   case 0:
                      // shrinks twice before it is destroyed
                      if (enemies8[target].endA == 1000) {
                         enemies8[target].endA = 750;
                      } else if (enemies8[target].endA == 750) {
                         enemies8[target].endA = 500;
                      } else {
                         enemies8[target].startA = 2;
                      }
                }
                squads[bullet].startA = 0;
                // Hits only score outside two-player mode 0.
                if (playerCount != 1 || mode != 0) {
                   score2 += comboBonus[difficulty] * multiplier;
                }
             }
          }
       }
       for (int enemy = 0; enemy < 30; enemy++) {
          // A dying enemy grows 100 per frame and is freed once its size reaches 800, so 500 takes
          // three frames. The one at explosionX is held.
          if (enemies8[enemy].startA != 1) {
             if (enemies8[enemy].startA != 2 || explosionX == enemy) {
                continue;
             }
             enemies8[enemy].endA += 100;
             if (enemies8[enemy].endA < 800) {
                continue;
             }
             enemies8[enemy].startA = 0;
             continue;
          }
          enemies8[enemy].leftSlot.first += enemies8[enemy].rightSlot.first;
          enemies8[enemy].leftSlot.second += enemies8[enemy].rightSlot.second;
          if (enemies8[enemy].leftSlot.first < -10000) {
             enemies8[enemy].leftSlot.first += 20000;
          } else if (enemies8[enemy].leftSlot.first > 10000) {
             enemies8[enemy].leftSlot.first -= 20000;
          }
          if (enemies8[enemy].leftSlot.second < -10000) {
             enemies8[enemy].leftSlot.second += 20000;
          } else if (enemies8[enemy].leftSlot.second > 10000) {
             enemies8[enemy].leftSlot.second -= 20000;
          }
          // Contact uses the nearer player, and that player's countE is subtracted from the
          // distance. On a tie, nearest is 2 and player 0's countE is used.
          int value;
          int nearest;
          if (playerCount == 0) {
             value = approxDistance(players[0].trackA.first - enemies8[enemy].leftSlot.first, players[0].trackA.second - enemies8[enemy].leftSlot.second) - players[0].countE;
             nearest = 0;
          } else {
             for (nearest = 0; nearest < 2; nearest++) {
                dists[nearest] = approxDistance(players[nearest].trackA.first - enemies8[enemy].leftSlot.first, players[nearest].trackA.second - enemies8[enemy].leftSlot.second);
             }
             if (dists[0] < dists[1]) {
                value = dists[0] - players[0].countE;
                nearest = 0;
             } else if (dists[0] > dists[1]) {
                value = dists[1] - players[1].countE;
                nearest = 1;
             } else {
                value = dists[0] - players[0].countE;
                nearest = 2;
             }
          }
          // There is contact only when the reduced distance is at most the enemy's size.
          if (value > enemies8[enemy].endA) {
             continue;
          }
          // Types 10 and up are collected on contact and score for every mode.
          if (enemies8[enemy].startB >= 10) {
             hitCount++;
             if (tick == 0) {
                hook(50, 50, effectId);
             }
             explosionX = enemy;
             explosionFrame = 0;
             enemies8[enemy].startA = 2;
             score2 += comboBonus[difficulty] * multiplier;
          } else if (playerCount == 1 && mode == 0) {
             if (nearest == 2) {
                if (players[0].flagA > 0 || players[1].flagA > 0) {
                   enemies8[enemy].startA = 2;
                } else {
                   players[0].countB -= 10;
                   players[1].countB -= 10;
                   enemies8[enemy].startA = 2;
                   // ammo makes paintScene2 skip drawing this player's bar fill for one frame, so
                   // the bar blinks after damage.
                   ammo[0] = 1;
                   ammo[1] = 1;
                }
             } else if (players[nearest].flagA > 0) {
                enemies8[enemy].startA = 2;
             } else {
                players[nearest].countB -= 10;
                enemies8[enemy].startA = 2;
                ammo[nearest] = 1;
             }
             // Contact damage never leaves a bar below 0.
             if (players[0].countB < 0) {
                players[0].countB = 0;
             }
             if (players[1].countB < 0) {
                players[1].countB = 0;
             }
          } else {
             if (nearest == 2) {
                if (players[0].flagA > 0 || players[1].flagA > 0) {
                   enemies8[enemy].startA = 2;
                } else {
                   phase3 = 4;
                }
             } else if (players[nearest].flagA > 0) {
                enemies8[enemy].startA = 2;
             } else {
                phase3 = 4;
             }
             // flags[0][0] is set once player 0's absolute position comes within 1000 of barrier
             // 3.
             if (flags[0][0] == 0) {
                pointA.x = abs(players[0].trackA.first) - barrierPoints[3].first;
                pointA.y = abs(players[0].trackA.second) - barrierPoints[3].second;
                if (approxDistance(pointA.x, pointA.y) < 1000) {
                   flags[0][0] = 1;
                }
             }
             if (enemies8[enemy].startB == 2) {
                flags[2][0] = 1;
             }
          }
       }
    }

  /**
   * Places the view, draws the scene, and then draws the HUD for the current mode.
   */
  void paintScene2() {
     viewport2.slotB.first = 0;
     viewport2.slotB.second = 0;
     viewport2.slotB.third = 0;
     viewport2.slotA.first = players[0].trackC.first;
     viewport2.slotA.second = 5000 + players[0].trackC.second;
     viewport2.slotA.third = 18000;
     cloudPos.first = 0;
     cloudPos.second = 1000;
     cloudPos.third = 0;
     if (phase3 == 1) {
        // While phase3 is 1, the offset shrinks and the camera turns back as level2 rises; level2 20
        // gives 5000 and a 60-degree turn.
        viewport2.slotB.first = (30 - level2) * 500;
        viewport2.slotB.second = (30 - level2) * 500;
        cloudPos.copyFrom(rotateZ(cloudPos, (30 - level2) * 6));
     } else {
        if (mode == 1) {
           // Between 120 and 240 degrees the view turns three times as fast. The angle is then
           // kept within 0..360.
           if (angle2 > 120 && angle2 < 240) {
              angle2 += aimAngle * 3;
           } else {
              angle2 += aimAngle;
           }
           if (angle2 > 360) {
              angle2 -= 360;
           } else if (angle2 < 0) {
              angle2 += 360;
           }
           viewport2.slotA.copyFrom(rotateZ(viewport2.slotA, angle2));
        }
     }
     updateTransform(viewport2, cloudPos);
     drawIntro2();
     drawFrame(0);
     if (playerCount == 1 && mode == 0) {
        drawRegion(hudImage, statusTextX - 12, 5, 24, 24, 0, 15);
        if (bonus2 == 0) {
           drawRegion(hudImage, statusTextX - 44, 30, 49, 15, 0, 0);
           drawRegion(hudImage, statusTextX + 5, 30, 42, 15, 47, 0);
        } else {
           drawNumber(bonus2 / 100, statusTextX + 10, 30, 2, cardImagesA[4]);
        }
        // left player's bar
        drawRegion(hudImage, 10, 10, 21, 15, 44, 16);
        pointA.x = 5;
        // Bar frame is 104 pixels: a 2-pixel cap, ten 10-pixel segments, and another cap. The fill
        // starts 2 pixels in and is countB pixels wide.
        drawRegion(barImage, pointA.x, 28, 2, 9, 91, 10);
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
           drawRegion(barImage, pointA.x + 2 + loopIndex*10, 28, 10, 9, 93, 10);
        }
        drawRegion(barImage, pointA.x + 102, 28, 2, 9, 103, 10);
        if (ammo[0] == 0) {
           drawRegion(barImage, pointA.x + 2, 30, players[0].countB, 5, 0, 5);
        } else {
           ammo[0] = 0;
        }
        // A pulse is spawned once per flag, and -1 means none is pending.
        if (hitFlags[0] >= 0) {
           launchPulse(opponents[0].players[0].origin.x, opponents[0].players[0].origin.y, statusTextX - 50, 30, 7, 0);
           hitFlags[0] = -1;
        }
        // right player's bar, filled from the right edge
        drawRegion(hudImage, screenWidth - 33, 10, 23, 15, 65, 16);
        pointA.x = screenWidth - 5;
        drawRegion(barImage, pointA.x - 104, 28, 2, 9, 105, 10);
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
           drawRegion(barImage, pointA.x - 102 + loopIndex*10, 28, 10, 9, 107, 10);
        }
        drawRegion(barImage, pointA.x - 2, 28, 2, 9, 117, 10);
        if (ammo[1] == 0) {
           // The fill ends 2 pixels from the right edge and grows leftward, and its source x moves
           // with it.
           drawRegion(barImage, pointA.x - 2 - players[1].countB, 30, players[1].countB, 5, 119 - players[1].countB, 0);
        } else {
           ammo[1] = 0;
        }
        if (hitFlags[1] >= 0) {
           launchPulse(opponents[1].players[0].origin.x, opponents[1].players[0].origin.y, statusTextX + 50, 30, 7, 3);
           hitFlags[1] = -1;
        }
        drawPulses();
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
           // Each of the five effects counts down miss; when one ends, lastFrame is saved into
           // savedFrame.
           if (effects[loopIndex].hit == 1) {
              if (effects[loopIndex].miss > 0) {
                 effects[loopIndex].miss--;
              } else {
                 effects[loopIndex].hit = 0;
                 savedFrame = lastFrame;
              }
           }
        }
     } else {
        drawHud();
        drawCombo(screenWidth - 70, 40);
     }
     drawPlayerStatus();
  }
}
