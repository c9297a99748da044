import app.state.Table20;
import app.state.Context;
import app.state.Slots;
import app.state.Model;
import app.state.Attributes;
import app.state.Vector3;
import app.state.Placement;
import app.state.Coords;
import app.state.PlayerState2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{

    Font font;
    SoundPlayer menu = null;
    Graphics bufferGraphics;
    int screenMode;
    int lineHeight = 18;
    boolean hasSavedGame = true;
    Coords pointer;
    Attributes backdrop3;
    Slots viewport;
    Slots coinManager;
    public final byte[][] effectPairs;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int state;
    byte animPhase;
    int level2;
    int slideStep;
    int frameCounter;
    String imageName;
    Model playerData;
    int menuSel;
    int confirmChoice;
    int confirmIndex;
    int pauseItem;
    int volumeLevel;
    int brightLevel;
    int changed;
    int moveStep;
    int delayTimer;
    int hitsLeft;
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
    PlayerState2[] turrets;
    int lastY;
    int pendingSpawns;
    int stepCounter;
    int rotation;
    Vector3 zeroVector;
    Vector3 flagTimer;
    Vector3 flagScore;
    Vector3 backdrop2;
    Vector3 cameraB;
    int bonusTimer;
    public final int[][] gridLayout;
    int gridIndex;
    int hintState;
    int[] lanes;
    int turretCount;
    int[] bonusF;
    int comboSize;
    int comboTimer;
    int rewardPending;
    Placement[] bones;
    int comboBonus;
    Context[] ringPool;
    int[][] boardCells;
    int graceTimer;
    int combo;
    int shakeX;
    Coords coinBag;
    int buffIndex;
    int[][] boardGrid;
    int endTimer;
    Image[] digitImages;
    Image[] smallDigitImages;
    Image iconImage;
    Image backgroundImage;
    Image dirImage;
    Image buttonImage;
    Image panelImage;
    Image cannonImage;
    Image backImage;
    Image flagImage;
    Image[] comboHelpImages;
    Image[] cardImages;
    Image[] modeTitleImages;
    Image[] skinIconImages;
    Image mouthIcon;
    Image[] iconImages2;
    Image[][] explosionFrames;
    Image[] frameImages;
    Image pauseImage;
    Image touchDirImage;
    Image touchHandImage;
    Image[] shellImages;
    Image[] barImages;
    Image[] backgroundImages;
    Image[] safeImages;
    int titleLoaded;
    int cursorIndex;
    int turnCount;
    int activeCount;
    Image[] ringImages;
    Image[] titleImages;
    Image[] logoImages;
    Image[] menuImages;
    Image[] shopImages;
    Image[] badgeImages;
    int transitionDir;
    int freeTimer;
    int textSpeed;
    int frameIndex;
    int[][] targets;
    int[] highScores;
    String statusText;
    String hintText;
    public final int gameWidth;
    public final int gameHeight;
    public final int baseSpeed;
    int[] score;
    SplashScreen loop;
    public final int tileSize;
    public final int scrollLimit2;
    public final int screenHeight3;
    Vector3 pauseFocus;

    void drawUnlockHint(int type)
    {
        if (type == 1)
        {
            // Panel height fits three text lines. Wrapping at 160 pixels leaves a 20-pixel margin
            // inside the 200-pixel panel.
            drawPanel(centerX - 100, centerY - 50, 200, lineHeight * 3 + 24, 1);
            setColorRgb(0, 0, 0);
            drawWrappedText("已打开的游戏8个以上时才能使用.", centerX - 80, centerY - 37, 160, lineHeight + 2);
        }
        else
        if (type == 2)
        {
            // The second message is longer, so its panel allows one more line.
            drawPanel(centerX - 100, centerY - 50, 200, lineHeight * 4 + 24, 1);
            setColorRgb(0, 0, 0);
            drawWrappedText("除了'国宝'和'\u562d',所有的宠物都开启时才能使用.", centerX - 80, centerY - 37, 160, lineHeight + 2);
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
        if (state == 13)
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
        drawPanel(centerX - 100, centerY - 50, 200, lineHeight * 3 + 27, 1);
        setColorRgb(0, 0, 0);
        drawText("金币不足.", centerX, centerY - 50 + 13, 272);
        // The second line sits one line height plus 3 pixels below the first, matching the extra 3
        // pixels in the panel height.
        drawText("请通过游戏收集金币.", centerX, centerY - 50 + 13 + lineHeight + 3, 272);
    }


    void handleConfirmKey(int key)
    {
        switch (key)
        {
            case -7:
                confirmIndex = 0;
                confirmChoice = 0;
                break;

            // Select and the numeric shortcuts return the dialog to its idle value of 0, as the
            // soft key above does.
            case -5: // '\377'
            case 49: // '1'
            case 50: // '2'
            case 53: // '5'
                confirmIndex = 0;
                confirmChoice = 0;
                break;

            case -4: // '\374'
            case -3: // '\375'
            case 52: // '4'
            case 54: // '6'
                // Direction keys, with keypad 4 and 6, toggle the highlight between options 0 and
                // 1.
                if (confirmChoice == 0)
                {
                    confirmChoice = 1;
                    break;
                }
                confirmChoice = 0;
                break;

            default:
                break;
        }
    }


    void drawPanel(int x, int y, int w, int h, int type)
    {
        setColorRgb(255, 255, 255);
        fillScreenRect(x + 3, y + 4, w - 6, h - 8);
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
            drawChoice(x + w / 2, y + h - 25, confirmChoice, 0);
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
                digitImages[i] = loadImage(imageName);
            }
        }

        for (int i = 0; i < 4; i++)
        {
            imageName = (new StringBuffer()).append("i_sNumC").append(i).toString();
            smallDigitImages[i] = loadImage(imageName);
        }

        iconImage = loadImage("i_IconAble");
        dirImage = loadImage("i_Dir");
        buttonImage = loadImage("i_iconpart");
        cannonImage = loadImage("i_icondif");
        backImage = loadImage("i_iconsel");
        safeImages[0] = loadImage("i_safe0");
        safeImages[1] = loadImage("i_safe1");
        for (int i = 0; i < 5; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                imageName = (new StringBuffer()).append("i_eat").append(i).append(j).toString();
                explosionFrames[i][j] = loadImage(imageName);
            }

            imageName = (new StringBuffer()).append("i_skinicon").append(i).toString();
            skinIconImages[i] = loadImage(imageName);
            imageName = (new StringBuffer()).append("i_card").append(i).toString();
            cardImages[i] = loadImage(imageName);
        }

        flagImage = loadImage("i_button");
        comboHelpImages[0] = loadImage("i_combohelp0");
        comboHelpImages[1] = loadImage("i_combohelp1");
        comboHelpImages[2] = loadImage("i_combohelp2");
        comboHelpImages[3] = loadImage("i_combohelp3");
        for (int i = 0; i < 9; i++)
        {
            imageName = (new StringBuffer()).append("i_mtitle").append(i).toString();
            modeTitleImages[i] = loadImage(imageName);
        }

        touchDirImage = loadImage("i_touchdir");
        touchHandImage = loadImage("i_thand");
        pauseImage = loadImage("i_pause");
        return true;
    }

    void releaseMainImages()
    {
        // Only the first four digit sets and the mode titles are dropped here.
        for (int i = 0; i < 4; i++)
        {
            digitImages[i] = null;
        }

        for (int i = 0; i < 9; i++)
        {
            modeTitleImages[i] = null;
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
                menuImages[i] = loadImage(imageName);
            }

            loop.loadMenuImages();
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
                menuImages[i] = null;
            }

            loop.releaseMenuImages();
            cursorIndex = 0;
        }
    }

    void resetTurrets()
    {
        lastY = 0;
        pendingSpawns = 0;
        zeroVector.first = 0;
        zeroVector.second = 0;
        zeroVector.third = 0;
        stepCounter = 0;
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
            drawRegion(menuImages[0], i * 10, screenHeight - 112, 10, 112, bonusTimer * 10, 0);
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
        zeroVector.first = 0;
        zeroVector.second = 0;
        zeroVector.third = 0;
        if (frameCounter % 10 == 0)
        {
            pendingSpawns = randomRange(1, 3);
            for (int i = 0; i < 20; i++)
            {
                if (turrets[i].health == 0)
                {
                    turrets[i].equipment.copyFrom(zeroVector);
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
                    pendingSpawns--;
                    // The count is decremented before the test, and the loop stops only once it
                    // drops below zero. A draw of 1 therefore fills two free slots, and a draw of
                    // 3 fills four.
                    if (pendingSpawns < 0)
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
                turrets[i].location.copyFrom(transformPoint(turrets[i].equipment, backdrop3, coinManager));
                // A ring is retired once its projected centre is more than 30 pixels beyond either
                // side of the screen. This frees the slot for the next spawn.
                if (abs(turrets[i].location.x - centerX) > centerX + 30)
                {
                    turrets[i].health = 0;
                }
                if (abs(turrets[i].location.y - centerY) > centerY + 30)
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
        drawNumber(playerData.tryCount, x + 75, y + 3, 0, digitImages[6]);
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
        drawNumber(playerData.longTable[lv][0], x + 45, y + 12, 0, digitImages[3]);
        drawRegion(panelImage, x + 50, y, 25, 10, 21, 58);
        drawNumber(playerData.longTable[lv][1], x + 95, y + 12, 0, digitImages[3]);
        drawRegion(panelImage, x + 100, y, 27, 10, 46, 58);
        drawNumber(playerData.longTable[lv][2], x + 145, y + 12, 0, digitImages[3]);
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
        if (logoImages[0] == null)
        {
            for (int i = 0; i < 3; i++)
            {
                imageName = (new StringBuffer()).append("logo/i_logo").append(i).toString();
                logoImages[i] = loadImage(imageName);
            }

        }
    }


    void releaseLogoImages()
    {
        if (logoImages[0] != null)
        {

            for (int i = 0; i < 3; i++)
            {
                logoImages[i] = null;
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
            loop.clearAndDrawLogo();

            int row = 0;
            int angle = 360;
            int cx = centerX;
            int baseY = centerY - 10 - row * 20;
            int lx = cx + 51 + (6 * cos(angle - 30) >> 10);
            int ly = baseY - 77 + (8 * sin(angle + 30) >> 10) + 50;

            drawImageAligned(titleImages[0], 5, 5, 0x0100);

            drawImageAligned(titleImages[1], 120, 110, 0x0010 | 0x10000);


        }
        else if (level2 == 2)
        {
            loop.drawSplash();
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
                    loop.loadImages();
                    animPhase = 5;
                    // Volume is animPhase * 20: 100 for one soft key and 0 for the other. The
                    // choice is kept in modeA.
                    menu.setVolume(animPhase * 20);
                    playerData.modeA = animPhase;
                    return;

                case -7:
                    level2 = 2;
                    loop.loadImages();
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
                transitionDir = 1;
                state = 3;
                break;
        }
    }



    boolean loadTitleImages()
    {
        // titleLoaded guards both load and release, so updateTitleScene may call the load on every
        // slide-in.
        if (titleLoaded == 0)
        {
            for (int i = 0; i < 4; i++)
            {
                imageName = (new StringBuffer()).append("title/i_title").append(i).toString();
                titleImages[i] = loadImage(imageName);
            }

            titleLoaded = 1;
        }
        return true;
    }

    void releaseTitleImages()
    {
        if (titleLoaded == 1)
        {

            for (int i = 0; i < 4; i++)
            {
                titleImages[i] = null;
            }

            titleLoaded = 0;
        }
    }

    void updateTitleScene()
    {
        int k;
        if (transitionDir == 1)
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
                transitionDir = 0;
            }
        }
        else if (transitionDir == -1)
        {
            k = 10 - slideStep;
            // Images are released and the state switches before anything is drawn this frame. The
            // return keeps the released images from being used.
            if (slideStep <= 0)
            {
                releaseTitleImages();
                state = 4;
                transitionDir = 1;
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
        int lx = centerX;
        int ly = centerY - 20 - k * 30;
        drawImageAligned(titleImages[3], lx, ly, 0x0010 | 0x10000);
        drawAnimatedSprites(centerX + 30 + k * 20, centerY + 25);
        // moveStep returns to 0 only when the current sprite cycle has finished, so mode changes
        // happen between cycles.
        if (moveStep == 0)
        {
            if (changed == 0)
            {
                if (delayTimer == 0)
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
                    delayTimer = randomRange(20, 30);
                }
                else
                {
                    delayTimer--;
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
        int baseY = centerY - 10 - k * 20;

        lx = 25 + (6 * cos(angle - 30) >> 10);
        ly = baseY - 77 + (8 * sin(angle + 30) >> 10) - 60;

        drawImageAligned(titleImages[0], lx, ly, 0x0100);

        lx = 120 + (6 * cos(angle - 30) >> 10);
        ly = 190 + (8 * sin(angle + 30) >> 10);
        drawImageAligned(titleImages[1], lx, ly, 0x0010 | 0x10000);

        // The prompt image blinks: it is shown for 6 of every 8 frames.
        if (frameCounter % 8 < 6)
        {
            lx = centerX;
            ly = centerY + 80 + k * 10 + 16;

            drawImageAligned(titleImages[2], lx, ly, 0x0010 | 0x0100);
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
            transitionDir = -1;
            freeTimer = 4;
        }
    }

}
