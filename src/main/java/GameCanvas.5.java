import app.state.Attributes;
import engine.Pet;
import app.state.Slots;
import engine.Sprite;
import app.state.Vector3;
import engine.Point2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Main-menu and help screens of the canvas. Both slide in and out over five steps of slideStep,
 * and nextState picks the screen that follows.
 */
class GameCanvas extends Canvas implements Runnable {
  int curIndex;
  int lastDirection;
  int transitionDir;
  int rotation;
  String imageName;
  int dialogState;
  int menuSel;
  int frameIndex2;
  int screenHeight;
  int slideStep;
  int frameCounter;
  SplashScreen menu;
  Image background;
  boolean hasSavedGame = true;
  int confirmStep;
  int aboutPage;
  int idleTimer;
  int offsetX;
  int baseY;
  Image panelImage;
  int fromMenu;
  Image[] frameImages;
  Image[] shellImages;
  Image[] bannerImages;
  Image frameImage2 = null;
  Image[] iconImages2;
  Image[] badgeImages4;
  Image[] iconImages3;
  int bonusTimer;
  int freeTimer;
  int blinkCounter;
  String statusText;
  Sprite[] cannons;
  Image[] banners;
  Slots coinManager;
  Pet launcher;
  int gridIndex;
  int playerCount;
  Attributes viewport;
  int[][] boardLayout;
  int[] boardPositions;
  int[] altSlotIndexes;
  Vector3 camera2;
  Point2 pointC;
  Point2 pointD;
  int lineHeight = 18;
  int[] barSpeeds;
  Attributes backdrop3;
  int moveStep;
  int changed;
  int nextState;
  int resumeScreen;
  int centerX;
  int centerY;
  int lives;
  Vector3 cloudPos;
  Vector3 backdrop2;
  Vector3 cameraB;
  public final int tileSize;
  public final int[][] gridLayout;

  void drawMenu() {
    int dx;
    // Slide-in: dx drops from 5 to 0 as slideStep climbs to 5. dx is taken before the step
    // changes, so the first frame still draws fully offset.
    if (transitionDir == 1) {
      dx = 5 - slideStep;
      if (slideStep < 5) {
        slideStep++;
        changed = 1;
        moveStep = 2;
        lastDirection = 0;
      } else {
        transitionDir = 0;
      }
    } else if (transitionDir == -1) {
      dx = 5 - slideStep;
      changed = 1;
      if (moveStep < 2) {
        moveStep++;
      } else {
        moveStep = 2;
      }
      if (slideStep > 0) {
        slideStep--;
      } else {
        // Items 0 and 1 lead to the same state here. They differ only in the save checks made when
        // select is pressed.
        switch (menuSel) {
          case 0:
            playerCount = 0;
            nextState = 10;
            break;
          case 1:
            playerCount = 0;
            nextState = 10;
            break;
          case 2:
            idleTimer = 0;
            nextState = 5;
            break;
          case 3:
            menu.dialogState = 2;
            menu.loadDialogImages();
            nextState = 101;
            break;
          case 4:
            idleTimer = 0;
            nextState = 6;
            break;
          case 5:
            // This must run before nextState is overwritten below, or the screen to return to is
            // lost.
            resumeScreen = nextState;
            idleTimer = 0;
            blinkCounter = 0;
            nextState = 7;
            break;
          case 6:
            dialogState = 0;
            idleTimer = 0;
            lives = 0;
            nextState = 9;
            break;
          case 7:
            menu.dialogState = 0;
            menu.loadDialogImages();
            nextState = 100;
            break;
        }
        // A single subtraction keeps rotation in 0..5 only while rotation plus the added amount
        // stays below 12.
        rotation += randomRange(1, 4);
        if (rotation >= 6) {
          rotation -= 6;
        }
        transitionDir = 1;
      }
    } else {
      dx = 0;
    }
    setVector(cameraB, 0, 0, 0);
    setVector(backdrop2, 0, 0, 4000);
    bonusTimer = menuSel;
    System.out.println(new StringBuffer().append("Mian==").append(menuSel).toString());
    // bonusTimer indexes gridLayout rows 0..7 and the banners[3] header tile at x = bonusTimer *
    // 88. For example, item 7 reads x 616.
    if (bonusTimer > 7) {
      bonusTimer = 7;
    }
    gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
    updateView();
    setOffset(centerX + 60 + dx * 20, centerY + 100);
    if (moveStep == 0) {
      if (changed != 0) {
        changed = 0;
      }
    }
    // (frameCounter % 120) * 3 sweeps 0..357, so this sway repeats every 120 frames.
    launcher.position.x = -400 + ((300 * sin((frameCounter % 120) * 3)) >> 10);
    launcher.position.y = -800;
    launcher.position.z = 400;
    // The unary minus binds before >>, and the arithmetic shift rounds toward negative infinity.
    // So this can differ by one from the negated offset used for the launcher.
    cloudPos.x = -(300 * sin((frameCounter % 120) * 3)) >> 10;
    cloudPos.y = 0;
    cloudPos.z = 500;
    camera2.x = 0;
    camera2.y = -1000;
    camera2.z = 0;
    launcher.transform.set(buildMatrix(100, cloudPos, camera2));
    advanceAnimation(launcher);
    renderCharacter(launcher, coinManager, backdrop3);
    int ang = (frameCounter % 60) * 6;
    int ox;
    int oy;
    ox = centerX + 26 + (cos(ang) >> 7);
    oy = (centerY - 128) + (sin(ang) >> 8) - dx * 25;
    drawRegion(banners[4], ox, oy, 19, 18, 0, 0);
    ox = centerX - 100 + (sin(ang) >> 7);
    oy = (centerY - 104) + (sin(ang) >> 6) - dx * 20;
    drawRegion(banners[5], ox, oy, 27, 28, 0, 0);
    ox = centerX + 56 + (sin(ang) >> 6);
    oy = (centerY - 120) + (cos(ang) >> 7) - dx * 15;
    drawRegion(banners[6], ox, oy, 39, 38, 0, 0);
    ang = ((frameCounter % 10) * 36);
    ox = centerX + 15 + dx * 20;
    oy = (centerY - 50) + (cos(ang + 80) >> 9) - dx * 20;
    drawRegion(banners[3], ox, oy, 88, 32, bonusTimer * 88, 0);
    // frameImages has no entry for item 3, whose label comes from menu.menuImages. Items 4..7
    // therefore use frameImages[menuSel - 1], for indexes 0..6.
    if (menuSel <= 2) {
      drawImageAligned(frameImages[menuSel], ox + 44, oy + 16, 65552);
    } else if (menuSel == 3) {
      drawImageAligned(menu.menuImages[2], ox + 44, oy + 16, 65552);
    } else {
      drawImageAligned(frameImages[menuSel - 1], ox + 44, oy + 16, 65552);
    }
    ox = (centerX - 90) - dx * 20;
    // Rows are 30 px apart. Each label has its own x offset, and the two cursor frames are placed
    // around it by hand.
    for (int i = 0; i <= 7; i++) {
      oy = (centerY - 90) + i * 30;
      int pox;
      if (i == 0) {
        if (menuSel == 0) {
          pox = ox + 6;
          // The cursor animates through four 15 px frames at source y 41.
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = ox + 90 + 6;
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        // Labels are 22 px strips of banners[1] at source y 0, 22, 44, 66, 88, 110 and 132. Row 3
        // is drawn from menu.menuImages, so it takes no strip.
        drawRegion(banners[1], ox + 20 + 6, oy, 63, 22, 0, 0);
      } else if (i == 1) {
        if (menuSel == 1) {
          pox = (ox - 10);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          drawRegion(panelImage, ox + 80, oy, 15, 17, (frameCounter % 4) * 15,
                     41);
        }
        drawRegion(banners[1], ox + 10, oy, 63, 22, 0, 22);
      } else if (i == 2) {
        if (menuSel == 2) {
          pox = (ox + 10);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = (ox + 100);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        drawRegion(banners[1], ox + 30, oy, 63, 22, 0, 44);
      } else if (i == 3) {
        if (menuSel == 3) {
          pox = (ox + (-15) + 5);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = (ox + 72 + 5);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        if (menuSel == 3) {
          drawImageAligned(menu.menuImages[1], ox + 10, oy, 0);
        } else {
          drawImageAligned(menu.menuImages[0], ox + 10, oy, 0);
        }
      } else if (i == 4) {
        if (menuSel == 4) {
          pox = (ox + (-15));
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = (ox + 72);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        drawRegion(banners[1], ox + 5, oy, 63, 22, 0, 66);
      } else if (i == 5) {
        if (menuSel == 5) {
          pox = (ox + 15 + (-9));
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = (ox + 90);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        drawRegion(banners[1], ox + 35 + (-10), oy, 63, 22, 0, 88);
      } else if (i == 6) {
        if (menuSel == 6) {
          pox = (ox + (-20));
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
          pox = (ox + 65);
          drawRegion(panelImage, pox, oy, 15, 17, (frameCounter % 4) * 15, 41);
        }
        drawRegion(banners[1], ox, oy, 63, 22, 0, 110);
      } else if (i == 7) {
        if (menuSel == 7) {
          pox = ox;
          drawRegion(panelImage, pox, oy + 5, 15, 17, (frameCounter % 4) * 15,
                     41);
          pox = ox + 85;
          drawRegion(panelImage, pox, oy + 5, 15, 17, (frameCounter % 4) * 15,
                     41);
        }
        drawRegion(banners[1], ox + 20, oy + 5, 63, 22, 0, 132);
      }
    }
    if (dialogState == 1) {
      // With lineHeight 18 this panel is 96 px tall. The one below is 70 px.
      drawPanel(centerX - 100, centerY - 50, 200, lineHeight * 4 + 24, 2);
      setColorRgb(0, 0, 0);
      drawText("要重新开始游戏吗?", centerX, centerY - 32, 272);
      drawText("(保存的数据将丢失!)", centerX,
               (centerY - 32 + lineHeight + 4), 272);
    } else if (dialogState == 2) {
      drawPanel(centerX - 100, centerY - 50, 200, lineHeight * 3 + 16, 1);
      setColorRgb(0, 0, 0);
      drawText("没有保存的游戏!", centerX, centerY - 32, 272);
    }
  }

  // Negative key codes: -1/-2/-3/-4 arrows, -5 select, -7 right soft key
  void handleKeyAction(int keyCode) {
    if (dialogState == 1) {
      switch (keyCode) {
        // Key 1 restarts at once, whatever confirmStep holds.
        case KEY_NUM1:
          resetSave();
          playerCount = 0;
          nextState = 10;
          hasSavedGame = false;
          confirmStep = 0;
          dialogState = 0;
          break;
        // Left and right toggle confirmStep between 0 and 1.
        case -4:
        case 54:
          if (confirmStep != 0) {
            confirmStep = 0;
          } else {
            confirmStep = 1;
          }
          break;
        case -3:
        case KEY_NUM4:
          if (confirmStep != 0) {
            confirmStep = 0;
          } else {
            confirmStep = 1;
          }
          break;
        case -5:
        case KEY_NUM5:
          // Select wipes the save only when confirmStep is 0. The dialog opens with confirmStep 1,
          // so an immediate select just closes it.
          if (confirmStep == 0) {
            resetSave();
            playerCount = 0;
            nextState = 10;
            hasSavedGame = false;
          }
          confirmStep = 0;
          dialogState = 0;
          break;
        case -7:
        case 50:
          confirmStep = 0;
          dialogState = 0;
          break;
      }
      return;
    }
    if (dialogState == 2) {
      switch (keyCode) {
        case -7:
        case -5:
        case KEY_NUM5:
          confirmStep = 0;
          dialogState = 0;
          break;
      }
      return;
    }
    switch (keyCode) {
      // Selection wraps within 0..7, matching the eight rows drawn by drawMenu.
      case -1:
      case 50:
        if (menuSel > 0) {
          menuSel--;
        } else {
          menuSel = 7;
        }
        // drawMenu resets changed to 0 on its next frame while moveStep stays 0.
        changed = 3;
        moveStep = 0;
        lastDirection = -1;
        break;
      case -2:
      case 56:
        if (menuSel < 7) {
          menuSel++;
        } else {
          menuSel = 0;
        }
        changed = 3;
        moveStep = 0;
        lastDirection = 1;
        break;
      case -5:
      case KEY_NUM5:
        // Item 0 asks for confirmation only when a save exists. Item 1 refuses with dialog 2 when
        // none exists.
        if (menuSel == 0) {
          if (hasSavedGame) {
            confirmStep = 1;
            dialogState = 1;
          } else {
            transitionDir = -1;
          }
        } else if (menuSel == 1) {
          if (hasSavedGame) {
            transitionDir = -1;
          } else {
            confirmStep = 0;
            dialogState = 2;
          }
        } else {
          transitionDir = -1;
        }
        break;
    }
  }

  /**
   * Help pages are numbered 0..22 in idleTimer. The header reuses menu item 2's header tile (x 176
   * = 2 * 88) and its frameImages[2] label.
   */
  void drawHelpPage() {
    setVector(backdrop2, -2500, -2800, 4000);
    setVector(cameraB, -800, -1000, 500);
    bonusTimer = 2;
    gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1],
                        gridLayout[bonusTimer][2]);
    updateView();
    int dx;
    if (transitionDir == 1) {
      dx = 5 - slideStep;
      if (slideStep < 5) {
        slideStep++;
      } else {
        transitionDir = 0;
      }
    } else if (transitionDir == -1) {
      dx = 5 - slideStep;
      if (slideStep > 0) {
        slideStep--;
      } else {
        // The return skips drawing for this one frame. The next screen comes from freeTimer, which
        // the help key handler sets.
        nextState = freeTimer;
        transitionDir = 1;
        return;
      }
    } else {
      dx = 0;
    }
    int ox = (centerX - 44);
    int oy = (10 + (-10) * dx);
    drawRegion(banners[3], ox, oy, 88, 32, 176, 0);
    drawImageAligned(frameImages[2], ox + 44, oy + 16, 65552);
    oy = ((screenHeight - 40) + 10 * dx);
    int _cx = centerX;
    drawRegion(background, (_cx - 103 + 27), oy - 2, 18, 18, 2 * 27, 0);
    drawRegion(background, (_cx + 85 - 27), oy - 2, 18, 18, 2 * 18, 0);
    _cx = (centerX + -5);
    // Shown as "page n / 23". The 23 must stay equal to the last page index, 22, plus one.
    drawNumber(idleTimer + 1, _cx, oy + 2, 0, iconImages3[4]);
    drawNumber(23, (_cx + 30), oy + 2, 0, iconImages3[4]);
    drawRegion(panelImage, _cx + 3, oy + 1, 5, 11, 103, 28);
    setColorRgb(0, 0, 0);
    switch (idleTimer) {
      case 0:
        drawText("[游戏简介]", centerX, centerY - 80, 272);
        drawWrappedText("一款男女老少都喜欢的小游戏合集.", centerX - 80,
                        centerY - 80 + (lineHeight + 6), 160, lineHeight + 3);
        break;
      case 1:
        drawText("[多样的小游戏]", centerX, centerY - 80, 272);
        drawWrappedText("由9款单人游戏以及2款双人游戏组成.开启新游戏时需要一定的金币.", centerX - 80,
                        (centerY - 80 + (lineHeight + 6)), 160, lineHeight + 3);
        break;
      case 2:
        drawText("[单人模式和双人模式]", centerX, centerY - 80, 272);
        drawText("-单人模式-", centerX, (centerY - 80 + (lineHeight + 6)),
                 272);
        drawWrappedText("自己进行,可选择普通或高难二种模式.", centerX - 80,
                        centerY - 80 + (lineHeight * 2 + 9), 160, lineHeight + 3);
        drawText("-双人模式-", centerX, (centerY + 20), 272);
        drawWrappedText("分为与朋友合作或是相互竞争二种模式.", centerX - 80,
                        centerY + 20 + (lineHeight + 3), 160, lineHeight + 3);
        break;
      case 3:
        drawText("[金币]", centerX, centerY - 80, 272);
        drawWrappedText("进行游戏时会获得金币.使用金币可以开启新的游戏和获得新的宠物.", centerX - 80,
                        centerY - 80 + (lineHeight + 6), 160, lineHeight + 3);
        break;
      case 4:
        drawText("[宠物能力属性]", centerX, centerY - 80, 272);
        drawText("红:提高金币的出现率", centerX - 80, (centerY - 80 + (6) +
                 ((lineHeight + 3) * 1)), 256);
        drawText("黄:加快反应速度", centerX - 80, (centerY - 80 + (6) +
                 ((lineHeight + 3) * 2)), 256);
        drawText("蓝:提高跳跃高度", centerX - 80, (centerY - 80 + (6) +
                 ((lineHeight + 3) * 3)), 256);
        drawText("绿:提升移动速度", centerX - 80, (centerY - 80 + (6) +
                 ((lineHeight + 3) * 4)), 256);
        break;
      case 5:
        drawText("[连击]", centerX, centerY - 80, 272);
        drawWrappedText("每款小游戏都有达成连击的条件,达成连击一定次数后,获得的分数将随之增加.",
                        centerX - 80, (centerY - 80 + (lineHeight + 6)), 160, lineHeight +
                        3);
        break;
      case 6:
        drawText("[宝石]", centerX, centerY - 80, 272);
        drawWrappedText("游戏中共有3种颜色不同的宝石.是培育幸福之树所须的重要宝物.", centerX - 80,
                        centerY - 80 + (lineHeight + 6), 160, lineHeight + 3);
        drawWrappedText("收集的宝石越多,则幸福之树的增长速度越快,最终让整个世界都变得和谐美好.", centerX -
                        80, centerY + 4,
                        160, lineHeight + 3);
        break;
      case 7:
        drawText("[幸福之树]", centerX, centerY - 80, 272);
        drawWrappedText("通过游戏中各类任务来培育幸福之树.", centerX - 80,
                        centerY - 80 + (lineHeight + 6), 160, lineHeight + 3);
        drawWrappedText("幸福之树在开始的时候只是一颗种子,通过培育最终将长成参天大树.", centerX -
                        80, centerY - 20 + 7,
                        160, lineHeight + 3);
        break;
      case 8:
        drawText("[任务]", centerX, centerY - 80, 272);
        drawWrappedText("分为隐藏任务与可选择任务.", centerX - 80,
                        centerY - 80 + (lineHeight + 2), 160, lineHeight + 3);
        drawWrappedText("隐藏的任务可以通过提示了解,选择任务则是在游戏开始时按#键获得信息.", centerX -
                        80, centerY - 40 + 20,
                        160, lineHeight + 3);
        break;
      // Pages 18-19 and 20-21 show the same two altSlotIndexes entries, with 1 and 11 as the
      // second argument.
      case 18:
      case 19:
        drawInfoPanel(altSlotIndexes[idleTimer - 18], 1, true);
        break;
      case 20:
      case 21:
        drawInfoPanel(altSlotIndexes[idleTimer - 20], 11, true);
        break;
      case 22:
        drawText("[保存说明]", centerX, centerY - 80, 272);
        drawWrappedText("每当您的分数达到一个新的高度或者开启了某些新的功能，系统都会为您自动保存数据。", centerX - 80,
                        centerY - 80 + (lineHeight + 6), 160, lineHeight + 3);
        break;
      // Pages 9..17 map to boardPositions[0..8], so that array needs at least nine entries.
      case 16:
      case 17:
      case 15:
      case 14:
      case 13:
      case 12:
      case 11:
      case 10:
      case 9:
        drawInfoPanel(boardPositions[idleTimer - 9], 0, true);
        break;
    }
    drawCornerButton();
  }

  void handleHelpKey(int keyCode) {
    switch (keyCode) {
      case -7:
        // Resetting the page here makes help reopen on page 0.
        idleTimer = 0;
        // The exit target depends on fromMenu: state 4 when it is 0, otherwise 13.
        if (fromMenu == 0) {
          freeTimer = 4;
        } else {
          freeTimer = 13;
        }
        transitionDir = -1;
        break;
      case -3:
      case 52:
        if (idleTimer > 0) {
          idleTimer--;
        } else {
          // The 0..22 wrap must match the last case in drawHelpPage.
          idleTimer = 22;
        }
        break;
      case -4:
      case 54:
        if (idleTimer < 22) {
          idleTimer++;
        } else {
          idleTimer = 0;
        }
        break;
    }
  }

  boolean loadImages3() {
    // frameIndex2 records whether the four i_Op images are loaded (1) or not (0), so repeated
    // calls load them only once. This always returns true.
    if (frameIndex2 == 0) {
      for (int i = 0; i < 4; i++) {
        imageName = new StringBuffer().append("i_Op").append(i).toString();
        shellImages[i] = loadImage(imageName);
        System.out.println(new StringBuffer()
                           .append("Img_Op[i] ============ ")
                           .append(shellImages[i])
                           .toString());
      }
      frameIndex2 = 1;
    }
    return true;
  }

  void unloadImages4() {
    // Clearing the references lets the images be garbage-collected. The flag reset allows
    // loadImages3 to load them again.
    if (frameIndex2 == 1) {
      for (int i = 0; i < 4; i++) {
        shellImages[i] = null;
      }
      frameIndex2 = 0;
    }
  }
}
