import app.state.Attributes;
import app.state.Context;
import app.state.Coords;
import app.state.GameState;
import app.state.SessionState;
import app.state.Slots;
import app.state.Tracker;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
  public final int[] baseScore;
  public final int[] comboLimit;
  public final int[] bonusMultipliers;

  Coords pointA;
  Coords pointC;
  Attributes camera;
  Slots viewport2;
  GameState[] opponents;
  public final byte[][] tileMap;
  Image frameImage2 = null;
  Graphics bufferGraphics;
  int screenWidth;
  int screenHeight;
  int centerX;
  int centerY;
  int phase3;
  byte effectId;
  int level2;
  int frameCounter;
  String imageName;
  int playerCount;
  int difficulty;
  int mode;
  int newCount;
  Tracker[] players;
  int score2;
  int streak;
  int bestStreak;
  int hitCount;
  int level;
  int maxLevel2;
  int levelTimer;
  int multiplier;
  int spawnDelay;
  int spawnRate;
  int baseSpawnDelay;
  int spawnRange;
  int cameraHeight2;
  int idleTicks;
  int frameDelay;
  Vector3 camera2;
  public final int[][] cellGrid;
  int baseY;
  int[][] flags;
  int flashTimer;
  int hitScore;
  int animStep;
  Context[] effectEmitters;
  int angle3;
  int bonusCount;
  int horizonY;
  int[][] pegSpeeds;
  int[][] targets;
  int fireCount;
  int offsetX;
  int dirFlag;
  int pendingHit;
  int cooldownTimer;
  int blinkCount;
  SessionState aiState;
  int drift;
  int idle;
  int offsetY;
  int bestTime;
  int dropX;
  int dropY;
  int explosionFrame;
  int targetIndex;
  int skyColor;
  int angle;
  Coords[] anchors;
  Image background;
  Image imageB;
  Image[] explosionImages;
  Image[] images;
  Image backgroundImage2;
  Image backImage2;
  Image[] badgeImages2;
  Image[] badgeImages3;
  int frameIndex2;
  Image[] badgeImages4;
  Image[] digitImages;
  Image[] iconImages4;
  int[] loadedFlags;
  int cameraHeight;
  int cacheFlag;
  int animFrame;
  int elapsed;
  int bonusTimer2;
  String statusText;
  String hintText;
  public final int screenHeight2;
  public final int baseSpeed;
  public final int gameWidth;
  public final int clipBottom;
  Vector3 cameraPos;

  void initGame2() {
    setBounds(this.camera, 0, 2, 100, 100);
    resetState();

    if (playerCount == 0) {
      spawnRate = this.opponents[0].costs[0];
    } else {
      spawnRate = (this.opponents[0].costs[0] + this.opponents[0].costs[0]) / 2;
    }

    baseSpawnDelay = 5;
    // A higher spawnRate narrows the random part of the countdown; spawnRate 40 gives a range of
    // 12, and spawnRate 100 leaves the countdown fixed at 5.
    spawnRange = (20) * (100 - this.spawnRate) / 100;
    this.spawnDelay = baseSpawnDelay + randomRange(0, this.spawnRange);

    // Mode 1 with playerCount 0 starts at level 5. That is past the offset threshold (3) but not
    // the weight-2 threshold (5).
    if (playerCount == 0 && mode == 1) {
      level = 5;
    }

    aiState.reset();

    aiState.gotoCount = 0;
    aiState.aTriplet.first = 0;
    aiState.aTriplet.second = -(10) * (100);
    aiState.aTriplet.third = 0;

    aiState.level = 0;
    aiState.count = 0;
    aiState.forCount = 0;
    aiState.intCount = 0;
    aiState.tryCount = 1;

    SessionState state = aiState;
    aiState.blockIndex = 0;
    state.numBlocks = 0;
    // -1 marks a slot inactive on both sides.
    for (int index = 0; index < 5; index++) {
      aiState.elseStack[index] = -1;
      aiState.doStack[index] = -1;
    }

    dirFlag = 0;
    pendingHit = 0;
    drift = 0;
    idle = 0;
    cooldownTimer = 0;
    blinkCount = 0;

    for (int index = 0; index < 3; index++) {
      players[index].reset();
    }

    players[0].trackA.first = 0;
    players[0].trackA.second = 0;
    players[0].trackA.third = 0;
    players[0].flagA = 0;
    players[0].flagB = 0;
    players[0].countA = 0;

    for (int index = 0; index < 3; index++) {
      effectEmitters[index].reset();
    }

    angle3 = 0;
  }

  boolean loadResources4() {
    skyColor = this.packRgb(0xFF, 0xD6, 0xCA);
    setColor(skyColor);
    fillRect(this.bufferGraphics, 0, 0, screenWidth, screenHeight);

    setColorRgb(255, 255, 255);
    fillRect(this.bufferGraphics, 0, this.centerY + ((42) * (1)), screenWidth,
             screenHeight - (this.centerY + ((42) * (1))));

    // Tile the ground strip across the screen width
    this.backgroundImage2 = loadImage("i_gameback_K");
    // One extra tile covers the remainder; width 176 draws 18 tiles, or 180 pixels.
    for (int index = 0; index < 1 + screenWidth / ((10) * (1)); ++index) {
      // The strip's top is centerY - 36 + 78 = centerY + 42, the same line where the white fill
      // starts.
      drawImageRegion(this.bufferGraphics, index * ((10) * (1)),
                      (this.centerY - ((36) * (1)) + ((78) * (1))),
                      ((10) * (1)), ((100) * (1)), this.backgroundImage2, 0, 0);
    }

    // The strip is drawn into the buffer once, so the image reference is dropped straight after.
    this.backgroundImage2 = null;

    angle = 0;
    anchors[0].x = this.centerX;
    anchors[0].y = this.centerY;

    // loadedFlags[10] keeps the 14 badge images from being loaded twice. releaseImages6 clears it
    // so the next call reloads them.
    if (loadedFlags[10] == 0) {
      for (int index = 0; index < 14; index++) {
        imageName = new StringBuffer().append("i_K").append(index).toString();
        this.badgeImages2[index] = this.loadImage(imageName);
      }
      this.loadedFlags[10] = 1;
    }

    this.animFrame = 0;
    return true;
  }

  void releaseImages6() {
    if (this.loadedFlags[10] == 1) {
      for (int index = 0; index < 14; index++) {
        this.badgeImages2[index] = null;
      }
      this.loadedFlags[10] = 0;
    }
  }

  void update2() {
    // The level goes up after 300 + 20·level ticks plus one, e.g. 401 ticks at level 5, and stops
    // at maxLevel2.
    if (levelTimer < 300 + level * 20) {
      levelTimer++;
    } else {
      levelTimer = 0;
      if (level < this.maxLevel2) {
        level++;
      }
    }

    this.updateOpponents2(0);
    this.updateSpinners();
  }

  void updateOpponents2(int pass) {
    SessionState session;

    // The player's acceleration scales with costs[1]; costs[1] 20 gives 60 per tick. Velocity is
    // then clamped to ±100 scaled by costs[3].
    players[0].trackC.first = (50) * (100 + this.opponents[0].costs[1]) / 100;

    // Only flagB == 1 accelerates upward; 0 and -1 both accelerate downward.
    if (this.players[0].flagB == 1) {
      this.players[0].countA += this.players[0].trackC.first;
    } else {
      this.players[0].countA -= this.players[0].trackC.first;
    }

    this.players[0].trackC.second =
        (100) * (100 + this.opponents[0].costs[3]) / 100;
    if (this.players[0].countA > this.players[0].trackC.second) {
      this.players[0].countA = this.players[0].trackC.second;
    } else if (this.players[0].countA < -this.players[0].trackC.second) {
      this.players[0].countA = -this.players[0].trackC.second;
    }

    this.players[0].trackA.first += this.players[0].countA;

    // Turn back at the edges of the track
    if (this.players[0].trackA.first > 1500) {
      this.players[0].trackA.first = 1500;
      this.players[0].flagB = -1;
    } else if (this.players[0].trackA.first < -1500) {
      this.players[0].trackA.first = -1500;
      this.players[0].flagB = 1;
    }

    session = this.aiState;

    // aTriplet is rebuilt every tick, so the drift offset added below applies to one tick only and
    // never builds up.
    session.aTriplet.first = 0;
    session.aTriplet.second = -(10) * (100);
    session.aTriplet.third = 0;

    if (session.gotoCount == 0) {
      // Set up a new round of blocks on both sides
      session.numBlocks = 1 + this.randomRange(0, 40) / 10;
      session.blockIndex = 1 + this.randomRange(0, 40) / 10;
      if (session.numBlocks == session.blockIndex) {
        int pick = this.randomRange(0, 10);
        if (session.numBlocks == 1) {
          if (pick < 5) {
            session.numBlocks = this.randomRange(2, 5);
          } else {
            session.blockIndex = this.randomRange(2, 5);
          }
        } else if (session.numBlocks == 4) {
          if (pick < 5) {
            session.numBlocks = this.randomRange(1, 4);
          } else {
            session.blockIndex = this.randomRange(1, 4);
          }
        }
      }
      session.offset = 0;
      session.depth = 0;
      if (this.level > 3) {
        // Above level 3, slots past a side's count up to offset/depth start already falling. They
        // are not counted in bitsLeft or longCount.
        session.offset = this.randomRange(session.numBlocks, 5);
        session.depth = this.randomRange(session.blockIndex, 5);
      }
      session.bitsLeft = 0;
      session.longCount = 0;
      for (int slot = 0; slot < 5; ++slot) {
        // A side uses slots 0..numBlocks, which is numBlocks + 1 entries. The round score below
        // adds 2 to make up for this.
        if (slot <= session.numBlocks) {
          session.elseStack[slot] = 0;
          // Above level 5, any slot but slot 0 gets weight 2 on a draw above 80.
          if (slot > 0 && this.level > 5 && this.randomRange(0, 100) > 80) {
            session.mStack[slot] = 2;
          } else {
            session.mStack[slot] = 1;
          }
          session.bitsLeft += session.mStack[slot];
        } else if (slot <= session.offset) {
          session.elseStack[slot] = 1;
        }

        session.byteStack[slot] = this.randomRange(0, 5);
        // A weight-2 entry gets +20, which keeps it out of the 10..19 band the hit checks test.
        // Otherwise, each time spawnDelay runs out, one slot gets +10 and the countdown is
        // redrawn. The countdown advances once for every slot on each side, used or not.
        if (session.mStack[slot] == 2) {
          session.byteStack[slot] += 20;
        } else if (this.spawnDelay == 0) {
          session.byteStack[slot] += 10;
          this.spawnDelay =
              this.baseSpawnDelay + this.randomRange(0, this.spawnRange);
        } else {
          --this.spawnDelay;
        }

        if (slot <= session.blockIndex) {
          session.doStack[slot] = 0;
          if (slot > 0 && this.level > 5 && this.randomRange(0, 100) > 80) {
            session.charStack[slot] = 2;
          } else {
            session.charStack[slot] = 1;
          }
          session.longCount += session.charStack[slot];
        } else if (slot <= session.depth) {
          session.doStack[slot] = 1;
        }

        session.kStack[slot] = this.randomRange(0, 5);
        if (session.charStack[slot] == 2) {
          session.kStack[slot] += 20;
        } else if (this.spawnDelay == 0) {
          session.kStack[slot] += 10;
          this.spawnDelay =
              this.baseSpawnDelay + this.randomRange(0, this.spawnRange);
        } else {
          --this.spawnDelay;
        }

        // Slot 0 starts furthest out at 6 steps of newTriplet and slot 4 closest at 2 steps. All
        // slots start 1000 below the reference height and rise 100 per tick in state 1, so they
        // take 10 ticks to line up.
        session.hTriplets[slot].first =
            session.aTriplet.first - session.newTriplet.first * (6 - slot);
        session.hTriplets[slot].third =
            session.aTriplet.third - session.newTriplet.third * (6 - slot);
        session.hTriplets[slot].second =
            session.aTriplet.second - (10) * (100);

        session.gTriplets[slot].first =
            session.aTriplet.first + session.newTriplet.first * (6 - slot);
        session.gTriplets[slot].third =
            session.aTriplet.third + session.newTriplet.third * (6 - slot);
        session.gTriplets[slot].second =
            session.aTriplet.second - (10) * (100);
      }

      // Avoid a tie between the two sides
      if (session.bitsLeft == session.longCount) {
        int pick = this.randomRange(0, session.numBlocks);
        if (session.charStack[pick] == 1) {
          session.charStack[pick] = 2;
          session.kStack[pick] = 20;
        } else {
          session.charStack[pick] = 1;
          session.kStack[pick] = this.randomRange(0, 10);
        }
      }

      cameraHeight2 = 0;
      this.idleTicks = 1;
      // frameDelay records which side was heavier at setup: +1 for h, -1 for g.
      if (session.bitsLeft > session.longCount) {
        this.frameDelay = 1;
      } else {
        this.frameDelay = -1;
      }

      session.gotoCount = 1;

    } else {
      if (session.gotoCount == 1 && session.hTriplets[0].second >= session.aTriplet.second) {
        session.gotoCount = 2;
      } else if (session.gotoCount == 2) {
        // An input pops the top entry of one side into the falling state, letting numBlocks or
        // blockIndex reach -1. drift is set to ±2 and loses one before use, so each pop shifts the
        // stack by 50 for a single tick.
        if (this.dirFlag == 1 && session.numBlocks >= 0 && session.blockIndex >= 0) {
          session.elseStack[session.numBlocks] = 1;
          --session.numBlocks;
          this.drift = -2;
        } else if (this.dirFlag == 2 && session.blockIndex >= 0
                   && session.numBlocks >= 0) {
          session.doStack[session.blockIndex] = 1;
          --session.blockIndex;
          this.drift = 2;
        }

        if (this.drift != 0) {
          if (this.drift > 0) {
            --this.drift;
          } else {
            ++this.drift;
          }
        }
        session.aTriplet.first += this.drift * 50;

        session.bitsLeft = 0;
        session.longCount = 0;
        for (int slot = 0; slot < 5; ++slot) {
          if (session.elseStack[slot] == 0) {
            session.bitsLeft += session.mStack[slot];
          }
          if (session.doStack[slot] == 0) {
            session.longCount += session.charStack[slot];
          }
        }

        // The pull is 100 plus 20 per unit of imbalance plus 8 per level; an imbalance of 2 at
        // level 3 gives 164 per tick, so |count| passes 4500 after 28 ticks (4592) and the round
        // ends with phase3 = 4.
        session.intCount = (100) + abs(session.bitsLeft - session.longCount) * 20 +
                      (this.level) * 8;

        if (session.bitsLeft > session.longCount) {
          session.count += session.intCount;
        } else if (session.bitsLeft < session.longCount) {
          session.count -= session.intCount;
        } else {
          // With the sides equal, count decays toward zero by integer division by 3, so 100
          // becomes 33, 11, 3, 1 and then 0. Only at zero does the round move on to state 3 or 4.
          if (session.count < 0) {
            session.count /= 3;
          } else if (session.count > 0) {
            session.count /= 3;
          }

          if (session.count == 0) {
            if (this.level > 5 && this.cooldownTimer <= 0) {
              session.frameIndex = 0;
              session.gotoCount = 4;
              if (this.level < 5) {
                this.cooldownTimer = 5;
              } else {
                this.cooldownTimer = 3;
              }
              // The cooldown is a base plus a random draw, halved in mode 1 or when session.level
              // is past 18000. It goes down only on settles that do not start state 4.
              this.cooldownTimer += this.randomRange(0, 8);
              if (this.mode == 1) {
                this.cooldownTimer /= 2;
              } else if (session.level > 18000) {
                this.cooldownTimer /= 2;
              }
              this.blinkCount = 30;
            } else {
              session.gotoCount = 3;
              --this.cooldownTimer;
            }
          }
        }

        // If count ever takes the opposite sign to the first value stored in cameraHeight2,
        // idleTicks drops to 0. From then on cameraHeight2 stays fixed and the round pays no
        // streak bonus.
        if (session.count < 0 && cameraHeight2 > 0) {
          this.idleTicks = 0;
        }
        if (session.count > 0 && cameraHeight2 < 0) {
          this.idleTicks = 0;
        }

        if (this.idleTicks == 1) {
          cameraHeight2 = session.count;
        }

        if (abs(session.count) > 4500) {
          this.phase3 = 4;
        }

      } else if (session.gotoCount == 3) {
        // The round ends only when no slot on either side is still falling or landed (state 1 or
        // 2). Removed (-1) and untouched entries do not block it.
        boolean allEmpty = true;
        for (int j = 0; j < 5; j++) {
          if (session.elseStack[j] > 0) {
            allEmpty = false;
          }
          if (session.doStack[j] > 0) {
            allEmpty = false;
          }
        }
        if (allEmpty == true) {
          if (this.idleTicks == 1) {
            streak++;
            this.flashTimer = (5) * (1);
            if (streak > this.bestStreak) {
              this.bestStreak = streak;
            }
            // The bonus grows with the streak up to comboLimit. With comboLimit 5, bonus 10 and
            // multiplier 2, streak 3 gives 60 and any streak from 5 up gives 100.
            if (streak < this.comboLimit[difficulty]) {
              this.hitScore = streak * bonusMultipliers[difficulty] * multiplier;
            } else {
              this.hitScore = bonusMultipliers[difficulty] *
                              comboLimit[difficulty] * multiplier;
            }
            this.score2 += this.hitScore;
          } else {
            streak = 0;
          }
          // The round score covers the entries left on both sides; numBlocks 2 and blockIndex 3
          // give 7 × baseScore × multiplier.
          this.score2 += (session.numBlocks + session.blockIndex + 2) *
                         baseScore[difficulty] * multiplier;
          session.gotoCount = 0;

          // This counts rounds in a row that end with both counts at 0, up to 5; any other ending
          // resets it.
          if (this.flags[1][0] < (5) * (1)) {
            if (session.numBlocks == 0 && session.blockIndex == 0) {
              ++this.flags[1][0];
            } else {
              this.flags[1][0] = 0;
            }
          }
        }
      } else if (session.gotoCount == 4) {
        // State 4 runs 9 ticks of +2000, a total of 18000, which is half the 36000 cycle.
        if (session.frameIndex < (9) * (1)) {
          session.level += (200) * (10);
          ++session.frameIndex;
        } else {
          session.frameIndex = 0;
          session.gotoCount = 3;
        }
      }

      // This is set once, when one side is at 4 and the other has popped every entry.
      if (this.flags[2][0] == 0) {
        if (session.numBlocks == (4) * (1) && session.blockIndex == -(1) * (1)) {
          this.flags[2][0] = 1;
        } else if (session.numBlocks == -(1) * (1)
                   && session.blockIndex == (4) * (1)) {
          this.flags[2][0] = 1;
        }
      }

      // tryCount reverses once |forCount| exceeds 5, so forCount swings between -6 and 6 and
      // session.level sways by up to 120 per tick.
      if (abs(session.forCount) > 5) {
        session.tryCount *= -1;
      }
      session.forCount += session.tryCount;
      session.level += session.forCount * (2) * (10);

      // Keep the value within 0..36000
      if (session.level > 36000) {
        session.level -= 36000;
      } else if (session.level < 0) {
        session.level += 36000;
      }

      // dirFlag is cleared after each tick, so every input is used at most once.
      this.dirFlag = 0;

      for (int slot = 0; slot < 5; ++slot) {
        switch (session.elseStack[slot]) {
          case 0: {
            if (session.gotoCount == 1) {
              session.hTriplets[slot].second += 100;
              if (session.hTriplets[slot].second > session.aTriplet.second) {
                session.hTriplets[slot].second = session.aTriplet.second;
              }
            } else if (session.gotoCount == 2) {
              session.hTriplets[slot].first =
                  session.aTriplet.first - session.newTriplet.first * (6 - slot);
              session.hTriplets[slot].second =
                  session.aTriplet.second - session.newTriplet.second * (6 - slot);
              session.hTriplets[slot].third =
                  session.aTriplet.third - session.newTriplet.third * (6 - slot);
            } else if (session.gotoCount >= 3) {
              session.elseStack[slot] = 1;
            }
          } break;
          case 1: {
            session.hTriplets[slot].second += 100;
            // A falling entry stops at height 0 and moves to state 2. Its weight is then zeroed,
            // and mStack is reused as that entry's landed-tick counter.
            if (session.hTriplets[slot].second > 0) {
              session.hTriplets[slot].second = 0;
              session.elseStack[slot] = 2;
              session.mStack[slot] = 0;
            }
            // A hit needs the entry in the 10..19 band, within 200 of the player on x and lower
            // than -300. The entry is removed and the 4-frame explosion restarts. Only pass 0
            // fires the effect hook.
            if (session.byteStack[slot] >= 10 && session.byteStack[slot] < 20) {
              if (abs(players[0].trackA.first - session.hTriplets[slot].first) < 200
                  && session.hTriplets[slot].second > -(3) * (100)) {

                ++this.hitCount;

                if (pass == 0) {
                  hook(50, 50, this.effectId);
                }

                session.elseStack[slot] = -1;
                this.targetIndex = 0;
                this.explosionFrame = 0;
                if (this.flags[0][0] == 0) {
                  this.flags[0][0] = 1;
                }
              }
            }
          } break;
          case 2: {
            if (session.byteStack[slot] >= (10) * (1) &&
                session.byteStack[slot] < (20) * (1)) {
              if (abs(this.players[0].trackA.first - session.hTriplets[slot].first) < 200) {

                ++this.hitCount;

                if (pass == 0) {
                  hook(50, 50, this.effectId);
                }

                session.elseStack[slot] = -1;
                this.targetIndex = 0;
                this.explosionFrame = 0;
              }
              // A landed entry in the band stays for up to 11 ticks (counter 0..10) before
              // removal.
              if (session.mStack[slot] < (10) * (1)) {
                ++session.mStack[slot];
              } else {
                session.elseStack[slot] = -1;
              }

            } else {
              // A landed entry outside the band slides outward 100 per tick and is removed past
              // 1500.
              if (session.hTriplets[slot].first < 0) {
                session.hTriplets[slot].first -= 100;
              } else {
                session.hTriplets[slot].first += 100;
              }
              if (abs(session.hTriplets[slot].first) > (150) * (10)) {
                session.elseStack[slot] = -1;
              }
            }
          } break;
          default:
            break;
        }

        switch (session.doStack[slot]) {
          case 0: {
            if (session.gotoCount == 1) {
              session.gTriplets[slot].second += 100;
              if (session.gTriplets[slot].second > session.aTriplet.second) {
                session.gTriplets[slot].second = session.aTriplet.second;
              }
            } else if (session.gotoCount == 2) {
              session.gTriplets[slot].first =
                  session.aTriplet.first + session.newTriplet.first * (6 - slot);
              session.gTriplets[slot].second =
                  session.aTriplet.second + session.newTriplet.second * (6 - slot);
              session.gTriplets[slot].third =
                  session.aTriplet.third + session.newTriplet.third * (6 - slot);
            } else if (session.gotoCount >= 3) {
              session.doStack[slot] = 1;
            }
          } break;
          case 1: {
            session.gTriplets[slot].second += 100;
            if (session.gTriplets[slot].second > 0) {
              session.gTriplets[slot].second = 0;
              session.doStack[slot] = 2;
              session.charStack[slot] = 0;
            }
            if (session.kStack[slot] >= 10 && session.kStack[slot] < 20) {
              if (abs(players[0].trackA.first - session.gTriplets[slot].first) < 200
                  && session.gTriplets[slot].second > -(3) * (100)) {

                ++this.hitCount;

                if (pass == 0) {
                  hook(50, 50, this.effectId);
                }

                session.doStack[slot] = -1;
                this.targetIndex = 0;
                this.explosionFrame = 0;
                if (this.flags[0][1] == 0) {
                  this.flags[0][1] = 1;
                }
              }
            }
          } break;
          case 2: {
            if (session.kStack[slot] >= (10) * (1) &&
                session.kStack[slot] < (20) * (1)) {
              if (abs(this.players[0].trackA.first - session.gTriplets[slot].first) < 200) {

                ++this.hitCount;

                if (pass == 0) {
                  hook(50, 50, this.effectId);
                }

                session.doStack[slot] = -1;
                this.targetIndex = 0;
                this.explosionFrame = 0;
              }
              if (session.charStack[slot] < 10) {
                ++session.charStack[slot];
              } else {
                session.doStack[slot] = -1;
              }
            } else {
              if (session.gTriplets[slot].first < 0) {
                session.gTriplets[slot].first -= 100;
              } else {
                session.gTriplets[slot].first += 100;
              }
              if (abs(session.gTriplets[slot].first) > (150) * (10)) {
                session.doStack[slot] = -1;
              }
            }
          } break;
          default:
            break;
        }
      }
    }
  }

  void updateSpinners() {
    // The emitters are rebuilt every tick because initRing fills them from scratch.
    for (int index = 0; index < 3; index++) {
      this.effectEmitters[index].reset();
    }

    // angle3 steps 10 per tick, so one full turn takes 36 ticks.
    this.angle3 += 10;
    if (this.angle3 >= 360) {
      this.angle3 -= 360;
    }

    this.initRing(this.effectEmitters[0], this.effectEmitters[0].headKey,
                  8, 100, this.angle3, 2);
    // Even-indexed keys are halved on their first and second components, so the ring alternates
    // between two radii.
    for (int index = 0; index < this.effectEmitters[0].stateA; index += 2) {
      this.effectEmitters[0].keys[index].first /= 2;
      this.effectEmitters[0].keys[index].second /= 2;
    }

    this.initRing(this.effectEmitters[1], this.effectEmitters[1].headKey,
                  5, 80, 45, 2);
    for (int index = 0; index < this.effectEmitters[1].stateA; ++index) {
      this.effectEmitters[1].keys[index].copyFrom(
          this.rotateY(this.effectEmitters[1].keys[index], this.angle3));
    }

    this.initRing(this.effectEmitters[2], this.effectEmitters[2].headKey,
                  8, 150, this.angle3, 2);
    for (int index = 0; index < this.effectEmitters[2].stateA; index += 2) {
      this.effectEmitters[2].keys[index].first /= 2;
      this.effectEmitters[2].keys[index].second /= 2;
    }
  }

  void paintFrame3() {
    this.viewport2.slotA.first = 0;
    this.viewport2.slotA.second = -(10) * (100);
    this.viewport2.slotA.third = (25) * (100);
    this.viewport2.slotB.first = 0;
    this.viewport2.slotB.second = -(10) * (100);
    this.viewport2.slotB.third = 0;
    this.camera2.first = 0;
    this.camera2.second = -(10) * (100);
    this.camera2.third = 0;

    if (phase3 == 1) {
      // The offset shrinks as level2 nears 30; level2 20 moves the view back and up by 1000, turns
      // it 20 and tilts the camera 50.
      this.viewport2.slotA.third += ((30) * (1) - level2) * (100);
      this.viewport2.slotA.second -= ((30) * (1) - level2) * (100);
      this.viewport2.slotA.copyFrom(
          this.rotateY(viewport2.slotA, ((30) * (1) - level2) * (2)));
      this.camera2.copyFrom(
          rotateX(this.camera2, ((30) * (1) - level2) * (5)));
    }

    this.updateTransform(viewport2, this.camera2);
    this.drawMenu3();
    this.drawScene2();

    // The explosion plays 4 frames at opponent 0's player position and then stops with targetIndex
    // -1. explosionImages must hold at least 4 images.
    if (this.targetIndex >= 0) {
      this.dropX = opponents[targetIndex].players[0].position.x;
      this.dropY = opponents[targetIndex].players[0].position.y;
      this.drawImageAligned(this.explosionImages[this.explosionFrame],
                            this.dropX, this.dropY, 65536 | 16);
      ++this.explosionFrame;
      if (this.explosionFrame == 4) {
        this.explosionFrame = 0;
        this.targetIndex = -1;
      }
    }

    this.pointA.x = this.centerX;
    this.pointA.y = this.centerY - ((70) * (1));

    if (aiState.level > 15000) {
      // Image 13 shows every third frame and image 12 otherwise, with image 11 drawn on top.
      if (this.frameCounter % 3 == 0) {
        drawImageAligned(this.badgeImages2[13], pointA.x, pointA.y,
                         65536 | 16);
      } else {
        drawImageAligned(this.badgeImages2[12], pointA.x, pointA.y,
                         65536 | 16);
      }
      drawImageAligned(this.badgeImages2[11], pointA.x, pointA.y + 0,
                       65536 | 16);
    }

    this.drawPlayerStatus();
    this.drawHud();
    drawCombo(screenWidth - ((70) * (1)), ((200) * (1)) / (5));
  }

}
