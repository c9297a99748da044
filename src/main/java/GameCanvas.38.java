import game.Actor;
import app.state.Bank;
import game.Camera;
import game.Controller;
import game.Enemy;
import game.Faction;
import app.state.Frame;
import game.Hazard;
import game.Model;
import game.Obstacle;
import app.state.Palette;
import game.Particle;
import game.Player;
import app.state.Vector3;
import game.Viewport;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each draw* method below renders one frame of a scene. When animStep2 is 0, the method runs that
 * scene's one-time setup and leaves animStep2 non-zero, so the setup runs again only if the caller
 * resets it to 0. Each scene is drawn while drawTarget is 1, then drawTarget goes back to 0 and
 * the x, y, width, height region of bufferGraphics is copied to screenGraphics.
 */
class GameCanvas extends Canvas implements Runnable {
    Graphics screenGraphics;
    Graphics bufferGraphics;
    public final String[] texts;
    Model model;
    Camera camera;
    Viewport viewport2;
    Palette palette;
    Frame[] frames;
    Actor[] opponents;
    int screenWidth;
    int screenHeight;
    int drawTarget;
    int phase3;
    int started;
    int playerCount;
    int[] laneIndex;
    int subState;
    Player[] players;
    int level;
    int lastTick;
    int[] counters;
    int scrollSpeed;
    Vector3 camera2;
    int menuIndex;
    int selection;
    int cursorX;
    int cursorY;
    int frameCount;
    int tick;
    int counter;
    int timer;
    Obstacle[] obstacles;
    Enemy[] enemies;
    Vector3 cameraTarget;
    Vector3 cameraOffset2;
    Faction[] factions;
    Particle[] particles;
    Model secondModel;
    Bank bank;
    Controller controller;
    Hazard[] enemies9;
    int roadShift;
    int activeEnemies;
    int pendingCount;
    int bonusActive;
    int bonusTimer6;
    int result;
    Image backgroundImage;
    Image panelImage;
    Image flagImage;
    Image[] images;
    Image titleImage;
    Image effectImage;
    Image[] iconImages;
    Image logoImage;
    Image[] frameImages;
    Model[] models;
    int step;
    int animStep2;
    int activeLane;
    int lastLane;
    /**
     * actionTable[row][0] is the icon kind and actionTable[row][1] the highlight flag handed to
     * drawRider. Row 0 is the right-hand icon in single-rider scenes, row 1 the second rider.
     */
    int[][] actionTable;
    int lineCount;
    int limit;
    String title;
    String message;
    public final int capacity;
    int depth;
    public final int rangeX;
    public final int rangeY;
    Vector3 tempVector;

    // =========================================================================
    // Game loop / rendering helpers
    // =========================================================================

    void drawIntro(int x, int y, int width, int height) {

        // Allocated on every frame; only used for the per-axis easing step below.
        Vector3 scratch = new Vector3();
        if (animStep2 == 0) {
            started = 1;
            laneIndex[0] = 0;
            initLevel();
            initCharacter(opponents[0], frames[0], palette);
            resetCharacter(opponents[0], 1);
            scrollSpeed = 30;
            camera.magicAttack = 80;
            camera.magicDefense = 80;
            camera.attack = x + width / 2;
            camera.defense = y + height / 2;
            cameraOffset2.first = 0;
            cameraOffset2.second = 0;
            cameraOffset2.third = 0;
            actionTable[0][0] = 5;
            phase3 = 3;
        }

        // The highlight lasts one frame: it is cleared here and set only on the frame a flagA
        // transition happens.
        actionTable[0][1] = 0;
        if (players[0].flagA == 0 && players[0].trackA.third < 1500) {
            players[0].countC = 0;
            players[0].flagA = 1;
            actionTable[0][1] = 1;
        } else if (players[0].flagA == 1 && players[0].countC > 1) {
            // Wraps the next index into 0..14, so countD 14 gives 0. This relies on enemies having
            // at least 15 entries.
            int next = players[0].countD + 1;
            if (next >= 15) next -= 15;
            if (enemies[next].dx == 0) {
                players[0].flagA = 2;
                players[0].flagC = 1;
                actionTable[0][1] = 1;
            }
        }

        advanceTrack(1);
        rotateOrbits();

        // On the first frame the offset becomes the negation of slotB, so adding it below puts
        // slotB at the origin. Example: slotB (400, 0, 9000) gives offset (-400, 0, -9000). Later
        // frames keep adding that same offset to whatever slotB holds after advanceTrack.
        if (animStep2 == 0) {
            cameraOffset2.first  = cameraOffset2.first  - viewport2.slotB.first;
            cameraOffset2.second = cameraOffset2.second - viewport2.slotB.second;
            cameraOffset2.third  = cameraOffset2.third  - viewport2.slotB.third;
            // This is the only increment in this method, so animStep2 stays at 1 and the setup
            // block never repeats.
            animStep2 = animStep2 + 1;
        }

        viewport2.slotB.first  = viewport2.slotB.first  + cameraOffset2.first;
        viewport2.slotB.second = viewport2.slotB.second + cameraOffset2.second;
        viewport2.slotB.third  = viewport2.slotB.third  + cameraOffset2.third;

        cameraTarget.first  = viewport2.slotB.first;
        // The target sits 3000 above slotB and 5000 ahead, or 7000 once obstacles[0].newCount is
        // non-zero.
        cameraTarget.second = viewport2.slotB.second + 3000;
        if (obstacles[0].newCount == 0)
            cameraTarget.third = viewport2.slotB.third + 5000;
        else
            cameraTarget.third = viewport2.slotB.third + 7000;

        // slotA eases toward the target by 1/5 of the gap on x and y and 1/10 on z. A gap of 5000
        // moves 1000 this frame. Integer division stops the motion once a gap is under 5, or under
        // 10 on z.
        scratch.first  = (cameraTarget.first  - viewport2.slotA.first)  / 5;
        scratch.second = (cameraTarget.second - viewport2.slotA.second) / 5;
        scratch.third  = (cameraTarget.third  - viewport2.slotA.third)  / 10;

        viewport2.slotA.first  = viewport2.slotA.first  + scratch.first;
        viewport2.slotA.second = viewport2.slotA.second + scratch.second;
        viewport2.slotA.third  = viewport2.slotA.third  + scratch.third;

        camera2.first  = 0; camera2.second = 1000; camera2.third = 0;
        updateTransform(viewport2, camera2);

        drawTarget = 1;
        setColorRgb(0xFF, 0xD6, 0xCA);
        fillScreenRect(0, 0, screenWidth, screenHeight);
        drawWorld(1);
        drawRider(x + 132, y + 96, actionTable[0][0], actionTable[0][1]);

        drawTarget = 0;
        drawRegionFrom(screenGraphics, x, y, width, height, bufferGraphics, x, y);
    }

    void drawMenu(int x, int y, int width, int height) {

        if (this.animStep2 == 0) {
            this.started = 1;
            this.laneIndex[0] = 0;
            updateSpinner();

            initCharacter(this.opponents[0], this.frames[0], this.palette);
            resetCharacter(this.opponents[0], 1);

            this.camera.magicAttack  = 80;
            this.camera.magicDefense = 80;

            this.camera.attack  = x + width  / 2;
            this.camera.defense = y + height / 2 - 30;

            this.cameraOffset2.first  = 0;
            this.cameraOffset2.second = 0;
            this.cameraOffset2.third  = 0;

            this.actionTable[0][0] = 5;

            this.phase3    = 3;
            this.activeLane = 0;
            this.lastLane   = 0;
            // Setup leaves animStep2 at 1 and the increment below makes it 2 on the first frame.
            // After that it cycles through 1..20.
            this.animStep2 += 1;
        }

        this.actionTable[0][1] = 0;
        this.animStep2 += 1;
        if (this.animStep2 > 20) {
            this.animStep2 = 1;

            // Every 20 frames the active lane alternates and one particle is launched from it.
            if (this.activeLane == 0)
                this.activeLane = 1;
            else
                this.activeLane = 0;

            // Takes the first idle particle (dx == 0) among the first 8. If none is idle, nothing
            // is launched this cycle.
            for (int index = 0; index < 8; index += 1) {
                if (this.particles[index].dx == 0) {
                    int lane = this.activeLane;
                    this.particles[index].weight.first  = this.factions[lane].second.first;
                    this.particles[index].weight.second = this.factions[lane].second.second - 15000;
                    this.particles[index].weight.third  = this.factions[lane].second.third;
                    // Picks 0 or 1, recorded in lastLane so the check at step 15 can compare
                    // against it.
                    this.particles[index].count = randomRange(0, 100) % 2;
                    this.lastLane = this.particles[index].count;
                    this.particles[index].equipment.first  = 0;
                    this.particles[index].equipment.second = 0;
                    this.particles[index].equipment.third  = 0;
                    this.particles[index].timer            = 0;
                    this.particles[index].dx               = 1;
                    break;
                }
            }
        } else if (this.animStep2 == 15) {
            // Fourteen frames after a launch, a mismatch between the active faction's slot and the
            // recorded pick flips both factions' slots and triggers the player's jump. Any
            // non-zero slot becomes 0.
            if (this.factions[this.activeLane].slot != this.lastLane) {
                if (this.factions[0].slot == 0) this.factions[0].slot = 1;
                else                            this.factions[0].slot = 0;
                if (this.factions[1].slot == 0) this.factions[1].slot = 1;
                else                            this.factions[1].slot = 0;
                this.players[0].trackB.second = -800;
                this.players[0].flagA         = 1;
                this.actionTable[0][1]        = 1;
            }
        }

        updateRacers(1);
        updateTruckModels();

        setForVec(this.viewport2, 0, -15000, 30000);
        setIfVec (this.viewport2, 0, 0, -30000);

        this.camera2.first = 0; this.camera2.second = -1000; this.camera2.third = 0;
        updateTransform(this.viewport2, this.camera2);

        this.drawTarget = 1;
        setColorRgb(0xE9, 0xDF, 0xFA);
        fillScreenRect(0, 0, this.screenWidth, this.screenHeight);
        drawObjects(1);
        drawRider(x + 132, y + 96, this.actionTable[0][0], this.actionTable[0][1]);

        this.drawTarget = 0;
        drawRegionFrom(this.screenGraphics, x, y, width, height, this.bufferGraphics, x, y);
    }

    void drawRace(int x, int y, int width, int height) {

        if (this.animStep2 == 0) {
            this.started = 1;
            this.laneIndex[0] = 0;

            startRace();

            initCharacter(this.opponents[0], this.frames[0], this.palette);
            resetCharacter(this.opponents[0], 1);

            this.camera.magicAttack  = 70;
            this.camera.magicDefense = 70;

            this.camera.attack  = x + width  / 2;
            this.camera.defense = y + height / 2 - 25;

            this.cameraOffset2.first  = 0;
            this.cameraOffset2.second = 0;
            this.cameraOffset2.third  = 0;

            this.actionTable[0][0] = 4;
            this.actionTable[1][0] = 6;

            this.actionTable[0][1] = 0;
            this.actionTable[1][1] = 0;

            this.phase3     = 3;
            this.activeLane = 0;
            this.lastLane   = 0;
            this.animStep2 += 1;

            // Only x is seeded here. The y used in the range test below comes from whatever
            // startSlot.second already holds.
            this.controller.startSlot.first = 1000;
        }

        // activeLane is reused here to hold the x of bank.slots[29]. It is refreshed only while
        // this condition holds, so the release test below may compare against an older value.
        if (bank.slots[29].second >= controller.startSlot.second - bank.third) {

            activeLane = bank.slots[29].first;

            // Hysteresis: steering starts when the gap exceeds 2000 and stops once it is within
            // 1500. Example: target 5000, x 2500 starts steering right, which ends when x passes
            // 3500.
            if (controller.startSlot.first < activeLane - 2000) {
                controller.firstValue = 1;
                actionTable[1][1]     = 1;
            } else if (controller.startSlot.first > bank.slots[29].first + 2000) {
                controller.firstValue = -1;
                actionTable[0][1]     = 1;
            }
        }

        if (controller.firstValue == 1 && controller.startSlot.first > activeLane - 1500) {
            controller.firstValue = 0;
            actionTable[1][1]     = 0;
        } else if (controller.firstValue == -1 && controller.startSlot.first < activeLane + 1500) {
            controller.firstValue = 0;
            actionTable[0][1]     = 0;
        }

        // Every 20 frames one idle slot (slot == 0) among the first 10 hazards is filled.
        this.animStep2 += 1;
        if (this.animStep2 > 20) {
            this.animStep2 = 1;
            for (int index = 0; index < 10; index += 1) {
                if (this.enemies9[index].slot == 0) {
                    // The first hazard enters at the left edge (x -10000) with a rightward, upward
                    // velocity that grows with level. Setting activeEnemies to 1 makes this branch
                    // fire only once.
                    if (this.activeEnemies == 0 && this.pendingCount == 0) {
                        this.enemies9[index].weapon.first  = -10000;
                        this.enemies9[index].weapon.second = this.roadShift;
                        this.enemies9[index].weapon.third  = 0;

                        this.enemies9[index].armor.first  = 60 + randomRange(0, 30 + this.level);
                        this.enemies9[index].armor.second = -10 - randomRange(0, 50 + this.level);
                        this.enemies9[index].armor.third  = 0;

                        this.enemies9[index].exp = randomRange(0, 3);

                        this.enemies9[index].strength = 1000;
                        this.enemies9[index].speed    = 0;
                        this.enemies9[index].dexterity = 0;
                        this.enemies9[index].agility  = 2;
                        this.activeEnemies            = 1;
                        this.enemies9[index].slot     = 1;
                    } else {
                        this.enemies9[index].weapon.first  = randomRange(0, 20000) - 10000;
                        this.enemies9[index].weapon.second = randomRange(0, 10000) * -1;
                        this.enemies9[index].weapon.third  = 0;

                        this.enemies9[index].armor.first  = 0;
                        this.enemies9[index].armor.second = 0;
                        this.enemies9[index].armor.third  = 0;

                        this.enemies9[index].exp = randomRange(0, 3);

                        // agility is not assigned in this branch, so the half-width depends on the
                        // value the slot already holds. The first hazard leaves 2 there.
                        if (this.enemies9[index].agility == 1)
                            this.enemies9[index].strength = 1000;
                        else
                            this.enemies9[index].strength = 1000 + randomRange(0, 5) * 100;

                        // keep the whole body inside the -10000..10000 range
                        if (this.enemies9[index].weapon.first - this.enemies9[index].strength < -10000)
                            this.enemies9[index].weapon.first = -10000 + this.enemies9[index].strength;
                        else if (this.enemies9[index].weapon.first + this.enemies9[index].strength > 10000)
                            this.enemies9[index].weapon.first = 10000 - this.enemies9[index].strength;

                        this.enemies9[index].speed     = randomRange(60, 100) - this.level;
                        this.enemies9[index].dexterity = 0;
                        this.enemies9[index].slot      = 1;
                    }
                    break;
                }
            }
        }

        elapsed(1);
        updatePlayer();

        setForVec(this.viewport2, 0, 5000, 20000);
        setIfVec (this.viewport2, 0, 0, 0);

        this.camera2.first  = 0;
        this.camera2.second = -1000;
        this.camera2.third  = 0;
        updateTransform(this.viewport2, this.camera2);

        this.drawTarget = 1;
        setColorRgb(0xAD, 0xEA, 0xFF);
        fillScreenRect(0, 0, this.screenWidth, this.screenHeight);
        drawSprites(1);
        drawRider(x + 2,   y + 96, this.actionTable[0][0], this.actionTable[0][1]);
        drawRider(x + 132, y + 96, this.actionTable[1][0], this.actionTable[1][1]);

        this.drawTarget = 0;
        drawRegionFrom(this.screenGraphics, x, y, width, height, this.bufferGraphics, x, y);
    }

    void drawBonusRound(int x, int y, int width, int height) {

        if (this.animStep2 == 0) {
            this.started = 1;
            this.laneIndex[0] = 0;

            startLevel2();

            initCharacter(this.opponents[0], this.frames[0], this.palette);
            resetCharacter(this.opponents[0], 1);

            this.camera.magicAttack  = 80;
            this.camera.magicDefense = 80;

            this.camera.attack  = x + width  / 2;
            this.camera.defense = y + height / 2;

            this.actionTable[0][0] = 5;
            this.actionTable[0][1] = 2;

            this.phase3     = 3;
            this.activeLane = 0;
            this.lastLane   = 0;
            this.animStep2 += 1;
        }

        this.actionTable[0][1] = 0;
        this.actionTable[1][1] = 0;
        // The frame counter runs 2..120. Reaching 120 starts a 30-tick bonus and restarts the
        // count, so the flip at multiples of 70 happens only at 70 in each cycle.
        if (this.animStep2 == 120) {
            this.animStep2   = 1;
            this.bonusActive = 1;
            this.bonusTimer6 = 30;
            this.actionTable[1][1] = 1;
        } else {
            if (this.animStep2 % 70 == 0) {
                this.players[0].flagB = this.players[0].flagB * -1;
                this.actionTable[0][1] = 1;
            }
        }

        updateBonus();

        // Starting from 0, the total exceeds 200 on the 21st frame, so enemies spawn once every 21
        // frames.
        this.lastTick += 10;
        if (this.lastTick > 200) {
            this.lastTick = 0;
            spawnEnemies();
        }

        updateSprites(1);

        setForVec(this.viewport2,
                this.players[0].trackC.first,
                5000 + this.players[0].trackC.second,
                18000);
        setIfVec(this.viewport2, 0, 0, 0);

        this.camera2.first  = 0;
        this.camera2.second = 1000;
        this.camera2.third  = 0;
        updateTransform(this.viewport2, this.camera2);

        this.drawTarget = 1;
        setColorRgb(0xAD, 0xEA, 0xFF);
        fillScreenRect(0, 0, this.screenWidth, this.screenHeight);
        drawBonusSprites(1);
        drawRider(x + 132, y + 96, this.actionTable[0][0], this.actionTable[0][1]);
        // Kind 10 falls in the kind >= 10 branch of drawRider and shares the kind 4 cell.
        drawRider(x + 2,   y + 96, 10,                     this.actionTable[1][1]);

        this.drawTarget = 0;
        drawRegionFrom(this.screenGraphics, x, y, width, height, this.bufferGraphics, x, y);

        this.animStep2 += 1;
        if (this.animStep2 > 130) this.animStep2 = 1;
    }

    void drawDuel(int x, int y, int width, int height) {

        if (this.animStep2 == 0) {
            this.started = 1;
            this.laneIndex[0] = 0;

            resetGame2();

            // The two players start 9000 apart and face opposite ways. The swap below turns both
            // at once every 50 frames.
            this.players[0].countC = 0;
            this.players[1].countC = 9000;
            this.players[0].flagB  = -1;
            this.players[1].flagB  = 1;

            initCharacter(this.opponents[0], this.frames[0], this.palette);
            resetCharacter(this.opponents[0], 1);

            initCharacter(this.opponents[1], this.frames[1], this.palette);
            resetCharacter(this.opponents[1], 1);

            this.camera.magicAttack  = 70;
            this.camera.magicDefense = 70;

            this.camera.attack  = x + width  / 2;
            this.camera.defense = y + height / 2;

            // With playerCount 0 only one rider is shown, at the right-hand position with kind 5.
            // Otherwise kinds 4 and 6 appear at the left and right positions.
            if (this.playerCount == 0) {
                this.actionTable[0][0] = 5;
            } else {
                this.actionTable[0][0] = 4;
                this.actionTable[1][0] = 6;
            }

            this.phase3     = 3;
            this.activeLane = 0;
            this.lastLane   = 0;
            this.animStep2 += 1;
        }

        this.actionTable[0][1] = 0;
        this.actionTable[1][1] = 0;
        this.animStep2 += 1;
        if (this.animStep2 > 50) {
            this.players[0].flagB      = this.players[0].flagB * -1;
            this.actionTable[0][1]     = 1;
            this.players[1].flagB      = this.players[1].flagB * -1;
            this.actionTable[1][1]     = 1;
            this.animStep2             = 1;
        }

        this.lastTick += 10;
        if (this.lastTick > 200) {
            this.lastTick = 0;
            spawnEnemy3();
        }

        updateSprites2(1);

        setForVec(this.viewport2,
                this.players[0].trackC.first,
                5000 + this.players[0].trackC.second,
                18000);
        setIfVec(this.viewport2, 0, 0, 0);

        this.camera2.first  = 0;
        this.camera2.second = 1000;
        this.camera2.third  = 0;
        updateTransform(this.viewport2, this.camera2);

        this.drawTarget = 1;
        setColorRgb(0xBB, 0xFF, 0xD4);
        fillScreenRect(0, 0, this.screenWidth, this.screenHeight);
        drawFrame(1);
        if (this.playerCount == 0) {
            drawRider(x + 132, y + 96, this.actionTable[0][0], this.actionTable[0][1]);
        } else {
            drawRider(x + 2,   y + 96, this.actionTable[0][0], this.actionTable[0][1]);
            drawRider(x + 132, y + 96, this.actionTable[1][0], this.actionTable[1][1]);
        }

        this.drawTarget = 0;
        drawRegionFrom(this.screenGraphics, x, y, width, height, this.bufferGraphics, x, y);
    }

    // Draws the rider icon for the given kind; a non-zero flag selects the
    // highlighted row and adds the panel and effect overlays.
    void drawRider(int x, int y, int kind, int flag) {

        // The flagImage cells are 17 rows high: row 0 is normal and row 17 highlighted. Columns
        // start at 0 for kind 4 and kinds 10 and up, 18 for kind 5 (17 wide), and 35 for kind 6.
        // Any other kind draws no icon, though the overlays still appear when flag is non-zero.
        if (flag == 0) {
            if (kind == 4) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 0, 0);
            } else if (kind == 5) {
                drawRegion(this.flagImage, x + 4, y + 2, 17, 17, 18, 0);
            } else if (kind == 6) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 35, 0);
            } else if (kind >= 10) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 0, 0);
            }
        } else {
            if (kind == 4) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 0, 17);
            } else if (kind == 5) {
                drawRegion(this.flagImage, x + 4, y + 2, 17, 17, 18, 17);
            } else if (kind == 6) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 35, 17);
            } else if (kind >= 10) {
                drawRegion(this.flagImage, x + 4, y + 2, 18, 17, 0, 17);
            }

            // The panel is drawn 10 pixels above the icon and the effect offset 10 pixels right
            // and down. Both are drawn after the icon, so they appear on top of it.
            drawRegion(this.panelImage, x - 2, y - 10, 27, 12, 51, 80);
            drawImageAligned(this.effectImage, x + 10, y + 10, 256);
        }
    }

    boolean isTouchEnabled() {
        return false;
    }
}
