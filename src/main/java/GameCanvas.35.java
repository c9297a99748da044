import app.state.Coords;
import app.state.Attributes;
import app.state.GameState;
import app.state.Mark;
import app.state.Context;
import app.state.Slots;
import app.state.Tracker;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

  public final String[] labels2;

  Graphics screenGraphics;

  Graphics bufferGraphics;

  Coords pointA;

  Coords pointB;

  Coords pointC;

  Coords pointD;


  int screenMode;

  byte menuFlag;

  Attributes camera;

  GameState[] opponents;

  Tracker[] players;

  Mark[] enemies4;

  Mark[] enemies8;

  Vector3 bonus;

  Vector3[] barrierPoints;

  Coords[] anchors;

  Coords[] cartridges;

  int phase2;

  int phase3;

  int level;

  int level2;

  int maxLevel2;

  int mode;

  int bonus2;

  int lives;

  int angle;

  int angle3;

  int frameCounter;

  int frameIndex2;

  int animFrame2;

  int animFrame3;

  int spawnDelay;

  int spawnRate;

  int levelTimer;

  int baseSpawnDelay;

  int spawnRange;

  int activeCount3;

  int enemyAlive;

  int bonusTimer5;

  int bonusCount2;

  int maxSlots;

  int cameraHeight;

  int cursorIndex;

  int bestTime;

  int spawnTimer2;

  int newCount;

  int horizonY;

  int skyColor;

  public final int tileSize;

  int screenWidth;

  int screenHeight;

  public final int screenHeight3;

  public final int configValue;

  int centerX;

  int centerY;

  int[] ammo;

  int[] beamTimers;

  int[] loadedFlags;

  int[] hitFlags;

  int offsetX;

  int baseY;

  int playerCount;

  int targetIndex;

  Context[] effectEmitters;

  Image background;

  Image backgroundImage2;

  Image[] carImages;

  Image[] barImages;

  Image[] badgeImages;

  Image[] dropImages;

  Image[] arrowImages;

  Image[] iconImages4;

  Image[] shellImages;

  Image[] badgeImages4;

  public final int[][] cellGrid;

  int[][] cloudPositions;

  static int[][] wheelOffsetX = {{-22, -25, -35, -19}, {-22, -25, -35, -20}, {-22, -25, -36, -20}, {-22, -25, -35, -19}};

  static int[][] wheelOffsetY = {{-18, -34, -5, -12}, {-18, -35, -4, -12}, {-18, -34, -4, -11}, {-18, -35, -5, -11}};

  Slots viewport2;

  String statusText;

  String hintText;

  String imageName;

  void animateIntro() {
    if (phase2 == 3) {
      drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
    } else {
      angle += 2;
      // Angle only takes even values, so it wraps back to 2, not 0.
      if (angle > 360) {
        angle -= 360;
      }
      if (menuFlag == 0) {
        pointB.y = 0;
      } else {
        if (phase3 == 1) {
          pointB.y = 30 - level2;
        } else {
          pointB.y = 0;
        }
      }

      // Phase 0 runs once, restarting the wheel animation before phase 1 draws.
      if (phase2 == 0) {
        drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
        phase2 = 1;
        animFrame2 = 0;
      } else {
        drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
      }

      if (phase2 == 1) {
        pointA.y = centerY - 30 + pointB.y * 12;
        drawImageAligned(badgeImages[2], screenWidth, pointA.y, 257);
        pointA.y = centerY - 30 + pointB.y * 8;
        drawImageAligned(badgeImages[1], 0, pointA.y + 10, 256);
        pointA.x = 0;
        pointA.y = screenHeight + pointB.y * 2;
        drawImageAligned(badgeImages[0], pointA.x, pointA.y, 4096);
        // Once the slide offset reaches zero the copy runs in the opposite direction and the intro
        // moves to phase 2.
        if (pointB.y == 0) {
          drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
          phase2 = 2;
        }
      }

      for (int i1 = 0; i1 < 3; ++i1) {
        if (cloudPositions[i1][2] > 0) {
          cloudPositions[i1][1] -= cloudPositions[i1][2];
          drawImageAligned(carImages[2], cloudPositions[i1][0], cloudPositions[i1][1], 256);
          drawImageAligned(carImages[3], cloudPositions[i1][0] - 2, cloudPositions[i1][1] + 22, 256);
          drawImageAligned(carImages[3], cloudPositions[i1][0] + 5, cloudPositions[i1][1] + 32, 256);
          if (cloudPositions[i1][1] < -30) {
            cloudPositions[i1][2] = 0;
          }
        } else {
          cloudPositions[i1][0] = centerX + (randomRange(0, 20) - 10) * 10;
          cloudPositions[i1][1] = centerY + 30 + randomRange(0, 10) * 5;
          // A cloud with speed 0 is re-placed below the centre with a new speed.
          cloudPositions[i1][2] = 1 + randomRange(0, 100) % 3;
        }
      }

      // fixed-point orbit: sin/cos results are scaled by 1024
      pointA.x = centerX + 10 + (65 * sin(angle) >> 10);
      pointA.y = centerY - 30 + (40 * cos(angle) >> 10) - pointB.y * 10;

      for (int i2 = 0; i2 < 4; ++i2) {
        drawImageAligned(badgeImages[3 + i2], pointA.x + wheelOffsetX[animFrame2][i2], pointA.y + wheelOffsetY[animFrame2][i2], 256);
      }

      // Wheel frames cycle through the four wheelOffset rows, one step every second frame.
      if (frameCounter % 2 == 0) {
        if (animFrame2 < 3) {
          ++animFrame2;
        } else {
          animFrame2 = 0;
        }
      }

      if (menuFlag == 0) {
        drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
        phase2 = 3;
      }
    }
  }

  /**
   * Spawns at most one enemy per call: the first free slot (newCount 0) is filled and the loop
   * breaks.
   */
  void spawnEnemies() {
    reseedRandom();

    for (int i1 = 0; i1 < 30; ++i1) {
      if (enemies8[i1].newCount == 0) {
        // start on a random edge of the field
        int roll = randomRange(0, 100) % 4;
        switch (roll) {
          case 0:
            enemies8[i1].leftSlot.first = -10000;
            enemies8[i1].leftSlot.second = randomRange(0, 10000) * 2 - 10000;
            break;
          case 1:
            enemies8[i1].leftSlot.first = 10000;
            enemies8[i1].leftSlot.second = randomRange(0, 10000) * 2 - 10000;
            break;
          case 2:
            enemies8[i1].leftSlot.first = randomRange(0, 10000) * 2 - 10000;
            enemies8[i1].leftSlot.second = -10000;
            break;
          case 3:
            enemies8[i1].leftSlot.first = randomRange(0, 10000) * 2 - 10000;
            enemies8[i1].leftSlot.second = 10000;
            break;
          default:
            break;
        }

        enemies8[i1].leftSlot.third = 0;
        int i3;
        if (level < 3) {
          i3 = randomRange(4, 9) * 25;
        } else if (level < 7) {
          i3 = randomRange(4, 8) * 25;
        } else {
          i3 = randomRange(3, 8) * 25;
        }

        // Velocity points back toward the origin so the enemy crosses it after i3 steps; i3 is a
        // multiple of 25. Example: x = -10000, i3 = 100 gives 100 per step.
        enemies8[i1].rightSlot.first = -enemies8[i1].leftSlot.first / i3;
        enemies8[i1].rightSlot.second = -enemies8[i1].leftSlot.second / i3;
        enemies8[i1].rightSlot.third = 0;
        // When the spawn delay has run out, this spawn gets startB 10 and the delay is re-armed
        // from baseSpawnDelay plus a random part.
        if (spawnDelay == 0) {
          enemies8[i1].startB = 10;
          enemies8[i1].endA = 750;
          spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
        } else {
          // The upper bound grows with level, so larger endA values get likelier as the level
          // rises.
          int i2 = randomRange(0, 100 + level);
          if (i2 < 50) {
            enemies8[i1].endA = 500;
          } else if (i2 < 80) {
            enemies8[i1].endA = 750;
          } else {
            enemies8[i1].endA = 1000;
          }

          enemies8[i1].startB = 0;
          if (enemies8[i1].endA >= 750) {
            // startB 1 is capped at fewer than level/2 counted in enemyAlive, so levels 0 and 1
            // never produce it; startB 2 likewise needs activeCount3 below level/3.
            if (randomRange(0, 100) < 40 + level && enemyAlive < level / 2) {
              ++enemyAlive;
              enemies8[i1].startB = 1;
            }
          } else if (activeCount3 < level / 3 && randomRange(0, 100) > 85 - level) {
            ++activeCount3;
            enemies8[i1].startB = 2;
          }
        }

        enemies8[i1].newCount = 1;
        break;
      }
    }

  }

  void splitEnemy(int index1, int index2) {
    int i3 = -1;

    // find a free slot for the split-off part
    for (int i2 = 0; i2 < 30; ++i2) {
      if (enemies8[i2].newCount == 0) {
        i3 = i2;
        enemies8[i3].newCount = 1;
        break;
      }
    }

    // Each split shrinks endA one step, 1000 to 750 to 500; reaching 500 clears startB.
    if (enemies8[index1].endA == 1000) {
      enemies8[index1].endA = 750;
    } else if (enemies8[index1].endA == 750) {
      enemies8[index1].endA = 500;
      enemies8[index1].startB = 0;
    }

    // Both pieces get the rightSlot components of enemies4[index1] swapped and halved, in opposite
    // directions. Example: (40, 20) gives (-10, -20) here and (10, 20) for the new piece.
    enemies8[index1].rightSlot.first = -enemies4[index1].rightSlot.second / 2;
    enemies8[index1].rightSlot.second = -enemies4[index1].rightSlot.first / 2;
    // With no free slot, only the original enemy is shrunk and redirected.
    if (i3 >= 0) {
      enemies8[i3].copyFrom(enemies8[index1]);
      enemies8[i3].rightSlot.first = enemies4[index1].rightSlot.second / 2;
      enemies8[i3].rightSlot.second = enemies4[index1].rightSlot.first / 2;
      enemyAlive += 2;
    }

  }

  void handleKey10(int key) {
    switch (key) {
      case -5:
      case 53:
        if (playerCount == 0) {
          // flagB starts at 1, so flipping the sign toggles it between 1 and -1.
          players[0].flagB *= -1;
        }
        break;

      case -4:
      case 54:
        if (playerCount == 1) {
          players[1].flagB *= -1;
        }
        break;

      case -3:
      case 52:
        if (playerCount == 1) {
          players[0].flagB *= -1;
        }
        break;

      default:
        break;
    }

  }

  void resetGame2() {
    setBounds(camera, 0, 2, 100, 100);
    resetState();
    if (playerCount == 0) {
      spawnRate = opponents[0].costs[0];
    } else {
      spawnRate = (opponents[0].costs[0] + opponents[1].costs[0]) / 2;
    }

    baseSpawnDelay = 200;
    // A higher average cost shortens the random part of the spawn delay. Example: spawnRate 40
    // gives spawnRange 60.
    spawnRange = 100 * (100 - spawnRate) / 100;
    spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
    if (playerCount == 0 && mode == 1) {
      level = 5;
    } else if (playerCount == 1) {
      level = 5;
    }

    int i1;
    for (i1 = 0; i1 < 40; ++i1) {
      enemies4[i1].reset();
    }

    for (i1 = 0; i1 < 30; ++i1) {
      enemies8[i1].reset();
    }

    fillInts(beamTimers, 0, beamTimers.length);
    activeCount3 = 0;
    enemyAlive = 0;
    bonusTimer5 = 0;

    for (i1 = 0; i1 < 4; ++i1) {
      barrierPoints[i1].reset();
    }

    // Barrier points sit at the four corners at ±9000, inside the ±10000 edges where enemies
    // spawn.
    barrierPoints[0].first = -9000;
    barrierPoints[0].second = -9000;
    barrierPoints[1].first = 9000;
    barrierPoints[1].second = -9000;
    barrierPoints[2].first = -9000;
    barrierPoints[2].second = 9000;
    barrierPoints[3].first = 9000;
    barrierPoints[3].second = 9000;

    for (i1 = 0; i1 < 3; ++i1) {
      players[i1].reset();
    }

    // All three trackers are reset, but only 1 + playerCount of them are set up for play.
    for (i1 = 0; i1 < 1 + playerCount; ++i1) {
      players[i1].flagA = 0;
      players[i1].flagB = 1;
      players[i1].countC = 0;
      // Example: costs[3] of 0 gives 700, and 50 gives 800.
      players[i1].countA = 500 + 200 * (100 + opponents[i1].costs[3]) / 100;
      players[i1].countE = 1000;
      players[i1].countD = 1500;
      players[i1].trackC.first = players[0].countD * sin(players[i1].countC) >> 10;
      players[i1].trackC.second = players[0].countD * cos(players[i1].countC) >> 10;
      players[i1].trackC.third = 0;
      if (playerCount == 1) {
        // In two-player play the trackers start at x = 3000 and x = -3000.
        players[i1].trackA.first = 3000 - 6000 * i1;
      } else {
        players[i1].trackA.first = 0;
      }

      players[i1].trackA.second = 0;
      players[i1].trackA.third = 0;
      players[i1].countB = 100;
      ammo[i1] = 0;
      hitFlags[i1] = -1;
    }

    bonus2 = 10000;

    for (i1 = 0; i1 < 3; ++i1) {
      effectEmitters[i1].reset();
    }

    angle3 = 0;
  }

  boolean loadResources5() {
    skyColor = packRgb(187, 255, 212);
    setColor(skyColor);
    fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
    backgroundImage2 = loadImage("i_gameback_R");

    // One strip more than width/10 covers any remainder. Example: width 176 draws 18 strips, 180
    // pixels.
    for (int i1 = 0; i1 < 1 + screenWidth / 10; ++i1) {
      drawImageRegion(bufferGraphics, i1 * 10, 0, 10, 100, backgroundImage2, 0, 0);
    }

    // The strip image has been painted into the buffer, so the reference is dropped.
    backgroundImage2 = null;
    angle = 0;
    anchors[0].x = centerX;
    anchors[0].y = centerY;
    // loadedFlags[17] keeps the nine images from loading twice; releaseImages3 clears it.
    if (loadedFlags[17] == 0) {
      for (int i2 = 0; i2 < 9; ++i2) {
        imageName = new StringBuffer().append("i_R").append(i2).toString();
        dropImages[i2] = loadImage(imageName);
      }

      loadedFlags[17] = 1;
    }

    return true;
  }

  void releaseImages3() {
    if (loadedFlags[17] == 1) {
      for (int i1 = 0; i1 < 9; ++i1) {
        dropImages[i1] = null;
      }

      loadedFlags[17] = 0;
    }

  }

  void updateFrame() {
    // With level 0 the spawn step fires every 24 frames, since 230 alone does not pass the test.
    spawnTimer2 += 10 + level;
    if (spawnTimer2 > 230) {
      spawnTimer2 = 0;
      spawnEnemy3();
      // The level rises after more than 15 + 2 * level spawn steps, and never past maxLevel2.
      if (levelTimer < 15 + level * 2) {
        ++levelTimer;
      } else {
        if (level < maxLevel2) {
          ++level;
        }

        levelTimer = 0;
      }

      if (bonusTimer5 == 0 && randomRange(0, 100) < 50) {
        bonusTimer5 = randomRange(300, 400) - level;
        // Bonus coordinates fall on a 100-unit grid starting at -5000.
        bonus.first = randomRange(0, 90) * 100 - 5000;
        bonus.second = randomRange(0, 90) * 100 - 5000;
        bonus.third = players[0].trackA.third;
        if (level < 3) {
          bonusCount2 = 30;
        }
      }
    }

    if (spawnDelay > 0) {
      --spawnDelay;
    }

    if (bonusCount2 > 0) {
      --bonusCount2;
    }

    updateSprites2(0);
    if (playerCount == 1 && mode == 0) {
      // Two-player mode 0 is timed: bonus2 drops by 5 a frame, so 10000 lasts 2000 frames. Before
      // then, phase3 is set only when a tracker's countB hits zero; afterwards the higher countB
      // decides.
      if (bonus2 > 0) {
        bonus2 -= 5;
        if (players[0].countB <= 0 && players[1].countB <= 0) {
          phase3 = 7;
        } else if (players[0].countB == 0) {
          phase3 = 6;
        } else if (players[1].countB == 0) {
          phase3 = 5;
        }
      } else {
        if (players[0].countB > players[1].countB) {
          phase3 = 5;
        } else if (players[0].countB < players[1].countB) {
          phase3 = 6;
        } else {
          phase3 = 7;
        }
      }
    }

    updateEffects();
  }
}
