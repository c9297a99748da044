import app.state.Table20;
import app.state.Context;
import app.state.Slots;
import app.state.Tracker;
import app.state.Link;
import app.state.Attributes;
import app.state.Vector3;
import app.state.Camera;
import app.state.GameState;
import app.state.Coords;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Height values grow downward. Platform and enemy slots use -1 (countA or mode) to mark a slot
 * free.
 */
class GameCanvas extends Canvas implements Runnable {

    Mose2 midlet;
    Graphics screenGraphics;
    Graphics bufferGraphics;

    int score = 0;
    Coords pointA;
    Coords pointB;
    Coords pointC;
    Coords pointD;
    public final int[] bonusMultipliers;
    public final int[] comboLimit;
    public final int[] bonusGainA;
    public final int[] spawnInterval;
    public final int[] baseScore;
    Attributes projection;
    Slots camera;
    GameState[] menuItems;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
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
    int spawnTimer2;
    int multiplier;
    int spawnDelay;
    int spawnRate;
    int baseSpawnDelay;
    int spawnRange;
    int[] order;
    int scrollSpeed;
    Vector3 v20;
    public final int[][] cellGrid;
    int bonusTimer;
    int gridIndex;
    int baseY;
    int[][] flags;
    int[] hitCounts;
    int[] lanes;
    int flashTimer;
    int hitScore;
    Context[] effectEmitters;
    int angle3;
    int scoreRoll;
    int offsetX;
    Link[] items;
    Camera[] enemies7;
    int boostUsed;
    int boostLimit;
    int[] particleTimers;
    int hitTarget;
    int lastItemIndex;
    int lastSpawnDelta;
    int dirFlag;
    int offsetY;
    int angle2;
    int aimTimer;
    int[][] boardCells;
    int explosionFrame;
    int targetIndex;
    int skyColor;
    int angle;
    Coords[] anchors;
    Image background;
    Image[] digitImages;
    Image[] explosionImages;
    Image[] carImages;
    Image[] iconImages2;
    Image[] badgeImages2;
    Image[] barImages;
    Image[] badgeImages4;
    int animFrame3;
    int frameIndex2;
    int activeCount;
    Image[] spikeImages;
    Image[] iconImages4;
    int[] loadedFlags;
    int cameraHeight;
    static int[][] bodyOffsetsA = {
        {5, 90, 49, 24, -98, -95, -98},
        {2, 93, 52, 22, -109, -92, -103},
        {2, 87, 50, 14, -95, -103, -95},
        {1, 89, 50, 14, -95, -91, -95}
    };
    int animFrame2;
    String statusText;
    String hintText;
    public final int gameWidth;
    int deathCount;
    public final int flashCount;
    public final int tileSize;
    public final int screenHeight3;
    Vector3 v21;

    void handleFire(int i) {
        switch (i) {
            case -5:
            case '5':
                // A new boost can start only after the previous one has fully run out. flags[0][0]
                // counts boosts until flags[0][1] latches, which needs score2 of 100 or more by
                // the third boost.
                if (this.boostUsed == 0) {
                    boostUsed = boostLimit;
                    if (flags[0][1] == 0) {
                        flags[0][0]++;
                        if (score2 >= 100 && flags[0][0] <= 3) {
                            flags[0][1] = 1;
                            return;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    void initLevel3() {
        setBounds(projection, 0, 2, 100, 100);
        resetState();
        if (playerCount == 0) {
            spawnRate = menuItems[0].costs[0];
        } else {
            spawnRate = (menuItems[0].costs[0] + menuItems[0].costs[0]) / 2;
        }
        baseSpawnDelay = 80;
        // spawnRange shrinks as spawnRate grows. A spawnRate of 30 gives 70, so the first mode 10
        // enemy waits 80 plus randomRange(0, 70) frames.
        spawnRange = (100 * (100 - spawnRate)) / 100;
        spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
        if (playerCount == 0 && mode == 1) {
            level = 5;
        }
        for (int i = 0; i < 20; i++) {
            items[i].reset();
        }

        // countA -1 marks a platform slot free, and order starts as the identity.
        for (int i = 0; i < 20; i++) {
            items[i].countA = -1;
            order[i] = i;
        }
        boostUsed = 0;
        boostLimit = 5;
        lastItemIndex = -1;
        lastSpawnDelta = 0;
        reseedRandom();
        for (int i = 0; i < 5; i++) {
            // With lastItemIndex at -1 and all slots free, the first call puts the starting
            // platform in slot 0 at x -6000, width 5000, height 0. The next four chain on after
            // it.
            spawnObstacle2();
        }
        for (int i = 0; i < 10; i++) {
            enemies7[i].reset();
        }
        // mode -1 marks an enemy slot free.
        for (int i = 0; i < 10; i++) {
            enemies7[i].mode = -1;
        }
        // The player starts 1000 into that first platform at its height, moving right by 5, with
        // gravity 220.
        players[0].trackA.first = items[0].headSlot.first + 1000;
        players[0].trackA.second = items[0].headSlot.second;
        players[0].trackA.third = 0;
        players[0].trackD.copyFrom(players[0].trackA);
        players[0].trackB.first = 5;
        players[0].trackB.second = 0;
        players[0].trackB.third = 0;
        players[0].trackC.first = 0;
        players[0].trackC.second = 220;
        players[0].trackC.third = 0;
        hitTarget = 0;
        scrollSpeed = 500;
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }
        angle3 = 0;
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 1000, 45, 2);
        for (int i = 0; i < effectEmitters[0].stateA; i += 2) {
            effectEmitters[0].keys[i].first /= 2;
            effectEmitters[0].keys[i].second /= 2;
        }
        initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 1000, 45, 0);
        initRing(effectEmitters[2], effectEmitters[0].headKey, 12, 800, 0, 2);
        for (int i = 0; i < effectEmitters[2].stateA; i += 3) {
            effectEmitters[2].keys[i].first /= 2;
            effectEmitters[2].keys[i].second /= 2;
        }
    }

    boolean prepareScene() {
        skyColor = packRgb(219, 247, 250);
        setColor(skyColor);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
        angle = 0;
        anchors[0].x = centerX;
        anchors[0].y = centerY;
        // Icons load only once. releaseImages5 clears flag 9 so the next call reloads them.
        if (loadedFlags[9] == 0) {
            for (int i = 0; i < 6; i++) {
                imageName = (new StringBuffer()).append("i_J").append(i).toString();
                iconImages2[i] = loadImage(imageName);
            }

            loadedFlags[9] = 1;
        }
        return true;
    }

    void releaseImages5() {
        if (loadedFlags[9] == 1) {
            for (int i = 0; i < 6; i++) {
                iconImages2[i] = null;
            }

            loadedFlags[9] = 0;
        }
    }

    void updateFrame3() {
        spawnTimer2 += scrollSpeed;
        // A platform spawns each time the summed scroll distance passes 3000. At speed 500 that is
        // every 7th frame, since 6 × 500 is not above 3000. The level rises after 31 + level
        // spawns, and only then is scrollSpeed recomputed.
        if (spawnTimer2 > 3000) {
            spawnTimer2 = 0;
            spawnObstacle2();
            if (levelTimer < 30 + level) {
                levelTimer++;
            } else {
                if (level < maxLevel2) {
                    level++;
                }
                scrollSpeed = 500 + level * 10;
                levelTimer = 0;
            }
        }
        // Passive score is paid once every spawnInterval[difficulty] + 1 frames.
        if (gearTimer < spawnInterval[difficulty]) {
            gearTimer++;
        } else {
            score2 += bonusGainA[difficulty] * multiplier;
            gearTimer = 0;
        }
        spawnEnemy(0);
        updatePhysics(0);
        updateRotors();
    }

    void spawnEnemy(int i) {
        if (cooldown2 == 0) {
            int j = 0;
            do {
                // The first free slot (mode < 0) is taken. When all 10 are busy nothing spawns,
                // but the cooldown still restarts.
                if (j >= 10) {
                    break;
                }
                if (enemies7[j].mode >= 0) {
                    j++;
                    continue;
                }
                enemies7[j].position.first = 15000;
                enemies7[j].position.second = -8000 + (randomRange(0, 5) - 2) * 500;
                enemies7[j].position.third = 0;
                enemies7[j].velocity.first = -500;
                enemies7[j].velocity.second = 0;
                enemies7[j].velocity.third = 0;
                enemies7[j].width = 1000;
                enemies7[j].height = 0;
                if (i == 0) {
                    // The mode 10 enemy appears only when spawnDelay has run out. Otherwise mode 1
                    // grows likelier as level rises, since the threshold is 90 - level.
                    if (spawnDelay == 0) {
                        enemies7[j].mode = 10;
                        spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
                    } else if (randomRange(0, 100) > 90 - level) {
                        enemies7[j].mode = 1;
                    } else {
                        enemies7[j].mode = 0;
                    }
                } else if (randomRange(0, 100) > 90 - level) {
                    enemies7[j].mode = 1;
                } else {
                    enemies7[j].mode = 0;
                }
                break;
            } while (true);
            cooldown2 = randomRange(35, 40);
        } else {
            cooldown2--;
        }
        // spawnDelay counts down every frame, even for callers that pass a nonzero i.
        if (spawnDelay > 0) {
            spawnDelay--;
        }
    }


    void updatePhysics(int variant) {
        for (int i = 0; i < 20; i++) {
            if (items[i].countA >= 0) {
                if (boostUsed == 0) {
                    items[i].tailSlot.second = 0;
                } else if (boostUsed == boostLimit) {
                    // A boost sets each live platform's vertical speed to -2 × height /
                    // boostLimit, but only on the frame when boostUsed still equals boostLimit.
                    // That speed holds while boostUsed counts down and is cleared at 0, so it acts
                    // for boostLimit frames and mirrors the platform about height 0. With height
                    // 3000 and boostLimit 5 the speed is -1200 for 5 frames, ending at -3000.
                    // Integer division can leave a few units over.
                    particleTimers[i] = items[i].headSlot.second / boostLimit;
                    items[i].tailSlot.second = -particleTimers[i] * 2;
                }
                // Platforms scroll left by scrollSpeed and are freed once their right end passes
                // -12000.
                items[i].headSlot.first += -scrollSpeed;
                items[i].headSlot.second += items[i].tailSlot.second;
                if (items[i].headSlot.first + items[i].countB < -12000) {
                    items[i].countA = -1;
                }
            }
        }

        if (boostUsed > 0) {
            boostUsed--;
        }
        // Sort item indices by descending height
        for (int m = 0; m < 20; m++) {
            // This exchange sort covers all 20 slots, free ones included. Positive height is
            // downward, so the lowest platforms come first and are drawn first, and higher ones
            // paint over them.
            for (int n = m + 1; n < 20; n++) {
                if (items[order[m]].headSlot.second < items[order[n]].headSlot.second) {
                    int swap = order[m];
                    order[m] = order[n];
                    order[n] = swap;
                }
            }

        }

        // hitTarget is dropped once the player's x passes the right end of its platform. A value
        // of -1 means the player is unsupported.
        if (hitTarget >= 0 && players[0].trackA.first > items[hitTarget].headSlot.first + items[hitTarget].countB) {
            hitTarget = -1;
        }
        // Gravity is scaled by (500 - costs[1]) / 500, so with costs[1] = 100 the 220 set in
        // initLevel3 becomes 176 per frame. Height grows downward, and a player past 10000 has
        // fallen out, which sets phase3 to 4.
        int fall = (players[0].trackC.second * (500 - menuItems[0].costs[1])) / 500;
        players[0].trackB.second += fall;
        players[0].trackA.second += players[0].trackB.second;
        // flags[1][1] counts rises that start without support. flags[1][0] latches so each rise
        // counts once, and the first frame that ends such a rise pays baseScore once.
        if (hitTarget == -1 && players[0].trackB.second < 0) {
            if (flags[1][0] == 0) {
                flags[1][1]++;
            }
            flags[1][0] = 1;
        } else {
            if (flags[1][0] == 1) {
                score2 += baseScore[difficulty] * multiplier;
            }
            flags[1][0] = 0;
        }
        if (players[0].trackA.second > 10000) {
            phase3 = 4;
        }
        for (int n = 0; n < 10; n++) {
            if (enemies7[n].mode >= 0) {
                enemies7[n].position.first += enemies7[n].velocity.first;
                enemies7[n].position.second += enemies7[n].velocity.second;
                if (enemies7[n].height > 0) {
                    if (enemies7[n].height < 5) {
                        enemies7[n].height++;
                    } else {
                        enemies7[n].mode = -1;
                    }
                } else {
                    if (enemies7[n].position.first < -12000) {
                        enemies7[n].mode = -1;
                    }
                    // The hit box reaches 1500 either side on x and 2000 either side of a point
                    // 1500 above the player.
                    if (abs(players[0].trackA.first - enemies7[n].position.first) < 1500 && abs((players[0].trackA.second - 1500) - enemies7[n].position.second) < 2000) {
                        score2 += baseScore[difficulty] * multiplier;
                        if (enemies7[n].mode == 10) {
                            hitCount++;
                            if (variant == 0) {
                                hook(50, 50, effectId);
                            }
                            targetIndex = n;
                            explosionFrame = 0;
                        } else {
                            // Only modes 0 and 1 reach here, so hitCounts needs at least two
                            // entries.
                            hitCounts[enemies7[n].mode]++;
                        }
                        if (enemies7[n].mode == 1) {
                            streak = 0;
                        } else {
                            streak++;
                            flashTimer = 5;
                            if (bestStreak < streak) {
                                bestStreak = streak;
                            }
                            // Combo pay is streak × bonus × multiplier, capped at comboLimit ×
                            // bonus × multiplier. With bonus 10, limit 5 and multiplier 2, this
                            // gives 60 at streak 3 and 100 from streak 5 on. Mode 1 enemies reset
                            // the streak instead.
                            if (streak < comboLimit[difficulty]) {
                                hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                            } else {
                                hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                            }
                            score2 += hitScore;
                        }
                        // A hit enemy stops colliding, because height > 0 runs a fade that frees
                        // the slot once height reaches 5.
                        enemies7[n].height = 1;
                    }
                }
            }
        }

        for (int n = 0; n < 20; n++) {
            if (items[n].countA >= 0 && players[0].trackA.first >= items[n].headSlot.first && players[0].trackA.first <= items[n].headSlot.first + items[n].countB) {
                if (players[0].trackA.second >= items[n].headSlot.second) {
                    // A landing counts only if the player's previous height (position minus speed)
                    // was at or above the platform's previous top. For a platform moving down, the
                    // check uses the platform's current top instead.
                    if (items[n].tailSlot.second <= 0 && players[0].trackA.second - players[0].trackB.second <= items[n].headSlot.second - items[n].tailSlot.second) {
                        players[0].trackA.second = items[n].headSlot.second;
                        hitTarget = n;
                        // The player takes the platform's vertical speed scaled by (2000 +
                        // costs[2]) / 2000. With costs[2] = 500, a platform rising at -1200
                        // launches the player at -1500.
                        players[0].trackB.second = (items[n].tailSlot.second * (2000 + menuItems[0].costs[2])) / 2000;
                    } else if (items[n].tailSlot.second > 0 && players[0].trackA.second - players[0].trackB.second <= items[n].headSlot.second) {
                        players[0].trackA.second = items[n].headSlot.second;
                        hitTarget = n;
                        players[0].trackB.second = (items[n].tailSlot.second * (2000 + menuItems[0].costs[2])) / 2000;
                    }
                }
                // The shadow height follows every platform under the player's x, whether the
                // player landed or not. Where spans overlap, the highest slot index wins.
                players[0].trackD.first = players[0].trackA.first;
                players[0].trackD.third = players[0].trackA.third;
                players[0].trackD.second = items[n].headSlot.second;
            }
        }

    }

    void updateRotors() {
        // angle3 advances 10 degrees per frame and wraps. Emitter 1 is rebuilt before each
        // rotation, so rotations do not pile up.
        angle3 += 10;
        if (angle3 >= 360) {
            angle3 -= 360;
        }
        initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 1000, 45, 0);
        for (int i = 0; i < effectEmitters[1].stateA; i++) {
            effectEmitters[1].keys[i].copyFrom(rotateY(effectEmitters[1].keys[i], angle3));
        }

        initRing(effectEmitters[2], effectEmitters[0].headKey, 4, 1000, angle3, 2);
    }

    void renderScene2() {
        camera.slotA.first = -300 * level;
        // The camera follows the player's height at quarter scale.
        camera.slotA.second = (players[0].trackA.second >> 2) - 15000;
        camera.slotA.third = 20000;
        camera.slotB.first = 100 * level;
        camera.slotB.second = (players[0].trackA.second >> 2) - 5000;
        camera.slotB.third = 0;
        v20.first = 0;
        v20.second = -1000;
        v20.third = 0;
        if (phase3 == 1) {
            // In phase3 1 the eye starts offset by 15000 per axis at level2 0 and settles as
            // level2 reaches 30.
            camera.slotA.first += (30 - level2) * 500;
            camera.slotA.second -= (30 - level2) * 500;
            camera.slotA.third += (30 - level2) * 500;
            camera.slotA.copyFrom(rotateY(camera.slotA, (30 - level2) * 2));
            v20.copyFrom(rotateZ(v20, (30 - level2) * 5));
        }
        if (players[0].trackA.second < -3000) {
            // + binds tighter than >>, so the camera backs off by half of how far the player is
            // above -3000. At -5000, both coordinates shift by 1000.
            camera.slotA.third -= players[0].trackA.second + 3000 >> 1;
            camera.slotA.second -= players[0].trackA.second + 3000 >> 1;
        }
        if (mode == 1) {
            // The camera sways about X. aimTimer is a target angle of at most 25 that angle2
            // approaches by 1 per frame. Once it is reached the target is cleared, angle2 walks
            // back to 0, and a new target is drawn.
            if (angle2 == 0 && aimTimer == 0) {
                aimTimer = randomRange(5, 10 + level);
                if (aimTimer > 25) {
                    aimTimer = 25;
                }
            } else if (aimTimer > angle2) {
                angle2++;
            } else if (aimTimer < angle2) {
                angle2--;
            } else {
                aimTimer = 0;
            }
            camera.slotA.copyFrom(rotateX(camera.slotA, angle2));
        }
        updateTransform(camera, v20);
        drawIntro();
        renderSprites(0);
        if (level < 2) {
            // The bob offset cycles through 0, 2 and 4.
            int i = (frameCounter % 3) * 2;
            drawImageAligned(digitImages[3], 55, screenHeight - 30, 272);
            drawImageAligned(digitImages[1], 45, (screenHeight - 45) + i, 256);
            drawImageAligned(digitImages[0], 55, (screenHeight - 60) + i, 272);
        }
        drawPlayerStatus();
        drawHud();
        drawCombo(screenWidth - 70, 40);
    }

    void renderSprites(int i) {
        final Vector3 vec = new Vector3();
        final Vector3 vec2 = new Vector3();
        final int[] xs = new int[4];
        final int[] ys = new int[4];
        final Context context = new Context();
        final Table20 table20 = new Table20();
        vec.second = 0;
        vec.third = -2000;
        vec.first = -20000;
        pointA.copyFrom(transformPoint(vec, projection, camera));
        vec.first = 30000;
        pointB.copyFrom(transformPoint(vec, projection, camera));
        setColorRgb(110, 232, 221);
        // The ground line at height 0 is drawn three pixels thick.
        drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
        drawLine(pointA.x, pointA.y + 1, pointB.x, pointB.y + 1);
        drawLine(pointA.x, pointA.y - 1, pointB.x, pointB.y - 1);
        for (int j = 0; j < 10; j++) {
            if (enemies7[j].mode < 0) {
                continue;
            }
            // The hit mode 10 enemy plays four explosion frames, then its slot is freed.
            if (targetIndex == j) {
                pointA.copyFrom(transformPoint(enemies7[j].position, projection, camera));
                drawImageAligned(explosionImages[explosionFrame], pointA.x, pointA.y, 65552);
                explosionFrame++;
                if (explosionFrame == 4) {
                    explosionFrame = 0;
                    targetIndex = -1;
                    enemies7[j].mode = -1;
                }
                continue;
            }
            if (enemies7[j].mode == 10) {
                if (enemies7[j].height == 0) {
                    drawRingAt(effectEmitters[1], enemies7[j].position, packRgb(0, 0, 0));
                    continue;
                }
                context.copyFrom(effectEmitters[1]);
            } else {
                context.copyFrom(effectEmitters[2]);
            }
            context.headKey.copyFrom(enemies7[j].position);
            table20.copyFrom(buildShape(context, projection, camera));
            if (enemies7[j].height > 0) {
                context.headKey.copyFrom(enemies7[j].position);
                table20.copyFrom(buildShape(context, projection, camera));
                setColorRgb(0, 0, 0);
                drawPolygon(table20.valuesA, table20.valuesB, table20.count);
            } else {
                buildSpinSlice(context, enemies7[j].position, enemies7[j].mode);
            }
        }

        for (int j = 0; j < 20; j++) {
            int k = order[j];
            if (items[k].countA >= 0) {
                vec.first = items[k].headSlot.first + (items[k].countB >> 1);
                vec.second = items[k].headSlot.second;
                vec.third = items[k].headSlot.third - 2000;
                pointA.copyFrom(transformPoint(vec, projection, camera));
                vec.first = items[k].headSlot.first + (items[k].countB >> 1);
                vec.second = 0;
                vec.third = items[k].headSlot.third - 2000;
                pointB.copyFrom(transformPoint(vec, projection, camera));
                setColorRgb(110, 232, 221);
                drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
                vec.first = items[k].headSlot.first;
                vec.second = items[k].headSlot.second;
                vec.third = items[k].headSlot.third - 2000;
                pointA.copyFrom(transformPoint(vec, projection, camera));
                vec.first = items[k].headSlot.first + items[k].countB;
                vec.second = items[k].headSlot.second;
                vec.third = items[k].headSlot.third - 2000;
                pointB.copyFrom(transformPoint(vec, projection, camera));
                vec.first = items[k].headSlot.first;
                vec.second = items[k].headSlot.second;
                vec.third = items[k].headSlot.third + 2000;
                pointC.copyFrom(transformPoint(vec, projection, camera));
                vec.first = items[k].headSlot.first + items[k].countB;
                vec.second = items[k].headSlot.second;
                vec.third = items[k].headSlot.third + 2000;
                pointD.copyFrom(transformPoint(vec, projection, camera));
                xs[0] = pointA.x;
                ys[0] = pointA.y;
                xs[1] = pointB.x;
                ys[1] = pointB.y;
                // Corners go A, B, D, C around the slab so the quad does not cross itself.
                xs[2] = pointD.x;
                ys[2] = pointD.y;
                xs[3] = pointC.x;
                ys[3] = pointC.y;
                setColorRgb(255, 192, 60);
                fillPolygon(xs, ys, 4);
                setColorRgb(68, 168, 108);
                drawPolygon(xs, ys, 4);
            }
        }

        if (players[0].trackD.second >= players[0].trackA.second) {
            // The shadow shrinks by 1/32 of the gap, so a gap of 6400 gives size 800. It is drawn
            // only when the shadow height is at or below the player.
            int size = 1000 - ((players[0].trackD.second - players[0].trackA.second) >> 5);
            initRing(context, players[0].trackD, 12, size, 0, 1);
            table20.copyFrom(buildShape(context, projection, camera));
            setColorRgb(128, 128, 128);
            fillPolygon(table20.valuesA, table20.valuesB, table20.count);
        }
        menuItems[0].board.copyFrom(players[0].trackA);
        // The character is drawn 600 above the player's point.
        menuItems[0].board.second -= 600;
        vec.first = 1000;
        vec.second = 0;
        vec.third = 0;
        vec2.first = 0;
        vec2.second = 1000;
        vec2.third = 0;
        menuItems[0].map.copyFrom(buildMatrix(1000, vec, vec2));
        advanceAnimation(menuItems[0]);
        renderCharacter(menuItems[0], camera, projection);
    }

    void drawIntro() {
        // phase2 3 only copies the finished background. 0 draws the backdrop once, 1 slides the
        // intro layer in, and 2 keeps animating.
        if (phase2 == 3) {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
            return;
        }
        angle += 2;
        if (angle > 360) {
            angle -= 360;
        }
        if (phase2 == 0) {
            setColor(skyColor);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            for (int i = 0; i < 3; i++) {
                drawImageAligned(iconImages2[0], 108 * i, centerY - 60, 256);
            }

            drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
            phase2 = 1;
        } else {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        }
        if (menuFlag == 0) {
            pointB.y = 0;
        } else if (phase3 == 1) {
            // The slide offset is (30 - level2) × 10: 300 at level2 0 and 0 at 30, when phase2
            // moves to 2.
            pointB.y = (30 - level2) * 10;
        } else {
            pointB.y = 0;
        }
        if (phase2 == 1) {
            pointA.x = centerX;
            pointA.y = centerY + pointB.y;
            drawImageAligned(iconImages2[1], pointA.x - 106, pointA.y + 34, 256);
            drawImageAligned(iconImages2[2], pointA.x - 11, pointA.y + 67, 256);
            drawImageAligned(iconImages2[4], pointA.x - 81, pointA.y + 115, 256);
            if (pointB.y == 0) {
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                phase2 = 2;
            }
        }
        // The factor before >> 10 sets how far each floating image sways.
        pointA.x = centerX + ((5 * sin(angle)) >> 10);
        pointA.y = (centerY - pointB.y) + ((10 * cos(angle)) >> 10);
        drawImageAligned(iconImages2[3], pointA.x - 108, pointA.y - 42, 256);
        pointA.x = centerX + ((10 * sin(angle)) >> 10);
        pointA.y = (centerY - pointB.y) + ((20 * cos(angle)) >> 10);
        drawImageAligned(iconImages2[3], pointA.x - 84, pointA.y - 35, 256);
        pointA.x = centerX + ((10 * cos(angle)) >> 10);
        pointA.y = (centerY - pointB.y) + ((10 * sin(angle)) >> 10);
        drawImageAligned(iconImages2[3], pointA.x - 91, pointA.y - 99, 256);
        drawImageAligned(iconImages2[4], pointA.x + 14, pointA.y - 56, 256);
        drawImageAligned(iconImages2[4], pointA.x + 54, pointA.y - 53, 256);
        drawImageAligned(iconImages2[5], pointA.x + 31, pointA.y - 72, 256);
        pointA.x = (centerX - 25) + ((20 * sin(angle)) >> 10);
        pointA.y = (centerY - pointB.y) - 119 + ((10 * cos(angle)) >> 10);
        drawImageAligned(carImages[2], pointA.x, pointA.y + 15, 256);
        drawImageAligned(carImages[1], pointA.x + 12, pointA.y + 4, 256);
        drawImageAligned(carImages[0], pointA.x + 41, pointA.y - 2, 256);
        drawImageAligned(carImages[1], pointA.x + 79, pointA.y + 16, 256);
        // With menuFlag 0 the intro is drawn once and then frozen in phase2 3.
        if (menuFlag == 0) {
            drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
            phase2 = 3;
        }
    }

    void spawnObstacle2() {
        // i = 1 limits each call to one platform. With no free slot, nothing spawns.
        int i = 1;
        for (int j = 0; j < 20; j++) {
            if (items[j].countA == -1) {
                if (lastItemIndex < 0) {
                    items[j].headSlot.first = -6000;
                    items[j].headSlot.second = 0;
                    items[j].headSlot.third = 0;
                    items[j].tailSlot.first = -6000;
                    items[j].tailSlot.second = 0;
                    items[j].tailSlot.third = 0;
                    items[j].countB = 5000;
                } else {
                    // Each new platform starts where the previous one ends, so the track has no
                    // horizontal gaps.
                    items[j].headSlot.first = items[lastItemIndex].headSlot.first + items[lastItemIndex].countB;
                    int k;
                    // The rare branch subtracts 3 instead of 5, so its lowest roll gives -3000
                    // rather than -5000.
                    if (randomRange(0, 100) < 95 + level / 2) {
                        k = (randomRange(0, 11) - 5) * 1000;
                    } else {
                        k = (randomRange(0, 9) - 3) * 1000;
                    }
                    items[j].headSlot.second = k;
                    lastSpawnDelta = k;
                    // Width shrinks with level. At level 2 with a roll of 20, it is 7000 + 2000 -
                    // 100 = 8900.
                    if (level < 3) {
                        items[j].countB = 7000 + randomRange(10, 30) * 100 - (level * 50);
                    } else if (level < 7) {
                        items[j].countB = 7000 + randomRange(5, 30) * 100 - (level * 100);
                    } else {
                        items[j].countB = 7000 + randomRange(0, 30) * 100 - (level * 150);
                    }
                    items[j].tailSlot.first = -500;
                    items[j].tailSlot.second = 0;
                }
                items[j].countA = 1;
                lastItemIndex = j;
                if (--i <= 0) {
                    return;
                }
            }
        }

    }

    void setDirection(int i) {
        // Each direction accepts a negative key code or its numeric key. Other keys leave dirFlag
        // unchanged.
        switch (i) {
            case -4:
            case '6':
                dirFlag = 2;
                return;

            case -3:
            case '4':
                dirFlag = 1;
                return;
        }
    }
}
