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
}
