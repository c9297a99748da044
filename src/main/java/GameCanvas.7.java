import app.state.Attributes;
import app.state.Coords;
import model.Game;
import app.state.GameState;
import app.state.SaveRecord;
import app.state.Slots;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
  Font font;
  int lineHeight = 18;
  int expCost[] = {
    0, 300, 400, 400, 500, 500, 500, 500, 700, 700, 
    700, 700, 700
  };
  public final String backgroundNames[] = {
    "\u57fa\u672c", "\u4e07\u5723\u8282", "\u79cb\u5929", "\u5723\u8bde\u8282", "\u7eaa\u5ff5\u65e5"
  };
  Coords pointC;
  public final int maxExp[];
  Attributes viewport;
  Slots viewport2;
  Slots ballManager;
  SaveRecord frames[];
  GameState opponents[];
  int screenWidth;
  int screenHeight;
  int statusTextX;
  int statusTextY;
  int gameState;
  int slideStep;
  int frameCounter;
  String imageName;
  Game playerData;
  int playerCount;
  int difficulty;
  int mode;
  int laneIndex[];
  int cursorRow;
  int dialogState;
  int overlayState;
  int bgmOffset;
  int menuIndex;
  int bestScores[];
  int animFrame;
  int lastTick;
  Vector3 camera2;
  Vector3 backdrop2;
  Vector3 cameraB;
  int bonusTimer;
  public final int gridLayout[][];
  int gridIndex;
  int frameIndex;
  int bonusMul[];
  int blinkCounter;
  public final int conditionTable[][];
  int conditionValue;
  int cardIndex;
  int pageIndex;
  int cursorIndex2;
  public final String cardNames2[];
  public final int colorTable[][];
  int color[];
  int offsetX;
  int offsetY;
  int countdown;
  int lives;
  int bgmStep;
  int curIndex;
  Image iconImages3[];
  Image cardImagesB[];
  Image backImage;
  Image background;
  Image iconImage;
  Image panelImage;
  Image frameImages[];
  Image bgImages[];
  Image frameImage;
  Image digitImages2[];
  Image badgeImages4[];
  int flashCount;
  int charImagesLoaded;
  Image banners[];
  Image labelImages[];
  Image charImages[];
  int transitionDir;
  int freeTimer;
  int pulseState;
  int laneCount;
  String statusText;
  String hintText;
  public final int pageSpacing;
  public final int rowSpacing;
  public final int columnSpacing;
  Vector3 camera;

  void drawGoalText(int i, int j, int k, int l) {
    // Each k owns a block of 10 rows in conditionTable, e.g. k 2, l 4 reads row 24.
    int i1 = k * 10 + l;
    setColorRgb(0, 0, 0);
    switch (conditionTable[i1][0]) {
      case 0: // '\0'
        imageName = (new StringBuffer()).append("\u8FBE\u5230 '").append(conditionTable[i1][1]).append("\u5206'\u4EE5\u4E0A").toString();
        drawText(imageName, i, j, 272);
        break;

      case 1: // '\001'
        imageName = (new StringBuffer()).append("\u8FBE\u5230'").append(conditionTable[i1][1]).append("\u8FDE\u51FB'\u4EE5\u4E0A").toString();
        drawText(imageName, i, j, 272);
        break;

      case 2: // '\002'
        imageName = (new StringBuffer()).append("\u83B7\u5F97'\u91D1\u5E01 ").append(conditionTable[i1][1]).append("\u4E2A'\u4EE5\u4E0A").toString();
        drawText(imageName, i, j, 272);
        break;

      default:
        // conditions from 3 on ask for gems, coloured by colorTable
        imageName = (new StringBuffer()).append("\u83B7\u5F97").append(conditionTable[i1][1]).append("\u4E2A").toString();
        drawText(imageName, i - 70, j, 256);
        // l is reused for the text width; its first value is already folded into i1.
        l = font.stringWidth(imageName);
        // colorTable rows start at condition type 3, so type 3 reads row 0.
        color[0] = colorTable[conditionTable[i1][0] - 3][0];
        color[1] = colorTable[conditionTable[i1][0] - 3][1];
        color[2] = colorTable[conditionTable[i1][0] - 3][2];
        setColorRgb(color[0], color[1], color[2]);
        // The swatch sits 2 px after the text and the label 2 px after the swatch, e.g. a 40 px
        // text puts the swatch at i-28 and the label at i-14.
        fillScreenRect((i - 70 + l) + 2, j + 2, 12, 12);
        setColorRgb(0, 0, 0);
        drawRect((i - 70 + l) + 2, j + 2, 12, 12);
        drawText("\u5B9D\u77F3", (i - 70 + l) + 2 + 12 + 2, j, 256);
        break;
    }
  }

  void drawTaskText(int i, int j, int k, int l) {
    // Same row layout as drawGoalText, but the number shown is conditionValue rather than the
    // table value.
    int i1 = k * 10 + l;
    setColorRgb(0, 0, 0);
    switch (conditionTable[i1][0]) {
      case 0: // '\0'
        imageName = (new StringBuffer()).append("\u8FBE\u6210\u5206\u6570'").append(conditionValue).append("\u5206'").toString();
        drawText(imageName, i, j, 272);
        break;

      case 1: // '\001'
        imageName = (new StringBuffer()).append("\u8FBE\u6210'").append(conditionValue).append("\u4E2A\u8FDE\u51FB'").toString();
        drawText(imageName, i, j, 272);
        break;

      case 2: // '\002'
        imageName = (new StringBuffer()).append("\u83B7\u5F97\u4E86'").append(conditionValue).append("\u4E2A\u91D1\u5E01'").toString();
        drawText(imageName, i, j, 272);
        break;

      default:
        imageName = (new StringBuffer()).append("\u83B7\u5F97\u4E86").append(conditionValue).append("\u4E2A").toString();
        drawText(imageName, i - 76, j + 2, 256);
        l = font.stringWidth(imageName);
        color[0] = colorTable[conditionTable[i1][0] - 3][0];
        color[1] = colorTable[conditionTable[i1][0] - 3][1];
        color[2] = colorTable[conditionTable[i1][0] - 3][2];
        setColorRgb(color[0], color[1], color[2]);
        fillScreenRect((i - 76 + l) + 2, j + 8, 12, 12);
        setColorRgb(0, 0, 0);
        drawRect((i - 76 + l) + 2, j + 8, 12, 12);
        drawText("\u5B9D\u77F3", (i - 76 + l) + 2 + 12 + 2, j + 6, 256);
        break;
    }
  }
  
  void drawRewardSlot(int i, int j, int k, int l) {
    int i1 = k * 10 + l;
    drawRegion(labelImages[1], i - 11, j, 26, 13, 32, 22);
    drawRegion(panelImage, i - 30, j + 15 + 3, 13, 12, 90, 28);
    drawNumber(conditionTable[i1][2], i + 30, j + 15 + 3, 0, iconImages3[6]);
  }

  /**
   * The ten cards form two rows of five; number keys and the negative key codes are handled alike,
   * and cursor movement only applies on page 0.
   */
  void handleKey2(int i) {
    switch (i) {
      case 52: // '4'
      case -3: // '\375'
        // Left and right wrap over the whole 0 to 9 range.
        if (pageIndex == 0)
          if (cursorIndex2 > 0)
            cursorIndex2--;
          else
            cursorIndex2 = 9;
        break;

      case 54: // '6'
      case -4: // '\374'
        if (pageIndex == 0)
          if (cursorIndex2 < 9)
            cursorIndex2++;
          else
            cursorIndex2 = 0;
        break;

      case 53: // '5'
      case -5: // '\373'
        if (pageIndex == 0) {
          // only a card whose bit is not yet set for this difficulty can be picked
          if ((playerData.bValues[difficulty] & 1 << cursorIndex2) == 0) {
            pulseState = 2;
            laneCount = 0;
            cardIndex = cursorIndex2;
            dialogState = 0;
          }
        } else
          dialogState = 0;
        break;

      case 50: // '2'
      case -1: // '\377'
        if (pageIndex == 0) {
          // Up and down move a whole row and wrap, e.g. 2 minus 5 gives -3, then 7.
          cursorIndex2 -= 5;
          if (cursorIndex2 < 0)
            cursorIndex2 += 10;
        }
        break;

      case 56: // '8'
      case -2: // '\376'
        if (pageIndex == 0) {
          cursorIndex2 += 5;
          if (cursorIndex2 > 9)
            cursorIndex2 -= 10;
        }
        break;

      case 35: // '#'
        if (pageIndex == 0)
          pageIndex = 1;
        else
          pageIndex = 0;
        break;

      case -7: // '\371'
        dialogState = 0;
        break;
    }
  }

  boolean loadCharImages() {
    // The flag makes repeated calls load only once; the result is always true.
    if (charImagesLoaded == 0) {
      for (int i = 0; i < 8; i++) {
        imageName = (new StringBuffer()).append("i_CharSel").append(i).toString();
        charImages[i] = loadImage(imageName);
      }

      charImagesLoaded = 1;
    }
    return true;
  }

  void releaseCharImages() {
    // Dropping the references lets the eight images be reclaimed, and the cleared flag allows a
    // later reload.
    if (charImagesLoaded == 1) {
      for (int i = 0; i < 8; i++) {
        charImages[i] = null;
      }

      charImagesLoaded = 0;
    }
  }
  
  void setupCardSlide() {
    Vector3 localVector1 = new Vector3();
    Vector3 localVector2 = new Vector3();
    setBounds(viewport, 0, 3, 100, 100);
    setIfVec(ballManager, 0, 0, 0);
    setForVec(ballManager, 0, 0, 3000);
    camera2.first = 0;
    camera2.second = -1000;
    camera2.third = 0;
    updateTransform(ballManager, camera2);
    for (int i = 0; i < 2; i++) {
      // laneIndex picks both the frame record and the player state for each opponent.
      initCharacter(this.opponents[i], this.frames[this.laneIndex[i]], this.playerData.pStates[this.laneIndex[i]]);
      resetCharacter(this.opponents[i], 1);
      this.opponents[i].board.first = 0;
      this.opponents[i].board.second = 0;
      this.opponents[i].board.third = 0;
      // The two models stand at x 500 and x -500, 1000 ahead, each given the same 150 and up
      // vector.
      localVector1.first = (500 - i * 1000);
      localVector1.second = 0;
      localVector1.third = 1000;
      localVector2.first = 0;
      localVector2.second = 1000;
      localVector2.third = 0;
      this.opponents[i].map.copyFrom(buildMatrix(150, localVector1, localVector2));
    }
  }

  void drawPetCard(int i, int j, int k, int flag) {
    drawPanel(i, j, 100, 50, 0);
    // Slots sit 20 px apart in rows of 15; the target is capped at 230.
    int l = (k % 15) * 20;
    if (l > 230)
      l = 230;

    // The scroll eases halfway toward the target each call, e.g. 0 to 200 goes 100, 150, 175; with
    // integer halving it stops moving once the gap is below 2.
    if (l > scrollOffset)
      scrollOffset += (l - scrollOffset) / 2;
    else if (l < scrollOffset)
      scrollOffset += (l - scrollOffset) / 2;
    setClipRect(i + 5, j + 5, 90, 90);
    setColorRgb(255, 128, 128);
    drawSegment(i + 5, j + 35 + 6, (i + 90) + 5, j + 35 + 6);
    drawSegment(i + 5, j + 36 + 6, (i + 90) + 5, j + 36 + 6);
    setColorRgb(64, 64, 64);
    fillScreenRect(i + 10 + 1, j + 5 + 1, 75, 4);
    setColorRgb(255, 255, 0);
    fillScreenRect(i + 12 + (k % 15) * 17, j + 6 + 1, 5, 2);
    int i1 = 5;
    int j1 = 0;
    int k1 = 0;
    // Five slots are drawn, shifted by scrollOffset and clipped to the 90x90 window set above.
    for (int l1 = 0; l1 < i1; l1++) {
      j1 = (i + 20) + (l1 % 15) * 20 - scrollOffset;
      k1 = (j + 18) + (l1 / 15) * 20 + 4;
      if (l1 >= 15 && l1 < 30)
        k1++;
      else if (l1 >= 30 && l1 < 45)
        k1--;
      // An hScore of 0 uses the frame at x 60; the selected slot cycles four 15 px frames with
      // frameCounter.
      if (playerData.pStates[l1].hScore == 0)
        drawRegion(panelImage, j1, k1, 15, 17, 60, 41);
      else if (k == l1)
        drawRegion(panelImage, j1, k1, 15, 17, (frameCounter % 4) * 15, 41);
      else
        drawRegion(panelImage, j1, k1, 15, 17, 0, 41);
      if (k == l1)
        drawRegion(panelImage, j1 - 5, k1 - 10, 27, 21, 75, 40);
      if (l1 >= 13 && l1 < 15)
        drawRegion(panelImage, j1 + 3, k1 + 5, 6, 7, 95, 80);
    }

    setClipRect(0, 0, screenWidth, screenHeight);
    // the arrows blink
    if (frameCounter % 5 < 2)
      return;
    drawRegion(background, i - 18, (j + 41) - 25, 18, 18, 54, 0);
    drawRegion(background, i + 100, (j + 41) - 25, 18, 18, 36, 0);
  }

  void paintShop() {
    int slide = 0;
    setVector(backdrop2, -2500, 2800, 4000);
    setVector(cameraB, -800, 1000, 500);
    bonusTimer = 5;
    gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
    refreshLayout();
    // Slide-in: slide is computed before the step moves, so it runs 5, 4, ... 0 over successive
    // frames, and transitionDir clears on the frame that reaches 0.
    if (transitionDir == 0)
      slide = 0;
    else if (transitionDir == 1) {
      slide = 5 - slideStep;
      // On the first slide-in frame the lanes are taken from bestScores and the models are rebuilt
      // before anything reads them.
      if (slideStep == 0) {
        laneIndex[0] = bestScores[0];
        laneIndex[1] = bestScores[1];
        setupCardSlide();
      }
      if (slideStep < 5)
        slideStep++;
      else
        transitionDir = 0;
    } else if (transitionDir == -1) {
      // Slide-out runs slide upward from 0 to 5; once slideStep hits 0 the state switches to
      // freeTimer and a slide-in is armed for it.
      slide = 5 - slideStep;
      if (slideStep > 0)
        slideStep--;
      else {
        gameState = freeTimer;
        transitionDir = 1;
        if (gameState == 13)
          menuIndex = 0;
      }
    }
    // Every piece is offset by slide times a per-item step, e.g. the banner starts 50 px higher at
    // slide 5; bonusTimer 5 selects the gridLayout row and the banner frame at x 440.
    drawRegion(banners[3], statusTextX - 44, 10 - slide * 10, 88, 32, bonusTimer * 88, 0);
    drawImageAligned(frameImages[8], statusTextX - 44 + 44, 10 - slide * 10 + 16, 65552);
    drawCornerButton();
    if (playerCount == 1) {
      if (this.mode == 0) {
        drawRegion(this.charImages[0], this.statusTextX - 25 - slide * 25, this.statusTextY - 10 + slide * 20, 23, 24, 0, 0);
        drawRegion(this.charImages[0], this.statusTextX + 2 + slide * 25, this.statusTextY - 10 + slide * 20, 23, 22, 0, 26);
      }
      else {
        drawRegion(this.charImages[0], this.statusTextX - 25 - slide * 25, this.statusTextY - 9 + slide * 20, 23, 23, 0, 50);
        drawRegion(this.charImages[0], this.statusTextX + 2 - slide * 25, this.statusTextY - 9 + slide * 20, 23, 23, 0, 74);
      }
    }

    int i = this.statusTextX - 108 - slide * 50;
    int j = this.statusTextY - 98;
    drawPetDetail(i, j, laneIndex[0], opponents[0]);
    if (playerCount == 1)
      drawRegion(charImages[1], i, j, 42, 18, 0, 8);
    // The marker shows only when the lane's count is 0 or more.
    if (cursorRow == 0 && playerData.pStates[laneIndex[0]].count >= 0) {
      i += 175;
      j += 82;
      drawRegion(panelImage, i - 2, j + 2, 12, 12, 42, 68);
      drawRegion(panelImage, i + 13 - 1, j + 1, 26, 14, 53, 14);
    }
    
    if (this.playerCount == 1) {
      if (this.mode == 0) {
        drawDifficulty(this.difficulty, this.statusTextX - 75, this.screenHeight - 50);
      }
      if (this.cursorRow >= 1) {
        int k = this.statusTextX - 108 + slide * 50;
        int l = this.statusTextY + 25;
        drawSecondPetDetail(k, l, this.laneIndex[1], this.opponents[1]);
        drawRegion(this.charImages[1], k + 188 - 14, l - 11, 44, 17, 0, 26);
        if ((this.cursorRow == 1) && (this.playerData.pStates[this.laneIndex[1]].count >= 0)) {
          k += 175;
          l += 65;
          drawRegion(this.panelImage, k - 2, l + 2, 12, 12, 42, 68);
          drawRegion(this.panelImage, k + 13 - 1, l, 26, 14, 53, 14);
        }
      }
    }

    if (this.cursorRow == 0) {
      drawPetCard(statusTextX + slide * 20, statusTextY + 30, laneIndex[0], 0);
    }
    else if (this.cursorRow == 1) {
      drawPetCard(statusTextX + slide * 20, statusTextY - 100, laneIndex[1], 1);
    }

    if (this.playerCount == 0) {
      int i1 = this.statusTextX - 100 - slide * 20;
      int j1 = this.statusTextY + 10;
      this.imageName = (new StringBuffer()).append("").append(this.frames[this.laneIndex[0]].nameB).toString();
      setColorRgb(0, 0, 0);
      drawWrappedText(this.imageName, i1 - 9, j1, 90, 17);
    }

    drawStatusIcon(8, this.screenHeight - 23 + slide * 10);
    if (this.cursorRow < 2) {
      drawRegion(this.panelImage, this.statusTextX - 24 + 20 - 5, this.screenHeight - 20 + slide * 5, 27, 14, 0, 0);
    }
    else {
      int k = statusTextY + slide * 50;
      drawPanel(statusTextX - 100, k - 80, 200, 160, 1);
      setColorRgb(0, 0, 0);
      drawText("- \u9009\u62e9\u80cc\u666f\u97f3 -", statusTextX, k - 60, 272);
      System.out.println((new StringBuffer()).append("000OP_BGM==").append(playerData.modeE).toString());
      if (playerData.modeE <= 9)
        imageName = (new StringBuffer()).append("[ \u80cc\u666f\u97f3 ").append(playerData.modeE + 1).append(" ]").toString();
      drawText(imageName, statusTextX, k - 60 + lineHeight + 5, 272);
      setColorRgb(0, 0, 0);
      drawText("- \u9009\u62e9\u80cc\u666f -", statusTextX, k, 272);
      // hCount indexes both bgImages and the five backgroundNames, so it must stay within 0 to 4.
      drawImageAligned(bgImages[playerData.hCount], statusTextX - 35, k + lineHeight * 3 / 2 + 5, 65552);
      imageName = (new StringBuffer()).append("[").append(backgroundNames[playerData.hCount]).append("]").toString();
      drawText(imageName, statusTextX + 20, k + lineHeight + 5, 272);
      // bgmOffset moves both arrows 60 px per row; (lineHeight-18)/2 centres the 18 px arrow and
      // is 0 at the current line height.
      drawRegion(background, statusTextX - 78, k - 60 + lineHeight + 5 + (lineHeight - 18) / 2 + bgmOffset * 60, 18, 18, 54, 0);
      drawRegion(background, statusTextX + 60, k - 60 + lineHeight + 5 + (lineHeight - 18) / 2 + bgmOffset * 60, 18, 18, 36, 0);
    }
    if (overlayState == 1) {
      drawOverlayPanel();
    } else if (dialogState == 1) {
      // The taller 140 px panel makes room for the red wrapped line drawn further down under the
      // same condition; keep both conditions identical.
      if ((laneIndex[cursorRow] < 5) && (playerData.pStates[laneIndex[cursorRow]].count >= 3)) {
          drawPanel(statusTextX - 100, statusTextY - 70, 200, 140, 2);
      } else {
          drawPanel(statusTextX - 100, statusTextY - 70, 200, 104, 2);
      }      
      setColorRgb(0, 0, 0);
      imageName = (new StringBuffer()).append("'").append(opponents[cursorRow].owner.nameA).append("'").toString();
      drawText(imageName, statusTextX, statusTextY - 60, 272);
      drawText("\u8981\u8d2d\u4e70\u5ba0\u7269\u5417?", statusTextX, statusTextY - 40, 272);
      // expCost has 13 entries, so lanes 0 to 12 are valid here.
      imageName = (new StringBuffer()).append("(\u6d88\u8017").append(expCost[laneIndex[cursorRow]]).append("\u4e2a\u91d1\u5e01)").toString();
      drawText(imageName, statusTextX, statusTextY - 25 + 3, 272);
      if ((laneIndex[cursorRow] < 5) && (playerData.pStates[laneIndex[cursorRow]].count >= 3)) {
        imageName = (new StringBuffer()).append("\u5b8c\u6210'").append(cardNames2[laneIndex[cursorRow] - 3]).append("'\u5361\u7247\u65f6\u4e5f\u80fd\u83b7\u5f97.").toString();
        setColorRgb(255, 0, 0);
        drawWrappedText(imageName, statusTextX - 80, statusTextY - 5 + 6, 160, lineHeight + 2);
      }
    } else if (dialogState == 2) {
      drawPanel(statusTextX - 100, statusTextY - 70, 200, 140, 1);
      setColorRgb(0, 0, 0);
      setColorRgb(0, 0, 0);
      drawWrappedText("이벤트 참여를 통해 받으실 수 있습니다.(이벤트 공지를 확인하세요.)", statusTextX - 80, statusTextY - 40, 160, 17);
    } else if (dialogState == 4) {
      drawPanel(statusTextX - 100 - 10, statusTextY - 50, 220, 110, 1);
      setColorRgb(0, 0, 0);
      imageName = (new StringBuffer()).append("\u83b7\u5f97\u4e86\u5ba0\u7269'").append(opponents[cursorRow].owner.nameA).append("'").toString();
      drawText(imageName, statusTextX, statusTextY - 30, 65552);
      imageName = (new StringBuffer()).append("").append(opponents[cursorRow].owner.nameB).toString();
      drawWrappedText(imageName, (statusTextX - 80) - 20, statusTextY - 20, 180, lineHeight + 2);
      imageName = (new StringBuffer()).append("(\u58f0\u671b\u503c +1/ \u58f0\u671b\u503c:").append(playerData.gotoCount).append(")").toString();
      drawText(imageName, statusTextX, statusTextY + 20 + 7, 65552);
    }
  }

  void drawPetStats(int i, int j, GameState gamestate) {
    // Four stat columns 13 px apart; each bar rises 2 px per point from a fixed base, e.g. a value
    // of 10 draws 20 px.
    for (int k = 0; k < 4; k++) {
      drawRegion(backImage, i + k * 13, j + 45, 12, 12, k * 12, 0);
      if (k == 0)
        setColorRgb(255, 108, 88);
      else if (k == 1)
        setColorRgb(248, 162, 89);
      else if (k == 2)
        setColorRgb(98, 134, 158);
      else if (k == 3)
        setColorRgb(100, 158, 99);
      int i1 = gamestate.owner.headerB[k] * 2;
      // A coloured frame, then a black inset, then the gold bar, so the frame shows as an outline
      // around it.
      fillScreenRect(i + k * 13, j + 41 - i1, 12, i1 + 4);
      setColorRgb(0, 0, 0);
      fillScreenRect(i + 1 + k * 13, (j + 42) - i1, 10, i1 + 2);
      if (k == 0)
        setColorRgb(251, 54, 0);
      else if (k == 1)
        setColorRgb(244, 218, 0);
      else if (k == 2)
        setColorRgb(10, 188, 252);
      else if (k == 3)
        setColorRgb(157, 246, 4);
      i1 = gamestate.selected.gold[k] * 2;
      fillScreenRect(i + 2 + k * 13, j + 43 - i1, 8, i1);
      drawNumber(gamestate.selected.gold[k], i + 9 + k * 13, j + 37, 0, cardImagesB[0]);
      i1 = gamestate.owner.headerB[k] * 2;
      drawNumber(gamestate.owner.headerB[k], i + 9 + k * 13, j + 44 - i1, 0, cardImagesB[3]);
    }
  }

  void drawPetDetail(int i, int j, int k, GameState gamestate) {
    // The panel is a 77 px left piece, twelve 10 px tiles and a 22 px cap at i+197, which is 77
    // plus 120.
    drawRegion(charImages[2], i, j, 77, 85, 0, 0);
    for (int l = 0; l < 12; l++)
      drawRegion(charImages[3], (i + 77) + l * 10, j, 10, 80, 0, 0);

    drawRegion(charImages[3], i + 197, j, 22, 80, 0, 0);
    // Anything but checksum 105 shows only the wrapped message and returns early, so neither the
    // stats nor the 3D model are drawn for that entry.
    if (gamestate.owner.checksum != 105) {
      setColorRgb(0, 0, 0);
      drawWrappedText("\u4fee\u590d\u5ba0\u7269\u4ee5\u540e\u624d\u80fd\u4f7f\u7528.", i + 80, j + 10, 100, 17);
      return;
    }
    drawRegion(charImages[1], i + 80, j + 5, 25, 12, 44, 0);
    setColorRgb(0, 0, 0);
    drawRegion(charImages[7], i + 80, j + 15 + 3, charImages[7].getWidth(), 15, 0, indexOfTypeName(gamestate.owner.nameA));
    drawRegion(charImages[1], i + 80, j + 35, 25, 11, 44, 23);
    drawNumber(gamestate.selected.exp, (i + 120) + 17, (j + 34) + 1, 2, iconImages3[4]);
    drawRegion(charImages[1], i + 78, (j + 70) - 1, 25, 11, 44, 12);
    setColorRgb(0, 0, 0);
    fillScreenRect(i + 105, j + 70, 102, 8);
    // Bar width is agility scaled to 100 px against maxExp for the current exp, e.g. agility 50
    // with a max of 200 gives 50 px inside the 102 px black track; maxExp[exp] must not be zero.
    int j1 = (gamestate.selected.agility * 100) / maxExp[gamestate.selected.exp];
    setColorRgb(255, 144, 0);
    fillScreenRect(i + 106, j + 70 + 1, j1, 6);
    drawNumber(gamestate.selected.agility, i + 106 + 15 + 26, j + 70 + 2, 0, cardImagesB[1]);
    // The max value is printed only below exp 20.
    if (gamestate.selected.exp < 20)
      drawNumber(maxExp[gamestate.selected.exp], i + 106 + 15 + 26 + 23, j + 70 + 2, 0, cardImagesB[1]);
    setColorRgb(255, 255, 255);
    drawLine(i + 153, j + 70 + 2, i + 150, j + 70 + 2 + 5);
    drawRegion(iconImage, i + 80, j + 50 + 1, 20, 11, 144, 0);
    for (int k1 = 0; k1 < 3; k1++) {
      // Dividing by 10000 gives an icon id: 1 to 10 pick their own 12 px frame (id 3 reads from x
      // 24), 11 to 28 share x 120, 29 and up use x 132, and 0 or below draws nothing.
      int l1 = gamestate.owner.triple[k1] / 10000;
      if (l1 > 0) {
        if (l1 < 11)
          drawRegion(iconImage, i + 105 + k1 * 14, j + 50, 12, 12, l1 * 12 - 12, 0);
        else if (l1 < 29)
          drawRegion(iconImage, i + 105 + k1 * 14, j + 50, 12, 12, 120, 0);
        else
          drawRegion(iconImage, i + 105 + k1 * 14, j + 50, 12, 12, 132, 0);
      }
    }

    drawPetStats(i + 155, j + 10, gamestate);
    setBounds(viewport, 0, 3, 100, 100);
    // The viewport's attack and defense fields receive the screen position the model is drawn at,
    // (i+40, j+50), so they must be set after setBounds and before renderCharacter.
    viewport.attack = (i + 40);
    viewport.defense = (j + 50);
    setIfVec(ballManager, 0, 0, 0);
    setForVec(ballManager, 0, 0, 3000);
    camera2.first = 0;
    camera2.second = -1000;
    camera2.third = 0;
    updateTransform(ballManager, camera2);
    advanceAnimation(gamestate);
    renderCharacter(gamestate, ballManager, viewport);
  }
}
