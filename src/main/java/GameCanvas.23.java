import game.Camera;
import app.state.Context;
import game.Enemy;
import game.Model;
import game.Player;
import game.Point2D;
import game.Spark;
import app.state.Table20;
import app.state.Vector3;
import game.Viewport;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that updates and draws orbiting units, rings and the scrolling track. Most state
 * lives in fields reused across frames.
 */
class GameCanvas extends Canvas implements Runnable {

    Graphics screenGraphics;
    Graphics bufferGraphics;
    Point2D pointA;
    Point2D auxPoint;
    public final int[] bonusMultipliers;
    public final int[] comboLimit;
    public final int[] bonusGainA;
    public final int[] spawnInterval;
    public final int[] baseScore;
    public final int[][] cellColors;
    Viewport camera;
    Camera viewport2;
    Model[] opponents;
    int screenWidth;
    int screenHeight;
    int statusTextX;
    int statusTextY;
    int phase3;
    byte effectId;
    byte menuFlag;
    int phase2;
    int level2;
    int frameCounter;
    String imageName;
    int playerCount;
    int difficulty;
    int mode;
    int newCount;
    byte direction2;
    Player[] players;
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
    int spawnDelay;
    int spawnRate;
    int baseSpawnDelay;
    int spawnRange;
    int[] order;
    int scrollSpeed;
    Vector3 camera2;
    public final int[][] cellGrid;
    int baseY;
    int[][] flags;
    int[] curPos;
    int flashTimer;
    int hitScore;
    Context[] effectEmitters;
    int angle3;
    int horizonY;
    int brakeLevel;
    Context[] enemies10;
    Table20[] bars;
    int[] barLimits;
    int[] barOffsets;
    int[] barSpeeds;
    Enemy[] enemies5;
    int[][] gridPos;
    int[][] gridDir;
    int[][] gridSize3;
    int[][] gridHits;
    int[][] gridOwner;
    int[][] gridTime;
    int[][] targets;
    int[] aimX;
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
    int curIndex;
    int[] baseOffsets;
    int[] carSpeeds;
    int lastIndex;
    Point2D cursor;
    int offsetY;
    int bestTime;
    int[][] boardCells;
    int bonus2;
    int skyColor;
    int angle;
    Spark[] sparks;
    Point2D[] anchors;
    Image[] iconImages3;
    Image background;
    Image panelImage;
    Image hudImage;
    Image effectImage;
    Image[] decorImages;
    Image[] badgeImages3;
    Image[] badgeImages2;
    Image[] miscImages;
    Image[] barImages;
    Image[] badgeImages4;
    int animFrame3;
    int frameIndex2;
    Image[] iconImages4;
    int[] loadedFlags;
    /**
     * These pair with sparkOffsetY by index, one entry for each of the four blinking sparks.
     */
    static int[] sparkOffsetX = {
        -99, -7, 96, 101
    };
    static int[] sparkOffsetY = {
        -41, -147, -70, 33
    };
    int cameraHeight;
    int[] blinkTimers;
    int animFrame;
    static int[][] bodyOffsetsB = {
        {
            -83, -34, -119, 10, -118, -5, -20
        }, {
            -81, -34, -125, -3, -130, 10, -31
        }, {
            -80, -33, -115, -14, -137, 2, -15
        }, {
            -81, -34, -123, 11, -123, 19, 1
        }
    };
    int[][] effectPairs;
    String statusText;
    String hintText;
    public final int maxLevels;
    public final int gameWidth;
    public final int tileSize;
    public final int screenHeight3;
    Vector3 cameraPos;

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
                        score += baseScore[difficulty] * multiplier;
                        score2 += score;
                        // Every close pair scores baseScore times multiplier first. Two units with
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
        // angle3 stays in the range 0 to 359. In renderBackground, angle is allowed to reach 360.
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
        camera2.first = 0;
        camera2.second = 1000;
        camera2.third = 0;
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
        updateTransform(viewport2, camera2);
        renderBackground();
        renderTanks();
        drawRegion(hudImage, statusTextX - 12, 5, 24, 24, 0, 15);
        if (bonus2 == 0) {
            drawRegion(hudImage, statusTextX - 44, 30, 49, 15, 0, 0);
            drawRegion(hudImage, statusTextX + 5, 30, 42, 15, 47, 0);
        } else {
            // The value is shown divided by 100, as three digits.
            drawNumber(bonus2 / 100, statusTextX + 15, 30, 3, iconImages3[4]);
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
            enemies10[idx].headKey.first = 0;
            enemies10[idx].headKey.second = 0;
            enemies10[idx].headKey.third = 0;
            initRing(enemies10[idx], enemies10[idx].headKey, 20, barLimits[idx],
                barOffsets[idx], 1);
        }
        for (int idx = 0; idx < 6; idx++) {
            bars[idx].copyFrom(buildShape(enemies10[idx], camera, viewport2));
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
        pointA.copyFrom(transformPoint(players[0].trackA, camera, viewport2));
        setColorRgb(128, 128, 128);
        fillArc(pointA.x - 5, pointA.y - 3, 11, 7, 0, 360);
        for (int idx = 0; idx < 10; idx++) {
            if (enemies5[idx].left > 0) {
                if (enemies5[idx].left == 1) {
                    pointA.copyFrom(transformPoint(enemies5[idx].bottom, camera, viewport2));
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
                        pointA.copyFrom(transformPoint(ring.headKey, camera, viewport2));
                        drawRegion(panelImage, pointA.x - 6, pointA.y - 6, 13, 12, 90, 28);
                    } else if (enemies5[idx].left == 3) {
                        ring.headKey.second -= 100 + enemies5[idx].right * 50;
                        poly.copyFrom(buildShape(ring, camera, viewport2));
                        setColorRgb(255, 255, 255);
                        drawPolygon(poly.valuesA, poly.valuesB, poly.count);
                    } else {
                        ring.headKey.second -= 100;
                        drawRing(ring, ring.headKey, packRgb(255, 255, 255));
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
                    poly.copyFrom(buildShape(ring, camera, viewport2));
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
        camera2.first = 0;
        camera2.second = 1000;
        camera2.third = 0;
        opponents[0].map.copyFrom(buildMatrix(100, offset, camera2));
        advanceAnimation(opponents[0]);
        renderCharacter(opponents[0], viewport2, camera);
    }

    void renderBackground() {
        // phase2 runs 0 to 1 to 2, and reaches 3 once menuFlag is 0. After that, each frame only
        // copies between the two graphics, with no animation.
        if (phase2 == 3) {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight,
                bufferGraphics, 0, 0);
        } else {
            if (phase2 == 0) {
                setColor(skyColor);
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
            angle++;
            if (angle > 360) {
                angle -= 360;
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
                pointA.x = anchors[0].x + shift * 7 + sparkOffsetX[idx];
                pointA.y = anchors[0].y + shift * 5 + sparkOffsetY[idx];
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
                + (10 * sin(angle) >> 10);
            pointA.y = anchors[0].y + shift * 3 - 11
                + (5 * cos(angle) >> 10);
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
                - (7 * cos(angle + 30) >> 10);
            pointA.y = anchors[0].y + shift * 5 - 96
                + (4 * sin(angle) >> 10);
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
                pointA.copyFrom(transformPoint(enemies10[0].headKey, camera, viewport2));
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

    void handleKey(int keyCode) {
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
        setBounds(camera, 0, 1, 100, 100);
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
        spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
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
            buildSegment(idx, variant);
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
        players[0].trackB.first = gridDir[curIndex][0] * scrollSpeed;
        players[0].trackB.second = gridDir[curIndex][1] * scrollSpeed;
        players[0].trackB.third = 0;
        aimX[0] = 50;
        aimX[1] = 50;
        aimDir[0] = -1;
        aimDir[1] = 1;
        direction = 0;
        armOffset[0] = gridSize3[curIndex][0];
        armOffset[1] = gridSize3[curIndex][1];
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
        skyColor = packRgb(111, 107, 255);
        setColor(skyColor);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
        angle = 0;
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
            if (gearTimer < spawnInterval[difficulty]) {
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
            buildSegment(curIndex - 3, 0);
            nextTarget();
        }
        if (spawnDelay > 0) {
            spawnDelay--;
        }
        if (gearTimer < spawnInterval[difficulty]) {
            gearTimer++;
        } else {
            score2 += bonusGainA[difficulty] * multiplier;
            gearTimer = 0;
        }
        updateArms(0);
        updateRings();
    }

    void nextTarget() {
        // The overshoot carries over. With a length of 100 and a timer of 107, 7 remains.
        spawnTimer2 -= gridTime[curIndex][0];
        if (curIndex < 9) {
            ++curIndex;
        } else {
            curIndex = 0;
        }
        players[0].trackB.first = gridDir[curIndex][0] * scrollSpeed;
        players[0].trackB.second = gridDir[curIndex][1] * scrollSpeed;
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

}
