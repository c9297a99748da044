import app.state.Attributes;
import app.state.Channel;
import app.state.Context;
import app.state.Coords;
import app.state.GameState;
import app.state.MoveState;
import app.state.Placement;
import app.state.Progress;
import app.state.Slots;
import app.state.Tracker;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    Font font;
    Graphics bufferGraphics;
    Coords pointA;
    Coords pointB;
    Coords pointC;
    Coords pointD;
    public final int[] bonusMultipliers;
    public final int[] comboLimit;
    public final int[] bonusGainA;
    public final int[] baseScore;
    Attributes camera;
    Slots viewport2;
    GameState[] opponents;
    int screenWidth;
    int screenHeight;
    int statusTextX;
    int statusTextY;
    int nextState;
    int phase3;
    byte effectId;
    String imageName;
    int playerCount;
    int difficulty;
    int mode;
    int menuState;
    Tracker[] players;
    int score;
    int streak;
    int bestStreak;
    int hitCount;
    int level;
    int maxLevel;
    int levelTimer;
    int multiplier;
    int spawnDelay;
    int spawnRate;
    int baseSpawnDelay;
    int spawnRange;
    int[] order;
    int cameraHeight2;
    int scrollSpeed;
    public final int[][] tableData;
    int selectedItem;
    public final String[] labels;
    int[][] flags;
    int flashTimer;
    int hitScore;
    Context[] effectEmitters;
    int angle3;
    int frameCount;
    Placement[] bones;
    int timerValue;
    int menuIndex;
    int cursorPos;
    int itemCount;
    Channel[] obstacles;
    int activeEnemies2;
    int[] aimSpeeds;
    Progress[] enemies6;
    Progress[] enemies3;
    MoveState[] enemies;
    int enemyHead;
    int ballsLeft;
    int ballsShot;
    int bestTime;
    Vector3 cameraOffset2;
    int explosionFrame;
    int targetIndex;
    int skyColor;
    int angle;
    Coords[] anchors;
    Image offscreenImage;
    Image[] iconImages;
    Image[] numberImages;
    Image[] ballImages;
    Image[] frameImages;
    int scrollOffset;
    int scrollLimit;
    Image[] tileImages;
    Image[] effectImages;
    int[] loadedFlags;
    Coords[] markers;
    int textX;
    int textY;
    int idleCounter;
    int textHeight;
    String titleText;
    String messageText;
    public final int maxValue;
    public final int limitValue;
    int soundIndex;
    int zoom;
    public final int stepValue;
    Vector3 tempVector;

    // Activates the first free enemy slot at a random position.
    void spawnEnemy() {
        int idx = 0;
        // Only slots 0 to 7 are used; when all are busy the call does nothing.
        while (idx < 8 && enemies6[idx].level != 0) {
            idx++;
        }
        if (idx >= 8) {
            return;
        }
        // The position is a random multiple of 10 near the range -15000 to 15000; a draw of 2000
        // gives 5000.
        enemies6[idx].quests.first = (randomRange(0, 3000) - 1500) * 10;
        enemies6[idx].quests.second = (randomRange(0, 3000) - 1500) * 10;
        enemies6[idx].deaths = 1000;
        // Rank 0 enemies chase a player and get their velocity recomputed each frame; other ranks
        // drift with a random speed of 300 plus a multiple of 20.
        enemies6[idx].rank = randomRange(0, 100) % 3;
        if (enemies6[idx].rank != 0) {
            enemies6[idx].achievements.first = 300 + randomRange(0, 10) * 20;
            enemies6[idx].achievements.second = 300 + randomRange(0, 10) * 20;
        }
        enemies6[idx].kills = 0;
        enemies6[idx].level = 2;
        activeEnemies2++;
    }

    void moveEnemy(int idx, int ms) {
        int[] delta = new int[2];
        int dinableAux;
        int nux;

        if (enemies6[idx].level == 0) {
            return;
        }
        // Enemy level values: 0 free slot, 2 spawning, 1 active, 3 knocked away. A spawning enemy
        // stays put while player 0 is grounded, but once the player leaves the ground it moves and
        // collides like an active one.
        if (enemies6[idx].level == 2) {
            if (enemies6[idx].kills < 30) {
                enemies6[idx].kills++;
            } else {
                enemies6[idx].kills = 500 + level * 10;
                enemies6[idx].level = 1;
            }
            if (players[0].flagA == 0) {
                return;
            }
        } else if (enemies6[idx].level == 3) {
            enemies6[idx].quests.first += enemies6[idx].achievements.first;
            enemies6[idx].quests.second += enemies6[idx].achievements.second;
            enemies6[idx].kills++;
            // Knocked enemies use a wider limit than the 30000 bounce, so they fly out instead of
            // bouncing back, and their slot is freed.
            if (abs(enemies6[idx].quests.first) > 33000 || abs(enemies6[idx].quests.second) > 33000) {
                enemies6[idx].kills = 0;
                enemies6[idx].level = 0;
            }
            return;
        }

        enemies6[idx].quests.first += enemies6[idx].achievements.first;
        enemies6[idx].quests.second += enemies6[idx].achievements.second;

        for (int i = 0; i < 1 + playerCount; i++) {
            dinableAux = obstacles[i].alpha.first - enemies6[idx].quests.first;
            nux = obstacles[i].alpha.second - enemies6[idx].quests.second;
            delta[i] = approxDistance(dinableAux, nux);

            // The hit radius grows by 500 for each flagA step, so jumping players reach enemies
            // from farther away than grounded ones.
            if (delta[i] < obstacles[i].lengthX + enemies6[idx].deaths + players[i].flagA * 500) {
                int divisor = delta[i] / 10;

                if (players[i].flagA == 0) {
                    // the enemy pushes the player away
                    obstacles[i].beta.first = dinableAux * 300 / divisor;
                    obstacles[i].beta.second = nux * 300 / divisor;

                    if (playerCount != 1 || mode != 0) {
                        // The penalty always goes to players[0], whichever player was pushed.
                        players[0].countB -= 1000;
                    }
                    obstacles[i].lengthV = 1;
                } else if (players[i].flagA == 1) {
                    // a jumping player knocks the enemy away
                    enemies6[idx].level = 3;
                    // The active count drops at the moment of the knock, not when the slot is
                    // later freed.
                    activeEnemies2--;
                    enemies6[idx].kills = 0;

                    enemies6[idx].achievements.first = -dinableAux * 300 / divisor;
                    enemies6[idx].achievements.second = -nux * 300 / divisor;

                    if (playerCount != 1 || mode != 0) {
                        players[0].countB += 1500;

                        streak++;
                        flashTimer = 5;
                        if (streak > bestStreak) {
                            bestStreak = streak;
                        }
                        if (streak < comboLimit[difficulty]) {
                            hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                        } else {
                            hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                        }
                        score += hitScore;

                        cameraHeight2++;
                    }
                    // One knock per enemy per frame; the remaining players, the bounce and the
                    // chase are skipped.
                    return;
                }
            }
        }

        // Reversing both components bounces an enemy back into the play area.
        if (abs(enemies6[idx].quests.first) > 30000 || abs(enemies6[idx].quests.second) > 30000) {
            enemies6[idx].achievements.first *= -1;
            enemies6[idx].achievements.second *= -1;
        }

        if (enemies6[idx].rank == 0) {
            // chase the nearest player
            int distance;
            if (playerCount == 1 && delta[0] > delta[1]) {
                distance = delta[1];
                dinableAux = obstacles[1].alpha.first - enemies6[idx].quests.first;
                nux = obstacles[1].alpha.second - enemies6[idx].quests.second;
            } else {
                distance = delta[0];
                dinableAux = obstacles[0].alpha.first - enemies6[idx].quests.first;
                nux = obstacles[0].alpha.second - enemies6[idx].quests.second;
            }

            int divisor;
            // Far enemies move slower: at distance 20000 the speed is about 20000 * 20 / 2000 =
            // 200, at 5000 about 5000 * 20 / 250 = 400.
            if (distance > 10000) {
                divisor = distance / 10;
            } else {
                divisor = distance / 20;
            }

            // Distances under 20 would give a zero divisor here.
            if (divisor == 0) {
                divisor = 1;
            }

            enemies6[idx].achievements.first = dinableAux * 20 / divisor;
            enemies6[idx].achievements.second = nux * 20 / divisor;
        }

        // Active enemies count down from 500 + level * 10 frames, then reroll the movement rank
        // and use 100-frame periods after that.
        if (enemies6[idx].level == 1) {
            enemies6[idx].kills--;
            if (enemies6[idx].kills == 0) {
                enemies6[idx].rank = randomRange(0, 3);
                enemies6[idx].kills = 100;
            }
        }
    }

    void drawEnemy(int idx, int ms) {
        Vector3 vectorAux1 = new Vector3();

        if (enemies6[idx].level == 0) {
            return;
        }
        // blink while spawning
        if (enemies6[idx].level == 2 && (enemies6[idx].kills % 5 < 2)) {
            return;
        }

        enemies6[idx].stats.copyFrom(transformPoint(enemies6[idx].quests, camera, viewport2));

        if (playerCount == 0) {
            enemies6[idx].wins = 10;
            pointA.x = enemies6[idx].stats.x - enemies6[idx].wins;
            pointA.y = enemies6[idx].stats.y - enemies6[idx].wins;
            pointB.x = pointB.y = enemies6[idx].wins * 2;

            setColorRgb(128, 128, 128);
            fillArc(pointA.x, pointA.y, pointB.x, pointB.y, 0, 360);
        }

        int distance = approxDistance(enemies6[idx].achievements.first, enemies6[idx].achievements.second) / 10;
        if (distance == 0) {
            distance = 1;
        }
        // offset perpendicular to the direction of movement
        int vx = -enemies6[idx].achievements.second * 100
                / distance;
        int vy = enemies6[idx].achievements.first * 100
                / distance;

        vectorAux1.first = enemies6[idx].quests.first + vx;
        vectorAux1.second = enemies6[idx].quests.second + vy;
        vectorAux1.third = enemies6[idx].quests.third + 500;

        pointA.copyFrom(transformPoint(vectorAux1, camera, viewport2));

        // ms 0 draws sprites; any other value draws circles whose radius is the projected width of
        // a fixed world offset, so they shrink with depth.
        if (ms == 0) {
            drawImageAligned(ballImages[7 + idleCounter], pointA.x, pointA.y, 65552);
        } else {
            vectorAux1.first += 500;
            pointB.copyFrom(transformPoint(vectorAux1, camera, viewport2));

            int nux = abs(pointB.x - pointA.x);
            setColorRgb(0, 0, 128);
            fillArc(pointA.x - nux, pointA.y - nux, nux * 2, nux * 2, 0, 360);
        }

        vectorAux1.first = enemies6[idx].quests.first - vx;
        vectorAux1.second = enemies6[idx].quests.second - vy;
        vectorAux1.third = enemies6[idx].quests.third + 500;

        pointA.copyFrom(transformPoint(vectorAux1, camera, viewport2));
        if (ms == 0) {
            drawImageAligned(ballImages[7 + idleCounter], pointA.x, pointA.y, 65552);
        } else {
            vectorAux1.first += 100;
            pointB.copyFrom(transformPoint(vectorAux1, camera, viewport2));
            int nux = abs(pointB.x - pointA.x);
            setColorRgb(0, 0, 128);
            fillArc(pointA.x - nux, pointA.y - nux, nux * 2, nux * 2, 0, 360);
        }

        vectorAux1.copyFrom(enemies6[idx].quests);
        vectorAux1.third += 1200;
        pointA.copyFrom(transformPoint(vectorAux1, camera, viewport2));
        if (ms == 0) {
            drawImageAligned(ballImages[4 + idleCounter], pointA.x, pointA.y, 65552);
        } else {
            vectorAux1.first += 1200;
            pointB.copyFrom(transformPoint(vectorAux1, camera, viewport2));
            int nux = abs(pointB.x - pointA.x);
            setColorRgb(0, 128, 0);
            fillArc(pointA.x - nux, pointA.y - nux, nux * 2, nux * 2, 0, 360);
        }
    }

    // Projects all drawable objects and sorts their indices by depth.
    void updateDrawOrder() {
        int[] visionTimer = new int[17];
        Vector3 aux = new Vector3();

        if (playerCount == 0) {
            aimSpeeds[0] = 5;
            aimSpeeds[1] = 10;
        } else {
            aux.first = 0;
            aux.second = 0;
            aux.third = 0;
            pointA.copyFrom(transformPoint(aux, camera, viewport2));

            aux.first = 700;
            aux.second = 0;
            aux.third = 0;
            pointB.copyFrom(transformPoint(aux, camera, viewport2));
            // Projected width of 700 world units at the origin, so sizes follow the current zoom.
            aimSpeeds[0] = abs(pointB.x - pointA.x);
            aimSpeeds[1] = (aimSpeeds[0] * 2);
        }

        // Ids in order: 0 to 7 are enemies6, 8 to 12 enemies3, 13 and 15 the ground positions of
        // players 0 and 1, 14 and 16 their tracked positions. Depth is stored per id, so order
        // must hold each of 0 to 16 exactly once.
        for (int i = 0; i < 17; i++) {
            if (order[i] < 8) {
                aux.copyFrom(toViewSpace(viewport2, enemies6[order[i]].quests));
                visionTimer[order[i]] = aux.third;

                enemies6[order[i]].stats.copyFrom(toScreenPos(camera, aux));
            }
            else {
                if (order[i] < 13) {
                    aux.copyFrom(toViewSpace(viewport2, enemies3[order[i] - 8].quests));
                    visionTimer[order[i]] = aux.third;

                    enemies3[order[i] - 8].stats.copyFrom(toScreenPos(camera, aux));
                }
                else {
                    if (order[i] == 13 || order[i] == 15) {
                        int playerId = 0;
                        if (order[i] == 13) playerId = 0;
                        else  playerId = 1;
                        aux.first = obstacles[playerId].alpha.first;
                        aux.second = obstacles[playerId].alpha.second;
                        aux.third = 0;
                        aux.copyFrom(toViewSpace(viewport2, aux));
                        visionTimer[order[i]] = aux.third;
                        obstacles[playerId].delta.copyFrom(transformPoint(obstacles[playerId].alpha, camera, viewport2));
                    }else if (order[i] == 14 || order[i] == 16){
                        int playerId2 = 0;
                        if (order[i] == 14) playerId2 = 0;
                        else  playerId2 = 1;
                        aux.copyFrom(toViewSpace(viewport2, players[playerId2].trackA));
                        visionTimer[order[i]] = aux.third;
                    }
                }

            }
        }

        // Exchange sort on view depth, ascending; with 17 items the quadratic cost is small.
        for (int i = 0; i < 17; i++) {
            for (int j = i + 1; j < 17; j++) {
                if (visionTimer[order[i]] > visionTimer[order[j]]) {
                    int aux3 = order[i];
                    order[i] = order[j];
                    order[j] = aux3;
                }
            }
        }
    }

    void keyPressed2(int keyCode) {
        switch (keyCode) {
            // jump; pressed again early in the jump it becomes a double jump
            case -5:
            case 53:
                if (players[0].flagA == 0) {
                    players[0].countC = 0;
                    players[0].flagA = 1;
                } else if (players[0].flagA == 1 && players[0].countC < 5) {
                    players[0].flagA = 2;
                    players[0].flagC = 1;
                }
                break;
            default:
                break;
        }
    }

    void initLevel() {
        setBounds(camera, 0, 4, 100, 100);
        resetState();

        if (playerCount == 0) {
            spawnRate = opponents[0].costs[0];
        } else {
            spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
        }

        baseSpawnDelay = 170;

        // A higher spawnRate narrows the random extra delay: spawnRate 50 gives spawnRange 40, so
        // the first delay falls in 170 to 210.
        spawnRange = 80 * (100 - spawnRate) / 100;
        spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);

        if (playerCount == 0 && mode == 1) {
            level = 5;
        }

        setViewPosition(viewport2, 0, 0, 0);
        setViewAngles(viewport2, 0, 0, 0);

        ballsLeft = 0;
        ballsShot = 0;
        bestTime = 0;

        for (int i = 0; i < 15; i++) {
            enemies[i].reset();
        }

        for (int i = 0; i < 15; i++) {
            // Segment 0 starts at the origin and solid (dx 1).
            if (i == 0) {
                enemies[0].velocity.first = 0;
                enemies[0].velocity.second = 0;
                enemies[0].velocity.third = 0;
                enemies[0].dx = 1;
                enemies[0].dy = 0;
            } else if (nextState == 11) {
                spawnSegment(i, 1);
            } else {
                spawnSegment(i, 0);
            }
            order[i] = i;
        }

        enemyHead = 0;
        scrollSpeed = 0;

        for (int i = 0; i < 3; i++) {
            players[i].reset();
        }

        players[0].flagA = 0;
        players[0].flagC = 0;
        // The player starts on segment 7, which is forced solid so the first frame does not fall.
        players[0].countD = 7;
        players[0].countC = 0;
        players[0].trackA.copyFrom(enemies[players[0].countD].velocity);
        players[0].countB = 0;

        obstacles[0].lengthV = 0;
        enemies[players[0].countD].dx = 1;

        angle3 = 0;

        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }

        initRing(effectEmitters[0],
                effectEmitters[0].headKey,
                5, 150, angle3, 2);

        initRing(effectEmitters[1],
                effectEmitters[1].headKey,
                5, 100, 45, 0);

        for (int i = 0; i < effectEmitters[1].stateA; i++) {
            effectEmitters[1].keys[i].copyFrom(rotateZ(effectEmitters[1].keys[i], angle3));
        }

        initRing(effectEmitters[2],
                effectEmitters[2].headKey,
                10, 150, angle3, 2);

        // Halving every even key gives ring 2 alternating radii of 150 and 75.
        for (int i = 0; i < effectEmitters[2].stateA; i += 2) {
            effectEmitters[2].keys[i].first /= 2;
            effectEmitters[2].keys[i].second /= 2;
        }
    }

    boolean loadImages5() {
        skyColor = packRgb(255, 255, 255);
        setColor(skyColor);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);

        angle = 0;

        anchors[0].x = statusTextX;
        anchors[0].y = statusTextY;

        // loadedFlags[13] keeps the ten digit images from being loaded twice; unloadImages clears
        // it.
        if (loadedFlags[13] == 0) {
            for (int i = 0; i < 10; i++) {
                imageName = "i_N" + i;
                numberImages[i] = loadImage(imageName);
            }
            loadedFlags[13] = 1;
        }

        return true;
    }

    void unloadImages() {
        if (loadedFlags[13] == 1) {
            for (int i = 0; i < 10; i++) {
                numberImages[i] = null;
            }
            loadedFlags[13] = 0;
        }
    }

    void updateGame4() {
        // Scroll speed rises with level and reaches the cap of 38 at level 16.
        scrollSpeed = (30 + level / 2);
        if (scrollSpeed > 38) {
            scrollSpeed = 38;
        }

        // Levels last 200 + level * 5 frames, so 220 frames at level 4; level stops rising at
        // maxLevel.
        if (levelTimer < (200 + level * 5)) {
            levelTimer++;
        } else {
            levelTimer = 0;
            if (level < maxLevel) {
                level++;
            }
        }

        advanceTrack(0);

        if (spawnDelay > 0) spawnDelay--;

        if (flags[0][0] == 0 && score >= 100) if (bestStreak == 0) flags[0][0] = 1;

        if (players[0].trackA.third <= 0) {
            obstacles[0].lengthV = 0;
            phase3 = 4;
        }

        pointA.copyFrom(transformPoint(players[0].trackA, camera, viewport2));

        // the player has left the visible area
        if (abs(statusTextX - pointA.x) > statusTextX + 10 || abs(statusTextY - pointA.y) > statusTextY + 20) {
            phase3 = 4;
            if (players[0].trackA.third > 1500) {
                flags[1][0] = 1;
            }
        }

        rotateOrbits();
    }

    void rotateOrbits() {
        // reset orbital systems before reinitializing them
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }

        // Advances 10 degrees per frame and wraps at 360.
        angle3 += 10;
        if (angle3 >= 360) {
            angle3 -= 360;
        }

        initRing(effectEmitters[1],
                effectEmitters[1].headKey,
                5, 130, 45, 0);

        for (int i = 0; i < effectEmitters[1].stateA; i++) {
            effectEmitters[1].keys[i].copyFrom(rotateZ(effectEmitters[1].keys[i], angle3));
        }

        initRing(effectEmitters[0],
                effectEmitters[0].headKey,
                5, 150, angle3, 2);

        initRing(effectEmitters[2],
                effectEmitters[2].headKey,
                10, 150, angle3, 2);

        for (int i = 0; i < effectEmitters[2].stateA; i += 2) {
            effectEmitters[2].keys[i].first /= 2;
            effectEmitters[2].keys[i].second /= 2;
        }
    }

    void advanceTrack(int ms) {
        for (int i = 0; i < 15; i++) {
            // The 15 segments form a ring moving toward the camera by scrollSpeed each frame; one
            // that passes 0 is respawned and the next index becomes the head.
            enemies[i].velocity.third -= scrollSpeed;

            if (enemies[i].velocity.third < 0) {
                spawnSegment(i, ms);

                enemyHead = i + 1;
                if (enemyHead >= 15) {
                    enemyHead -= 15;
                }

                // The camera aims at the segment 7 past the head, wrapped into 0 to 14.
                int targetIdx = enemyHead + 7;
                if (targetIdx >= 15) {
                    targetIdx -= 15;
                }
                cameraOffset2.copyFrom(enemies[targetIdx].velocity);
                // cameraOffset2 holds one fifth of the gap between that segment and the view, an
                // easing step.
                cameraOffset2.first = (cameraOffset2.first - viewport2.slotB.first) / 5;
                cameraOffset2.second = (cameraOffset2.second - viewport2.slotB.second) / 5;
                cameraOffset2.third = (cameraOffset2.third - viewport2.slotB.third) / 5;
            }

            // Segment types 2 and 3 alternate, spending 10 frames as 2 and 20 frames as 3.
            if (enemies[i].dx == 2) {
                if (enemies[i].dy < 10) {
                    enemies[i].dy++;
                } else {
                    enemies[i].dx = 3;
                    enemies[i].dy = 0;
                }
            } else if (enemies[i].dx == 3) {
                if (enemies[i].dy < 20) {
                    enemies[i].dy++;
                } else {
                    enemies[i].dx = 2;
                    enemies[i].dy = 0;
                }
            }

            // dz counts up from -5 and stops at -1, so a landing triggers the hit effect only
            // while dz is 0 or above.
            if (enemies[i].dz < -1) {
                enemies[i].dz++;
            }
        }

        if (players[0].flagA == 0) {
            players[0].trackA.copyFrom(enemies[players[0].countD].velocity);
        } else if (players[0].flagA == 3) {
            // dx 0 means no ground under the player: gravity removes 100 height per frame, floored
            // at 0, which updateGame4 then treats as game over.
            if (enemies[players[0].countD].dx == 0) {
                // no ground below: fall
                players[0].trackB.third -= 100;

                players[0].trackA.first += players[0].trackB.first;
                players[0].trackA.second += players[0].trackB.second;
                players[0].trackA.third += players[0].trackB.third;

                if (players[0].trackA.third < 0) {
                    players[0].trackA.third = 0;
                }
            } else {
                players[0].trackA.copyFrom(enemies[players[0].countD].velocity);

                players[0].flagA = 0;
                // Landing on type 3 extends the combo; landing on type 2 breaks it and gives base
                // score only.
                if (enemies[players[0].countD].dx == 3) {
                    streak++;
                    flashTimer = 5;
                    if (bestStreak < streak) {
                        bestStreak = streak;
                    }
                    // Combo score grows with the streak until comboLimit, then stays flat. With
                    // multiplier 10, limit 5 and global multiplier 2, streak 3 scores 60 and
                    // streak 5 or more scores 100.
                    if (streak < comboLimit[difficulty]) {
                        hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                    } else {
                        hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                    }

                    score += hitScore;

                    // At most 5 landing effects run at once; when all are busy no effect is
                    // started.
                    for (int i = 0; i < 5; i++) {
                        if (bones[i].zone == 0) {
                            bones[i].offset.copyFrom(enemies[players[0].countD].velocity);
                            bones[i].layer = 0;
                            bones[i].zone = 1;
                            break;
                        }
                    }
                } else if (enemies[players[0].countD].dx == 2) {
                    streak = 0;

                    score += baseScore[difficulty] * multiplier;

                    cameraHeight2 = enemies[players[0].countD].dz;
                }

                if (enemies[players[0].countD].dz >= 0) {
                    hitCount++;

                    if (ms == 0) {
                        playEffect(50, 50, effectId);
                    }

                    targetIndex = 0;
                    explosionFrame = 0;

                    enemies[players[0].countD].dz = -5;
                }
            }

            // Landing or falling always restarts the jump frame counter.
            players[0].countC = 0;
        } else {
            if (players[0].flagA == 1) {
                // On the first jump frame the per-frame step is set to reach the next segment in 6
                // frames.
                if (players[0].countC == 0) {
                    int em = players[0].countD + 1;
                    if (em >= 15) {
                        em -= 15;
                    }

                    players[0].trackB.first = (enemies[em].velocity.first - players[0].trackA.first) / 6;
                    players[0].trackB.second = (enemies[em].velocity.second - players[0].trackA.second) / 6;
                    players[0].trackB.third = (enemies[em].velocity.third - players[0].trackA.third) / 6;
                }

                players[0].countC++;

                // After 6 frames the player is on the next segment (wrapped) and lands, in state
                // 3.
                if (players[0].countC == 6) {
                    players[0].countD++;
                    if (players[0].countD >= 15) {
                        players[0].countD -= 15;
                    }

                    players[0].flagA = 3;

                    score += bonusGainA[difficulty] * multiplier;

                    if (flags[2][0] < 7) {
                        flags[2][0] = 0;
                    }
                    System.out.println("" + flags[2][0]);
                }
            } else if (players[0].flagA == 2) {
                if (players[0].flagC == 1) {
                    int em = players[0].countD + 2;
                    if (em >= 15) em -= 15;

                    // Steps are never zero: a double jump is only accepted while countC is below
                    // 5, so 8 - countC is at least 4. Pressed at countC 3, the player reaches the
                    // segment two ahead in 5 frames.
                    int steps = 8 - players[0].countC;
                    players[0].trackB.first = (enemies[em].velocity.first - players[0].trackA.first) / steps;
                    players[0].trackB.second = (enemies[em].velocity.second - players[0].trackA.second) / steps;
                    players[0].trackB.third = (enemies[em].velocity.third - players[0].trackA.third) / steps;

                    players[0].flagC = 0;

                    score += bonusGainA[difficulty] * multiplier;
                }

                players[0].countC++;

                // A double jump spans two segments and always ends at frame 8.
                if (players[0].countC == 8) {
                    players[0].countD += 2;
                    if (players[0].countD >= 15) {
                        players[0].countD -= 15;
                    }

                    players[0].flagA = 3;

                    if (flags[2][0] < 7) {
                        flags[2][0]++;
                    }
                    System.out.println("" + flags[2][0]);
                }
            }

            players[0].trackA.first += players[0].trackB.first;
            players[0].trackA.second += players[0].trackB.second;
            players[0].trackA.third += players[0].trackB.third;
        }

        // Each active landing effect lasts 6 frames, then its slot is freed.
        for (int i = 0; i < 5; i++) {
            if (bones[i].zone == 1) {
                bones[i].offset.third += scrollSpeed;
                if (bones[i].layer < 5) {
                    bones[i].layer++;
                } else {
                    bones[i].layer = 0;
                    bones[i].zone = 0;
                }
            }
        }
    }
}
