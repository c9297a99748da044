import app.state.Attributes;
import app.state.Context;
import app.state.Coords;
import app.state.GameState;
import app.state.Model;
import app.state.SaveRecord;
import app.state.Slots;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    int lineHeight = 18;
    int[] expCost = {0, 300, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 700};

    public final String[] cardNames;
    public final String[] cardDescs;
    public final String[] stageNames;

    Coords pointC;

    public final int[] maxExp;

    public final int[] bonusTable;

    Attributes viewport;
    Slots viewport2, ballManager;
    SaveRecord[] frames;
    GameState[] opponents;

    int screenWidth, screenHeight, centerX, centerY, phase3, frameCounter;
    String imageName;
    Model playerData;
    int confirmStep;
    int playerCount, difficulty, mode;
    int[] laneIndex;
    byte direction2;
    int score2, hitCount, lives;
    Vector3 camera2;

    int changed, moveStep;
    Vector3 backdrop2, cameraB;
    int gridIndex;
    public final int[][] gridLayout;
    int offsetX, baseY;

    int[] bonusA, bonusB, bonusC, bonusD;
    int[] bonusE, bonusF, bonusG, bonusH;
    int[] healAmount, boostAmount;

    public final int[] rewardIds;
    public final int[][] conditionTable;

    int cardIndex;
    int pickMode;
    int[][] eventQueue;
    int hoverIndex;
    int holdIndex;
    int medalState;
    int levelUpState;
    int dropTimer;
    int[] pendingRecords;
    int[] lanes;

    int lastTick, horizonY;
    Context[] enemies10;
    int phase4, curIndex, cycleCount, trackCount, entryCount;
    Image[] iconImages3;
    Image backgroundImage;
    Image panelImage;
    Image frameImage;
    Image titleImage;
    Image[] iconImages4, arrowImages;
    int laneWidth;
    int loadState;
    Image[] menuImages;
    Image[] charImages, buttonIcons, itemImages;
    Image[] eventTextImages, eventSuccessImages;
    Image[] eventFailImages, eventLoseImages;
    int[] bulletTimers;
    String statusText, hintText;
    public final int tileSize;
    public final int tileEnd;
    Vector3 cameraPos;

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
        // bonusA. For example, a score of 2000 with bonusA[2] = 10 gains 200.
        if (bonusA[0] == 1 && randomRange(0, 100) < bonusA[1]) {
            eventQueue[n][0] = 1;
            eventQueue[n][1] = score2 * bonusA[2] / 100;
            score2 += eventQueue[n][1];
            n++;
        }
        if (bonusB[0] == 1 && randomRange(0, 100) < bonusB[1]) {
            eventQueue[n][0] = 2;
            // Hit bonuses always add at least 1.
            eventQueue[n][1] = 1 + randomRange(0, bonusB[2]);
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
            playerData.reputation++;
            playerData.coins += conditionTable[difficulty * 10 + cardIndex][2];
            playerData.challengeMasks[slot] += 1 << cardIndex;
        } else {
            holdIndex = 1;
        }
        // three completed challenges on a stage unlock its hard mode
        if (playerCount == 0 && difficulty != 7) {
            medalState = -1;
            if ((playerData.hardModeMask & 1 << difficulty) == 0) {
                int matches = 0;
                for (int bit = 0; bit < 10; bit++) {
                    // Bits 0-9 of the slot's challenge mask are counted, and the loop stops at the
                    // third set bit. The hardModeMask check above means the unlock and its
                    // reputation point happen only once per stage.
                    if ((playerData.challengeMasks[slot] & 1 << bit) > 0 && ++matches >= 3) {
                        medalState = 1;
                        playerData.reputation++;
                        playerData.hardModeMask += 1 << difficulty;
                        break;
                    }
                }
            }
        } else {
            medalState = -1;
        }
        if (playerCount == 1) {
            levelUpState = -1;
        } else if (playerData.characters[laneIndex[0]].level < 20) {
            // Experience gain is score / 100, capped at 100 + level * 20. For example, at level 3
            // a score of 25000 gives 250, which is capped to 160.
            int gain = score2 / 100;
            if (gain > 100 + playerData.characters[laneIndex[0]].level * 20) {
                gain = 100 + playerData.characters[laneIndex[0]].level * 20;
            }
            playerData.characters[laneIndex[0]].exp += gain;
            // Only one level can be gained per round, and exp restarts at 0. Reaching level 20 is
            // pushed back to 19 with no reputation, exp reset or stat points.
            if (playerData.characters[laneIndex[0]].exp >= maxExp[playerData.characters[laneIndex[0]].level]) {
                playerData.characters[laneIndex[0]].level++;
                if (playerData.characters[laneIndex[0]].level >= 20) {
                    playerData.characters[laneIndex[0]].level = 19;
                } else {
                    playerData.reputation++;
                    playerData.characters[laneIndex[0]].exp = 0;
                    // Stat points are indexed by the new level minus one.
                    playerData.characters[laneIndex[0]].statPoints += bonusTable[playerData.characters[laneIndex[0]].level - 1];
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
                playerData.coins += hitCount / 2;
            } else {
                playerData.coins += hitCount;
            }
            hoverIndex = -1;
            // The three ranks are checked best first. The score is written into the first rank it
            // beats, and hoverIndex keeps that rank, or -1 when none is beaten.
            for (int rank = 0; rank < 3; rank++) {
                if (score2 > playerData.highScores[slot][rank]) {
                    hoverIndex = rank;
                    for (int m = 2; m > rank; m--) {
                    }
                    playerData.highScores[slot][rank] = score2;
                    playerData.highScoreModes[slot][rank] = mode;
                    break;
                }
            }
        } else if (phase3 == 5) {
            recordVersusResult(difficulty, 0);
            playerData.coins += hitCount;
        } else if (phase3 == 6) {
            recordVersusResult(difficulty, 1);
        } else if (phase3 == 7) {
            recordVersusResult(difficulty, 2);
            playerData.coins += hitCount / 2;
        }
        if (!saveProgress()) {
        }
        // Runs after all records are updated, so the result figures are built from the new
        // character data.
        layoutPanels();
        confirmStep = 0;
        fillInts(lanes, 0, lanes.length);
        fillInts(pendingRecords, 0, pendingRecords.length);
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
        setCameraTarget(ballManager, 0, 0, 0);
        setCameraPosition(ballManager, 500, -500, 3000);
        camera2.first = 0;
        camera2.second = -1000;
        camera2.third = 0;
        updateTransform(ballManager, camera2);
        // The two figures stand at x = 500 and x = -500.
        for (int i = 0; i < 2; i++) {
            initCharacter(opponents[i], frames[laneIndex[i]], playerData.characters[laneIndex[i]]);
            resetCharacter(opponents[i], 1);
            opponents[i].position.first = 0;
            opponents[i].position.second = 0;
            opponents[i].position.third = 0;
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
                        opponents[i].transform.set(makeTransform(300, posA, posB));
                    } else {
                        opponents[i].transform.set(makeTransform(150, posA, posB));
                    }
                } else if (phase3 == 6) {
                    if (i == 1) {
                        opponents[i].transform.set(makeTransform(300, posA, posB));
                    } else {
                        opponents[i].transform.set(makeTransform(150, posA, posB));
                    }
                } else {
                    opponents[i].transform.set(makeTransform(150, posA, posB));
                }
            } else {
                opponents[i].transform.set(makeTransform(200, posA, posB));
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
            gridIndex = kind;
        } else {
            gridIndex = kind + 1;
        }
        offsetX = packRgb(gridLayout[gridIndex][0], gridLayout[gridIndex][1], gridLayout[gridIndex][2]);
        updateTrack();
        int cx = this.centerX;
        int cy = centerY + 50;
        // Kind 3 holds the figure in pose 2. Otherwise, whenever moveStep is 0, the pose flips to
        // 1 when the roll is above 70 and returns to 0 on the next pass.
        if (kind == 3) {
            changed = 2;
            drawFigure(cx + 20, cy);
        } else {
            if (kind == 4) {
                drawFigure(cx + 60, cy);
            } else {
                drawFigure(cx, cy);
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
                int x = this.centerX;
                int y = centerY - 90;
                drawImage(eventTextImages[0], x, y - 30, 272);
                // frameCounter % 36 * 10 steps the angle by 10 per frame, repeating every 36
                // frames. The multiply by 5 happens before the shift by 10.
                int bob = 5 * sin(frameCounter % 36 * 10) >> 10;
                drawImage(eventTextImages[1], x, y + bob, 257);
                drawImage(eventTextImages[2], x, y + bob, 256);
                break;
            }
            case 1: {
                int x = this.centerX;
                int y = centerY - 90;
                int bob = 5 * sin(frameCounter % 36 * 10) >> 10;
                drawImage(eventSuccessImages[0], x, y + bob, 257);
                drawImage(eventSuccessImages[1], x, y + bob, 256);
                break;
            }
            case 2: {
                int x = this.centerX;
                int y = centerY - 90;
                drawPanel(x - 15, y - 28, 30, 31, 0);
                drawCardIcon(x - 12, y - 25, difficulty, cardIndex);
                int bob = 5 * sin(frameCounter % 36 * 10) >> 10;
                drawImage(eventSuccessImages[0], x, y + bob, 257);
                drawImage(eventSuccessImages[1], x, y + bob, 256);
                break;
            }
            case 3: {
                int x = this.centerX;
                int y = centerY - 110;
                drawImage(eventFailImages[0], x - 96 + 10, y, 256);
                drawImage(eventFailImages[1], x + 12 - 20, y - 16 + 12, 256);
                break;
            }
            case 4: {
                int x = this.centerX;
                int y = centerY - 110;
                int bob = 5 * sin(frameCounter % 36 * 10) >> 10;
                drawImage(eventLoseImages[0], x - 49, y + bob, 256);
                drawImage(eventLoseImages[1], x - 49 + eventLoseImages[0].getWidth(), y + bob, 256);
                // The level-up figure swings sideways with the same 36-frame cycle, but at 100
                // times the text's amplitude.
                viewport.x = this.centerX - 30;
                viewport.y = centerY - 20;
                posA.first = 500 * sin(frameCounter % 36 * 10) >> 10;
                posA.second = 0;
                posA.third = 1000;
                camera2.first = 0;
                camera2.second = 1000;
                camera2.third = 0;
                opponents[0].transform.set(makeTransform(200, posA, camera2));
                advanceAnimation(opponents[0]);
                renderCharacter(opponents[0], ballManager, viewport);
                break;
            }
        }
        int px = this.centerX - 100;
        int py = centerY + 20;
        drawPanel(px, py, 200, 105, 0);
        switch (kind) {
            case 0:
                setColorRgb(0, 0, 0);
                drawString("祝贺你!!", px + 100, py + 10, 272);
                imageName = new StringBuffer().append("'").append(stageNames[difficulty]).append("'的").toString();
                drawString(imageName, px + 100, py + 10 + lineHeight + 3, 272);
                drawString("困难模式打开了.", px + 100, py + 10 + lineHeight * 2 + 6, 272);
                imageName = new StringBuffer().append("(声望值 +1/ 声望值:").append(playerData.reputation).append(")").toString();
                drawString(imageName, px + 100, py + 10 + lineHeight * 3 + 12, 272);
                break;
            case 1:
                setColorRgb(0, 0, 0);
                // Card names and descriptions use three entries per stage, indexed by difficulty *
                // 3 + sub, unlike the ten-per-stage conditionTable rows.
                imageName = new StringBuffer().append("'").append(cardNames[difficulty * 3 + sub]).append("'").toString();
                drawString(imageName, px + 100, py + 10, 272);
                imageName = new StringBuffer().append("-").append(cardDescs[difficulty * 3 + sub]).append("-").toString();
                drawString(imageName, px + 100, py + 10 + lineHeight + 3, 272);
                drawString("[奖励]", px + 100, py + 10 + lineHeight * 2 + 6, 272);
                drawRegion(panelImage, px + 80, py + 10 + lineHeight * 3 + 12, 13, 12, 90, 28);
                drawNumber(20, px + 120, py + 10 + lineHeight * 3 + 12, 0, iconImages3[6]);
                break;
            case 2:
                drawCardInfo(px + 100, py + 50, difficulty, cardIndex);
                setColorRgb(0, 0, 0);
                imageName = new StringBuffer().append("(声望值 +1/ 声望值:").append(playerData.reputation).append(")").toString();
                drawString(imageName, px + 100, py + 80, 272);
            // Case 2 has no break, so a met challenge also draws the card title and description
            // from case 3.
            case 3:
                drawCardTitle(px + 100, py + 10, difficulty, cardIndex);
                drawCardDescription(px + 100, py + 30, difficulty, cardIndex);
                break;
            case 4:
                setColorRgb(0, 0, 0);
                drawString("祝贺你!!", px + 100, py + 10, 272);
                // The level shown is the one already raised by resolveRound.
                imageName = new StringBuffer().append("'").append(opponents[0].profile.name).append("'等级上升为").append(playerData.characters[laneIndex[0]].level).append("级").toString();
                drawWrappedText(imageName, px + 20, py + 10 + lineHeight + 2, 160, 17);
                drawRegion(charImages[1], px + 70, py + 60, 15, 15, 44, 41);
                drawRegion(panelImage, px + 90, py + 63, 8, 8, 91, 80);
                drawNumber(5, px + 130, py + 61, 0, iconImages3[4]);
                imageName = new StringBuffer().append("(声望值 +1/ 声望值:").append(playerData.reputation).append(")").toString();
                drawString(imageName, px + 100, py + 80, 272);
                break;
        }
        int ix = this.centerX - 24;
        int iy = screenHeight - 20;
        drawRegion(panelImage, ix + 20 - 9, iy, 27, 14, 0, 0);
    }
}
