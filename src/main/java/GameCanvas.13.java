import app.state.Attributes;
import app.state.CombatStats;
import app.state.Context;
import app.state.Coords;
import app.state.GameState;
import app.state.Model;
import app.state.Slots;
import app.Sprite;
import app.state.Table20;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

	boolean cheatMode = false;
	int cheatLevel = 10;
	Mose2 midlet;
	Font font;
	Graphics screenGraphics;
	Graphics bufferGraphics;
	int charWidth = 19;
	int lineHeight = 18;
	public final String[] labels2;
	public final String[] comboRules;
	public final String[] levelHints;
	public final String[] stageNames;
	Coords pointA, pointB, pointC;
	Attributes viewport;
	Slots viewport2;
	GameState opponents[];
	int valueGrid[][];
	public final byte tileMap[][];
	int screenWidth, screenHeight;
	int centerX, centerY;
	int drawTarget;
	int nextState;
	int phase3;
	byte animPhase;
	byte effectId;
	int phase2;
	int level2;
	String imageName;
	Model saveData;
	int confirmStep;
	int playerCount;
	int difficulty;
	int mode;
	int menuIndex;
	int newCount;
	int gearTimer;
	int cooldown2;
	int score2;
	int streak;
	int bestStreak;
	int hitCount;
	int lives;
	int level;
	int maxLevel2;
	int levelTimer;
	int spawnTimer2;
	int multiplier;
	int bonusCount2;
	int spawnDelay;
	int spawnRate;
	int cameraHeight2;
	public final int cellGrid[][];
	public final int rightMoves[][];
	int bonusTimer;
	int speedMul;
	int bonusC[];
	int bonusD[];
	int healAmount[];
	int boostAmount[];
	int completed[];
	int flags[][];
	int conditionValue;
	int cardIndex;
	int hitCounts[];
	int bonusState;
	int lanes[];
	int subVariant;
	int itemIndex;
	int flashTimer;
	int hitScore;
	int gearCounts[][];
	public final int arenaWidth;
	CombatStats effects[];
	Sprite cannons[];
	int gridOwner[][];
	int offsetX;
	int hitTarget;
	int comboCount;
	int offsetY;
	int bestTime;
	int angle2;
	int angleStep;
	int aimTimer;
	int hitFlags2[];
	int gemCounts[];
	int boardCells[][];
	int activeEnemies;
	int enemyAlive;
	int dropX, dropY;
	int explosionFrame;
	int targetIndex;
	int angle;
	int bonusCount4;
	Image iconImages3[];
	Image background;
	Image iconImage, panelImage, buttonImage;
	Image cannonImage;
	Image imageRoad;
	Image gaugeImage;
	Image panelImage2;
	Image comboDigits;
	Image frameImage;
	Image goImage;
	Image titleImage;
	Image mouthIcon, cheerIcon, idleIcon, hudImage, barImage;
	Image digitImages2[];
	Image imageB;
	Image explosionFrames[][];
	Image explosionImages[];
	Image cursorImages[];
	Image carImages[];
	Image iconImages[];
	Image images[];
	Image backImage2;
	Image bannerImage;
	Image badgeImages2[];
	Image[] imageBi;
	Image[] badgeImages;
	int animFrame3;
	int activeCount;
	Image[] digitImages3;
	Image spikeImages[];
	Image[] banners;
	Image[] labelImages;
	Image[] charImages;
	int freeTimer;
	int cycles;
	int cacheFlag;
	int animFrame;
	int elapsed;
	int loopIndex;
	int soundsPlayed;
	String bannerText;
	public final int gridSize;
	public final int screenHeight2;
	public final int maxLevel;
	int lockFlags[];
	int scrollY;
	public final int scrollLimit;
	public final int tileSize;
	public final int boardSize;
	public final int screenHeight3;
	Vector3 cameraPos;

	void handleKeyPressed(int keyCode) {
		switch (this.phase3) {
		case 0:
			switch (keyCode) {
			case -5:
			case 53:
				// A confirm press is ignored while menuIndex is 2 or less.
				if (menuIndex <= 2) {
					return;
				}
				
				this.level2 = 0;
				this.phase3 = 1;
				
				break;
			default:
			}
			
			break;
		case 3:
			switch (keyCode) {
			case -6:
				this.subVariant = 0;
				this.itemIndex = 0;
				this.confirmStep = 0;
				this.phase3 = 12;
				
				break;
			default:
				// each game type handles its own keys
				switch (this.difficulty) {
				case 0:
					this.handleTurnKey(keyCode);
					break;
				case 1:
					this.handleKey(keyCode);
					break;
				case 2:
					this.handleKey11(keyCode);
					break;
				case 3:
					this.handleKeyCode(keyCode);
					break;
				case 4:
					this.handleKey9(keyCode);
					break;
				case 5:
					this.handleKey12(keyCode);
					break;
				case 6:
					this.handleKey7(keyCode);
					break;
				case 7:
					this.dispatchDefault(keyCode);
					break;
				case 8:
					this.handleKey6(keyCode);
					break;
				case 9:
					this.handleFire(keyCode);
					break;
				case 10:
					this.setDirection(keyCode);
					break;
				case 11:
					this.onKey2(keyCode);
					break;
				case 12:
					this.handleKey5(keyCode);
					break;
				case 13:
					this.keyPressed2(keyCode);
					break;
				case 14:
					this.onKey(keyCode);
					break;
				case 15:
					this.onKeyDown(keyCode);
					break;
				case 16:
					this.handleKey13(keyCode);
					break;
				case 17:
					this.handleKey10(keyCode);
					break;
				default:
				}
			}
			
			// This runs after the game's own handler, so these keys reach both.
			if (cheatMode) {
				if (keyCode == 57) {
					// Cycles 0 through 10.
					cheatLevel = (cheatLevel + 1) % 11;
				} else if (keyCode == 49) {
					saveData.tryCount += 100;
				}
			}
			
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			// After 10 ticks a key press jumps level2 straight to 30. Earlier presses are ignored.
			if (level2 > 10) {
				level2 = 30;
			}
			
			break;
		case 11:
			handleKey8(keyCode);
			
			break;
		case 12:
			handleResultKey(keyCode);
			
			break;
		default:
		}
	}

	void handleKeyRepeat(int keyCode) {
		// Forwarded only in that one state, phase and game type.
		if (this.nextState == 13 && phase3 == 3 && difficulty == 15) {
			onKeyUp(keyCode);
		}
	}

	boolean loadGameImages2() {
		int headKey = saveData.headKey;

		// cycles marks the set as loaded, so repeated calls do not reload. The score and combo
		// images depend on saveData.headKey.
		if (cycles == 0) {
			imageName = new StringBuffer().append("i_score").append(headKey).toString();
			imageRoad = this.loadImage(imageName);
			
			imageName = new StringBuffer().append("i_scoreN").append(headKey).toString();
			gaugeImage = loadImage(imageName);
			
			imageName = new StringBuffer().append("i_combo").append(headKey).toString();
			panelImage2 = loadImage(imageName);
			
			imageName = new StringBuffer().append("i_comboN").append(headKey).toString();
			comboDigits = loadImage(imageName);
			
			imageName = "i_ready0";
			frameImage = loadImage(imageName);
			
			imageName = "i_go0";
			goImage = loadImage(imageName);
			
			imageName = "i_gameover0";
			titleImage = loadImage(imageName);
			
			mouthIcon = loadImage("i_1pw");
			cheerIcon = loadImage("i_2pw");
			idleIcon = loadImage("i_draw");
			hudImage = loadImage("i_dual");
			barImage = loadImage("i_gage");
			
			// The target arrays must already exist with at least 5, 5, 2, 4, 3 and 6 entries.
			for (int i = 0; i < 5; ++i) {
				imageName = new StringBuffer().append("i_life").append(i).append(0).toString();
				digitImages2[i] = loadImage(imageName);
				
				imageName = new StringBuffer().append("i_Toceff").append(i).toString();
				explosionImages[i] = loadImage(imageName);
			}
			
			imageB = loadImage("i_lifeb0");
			cursorImages[0] = loadImage("i_crsh0");
			cursorImages[1] = loadImage("i_crsh1");
			
			for (int i = 0; i < 4; ++i) {
				imageName = new StringBuffer().append("i_dec").append(i).toString();
				carImages[i] = loadImage(imageName);
			}
			
			for (int i = 0; i < 3; ++i) {
				imageName = new StringBuffer().append("i_heart").append(i).toString();
				iconImages[i] = loadImage(imageName);
			}
			
			for (int i = 0; i < 6; ++i) {
				imageName = new StringBuffer().append("i_boom").append(i).toString();
				images[i] = loadImage(imageName);
			}
			
			cycles = 1;
		}
		
		return true;
	}

	void freeGameImages() {
		// These images are dropped only when loaded. The release calls below always run.
		if (cycles == 1) {
			imageRoad = null;
			gaugeImage = null;
			panelImage2 = null;
			comboDigits = null;
			frameImage = null;
			goImage = null;
			titleImage = null;
			mouthIcon = null;
			cheerIcon = null;
			idleIcon = null;
			hudImage = null;
			barImage = null;
			
			for (int i = 0; i < 5; ++i) {
				digitImages2[i] = null;
				explosionImages[i] = null;
			}

			imageB = null;
			
			for (int i = 0; i < 2; ++i) {
				cursorImages[i] = null;
			}
			
			for (int i = 0; i < 4; ++i) {
				carImages[i] = null;
			}

			cycles = 0;

			System.out.println(new StringBuffer().append("============== FreeGameImage : ").append(cycles).toString());
		}

		this.releaseImages2();
		
		this.onPause();
		
		this.freeImages();
		
		this.releaseImages4();
		
		this.unloadIcons();
		
		this.releaseAssets();
		
		this.releaseCarSprites();

		this.releaseImages();
		
		this.unloadResources();
		
		this.releaseImages5();
		
		this.releaseImages6();
		
		this.unloadResources2();

		this.unloadImages();
		
		this.unloadImages3();
		
		this.unloadImages2();
		
		this.clearCarImages();

		this.unloadFrames();
		
		this.releaseImages3();
	}

	void drawInfoPanel(int info1, int info2, boolean first) {
		int x, y;
		
		if (!first) {
			// This also leaves bonusTimer at 7, which selects the banner tile column at x 70.
			this.bonusTimer = 7;
			
			this.redrawAt(255, 255, 255);
			
			// One extra 10 px tile covers a partial column at the right edge.
			for (this.loopIndex = 0; this.loopIndex < (this.screenWidth / 10 + 1); ++this.loopIndex) {
				this.drawRegion(this.banners[0], this.loopIndex * 10, this.screenHeight - 112, 10, 112, this.bonusTimer * 10, 0);
			}

			this.drawRegion(this.charImages[6], centerX - 100, centerY - 120 - 12, 62, 32, 0, 0);

			if (menuIndex > 2) {
				x = this.centerX - 24;
				y = this.screenHeight - 20;
				
				this.drawRegion(this.panelImage, x + 20 - 9, y, 27, 14, 0, 0);
			}
		}

		x = this.centerX - 80;
		y = this.centerY - 75 - 15;

		this.setColorRgb(0, 0, 0);
		
		// info2 0 is the single-player title; above 10 and 1 to 10 use the other two title forms.
		if (info2 == 0) {
			imageName = new StringBuffer().append("-").append(stageNames[info1]).append("-").toString();
		} else if (info2 > 10) {
			imageName = new StringBuffer().append("-").append(stageNames[info1]).append("(\u8054\u5408)-").toString();
		} else {
			imageName = new StringBuffer().append("-").append(stageNames[info1]).append("(\u5bf9\u6218)-").toString();
		}
		
		this.drawText(imageName, x + 80, y - 7, 272);

		int left = this.centerX - 80 - 16;

		this.drawText("[\u4f7f\u7528\u952e]", left, y + 20 - 5, 256);

		if (info2 == 0) {
			imageName = new StringBuffer().append("").append(names[info1]).toString();
			this.drawText(imageName, left + 50 + 20, y + 20 - 5, 256);

			if (info1 == 16) {
				this.drawText("\u2190/\u2192/\u2193/\u2191(2/4/6/8)\u70b8\u5f39", left + 7, y + 40 - 5, 256);
			}
		} else {
			drawText("[\u73a9\u5bb61]\u2190(4)", left + 60 + 20, y + 20 - 5, 256);
			drawText("[\u73a9\u5bb62]\u2192(6)", left + 60 + 20, y + 40 - 5, 256);
		}

		this.drawText("[\u6e38\u620f\u65b9\u6cd5]", left, y + 55 + 3, 256);

		if (info2 == 1) {
			if (info1 == 0) {
				imageName = new StringBuffer().append("").append(levelHints[0]).toString();
			} else if (info1 == 12) {
				imageName = new StringBuffer().append("").append(levelHints[1]).toString();
			} else if (info1 == 17) {
				imageName = new StringBuffer().append("").append(levelHints[2]).toString();
			} else if (info1 == 5) {
				imageName = new StringBuffer().append("").append(levelHints[3]).toString();
			}
		} else {
			imageName = new StringBuffer().append("").append(labels2[info1]).toString();
		}

		this.drawWrappedText(imageName, left, y + 55 + 3 + lineHeight + 3, 182, lineHeight + 2);

		if (info1 == 7) {
			this.drawText("[\u65f6\u95f4]", left, y + 105 + 40, 256);
		} else {
			this.drawText("[\u8fde\u51fb]", left, y + 105 + 40, 256);
		}

		if (info2 != 0 && info2 <= 10) {
			this.drawText("\u65e0", left, y + 105 + 40 + lineHeight + 3, 256);
		} else {
			imageName = new StringBuffer().append("").append(comboRules[info1]).toString();
			this.drawWrappedText(imageName, left, y + 105 + 40 + lineHeight + 3, 182, lineHeight + 3);
		}
	}

	void drawReadyOverlay() {
		drawImageAligned(frameImage, centerX, centerY, 65552);

		if (playerCount == 1) {
			pointA.copyFrom(opponents[0].players[0].selected);
			drawRegion(this.hudImage, pointA.x - 20, pointA.y - 50, 21, 15, 44, 16);
			
			pointB.copyFrom(opponents[1].players[0].selected);
			drawRegion(this.hudImage, pointB.x, pointB.y - 50, 23, 15, 65, 16);
		}
	}

	void drawGoOverlay() {
		drawImageAligned(goImage, centerX, centerY, 65552);

		if (playerCount == 1) {
			pointA.copyFrom(opponents[0].players[0].selected);
			
			drawRegion(this.hudImage, pointA.x - 20, pointA.y - 50, 21, 15, 44, 16);
			pointB.copyFrom(opponents[1].players[0].selected);
			
			drawRegion(this.hudImage, pointB.x, pointB.y - 50, 23, 15, 65, 16);
		}
	}

	void drawHud() {
		if (this.phase3 == 3) {
			this.drawImageAligned(bannerImage, 0, this.screenHeight, 4096);
		}

		this.drawImageAligned(imageRoad, 12, 35, 4096);
		
		// The score always shows 8 zero-padded digits ending at x 95.
		this.drawNumber(score2, 95, 36, 8, gaugeImage);
	}

	void drawCombo(int x, int y) {
		if (this.streak == 0) {
			return;
		}
		
		y -= 20;
		
		// flashTimer is 5 only on the first frame of a new combo flash, so the bonus rolls and
		// popup happen once per flash.
		if (this.flashTimer == 5) {
			// A new heal bonus is only rolled after the previous one has finished showing its 20
			// frames.
			if (healAmount[1] == 0 && bonusC[0] == 1 && this.randomRange(0, 100) < bonusC[1]) {
				// bonusC holds enable flag, percent chance and percent of hitScore. Example:
				// hitScore 80 at 25% adds 20 to score2 and to the running total in healAmount[2].
				final int bonus = this.hitScore * bonusC[2] / 100;
				
				if (bonus > 0) {
					healAmount[0] = bonus;
					healAmount[1] = 20;
					
					this.score2 += healAmount[0];
					healAmount[2] += healAmount[0];
				}
			}

			if (boostAmount[1] == 0 && bonusD[0] == 1 && this.randomRange(0, 100) < bonusD[1]) {
				boostAmount[0] = bonusD[2];
				boostAmount[1] = 20;
				
				this.hitCount += boostAmount[0];
				boostAmount[2] += boostAmount[0];
			}
			
			this.hook(50, 50, this.effectId);
			
			// Three popup slots, value 0 meaning free. When all three are busy the new popup is
			// dropped.
			for (int slot = 0; slot < 3; ++slot) {
				if (gearCounts[slot][0] == 0) {
					gearCounts[slot][0] = this.hitScore;
					gearCounts[slot][1] = 10;
					
					break;
				}
			}
		}

		// The count starts 10 px up and sinks 1 px per frame down to the resting y - 5.
		if (this.flashTimer > 0) {
			drawNumber(streak, x - 2, y - 10 + (5 - this.flashTimer), 0, comboDigits);
			--this.flashTimer;
		} else {
			drawNumber(streak, x - 2, y - 5, 0, comboDigits);
		}
		
		this.drawImageAligned(panelImage2, x, y + 20, 4096);

		// floating score popups
		for (int slot = 0; slot < 3; ++slot) {
			if (gearCounts[slot][0] > 0) {
				if (gearCounts[slot][1] > 3) {
					// The popup rises 3 px per frame over its 10 frames and switches digit images
					// for the last three.
					this.drawNumber(gearCounts[slot][0], x + 20, y - 30 + gearCounts[slot][1] * 3, 0, iconImages3[3]);
				} else {
					this.drawNumber(gearCounts[slot][0], x + 20, y - 32 + gearCounts[slot][1] * 3, 0, iconImages3[4]);
				}
				
				--gearCounts[slot][1];
				
				if (gearCounts[slot][1] == 0) {
					gearCounts[slot][0] = 0;
				}
			}
		}

		if (healAmount[1] > 0) {
			drawRegion(this.iconImage, x + 3, y + 20 + healAmount[1] % 3, 12, 12, 24, 0);
			drawNumber(healAmount[0], x + 20, y + 34 + healAmount[1] % 3, 0, iconImages3[4]);
			--healAmount[1];
		}
		
		if (boostAmount[1] > 0) {
			drawRegion(this.iconImage, x + 43, y + 20 + boostAmount[1] % 3, 12, 12, 36, 0);
			drawRegion(this.panelImage, x + 47, y + 34 + boostAmount[1] % 3, 13, 12, 90, 28);
			drawNumber(boostAmount[0], x + 46, y + 35 + boostAmount[1] % 3, 0, iconImages3[4]);
			--boostAmount[1];
		}
	}

	// Draws n right-aligned ending at x; a positive digit count pads with leading zeros.
	void drawNumber(int n, int x, int y, int mode, Image image) {
		// The image is a strip of ten equal-width glyphs for 0 to 9, so each digit is cut at digit
		// * numWidth.
		final int numWidth = image.getWidth() / 10;
		final int height = image.getHeight();
		
		int param = 1;
		int maxDigits;

		if (mode > 0) {
			maxDigits = mode;
		} else {
			maxDigits = 10;
		}

		// With a positive mode exactly mode digits are drawn, zero-padded. Otherwise at least one
		// digit is drawn and more only while n still has them, up to 10. Example: n=305 draws 5,
		// 0, 3 leftwards from x; mode 8 gives 00000305.
		for (int bit = 0; bit < maxDigits && (mode > 0 || bit <= 0 || n >= param); ++bit) {
			int digit = (n / param) % 10;

			param *= 10;

			x -= numWidth;

			// drawTarget 0 draws straight to the screen; any other value draws to the back buffer.
			if (this.drawTarget == 0) {
				this.drawImageRegion(screenGraphics, x, y, numWidth, height, image, digit * numWidth, 0);
			} else {
				this.drawImageRegion(bufferGraphics, x, y, numWidth, height, image, digit * numWidth, 0);
			}
		}
	}
	
	void drawPlayerStatus() {
		this.drawRegion(panelImage, this.screenWidth - 50, 5, 13, 12, 90, 28);
		this.drawNumber(this.hitCount, this.screenWidth - 5, 5, 0, this.iconImages3[6]);
		
		if (this.cardIndex >= 0) {
			// bonusState is only cleared by resetState, so the burst plays once per game.
			if (this.bonusState == 0 && this.checkCondition()) {
				this.bonusState = 1;
				this.scrollY = 10;
			}

			this.drawCard(this.screenWidth - 30, this.screenHeight - 30, difficulty, this.cardIndex);
			
			if (this.bonusState == 1) {
				this.drawRegion(this.labelImages[1], this.screenWidth - 30, this.screenHeight - 35, 22, 22, 32, 0);
				
				if (this.scrollY > 0) {
					this.pointA.x = this.screenWidth - 19;
					this.pointA.y = this.screenHeight - 19;
					
					// Ten particles 36 degrees apart. The radius grows 5 px per frame, 0 to 45,
					// while the ring turns 10 degrees per frame.
					for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
						this.pointB.x = (10 - this.scrollY) * 5 * this.sin(this.scrollY * 10 + this.loopIndex * 36) >> 10;
						this.pointB.y = (10 - this.scrollY) * 5 * this.cos(this.scrollY * 10 + this.loopIndex * 36) >> 10;
						
						// The early frames (scrollY 10 down to 5) alternate columns 2 and 3, and
						// the last frames use columns 0 and 1, so each explosionFrames row needs
						// four images.
						if (this.scrollY < 5) {
							this.drawImageAligned(
								this.explosionFrames[this.loopIndex % 5][this.scrollY / 3],
								this.pointA.x + this.pointB.x,
								this.pointA.y + this.pointB.y,
								65552
							);
						} else {
							this.drawImageAligned(
								this.explosionFrames[this.loopIndex % 5][2 + (10 - this.scrollY) % 2],
								this.pointA.x + this.pointB.x,
								this.pointA.y + this.pointB.y,
								65552
							);
						}
					}

					--this.scrollY;
				}
			}
		}
		
		if (this.phase3 < 3) {
			this.pointA.x = this.screenWidth - 70;
			
			// In phase 1 the buttons slide up 7 px per step until level2 reaches 10. In phase 2
			// they slide back down once level2 passes 20.
			if (this.phase3 == 1 && this.level2 < 10) {
				this.pointA.y = this.screenHeight - 40 + (10 - this.level2) * 7;
			} else if (this.phase3 == 2 && this.level2 > 20) {
				this.pointA.y = this.screenHeight - 40 + (this.level2 - 20) * 7;
			} else {
				this.pointA.y = this.screenHeight - 40;
			}

			if (playerCount == 0) {
				if (mode == 1) {
					drawRegion(this.buttonImage, pointA.x, pointA.y + 2, 33, 32, 0, 0);
				}
			} else {
				if (mode == 0) {
					this.drawRegion(this.buttonImage, this.pointA.x - 2, this.pointA.y + 2, 38, 32, 33, 0);
				} else {
					this.drawRegion(this.buttonImage, this.pointA.x - 2, this.pointA.y + 1, 38, 33, 33, 33);
				}
			}
		}
	}

	void initRing(Context ring, Vector3 center, int n, int radius, int begin, int type) {
		Vector3 newPos = new Vector3();
		newPos.copyFrom(center);
		
		ring.reset();
		ring.headKey.copyFrom(newPos);
		
		ring.stateA = n;
		ring.stateB = radius;
		
		// n must be positive (zero divides by zero). Integer division leaves a gap when n does not
		// divide 360: n=7 steps 51 degrees, so the last point sits 54 degrees from the first.
		int ind = 360 / ring.stateA;

		// type selects the plane the ring lies in
		for (int i = 0; i < n; ++i) {
			switch (type) {
			case 0:
				// The >> 10 divides by 1024, the fixed-point scale the sin and cos results are
				// used at here. Each type sets two offset components; the third keeps whatever
				// reset left, and any other type leaves all of them so.
				ring.keys[i].position = radius * cos(ind * i + begin) >> 10;
				ring.keys[i].mark = radius * sin(ind * i + begin) >> 10;
				break;
			case 1:
				ring.keys[i].mark = radius * cos(ind * i + begin) >> 10;
				ring.keys[i].slot = radius * sin(ind * i + begin) >> 10;
				break;
			case 2:
				ring.keys[i].slot = radius * cos(ind * i + begin) >> 10;
				ring.keys[i].position = radius * sin(ind * i + begin) >> 10;
				break;
			default:
				break;
			}
		}
	}

	Table20 buildShape(Context ring, Attributes view, Slots slots) {
		Vector3 newPos = new Vector3();
		Coords pos2d = new Coords();
		Table20 shape = new Table20();
		
		// valuesA and valuesB must hold at least stateA entries. Each point is center plus offset,
		// transformed by slots and then projected through view.
		shape.count = ring.stateA;
		
		for (int i = 0; i < ring.stateA; ++i) {
			newPos.copyFrom(this.addVectors(ring.headKey, ring.keys[i]));
			newPos.copyFrom(this.transformPoint(slots, newPos));
			
			pos2d.copyFrom(this.toScreenPos(view, newPos));
			
			shape.valuesA[i] = pos2d.x;
			shape.valuesB[i] = pos2d.y;
		}
		
		return shape;
	}

	Coords projectToScreen(Vector3 point, Attributes view, Slots slots) {
		Vector3 newPos = new Vector3();
		newPos.copyFrom(this.transformPoint(slots, point));
		
		return this.toScreenPos(view, newPos);
	}

	boolean intersectSegments(Coords a, Coords b, Coords c, Coords d, Coords x) {
		// Cross product of the two directions. Zero means the lines are parallel or collinear, and
		// no point is reported.
		final long dem = (d.y - c.y) * (b.x - a.x) - (d.x - c.x) * (b.y - a.y);

		if (dem == 0) {
			return false;
		}
		
		final long nume_a = (d.x - c.x) * (a.y - c.y) - (d.y - c.y) * (a.x - c.x);
		final long nume_b = (b.x - a.x) * (a.y - c.y) - (b.y - a.y) * (a.x - c.x);
		// ua and ub are positions along AB and CD in whole percent, so the stored point is rounded
		// to 1% of AB. Example: a=(0,0), b=(10,0), c=(5,-5), d=(5,5) gives dem 100, ua 50 and
		// x=(5,0).
		final int ua = (int) ((nume_a * 100) / dem);
		final int ub = (int) ((nume_b * 100) / dem);

		// Only ua is range-checked, so the point always lies on segment AB, while ub is not
		// bounded.
		if (ua < 0 || ua > 100) {
			return false;
		}
		
		// A crossing exactly at a and c at once is rejected.
		if (ua == 0 && ub == 0) {
			return false;
		}

		x.x = a.x + (b.x - a.x) * ua / 100;
		x.y = a.y + (b.y - a.y) * ua / 100;

		return true;
	}

	// Projects p onto the line through a and b, stores the foot in c and returns its distance to p.
	int projectPoint(Coords a, Coords b, Coords p, Coords c) {
		// a and b must differ: l_ab is then zero and the long division throws ArithmeticException.
		final long l_ab = (b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y);
		final long r = ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y));

		// r / l_ab is not clamped, so the foot can fall outside the segment ab, on the extended
		// line.
		c.x = a.x + (int) ((b.x - a.x) * r / l_ab);
		c.y = a.y + (int) ((b.y - a.y) * r / l_ab);

		return this.approxDistance(c.x - p.x, c.y - p.y);
	}
	
	void setBounds(Attributes view, int r, int luck, int offset_x, int offset_y) {
		view.attack = this.centerX;
		view.defense = this.centerY;
		view.hpMax = this.screenWidth;
		view.mpMax = this.screenHeight;
		
		int size;

		// On screens shorter than 250 px the offsets shrink to 75%: offset_x 40 becomes 30.
		if (this.screenHeight < 250) {
			size = 75;
		} else {
			size = 100;
		}

		view.magicAttack = offset_x * size / 100;
		view.magicDefense = offset_y * size / 100;
		view.luck = luck;
		view.critRate = r;
	}
	
	void resetState() {
		this.spawnTimer2 = 0;
		
		this.level2 = 0;
		this.level = 0;
		this.maxLevel2 = 20;
		this.levelTimer = 0;
		
		this.hitCount = 0;
		this.score2 = 0;
		this.lives = 0;
		this.streak = 0;
		this.bestStreak = 0;
		
		this.cameraHeight2 = -1;
		this.spawnDelay = 0;
		this.spawnRate = 0;
		
		this.targetIndex = -1;
		this.dropX = 0;
		this.dropY = 0;
		this.explosionFrame = 0;
		this.flashTimer = 0;
		
		this.bonusCount2 = 0;
		this.angle = 0;
		this.bonusCount4 = 0;
		this.phase2 = 0;
		
		this.gearTimer = 0;
		this.cooldown2 = 0;
		
		this.angle2 = 0;
		this.angleStep = 1;
		this.aimTimer = 0;
		
		// Only the first five rows of boardCells are cleared.
		for (int i = 0; i < 5; ++i) {
			fillInts(boardCells[i], 0, boardCells[i].length);
		}
		
		fillInts(hitFlags2, 0, hitFlags2.length);
		fillInts(gemCounts, 0, gemCounts.length);
		fillInts(healAmount, 0, healAmount.length);
		fillInts(boostAmount, 0, boostAmount.length);
		
		this.conditionValue = 0;
		
		fillInts(hitCounts, 0, hitCounts.length);
		
		this.bonusState = 0;
		
		for (int i = 0; i < 3; ++i) {
			fillInts(this.flags[i], 0, this.flags[i].length);
		}

		for (int index = 0; index < 3; ++index) {
			// Bit index of this game type's saved byte marks entry index: -1 when the bit is set,
			// otherwise 0.
			if ((this.saveData.byteValues[this.difficulty] & (1 << index)) == 0) {
				this.completed[index] = 0;
			} else {
				this.completed[index] = -1;
			}
		}

		// The multiplier is 2 only for playerCount 0 with mode 1.
		if (this.playerCount == 0) {
			if (this.mode == 1) {
				this.multiplier = 2;
			} else {
				this.multiplier = 1;
			}
		} else {
			this.multiplier = 1;
		}
		
		fillInts(this.lockFlags, 0, this.lockFlags.length);
	}
}
