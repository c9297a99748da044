import app.state.Attributes;
import state.Camera;
import app.state.Coords;
import state.Hazard;
import state.Opponent;
import app.state.Region;
import state.Ring;
import app.state.Vector3;
import state.Vehicle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

    Graphics bufferGraphics;

    Coords pointA;
    Coords pointB;
    Coords pointC;
    Coords pointD;
    Coords resultPoint;

    public final int[] bonusMultipliers;
    public final int[] comboLimit;
    public final int[] bonusGainA;
    public final int[] spawnInterval;
    public final int[] baseScore;

    Attributes camera;
    Camera viewport2;
    Opponent[] opponents;

    int screenWidth;
    int screenHeight;
    int statusTextX;
    int statusTextY;
    int phase3;
    byte effectId;
    int level2;
    int frameCounter;

    String imageName;
    int playerCount;
    int difficulty;
    int mode;
    int subMode;
    Vehicle[] players;

    int gearTimer;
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
    int bonusCount2;
    int spawnDelay;
    int expCost;
    int baseSpawnDelay;
    int spawnRange;
    int[] order;
    int frameDelay;
    int scrollSpeed;
    Vector3 camera2;
    public final int[][] dataTable;
    int selection;
    int[][] flags;
    int[] hitCounts;
    int flashTimer;
    int hitScore;
    int vanishX;
    int spawnTimer;
    int cameraDistance;
    int auxValue;
    Ring[] effectEmitters;
    int angle3;
    Ring bouncer;
    int bounceX;
    int bounceY;
    int bounceDepth;
    int bonusCount3;
    int bounceVelDepth;
    int bounceTargetX;
    int bounceTargetDepth;
    int horizonY;
    Region[] enemies2;
    int lapCountdown;
    Ring spiritSprite;
    int laneWidth;
    int brakeLevel;
    int cameraSpin;
    Hazard[] hazards;
    int optionIndex;
    Coords[][] pointGrid;
    int cursor;
    int baseValue;
    int offsetX;
    int explosionFrame;
    int targetIndex;
    int skyColor;

    int angle;
    Coords[] anchors;

    Image background;
    Image gaugeImage;
    Image imageB;
    Image bannerImage;
    Image[] bannerImages;
    Image[] iconImages;
    Image[] frameImages;
    int imageIndex;
    Image[] spriteImages;
    Image[] tileImages;
    int[] loadedFlags;
    int paletteIndex;
    int[] chargeTimers;
    int[] chargeStates;
    String messageText;
    String titleText;

    public final int baseSpeed;
    public final int gameWidth;
    int[] values;
    int valueCount;
    public final int tileSize;
    public final int screenHeight3;
    public final int marginSize;

    Vector3 cameraPos;

    /**
     * Moves the bouncer, the 14 regions and their contacts. Entries 0..2 go with players[i] and
     * opponents[i], and entries 3..13 travel backward along the circle. offsetB below 0 marks a
     * free entry. offsetC 0 is ready, 1 and 2 are timed states, 3 moves until y reaches 0, and 4
     * is thrown off and falling. A magicDefense of 0 lets a catch fire the effect hook.
     */
    void updateEnemies2(int magicDefense) {
        // From level 4 on, the bouncer wanders. Each axis moves at ±10 per frame toward a target
        // of randomRange(100, 200), taken on alternating sides of zero, and reverses once it
        // passes that target. A zero speed starts the cycle at +10.
        if (this.level > 3) {
            if (this.bonusCount3 == 0) {
                this.bonusCount3 = 10;
                this.bounceTargetX = randomRange(100, 200);
            } else if (this.bonusCount3 > 0 && this.bounceX > this.bounceTargetX) {
                this.bounceTargetX = -randomRange(100, 200);
                this.bonusCount3 *= -1;
            } else if (this.bonusCount3 < 0 && this.bounceX < this.bounceTargetX) {
                this.bounceTargetX = randomRange(100, 200);
                this.bonusCount3 *= -1;
            }
            if (this.bounceVelDepth == 0) {
                this.bounceVelDepth = 10;
                this.bounceTargetDepth = randomRange(100, 200);
            } else if (this.bounceVelDepth > 0 && this.bounceDepth > this.bounceTargetDepth) {
                this.bounceTargetDepth = -randomRange(100, 200);
                this.bounceVelDepth *= -1;
            } else if (this.bounceVelDepth < 0 && this.bounceDepth < this.bounceTargetDepth) {
                this.bounceTargetDepth = randomRange(100, 200);
                this.bounceVelDepth *= -1;
            }
        }
        this.bounceDepth += this.bounceVelDepth;
        this.bounceX += this.bonusCount3;
        this.bounceY += this.scrollSpeed;
        initRing(this.bouncer, this.bouncer.headKey, 16, this.horizonY, this.bounceY / 100, 1);
        if (this.players[0].flagB == 1) {
            this.players[0].countD += 50;
        } else {
            this.players[0].countD -= 50;
        }
        // The upper clamp is tested first, so if horizonY - 100 falls below 300, it wins over the
        // lower bound.
        if (this.players[0].countD > this.horizonY - 100) {
            this.players[0].countD = this.horizonY - 100;
        } else if (this.players[0].countD < 300) {
            this.players[0].countD = 300;
        }
        for (int i = 0; i < 14; i++) {
            if (this.enemies2[i].offsetB >= 0) {
                if (this.enemies2[i].offsetC == 4) {
                    this.enemies2[i].midSlot.second += this.enemies2[i].endSlot.second;
                    this.enemies2[i].startSlot.first += this.enemies2[i].midSlot.first;
                    this.enemies2[i].startSlot.second += this.enemies2[i].midSlot.second;
                    this.enemies2[i].startSlot.third += this.enemies2[i].midSlot.third;
                    // Falling motion: vertical speed grows by endSlot.second each frame. With the
                    // launch values set below (speed -100, step 10, height 0), the height climbs
                    // to -450 after 10 frames and reaches 100 after 20, when the entry is freed.
                    if (this.enemies2[i].startSlot.second >= 100) {
                        this.enemies2[i].offsetB = -1;
                    }
                } else if (i < 3) {
                    if (this.enemies2[i].offsetC == 3) {
                        this.enemies2[i].midSlot.second += this.enemies2[i].endSlot.second;
                        this.enemies2[i].startSlot.second += this.enemies2[i].midSlot.second;
                        if (this.enemies2[i].startSlot.second >= 0) {
                            this.enemies2[i].startSlot.second = 0;
                            this.enemies2[i].offsetD = 0;
                            this.enemies2[i].offsetC = 2;
                        }
                    } else {
                        if (this.enemies2[i].offsetC == 2) {
                            // Waits 51 frames (offsetD 0..50) before returning to state 0.
                            if (this.enemies2[i].offsetD < 50) {
                                this.enemies2[i].offsetD++;
                            } else {
                                this.enemies2[i].offsetD = 0;
                                this.enemies2[i].offsetC = 0;
                            }
                        } else if (this.enemies2[i].offsetC == 1) {
                            if (this.enemies2[i].offsetD == 0) {
                                // The timer limit is 45 scaled by opponents[i].costs[1] percent.
                                // costs[1] = 20 gives 54, so offsetD steps 0, 10, ..., 60 and the
                                // state ends on the seventh call.
                                this.players[0].countB = 45 * (100 + this.opponents[i].costs[1]) / 100;
                            }
                            if (this.enemies2[i].offsetD < this.players[0].countB) {
                                this.enemies2[i].offsetD += 10;
                            } else {
                                this.enemies2[i].offsetD = 0;
                                this.enemies2[i].offsetC = 0;
                            }
                        }
                        this.enemies2[i].startSlot.second = 0;
                    }
                    // offsetE is the angle in hundredths of a degree and offsetF is the radius.
                    // The shift by 10 removes the fixed-point scale of cos and sin.
                    int i2 = this.enemies2[i].offsetE / 100;
                    this.enemies2[i].startSlot.first = (this.enemies2[i].offsetF * cos(i2)) >> 10;
                    this.enemies2[i].startSlot.third = (this.enemies2[i].offsetF * sin(i2)) >> 10;
                    // Drift band around 13000 (130 degrees). At level 4 it is 820 wide, so below
                    // 12180 the drift is set positive and above 13820 + mode*500 it is set
                    // negative. Beyond level 5, a zero drift restarts positive. The drift is kept
                    // in players[i].countA.
                    int i3 = 700 + (this.level * 30);
                    if (this.level > 5 && this.players[i].countA == 0) {
                        this.players[i].countA = 10 * randomRange(2, 5);
                    } else if (this.enemies2[i].offsetE < 13000 - i3) {
                        this.players[i].countA = 10 * randomRange(2, 5);
                    } else if (this.enemies2[i].offsetE > 13000 + i3 + this.mode * 500) {
                        this.players[i].countA = (-10) * randomRange(2, 5);
                    }
                    this.enemies2[i].offsetE += this.players[i].countA;
                } else {
                    this.enemies2[i].offsetE -= this.scrollSpeed;
                    // Entries below 100 degrees are freed.
                    if (this.enemies2[i].offsetE < 10000) {
                        this.enemies2[i].offsetB = -1;
                    } else {
                        int i4 = this.enemies2[i].offsetE / 100;
                        this.enemies2[i].startSlot.first = (this.enemies2[i].offsetF * cos(i4)) >> 10;
                        this.enemies2[i].startSlot.third = (this.enemies2[i].offsetF * sin(i4)) >> 10;
                        this.enemies2[i].startSlot.second = 0;
                        // No contacts are checked once phase3 is 4, which this class sets when
                        // lapCountdown runs out or a segment is hit.
                        if (this.phase3 != 4) {
                            for (int i5 = 0; i5 < 3; i5++) {
                                // A contact needs the same radius, with the moving entry no more
                                // than 500 (5 degrees) past the opponent.
                                if (this.enemies2[i].offsetF == this.enemies2[i5].offsetF) {
                                    if (this.enemies2[i5].offsetC == 0) {
                                        if (this.enemies2[i].offsetE <= this.enemies2[i5].offsetE + 500) {
                                            // An offsetB below 10 knocks the opponent off into
                                            // state 4, decrements lapCountdown (phase3 becomes 4
                                            // at zero) and breaks the streak. An offsetB of 10 or
                                            // more is caught and scores. The moving entry is freed
                                            // only when it is caught.
                                            if (this.enemies2[i].offsetB < 10) {
                                                this.enemies2[i5].midSlot.first = (-this.enemies2[i5].startSlot.first) >> 3;
                                                this.enemies2[i5].midSlot.second = -100;
                                                this.enemies2[i5].midSlot.third = this.enemies2[i5].startSlot.third >> 3;
                                                this.enemies2[i5].endSlot.first = 0;
                                                this.enemies2[i5].endSlot.second = 10;
                                                this.enemies2[i5].endSlot.third = 0;
                                                this.enemies2[i5].offsetC = 4;
                                                this.lapCountdown--;
                                                if (this.lapCountdown == 0) {
                                                    this.phase3 = 4;
                                                }
                                                if (this.enemies2[i].offsetB != 0) {
                                                    this.flags[0][0] = 1;
                                                }
                                                this.streak = 0;
                                            } else {
                                                this.targetIndex = i5;
                                                this.explosionFrame = 0;
                                                this.hitCount++;
                                                if (magicDefense == 0) {
                                                    hook(50, 50, this.effectId);
                                                }
                                                this.enemies2[i].offsetB = -1;
                                                this.streak++;
                                                this.flashTimer = 5;
                                                if (this.streak > this.bestStreak) {
                                                    this.bestStreak = this.streak;
                                                }
                                                // Score per hit is min(streak, comboLimit) ×
                                                // bonusMultipliers × multiplier. With limit 5, bonus
                                                // 10 and multiplier 2, streak 3 gives 60 and streak
                                                // 7 gives 100.
                                                if (this.streak < this.comboLimit[this.difficulty]) {
                                                    this.hitScore = this.streak * this.bonusMultipliers[this.difficulty] * this.multiplier;
                                                } else {
                                                    this.hitScore = this.bonusMultipliers[this.difficulty] * this.comboLimit[this.difficulty] * this.multiplier;
                                                }
                                                this.score2 += this.hitScore;
                                            }
                                        }
                                    } else if (this.enemies2[i5].offsetC == 1 && this.enemies2[i].offsetE <= this.enemies2[i5].offsetE + 1500) {
                                        this.enemies2[i].midSlot.first = this.enemies2[i].startSlot.first >> 3;
                                        this.enemies2[i].midSlot.second = -100;
                                        this.enemies2[i].midSlot.third = this.enemies2[i].startSlot.third >> 3;
                                        this.enemies2[i].endSlot.first = 0;
                                        this.enemies2[i].endSlot.second = 10;
                                        this.enemies2[i].endSlot.third = 0;
                                        this.enemies2[i].offsetC = 4;
                                        if (this.enemies2[i].offsetB < 10) {
                                            this.streak++;
                                            this.flashTimer = 5;
                                            if (this.streak > this.bestStreak) {
                                                this.bestStreak = this.streak;
                                            }
                                            if (this.streak < this.comboLimit[this.difficulty]) {
                                                this.hitScore = this.streak * this.bonusMultipliers[this.difficulty] * this.multiplier;
                                            } else {
                                                this.hitScore = this.bonusMultipliers[this.difficulty] * this.comboLimit[this.difficulty] * this.multiplier;
                                            }
                                            this.score2 += this.hitScore;
                                        } else {
                                            this.streak = 0;
                                        }
                                        if (this.enemies2[i].offsetB < 10) {
                                            this.hitCounts[this.enemies2[i].offsetB]++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    void prepareFrame() {
        Vector3 point = new Vector3();
        Vector3 up = new Vector3();

        // Intro: over level2 0..20, the camera rises from y -1000 to -5000, its swing around Y
        // shrinks from 80 to 0 degrees, and the zoom falls from 180 to 100. After that it pans x
        // by -70 per step. The fixed view below (x -700) equals the pan at level2 30.
        if (this.phase3 == 1) {
            if (this.level2 <= 20) {
                point.first = 0;
                point.second = -5000 + ((20 - this.level2) * 200);
                point.third = -10000;
                point.copyFrom(rotateY(point, 80 - (this.level2 * 4)));
                this.viewport2.slotA.copyFrom(point);
                this.viewport2.slotB.second = 0;
                this.viewport2.slotB.first = 0;
                this.viewport2.slotB.third = 0;
                this.camera.magicAttack = 100 + ((20 - this.level2) * 4);
                this.camera.magicDefense = 100 + ((20 - this.level2) * 4);
            } else {
                int i = 0;
                this.viewport2.slotA.second = -5000;
                this.viewport2.slotA.first = (-70) * (this.level2 - 20);
                this.viewport2.slotA.third = -10000;
                this.viewport2.slotB.second = 0;
                this.viewport2.slotB.first = this.viewport2.slotA.first;
                this.viewport2.slotB.third = this.viewport2.slotA.third + 10000;
            }
        } else {
            this.viewport2.slotA.second = -5000;
            this.viewport2.slotA.first = -700;
            this.viewport2.slotA.third = -10000;
            this.viewport2.slotB.second = 0;
            this.viewport2.slotB.first = this.viewport2.slotA.first;
            this.viewport2.slotB.third = this.viewport2.slotA.third + 10000;
        }
        this.camera2.first = 0;
        this.camera2.second = 1000;
        this.camera2.third = 0;
        if (this.mode == 1) {
            this.camera2.first = this.bounceX;
            this.camera2.third = this.bounceDepth;
        }
        updateTransform(this.viewport2, this.camera2);
        // depth-sort the draw order by the z coordinate
        for (int i2 = 0; i2 < 14; i2++) {
            // Both loops run over the full range, so swapping whenever the outer entry is deeper
            // leaves order[0..13] sorted by descending z, deepest first. Only the first 14 slots
            // are used, and they must hold a permutation of 0..13, which initRound sets up.
            for (int i3 = 0; i3 < 14; i3++) {
                if (this.enemies2[this.order[i2]].startSlot.third > this.enemies2[this.order[i3]].startSlot.third) {
                    int i4 = this.order[i2];
                    this.order[i2] = this.order[i3];
                    this.order[i3] = i4;
                }
            }
        }
        for (int i5 = 0; i5 < 14; i5++) {
            if (this.enemies2[i5].offsetB >= 0) {
                // Falling entries are projected at ground height, with y forced to 0.
                if (this.enemies2[i5].offsetC == 4) {
                    point.copyFrom(this.enemies2[i5].startSlot);
                    point.second = 0;
                    this.enemies2[i5].counter.copyFrom(transformPoint(point, this.camera, this.viewport2));
                } else {
                    this.enemies2[i5].counter.copyFrom(transformPoint(this.enemies2[i5].startSlot, this.camera, this.viewport2));
                }
            }
        }
        for (int i6 = 0; i6 < 3; i6++) {
            this.opponents[i6].board.copyFrom(this.enemies2[i6].startSlot);
            point.first = 0;
            point.second = 0;
            point.third = 1000;
            // The heading is the circle angle plus 90, so the opponents face along the circle.
            point.copyFrom(rotateY(point, (this.enemies2[i6].offsetE / 100) + 90));
            up.first = 0;
            up.second = 1000;
            up.third = 0;
            this.opponents[i6].map.copyFrom(buildMatrix(50, point, up));
            advanceAnimation(this.opponents[i6]);
        }
    }

    /**
     * 52, 53 and 54 are the number keys 4, 5 and 6. With one player, 5 flips player 0's turn
     * direction and, before seven full turns are counted, clears the turn progress. With two
     * players, 4 steers player 0 and 6 steers player 1.
     */
    void handleKey12(int i) {
        switch (i) {
            case -5:
            case 53:
                if (this.playerCount == 0) {
                    this.players[0].flagB *= -1;
                    if (this.flags[0][0] < 7) {
                        this.flags[0][0] = 0;
                        this.flags[0][1] = 0;
                        return;
                    }
                    return;
                }
                return;
            case -4:
            case 54:
                if (this.playerCount == 1) {
                    this.players[1].flagB *= -1;
                    return;
                }
                return;
            case -3:
            case 52:
                if (this.playerCount == 1) {
                    this.players[0].flagB *= -1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    void initRound() {
        setBounds(this.camera, 0, 2, 100, 100);
        resetState();
        if (this.playerCount == 0) {
            this.expCost = this.opponents[0].costs[0];
        } else {
            this.expCost = (this.opponents[0].costs[0] + this.opponents[1].costs[0]) / 2;
        }
        this.baseSpawnDelay = 150;
        // spawnRange is 100 - expCost. An expCost of 40 gives 60, so the first delay is 150 plus
        // randomRange(0, 60).
        this.spawnRange = (100 * (100 - this.expCost)) / 100;
        this.spawnDelay = this.baseSpawnDelay + randomRange(0, this.spawnRange);
        if (this.playerCount == 0 && this.mode == 1) {
            this.level = 5;
        }
        this.spiritSprite.reset();
        this.vanishX = 0;
        this.spawnTimer = 0;
        this.cameraDistance = 10000;
        this.spiritSprite.headKey.first = this.vanishX;
        this.spiritSprite.headKey.second = this.spawnTimer;
        this.spiritSprite.headKey.third = this.cameraDistance;
        this.laneWidth = (800 * sin(45)) >> 10;
        this.brakeLevel = 0;
        this.cameraSpin = 0;
        initRing(this.spiritSprite, this.spiritSprite.headKey, 4, 800, 45, 2);
        // All three entries are reset, but only playerCount + 1 players are set up below.
        for (int i = 0; i < 3; i++) {
            this.players[i].reset();
        }
        for (int i2 = 0; i2 < this.playerCount + 1; i2++) {
            this.players[i2].flagB = 0;
            // Start angles are in hundredths of a degree: one player starts at 180 degrees, two
            // players at 90 and 270, all on radius 400.
            if (this.playerCount == 0) {
                this.players[i2].countC = 18000;
            } else {
                this.players[i2].countC = 9000 + (18000 * i2);
            }
            this.players[i2].countD = 400;
            this.players[i2].countE = 100;
            this.players[i2].trackA.first = (this.players[i2].countD * sin(this.players[i2].countC / 100)) >> 10;
            this.players[i2].trackA.second = (this.players[i2].countD * cos(this.players[i2].countC / 100)) >> 10;
            this.players[i2].trackA.third = this.cameraDistance - 500;
            this.players[i2].countA = 0;
            this.players[i2].flagA = 0;
            // With costs of 0, countJ is 500 and countB is 1200. These are the turn acceleration
            // and the top turn speed in hundredths of a degree per frame.
            this.players[i2].countJ = (500 * (100 + this.opponents[i2].costs[3])) / 100;
            this.players[i2].countB = 500 + ((700 * (100 + this.opponents[i2].costs[1])) / 100);
        }
        // A width of -1 frees a hazard. The markers 99 and 98 lie past the 90 limit, so tickGame's
        // collision pass skips them.
        for (int i3 = 0; i3 < 20; i3++) {
            this.hazards[i3].width = -1;
            this.order[i3] = i3;
        }
        this.hazards[19].width = 99;
        this.hazards[19].blue = this.players[0].trackA.third + 200;
        if (this.playerCount == 1) {
            this.hazards[18].width = 98;
            this.hazards[18].blue = this.players[0].trackA.third + 200;
        }
        this.chargeTimers[0] = 0;
        this.chargeTimers[1] = 40;
        this.chargeStates[0] = 0;
        this.chargeStates[1] = 0;
        for (int i4 = 0; i4 < 3; i4++) {
            this.effectEmitters[i4].reset();
        }
        this.angle3 = 0;
        if (this.playerCount == 1 && this.mode == 0) {
            this.bonusCount2 = 0;
        }
    }

    /**
     * Loads the banner images i_F0..i_F9 once. loadedFlags[5] blocks reloading until releaseAssets
     * clears it. Always returns true.
     */
    boolean drawBackdrop2() {
        this.skyColor = packRgb(228, 219, 250);
        setColor(this.skyColor);
        fillRect(this.bufferGraphics, 0, 0, this.screenWidth, this.screenHeight);
        this.angle = 0;
        this.anchors[0].x = this.statusTextX;
        this.anchors[0].y = this.statusTextY;
        if (this.loadedFlags[5] == 0) {
            for (int i = 0; i < 10; i++) {
                this.imageName = new StringBuffer().append("i_F").append(i).toString();
                this.bannerImages[i] = loadImage(this.imageName);
            }
            this.loadedFlags[5] = 1;
        }
        return true;
    }

    void releaseAssets() {
        if (this.loadedFlags[5] == 1) {
            for (int i = 0; i < 10; i++) {
                this.bannerImages[i] = null;
            }
            this.loadedFlags[5] = 0;
        }
    }

    void tickGame() {
        int distance;
        int nearest;
        int[] distances = new int[2];
        int nearMisses = 0;
        // spawnTimer2 gains 50 + level/2 per frame, or 40 + level/2 with two players. At level 0
        // with one player it passes 1500 on the 31st frame. The next call spawns wave 0 and
        // subtracts 1500, keeping the remainder.
        if (this.spawnTimer2 > 1500) {
            if (this.level < this.maxLevel2) {
                this.levelTimer++;
                // The level rises after more than 10 + 3*level waves, so level 2 needs 17.
                if (this.levelTimer > 10 + (this.level * 3)) {
                    this.level++;
                    this.levelTimer = 0;
                }
                if (this.playerCount == 1 && this.mode == 0) {
                    this.bonusCount2 = 0;
                } else if (this.level < 3) {
                    this.bonusCount2 = 1;
                } else {
                    this.bonusCount2 = 0;
                }
            }
            this.spawnTimer2 -= 1500;
            spawnSprites(0);
        } else if (this.playerCount == 1) {
            this.spawnTimer2 += 40 + (this.level / 2);
        } else {
            this.spawnTimer2 += 50 + (this.level / 2);
        }
        // Two players in mode 0 play without score: no time bonus, streak or near-miss score.
        // Otherwise bonusGainA is awarded once every spawnInterval + 1 frames.
        if (this.playerCount != 1 || this.mode != 0) {
            if (this.gearTimer < this.spawnInterval[this.difficulty]) {
                this.gearTimer++;
            } else {
                this.score2 += this.bonusGainA[this.difficulty] * this.multiplier;
                this.gearTimer = 0;
            }
        }
        if (this.playerCount == 1 && this.mode == 0) {
            if (this.spawnDelay == 0) {
                spawnSprites(1);
            }
        } else if (this.frameCounter % 60 == 0) {
            spawnSprites(1);
        }
        if (this.spawnDelay > 0) {
            this.spawnDelay--;
        }
        updateTanks();
        updateSprites();
        for (int i4 = 0; i4 < 20; i4++) {
            // Widths 10..90 are pickups and 0..9 are segments. Negative widths reach the segment
            // branch but fail its width >= 0 tests.
            if (this.hazards[i4].width <= 90) {
                if (this.hazards[i4].width >= 10) {
                    if (this.hazards[i4].kind == 0) {
                        if (this.playerCount == 0) {
                            distance = approxDistance(this.hazards[i4].height - this.players[0].trackA.first, this.hazards[i4].red - this.players[0].trackA.second);
                            nearest = 0;
                        } else {
                            distances[0] = approxDistance(this.hazards[i4].height - this.players[0].trackA.first, this.hazards[i4].red - this.players[0].trackA.second);
                            distances[1] = approxDistance(this.hazards[i4].height - this.players[1].trackA.first, this.hazards[i4].red - this.players[1].trackA.second);
                            if (distances[0] < distances[1]) {
                                distance = distances[0];
                                nearest = 0;
                            } else if (distances[0] > distances[1]) {
                                distance = distances[1];
                                nearest = 1;
                            } else {
                                distance = distances[0];
                                nearest = 2;
                            }
                        }
                        // Pickups use players[0].countE as the reach for both players. Width 20
                        // fires the explosion, and other widths are counted in hitCounts by width
                        // % 10.
                        if (distance < this.players[0].countE + 50) {
                            this.hazards[i4].kind = 1;
                            if (this.hazards[i4].width == 20) {
                                this.hitCount++;
                                this.targetIndex = 0;
                                this.explosionFrame = 0;
                                hook(50, 50, this.effectId);
                            } else {
                                this.hitCounts[this.hazards[i4].width % 10]++;
                            }
                            if (this.playerCount != 1 || this.mode != 0) {
                                this.streak++;
                                this.flashTimer = 5;
                                if (this.streak > this.bestStreak) {
                                    this.bestStreak = this.streak;
                                }
                                if (this.streak < this.comboLimit[this.difficulty]) {
                                    this.hitScore = this.streak * this.bonusMultipliers[this.difficulty] * this.multiplier;
                                } else {
                                    this.hitScore = this.bonusMultipliers[this.difficulty] * this.comboLimit[this.difficulty] * this.multiplier;
                                }
                                this.score2 += this.hitScore;
                            }
                        }
                    }
                } else {
                    // A segment runs from (height, red) to (depth, green) and is tested only
                    // within 100 in z of a player.
                    this.pointA.x = this.hazards[i4].height;
                    this.pointA.y = this.hazards[i4].red;
                    this.pointB.x = this.hazards[i4].depth;
                    this.pointB.y = this.hazards[i4].green;
                    if (this.playerCount == 0) {
                        if (this.hazards[i4].width >= 0 && abs(this.hazards[i4].blue - this.players[0].trackA.third) < 100) {
                            this.pointC.x = this.players[0].trackA.first;
                            this.pointC.y = this.players[0].trackA.second;
                            if (projectPoint(this.pointA, this.pointB, this.pointC, this.resultPoint) < this.players[0].countE) {
                                this.phase3 = 4;
                                this.flags[2][0]++;
                            } else {
                                // A player in z range who does not touch the segment counts as a
                                // near miss for this frame. The bonus grows with the square, so
                                // two misses give 4 × baseScore × multiplier.
                                nearMisses++;
                            }
                        }
                    } else {
                        for (int i6 = 0; i6 < 2; i6++) {
                            if (this.hazards[i4].width >= 0 && abs(this.hazards[i4].blue - this.players[i6].trackA.third) < 100) {
                                this.pointC.x = this.players[i6].trackA.first;
                                this.pointC.y = this.players[i6].trackA.second;
                                if (projectPoint(this.pointA, this.pointB, this.pointC, this.resultPoint) < this.players[i6].countE) {
                                    this.players[i6].flagA = 2;
                                }
                            }
                        }
                        // In mode 0, phase3 becomes 7 when both players crash, 6 when only player
                        // 0 does, and 5 when only player 1 does. flagA stays 2 for the rest of the
                        // round.
                        if (this.mode == 0) {
                            if (this.players[0].flagA == 2 && this.players[1].flagA == 2) {
                                this.phase3 = 7;
                            } else if (this.players[0].flagA == 2) {
                                this.phase3 = 6;
                            } else if (this.players[1].flagA == 2) {
                                this.phase3 = 5;
                            }
                        } else if (this.players[0].flagA == 2 || this.players[1].flagA == 2) {
                            this.phase3 = 4;
                        }
                    }
                }
            }
        }
        if (this.playerCount != 1 || this.mode != 0) {
            this.score2 += nearMisses * nearMisses * this.baseScore[this.difficulty] * this.multiplier;
        }
        // angle3 cycles 0..330 in steps of 30.
        this.angle3 += 30;
        if (this.angle3 >= 360) {
            this.angle3 -= 360;
        }
        this.effectEmitters[1].headKey.first = 0;
        this.effectEmitters[1].headKey.second = 0;
        this.effectEmitters[1].headKey.third = 0;
        initRing(this.effectEmitters[1], this.effectEmitters[1].headKey, 5, 60, 45, 2);
        for (int i7 = 0; i7 < this.effectEmitters[1].stateA; i7++) {
            this.effectEmitters[1].keys[i7].copyFrom(rotateY(this.effectEmitters[1].keys[i7], this.angle3));
        }
        this.effectEmitters[2].headKey.first = 0;
        this.effectEmitters[2].headKey.second = 0;
        this.effectEmitters[2].headKey.third = 0;
        initRing(this.effectEmitters[2], this.effectEmitters[2].headKey, 4, 80, this.angle3, 2);
    }

    void updateTanks() {
        for (int i = 0; i < this.playerCount + 1; i++) {
            // countA is the turn speed. It changes by flagB × countJ and is clamped to ±countB.
            this.players[i].countA += this.players[i].flagB * this.players[i].countJ;
            if (this.players[i].countA > this.players[i].countB) {
                this.players[i].countA = this.players[i].countB;
            } else if (this.players[i].countA < -this.players[i].countB) {
                this.players[i].countA = -this.players[i].countB;
            }
            // angle is kept in hundredths of a degree
            this.players[i].countC += this.players[i].countA;
            // The wrap keeps countC within -36000..36000, so 35900 + 1200 gives 1100.
            if (this.players[i].countC > 36000) {
                this.players[i].countC -= 36000;
            } else if (this.players[i].countC < -36000) {
                this.players[i].countC += 36000;
            }
            this.players[i].trackA.first = (this.players[i].countD * sin(this.players[i].countC / 100)) >> 10;
            this.players[i].trackA.second = (this.players[i].countD * cos(this.players[i].countC / 100)) >> 10;
        }
        // flags[0][0] counts full turns of accumulated turn speed, up to 7.
        if (this.flags[0][0] < 7) {
            this.flags[0][1] += abs(this.players[0].countA);
            if (this.flags[0][1] > 36000) {
                this.flags[0][1] -= 36000;
                this.flags[0][0]++;
            }
        }
    }

    void renderScene() {
        if (this.playerCount == 0) {
            // The camera is centered at minus half the player position, or at minus half the sum
            // of both players' positions.
            placeCamera(this.viewport2, -this.players[0].trackA.first / 2, -this.players[0].trackA.second / 2, this.cameraDistance + 500);
        } else {
            placeCamera(this.viewport2, -(this.players[0].trackA.first + this.players[1].trackA.first) / 2, -(this.players[0].trackA.second + this.players[1].trackA.second) / 2, this.cameraDistance + 500);
        }
        aimCamera(this.viewport2, 0, 0, this.cameraDistance - 3000);
        this.camera2.first = 0;
        this.camera2.second = 1000;
        this.camera2.third = 0;
        // The intro tilt of (30 - level2)*10 reaches 0 at level2 30.
        if (this.phase3 == 1) {
            this.camera2.copyFrom(rotateX(this.camera2, (30 - this.level2) * 10));
            this.viewport2.slotB.first = 0;
            this.viewport2.slotB.second = 0;
            this.viewport2.slotB.third = 9000 - this.level2 * 30;
            this.viewport2.slotA.first += (30 - this.level2) * 100;
            this.viewport2.slotA.second += 0;
            this.viewport2.slotA.third -= (30 - this.level2) * 100;
        } else if (this.level > 6) {
            this.camera2.copyFrom(rotateZ(this.camera2, this.brakeLevel));
            if (this.frameCounter % 50 == 0) {
                if (this.level < 10) {
                    if (this.cameraSpin > 0) {
                        this.cameraSpin = -1;
                    } else {
                        this.cameraSpin = 1;
                    }
                } else if (this.cameraSpin > 0) {
                    this.cameraSpin = -randomRange(1, 3);
                } else {
                    this.cameraSpin = randomRange(1, 3);
                }
            }
            this.brakeLevel += this.cameraSpin;
        }
        updateTransform(this.viewport2, this.camera2);
        drawTrack();
        drawObjects();
        drawEffects();
        if (this.playerCount == 1 && this.mode == 0) {
            if (this.phase3 == 3) {
                drawImage(this.bannerImage, 0, this.screenHeight, 4096);
            }
        } else {
            drawScore(this.screenWidth - 70, 40);
            drawHud();
        }
    }
}
