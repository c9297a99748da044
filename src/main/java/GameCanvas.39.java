import app.state.Attributes;
import app.state.CombatStats;
import app.state.Coords;
import app.state.Slots;
import game.Sprite;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Game canvas: touch handling for the game screens, overlay drawing and fixed-point 3D vector helpers.
class GameCanvas extends Canvas implements Runnable {
    Image frameImage = null;
    int frameIndex;
    Coords point;
    int menuDelay;
    int blockedFlag;
    public final int[] bonusTable;
    Attributes viewport;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int nextState;
    int phase3;
    byte effectId;
    int slideStep;
    int menuSel;
    int idleTimer;
    int confirmStep;
    int playerCount;
    int difficulty;
    int cursorRow;
    int dialogState;
    int overlayState;
    int bgmOffset;
    int lives;
    int multiplier;
    int cursor2;
    int[] bonusD;
    int blinkCounter;
    int pageIndex;
    int cursorIndex2;
    int[] pendingHits;
    int holdIndex;
    int medalState;
    int levelUpState;
    int subVariant;
    int itemIndex;
    int accelX;
    int lastTick;
    CombatStats[] effects;
    int frameIndex3;
    Sprite[] cannons;
    int activeEnemies;
    Image background;
    Image[] digitImages2;
    Image[] images;
    Image backImage2;
    Image panelSheet;
    Image effectImage;
    int animFrame3;
    int transitionDir;
    String statusText;
    public final int header;
    public final int footer;
    int effectTimer;
    int touchX;
    int deathCount;
    int[] lockFlags;
    int aboutPage;
    Vector3 resultVec;
    Vector3 timeTable;
    Vector3 cameraOffset;
    Coords gemPool;
    Vector3 bonusTable2;
    public final int tileSize;
    Vector3 cameraPos;

    /**
     * Turns a touch into the key code that the current screen's handler expects, so touch and keys
     * share one path. Option lists and yes/no pairs follow one rule: the first tap on an option
     * only selects it, and a tap on the option already selected activates it.
     */
    void handleTouchInput(int x, int y) {
        int baseX = 0;
        int baseY = 0;
        // All hit tests below use y with frameIndex subtracted, so every target's y is relative to
        // that offset. Only x is taken as given.
        int localY = y - frameIndex;
        // The 30x30 top-left square sends key -7 on every screen. It is tested before menuDelay
        // and blockedFlag, so neither of them can suppress it.
        if (abs(x - 17) < 15 && abs(localY - 17) < 15) {
            this.keyPressed(-7);
            return;
        }
        // While menuDelay is positive, any touch anywhere acts only as fire (-5).
        if (menuDelay > 0) {
            this.handleFireKey(-5);
            return;
        }
        // Swallows exactly one touch and clears itself, so the next touch is handled normally.
        if (blockedFlag > 0) {
            blockedFlag = 0;
            return;
        }
        // An open overlay takes priority over every screen. Its two buttons are centred at
        // centerX-40 and centerX+40, 60 pixels wide. They sit 80 apart, so one tap can hit at most
        // one of them.
        if (overlayState == 1) {
            for (int i = 0; i < 2; ++i) {
                if (abs(this.centerX - 40 + 80 * i - x) < 30 && abs(this.centerY + 30 - localY) < 20) {
                    if (this.confirmStep != i) {
                        this.confirmStep = i;
                        continue;
                    }
                    this.onKey3(-5);
                }
            }
            return;
        }
        switch (this.nextState) {
            case 9: {
                // Touches are ignored while a transition runs. This returns, so no touch effect is
                // drawn either.
                if (transitionDir != 0) {
                    return;
                }
                if (this.dialogState == 0) {
                    for (int i = 0; i < 4; ++i) {
                        int cx = this.centerX;
                        int cy = this.centerY - 60 + i * 30;
                        if (abs(cx - x) < 40 && abs(cy - localY) < 15) {
                            if (this.idleTimer != i) {
                                this.idleTimer = i;
                                continue;
                            }
                            this.handleAboutKey(-5);
                        }
                    }
                    break;
                }
                if (this.dialogState > 1 && this.dialogState < 4) {
                    for (int i = 0; i < 2; ++i) {
                        if (abs(this.centerX - 40 + 80 * i - x) >= 30 || abs(this.centerY + 50 - localY) >= 20) continue;
                        if (this.confirmStep != i) {
                            this.confirmStep = i;
                            continue;
                        }
                        this.handleAboutKey(-5);
                    }
                    break;
                }
                // Any tap in the other dialog states only closes the dialog.
                this.dialogState = 0;
                break;
            }
            case 7: {
                if (transitionDir != 0) {
                    return;
                }
                if (abs(this.centerX - 90 - x) < 30 && abs(this.screenHeight - 30 - localY) < 30) {
                    this.handleCardKey(42);
                    break;
                }
                if (abs(this.centerX + 90 - x) < 30 && abs(this.screenHeight - 30 - localY) < 30) {
                    this.handleCardKey(35);
                    break;
                }
                // 15 cells in 3 columns and 5 rows, 20x15 pixels each, selected by a single tap.
                // For example, i = 7 is column 1, row 2, centred at (centerX-50, 119).
                for (int i = 0; i < 15; ++i) {
                    int cx = this.centerX - 70 + i % 3 * 20;
                    int cy = 89 + i / 3 * 15;
                    if (abs(cx - x) >= 10 || abs(cy - localY) >= 7) continue;
                    this.blinkCounter = i;
                }
                break;
            }
            case 5: {
                if (transitionDir != 0) {
                    return;
                }
                if (abs(this.centerX - 90 - x) < 30 && abs(this.screenHeight - 30 - localY) < 30) {
                    this.handleHelpKey(-3);
                    break;
                }
                if (abs(this.centerX + 90 - x) < 30 && abs(this.screenHeight - 30 - localY) < 30) {
                    this.handleHelpKey(-4);
                }
                break;
            }
            case 4: {
                if (transitionDir != 0) {
                    return;
                }
                for (int i = 0; i < 7; ++i) {
                    int cx = this.centerX - 50;
                    int cy = this.centerY - 80 + i * 30;
                    if (abs(cx - x) < 50 && abs(cy - localY) < 15) {
                        if (this.menuSel != i) {
                            this.menuSel = i;
                            continue;
                        }
                        this.handleKeyAction(-5);
                    }
                }
                break;
            }
            case 6: {
                if (transitionDir != 0) {
                    return;
                }
                // While one of these dialogs is open, a tap anywhere confirms.
                if (this.dialogState >= 1 && this.dialogState <= 3) {
                    this.handleOptionKey(-5);
                    break;
                }
                if (abs(this.centerX - x) < 30 && abs(this.screenHeight - 15 - localY) < 15) {
                    this.handleOptionKey(-7);
                    break;
                }
                if (abs(this.centerX - 40 - x) < 20 && abs(this.centerY - 70 - localY) < 20) {
                    this.handleOptionKey(-3);
                    break;
                }
                if (abs(this.centerX + 40 - x) < 20 && abs(this.centerY - 70 - localY) < 20) {
                    this.handleOptionKey(-4);
                    break;
                }
                if (abs(this.centerX - x) < 20 && abs(this.centerY - 20 - localY) < 20) {
                    this.handleOptionKey(-1);
                    break;
                }
                if (abs(this.centerX - x) < 20 && abs(this.centerY + 40 - localY) < 20) {
                    this.handleOptionKey(-2);
                    break;
                }
                if (abs(this.centerX - x) < 40 && abs(this.centerY + 10 - localY) < 20) {
                    this.handleOptionKey(-5);
                }
                break;
            }
            case 14: {
                if (transitionDir != 0) {
                    return;
                }
                if (abs(30 - x) < 30 && abs(this.screenHeight - 15 - localY) < 15) {
                    this.handleKey4(42);
                    break;
                }
                if (this.dialogState <= 1) {
                    if (abs(this.centerX - x) < 30 && abs(this.screenHeight - 15 - localY) < 15) {
                        this.handleKey4(-5);
                        break;
                    }
                    if (abs(this.centerX + 58 - x) < 40 && abs(this.centerY - 30 - localY) < 15) {
                        this.handleKey4(35);
                        break;
                    }
                    if (this.dialogState == 1) {
                        for (int i = 0; i < 4; ++i) {
                            int cx = this.centerX - 25;
                            int cy = this.centerY - 50 + i * 20;
                            if (abs(cx - x) >= 40 || abs(cy - localY) >= 10) continue;
                            this.cursor2 = i;
                        }
                    }
                    break;
                }
                if (this.dialogState != 2 && this.dialogState != 4) {
                    if (this.dialogState != 3) break;
                    if (abs(this.centerX - x) < 30 && abs(this.centerY + 40 - localY) < 15) {
                        this.handleKey4(-5);
                        break;
                    }
                    if (abs(this.centerX - 60 - x) < 30 && abs(this.centerY - 11 - localY) < 20) {
                        this.handleKey4(-3);
                        break;
                    }
                    if (abs(this.centerX + 60 - x) >= 30 || abs(this.centerY - 11 - localY) >= 20) break;
                    this.handleKey4(-4);
                    break;
                }
                // Confirm pair for dialog states 2 and 4. This ends with return, so no touch
                // effect follows.
                for (int i = 0; i < 2; ++i) {
                    if (abs(this.centerX - 40 + 80 * i - x) >= 30 || abs(this.centerY + 40 - localY) >= 20) continue;
                    if (this.confirmStep != i) {
                        this.confirmStep = i;
                        continue;
                    }
                    this.handleKey4(-5);
                }
                return;
            }
            case 10: {
                if (transitionDir != 0) {
                    return;
                }
                if (abs(this.centerX - x) < 40 && abs(this.screenHeight - 15 - localY) < 15) {
                    this.onKey3(-5);
                    break;
                }
                for (int i = 0; i < 2; ++i) {
                    if (abs(this.centerX - 55 + 110 * i - x) < 50 && abs(this.centerY - 40 - localY) < 40) {
                        if (this.playerCount != i) {
                            this.playerCount = i;
                            continue;
                        }
                        this.handleModeKey(-5);
                    }
                }
                break;
            }
            case 11: {
                if (transitionDir != 0) {
                    return;
                }
                if (this.dialogState == 1) {
                    for (int i = 0; i < 2; ++i) {
                        if (abs(this.centerX - 40 + 80 * i - x) < 30 && abs(this.centerY + 30 - localY) < 20) {
                            if (this.confirmStep != i) {
                                this.confirmStep = i;
                                continue;
                            }
                            this.onKey3(-5);
                        }
                    }
                    break;
                }
                if (this.dialogState == 4) {
                    if (abs(this.centerX - x) < 20 && abs(this.centerY + 88 - localY) < 15) {
                        this.onKey3(-5);
                        break;
                    }
                    if (abs(this.centerX + 70 - x) < 20 && abs(this.centerY + 88 - localY) < 15) {
                        this.onKey3(35);
                        break;
                    }
                    // Two rows of five slots on page 0. For example, i = 6 is column 1, row 1,
                    // centred at (centerX-25, centerY-31).
                    if (this.pageIndex == 0) {
                        for (int i = 0; i < 10; ++i) {
                            int cx = this.centerX - 50 + i % 5 * 25;
                            int cy = this.centerY - 57 + i / 5 * 26;
                            if (abs(cx - x) < 12 && abs(cy - localY) < 13) {
                                this.cursorIndex2 = i;
                            }
                        }
                    }
                    break;
                }
                // Dialog states 2 and 3 close on any tap.
                if (this.dialogState > 1) {
                    this.dialogState = 0;
                    break;
                }
                if (abs(this.centerX - x) < 40 && abs(this.screenHeight - 15 - localY) < 15) {
                    this.onKey3(-5);
                    break;
                }
                if (abs(this.centerX - 100 - x) < 20 && abs(this.centerY + 85 - localY) < 20) {
                    this.onKey3(-3);
                    break;
                }
                if (abs(this.centerX + 25 - x) < 20 && abs(this.centerY + 85 - localY) < 20) {
                    this.onKey3(-4);
                    break;
                }
                if (x < 80 && abs(this.screenHeight - 15 - localY) < 15) {
                    this.onKey3(42);
                    break;
                }
                if (abs(this.centerX + 60 - x) < 30 && abs(this.centerY - 90 - localY) < 30) {
                    this.onKey3(-1);
                    break;
                }
                if (abs(this.centerX + 60 - x) < 30 && abs(this.centerY - 30 - localY) < 30) {
                    this.onKey3(35);
                }
                break;
            }
            case 12: {
                if (transitionDir != 0) {
                    return;
                }
                if (this.dialogState == 1) {
                    for (int i = 0; i < 2; ++i) {
                        if (abs(this.centerX - 40 + 80 * i - x) < 30 && abs(this.centerY + 60 - localY) < 30) {
                            if (this.confirmStep != i) {
                                this.confirmStep = i;
                                continue;
                            }
                            this.handleKey3(-5);
                        }
                    }
                    break;
                }
                if (this.dialogState != 2 && this.dialogState != 4) {
                    if (this.cursorRow < 2) {
                        if (abs(30 - x) < 30 && abs(this.screenHeight - 15 - localY) < 15) {
                            this.handleKey3(42);
                            break;
                        }
                        if (abs(this.centerX - x) < 30 && abs(this.screenHeight - 15 - localY) < 15) {
                            this.handleKey3(-5);
                            break;
                        }
                        if (x < 100 && abs(this.centerY + 75 - localY) < 15) {
                        }
                        // Row 0's pad has its origin at the centre point, and row 1's pad is 100
                        // pixels higher. The four arrows sit 9 pixels outside a 100-pixel box on
                        // each side: left -3, right -4, up -1, down -2.
                        if (this.cursorRow == 0) {
                            baseX = this.centerX;
                            baseY = this.centerY;
                        } else if (this.cursorRow == 1) {
                            baseX = this.centerX;
                            baseY = this.centerY - 100;
                        }
                        if (abs(baseX - 9 - x) < 20 && abs(baseY + 50 - localY) < 20) {
                            this.handleKey3(-3);
                        } else if (abs(baseX + 109 - x) < 20 && abs(baseY + 50 - localY) < 20) {
                            this.handleKey3(-4);
                        } else if (abs(baseX + 50 - x) < 20 && abs(baseY - 9 - localY) < 20) {
                            this.handleKey3(-1);
                        } else if (abs(baseX + 50 - x) < 20 && abs(baseY + 109 - localY) < 20) {
                            this.handleKey3(-2);
                        }
                        if (this.cursorRow == 0) {
                            int bx = this.centerX + 87;
                            int by = this.centerY - 4;
                            if (abs(bx - x) < 20 && abs(by - localY) < 20) {
                                this.handleKey3(35);
                            }
                            break;
                        }
                        if (this.cursorRow == 1) {
                            int bx = this.centerX + 87;
                            int by = this.centerY + 110;
                            if (abs(bx - x) < 20 && abs(by - localY) < 20) {
                                this.handleKey3(35);
                            }
                        }
                        break;
                    }
                    if (abs(this.centerX - x) < 30 && abs(this.centerY + 70 - localY) < 20) {
                        this.handleKey3(-5);
                        return;
                    }
                    // Tapping a row that is not selected only selects it and returns with no touch
                    // effect. Tapping the selected row falls through to that row's left and right
                    // buttons. The loop always runs, so baseX holds centerX below.
                    for (int i = 0; i < 2; ++i) {
                        baseX = this.centerX;
                        int rowY = this.centerY - 50 + i * 60;
                        if (abs(baseX - x) < 100 && abs(rowY - localY) < 30 && this.bgmOffset != i) {
                            this.bgmOffset = i;
                            return;
                        }
                    }
                    // Vertical centre of the selected row. For example, bgmOffset 1 gives
                    // centerY+10.
                    int rowY = this.centerY - 50 + this.bgmOffset * 60;
                    if (abs(baseX - 60 - x) < 20 && abs(rowY - localY) < 20) {
                        this.handleKey3(-3);
                        break;
                    }
                    if (abs(baseX + 60 - x) < 20 && abs(rowY - localY) < 20) {
                        this.handleKey3(-4);
                    }
                    break;
                }
                this.dialogState = 0;
                break;
            }
            case 2: 
            case 3: {
                if (transitionDir != 0) {
                    return;
                }
                this.keyPressed(-5);
                break;
            }
            case 13: {
                // Touches are not blocked by transitionDir here.
                switch (this.phase3) {
                    case 0: {
                        this.handleKeyPressed(-5);
                        break;
                    }
                    case 3: {
                        // The lockFlags index marks which on-screen button was pressed: 0 left, 1
                        // middle, 2 right. paintOverlay draws the pressed frame from these flags.
                        if (this.playerCount == 1) {
                            if (x < this.centerX) {
                                this.handleKeyPressed(-3);
                                this.lockFlags[0] = 1;
                                break;
                            }
                            this.handleKeyPressed(-4);
                            this.lockFlags[2] = 1;
                            break;
                        }
                        // The zones here must match the buttons that paintOverlay draws for the
                        // same difficulty. Difficulty 4 has three zones split at centerX-60 and
                        // centerX+60. Difficulty 16 has a left button, and every other tap counts
                        // as middle.
                        switch (this.difficulty) {
                            case 16: {
                                if (abs(this.centerX - 60 - x) < 30 && abs(this.screenHeight - 30 - localY) < 30) {
                                    this.handleKeyPressed(-3);
                                    this.lockFlags[0] = 1;
                                    break;
                                }
                                this.handleKeyPressed(-5);
                                this.lockFlags[1] = 1;
                                break;
                            }
                            case 4: {
                                if (x < this.centerX - 60) {
                                    this.handleKeyPressed(-3);
                                    this.lockFlags[0] = 1;
                                    break;
                                }
                                if (x < this.centerX + 60) {
                                    this.handleKeyPressed(-5);
                                    this.lockFlags[1] = 1;
                                    break;
                                }
                                this.handleKeyPressed(-4);
                                this.lockFlags[2] = 1;
                                break;
                            }
                            case 1: 
                            case 2: 
                            case 10: 
                            case 15: {
                                if (x < this.centerX) {
                                    this.handleKeyPressed(-3);
                                    this.lockFlags[0] = 1;
                                    break;
                                }
                                this.handleKeyPressed(-4);
                                this.lockFlags[2] = 1;
                                break;
                            }
                            case 0: 
                            case 12: 
                            case 13: 
                            case 14: 
                            case 17: {
                                this.handleKeyPressed(-5);
                                this.lockFlags[1] = 1;
                                break;
                            }
                            case 3: 
                            case 5: 
                            case 6: 
                            case 8: 
                            case 9: 
                            case 11: {
                                this.handleKeyPressed(-5);
                                this.lockFlags[1] = 1;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: {
                        this.handleKeyPressed(-5);
                        break;
                    }
                    case 12: {
                        // Back button at the top-left, tested before any dialog.
                        if (abs(30 - x) < 30 && abs(15 - localY) < 15) {
                            this.handleKey7(-7);
                            break;
                        }
                        if (this.difficulty == 7) {
                            for (int i = 0; i < 2; ++i) {
                                if (abs(this.centerX - 40 + 80 * i - x) >= 30 || abs(this.centerY + 40 - localY) >= 20) continue;
                                if (this.confirmStep != i) {
                                    this.confirmStep = i;
                                    continue;
                                }
                                this.handleKey7(-5);
                            }
                            break;
                        }
                        switch (this.subVariant) {
                            case 0: {
                                for (int i = 0; i < 6; ++i) {
                                    int cx = this.centerX;
                                    int cy = this.centerY - 60 + i * 25;
                                    if (abs(cx - x) >= 40 || abs(cy - localY) >= 10) continue;
                                    if (this.itemIndex != i) {
                                        this.itemIndex = i;
                                        continue;
                                    }
                                    this.handleKey7(-5);
                                }
                                break;
                            }
                            case 2: {
                                break;
                            }
                            case 1: {
                                break;
                            }
                            case 3: {
                                for (int i = 0; i < 2; ++i) {
                                    if (abs(this.centerX - 40 + 80 * i - x) >= 30 || abs(this.centerY + 30 - localY) >= 30) continue;
                                    if (this.confirmStep != i) {
                                        this.confirmStep = i;
                                        continue;
                                    }
                                    this.handleKey7(-5);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 11: {
                        // A value of -1 means nothing is pending. While any popup value is set,
                        // the tap only confirms it and returns, so no touch effect is drawn.
                        if (this.pendingHits[0] > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        if (this.pendingHits[1] > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        if (this.pendingHits[2] > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        if (this.holdIndex > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        if (this.medalState > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        if (this.levelUpState > -1) {
                            this.handleKey8(-5);
                            return;
                        }
                        // There is no break here, so the confirm pair below is still tested for
                        // the same tap.
                        if (abs(this.centerX - 50 - x) < 30 && abs(185 - localY) < 20) {
                            this.handleKey8(42);
                        }
                        for (int i = 0; i < 2; ++i) {
                            if (abs(this.centerX - 50 + 100 * i - x) >= 30 || abs(this.screenHeight - 10 - localY) >= 20) continue;
                            if (this.confirmStep != i) {
                                this.confirmStep = i;
                                continue;
                            }
                            this.handleKey8(-5);
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Reached only when the screen code breaks out of the switch, not when it returns. This
        // stores the tap point and starts a 5-frame effect that paintOverlay draws and counts
        // down.
        this.effectTimer = 5;
        this.touchX = x;
        this.deathCount = localY;
        this.playEffect(50, 50, this.effectId);
    }

    /**
     * During phases 1 to 3 of state 13, draws the touch buttons, and the tap effect is held back
     * until those phases end. Buttons are 50 pixels wide at centerX-95, -25 and +45, so they are
     * centred at -70, 0 and +70. Source x 0, 50 and 100 picks left, middle or right. Source y is
     * the lock flag times 50, so a flag of 1 selects the second, pressed row.
     */
    void paintOverlay() {
        if (this.nextState == 13
                && this.phase3 >= 1 && this.phase3 < 4) {
            int i;
            if (this.playerCount == 1) {
                i = -95;
                drawRegion(this.panelSheet, this.centerX + i, this.screenHeight - 60, 50, 50, 0, this.lockFlags[0] * 50);
                i = 45;
                drawRegion(this.panelSheet, this.centerX + i, this.screenHeight - 60, 50, 50, 100, this.lockFlags[2] * 50);
            } else {
                switch (this.difficulty) {
                    case 1: 
                    case 2: 
                    case 10: 
                    case 15: {
                        i = -95;
                        drawRegion(this.panelSheet, this.centerX + i, this.screenHeight - 60, 50, 50, 0, this.lockFlags[0] * 50);
                        i = 45;
                        drawRegion(this.panelSheet, this.centerX + i, this.screenHeight - 60, 50, 50, 100, this.lockFlags[2] * 50);
                        break;
                    }
                    case 7: {
                        break;
                    }
                    case 16: {
                        i = -95;
                        drawRegion(this.panelSheet, this.centerX + i, this.screenHeight - 60, 50, 50, 0, this.lockFlags[0] * 50);
                        i = -25;
                        drawRegion(this.panelSheet, this.centerX + i, this.screenHeight - 60, 50, 50, 50, this.lockFlags[1] * 50);
                        break;
                    }
                    case 4: {
                        i = -95;
                        drawRegion(this.panelSheet, this.centerX + i, this.screenHeight - 60, 50, 50, 0, this.lockFlags[0] * 50);
                        i = -25;
                        drawRegion(this.panelSheet, this.centerX + i, this.screenHeight - 60, 50, 50, 50, this.lockFlags[1] * 50);
                        i = 45;
                        drawRegion(this.panelSheet, this.centerX + i, this.screenHeight - 60, 50, 50, 100, this.lockFlags[2] * 50);
                        break;
                    }
                    default: {
                        i = -25;
                        drawRegion(this.panelSheet, this.centerX + i, this.screenHeight - 60, 50, 50, 50, this.lockFlags[1] * 50);
                        break;
                    }
                }
            }
        } else if (this.effectTimer > 0) {
            // Offsetting by effectTimer % 3 shakes the image by 0 to 2 pixels as the timer counts
            // down from 5.
            drawImageAligned(this.effectImage, this.touchX + (this.effectTimer % 3), this.deathCount + (this.effectTimer % 3), 256);
            --this.effectTimer;
        }
    }

    void drawCornerButton() {
        // The position uses the image's full size, but only its top-left 30x30 region is drawn,
        // with a 2-pixel margin.
        drawRegion(this.backImage2, this.screenWidth - this.backImage2.getWidth() - 2, this.screenHeight - this.backImage2.getHeight() - 2, 30, 30, 0, 0);
    }

    /**
     * Sets slotA, the point that updateTransform measures the view direction from. Call it before
     * updateTransform.
     */
    void setForVec(Slots slots, int x, int y, int z) {
        slots.slotA.first = x;
        slots.slotA.second = y;
        slots.slotA.third = z;
    }

    /**
     * Sets slotB, the point subtracted in updateTransform and transformPoint. Call it before
     * updateTransform.
     */
    void setIfVec(Slots slots, int x, int y, int z) {
        slots.slotB.first = x;
        slots.slotB.second = y;
        slots.slotB.third = z;
    }

    // Builds the orthonormal camera axes (fixed point, unit length 1024) from the eye and target points.
    void updateTransform(Slots slots, Vector3 up) {
        // Each helper result lives in the shared scratch vector, so it is copied into a slot
        // before the next helper call overwrites it.
        slots.slotC.copyFrom(subtractVectors(slots.slotA, slots.slotB));
        slots.slotC.copyFrom(scaleToLength(1024, slots.slotC));
        slots.slotD.copyFrom(crossVectors(up, slots.slotC));
        // A zero cross product means up is parallel to the view direction. The side axis then
        // falls back to (1024, 0, 0) instead of scaling a zero vector.
        if (slots.slotD.first == 0 && slots.slotD.second == 0 && slots.slotD.third == 0) {
            slots.slotD.first = 1024;
        } else {
            slots.slotD.copyFrom(scaleToLength(1024, slots.slotD));
        }
        // Two 1024-length axes multiply to about 1024*1024, so this product is scaled back to
        // 1024.
        slots.slotE.copyFrom(crossVectors(slots.slotC, slots.slotD));
        slots.slotE.copyFrom(scaleToLength(1024, slots.slotE));
    }

    /**
     * Returns the shared resultVec, which the next call overwrites. Each product is an axis
     * component (at most 1024) times a coordinate, summed three times. Coordinates must stay below
     * about 699,000 in magnitude for the sum to fit in an int.
     */
    Vector3 transformPoint(Slots slots, Vector3 point) {
        this.timeTable.copyFrom(subtractVectors(point, slots.slotB));
        this.cameraOffset.copyFrom(subtractVectors(slots.slotA, slots.slotB));
        int dotX = slots.slotD.first * this.cameraOffset.first + slots.slotD.second * this.cameraOffset.second + slots.slotD.third * this.cameraOffset.third;
        int dotY = slots.slotE.first * this.cameraOffset.first + slots.slotE.second * this.cameraOffset.second + slots.slotE.third * this.cameraOffset.third;
        int dotZ = slots.slotC.first * this.cameraOffset.first + slots.slotC.second * this.cameraOffset.second + slots.slotC.third * this.cameraOffset.third;
        // Subtraction binds tighter than >>, so the whole sum minus the dot term is shifted. The
        // shift removes the 1024 axis scale: for example, 5 * 1024 >> 10 = 5.
        this.resultVec.first = timeTable.first * slots.slotD.first + timeTable.second * slots.slotE.first + timeTable.third * slots.slotC.first - dotX >> 10;
        this.resultVec.second = timeTable.first * slots.slotD.second + timeTable.second * slots.slotE.second + timeTable.third * slots.slotC.second - dotY >> 10;
        this.resultVec.third = timeTable.first * slots.slotD.third + timeTable.second * slots.slotE.third + timeTable.third * slots.slotC.third - dotZ >> 10;
        return this.resultVec;
    }

    // Mode 1 projects orthographically; otherwise the point is divided by its depth.
    Coords toScreenPos(Attributes attr, Vector3 pos) {
        if (attr.critRate == 1) {
            this.gemPool.x = attr.attack + (attr.luck * attr.magicAttack * pos.first >> 10);
            this.gemPool.y = attr.defense + (attr.luck * attr.magicDefense * pos.second >> 10);
        } else {
            // A depth of 0 is replaced by 1 to avoid division by zero. This writes into the
            // caller's vector.
            if (pos.third == 0) {
                pos.third = 1;
            }
            this.gemPool.x = attr.attack + attr.luck * attr.magicAttack * pos.first / pos.third;
            this.gemPool.y = attr.defense + attr.luck * attr.magicDefense * pos.second / pos.third;
        }
        // Returns the shared gemPool, which the next call overwrites.
        return this.gemPool;
    }

    // The vector helpers below write into one shared scratch vector and return it.
    Vector3 scaleVector(Vector3 v, int percent) {
        // Integer division truncates toward zero. For example, 7 at 50 percent gives 3.
        this.bonusTable2.first = v.first * percent / 100;
        this.bonusTable2.second = v.second * percent / 100;
        this.bonusTable2.third = v.third * percent / 100;
        return this.bonusTable2;
    }

    Vector3 addVectors(Vector3 lhs, Vector3 rhs) {
        this.bonusTable2.first = lhs.first + rhs.first;
        this.bonusTable2.second = lhs.second + rhs.second;
        this.bonusTable2.third = lhs.third + rhs.third;
        return this.bonusTable2;
    }

    Vector3 subtractVectors(Vector3 lhs, Vector3 rhs) {
        this.bonusTable2.first = lhs.first - rhs.first;
        this.bonusTable2.second = lhs.second - rhs.second;
        this.bonusTable2.third = lhs.third - rhs.third;
        return this.bonusTable2;
    }

    /**
     * Neither argument may be the shared scratch vector: first is written before second and third
     * read lhs.first and rhs.first.
     */
    Vector3 crossVectors(Vector3 lhs, Vector3 rhs) {
        this.bonusTable2.first = lhs.second * rhs.third - lhs.third * rhs.second;
        this.bonusTable2.second = lhs.third * rhs.first - lhs.first * rhs.third;
        this.bonusTable2.third = lhs.first * rhs.second - lhs.second * rhs.first;
        return this.bonusTable2;
    }

    /**
     * Each component is multiplied by scale before dividing, to keep precision, so component *
     * scale must fit in an int.
     */
    Vector3 scaleToLength(int scale, Vector3 v) {
        int depth = computeDepth(v.first, v.second, v.third);
        this.bonusTable2.first = v.first * scale / depth;
        this.bonusTable2.second = v.second * scale / depth;
        this.bonusTable2.third = v.third * scale / depth;
        return this.bonusTable2;
    }

    /**
     * The >> 10 assumes sin and cos return values scaled by 1024. An arithmetic shift rounds
     * toward negative infinity: -1 >> 10 is -1, not 0. v must not be the shared scratch vector,
     * because second is overwritten before third reads it.
     */
    Vector3 rotateX(Vector3 v, int angle) {
        this.bonusTable2.first = v.first;
        this.bonusTable2.second = v.second * cos(angle) - v.third * sin(angle) >> 10;
        this.bonusTable2.third = v.second * sin(angle) + v.third * cos(angle) >> 10;
        return this.bonusTable2;
    }

    /**
     * v must not be the shared scratch vector, because first is overwritten before third reads it.
     */
    Vector3 rotateY(Vector3 v, int angle) {
        this.bonusTable2.first = v.first * cos(angle) + v.third * sin(angle) >> 10;
        this.bonusTable2.second = v.second;
        this.bonusTable2.third = -v.first * sin(angle) + v.third * cos(angle) >> 10;
        return this.bonusTable2;
    }

    /**
     * v must not be the shared scratch vector, because first is overwritten before second reads
     * it.
     */
    Vector3 rotateZ(Vector3 v, int angle) {
        this.bonusTable2.first = v.first * cos(angle) - v.second * sin(angle) >> 10;
        this.bonusTable2.second = v.first * sin(angle) + v.second * cos(angle) >> 10;
        this.bonusTable2.third = v.third;
        return this.bonusTable2;
    }
}
