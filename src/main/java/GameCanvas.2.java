import app.state.Table20;
import app.state.Anchor;
import app.state.Header;
import app.state.Frame;
import app.state.Context;
import app.state.Band;
import app.state.Bank;
import app.state.Channel;
import app.state.Slots;
import app.state.Model;
import app.state.Ticket;
import app.state.Profile;
import app.state.Tracker;
import app.state.Region;
import app.state.Link;
import app.state.SaveRecord;
import app.state.Mark;
import app.state.SessionState;
import app.state.PlayerState;
import app.state.CombatStats;
import app.state.Attributes;
import app.state.Inventory;
import app.state.Progress;
import app.state.Timer;
import app.state.Vector3;
import state.Camera;
import app.state.Rect;
import app.state.Palette;
import app.state.Transform;
import state.Point;
import state.Sprite;
import app.state.Settings;
import app.state.Coords;
import app.state.PlayerState2;
import app.state.MoveState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * 程序引擎 
 */
class GameCanvas extends Canvas implements Runnable {
    Mose2 midlet;
    Font font;//手机字体
    SoundPlayer menu = null;
    Image backBuffer = null;// 双缓冲内存画布
    Graphics screenGraphics; // 内存画笔
    //复制双缓冲内存的画布
    Image frameImage2 = null;
    /**
     * Draws into frameImage2. Both off-screen images are created at the same screen size in the
     * constructor.
     */
    Graphics bufferGraphics;
    public final String controlHelp;
    public final String[] labels2;
    public final String[] levelHints;
    public final String[] names;
    public final String[] cardNames;
    public final String[] cardDescs;
    public final String[] stageNames;
    Point pointA;
    Point pointB;
    Point pointC;
    Point pointD;
    Point resultPoint;
    int[] stageOrder;
    int[] pageStarts;
    public final int[] stageSpeeds;
    public final int[] stageGoalScores;
    public final int[] stageComboSteps;
    public final int[] stageComboBonuses;
    public final int[] stageCoinRates;
    public final int[][] modeMinValues;
    public final int[][] modeMaxValues;
    public final int[][] modeWeights;
    public final int[] rankThresholds;
    public final int[] rankLevels;
    public final int[] rankGemCounts;
    SessionState mainSession;
    SessionState altSession;
    SessionState tempSession;
    Slots mainSlots;
    Slots altSlots;
    Slots tempSlots;
    Frame currentFrame;
    Coords[] coordsList;
    Rect[] rects;
    Rect rect;
    int[][] positions;
    public final byte[][] directionOffsets;
    /**
     * Read once in the constructor after full-screen mode is on. halfWidth and halfHeight come
     * from these values by a right shift.
     */
    int screenWidth;
    int screenHeight;
    int halfWidth;
    int halfHeight;
    int screenState;
    int stepMode;
    int ticks;
    int tickRate;
    int selectedIndex;
    String message;
    Model model;
    int cursor;
    int scroll;
    int[] playerScores;
    int[] playerCombos;
    int[] playerLives;
    byte subMode;
    int[] historyX;
    int[] historyY;
    Tracker[] trackers;
    int itemCount;
    /**
     * Must equal the length of trailX and trailY. Those arrays are sized with the literal 30
     * rather than with this field, so changing only one of them breaks the match.
     */
    public final int maxTrail;
    int[] trailX;
    int[] trailY;
    Inventory inventory;
    Inventory backupInventory;
    public final int[] animSequence;
    public final int[][] poseOffsetX;
    public final int[][] poseOffsetY;
    public final int[][] heroFrames;
    public final int[][] heroOffsetX;
    public final int[][] heroOffsetY;
    public final int[][] petFrames;
    public final int[][] petOffsetX;
    public final int[][] petOffsetY;
    public final int[][] rivalFrames;
    public final int[][] rivalOffsetX;
    public final int[][] rivalOffsetY;
    /**
     * Must equal the length of sprites, which is also sized with the literal 20.
     */
    public final int maxSprites;
    Sprite[] sprites;
    Inventory shopItems;
    Inventory ownedItems;
    Inventory giftItems;
    Inventory rewardItems;
    Inventory eventItems;
    public final int[][] pastelColors;
    int[] unlockFlags;
    Rect activeRect;
    int[] slotScores;
    int[] slotCombos;
    int[] slotCoins;
    int[] slotGems;
    int[] slotLives;
    int[] slotTimes;
    int[] slotStates;
    int[] slotTargets;
    int[] slotBonuses;
    int[] slotRanks;
    public final int boardSize2;
    public final int[] rewardIds;
    public final int[] frameDelays;
    public final String[] labels;
    public final int[][] rewardTable;
    public final int[] patternLevels;
    int[] completed;
    int[][] flags;
    public final int gameDuration;
    public final int[][] conditionTable;
    int[] stageStars;
    int[][] particlePositions;
    int[] missionProgress;
    int[] keyStates;
    int[] cameraOffset;
    public final String[] treeStageNames;
    public final String[] characterNames;
    int[][] markerPositions;
    public final int[][] comboColors;
    int[] colorIndexes;
    public final int gridWidth;
    public final int gridHeight;
    public final int[][] gemColors;
    public final int[][] gemShades;
    public final int[][] boosterColors;
    public final int[][] boosterShades;
    int animFrame;
    int scrollX;
    int scrollY;
    Profile[] profiles;
    Context[] contexts;
    /**
     * Must equal the length of effectTimers and marks, both sized with the literal 5.
     */
    public final int maxEffects;
    int[] effectTimers;
    int[] effectOrigin;
    Mark[] marks;
    public final int[][] waterColors;
    public final int[][] fireColors;
    public final int fadeDuration;
    public final int[][] grassColors;
    Band[] bands;
    Timer[] timers;
    Context context;
    Region[] regions;
    Context altContext;
    Transform[] transforms;
    Camera[] cameras;
    Palette[] palettes;
    /**
     * Must equal the length of bubbleContexts, tables, bubbleX, bubbleY and bubbleStates, all
     * sized with the literal 6.
     */
    public final int maxBubbles;
    Context[] bubbleContexts;
    Table20[] tables;
    int[] bubbleX;
    int[] bubbleY;
    int[] bubbleStates;
    /**
     * Must equal the first dimension of vectors and of every enemy table, all sized with the
     * literal 10.
     */
    public final int maxEnemies;
    Vector3[] vectors;
    int[][] enemyPositions;
    int[][] enemyVelocities;
    int[][] enemyTargets;
    int[][] enemyStarts;
    int[][] enemyEnds;
    int[][] enemySizes;
    int[][] enemyHits;
    int[][] enemyColors;
    int[][] enemyData;
    int[] ballPosition;
    int frameCounter;
    int[] ballVelocity;
    int[] ballTarget;
    int bonusTime;
    /**
     * Matches the three entries allocated for lifeImages.
     */
    public final int maxLives;
    int[] lifePosition;
    int[] cornerX;
    int[] cornerY;
    Link[] links;
    Progress[] progressList;
    int[] linkTimers;
    MoveState moveState;
    Point startPoint;
    Point endPoint;
    int[][] grid;
    int[] stageScores;
    int[] stageBest;
    Inventory[][] stageItems;
    Point[][] stagePoints;
    Header[] headers;
    Channel[] channels;
    int[] channelStates;
    CombatStats[] combatStats;
    CombatStats[] bossStats;
    int[] cellStates;
    Settings[] settingsList;
    Inventory cartItems;
    int balance;
    Inventory itemBuffer;
    Inventory itemCache;
    Anchor[] anchors;
    PlayerState[] playerStates;
    Inventory pendingItems;
    Point touchPoint;
    Bank bank;
    Ticket ticket;
    SaveRecord[] saveRecords;
    int[] saveSlots;
    int[] saveTimes;
    int[][] menuPositions;
    Point[] menuPoints;
    int menuIndex;
    PlayerState2[] stateQueue;
    PlayerState2[] stateBuffer;
    Point focusPoint;
    Inventory[] itemSlots;
    int[] itemCounts;
    int[] itemCursor;
    int dialogStep;
    Attributes[] attributesList;
    Point[] buttonPoints;
    Image[] gemImages;
    Image[] iconImages;
    Image boxImage;
    Image bannerImage;
    Image onIconImage;
    Image[] ballImages;
    Image[] frameImages;
    Image[] digitImages;
    Image[] badgeImages;
    Image[] labelImages;
    Image[][] charImages;
    Image[] cardImages;
    Image[] arrowImages;
    Image[] cursorImages;
    Image[] barImages;
    Image[] buttonIcons;
    Image backImage;
    Image backgroundImage;
    Image[] bgImages;
    Image[] decorImages;
    Image[] hudImages;
    Image[] shellImages;
    Image[] fishImages;
    Image[] explosionImages;
    Image[] bannerImages;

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
        pointA = new Point();
        pointB = new Point();
        pointC = new Point();
        pointD = new Point();
        resultPoint = new Point();
        // Nine entries, each an index into the 18-entry per-stage tables such as stageNames. Every
        // value must stay below 18, or the lookup throws ArrayIndexOutOfBoundsException.
        stageOrder = new int[]{0, 2, 6, 11, 12, 15, 14, 8, 7};
        pageStarts = new int[]{0, 5};
        // This table and the four below it each hold 18 entries, one per stage, in the same order
        // as stageNames. Adding or reordering a stage means changing all of them together.
        stageSpeeds = new int[]{10, 10, 3, 10, 1, 15, 10, 10, 15, 15, 10, 15, 15, 10, 15, 15, 15, 15};
        stageGoalScores = new int[]{100, 100, 100, 100, 500, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        stageComboSteps = new int[]{1, 1, 0, 0, 0, 5, 0, 0, 1, 5, 0, 0, 3, 3, 0, 3, 0, 0};
        stageComboBonuses = new int[]{10, 5, 0, 0, 0, 3, 0, 0, 5, 3, 0, 0, 0, 0, 0, 0, 0, 0};
        stageCoinRates = new int[]{1, 10, 1, 5, 0, 10, 20, 10, 10, 10, 2, 5, 30, 10, 5, 20, 10, 10};
        // Three rows of four columns, matching modeMaxValues and modeWeights. Every minimum is 50
        // and every maximum is 60.
        modeMinValues = new int[][]{{50, 50, 50, 50}, {50, 50, 50, 50}, {50, 50, 50, 50}};
        modeMaxValues = new int[][]{{60, 60, 60, 60}, {60, 60, 60, 60}, {60, 60, 60, 60}};
        // Row r doubles the weight of exactly one column, namely column r + 1. Row 0 doubles
        // column 1, and row 2 doubles column 3.
        modeWeights = new int[][]{{1, 2, 1, 1}, {1, 1, 2, 1}, {1, 1, 1, 2}};
        // Twenty-one ascending values, one more than the 20 entries of rankLevels and
        // rankGemCounts. The final 200000 lies far above every other threshold.
        rankThresholds = new int[]{1, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1200, 1300, 1400, 1500, 1600, 1700, 1800,
                1900, 2000, 200000};
        rankLevels = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        // The counts rise by one every three ranks, from 5 up to 10, and then stay at 10 for the
        // last five ranks.
        rankGemCounts = new int[]{5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 10};
        mainSession = new SessionState();
        altSession = new SessionState();
        tempSession = new SessionState();
        mainSlots = new Slots();
        altSlots = new Slots();
        tempSlots = new Slots();
        currentFrame = new Frame();
        coordsList = new Coords[5];
        rects = new Rect[3];
        rect = new Rect();
        positions = new int[3][2];
        // Eight signed {dx, dy} pixel pairs, the same number as the directionImages entries. In
        // MIDP, screen y grows downward, so a negative dy moves up.
        directionOffsets = new byte[][]{{0, -5}, {5, -10}, {10, -5}, {10, 0}, {0, 10}, {-10, 0}, {-10, -5}, {-5, -10}};
        message = null;
        model = new Model();
        playerScores = new int[2];
        playerCombos = new int[2];
        playerLives = new int[2];
        historyX = new int[20];
        historyY = new int[20];
        trackers = new Tracker[3];
        maxTrail = 30;
        trailX = new int[30];
        trailY = new int[30];
        inventory = new Inventory();
        backupInventory = new Inventory();
        // A four-step cycle that goes back to 0 between 1 and 2. poseOffsetX and poseOffsetY
        // likewise have four rows.
        animSequence = new int[]{0, 1, 0, 2};
        // Four rows of 14 pixel offsets, the same shape as poseOffsetY. The rows differ by only a
        // pixel or two, and most offsets are negative, which places the drawing up and to the left
        // of the anchor point.
        poseOffsetX = new int[][]{{-10, -10, -1, -23, 4, -6, -39, -46, 26, -23, -21, -24, -28, -6},
                {-11, -10, -1, -23, 4, -6, -40, -47, 25, -22, -22, -23, -29, -7},
                {-10, -10, -1, -23, 4, -6, -39, -46, 26, -23, -21, -24, -28, -6},
                {-9, -10, -1, -23, 4, -6, -38, -45, 27, -24, -20, -25, -27, -5}};
        poseOffsetY = new int[][]{{-34, -7, -12, -43, -43, -45, -96, -66, -83, -101, -123, -109, -67, -74},
                {-35, -7, -12, -44, -42, -45, -95, -65, -82, -101, -122, -109, -66, -73},
                {-34, -7, -12, -43, -43, -45, -96, -66, -83, -102, -123, -110, -67, -74},
                {-35, -7, -12, -42, -44, -45, -95, -65, -82, -101, -122, -109, -66, -73}};
        // Five rows of 14 entries, one row per name in characterNames and per row of charImages.
        // Rows 1 to 4 hold -1 in column 11, which is not a valid array index, so any code that
        // indexes images with these values has to test for it first.
        heroFrames = new int[][]{{14, 15, 16, 17, 18, 19, 6, 7, 8, 9, 10, 11, 12, 13},
                {14, 20, 21, 22, 6, 23, 7, 8, 9, 10, 11, -1, 12, 13},
                {14, 24, 21, 25, 6, 26, 7, 8, 9, 10, 11, -1, 12, 13},
                {14, 24, 21, 25, 6, 26, 7, 8, 9, 10, 11, -1, 12, 13},
                {14, 20, 21, 22, 6, 23, 7, 8, 9, 10, 11, -1, 12, 13}};
        // Five rows, matching the five rows of heroFrames.
        heroOffsetX = new int[][]{{-9, -10, -12, 0, -24, 2, -43, -50, 22, -27, -25, -28, -32, -11},
                {-12, -8, 1, -3, -44, -21, -51, 21, -27, -26, -30, -33, -12, 0},
                {-6, -2, 7, 5, -38, -20, -45, 27, -24, -20, -25, -27, -6, 0},
                {-6, -2, 7, 5, -38, -20, -45, 27, -21, -20, -22, -27, -6, 0},
                {-8, -4, 5, 1, -40, -17, -47, 25, -23, -22, -24, -29, -8, 0}};
        heroOffsetY = new int[][]{{-39, -22, -9, -24, -37, -42, -92, -62, -79, -97, -119, -105, -63, -70},
                {-45, -27, -34, -50, -98, -50, -68, -85, -103, -125, -111, -69, -76, 0},
                {-54, -36, -43, -59, -107, -60, -77, -94, -113, -134, -121, -78, -85, 0},
                {-51, -33, -40, -56, -104, -57, -74, -91, -111, -131, -119, -75, -82, 0},
                {-44, -26, -33, -49, -97, -49, -67, -84, -103, -124, -111, -68, -75, 0}};
        // Two rows of 17 entries. petOffsetX and petOffsetY have the same 2-by-17 shape.
        petFrames = new int[][]{{27, 14, 15, 16, 17, 28, 6, 7, 8, 9, 10, 11, 12, 13, 29, 30, 31},
                {27, 14, 15, 16, 17, 28, 6, 7, 8, 9, 10, 11, 12, 13, 29, 30, 31}};
        petOffsetX = new int[][]{{-13, -9, -10, -12, 0, 1, -44, -51, 21, -28, -26, -29, -33, -11, -19, -52, 35},
                {-13, -9, -10, -12, 0, 1, -44, -51, 21, -28, -26, -29, -33, -11, -19, -55, 32}};
        petOffsetY = new int[][]{{-39, -39, -22, -9, -24, -42, -92, -62, -79, -100, -119, -108, -63, -70, -50, -99, -99},
                {-40, -39, -22, -10, -24, -43, -91, -61, -78, -96, -118, -104, -62, -69, -50, -101, -98}};
        // Three identical rows of 14 entries. rivalOffsetX and rivalOffsetY each give three rows
        // of offsets for them.
        rivalFrames = new int[][]{{14, 15, 16, 17, 18, 3, 6, 7, 8, 9, 10, 11, 12, 13},
                {14, 15, 16, 17, 18, 3, 6, 7, 8, 9, 10, 11, 12, 13},
                {14, 15, 16, 17, 18, 3, 6, 7, 8, 9, 10, 11, 12, 13}};
        rivalOffsetX = new int[][]{{-9, -10, -12, 0, -27, -18, -46, -53, 19, -29, -28, -30, -35, -13},
                {-8, -10, -11, 0, -26, -17, -48, -55, 17, -32, -30, -33, -37, -15},
                {-8, -10, -13, 0, -29, -20, -50, -57, 15, -36, -32, -37, -39, -17}};
        rivalOffsetY = new int[][]{{-39, -22, -9, -24, -38, -38, -90, -60, -77, -95, -117, -103, -61, -68},
                {-39, -23, -10, -24, -38, -39, -89, -59, -76, -96, -116, -104, -60, -67},
                {-38, -21, -8, -24, -33, -35, -86, -56, -73, -92, -113, -100, -57, -64}};
        maxSprites = 20;
        sprites = new Sprite[20];
        shopItems = new Inventory();
        ownedItems = new Inventory();
        giftItems = new Inventory();
        rewardItems = new Inventory();
        eventItems = new Inventory();
        // Each entry is an {r, g, b} triple with every component in 0..255, the range accepted by
        // Graphics.setColor(int, int, int). The same holds for every other color table in this
        // constructor.
        pastelColors = new int[][]{{152, 211, 253}, {155, 255, 223}, {188, 255, 162}, {255, 0, 0}, {255, 244, 126},
                {254, 198, 199}, {255, 184, 252}, {219, 181, 255}};
        unlockFlags = new int[45];
        activeRect = null;
        slotScores = new int[3];
        slotCombos = new int[3];
        slotCoins = new int[3];
        slotGems = new int[3];
        slotLives = new int[3];
        slotTimes = new int[3];
        slotStates = new int[3];
        slotTargets = new int[3];
        slotBonuses = new int[3];
        slotRanks = new int[3];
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
        stageStars = new int[5];
        particlePositions = new int[6][2];
        missionProgress = new int[3];
        keyStates = new int[4];
        cameraOffset = new int[2];
        treeStageNames = new String[]{"\u5e78\u798f\u4e4b\u6811\u7684\u79cd\u5b50", "\u5e78\u798f\u4e4b\u6811\u7684\u5e7c\u82bd",
                "\u5e78\u798f\u4e4b\u6811\u7684\u82bd", "\u5e78\u798f\u4e4b\u6811\u7684\u80b2\u82d7",
                "\u5e78\u798f\u4e4b\u6811\u7684\u82d7", "\u5e7c\u5c0f\u7684\u5e78\u798f\u4e4b\u6811",
                "\u77ee\u5c0f\u7684\u5e78\u798f\u4e4b\u6811", "\u8302\u5bc6\u7684\u5e78\u798f\u4e4b\u6811",
                "\u9ad8\u5927\u7684\u5e78\u798f\u4e4b\u6811", "\u4e30\u76db\u7684\u5e78\u798f\u4e4b\u6811",
                "\u95ea\u5149\u7684\u5e78\u798f\u4e4b\u6811", "\u4e30\u6536\u7684\u5e78\u798f\u4e4b\u6811"};
        characterNames = new String[]{"\u718a\u5148\u751f", "\u8001\u9152\u9b3c", "\u7ae0\u9c7c\u738b", "\u5c0f\u6076\u9b54",
                "\u5927\u660e\u661f"};
        markerPositions = new int[3][2];
        // The last two entries are both black.
        comboColors = new int[][]{{235, 50, 0}, {255, 169, 10}, {39, 206, 0}, {16, 62, 255}, {191, 20, 255}, {0, 0, 0},
                {0, 0, 0}};
        colorIndexes = new int[3];
        // A 6-by-5 grid holds 30 cells.
        gridWidth = 6;
        gridHeight = 5;
        gemColors = new int[][]{{255, 78, 30}, {143, 90, 203}, {255, 183, 28}, {107, 193, 60}, {68, 32, 255}, {0, 0, 0}};
        gemShades = new int[][]{{140, 204, 255}, {255, 130, 75}, {255, 229, 123}, {172, 225, 132}, {176, 131, 221},
                {128, 128, 128}};
        boosterColors = new int[][]{{68, 156, 255}, {255, 78, 30}, {255, 183, 28}, {107, 193, 60}, {143, 90, 203}};
        // These five rows are identical to the first five rows of gemShades.
        boosterShades = new int[][]{{140, 204, 255}, {255, 130, 75}, {255, 229, 123}, {172, 225, 132}, {176, 131, 221}};
        profiles = new Profile[30];
        contexts = new Context[3];
        maxEffects = 5;
        effectTimers = new int[5];
        effectOrigin = new int[2];
        marks = new Mark[5];
        waterColors = new int[][]{{191, 255, 248}, {127, 255, 241}, {0, 246, 255}, {0, 210, 255}};
        fireColors = new int[][]{{255, 222, 0}, {255, 186, 0}, {255, 128, 0}};
        fadeDuration = 120;
        grassColors = new int[][]{{191, 223, 128}, {191, 223, 160}, {191, 223, 192}, {159, 223, 223}};
        bands = new Band[8];
        timers = new Timer[5];
        context = new Context();
        regions = new Region[14];
        altContext = new Context();
        transforms = new Transform[20];
        cameras = new Camera[10];
        palettes = new Palette[6];
        maxBubbles = 6;
        bubbleContexts = new Context[6];
        tables = new Table20[6];
        bubbleX = new int[6];
        bubbleY = new int[6];
        bubbleStates = new int[6];
        maxEnemies = 10;
        vectors = new Vector3[10];
        enemyPositions = new int[10][2];
        enemyVelocities = new int[10][2];
        enemyTargets = new int[10][2];
        enemyStarts = new int[10][2];
        enemyEnds = new int[10][2];
        enemySizes = new int[10][2];
        enemyHits = new int[10][2];
        enemyColors = new int[10][3];
        enemyData = new int[10][5];
        ballPosition = new int[2];
        ballVelocity = new int[2];
        ballTarget = new int[2];
        maxLives = 3;
        lifePosition = new int[2];
        cornerX = new int[4];
        cornerY = new int[4];
        links = new Link[20];
        progressList = new Progress[10];
        linkTimers = new int[20];
        moveState = new MoveState();
        startPoint = new Point();
        endPoint = new Point();
        // A 36-by-36 table holds 1296 ints.
        grid = new int[36][36];
        stageScores = new int[18];
        stageBest = new int[18];
        stageItems = new Inventory[18][2];
        stagePoints = new Point[18][2];
        headers = new Header[10];
        channels = new Channel[2];
        channelStates = new int[2];
        combatStats = new CombatStats[8];
        bossStats = new CombatStats[5];
        cellStates = new int[25];
        settingsList = new Settings[15];
        cartItems = new Inventory();
        itemBuffer = new Inventory();
        itemCache = new Inventory();
        anchors = new Anchor[2];
        playerStates = new PlayerState[8];
        pendingItems = new Inventory();
        touchPoint = new Point();
        bank = new Bank();
        ticket = new Ticket();
        saveRecords = new SaveRecord[10];
        saveSlots = new int[3];
        saveTimes = new int[3];
        menuPositions = new int[5][2];
        menuPoints = new Point[5];
        stateQueue = new PlayerState2[40];
        stateBuffer = new PlayerState2[30];
        focusPoint = new Point();
        itemSlots = new Inventory[4];
        itemCounts = new int[4];
        itemCursor = new int[2];
        attributesList = new Attributes[24];
        buttonPoints = new Point[3];
        gemImages = new Image[7];
        iconImages = new Image[4];
        ballImages = new Image[4];
        frameImages = new Image[5];
        digitImages = new Image[9];
        badgeImages = new Image[5];
        labelImages = new Image[5];
        charImages = new Image[5][4];
        cardImages = new Image[5];
        arrowImages = new Image[2];
        cursorImages = new Image[4];
        barImages = new Image[3];
        buttonIcons = new Image[6];
        bgImages = new Image[11];
        decorImages = new Image[10];
        hudImages = new Image[3];
        shellImages = new Image[3];
        fishImages = new Image[10];
        explosionImages = new Image[10];
        bannerImages = new Image[4];
        starImages = new Image[6];
        coinImages = new Image[14];
        cloudImages = new Image[11];
        bubbleImages = new Image[10];
        jewelImages = new Image[14];
        waveImages = new Image[11];
        flagImages = new Image[6];
        enemyImages = new Image[7];
        itemImages = new Image[9];
        toggleImages = new Image[2];
        glyphImages = new Image[32];
        sparkImages = new Image[4];
        lifeImages = new Image[3];
        scoreImages = new Image[10];
        retryImages = new Image[2];
        medalImages = new Image[3];
        directionImages = new Image[8];
        cornerImages = new Image[4];
        pauseImages = new Image[2];
        stageIcons = new Image[18];
        rankImages = new Image[3];
        soundImages = new Image[2];
        onOffImages = new Image[2];
        checkImages = new Image[2];
        particleTimers = new int[20];
        particlePoints = new Point[10];
        playerPoints = new Point[3];
        targetPoints = new Point[3];
        originPoint = new Point();
        scrollPoint = new Point();
        effectPoint = new Point();
        keyCounts = new int[4];
        dragStart = new int[2];
        dragEnd = new int[2];
        maxPlatforms = 20;
        platforms = new int[20][2];
        board = new int[10][10];
        maxColors = 3;
        colorMatrix = new int[3][3];
        // Each start plus its length gives the next start: 0 + 17 = 17 and 17 + 18 = 35. The last
        // section ends at 35 + 17 = 52, so the sections cover indexes 0..51 without gaps or
        // overlaps.
        sectionStarts = new int[]{0, 17, 35};
        sectionLengths = new int[]{17, 18, 17};
        trailPoints = new Point[10];
        trailTimes = new int[10];
        // Ten rows of 12 columns. The only values that appear are 0, 1, 20 and 25.
        lanePattern = new int[][]{{0, 0, 0, 0, 0, 0, 0, 25, 1, 1, 0, 0}, {0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0},
                {0, 0, 0, 0, 0, 20, 1, 1, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 1, 20, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 25, 1, 1, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 20, 1, 1, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0}};
        laneTargets = new int[3][2];
        // The screen states are numbered 0..13 without gaps. screenState starts at 0, which equals
        // stateInit, and the values must stay distinct.
        stateInit = 0;
        stateLogo = 1;
        stateTitle = 2;
        stateMenu = 3;
        stateSelect = 4;
        stateLoading = 5;
        statePlay = 6;
        statePause = 7;
        stateResult = 8;
        stateShop = 9;
        stateHelp = 10;
        stateOption = 11;
        stateRanking = 12;
        stateExit = 13;
        // The phases are numbered 0..5 without gaps and must stay distinct.
        phaseReady = 0;
        phaseStart = 1;
        phasePlay = 2;
        phaseClear = 3;
        phaseFail = 4;
        phaseEnd = 5;
        playerCount = 1;
        lineHeight = 23;
        rankScores = new int[5];
        rankCombos = new int[5];
        rankCoins = new int[5];
        bestValues = new int[3];
        loadingScreen = null;
        needsRepaint = true;
        paused = false;
        resumeHint = "\u6309\u786e\u8ba4\u952e\u8fd4\u56de\u6e38\u620f";
        menuCount = 7;
        menuSelection = 0;
        menuTop = 0;
        menuStep = 1;
        // 1.0 in fixed point
        fixedOne = 1024;
        bagItems = new Inventory();
        giftBox = new Inventory();
        tradeItems = new Inventory();
        cursorPoint = new Point();
        questItems = new Inventory();
        baseInterval = 105;
        trackTitle = 0;
        trackMenu = 1;
        trackGame = 2;
        trackResult = 9;
        // The ability codes run from 0 to 9. Code 0 is abilityNone and pairs with entry 0 of
        // abilityDescs.
        abilityNone = 0;
        abilityFailScore = 1;
        abilityFailCoin = 2;
        abilityComboScore = 3;
        abilityComboCoin = 4;
        abilityExtraLife = 5;
        abilityRageSpeed = 6;
        abilityRageTime = 7;
        abilityDuoCoin = 8;
        abilityCoinTime = 9;
        // Fifteen entries, so indexes 10..14 have entries but no named ability constant.
        abilityDescs = new String[]{"\u65e0",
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
        maxEquipped = 4;
        maxAbilityLevel = 10;
        ioIdle = 0;
        ioRead = 1;
        ioWrite = 2;
        ioDone = 3;
        charFileName = "totChar.dat";
        charItems = new Inventory();
        allItems = new Inventory();
        petItems = new Inventory();
        cardItems = new Inventory();
        starPositions = new int[9][2];
        codeKey = 1391973145;
        codeMask = 1848115530;
        angle = 0;
        // sine of 0..90 degrees, scaled by 1024
        sinTable = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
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
        screenState = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // A right shift halves the size and rounds down. For example, 240 gives 120, and an odd
        // 177 gives 88.
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        // LoadingScreen receives the screen size directly, because it is built before the buffers
        // exist.
        loadingScreen = new LoadingScreen(this, screenWidth, screenHeight);
        // Both off-screen images take the size read above, so backBuffer and frameImage2 always
        // match each other and the full screen.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        screenGraphics = backBuffer.getGraphics();
        frameImage2 = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = frameImage2.getGraphics();
        // Runs after both buffers exist and before the single images below are loaded through
        // loadImage.
        loadResources();
        loadStep = 0;
        onIconImage = loadImage("i_onicon");
        boxImage = loadImage("i_box");
        backImage = loadImage("i_back");
        scroll = 0;
        selectedIndex = 0;
        cursor = 0;
        tickRate = 60;
        stepMode = 2;
        // The public final fields are blank finals, each assigned exactly once above. initData and
        // loadResources run after all of those assignments, so they see the filled tables rather
        // than zeros or nulls.
        initData();
        // The thread starts before loadingScreen.start and startTitle are called, so run() can
        // already be executing while those two calls are still being made.
        new Thread(this).start();
        loadingScreen.start();
        startTitle();
    }
}
