import app.state.Attributes;
import app.state.Context;
import app.state.Coords;
import app.state.GameState;
import app.state.Mark;
import app.state.Slots;
import app.state.Tracker;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

  static final int SPAWN_DELAY_BASE = 250;

  Graphics screen;
  Graphics render;

  Coords point1;
  Coords point2;
  Coords point3;
  Coords point4;

  public final int[] bonusMultipliers;
  public final int[] comboLimit;
  public final int[] shotScores;

  Attributes camera;
  Slots view;

  GameState[] opponents;

  int[][] tableData;

  int width;
  int height;
  int centerX;
  int centerY;

  int gameState;

  byte effectId;

  byte introMode;

  int introPhase; // 0: start, 1: sliding in, 2: running, 3: finished

  int freezeGame;

  int frameCounter;

  String imageName;

  int playerCount;
  int difficulty;
  int mode;
  int nextState;

  Tracker[] players;

  int score2;
  int streak;
  int bestStreak;
  int comboCount;
  int eventValue;
  int level;
  int maxLevel;
  int levelTimer;
  int spawnTimer2;
  int multiplier;
  int bonusCount2; // while above zero the hint is drawn on the power meter
  int spawnDelay;
  int spawnRate;
  int baseSpawnDelay;
  int spawnRange;

  Vector3 camera2;

  public final int[][] cellGrid;

  int selectedItem;
  int subState;

  int[][] flags;

  int[] scoreTable;

  int flashTimer;
  int hitScore;

  Context[] effectEmitters;

  int angle3;
  int elapsed;

  public final int maxItems;

  int[][] levelTable;

  int cursorX;
  int cursorY;
  int menuIndex;
  int bonusPoints;

  int angle2;
  int angleStep;
  int bonusTimer5;

  Coords cursorPos;

  int[] gemCounts;
  int[][] boardCells;

  Mark[] enemies4; // player shots
  Mark[] enemies8;

  int activeCount3;
  int enemyAlive;
  int bonusActive;
  int killStreak;
  int lives;
  int bonusTimer;
  int countdownMax;
  int comboTimer;

  Coords beamPool;

  int explosionFrame;
  int targetIndex;
  int skyColor;
  int angle;

  Coords[] anchors;

  Image[] iconImages3;
  Image titleImage;
  Image panelImage;
  Image[] digitImages;
  Image barImage;
  Image[][] explosionFrames;
  Image[] explosionImages;
  Image[] carImages;
  Image[] images;
  Image backgroundImage2;
  Image[] menuImages;
  Image[] buttonImages;
  Image[] barImages;
  Image[] badgeImages;
  Image[] fontImages;
  Image logoImage;

  int pageIndex;
  int scrollOffset;
  int itemCount;

  Image[] iconImages;
  Image[] charImages;

  int[] loadedFlags; // 1 when the image set with that index is loaded

  int resultCode;

  Coords[] markers;

  int textColor;

  int[][] cloudPositions; // per cloud: x, y and rising speed (0 when idle)

  int cloudFrame;
  int loopIndex;

  String statusText;
  String hintText;

  public final int screenMargin;
  public final int lineHeight;
  public final int fontHeight;

  Vector3 tempVector;

  void runIntro() {
    if (introPhase == 3) {
      drawRegionFrom(screen, 0, 0, width, height, render, 0, 0);
    } else {
      angle += 2;
      if (angle > 360) {
        angle -= 360;
      }
      if (introMode == 0) {
        point2.y = 0;
      } else if (gameState == 1) {
        // The bars slide in as freezeGame approaches 30. When introMode is 0 they are placed at
        // once and the intro finishes after one frame.
        point2.y = 30 - freezeGame;
      } else {
        point2.y = 0;
      }
      // Phase 0 runs once: it places the three clouds, then moves straight to the slide-in.
      if (introPhase == 0) {
        drawRegionFrom(screen, 0, 0, width, height, render, 0, 0);
        for (int i = 0; i < 3; i++) {
          cloudPositions[i][0] = centerX - 90 + 60 * i + randomRange(0, 60);
          cloudPositions[i][1] = centerY - 30 + i * 30 + randomRange(0, 10) * 5;
          // The rising speed is 1 to 3 px per frame.
          cloudPositions[i][2] = 1 + randomRange(0, 100) % 3;
        }
        cloudFrame = 0;
        drawRegionFrom(render, 0, 0, width, height, screen, 0, 0);
        introPhase = 1;
      } else {
        drawRegionFrom(screen, 0, 0, width, height, render, 0, 0);
      }
      if (introPhase == 1) {
        point1.x = width;
        point1.y = centerY - 30 + point2.y * 10;
        drawImageAligned(barImages[0], point1.x, point1.y, 257);
        point1.x = 0;
        point1.y = height + point2.y * 2;
        drawImageAligned(barImages[1], point1.x, point1.y, 4096);
        if (point2.y == 0) {
          drawRegionFrom(render, 0, 0, width, height, screen, 0, 0);
          introPhase = 2;
        }
      }
      // rising clouds, respawned below the centre once they leave the top
      for (int i = 0; i < 3; i++) {
        if (cloudPositions[i][2] > 0) {
          cloudPositions[i][1] -= cloudPositions[i][2];
          drawImageAligned(carImages[2], cloudPositions[i][0], cloudPositions[i][1], 256);
          drawImageAligned(carImages[3], cloudPositions[i][0] - 2, cloudPositions[i][1] + 22, 256);
          drawImageAligned(carImages[3], cloudPositions[i][0] + 5, cloudPositions[i][1] + 32, 256);
          // A cloud above the top edge is parked with speed 0. It is respawned below the centre on
          // the next frame and is not drawn that frame.
          if (cloudPositions[i][1] < -30) {
            cloudPositions[i][2] = 0;
          }
        } else {
          cloudPositions[i][0] = centerX + (randomRange(0, 20) - 10) * 10;
          cloudPositions[i][1] = centerY + 30 + randomRange(0, 10) * 5;
          cloudPositions[i][2] = 1 + randomRange(0, 100) % 3;
        }
      }
      point1.x = centerX + 20 + (65 * sin(angle) >> 10);
      point1.y = centerY + 80 + (40 * cos(angle) >> 10) - point2.y * 10;
      drawImageAligned(barImages[2], point1.x - 9 + cloudFrame / 2, point1.y - 30, 256);
      drawImageAligned(barImages[4], point1.x - 19 - cloudFrame / 2, point1.y + 8, 256);
      drawImageAligned(barImages[3], point1.x - 30, point1.y - 13, 256);
      drawImageAligned(barImages[5], point1.x - 16, point1.y - 12, 256);
      if (cloudFrame < 3) {
        cloudFrame++;
      } else {
        cloudFrame = 0;
      }
      if (introMode == 0) {
        drawRegionFrom(render, 0, 0, width, height, screen, 0, 0);
        introPhase = 3;
      }
    }
  }

  void handleKey13(int keyCode) {
    switch (keyCode) {
      // fire or '5' reverses the direction of rotation
      case -5:
      case 53:
        players[0].flagB *= -1;
        break;
      // directions or '2', '4', '6', '8' use up one boost
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
        // lives counts boosts held. A new boost cannot start while one is still running.
        if (bonusActive == 0 && lives > 0) {
          lives--;
          bonusActive = 1;
          bonusTimer = 30;
        }
        break;
      default:
        break;
    }
  }

  void startLevel2() {
    initCamera(camera, 0, 2, 100, 100);
    resetLevel();
    if (playerCount == 0) {
      spawnRate = opponents[0].costs[0];
    } else {
      spawnRate = (opponents[0].costs[0] + opponents[0].costs[0]) / 2;
    }
    baseSpawnDelay = SPAWN_DELAY_BASE;
    // This equals 100 - spawnRate. For example, a rate of 40 lets the first spawn delay be up to
    // 60 frames beyond the 250 base.
    spawnRange = 100 * (100 - spawnRate) / 100;
    spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
    if (playerCount == 0 && mode == 1) {
      level = 5;
    }
    for (loopIndex = 0; loopIndex < 40; ++loopIndex)
      enemies4[loopIndex].reset();
    for (loopIndex = 0; loopIndex < 30; ++loopIndex)
      enemies8[loopIndex].reset();
    activeCount3 = 0;
    enemyAlive = 0;
    bonusActive = 0;
    killStreak = 0;
    lives = 0;
    bonusTimer = 0;
    countdownMax = 0;
    comboTimer = 0;
    for (loopIndex = 0; loopIndex < 3; loopIndex++) players[loopIndex].reset();
    players[0].flagA = 0;
    players[0].flagB = 1;
    players[0].countC = 0;
    // Turn speed in hundredths of a degree per frame. With costs[3] = 0 this is 500 + 200 = 700,
    // i.e. 7 degrees per frame.
    players[0].countA = 500 + 200 * (100 + opponents[0].costs[3]) / 100;
    players[0].countE = 1000; // hit radius
    players[0].countD = 1500; // orbit radius
    // Here and below, sin and cos results are shifted right by 10, which treats them as scaled by
    // 1024.
    players[0].trackC.x = players[0].countD * sin(players[0].countC) >> 10;
    players[0].trackC.y = players[0].countD * cos(players[0].countC) >> 10;
    players[0].trackC.z = 0;
    for (loopIndex = 0; loopIndex < 3; loopIndex++) effectEmitters[loopIndex].reset();
    angle3 = 0;
    if (level < 5) bonusCount2 = 8;
  }

  boolean loadResources6() {
    skyColor = packRgb(255, 216, 201);
    setColor(skyColor);
    fillRect(render, 0, 0, width, height);
    backgroundImage2 = loadImage("i_gameback_Q");
    // 1 + width / 10 strips cover any partial last strip. The strip image is then released,
    // because the drawing stays in render.
    for (int i = 0; i < 1 + width / 10; i++) {
      drawRegion(render, i * 10, height - 100, 10, 100, backgroundImage2, 0, 0);
    }
    backgroundImage2 = null;
    angle = 0;
    anchors[0].x = centerX;
    anchors[0].y = centerY;
    // loadedFlags[16] keeps the seven badge images from loading twice. unloadFrames clears the
    // same flag.
    if (loadedFlags[16] == 0) {
      for (int i = 0; i < 7; i++) {
        imageName = "i_Q" + i;
        badgeImages[i] = loadImage(imageName);
      }
      loadedFlags[16] = 1;
    }

    return true;
  }

  void unloadFrames() {
    if (loadedFlags[16] == 1) {
      for (int i = 0; i < 7; i++) {
        badgeImages[i] = null;
      }
      loadedFlags[16] = 0;
    }
  }

  void updateFrame5() {
    updatePlayer();
    if (level < 10) {
      // At level 0 the timer gains 10 per frame, so enemies spawn every 16 frames. At level 10 it
      // gains 25, so they spawn every 7 frames.
      spawnTimer2 += 10 + level;
    } else {
      spawnTimer2 += 20 + level / 2;
    }
    if (spawnTimer2 > 150) {
      spawnTimer2 = 0;
      spawnEnemies();
      // levelTimer counts spawns. The level goes up after 25 + 2 * level further spawns, and stops
      // at maxLevel.
      if (levelTimer < 25 + level * 2) {
        levelTimer++;
      } else {
        if (level < maxLevel) {
          level++;
        }
        levelTimer = 0;
        // The meter hint is switched off for good once the level passes 2.
        if (level > 2) {
          bonusCount2 = 0;
        }
      }
    }
    if (spawnDelay > 0) {
      spawnDelay--;
    }
    updateSprites(0);
  }

  void updatePlayer() {
    players[0].countC += players[0].flagB * players[0].countA;
    int playerAngle = players[0].countC / 100;
    players[0].trackC.x = players[0].countD * sin(playerAngle) >> 10;
    players[0].trackC.y = players[0].countD * cos(playerAngle) >> 10;
    players[0].trackC.z = 0;
    // fire a shot outwards once enough charge has built up
    if (players[0].countK >= 100) {
      // The charge is spent even when all 40 shot slots are busy; in that case no shot appears.
      players[0].countK -= 100;
      for (int i = 0; i < 40; i++) {
        if (enemies4[i].startA == 0) {
          enemies4[i].leftSlot.x = players[0].trackA.x + players[0].trackC.x;
          enemies4[i].leftSlot.y = players[0].trackA.y + players[0].trackC.y;
          enemies4[i].leftSlot.z = players[0].trackA.z + players[0].trackC.z;
          // A shot moves outwards along the player's orbit direction at a quarter of the orbit
          // radius per frame. At radius 1500 that is 375 per frame.
          enemies4[i].rightSlot.x = players[0].trackC.x / 4;
          enemies4[i].rightSlot.y = players[0].trackC.y / 4;
          enemies4[i].rightSlot.z = players[0].trackC.z / 4;
          enemies4[i].startA = 1;
          break;
        }
      }
    } else {
      // With costs[1] = 0 the charge grows by 100. The meter then reaches 100 on one frame and
      // fires on the next, giving one shot every two frames.
      players[0].countK += 70 + 30 * (100 + opponents[0].costs[1]) / 100;
    }
    // counts full reverse turns
    if (flags[0][0] < 5) {
      if (players[0].flagB < 0) {
        flags[0][1] += players[0].countA;
        // Angles are kept in hundredths of a degree, so 2 * 180 * 100 = 36000 is one full turn.
        // flags[0][0] therefore counts complete turns made in reverse, up to 5.
        if (flags[0][1] > (2 * 180 * 100)) {
          flags[0][1] -= (2 * 180 * 100);
          flags[0][0]++;
        }
      } else {
        flags[0][1] = 0;
        // Turning forwards again discards the partial turn and the count, so only unbroken reverse
        // turns are counted.
        flags[0][0] = 0;
      }
    }
    if (bonusActive == 1) {
      if (bonusTimer > 0) {
        bonusTimer -= 2;
        // The hit radius grows by 400 per frame while the boost runs. bonusTimer falls 28, 26 … 0,
        // so countE goes 1400 … 7000 over 15 frames and then drops back to 1000.
        players[0].countE = 1000 + (30 - bonusTimer) * 200;
      } else {
        if (flags[2][1] < 7) flags[2][1] = 0;
        players[0].countE = 1000;
        bonusTimer = 0;
        bonusActive = 0;
      }
      // The streak is cleared on every boosted frame, so a boost always ends the current streak.
      streak = 0;
    } else {
      players[0].countE = 1000;
    }
  }

  void updateSprites(int playerMode) {
    for (int i = 0; i < 40; i++) {
      if (enemies4[i].startA == 1) {
        enemies4[i].leftSlot.x += enemies4[i].rightSlot.x;
        enemies4[i].leftSlot.y += enemies4[i].rightSlot.y;
        if (abs(enemies4[i].leftSlot.x) > 10000
          || abs(enemies4[i].leftSlot.y) > 10000) {
          enemies4[i].startA = 0;
          continue;
        }
        for (int j = 0; j < 30; j++) {
          // The shot's radius is taken as 500 and added to the enemy size endA.
          if (
            enemies8[j].startA == 1
            && approxDistance(
              enemies4[i].leftSlot.x - enemies8[j].leftSlot.x,
              enemies4[i].leftSlot.y - enemies8[j].leftSlot.y
            ) < (enemies8[j].endA + 500)
          ) {
            switch (enemies8[j].startB) {
              case 10:
                enemies8[j].startA = 2;
                comboCount++;
                if (playerMode == 0) hook(50, 50, effectId);
                targetIndex = j;
                explosionFrame = 0;
                break;
              case 0:
                // A type 0 enemy shrinks in two steps, 1000 to 750 to 500, before a third hit
                // kills it.
                if (enemies8[j].endA == 1000) {
                  enemies8[j].endA = 750;
                } else if (enemies8[j].endA == 750) {
                  enemies8[j].endA = 500;
                } else {
                  enemies8[j].startA = 2;
                }
                break;
              case 1:
                splitEnemy(j, i);
                enemyAlive--;
                break;
              case 2:
              case 3:
              case 4:
                enemies8[j].rightSlot.x = enemies4[i].rightSlot.x;
                enemies8[j].rightSlot.y = enemies4[i].rightSlot.y;
                // Types 2 to 4 take the shot's velocity and advance one type per hit. After type 4
                // the enemy becomes type 0 and is no longer counted in activeCount3.
                if (enemies8[j].startB < 4) {
                  enemies8[j].startB++;
                } else {
                  enemies8[j].startB = 0;
                  activeCount3--;
                }
                break;
            }
            enemies4[i].startA = 0;
            score2 += shotScores[difficulty] * multiplier;
          }
        }
      }
    }
    for (int i = 0; i < 30; i++) {
      if (enemies8[i].startA == 1) {
        enemies8[i].leftSlot.x += enemies8[i].rightSlot.x;
        enemies8[i].leftSlot.y += enemies8[i].rightSlot.y;
        // wrap around the arena
        if (enemies8[i].leftSlot.x < -10000) {
          enemies8[i].leftSlot.x += 20000;
        } else if (enemies8[i].leftSlot.x > 10000) {
          enemies8[i].leftSlot.x -= 20000;
        }
        if (enemies8[i].leftSlot.y < -10000) {
          enemies8[i].leftSlot.y += 20000;
        } else if (enemies8[i].leftSlot.y > 10000) {
          enemies8[i].leftSlot.y -= 20000;
        }
        if (
          approxDistance(
            enemies8[i].leftSlot.x - players[0].trackA.x,
            enemies8[i].leftSlot.y - players[0].trackA.y
          ) <= (players[0].countE + enemies8[i].endA)
        ) {
          if (enemies8[i].startB >= 10) {
            comboCount++;
            if (playerMode == 0) hook(50, 50, effectId);
            targetIndex = i;
            explosionFrame = 0;
            enemies8[i].startA = 2;
            // Only the first collection sets this flag; later ones leave it as it is.
            if (flags[1][0] == 0) flags[1][0] = 1;
          } else {
            // Touching any enemy below type 10 without a boost sets gameState to 4. With a boost
            // the enemy is destroyed and counted in flags[2][1], up to 7.
            if (bonusActive == 0) {
              gameState = 4;
            } else {
              enemies8[i].startA = 2;
              if (flags[2][1] < 7) {
                flags[2][1]++;
                if (flags[2][1] >= 7) {
                  flags[2][0] = 1;
                }
                System.out.println("" + flags[2][1]);
              }
            }
          }
        }
      } else if (enemies8[i].startA == 2) {
        // The enemy in targetIndex plays its explosion frames in drawSprites and is freed there.
        // Every other dying enemy grows by 100 per frame until it reaches 800.
        if (targetIndex != i) {
          enemies8[i].endA += 100;
          if (enemies8[i].endA >= 800) {
            enemies8[i].startA = 0;
            // Kills made during a boost do not fill the meter or extend the streak.
            if (bonusActive == 0) {
              if (countdownMax < 5) countdownMax = 5;
              killStreak++;
              // killStreak is compared against a threshold that starts at 5 and rises by 5 after
              // each step, so with the reset at 20 the steps land at 5, 10, 15 and 20 kills. These
              // match the three tick marks and the end of the power meter.
              if (killStreak >= countdownMax) {
                streak++;
                flashTimer = 5;
                if (bestStreak < streak) {
                  bestStreak = streak;
                }
                // The bonus grows with the streak up to comboLimit steps. For example, multiplier
                // 2 with bonusMultipliers 10 and comboLimit 5 gives 60 at streak 3 and 100 at any
                // streak of 5 or more.
                if (streak < comboLimit[difficulty]) {
                  hitScore = (
                    (streak) *
                    bonusMultipliers[difficulty] *
                    multiplier
                  );
                } else {
                  hitScore = (
                    (bonusMultipliers[difficulty] *
                      (comboLimit[difficulty])) *
                    multiplier
                  );
                }
                score2 += hitScore;
                countdownMax += 5;
                // After the 20-kill step the threshold would be 25. It wraps back to 5 so the next
                // meter fill starts its steps again.
                if (countdownMax > 20) countdownMax = 5;
                if (bonusCount2 > 0) bonusCount2--;
              }
              // A full meter empties and starts a 10-frame countdown. The countdown also drives
              // the beam animation drawn beside the meter.
              if (killStreak >= 20) {
                killStreak = 0;
                comboTimer = 10;
              }
            }
          }
        }
      }
    }
    // a full meter gives a boost, or points when all three are held
    if (comboTimer > 0) {
      comboTimer--;
      if (comboTimer == 0) {
        // gemCounts set to 5 starts a three-frame flash of the new boost icon.
        if (lives < 3) {
          lives++;
          gemCounts[lives - 1] = 5;
        } else {
          // With all three boosts held, the reward becomes 100 * multiplier points.
          // boardCells[0][1] drives their 11-frame rise on screen.
          boardCells[0][0] = (100 * multiplier);
          boardCells[0][1] = 0;
          score2 += boardCells[0][0];
          gemCounts[0] = 5;
          gemCounts[1] = 5;
          gemCounts[2] = 5;
        }
      }
    }
    updateEffects();
  }

  /** Rebuilds and rotates the ring effects. */
  void updateEffects() {
    angle3 += 10;
    if (angle3 >= 360) {
      angle3 -= 360;
    }
    initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 500, angle3, 2);
    // Halving every second of the 8 points turns the ring into a star.
    for (int k = 0; k < effectEmitters[0].stateA; k += 2) {
      effectEmitters[0].keys[k].x /= 2;
      effectEmitters[0].keys[k].y /= 2;
    }
    initRing(effectEmitters[1], effectEmitters[1].headKey, 5, 750, 45, 0);
    for (int k = 0; k < effectEmitters[1].stateA; k++) {
      effectEmitters[1].keys[k].copyFrom(rotateY(effectEmitters[1].keys[k], angle3));
    }
    // Only difficulty 17 builds the third ring.
    if (difficulty != 17) return;
    if (bonusTimer5 < 0) {
      // A negative bonusTimer5 shrinks the ring. At -5 the radius is 1000, and at -1 it is 1800.
      initRing(
        effectEmitters[2],
        effectEmitters[0].headKey,
        12,
        1000 + (5 + bonusTimer5) * 200,
        45,
        2
      );
    } else {
      initRing(effectEmitters[2], effectEmitters[0].headKey, 12, 1000, 45, 2);
    }
    for (int k = 0; k < effectEmitters[2].stateA; k++) {
      if (k % 3 == 0) {
        effectEmitters[2].keys[k].x = effectEmitters[2].keys[k].x >> 1;
        effectEmitters[2].keys[k].y = effectEmitters[2].keys[k].y >> 1;
      }
      effectEmitters[2].keys[k].copyFrom(rotateY(effectEmitters[2].keys[k], angle3));
    }
  }

  /** Updates the camera, then draws the scene and the HUD. */
  void renderScene() {
    view.slotB.x = 0;
    view.slotB.y = 0;
    view.slotB.z = 0;
    view.slotA.x = players[0].trackC.x;
    view.slotA.y = 5000 + players[0].trackC.y;
    view.slotA.z = 18000;
    camera2.x = 0;
    camera2.y = 1000;
    camera2.z = 0;
    if (gameState == 1) {
      // During gameState 1 the view offset and tilt shrink to zero as freezeGame reaches 30.
      view.slotB.x = (30 - freezeGame) * 500;
      view.slotB.y = (30 - freezeGame) * 500;
      camera2.copyFrom(rotateZ(camera2, (30 - freezeGame) * 6));
    } else {
      if (mode == 1) {
        // Between 120 and 240 degrees the camera turns three times as fast.
        if (angle2 > 120 && angle2 < 240) angle2 += 3 * angleStep;
        else angle2 += angleStep;
        if (angle2 > 360) {
          angle2 -= 360;
        } else if (angle2 < 0) {
          angle2 += 360;
        }
        view.slotA.copyFrom(rotateZ(view.slotA, angle2));
      }
    }
    updateTransform(view, camera2);
    animateIntro();
    drawSprites(0);
    drawPlayerStatus();
    drawHud();
    drawCombo(width - 70, 40);
  }

  /** Draws the arena border, shots and enemies; the power meter and boosts only when powerUpMode is 0. */
  void drawSprites(int powerUpMode) {
    Vector3 p = new Vector3();
    Context ring = new Context();
    PointArray arr = new PointArray();
    p.x = -10000;
    p.y = -10000;
    p.z = 0;
    point1.copyFrom(transformPoint(p, camera, view));
    p.x = 10000;
    point2.copyFrom(transformPoint(p, camera, view));
    p.x = -10000;
    p.y = 10000;
    p.z = 0;
    point3.copyFrom(transformPoint(p, camera, view));
    p.x = 10000;
    point4.copyFrom(transformPoint(p, camera, view));
    setColorRgb(241, 112, 8);
    // Each side is drawn twice, 2 px apart, to thicken the border.
    for (int k = 0; k < 2; k++) {
      drawLine(
        point1.x,
        point1.y - k * 2,
        point2.x,
        point2.y - k * 2
      );
      drawLine(
        point2.x + k * 2,
        point2.y,
        point4.x + k * 2,
        point4.y
      );
      drawLine(
        point1.x - k * 2,
        point1.y,
        point3.x - k * 2,
        point3.y
      );
      drawLine(
        point3.x,
        point3.y + k * 2,
        point4.x,
        point4.y + k * 2
      );
    }
    setColorRgb(255, 0, 0);
    for (int j = 0; j < 40; j++) {
      if (enemies4[j].startA > 0) {
        enemies4[j].counter.copyFrom(transformPoint(enemies4[j].leftSlot, camera, view));
        drawClip(
          panelImage,
          enemies4[j].counter.x - 3,
          enemies4[j].counter.y - 3,
          7,
          7,
          79,
          80
        );
      }
    }
    for (int j = 0; j < 30; j++) {
      if (enemies8[j].startA > 0) {
        if (targetIndex == j) {
          point1.copyFrom(transformPoint(enemies8[j].leftSlot, camera, view));
          if (powerUpMode == 0) {
            drawImageAligned(
              explosionImages[explosionFrame],
              point1.x,
              point1.y,
              65552
            );
          }
          explosionFrame++;
          if (explosionFrame == 4) {
            explosionFrame = 0;
            targetIndex = -1;
            enemies8[j].startA = 0;
          }
        } else {
          // the shape depends on the enemy type; endA is its size
          if (enemies8[j].startB == 0) {
            initRing(ring, enemies8[j].leftSlot, 8, enemies8[j].endA, 0, 2);
            setColorRgb(137, 100, 231);
          } else if (enemies8[j].startB == 1) {
            initRing(ring, enemies8[j].leftSlot, 6, enemies8[j].endA, 0, 2);
            setColorRgb(0, 166, 80);
          } else if (enemies8[j].startB >= 2 && enemies8[j].startB <= 4) {
            ring.copyFrom(effectEmitters[0]);
            ring.headKey.copyFrom(enemies8[j].leftSlot);
            int colorVal = (enemies8[j].startB - 2) * 32;
            setColorRgb(colorVal, colorVal, colorVal);
          } else {
            drawRing(effectEmitters[1], enemies8[j].leftSlot, packRgb(194, 100, 100));
            continue;
          }
          arr.copyFrom(buildShape(ring, camera, view));
          // Dying enemies are drawn grey whatever their type.
          if (enemies8[j].startA == 2) setColorRgb(192, 192, 192);
          if (enemies8[j].startB <= 4) {
            if (enemies8[j].startB >= 2 && enemies8[j].startB <= 4) {
              fillPolygon(arr.valuesA, arr.valuesB, arr.count);
            } else {
              drawPolygon(arr.valuesA, arr.valuesB, arr.count);
              // The outline is drawn a second time one pixel higher, which makes it two pixels
              // thick. The y values are changed in place.
              for (int jj = 0; jj < arr.count; jj++) {
                arr.valuesB[jj]--;
              }
              drawPolygon(arr.valuesA, arr.valuesB, arr.count);
            }
          } else {
            fillPolygon(arr.valuesA, arr.valuesB, arr.count);
            setColorRgb(194, 100, 100);
            drawPolygon(arr.valuesA, arr.valuesB, arr.count);
          }
        }
      }
    }
    drawTrack(0);
    // power meter
    if (powerUpMode == 0) {
      // frame
      drawClip(barImage, centerX - 62, height - 20, 3, 9, 105, 10);
      for (int i = 0; i < 12; i++)
        drawClip(barImage, centerX - 60 + i * 10, height - 20, 10, 9, 107, 10);
      drawClip(barImage, centerX + 60, height - 20, 3, 9, 116, 10);
      // filler
      int meterWidth = killStreak * 120 / 20;
      drawClip(barImage, centerX - 60, height - 18, meterWidth, 5, 0, 5);
      setColorRgb(255, 255, 255);
      for (int i = 1; i < 4; i++) {
        int offset = 30 * i;
        drawLine(
          centerX - 60 + offset,
          height - 18,
          centerX - 60 + offset,
          height - 13
        );
      }
      // boosts held
      for (int i = 0; i < 3; i++) {
        if (i < lives) {
          if (gemCounts[i] > 0) {
            drawClip(images[gemCounts[i]], 5 + i * 17, height - 22, 13, 15, 0, 0);
            // The icon shows frames 5, 4 and 3, then jumps to 0 and stays on images[1].
            gemCounts[i]--;
            if (gemCounts[i] == 2) {
              gemCounts[i] = 0;
            }
          } else {
            drawClip(images[1], 5 + i * 17, height - 22, 13, 15, 0, 0);
          }
        } else {
          drawClip(images[0], 5 + i * 17, height - 20, 14, 13, 0, 0);
        }
      }
      if (comboTimer > 0) {
        beamPool.x = centerX + 70 + (comboTimer - 10) * 15;
        beamPool.y = height - 19 + (10 - comboTimer);
        int frameIdx = 2 + comboTimer % 2;
        drawImageAligned(
          explosionFrames[0][frameIdx],
          beamPool.x,
          beamPool.y,
          65552
        );
      }
      // rising bonus points
      if (boardCells[0][0] > 0) {
        point1.x = 60;
        point1.y = height - 19 - boardCells[0][1] * 3;
        drawNumber(
          boardCells[0][0],
          point1.x,
          point1.y,
          0,
          iconImages3[4]
        );
        if (boardCells[0][1] < 10) {
          boardCells[0][1]++;
        } else {
          boardCells[0][0] = 0;
        }
      }
      if (bonusCount2 > 0) {
        // hint pointing at the next meter section
        point1.x = centerX - 60 + (killStreak + 5) / 5 * 30;
        point1.y = height - 20;
        int bob = frameCounter % 3;
        drawImageAligned(digitImages[1], point1.x - 11, point1.y - 21 + bob, 256);
        drawImageAligned(digitImages[0], point1.x - 25, point1.y - 33 + bob, 256);
        if (lives > 0) {
          drawRider(15, height - 45, 10, 0);
        }
      }
    }
  }
}
