import app.state.Context;
import app.state.Ticket;
import app.state.Slots;
import app.state.Bank;
import app.state.Tracker;
import app.state.PlayerState;
import app.state.CombatStats;
import app.state.Attributes;
import app.state.Vector3;
import app.state.GameState;
import app.state.Coords;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    Coords pointA;
    Coords pointB;
    Coords pointC;
    Coords pointD;
    public final int[] bonusMultipliers;
    public final int[] comboLimit;
    public final int[] bonusGainA;
    public final int[] difficultyTable;
    public final int[] baseScore;
    Attributes camera;
    Slots viewport2;
    GameState[] opponents;
    int screenWidth;
    int phase3;
    byte effectId;
    int level2;
    int frameCounter;
    int difficulty;
    int mode;
    int stage;
    Tracker[] players;
    int score2;
    int streak;
    int bestStreak;
    int hitCount;
    int counter;
    int level;
    int maxLevel2;
    int levelTimer;
    int spawnTimer2;
    int multiplier;
    int bonusCount2;
    int spawnDelay;
    int baseSpawnDelay;
    int spawnRange;
    Vector3 camera2;
    int status;
    int[][] flags;
    int[] hitCounts;
    int[] values;
    int flashTimer;
    int hitScore;
    public final int[][] colorTable;
    int[] color;
    Context[] effectEmitters;
    int angle3;
    int keyValue;
    CombatStats[] stats;
    int[][] grid;
    int[][] layout;
    int cursor;
    int selection;
    int blink;
    int angle2;
    int angleStep;
    Ticket ball;
    Bank controller;
    PlayerState[] enemies9;
    int[][] boardCells;
    int roadShift;
    int lastSpawn;
    int activeEnemies;
    int pendingCount;
    int explosionFrame;
    int targetIndex;
    Image[] iconImages3;
    Image image;
    Image[] digitImages;
    Image[] explosionImages;
    Image[] sprites;
    Image[] barImages;
    Image[] icons;
    int menuIndex;
    int option;
    Image[] tiles;
    int[] loadedFlags;
    int stepCount;
    String text;
    String title;
    public final int limit;
    public final int offset;
    public final int margin;
    Vector3 vector;

    void clearCarImages() {
        if (this.loadedFlags[15] == 1) {
            for (int i = 0; i < 6; i++) {
                this.barImages[i] = null;
            }
            this.loadedFlags[15] = 0;
        }
    }

    void spawnEnemies2() {
        // A spawn tick comes every 31 - level/2 frames, 31 at level 0 and 26 at level 10. Every
        // 11th tick raises level, up to maxLevel2.
        if (this.spawnTimer2 < 30 - (this.level / 2)) {
            this.spawnTimer2++;
        } else {
            this.spawnTimer2 = 0;
            if (this.levelTimer < 10) {
                this.levelTimer++;
            } else {
                this.levelTimer = 0;
                if (this.level < this.maxLevel2) {
                    this.level++;
                }
            }
            // take the first free slot for a falling enemy
            for (int i = 0; i < 10; i++) {
                if (this.enemies9[i].gold == 0) {
                    this.enemies9[i].weapon.first = randomRange(0, 20000) - 10000;
                    this.enemies9[i].weapon.second = randomRange(0, 10000) * -1;
                    this.enemies9[i].weapon.third = 0;
                    this.enemies9[i].armor.first = 0;
                    this.enemies9[i].armor.second = 0;
                    this.enemies9[i].armor.third = 0;
                    // A spawn while spawnDelay is 0 becomes the agility 1 enemy, with fixed radius
                    // 1000 and sideways speed of 50..100 either way. spawnDelay then holds off the
                    // next one for baseSpawnDelay plus up to spawnRange frames.
                    if (this.spawnDelay == 0) {
                        this.enemies9[i].armor.first = randomRange(50, 100);
                        if (randomRange(0, 100) < 50) {
                            this.enemies9[i].armor.first *= -1;
                        }
                        this.enemies9[i].agility = 1;
                        this.spawnDelay = this.baseSpawnDelay + randomRange(0, this.spawnRange);
                    } else {
                        this.enemies9[i].agility = 0;
                    }
                    this.enemies9[i].exp = randomRange(0, 3);
                    if (this.enemies9[i].agility == 1) {
                        this.enemies9[i].strength = 1000;
                    } else {
                        // Ordinary enemies get radius 1000 plus a multiple of 100.
                        this.enemies9[i].strength = randomRange(0, 5) * 100;
                        this.enemies9[i].strength += 1000;
                    }
                    // Push the spawn point in so the full radius fits inside ±10000. For example,
                    // x 9500 with radius 1300 moves to 8700.
                    if (this.enemies9[i].weapon.first - this.enemies9[i].strength < -10000) {
                        this.enemies9[i].weapon.first += (-10000) - (this.enemies9[i].weapon.first - this.enemies9[i].strength);
                    } else if (this.enemies9[i].weapon.first + this.enemies9[i].strength > 10000) {
                        this.enemies9[i].weapon.first -= (this.enemies9[i].weapon.first + this.enemies9[i].strength) - 10000;
                    }
                    // The start delay shrinks as level rises, and with a chance of about level*2
                    // percent it is halved.
                    this.enemies9[i].speed = randomRange(40 - this.level, 80 - (this.level / 2));
                    if (randomRange(0, 100) > 100 - (this.level * 2)) {
                        this.enemies9[i].speed /= 2;
                    }
                    this.enemies9[i].dexterity = 0;
                    this.enemies9[i].gold = 1;
                    // flags[0][2] latches after the first spawn and gates the all-clear check at
                    // the end of updatePhysics2.
                    if (this.flags[0][2] == 0) {
                        this.flags[0][2] = 1;
                        System.out.println("==== 000 \n");
                    }
                    break;
                }
            }
        }
        if (this.spawnDelay > 0) {
            this.spawnDelay--;
        }
        // pendingCount counts down to the next side-entry enemy, placing them about 150..180
        // frames apart. If no slot is free, pendingCount stays 0 and the spawn is retried next
        // frame.
        if (this.pendingCount == 0) {
            // take the first free slot for a bonus enemy entering from the side
            for (int i2 = 0; i2 < 10; i2++) {
                if (this.enemies9[i2].gold == 0) {
                    this.enemies9[i2].weapon.first = -10000;
                    this.enemies9[i2].weapon.second = this.roadShift;
                    this.enemies9[i2].weapon.third = 0;
                    this.enemies9[i2].armor.first = 80 + randomRange(this.level, (this.level * 2) + 30);
                    this.enemies9[i2].armor.second = -10 - randomRange(this.level, 30 + (this.level * 3));
                    this.enemies9[i2].armor.third = 0;
                    this.enemies9[i2].exp = randomRange(0, 3);
                    this.enemies9[i2].strength = 1000;
                    this.enemies9[i2].speed = 0;
                    this.enemies9[i2].dexterity = 0;
                    this.enemies9[i2].agility = 2;
                    this.enemies9[i2].gold = 1;
                    this.activeEnemies++;
                    this.pendingCount = 100 + randomRange(50, 80);
                    // Below level 3, bonusCount2 shows the digit badge over the new enemy for 30
                    // frames.
                    if (this.level < 3) {
                        this.bonusCount2 = 30;
                    }
                    break;
                }
            }
        } else {
            if (this.bonusCount2 > 0) {
                this.bonusCount2--;
            }
            this.pendingCount--;
        }
        // Passing 0 lets a hit on an agility 1 enemy call hook.
        updatePhysics2(0);
        updateSpinner();
    }

    /**
     * All agility 1 enemies share this shape. It is rebuilt at the origin each frame and turned by
     * the absolute angle3 (10 per frame, kept in 0..359), not by a step.
     */
    void updateSpinner() {
        this.effectEmitters[1].headKey.first = 0;
        this.effectEmitters[1].headKey.second = 0;
        this.effectEmitters[1].headKey.third = 0;
        initRing(this.effectEmitters[1], this.effectEmitters[1].headKey, 5, 1000, 45, 2);
        this.angle3 += 10;
        if (this.angle3 >= 360) {
            this.angle3 -= 360;
        }
        for (int i = 0; i < this.effectEmitters[1].stateA; i++) {
            this.effectEmitters[1].keys[i].copyFrom(rotateY(this.effectEmitters[1].keys[i], this.angle3));
        }
    }

    void updatePhysics2(int i) {
        Coords coords = new Coords();
        // 150 scaled by costs[1] percent: a value of 0 gives 150, and 100 gives 300.
        this.players[0].trackC.first = 150 * (this.opponents[0].costs[1] + 100) / 100;
        // The road line sweeps between -10000 and 0 at that speed plus level. lastSpawn holds the
        // direction, +1 or -1, and flips at each end.
        this.roadShift += this.lastSpawn * (this.players[0].trackC.first + this.level);
        if (this.roadShift <= -10000) {
            this.roadShift = -10000;
            this.lastSpawn = 1;
        } else if (this.roadShift >= 0) {
            this.roadShift = 0;
            this.lastSpawn = -1;
        }
        Bank bank = this.controller;
        bank.startSlot.first += this.controller.firstValue * this.controller.endSlot.first;
        if (this.controller.startSlot.first > 10000) {
            this.controller.startSlot.first = 10000;
        } else if (this.controller.startSlot.first < -10000) {
            this.controller.startSlot.first = -10000;
        }
        Ticket ticket = this.ball;
        ticket.lead.first += this.ball.tail.first;
        if (this.ball.lead.first > 10000 - this.ball.third) {
            this.ball.lead.first = 10000 - this.ball.third;
            this.ball.tail.first *= -1;
        } else if (this.ball.lead.first < -10000 + this.ball.third) {
            this.ball.lead.first = -10000 + this.ball.third;
            this.ball.tail.first *= -1;
            // Touching the left wall within 700 of the road line sets flags[2][0].
            if (abs(this.ball.lead.second - this.roadShift) <= 700) {
                this.flags[2][0] = 1;
            }
        }
        this.ball.tail.second += 6;
        // Height is the paddle line minus amplitude times the sine of the phase, shifted down 10
        // bits. At phase 0 the ball sits on the paddle line, and the phase grows by 6 each frame.
        this.ball.lead.second = this.controller.startSlot.second - ((this.ball.second * sin(this.ball.tail.second)) >> 10);
        // The ball is back down at the paddle line, and landing scores whether or not the paddle
        // is there. Only an overlap within paddle half-width plus ball radius bounces; a miss sets
        // phase3 to 4.
        if (this.ball.lead.second > this.controller.startSlot.second - this.ball.third) {
            if (this.flags[1][0] < 30) {
                this.flags[1][0]++;
            }
            this.score2 += this.bonusGainA[this.difficulty] * this.multiplier;
            int i3 = this.ball.lead.first - this.controller.startSlot.first;
            if (abs(i3) < this.ball.third + this.controller.thirdValue) {
                // bounce off the paddle and precompute the trajectory preview
                this.ball.lead.second = this.controller.startSlot.second - this.ball.third;
                this.ball.tail.second = 0;
                // Arc height follows the road line. roadShift stays in -10000..0, so the amplitude
                // runs from 10000 (line at 0) to 20000 (line at -10000).
                this.ball.second = 10000 - this.roadShift;
                // Sideways speed is one third of the hit offset from the paddle centre. A hit 900
                // units right of centre gives 300 per frame, and a dead-centre hit sends the ball
                // straight up.
                this.ball.tail.first = i3 / 3;
                // ball.first counts frames since the last bounce, and the airborne branch also
                // uses it as the number of preview slots to refill.
                this.ball.first = 0;
                coords.x = this.ball.tail.first;
                coords.y = 0;
                // The 30 slots replay the next 30 frames of the new arc, with the same phase step
                // of 6 and the same wall reflection as the live ball, so the dots follow the path
                // it will take.
                for (int i4 = 0; i4 < 30; i4++) {
                    if (i4 == 0) {
                        this.ball.slots[i4].first = coords.x + this.ball.lead.first;
                    } else {
                        this.ball.slots[i4].first = this.ball.slots[i4 - 1].first + coords.x;
                    }
                    if (this.ball.slots[i4].first > 10000 - this.ball.third) {
                        this.ball.slots[i4].first = 10000 - this.ball.third;
                        coords.x *= -1;
                    } else if (this.ball.slots[i4].first < -10000 + this.ball.third) {
                        this.ball.slots[i4].first = -10000 + this.ball.third;
                        coords.x *= -1;
                    }
                    coords.y += 6;
                    this.ball.slots[i4].second = this.controller.startSlot.second - ((this.ball.second * sin(coords.y)) >> 10);
                }
            } else {
                this.phase3 = 4;
            }
        } else {
            // While the ball is in the air and the last preview point lies over the paddle, the
            // slots already flown past (the first ball.first of them) are refilled with the arc of
            // the next bounce. That arc starts from slot 29 and uses the same one-third rule with
            // the current road amplitude. ball.first is read before the increment below, so on the
            // k-th frame after a bounce k slots are refilled.
            int i5 = this.ball.slots[29].first - this.controller.startSlot.first;
            if (abs(i5) < this.controller.thirdValue + this.ball.third) {
                coords.x = i5 / 3;
                coords.y = 0;
                for (int i6 = 0; i6 < this.ball.first; i6++) {
                    if (i6 == 0) {
                        this.ball.slots[i6].first = coords.x + this.ball.slots[29].first;
                    } else {
                        this.ball.slots[i6].first = this.ball.slots[i6 - 1].first + coords.x;
                    }
                    if (this.ball.slots[i6].first > 10000 - this.ball.third) {
                        this.ball.slots[i6].first = 10000 - this.ball.third;
                        coords.x *= -1;
                    } else if (this.ball.slots[i6].first < -10000 + this.ball.third) {
                        this.ball.slots[i6].first = -10000 + this.ball.third;
                        coords.x *= -1;
                    }
                    coords.y += 6;
                    this.ball.slots[i6].second = this.controller.startSlot.second - (((10000 - this.roadShift) * sin(coords.y)) >> 10);
                    if (this.ball.slots[i6].second > this.controller.startSlot.second - this.ball.third) {
                        this.ball.slots[i6].second = this.controller.startSlot.second - this.ball.third;
                    }
                }
            }
            this.ball.first++;
        }
        for (int i7 = 0; i7 < 10; i7++) {
            if (this.enemies9[i7].gold > 0) {
                this.enemies9[i7].dexterity += 10;
                // gold is the slot state: 0 free, 1 moving, 2 hit by the ball, 3 reached the
                // paddle line. A hit enemy grows by 200 per frame while speed, reset to 0 on the
                // hit, counts 5 frames before the slot is freed.
                if (this.enemies9[i7].gold == 2) {
                    this.enemies9[i7].speed++;
                    this.enemies9[i7].strength += 200;
                    if (this.enemies9[i7].speed > 4) {
                        this.enemies9[i7].speed = 0;
                        this.enemies9[i7].gold = 0;
                    }
                } else if (this.enemies9[i7].gold == 3) {
                    // Once at the paddle line, the enemy is pulled halfway to the paddle centre
                    // each frame and shrinks by 200. A radius-1000 enemy is freed after 5 frames.
                    this.enemies9[i7].weapon.first += (this.controller.startSlot.first - this.enemies9[i7].weapon.first) / 2;
                    this.enemies9[i7].strength -= 200;
                    if (this.enemies9[i7].strength <= 0) {
                        this.enemies9[i7].speed = 0;
                        this.enemies9[i7].gold = 0;
                    }
                } else {
                    // For falling enemies speed is a start delay. Once it reaches 0, the vertical
                    // step is re-rolled every frame, but only from level 1 on. From level 3, an
                    // enemy with no sideways drift gets one in a random direction.
                    if (this.enemies9[i7].agility < 2) {
                        if (this.enemies9[i7].speed > 0) {
                            this.enemies9[i7].speed--;
                        } else {
                            if (this.level > 0) {
                                this.enemies9[i7].armor.second = randomRange(30, this.level + 60);
                            }
                            if (this.level > 2 && this.enemies9[i7].armor.first == 0) {
                                this.enemies9[i7].armor.first = randomRange(30, 50 + this.level);
                                if (randomRange(0, 100) > 50) {
                                    this.enemies9[i7].armor.first *= -1;
                                }
                            }
                        }
                    } else if (this.enemies9[i7].weapon.second < -10000 + this.enemies9[i7].strength) {
                        this.enemies9[i7].weapon.second = -10000 + this.enemies9[i7].strength;
                        this.enemies9[i7].armor.second *= -1;
                    }
                    // Edges are tested against the enemy's radius (strength), so its whole shape
                    // stays within ±10000.
                    if (this.enemies9[i7].weapon.first > 10000 - this.enemies9[i7].strength) {
                        this.enemies9[i7].weapon.first = 10000 - this.enemies9[i7].strength;
                        this.enemies9[i7].armor.first *= -1;
                    } else if (this.enemies9[i7].weapon.first < -10000 + this.enemies9[i7].strength) {
                        this.enemies9[i7].weapon.first = -10000 + this.enemies9[i7].strength;
                        this.enemies9[i7].armor.first *= -1;
                    }
                    if (this.enemies9[i7].weapon.second > 10000 - this.enemies9[i7].strength) {
                        // reached the paddle line
                        if (this.enemies9[i7].agility == 1) {
                            this.enemies9[i7].exp = this.controller.secondValue;
                        } else if (this.enemies9[i7].agility == 2) {
                            this.streak = 0;
                            this.activeEnemies--;
                        }
                        // A match raises the target width by 600, capped at 2000. Once at the cap,
                        // each further match takes a free popup cell worth multiplier*100 and adds
                        // it to the score; with all 5 cells busy, those points are not added.
                        // Agility 1 enemies copy the paddle colour above, so they always match.
                        if (this.controller.secondValue == this.enemies9[i7].exp) {
                            Bank bank2 = this.controller;
                            bank2.fourthValue += 600;
                            if (this.controller.fourthValue >= 2000) {
                                this.controller.fourthValue = 2000;
                                for (int i8 = 0; i8 < 5; i8++) {
                                    if (this.boardCells[i8][0] == 0) {
                                        this.boardCells[i8][0] = this.multiplier * 100;
                                        this.boardCells[i8][1] = 0;
                                        this.score2 += this.boardCells[i8][0];
                                        break;
                                    }
                                }
                            }
                        } else {
                            // On a mismatch the paddle takes the enemy's colour and the target
                            // width drops by 600. The target can go below zero, so the easing
                            // below can drive the width to 0.
                            this.controller.secondValue = this.enemies9[i7].exp;
                            Bank bank3 = this.controller;
                            bank3.fourthValue -= 600;
                        }
                        this.enemies9[i7].speed = 0;
                        this.enemies9[i7].gold = 3;
                    } else {
                        this.enemies9[i7].weapon.first += this.enemies9[i7].armor.first;
                        this.enemies9[i7].weapon.second += this.enemies9[i7].armor.second;
                        if (approxDistance(this.enemies9[i7].weapon.first - this.ball.lead.first, this.enemies9[i7].weapon.second - this.ball.lead.second) < this.ball.third + this.enemies9[i7].strength) {
                            this.enemies9[i7].speed = 0;
                            this.enemies9[i7].gold = 2;
                            this.score2 += this.baseScore[this.difficulty] * this.multiplier;
                            if (this.enemies9[i7].agility == 1) {
                                this.hitCount++;
                                if (i == 0) {
                                    hook(50, 50, this.effectId);
                                }
                                this.targetIndex = i7;
                                this.explosionFrame = 0;
                            } else if (this.enemies9[i7].agility == 2) {
                                this.streak++;
                                this.flashTimer = 5;
                                if (this.streak > this.bestStreak) {
                                    this.bestStreak = this.streak;
                                }
                                // Combo payout is min(streak, comboLimit) * bonus * multiplier.
                                // With limit 5, bonus 10 and multiplier 2 this gives 20, 40, ...
                                // and stays at 100 from the fifth hit in a row.
                                if (this.streak < this.comboLimit[this.difficulty]) {
                                    this.hitScore = this.streak * this.bonusMultipliers[this.difficulty] * this.multiplier;
                                } else {
                                    this.hitScore = this.comboLimit[this.difficulty] * this.bonusMultipliers[this.difficulty] * this.multiplier;
                                }
                                this.score2 += this.hitScore;
                                this.activeEnemies--;
                            }
                            // exp is also the colour index into colorTable; it is reduced modulo
                            // 10 to index hitCounts.
                            this.hitCounts[this.enemies9[i7].exp % 10]++;
                        }
                    }
                }
            }
        }
        // ease the paddle width towards its target
        if (this.controller.fourthValue > this.controller.thirdValue) {
            Bank bank4 = this.controller;
            bank4.thirdValue += this.controller.fifthValue;
            // Clamp so a step of fifthValue never overshoots the target width.
            if (this.controller.fourthValue < this.controller.thirdValue) {
                this.controller.thirdValue = this.controller.fourthValue;
            }
        } else if (this.controller.fourthValue < this.controller.thirdValue) {
            Bank bank5 = this.controller;
            bank5.thirdValue -= this.controller.fifthValue;
            if (this.controller.fourthValue > this.controller.thirdValue) {
                this.controller.thirdValue = this.controller.fourthValue;
            }
            if (this.controller.thirdValue <= 0) {
                this.phase3 = 4;
            }
        }
        // flags[0][0] is set once, the first time every slot is free after at least one spawn.
        if (this.flags[0][0] == 0 && this.flags[0][2] == 1) {
            this.flags[0][1] = 0;
            for (int i9 = 0; i9 < 10; i9++) {
                if (this.enemies9[i9].gold > 0) {
                    this.flags[0][1] = 1;
                    break;
                }
            }
            if (this.flags[0][1] == 0) {
                this.flags[0][0] = 1;
            }
        }
    }

    void render() {
        this.viewport2.slotA.first = 0;
        this.viewport2.slotA.second = 5000;
        this.viewport2.slotA.third = 20000;
        this.viewport2.slotB.first = 0;
        this.viewport2.slotB.second = 0;
        this.viewport2.slotB.third = 0;
        this.camera2.first = 0;
        this.camera2.second = -1000;
        this.camera2.third = 0;
        if (this.phase3 == 1) {
            // With phase3 at 1 the view starts pulled back and tilted by (30 - level2) steps, and
            // the offset reaches zero when level2 is 30.
            this.viewport2.slotA.second += (30 - this.level2) * 500;
            this.viewport2.slotA.third += (30 - this.level2) * 500;
            this.camera2.copyFrom(rotateZ(this.camera2, (30 - this.level2) * 10));
        } else if (this.mode == 1) {
            // The orbit moves three times faster while angle2 is between 120 and 240, so that
            // stretch of the circle passes quickly.
            if (this.angle2 <= 120 || this.angle2 >= 240) {
                this.angle2 += this.angleStep;
            } else {
                this.angle2 += this.angleStep * 3;
            }
            // The wrap keeps angle2 in 0..360, and 360 itself is kept.
            if (this.angle2 > 360) {
                this.angle2 -= 360;
            } else if (this.angle2 < 0) {
                this.angle2 += 360;
            }
            Slots slots = this.viewport2;
            slots.slotA.copyFrom(rotateZ(this.viewport2.slotA, this.angle2));
        }
        updateTransform(this.viewport2, this.camera2);
        runIntro();
        drawScene(0);
        drawPlayerStatus();
        drawHud();
        drawCombo(this.screenWidth - 70, 40);
    }

    void drawScene(int i) {
        int i2;
        Vector3 vector32 = new Vector3();
        Vector3 axis = new Vector3();
        Context ring = new Context();
        PointArray pointArray = new PointArray();
        vector32.first = -10000;
        vector32.second = -10000;
        vector32.third = 0;
        this.pointA.copyFrom(transformPoint(vector32, this.camera, this.viewport2));
        vector32.first = 10000;
        this.pointB.copyFrom(transformPoint(vector32, this.camera, this.viewport2));
        vector32.first = -10000;
        vector32.second = 10000;
        vector32.third = 0;
        this.pointC.copyFrom(transformPoint(vector32, this.camera, this.viewport2));
        vector32.first = 10000;
        this.pointD.copyFrom(transformPoint(vector32, this.camera, this.viewport2));
        // the border blinks thicker in the paddle's colour while its width changes
        if (this.controller.fourthValue == this.controller.thirdValue || this.frameCounter % 2 != 0) {
            setColorRgb(99, 166, 209);
            i2 = 1;
        } else {
            setColorRgb(this.colorTable[this.controller.secondValue][0], this.colorTable[this.controller.secondValue][1], this.colorTable[this.controller.secondValue][2]);
            i2 = 2;
        }
        // Two passes, at offset 0 and then i2, give a double border 1 or 2 pixels apart.
        for (int i5 = 0; i5 < 2; i5++) {
            int i6 = i5 * i2;
            drawLine(this.pointA.x, this.pointA.y - i6, this.pointB.x, this.pointB.y - i6);
            drawLine(this.pointB.x + i6, this.pointB.y, this.pointD.x + i6, this.pointD.y);
            drawLine(this.pointA.x - i6, this.pointA.y, this.pointC.x - i6, this.pointC.y);
            drawLine(this.pointC.x, this.pointC.y + i6, this.pointD.x, this.pointD.y + i6);
        }
        vector32.first = -10000;
        vector32.second = this.roadShift;
        vector32.third = 0;
        this.pointA.copyFrom(transformPoint(vector32, this.camera, this.viewport2));
        vector32.first = 10000;
        vector32.second = this.roadShift;
        vector32.third = 0;
        this.pointB.copyFrom(transformPoint(vector32, this.camera, this.viewport2));
        setColorRgb(207, 139, 248);
        drawLine(this.pointA.x, this.pointA.y, this.pointB.x, this.pointB.y);
        // The road line is drawn two pixels thick.
        drawLine(this.pointA.x, this.pointA.y + 1, this.pointB.x, this.pointB.y + 1);
        for (int i7 = 0; i7 < 10; i7++) {
            if (this.enemies9[i7].gold > 0) {
                // The explosion runs 4 frames, then frees the slot and clears targetIndex.
                if (this.targetIndex == i7) {
                    this.pointA.copyFrom(transformPoint(this.enemies9[i7].weapon, this.camera, this.viewport2));
                    drawImageAligned(this.explosionImages[this.explosionFrame], this.pointA.x, this.pointA.y, 65552);
                    this.explosionFrame++;
                    if (this.explosionFrame == 4) {
                        this.explosionFrame = 0;
                        this.targetIndex = -1;
                        this.enemies9[i7].gold = 0;
                    }
                } else if (this.enemies9[i7].agility == 1) {
                    drawRing(this.effectEmitters[1], this.enemies9[i7].weapon, packRgb(0, 0, 0));
                } else {
                    if (this.enemies9[i7].agility == 2) {
                        initRing(ring, this.enemies9[i7].weapon, 10, this.enemies9[i7].strength, this.enemies9[i7].dexterity, 2);
                        // pull every other point inwards to form a star
                        for (int i8 = 0; i8 < ring.stateA; i8 += 2) {
                            ring.keys[i8].first = ring.keys[i8].first >> 1;
                            ring.keys[i8].second = ring.keys[i8].second >> 1;
                        }
                        if (i == 0 && this.bonusCount2 > 0) {
                            this.pointA.copyFrom(transformPoint(this.enemies9[i7].weapon, this.camera, this.viewport2));
                            int i9 = (this.frameCounter % 3) - 5;
                            drawImageAligned(this.digitImages[1], this.pointA.x - 11, (this.pointA.y - 21) + i9, 256);
                            drawImageAligned(this.digitImages[0], this.pointA.x - 25, (this.pointA.y - 33) + i9, 256);
                        }
                    } else {
                        initRing(ring, this.enemies9[i7].weapon, 5, this.enemies9[i7].strength, this.enemies9[i7].dexterity, 2);
                    }
                    pointArray.copyFrom(buildShape(ring, this.camera, this.viewport2));
                    // Each shape is drawn first in half colour, then one pixel higher in full
                    // colour, which gives an offset shadow.
                    this.color[0] = this.colorTable[this.enemies9[i7].exp][0] / 2;
                    this.color[1] = this.colorTable[this.enemies9[i7].exp][1] / 2;
                    this.color[2] = this.colorTable[this.enemies9[i7].exp][2] / 2;
                    setColorRgb(this.color[0], this.color[1], this.color[2]);
                    drawPolygon(pointArray.valuesA, pointArray.valuesB, pointArray.count);
                    for (int i10 = 0; i10 < pointArray.count; i10++) {
                        pointArray.valuesB[i10]--;
                    }
                    // A hit enemy is drawn in a fixed highlight colour instead of its own.
                    if (this.enemies9[i7].gold == 2) {
                        setColorRgb(225, 204, 133);
                    } else {
                        setColorRgb(this.colorTable[this.enemies9[i7].exp][0], this.colorTable[this.enemies9[i7].exp][1], this.colorTable[this.enemies9[i7].exp][2]);
                    }
                    if (this.enemies9[i7].agility == 1) {
                        fillPolygon(pointArray.valuesA, pointArray.valuesB, pointArray.count);
                    } else {
                        drawPolygon(pointArray.valuesA, pointArray.valuesB, pointArray.count);
                    }
                }
            }
        }
        vector32.first = this.controller.startSlot.first - this.controller.thirdValue;
        vector32.second = this.controller.startSlot.second;
        vector32.third = 0;
        this.pointA.copyFrom(transformPoint(vector32, this.camera, this.viewport2));
        vector32.second = this.controller.startSlot.second + 500;
        this.pointC.copyFrom(transformPoint(vector32, this.camera, this.viewport2));
        vector32.first = this.controller.startSlot.first + this.controller.thirdValue;
        vector32.second = this.controller.startSlot.second;
        vector32.third = 0;
        this.pointB.copyFrom(transformPoint(vector32, this.camera, this.viewport2));
        vector32.second = this.controller.startSlot.second + 500;
        this.pointD.copyFrom(transformPoint(vector32, this.camera, this.viewport2));
        // The corner order A, B, D, C walks the rim of the quad so the polygon does not cross
        // itself. C and D lie 500 units behind the front edge.
        pointArray.count = 4;
        pointArray.valuesA[0] = this.pointA.x;
        pointArray.valuesB[0] = this.pointA.y;
        pointArray.valuesA[1] = this.pointB.x;
        pointArray.valuesB[1] = this.pointB.y;
        pointArray.valuesA[2] = this.pointD.x;
        pointArray.valuesB[2] = this.pointD.y;
        pointArray.valuesA[3] = this.pointC.x;
        pointArray.valuesB[3] = this.pointC.y;
        setColorRgb(this.colorTable[this.controller.secondValue][0], this.colorTable[this.controller.secondValue][1], this.colorTable[this.controller.secondValue][2]);
        fillPolygon(pointArray.valuesA, pointArray.valuesB, pointArray.count);
        // The outline flickers once the paddle half-width is 600 or less.
        if (this.controller.thirdValue <= 600) {
            int i11 = 255 - ((this.frameCounter % 5) * 20);
            setColorRgb(i11, i11, i11);
        } else {
            setColorRgb(0, 0, 0);
        }
        drawPolygon(pointArray.valuesA, pointArray.valuesB, pointArray.count);
        for (int i12 = 0; i12 < 5; i12++) {
            if (this.boardCells[i12][0] > 0) {
                // Popups rise 3 pixels per frame for 10 frames over the paddle centre, then the
                // cell is freed.
                drawNumber(this.boardCells[i12][0], ((this.pointA.x + this.pointB.x) / 2) - 10, this.pointA.y - (this.boardCells[i12][1] * 3), 0, this.iconImages3[4]);
                if (this.boardCells[i12][1] < 10) {
                    this.boardCells[i12][1]++;
                } else {
                    this.boardCells[i12][0] = 0;
                }
            }
        }
        for (int i13 = 0; i13 < 30; i13++) {
            // Slots before ball.first hold the next arc. They are drawn only under the same
            // over-the-paddle test the physics uses to fill them, and skipped otherwise.
            if (i13 < this.ball.first) {
                if (abs(this.ball.slots[29].first - this.controller.startSlot.first) > this.controller.thirdValue + this.ball.third) {
                    continue;
                }
                setColorRgb(128, 32, 64);
            } else {
                setColorRgb(32, 69, 124);
            }
            this.pointA.copyFrom(transformPoint(this.ball.slots[i13], this.camera, this.viewport2));
            fillScreenRect(this.pointA.x - 1, this.pointA.y - 1, 2, 2);
        }
        this.pointA.copyFrom(transformPoint(this.ball.lead, this.camera, this.viewport2));
        vector32.copyFrom(this.ball.lead);
        vector32.first += this.ball.third;
        vector32.second += this.ball.third;
        this.pointB.copyFrom(transformPoint(vector32, this.camera, this.viewport2));
        // The ball's screen radii come from projecting a point offset by its radius in x and y.
        this.pointB.x = abs(this.pointB.x - this.pointA.x);
        this.pointB.y = abs(this.pointB.y - this.pointA.y);
        setColorRgb(0, 128, 255);
        fillArc(this.pointA.x - this.pointB.x, this.pointA.y - this.pointB.y, this.pointB.x * 2, this.pointB.y * 2, 0, 360);
        // The character stands just outside the left edge on the road line, facing the way the
        // road is moving.
        this.opponents[0].board.first = -10500;
        this.opponents[0].board.second = this.roadShift;
        this.opponents[0].board.third = 0;
        vector32.first = 1000;
        vector32.second = this.lastSpawn * 300;
        vector32.third = 0;
        axis.first = 0;
        axis.second = 0;
        axis.third = -1000;
        this.opponents[0].map.copyFrom(combineVectors(700, vector32, axis));
        advanceAnimation(this.opponents[0]);
        renderCharacter(this.opponents[0], this.viewport2, this.camera);
    }
}
