import app.state.Anchor;
import app.state.Bank;
import app.state.Context;
import app.state.Attributes;
import app.state.Coords;
import app.state.Inventory;
import app.state.PlayerState;
import app.state.Slots;
import app.state.Table20;
import app.state.Ticket;
import app.state.Tracker;
import app.state.GameState;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
  Image backBuffer = null;
  Graphics g1;
  Graphics g2;

  Coords pointA;
  Coords pointB;
  Coords pointC;
  public final int bonusMultipliers[];
  public final int comboLimit[];
  public final int baseScore[];

  Attributes camera;
  Slots viewport2;
  GameState enemies[];

  public final byte tileMap[][];

  int screenWidth;
  int screenHeight;
  int centerX;
  int centerY;
  int phase3;
  byte menuFlag;
  int phase2;
  public final int arenaWidth;
  public final int maxLevel;
  public final int boundsBottom;
  public final int tileSize;
  public final int boundsTop;
  int level2;
  int frameCounter;
  String imageName;
  int playerCount;
  int difficulty;
  int mode;
 int newCount;

  Tracker players[];
  int score2;
  int streak;
  int bestStreak;
  int hitCount;
  int lives;
  int level;
  int multiplier;
  int bonusCount2;

  int spawnDelay;
  int spawnRate;
  int baseSpawnDelay;
  int spawnRange;
  int order[];

  Vector3 camera2;

  int changed;

  public final int cellGrid[][];

  int baseY;

  int flags[][];

  int lanes[];

  int flashTimer;
  int hitScore;

  Context effectEmitters[];
  int angle3;

  int offsetX;
  int offsetY;

  Anchor factions[];

  Inventory particles[];

  int activeCount2;
  int maxSlots;

  int bonusTimer5;

  Vector3 bonus;

  Coords backdrop;

  int playerReady;

  int lapTimer;

  Bank ball;
  Ticket controller;

  PlayerState enemies9[];

  int hitFlags2[];

  int boardCells[][];
  Coords popupPositions[];

  int roadShift;

  int lastSpawn;

  int activeEnemies;
  int pendingCount;

  int dropX;

  int dropY;

  int explosionFrame;

  int targetIndex;
  int skyColor;
  int angle;

  Coords anchors[];

  Image iconImages3[];
  Image background;

  Image explosionFrames[][];

  Image explosionImages[];

  Image iconImages[];

  Image backgroundImage2;

  Image badgeImages2[];

  Image ballImages[];

  Image hudImages[];
  Image barImages[];

  Image badgeImages4[];
  int animFrame3;
  int frameIndex2;

  Image iconImages4[];
  Image labelImages[];
  Image shellImages[];
  Image arrowImages[];

  int laneCount;

  int loadedFlags[];

  int cameraHeight;

  // Per-frame x offsets of the five layered backdrop sprites
  static int angleOffsets[][] =
  {
    {0, 61, 20, 58, 41}, {-1, 62, 19, 58, 41}, {-2, 64, 19, 58, 41}, {-1, 62, 19, 58, 41},
    {0, 62, 19, 58, 41}
  };
  // Per-frame y offsets of the five layered backdrop sprites
  static int heightOffsets[][] =
  {
    {0, 13, 7, 84, 81}, {0, 13, 7, 83, 81}, {0, 13, 7, 82, 81}, {0, 13, 7, 83, 81},
    {0, 13, 7, 84, 81}
  };
  int animFrame;
  int cloudPositions[][];
  int loopIndex;

  String statusText;

  String hintText;

  Vector3 cameraPos;

  void updateRacers(int i)
  {
    if (players[0].flagA == 1)
    {
      // Velocity on the second axis grows by 100 + (100 + costs[2])% of 100 each frame. costs[2] 0
      // adds 200 and costs[2] 50 adds 250. The jump ends when position passes back above 0.
      players[0].trackB.second += 100 + (100 * (100 + enemies[0].costs[2])) / 100;
      players[0].trackA.second += players[0].trackB.second;
      if (players[0].trackA.second > 0)
      {
        players[0].trackA.second = 0;
        players[0].trackB.second = 0;
        players[0].flagA = 0;
      }
      // flags[0][0] latches to 1 the first time a jump reaches below -12000.
      if (flags[0][0] == 0 &&  players[0].trackA.second < -12000)
      {
        flags[0][0] = 1;
      }
    }
    // lapTimer states: 1 means the bonus is waiting, 2 means it was collected and flies to the
    // HUD, 3 means it was missed and fades.
    if (lapTimer == 1)
    {
      // Collection happens only while the player's height is within 2000 of the bonus.
      if (abs(bonus.second - players[0].trackA.second) < 2000)
      {
        backdrop.copyFrom(transformPoint(bonus, camera, viewport2));
        // With playerReady 1, the pickup plays an explosion at its screen point instead of
        // scoring. flags[1][0] is cleared only while it is still under 7.
        if (playerReady == 1)
        {
          hitCount++;
          targetIndex = 0;
          explosionFrame = 0;
          dropX = backdrop.x;
          dropY = backdrop.y;
          lapTimer = 0;
          bonusTimer5 = randomRange(50, 100);
          if (flags[1][0] < 7)
          {
            flags[1][0] = 0;
          }
        }
        else
        {
          // The popup holds 30 × multiplier in boardCells[0][0], with its rise counter in [0][1].
          // The 10-frame fly-out starts here.
          boardCells[0][0] = 30 * multiplier;
          boardCells[0][1] = 0;
          score2 += boardCells[0][0];
          popupPositions[0].x = backdrop.x + 5;
          popupPositions[0].y = backdrop.y;
          lapTimer = 2;
          bonusTimer5 = 10;
        }
      }
      else
      {
       
        // While out of reach the bonus counts down. On expiry it counts as missed, and flags[1][0]
        // climbs to at most 7 when playerReady is 1.
        bonusTimer5--;
        if (bonusTimer5 == 0)
        {
          lapTimer = 3;
          if (flags[1][0] < 7 && playerReady == 1)
          {
            flags[1][0]++;
          }
        }
      }
    }
    else
    {
      if (lapTimer == 2)
      {
        // The guard keeps the divisor non-zero. Each frame covers remaining distance / remaining
        // frames. For example, 100 px left over 10 frames moves 10 px, so the point reaches (25,
        // screenHeight - 20) on the last step.
        if (bonusTimer5 > 0)
        {
          pointA.x = 25;
          pointA.y = screenHeight - 20;
          backdrop.x += (pointA.x - backdrop.x) / bonusTimer5;
          backdrop.y += (pointA.y - backdrop.y) / bonusTimer5;
        }
        bonusTimer5--;
        if (bonusTimer5 == 0)
        {
          // A collected bonus fills one more life slot. When all maxSlots are full, the first
          // three icons flash instead, so hitFlags2 needs at least 3 entries.
          if (activeCount2 < maxSlots)
          {
            activeCount2++;
            hitFlags2[activeCount2 - 1] = 1;
          }
          else
          {
            hitFlags2[0] = 1;
            hitFlags2[1] = 1;
            hitFlags2[2] = 1;
          }
          lapTimer = 0;
          bonusTimer5 = 100 + randomRange(50, 100);
        }
      }
      else
      {
        if (lapTimer == 3)
        {
          // The miss state counts bonusTimer5 up to 10 before going idle. drawObjects shows the
          // outline only while it is under 5.
          if (bonusTimer5 < 10)
          {
            bonusTimer5++;
          }
          else
          {
            lapTimer = 0;
            bonusTimer5 = randomRange(50, 100);
          }
        }
      }
    }
    // Exactly 8 particles are updated. slot 0 is free, 1 is in play, 2 is knocked out.
    for (int i4 = 0; i4 < 8; i4++)
    {
      if (particles[i4].slot == 0)
      {
        continue;
      }
      // Gravity: 80 per frame added to the second-axis velocity.
      particles[i4].equipment.second += 80;
      particles[i4].items.first += particles[i4].equipment.first;
      particles[i4].items.second += particles[i4].equipment.second;
      particles[i4].items.third += particles[i4].equipment.third;
      if (particles[i4].slot == 1)
      {
        // Balls are judged when they pass their paddle's height. The sign of first picks the
        // paddle: negative uses factions[0], otherwise factions[1].
        if (particles[i4].items.second > factions[0].position.second)
        {
          if (particles[i4].items.first < 0)
          {
            // Outer-half test. If the ball lands more than mark - 1000 from this paddle's centre,
            // it is removed, the streak grows and it scores. Otherwise a colour mismatch knocks it
            // out, and a match falls through to the bounce below.
            if (abs(particles[i4].items.first - factions[0].position.first) > factions[0].mark - 1000)
            {
              particles[i4].slot = 0;
              streak++;
              flashTimer = 5;
              if (streak > bestStreak)
              {
                bestStreak = streak;
              }
              // Combo score is capped at comboLimit. For example, with bonusMultipliers 10,
              // comboLimit 5 and multiplier 2, streak 3 gives 60, and streak 7 or more gives 100.
              if (streak < comboLimit[difficulty])
              {
                hitScore = streak * bonusMultipliers[difficulty] * multiplier;
              }
              else
              {
                hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
              }
              score2 += hitScore;
            }
            else
            {
              // Wrong colour: the ball becomes a falling miss (slot 2) and rebounds at half speed.
              // The continue skips the scoring and relaunch below.
              if (particles[i4].count != factions[0].slot)
              {
                particles[i4].slot = 2;
                particles[i4].slot = 2;
                particles[i4].equipment.second /= -2;
                continue;
              }
            }
          }
          else
          {
            if (abs(particles[i4].items.first - factions[1].position.first) > factions[1].mark - 1000)
            {
              particles[i4].slot = 0;
              streak++;
              flashTimer = 5;
              if (streak > bestStreak)
              {
                bestStreak = streak;
              }
              if (streak < comboLimit[difficulty])
              {
                hitScore = streak * bonusMultipliers[difficulty] * multiplier;
              }
              else
              {
                hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
              }
              score2 += hitScore;
            }
            else
            {
              if (particles[i4].count != factions[1].slot)
              {
                particles[i4].slot = 2;
                particles[i4].equipment.second /= -2;
                particles[i4].equipment.third = 300;
                continue;
              }
            }
          }
          // With weight 0 the ball drifts outward at a fixed ±200. Otherwise weight counts down
          // the number of aimed returns.
          if (particles[i4].weight == 0)
          {
            if (particles[i4].items.first > 0)
            {
              particles[i4].equipment.first = 200;
            }
            else
            {
              particles[i4].equipment.first = -200;
            }
          }
          else
          {
            int rand;
            // capacity 1 draws from 70..100, so it never takes the < 40 jitter branch and always
            // heads toward the paddle at position / 16.
            if (particles[i4].capacity == 1)
            {
              rand = randomRange(70, 100);
            }
            else
            {
              rand = randomRange(0, 100);
            }
            if (rand < 40)
            {
              if (particles[i4].items.first > 0)
              {
                if (factions[0].position.first > particles[i4].items.first)
                {
                  particles[i4].equipment.first = -3 * randomRange(1, 7);
                }
                else
                {
                  particles[i4].equipment.first = 3 * randomRange(1, 3);
                }
              }
              else
              {
                if (factions[1].position.first > particles[i4].items.first)
                {
                  particles[i4].equipment.first = -3 * randomRange(1, 7);
                }
                else
                {
                  particles[i4].equipment.first = 3 * randomRange(1, 7);
                }
              }
            }
            else
            {
              if (particles[i4].items.first > 0)
              {
                particles[i4].equipment.first = factions[0].position.first / 16;
              }
              else
              {
                particles[i4].equipment.first = factions[1].position.first / 16;
              }
            }
            particles[i4].weight--;
          }
          score2 += baseScore[difficulty] * multiplier;
          // In mode 0 the ball rebounds with its own speed, clamped to -1400. Otherwise the launch
          // speed is random. For example, at level 5 the cut-offs shift to 25/55/75, favouring the
          // slower -1250.
          if (mode == 0)
          {
            if (particles[i4].equipment.second > 1400)
            {
              particles[i4].equipment.second = -1400;
            }
            else
            {
              particles[i4].equipment.second *= -1;
            }
          }
          else
          {
            int rand1 = randomRange(0, 100);
            if (rand1 < 30 - level)
            {
              particles[i4].equipment.second = -1400;
            }
            else if (rand1 < 60 - level)
            {
              particles[i4].equipment.second = -1350;
            }
            else if (rand1 < 80 - level)
            {
              particles[i4].equipment.second = -1300;
            }
            else
            {
              particles[i4].equipment.second = -1250;
            }
          }
          // The first two balls restart at their paddle's height, the rest at 0.
          if (i4 >= 2)
          {
            particles[i4].items.second = 0;
          }
          else
          {
            particles[i4].items.second = factions[i4].position.second;
          }
        }
      }
      else if (particles[i4].slot == 2 && i4 < 2 && particles[i4].items.second > (factions[i4].position.second + 1000))
      {
        // flags[2][0] counts consecutive losses of count-1 balls up to 5. Losing any other ball
        // resets it.
        if (flags[2][0] < 5)
        {
          if (particles[i4].count == 1)
          {
            flags[2][0]++;
          }
          else
          {
            flags[2][0] = 0;
          }
        }
        streak = 0;
        particles[i4].slot = 0;
        // Losing the last slot sets phase3 to 4.
        activeCount2--;
        if (activeCount2 <= 0)
        {
          phase3 = 4;
        }
      }
    }
  }

  void updateTruckModels()
  {
    // angle3 stays in 0..350 in steps of 10.
    angle3 += 10;
    if (angle3 >= 360)
    {
      angle3 -= 360;
    }
    effectEmitters[0].headKey.first = 0;
    effectEmitters[0].headKey.second = 0;
    effectEmitters[0].headKey.third = 0;
    initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 1000, 45, 2);
    // Halving every other vertex of the 8-point ring turns it into a star.
    for (int i = 0; i < effectEmitters[0].stateA; i += 2)
    {
      effectEmitters[0].keys[i].first /= 2;
      effectEmitters[0].keys[i].second /= 2;
    }

    for (int i1 = 0; i1 < effectEmitters[0].stateA; i1++)
    {
      effectEmitters[0].keys[i1].copyFrom(rotateZ(effectEmitters[0].keys[i1], angle3));
    }

    initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 1000, 0, 2);
    for (int j = 0; j < effectEmitters[1].stateA; j++)
    {
      effectEmitters[1].keys[j].copyFrom(rotateY(effectEmitters[1].keys[j], angle3 * 2));
    }

    initRing(effectEmitters[2], effectEmitters[0].headKey, 8, 1000, 0, 2);
    effectEmitters[2].headKey.copyFrom(effectEmitters[0].headKey);
    effectEmitters[2].stateA = 8;
    for (int k = 0; k < 8; k++)
    {
      // Ring 2's vertices come from the first 8 rows of tileMap, scaled by 100. tileMap needs 8
      // rows with 2 columns each.
      effectEmitters[2].keys[k].first = tileMap[k][0] * 100;
      effectEmitters[2].keys[k].second = tileMap[k][1] * 100;
      effectEmitters[2].keys[k].copyFrom(rotateY(effectEmitters[2].keys[k], angle3));
    }

  }

  void drawRace()
  {
    viewport2.slotA.first = 0;
    viewport2.slotA.second = -15000;
    viewport2.slotA.third = 30000;
    viewport2.slotB.first = 0;
    viewport2.slotB.second = 0;
    viewport2.slotB.third = -30000;
    camera2.first = 0;
    camera2.second = -1000;
    camera2.third = 0;
    // During phase3 1 the camera and view are offset by (30 - level2). For example, level2 20
    // pushes slotB.third by 10000 and rotates 30. level2 30 leaves the default view.
    if (phase3 == 1)
    {
      viewport2.slotB.third += (30 - level2) * 1000;
      viewport2.slotB.second += (30 - level2) * 100;
      viewport2.slotB.copyFrom(rotateX(viewport2.slotB, (30 - level2) * 3));
      viewport2.slotA.third -= (30 - level2) * 100;
      viewport2.slotA.second += (30 - level2) * 100;
      viewport2.slotA.copyFrom(rotateY(viewport2.slotA, (30 - level2) * 2));
      camera2.copyFrom(rotateX(camera2, (30 - level2) * 3));
    }
    updateTransform(viewport2, camera2);
    drawBackdrop();
    drawObjects(0);
    drawPlayerStatus();
    drawHud();
    drawCombo(screenWidth - 70, 40);
  }

  void drawObjects(int i)
  {
    Vector3 vector3 = new Vector3();
    Vector3 vector3_1 = new Vector3();
    Context ring = new Context();
    Table20 table = new Table20();
    for (int i1 = 0; i1 < 2; i1++)
    {
      initRing(ring, factions[i1].position, 4, factions[i1].mark, 45, 1);
      table.copyFrom(buildShape(ring, camera, viewport2));
      if (factions[i1].slot == 0)
      {
        setColorRgb(255, 0, 0);
      }
      else
      {
        setColorRgb(0, 0, 255);
      }
      fillPolygon(table.valuesA, table.valuesB,  table.count);
      setColorRgb(128, 0, 128);
      drawPolygon(table.valuesA, table.valuesB,  table.count);
    }
    for (int j1 = 0; j1 < 8; j1++)
    {
      if (particles[j1].slot <= 0)
      {
        continue;
      }
      // Shadow half-width shrinks with height: 7 + second / 1000. For example, -3000 gives a
      // shadow 8 px wide, and -7000 or higher gives none.
      int k1 = 7 + particles[j1].items.second / 1000;
      if (k1 > 0)
      {
        vector3.copyFrom(particles[j1].items);
        vector3.second = 0;
        pointA.copyFrom(transformPoint(vector3, camera, viewport2));
        setColorRgb(64, 128, 64);
        fillScreenRect(pointA.x - k1, pointA.y - 1, k1 * 2, 2);
      }
      if (particles[j1].slot == 2)
      {
        setColorRgb(128, 128, 128);
      }
      else if (particles[j1].count == 0)
      {
        setColorRgb(255, 0, 0);
      }
      else if (particles[j1].count == 1)
      {
        setColorRgb(0, 0, 255);
      }
      if (particles[j1].capacity == 0)
      {
        ring.copyFrom(effectEmitters[0]);
      }
      else
      {
        ring.copyFrom(effectEmitters[1]);
      }
      ring.headKey.copyFrom(particles[j1].items);
      ring.headKey.second -= 1000;
      table.copyFrom(buildShape(ring, camera, viewport2));
      fillPolygon(table.valuesA, table.valuesB,  table.count);
      setColorRgb(255, 255, 255);
      drawPolygon(table.valuesA, table.valuesB,  table.count);
    }

    // The player's shadow is an ellipse half as tall as it is wide. It disappears at heights of
    // -12000 and beyond.
    pointB.x = 12 + players[0].trackA.second / 1000;
    if (pointB.x > 0)
    {
      pointB.y = pointB.x / 2;
      vector3.copyFrom(players[0].trackA);
      vector3.second = 0;
      pointA.copyFrom(transformPoint(vector3, camera, viewport2));
      pointA.x -= pointB.x;
      pointA.y -= pointB.y;
      setColorRgb(128, 128, 128);
      fillArc(pointA.x, pointA.y, pointB.x * 2, pointB.y * 2, 0, 360);
    }

    enemies[0].board.copyFrom(players[0].trackA);
    enemies[0].board.second -= 400;
    vector3.first = 0;
    vector3.second = 0;
    vector3.third = 1000;
    vector3_1.first = 0;
    vector3_1.second = 1000;
    vector3_1.third = 0;
    enemies[0].map.copyFrom(buildMatrix(700, vector3, vector3_1));
    advanceAnimation(enemies[0]);
    renderCharacter(enemies[0], viewport2, camera);

    if (lapTimer == 1)
    {
      if (playerReady == 1)
      {
        drawShape(effectEmitters[1], bonus, packRgb(255, 255, 255));
      }
      else
      {
        ring.copyFrom(effectEmitters[2]);
        ring.headKey.copyFrom(bonus);
        table.copyFrom(buildShape(ring, camera, viewport2));
        setColorRgb(255, 109, 79);
        fillPolygon(table.valuesA, table.valuesB,  table.count);
        setColorRgb(98, 55, 55);
        drawPolygon(table.valuesA, table.valuesB,  table.count);
      }
      backdrop.copyFrom(transformPoint(bonus, camera, viewport2));
      if (bonusTimer5 < 30)
      {
        pointC.x = backdrop.x - 8;
        pointC.y = backdrop.y - 35;
        // Label frame = bonusTimer5 / 10, so timer values 0..29 pick frames 0, 1 and 2, each 17 px
        // wide.
        drawRegion(labelImages[1], pointC.x, pointC.y, 17, 20, 17 * (bonusTimer5 / 10), 35);
      }
    }
    else if (lapTimer == 2)
    {
      int l1;
      // Explosion frames 0..2 play for the last three ticks. Earlier ticks alternate frames 2 and
      // 3.
      if (bonusTimer5 < 3)
      {
        l1 = bonusTimer5;
      }
      else
      {
        l1 = 2 + bonusTimer5 % 2;
      }
      drawImageAligned(explosionFrames[0][l1], backdrop.x, backdrop.y, 65552);
      if (boardCells[0][0] > 0)
      {
        // The popup rises 5 px per frame for 10 frames, then is cleared by zeroing its value.
        drawNumber(boardCells[0][0], popupPositions[0].x + 5, popupPositions[0].y - boardCells[0][1] * 5, 0, iconImages3[4]);
        if (boardCells[0][1] < 10)
        {
          boardCells[0][1]++;
        }
        else
        {
          boardCells[0][0] = 0;
        }
      }
    }
    else if (lapTimer == 3)
    {
      if (bonusTimer5 < 5)
      {
        if (playerReady == 1)
        {
          ring.copyFrom(effectEmitters[1]);
        }
        else
        {
          ring.copyFrom(effectEmitters[2]);
        }
        ring.headKey.copyFrom(bonus);
        table.copyFrom(buildShape(ring, camera, viewport2));
        setColorRgb(255, 255, 255);
        drawPolygon(table.valuesA, table.valuesB,  table.count);
      }
    }
    // targetIndex ≥ 0 marks a pickup explosion in progress. It runs 4 frames, then resets to -1.
    if (targetIndex >= 0)
    {
      drawImageAligned(explosionImages[explosionFrame], dropX, dropY, 65552);
      explosionFrame++;
      if (explosionFrame == 4)
      {
        explosionFrame = 0;
        targetIndex = -1;
      }
    }
    if (i == 0)
    {
      for (int i2 = 0; i2 < maxSlots; i2++)
      {
        if (i2 < activeCount2)
        {
          if (hitFlags2[i2] > 0)
          {
            // hitFlags2 doubles as the icon index: 1 shows icon 1, 2 shows icon 2, then it returns
            // to 0.
            drawImageAligned(iconImages[hitFlags2[i2]], 15 + i2 * 25, screenHeight - 22, 4112);
            hitFlags2[i2]++;
            if (hitFlags2[i2] > 2)
            {
              hitFlags2[i2] = 0;
            }

          }
          else
          {
            drawImageAligned(iconImages[1], 15 + i2 * 25, screenHeight - 22, 4112);
          }
        }
        else
        {
          drawImageAligned(iconImages[0], 15 + i2 * 25, screenHeight - 22, 4112);
        }
      }
    }
  }

  void drawBackdrop()
  {
    // From phase2 3 on, the saved frame is restored each frame instead of redrawn. Outside phase3
    // 1 the road is drawn once and saved back, so later frames skip it (phase2 4).
    if (phase2 >= 3)
    {
      drawRegionFrom(g1, 0, 0, screenWidth, screenHeight, g2, 0, 0);
      if (phase3 != 1)
      {
        drawRoad();
        drawRegionFrom(g2, 0, 0, screenWidth, screenHeight, g1, 0, 0);
        phase2 = 4;
      }
      else
      {
        drawRoad();
      }
      return;
    }
    angle += 2;
    if (angle > 360)
    {
      angle -= 360;
    }
    int i;
    if (menuFlag == 0)
    {
      i = 0;
    }
    else if (phase3 == 1)
    {
      // During phase3 1 the backdrop slides by (30 - level2) × 5 px, matching the camera offset in
      // drawRace.
      i = (30 - level2) * 5;
    }
    else
    {
      i = 0;
    }
    if (phase2 == 0)
    {
      drawRegionFrom(g1, 0, 0, screenWidth, screenHeight, g2, 0, 0);
      pointA.x = 0;
      pointA.y = centerY - 36 + i;
      drawImageAligned(hudImages[0], pointA.x, pointA.y, 256);
      // The HUD base is saved only once there is no slide offset.
      if (i == 0)
      {
        drawRegionFrom(g2, 0, 0, screenWidth, screenHeight, g1, 0, 0);
        phase2 = 1;
      }
    }
    else
    {
      drawRegionFrom(g1, 0, 0, screenWidth, screenHeight, g2, 0, 0);
    }
    pointA.x = (centerX - 5) - i * 2 + ((5 * sin(angle)) >> 10);
    pointA.y = (centerY - 143) + ((10 * cos(angle)) >> 10);
    drawImageAligned(hudImages[1], pointA.x, pointA.y, 257);
    pointA.x = centerX + 60 - i;
    pointA.y = (centerY - 110) + (i >> 1);
    if (animFrame == 0 || animFrame == 4)
    {
      drawImageAligned(hudImages[9], pointA.x - 120, pointA.y + 32, 257);
      drawImageAligned(hudImages[8], pointA.x - 120, pointA.y + 26, 257);
      drawImageAligned(hudImages[7], pointA.x - 120, pointA.y + 16, 257);
    }
    else if (animFrame == 1 || animFrame == 3)
    {
      drawImageAligned(hudImages[9], pointA.x - 121, pointA.y + 33, 257);
      drawImageAligned(hudImages[8], pointA.x - 121, pointA.y + 28, 257);
      drawImageAligned(hudImages[7], pointA.x - 121, pointA.y + 18, 257);
    }
    else if (animFrame == 2)
    {
      drawImageAligned(hudImages[9], pointA.x - 122, pointA.y + 34, 257);
      drawImageAligned(hudImages[8], pointA.x - 122, pointA.y + 30, 257);
      drawImageAligned(hudImages[7], pointA.x - 122, pointA.y + 21, 257);
    }
    if (animFrame < 3)
    {
      drawImageAligned(hudImages[10], pointA.x - 22, (pointA.y - 36) - animFrame * 3, 257);
    }
    // angleOffsets and heightOffsets need one row per animFrame value 0..4, with 5 columns for
    // hudImages[2..6].
    for (int j = 0; j < 5; j++)
    {
      pointA.x = (centerX + 60 - angleOffsets[animFrame][j]) - i;
      pointA.y = (centerY - 110 + heightOffsets[animFrame][j]) + (i >> 1);
      drawImageAligned(hudImages[j + 2], pointA.x, pointA.y, 257);
    }

    // animFrame cycles 0..4, advancing every second frame.
    if (frameCounter % 2 == 0)
    {
      if (animFrame < 4)
      {
        animFrame++;
      }
      else
      {
        animFrame = 0;
      }
    }
    // With menuFlag 0 the whole backdrop is saved and phase2 becomes 3, so it is drawn only this
    // once.
    if (menuFlag == 0)
    {
      drawRegionFrom(g2, 0, 0, screenWidth, screenHeight, g1, 0, 0);
      phase2 = 3;
    }
    drawRoad();
  }

  void drawRoad()
  {
    Vector3 vector3 = new Vector3();
    setColorRgb(185, 180, 244);
    // Ten road lines run from x = -20000 to 16000, 4000 apart, spanning depth -8000..20000. Each
    // is drawn twice to make it 2 px thick.
    for (int i = -5; i < 5; i++)
    {
      vector3.first = 4000 * i;
      vector3.second = 0;
      vector3.third = -8000;
      pointA.copyFrom(transformPoint(vector3, camera, viewport2));
      vector3.third = 20000;
      pointB.copyFrom(transformPoint(vector3, camera, viewport2));
      drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
      drawLine(pointA.x, pointA.y + 1, pointB.x, pointB.y + 1);

    }

  }

  void onKeyDown(int i)
  {
    switch (i)
    {
      case -3:
      // 52 and 54 are the '4' and '6' number keys. flags[1][0] is cleared by steering only while
      // it is below 30.
      case 52:
        controller.firstValue = -1;
        if (flags[1][0] < 30)
        {
          flags[1][0] = 0;
        }
        break;

      case -4:
      case 54:
        controller.firstValue = 1;
        if (flags[1][0] < 30)
        {
          flags[1][0] = 0;
        }
        break;
    }
  }

  void onKeyUp(int i)
  {
    switch (i)
    {
      case -3:
      case 52:
      case 54:
      case -4:
        // Releasing either direction stops steering, even if the other key is still held.
        controller.firstValue = 0;
        break;
    }
  }

  void startRace()
  {
    setBounds(camera, 0, 2, 100, 100);
    resetState();
    if (playerCount == 0)
    {
      spawnRate = enemies[0].costs[0];
    }
    else
    {
      spawnRate = (enemies[0].costs[0] + enemies[0].costs[0]) / 2;
    }
    baseSpawnDelay = 200;
    // Spawn spread = 100 - spawnRate. For example, spawnRate 30 gives delays of 200 plus
    // randomRange(0, 70).
    spawnRange = (100 * (100 - spawnRate)) / 100;
    spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
    if (playerCount == 0)
    {
      if (mode == 1)
      {
        level = 5;
      }
    }
    roadShift = 0;
    lastSpawn = -1;
    activeEnemies = 0;
    pendingCount = 0;
    controller.reset();
    controller.startSlot.first = 0;
    controller.startSlot.second = 10000;
    controller.startSlot.third = 0;
    // endSlot.first = 400 + (100 + costs[3])% of 300. For example, costs[3] 0 gives 700 and
    // costs[3] 50 gives 850.
    controller.endSlot.first = 400 + (300 * (100 + enemies[0].costs[3])) / 100;
    controller.endSlot.second = 0;
    controller.endSlot.third = 0;
    controller.secondValue = 0;
    controller.thirdValue = 2000;
    controller.fourthValue = 2000;
    controller.fifthValue = 100;
    ball.reset();
    ball.third = 500;
    ball.lead.first = 0;
    // The ball starts 500 below the controller's start height: 10000 - 500 = 9500.
    ball.lead.second = controller.startSlot.second - ball.third;
    ball.lead.third = 0;
    ball.first = 0;
    ball.second = 10000 - roadShift;
    for (loopIndex = 0; loopIndex < 5; loopIndex++)
    {
      fillInts(boardCells[loopIndex], 0, boardCells[loopIndex].length);
    }
    for (loopIndex = 0; loopIndex < 10; loopIndex++)
    {
      enemies9[loopIndex].reset();
    }
    for (loopIndex = 0; loopIndex < 3; loopIndex++)
    {
      players[loopIndex].reset();
    }
    players[0].trackA.first = 0;
    players[0].trackA.second = 0;
    players[0].trackA.third = 0;
    players[0].flagA = 0;
    players[0].flagB = 0;
    players[0].countA = 0;

    for (loopIndex = 0; loopIndex < 3; loopIndex++)
    {
      effectEmitters[loopIndex].reset();
    }
    angle3 = 0;
    // bonusCount2 is set to 5 only below level 5. Otherwise it keeps its current value.
    if (level < 5)
    {
      bonusCount2 = 5;
    }
  }

  boolean loadGraphics()
  {
    skyColor = packRgb(173, 234, 255);
    setColor(skyColor);
    fillRect(g2, 0, 0, screenWidth, screenHeight);
    backgroundImage2 = loadImage("i_gameback_P");
    // Tiles 10-px strips plus one extra so odd widths are covered. For example, width 176 uses 18
    // strips, or 180 px. The source image is dropped afterwards.
    for (int i = 0; i < 1 + screenWidth / 10; i++)
    {
      drawImageRegion(g2, i * 10, 0, 10, 100, backgroundImage2, 0, 0);
    }

    backgroundImage2 = null;
    angle = 0;
    anchors[0].x = centerX;
    anchors[0].y = centerY;
    // loadedFlags[15] makes the six bar images load only once.
    if (loadedFlags[15] == 0)
    {
      for (int i = 0; i < 6; i++)
      {
        imageName = (new StringBuffer()).append("i_P").append(i).toString();
        barImages[i] = loadImage(imageName);
      }

      loadedFlags[15] = 1;
    }
    for (int i = 0; i < 3; i++)
    {
      fillInts(cloudPositions[i], 0, cloudPositions[i].length);
    }

    return true;
  }
}
