import app.state.Table20;
import app.state.Context;
import app.state.Band;
import app.state.Slots;
import app.state.Profile;
import app.state.Tracker;
import app.state.CombatStats;
import app.state.Attributes;
import app.state.Vector3;
import app.state.Placement;
import app.state.GameState;
import app.state.Coords;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    boolean cheatMode = false;
    int cheatLevel = 10;

    Graphics bufferGraphics;

    Coords pointA;
    Coords pointB;
    Coords pointC;
    Coords pointD;

    public final int[] bonusMultipliers;
    public final int[] comboLimit;
    public final int[] baseScore;

    Attributes camera;
    Slots viewport2;
    GameState[] opponents;

    int screenWidth;
    int screenHeight;
    int statusTextX;
    int statusTextY;
    int phase3;
    byte effectId;
    byte showGrowth;
    int introTimer;
    int frameCounter;
    String imageName;
    int playerCount;
    int difficulty;
    int mode;
    int stage;
    int[] trailX;
    int[] trailY;
    Tracker[] players;
    int score2;
    int streak;
    int bestStreak;
    int hitCount;
    int energy;
    int level;
    int maxLevel2;
    int levelTimer;
    int multiplier;
    int spawnDelay;
    int spawnRate;
    int baseSpawnDelay;
    int spawnRange;
    int[] unitOrder;
    int cameraHeight2;
    int speed;
    int scrollSpeed;
    Vector3 cameraPos;
    int energyRefill;
    public final int[][] levelTable;
    int score;
    int lev;
    int idleTimer;
    int[][] flags;
    int[] barOffsets;
    int flashTimer;
    int hitScore;
    public final int[][] colorTable;
    Profile[] bricks;
    int followWidth;
    int followDistance;
    int pulseStep;
    int pulseIndex;
    Context[] effectEmitters;
    int angle3;
    int driftDirX;
    int driftX;
    int driftDirY;
    int driftY;
    int driftSpeedX;
    int driftSpeedY;
    int freeTimer;
    int driftTimerX;
    int driftTimerY;
    int dropType;
    int dropCount;
    int dropTimer;
    int dropLane;
    CombatStats[] effects;
    public final int[][] pulseColors;
    Band[] bubbles2;
    int heroIndex;
    int bonusCount;
    int scoreRoll;
    Placement[] bones;
    int cameraDir;
    int menuFlag;
    Context[] extraEmitters;
    int[] levelUp;
    int[] levelUpCount;
    int touchCnt;
    int touchStartX;
    int touchStartY;
    int swayAngle;
    int swayStep;
    int swayLimit;
    int[][] boardCells;
    int barCur;
    int effectX;
    int effectY;
    int explosionFrame;
    int targetIndex;
    int skyColor;
    int angle;
    Coords[] anchors;
    Image background;
    Image backImage;
    Image[] arrowImages;
    Image[] explosionImages;
    Image backgroundImage2;
    Image bannerImage;
    Image[] barImages2;
    Image[] badgeImages2;
    Image[] barImages;
    Image[] badgeImages4;
    int lastTick;
    int energyUse;
    Image[] digitImages;
    Image[] digitImages3;
    Image[] iconImages4;
    Image[] shellImages;
    int barRef;
    int playAnim;
    int[] loadedFlags;
    int growFrame;
    int animFrame;

    static int[][] hudOffsetX = {{61, 59, 57,},
            {1, 1, -4,},
            {38, 39, 37,},
            {25, 29, 30,},
            {32, 33, 32,}};

    static int[][] hudOffsetY = {{37, 34, 30,},
            {52, 56, 59,},
            {37, 36, 37,},
            {43, 44, 46,},
            {43, 40, 43,},};

    int growTick;
    String statusText;
    String hintText;
    public final int padding;
    public static final int ENERGY_MAX = 100;
    public final int baseSpeed;
    Vector3 tempVector;

    void updateEnemy(int moveOnly) {
        reseedRandom();
        if (driftTimerX == 0) {
            if (driftDirX == 0) {
                if (randomRange(0, 100) < 50) {
                    driftDirX = -1;
                } else {
                    driftDirX = 1;
                }
            } else {
                driftDirX = 0;
            }
            if (driftDirX == 0) {
                // Each axis alternates between a pause and a move. The pause length shrinks with
                // the level, and during a pause the offset snaps to the gap between units 1 and 2.
                driftTimerX = randomRange(10, 50 - level);
            } else {
                int range = 500 - level * 5;
                driftSpeedX = randomRange(30, 50 + level) / 10;
                driftTimerX = randomRange(30, 50 + level);
            }
        } else {
            driftTimerX--;
        }
        if (driftDirX == 0) {
            driftX = bricks[unitOrder[1]].position.first - bricks[unitOrder[2]].position.first;
        } else {
            driftX += driftSpeedX * driftDirX;
        }
        if (driftTimerY == 0) {
            if (driftDirY == 0) {
                if (randomRange(0, 100) < 50) {
                    driftDirY = -1;
                } else {
                    driftDirY = 1;
                }
            } else {
                driftDirY = 0;
            }
            if (driftDirY == 0) {
                driftTimerY = randomRange(10, 35 - level);
            } else {
                int range = 500 - level * 5;
                driftSpeedY = randomRange(20, 60 + level) / 10;
                driftTimerY = randomRange(30, 50 + level);
            }
        } else {
            driftTimerY--;
        }
        if (driftDirY == 0) {
            driftY = bricks[unitOrder[1]].position.second - bricks[unitOrder[2]].position.second;
        } else {
            driftY += driftSpeedY * driftDirY;
        }
        // Unit 0 trails unit 1 by followDistance in depth and copies its lateral and vertical
        // position plus the drift.
        bricks[unitOrder[0]].position.first = bricks[unitOrder[1]].position.first + driftX;
        bricks[unitOrder[0]].position.second = bricks[unitOrder[1]].position.second + driftY;
        bricks[unitOrder[0]].position.third = bricks[unitOrder[1]].position.third - followDistance;
        bricks[unitOrder[0]].finalSlot.first = followWidth;
        bricks[unitOrder[0]].finalSlot.second = 0;
        bricks[unitOrder[0]].finalSlot.third = 0;
        bricks[unitOrder[0]].color = packRgb(pulseColors[pulseIndex][0], pulseColors[pulseIndex][1], pulseColors[pulseIndex][2]);
        // color index swings back and forth between 0 and 3
        pulseIndex += pulseStep;
        // pulseStep must be +1 or -1 so that the index lands exactly on 0 or 3. Otherwise it would
        // run past the rows of pulseColors.
        if (pulseIndex == 0 || pulseIndex == 3) {
            pulseStep *= -1;
        }
        if (moveOnly == 1) {
            return;
        }
        if (dropTimer == 0) {
            int lane = randomRange(0, 3);
            // Hitting the same lane again shifts it by a random step modulo 3, so dropLane stays
            // within 0..2.
            if (dropLane == lane) {
                dropLane = (lane + randomRange(1, 3)) % 3;
            } else {
                dropLane = lane;
            }
            randomRange(0, 100);
            if (randomRange(0, 100) < 80) {
                dropType = 5;
            } else {
                dropType = randomRange(0, 2 + level / 7);
            }
            dropCount = 1;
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
            // dropCount is 1 and pause is 0..3, so the timer is 1..4 in mode 0 and 0..3 in mode 1.
            // A 0 rerolls on the next call without filling lanes in between.
            dropTimer = dropCount + pause - mode;
        } else {
            for (int lane = 0; lane < 3; lane++) {
                if (lane == dropLane && dropCount > 0) {
                    // A type-10 drop replaces the regular type only when spawnDelay has run out,
                    // and then spawnDelay is rearmed.
                    if (spawnDelay == 0) {
                        bricks[unitOrder[0]].creepTypes[lane] = 10;
                        spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
                    } else {
                        bricks[unitOrder[0]].creepTypes[lane] = dropType;
                    }
                    dropCount--;
                } else {
                    // Lanes left at -1 are skipped by drawUnits.
                    bricks[unitOrder[0]].creepTypes[lane] = -1;
                }
            }
            dropTimer--;
        }
    }

    void drawUnits(int index) {
        Vector3 star = new Vector3();
        Coords brick = new Coords();
        Context stars = new Context();
        Table20 brickShape = new Table20();

        // The block size is one sixteenth of the slot span and is used as the half-length of the
        // lane line.
        int blockSize = (bricks[index].initialSlot.first - bricks[index].secondCounter.first) >> 4;

        for (int k = 0; k < 3; k++) {
            int brickTypes = bricks[index].creepTypes[k];
            if (brickTypes < 0) {
                continue;
            }

            if (brickTypes < 20) {
                // Lane 1 is centred, and lanes 0 and 2 sit half of finalSlot.first to either side.
                star.first = bricks[index].middleSlot.first - (k - 1) * (bricks[index].finalSlot.first >> 1);
                star.second = bricks[index].middleSlot.second + 100;
                star.third = bricks[index].middleSlot.third;

                if (brickTypes == 10) {
                    drawEmitter(effectEmitters[1], star, packRgb(0, 0, 0));
                } else {
                    if (brickTypes == 5) {
                        stars.copyFrom(effectEmitters[0]);
                    } else {
                        stars.copyFrom(effectEmitters[2]);
                    }
                    stars.headKey.copyFrom(star);
                    brickShape.copyFrom(buildShape(stars, camera, viewport2));

                    setColorRgb(colorTable[brickTypes][0], colorTable[brickTypes][1], colorTable[brickTypes][2]);

                    fillPolygon(brickShape.valuesA, brickShape.valuesB, brickShape.count);

                    setColorRgb(64, 64, 64);

                    drawPolygon(brickShape.valuesA, brickShape.valuesB, brickShape.count);
                }
                //画线
                star.second -= 100;
                brick.copyFrom(transformPoint(star, camera, viewport2));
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
                brickShape.copyFrom(buildShape(stars, camera, viewport2));

                // Grey falls off with depth at one tenth: a depth gap of 1500 gives 150.
                // setColorRgb needs the result to stay in 0..255.
                int value3 = (bricks[index].position.third - players[0].trackA.third) / 10;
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

    void initRound() {
        setBounds(camera, 0, 2, 100, 100);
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
        spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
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
        setupEmitter(effectEmitters[0], effectEmitters[0].headKey, 6, 400, angle3, 1);
        setupEmitter(effectEmitters[1], effectEmitters[1].headKey, 5, 300, 45, 2);
        setupEmitter(effectEmitters[2], effectEmitters[2].headKey, 4, 400, angle3, 0);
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
        skyColor = packRgb(107, 207, 255);
        setColor(skyColor);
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

            angle = 0;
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
        if (spawnDelay > 0) {
            spawnDelay--;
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

                        targetIndex = 0;
                        explosionFrame = 0;
                    }
                    players[0].countK = 0;
                    players[0].flagA = 0;

                    if (cheatMode) {
                        score2 += baseScore[difficulty] * multiplier * cheatLevel * 3 * 100;
                    } else {
                        score2 += baseScore[difficulty] * multiplier;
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
        setupEmitter(effectEmitters[0], effectEmitters[0].headKey, 6, 400, angle3, 1);
        setupEmitter(effectEmitters[1], effectEmitters[1].headKey, 5, 300, 45, 2);

        for (int i = 0; i < effectEmitters[1].stateA; i++) {
            effectEmitters[1].keys[i].copyFrom(rotateX(effectEmitters[1].keys[i], angle3));
        }

        setupEmitter(effectEmitters[2], effectEmitters[2].headKey, 8, 400, angle3, 1);

        // Emitter 2 is set up with eight points and then scaled to half width and half height.
        for (int i = 0; i < effectEmitters[2].stateA; i++) {
            effectEmitters[2].keys[i].first /= 2;
            effectEmitters[2].keys[i].second /= 2;
        }
    }

    void drawScene() {
        Vector3 point = new Vector3();
        viewport2.target.first = 500;
        viewport2.target.second = 0;
        viewport2.target.third = 5000;
        viewport2.eye.first = -500;
        viewport2.eye.second = -4000;
        viewport2.eye.third = 9000;
        cameraPos.first = 0;
        cameraPos.second = 0;
        cameraPos.third = 1000;
        if (phase3 == 1) {
            // The intro offset shrinks to zero as introTimer reaches 30.
            viewport2.eye.first += (30 - introTimer) * 200;
            viewport2.eye.second += (30 - introTimer) * 100;
            viewport2.eye.third += (30 - introTimer) * 100;
        } else if (mode == 1) {
            // camera sways between random limits
            if (swayStep == 0) {
                swayStep = 1;
            }
            // The sway reverses once it passes the current limit and then picks a new random limit
            // on the opposite side.
            if (swayStep > 0 && swayAngle > swayLimit) {
                swayLimit = -30 - randomRange(0, 20);
                swayStep *= -1;
            } else if (swayStep < 0 && swayAngle < swayLimit) {
                swayLimit = 20 + randomRange(0, 10);
                swayStep *= -1;
            }
            swayAngle += swayStep;
            cameraPos.copyFrom(rotateX(cameraPos, swayAngle));
        }
        applyCamera(viewport2, cameraPos);
        drawSky();
        drawRows();
        drawPlayer();
        if (targetIndex >= 0) {
            effectX = opponents[targetIndex].markers[0].screenPos.x;
            effectY = opponents[targetIndex].markers[0].screenPos.y;
            drawImage(explosionImages[explosionFrame], effectX, effectY, 65552);
            explosionFrame++;
            // The explosion plays four frames, and then targetIndex -1 hides it.
            if (explosionFrame == 4) {
                explosionFrame = 0;
                targetIndex = -1;
            }
        }
        if (showGrowth == 1) {
            anchors[0].x = screenWidth - 30;
            anchors[0].y = screenHeight;
            if (phase3 == 1) {
                anchors[0].x += (30 - introTimer) * 5;
                anchors[0].y += (30 - introTimer) * 5;
            } else {
                anchors[0].x += growTick;
                anchors[0].y += growTick;
            }
            // growFrame moves on every third frame and cycles 0..2. That index picks the column of
            // hudOffsetX and hudOffsetY, which each have three columns.
            if (growTick < 2) {
                growTick++;
            } else {
                if (growFrame < 2) {
                    growFrame++;
                } else {
                    growFrame = 0;
                }
                growTick = 0;
            }
            for (int i = 0; i < 5; i++) {
                pointA.x = anchors[0].x - hudOffsetX[i][growFrame];
                pointA.y = anchors[0].y - hudOffsetY[i][growFrame];
                // HUD rows 0..4 use images 5..9, which loadResources2 loads as part of barImages2.
                drawImage(barImages2[i + 5], pointA.x, pointA.y, 256);
            }
        }
        if (level < 2) {
            // guide line with a triangle at each end and a marker in the middle
            point.first = 2700;
            point.second = 0;
            point.third = 8000 - cameraHeight2;
            pointA.copyFrom(transformPoint(point, camera, viewport2));
            point.first = 2700;
            point.second = 0;
            point.third = 8000;
            pointB.copyFrom(transformPoint(point, camera, viewport2));
            setColorRgb(255, 255, 255);
            drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
            // The line is drawn twice, one pixel apart, to make it two pixels wide.
            drawLine(pointA.x + 1, pointA.y, pointB.x + 1, pointB.y);
            point.first = 2500;
            point.second = 0;
            point.third = 8000 - cameraHeight2 + 200;
            pointC.copyFrom(transformPoint(point, camera, viewport2));
            point.first = 2900;
            pointD.copyFrom(transformPoint(point, camera, viewport2));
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
            pointC.copyFrom(transformPoint(point, camera, viewport2));
            point.first = 2900;
            pointD.copyFrom(transformPoint(point, camera, viewport2));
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
            pointA.copyFrom(transformPoint(point, camera, viewport2));
            // The marker bobs by 0, 2 and 4 px over a three-frame cycle.
            int bob = frameCounter % 3 * 2;
            drawImage(arrowImages[1], pointA.x - 11, pointA.y - 21 + bob, 256);
            drawImage(arrowImages[0], pointA.x - 25, pointA.y - 33 + bob, 256);
        }
        drawHud();
        drawScore();
        drawCombo(screenWidth - 70, 40);
    }
}
