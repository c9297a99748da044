import app.state.Table20;
import app.state.Context;
import app.state.Band;
import app.state.Slots;
import app.state.Tracker;
import app.state.Region;
import app.state.Attributes;
import app.state.Vector3;
import app.state.Placement;
import app.state.GameState;
import app.state.Coords;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    boolean bonusActive2 = false;
    int scoreMultiplier = 10;
    Graphics screenGraphics;
    Graphics bufferGraphics;
    Coords pointA;
    Coords pointB;
    Coords pointC;
    Coords pointD;
    Attributes camera;
    Slots viewport2;
    GameState[] opponents;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int phase3;
    byte menuFlag;
    int phase2;
    int level2;
    int frameCounter;
    String imageName;
    int playerCount;
    int mode;
    int newCount;
    Tracker[] players;
    int score2;
    int extraValue;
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
    int cameraHeight2;
    int scrollSpeed;
    public final int[][] dataTable;
    int stage;
    int[][] flags;
    int[] slotValues;
    public final int[][] colorTable;
    Context[] effectEmitters;
    int angle3;
    int pendingValue;
    public final int baseValue;
    public final int stepValue;
    Band[] bubbles2;
    int heroIndex;
    int bonusCount;
    Placement[] bones;
    Context bouncer;
    int bounceX;
    int bounceY;
    int bounceDepth;
    int bounceTargetX;
    int horizonY;
    Region[] enemies2;
    int frameIndex3;
    int wrapLimit;
    int[] barOffsets;
    int frame;
    int activeIndex;
    int gameTimer;
    int frameTimer2;
    int itemCount;
    int sceneFlag;
    int angle2;
    int[][] boardCells;
    int menuState;
    int dropX;
    int dropY;
    int explosionFrame;
    int targetIndex;
    int skyColor;
    int angle;
    Coords[] anchors;
    Image backgroundImage;
    Image alpha;
    Image barImage;
    Image[] digitImages2;
    Image[] explosionImages;
    Image[] carImages;
    Image backgroundImage2;
    Image frameImage;
    Image[] barImages2;
    Image[] barrelImages;
    Image[] statusImages;
    Image[] badgeImages4;
    int pendingCount;
    int secondIndex;
    Image[] trailImages;
    Image[] labelImages;
    Image[] extraImages;
    Image[] characterImages;
    int animFrame;
    int[] loadedFlags;
    Coords[] bubbles;
    Coords[] barrelPoints;
    Coords[] cartridges;
    int depthValue;
    int loopIndex;
    String message;
    public final int maxValue;
    public final int minValue;
    public final int rangeValue;
    public final int offsetValue;
    Vector3 tempVector;


    void drawWaves() {
        Vector3 pp = new Vector3();
        Context rowCtx = new Context();
        Context cellCtx = new Context();
        Table20 poly = new Table20();
        for (int i = 0; i < 5; i++) {
            if (bones[i].zone == 1) {
                initRing(cellCtx, bones[i].offset, 16, 350 + (bones[i].layer * 50), 0, 1);
                poly.copyFrom(buildShape(cellCtx, camera, viewport2));
                // layer 0 gives (64,8,72), and layer 5 gives (64,128,192).
                int gg = (5 - bones[i].layer) * 24;
                setColorRgb(64, 128 - gg, 192 - gg);
                drawPolygon(poly.valuesA, poly.valuesB, poly.count);
            }
        }
        for (int i = 0; i < 8; i++) {
            // rows live in a ring buffer of 8 entries
            int row = heroIndex + 8 - i;
            if (row >= 8) {
                row -= 8;
            }
            pp.first = 0;
            if (bubbles2[row].bandCount <= 8000) {
                rowCtx.copyFrom(effectEmitters[0]);
                rowCtx.headKey.first  = 0;
                rowCtx.headKey.second = 0;
                rowCtx.headKey.third  = bubbles2[row].bandCount;
            } else {
                rowCtx.copyFrom(effectEmitters[0]);
                rowCtx.headKey.first  = 0;
                // Rows beyond depth 8000 keep their depth in third and are raised by the excess
                // instead. For bandCount 8300, second is -300 and third is 8300.
                rowCtx.headKey.second = -1 * (bubbles2[row].bandCount - 8000);
                rowCtx.headKey.third  = 8000 - rowCtx.headKey.second;
                int h = rowCtx.headKey.second;
                // The tilt is capped. bandCount 8030 tilts the row by 30; anything from 8060 up
                // tilts it by 60.
                if (h < -60) {
                    h = -60;
                }
                for (int j = 0; j < rowCtx.stateA; j++) {
                    rowCtx.keys[j].copyFrom(rotateX(rowCtx.keys[j], -h));
                }
            }
            for (int j = 0; j < 5; j++) {
                if (bubbles2[row].levels[j] == 0) {
                    continue;
                }
                if (bubbles2[row].levels[j] == 10) {
                    // Columns sit 1000 apart, from -2000 to 2000. Odd rows are shifted by +500,
                    // matching the direction that alternates with row parity in generateRow.
                    cellCtx.headKey.first  = (j * 1000) + row % 2 * 500 - 2000;
                    cellCtx.headKey.second = rowCtx.headKey.second;
                    cellCtx.headKey.third  = rowCtx.headKey.third;
                    drawEmitter(effectEmitters[1], cellCtx.headKey, packRgb(0, 0, 0));
                } else {
                    cellCtx.copyFrom(rowCtx);
                    // The colour fades with depth: bandCount 8000 gives gg 10.
                    int gg = (9000 - bubbles2[row].bandCount) / 100;
                    if (players[0].status == 0) {
                        if (players[0].countD == row && players[0].countE == j) {
                            cellCtx.headKey.second = -100;
                            setColorRgb(128 - gg, 85, 128 + gg);
                        } else {
                            cellCtx.headKey.second = 0;
                            setColorRgb(250 - gg, 240 - gg, 51);
                        }
                    } else {
                        setColorRgb(250 - gg, 240 - gg, 51);
                    }
                    cellCtx.headKey.first = (j * 1000) + row % 2 * 500 - 2000;
                    poly.copyFrom(buildShape(cellCtx, camera, viewport2));
                    fillPolygon(poly.valuesA, poly.valuesB, poly.count);
                    // Level 10 was drawn by the branch above, so only levels above 10 get the
                    // white outline.
                    if (bubbles2[row].levels[j] >= 10) {
                        setColorRgb(255, 255, 255);
                    } else {
                        setColorRgb(173, 116, 23);
                    }
                    drawPolygon(poly.valuesA, poly.valuesB, poly.count);
                }
            }
        }
    }


    void aimCannon() {
        Vector3 t = new Vector3();
        Vector3 pos = new Vector3();
        opponents[0].board.copyFrom(players[0].trackA);
        t.first = players[0].trackB.first * 2;
        t.second = 0;
        t.third = -1000;
        pos.first = 0;
        pos.second = -1000;
        pos.third = 0;
        opponents[0].map.copyFrom(buildMatrix(200, t, pos));
        // The pose is advanced before rendering, so the frame drawn is the current one.
        advanceAnimation(opponents[0]);
        renderCharacter(opponents[0], viewport2, camera);
    }


    void drawMenu2() {
        drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        if (menuFlag == 0) {
            // pointB is shared scratch that drawGround below overwrites, so the slide offset is
            // recomputed on every call.
            pointB.y = 0;
        } else if (phase3 == 1) {
            // Slides in from 30 as level2 rises; at 0 the bar has settled.
            pointB.y = 30 - level2;
        } else {
            pointB.y = 0;
        }
        if (phase2 == 0) {
            bubbles[0].x = centerX - 20 + pointB.y * 7;
            bubbles[0].y = centerY - 130 - pointB.y;
            drawImageAligned(barImages2[0], bubbles[0].x, bubbles[0].y, 65552);
            // Once settled, copies back and sets phase2 to 1, so the bar is no longer redrawn
            // here.
            if (pointB.y == 0) {
                drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
                phase2 = 1;
            }
        }
        if (menuFlag == 1) {
            // Steps by 2 from 0 and wraps only past 360, so angle runs 2..360.
            angle += 2;
            if (angle > 360) {
                angle -= 360;
            }
            int xx = pointB.y * 10;
            drawImageAligned(barImages2[2], 3 - xx, 50 + (angle2 >> 1), 65552);
            drawImageAligned(barImages2[3], 10 - xx, 80 + (angle2 >> 1), 65552);
            drawImageAligned(barImages2[2], screenWidth - 10 + xx, 40 + (-(angle2 >> 1)), 65552);
            drawImageAligned(barImages2[4], screenWidth - 30 + xx, 60 + (-(angle2 >> 1)), 65552);
            drawImageAligned(barImages2[3], screenWidth - 10 + xx, 70 + (-(angle2 >> 1)), 65552);
        }
        int xx = frameCounter % 5;
        // Bobs 10 to 30 px lower, in steps of 5 px.
        drawImageAligned(barImages2[1], bubbles[0].x, bubbles[0].y + 10 + (xx * 5), 65552);
        drawGround();

    }


    void drawGround() {
        Vector3 pp = new Vector3();
        pp.first = -10000;
        pp.second = 0;
        pp.third = 8000;
        pointA.copyFrom(transformPoint(pp, camera, viewport2));
        pp.first = 10000;
        pointB.copyFrom(transformPoint(pp, camera, viewport2));
        setColorRgb(0, 51, 113);
        drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
        // Drawn twice, one pixel apart, to give a 2 px line.
        drawLine(pointA.x, pointA.y - 1, pointB.x, pointB.y - 1);
        pp.first = -10000;
        pp.second = 0;
        pp.third = 8000 - cameraHeight2;
        pointA.copyFrom(transformPoint(pp, camera, viewport2));
        pp.first = 10000;
        pointB.copyFrom(transformPoint(pp, camera, viewport2));
        // Pulses from 128 to 238, staying within 255.
        int gg = 128 + (frameCounter % 12) * 10;
        setColorRgb(gg, gg, 128);
        drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
        for (int i = -3; i < 4; i++) {
            for (int j = 0; j < 5; j++) {
                pp.first = 3000 * i;
                pp.second = 0;
                pp.third = 8000 - (1500 * j);
                pointA.copyFrom(transformPoint(pp, camera, viewport2));
                pp.third = 8000 - (1500 * (j + 1));
                pointB.copyFrom(transformPoint(pp, camera, viewport2));
                // j 0 gives (109,107,146), and j 4 gives (109,187,226).
                gg = (5 - j) * 20;
                setColorRgb(109, 207 - gg, 246 - gg);
                drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
                pp.first = 3000 * i;
                pp.second = -2000 * j;
                pp.third = 8000;
                pointA.copyFrom(transformPoint(pp, camera, viewport2));
                pp.second = -2000 * (j + 1);
                pointB.copyFrom(transformPoint(pp, camera, viewport2));
                gg = (5 - j) * 20;
                setColorRgb(109, 207 - gg, 246 - gg);
                drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
            }
        }
    }


    void generateRow(int rowIdx) {
        int rowIdx2 = rowIdx - 1;
        if (rowIdx2 < 0) {
            rowIdx2 += 8;
        }
        // Cleared first, because the loop below only ever sets cells.
        for (int i = 0; i < 5; i++) {
            bubbles2[rowIdx].levels[i] = 0;
        }
        int dir;
        if (rowIdx % 2 == 0) {
            dir = 1;
        } else {
            dir = -1;
        }
        for (int i = 0; i < 5; i++) {
            int bb = randomRange(0, 100);
            // A new cell is placed only next to a cell set in the previous row, so the path stays
            // connected from row to row.
            if (bubbles2[rowIdx2].levels[i] > 0) {
                if (dir == 1 && i == 0) {
                    if (bonusCount == i) {
                        // 1 + r/90 gives level 2 only when the random value is 90 or more, and
                        // level 1 otherwise.
                        bubbles2[rowIdx].levels[1] = 1 + (randomRange(0, 100) / 90);
                        bonusCount = 1;
                    } else if (bb % 20 > level) {
                        bubbles2[rowIdx].levels[1] = 1;
                    }
                } else if (dir == -1 && i == 4) {
                    if (bonusCount == i) {
                        bubbles2[rowIdx].levels[i - 1] = 1;
                        bonusCount = i - 1;
                    } else if (bb % 20 > level) {
                        bubbles2[rowIdx].levels[i - 1] = 1;
                    }
                } else if (bonusCount == i) {
                    if (bb > 50) {
                        bubbles2[rowIdx].levels[i + dir] = 1;
                        bonusCount = i + dir;
                        if (bb % 10 < 5) {
                            bubbles2[rowIdx].levels[i] = 1;
                        }
                    } else {
                        bubbles2[rowIdx].levels[i] = 1;
                        bonusCount = i;
                        if (bb % 10 < 5) {
                            bubbles2[rowIdx].levels[i + dir] = 1;
                        }
                    }
                } else if (abs(bonusCount - i) == 1) {
                    bubbles2[rowIdx].levels[i] = 1;
                } else if (abs(bonusCount - i - dir) == 1) {
                    bubbles2[rowIdx].levels[i + dir] = 1;
                }
            }
        }
        // Each new row's bandCount is 1200 below the previous row's.
        bubbles2[rowIdx].bandCount = bubbles2[rowIdx2].bandCount - 1200;
        heroIndex++;
        // Keeps heroIndex in 0..7, the range the row arithmetic in drawWaves relies on.
        if (heroIndex >= 8) {
            heroIndex -= 8;
        }
        // spawnDelay is left at 0 when the pick lands on a cell that is not 1, so the next
        // generated row tries again.
        if (spawnDelay == 0) {
            int rr = randomRange(0, 100) % 5;
            if (bubbles2[rowIdx].levels[rr] == 1) {
                bubbles2[rowIdx].levels[rr] = 10;
                spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
            }
        }
    }


    void handleKeyCode(int keyCode) {
        switch (keyCode) {
        // 53 is Canvas.KEY_NUM5; -5 is handled the same way.
        case -5:
        case 53:
            if (playerCount == 0) {
                // Negating only flips a direction that is already set. initGame3 sets flagB to 0,
                // and 0 stays 0, so this key has no effect until flagB is made nonzero elsewhere.
                players[0].flagB *= -1;
            }
            // Latched to 1 on the first press; later presses leave it as it is.
            if (flags[0][0] == 0) {
                flags[0][0] = 1;
            }
            break;
        default:
            break;
        }
    }


    void initGame3() {
        setBounds(camera, 1, 2, 100, 100);
        resetState();
        if (playerCount == 0) {
            spawnRate = opponents[0].costs[0];
        } else {
            spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
        }
        baseSpawnDelay = 3;
        // Multiplying before dividing keeps precision. spawnRate 40 gives a range of 12, so delays
        // run from 3 to 3 + 12.
        spawnRange = 20 * (100 - spawnRate) / 100;
        spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
        // Must come before scrollSpeed below, which is derived from level.
        if (mode == 1) {
            level = 5;
        }
        bounceX = 0;
        bounceY = 0;
        bounceDepth = 0;
        bouncer.headKey.first = 0;
        bouncer.headKey.second = 0;
        bouncer.headKey.third = 0;
        horizonY = 1000;
        initRing(bouncer, bouncer.headKey, 16, horizonY, 0, 1);
        scrollSpeed = 400 + (level * 10);
        for (int i = 0; i < 3; i++) {
            players[i].reset();
        }
        players[0].countC = 18000;
        players[0].flagB = 0;
        players[0].countD = horizonY / 2;
        players[0].countB = 2500;
        // sin and cos results are scaled by 1024. Since * binds tighter than >>, the product is
        // shifted back by 10 bits.
        players[0].trackA.first = players[0].countD * cos(players[0].countC - 30) >> 10;
        players[0].trackA.third = players[0].countD * sin(players[0].countC - 30) >> 10;
        players[0].trackA.second = 0;
        frameIndex3 = 0;
        wrapLimit = 10000;
        for (int i = 0; i < 14; i++) {
            enemies2[i].reset();
        }
        for (int i = 0; i < 14; i++) {
            enemies2[i].offsetB = -1;
            // order starts as the identity. drawShips draws entries in this order, so later
            // entries overlap earlier ones.
            order[i] = i;
        }
        // Slot 0 is the player's own entry, which drawShips renders as a character because offsetB
        // is 9. An offsetB of -1 leaves an entry undrawn.
        enemies2[0].offsetB = 9;
        enemies2[0].startSlot.copyFrom(players[0].trackA);
        enemies2[0].offsetE = players[0].countC;
        effectEmitters[0].headKey.first = 0;
        effectEmitters[0].headKey.second = 0;
        effectEmitters[0].headKey.third = 0;
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 60, 45, 2);
        // Halves x and y of every second key. These are the same shapes updateWaves builds each
        // frame, so the first frame matches.
        for (int i = 0; i < effectEmitters[0].stateA; i += 2) {
            effectEmitters[0].keys[i].first /= 2;
            effectEmitters[0].keys[i].second /= 2;
        }
        initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 50, 45, 2);
        initRing(effectEmitters[2], effectEmitters[0].headKey, 6, 60, 0, 1);
    }


    boolean startLevel() {
        skyColor = packRgb(228, 219, 250);
        setColor(skyColor);
        fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
        backgroundImage2 = loadImage("i_gameback_D");
        // 1 + width/10 strips also cover a partial last strip: a width of 176 draws 18 strips, 180
        // px.
        for (int i = 0; i < 1 + screenWidth / 10; i++) {
            drawImageRegion(bufferGraphics, i * 10, screenHeight - 100, 10, 100, backgroundImage2, 0, 0);
        }
        // Released once drawn, so only bufferGraphics keeps the picture.
        backgroundImage2 = null;
        angle = 0;
        anchors[0].x = centerX;
        anchors[0].y = centerY;
        // The flag makes the barrel images load once. releaseImages4 clears it so the next call
        // reloads them.
        if (loadedFlags[3] == 0) {
            for (int i = 0; i < 3; i++) {
                imageName = "i_D" + i;
                barrelImages[i] = loadImage(imageName);
            }
            loadedFlags[3] = 1;
        }
        return true;
    }


    void releaseImages4() {
        if (loadedFlags[3] == 1) {
            for (int i = 0; i < 3; i++) {
                barrelImages[i] = null;
            }
            loadedFlags[3] = 0;
        }
    }


    void updateFrame2() {
        scrollSpeed = 400 + (level * 10);
        if (spawnTimer2 >= 0) {
            spawnTimer2 -= scrollSpeed;
        } else {
            // Sets the next gap between spawns. At level 8 it is 3800 to 6000, and scrollSpeed is
            // subtracted from it each frame.
            spawnTimer2 = randomRange(4000 - (level * 25), 6000);
            spawnEnemy2();
            if (level < maxLevel2) {
                // levelTimer counts 0..15+level, so level rises after 16+level spawns (16 at level
                // 0), never past maxLevel2.
                if (levelTimer < 15 + level) {
                    levelTimer++;
                } else {
                    level++;
                    levelTimer = 0;
                }
            }
        }
        // A full gauge refills to half and moves frameIndex3 through 0..4, which indexes
        // digitImages2 and colorTable.
        if (players[0].countB >= 5000) {
            wrapLimit = 10000;
            players[0].countB = 2500;
            frameIndex3++;
            if (frameIndex3 > 4) {
                frameIndex3 -= 5;
            }
            if (bonusActive2) {
                // With bonusActive2 and scoreMultiplier 10, the award is 1000 times larger:
                // multiplier 2 gives 600000 instead of 600.
                score2 += 300 * multiplier * scoreMultiplier * 100;
            } else {
                score2 += 300 * multiplier;
            }
        } else {
            // Drains by level + 10 per frame. Reaching 0 sets phase3 to 4, which stops renderGame
            // from advancing the race.
            players[0].countB -= (level + 10);
            if (players[0].countB <= 0) {
                players[0].countB = 0;
                phase3 = 4;
            }
        }
        updateWaves();
    }


    void updateWaves() {
        // Emitters are rebuilt from scratch each frame, so the rotation does not accumulate.
        for (int i = 0; i < 3; i++) {
            effectEmitters[i].reset();
        }
        angle3 += 10;
        if (angle3 >= 360) {
            angle3 -= 360;
        }
        initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 60, 45, 2);
        for (int i = 0; i < effectEmitters[0].stateA; i += 2) {
            effectEmitters[0].keys[i].first /= 2;
            effectEmitters[0].keys[i].second /= 2;
        }
        // Emitter 1 uses angle3 both as the ring phase and as a Y rotation.
        initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 50, angle3, 2);
        for (int i = 0; i < effectEmitters[1].stateA; i++) {
            effectEmitters[1].keys[i].copyFrom(rotateY(effectEmitters[1].keys[i], angle3));
        }
        initRing(effectEmitters[2], effectEmitters[0].headKey, 4, 60, angle3, 1);
    }


    void renderGame() {
        // In phase 4 the scene is still drawn, only no longer advanced.
        if (phase3 != 4) {
            updateRace(0);
            buildScene();
        }
        drawTurret();
        drawShips(3);
        // The bar frame is two 2 px caps at centerX-62 and centerX+60 around twelve 10 px tiles,
        // 124 px in all.
        drawRegion(barImage, centerX - 62, screenHeight - 20, 2, 9, 91, 10);
        for (loopIndex = 0; loopIndex < 12; loopIndex++) {
            drawRegion(barImage, centerX - 60 + (loopIndex * 10), screenHeight - 20, 10, 9, 93, 10);
        }
        drawRegion(barImage, centerX + 60, screenHeight - 20, 2, 9, 102, 10);
        drawImageAligned(digitImages2[frameIndex3], centerX - 80, screenHeight - 22 - frameCounter % 3, 272);
        setColorRgb(colorTable[frameIndex3][0], colorTable[frameIndex3][1], colorTable[frameIndex3][2]);
        // countB is scaled to a fill of at most 120 px: 2500 gives 60.
        int xx = players[0].countB * 120 / 5000;
        fillScreenRect(centerX - 60, screenHeight - 18, xx, 5);
        drawPlayerStatus();
        drawHud();
        drawCombo(screenWidth - 70, 40);
    }


    void drawShips(int id) {
        Context ring = new Context();
        Context ctx = new Context();
        Table20 ringPoly = new Table20();
        Table20 poly = new Table20();
        ring.copyFrom(bouncer);
        ring.headCounter.copyFrom(transformPoint(ring.headKey, camera, viewport2));
        int bb, yy;
        if (id == 3) {
            bb = 3;
            setColorRgb(colorTable[frameIndex3][0], colorTable[frameIndex3][1], colorTable[frameIndex3][2]);
        } else {
            bb = 4;
            setColorRgb(255, 98, 9);
        }
        for (int i = 0; i < bb; i++) {
            if (i >= 0) {
                if (id == 3) {
                    yy = 100 - (i * 40);
                } else {
                    yy = 100 - (i * 20);
                }
                // Each ring is scaled from bouncer's keys, not from the previous ring, so scales
                // do not compound. id 3 gives 100, 60 and 20; id 4 gives 100, 80, 60 and 40.
                for (int j = 0; j < bouncer.stateA; j++) {
                    ring.keys[j].copyFrom(scaleVector(bouncer.keys[j], yy));
                }
            }
            ringPoly.copyFrom(buildShape(ring, camera, viewport2));
            // Spokes from the centre go to the outer ring only.
            if (i == 0) {
                for (int j = 0; j < bouncer.stateA; j++) {
                    drawLine(ring.headCounter.x, ring.headCounter.y, ringPoly.valuesA[j], ringPoly.valuesB[j]);
                }
            }
            drawPolygon(ringPoly.valuesA, ringPoly.valuesB, ringPoly.count);
        }
        for (int rr = 0; rr < 14; rr++) {
            int i = order[rr];
            // offsetB 9 draws a character, other values from 0 up draw a marker, and -1 draws
            // nothing. For id 3, a marker with offsetD above 60000 is skipped when offsetD%10 is
            // 9. Above 70000 it is also skipped when %6 is 5, and above 80000 also when %3 is 2,
            // so it flickers more as offsetD grows.
            if (enemies2[i].offsetB == 9) {
                if (id == 4) {
                    if (enemies2[i].offsetC == 1) {
                        drawImageAligned(badgeImages4[0], enemies2[i].counter.first, enemies2[i].counter.third - 5, 65552);
                    } else if (enemies2[i].offsetC == 2 && enemies2[i].offsetD > 20) {
                        // The source column is 17 * ((50 - offsetD) / 10): offsetD 45 gives 0, and
                        // 30 gives 34.
                        drawRegion(labelImages[1], enemies2[i].counter.first, enemies2[i].counter.third - 45, 17, 20, 17 * ((50 - enemies2[i].offsetD) / 10), 35);
                    }
                }
                // For id 4, an offsetC 2 entry skips its character when offsetD is a multiple of
                // 3, which makes it blink.
                if (id != 4 || enemies2[i].offsetC != 2 || enemies2[i].offsetD % 3 != 0) {
                    setColorRgb(128, 128, 128);
                    fillArc(enemies2[i].counter.first - 10, enemies2[i].counter.third - 6, 21, 13, 0, 360);
                    renderCharacter(opponents[i], viewport2, camera);
                    if (targetIndex >= 0) {
                        dropX = opponents[targetIndex].players[0].hitPoint.x;
                        dropY = opponents[targetIndex].players[0].hitPoint.y;
                        drawImageAligned(explosionImages[explosionFrame], dropX, dropY, 65552);
                        explosionFrame++;
                        // The explosion plays four frames, then clears targetIndex.
                        if (explosionFrame == 4) {
                            explosionFrame = 0;
                            targetIndex = -1;
                        }
                    }
                }
            } else if (enemies2[i].offsetB >= 0 && (id != 3 || (enemies2[i].offsetD <= 60000 || enemies2[i].offsetD % 10 <= 8)
                    && (enemies2[i].offsetD <= 70000 || enemies2[i].offsetD % 6 <= 4)
                    && (enemies2[i].offsetD <= 80000 || enemies2[i].offsetD % 3 <= 1))) {
                setColorRgb(128, 128, 128);
                fillArc(enemies2[i].counter.first - 7, enemies2[i].counter.third - 3, 15, 7, 0, 360);
                if (enemies2[i].offsetB == 10) {
                    ctx.headKey.copyFrom(enemies2[i].startSlot);
                    ctx.headKey.second -= 60;
                    drawEmitter(effectEmitters[1], ctx.headKey, packRgb(0, 0, 0));
                } else {
                    if (enemies2[i].offsetC == 2) {
                        ctx.copyFrom(effectEmitters[0]);
                    } else {
                        ctx.copyFrom(effectEmitters[2]);
                    }
                    int idx = enemies2[i].offsetB;
                    ctx.headKey.copyFrom(enemies2[i].startSlot);
                    ctx.headKey.second -= 60;
                    poly.copyFrom(buildShape(ctx, camera, viewport2));
                    if (enemies2[i].offsetC == 2) {
                        setColorRgb(0, 0, 0);
                    } else {
                        // Here offsetB selects a colorTable row, since 9 and 10 are handled
                        // elsewhere.
                        setColorRgb(colorTable[idx][0], colorTable[idx][1], colorTable[idx][2]);
                    }
                    fillPolygon(poly.valuesA, poly.valuesB, poly.count);
                    setColorRgb(0, 0, 0);
                    drawPolygon(poly.valuesA, poly.valuesB, poly.count);
                }
            }
        }
    }


    void drawTurret() {
        // Phase 3 means the scene is already composed, so only the copy is repeated.
        if (phase2 == 3) {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
            return;
        }
        if (phase2 == 0) {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
            drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
            phase2 = 1;
        } else {
            drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        }
        angle += 2;
        if (angle > 360) {
            angle -= 360;
        }
        barrelPoints[0].x = centerX - 90;
        barrelPoints[0].y = centerY + 50;
        barrelPoints[1].x = centerX - 5;
        barrelPoints[1].y = centerY - 115;
        barrelPoints[2].x = centerX + 28;
        barrelPoints[2].y = centerY - 110;
        // Bobbing offsets reach up to 20, 10 and 14 px with shifted phases. sin is scaled by 1024.
        barrelPoints[0].y += 20 * sin(angle) >> 10;
        barrelPoints[1].y += 10 * sin(angle + 20) >> 10;
        barrelPoints[2].y += 14 * sin(angle - 40) >> 10;
        for (int i = 0; i < 3; i++) {
            drawImageAligned(barrelImages[i], barrelPoints[i].x, barrelPoints[i].y, 256);
        }
        cartridges[0].x = centerX - 74;
        cartridges[0].y = centerY - 92;
        cartridges[0].x += 10 * sin(angle) >> 10;
        cartridges[0].y += 20 * cos(angle) >> 10;
        drawImageAligned(carImages[0], cartridges[0].x, cartridges[0].y, 256);
        drawImageAligned(carImages[2], cartridges[0].x - 6, cartridges[0].y + 16, 256);
        drawImageAligned(carImages[1], cartridges[0].x + 30, cartridges[0].y + 3, 256);
        cartridges[1].x = centerX + 35;
        cartridges[1].y = centerY + 12;
        cartridges[1].x += 20 * sin(angle) >> 10;
        cartridges[1].y += 10 * cos(angle) >> 10;
        drawImageAligned(carImages[0], cartridges[1].x, cartridges[1].y, 256);
        drawImageAligned(carImages[1], cartridges[1].x - 11, cartridges[1].y + 21, 256);
        drawImageAligned(carImages[1], cartridges[1].x + 30, cartridges[1].y + 3, 256);
        // With menuFlag 0, this first frame is kept. phase2 3 makes later calls only copy it, so
        // the animation stops.
        if (menuFlag == 0) {
            drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
            phase2 = 3;
        }
    }

}
