import app.state.Brick;
import app.state.Camera;
import app.state.CombatStats;
import app.state.Context;
import app.state.Coords;
import app.state.Frame;
import app.state.Opponent;
import app.state.Player;
import app.state.SaveRecord;
import app.state.Table20;
import app.state.Vector3;
import app.state.Viewport;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类
 */
class GameCanvas extends Canvas implements Runnable {
    //测试：
    boolean cheatMode = false;    //是否打开测试模式
    int cheatLevel = 10;
    Graphics bufferGraphics;
    int lineHeight = 18;
    public final String[] cardNames;
    public final String[] stageNames;
    Coords pointA;
    Coords pointB;
    Coords pointC;
    Coords pointD;
    int menuDelay;
    int cardIndex;
    int screenMode;
    public final int[] bonusGainA;
    public final int[] spawnInterval;
    public final int[] baseScore;
    Camera camera;
    Camera camera2;
    Viewport viewport2;
    Frame[] frames;
    Opponent[] opponents;
    int screenWidth;
    int screenHeight;
    int statusTextX;
    int statusTextY;
    int phase3;
    byte effectId;
    int frameCounter;
    String imageName;
    SaveRecord saveData;
    int playerCount;
    int difficulty;
    int mode;
    int[] laneIndex;
    int tickCount;
    Player[] players;
    int gearTimer;
    int score2;
    int hitCount;
    int level;
    int maxLevel2;
    int levelTimer;
    int spawnTimer2;
    int multiplier;
    int bonusCount2;
    int spawnDelay;
    int spawnRate;
    int baseSpawnDelay;
    int spawnRange;
    int[] order;
    int cameraHeight2;
    int scrollSpeed;
    public final int[][] pieceTable;
    int selection;
    public final String[] labels;
    public final int[][] rewardTable;
    int[][] flags;
    int[] hitCounts;
    int[] scores;
    public final String[] cardNames2;
    public final int[][] colorTable;
    int vanishX;
    int spawnTimer;
    int cameraDistance;
    int lapCount;
    int animStep;
    Brick[] bricks;
    int maxVelocity;
    int cycleLength;
    Context[] effectEmitters;
    int angle3;
    int cursor;
    int stepValue;
    int pauseFrames;
    int lockTimer;
    int cooldownTicks;
    int chainCount;
    int[] laneTimers;
    int maxSequence;
    int lastFrame;
    int savedFrame;
    int[] hitFlags;
    CombatStats[] effects;
    int stage;
    int subState;
    Context[] spareEmitters;
    int menuIndex;
    int itemIndex;
    int[] values;
    int[][] grid;
    int bonus2;
    int explosionFrame;
    int targetIndex;
    int skyColor;
    Coords[] anchors;
    Image background;
    Image titleImage;
    Image frameImage;
    Image[] cardImages;
    Image iconImage;
    Image[] tileImages;
    Image[] decorImages;
    Image[] digitImages;
    int imageCount;
    Image[] spriteImages;
    Image[] effectImages;
    int[] loadedFlags;
    int offsetX;
    int offsetY;
    String message;
    public final int baseX;
    public final int baseY;
    int limit;
    public final int baseWidth;
    public final int baseHeight;
    public final int margin;
    public final int spacing;
    Vector3 workVector;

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
        table.copyFrom(buildShape(emitter, camera, viewport2));
        pointA.copyFrom(transformPoint(position, camera, viewport2));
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
        table.copyFrom(buildShape(emitter, camera, viewport2));
        pointA.copyFrom(transformPoint(position, camera, viewport2));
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
        cardIndex = i;
        screenMode = j;
        // Each card holds 15 pieces as bits 0..14, and 32767 means all 15 are set. The bit is
        // added only after checking it is clear, so += cannot carry into another bit. A duplicate
        // piece still updates cardIndex and screenMode but leaves menuDelay unchanged.
        if ((saveData.pairValues[i] & (1 << j)) != 0) {
            return;
        }
        saveData.pairValues[i] += 1 << j;
        // Completing a card sets up saveData.frames[card + 3] once, only while its tag is still 0.
        if (saveData.pairValues[cardIndex] == 32767 && saveData.frames[cardIndex + 3].tag == 0) {
            initPart(saveData.frames[cardIndex + 3], cardIndex + 3, cardIndex + 3, true);
        }
        if (save) {
            applyReward();
        }
        menuDelay = 1;
    }

    void drawCardReward() {
        drawPanel(statusTextX - 100, statusTextY - 80, 200, 160 + lineHeight + 6, 1);
        int centerX = statusTextX;
        int cardY = statusTextY - 70;
        drawRegion(cardImages[cardIndex], centerX - 30, cardY, 61, 81, 0, 0);
        // The pieces are laid out 3 wide and 5 tall, each 20x15. For example, piece 7 is at column
        // 1, row 2, offset by 20 and 30.
        for (int i = 0; i < 15; i++) {
            if ((saveData.pairValues[cardIndex] & (1 << i)) == 0) {
                setColorRgb(128, 128, 128);
                fillScreenRect(centerX - 29 + 20 * (i % 3), cardY + 2 + 15 * (i / 3), 20, 15);
            }
            // The new piece blinks for 5 frames out of every 10.
            if (menuDelay == 1 && screenMode == i && frameCounter % 10 < 5) {
                setColorRgb(255, 0, 0);
                drawRect(centerX - 29 + 20 * (i % 3), cardY + 2 + 15 * (i / 3), 19, 14);
            }
        }
        if (menuDelay == 1) {
            setColorRgb(0, 0, 0);
            imageName = "获得'" + cardNames2[cardIndex] + "'的第" + (screenMode + 1) + "片";
            drawText(imageName, centerX, cardY + 90, 272);
            // Reward codes work as follows. 200 and above index cardNames. 100 to 199 index
            // labels. Below 100 is a stage, where 20 and above is the two-player version of stage
            // code - 20, so 23 means stageNames[3] in two-player.
            if (rewardTable[cardIndex][screenMode] >= 200) {
                int i = rewardTable[cardIndex][screenMode] - 200;
                imageName = "'" + cardNames[i] + "'";
            } else if(rewardTable[cardIndex][screenMode] >= 100){
                int i = rewardTable[cardIndex][screenMode] - 100;
                imageName = "'" + labels[i] + "'";
            }else{
                int i = rewardTable[cardIndex][screenMode];
                if (i < 20) {
                    imageName = "开启了'" + stageNames[i] + "'";
                } else {
                    imageName = "开启了'" + stageNames[i - 20] + "(双人模式)'";
                }
            }
            drawWrappedText(imageName, centerX - 80, cardY + 90 + lineHeight + 7, 160, lineHeight + 2);
        } else {
            setColorRgb(0, 0, 0);
            imageName = "'" + cardNames2[cardIndex] + "卡片'收集完成";
            drawText(imageName, centerX, cardY + 90, 272);
            
            setColorRgb(255, 0, 0);
            imageName = "获得了'" + frames[cardIndex + 8].name + "'.";
            drawText(imageName, centerX, cardY + 110 + 7, 272);
        }
    }

    void handleFireKey(int keyCode) {
        switch (keyCode) {
            case 53:
            case -5:
            case -7:
                if (menuDelay == 1) {
                    // After a piece is shown, a full card goes to screen 2, the completion
                    // message. Otherwise the panel closes.
                    if (saveData.pairValues[cardIndex] == 32767) {
                        menuDelay = 2;
                    } else {
                        menuDelay = 0;
                    }
                } else if (menuDelay != 0) {
                    menuDelay = 0;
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
                    players[0].flagB = -1 * players[0].flagB;
                }
                break;
            case 54:
            case -4:
                if (playerCount == 1) {
                    players[1].flagB = -1 * players[1].flagB;
                }
                break;
            case 53:
            case -5:
                if (playerCount == 0){
                    players[0].flagB = -1 * players[0].flagB;
                }
                break;
        }
    }

    void resetRound() {
        setBounds(camera, 0, 5, 100, 100);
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
        spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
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
                maxSequence = 3;
            } else {
                maxSequence = 5;
                level = 5;
            }
        } else {
            if (mode == 1) {
                maxSequence = 3;
            } else {
                maxSequence = 0;
            }
        }
        cooldownTicks = 0;
        chainCount = 0;
        pauseFrames = 0;
        lockTimer = 0;
        scrollSpeed = 0;
        initArena(400, 512, true, 8);
        viewport2.slotA.x = vanishX;
        viewport2.slotA.z = spawnTimer;
        viewport2.slotA.y = cameraDistance + 1000;
        for (int i = 0; i < 3; i++) {
            players[i].reset();
        }
        if (playerCount == 1) {
            for (int i = 0; i < 2; i++) {
                // The two players start 200 to each side of centre, with 100 of the 0..200 countB.
                players[i].countD = (-200) + 400 * i;
                players[i].trackA.copyFrom(bricks[2].initialSlot);
                players[i].trackA.x = players[i].countD;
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
            initCharacter(opponents[0], frames[laneIndex[0]], saveData.frames[laneIndex[0]]);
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
        skyColor = packRgb(111, 107, 255);
        setColor(skyColor);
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



        // Passive score is paid once every spawnInterval[difficulty] + 1 ticks.
        if (gearTimer < spawnInterval[difficulty]) {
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
            bricks[i].initialSlot.y += scrollSpeed;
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

            dropBrick(0);
            // Each brick is shifted by its position in order times lapCount and animStep, so the
            // offsets build up along the track.
            for (int j = 0; j < 30; j++) {
                bricks[order[j]].initialSlot.x += lapCount * j;
                bricks[order[j]].initialSlot.z += animStep * j;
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
            } else if (abs(players[0].trackA.y - bricks[topBrick].initialSlot.y) >= scrollSpeed) {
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
                        players[0].trackA.y = bricks[topBrick].initialSlot.y;
                        phase3 = 4;
                    } else {
                        // In single-player, 10 replays the last item id stored in cameraHeight2,
                        // or 0 if none has been taken yet. Any other value is an item id that must
                        // be a valid index into hitCounts.
                        if (bricks[topBrick].trio[j] == 10) {
                            targetIndex = 0;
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
                        score2 += baseScore[difficulty] * multiplier;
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
                                targetIndex = index;
                            } else {
                                targetIndex = randomRange(0, 100) % 2;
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
                                    score2 += baseScore[difficulty] * multiplier;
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
                                    score2 += baseScore[difficulty] * multiplier;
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
            pointA.x = bricks[order[27]].finalSlot.x + (bricks[order[27]].finalSlot.x - bricks[order[28]].finalSlot.x) * levelTimer / cycleLength;
            pointA.y = bricks[order[27]].finalSlot.z + (bricks[order[27]].finalSlot.z - bricks[order[28]].finalSlot.z) * levelTimer / cycleLength;
            pointB.x = bricks[order[27]].initialSlot.x + (bricks[order[27]].initialSlot.x - bricks[order[28]].initialSlot.x) * levelTimer / cycleLength;
            pointB.y = bricks[order[27]].initialSlot.z + (bricks[order[27]].initialSlot.z - bricks[order[28]].initialSlot.z) * levelTimer / cycleLength;
            // countD / maxVelocity scales the sideways axis, so countD equal to maxVelocity would
            // be one full axis length from the centre.
            players[i].trackA.x = pointB.x + pointA.x * players[i].countD / maxVelocity;
            players[i].trackA.z = pointB.y + pointA.y * players[i].countD / maxVelocity;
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
            effectEmitters[0].keys[j].x = effectEmitters[0].keys[j].x >> 1;
            effectEmitters[0].keys[j].z = effectEmitters[0].keys[j].z >> 1;
        }

        initRing(effectEmitters[1], effectEmitters[1].headKey, 5, 60, frameCounter % 90 * 4, 2);
        // Ring 1 gets an extra 10 degrees of spin about Y each tick, kept within 0..359.
        angle3 += 10;
        if(angle3 >= 360) angle3 -= 360;
        for(int j = 0;j < effectEmitters[1].stateA;j++){
            effectEmitters[1].keys[j].copyFrom(rotateY(effectEmitters[1].keys[j], angle3));
        }

        // Ring 2 turns fully every 60 frames.
        initRing(effectEmitters[2], effectEmitters[2].headKey, 4, 50, frameCounter % 60 * 6, 2);
    }

}
