import game.AiState;
import game.Camera;
import app.state.Context;
import game.Entity;
import game.Figure;
import game.Opponent;
import game.Player;
import game.ScreenPoint;
import app.state.Table20;
import game.Vec3;
import game.Viewport;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    Graphics mainGraphics;
    Graphics screenGraphics;
    Graphics bufferGraphics;
    ScreenPoint pointA;
    ScreenPoint pointB;
    ScreenPoint pointC;
    ScreenPoint pointD;
    public final int[] bonusGainA;
    public final int[] spawnInterval;
    Camera camera;
    Viewport viewport2;
    Figure[] figures;
    int[][] cells;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int phase3;
    byte menuFlag;
    int phase2;
    int level2;
    int frameCount;
    String imageName;
    int playerCount;
    int difficulty;
    int mode;
    int stage;
    Player[] players;
    int gearTimer;
    int score2;
    int streak;
    int selection;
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
    int scrollSpeed;
    Vec3 camera2;
    int menuIndex;
    int scrollX;
    public final int[][] levelTable;
    int option;
    int bonusPercent2;
    int boostTime;
    int[][] flags;
    int[] values;
    public final int[][] colorTable;
    int itemCount;
    Context[] effectEmitters;
    int angle3;
    Entity[] entities;
    int selectedIndex;
    int timer;
    int blinkCount;
    AiState aiState;
    ScreenPoint coinBag;
    ScreenPoint cursor;
    int comboCount;
    int flipDirection;
    int steerRate;
    Opponent[] opponents;
    int aimBonus;
    int offsetY;
    int extraScore;
    int[][] layout;
    int dropX;
    int dropY;
    int explosionFrame;
    int targetIndex;
    int skyColor;
    int angle;
    ScreenPoint[] anchors;
    Image logoImage;
    Image frameImage;
    Image panelImage;
    Image[] digitImages;
    Image cursorImage;
    Image barImage;
    Image[] explosionImages;
    Image[] iconImages;
    Image backgroundImage2;
    Image[] badgeImages2;
    Image[] fishImages;
    Image[] tileImages;
    int pageIndex;
    int itemIndex;
    Image[] buttonImages;
    Image[] labelImages;
    Image[] characterImages;
    int[] loadedFlags;
    int flashTimer;

    // Per-frame x offsets of the five animated badge parts
    static int[][] loadingIni = {{0, 61, 20, 58, 41}, {-1, 62, 19, 58, 41}, {-2, 64, 19, 58, 41}, {-1, 62, 19, 58, 41},
            {0, 62, 19, 58, 41}};

    // Per-frame y offsets of the five animated badge parts
    static int[][] sizeIni = {{0, 13, 7, 84, 81}, {0, 13, 7, 83, 81}, {0, 13, 7, 82, 81}, {0, 13, 7, 83, 81},
            {0, 13, 7, 84, 81}};

    int animFrame;
    int frameIdx;
    int loadStep;
    int tileIndex;
    String message;
    String title;
    public final int capacity;
    public final int maxCount;
    public final int threshold;
    Vec3 offset;
    public final int period;
    public final int margin;
    Vec3 velocity;

    /**
     * Draws a 3D marker at aiState.aTriplet: a bar along newTriplet, a line to a point offset by
     * -4000, two coloured axes, up to ten gauges and the player's figure. Trig results are treated
     * as scaled by 1024, so ">> 10" brings products back to world units.
     */
    void drawScene2() {
        Vec3 point3 = new Vec3();
        Vec3 vec = new Vec3();
        // newTriplet is a direction about 200 units long, built from two angles; with a trig value
        // of 1024 the product is 200 * 1024 >> 10 = 200.
        this.aiState.newTriplet.second = (200 * interpolateAngle(-this.aiState.count)) >> 10;
        int k2 = (200 * cosine(-this.aiState.count)) >> 10;
        this.aiState.newTriplet.first = (k2 * cosine(this.aiState.level)) >> 10;
        this.aiState.newTriplet.third = (k2 * interpolateAngle(this.aiState.level)) >> 10;

        // The bar ends lie 7 direction lengths either side of the centre, flattened onto the
        // ground plane (second = 0).
        point3.first = this.aiState.aTriplet.first + 7 * this.aiState.newTriplet.first;
        point3.second = 0;
        point3.third = this.aiState.aTriplet.third + 7 * this.aiState.newTriplet.third;
        this.coinBag.copyFrom(transformPoint(point3, this.camera, this.viewport2));
        point3.first = this.aiState.aTriplet.first - 7 * this.aiState.newTriplet.first;
        point3.second = 0;
        point3.third = this.aiState.aTriplet.third - 7 * this.aiState.newTriplet.third;
        this.cursor.copyFrom(transformPoint(point3, this.camera, this.viewport2));
        setColorRgb(230, 109, 118);
        // Five offset copies of each line give a cross-shaped stroke about three pixels wide; the
        // two axes below use the same pattern.
        drawLine(this.coinBag.x, this.coinBag.y, this.cursor.x, this.cursor.y);
        drawLine(this.coinBag.x + 1, this.coinBag.y, this.cursor.x + 1, this.cursor.y);
        drawLine(this.coinBag.x - 1, this.coinBag.y, this.cursor.x - 1, this.cursor.y);
        drawLine(this.coinBag.x, this.coinBag.y + 1, this.cursor.x, this.cursor.y + 1);
        drawLine(this.coinBag.x, this.coinBag.y - 1, this.cursor.x, this.cursor.y - 1);

        // jCounter, eCounter and voidCounter serve as screen positions for the lines below, so
        // they are projected before any of those lines is drawn.
        this.aiState.jCounter.copyFrom(transformPoint(this.aiState.aTriplet, this.camera, this.viewport2));
        point3.first = this.aiState.aTriplet.first - 7 * this.aiState.newTriplet.first;
        point3.second = this.aiState.aTriplet.second - 7 * this.aiState.newTriplet.second;
        point3.third = this.aiState.aTriplet.third - 7 * this.aiState.newTriplet.third;
        this.aiState.eCounter.copyFrom(transformPoint(point3, this.camera, this.viewport2));
        point3.first = this.aiState.aTriplet.first + 7 * this.aiState.newTriplet.first;
        point3.second = this.aiState.aTriplet.second + 7 * this.aiState.newTriplet.second;
        point3.third = this.aiState.aTriplet.third + 7 * this.aiState.newTriplet.third;
        this.aiState.voidCounter.copyFrom(transformPoint(point3, this.camera, this.viewport2));

        // blinkCount drops by one per call, so the two riders stay visible for that many frames.
        if (this.blinkCount > 0) {
            point3.first = this.aiState.aTriplet.first - 4 * this.aiState.newTriplet.first;
            point3.second = this.aiState.aTriplet.second;
            point3.third = this.aiState.aTriplet.third;
            this.pointA.copyFrom(transformPoint(point3, this.camera, this.viewport2));
            point3.first = this.aiState.aTriplet.first + 4 * this.aiState.newTriplet.first;
            this.pointB.copyFrom(transformPoint(point3, this.camera, this.viewport2));
            drawRider(this.pointA.x - 12, this.pointA.y - 70, 4, 0);
            drawRider(this.pointB.x - 12, this.pointA.y - 70, 6, 0);
            this.blinkCount--;
        }

        // Anchor point offset by -4000 on the second axis; the line from it to jCounter uses the
        // bar colour.
        point3.copyFrom(this.aiState.aTriplet);
        point3.second -= 4000;
        this.pointA.copyFrom(transformPoint(point3, this.camera, this.viewport2));

        setColorRgb(230, 109, 118);
        drawLine(this.pointA.x, this.pointA.y, this.aiState.jCounter.x, this.aiState.jCounter.y);

        setColorRgb(14, 177, 246);
        drawLine(this.aiState.jCounter.x, this.aiState.jCounter.y, this.aiState.eCounter.x, this.aiState.eCounter.y);
        drawLine(this.aiState.jCounter.x, this.aiState.jCounter.y + 1, this.aiState.eCounter.x, this.aiState.eCounter.y + 1);
        drawLine(this.aiState.jCounter.x, this.aiState.jCounter.y - 1, this.aiState.eCounter.x, this.aiState.eCounter.y - 1);
        drawLine(this.aiState.jCounter.x + 1, this.aiState.jCounter.y, this.aiState.eCounter.x + 1, this.aiState.eCounter.y);
        drawLine(this.aiState.jCounter.x - 1, this.aiState.jCounter.y, this.aiState.eCounter.x - 1, this.aiState.eCounter.y);

        setColorRgb(243, 0, 3);
        drawLine(this.aiState.jCounter.x, this.aiState.jCounter.y, this.aiState.voidCounter.x, this.aiState.voidCounter.y);
        drawLine(this.aiState.jCounter.x, this.aiState.jCounter.y + 1, this.aiState.voidCounter.x, this.aiState.voidCounter.y + 1);
        drawLine(this.aiState.jCounter.x, this.aiState.jCounter.y - 1, this.aiState.voidCounter.x, this.aiState.voidCounter.y - 1);
        drawLine(this.aiState.jCounter.x + 1, this.aiState.jCounter.y, this.aiState.voidCounter.x + 1, this.aiState.voidCounter.y);
        drawLine(this.aiState.jCounter.x - 1, this.aiState.jCounter.y, this.aiState.voidCounter.x - 1, this.aiState.voidCounter.y);

        // A negative entry in elseStack or doStack marks an empty slot, and nothing is drawn for
        // it; there are five slots of each kind.
        for (int i4 = 0; i4 < 5; i4++) {
            int i3 = i4;
            if (this.aiState.elseStack[i3] >= 0) {
                drawGauge(1, i4, this.aiState.nullCounters[i3].x, this.aiState.nullCounters[i3].y);
            }
            if (this.aiState.doStack[i3] >= 0) {
                drawGauge(2, i4, this.aiState.caseCounters[i3].x, this.aiState.caseCounters[i3].y);
            }
        }

        // The figure is lifted 50 units, and its lean follows countA at 30 units per step.
        this.figures[0].position.copyFrom(this.players[0].trackA);
        this.figures[0].position.second -= 50;
        point3.first = this.players[0].countA * 30;
        point3.second = 0;
        point3.third = 1000;
        vec.first = 0;
        vec.second = 1000;
        vec.third = 0;
        this.figures[0].orientation.copyFrom(buildMatrix(120, point3, vec));
        advanceAnimation(this.figures[0]);
        renderCharacter(this.figures[0], this.viewport2, this.camera);
    }

    /**
     * Intro sequence driven by phase2: 0 slides the first badge in, 1 and 2 animate the badge
     * parts, 3 and 4 only redraw the road. Once phase2 reaches 3 this method never lowers it.
     */
    void drawMenu3() {
        if (this.phase2 >= 3) {
            // In phases 3 and 4 the full screen area is transferred between the two graphics; when
            // phase3 is not 1, phase2 moves on to 4.
            drawRegionFrom(this.screenGraphics, 0, 0, this.screenWidth, this.screenHeight, this.bufferGraphics, 0, 0);
            if (this.phase3 != 1) {
                drawRoad2();
                drawRegionFrom(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight, this.screenGraphics, 0, 0);
                this.phase2 = 4;
                return;
            }
            drawRoad2();
            return;
        }
        // angle stays within 2..360 in steps of 2 and drives the sway of badge part 1.
        this.angle += 2;
        if (this.angle > 360) {
            this.angle -= 360;
        }
        int i = 0;
        // i is the slide offset in pixels, (30 - level2) * 5: level2 = 20 gives 50, and level2 =
        // 30 gives 0. It is non-zero only while menuFlag is set and phase3 is 1.
        if (this.menuFlag != 0) {
            if (this.phase3 == 1) {
                i = (30 - this.level2) * 5;
            } else {
                i = 0;
            }
        }
        if (this.phase2 == 0) {
            drawRegionFrom(this.screenGraphics, 0, 0, this.screenWidth, this.screenHeight, this.bufferGraphics, 0, 0);
            this.pointA.x = 0;
            this.pointA.y = (this.centerY - 36) + i;
            drawImageAligned(this.badgeImages2[0], this.pointA.x, this.pointA.y, 256);
            // Phase 0 ends on the first frame the slide offset reaches 0.
            if (i == 0) {
                drawRegionFrom(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight, this.screenGraphics, 0, 0);
                this.phase2 = 1;
            }
        } else {
            drawRegionFrom(this.screenGraphics, 0, 0, this.screenWidth, this.screenHeight, this.bufferGraphics, 0, 0);
        }
        // 5 * sin >> 10 sways part 1 by up to 5 pixels sideways, and 10 * cos >> 10 by up to 10
        // vertically.
        this.pointA.x = ((this.centerX + 5) + (i * 2)) + ((5 * sin(this.angle)) >> 10);
        this.pointA.y = (this.centerY - 143) + ((10 * cos(this.angle)) >> 10);
        drawImageAligned(this.badgeImages2[1], this.pointA.x, this.pointA.y, 256);
        this.pointA.x = (this.centerX - 90) + i;
        this.pointA.y = this.centerY - 100;
        // animFrame runs 0..4: frames 0 and 4 share one pose, 1 and 3 another, and 2 is the
        // extreme.
        if (this.animFrame != 0 && this.animFrame != 4) {
            if (this.animFrame == 1 || this.animFrame == 3) {
                drawImageAligned(this.badgeImages2[9], this.pointA.x + 121, this.pointA.y + 33, 256);
                drawImageAligned(this.badgeImages2[8], this.pointA.x + 121, this.pointA.y + 28, 256);
                drawImageAligned(this.badgeImages2[7], this.pointA.x + 121, this.pointA.y + 18, 256);
            } else if (this.animFrame == 2) {
                drawImageAligned(this.badgeImages2[9], this.pointA.x + 122, this.pointA.y + 34, 256);
                drawImageAligned(this.badgeImages2[8], this.pointA.x + 122, this.pointA.y + 30, 256);
                drawImageAligned(this.badgeImages2[7], this.pointA.x + 122, this.pointA.y + 21, 256);
            }
        } else {
            drawImageAligned(this.badgeImages2[9], this.pointA.x + 120, this.pointA.y + 32, 256);
            drawImageAligned(this.badgeImages2[8], this.pointA.x + 120, this.pointA.y + 26, 256);
            drawImageAligned(this.badgeImages2[7], this.pointA.x + 120, this.pointA.y + 16, 256);
        }
        // Part 10 appears only on frames 0..2 and rises 3 pixels per frame.
        if (this.animFrame < 3) {
            drawImageAligned(this.badgeImages2[10], this.pointA.x + 22, (this.pointA.y - 36) - (this.animFrame * 3), 256);
        }
        // Parts 2..6 take their offsets from row animFrame of loadingIni and sizeIni, so both
        // tables need five rows of five values.
        for (int i2 = 0; i2 < 5; i2++) {
            this.pointA.x = ((this.centerX - 90) + i) + loadingIni[this.animFrame][i2];
            this.pointA.y = (this.centerY - 100) + sizeIni[this.animFrame][i2];
            drawImageAligned(this.badgeImages2[i2 + 2], this.pointA.x, this.pointA.y, 256);
        }
        // The pose advances every second frame, so a full cycle of five poses takes ten frames.
        if (this.frameCount % 2 == 0) {
            if (this.animFrame < 4) {
                this.animFrame++;
            } else {
                this.animFrame = 0;
            }
        }
        // Clearing menuFlag ends the animation and moves straight to phase 3.
        if (this.menuFlag == 0) {
            drawRegionFrom(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight, this.screenGraphics, 0, 0);
            this.phase2 = 3;
        }
        drawRoad2();
    }

    /**
     * Ten parallel ground lines run from x = -2500 to 2000 in steps of 500, each spanning third =
     * -2000 to 2000. The copy drawn one pixel lower makes them two pixels thick.
     */
    void drawRoad2() {
        Vec3 p = new Vec3();
        setColorRgb(249, 154, 158);
        for (int i = -5; i < 5; i++) {
            p.first = 500 * i;
            p.second = 0;
            p.third = -2000;
            this.pointA.copyFrom(transformPoint(p, this.camera, this.viewport2));
            p.third = 2000;
            this.pointB.copyFrom(transformPoint(p, this.camera, this.viewport2));
            drawLine(this.pointA.x, this.pointA.y, this.pointB.x, this.pointB.y);
            drawLine(this.pointA.x, this.pointA.y + 1, this.pointB.x, this.pointB.y + 1);
        }
    }

    /**
     * i picks the slot family (1 uses byteStack and hTriplets, any other value kStack and
     * gTriplets), and i2 picks the slot.
     */
    void drawGauge(int i, int i2, int i3, int i4) {
        Vec3 v3 = new Vec3();
        Context v2 = new Context();
        Table20 v5 = new Table20();
        int i5 = 0;
        if (i == 1) {
            i5 = this.aiState.byteStack[i2];
            v3.copyFrom(this.aiState.hTriplets[i2]);
        } else {
            i5 = this.aiState.kStack[i2];
            v3.copyFrom(this.aiState.gTriplets[i2]);
        }
        // Value bands: 20 and above use emitter 2; 10..19 draw emitter 1 in black and stop there;
        // below 10 use emitter 0.
        if (i5 >= 20) {
            v2.copyFrom(this.effectEmitters[2]);
        } else if (i5 >= 10) {
            v3.second -= 100;
            drawEmitter(this.effectEmitters[1], v3, packRgb(0, 0, 0));
            return;
        } else {
            v2.copyFrom(this.effectEmitters[0]);
        }
        v2.headKey.copyFrom(v3);
        // Only the exact value 20 is lifted 200; every other value is lifted 100.
        if (i5 == 20) {
            v2.headKey.second -= 200;
        } else {
            v2.headKey.second -= 100;
        }
        v5.copyFrom(projectEmitter(v2, this.camera, this.viewport2));
        // The fill colour repeats every 10 values, so colorTable needs ten rows; a value of 23
        // uses row 3.
        int i6 = i5 % 10;
        setColorRgb(this.colorTable[i6][0], this.colorTable[i6][1], this.colorTable[i6][2]);
        // The shape is filled first and then outlined in black, so the outline stays visible over
        // the fill.
        hook(v5.valuesA, v5.valuesB, v5.count);
        setColorRgb(0, 0, 0);
        drawPolygon(v5.valuesA, v5.valuesB, v5.count);
    }

    /**
     * Key 53 is the '5' key in MIDP, and -5 is handled the same way. Each press reverses the
     * steering direction and counts one flip in flags[0][1], which updateSpeed reads when a boost
     * starts.
     */
    void onKey2(int i) {
        switch (i) {
            case -5:
            case 53:
                this.flipDirection *= -1;
                this.flags[0][1] = this.flags[0][1] + 1;
                return;
            default:
                return;
        }
    }

    /**
     * Puts a race into its start state; opponents and order need at least ten entries.
     */
    void resetRace() {
        setBounds(this.camera, 1, 1, 100, 100);
        resetState();
        if (this.playerCount == 0) {
            this.spawnRate = this.figures[0].costs[0];
        } else {
            this.spawnRate = (this.figures[0].costs[0] + this.figures[0].costs[0]) / 2;
        }
        this.baseSpawnDelay = 50;
        // spawnRange shrinks as spawnRate grows: spawnRate 40 gives 50 * 60 / 100 = 30, so the
        // first delay is 50 plus a random value up to 30.
        this.spawnRange = (50 * (100 - this.spawnRate)) / 100;
        this.spawnDelay = this.baseSpawnDelay + randomRange(0, this.spawnRange);
        // Single player in mode 1 starts at level 5, and at that level the check below leaves
        // bonusCount2 as it was.
        if (this.playerCount == 0 && this.mode == 1) {
            this.level = 5;
        }
        this.comboCount = 0;
        this.flipDirection = 1;
        this.steerRate = 0;
        this.scrollSpeed = 50;
        for (int i2 = 0; i2 < 10; i2++) {
            this.opponents[i2].reset();
            this.opponents[i2].width = -1;
            // order starts as the identity permutation 0..9.
            this.order[i2] = i2;
        }
        this.players[0].trackA.first = 0;
        this.players[0].trackA.second = 0;
        this.players[0].trackA.third = 0;
        this.players[0].flagA = 0;
        this.players[0].flagB = 0;
        // 18000 is the midpoint of the 16000..20000 range that updateSpeed clamps countC to.
        this.players[0].countC = 18000;
        this.players[0].countA = 0;
        this.players[0].countB = 0;
        this.players[0].flagA = 0;
        // 90 is the resting value of countE; drawPlayer keeps it between 90 and 115.
        this.players[0].countE = 90;
        for (int i3 = 0; i3 < 3; i3++) {
            this.effectEmitters[i3].reset();
        }
        this.angle3 = 0;
        if (this.level < 5) {
            this.bonusCount2 = 3;
        }
    }

    /**
     * Bakes the background into bufferGraphics, so the image reference is released right after
     * drawing; always returns true.
     */
    boolean loadResources7() {
        this.skyColor = packRgb(205, 252, 206);
        setColor(this.skyColor);
        fillRect(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight);
        this.backgroundImage2 = loadImage("i_gameback_L");
        // screenWidth / 10 + 1 tiles of 10 pixels cover any leftover width: a 176-pixel screen
        // takes 18 tiles, or 180 pixels.
        for (int i = 0; i < (this.screenWidth / 10) + 1; i++) {
            drawImageRegion(this.bufferGraphics, i * 10, this.screenHeight - 98, 10, 98, this.backgroundImage2, 0, 0);
        }
        this.backgroundImage2 = null;
        this.angle = 0;
        this.anchors[0].x = this.centerX;
        this.anchors[0].y = this.centerY;
        // loadedFlags[11] guards the eleven fish images so repeated calls do not reload them;
        // unloadResources2 clears the images and the flag together.
        if (this.loadedFlags[11] == 0) {
            for (int i2 = 0; i2 < 11; i2++) {
                this.imageName = new StringBuffer().append("i_L").append(i2).toString();
                this.fishImages[i2] = loadImage(this.imageName);
            }
            this.loadedFlags[11] = 1;
        }
        this.frameIdx = 0;
        return true;
    }

    void unloadResources2() {
        if (this.loadedFlags[11] == 1) {
            for (int i = 0; i < 11; i++) {
                this.fishImages[i] = null;
            }
            this.loadedFlags[11] = 0;
        }
    }

    /**
     * Per-frame game update. Steering runs first because updateSpeed uses the steerRate it sets.
     */
    void updatePhysics() {
        updateSteering();
        this.scrollSpeed = 60 + this.level;
        if (this.scrollSpeed > 70) {
            this.scrollSpeed = 70;
        }
        if (this.mode == 0) {
            // The shot timer restarts at -100 and must pass 100. In mode 0 at level 0 with no
            // boost it gains 17 per frame, so a shot comes every 12 frames (201 / 17, rounded up).
            this.spawnTimer2 += 17 + this.level;
        } else {
            this.spawnTimer2 += 20 + this.level;
        }
        // While boosting, offsetY and aimBonus climb by one per frame up to 50, then fall back to
        // 0 by one per frame afterwards. offsetY also speeds up the shot timer.
        if (this.players[0].flagA == 1) {
            if (this.offsetY < 50) {
                this.offsetY++;
            }
            if (this.aimBonus < 50) {
                this.aimBonus++;
            }
        } else {
            if (this.offsetY > 0) {
                this.offsetY--;
            }
            if (this.aimBonus > 0) {
                this.aimBonus--;
            }
        }
        this.spawnTimer2 += this.offsetY;
        if (this.spawnTimer2 > 100) {
            spawnShot(0, 0);
            this.spawnTimer2 = -100;
            // The level rises after every 31 + level shots and never goes past maxLevel2.
            if (this.level < this.maxLevel2) {
                if (this.levelTimer < 30 + this.level) {
                    this.levelTimer++;
                } else {
                    this.level++;
                    this.levelTimer = 0;
                }
            }
        }
        if (this.spawnDelay > 0) {
            this.spawnDelay--;
        }
        // Score is added every spawnInterval[difficulty] + 1 frames, worth bonusGainA[difficulty]
        // times multiplier each time.
        if (this.gearTimer < this.spawnInterval[this.difficulty]) {
            this.gearTimer++;
        } else {
            this.score2 += this.bonusGainA[this.difficulty] * this.multiplier;
            this.gearTimer = 0;
        }
        updateSpeed(0);
        moveShots(0);
    }

    /**
     * Acceleration is 100 + (100 + costs[1]) and the limit is 800 * (500 + costs[3]) / 500; with
     * both costs at 0 that is 200 per frame up to 800.
     */
    void updateSteering() {
        this.players[0].trackC.first = 100 + ((100 * (100 + this.figures[0].costs[1])) / 100);
        this.players[0].trackC.second = (800 * (500 + this.figures[0].costs[3])) / 500;
        this.steerRate += this.flipDirection * this.players[0].trackC.first;
        if (this.steerRate < (-this.players[0].trackC.second)) {
            this.steerRate = -this.players[0].trackC.second;
        } else if (this.steerRate > this.players[0].trackC.second) {
            this.steerRate = this.players[0].trackC.second;
        }
        // comboCount wraps into 0..36000, and one correction is enough while the limit stays below
        // 36000. It is passed on divided by 100, as 0..360.
        this.comboCount += this.steerRate;
        if (this.comboCount > 36000) {
            this.comboCount -= 36000;
        } else if (this.comboCount < 0) {
            this.comboCount += 36000;
        }
    }

    /**
     * countC is clamped to 16000..20000; drawPlayer divides it by 100 and uses it as an angle of
     * 160..200.
     */
    void updateSpeed(int i) {
        this.players[0].countC += this.steerRate;
        if (this.players[0].countC < 16000) {
            this.players[0].countC = 16000;
        } else if (this.players[0].countC > 20000) {
            this.players[0].countC = 20000;
        }
        if (this.players[0].flagA == 0) {
            // Charging only happens at either clamp limit (2000 from the centre); anywhere else
            // countA decays by 100 per frame. countA stays within -500..1000.
            if (abs(this.players[0].countC - 18000) >= 2000) {
                Player v3 = this.players[0];
                v3.countA += 300;
            } else {
                Player v32 = this.players[0];
                v32.countA -= 100;
            }
            if (this.players[0].countA > 1000) {
                this.players[0].countA = 1000;
            } else if (this.players[0].countA < -500) {
                this.players[0].countA = -500;
            }
            Player v33 = this.players[0];
            // countB grows by countA scaled by bonusPercent2; at countA 1000 with no bonus it
            // reaches 150000 in 150 frames, which starts the boost.
            v33.countB += (this.players[0].countA * (100 + this.bonusPercent2)) / 100;
            if (this.players[0].countB <= 0) {
                this.players[0].countB = 0;
            } else if (this.players[0].countB >= 150000) {
                this.players[0].flagA = 1;
                // Above level 3 any remaining bonusCount2 is dropped; otherwise one is used per
                // boost.
                if (this.level > 3) {
                    this.bonusCount2 = 0;
                }
                if (this.bonusCount2 > 0) {
                    this.bonusCount2--;
                }
                // Checks made at boost start: no flips during the charge sets flags[0][0], and 30
                // or more sets flags[1][0]. flags[2] is evaluated only once, with flags[2][1]
                // marking it as done.
                if (this.flags[0][1] == 0) {
                    this.flags[0][0] = 1;
                    System.out.println(new StringBuffer().append("==== ").append(this.flags[0][0]).toString());
                }
                if (this.flags[0][1] >= 30) {
                    this.flags[1][0] = 1;
                }
                if (this.flags[2][1] == 0) {
                    if (this.score2 >= 100) {
                        this.flags[2][0] = 1;
                    }
                    this.flags[2][1] = 1;
                }
            }
        } else if (this.players[0].countB > 0) {
            Player v34 = this.players[0];
            // The boost drains 500 * (100 + boostTime) / 100 per frame; with boostTime 0, a full
            // 150000 lasts 300 frames.
            v34.countB -= (500 * (100 + this.boostTime)) / 100;
        } else {
            // When the boost ends, the charge rate, the flip count and streak are cleared.
            this.players[0].countA = 0;
            this.players[0].flagA = 0;
            this.flags[0][1] = 0;
            this.streak = 0;
        }
    }

    void drawFrame5() {
        this.viewport2.slotA.first = 0;
        this.viewport2.slotA.second = 7000;
        this.viewport2.slotA.third = 5000;
        this.viewport2.slotB.first = 0;
        this.viewport2.slotB.second = 0;
        this.viewport2.slotB.third = 1500;
        this.camera2.first = 0;
        this.camera2.second = 1000;
        this.camera2.third = 0;
        // Intro zoom: the offsets scale with 30 - level2 and vanish at level2 = 30. At level2 =
        // 20, slotA becomes (0, 5000, 10000) and slotB.third becomes 500.
        if (this.phase3 == 1) {
            this.viewport2.slotA.first += 0;
            this.viewport2.slotA.second -= (30 - this.level2) * 200;
            this.viewport2.slotA.third += (30 - this.level2) * 500;
            if (this.level2 < 20) {
                this.viewport2.slotB.second += (20 - this.level2) * 300;
            }
            this.viewport2.slotB.third -= (30 - this.level2) * 100;
        }
        updateTransform(this.viewport2, this.camera2);
        drawFrame();
        // Draw order sets the layering: shots layer 0, segments, status bar, shots layer 1, then
        // the player on top.
        drawShots(0);
        updateSegments(this.comboCount / 100);
        drawStatusBar(0);
        drawShots(1);
        drawPlayer();
        // targetIndex -1 means no explosion; otherwise four frames play over that figure's first
        // part, and then targetIndex clears itself.
        if (this.targetIndex >= 0) {
            this.dropX = this.figures[this.targetIndex].parts[0].screenPos.x;
            this.dropY = this.figures[this.targetIndex].parts[0].screenPos.y;
            drawImageAligned(this.explosionImages[this.explosionFrame], this.dropX, this.dropY, 65552);
            this.explosionFrame++;
            if (this.explosionFrame == 4) {
                this.explosionFrame = 0;
                this.targetIndex = -1;
            }
        }
        // Bar frame: a 2-pixel left cap, twelve 10-pixel tiles (120 pixels) and a right cap.
        drawRegion(this.barImage, this.centerX - 62, this.screenHeight - 20, 2, 9, 91, 10);
        this.tileIndex = 0;
        while (this.tileIndex < 12) {
            drawRegion(this.barImage, (this.centerX - 60) + (this.tileIndex * 10), this.screenHeight - 20, 10, 9, 93, 10);
            this.tileIndex++;
        }
        drawRegion(this.barImage, this.centerX + 60, this.screenHeight - 20, 2, 9, 102, 10);
        // The fill width maps countB 0..150000 onto 0..120 pixels; 75000 gives 60.
        this.pointA.x = (this.players[0].countB * 120) / 150000;
        if (this.players[0].flagA == 0) {
            drawRegion(this.barImage, this.centerX - 60, this.screenHeight - 18, this.pointA.x, 5, 0, 5);
            this.pointB.x = this.centerX - 90;
            this.pointB.y = this.screenHeight - 37;
            drawRegion(this.barImage, (this.pointB.x + 67) + 3 + 6, this.pointB.y, 27, 13, 44, 10);
        } else {
            setColorRgb(255, 0, 0);
            fillScreenRect(this.centerX - 60, this.screenHeight - 18, this.pointA.x, 5);
            setColorRgb(255, 128, 0);
            drawLine(this.centerX - 60, this.screenHeight - 16, (this.centerX - 60) + this.pointA.x, this.screenHeight - 16);
            // The flashing border is inset 2..6 pixels, and its red and blue levels cycle through
            // 0, 64, 128 and 192.
            int i3 = 2 + (this.frameCount % 5);
            this.pointA.x = i3;
            this.pointA.y = i3;
            this.pointB.x = this.screenWidth - (i3 * 2);
            this.pointB.y = this.screenHeight - (i3 * 2);
            int i4 = (this.frameCount % 4) * 64;
            setColorRgb(i4, 0, i4);
            drawRect(this.pointA.x, this.pointA.y, this.pointB.x, this.pointB.y);
            drawRect(this.pointA.x + 1, this.pointA.y + 1, this.pointB.x - 2, this.pointB.y - 2);
            this.pointB.x = this.centerX - 90;
            int i5 = (this.frameCount % 12) * 30;
            this.pointB.y = (this.screenHeight - 37) + ((5 * sin(i5)) >> 10);
            drawRegion(this.barImage, (this.pointB.x + 67) + 3 + 6, this.pointB.y, 14, 13, 44, 10);
            this.pointB.y = (this.screenHeight - 37) + ((5 * sin(i5 + 12)) >> 10);
            drawRegion(this.barImage, this.pointB.x + 84 + 3, this.pointB.y, 14, 13, 58, 10);
            // In the last 30000 of the boost a countdown cell is shown: countB / 10000 picks a
            // 17-pixel cell 0..3 (30000 gives 3, 29999 gives 2).
            if (this.players[0].countB <= 30000) {
                this.pointC.x = this.centerX - 8;
                this.pointC.y = this.centerY - 10;
                drawRegion(this.labelImages[1], this.pointC.x, this.pointC.y, 17, 20, 17 * (this.players[0].countB / 10000), 35);
            }
        }
        if (this.bonusCount2 > 0 && this.players[0].flagA == 1) {
            this.pointA.x = 30;
            this.pointA.y = this.screenHeight - 80;
            drawImageAligned(this.digitImages[2], this.pointA.x, this.pointA.y + 8, 65552);
            // The digit images bob by 0, 2 or 4 pixels on a three-frame cycle.
            int i6 = (this.frameCount % 3) * 2;
            drawImageAligned(this.digitImages[1], this.pointA.x - 11, (this.pointA.y - 21) + i6, 256);
            drawImageAligned(this.digitImages[0], this.pointA.x - 26, (this.pointA.y - 35) + i6, 256);
        }
        drawPlayerStatus();
        drawHud();
        drawCombo(this.screenWidth - 70, 40);
    }

    /**
     * Places the player on a circle of radius 500 at third = 2700, with countC / 100 as the angle.
     * If sin and cos return values scaled by 1024, as the ">> 10" implies, 18000 puts the player
     * at (0, -500).
     */
    void drawPlayer() {
        Vec3 v2 = new Vec3();
        int i = this.players[0].countC / 100;
        this.players[0].trackA.first = (500 * sin(i)) >> 10;
        this.players[0].trackA.second = (500 * cos(i)) >> 10;
        this.players[0].trackA.third = 2700;
        this.pointA.copyFrom(transformPoint(this.players[0].trackA, this.camera, this.viewport2));
        setColorRgb(64, 64, 64);
        // The shadow disc is drawn before the figure so the figure covers it.
        fillArc(this.pointA.x - 7, this.pointA.y, 15, 15, 0, 360);
        this.figures[0].position.copyFrom(this.players[0].trackA);
        v2.first = this.steerRate;
        v2.second = 0;
        v2.third = -1000;
        this.camera2.first = 0;
        this.camera2.second = 1000;
        this.camera2.third = 0;
        // countE sets the figure's lean: it eases up to 115 while boosting and back down to 90
        // afterwards, one step per frame.
        if (this.players[0].flagA == 0) {
            if (this.players[0].countE > 90) {
                Player v4 = this.players[0];
                v4.countE--;
            }
        } else if (this.players[0].countE < 115) {
            Player v42 = this.players[0];
            v42.countE++;
        }
        this.figures[0].orientation.copyFrom(buildMatrix(this.players[0].countE, v2, this.camera2));
        advanceAnimation(this.figures[0]);
        renderCharacter(this.figures[0], this.viewport2, this.camera);
    }
}
