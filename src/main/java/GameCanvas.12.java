import game.Effect;
import game.Item;
import game.Material;
import app.state.Model;
import game.Node3D;
import game.Particle;
import game.Player;
import app.state.Progress;
import game.Skin;
import game.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: pause menu, growth display and the per-level dispatch of the round state machine.
class GameCanvas extends Canvas implements Runnable {
    boolean confirmClear = false;
    int scoreMultiplier = 10;
    SoundPlayer menu = null;
    Graphics graphics;
    int menuItemAdvance = 18;
    int loadStep = 0;
    public final String[] stageNames;
    public final String[] helpLines;
    Sprite titleSprite;
    int bestScore;
    public final int[] stageScores;
    Material material;
    Skin[] skins;
    Model[] opponentGps;
    Model playerModel;
    int currentSkin;
    int[][] stageGrid;
    public final byte[][] mapData;
    int panelX;
    int panelY;
    int statusTextX;
    int statusTextY;
    int targetScreen;
    int phase3;
    byte stageType;
    byte hookType;
    int level2;
    int comboCount;
    int frameCounter;
    String textBuffer;
    Progress progress;
    int playTime;
    int yesNoIndex;
    int opponentCount;
    int requestedLevel;
    int difficulty;
    int[] selectedItems;
    int conditionTimer;
    byte soundVolume;
    Player[] speedGrid;
    int lives;
    int animStage;
    int jumpNum;
    int jumpNumMax;
    int distSum;
    int energy;
    int timeLeft;
    int bonusPoints;
    int[] bonusTable;
    int attackPower;
    int gameSpeed;
    int scrollOffset;
    int scrollSpeed;
    int startDelay;
    Node3D farNode;
    Node3D nearNode;
    int colorIndex;
    public final int[][] colorTable;
    int currentColor;
    public final int maxStage;
    public final int[] stagePrices;
    public final int[] itemPrices;
    public final String[] itemNames;
    int[] currentIndex;
    int pauseDialog;
    int menuIndex;
    int screenMode;
    int shopIndex;
    int shopScroll;
    int optionIndex;
    int optionValue;
    int volumeLevel;
    int vibration;
    int helpPage;
    Effect[] effects;
    int[][] effectGrid;
    int[] effectTimers;
    int enemyCount;
    int enemyTimer;
    int spawnDelay;
    int roundCount;
    int roundTimer;
    int comboTimer;
    int[] comboScores;
    Particle[] particles;
    int particleCount;
    int shakeTimer;
    int flashTimer;
    int fadeLevel;
    Item[] items;
    Sprite[] sprites;
    Image backgroundImage;
    Image titleImage;
    Image fontImage;
    Image arrowImage;
    Image frameImage;
    Image iconImage;
    Image transition;
    Image m_jumpOver2;
    Image p3l;
    Image stopARace;
    Image[] numberImages;
    Image[] buttonImages;
    Image logoImage;
    Image cursorImage;
    Image[] effectImages;
    Image[] itemImages;
    Image[] stageImages;
    Image[] characterImages;
    Image panelImage;
    int loadedCount;
    Image[] plantImages;
    int leavingGame;
    int shopCursor;
    Sprite[] extraSprites;
    int rewardCount;
    Sprite cursorSprite;
    int stageTimer;
    int scrollY;
    /**
     * Four rows of seven values each; backOffsets has the same shape, so a row index valid for one
     * is valid for the other.
     */
    static int[][] frontOffsets = {{5, 90, 49, 24, -98, -95, -98}, {2, 93, 52, 22, -109, -92, -103},
            {2, 87, 50, 14, -95, -103, -95}, {1, 89, 50, 14, -95, -91, -95}};
    static int[][] backOffsets = {{-83, -34, -119, 10, -118, -5, -20}, {-81, -34, -125, -3, -130, 10, -31},
            {-80, -33, -115, -14, -137, 2, -15}, {-81, -34, -123, 11, -123, 19, 1}};
    String statusMessage;
    public final int maxLevel;
    public final int itemCount;
    public final int stageCount;
    public final int skinCount;
    public final int colorCount;
    int cheatStep;
    /**
     * At this 100 ms target, the 30-frame phases in runJsrSeq last about three seconds.
     */
    public static final int TARGET_FRAME_MILLIS = 100;
    int elapsedTime;
    public final int keyRepeatDelay;
    public final int maxGold;
    Node3D sceneNode;

    // Draws the plant whose size follows the current growth value, plus its gauge.
    void drawPlantGrowth(int x, int y) {
        int stage;
        if (progress.growth < 10) {
            stage = 0;
        } else if (progress.growth < 20) {
            stage = 1;
        } else if (progress.growth < 30) {
            stage = 2;
        } else if (progress.growth < 40) {
            stage = 3;
        } else if (progress.growth < 50) {
            stage = 4;
        } else if (progress.growth < 60) {
            stage = 5;
        } else if (progress.growth < 70) {
            stage = 6;
        } else if (progress.growth < 80) {
            stage = 7;
        } else if (progress.growth < 90) {
            stage = 8;
        } else if (progress.growth < 100) {
            stage = 9;
        } else if (progress.growth < 110) {
            stage = 10;
        } else {
            stage = 11;
        }
        // The base image is drawn first so every stage's pieces are layered over it; within a
        // stage, later calls cover earlier ones, so reordering changes the picture.
        drawRegion(plantImages[0], x - 60, y - 64, 112, 66, 0, 0);
        switch (stage) {
            case 0:
                drawRegion(plantImages[1], x - 6, y - 27, 11, 13, 0, 0);
                break;
            case 1:
                drawRegion(plantImages[2], x - 18, y - 39, 35, 29, 0, 0);
                break;
            case 2:
                drawRegion(plantImages[3], x - 7, y - 49, 19, 39, 0, 0);
                drawRegion(plantImages[9], x - 27, y - 52, 22, 14, 0, 0);
                drawRegion(plantImages[13], x + 12, y - 49, 14, 8, 0, 0);
                drawRegion(plantImages[10], x + 11, y - 61, 22, 14, 0, 0);
                break;
            case 3:
                drawRegion(plantImages[3], x - 7, y - 49, 19, 39, 0, 0);
                drawRegion(plantImages[4], x - 7, y - 57, 18, 25, 0, 0);
                drawRegion(plantImages[8], x - 15, y - 60, 13, 23, 0, 0);
                drawRegion(plantImages[9], x - 23, y - 64, 22, 14, 0, 0);
                drawRegion(plantImages[9], x - 25, y - 48, 22, 14, 0, 0);
                drawRegion(plantImages[13], x + 12, y - 48, 14, 8, 0, 0);
                drawRegion(plantImages[13], x + 4, y - 43, 14, 8, 0, 0);
                drawRegion(plantImages[11], x + 2, y - 75, 13, 23, 0, 0);
                drawRegion(plantImages[10], x + 11, y - 61, 22, 14, 0, 0);
                drawRegion(plantImages[10], x + 4, y - 56, 22, 14, 0, 0);
                drawRegion(plantImages[10], x + 5, y - 65, 22, 14, 0, 0);
                break;
            case 4:
                drawRegion(plantImages[5], x - 11, y - 62, 29, 52, 0, 0);
                drawRegion(plantImages[12], x - 18, y - 38, 14, 8, 0, 0);
                drawRegion(plantImages[9], x - 23, y - 50, 22, 14, 0, 0);
                drawRegion(plantImages[9], x - 26, y - 62, 22, 14, 0, 0);
                drawRegion(plantImages[8], x - 16, y - 67, 13, 23, 0, 0);
                drawRegion(plantImages[8], x - 9, y - 74, 13, 23, 0, 0);
                drawRegion(plantImages[9], x - 25, y - 69, 22, 14, 0, 0);
                drawRegion(plantImages[13], x + 4, y - 45, 14, 8, 0, 0);
                drawRegion(plantImages[11], x + 1, y - 63, 13, 23, 0, 0);
                drawRegion(plantImages[11], x + 2, y - 79, 13, 23, 0, 0);
                drawRegion(plantImages[10], x + 8, y - 55, 22, 14, 0, 0);
                drawRegion(plantImages[10], x + 3, y - 67, 22, 14, 0, 0);
                break;
            case 5:
                drawRegion(plantImages[6], x - 16, y - 58, 31, 29, 0, 0);
                drawRegion(plantImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(plantImages[14], x - 30, y - 76, 31, 28, 0, 0);
                drawRegion(plantImages[15], x - 8, y - 81, 45, 37, 0, 0);
                break;
            case 6:
                drawRegion(plantImages[6], x - 16, y - 62, 31, 29, 0, 0);
                drawRegion(plantImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(plantImages[14], x - 14, y - 90, 31, 28, 0, 0);
                drawRegion(plantImages[15], x - 37, y - 83, 45, 37, 0, 0);
                drawRegion(plantImages[15], x - 8, y - 81, 45, 37, 0, 0);
                break;
            case 7:
                drawRegion(plantImages[6], x - 16, y - 64, 31, 29, 0, 0);
                drawRegion(plantImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(plantImages[15], x - 32, y - 97, 45, 37, 0, 0);
                drawRegion(plantImages[15], x - 9, y - 97, 45, 37, 0, 0);
                drawRegion(plantImages[14], x - 40, y - 77, 31, 28, 0, 0);
                drawRegion(plantImages[14], x + 12, y - 77, 31, 28, 0, 0);
                break;
            case 8:
                drawRegion(plantImages[6], x - 15, y - 65, 31, 29, 0, 0);
                drawRegion(plantImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(plantImages[15], x - 32, y - 103, 45, 37, 0, 0);
                drawRegion(plantImages[15], x - 10, y - 96, 45, 37, 0, 0);
                drawRegion(plantImages[14], x - 39, y - 76, 31, 28, 0, 0);
                drawRegion(plantImages[14], x - 39, y - 87, 31, 28, 0, 0);
                drawRegion(plantImages[15], x - 6, y - 88, 45, 37, 0, 0);
                drawRegion(plantImages[14], x + 15, y - 67, 31, 28, 0, 0);
                break;
            case 9:
                drawRegion(plantImages[6], x - 16, y - 69, 31, 29, 0, 0);
                drawRegion(plantImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(plantImages[15], x - 41, y - 73, 45, 37, 0, 0);
                drawRegion(plantImages[15], x - 23, y - 118, 45, 37, 0, 0);
                drawRegion(plantImages[15], x - 35, y - 104, 45, 37, 0, 0);
                drawRegion(plantImages[15], x - 9, y - 102, 45, 37, 0, 0);
                drawRegion(plantImages[14], x + 12, y - 82, 31, 28, 0, 0);
                drawRegion(plantImages[14], x - 51, y - 81, 31, 28, 0, 0);
                drawRegion(plantImages[14], x - 42, y - 87, 31, 28, 0, 0);
                break;
            // Stages 10 and 11 share the full-grown drawing; stage 11 only adds the six
            // plantImages[1] overlays on top.
            case 10:
            case 11:
                drawRegion(plantImages[6], x - 16, y - 69, 31, 29, 0, 0);
                drawRegion(plantImages[7], x - 11, y - 40, 22, 32, 0, 0);
                drawRegion(plantImages[14], x - 10, y - 122, 31, 28, 0, 0);
                drawRegion(plantImages[14], x - 37, y - 86, 31, 28, 0, 0);
                drawRegion(plantImages[15], x + 4, y - 70, 45, 37, 0, 0);
                drawRegion(plantImages[15], x - 41, y - 71, 45, 37, 0, 0);
                drawRegion(plantImages[15], x - 32, y - 106, 45, 37, 0, 0);
                drawRegion(plantImages[15], x - 9, y - 102, 45, 37, 0, 0);
                drawRegion(plantImages[15], x - 37, y - 113, 45, 37, 0, 0);
                drawRegion(plantImages[14], x - 7, y - 68, 31, 28, 0, 0);
                drawRegion(plantImages[14], x - 42, y - 84, 31, 28, 0, 0);
                drawRegion(plantImages[14], x + 12, y - 83, 31, 28, 0, 0);
                if (stage == 11) {
                    drawRegion(plantImages[1], x - 37, y - 78, 11, 13, 0, 0);
                    drawRegion(plantImages[1], x - 19, y - 98, 11, 13, 0, 0);
                    drawRegion(plantImages[1], x - 31, y - 53, 11, 13, 0, 0);
                    drawRegion(plantImages[1], x - 6, y - 72, 11, 13, 0, 0);
                    drawRegion(plantImages[1], x + 16, y - 81, 11, 13, 0, 0);
                    drawRegion(plantImages[1], x + 19, y - 54, 11, 13, 0, 0);
                }
                break;
            default:
                break;
        }
        // The gauge is drawn after the plant so the plant never covers it.
        drawRegion(plantImages[16], x + 30, y - 45 + 5, plantImages[16].getWidth(), plantImages[16].getHeight(), 0, 0);
        // Each stage selects a 36-pixel-high slice by stepping the last argument by 36: stage 5
        // reads from 180 and stage 11 from 396. plantImages[17] must therefore be at least 432
        // pixels tall.
        drawRegion(plantImages[17], x + 37, y - 32, plantImages[17].getWidth(), 36, 0, 36 * stage);
    }

    /**
     * Draws the pause screen. requestedLevel 7 gets a single yes/no prompt showing distSum; every
     * other level gets the six-row menu, plus a confirmation box when pauseDialog is 3.
     */
    void drawPauseMenu() {
        String[] labels = {"\u7ee7\u7eed\u6e38\u620f", "\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bf4\u660e",
                "\u73af\u5883\u8bbe\u7f6e", "\u9009\u62e9\u6e38\u620f", "\u4e3b\u83dc\u5355"};
        // Node positions and colorIndex are reset on every call, so the pause screen's lighting
        // does not depend on what the level left behind.
        setNodePosition(farNode, -2500, 2800, 4000);
        setNodePosition(nearNode, -800, 1000, 500);
        colorIndex = 5;
        currentColor = packColor(colorTable[colorIndex][0], colorTable[colorIndex][1], colorTable[colorIndex][2]);
        drawPauseBackground();
        if (requestedLevel == 7) {
            setColor(0, 0, 0);
            drawString("-\u63d0\u793a-", statusTextX, statusTextY - 59, 272);
            setColor(0, 0, 0);
            textBuffer = new StringBuffer().append("\u5f53\u524d\u91d1\u5e01: ").append(distSum).append("\u4e2a").toString();
            drawString(textBuffer, statusTextX, statusTextY - 40, 272);
            drawString("\u8981\u79fb\u52a8\u5230\u4e3b\u83dc\u5355\u5417?", statusTextX, statusTextY - 20, 272);
            drawString("(\u53ea\u83b7\u5f97\u5230\u76ee\u524d\u79ef\u7d2f\u7684\u91d1\u5e01)", statusTextX, statusTextY, 272);
            drawYesNo(statusTextX, statusTextY + 30, yesNoIndex, 0);
        } else {
            drawMenuPanel(panelX - 50, panelY - 10);
            // A leftover scroll offset is cleared only once scrolling has stopped.
            if (scrollSpeed == 0 && scrollOffset != 0) {
                scrollOffset = 0;
            }
            // Arrows sit 8 pixels above each row's text line (rows start at statusTextY - 60 and
            // step 25), so changing the row step means changing both places.
            int arrowY = statusTextY - 68 + menuIndex * 25;
            // frameCounter % 4 cycles four 15-pixel-wide arrow frames.
            drawRegion(arrowImage, statusTextX - 55, arrowY, 15, 17, frameCounter % 4 * 15, 41);
            drawRegion(arrowImage, statusTextX + 40, arrowY, 15, 17, frameCounter % 4 * 15, 41);
            setColor(0, 0, 0);
            // The six rows match the six labels and the 0..5 wrap of menuIndex in
            // pauseMenuKeyPressed.
            for (int row = 0; row < 6; row++) {
                int rowY = statusTextY - 60 + row * 25;
                textBuffer = new StringBuffer().append("").append(labels[row]).toString();
                setColor(128, 128, 128);
                if (menuIndex == row) {
                    setColor(255, 0, 0);
                } else {
                    setColor(0, 0, 0);
                }
                drawString(textBuffer, statusTextX, rowY, 65552);
            }
            if (pauseDialog == 3) {
                // With menuItemAdvance 18, the box is 18 * 3 + 27 = 81 pixels high; the text
                // inside wraps at 160 pixels with a 20-pixel line step.
                drawBox(statusTextX - 100, statusTextY - 40, 200, menuItemAdvance * 3 + 27, 2);
                setColor(0, 0, 0);
                drawWrappedText("\u8981\u7ed3\u675f\u5417?(\u4e0d\u4fdd\u5b58\u76ee\u524d\u79ef\u7d2f\u7684\u91d1\u5e01)",
                        statusTextX - 80, statusTextY - 27, 160, menuItemAdvance + 2);
            }
        }
        drawSoftKeys();
    }

    // Key handling for the pause menu and its confirmation dialog.
    void pauseMenuKeyPressed(int keyCode) {
        if (requestedLevel == 7) {
            switch (keyCode) {
                // Resuming sets phase3 back to 3, the in-play phase of runJsrSeq.
                case -7:
                    screenMode = 0;
                    phase3 = 3;
                    break;
                case -5:
                // The negative code and the number key always share a case, so both keys act the
                // same.
                case 53:
                    if (yesNoIndex == 0) {
                        // Confirming here skips the result overlays and goes straight to phase 11.
                        stopGame();
                        pauseImpl();
                        level2 = 0;
                        phase3 = 11;
                        break;
                    }
                    screenMode = 0;
                    phase3 = 3;
                    break;
                case -4:
                case -3:
                case 52:
                // Left and right both just flip yesNoIndex between 0 and 1.
                case 54:
                    if (yesNoIndex == 0) {
                        yesNoIndex = 1;
                        break;
                    }
                    yesNoIndex = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (pauseDialog) {
            case 0:
                switch (keyCode) {
                    case -7:
                        screenMode = 0;
                        phase3 = 3;
                        break;
                    case -5:
                    case 53:
                        switch (menuIndex) {
                            case 0:
                                screenMode = 0;
                                phase3 = 3;
                                break;
                            case 1:
                            // Rows 1, 4 and 5 do not act at once; they open the confirmation with
                            // the cursor on the confirming choice.
                            case 4:
                            case 5:
                                screenMode = 0;
                                yesNoIndex = 0;
                                pauseDialog = 3;
                                break;
                            // Rows 2 and 3 hand over to other screens via targetScreen without
                            // changing phase3, so the round resumes where it was.
                            case 2:
                                screenMode = 1;
                                targetScreen = 5;
                                break;
                            case 3:
                                screenMode = 1;
                                targetScreen = 6;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        menuIndex++;
                        // The cursor wraps at both ends across the six rows.
                        if (menuIndex > 5) {
                            menuIndex = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 5;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    case -7:
                        pauseDialog = 0;
                        break;
                    case -5:
                    case 53:
                        if (yesNoIndex == 0) {
                            switch (menuIndex) {
                                case 1:
                                    screenMode = 0;
                                    conditionTimer = 0;
                                    // conditionTimer 0 with phase3 13 makes runJsrSeq rebuild the
                                    // current level at once and replay its intro from phase 1.
                                    phase3 = 13;
                                    break;
                                case 4:
                                    // Rows 4 and 5 both stop the game and mark it as being left;
                                    // they differ only in targetScreen.
                                    stopGame();
                                    level2 = 0;
                                    leavingGame = 1;
                                    targetScreen = 11;
                                    menu.playSound(7, 0, true);
                                    break;
                                case 5:
                                    stopGame();
                                    level2 = 0;
                                    leavingGame = 1;
                                    targetScreen = 4;
                                    menu.playSound(7, 0, true);
                                    break;
                                default:
                                    break;
                            }
                            // On any confirmed choice, including a restart, the player model goes
                            // back to the skin in selectedItems[0] if it differs from currentSkin.
                            // The model is then re-initialised so the change shows.
                            if (currentSkin != selectedItems[0]) {
                                currentSkin = selectedItems[0];
                                applySkin(playerModel, skins[currentSkin], material);
                                initGps(playerModel, 1);
                            }
                            break;
                        }
                        // Choosing the other option closes only the confirmation and keeps
                        // menuIndex.
                        pauseDialog = 0;
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        if (yesNoIndex == 0) {
                            yesNoIndex = 1;
                            break;
                        }
                        yesNoIndex = 0;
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
     * (play), 4 to 7 (result overlay for 30 frames), 11 (drawGps) and 12 (pause menu).
     */
    void runJsrSeq() {
        switch (phase3) {
            case 0:
            case 13:
                // On a first entry, the stage UI is drawn for two frames before loading, so it is
                // on screen while the level loads. A restart from phase 13 skips this wait.
                if (phase3 == 0) {
                    if (opponentCount == 0) {
                        drawStageUi(requestedLevel, opponentCount, false);
                    } else if (difficulty == 0) {
                        drawStageUi(requestedLevel, opponentCount, false);
                    } else {
                        // Adding 10 to opponentCount selects a different stage UI when both
                        // difficulty and opponentCount are nonzero.
                        drawStageUi(requestedLevel, opponentCount + 10, false);
                    }
                    if (conditionTimer < 2) {
                        conditionTimer++;
                    }
                } else {
                    conditionTimer = 2;
                }
                // Loading happens exactly once, on the frame conditionTimer reaches 2.
                if (conditionTimer == 2) {
                    updateDifficultyUi();
                    if (!loadSharedResources()) {}
                    if (!loadDifficultyReady()) {}
                    // A first entry parks on conditionTimer 3, which stops both the counting and
                    // the reloading; phase3 stays 0 here. A restart instead moves straight on to
                    // phase 1.
                    if (phase3 == 0) {
                        conditionTimer = 3;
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
                // In phase 2, drawWallHit covers the first 20 frames and drawFashionMan the last
                // ten.
                if (level2 < 20) {
                    drawWallHit();
                } else {
                    drawFashionMan();
                }
                if (level2 < 30) {
                    level2++;
                    break;
                }
                // Opponent setup runs once, at the end of phase 2. Level 1 prepares only
                // speedGrid[0] and opponentGps[0]; all other levels assume at least two entries in
                // each array.
                if (requestedLevel == 1) {
                    speedGrid[0].capturePose = 0;
                    initGps(opponentGps[0], 1);
                } else {
                    speedGrid[0].capturePose = 1;
                    speedGrid[1].capturePose = -1;
                    initGps(opponentGps[0], 1);
                    initGps(opponentGps[1], 1);
                }
                // With scoreMultiplier 10, this adds 50000 to animStage, 500 to each of the first
                // five currentIndex entries, 100 to distSum and 500 to jumpNum. jumpNumMax is then
                // set to the new jumpNum.
                if (confirmClear) {
                    animStage += scoreMultiplier * 5000;
                    currentIndex[0] += scoreMultiplier * 50;
                    currentIndex[1] += scoreMultiplier * 50;
                    currentIndex[2] += scoreMultiplier * 50;
                    currentIndex[3] += scoreMultiplier * 50;
                    currentIndex[4] += scoreMultiplier * 50;
                    distSum += scoreMultiplier * 10;
                    jumpNum += scoreMultiplier * 50;
                    jumpNumMax = jumpNum;
                }
                level2 = 0;
                phase3 = 3;
                break;
            case 3:
                backgroundTick();
                drawScene();
                // Music restarts whenever it is found stopped; the track is 7 + progress.id.
                if (menu.getMusicState() == 0) {
                    menu.playSound(7 + progress.id, 3, true);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                drawScene();
                if (phase3 == 4) {
                    drawOver(transition, statusTextX, statusTextY, 65552);
                } else if (phase3 == 5) {
                    drawOver(m_jumpOver2, statusTextX, statusTextY, 65552);
                } else if (phase3 == 6) {
                    drawOver(p3l, statusTextX, statusTextY, 65552);
                } else if (phase3 == 7) {
                    drawOver(stopARace, statusTextX, statusTextY, 65552);
                }
                // The hook fires only on the first frame of the overlay; level2 must be 0 when
                // entering phases 4 to 7.
                if (level2 == 0) {
                    hook(50, 50, hookType);
                }
                level2++;
                // After 30 frames the game pauses and control passes to phase 11 with level2
                // reset.
                if (level2 >= 30) {
                    pauseImpl();
                    level2 = 0;
                    phase3 = 11;
                }
                break;
            case 11:
                drawGps();
                break;
            case 12:
                drawPauseMenu();
                break;
            default:
                break;
        }
    }

    /**
     * resetLevelState runs before every per-level init, so each init starts from the same base
     * state. Levels 0 to 17 are handled; any other requestedLevel is left as reset. A new level
     * needs a case here and in the three dispatchers below.
     */
    void updateDifficultyUi() {
        resetLevelState();
        switch (requestedLevel) {
            case 0:
                initLevel0();
                break;
            case 1:
                initLevel1();
                break;
            case 2:
                initLevel2();
                break;
            case 3:
                initLevel3();
                break;
            case 4:
                initLevel4();
                break;
            case 5:
                initLevel5();
                break;
            case 6:
                initLevel6();
                break;
            case 7:
                initLevel7();
                break;
            case 8:
                initLevel8(0);
                break;
            case 9:
                initLevel9();
                break;
            case 10:
                initLevel10();
                break;
            case 11:
                initLevel11();
                break;
            case 12:
                initLevel12();
                break;
            case 13:
                initLevel13();
                break;
            case 14:
                initLevel14();
                break;
            case 15:
                initLevel15();
                break;
            case 16:
                initLevel16();
                break;
            case 17:
                initLevel17();
                break;
            default:
                break;
        }
    }

    /**
     * Return value of the loader for requestedLevel. Levels outside 0 to 17 have nothing to load
     * and report true.
     */
    boolean loadDifficultyReady() {
        switch (requestedLevel) {
            case 0:
                return loadLevel0();
            case 1:
                return loadLevel1();
            case 2:
                return loadLevel2();
            case 3:
                return loadLevel3();
            case 4:
                return loadLevel4();
            case 5:
                return loadLevel5();
            case 6:
                return loadLevel6();
            case 7:
                return loadLevel7();
            case 8:
                return loadLevel8();
            case 9:
                return loadLevel9();
            case 10:
                return loadLevel10();
            case 11:
                return loadLevel11();
            case 12:
                return loadLevel12();
            case 13:
                return loadLevel13();
            case 14:
                return loadLevel14();
            case 15:
                return loadLevel15();
            case 16:
                return loadLevel16();
            case 17:
                return loadLevel17();
            default:
                return true;
        }
    }

    /**
     * Per-frame update for requestedLevel; it runs only in phase 3, before drawScene, so each
     * frame shows the updated state.
     */
    void backgroundTick() {
        switch (requestedLevel) {
            case 0:
                updateLevel0();
                break;
            case 1:
                updateLevel1();
                break;
            case 2:
                updateLevel2();
                break;
            case 3:
                updateLevel3();
                break;
            case 4:
                updateLevel4();
                break;
            case 5:
                updateLevel5();
                break;
            case 6:
                updateLevel6();
                break;
            case 7:
                updateLevel7();
                break;
            case 8:
                updateLevel8();
                break;
            case 9:
                updateLevel9();
                break;
            case 10:
                updateLevel10();
                break;
            case 11:
                updateLevel11();
                break;
            case 12:
                updateLevel12();
                break;
            case 13:
                updateLevel13();
                break;
            case 14:
                updateLevel14();
                break;
            case 15:
                updateLevel15();
                break;
            case 16:
                updateLevel16();
                break;
            case 17:
                updateLevel17();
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
        switch (requestedLevel) {
            case 0:
                drawLevel0();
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
                drawLevel6();
                break;
            case 7:
                drawLevel7();
                break;
            case 8:
                drawLevel8();
                break;
            case 9:
                drawLevel9();
                break;
            case 10:
                drawLevel10();
                break;
            case 11:
                drawLevel11();
                break;
            case 12:
                drawLevel12();
                break;
            case 13:
                drawLevel13();
                break;
            case 14:
                drawLevel14();
                break;
            case 15:
                drawLevel15();
                break;
            case 16:
                drawLevel16();
                break;
            case 17:
                drawLevel17();
                break;
            default:
                break;
        }
    }
}
