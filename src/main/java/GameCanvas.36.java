import app.state.Coords;
import app.state.CombatStats;
import app.state.GameState;
import app.state.Mark;
import app.state.Slots;
import app.state.Tracker;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
   Coords pointA;
   Coords pointB;
   public final int[] bonusMultipliers;
   public final int[] comboLimit;
   public final int[] baseScore;
   public final int[] bonusTable;
   Slots viewport2;
   GameState[] opponents;
   int screenWidth;
   int centerX;
   int phase3;
   byte effectId;
   int level2;
   int playerCount;
   int difficulty;
   int mode;
   int newCount;
   Tracker[] players;
   int score2;
   int streak;
   int bestStreak;
   int hitCount;
   int lives;
   int multiplier;
   Vector3 camera2;
   int timer;
   int[][] flags;
   int flashTimer;
   int hitScore;
   int lapCount;
   int delay;
   int lastFrame;
   int savedFrame;
   int[] hitFlags;
   CombatStats[] effects;
   int offsetY;
   int bestTime;
   int angle2;
   int angleStep;
   int bonusTimer;
   Vector3 bonus;
   Mark[] enemies4;
   Mark[] enemies8;
   int activeCount3;
   int enemyAlive;
   Vector3[] barrierPoints;
   int[] beamTimers;
   int[] ammo;
   int bonus2;
   int frame;
   int targetIndex;
   Image[] iconImages3;
   Image background;
   Image hudImage;
   Image barImage;
   Image[] iconImages;
   Image backImage;
   Image[] factionImages;
   Image[] eventImages;
   int drawIndex;
   public final int levelCount;
   int selectedItem;
   public final int stageCount;
   public final int bonusLimit;

  /**
   * One simulation step: it moves players and bullets, spawns shots, and resolves bonus pickup,
   * barrier hits, bullet hits and enemy contact. hook is only called when tick is 0.
   */
  void updateSprites2(int tick) {
       int distance = 0;
       int[] dists = new int[2];
       for (int i = 0; i < 1 + playerCount; i++) {
          players[i].trackA.first += players[i].trackB.first;
          players[i].trackA.second += players[i].trackB.second;
          // positions wrap around a field 20000 units wide
          if (players[i].trackA.first < -10000) {
             players[i].trackA.first += 20000;
             if (flags[1][0] < 2) {
                flags[1][0] += 1;
             }
          } else if (players[i].trackA.first > 10000) {
             players[i].trackA.first -= 20000;
             if (flags[1][0] < 2) {
                flags[1][0] = 0;
             }
             System.out.println("\u4ece\u5de6\u5230\u53f3" + flags[1][0]);
          }
          if (players[i].trackA.second < -10000) {
             players[i].trackA.second += 20000;
             if (flags[1][0] < 2) {
                flags[1][0] = 0;
             }
          } else if (players[i].trackA.second > 10000) {
             players[i].trackA.second -= 20000;
             if (flags[1][0] < 2) {
                flags[1][0] = 0;
             }
          }
          players[i].countC += players[i].flagB * players[i].countA;
          int angleIndex = players[i].countC / 100;
          // Shifting right by 10 divides by 1024, so the offset has length about countD; for
          // example countD 2000 and sin 512 give 1000.
          players[i].trackC.first = (players[i].countD * sin(angleIndex)) >> 10;
          players[i].trackC.second = (players[i].countD * cos(angleIndex)) >> 10;
          players[i].trackC.third = 0;
          // The next step moves the player against its facing at a tenth of trackC. Position is
          // advanced above with the previous step's trackB, so turning takes effect one frame
          // later.
          players[i].trackB.first = -players[i].trackC.first / 10;
          players[i].trackB.second = -players[i].trackC.second / 10;
          int j;
          // Fire charge: with costs[1] at 0 it gains 100, so the player fires every other frame.
          // With 100 it gains 130. The 100 is spent even when all 20 of the player's slots are
          // busy.
          if (players[i].countK >= 100) {
             players[i].countK -= 100;
             for (j = 0; j < 20; j++) {
                // Each player owns 20 bullet slots: player 0 uses 0..19 and player 1 uses 20..39.
                int slot = j + 20 * i;
                if (enemies4[slot].startA == 0) {
                   enemies4[slot].leftSlot.first = players[i].trackA.first + players[i].trackC.first;
                   enemies4[slot].leftSlot.second = players[i].trackA.second + players[i].trackC.second;
                   enemies4[slot].leftSlot.third = players[i].trackA.third + players[i].trackC.third;
                   enemies4[slot].rightSlot.first = players[i].trackC.first / 4;
                   enemies4[slot].rightSlot.second = players[i].trackC.second / 4;
                   enemies4[slot].rightSlot.third = players[i].trackC.third / 4;
                   if (enemies4[slot].leftSlot.first < -10000) {
                      enemies4[slot].leftSlot.first += 20000;
                   } else if (enemies4[slot].leftSlot.first > 10000) {
                      enemies4[slot].leftSlot.first -= 20000;
                   }
                   if (enemies4[slot].leftSlot.second < -10000) {
                      enemies4[slot].leftSlot.second += 20000;
                   } else if (enemies4[slot].leftSlot.second > 10000) {
                      enemies4[slot].leftSlot.second -= 20000;
                   }
                   enemies4[slot].endB = 25;
                   enemies4[slot].startA = 1;
                   break;
                }
             }
          } else {
             players[i].countK += 70 + 30 * (100 + opponents[i].costs[1]) / 100;
          }
          // flagA starts the countE ramp. From 1000 it takes 11 frames of +300 to pass 4000, which
          // resets it and ends flagA. While flagA is set, contact removes enemies without a
          // penalty.
          if (players[i].flagA == 1) {
             players[i].countE += 300;
             if (players[i].countE > 4000) {
                players[i].countE = 1000;
                players[i].flagA = 0;
             }
          }
       }
       if (bonusTimer > 0) {
          int nearest;
          if (playerCount == 0) {
             distance = approxDistance(players[0].trackA.first - bonus.first, players[0].trackA.second - bonus.second);
             nearest = 0;
          } else {
             for (nearest = 0; nearest < 2; nearest++) {
                dists[nearest] = approxDistance(players[nearest].trackA.first - bonus.first, players[nearest].trackA.second - bonus.second);
             }
             // 2 means both players are equally close
             if (dists[0] < dists[1]) {
                distance = dists[0];
                nearest = 0;
             } else if (dists[0] > dists[1]) {
                distance = dists[1];
                nearest = 1;
             } else {
                distance = dists[0];
                nearest = 2;
             }
          }
          // A pickup sets a 5-frame cooldown; the timer counts back up to 0 below. streak is reset
          // only when an active bonus times out uncollected.
          if (nearest >= 0 && distance < 1500) {
             bonusTimer = -5;
             // In two-player mode 0 a pickup refills health bars, capped at 100 because countB is
             // the bar width in pixels. In other modes it scores instead.
             if (playerCount == 1 && mode == 0) {
                if (nearest < 2) {
                   players[nearest].countB += 10;
                   if (players[nearest].countB > 100) {
                      players[nearest].countB = 100;
                   }
                   hitFlags[nearest] = 1;
                } else {
                   players[0].countB += 10;
                   if (players[0].countB > 100) {
                      players[0].countB = 100;
                   }
                   players[1].countB += 10;
                   if (players[1].countB > 100) {
                      players[1].countB = 100;
                   }
                   hitFlags[0] = 1;
                   hitFlags[1] = 1;
                }
             } else {
                streak++;
                flashTimer = 5;
                if (streak > bestStreak) {
                   bestStreak = streak;
                }
                // This is the streak capped at comboLimit. For example, streak 3 with multiplier 2
                // and bonusMultipliers 5 gives 30.
                if (streak < comboLimit[difficulty]) {
                   hitScore = streak * bonusMultipliers[difficulty] * multiplier;
                } else {
                   hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
                }
                score2 += hitScore;
             }
             players[nearest].flagA = 1;
          } else {
             bonusTimer--;
             if (bonusTimer == 0) {
                streak = 0;
             }
          }
       } else if (bonusTimer < 0) {
          bonusTimer++;
       }
       // Cleared every frame, so beamTimers marks only barriers hit in this frame.
       fillInts(beamTimers, 0, beamTimers.length);
       for (int bullet = 0; bullet < 40; bullet++) {
          // A bullet lives 25 frames and is freed on the frame endB is already 0, before it moves.
          if (enemies4[bullet].endB > 0) {
             enemies4[bullet].endB--;
          } else {
             enemies4[bullet].startA = 0;
          }
          if (enemies4[bullet].startA != 1) {
             continue;
          }
          enemies4[bullet].leftSlot.first += enemies4[bullet].rightSlot.first;
          enemies4[bullet].leftSlot.second += enemies4[bullet].rightSlot.second;
          // stop at the first barrier point that is hit
          for (int barrier = 0; barrier < 4; barrier++) {
             if (playerCount != 1 || mode != 0) {
                distance = approxDistance(barrierPoints[barrier].first - enemies4[bullet].leftSlot.first, barrierPoints[barrier].second - enemies4[bullet].leftSlot.second);
                if (distance >= 1000) {
                   continue;
                }
                beamTimers[barrier] = 1;
                score2 += 10 * multiplier;
             } else {
                // Bullets of player 0 only test barriers 0 and 2, and player 1's only test 1 and
                // 3. A hit costs the other player one point of countB.
                if (bullet / 20 != barrier % 2) {
                   continue;
                }
                distance = approxDistance(barrierPoints[barrier].first - enemies4[bullet].leftSlot.first, barrierPoints[barrier].second - enemies4[bullet].leftSlot.second);
                if (distance >= 1000) {
                   continue;
                }
                beamTimers[barrier] = 1;
                players[(barrier + 1) % 2].countB -= 1;
             }
             break;
          }
          // distance still holds the last barrier test here, so it is below 1000 only when the
          // barrier loop broke on a hit; that bullet is then freed and skips the enemy checks.
          if (distance < 1000) {
             enemies4[bullet].startA = 0;
             continue;
          }
          // A bullet leaving the field is wrapped and skips enemy checks for this frame.
          if (abs(enemies4[bullet].leftSlot.first) > 10000 || abs(enemies4[bullet].leftSlot.second) > 10000) {
             if (enemies4[bullet].leftSlot.first < -10000) {
                enemies4[bullet].leftSlot.first += 20000;
             } else if (enemies4[bullet].leftSlot.first > 10000) {
                enemies4[bullet].leftSlot.first -= 20000;
             }
             if (enemies4[bullet].leftSlot.second < -10000) {
                enemies4[bullet].leftSlot.second += 20000;
             } else if (enemies4[bullet].leftSlot.second > 10000) {
                enemies4[bullet].leftSlot.second -= 20000;
             }
             continue;
          }
          // There is no break after a hit, so a bullet already freed here is still tested against
          // the remaining targets in this frame.
          for (int target = 0; target < 30; target++) {
             if (enemies8[target].startA == 1) {
                distance = approxDistance(enemies4[bullet].leftSlot.first - enemies8[target].leftSlot.first, enemies4[bullet].leftSlot.second - enemies8[target].leftSlot.second);
                // The hit radius is the target's size plus 500.
                if (distance >= enemies8[target].endA + 500) {
                   continue;
                }
                switch (enemies8[target].startB) {
                   case 1:
                      splitEnemy(target, bullet);
                      enemyAlive--;
                      break;
                   case 10:
                      enemies8[target].startA = 2;
                      hitCount++;
                      if (tick == 0) {
                         hook(50, 50, effectId);
                      }
                      targetIndex = target;
                      frame = 0;
                      break;
                   case 2:
                   case 3:
                   case 4:
                      enemies8[target].rightSlot.first = enemies4[bullet].rightSlot.first;
                      enemies8[target].rightSlot.second = enemies4[bullet].rightSlot.second;
                      // Types 2 to 3 step up one type per hit. Type 4 turns into 0 and lowers
                      // activeCount3.
                      if (enemies8[target].startB < 4) {
                         enemies8[target].startB++;
                      } else {
                         enemies8[target].startB = 0;
                         activeCount3--;
                      }
                      break;
                   case 0:
                      // shrinks twice before it is destroyed
                      if (enemies8[target].endA == 1000) {
                         enemies8[target].endA = 750;
                      } else if (enemies8[target].endA == 750) {
                         enemies8[target].endA = 500;
                      } else {
                         enemies8[target].startA = 2;
                      }
                }
                enemies4[bullet].startA = 0;
                // Hits only score outside two-player mode 0.
                if (playerCount != 1 || mode != 0) {
                   score2 += baseScore[difficulty] * multiplier;
                }
             }
          }
       }
       for (int enemy = 0; enemy < 30; enemy++) {
          // A dying enemy grows 100 per frame and is freed once its size reaches 800, so 500 takes
          // three frames. The one at targetIndex is held.
          if (enemies8[enemy].startA != 1) {
             if (enemies8[enemy].startA != 2 || targetIndex == enemy) {
                continue;
             }
             enemies8[enemy].endA += 100;
             if (enemies8[enemy].endA < 800) {
                continue;
             }
             enemies8[enemy].startA = 0;
             continue;
          }
          enemies8[enemy].leftSlot.first += enemies8[enemy].rightSlot.first;
          enemies8[enemy].leftSlot.second += enemies8[enemy].rightSlot.second;
          if (enemies8[enemy].leftSlot.first < -10000) {
             enemies8[enemy].leftSlot.first += 20000;
          } else if (enemies8[enemy].leftSlot.first > 10000) {
             enemies8[enemy].leftSlot.first -= 20000;
          }
          if (enemies8[enemy].leftSlot.second < -10000) {
             enemies8[enemy].leftSlot.second += 20000;
          } else if (enemies8[enemy].leftSlot.second > 10000) {
             enemies8[enemy].leftSlot.second -= 20000;
          }
          // Contact uses the nearer player, and that player's countE is subtracted from the
          // distance. On a tie, nearest is 2 and player 0's countE is used.
          int value;
          int nearest;
          if (playerCount == 0) {
             value = approxDistance(players[0].trackA.first - enemies8[enemy].leftSlot.first, players[0].trackA.second - enemies8[enemy].leftSlot.second) - players[0].countE;
             nearest = 0;
          } else {
             for (nearest = 0; nearest < 2; nearest++) {
                dists[nearest] = approxDistance(players[nearest].trackA.first - enemies8[enemy].leftSlot.first, players[nearest].trackA.second - enemies8[enemy].leftSlot.second);
             }
             if (dists[0] < dists[1]) {
                value = dists[0] - players[0].countE;
                nearest = 0;
             } else if (dists[0] > dists[1]) {
                value = dists[1] - players[1].countE;
                nearest = 1;
             } else {
                value = dists[0] - players[0].countE;
                nearest = 2;
             }
          }
          // There is contact only when the reduced distance is at most the enemy's size.
          if (value > enemies8[enemy].endA) {
             continue;
          }
          // Types 10 and up are collected on contact and score for every mode.
          if (enemies8[enemy].startB >= 10) {
             hitCount++;
             if (tick == 0) {
                hook(50, 50, effectId);
             }
             targetIndex = enemy;
             frame = 0;
             enemies8[enemy].startA = 2;
             score2 += baseScore[difficulty] * multiplier;
          } else if (playerCount == 1 && mode == 0) {
             if (nearest == 2) {
                if (players[0].flagA > 0 || players[1].flagA > 0) {
                   enemies8[enemy].startA = 2;
                } else {
                   players[0].countB -= 10;
                   players[1].countB -= 10;
                   enemies8[enemy].startA = 2;
                   // ammo makes paintScene2 skip drawing this player's bar fill for one frame, so
                   // the bar blinks after damage.
                   ammo[0] = 1;
                   ammo[1] = 1;
                }
             } else if (players[nearest].flagA > 0) {
                enemies8[enemy].startA = 2;
             } else {
                players[nearest].countB -= 10;
                enemies8[enemy].startA = 2;
                ammo[nearest] = 1;
             }
             // Contact damage never leaves a bar below 0.
             if (players[0].countB < 0) {
                players[0].countB = 0;
             }
             if (players[1].countB < 0) {
                players[1].countB = 0;
             }
          } else {
             if (nearest == 2) {
                if (players[0].flagA > 0 || players[1].flagA > 0) {
                   enemies8[enemy].startA = 2;
                } else {
                   phase3 = 4;
                }
             } else if (players[nearest].flagA > 0) {
                enemies8[enemy].startA = 2;
             } else {
                phase3 = 4;
             }
             // flags[0][0] is set once player 0's absolute position comes within 1000 of barrier
             // 3.
             if (flags[0][0] == 0) {
                pointA.x = abs(players[0].trackA.first) - barrierPoints[3].first;
                pointA.y = abs(players[0].trackA.second) - barrierPoints[3].second;
                if (approxDistance(pointA.x, pointA.y) < 1000) {
                   flags[0][0] = 1;
                }
             }
             if (enemies8[enemy].startB == 2) {
                flags[2][0] = 1;
             }
          }
       }
    }

  /**
   * Places the view, draws the scene, and then draws the HUD for the current mode.
   */
  void paintScene2() {
     viewport2.slotB.first = 0;
     viewport2.slotB.second = 0;
     viewport2.slotB.third = 0;
     viewport2.slotA.first = players[0].trackC.first;
     viewport2.slotA.second = 5000 + players[0].trackC.second;
     viewport2.slotA.third = 18000;
     camera2.first = 0;
     camera2.second = 1000;
     camera2.third = 0;
     if (phase3 == 1) {
        // While phase3 is 1, offset and camera shrink as level2 rises; level2 20 gives 5000 and
        // length 60.
        viewport2.slotB.first = (30 - level2) * 500;
        viewport2.slotB.second = (30 - level2) * 500;
        camera2.copyFrom(scaleToLength(camera2, (30 - level2) * 6));
     } else {
        if (mode == 1) {
           // Between 120 and 240 degrees the view turns three times as fast. The angle is then
           // kept within 0..360.
           if (angle2 > 120 && angle2 < 240) {
              angle2 += angleStep * 3;
           } else {
              angle2 += angleStep;
           }
           if (angle2 > 360) {
              angle2 -= 360;
           } else if (angle2 < 0) {
              angle2 += 360;
           }
           viewport2.slotA.copyFrom(scaleToLength(viewport2.slotA, angle2));
        }
     }
     updateTransform(viewport2, camera2);
     drawIntro2();
     drawFrame(0);
     if (playerCount == 1 && mode == 0) {
        drawRegion(hudImage, centerX - 12, 5, 24, 24, 0, 15);
        if (bonus2 == 0) {
           drawRegion(hudImage, centerX - 44, 30, 49, 15, 0, 0);
           drawRegion(hudImage, centerX + 5, 30, 42, 15, 47, 0);
        } else {
           drawNumber(bonus2 / 100, centerX + 10, 30, 2, iconImages3[4]);
        }
        // left player's bar
        drawRegion(hudImage, 10, 10, 21, 15, 44, 16);
        pointA.x = 5;
        // Bar frame is 104 pixels: a 2-pixel cap, ten 10-pixel segments, and another cap. The fill
        // starts 2 pixels in and is countB pixels wide.
        drawRegion(barImage, pointA.x, 28, 2, 9, 91, 10);
        for (drawIndex = 0; drawIndex < 10; drawIndex++) {
           drawRegion(barImage, pointA.x + 2 + drawIndex*10, 28, 10, 9, 93, 10);
        }
        drawRegion(barImage, pointA.x + 102, 28, 2, 9, 103, 10);
        if (ammo[0] == 0) {
           drawRegion(barImage, pointA.x + 2, 30, players[0].countB, 5, 0, 5);
        } else {
           ammo[0] = 0;
        }
        // A pulse is spawned once per flag, and -1 means none is pending.
        if (hitFlags[0] >= 0) {
           spawnPulse(opponents[0].players[0].selected.x, opponents[0].players[0].selected.y, centerX - 50, 30, 7, 0);
           hitFlags[0] = -1;
        }
        // right player's bar, filled from the right edge
        drawRegion(hudImage, screenWidth - 33, 10, 23, 15, 65, 16);
        pointA.x = screenWidth - 5;
        drawRegion(barImage, pointA.x - 104, 28, 2, 9, 105, 10);
        for (drawIndex = 0; drawIndex < 10; drawIndex++) {
           drawRegion(barImage, pointA.x - 102 + drawIndex*10, 28, 10, 9, 107, 10);
        }
        drawRegion(barImage, pointA.x - 2, 28, 2, 9, 117, 10);
        if (ammo[1] == 0) {
           // The fill ends 2 pixels from the right edge and grows leftward, and its source x moves
           // with it.
           drawRegion(barImage, pointA.x - 2 - players[1].countB, 30, players[1].countB, 5, 119 - players[1].countB, 0);
        } else {
           ammo[1] = 0;
        }
        if (hitFlags[1] >= 0) {
           spawnPulse(opponents[1].players[0].selected.x, opponents[1].players[0].selected.y, centerX + 50, 30, 7, 3);
           hitFlags[1] = -1;
        }
        drawPulses();
        for (drawIndex = 0; drawIndex < 5; drawIndex++) {
           // Each of the five effects counts down startB; when one ends, lastFrame is saved into
           // savedFrame.
           if (effects[drawIndex].startA == 1) {
              if (effects[drawIndex].startB > 0) {
                 effects[drawIndex].startB--;
              } else {
                 effects[drawIndex].startA = 0;
                 savedFrame = lastFrame;
              }
           }
        }
     } else {
        drawHud();
        drawCombo(screenWidth - 70, 40);
     }
     drawPlayerStatus();
  }


}
