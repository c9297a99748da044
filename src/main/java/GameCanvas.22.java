import app.state.Table20;
import app.state.Context;
import app.state.Slots;
import app.state.Model;
import app.state.Tracker;
import app.state.Attributes;
import app.state.Vector3;
import app.state.Rect;
import app.state.Palette;
import app.state.GameState;
import state.Sprite;
import app.state.Coords;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    Graphics screenGraphics;
    Graphics bufferGraphics;
    int charWidth = 19;

    Coords pointA;
    Coords pointC;

    public final int[] bonusMultipliers;
    public final int[] comboLimit;
    public final int[] baseScore;
    Attributes camera;
    Slots viewport2;
    GameState[] opponents;
    public final byte[][] tileMap;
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

    Model playerData;

    int playerCount;
    int difficulty;
    int mode;
    int newCount;

    byte phaseFlag;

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
    int multiplier;
    int spawnDelay;
    int spawnRate;
    int baseSpawnDelay;
    int spawnRange;
    int cameraHeight2;
    int scrollSpeed;
    Vector3 camera2;
    public final int[][] cellGrid;
    int baseY;
    int gridY;
    int bonusTimer3;
    int bonusPercent;
    public final int boardSize2;
    int[][] flags;
    int[] hitCounts;
    int[] lanes;
    int flashTimer;
    int hitScore;
    public final int[][] colorTable;
    int cameraDistance;
    Context[] effectEmitters;
    int angle3;

    int lastTick;
    int horizonY;
    int loadedCount;
    Palette[] enemyGroups;
    Sprite[] cannons;
    int[] barLimits;
    int[] barOffsets;
    int[] barSpeeds;
    Rect[] enemies5;
    int offsetX;
    int offsetY;
    int maxSlots;
    int[][] boardCells;
    int bonus2;
    int dropX;
    int dropY;
    int explosionFrame;
    int targetIndex;
    int skyColor;
    int angle;
    int bonusCount4;
    Coords[] anchors;

    Image backgroundImage;
    Image background;
    Image[] digitImages;
    Image[] digitImages2;
    Image[] explosionImages;
    Image[] decorImages;
    Image[] carSprites;
    Image[] badgeImages2;
    Image[] barImages;
    Image[] badgeImages4;
    int animFrame3;
    int frameIndex2;
    Image[] spikeImages;
    Image[] iconImages4;
    Image[] shellImages;
    int[] loadedFlags;

    Coords shadowPos;
    Coords cursorPoint;
    Coords enemyVelocity;
    int cameraHeight;
    int loopIndex;

    String statusText;
    String hintText;

    public final int gameWidth;
    int deathCount;
    public final int tileSize;
    public final int screenHeight3;
    Vector3 cameraPos;

    /**
     * Frees the ten car sprites and clears loadedFlags[6] so they load again next time.
     */
    void releaseCarSprites() {
        if (loadedFlags[6] == 1) {
            int i = 0;
            while (i < 10) {
                carSprites[i] = null;
                i++;
            }
            loadedFlags[6] = 0;
        }
    }

    /**
     * Level rises after 150 + 15*level frames (180 at level 2), up to maxLevel2. The player moves
     * before collisions so the test uses this frame's positions.
     */
    void updateGame2() {
        if (level < maxLevel2) {
            if (levelTimer < 150 + level * 15) {
                levelTimer++;
            } else {
                level++;
                levelTimer = 0;
            }
        }
        updatePlayer2();
        updateCollisions();
        updateDecor();
    }

    /**
     * countC is the heading in hundredths of a degree, kept in 0..35999, and countA is the turn
     * per frame. The cos/sin results are shifted right by 10, which treats them as scaled by 1024.
     */
    void updatePlayer2() {
        int heading;
        if (players[0].flagA == 0) {
            if (scrollSpeed < 60) {
                scrollSpeed += 3;
            } else if (scrollSpeed < 70) {
                scrollSpeed += 2;
            } else if (scrollSpeed < 70 + level * 4) {
                scrollSpeed++;
            }
            // Turn acceleration grows with speed and stat 1. With scrollSpeed 60 and stats[1] 20:
            // (50 + 90) * 120 / 100 = 168. The turn-rate cap with level 0 and stats[3] 0 is 300,
            // which is 3 degrees per frame.
            players[0].trackC.first = (50 + scrollSpeed * 3 / 2) * (100 + opponents[0].stats[1]) / 100;
            players[0].trackC.second = (300 + level * 5) * (100 + opponents[0].stats[3]) / 100;
            players[0].countA = players[0].countA + players[0].flagB * players[0].trackC.first;
            if (players[0].countA < -players[0].trackC.second) {
                players[0].countA = -players[0].trackC.second;
            } else if (players[0].countA > players[0].trackC.second) {
                players[0].countA = players[0].trackC.second;
            }
            players[0].countC = players[0].countC + players[0].countA;
            if (players[0].countC < 0) {
                players[0].countC = players[0].countC + 36000;
            } else if (players[0].countC >= 36000) {
                players[0].countC = players[0].countC - 36000;
            }
            heading = players[0].countC / 100;
            players[0].trackA.first = players[0].countD * cos(heading) >> 10;
            players[0].trackA.second = players[0].countD * sin(heading) >> 10;
            players[0].trackA.third = cameraDistance - 1000;
        } else {
            scrollSpeed -= 20;
            if (scrollSpeed < 0) {
                scrollSpeed = 0;
            }
            players[0].trackA.third = players[0].trackA.third + scrollSpeed;
            if (players[0].countK < 5) {
                players[0].countK++;
            } else {
                phase3 = 4;
            }
        }
        // Walks from the tail down so each trail point takes its predecessor's last-frame value
        // before that value is overwritten. cannons[5] therefore lags the head by five frames.
        int i = 5;
        while (i > 0) {
            if (cannons[i - 1].active == 1) {
                cannons[i].velocity.copyFrom(cannons[i - 1].velocity);
                cannons[i].frame = cannons[i - 1].frame;
                cannons[i].velocity.third = cannons[i].velocity.third + scrollSpeed;
            }
            i--;
        }
        cannons[0].velocity.copyFrom(players[0].trackA);
        cannons[0].frame = players[0].countC / 100;
        cannons[0].active = 1;
    }

    /**
     * Cell codes in colors[]: 0 is wall and crashes the player, 1 is open, 10 is the special
     * pickup, 20 to 24 are coloured pickups whose last digit indexes colorTable, 25 is a hazard,
     * and 100 to 102 are the short break animation that drawEnemy returns to 1. The player's head
     * is tested for walls, but pickups are tested against the trail tail cannons[5].
     */
    void updateCollisions() {
        if (flashTimer > 0) {
            flashTimer--;
        }
        int i = 0;
        while (i < 10) {
            enemyGroups[i].blend = enemyGroups[i].blend + scrollSpeed;
            if (enemyGroups[i].blend > cameraDistance - 200) {
                spawnEnemy2(i);
            }
            // The window equals this frame's ring movement, so each ring is tested about once as
            // it passes the player.
            if (abs(enemyGroups[i].blend - players[0].trackA.third) <= scrollSpeed) {
                int diff = (players[0].countC / 100 - enemyGroups[i].tint) % 360;
                if (diff < 0) {
                    diff = diff + 360;
                } else if (diff > 360) {
                    diff = diff - 360;
                }
                // The ring is split into 12 segments of 30 degrees each
                int seg = diff / 30;
                if (seg >= 12) {
                    seg -= 12;
                }
                if (enemyGroups[i].colors[seg] == 0) {
                    players[0].flagA = 1;
                    players[0].countK = 0;
                }
            }
            // Any non-wall cell under 100 scores baseScore once, so open cells (1) score too.
            // Pickups must also lie within 10 degrees of the segment centre, because diff % 30 -
            // 15 is the offset from the centre drawEnemy draws at (tint + seg*30 + 15).
            if (abs(enemyGroups[i].blend - cannons[5].velocity.third) <= scrollSpeed) {
                int diff = cannons[5].frame - enemyGroups[i].tint;
                if (diff < 0) {
                    diff = diff + 360;
                } else if (diff > 360) {
                    diff = diff - 360;
                }
                int seg = diff / 30;
                if (seg >= 12) {
                    seg -= 12;
                }
                if ((enemyGroups[i].colors[seg] != 0) && (enemyGroups[i].colors[seg] < 100)) {
                    if (enemyGroups[i].colors[seg] == 25) {
                        if ((enemyGroups[i].colors[seg] >= 10) && (abs(diff % 30 - 15) < 7)) {
                            // A hazard taken within 7 degrees of its centre ends the run by the
                            // same phase3 = 4 as a crash; the early return skips the remaining
                            // rings for this frame.
                            phase3 = 4;
                            return;
                        }
                        if (flags[0][0] == 0) {
                            flags[0][0] = 1;
                        }
                    } else {
                        score2 = score2 + baseScore[difficulty] * multiplier;
                        if ((enemyGroups[i].colors[seg] >= 10) && (abs(diff % 30 - 15) < 10)) {
                            // A new colour resets the streak and becomes the current one, so only
                            // a repeat of the held colour, or the colour-free 10, grows the
                            // streak.
                            if ((cameraHeight2 != enemyGroups[i].colors[seg])
                                    && (enemyGroups[i].colors[seg] != 10)) {
                                streak = 0;
                                cameraHeight2 = enemyGroups[i].colors[seg];
                            } else {
                                streak++;
                                flashTimer = 5;
                                if (bestStreak < streak) {
                                    bestStreak = streak;
                                }
                                // The combo bonus stops growing at comboLimit. With
                                // bonusMultipliers 5, comboLimit 4 and multiplier 2, streak 3
                                // gives 30 and any streak from 4 on gives 40.
                                if (streak < comboLimit[difficulty]) {
                                    hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                                } else {
                                    hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                                }
                                score2 += hitScore;
                            }
                            if (enemyGroups[i].colors[seg] == 10) {
                                hitCount++;
                                hook(50, 50, effectId);
                                targetIndex = 0;
                                explosionFrame = 0;
                                enemyGroups[i].colors[seg] = 1;
                            } else {
                                hitCounts[enemyGroups[i].colors[seg] % 10]++;
                                enemyGroups[i].colors[seg] = 100;
                            }
                        }
                    }
                }
            }
            i++;
        }
    }

    void updateDecor() {
        int i = 0;
        while (i < 3) {
            effectEmitters[i].reset();
            i++;
        }
        angle3 += 10;
        if (angle3 >= 360) {
            angle3 -= 360;
        }
        // Emitter 0 is an 8-point star, because every second point is pulled halfway in. drawEnemy
        // draws hazards with it.
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 80, angle3, 2);
        int k = 0;
        while (k < effectEmitters[0].stateA) {
            effectEmitters[0].keys[k].first = effectEmitters[0].keys[k].first / 2;
            effectEmitters[0].keys[k].second = effectEmitters[0].keys[k].second / 2;
            k += 2;
        }
        // Emitter 1 spins about Y and marks the 10 cells. Emitter 2 spins in plane and marks the
        // coloured pickups.
        initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 100, 45, 2);
        int j = 0;
        while (j < effectEmitters[1].stateA) {
            effectEmitters[1].keys[j].copyFrom(rotateY(effectEmitters[1].keys[j], angle3));
            j++;
        }
        initRing(effectEmitters[2], effectEmitters[0].headKey, 4, 100, angle3, 2);
    }

    void drawFrame2() {
        if (phase3 == 4) {
            // After the run ends the camera pulls back 50 per frame, up to cameraDistance + 500.
            if (viewport2.slotA.third < cameraDistance + 500) {
                viewport2.slotA.third += 50;
            }
        } else if (scrollSpeed < 100) {
            // Camera distance follows speed and meets at speed 100. Speed 0 gives cameraDistance -
            // 100, speed 100 gives +300 on either branch, and speed 150 gives +350.
            setViewPosition(viewport2, players[0].trackA.first * 2, players[0].trackA.second, cameraDistance + 300 - (100 - scrollSpeed) * 4);
        } else {
            setViewPosition(viewport2, players[0].trackA.first * 2, players[0].trackA.second, cameraDistance + 200 + scrollSpeed);
        }
        setViewTarget(viewport2, players[0].trackA.first, players[0].trackA.second / 2, players[0].trackA.third - 500);
        camera2.first = 0;
        camera2.second = 1000;
        camera2.third = 0;
        if (phase3 == 1) {
            camera2.copyFrom(rotateZ(camera2, (30 - level2) * 10));
            int tilt = 30 - level2;
            viewport2.slotA.first = viewport2.slotA.first - (1000 * sin(tilt * 6) >> 10);
            viewport2.slotA.second = viewport2.slotA.second + (1000 * cos(90 - tilt * 6) >> 10);
            viewport2.slotA.third = viewport2.slotA.third - (1000 * cos(90 - tilt * 6) >> 10);
        }
        updateTransform(viewport2, camera2);
        drawCar();
        drawWorld();
        // Below level 3 the held colour digit is shown as a hint, bobbing 0, 2 or 4 pixels.
        if ((level < 3) && cameraHeight2 >= 0) {
            int bob = frameCounter % 3 * 2;
            drawImageAligned(digitImages2[cameraHeight2 % 10], 55, screenHeight - 30 + bob, 272);
            drawImageAligned(digitImages[0], 55, screenHeight - 50 + bob, 272);
        }
        drawPlayerStatus();
        drawHud();
        drawCombo(screenWidth - 70, 40);
    }

    void drawWorld() {
        Vector3 vecA = new Vector3();
        Vector3 vecB = new Vector3();
        for (int i = 0; i < 10; i++) {
            if (enemyGroups[i].blend > cameraDistance - 9000) {
                drawEnemy(i);
            }
        }

        // Transform cannon anchor points
        for (int j = 0; j < 6; j++) {
            if (cannons[j].active == 1) {
                cannons[j].body.copyFrom(transformPoint(cannons[j].velocity, camera, viewport2));
            }
        }

        // Draw cannon connections
        if (cameraHeight2 == -1) {
            setColorRgb(0, 0, 0);
        } else {
            int colorIdx = cameraHeight2 % 10;
            setColorRgb(colorTable[colorIdx][0], colorTable[colorIdx][1], colorTable[colorIdx][2]);
        }
        int k = 0;
        while (k < 5) {
            if ((cannons[k].active > 0) && (cannons[k + 1].active > 0)) {
                drawLine(cannons[k].body.x, cannons[k].body.y,
                         cannons[k + 1].body.x, cannons[k + 1].body.y);
            }
            k++;
        }

        vecA.first = players[0].trackA.first / 2;
        vecA.second = players[0].trackA.second / 2;
        vecA.third = players[0].trackA.third;
        pointA.copyFrom(transformPoint(vecA, camera, viewport2));

        // Five offset copies draw the tether about 3 pixels thick.
        drawLine(pointA.x, pointA.y, cannons[0].body.x, cannons[0].body.y);
        drawLine(pointA.x + 1, pointA.y, cannons[0].body.x + 1, cannons[0].body.y);
        drawLine(pointA.x - 1, pointA.y, cannons[0].body.x - 1, cannons[0].body.y);
        drawLine(pointA.x, pointA.y + 1, cannons[0].body.x, cannons[0].body.y + 1);
        drawLine(pointA.x, pointA.y - 1, cannons[0].body.x, cannons[0].body.y - 1);

        opponents[0].board.copyFrom(cannons[5].velocity);
        vecA.first = 0;
        vecA.second = 0;
        vecA.third = -1000;
        vecB.first = players[0].trackA.first;
        vecB.second = players[0].trackA.second;
        vecB.third = 0;
        opponents[0].map.copyFrom(buildMatrix(50, vecA, vecB));
        advanceAnimation(opponents[0]);
        renderCharacter(opponents[0], viewport2, camera);

        // Explosion effect
        if (targetIndex >= 0) {
            dropX = opponents[targetIndex].players[0].origin.x;
            dropY = opponents[targetIndex].players[0].origin.y;
            drawImageAligned(explosionImages[explosionFrame], dropX, dropY, 65552);
            explosionFrame++;
            if (explosionFrame == 4) {
                explosionFrame = 0;
                targetIndex = -1;
            }
        }
    }

    void drawCar() {
        Vector3 tmp1 = new Vector3();

        // phase2: 0 paints the sky once, 1 redraws each frame, 3 means the static background is
        // cached and only copied between the two graphics.
        if (phase2 == 3) {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        } else {
            if (phase2 == 0) {
                setColor(skyColor);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                phase2 = 1;
            } else {
                drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
            }

            if (menuFlag == 0) {
                drawImageAligned(carSprites[0], statusTextX, statusTextY, 65552);
                drawImageAligned(carSprites[1], 0, 0, 65552);
                drawImageAligned(carSprites[2], screenWidth, 0, 65552);
                drawImageAligned(carSprites[3], 0, screenHeight, 65552);
                drawImageAligned(carSprites[4], screenWidth, screenHeight, 65552);
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                phase2 = 3;
            } else {
                tmp1.first = 0;
                tmp1.second = 0;
                tmp1.third = cameraDistance - 10000;
                pointA.copyFrom(transformPoint(tmp1, camera, viewport2));
                drawImageAligned(carSprites[0], pointA.x, pointA.y, 65552);

                if (phase3 != 1) {
                    tmp1.first = 0;
                    tmp1.second = 0;
                    tmp1.third = cameraDistance - 2000;
                    drawImageAligned(carSprites[1], pointA.x - 200, pointA.y - 210, 256);
                    drawImageAligned(carSprites[2], pointA.x + 200, pointA.y - 210, 257);
                    drawImageAligned(carSprites[3], pointA.x - 200, pointA.y + 210, 4096);
                    drawImageAligned(carSprites[4], pointA.x + 200, pointA.y + 210, 4097);
                }

                // The sparkle starts 220 from centre and moves 20 per axis each frame. From
                // (0,-220) with velocity (-20,20), x passes -250 after 13 frames and a new start
                // is picked.
                if ((abs(cursorPoint.x) <= 250) && (abs(cursorPoint.y) <= 250)) {
                    cursorPoint.x += enemyVelocity.x;
                    cursorPoint.y += enemyVelocity.y;
                } else {
                    switch (randomRange(0, 4)) {
                        case 0:
                            cursorPoint.x = 0;
                            cursorPoint.y = -220;
                            enemyVelocity.x = -20;
                            enemyVelocity.y = 20;
                            break;
                        case 1:
                            cursorPoint.x = 0;
                            cursorPoint.y = 220;
                            enemyVelocity.x = 20;
                            enemyVelocity.y = -20;
                            break;
                        case 2:
                            cursorPoint.x = -220;
                            cursorPoint.y = 0;
                            enemyVelocity.x = 20;
                            enemyVelocity.y = 20;
                            break;
                        case 3:
                            cursorPoint.x = 220;
                            cursorPoint.y = 0;
                            enemyVelocity.x = -20;
                            enemyVelocity.y = -20;
                            break;
                        default:
                            break;
                    }
                }

                shadowPos.x = pointA.x + cursorPoint.x;
                shadowPos.y = pointA.y + cursorPoint.y;
                drawImageAligned(carSprites[5], shadowPos.x - 6, shadowPos.y - 13, 256);

                // The two sprite pairs alternate every two frames.
                if (frameCounter % 4 < 2) {
                    drawImageAligned(carSprites[6], shadowPos.x + 6, shadowPos.y - 47, 256);
                    drawImageAligned(carSprites[8], shadowPos.x - 28, shadowPos.y - 41, 256);
                } else {
                    drawImageAligned(carSprites[7], shadowPos.x + 7, shadowPos.y - 11, 256);
                    drawImageAligned(carSprites[9], shadowPos.x - 28, shadowPos.y - 6, 256);
                }
            }
        }
    }

    /**
     * Rebuilds ring index as the next one in the chain, placed 2200 behind the previous ring (the
     * index before it, with 0 wrapping to 9) plus a random multiple of 100. loadedCount is the
     * centre of the open path and drifts one segment per ring, wrapped to 0..11.
     */
    void spawnEnemy2(int index) {
        int[] spawn = new int[3];
        reseedRandom();

        int prev = index - 1;
        if (prev < 0) {
            prev += 10;
        }

        int s = 0;
        while (s < 12) {
            enemyGroups[index].colors[s] = 0;
            s++;
        }

        // Only r % 3 == 1 steps down, so the path drifts upward about twice as often as downward.
        if (randomRange(0, 100) % 3 == 1) {
            loadedCount--;
        } else {
            loadedCount++;
        }
        if (loadedCount < 0) {
            loadedCount += 12;
        } else if (loadedCount >= 12) {
            loadedCount -= 12;
        }

        spawn[1] = 1;
        // Below level 3, cooldown2 is set back to 1 and always counts down in the else branch, so
        // the centre-only ring never appears there.
        if (level < 3) {
            cooldown2 = 1;
        }
        if (cooldown2 == 0) {
            spawn[0] = 0;
            spawn[2] = 0;
            cooldown2 = 10 - level / 3 + randomRange(0, 5);
        } else {
            cooldown2--;
            int r = randomRange(0, 100);
            // Both side slots open while r < 70 - 2*level, one side while r < 90 - 2*level,
            // otherwise only the centre. Higher levels narrow the path.
            if (r < 70 - level * 2) {
                spawn[0] = 1;
                spawn[2] = 1;
            } else if (r < 90 - level * 2) {
                if (r % 2 == 0) {
                    spawn[0] = 1;
                    spawn[2] = 0;
                } else {
                    spawn[0] = 0;
                    spawn[2] = 1;
                }
            }
        }

        int lastKind = -1;
        int dir = 0;
        while (dir < 3) {
            if (spawn[dir] != 0) {
                int slotPos = loadedCount - 1 + dir;
                if (slotPos < 0) {
                    slotPos += 12;
                } else if (slotPos >= 12) {
                    slotPos -= 12;
                }

                enemyGroups[index].colors[slotPos] = 1;
                // The centre slot always stays open and never holds an item.
                if (dir == 1) {
                    dir++;
                    continue;
                }

                if (spawnDelay == 0) {
                    enemyGroups[index].colors[slotPos] = 10;
                    spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
                    dir++;
                    continue;
                }

                int kind;
                // The first item on a ring favours the held colour, so a streak can go on; later
                // picks draw from more colours as level rises.
                if ((lastKind == -1) && (randomRange(0, 100) < 70 - level)) {
                    kind = cameraHeight2 == -1 ? randomRange(0, 2) : cameraHeight2;
                } else if (level < 4) {
                    kind = randomRange(0, 2);
                } else if (level < 9) {
                    kind = randomRange(0, 3);
                } else if (level < 14) {
                    kind = randomRange(0, 4);
                } else {
                    kind = randomRange(0, 5);
                }

                lastKind = kind;
                int chance = randomRange(0, 100);
                // Higher levels raise both the pickup chance (50 + level) and the hazard chance
                // (above 90 - level). Rolls in between leave the slot open at 1.
                if (chance < 50 + level) {
                    enemyGroups[index].colors[slotPos] = kind % 10 + 20;
                } else if (chance > 90 - level) {
                    enemyGroups[index].colors[slotPos] = 25;
                }
            }
            dir++;
        }

        enemyGroups[index].tint = enemyGroups[prev].tint;
        // From level 4 the ring twists up to about 30 degrees against the previous one, then wraps
        // to 0..359.
        if (level > 3) {
            enemyGroups[index].tint += randomRange(0, 60) - 30;
        }

        if (enemyGroups[index].tint < 0) {
            enemyGroups[index].tint += 360;
        } else if (enemyGroups[index].tint >= 360) {
            enemyGroups[index].tint -= 360;
        }

        enemyGroups[index].shade = 12;
        enemyGroups[index].blend = enemyGroups[prev].blend - 2200 + randomRange(0, 4 - level / 10) * 100;
    }

    void drawEnemy(int index) {
        int[] xs = new int[4];
        int[] ys = new int[4];
        Context ringA = new Context();
        Context ringB = new Context();
        Context ringC = new Context();
        Table20 tableA = new Table20();
        Table20 tableB = new Table20();
        Table20 tableC = new Table20();

        ringA.headKey.first = 0;
        ringA.headKey.second = 0;
        ringA.headKey.third = enemyGroups[index].blend;
        // Two 12-point rings at radius 800 and 750 give the outer and inner edges of the wall
        // quads.
        initRing(ringA, ringA.headKey, enemyGroups[index].shade, 800, enemyGroups[index].tint, 2);

        ringB.headKey.first = 0;
        ringB.headKey.second = 0;
        ringB.headKey.third = enemyGroups[index].blend;
        initRing(ringB, ringB.headKey, enemyGroups[index].shade, 750, enemyGroups[index].tint, 2);

        tableA.copyFrom(projectRing(ringA, camera, viewport2));
        tableB.copyFrom(projectRing(ringB, camera, viewport2));

        for (int seg = 0; seg < enemyGroups[index].shade; seg++) {
            if (enemyGroups[index].colors[seg] >= 10) {
                int ang = enemyGroups[index].tint + seg * 30 + 15;

                if (enemyGroups[index].colors[seg] == 10) {
                    ringC.headKey.first = 800 * cos(ang) >> 10;
                    ringC.headKey.second = 800 * sin(ang) >> 10;
                    ringC.headKey.third = enemyGroups[index].blend;
                    drawRing(effectEmitters[1], ringC.headKey, packRgb(0, 0, 0));
                } else if (enemyGroups[index].colors[seg] >= 100) {
                    // Destruction animation
                    ringC.headKey.first = 800 * cos(ang) >> 10;
                    ringC.headKey.second = 800 * sin(ang) >> 10;
                    ringC.headKey.third = enemyGroups[index].blend;
                    // The break animation grows the spark radius to 100, 130 and 160, then the
                    // cell becomes open (1).
                    initRing(ringC, ringC.headKey, 4, 100 + (enemyGroups[index].colors[seg] - 100) * 30, angle3, 2);
                    tableC.copyFrom(projectRing(ringC, camera, viewport2));
                    setColorRgb(64, 32, 64);
                    drawPolygon(tableC.valuesA, tableC.valuesB, tableC.count);
                    enemyGroups[index].colors[seg]++;
                    if (enemyGroups[index].colors[seg] > 102) {
                        enemyGroups[index].colors[seg] = 1;
                    }
                } else {
                    if (enemyGroups[index].colors[seg] == 25) {
                        ringC.copyFrom(effectEmitters[0]);
                    } else if (enemyGroups[index].colors[seg] >= 20) {
                        ringC.copyFrom(effectEmitters[2]);
                    }
                    ringC.headKey.first = 800 * cos(ang) >> 10;
                    ringC.headKey.second = 800 * sin(ang) >> 10;
                    ringC.headKey.third = enemyGroups[index].blend;
                    tableC.copyFrom(projectRing(ringC, camera, viewport2));
                    int colorIdx = enemyGroups[index].colors[seg] % 10;
                    setColorRgb(colorTable[colorIdx][0], colorTable[colorIdx][1], colorTable[colorIdx][2]);
                    fillPolygon(tableC.valuesA, tableC.valuesB, tableC.count);
                    setColorRgb(64, 32, 64);
                    drawPolygon(tableC.valuesA, tableC.valuesB, tableC.count);
                }
            } else if (enemyGroups[index].colors[seg] == 0) {
                // The last segment's quad closes back onto point 0.
                int next = seg + 1;
                if (next == enemyGroups[index].shade) {
                    next = 0;
                }
                xs[0] = tableA.valuesA[seg];
                ys[0] = tableA.valuesB[seg];
                xs[1] = tableA.valuesA[next];
                ys[1] = tableA.valuesB[next];
                xs[2] = tableB.valuesA[next];
                ys[2] = tableB.valuesB[next];
                xs[3] = tableB.valuesA[seg];
                ys[3] = tableB.valuesB[seg];

                // Segments fade in with distance from the camera
                setColorRgb(0, 255 - (cameraDistance - enemyGroups[index].blend) * 255 / 9000, 0);
                fillPolygon(xs, ys, 4);
            }
        }
    }

    void dispatchDefault(int value) {
        switch (value) {
            default:
                return;
        }
    }

    void initLevel2() {
        initCamera(camera, 1, 1, 100, 100);
        resetState();
        if (playerCount == 0) {
            spawnRate = opponents[0].stats[0];
        } else {
            spawnRate = (opponents[0].stats[0] + opponents[0].stats[0]) / 2;
        }

        baseSpawnDelay = 3;
        // Higher spawnRate narrows the random spawn delay. A stat of 40 gives a range of 20 * 60 /
        // 100 = 12.
        spawnRange = 20 * (100 - spawnRate) / 100;
        spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);

        // In mode 1 with no other players the run starts at level 5.
        if ((playerCount == 0) && (mode == 1)) {
            level = 5;
        }

        barLimits[0] = 1600;
        barLimits[1] = 1200;
        barLimits[2] = 1200;
        barLimits[3] = 800;
        barLimits[4] = 800;
        barLimits[5] = 400;
        barOffsets[0] = 0;
        barOffsets[1] = 0;
        barOffsets[2] = 0;
        barOffsets[3] = 0;
        barOffsets[4] = 0;
        barOffsets[5] = 0;
        barSpeeds[0] = -3;
        barSpeeds[1] = -3;
        barSpeeds[2] = 2;
        barSpeeds[3] = 2;
        barSpeeds[4] = -1;
        barSpeeds[5] = -1;

        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            enemies5[loopIndex].reset();
        }

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            players[loopIndex].reset();
        }

        // The player starts on radius 1400 at heading 0 with an initial turn of 50 per frame.
        players[0].flagA = 0;
        players[0].countD = 1400;
        players[0].countA = 50;
        players[0].countC = 0;
        players[0].trackA.first = (players[0].countD * sin(players[0].countC) >> 10);
        players[0].trackA.second = 0;
        players[0].trackA.third = (players[0].countD * cos(players[0].countC) >> 10);
        // With gotoCount 10 and bonusPercent 20: (30000 + 1000) * 120 / 100 = 37200.
        bonus2 = (30000 + playerData.gotoCount * 100) * (100 + bonusPercent) / 100;

        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            effectEmitters[loopIndex].reset();
        }

        angle3 = 0;
    }

    boolean loadResources() {
        skyColor = packRgb(111, 107, 255);
        setColor(skyColor);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
        angle = 0;
        anchors[0].x = statusTextX;
        anchors[0].y = statusTextY;
        if (loadedFlags[7] == 0) {
            for (int i = 0; i < 11; i++) {
                // Loads i_A0 through i_A10.
                imageName = new StringBuffer().append("i_A").append(i).toString();
                decorImages[i] = loadImage(imageName);
            }
            loadedFlags[0] = 1;
        }

        return true;
    }

    /**
     * Clears loadedFlags[0], the flag loadResources sets once these images are loaded.
     */
    void releaseDecorImages() {
        if (loadedFlags[0] == 1) {
            for (int i = 0; i < 11; i++) {
                decorImages[i] = null;
            }
            loadedFlags[0] = 0;
        }
    }

}
