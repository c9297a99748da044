import app.state.Model;
import app.state.Tracker;
import app.state.GameState;
import app.state.Coords;
import app.state.SaveRecord;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	Font font;
	int lineHeight = 18;
	public final int[] bonusTable;

	// code packs the hint kind * 10000 + chance * 100 + value
	void drawHint(int x, int y, int code) {
		if (code / 10000 > 0) {
			setColorRgb(192, 192, 255);
			fillScreenRect(x - 2, y - 2 - 1, 172, this.lineHeight + 6);
			int chance = code / 100 % 100;
			int value = code % 100;
			// Cleared before the switch, so any kind that no case matches leaves imageName null.
			this.imageName = null;
			switch (code / 10000) {
			case 1:
				this.imageName = "\u6e38\u620f\u7ed3\u675f\u540e\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u8ffd\u52a0\u5206\u6570" + value
						+ "%";
				break;
			case 2:
				this.imageName = "\u6e38\u620f\u7ed3\u675f\u540e\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u5956\u52b1\u91d1\u5e01(\u6700\u9ad8\u5956\u52b1"
						+ value + "\u4e2a)";
				break;
			case 3:
				this.imageName = "\u8fde\u51fb\u65f6\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u8ffd\u52a0\u5206\u6570(\u8fde\u51fb\u5206\u6570\u7684"
						+ value + "%)";
				break;
			case 4:
				this.imageName = "\u8fde\u51fb\u65f6\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u5956\u52b1\u91d1\u5e01" + value
						+ "\u4e2a";
				break;
			case 5:
				this.imageName = "\u589e\u52a0\u751f\u547d" + chance;
				break;
			case 6:
				this.imageName = "\u589e\u52a0\u72c2\u66b4\u589e\u52a0\u901f\u5ea6" + chance
						+ "%";
				break;
			case 7:
				this.imageName = "\u589e\u52a0\u72c2\u66b4\u7ef4\u6301\u65f6\u95f4" + chance
						+ "%";
				break;
			case 8:
				this.imageName = "\u53cc\u4eba\u6a21\u5f0f\u4e2d\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u8ffd\u52a0\u5206\u6570" + value
						+ "%";
				break;
			case 9:
				this.imageName = "'" + this.stageNames[7]
						+ "' \u589e\u52a0\u65f6\u95f4" + chance + "%";
				break;
			case 10:
				this.imageName = "\u56f0\u96be\u6a21\u5f0f\u4e2d\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u5956\u52b1\u91d1\u5e01(\u6700\u9ad8" + value
						+ "\u4e2a)";
				break;
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
				// Kinds 11 to 28 pick stageNames[kind - 11]. Kind 11 reads stageNames[0].
				this.imageName = "'" + this.stageNames[code / 10000 - 11]
						+ "'\u4e2d\u4ee5" + chance + "%\u7684\u6982\u7387\u8ffd\u52a0\u5206\u6570"
						+ value + "%";
				break;
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
				// Kinds 29 to 46 pick stageNames[kind - 29], the same stage order as kinds 11 to
				// 28.
				this.imageName = "'" + this.stageNames[code / 10000 - 29]
						+ "'\u4e2d\u4ee5" + chance
						+ "%\u7684\u6982\u7387\u5956\u52b1\u91d1\u5e01(\u6700\u9ad8" + value
						+ "\u4e2a)";
			}
			// Kinds 1 to 10 each have their own 12-pixel icon column, at 12 * (kind - 1), so x
			// runs from 0 to 108. All kinds from 11 to 28 share column 120, and all higher kinds
			// share column 132.
			if (code / 10000 < 11) {
				drawRegion(this.iconImage, x, y + 2, 12, 12,
						12 * (code / 10000 - 1), 0);
			} else if (code / 10000 < 29) {
				drawRegion(this.iconImage, x, y + 2, 12, 12, 120, 0);
			} else {
				drawRegion(this.iconImage, x, y + 2, 12, 12, 132, 0);
			}
			if (code / 10000 > 10) {
				setColorRgb(128, 128, 128);
				int pulse;
				// frameCounter % 3 cycles the pulse through 0, 1 and 2. The square grows to sides
				// of 3, 5 and 7 about the same centre, x + 5 and y + 5.
				drawRect(
						x + 4 - (pulse = this.frameCounter % 3),
						y + 4 - pulse,
						3 + pulse * 2,
						3 + pulse * 2);
			}
			setColorRgb(0, 0, 0);
			// Text is clipped to the box right of the icon and drawn with blinkTimer. The
			// full-screen clip must be restored afterwards, or later drawing is cut off.
			setClipRect(x + 14 + 2, y - 1, 149, 20);
			drawTextRight(this.imageName, x + 15, y, 150, this.blinkTimer);
			setClipRect(0, 0, this.screenWidth, this.screenHeight);
		}
	}

	Coords pointC;
	SaveRecord[] frames;
	GameState[] opponents;

	int[] bonusA;
	int[] bonusB;
	int[] bonusC;
	int[] bonusD;
	int bonusLevel;
	int bonusPercent2;
	int boostTime;
	int bonusPercent;
	int[] bonusE;
	int[] bonusF;
	int[] bonusG;
	int[] bonusH;

	/**
	 * Rebuilds every bonus from the equipped slots: up to 3 per character, one character when
	 * playerCount is 0 and two otherwise. Everything is zeroed first because the merge below keeps
	 * maxima and tests index 0 as the "already seen" flag.
	 */
	void resetBonuses() {
		fillInts(this.bonusA, 0, this.bonusA.length);
		fillInts(this.bonusB, 0, this.bonusB.length);
		fillInts(this.bonusC, 0, this.bonusC.length);
		fillInts(this.bonusD, 0, this.bonusD.length);
		this.bonusLevel = 0;
		this.bonusPercent2 = 0;
		this.boostTime = 0;
		this.bonusPercent = 0;
		fillInts(this.bonusE, 0, this.bonusE.length);
		fillInts(this.bonusF, 0, this.bonusF.length);
		fillInts(this.bonusG, 0, this.bonusG.length);
		fillInts(this.bonusH, 0, this.bonusH.length);
		int count = this.playerCount == 0 ? 1 : 2;

		for (int player = 0; player < count; ++player) {
			this.initCharacter(this.opponents[player],
					this.frames[this.laneIndex[player]],
					this.playerData.frames[this.laneIndex[player]]);
			this.resetCharacter(this.opponents[player], 0);

			for (int slot = 0; slot < 3; ++slot) {
				// grid[slot][0] is the slot kind. For array bonuses, the first matching slot sets
				// [0] = 1 and copies [1] and [2]. Later slots raise [1] and [2] each to its own
				// maximum, so the two may come from different slots.
				switch (this.opponents[player].grid[slot][0]) {
				case 1:
					if (this.bonusA[0] == 0) {
						this.bonusA[0] = 1;
						this.bonusA[1] = this.opponents[player].grid[slot][1];
						this.bonusA[2] = this.opponents[player].grid[slot][2];
					} else {
						if (this.bonusA[1] < this.opponents[player].grid[slot][1]) {
							this.bonusA[1] = this.opponents[player].grid[slot][1];
						}

						if (this.bonusA[2] < this.opponents[player].grid[slot][2]) {
							this.bonusA[2] = this.opponents[player].grid[slot][2];
						}
					}
					break;
				case 2:
					if (this.bonusB[0] == 0) {
						this.bonusB[0] = 1;
						this.bonusB[1] = this.opponents[player].grid[slot][1];
						this.bonusB[2] = this.opponents[player].grid[slot][2];
					} else {
						if (this.bonusB[1] < this.opponents[player].grid[slot][1]) {
							this.bonusB[1] = this.opponents[player].grid[slot][1];
						}

						if (this.bonusB[2] < this.opponents[player].grid[slot][2]) {
							this.bonusB[2] = this.opponents[player].grid[slot][2];
						}
					}
					break;
				case 3:
					if (this.bonusC[0] == 0) {
						this.bonusC[0] = 1;
						this.bonusC[1] = this.opponents[player].grid[slot][1];
						this.bonusC[2] = this.opponents[player].grid[slot][2];
					} else {
						if (this.bonusC[1] < this.opponents[player].grid[slot][1]) {
							this.bonusC[1] = this.opponents[player].grid[slot][1];
						}

						if (this.bonusC[2] < this.opponents[player].grid[slot][2]) {
							this.bonusC[2] = this.opponents[player].grid[slot][2];
						}
					}
					break;
				case 4:
					if (this.bonusD[0] == 0) {
						this.bonusD[0] = 1;
						this.bonusD[1] = this.opponents[player].grid[slot][1];
						this.bonusD[2] = this.opponents[player].grid[slot][2];
					} else {
						if (this.bonusD[1] < this.opponents[player].grid[slot][1]) {
							this.bonusD[1] = this.opponents[player].grid[slot][1];
						}

						if (this.bonusD[2] < this.opponents[player].grid[slot][2]) {
							this.bonusD[2] = this.opponents[player].grid[slot][2];
						}
					}
					break;
				case 5:
					this.bonusLevel = 1;
					break;
				case 6:
					if (this.bonusPercent2 < this.opponents[player].grid[slot][1]) {
						this.bonusPercent2 = this.opponents[player].grid[slot][1];
					}
					break;
				case 7:
					if (this.boostTime < this.opponents[player].grid[slot][1]) {
						this.boostTime = this.opponents[player].grid[slot][1];
					}
					break;
				case 8:
					if (this.playerCount == 1) {
						if (this.bonusE[0] == 0) {
							this.bonusE[0] = 1;
							this.bonusE[1] = this.opponents[player].grid[slot][1];
							this.bonusE[2] = this.opponents[player].grid[slot][2];
						} else {
							if (this.bonusE[1] < this.opponents[player].grid[slot][1]) {
								this.bonusE[1] = this.opponents[player].grid[slot][1];
							}

							if (this.bonusE[2] < this.opponents[player].grid[slot][2]) {
								this.bonusE[2] = this.opponents[player].grid[slot][2];
							}
						}
					}
					break;
				case 9:
					// Kind 9 overwrites instead of taking a maximum, so the last matching slot
					// wins.
					this.bonusPercent = this.opponents[player].grid[slot][1];
					break;
				case 10:
					// Kind 10 counts only when playerCount is 0 and mode is 1. Each match
					// overwrites bonusF.
					if (this.playerCount == 0 && this.mode == 1) {
						this.bonusF[0] = 1;
						this.bonusF[1] = this.opponents[player].grid[slot][1];
						this.bonusF[2] = this.opponents[player].grid[slot][2];
					}
					break;
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
					// Kinds 11 to 28 count only in single play, and only when difficulty equals
					// kind - 11.
					if (this.playerCount == 0
							&& this.difficulty == this.opponents[player].grid[slot][0] - 11) {
						if (this.bonusG[0] == 0) {
							this.bonusG[0] = 1;
							this.bonusG[1] = this.opponents[player].grid[slot][1];
							this.bonusG[2] = this.opponents[player].grid[slot][2];
						} else {
							if (this.bonusG[1] < this.opponents[player].grid[slot][1]) {
								this.bonusG[1] = this.opponents[player].grid[slot][1];
							}

							if (this.bonusG[2] < this.opponents[player].grid[slot][2]) {
								this.bonusG[2] = this.opponents[player].grid[slot][2];
							}
						}
					}
					break;
				// Kind 29, and any kind outside 1 to 47, adds no bonus.
				case 29:
				default:
					break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
					// Kinds 30 to 47 count only when difficulty equals kind - 30.
					if (this.playerCount == 0
							&& this.difficulty == this.opponents[player].grid[slot][0] - 30) {
						if (this.bonusH[0] == 0) {
							this.bonusH[0] = 1;
							this.bonusH[1] = this.opponents[player].grid[slot][1];
							this.bonusH[2] = this.opponents[player].grid[slot][2];
						} else {
							if (this.bonusH[1] < this.opponents[player].grid[slot][1]) {
								this.bonusH[1] = this.opponents[player].grid[slot][1];
							}

							if (this.bonusH[2] < this.opponents[player].grid[slot][2]) {
								this.bonusH[2] = this.opponents[player].grid[slot][2];
							}
						}
					}
				}
			}
		}

	}

	Image[] digitImages2;
	int inputLocked;
	Image[] arrowImages;
	int transitionDir;
	public final int screenHeight2;
	int freeTimer;

	/**
	 * Routes keys by dialogState: 1 is the upgrade list, 2 confirms an upgrade, 3 picks an
	 * exchange amount, 4 confirms the exchange, and any other value is the base screen. While
	 * overlayState is 1, the overlay takes every key.
	 */
	void handleKey4(int key) {
		if (this.overlayState == 1) {
			this.handleOverlayKey(key);
		} else {
			switch (this.dialogState) {
			case 1:
				// upgrade list
				switch (key) {
				case -7:
					this.dialogState = 0;
					return;
				case -5:
				case 53:
					// An upgrade at maxLevels is refused. Otherwise the confirm step opens only if
					// doCount covers bonusTable[level].
					if (this.currentPet.selected.modeC[this.cursor2] >= this.currentPet.owner.maxLevels[this.cursor2]) {
						return;
					}

					if (this.bonusTable[this.currentPet.selected.modeC[this.cursor2]] <= this.currentPet.selected.doCount) {
						this.confirmStep = 0;
						this.dialogState = 2;
					}
					return;
				case -2:
				case 56:
					// cursor2 wraps through the four rows, 0 to 3, in both directions.
					++this.cursor2;
					if (this.cursor2 > 3) {
						this.cursor2 = 0;
					}
					return;
				case -1:
				case 50:
					--this.cursor2;
					if (this.cursor2 < 0) {
						this.cursor2 = 3;
					}
					return;
				case 42:
					// The exchange opens only once newCount is at least 6. Otherwise only
					// blockedFlag is set, and the amount starts at 1.
					if (this.playerData.newCount < 6) {
						this.blockedFlag = 1;
					} else {
						this.dialogState = 3;
						this.amount = 1;
					}

					return;
				default:
					return;
				}
			case 2:
				// confirm an upgrade
				switch (key) {
				case -7:
					this.dialogState = 1;
					return;
				case -5:
				case 49:
				case 50:
				case 53:
					// KEY_NUM1 selects confirmStep 0 (accept) and KEY_NUM2 selects 1 (cancel). The
					// other keys act on the current choice.
					if (key == 49) {
						this.confirmStep = 0;
					} else if (key == 50) {
						this.confirmStep = 1;
					}

					if (this.confirmStep == 0) {
						// The cost is checked again before it is taken, so doCount cannot go below
						// zero here. The level rises by one and the result is saved right away.
						if (this.currentPet.selected.doCount >= this.bonusTable[this.currentPet.selected.modeC[this.cursor2]]) {
							this.currentPet.selected.doCount -= this.bonusTable[this.currentPet.selected.modeC[this.cursor2]];
							++this.currentPet.selected.modeC[this.cursor2];
							this.saveGame();
							this.dialogState = 1;
						}
					} else {
						this.dialogState = 1;
					}
					return;
				case -4:
				case -3:
				case 52:
				case 54:
					if (this.confirmStep == 0) {
						this.confirmStep = 1;
					} else {
						this.confirmStep = 0;
					}

					return;
				default:
					return;
				}
			case 3:
				// choose an amount, 10 each
				switch (key) {
				case -7:
					this.dialogState = 1;
					return;
				case -5:
				case 53:
					// Each unit costs 10 tryCount, so an amount of 7 needs 70. If tryCount falls
					// short, the overlay opens instead of the confirm step.
					if (this.amount * 10 > this.playerData.tryCount) {
						this.overlayState = 1;
					} else {
						this.dialogState = 4;
					}

					this.confirmStep = 0;
					return;
				case -4:
				case 54:
					// amount stays between 1 and 99.
					if (this.amount < 99) {
						++this.amount;
					}

					return;
				case -3:
				case 52:
					if (this.amount > 1) {
						--this.amount;
					}

					return;
				default:
					return;
				}
			case 4:
				// confirm the exchange
				switch (key) {
				case -7:
					this.dialogState = 1;
					return;
				case -5:
				case 49:
				case 50:
				case 53:
					if (key == 49) {
						this.confirmStep = 0;
					} else if (key == 50) {
						this.confirmStep = 1;
					}

					if (this.confirmStep == 0) {
						// No balance check is made here. This step relies on state 3 having
						// checked amount * 10 against tryCount before entering state 4.
						this.currentPet.selected.doCount += this.amount;
						this.playerData.tryCount -= this.amount * 10;
						this.saveGame();
						this.dialogState = 1;
					} else {
						this.dialogState = 1;
					}
					return;
				case -4:
				case -3:
				case 52:
				case 54:
					if (this.confirmStep == 0) {
						this.confirmStep = 1;
					} else {
						this.confirmStep = 0;
					}

					return;
				default:
					return;
				}
			default:
				switch (key) {
				case -7:
				case -5:
				case 53:
					// Sets freeTimer to 12 and transitionDir to -1 to start the leaving
					// transition. Key 35 instead opens the upgrade list at row 0.
					this.freeTimer = 12;
					this.transitionDir = -1;
					return;
				case 35:
					this.dialogState = 1;
					this.cursor2 = 0;
					this.phase = 0;
					return;
				default:
				}
			}
		}
	}

	/**
	 * Only changes 0 to 1, leaving any other value alone, and always returns true.
	 */
	boolean lockInput() {
		if (this.inputLocked == 0) {
			this.inputLocked = 1;
		}

		return true;
	}

	/**
	 * Only clears a lock value of 1.
	 */
	void unlockInput() {
		if (this.inputLocked == 1) {
			this.inputLocked = 0;
		}

	}

	/**
	 * In two-player play (playerCount 1) no goal is checked, and all three pendingHits become -1.
	 * Otherwise each difficulty has three goals that can only move completed[i] from 0 to 1.
	 * Difficulty 7, and any value above 17, has none.
	 */
	void updateAchievements() {
		if (this.playerCount == 1) {
			for (int i = 0; i < 3; ++i) {
				this.pendingHits[i] = -1;
			}
		} else {
			switch (this.difficulty) {
			case 0:
				if (this.completed[0] == 0 && this.score2 >= 100
						&& this.bestStreak == 0) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.score2 >= 100
						&& this.hitCounts[0] == 0) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][1] >= 10) {
					this.completed[2] = 1;
				}
				break;
			case 1:
				if (this.completed[0] == 0 && this.kills >= 5) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0) {
					// Set from the score first, then cleared again in the same call if any of
					// hitCounts[0..4] is nonzero.
					if (this.score2 >= 500) {
						this.completed[1] = 1;
					}

					for (int i = 0; i < 5; ++i) {
						if (this.hitCounts[i] > 0) {
							this.completed[1] = 0;
						}
					}
				}

				if (this.completed[2] == 0 && this.streak == 33) {
					this.completed[2] = 1;
				}
				break;
			case 2:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][1] >= 10) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.bestStreak >= 123
						&& this.hitCount == 0) {
					this.completed[2] = 1;
				}
				break;
			case 3:
				if (this.completed[0] == 0 && this.flags[0][1] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 0) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.streak >= 10) {
					this.completed[2] = 1;
				}
				break;
			case 4:
				if (this.completed[0] == 0 && this.flags[0][0] == 0) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] >= 50) {
					this.completed[2] = 1;
				}
				break;
			case 5:
				if (this.completed[0] == 0 && this.flags[0][0] >= 7) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.bestStreak == 0
						&& this.score2 >= 500) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 2) {
					this.completed[2] = 1;
				}
				break;
			case 6:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.bestStreak >= 5
						&& this.cameraHeight2 == -1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.cameraHeight2 == -1
						&& this.score2 >= 1000) {
					this.completed[2] = 1;
				}
				break;
			case 7:
			default:
				break;
			case 8:
				if (this.completed[0] == 0 && this.flags[0][0] >= 30) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][2] == 2) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 0
						&& this.bestStreak >= 10) {
					this.completed[2] = 1;
				}
				break;
			case 9:
				if (this.completed[0] == 0 && this.flags[0][1] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][1] == 7) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.cameraHeight2 == -1
						&& this.score2 >= 500) {
					this.completed[2] = 1;
				}
				break;
			case 10:
				if (this.completed[0] == 0 && this.flags[0][0] == 1
						&& this.flags[0][1] != 0) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 5) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 1) {
					this.completed[2] = 1;
				}
				break;
			case 11:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 1) {
					this.completed[2] = 1;
				}
				break;
			case 12:
				if (this.completed[0] == 0 && this.flags[0][0] == 0) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.players[0].flagA == 1) {
					this.completed[2] = 1;
				}
				break;
			case 13:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] >= 7) {
					this.completed[2] = 1;
				}
				break;
			case 14:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] >= 7) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] >= 5) {
					this.completed[2] = 1;
				}
				break;
			case 15:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] >= 30) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 1) {
					this.completed[2] = 1;
				}
				break;
			case 16:
				if (this.completed[0] == 0 && this.flags[0][0] == 5) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 1) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 1) {
					this.completed[2] = 1;
				}
				break;
			case 17:
				if (this.completed[0] == 0 && this.flags[0][0] == 1) {
					this.completed[0] = 1;
				}

				if (this.completed[1] == 0 && this.flags[1][0] == 2) {
					this.completed[1] = 1;
				}

				if (this.completed[2] == 0 && this.flags[2][0] == 1) {
					this.completed[2] = 1;
				}
			}

			for (int i = 0; i < 3; ++i) {
				if (this.completed[i] == 1) {
					// Each completed goal adds bit 1 << i to the byte for this difficulty and adds
					// 20 to tryCount. Its reward id is taken from rewardIds[difficulty * 3 + i],
					// minus 100, and split by 100. For example, id 305 becomes 205, which grants
					// (2, 5).
					this.playerData.byteValues[this.difficulty] += 1 << i;
					this.playerData.tryCount += 20;
					this.lapTime = this.rewardIds[this.difficulty * 3 + i] - 100;
					this.grantReward(this.lapTime / 100, this.lapTime % 100, false);
					// pendingHits records 1 for an earned goal and -1 for the rest.
					this.pendingHits[i] = 1;
				} else {
					this.pendingHits[i] = -1;
				}
			}
		}

	}

	int confirmStep;
	int phase;
	int playerCount;
	int difficulty;
	int mode;
	int[] laneIndex;
	int dialogState;
	int overlayState;
	Tracker[] players;
	int score2;
	int streak;
	int bestStreak;
	int hitCount;
	public final int[] rewardIds;
	int[] completed;
	int[][] flags;
	int kills;
	int[] hitCounts;
	int cameraHeight2;
	int cursor2;
	int amount;
	int[] pendingHits;
	int lastTick;
	int lapTime2;
	int frameIndex3;
	int hintCost;
	int offsetX;
	int offsetY;
	Image background;
	Image iconImage;
	Image frameImage;
	int frameIndex2;
	int blockedFlag;
	public final String[] stageNames;
	String imageName;
	int blinkTimer;
	int hudStep;
	int lapTime;
	Model playerData;
	GameState currentPet;
	int screenWidth;
	int screenHeight;
	int frameCounter;
}
