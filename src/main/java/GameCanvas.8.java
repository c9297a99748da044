import app.state.Attributes;
import app.state.Coords;
import app.state.GameState;
import app.state.SaveRecord;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
  SoundPlayer menu = null;
  int charWidth = 19;
  int lineHeight = 18;
  /**
   * The cost of each lane, indexed by laneIndex and taken from tryCount on purchase. Every lane
   * that can be reached needs an entry here.
   */
  int[] expCost = {0, 300, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 700};
  Coords pointC;
  int blockedFlag;
  public final int[] maxExp;
  public final int[] bonusTable;
  Attributes viewport;
  Camera ballManager;
  SaveRecord[] frames;
  GameState[] opponents;
  int screenHeight;
  int centerX;
  int centerY;
  int nextState;
  int phase3;
  int level2;
  int slideStep;
  int frameCounter;
  String imageName;
  SaveData playerData;
  int confirmStep;
  int playerCount;
  int[] laneIndex;
  int cursorRow;
  int dialogState;
  int overlayState;
  int bgmOffset;
  int[] bestScores;
  Vector3 camera2;
  int changed;
  int moveStep;
  Vector3 backdrop2;
  Vector3 cameraB;
  int bonusTimer;
  public final int[][] gridLayout;
  int gridIndex;
  int subState;
  int cursor2;
  int amount;
  GameState currentPet;
  int blinkTimer;
  int[] bonusF;
  int curIndex;
  int hudStep;
  int heroIndex;
  int animFrame3;
  Image[] iconImages3;
  Image backImage;
  Image background;
  Image iconImage;
  Image panelImage;
  Image frameImage;
  Image[] effectImages;
  int frameIndex2;
  int lastTick;
  Image[] charImages;
  int transitionDir;
  int freeTimer;
  int tickCount;
  public final int screenHeight2;
  public int bgmIndex;
  public final int screenHeight3;

  /** Draws the info panel of the given pet, or a notice if it is not repaired yet. */
  void drawPetPanel(int left, int top, int extra, GameState pet) {
    drawRegion(charImages[5], left, top - 8, 22, 80, 0, 0);
    for (int seg = 0; seg < 13; seg++) {
      drawRegion(charImages[5], left + 22 + seg * 10, top - 8, 10, 80, 12, 0);
    }
    drawRegion(charImages[4], left + 144, top - 13, 77, 85, 0, 0);
    // Only pets whose owner typeId is 105 get the full panel. Any other pet shows the notice and
    // returns before the stats or the model are drawn.
    if (pet.owner.typeId != 105) {
      setColorRgb(0, 0, 0);
      drawWrappedText("修复宠物以后才能使用.", left + 10, top + 10, 100, 17);
      return;
    }
    drawRegion(charImages[1], left + 10, top + 5, 25, 12, 44, 0);
    setColorRgb(0, 0, 0);
    drawRegion(charImages[7], left + 40 - charImages[7].getWidth() / 2, top + 18, charImages[7].getWidth(), 15, 0, indexOfTypeName(pet.owner.name));
    drawRegion(charImages[1], left + 10, top + 35, 25, 11, 44, 23);
    drawNumber(pet.selected.level, left + 50 + 17, top + 35 + 1, 2, iconImages3[4]);
    drawRegion(iconImage, left + 10, top + 50 + 1, 20, 11, 144, 0);
    for (int slot = 0; slot < 3; slot++) {
      // Tier is the skill value divided by 10000, so 35000 gives 3. Tiers 1–10 pick icon x 0..108
      // in 12 px steps, 11–28 share x 120, and 29 and up use x 132. Tier 0 or less draws no icon.
      int tier = pet.owner.skillLevels[slot] / 10000;
      if (tier > 0) {
        if (tier < 11) {
          drawRegion(iconImage, left + 35 + slot * 14, top + 50, 12, 12, 12 * (tier - 1), 0);
        } else if (tier < 29) {
          drawRegion(iconImage, left + 35 + slot * 14, top + 50, 12, 12, 120, 0);
        } else {
          drawRegion(iconImage, left + 35 + slot * 14, top + 50, 12, 12, 132, 0);
        }
      }
    }
    drawPetStats(left + 85, top + 10, opponents[1]);
    viewport.attack = left + 180;
    viewport.defense = top + 40;
    advanceAnimation(opponents[1]);
    renderCharacter(opponents[1], ballManager, viewport);
  }

  /** Returns the vertical offset of the pet's name strip in the name image. */
  int indexOfTypeName(String name) {
    // Each known name maps to a 15 px step, matching the 15 px strip height used by callers. An
    // unknown name falls back to 0, the first strip.
    int index = 0;
    if (name.compareTo("小阿") == 0) {
      index = 0;
    } else if (name.compareTo("粉红佳人") == 0) {
      index = 15;
    } else if (name.compareTo("高高") == 0) {
      index = 30;
    } else if (name.compareTo("索尼") == 0) {
      index = 45;
    } else if (name.compareTo("芒果兵曹") == 0) {
      index = 60;
    } else if (name.compareTo("大亨") == 0) {
      index = 75;
    } else if (name.compareTo("老家伙") == 0) {
      index = 90;
    } else if (name.compareTo("小火龙") == 0) {
      index = 105;
    } else if (name.compareTo("赤蝎将军") == 0) {
      index = 120;
    } else if (name.compareTo("死神") == 0) {
      index = 135;
    } else if (name.compareTo("轰炸机") == 0) {
      index = 150;
    } else if (name.compareTo("鱿鱿") == 0) {
      index = 165;
    } else if (name.compareTo("旺财") == 0) {
      index = 180;
    } else if (name.compareTo("国宝") == 0) {
      index = 195;
    } else if (name.compareTo("嘭") == 0) {
      index = 210;
    }
    return index;
  }

  void handleKey3(int key) {
    // An open overlay takes every key before any dialog or row logic.
    if (overlayState == 1) {
      handleOverlayKey(key);
      return;
    }
    // States 2 and above are notices, and any key closes them.
    if (dialogState >= 2) {
      dialogState = 0;
      return;
    }
    if (dialogState == 1) {
      switch (key) {
        case -7:
        case 50:
          dialogState = 0;
          break;
        // Key 49 clears confirmStep and then falls through into the confirm branch, so it always
        // buys, whatever the yes/no toggle shows.
        case 49:
          confirmStep = 0;
        case -5:
        case 53:
          if (confirmStep == 0) {
            // The cost is expCost at the current lane. On success tryCount is lowered, gotoCount
            // is raised, the lane's frame slot is set to 1 and dialogState becomes 4. If there is
            // not enough, the overlay opens instead.
            if (playerData.tryCount >= expCost[laneIndex[cursorRow]]) {
              playerData.tryCount -= expCost[laneIndex[cursorRow]];
              playerData.gotoCount++;
              playerData.frames[laneIndex[cursorRow]].slot = 1;
              tryUpgrade();
              dialogState = 4;
            } else {
              overlayState = 1;
              dialogState = 0;
            }
          } else {
            dialogState = 0;
          }
          break;
        case -4:
        case -3:
        case 52:
        case 54:
          // Left/right flip confirmStep between 0 (buy) and 1 (cancel). Only 0 reaches the
          // purchase above.
          if (confirmStep == 0) {
            confirmStep = 1;
            break;
          } else {
            confirmStep = 0;
            break;
          }
      }
      return;
    }
    
    // Row 2 is the options row. bgmOffset picks the item: 0 is music track modeE, wrapping 0..9
    // and played as sound 7+modeE. 1 is hCount, wrapping 0..4. Up/down swap the item.
    if (cursorRow == 2) {
      switch (key) {
        case -7:
          if (playerCount == 0) {
            cursorRow = 0;
          } else {
            cursorRow = 1;
          }
          menu.playSound(7, 0, true);
          break;
        case -5:
        case 53:
          if (!tryUpgrade()) {
          }
          level2 = 0;
          phase3 = 0;
          freeTimer = 13;
          transitionDir = -1;
          break;
        case -4:
        case 54:  
          if (bgmOffset == 0) {
            if (playerData.modeE < 9) {
              playerData.modeE++;
            } else {
              playerData.modeE = 0;
            }
            if (playerData.modeE >= 0 && playerData.modeE <= 9) {
              menu.playSound(7 + playerData.modeE, 0, true);
            } else {
              menu.stopSound();
            }
            bgmIndex = 7 + playerData.modeE;
            System.out.println("sgData.OP_BGM==" + playerData.modeE);
            System.out.println("_G.RESSND_TITLE + sgData.OP_BGM==" + (7 + playerData.modeE));
          } else if (bgmOffset == 1) {
            if (playerData.hCount < 4) {
              playerData.hCount++;
            } else {
              playerData.hCount = 0;
            }
          }
          break;
        case -3:
        case 52:
          if (bgmOffset == 0) {
            if (playerData.modeE > 0) {
              playerData.modeE--;
            } else {
              playerData.modeE = 9;
            }
            if (playerData.modeE >= 0 && playerData.modeE <= 9) {
              menu.playSound(7 + playerData.modeE, 0, true);
            } else {
              menu.stopSound();
            }
            bgmIndex = 7 + playerData.modeE;
          } else if (bgmOffset == 1) {
            if (playerData.hCount > 0) {
              playerData.hCount--;
            } else {
              playerData.hCount = 4;
            }
          }
          break;
        case -2:
        case -1:
        case 50:
        case 56:
          if (bgmOffset == 0) {
            bgmOffset = 1;
          } else {
            bgmOffset = 0;
          }
          break;
      }
      return;
    }
    switch (key) {
      case -7:
        // Back on row 0 slides out toward state 11. On row 1 it goes back to row 0.
        if (cursorRow == 0) {
          freeTimer = 11;
          transitionDir = -1;
        } else if (playerCount == 1) {
          cursorRow--;
        } else {
          cursorRow = 0;
        }
        break;
      case -5:
      case 53:
        if (cursorRow < 2) {
          // Row 0 ignores confirm for lanes 5 and above.
          if (cursorRow == 0 && laneIndex[cursorRow] >= 5) {
            return;
          }
          if (frames[laneIndex[cursorRow]].checksum != 105) {
            return;
          }
          // A negative count makes the lane inert for confirm. The pound key at the bottom checks
          // the same thing.
          if (playerData.frames[laneIndex[cursorRow]].count < 0) {
            break;
          }
          if (playerData.frames[laneIndex[cursorRow]].slot == 0) {
            // Lanes 13 and 14 are refused (blockedFlag 2) unless the first three frames all have a
            // nonzero slot.
            if (laneIndex[cursorRow] == 13 || laneIndex[cursorRow] == 14) {
              int allFilled = 1;
              for (int slot = 0; slot < 3; slot++) {
                if (playerData.frames[slot].slot == 0) {
                  allFilled = 0;
                }
              }
              if (allFilled == 0) {
                blockedFlag = 2;
                return;
              }
            }
            // Fewer than 6 newCount blocks the purchase dialog with blockedFlag 1.
            if (playerData.newCount < 6) {
              blockedFlag = 1;
              return;
            }
            dialogState = 1;
            confirmStep = 0;
          } else {
            // If the lane is already owned, confirm moves to the next row. With playerCount 0 it
            // jumps straight to row 2, the options row, which resets bgmOffset to the music item
            // and previews the chosen track.
            if (playerCount == 0) {
              cursorRow = 2;
            } else {
              cursorRow++;
            }
            if (cursorRow == 2) {
              bgmOffset = 0;
              if (playerData.modeE >= 0 && playerData.modeE <= 9) {
                menu.playSound(7 + playerData.modeE, 0, true);
              }
            }
          }
        }
        break;
      case -4:
      case 54:
        if (cursorRow > 1) {
          return;
        }
        // Each of rows 0 and 1 keeps its own choice in bestScores, wrapping 0..4. laneIndex copies
        // it, and the slide animation restarts from step 0.
        bestScores[cursorRow]++;
        if (bestScores[cursorRow] > 4) {
          bestScores[cursorRow] = 0;
        }
        laneIndex[cursorRow] = bestScores[cursorRow];
        changed = 1;
        moveStep = 0;
        setupCardSlide();
        break;
      case -3:
      case 52:
        if (cursorRow > 1) {
          return;
        }
        bestScores[cursorRow]--;
        if (bestScores[cursorRow] < 0) {
          bestScores[cursorRow] = 4;
        }
        laneIndex[cursorRow] = bestScores[cursorRow];
        changed = 1;
        moveStep = 0;
        setupCardSlide();
        break;
      case -2:
      case 56:
        if (cursorRow > 1) {
          return;
        }
        break;
      case -1:
      case 50:
        if (cursorRow > 1) {
          return;
        }
        break;
      // Key 35 (KEY_POUND) starts the exit slide toward state 14, but only on an available,
      // 105-checked lane.
      case 35:
        if (cursorRow < 2 && playerData.frames[laneIndex[cursorRow]].count >= 0) {
          if (frames[laneIndex[cursorRow]].checksum != 105) {
            return;
          }
          blinkTimer = 100;
          freeTimer = 14;
          transitionDir = -1;
        }
        break;
      default:
        break;
    }
  }
  
  /**
   * This is the same viewport and camera setup that paintUpgradeScreen repeats before rendering,
   * so change both together.
   */
  void resetCamera() {
    setBounds(viewport, 0, 3, 100, 100);
    setIfVec(ballManager, 0, 0, 0);
    setForVec(ballManager, 0, 0, 3000);
    camera2.first = 0;
    camera2.second = -1000;
    camera2.third = 0;
    updateTransform(ballManager, camera2);
  }
  
  void paintUpgradeScreen() {
    int slideOffset = 0;
    int laneValue = 0;
    // On row 2, currentPet keeps the previous row's pet and laneValue stays 0.
    if (cursorRow == 0) {
      currentPet = opponents[0];
      laneValue = laneIndex[0];
    } else if (cursorRow == 1) {
      currentPet = opponents[1];
      laneValue = laneIndex[1];
    }
    setVector(backdrop2, -2500, 2800, 4000);
    setVector(cameraB, -800, 1000, 500);
    // gridLayout row 7 is packed into one colour value for gridIndex.
    bonusTimer = 7;
    gridIndex = packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
    updateSelection();
    // Slide transition. 1 slides in, with slideOffset going 5,4,...,0 as slideStep climbs to 5. -1
    // slides out. When slideStep hits 0, the pending freeTimer state is handed to nextState and
    // nothing is drawn this frame. Example: slideStep 2 gives offset 3, which pushes the bottom
    // bars 15 px and the header 30 px down.
    if (transitionDir == 0) {
      slideOffset = 0;
    } else if (transitionDir == 1) {
      slideOffset = 5 - slideStep;
      if (slideStep < 5) {
        slideStep++;
      } else {
        transitionDir = 0;
      }
    } else if (transitionDir == -1) {
      slideOffset = 5 - slideStep;
      if (slideStep <= 0) {
        nextState = freeTimer;
        transitionDir = 1;
        return;
      }
      slideStep--;
    }
    drawCornerButton();
    // While a dialog is up, the four-stat upgrade list is drawn and the method returns early,
    // skipping the model and description.
    if (dialogState > 0) {
      drawRegion(charImages[1], this.centerX - 27, this.centerY - 80, 29, 15, 0, 43);
      for (int row = 0; row < 4; row++) {
        int x = this.centerX - 60;
        int y = this.centerY - 60 + row * 20;
        if (cursor2 == row) {
          drawRegion(panelImage, x - 5, y - 3, 5, 19, 82, 61);
          for (int col = 0; col < 7; col++) {
            drawRegion(panelImage, x + col * 10, y - 3, 10, 19, 87, 61);
          }
          drawRegion(panelImage, x + 70, y - 3, 5, 19, 97, 61);
        }
        drawRegion(backImage, x, y + 1, 12, 12, row * 12, 0);
        // The selected row's level blinks: it is hidden when frameCounter % 5 is 3 or 4.
        if (cursor2 != row || frameCounter % 5 < 3) {
          drawNumber(currentPet.selected.levels[row], x + 40, y, 0, iconImages3[3]);
        }
        drawRegion(charImages[1], x + 41, y + 1, 6, 12, 59, 44);
        drawNumber(currentPet.owner.caps[row], x + 70, y, 0, iconImages3[3]);
      }
      imageName = "" + upgradeLabels[cursor2];
      drawBox(this.centerX + 20, this.centerY - 60, 83, 60, 0);
      setColorRgb(0, 0, 0);
      drawWrappedText(upgradeLabels[cursor2], this.centerX + 25, this.centerY - 50, 60, lineHeight + 4);
      drawRegion(charImages[1], this.centerX + 25, this.centerY + 2, 15, 15, 44, 41);
      drawNumber(currentPet.selected.gold, this.centerX + 90, this.centerY + 5, 0, iconImages3[4]);
      // The next step costs bonusTable at the current level and is offered only below the cap. The
      // warning line is added when that cost exceeds gold.
      if (currentPet.selected.levels[cursor2] < currentPet.owner.caps[cursor2]) {
        drawText("消耗", this.centerX - 60, this.centerY + 20, 256);
        drawRegion(charImages[1], this.centerX - 22, this.centerY + 20, 15, 15, 44, 41);
        drawNumber(bonusTable[currentPet.selected.levels[cursor2]], this.centerX + 16, this.centerY + 22, 0, iconImages3[4]);
        setColorRgb(0, 0, 0);
        if (bonusTable[currentPet.selected.levels[cursor2]] > currentPet.selected.gold) {
          setColorRgb(0, 0, 0);
          drawText("金星不足", this.centerX - 60, this.centerY + 40 + 3, 256);
        }
      } else {
        setColorRgb(0, 0, 0);
        drawText("完成升级", this.centerX - 60, this.centerY + 20, 256);
      }
      int textX = 10;
      int textY = screenHeight - 20 + slideOffset * 5;
      drawRegion(panelImage, textX, textY + 1, 11, 12, 54, 68);
      drawRegion(charImages[1], textX + 12, textY - 1, 15, 15, 44, 41);
      drawRegion(panelImage, textX + 30, textY, 27, 14, 0, 14);
      int barX = this.centerX - 24;
      int barY = screenHeight - 20 + slideOffset * 5;
      drawRegion(panelImage, barX + 20 - 5, barY, 27, 14, 0, 0);
      drawHeaderBar(8, screenHeight - 50 + slideOffset * 10);
      
      
      // The overlay has priority over the dialogState 2–4 boxes.
      if (overlayState == 1) {
        drawOverlayBox();
      } else if (dialogState == 2) {
        drawBox(this.centerX - 90, this.centerY - 50, 180, lineHeight * 3 + 32, 2);
        // The group is charWidth*2+15+40 = 93 px wide and centred by subtracting 46. The icon sits
        // 41 px into it.
        drawRegion(charImages[1], this.centerX - (charWidth * 2 + 15 + 40) / 2 + charWidth * 2 + 3, this.centerY - 40, 15, 15, 44, 41);
        drawNumber(bonusTable[currentPet.selected.levels[cursor2]], this.centerX - (charWidth * 2 + 15 + 40) / 2 + charWidth * 2 + 3 + 40, this.centerY - 38 + 2, 0, iconImages3[4]);
        setColorRgb(0, 0, 0);
        drawText("消耗", this.centerX - (charWidth * 2 + 15 + 40) / 2, this.centerY - 40 + 5, 256);
        drawText("要升级吗?", this.centerX, this.centerY - 40 + lineHeight + 10, 272);
      } else if (dialogState == 3) {
        drawBox(this.centerX - 100, this.centerY - 50, 200, 100, 1);
        setColorRgb(0, 0, 0);
        drawText("选择购买数量", this.centerX, this.centerY - 40, 272);
        drawRegion(background, this.centerX - 68, this.centerY - 20, 18, 18, 54, 0);
        drawRegion(background, this.centerX + 50, this.centerY - 20, 18, 18, 36, 0);
        drawRegion(charImages[1], this.centerX - 30, this.centerY - 20, 15, 15, 44, 41);
        drawNumber(amount, this.centerX + 30, this.centerY - 17, 0, iconImages3[4]);
        drawRegion(panelImage, this.centerX - 30, this.centerY + 7, 13, 12, 90, 28);
        // The price is ten times amount. The confirm text at dialogState 4 uses the same product.
        drawNumber(amount * 10, this.centerX + 30, this.centerY + 7, 0, iconImages3[6]);
      } else if (dialogState == 4) {
        drawBox(this.centerX - 100, this.centerY - 50, 200, 100, 2);
        setColorRgb(0, 0, 0);
        imageName = "需要" + (amount * 10) + "个金币.要购买吗?";
        drawWrappedText(imageName, this.centerX - 80, this.centerY - 40 + 5, 160, lineHeight + 3);
      }
      return;
    }
    int cx = this.centerX;
    int cy = this.centerY;
    setBounds(viewport, 0, 3, 100, 100);
    viewport.attack = cx - 60;
    viewport.defense = cy - 60;
    setIfVec(ballManager, 0, 0, 0);
    setForVec(ballManager, 0, 0, 3000);
    camera2.first = 0;
    camera2.second = -1000;
    camera2.third = 0;
    updateTransform(ballManager, camera2);
    advanceAnimation(currentPet);
    renderCharacter(currentPet, ballManager, viewport);
    drawPetStats(cx + 40, cy - 100, currentPet);
    drawRegion(charImages[1], cx - 10, cy - 100, 25, 11, 44, 23);
    drawNumber(currentPet.selected.level, cx + 25 + 5, cy - 100, 0, iconImages3[4]);
    // The power, experience and gold block is drawn only for lanes below 5. Row 2 always qualifies
    // because its laneValue is 0.
    if (laneValue < 5) {
      drawRegion(charImages[1], cx - 10, cy - 85, 25, 11, 44, 12);
      drawNumber(currentPet.selected.power, cx + 8, cy - 75 + 3, 0, iconImages3[1]);
      // maxExp is indexed by level, so it must have an entry for every level a pet can reach.
      drawNumber(maxExp[currentPet.selected.level], cx + 33, cy - 75 + 3, 0, iconImages3[1]);
      drawRegion(charImages[1], cx + 9, cy - 74 + 3, 5, 8, 0, 0);
      drawRegion(charImages[1], cx - 10, cy - 64 + 3, 15, 15, 44, 41);
      drawNumber(currentPet.selected.gold, cx + 33, cy - 60 + 3, 0, iconImages3[4]);
      drawRegion(panelImage, cx + 25 + 12, cy - 40, 12, 12, 42, 68);
      drawRegion(charImages[1], cx + 38 + 13, cy - 40 - 1, 29, 15, 0, 43);
    }
    drawRegion(charImages[1], cx - 100, cy - 40, 25, 12, 44, 0);
    setColorRgb(0, 0, 0);
    drawRegion(charImages[7], cx - 64, cy - 40 - 2, charImages[7].getWidth(), 15, 0, indexOfTypeName(currentPet.owner.name));
    setColorRgb(128, 128, 192);
    // The description box is lineHeight*2+12 = 48 px tall, and its border is drawn 1 px inside it.
    fillScreenRect(cx - 100, cy - 25, 200, lineHeight * 2 + 12);
    setColorRgb(192, 192, 255);
    drawRect(cx - 99, cy - 24, 197, lineHeight * 2 + 12 - 3);
    setColorRgb(0, 0, 0);
    drawWrappedText(currentPet.owner.title, cx - 90, cy - 20, 170, lineHeight + 1);
    for (int row = 0; row < 3; row++) {
      drawHint(cx - 85, cy + 25 + row * (lineHeight + 12) + 5, currentPet.owner.skillLevels[row]);
    }
    // blinkTimer counts 0..360 and wraps.
    if (blinkTimer < 360) {
      blinkTimer++;
    } else {
      blinkTimer = 0;
    }
    int tailX = this.centerX - 24;
    int tailY = screenHeight - 20 + slideOffset * 5;
    drawRegion(panelImage, tailX + 20 - 5, tailY, 27, 14, 0, 0);
    drawHeaderBar(8, screenHeight - 23 + slideOffset * 10);
  }
}
