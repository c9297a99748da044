import app.state.Attributes;
import app.state.Coords;
import app.state.Frame;
import app.state.GameState;
import app.state.Slots;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs as a Runnable. This part draws the post-round screen, handles its keys and
 * loads or frees the tree images.
 */
class GameCanvas extends Canvas implements Runnable {
   SoundPlayer menu = null;
   Coords pointC;
   Attributes viewport;
   Slots viewport2;
   Slots ballManager;
   Frame palette;
   app.state.SaveRecord[] frames;
   GameState[] opponents;
   GameState launcher;
   int currentStage;
   int screenWidth;
   int screenHeight;
   int centerX;
   int centerY;

   int nextState;
   int phase3;
   int level2;
   int frameCounter;

   String imageName;
   int confirmStep;
   int playerCount;
   int difficulty;

   int mode;

   int[] laneIndex;
   int menuIndex;
   int countdown;
   int score2;
   int bestStreak;
   int hitCount;
   int lives;

   Vector3 camera2;
   int changed;
   Vector3 backdrop2;
   Vector3 cameraB;
   int bonusTimer;
   public final int[][] gridLayout;
   int gridIndex; // current color
   int baseY;
   public final int[] frameDelays;
   int cardIndex;
   int pickMode;
   int[][] eventQueue;
   int hoverIndex;
   int[] pendingHits;
   int holdIndex;
   int medalState;
   int levelUpState;
   int dropTimer;
   int[] pendingRecords;
   int[] lanes;
   int lastTick;
   int horizonY;
   int frameIndex3;
   int offsetX;
   int curIndex;
   int offsetY;

   Image[] iconImages3;
   Image background;
   Image iconImage;
   Image panelImage;
   Image mouthIcon;
   Image cheerIcon;
   Image idleIcon;
   Image hudImage;
   Image[] digitImages2;
   Image[][] explosionFrames;
   Image[] dropImages;

   int frameIndex2;
   int treesLoaded;
   Image[] labelImages;
   Image[] buttonIcons;
   Image[] arrowImages;
   int transitionDir;

   public final int gridSize;
   public final int modeMap;
   public final int screenHeight2;
   public final int baseSpeed;
   public final int screenHeight3;
   Vector3 cameraPos;

   /**
    * Only one overlay is drawn per frame. The order is pendingHits[0], [1], [2], then holdIndex,
    * medalState and levelUpState, and -1 means an overlay is off. The main screen appears only
    * when every one of them is -1, and handleKey8 dismisses them in the same order.
    */
   void paintGameFrame() {
      Vector3 axis = new Vector3();

      if (this.pendingHits[0] > -1) {
         this.drawResultScreen(1, 0);
      } else if (this.pendingHits[1] > -1) {
         this.drawResultScreen(1, 1);
      } else if (this.pendingHits[2] > -1) {
         this.drawResultScreen(1, 2);
      } else if (this.holdIndex > -1) {
         this.drawResultScreen(2 + this.holdIndex, 0);
      } else if (this.medalState > -1) {
         this.drawResultScreen(0, 0);
      } else if (this.levelUpState > -1) {
         this.drawResultScreen(4, 0);
      } else {
         this.setVector(this.backdrop2, 0, -2000, 4000);
         this.setVector(this.cameraB, 0, -700, 500);
         // bonusTimer moves on once every 100 frames and wraps to stay in 0..7, so gridLayout
         // needs at least 8 rows of three components each.
         if (this.frameCounter % 100 == 0) {
            ++this.bonusTimer;
            if (this.bonusTimer > 7) {
               this.bonusTimer -= 8;
            }
         }

         this.gridIndex = this.packRgb(this.gridLayout[this.bonusTimer][0], this.gridLayout[this.bonusTimer][1], this.gridLayout[this.bonusTimer][2]);
         this.updateLayout();
         int value;
         if (this.playerCount == 1 && this.mode == 0) {
            this.drawCardLabel(this.difficulty, this.centerX - 75, this.screenHeight - 55);

            if (this.pickMode == 6) {
               this.drawImageAligned(this.buttonIcons[0], this.centerX - 50, this.centerY + 10, 65552);
            } else if (this.pickMode == 5) {
               this.drawImageAligned(this.buttonIcons[0], this.centerX + 50, this.centerY + 10, 65552);

            }

            this.changed = 0;

            // 影
            this.drawShadow(this.centerX, this.centerY + 30);
            // This is read as (10 * sin) >> 10, since * binds tighter than >>. The angle runs 0,
            // 10, ..., 350, so one full swing takes 36 frames. A sine of 1024 gives +10 px and
            // -1024 gives -10 px. The shift rounds toward negative infinity, so -1 >> 10 is -1.
            int bounce = 10 * this.sin(this.frameCounter % 36 * 10) >> 10;
            if (this.pickMode == 5) {
               this.drawImageAligned(this.mouthIcon, this.centerX, this.centerY - 110 + bounce, 272);
            } else if (this.pickMode == 6) {
               this.drawImageAligned(this.cheerIcon, this.centerX, this.centerY - 110 + bounce, 272);
            } else {
               this.drawImageAligned(this.idleIcon, this.centerX, this.centerY - 110 + bounce, 272);
            }

            this.camera2.first = 0;
            this.camera2.second = 1000;
            this.camera2.third = 0;
            // The second character uses the negated sway, so the two swing as mirror images.
            axis.first = 500 * this.sin(this.frameCounter % 36 * 10) >> 10;
            axis.second = 0;
            axis.third = 1000;
            // With pickMode 6 the left character is built with 130 instead of 250 and sits 10 px
            // higher. pickMode 5 does the same for the right character.
            if (this.pickMode == 6) {
               this.viewport.attack = this.centerX - 50;
               this.viewport.defense = this.centerY + 20;
               this.opponents[0].map.setMatrix(this.buildMatrix(130, axis, this.camera2));
            } else {
               this.viewport.attack = this.centerX - 50;
               this.viewport.defense = this.centerY + 30;
               this.opponents[0].map.setMatrix(this.buildMatrix(250, axis, this.camera2));
            }

            this.advanceAnimation(this.opponents[0]);
            this.renderCharacter(this.opponents[0], this.ballManager, this.viewport);
            if (this.pickMode == 5) {
               this.drawRegion(this.buttonIcons[1], this.viewport.attack - 50, this.viewport.defense - 70, 46, 40, 0, 41);
               // Each pendingRecords slot is a looping frame counter. Frames 0..3 draw
               // explosionFrames[k][counter], and higher values draw nothing until the counter
               // wraps. The wrap limits 10, 13, 11 and 9 give cycles of 11, 14, 12 and 10 frames,
               // so the four bursts drift out of step. Each explosionFrames[k] needs at least 4
               // images.
               if (this.pendingRecords[0] < 4) {
                  this.drawImageAligned(this.explosionFrames[0][this.pendingRecords[0]], this.viewport.attack + 10, this.viewport.defense - 10, 65552);
               }

               ++this.pendingRecords[0];
               if (this.pendingRecords[0] > 10) {
                  this.pendingRecords[0] = 0;
               }

               if (this.pendingRecords[1] < 4) {
                  this.drawImageAligned(this.explosionFrames[1][this.pendingRecords[1]], this.viewport.attack - 10, this.viewport.defense - 15, 65552);

               }

               ++this.pendingRecords[1];
               if (this.pendingRecords[1] > 13) {
                  this.pendingRecords[1] = 0;
               }

               if (this.pendingRecords[2] < 4) {
                  this.drawImageAligned(this.explosionFrames[2][this.pendingRecords[2]], this.viewport.attack + 5, this.viewport.defense + 10, 65552);

               }

               ++this.pendingRecords[2];
               if (this.pendingRecords[2] > 11) {
                  this.pendingRecords[2] = 0;
               }

               if (this.pendingRecords[3] < 4) {
                  this.drawImageAligned(this.explosionFrames[3][this.pendingRecords[3]], this.viewport.attack + 15, this.viewport.defense + 5, 65552);

               }

               ++this.pendingRecords[3];
               if (this.pendingRecords[3] > 9) {
                  this.pendingRecords[3] = 0;
               }
            } else if (this.pickMode == 6) {
               this.drawRegion(this.buttonIcons[1], this.viewport.attack - 30, this.viewport.defense - 40, 23, 23, 22, 81);

            }

            axis.first = -500 * this.sin(this.frameCounter % 36 * 10) >> 10;
            axis.second = 0;
            axis.third = 1000;
            if (this.pickMode == 5) {
               this.viewport.attack = this.centerX + 50;
               this.viewport.defense = this.centerY + 20;
               this.opponents[1].map.setMatrix(this.buildMatrix(130, axis, this.camera2));
            } else {
               this.viewport.attack = this.centerX + 50;
               this.viewport.defense = this.centerY + 30;
               this.opponents[1].map.setMatrix(this.buildMatrix(250, axis, this.camera2));
            }

            this.advanceAnimation(this.opponents[1]);
            this.renderCharacter(this.opponents[1], this.ballManager, this.viewport);
            // These counters are shared with the pickMode 5 block above. pickMode cannot be 5 and
            // 6 at once, so each counter advances at most once per frame.
            if (this.pickMode == 6) {
               this.drawRegion(this.buttonIcons[1], this.viewport.attack + 10, this.viewport.defense - 70, 46, 40, 0, 41);
               if (this.pendingRecords[0] < 4) {
                  this.drawImageAligned(this.explosionFrames[0][this.pendingRecords[0]], this.viewport.attack + 10, this.viewport.defense - 10, 65552);

               }

               ++this.pendingRecords[0];
               if (this.pendingRecords[0] > 10) {
                  this.pendingRecords[0] = 0;
               }

               if (this.pendingRecords[1] < 4) {
                  this.drawImageAligned(this.explosionFrames[1][this.pendingRecords[1]], this.viewport.attack - 10, this.viewport.defense - 15, 65552);

               }

               ++this.pendingRecords[1];
               if (this.pendingRecords[1] > 13) {
                  this.pendingRecords[1] = 0;
               }

               if (this.pendingRecords[2] < 4) {
                  this.drawImageAligned(this.explosionFrames[2][this.pendingRecords[2]], this.viewport.attack + 5, this.viewport.defense + 10, 65552);
               }

               ++this.pendingRecords[2];
               if (this.pendingRecords[2] > 11) {
                  this.pendingRecords[2] = 0;
               }

               if (this.pendingRecords[3] < 4) {
                  this.drawImageAligned(this.explosionFrames[3][this.pendingRecords[3]], this.viewport.attack + 15, this.viewport.defense + 5, 65552);

               }

               ++this.pendingRecords[3];
               if (this.pendingRecords[3] > 9) {
                  this.pendingRecords[3] = 0;
               }
            } else if (this.pickMode == 5) {
               this.drawRegion(this.buttonIcons[1], this.viewport.attack + 20, this.viewport.defense - 40, 23, 23, 22, 81);
            }

            value = this.centerX - 90;
            int y = this.centerY + 55;
            this.drawPanel(value - 10, y - 8, 100, 30, 0);
            this.drawRegion(this.hudImage, value, y, 21, 15, 44, 16);
            this.drawRegion(this.panelImage, value + 23, y + 1, 13, 12, 90, 28);
            this.drawRegion(this.iconImages3[1], value + 38, y + 3, 7, 7, 60, 0);
            this.drawNumber(this.lanes[0], value + 80, y + 2, 0, this.iconImages3[4]);
            value = this.centerX + 10;
            y = this.centerY + 55;
            this.drawPanel(value - 10, y - 8, 100, 30, 0);
            this.drawRegion(this.hudImage, value, y, 23, 15, 65, 16);
            this.drawRegion(this.panelImage, value + 23, y + 1, 13, 12, 90, 28);
            this.drawRegion(this.iconImages3[1], value + 38, y + 3, 7, 7, 60, 0);
            this.drawNumber(this.lanes[1], value + 80, y + 2, 0, this.iconImages3[4]);
            value = this.centerX - 40;
            y = this.centerY + 80;
            this.drawRegion(this.panelImage, value + 10, y + 1, 13, 12, 90, 28);
            this.drawRegion(this.iconImages3[1], value + 25, y + 4, 7, 7, 60, 0);
            this.drawNumber(this.hitCount, value + 70, y + 2, 0, this.iconImages3[4]);
            // One point moves from hitCount into a lane per frame. pickMode 5 feeds lanes[0] and
            // pickMode 6 feeds lanes[1]. pickMode 7 moves two at a time, one to each lane, and
            // drops an odd last point. For example, hitCount 5 gives each lane +2 and then 1 is
            // cleared. The confirm prompt in the else branch shows only once hitCount is 0. With
            // any other pickMode, hitCount stays unchanged.
            if (this.hitCount > 0) {
               if (this.pickMode == 5) {
                  ++this.lanes[0];
                  --this.hitCount;
               } else if (this.pickMode == 6) {
                  ++this.lanes[1];
                  --this.hitCount;
               } else if (this.pickMode == 7) {
                  if (this.hitCount > 1) {
                     ++this.lanes[0];
                     ++this.lanes[1];
                     this.hitCount -= 2;
                  } else {
                     this.hitCount = 0;
                  }
               }
            } else {
               // The arrow pair centres on centerX - 50 when confirmStep is 0 and on centerX + 50
               // when it is 1. frameCounter % 4 * 15 steps through four 15-px columns, so x runs
               // 0, 15, 30, 45.
               value = this.centerX - 50 + this.confirmStep * 100;
               y = this.screenHeight - 20;
               this.drawRegion(this.panelImage, value - 50 + 0 - 5, y, 15, 17, this.frameCounter % 4 * 15, 41);

               this.drawRegion(this.panelImage, value + 35 + 0 + 7, y, 15, 17, this.frameCounter % 4 * 15, 41);

               int cx = this.centerX;
               int screenHeight = this.screenHeight;
               // The option matching confirmStep takes its label from source row 32 (left) or 48
               // (right). The other option uses row 0 or 16.
               if (this.confirmStep == 0) {
                  this.drawRegion(this.labelImages[2], cx - 49 - this.labelImages[2].getWidth() / 2, screenHeight - 20 + 2, this.labelImages[2].getWidth(), 16, 0, 32);
               } else {
                  this.drawRegion(this.labelImages[2], cx - 49 - this.labelImages[2].getWidth() / 2, screenHeight - 20 + 2, this.labelImages[2].getWidth(), 16, 0, 0);
               }

               if (this.confirmStep == 1) {
                  this.drawRegion(this.labelImages[2], cx + 51 - this.labelImages[2].getWidth() / 2, screenHeight - 20 + 2, this.labelImages[2].getWidth(), 16, 0, 48);
               } else {
                  this.drawRegion(this.labelImages[2], cx + 51 - this.labelImages[2].getWidth() / 2, screenHeight - 20 + 2, this.labelImages[2].getWidth(), 16, 0, 16);

               }
            }
         } else {

            // With playerCount 0 the difficulty is used as is. Otherwise difficulties 0, 5, 12 and
            // 17 map to 18..21, and any other difficulty leaves value unassigned here.
            if (this.playerCount == 0) {
               value = this.difficulty;
            } else if (this.difficulty == 0) {
               value = 18;
            } else if (this.difficulty == 5) {
               value = 19;
            } else if (this.difficulty == 12) {
               value = 20;
            } else if (this.difficulty == 17) {
               value = 21;
            }

            this.drawCounter(this.centerX - 60, this.centerY + 5);
            int iconX = this.screenWidth - 150;
            int iconY = 10;

            // Each eventQueue row is {type, count}, and type 0 means an empty slot. The icon is
            // taken from column (type - 1) * 12, so type 1 starts at x 0. Types 2, 4, 8 and 12 get
            // an extra panel mark.
            for (int index = 0; index < 3; ++index) {
               if (this.eventQueue[index][0] > 0) {

                  this.drawRegion(this.iconImage, iconX + index * 50, iconY, 12, 12, (this.eventQueue[index][0] - 1) * 12, 0);
                  this.drawNumber(this.eventQueue[index][1], iconX + 45 + index * 50, iconY, 0, this.iconImages3[1]);
                  switch (this.eventQueue[index][0]) {
                     case 2:
                     case 4:
                     case 8:
                     case 12:
                        this.drawRegion(this.panelImage, iconX + 13 + index * 50, iconY, 13, 12, 90, 28);
                  }
               }
            }

            int statsX = this.screenWidth - 150;
            int statsY = 30;
            this.drawRegion(this.buttonIcons[1], statsX, statsY, 46, 14, 0, 0);
            this.drawNumber(this.score2, statsX + 145, statsY - 2, 0, this.iconImages3[3]);
            this.drawRegion(this.buttonIcons[1], statsX, statsY + 15, 46, 14, 0, 14);
            this.drawNumber(this.bestStreak, statsX + 145, statsY + 16, 0, this.iconImages3[3]);

            this.camera2.first = 0;
            this.camera2.second = 1000;
            this.camera2.third = 0;
            // With two players each bar shows hitCount / 2, so an odd remainder is not shown. For
            // example, 7 shows 3 on each bar.
            if (this.playerCount == 1) {
               this.drawBadge(statsX + 65, statsY + 30);
               this.viewport.attack = this.centerX + 40 - 70;
               this.viewport.defense = 210;
               axis.first = 500 * this.sin(this.frameCounter % 36 * 10) >> 10;
               axis.second = 0;
               axis.third = 1000;
               this.opponents[0].map.setMatrix(this.buildMatrix(150, axis, this.camera2));
               this.advanceAnimation(this.opponents[0]);
               this.renderCharacter(this.opponents[0], this.ballManager, this.viewport);
               this.viewport.attack = this.centerX + 80;
               this.viewport.defense = 190;
               axis.first = -500 * this.sin(this.frameCounter % 36 * 10) >> 10;
               axis.second = 0;
               axis.third = 1000;
               this.opponents[1].map.setMatrix(this.buildMatrix(150, axis, this.camera2));
               this.advanceAnimation(this.opponents[1]);
               this.renderCharacter(this.opponents[1], this.ballManager, this.viewport);
               int barX = this.centerX + 20;
               int barY = 82;
               this.drawRegion(this.hudImage, barX, barY, 21, 15, 44, 16);
               this.drawRegion(this.panelImage, barX + 23, barY + 1, 13, 12, 90, 28);
               this.drawRegion(this.iconImages3[1], barX + 38, barY + 3, 7, 7, 60, 0);
               this.drawNumber(this.hitCount / 2, barX + 80, barY + 2, 0, this.iconImages3[4]);

               barX = this.centerX + 20;
               barY = 100;
               this.drawRegion(this.hudImage, barX, barY, 23, 15, 65, 16);
               this.drawRegion(this.panelImage, barX + 23, barY + 1, 13, 12, 90, 28);
               this.drawRegion(this.iconImages3[1], barX + 38, barY + 3, 7, 7, 60, 0);
               this.drawNumber(this.hitCount / 2, barX + 80, barY + 2, 0, this.iconImages3[4]);
            } else {

               this.drawRegion(this.panelImage, statsX + 18, statsY + 36, 13, 12, 90, 28);
               this.drawRegion(this.iconImages3[1], statsX + 40, statsY + 38, 7, 7, 60, 0);
               this.drawNumber(this.hitCount, statsX + 145, statsY + 35, 0, this.iconImages3[3]);

               this.drawBadge(statsX + 65, statsY + 50);

               this.viewport.attack = this.centerX + 50;
               this.viewport.defense = 230;
               axis.first = 500 * this.sin(this.frameCounter % 36 * 10) >> 10;
               axis.second = 0;
               axis.third = 1000;
               this.opponents[0].map.setMatrix(this.buildMatrix(200, axis, this.camera2));
               this.advanceAnimation(this.opponents[0]);
               this.renderCharacter(this.opponents[0], this.ballManager, this.viewport);
            }

            // This is the same two-option confirm prompt as in the single-player branch.
            int x = this.centerX - 50 + this.confirmStep * 100;
            int y = this.screenHeight - 20;
            this.drawRegion(this.panelImage, x - 50 + 0 - 5, y, 15, 17, this.frameCounter % 4 * 15, 41);
            this.drawRegion(this.panelImage, x + 35 + 0 + 7, y, 15, 17, this.frameCounter % 4 * 15, 41);
            x = this.centerX;
            y = this.screenHeight - 20;
            if (this.confirmStep == 0) {
               this.drawRegion(this.labelImages[2], x - 49 - this.labelImages[2].getWidth() / 2, y + 2, this.labelImages[2].getWidth(), 16, 0, 32);
            } else {
               this.drawRegion(this.labelImages[2], x - 49 - this.labelImages[2].getWidth() / 2, y + 2, this.labelImages[2].getWidth(), 16, 0, 0);

            }

            if (this.confirmStep == 1) {
               this.drawRegion(this.labelImages[2], x + 51 - this.labelImages[2].getWidth() / 2, y + 2, this.labelImages[2].getWidth(), 16, 0, 48);
            } else {
               this.drawRegion(this.labelImages[2], x + 51 - this.labelImages[2].getWidth() / 2, y + 2, this.labelImages[2].getWidth(), 16, 0, 16);

            }

         }
      }
   }

   /**
    * Any key first closes the highest-priority open overlay and resets dropTimer. Keys are read as
    * commands only when no overlay is open.
    */
   void handleKey8(int keyCode) {
      if (this.pendingHits[0] >= 0) {
         this.dropTimer = 0;
         this.pendingHits[0] = -1;
      } else if (this.pendingHits[1] >= 0)  {
         this.dropTimer = 0;
         this.pendingHits[1] = -1;
      } else if (this.pendingHits[2] >= 0) {
         this.dropTimer = 0;
         this.pendingHits[2] = -1;
      } else if (this.holdIndex >= 0) {
         this.dropTimer = 0;
         // Closing hold overlay 0 also clears cardIndex.
         if (this.holdIndex == 0) {
            this.cardIndex = -1;
         }

         this.holdIndex = -1;
      } else if (this.medalState >= 0) {
         this.dropTimer = 0;
         this.medalState = -1;
      } else  {
         if (this.levelUpState >= 0) {
            this.dropTimer = 0;
            this.levelUpState = -1;
         } else {
            switch(keyCode) {
            case -7: // right soft key
               this.freeGameImages();
               // The launcher character is rebuilt only when the chosen lane differs from
               // currentStage. Otherwise it keeps its current state.
               if (this.currentStage != this.laneIndex[0]) {
                  this.currentStage = this.laneIndex[0];
                  this.initCharacter(this.launcher, this.frames[this.currentStage], this.palette);
                  this.resetCharacter(this.launcher, 1);
               }

               // viewport2 is reset, then the screen is switched to state 11 with transitionDir 1.
               this.setForVec(this.viewport2, 0, 0, 10000);
               this.setIfVec(this.viewport2, 0, 0, 0);
               this.level2 = 0;
               this.transitionDir = 1;
               this.nextState = 11;
               break;
            case -5: // select
            case 49: // '1'
            case 50: // '2'
            case 53: // '5'
               // Keys '1' and '2' pick an option directly. Select and '5' confirm whichever option
               // confirmStep already holds.
               if (keyCode == 49) {
                  this.confirmStep = 0;
               } else if (keyCode == 50) {
                  this.confirmStep = 1;
               }

               // Option 0 moves on to phase3 13 with level2 and menuIndex reset. Option 1 leaves
               // through the same path as the right soft key and also plays sound 7.
               if (this.confirmStep == 0) {
                  this.phase3 = 13;
                  this.level2 = 0;
                  this.menuIndex = 0;
               } else {
                  if (this.currentStage != this.laneIndex[0]) {
                     this.currentStage = this.laneIndex[0];
                     this.initCharacter(this.launcher, this.frames[this.currentStage], this.palette);
                     this.resetCharacter(this.launcher, 1);
                  }

                  this.freeGameImages();
                  this.setForVec(this.viewport2, 0, 0, 10000);
                  this.setIfVec(this.viewport2, 0, 0, 0);
                  this.level2 = 0;
                  this.transitionDir = 1;
                  this.nextState = 11;
                  this.menu.playSound(7, 0, true);
               }
               break;
            case -4:
            case -3:
            case 52: // '4'
            case 54: // '6'
               // Left, right, '4' and '6' flip between the two options.
               if (this.confirmStep == 0) {
                  this.confirmStep = 1;
               } else {
                  this.confirmStep = 0;
               }
               break;
            case 42: // '*'
               if (this.hoverIndex >= 0) {
                  int index = this.difficulty * 3 + this.hoverIndex;
               }
            }
         }
      }


   }

   /**
    * Loads i_tree0..i_tree17 into arrowImages, so the array needs at least 18 slots. The
    * treesLoaded flag makes repeat calls do nothing until releaseTreeImages runs. It always
    * returns true.
    */
   boolean loadTreeImages() {
      if (this.treesLoaded == 0) {
         for (int i = 0; i < 18; ++i) {
            this.imageName = new StringBuffer().append("i_tree").append(i).toString();
            this.arrowImages[i] = this.loadImage(this.imageName);
         }

         this.treesLoaded = 1;
      }

      return true;
   }

   /**
    * Drops the tree image references and clears treesLoaded, so the next loadTreeImages loads them
    * again. It does nothing if the images are not loaded.
    */
   void releaseTreeImages() {
      if (this.treesLoaded == 1) {
         for (int i = 0; i < 18; ++i) {
            this.arrowImages[i] = null;
         }

         this.treesLoaded = 0;
      }

   }

}
