import app.state.Slots;
import app.state.Model;
import app.state.Attributes;
import app.state.Vector3;
import app.state.GameState;
import app.state.Coords;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Canvas that renders and runs the game.
class GameCanvas extends Canvas implements Runnable
{
    Font font;
    int charWidth = 19;
    int lineHeight = 18;

    public final String controlHelp;

    public final String[] cardNames;

    public final String[] cardDescs;

    public final String[] stageNames;

    Coords pointC;
    int[] boardPositions;
    int[] altSlotIndexes;
    Attributes backdrop3;
    Slots viewport2;
    Slots coinManager;
    GameState launcher;

    public final byte[][] tileMap;

    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int nextState;
    int phase3;
    int resumeScreen;
    /**
     * Runs 0..5 during a slide.
     */
    int slideStep;
    int frameCounter;
    String imageName;
    Model playerData;
    int idleTimer;
    int confirmStep;
    int playerCount;
    int difficulty;
    int mode;
    int cursorRow;
    int dialogState;
    int overlayState;
    int resultIndex;
    int countdown;
    byte baseSpeed;
    int score2;
    int bestStreak;
    int hitCount;
    int lives;
    Vector3 camera2;
    Vector3 cloudPos;
    int changed;
    int moveStep;
    int rotation;
    Vector3 backdrop2;
    Vector3 cameraB;
    int bonusTimer;

    public final int[][] gridLayout;

    int gridIndex;
    int baseY;
    int blinkTimer;
    int[] bonusF;
    public final int[] rewardIds;

    public final int[] frameDelays;

    int blinkCounter;

    public final int[][] conditionTable;

    int conditionValue;
    int cardIndex;
    int[] hitCounts;
    int pageIndex;
    int cursorIndex2;

    public final String[] cardNames2;

    int frameIndex3;
    int[][] targets;
    int fireCount;
    int offsetX;
    int colorStep;
    int curIndex;
    int offsetY;
    int activeEnemies;
    int targetIndex;
    Image[] iconImages3;
    Image[] cardImagesB;
    Image background;
    Image panelImage;
    Image buttonImage;
    Image cannonImage;
    Image[] frameImages;
    Image frameImage;
    Image[] images;
    Image backImage2;
    Image[] badgeImages;
    Image[] badgeImages4;
    Image bannerImage2;
    /**
     * Stage whose banner is loaded, or -1 when none.
     */
    int animFrame3;
    int frameIndex2;
    Image[] banners;
    Image[] labelImages;
    int lastDirection;
    /**
     * 1 slides in, -1 slides out, 0 is idle.
     */
    int transitionDir;
    /**
     * Target state for the slide-out, copied into nextState when it ends.
     */
    int freeTimer;
    int pulseState;
    int laneCount;
    int hudStep;
    int animStep2;
    int elapsed;
    String statusText;
    String hintText;

    public final int modeMap;
    public final int screenHeight2;
    public final int tileSize;

    public final int screenHeight3;
    Vector3 cameraPos;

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
        updateLayout();
        int yOffset;

        // Slide-in / slide-out transition of the screen.
        if (transitionDir == 1)
        {
            // yOffset runs from 5 to 0 while sliding in and from 0 to 5 while sliding out. Each
            // element moves by a multiple of it; for example, the preview starts 150 px left at
            // yOffset 5.
            yOffset = 5 - slideStep;
            if (slideStep == 0)
            {
                animFrame3 = -1;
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
                transitionDir = 0;
                pulseState = 0;
                laneCount = 0;
            }
        }
        else if (transitionDir == -1)
        {
            yOffset = 5 - slideStep;
            // When the slide-out finishes, the target state in freeTimer becomes current and a
            // slide-in is armed. Nothing more is drawn this frame. Clearing animFrame3 forces the
            // banner to reload on return.
            if (slideStep <= 0)
            {
                bannerImage2 = null;
                animFrame3 = -1;
                nextState = freeTimer;
                transitionDir = 1;
                return;
            }
            slideStep--;
        }
        else
            yOffset = 0;

        drawCornerButton();

        // Reload the banner image when the selected stage changes.
        if (animFrame3 != difficulty)
        {
            if (animFrame3 >= 0)
                bannerImage2 = null;

            imageName = new StringBuffer().append("i_game").append(difficulty)
                              .toString();
            bannerImage2 = loadImage(imageName);
            animFrame3 = difficulty;
        }
        int imgX = centerX - 44;
        int imgY = 10 - ( yOffset * 10 );
        drawRegion(banners[3], imgX, imgY, 88, 32, bonusTimer * 88, 0);
        drawImageAligned(frameImages[7], imgX + 44, imgY + 16, 65552);

        launcher.board.x = -450;
        launcher.board.y = -1200;
        launcher.board.z = 1000 + yOffset * 100;
        // Multiplication binds tighter than >>, so the product is shifted, not the sine alone. The
        // angle steps 0..350 in tens, repeating every 36 frames; for example, frame 40 gives angle
        // 40.
        cloudPos.x = 400 + ( 500 * sin(frameCounter % 36 * 10) >> 10 );
        cloudPos.y = 200;
        cloudPos.z = 1000;
        camera2.x = 200;
        camera2.y = -800;
        camera2.z = 0;
        launcher.map.copyFrom(buildMatrix(150, cloudPos, camera2));
        advanceAnimation(launcher);
        renderCharacter(launcher, coinManager, backdrop3);
        int px = ( centerX - 110 ) - yOffset * 30;
        int py = centerY - 100;
        // The scene preview is drawn only once the screen is still. Stages outside 0..17 draw no
        // preview.
        if (transitionDir == 0)
        {
            switch (difficulty)
            {
                case 0:
                    drawIntro(px, py, 160, 120);
                    break;
                case 1:
                    drawStageOne(px, py, 160, 120);
                    break;
                case 2:
                    drawMenu(px, py, 160, 120);
                    break;
                case 3:
                    drawStageThree(px, py, 160, 120);
                    break;
                case 4:
                    drawBonusRound(px, py, 160, 120);
                    break;
                case 5:
                    drawStageTwo(px, py, 160, 120);
                    break;
                case 6:
                    drawDuel(px, py, 160, 120);
                    break;
                case 7:
                    drawResultScene(px, py, 160, 120);
                    break;
                case 8:
                    drawRaceScene(px, py, 160, 120);
                    break;
                case 9:
                    drawChaseScene(px, py, 160, 120);
                    break;
                case 10:
                    drawScrollScene(px, py, 160, 120);
                    break;
                case 11:
                    drawFinishScene(px, py, 160, 120);
                    break;
                case 12:
                    drawTitleScene(px, py, 160, 120);
                    break;
                case 13:
                    drawMenuScene(px, py, 160, 120);
                    break;
                case 14:
                    drawRoadScene(px, py, 160, 120);
                    break;
                case 15:
                    drawArenaScene(px, py, 160, 120);
                    break;
                case 16:
                    drawBonusScene(px, py, 160, 120);
                    break;
                case 17:
                    drawVersusScene(px, py, 160, 120);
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
                int iconx = ( centerX - 110 ) + gi * 9 - yOffset * 30;
                int icony = centerY - 110;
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
                int iconx = ( centerX - 110 ) + gi * 9 - yOffset * 30;
                int icony = centerY - 110;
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
            int cx = ( centerX - 110 ) - yOffset * 30;
            int cy = centerY + 40;
            drawRegion(labelImages[0], cx, cy, 46, 13, 0, 0);
            drawNumber(playerData.contextTable[difficulty][0], cx + 130, cy, 8,
                iconImages3[3]);
        }
        else
        {
            if (mode == 0)
            {
                int cx = ( centerX - 110 ) - yOffset * 30;
                int cy = centerY + 35;
                drawEntryIcon(difficulty, cx, cy);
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
                int cx = ( centerX - 110 ) - yOffset * 30;
                int cy = centerY + 40;
                drawRegion(labelImages[0], cx, cy, 46, 13, 0, 0);
                drawNumber(playerData.contextTable[resultOffset][0], cx + 130,
                    cy, 8, iconImages3[3]);
            }
        }

        if (animFrame3 >= 0)
        {
            int lx = centerX - 30;
            int ly = centerY + 85;
            drawImageAligned(bannerImage2, lx, ly, 65552);
            drawRegion(background, lx - 72, ly - 9, 18, 18, 54, 0);
            drawRegion(background, lx + 55, ly - 9, 18, 18, 36, 0);
        }

        // Stage 7 has neither the mode button nor the card slot. onKey3 ignores the mode and '#'
        // keys for it too.
        if (difficulty != 7)
        {
            int bx = centerX + 60 + yOffset * 15;
            int by = centerY - 90;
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
                int ibx = centerX + 60 + yOffset * 15;
                int iby = centerY - 30;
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
        int wx = centerX - 24;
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

        drawHeader(8, ( screenHeight - 50 ) + yOffset * 10);
        // The overlay wins over any dialog. With lineHeight 18, the confirm panel is 18 * 4 + 27 =
        // 99 px tall.
        if (overlayState == 1)
            drawOverlay();
        else if (dialogState == 1)
        {
            int dw = 200;
            int dh = ( lineHeight * 4 ) + 27;
            int dx = centerX - ( dw / 2 );
            int dy = centerY - 50;
            drawPanel(dx, dy, dw, dh, 2);
            setColorRgb(0, 0, 0);
            imageName = new StringBuffer().append("'")
                            .append(stageNames[difficulty]).append("'")
                            .toString();
            drawText(imageName, centerX, ( centerY - 50 ) + 10, 272);
            drawText("要开启游戏吗?", centerX, ( centerY - 50 ) + 10
                + 5 + lineHeight, 272);
            // This price must match the 500 deducted in onKey3.
            imageName = "(消耗 500个金币)";
            drawText(imageName, centerX, ( centerY - 50 ) + 10
                + 7 + lineHeight * 2, 272);
        }
        else if (dialogState == 2)
        {
            int dw = 200;
            int dh = ( lineHeight * 2 ) + 24;
            int dx = centerX - ( dw / 2 );
            int dy = centerY - 50;
            drawPanel(dx, dy, dw, dh, 1);
            setColorRgb(0, 0, 0);
            drawText("请先开启游戏.", centerX, ( centerY - 50 ) + 10, 272);
        }
        else if (dialogState == 3)
        {
            int dw = 200;
            int dh = ( lineHeight * 3 ) + 24;
            int dx = centerX - ( dw / 2 );
            int dy = centerY - 50;
            drawPanel(dx, dy, dw, dh, 1);
            setColorRgb(0, 0, 0);
            imageName = "完成3个以上任务才能继续.";
            drawWrappedText(imageName, centerX - 80, ( centerY - 50 )
                + 10, 160, lineHeight + 2);
        }
        else if (dialogState == 4)
            drawTaskPanel();
        else if (dialogState == 5)
        {
            int dw = 200;
            int dh = ( lineHeight * 3 ) + 24;
            int dx = centerX - ( dw / 2 );
            int dy = centerY - 50;
            drawPanel(dx, dy, dw, dh, 1);
            setColorRgb(0, 0, 0);
            imageName = new StringBuffer().append("'")
                            .append(stageNames[difficulty]).append("'已开启.")
                            .toString();
            drawText(imageName, centerX, ( centerY - 50 ) + 13, 272);
            imageName = new StringBuffer()
                            .append("(声望值+1/ 声望值:")
                            .append(playerData.gotoCount).append(")")
                            .toString();
            drawText(imageName, centerX, ( ( centerY - 50 ) + 13 ) + 3
                + lineHeight, 272);
        }
    }

    void onKey3(int key)
    {
        // The order of these checks sets input priority: overlay, then task panel, then notices,
        // then the confirm dialog, then navigation. State 4 must be tested before the >= 2 test,
        // or the task panel would close on fire.
        if (overlayState == 1)
        {
            handleOverlayKey(key);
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
                                    openCard(frameDelays[difficulty]
                                        / 100, frameDelays[difficulty] % 100,
                                        false);
                            }
                            else
                                openCard(frameDelays[resultIndex + 18] / 100,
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
                            if (!checkUnlocks())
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
                transitionDir = -1;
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
                    transitionDir = -1;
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
                lastDirection = -1;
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
                lastDirection = 1;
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
                transitionDir = -1;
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
        // reaches it. conditionValue keeps the value read.
        switch (conditionTable[gi][0])
        {
            case 0:
                conditionValue = score2;
                break;
            case 1:
                conditionValue = bestStreak;
                break;
            case 2:
                conditionValue = hitCount;
                break;
            default:
                conditionValue = hitCounts[conditionTable[gi][0]
                    - 3];
                break;
        }
        if (conditionValue >= conditionTable[gi][1])
            return true;
        else
            return false;
    }

    // Task panel: page 0 lists the tasks, the other page lists the cards.
    void drawTaskPanel()
    {
        int x = centerX - 100;
        int y = centerY - 100;
        int w = 200;
        int h = 200;
        drawPanel(x, y, w, h, 1);
        if (pageIndex == 0)
        {
            drawRegion(panelImage, ( centerX - 26 ) - 1, centerY
                - 90, 27, 14, 27, 0);
            drawRegion(panelImage, centerX + 1, centerY
                - 90, 27, 13, 27, 28);
            for (int i = 0; i < 10; i++)
            {
                // Ten cards sit in two rows of five, spaced 25 px by 28 px. For example, i = 7 is
                // column 2, row 1.
                int cx = ( centerX - 62 ) + i % 5 * 25;
                int cy = ( centerY - 70 ) + i / 5 * 28;
                drawCard(cx, cy, difficulty, i);
                if (cursorIndex2 == i)
                {
                    setColorRgb(255, 0, 0);
                    drawRect(cx, cy, 23, 26);
                    // The outer cursor outline shows on 4 of every 5 frames, giving a blink.
                    if (frameCounter % 5 < 4)
                        drawRect(cx - 1, cy - 1, 25, 28);
                }
                if ((playerData.completedTasks[difficulty] & ( 1 << i )) > 0)
                    drawRegion(labelImages[1], cx, cy - 10, 22, 22, 32, 0);
            }
            drawGoalText(centerX, centerY, difficulty, cursorIndex2);
            int ba = playerData.completedTasks[difficulty]
                & ( 1 << cursorIndex2 );
            if (ba == 0)
                drawRewardSlot(centerX, centerY + 30, difficulty,
                    cursorIndex2);
            else
            {
                drawText("已经完成的任务", centerX - 76 + 32, centerY
                    + 40 + 2, 256);
                drawRegion(labelImages[1], centerX - 76, centerY + 40
                    - ( 35 - lineHeight ) / 2, 32, 35, 0, 0);
            }
            drawRegion(panelImage, centerX + 50, centerY + 82, 12, 12,
                42, 68);
            drawRegion(panelImage, centerX + 65, centerY
                + 81, 27, 14, 54, 0);
        }
        else
        {
            drawRegion(panelImage, centerX - 26, centerY
                - 90, 27, 14, 54, 0);
            drawRegion(panelImage, centerX + 1, centerY
                - 90, 27, 13, 27, 28);
            for (int i = 0; i < 3; i++)
            {
                int cy = centerY - 70 + i * 49;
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
                drawText(imageName, centerX, cy + 10 + 1 + 1, 65552);
                if (unlocked > 0)
                {
                    setColorRgb(0, 0, 0);
                    imageName = new StringBuffer().append("(")
                                    .append(cardDescs[difficulty * 3
                                        + i]).append(")").toString();
                    // The clip limits scrolling text to a 180 px band. It must be reset to the
                    // full screen afterwards, or later drawing is cut.
                    setClipRect(centerX - 90,
                        cy + 30 + 6 - lineHeight / 2 - 3,
                        180, lineHeight + 6);
                    drawScrollingText(imageName, centerX - 90, cy + 30 + 6
                        - ( lineHeight / 2 ), 180, blinkTimer);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    // nw places the obtained icon to the left of the centred name.
                    drawRegion(labelImages[1], centerX - ( nw / 2 ) - 20,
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
                        setClipRect(centerX - 90, cy + 30 + 6
                            - lineHeight / 2 - 3, 180,
                            lineHeight + 6);
                        drawScrollingText(imageName, centerX - 90, cy + 30 + 6
                            - ( lineHeight / 2 ), 180, blinkTimer);
                        setClipRect(0, 0, screenWidth, screenHeight);
                    }
                    else
                    {
                        setColorRgb(0, 0, 0);
                        imageName = "(内容隐藏)";
                        drawText(imageName, centerX, cy + 30 + 4, 65552);
                    }
                }
            }
            // One scroll offset is shared by every row and wraps at 13 * charWidth, which is 247
            // px with charWidth 19.
            blinkTimer = ( blinkTimer + 1 )
                % ( 13 * charWidth );
            drawRegion(panelImage, centerX + 50, centerY + 82, 12, 12,
                42, 68);
            drawRegion(panelImage, centerX + 65, centerY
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
}
