import engine.Actor;
import engine.Camera;
import engine.Element;
import engine.Mover;
import engine.Point2;
import engine.Polygon2D;
import engine.Projection;
import engine.Shape;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the game: a ring of 10 track segments with one item slot each, a mover whose two arms
 * sweep up items, and a layered background cached between the two Graphics.
 */
class GameCanvas extends Canvas implements Runnable {
    Graphics mainGraphics;
    Graphics bufferGraphics;
    Point2 pointA;
    Point2 pointB;
    Point2 pointC;
    Point2 pointD;
    Point2 resultPoint;
    public final int[] bonusMultipliers;
    public final int[] comboLimit;
    public final int[] baseScore;
    Projection projection;
    Camera camera;
    Actor[] actors;
    int screenWidth;
    int screenHeight;
    int cloudOriginX;
    int cloudOriginY;
    int gameState;
    byte soundMode;
    byte animationMode;
    int backgroundState;
    int introCounter;
    int frameCounter;
    int difficulty;
    int cameraSway;
    int nextValue;
    byte modeFlag;
    Mover[] movers;
    int score;
    int combo;
    int maxCombo;
    int bonusCount;
    int eventCount;
    int level;
    int scoreMultiplier;
    int bonusCountdown;
    int bonusIntervalBase;
    int bonusIntervalRange;
    int lastItemType;
    int speed;
    Vector3 cameraUp;
    int flagIndex;
    int colorIndex;
    int[][] sequenceState;
    int[] collectedCounts;
    int[] valueBuffer;
    int comboTimer;
    int comboBonus;
    public final int[][] colorTable;
    Shape[] shapes;
    int shapeAngle;
    Element[] elements;
    int elementCount;
    int[][] segmentStart;
    int[][] segmentDirection;
    int[][] segmentNormal;
    int[][] leftEdgeOffset;
    int[][] rightEdgeOffset;
    int[][] leftEdgeJoin;
    int[][] rightEdgeJoin;
    /**
     * Per segment: [0] length in direction steps, [1] half-width, [2] angle. The ring holds 10
     * segments, indexed 0 to 9.
     */
    int[][] segmentParams;
    /**
     * Each row is [x, y, type], one row per segment slot. Type -1 is an empty slot, 5 sets
     * gameState to 4 when hit, 10 is the bonus and 99 an exploding bonus. Types below 10 index
     * colorTable and collectedCounts.
     */
    int[][] items;
    int[] armLength;
    int armSpeed;
    int maxArmLength;
    int armSide;
    int ribbonColor;
    int[] armAxis;
    int currentAngle;
    int turnStep;
    int trackAngle;
    int sideSign;
    int sideRepeat;
    int currentSegment;
    int[] cameraOffset;
    int[] cameraOffsetSpeed;
    int tempIndex;
    int baseValue;
    int swayAngle;
    int swayStep;
    int swayTimer;
    int[][] dataTable;
    int explosionFrame;
    int explosionState;
    int backgroundColor;
    int cloudPhase;
    Point2[] cloudOrigins;
    Image image;
    Image[] markerImages;
    Image[] itemIcons;
    Image[] explosionImages;
    Image[] backgroundImages;
    Image[] cloudImages;
    Image[] overlayImages;
    Image[] extraImages;
    int queuedValue;
    int secondaryIndex;
    static int[] cloudOffsetX = {-99, -7, 96, 101};
    static int[] cloudOffsetY = {-41, -147, -70, 33};
    int colorValue;
    int[] starTimers;
    int patternStep;
    String message;
    String title;
    public final int primaryLimit;
    public final int secondaryLimit;
    public final int tertiaryLimit;
    public final int quaternaryLimit;
    Vector3 tempVector;

    void updateArms(int mode) {
        movers[0].position.x += movers[0].velocity.x;
        movers[0].position.y += movers[0].velocity.y;
        // armSpeed scales with stats[3] as a percentage: speed 2 and stats[3] 50 give 5 * 150 /
        // 100 = 7. maxArmLength with stats[1] 50 is 80 + 1500 / 100 = 95.
        armSpeed = (3 + speed) * (100 + actors[0].stats[3]) / 100;
        this.maxArmLength = 80 + 10 * (100 + actors[0].stats[1]) / 100;
        // One arm grows while the other shrinks, depending on the active side
        if (armSide > 0) {
            // Both lengths stay within 20 to maxArmLength, and the growing arm only extends once
            // the other is below 50.
            if (armLength[1] > 20) {
                armLength[1] -= armSpeed;
            }
            if (armLength[1] < 50 && armLength[0] < this.maxArmLength) {
                armLength[0] += armSpeed;
            }
            if (armLength[1] < 20) {
                armLength[1] = 20;
            }
            if (armLength[0] > this.maxArmLength) {
                armLength[0] = this.maxArmLength;
            }
        } else {
            if (armLength[0] > 20) {
                armLength[0] -= speed * 2;
            }
            if (armLength[0] < 50 && armLength[1] < this.maxArmLength) {
                armLength[1] += armSpeed;
            }
            if (armLength[0] < 20) {
                armLength[0] = 20;
            }
            if (armLength[1] > this.maxArmLength) {
                armLength[1] = this.maxArmLength;
            }
        }
        // Turn the arms gradually towards the current segment's angle
        if (currentAngle != segmentParams[currentSegment][2]) {
            // The angle moves 2 per frame toward the target and is clamped so it never overshoots.
            // Segment 0 has no predecessor, so it always turns by increasing.
            if (currentSegment == 0) {
                currentAngle += 2;
                if (currentAngle > segmentParams[currentSegment][2]) {
                    currentAngle = segmentParams[currentSegment][2];
                }
            } else if (segmentParams[currentSegment][2] > segmentParams[currentSegment - 1][2]) {
                currentAngle += 2;
                if (currentAngle > segmentParams[currentSegment][2]) {
                    currentAngle = segmentParams[currentSegment][2];
                }
            } else {
                currentAngle -= 2;
                if (currentAngle < segmentParams[currentSegment][2]) {
                    currentAngle = segmentParams[currentSegment][2];
                }
            }
            // sin and cos are read as values scaled by 1024, so armAxis has a length of about 100.
            // With cos 0 at 1024, angle 0 gives (0, 100).
            armAxis[0] = -(100 * sin(currentAngle) >> 10);
            armAxis[1] = 100 * cos(currentAngle) >> 10;
        }
        // Each arm end lies armAxis times its length from the mover, so length 90 puts it 9000
        // units away.
        pointA.x = movers[0].position.x + armAxis[0] * armLength[0];
        pointA.y = movers[0].position.y + armAxis[1] * armLength[0];
        pointB.x = movers[0].position.x - armAxis[0] * armLength[1];
        pointB.y = movers[0].position.y - armAxis[1] * armLength[1];
        for (int itemIndex = 0; itemIndex < 10; itemIndex++) {
            if (items[itemIndex][2] >= 0 && items[itemIndex][2] != 99) {
                // Besides lying within 1000 of the arm line, an item counts only if the point
                // distanceToLine leaves in resultPoint falls between the arm ends: its distances
                // to both ends may exceed the arm span by at most 500.
                pointC.x = items[itemIndex][0];
                pointC.y = items[itemIndex][1];
                // The item is hit when it lies close to the segment between both arm ends
                if (distanceToLine(pointA, pointB, pointC, resultPoint) <= 1000 && vectorLength(pointA.x - resultPoint.x, pointA.y - resultPoint.y) + vectorLength(pointB.x - resultPoint.x, pointB.y - resultPoint.y)
                        <= vectorLength(pointB.x - pointA.x, pointB.y - pointA.y) + 500) {
                    if (items[itemIndex][2] == 5) {
                        gameState = 4;
                    } else {
                        int itemType = items[itemIndex][2];
                        // sequenceState[1] holds [0] the previous type, [1] whether a type was
                        // recorded yet, [2] the stage. The stage goes from 0 to 1 on a 0 followed
                        // directly by a 2, and from 1 to 2 on a 2 followed directly by a 3. Other
                        // types in between keep the stage, and at stage 2 updates stop.
                        if (sequenceState[1][2] < 2) {
                            if (sequenceState[1][1] == 0) {
                                sequenceState[1][0] = itemType;
                                sequenceState[1][1] = 1;
                                sequenceState[1][2] = 0;
                            } else {
                                if (sequenceState[1][2] == 0) {
                                    if (sequenceState[1][0] == 0 && itemType == 2) {
                                        sequenceState[1][2] = 1;
                                    }
                                } else if (sequenceState[1][2] == 1 && sequenceState[1][0] == 2 && itemType == 3) {
                                    sequenceState[1][2] = 2;
                                }
                                sequenceState[1][0] = itemType;
                            }
                        }
                        if (itemType < 10) {
                            ribbonColor = packColor(colorTable[itemType][0], colorTable[itemType][1], colorTable[itemType][2]);
                            collectedCounts[itemType]++;
                        }
                        if (mode == 0) {
                            // A new type other than the bonus 10 pays the base score and restarts
                            // the combo. A repeat of lastItemType, or a bonus, extends the combo
                            // without changing lastItemType. The first hit while lastItemType is
                            // -1 always pays the base score.
                            if (lastItemType != itemType && itemType != 10) {
                                score += baseScore[difficulty] * scoreMultiplier;
                                combo = 0;
                                lastItemType = itemType;
                            } else {
                                combo++;
                                comboTimer = 5;
                                if (maxCombo < combo) {
                                    maxCombo = combo;
                                }
                                // The combo bonus stops growing at comboLimit. With multiplier 5,
                                // limit 4 and scoreMultiplier 2, combo 3 gives 30 and combo 6
                                // gives 40.
                                if (combo < comboLimit[difficulty]) {
                                    comboBonus = combo * bonusMultipliers[difficulty] * scoreMultiplier;
                                } else {
                                    comboBonus = bonusMultipliers[difficulty] * comboLimit[difficulty] * scoreMultiplier;
                                }
                                score += comboBonus;
                                if (itemType != 10) {
                                    sequenceState[2][0] = 1;
                                }
                            }
                            if (itemType == 10) {
                                bonusCount++;
                                playEffect(50, 50, soundMode);
                                explosionState = 0;
                                explosionFrame = 0;
                                // 99 keeps the slot busy while drawTrack plays the four explosion
                                // frames; drawTrack sets it to -1 afterwards.
                                items[itemIndex][2] = 99;
                            } else {
                                items[itemIndex][2] = -1;
                            }
                        } else {
                            items[itemIndex][2] = -1;
                        }
                    }
                }
            }
        }
    }

    void updateShapes() {
        for (int i = 0; i < 3; i++) {
            shapes[i].reset();
        }
        // Shapes are rebuilt after reset on every call, so the halving and rotation below apply to
        // fresh vertices and never accumulate. shapeAngle advances 10 per call and stays within 0
        // to 359.
        shapeAngle += 10;
        if (shapeAngle >= 360) {
            shapeAngle -= 360;
        }
        buildStar(shapes[0], shapes[0].position, 8, 1000, shapeAngle, 2);
        for (int i = 0; i < shapes[0].vertexCount; i += 2) {
            shapes[0].vertices[i].x /= 2;
            shapes[0].vertices[i].y /= 2;
        }
        buildStar(shapes[1], shapes[0].position, 5, 800, 45, 2);
        for (int i = 0; i < shapes[1].vertexCount; i++) {
            shapes[1].vertices[i].set(rotateAroundZ(shapes[1].vertices[i], shapeAngle));
        }
        buildStar(shapes[2], shapes[0].position, 4, 1000, shapeAngle, 2);
    }

    void renderGame() {
        for (int i = 0; i < 4; i++) {
            // Offsets move by speed / 16 per frame and freeze while gameState is 4. The shift
            // rounds toward negative infinity, so a speed of -8 still moves by -1 while 8 moves by
            // 0.
            if (gameState != 4 && cameraOffsetSpeed[i] != 0) {
                cameraOffset[i] += cameraOffsetSpeed[i] >> 4;
            }
        }
        camera.eye.x = movers[0].position.x + cameraOffset[0];
        camera.eye.y = movers[0].position.y + cameraOffset[1];
        // The camera hangs 10000 above the ground plane at z 0 and looks at a point near the
        // mover.
        camera.eye.z = 10000;
        camera.target.x = movers[0].position.x + cameraOffset[2];
        camera.target.y = movers[0].position.y + cameraOffset[3];
        camera.target.z = 0;
        cameraUp.x = 0;
        cameraUp.y = -1000;
        cameraUp.z = 0;
        if (gameState == 1) {
            // The intro offsets shrink to zero as introCounter reaches 30. At introCounter 20,
            // eye.y rises by 2000, eye.z becomes 12000 and the X rotation is 100.
            camera.eye.y += (30 - introCounter) * 200;
            camera.eye.z = 10000 + (30 - introCounter) * 200;
            camera.eye.set(rotateAroundX(camera.eye, (30 - introCounter) * 10));
        } else if (cameraSway == 1) {
            cameraUp.set(rotateAroundY(cameraUp, swayAngle));
            // Each time swayTimer runs out, the sway reverses direction with a new step and waits
            // random(30, 50) frames. Above level 10 the step size is always 1; otherwise it is
            // random.
            if (swayTimer == 0) {
                if (level > 10) {
                    if (swayStep > 0) {
                        swayStep = -1;
                    } else {
                        swayStep = 1;
                    }
                } else if (swayStep > 0) {
                    swayStep = -random(0, 2);
                } else {
                    swayStep = random(0, 2);
                }
                swayTimer = random(30, 50);
            } else {
                swayTimer--;
                if (abs(swayAngle) < 20) {
                    swayAngle += swayStep;
                }
            }
        }
        setupCamera(camera, cameraUp);
        drawBackground();
        drawTrack();
        if (level < 3 && lastItemType >= 0) {
            // This bobs the hint by 0, 2 or 4 pixels over a three-frame cycle.
            int bob = frameCounter % 3 * 2;
            drawImage(itemIcons[lastItemType], 55, screenHeight - 30 + bob, 272);
            drawImage(markerImages[0], 55, screenHeight - 50 + bob, 272);
        }
        drawHud();
        drawOverlay();
        drawScore(screenWidth - 70, 40);
    }

    void drawTrack() {
        Vector3 segStart = new Vector3();
        Vector3 segEnd = new Vector3();
        Vector3 down = new Vector3();
        Point2 screenA = new Point2();
        Point2 screenB = new Point2();
        Shape shape = new Shape();
        Polygon2D polygon = new Polygon2D();
        // Track edges around the current segment; the segment ring holds 10 entries
        for (int i = 0; i < 8; i++) {
            // Edges run from three segments behind currentSegment to five ahead. A single ±10
            // correction is enough only while currentSegment stays within 0 to 9.
            int from = this.currentSegment - 3 + i;
            int to = this.currentSegment - 3 + i + 1;
            if (from < 0) {
                from += 10;
            } else if (from > 9) {
                from -= 10;
            }
            if (to < 0) {
                to += 10;
            } else if (to > 9) {
                to -= 10;
            }
            // Shade depends on the ring index, not on distance from currentSegment: indices 0 and
            // 9 get 128, and indices 4 and 5 get 192.
            if (from < 5) {
                int shade = 128 + 16 * from;
                setColorRgb(255, shade, shade);
            } else {
                int shade = 128 + 16 * (9 - from);
                setColorRgb(255, shade, shade);
            }
            segStart.x = segmentStart[from][0] + leftEdgeJoin[from][0];
            segStart.y = segmentStart[from][1] + leftEdgeJoin[from][1];
            segStart.z = 0;
            segEnd.x = segmentStart[to][0] + leftEdgeJoin[to][0];
            segEnd.y = segmentStart[to][1] + leftEdgeJoin[to][1];
            segEnd.z = 0;
            screenA.set(project(segStart, projection, camera));
            screenB.set(project(segEnd, projection, camera));
            drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
            // Three lines one pixel apart give a three-pixel-wide edge.
            drawLine(screenA.x + 1, screenA.y, screenB.x + 1, screenB.y);
            drawLine(screenA.x - 1, screenA.y, screenB.x - 1, screenB.y);
            segStart.x = segmentStart[from][0] + rightEdgeJoin[from][0];
            segStart.y = segmentStart[from][1] + rightEdgeJoin[from][1];
            segStart.z = 0;
            segEnd.x = segmentStart[to][0] + rightEdgeJoin[to][0];
            segEnd.y = segmentStart[to][1] + rightEdgeJoin[to][1];
            segEnd.z = 0;
            screenA.set(project(segStart, projection, camera));
            screenB.set(project(segEnd, projection, camera));
            drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
            drawLine(screenA.x + 1, screenA.y, screenB.x + 1, screenB.y);
            drawLine(screenA.x - 1, screenA.y, screenB.x - 1, screenB.y);
        }
        for (int i = 0; i < 10; i++) {
            // Type 99 marks an item whose explosion is being animated
            if (items[i][2] == 99) {
                shape.position.x = items[i][0];
                shape.position.y = items[i][1];
                shape.position.z = 0;
                pointA.set(project(shape.position, projection, camera));
                drawImage(explosionImages[explosionFrame], pointA.x, pointA.y, 65552);
                // explosionFrame is one shared counter, advanced once for every exploding item
                // drawn.
                explosionFrame++;
                if (explosionFrame == 4) {
                    explosionFrame = 0;
                    explosionState = -1;
                    items[i][2] = -1;
                }
            } else if (items[i][2] >= 0) {
                if (items[i][2] == 10) {
                    shape.position.x = items[i][0];
                    shape.position.y = items[i][1];
                    shape.position.z = 0;
                    drawShape(shapes[1], shape.position, packColor(0, 0, 0));
                } else {
                    if (items[i][2] == 5) {
                        shape.copyFrom(shapes[0]);
                    } else {
                        shape.copyFrom(shapes[2]);
                    }
                    shape.position.x = items[i][0];
                    shape.position.y = items[i][1];
                    shape.position.z = 0;
                    polygon.set(projectShape(shape, projection, camera));
                    // Types 0 to 9 map straight to colorTable rows; type 10 takes the branch
                    // above.
                    int colorRow = items[i][2] % 10;
                    setColorRgb(colorTable[colorRow][0], colorTable[colorRow][1], colorTable[colorRow][2]);
                    fillPolygon(polygon.xPoints, polygon.yPoints, polygon.count);
                    setColorRgb(0, 0, 0);
                    drawPolygon(polygon.xPoints, polygon.yPoints, polygon.count);
                }
            }
        }
        setColor(ribbonColor);
        int currentSegment = this.currentSegment;
        screenA.set(project(movers[0].position, projection, camera));
        segStart.x = movers[0].position.x + armAxis[0] * armLength[0];
        segStart.y = movers[0].position.y + armAxis[1] * armLength[0];
        segStart.z = 0;
        screenB.set(project(segStart, projection, camera));
        drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
        drawLine(screenA.x + 1, screenA.y + 1, screenB.x + 1, screenB.y + 1);
        shape.copyFrom(shapes[2]);
        shape.position.set(segStart);
        polygon.set(projectShape(shape, projection, camera));
        fillPolygon(polygon.xPoints, polygon.yPoints, polygon.count);
        setColorRgb(64, 64, 64);
        drawPolygon(polygon.xPoints, polygon.yPoints, polygon.count);
        setColor(ribbonColor);
        segStart.x = movers[0].position.x - armAxis[0] * armLength[1];
        segStart.y = movers[0].position.y - armAxis[1] * armLength[1];
        segStart.z = 0;
        screenB.set(project(segStart, projection, camera));
        drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
        drawLine(screenA.x + 1, screenA.y + 1, screenB.x + 1, screenB.y + 1);
        shape.copyFrom(shapes[2]);
        shape.position.set(segStart);
        polygon.set(projectShape(shape, projection, camera));
        fillPolygon(polygon.xPoints, polygon.yPoints, polygon.count);
        setColorRgb(64, 64, 64);
        drawPolygon(polygon.xPoints, polygon.yPoints, polygon.count);
        actors[0].position.set(movers[0].position);
        segStart.x = movers[0].velocity.x;
        segStart.y = movers[0].velocity.y;
        segStart.z = movers[0].velocity.z;
        down.x = 0;
        down.y = 0;
        down.z = -1000;
        actors[0].direction.set(scaledCross(1200, segStart, down));
        updateActor(actors[0]);
        drawActor(actors[0], camera, projection);
    }

    void drawBackground() {
        // backgroundState 0 paints the background colour and resets the origin and star timers.
        // State 1 adds the backgroundImages[7] layer until drift is 0, and state 2 keeps that
        // layer in the buffer. State 3 means a finished frame is cached and only copied. With
        // animationMode 0 the first call already ends at 3, so clouds and stars stop moving.
        if (backgroundState == 3) {
            copyArea(mainGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        } else {
            if (backgroundState == 0) {
                setColor(backgroundColor);
                fillArea(mainGraphics, 0, 0, screenWidth, screenHeight);
                copyArea(bufferGraphics, 0, 0, screenWidth, screenHeight, mainGraphics, 0, 0);
                backgroundState = 1;
                cloudOrigins[0].x = cloudOriginX;
                cloudOrigins[0].y = cloudOriginY;
                for (int i = 0; i < 4; i++) {
                    starTimers[i] = random(20, 30);
                }
                copyArea(bufferGraphics, 0, 0, screenWidth, screenHeight, mainGraphics, 0, 0);
                backgroundState = 1;
            } else {
                copyArea(mainGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
            }
            cloudPhase++;
            if (cloudPhase > 360) {
                cloudPhase -= 360;
            }
            int drift;
            // Drift is nonzero only during the intro with animationMode set. Each layer moves by a
            // different multiple of it (10, 8, 7 and 5 on x), so the layers shift at different
            // rates.
            if (animationMode == 0) {
                drift = 0;
            } else if (gameState == 1) {
                drift = 30 - introCounter;
            } else {
                drift = 0;
            }
            if (backgroundState == 1) {
                pointA.x = cloudOrigins[0].x + drift * 10;
                pointA.y = cloudOrigins[0].y + drift * 3;
                drawImage(backgroundImages[7], pointA.x + 17, pointA.y - 150, 256);
                drawImage(backgroundImages[7], pointA.x - 78, pointA.y + 77, 256);
                drawImage(backgroundImages[7], pointA.x - 120, pointA.y + 97, 256);
                drawImage(backgroundImages[7], pointA.x + 79, pointA.y - 35, 256);
                if (drift == 0) {
                    copyArea(bufferGraphics, 0, 0, screenWidth, screenHeight, mainGraphics, 0, 0);
                    backgroundState = 2;
                }
            }
            // Twinkling stars wrap around the screen edges
            for (int star = 0; star < 4; star++) {
                pointA.x = cloudOrigins[0].x + drift * 7 + cloudOffsetX[star];
                pointA.y = cloudOrigins[0].y + drift * 5 + cloudOffsetY[star];
                // One wrap per axis keeps a star on screen only while its offset stays within one
                // screen size.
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
                // The timer counts down to 1 (image 9), then 0 (image 10), and is then reset. The
                // decrement below also runs after the reset, so the next wait is one shorter than
                // the value drawn.
                if (starTimers[star] == 0) {
                    drawImage(backgroundImages[10], pointA.x, pointA.y, 65552);
                    starTimers[star] = random(20, 30);
                } else if (starTimers[star] == 1) {
                    drawImage(backgroundImages[9], pointA.x, pointA.y, 65552);
                } else {
                    drawImage(backgroundImages[8], pointA.x, pointA.y, 65552);
                }
                starTimers[star]--;
            }
            pointA.x = cloudOrigins[0].x + drift * 10 + 41 + (10 * cos(cloudPhase) >> 10);
            pointA.y = cloudOrigins[0].y + drift * 5 - 82 + (15 * sin(cloudPhase) >> 10);
            drawImage(cloudImages[0], pointA.x, pointA.y, 256);
            pointA.x = cloudOrigins[0].x + drift * 8 - 62 + (15 * sin(cloudPhase) >> 10);
            pointA.y = cloudOrigins[0].y + drift * 4 - 50 + (25 * cos(cloudPhase + 30) >> 10);
            drawImage(cloudImages[1], pointA.x, pointA.y, 256);
            pointA.x = cloudOrigins[0].x + drift * 7 - 74 + (20 * cos(cloudPhase) >> 10);
            pointA.y = cloudOrigins[0].y + drift * 3 + 20 + (25 * sin(cloudPhase) >> 10);
            drawImage(cloudImages[2], pointA.x, pointA.y, 256);
            pointA.x = cloudOrigins[0].x + drift * 5 + 31 + (30 * sin(cloudPhase + 40) >> 10);
            pointA.y = cloudOrigins[0].y + drift * 2 + 52 + (10 * cos(cloudPhase) >> 10);
            drawImage(cloudImages[3], pointA.x, pointA.y, 256);
            if (animationMode == 0) {
                copyArea(bufferGraphics, 0, 0, screenWidth, screenHeight, mainGraphics, 0, 0);
                backgroundState = 3;
            }
        }
    }

    void generateSegment(int index, int mode) {
        // trackAngle drifts by turnStep before every segment, so the track keeps curving even when
        // this segment does not bend.
        trackAngle -= turnStep;
        // Only one wrap is applied, so index must be within -10 to 9.
        if (index < 0) {
            index += 10;
        }
        int previous = index - 1;
        if (previous < 0) {
            previous += 10;
        }
        // Each segment begins where the previous one ends: the previous start plus its direction
        // times its length.
        segmentStart[index][0] = segmentStart[previous][0] + segmentDirection[previous][0] * segmentParams[previous][0];
        segmentStart[index][1] = segmentStart[previous][1] + segmentDirection[previous][1] * segmentParams[previous][0];
        int unitLength = 100;
        int bend = 5 + random(0, 6) * 2;
        int turnRoll = random(10, 30);
        if (turnRoll < 10) {
            segmentParams[index][2] = trackAngle - bend;
        } else if (turnRoll < 20) {
            segmentParams[index][2] = trackAngle + bend;
        } else {
            segmentParams[index][2] = trackAngle;
        }
        segmentDirection[index][0] = unitLength * cos(segmentParams[index][2]) >> 10;
        segmentDirection[index][1] = unitLength * sin(segmentParams[index][2]) >> 10;
        segmentNormal[index][0] = -segmentDirection[index][1];
        segmentNormal[index][1] = segmentDirection[index][0];
        // Length shrinks as level rises, in steps of 5 levels. Level 10 with a roll of 3 gives 70
        // + 3 * 8 = 94, a span of about 9400 units.
        segmentParams[index][0] = 70 + random(0, 4) * (10 - level / 5);
        segmentParams[index][1] = 30;
        // Edges sit half-width times the normal on either side, for example 30 * 100 = 3000 units.
        leftEdgeOffset[index][0] = segmentNormal[index][0] * segmentParams[index][1];
        leftEdgeOffset[index][1] = segmentNormal[index][1] * segmentParams[index][1];
        rightEdgeOffset[index][0] = -segmentNormal[index][0] * segmentParams[index][1];
        rightEdgeOffset[index][1] = -segmentNormal[index][1] * segmentParams[index][1];
        // Join the left edge with the previous segment's left edge
        pointA.x = segmentStart[index][0] + leftEdgeOffset[index][0] + segmentDirection[index][0] * segmentParams[index][0];
        pointA.y = segmentStart[index][1] + leftEdgeOffset[index][1] + segmentDirection[index][1] * segmentParams[index][0];
        pointB.x = segmentStart[index][0] + leftEdgeOffset[index][0] - segmentDirection[index][0] * segmentParams[index][0];
        pointB.y = segmentStart[index][1] + leftEdgeOffset[index][1] - segmentDirection[index][1] * segmentParams[index][0];
        pointC.x = segmentStart[previous][0] + leftEdgeOffset[previous][0];
        pointC.y = segmentStart[previous][1] + leftEdgeOffset[previous][1];
        pointD.x = segmentStart[previous][0] + leftEdgeOffset[previous][0] - segmentDirection[previous][0] * segmentParams[previous][0] * 2;
        pointD.y = segmentStart[previous][1] + leftEdgeOffset[previous][1] - segmentDirection[previous][1] * segmentParams[previous][0] * 2;
        if (!intersectLines(pointA, pointB, pointC, pointD, resultPoint)) {
            resultPoint.x = segmentStart[index][0] + leftEdgeOffset[index][0];
            resultPoint.y = segmentStart[index][1] + leftEdgeOffset[index][1];
        }
        // Joins are stored relative to segmentStart, and drawTrack adds them back.
        leftEdgeJoin[index][0] = resultPoint.x - segmentStart[index][0];
        leftEdgeJoin[index][1] = resultPoint.y - segmentStart[index][1];
        // Same for the right edge
        pointA.x = segmentStart[index][0] + rightEdgeOffset[index][0] + segmentDirection[index][0] * segmentParams[index][0];
        pointA.y = segmentStart[index][1] + rightEdgeOffset[index][1] + segmentDirection[index][1] * segmentParams[index][0];
        pointB.x = segmentStart[index][0] + rightEdgeOffset[index][0] - segmentDirection[index][0] * segmentParams[index][0];
        pointB.y = segmentStart[index][1] + rightEdgeOffset[index][1] - segmentDirection[index][1] * segmentParams[index][0];
        pointC.x = segmentStart[previous][0] + rightEdgeOffset[previous][0];
        pointC.y = segmentStart[previous][1] + rightEdgeOffset[previous][1];
        pointD.x = segmentStart[previous][0] + rightEdgeOffset[previous][0] - segmentDirection[previous][0] * segmentParams[previous][0] * 2;
        pointD.y = segmentStart[previous][1] + rightEdgeOffset[previous][1] - segmentDirection[previous][1] * segmentParams[previous][0] * 2;
        if (!intersectLines(pointA, pointB, pointC, pointD, resultPoint)) {
            resultPoint.x = segmentStart[index][0] + rightEdgeOffset[index][0];
            resultPoint.y = segmentStart[index][1] + rightEdgeOffset[index][1];
        }
        rightEdgeJoin[index][0] = resultPoint.x - segmentStart[index][0];
        rightEdgeJoin[index][1] = resultPoint.y - segmentStart[index][1];
        if (mode == 0) {
            // bonusCountdown is only reset here and never decremented in this method.
            if (bonusCountdown == 0) {
                items[index][2] = 10;
                bonusCountdown = bonusIntervalBase + random(0, bonusIntervalRange);
            } else {
                int itemType;
                // Above the threshold 50 + level, the type repeats lastItemType, which offers
                // combo chances. Otherwise the pool widens with level, from random(0, 2) below
                // level 2 to random(0, 5) from level 10.
                if (random(0, 100) > 50 + level) {
                    if (lastItemType == -1) {
                        itemType = random(0, 2);
                    } else {
                        itemType = lastItemType;
                    }
                } else if (level < 2) {
                    itemType = random(0, 2);
                } else if (level < 5) {
                    itemType = random(0, 3);
                } else if (level < 10) {
                    itemType = random(0, 4);
                } else {
                    itemType = random(0, 5);
                }
                // When this roll reaches 97 the method returns, leaving items[index] and the side
                // pattern as they were.
                if (random(0, 100) >= 97) {
                    return;
                }
                // The threshold 40 - level falls as level rises, so type 5 replaces the chosen
                // type more often.
                if (random(0, 100) > 40 - level) {
                    items[index][2] = 5;
                } else {
                    items[index][2] = itemType;
                }
            }
        }
        // The item sits half a segment length back from segmentStart along the direction, then
        // sideOffset pushes it sideways along the normal.
        int halfLength = segmentParams[index][0] / 2;
        items[index][0] = segmentStart[index][0] - segmentDirection[index][0] * halfLength;
        items[index][1] = segmentStart[index][1] - segmentDirection[index][1] * halfLength;
        int spread = segmentParams[previous][1] + random(20, 40);
        // sideSign flips when sideRepeat runs out. The new run length comes from thresholds that
        // drop by 2 per level, so higher levels give shorter runs. A roll at or above 100 - 2 *
        // level leaves sideRepeat at zero or below, so the side flips again on the next call.
        if (sideRepeat <= 0) {
            sideSign *= -1;
            int roll = random(0, 1000) % 100;
            if (roll < 40 - level * 2) {
                sideRepeat = 3;
            } else if (roll < 60 - level * 2) {
                sideRepeat = 2;
            } else if (roll < 80 - level * 2) {
                sideRepeat = 1;
            } else if (roll < 100 - level * 2) {
                sideRepeat = 0;
            }
        } else {
            sideRepeat--;
        }
        int sideOffset = spread * sideSign;
        if (mode == 1) {
            // In mode 1, patternStep 6 to 8 places type 5 at twice the half-width: 6000 units out
            // with half-width 30, beyond the 3000-unit edge.
            if (patternStep > 5 && patternStep < 9) {
                items[index][2] = 5;
                sideOffset = segmentParams[previous][1] * 2;
            } else {
                items[index][2] = random(0, 3);
            }
        }
        items[index][0] += segmentNormal[index][0] * sideOffset;
        items[index][1] += segmentNormal[index][1] * sideOffset;
    }
}
