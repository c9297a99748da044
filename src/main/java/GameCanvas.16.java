import app.state.Table20;
import app.state.Context;
import app.state.Slots;
import app.state.Profile;
import app.state.Tracker;
import app.state.CombatStats;
import app.state.Attributes;
import app.state.Timer;
import app.state.Vector3;
import app.state.GameState;
import app.state.Coords;
import app.state.MoveState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas
extends Canvas
implements Runnable {
    boolean cheatMode = false;
    int cheatLevel = 10;
    Graphics screenGraphics;
    Graphics bufferGraphics;
    Coords basePoint;
    Coords workPoint;
    Coords cursorPoint;
    public final int[] bonusMultipliers;
    public final int[] comboLimit;
    public final int[] bonusGainA;
    public final int[] spawnInterval;
    public final int[] baseScore;
    public final int[] bonusTable;
    Attributes camera;
    Slots viewport2;
    GameState[] opponents;
    int screenWidth;
    int screenHeight;
    int statusTextX;
    int statusTextY;
    int phase3;
    byte effectId;
    int level2;
    int frameCounter;
    int idleTimer;
    int playerCount;
    int difficulty;
    int mode;
    int hitCount;
    Tracker[] players;
    int gearTimer;
    int score2;
    int streak;
    int bestStreak;
    int chainCount;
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
    int[] rowY;
    int cameraHeight2;
    int targetScore;
    int scrollSpeed;
    int horizonY;
    public final int[][] cellGrid;
    public final int[][] patternTable;
    int bonusCount;
    int[] completed;
    int kills;
    int[] hitCounts;
    int[] hitFlags2;
    int flashTimer;
    int hitScore;
    public final int[][] colorTable;
    int vanishX;
    int spawnTimer;
    int cameraDistance;
    int lapCount;
    int animStep;
    Profile[] bricks;
    int maxVelocity;
    int cycleLength;
    Context[] effectEmitters;
    int angle3;
    int dropTimer;
    int pauseFrames;
    int lockTimer;
    int cooldownTicks;
    int comboTimer;
    int[] laneTimers;
    int maxSequence;
    int lastFrame;
    int savedFrame;
    int[] hitFlags;
    CombatStats[] effects;
    int deathCount;
    int newCount;
    int frameDelay;
    int frameIndex2;
    MoveState[] enemies;
    int[][] boardCells;
    int dropX;
    int dropY;
    int explosionFrame;
    int targetIndex;
    int skyColor;
    int angle;
    int sparkSpeed;
    Timer[] sparks;
    Coords[] anchors;
    Image background;
    Image[] digitImages;
    Image[] digitImages2;
    Image[][] explosionFrames;
    Image[] explosionImages;
    Image[] badgeImages2;
    Image[] badgeImages4;
    int frameIndex3;
    Image[] iconImages4;
    Image[] arrowImages;
    Coords[] bubbles;
    int frameCount3;
    int animStep2;
    String statusText;
    public final int gridSize;
    public final int tileSize;
    public final int gameWidth;
    int offsetX;
    int offsetY;
    public final int boundsTop;
    public final int screenHeight2;
    public final int screenHeight3;
    Vector3 scratchVector;

    void updateTrack() {
        Vector3 point = new Vector3();
        Vector3 axis = new Vector3();
        Context ring = new Context();
        // Per-tick drift taken from the gap between rows 27 and 29, scaled by progress through the
        // current cycle. For example, a gap of 200, spawnTimer2 500 and cycleLength 1000 give
        // 200*500/2000 = 50.
        lapCount = (bricks[order[27]].initialSlot.first - bricks[order[29]].initialSlot.first) * spawnTimer2 / (cycleLength * 2);
        animStep = (bricks[order[27]].initialSlot.second - bricks[order[29]].initialSlot.second) * spawnTimer2 / (cycleLength * 2);
        // Extrapolates past row 28, away from row 27, by the fraction of the cycle already run.
        vanishX = bricks[order[28]].initialSlot.first - (bricks[order[27]].initialSlot.first - bricks[order[28]].initialSlot.first) * spawnTimer2 / cycleLength;
        spawnTimer = bricks[order[28]].initialSlot.second - (bricks[order[27]].initialSlot.second - bricks[order[28]].initialSlot.second) * spawnTimer2 / cycleLength;
        axis.first = 0;
        axis.second = 1000;
        axis.third = 0;
        int sideX;
        int sideY;
        if (difficulty == 0) {
            // Shifting by 11 rather than the 10 used for sparks gives half the magnitude at the
            // same multiplier.
            sideX = 700 * sin(bricks[order[27]].kind) >> 11;
            sideY = -(700 * cos(bricks[order[27]].kind) >> 11);
            viewport2.slotA.first = 0;
            viewport2.slotA.second = 0;
            viewport2.slotA.third = cameraDistance + 800 + scrollSpeed;
            viewport2.slotB.first = -sideX - (bricks[order[27]].initialSlot.first - bricks[order[17]].initialSlot.first) / cycleLength;
            viewport2.slotB.second = -sideY - (bricks[order[27]].initialSlot.second - bricks[order[17]].initialSlot.second) / cycleLength;
            viewport2.slotB.third = cameraDistance + players[0].trackA.third;
            // While phase3 is 1, the viewpoint is pulled away and tilted in proportion to 30 -
            // level2, and the offset vanishes at level2 30. For example, level2 20 adds 1000 to
            // the depth.
            if (phase3 == 1) {
                viewport2.slotA.first -= (30 - level2) * 100;
                viewport2.slotA.second -= (30 - level2) * 50;
                viewport2.slotA.third += (30 - level2) * 100;
                axis.copyFrom(rotateX(axis, (30 - level2) * 6));
            }
        } else {
            sideX = 0;
            sideY = -200 - scrollSpeed / 3;
            int offset = -players[0].countD / 2;
            viewport2.slotA.first = offset;
            viewport2.slotA.second = 0;
            viewport2.slotA.third = cameraDistance + 300 + scrollSpeed;
            viewport2.slotB.first = offset - (bricks[order[27]].initialSlot.first - bricks[order[17]].initialSlot.first) / cycleLength;
            viewport2.slotB.second = -sideY - (bricks[order[27]].initialSlot.second - bricks[order[17]].initialSlot.second) / cycleLength;
            viewport2.slotB.third = cameraDistance + players[0].trackA.third - 1000;
            if (phase3 == 1) {
                viewport2.slotA.first += (30 - level2) * 100;
                viewport2.slotA.second -= (30 - level2) * 100;
                viewport2.slotA.third += (30 - level2) * 100;
                axis.copyFrom(rotateX(axis, (30 - level2) * 3));
            }
        }
        updateTransform(viewport2, axis);
        // Rows below slot 5 still spin but are not projected this frame.
        for (int slot = 29; slot >= 0; slot--) {
            int brick = order[slot];
            // Brick indices below 15 spin one way and the rest spin the other way.
            if (brick < 15) {
                bricks[brick].spanC += 5;
            } else {
                bricks[brick].spanC -= 5;
            }
            if (slot >= 5) {
                int depth = bricks[brick].initialSlot.third / cycleLength;
                bricks[brick].middleSlot.first = vanishX - bricks[brick].initialSlot.first - lapCount * depth;
                bricks[brick].middleSlot.second = spawnTimer - bricks[brick].initialSlot.second - animStep * depth;
                bricks[brick].middleSlot.third = cameraDistance + bricks[brick].initialSlot.third;
                // Clamps each row's depth to 100 short of the viewpoint depth in slotA.third, so
                // no row is handed to the transform at or beyond that depth.
                if (bricks[brick].middleSlot.third > viewport2.slotA.third - 100) {
                    bricks[brick].middleSlot.third = viewport2.slotA.third - 100;
                }
                point.copyFrom(transformPoint(viewport2, bricks[brick].middleSlot));
                // The transformed depth is kept so drawTrack can skip rows at 500 or more.
                rowY[brick] = point.third;
                bricks[brick].thirdCounter.copyFrom(toScreenPos(camera, point));
                // The left and right edges are middleSlot minus and plus finalSlot. drawTrack
                // joins them into the road quads.
                point.first = bricks[brick].middleSlot.first - bricks[brick].finalSlot.first;
                point.second = bricks[brick].middleSlot.second - bricks[brick].finalSlot.second;
                point.third = bricks[brick].middleSlot.third;
                point.copyFrom(transformPoint(viewport2, point));
                bricks[brick].firstCounter.copyFrom(toScreenPos(camera, point));
                point.first = bricks[brick].middleSlot.first + bricks[brick].finalSlot.first;
                point.second = bricks[brick].middleSlot.second + bricks[brick].finalSlot.second;
                point.third = bricks[brick].middleSlot.third;
                point.copyFrom(transformPoint(viewport2, point));
                bricks[brick].secondCounter.copyFrom(toScreenPos(camera, point));
                if (bricks[brick].spanA >= 2) {
                    initRing(ring, bricks[brick].middleSlot, bricks[brick].spanA, bricks[brick].spanB, bricks[brick].spanC, 2);
                    bricks[brick].history.copyFrom(buildShape(ring, camera, viewport2));
                }
            }
        }
        // Runs playerCount + 1 times over the three-entry players array, so playerCount must stay
        // within 0..2.
        for (int index = 0; index < playerCount + 1; index++) {
            int depth = players[index].trackA.third / cycleLength;
            opponents[index].board.first = vanishX - players[index].trackA.first - lapCount * depth;
            opponents[index].board.second = spawnTimer - players[index].trackA.second - animStep * depth;
            opponents[index].board.third = cameraDistance + players[index].trackA.third;
            int sway;
            if (difficulty == 0) {
                sway = players[index].countA;
            } else {
                sway = players[index].countA / 10;
            }
            point.first = (bricks[order[27]].initialSlot.first - bricks[order[26]].initialSlot.first) * 2 + sway * sideY / 5;
            point.second = (bricks[order[27]].initialSlot.second - bricks[order[26]].initialSlot.second) * 2 - sway * sideX / 5;
            point.third = -(bricks[order[27]].initialSlot.third - bricks[order[26]].initialSlot.third);
            axis.first = sideX;
            axis.second = sideY;
            axis.third = 0;
            opponents[index].map.copyFrom(buildMatrix(50, point, axis));
            advanceAnimation(opponents[index]);
            players[0].trackD.copyFrom(opponents[index].board);
            if (players[0].flagA != 0) {
                players[0].trackD.second = spawnTimer - animStep * depth;
            }
        }
    }

    void drawSegment(int brick) {
        int[] rgb = new int[3];
        Vector3 point = new Vector3();
        Vector3 normal = new Vector3();
        Context shape = new Context();
        Table20 polygon = new Table20();
        point.first = 0;
        point.second = 0;
        point.third = 1000;
        normal.copyFrom(crossVectors(bricks[brick].finalSlot, point));
        normal.copyFrom(scaleToLength(50, normal));
        for (int lane = 0; lane < 3; lane++) {
            int item = bricks[brick].trio[lane];
            if (item >= 0) {
                // Lanes 0, 1 and 2 sit at -3/4, 0 and +3/4 of finalSlot across the row, raised by
                // a 50-long normal.
                point.first = bricks[brick].middleSlot.first - normal.first - (lane - 1) * (bricks[brick].finalSlot.first * 3 / 4);
                point.second = bricks[brick].middleSlot.second - normal.second - (lane - 1) * (bricks[brick].finalSlot.second * 3 / 4);
                point.third = bricks[brick].middleSlot.third - normal.third;
                // A value of 10 or more draws the white emitter and returns, so later lanes of
                // this row are not drawn in this call.
                if (item >= 10) {
                    drawEmitter(effectEmitters[1], point, packRgb(255, 255, 255));
                    return;
                }
                if (item == 5) {
                    shape.copyFrom(effectEmitters[0]);
                } else {
                    shape.copyFrom(effectEmitters[2]);
                }
                shape.headKey.copyFrom(point);
                polygon.copyFrom(buildShape(shape, camera, viewport2));
                if (bricks[brick].trio[lane] >= 10) {
                    rgb[0] = colorTable[bricks[brick].trio[lane] - 10][0];
                    rgb[1] = colorTable[bricks[brick].trio[lane] - 10][1];
                    rgb[2] = colorTable[bricks[brick].trio[lane] - 10][2];
                    setColorRgb(rgb[0], rgb[1], rgb[2]);
                } else {
                    rgb[0] = colorTable[bricks[brick].trio[lane]][0];
                    rgb[1] = colorTable[bricks[brick].trio[lane]][1];
                    rgb[2] = colorTable[bricks[brick].trio[lane]][2];
                    setColorRgb(rgb[0], rgb[1], rgb[2]);
                }
                fillPolygon(polygon.valuesA, polygon.valuesB, polygon.count);
                setColorRgb(0, 0, 0);
                drawPolygon(polygon.valuesA, polygon.valuesB, polygon.count);
            }
        }
    }

    // Starts a pulse in the first free slot that travels from (fromX, fromY) to (toX, toY) in the given number of frames.
    void launchPulse(int fromX, int fromY, int toX, int toY, int frames, int kind) {
        byte slot = 0;
        // At most five pulses run at once. When every slot is busy, the request is dropped.
        while (slot < 5) {
            if (effects[slot].hit != 0) {
                slot++;
                continue;
            }
            effects[slot].dodge = toX;
            effects[slot].block = toY;
            // The step truncates toward zero, and drawPulses works back from the target, so the
            // end point is exact but the start can be off. For example, 0 to 100 over 3 frames
            // gives a step of 33, and the first drawn x is 1.
            effects[slot].evade = (toX - fromX) / frames;
            effects[slot].parry = (toY - fromY) / frames;
            // frames must be nonzero because it divides above. Values over 127 wrap when cast to
            // byte.
            effects[slot].miss = (byte) frames;
            effects[slot].crit = (byte) kind;
            effects[slot].hit = 1;
            break;
        }
    }

    void tickPulses() {
        for (byte slot = 0; slot < 5; slot++) {
            if (effects[slot].hit == 1) {
                if (effects[slot].miss > 0) {
                    effects[slot].miss--;
                } else {
                    effects[slot].hit = 0;
                    savedFrame = lastFrame;
                    // Sequence tracking is skipped only when playerCount is 1 and mode is 0.
                    if (playerCount != 1 || mode != 0) {
                        if (lastFrame == 0) {
                            laneTimers[lastFrame] = effects[slot].crit;
                            lastFrame++;
                        } else if (laneTimers[lastFrame - 1] == effects[slot].crit) {
                            if (lastFrame < maxSequence) {
                                if (laneTimers[lastFrame - 1] != 10) {
                                    laneTimers[lastFrame] = effects[slot].crit;
                                }
                                lastFrame++;
                            } else {
                                savedFrame = 9;
                                if (cheatMode) {
                                    streak += cheatLevel * 36;
                                } else {
                                    streak++;
                                }
                                if (streak > bestStreak) {
                                    bestStreak = streak;
                                }
                                flashTimer = 5;
                                // The bonus grows with streak until comboLimit, then stays flat.
                                // For example, with multiplier 2, bonus 10 and limit 5, streak 3
                                // gives 60 and streak 7 gives 100.
                                if (streak < comboLimit[difficulty]) {
                                    hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                                } else {
                                    hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                                }
                                score2 += hitScore;
                            }
                        } else {
                            // A different kind starts a new sequence of length 1 and clears the
                            // streak.
                            laneTimers[0] = effects[slot].crit;
                            lastFrame = 1;
                            streak = 0;
                        }
                    }
                }
            }
        }
    }

    void drawPulses() {
        for (int slot = 0; slot < 5; slot++) {
            if (effects[slot].hit == 1) {
                // The position is measured back from the target by the remaining frame count, so
                // it reaches the target when miss hits 0.
                int x = effects[slot].dodge - effects[slot].evade * effects[slot].miss;
                int y = effects[slot].block - effects[slot].parry * effects[slot].miss;
                int frame;
                // Countdown values 0..2 map straight to frames; higher values alternate frames 2
                // and 3. Each explosionFrames row therefore needs at least four images.
                if (effects[slot].miss < 3) {
                    frame = effects[slot].miss;
                } else {
                    frame = 2 + effects[slot].miss % 2;
                }
                drawImageAligned(explosionFrames[effects[slot].crit][frame], x, y, 65552);
            }
        }
    }

    // -4 / 54 steer right, -3 / 52 steer left
    void handleKey(int key) {
        switch (key) {
            case -4:
            case 54:
                // flagB stays within -1..1, one lane per key press.
                if (players[0].flagB < 1) {
                    players[0].flagB++;
                }
                break;
            case -3:
            case 52:
                if (players[0].flagB > -1) {
                    players[0].flagB--;
                }
                break;
            default:
                break;
        }
    }

    void resetGame() {
        setBounds(camera, 0, 5, 100, 100);
        resetState();
        if (playerCount == 0) {
            spawnRate = opponents[0].costs[0];
        } else {
            spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
        }
        baseSpawnDelay = 150;
        // A higher spawnRate narrows the random extra delay. A rate of 20 gives a range of 40, and
        // a rate of 100 gives 0.
        spawnRange = 50 * (100 - spawnRate) / 100;
        spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
        if (mode == 1) {
            level = 5;
        }
        lastFrame = 0;
        // -1 marks an empty entry. With lastFrame at 0, the next pulse starts a fresh sequence.
        for (int i = 0; i < 5; i++) {
            laneTimers[i] = -1;
        }
        for (int i = 0; i < 5; i++) {
            effects[i].reset();
        }
        hitFlags[0] = -1;
        hitFlags[1] = -1;
        cooldownTicks = 0;
        comboTimer = 0;
        pauseFrames = 0;
        lockTimer = 0;
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }
        angle3 = 0;
        scrollSpeed = 0;
        initLayout(400, 700, true, 0);
        // Players are reset after initLayout and before the start position is copied, so the copy
        // from brick 2 is not cleared.
        for (int i = 0; i < 3; i++) {
            players[i].reset();
        }
        players[0].trackA.copyFrom(bricks[2].initialSlot);
        players[0].flagB = 0;
        players[0].countA = 0;
        players[0].countD = 0;
    }

    boolean enterScreen() {
        skyColor = packRgb(239, 221, 255);
        setColor(skyColor);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
        angle = 0;
        anchors[0].x = statusTextX;
        anchors[0].y = statusTextY;
        return true;
    }

    void onPause() {}

    void updateGame3() {
        // Speed climbs by 10 per tick to 300, then by 1 up to a level cap. The cap is 300 +
        // level*20 below level 8, then 450 + (level-8)*10 with 550 as the ceiling. Level 5 caps at
        // 400, level 12 at 490, and level 18 or higher at 550.
        if (scrollSpeed < 300) {
            scrollSpeed += 10;
        } else if (level < 8) {
            if (scrollSpeed < 300 + level * 20) {
                scrollSpeed++;
            }
        } else if (scrollSpeed < 550 && scrollSpeed < 450 + (level - 8) * 10) {
            scrollSpeed++;
        }
        for (int i = 0; i < 30; i++) {
            bricks[i].initialSlot.third += scrollSpeed;
        }
        spawnTimer2 += scrollSpeed;
        // A while loop, not an if, so one tick can recycle several rows when scrollSpeed exceeds
        // cycleLength. The test is strict, so spawnTimer2 may end equal to cycleLength.
        while (spawnTimer2 > cycleLength) {
            spawnTimer2 -= cycleLength;
            if (level < maxLevel2) {
                levelTimer++;
                // A level-up needs 80 + level*5 recycled rows, for example 95 at level 3, and
                // stops at maxLevel2.
                if (levelTimer == 80 + level * 5) {
                    levelTimer = 0;
                    level++;
                }
            }
            // The farthest row is recycled to the front of the track.
            int recycled = order[29];
            // The recycled row is emptied of its ring and all three lane items before it is
            // shifted in.
            bricks[recycled].spanA = 0;
            for (int j = 0; j < 3; j++) {
                bricks[recycled].trio[j] = -1;
            }
            // This shifts every row one slot back so the recycled row takes slot 0. Each row is
            // then nudged by the drift times its new slot.
            for (int j = 29; j > 0; j--) {
                order[j] = order[j - 1];
            }
            order[0] = recycled;
            updateOpponents(0);
            for (int j = 0; j < 30; j++) {
                bricks[order[j]].initialSlot.first += lapCount * j;
                bricks[order[j]].initialSlot.second += animStep * j;
            }
        }
        if (spawnDelay > 0) {
            spawnDelay--;
        }
        // The timed bonus is paid once every spawnInterval + 1 ticks.
        if (gearTimer < spawnInterval[difficulty]) {
            gearTimer++;
        } else {
            if (cheatMode) {
                score2 += bonusGainA[difficulty] * multiplier * cheatLevel * 3 * 100;
            } else {
                score2 += bonusGainA[difficulty] * multiplier;
            }
            gearTimer = 0;
        }
        for (int player = 0; player <= playerCount; player++) {
            updatePlayer2(player);
            int row = order[27];
            hitFlags[player] = -1;
            for (int lane = 0; lane < 3; lane++) {
                // Only the row at order[27] is tested. The depth window equals this tick's
                // scrollSpeed, which is the distance every row moved this tick. Values 0..19 are
                // items not yet taken.
                if (bricks[row].trio[lane] < 20 && bricks[row].trio[lane] >= 0 && abs(players[player].trackA.third - bricks[row].initialSlot.third) <= scrollSpeed) {
                    // Lane centres sit at -3/4, 0 and +3/4 of maxVelocity. For example,
                    // maxVelocity 200 gives -150, 0 and 150, and a hit needs countD within 119 of
                    // that centre.
                    int laneOffset = (lane - 1) * maxVelocity * 3 / 4;
                    if (abs(players[player].countD - laneOffset) < 120) {
                        // Kind 5 takes no score. It pins the player's depth to the row and sets
                        // phase3 to 4. kills only counts when completed[0] is 0 and the player is
                        // within 49 of the centre.
                        if (bricks[row].trio[lane] == 5) {
                            if (players[0].trackA.third < bricks[row].initialSlot.third) {
                                players[0].trackA.third = bricks[row].initialSlot.third;
                            }
                            if (completed[0] == 0 && abs(players[0].countD) < 50) {
                                kills++;
                            }
                            phase3 = 4;
                        } else {
                            score2 += baseScore[difficulty] * multiplier;
                            // Kind 10 continues any streak without changing the current kind. Any
                            // other new kind becomes current and resets streak to 0.
                            if (cameraHeight2 != bricks[row].trio[lane] && bricks[row].trio[lane] != 10) {
                                cameraHeight2 = bricks[row].trio[lane];
                                streak = 0;
                            } else {
                                streak++;
                                flashTimer = 5;
                                if (bestStreak < streak) {
                                    bestStreak = streak;
                                }
                                if (streak < comboLimit[difficulty]) {
                                    hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                                } else {
                                    hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                                }
                                score2 += hitScore;
                            }
                            if (bricks[row].trio[lane] == 10) {
                                chainCount++;
                                hook(50, 50, effectId);
                                targetIndex = 0;
                                explosionFrame = 0;
                            } else {
                                hitCounts[bricks[row].trio[lane]]++;
                            }
                            // Adding 20 marks the item as taken. The "< 20" test above then skips
                            // it on later ticks, and drawSegment still sees it as 10 or more.
                            bricks[row].trio[lane] += 20;
                        }
                    } else {
                        // An occupied lane the player is not in still adds the base score.
                        score2 += baseScore[difficulty] * multiplier;
                    }
                }
            }
        }
        updateGauges();
    }

    void updatePlayer2(int player) {
        // countA is half the remaining distance to the lane target flagB * maxVelocity/2, so
        // countD eases in. For example, with maxVelocity 200 and flagB 1, countD goes 0, 50, 75,
        // 87 and so on toward 100.
        players[player].countA = (players[player].flagB * (maxVelocity >> 1) - players[player].countD) / 2;
        players[player].countD += players[player].countA;
        basePoint.x = bricks[order[27]].finalSlot.first + (bricks[order[27]].finalSlot.first - bricks[order[28]].finalSlot.first) * spawnTimer2 / cycleLength;
        basePoint.y = bricks[order[27]].finalSlot.second + (bricks[order[27]].finalSlot.second - bricks[order[28]].finalSlot.second) * spawnTimer2 / cycleLength;
        workPoint.x = bricks[order[27]].initialSlot.first + (bricks[order[27]].initialSlot.first - bricks[order[28]].initialSlot.first) * spawnTimer2 / cycleLength;
        workPoint.y = bricks[order[27]].initialSlot.second + (bricks[order[27]].initialSlot.second - bricks[order[28]].initialSlot.second) * spawnTimer2 / cycleLength;
        // The lateral offset is applied along the row's finalSlot direction, scaled by countD /
        // maxVelocity.
        players[player].trackA.first = workPoint.x + basePoint.x * players[player].countD / maxVelocity;
        players[player].trackA.second = workPoint.y + basePoint.y * players[player].countD / maxVelocity;
    }

    void updateGauges() {
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }
        // The ring angle steps by 4 and repeats every 90 frames (0..356). Gauge 2 below steps by 6
        // and repeats every 60 frames.
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 70, frameCounter % 90 * 4, 2);
        for (int i = 0; i < effectEmitters[0].pointCount; i += 2) {
            // Halving the first two coordinates of every even-indexed vertex alternates long and
            // short points around the ring.
            effectEmitters[0].points[i].first = effectEmitters[0].points[i].first >> 1;
            effectEmitters[0].points[i].second = effectEmitters[0].points[i].second >> 1;
        }
        initRing(effectEmitters[1], effectEmitters[1].headKey, 5, 70, frameCounter % 90 * 4, 2);
        // angle3 stays within 0..359.
        angle3 += 10;
        if (angle3 >= 360) {
            angle3 -= 360;
        }
        for (int i = 0; i < effectEmitters[1].pointCount; i++) {
            effectEmitters[1].points[i].copyFrom(rotateZ(effectEmitters[1].points[i], angle3));
        }
        initRing(effectEmitters[2], effectEmitters[2].headKey, 4, 50, frameCounter % 60 * 6, 2);
    }

    void drawScene() {
        updateTrack();
        copyBuffer(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        basePoint.copyFrom(bricks[order[5]].thirdCounter);
        angle += 37 + scrollSpeed / 100;
        sparkSpeed = 5 + scrollSpeed / 100;
        int slot = 0;
        // At most one spark is started per frame. Once all 24 are active, none is added.
        while (slot < 24) {
            if (sparks[slot].active != 0) {
                slot++;
                continue;
            }
            sparks[slot].velocityX = sparkSpeed * sin(angle) >> 10;
            sparks[slot].velocityY = sparkSpeed * cos(angle) >> 10;
            sparks[slot].offsetX = 10 * sin(angle) >> 10;
            sparks[slot].offsetY = 10 * cos(angle) >> 10;
            sparks[slot].active = 1;
            break;
        }
        setColorRgb(77, 177, 255);
        for (int i = 0; i < 24; i++) {
            if (sparks[i].active == 1) {
                sparks[i].offsetX += sparks[i].velocityX;
                sparks[i].offsetY += sparks[i].velocityY;
                workPoint.x = basePoint.x + sparks[i].offsetX;
                workPoint.y = basePoint.y + sparks[i].offsetY;
                // A spark that leaves the screen is still drawn this frame and freed for the next.
                if (workPoint.x < 0 || workPoint.x > screenWidth) {
                    sparks[i].active = 0;
                }
                if (workPoint.y < 0 || workPoint.y > screenHeight) {
                    sparks[i].active = 0;
                }
                int radius = abs(sparks[i].offsetX) / 10;
                fillOval(workPoint.x - radius, workPoint.y - radius, radius * 2, radius * 2);
            }
        }
        drawTrack();
        if (cameraHeight2 >= 0) {
            // The vertical bob cycles through 0, 2 and 4 pixels.
            int bob = frameCounter % 3 * 2;
            drawImageAligned(digitImages2[cameraHeight2], 55, screenHeight - 30 + bob, 272);
            drawImageAligned(digitImages[0], 55, screenHeight - 50 + bob, 272);
        }
        drawHud();
        drawScore();
        drawGauge(screenWidth - 70, 40);
    }

    void drawTrack() {
        int[] xs = new int[4];
        int[] ys = new int[4];
        // Only slots 8..28 are drawn. The neighbour is found by brick index, wrapping from 0 to
        // 29, not by slot order.
        for (int slot = 8; slot < 29; slot++) {
            int brick = order[slot];
            if (rowY[brick] < 500) {
                int previous = brick - 1;
                if (previous < 0) {
                    previous = 29;
                }
                xs[0] = bricks[brick].firstCounter.x;
                ys[0] = bricks[brick].firstCounter.y;
                xs[1] = bricks[previous].firstCounter.x;
                ys[1] = bricks[previous].firstCounter.y;
                xs[2] = bricks[previous].secondCounter.x;
                ys[2] = bricks[previous].secondCounter.y;
                xs[3] = bricks[brick].secondCounter.x;
                ys[3] = bricks[brick].secondCounter.y;
                // When the near edge lies below the far edge on screen, the edge is drawn first
                // and the fill covers it. Otherwise the edge is drawn on top.
                if (ys[0] > ys[1]) {
                    drawSegmentEdge(brick);
                    setColorRgb(128, 128, 128);
                } else {
                    int shade = bricks[brick].color * 16;
                    setColor(bricks[brick].color);
                }
                fillPolygon(xs, ys, 4);
                if (ys[0] <= ys[1]) {
                    drawSegmentEdge(brick);
                }
                // The opponent is drawn right after the row in slot 27, so rows later in the loop
                // paint over it.
                if (slot == 27) {
                    basePoint.copyFrom(projectPoint(opponents[0].board, camera, viewport2));
                    setColorRgb(128, 128, 128);
                    fillArc(basePoint.x - 8, basePoint.y - 4, 17, 9, 0, 360);
                    drawOpponent(opponents[0], viewport2, camera);
                    // The explosion set up on collecting kind 10 plays four frames, then
                    // targetIndex returns to -1.
                    if (targetIndex >= 0) {
                        dropX = opponents[targetIndex].markers[0].screenPos.x;
                        dropY = opponents[targetIndex].markers[0].screenPos.y;
                        drawImageAligned(explosionImages[explosionFrame], dropX, dropY, 65552);
                        explosionFrame++;
                        if (explosionFrame == 4) {
                            explosionFrame = 0;
                            targetIndex = -1;
                        }
                    }
                }
            }
        }
    }
}
