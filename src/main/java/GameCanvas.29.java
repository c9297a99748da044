import app.state.Table20;
import app.state.Context;
import app.state.Slots;
import app.state.Tracker;
import state.Obstacle;
import app.state.Attributes;
import app.state.Progress;
import app.state.Vector3;
import app.state.GameState;
import app.state.Coords;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    Graphics screenGraphics;
    Graphics bufferGraphics;
    // Point scratch objects
    Coords pointA;
    Coords pointB;
    Coords pointC;
    Coords pointD;
    public final int[] BASE_SCORE;
    Attributes camera;
    Slots viewport2;
    GameState[] opponents;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int phase3;
    byte effectId;
    int level2;
    int frameCounter;
    int playerCount;
    int difficulty;
    int mode;
    int newCount;
    Tracker[] players;
    int score2;
    int hitCount;
    int accelX;
    int level;
    int multiplier;
    int bonusCount2;
    int spawnDelay;
    int baseSpawnDelay;
    int spawnRange;
    /**
     * Depth-sorted draw codes filled by updateDrawOrder; see drawTrack for their meaning.
     */
    int[] order;
    Vector3 camera2;
    int animFrame3;
    int bonusPercent2;
    int[][] flags;
    int[] hitCounts;
    int[] lanes;
    public final int[][] COLOR_TABLE;
    int[] fxColor;
    Context[] effectEmitters;
    int lastTick;
    int frameIndex2;
    int[][] targets;
    int lives;
    int deathCount;
    Obstacle[] obstacles;
    /**
     * Five enemy slots, indexed 0-4 both here and by draw codes 8-12.
     */
    Progress[] enemies3;
    int[] fadeLevels;
    int stage;
    int[][] boardCells;
    int bonus2;
    int explosionFrame;
    int targetIndex;
    Image[] iconImages3;
    Image background;
    Image panelImage;
    Image[] digitImages;
    Image gaugeImage;
    Image panelImage2;
    Image hudImage;
    Image barImage;
    Image[] explosionImages;
    Image bannerImage;
    Image[] barImages;
    Image[] ballImages;
    Image[] shellImages;
    Image[] iconImages4;
    int menuIndex;
    int cursor;
    Image[] badgeImages2;
    Image[] labelImages;
    Image[] badgeImages4;
    Coords[] barrelPoints;
    public final int[] OFFSETS_A;
    public final int[] OFFSETS_B;
    int pulsePhase;
    int idleCounter;
    int loopIndex;
    String statusText;
    String hintText;
    public final int gameWidth;
    public final int gameHeight;
    public final int baseSpeed;
    int soundId;
    public final int gaugeMax;
    Vector3 cameraPos;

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
            camera2.first = 0;
            camera2.second = 0;
            camera2.third = 1000;
        } else {
            viewport2.slotB.copyFrom(players[0].trackA);
            viewport2.slotA.first = 0;
            viewport2.slotA.second = -10000;
            viewport2.slotA.third = 0;
            // When level2 is 30, this sweep lands exactly on the steady view: rotation -60, zero
            // offsets and no camera2 turn.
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
            camera2.first = -500;
            camera2.second = 500;
            camera2.third = 1000;
            if (phase3 == 1) {
                camera2.copyFrom(rotateZ(camera2, (30 - level2) * 9));
            }
            if (mode == 1) {
                viewport2.slotA.copyFrom(rotateZ(viewport2.slotA, 10));
            }
        }
        updateTransform(viewport2, camera2);
        // The eye height picks the ball sprite size used in drawTrack: 0 is largest and 2 is
        // smallest.
        if (viewport2.slotA.third < 30000) {
            idleCounter = 0;
        } else if (viewport2.slotA.third < 40000) {
            idleCounter = 1;
        } else {
            idleCounter = 2;
        }
        drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        drawTrack(0);
        if (playerCount == 1 && mode == 0) {
            drawRegion(hudImage, centerX - 12, 5, 24, 24, 0, 15);
            if (bonus2 == 0) {
                drawRegion(hudImage, centerX - 44, 30, 49, 15, 0, 0);
                drawRegion(hudImage, centerX + 5, 30, 42, 15, 47, 0);
            } else {
                drawNumber(bonus2 / 100, centerX + 10, 30, 2, iconImages3[4]);
            }
            drawRegion(hudImage, 10, 10, 21, 15, 44, 16);
            drawNumber(players[0].countB, 40, 26, 3, gaugeImage);
            drawRegion(hudImage, screenWidth - 33, 10, 23, 15, 65, 16);
            drawNumber(players[1].countB, screenWidth - 10, 26, 3, gaugeImage);
        } else {
            drawRegion(barImage, centerX - 105, screenHeight - 36 - 12, 27, 13, 44, 10);
            drawRegion(barImage, centerX - 62, screenHeight - 35 - 12, 2, 9, 105, 10);
            loopIndex = 0;
            while (loopIndex < 12) {
                drawRegion(barImage, centerX - 60 + loopIndex * 10, screenHeight - 35 - 12, 10, 9, 107, 10);
                loopIndex++;
            }
            drawRegion(barImage, centerX + 60, screenHeight - 35 - 12, 2, 9, 117, 10);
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
                drawRegion(barImage, centerX - 60, screenHeight - 33 - 12, barWidth, 5, 0, 0);
            }
            drawRegion(barImage, centerX - 62, screenHeight - 20 - 12, 2, 9, 91, 10);
            loopIndex = 0;
            while (loopIndex < 12) {
                drawRegion(barImage, centerX - 60 + loopIndex * 10, screenHeight - 20 - 12, 10, 9, 93, 10);
                loopIndex++;
            }
            drawRegion(barImage, centerX + 60, screenHeight - 20 - 12, 2, 9, 102, 10);
            // updateEnemy caps countA at 10000, so this bar never exceeds 120 pixels.
            pointA.x = players[0].countA * 120 / 10000;
            if (players[0].flagA == 0) {
                drawRegion(barImage, centerX - 60, screenHeight - 18 - 12, pointA.x, 5, 0, 5);
                pointB.x = centerX - 175;
                pointB.y = screenHeight - 22 - 12;
                drawRegion(barImage, pointB.x + 67 + 3, pointB.y, 27, 13, 0, 10);
            } else {
                setColorRgb(255, 0, 0);
                fillScreenRect(centerX - 60, screenHeight - 18 - 12, pointA.x, 5);
                setColorRgb(255, 128, 0);
                drawLine(centerX - 60, screenHeight - 16 - 12, centerX - 60 + pointA.x, screenHeight - 16);
                // pulse runs from 2 to 6, so the double red border throbs inward.
                int pulse = 2 + frameCounter % 5;
                pointA.x = pulse;
                pointA.y = pulse;
                pointB.x = screenWidth - pulse * 2;
                pointB.y = screenHeight - pulse * 2;
                setColorRgb(255, 0, 128);
                drawRect(pointA.x, pointA.y, pointB.x, pointB.y);
                drawRect(pointA.x + 1, pointA.y + 1, pointB.x - 2, pointB.y - 2);
                pointB.x = centerX - 175;
                // angle steps 30 degrees per frame and repeats every 12 frames. The second sprite
                // is offset 12 degrees so the pair bob out of step.
                int angle = frameCounter % 12 * 30;
                pointB.y = screenHeight - 22 + (5 * sin(angle) >> 10);
                drawRegion(barImage, centerX + 67 + 3, pointB.y - 12, 14, 13, 0, 10);
                pointB.y = screenHeight - 22 + (5 * sin(angle + 12) >> 10);
                drawRegion(barImage, centerX + 84, pointB.y - 12, 14, 13, 12, 10);
                // Below 3000 the countdown digit is countA / 1000; for example, 2500 shows the
                // digit in column 2 of the 17-pixel strip.
                if (players[0].countA <= 3000) {
                    pointC.x = centerX - 8;
                    pointC.y = centerY - 80;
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
        pointA.copyFrom(transformPoint(tmp, camera, viewport2));
        tmp.first = 30000;
        tmp.second = -30000;
        tmp.third = 0;
        pointB.copyFrom(transformPoint(tmp, camera, viewport2));
        tmp.first = 30000;
        tmp.second = 30000;
        tmp.third = 0;
        pointC.copyFrom(transformPoint(tmp, camera, viewport2));
        tmp.first = -30000;
        tmp.second = 30000;
        tmp.third = 0;
        pointD.copyFrom(transformPoint(tmp, camera, viewport2));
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
            pointA.copyFrom(transformPoint(tmp, camera, viewport2));
            tmp.second = 30000;
            pointB.copyFrom(transformPoint(tmp, camera, viewport2));
            drawLine(pointA.x, pointA.y, pointB.x, pointB.y);

            tmp.first = 30000;
            tmp.second = 30000 * step / 4;
            tmp.third = 0;
            pointA.copyFrom(transformPoint(tmp, camera, viewport2));
            tmp.first = -30000;
            pointB.copyFrom(transformPoint(tmp, camera, viewport2));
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
                    table.copyFrom(buildShape(ctx, camera, viewport2));
                    setColorRgb(128, 128, 128);
                    fillPolygon(table.valuesA, table.valuesB, table.count);
                }
                if (players[0].flagA == 1) {
                    initRing(ctx, players[side].trackA, 8, 1200 + frameCounter % 3 * 150, 45, 2);
                    setColorRgb(255, 0, 0);
                    table.copyFrom(buildShape(ctx, camera, viewport2));
                    drawPolygon(table.valuesA, table.valuesB, table.count);
                }
                opponents[side].board.copyFrom(players[side].trackA);
                tmp.first = obstacles[side].epsilon.x;
                tmp.second = obstacles[side].epsilon.y;
                tmp.third = 0;
                camera2.first = 0;
                camera2.second = 0;
                camera2.third = -1000;
                if (players[0].flagA == 1) {
                    // In flagA mode the character bobs between 1000 and 1150 units above the
                    // board, since abs(3 - f % 7) ranges 0..3.
                    int boost = 1000 + abs(3 - frameCounter % 7) * 50;
                    opponents[side].board.third += boost;
                    opponents[side].map.copyFrom(buildMatrix(boost, tmp, camera2));
                } else {
                    opponents[side].board.third += 1000;
                    opponents[side].map.copyFrom(buildMatrix(1000, tmp, camera2));
                }
                advanceAnimation(opponents[side]);
                renderCharacter(opponents[side], viewport2, camera);
            } else if (order[idx] == 13 || order[idx] == 15) {
                final int side = (order[idx] == 13) ? 0 : 1;
                if (playerCount == 1) {
                    if (flag == 0) {
                        if (players[0].flagA == 0) {
                            if (idleCounter == 0) {
                                // The sprite column side * size selects each side's colour, and
                                // the sprite size follows the eye height set earlier.
                                drawRegion(ballImages[1], obstacles[side].delta.x - 5, obstacles[side].delta.y - 5, 11, 11, side * 11, 0);
                            } else if (idleCounter == 1) {
                                drawRegion(ballImages[2], obstacles[side].delta.x - 4, obstacles[side].delta.y - 4, 9, 9, side * 9, 0);
                            } else {
                                drawRegion(ballImages[3], obstacles[side].delta.x - 3, obstacles[side].delta.y - 3, 6, 6, side * 6, 0);
                            }
                        } else {
                            if (idleCounter == 0) {
                                // In flagA mode the sprite row cycles through three frames.
                                drawRegion(ballImages[10], obstacles[side].delta.x - 9, obstacles[side].delta.y - 9, 18, 18, side * 18, frameCounter % 3 * 18);
                            } else if (idleCounter == 1) {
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
                        table.copyFrom(buildShape(ctx, camera, viewport2));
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
                    table.copyFrom(buildShape(ctx, camera, viewport2));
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
            // When spawnDelay is 0 the new enemy is the special rank 10 and the delay is re-armed.
            // Otherwise it gets a random ordinary rank.
            if (spawnDelay == 0) {
                enemies3[index].rank = 10;
                spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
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
                    score2 += BASE_SCORE[difficulty] * multiplier;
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
                    targetIndex = index;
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
        if (targetIndex == index) {
            pointA.copyFrom(transformPoint(enemies3[index].quests, camera, viewport2));
            if (flag == 0) {
                drawImageAligned(explosionImages[explosionFrame], pointA.x, pointA.y, 65552);
            }
            explosionFrame++;
            if (explosionFrame == 4) {
                explosionFrame = 0;
                targetIndex = -1;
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
                drawRegion(ballImages[0], pointA.x, pointA.y, OFFSETS_B[pulsePhase], 17, OFFSETS_A[pulsePhase], rank * 17);
            }
            return;
        }

        // rank % 10 maps the special rank 10 onto colour row 0.
        int colorIdx = enemies3[index].rank % 10;
        fxColor[0] = COLOR_TABLE[colorIdx][0];
        fxColor[1] = COLOR_TABLE[colorIdx][1];
        fxColor[2] = COLOR_TABLE[colorIdx][2];

        setColorRgb(fxColor[0], fxColor[1], fxColor[2]);
        ctx.headKey.copyFrom(enemies3[index].quests);
        initRing(ctx, ctx.headKey, 16, enemies3[index].deaths, 0, 2);
        table.copyFrom(buildShape(ctx, camera, viewport2));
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
            pointA.copyFrom(transformPoint(vec, camera, viewport2));
            vec.first = viewport2.slotB.first + v2.first * 16 + v3.first;
            vec.second = viewport2.slotB.second + v2.second * 16 + v3.second;
            vec.third = 0;
            pointC.copyFrom(transformPoint(vec, camera, viewport2));
            vec.first = viewport2.slotB.first + v2.first * 16 - v3.first;
            vec.second = viewport2.slotB.second + v2.second * 16 - v3.second;
            vec.third = 0;
            pointD.copyFrom(transformPoint(vec, camera, viewport2));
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
                drawRegion(ballImages[0], pointA.x, pointA.y, OFFSETS_B[pulsePhase], 17, OFFSETS_A[pulsePhase], rank * 17);
            } else {
                pointA.x = enemies3[index].stats.x + 1;
                pointA.y = enemies3[index].stats.y - 35;
                setColorRgb(0, 0, 0);
                fillScreenRect(pointA.x - 1, pointA.y, 2, 35);
                setColorRgb(255, 0, 0);
                fillScreenRect(pointA.x, pointA.y, 10, 10);
            }
        } else {
            ctx.headKey.first = enemies3[index].quests.first;
            ctx.headKey.second = enemies3[index].quests.second;
            ctx.headKey.third = enemies3[index].quests.third + 1000;
            drawEmitter(effectEmitters[1], ctx.headKey, packRgb(0, 0, 0));
        }
    }
}
