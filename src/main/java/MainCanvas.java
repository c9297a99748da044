import game.GameData;
import app.state.SaveRecord;
import app.state.Transform;
import app.state.Vector3;
import game.World;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the menu scenes. Each draw method runs once per frame: it sets the backdrop vectors
 * and colour, advances its slide transition, then draws. The matching handle method only sets
 * state that later frames act on.
 */
class MainCanvas extends Canvas implements Runnable
{
  SoundPlayer  menu = null;
  Image      bufferImage = null;
  Graphics   g;
  int        charWidth = 19;
  int        lineHeight = 18;
  boolean    running = true;
  public final String cardNames[];
  public final String stageNames[];
  World      world;
  int[]      boardPositions;
  int[]      altSlotIndexes;
  SaveRecord[] frames;
  int   screenHeight;
  int   centerX;
  int   centerY;
  int   gameState;
  int   returnState;
  byte  animPhase;
  byte  speedLevel;
  int   speedStep;
  int   frameLimit;
  int   slideStep;
  int   frameCounter;
  String     imageName;
  GameData   playerData;
  int   menuSel;
  int   idleTimer;
  int   playerCount;
  int   difficulty;
  int   mode;
  int   resultIndex;
  int[] bestScores;
  int   tick;
  int   backdropTimer;
  Vector3   camera2;
  int   changed;
  int   moveStep;
  public final int cardCounts[][];
  Vector3   backdrop2;
  Vector3   cameraB;
  int   bonusTimer;
  public final int gridLayout[][];
  int   gridIndex;
  int   tilt;
  public final String labels[];
  int   blinkCounter;
  public final int rewardTable[][];
  public final String cardNames2[];
  int   fromMenu;
  int   stageTrigger;
  int   yOffset;
  int   scoreGain;
  int   columns;
  int   layoutFlag;
  Image[]    iconImages3;
  Image      background;
  Image      panelImage;
  Image[]    cardImages;
  Image[]    frameImages;
  Image      frameImage;
  Image[]    digitImages;
  Image[]    digitImages2;
  Image[]    hudImages;
  int   modeLoaded;
  int   gameLoaded;
  Image[]    banners;
  Image[]    iconImages4;
  Image[]    labelImages;
  Image[]    shellImages;
  /**
   * lastDirection is 0 when idle, ±1 for a horizontal move, and ±10 to ±12 while a vertical arrow
   * animates. Any non-zero value blocks option keys.
   */
  int   lastDirection;
  /**
   * transitionDir is 1 while sliding in, -1 while sliding out before switching to nextState, and 0
   * when still.
   */
  int   transitionDir;
  int   nextState;
  int   freeTimer;
  String     statusText;
  public final int tileSize;
  public final int xMap;
  public final int modeMap;
  public final int baseOffset;
  public int bgmIndex;
  int   aboutPage;
  public final int visibleCount;
  public final int baseSpeed;
  Vector3   cameraPos;

  void drawOptionsScene() {
        int shiftB;

        setVector(backdrop2, 2500, -2800, 4000);
        setVector(cameraB, 800, -1000, 500);
        bonusTimer = 4;
        gridIndex=packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        updateIndex();

        // slide the screen in (1) or out (-1) before switching to nextState
        if(transitionDir==1)
        {
            // shiftB is how far the scene is still displaced, read before slideStep changes.
            // Sliding in gives 5, 4, ... 0, so titleY runs from -40 to 10. Sliding out counts
            // slideStep down to 0, then switches gameState and arms a slide-in. slideStep stays at
            // 0, so the next scene starts fully displaced.
            shiftB = 5 - slideStep;
            if(slideStep<5)
                slideStep++;
            else
            {
                // Finishing the slide-in puts the selection back on the first option.
                idleTimer = 0;
                transitionDir = 0;
            }
        }
        else if(transitionDir==-1)
        {
            shiftB = 5 - slideStep;
            if(slideStep<=0)
            {
                gameState = nextState;
                transitionDir = 1;
                return;
            }
            slideStep--;
        }
        else
            shiftB = 0;

        int titleX = centerX - 44;
        int titleY = 10 - shiftB * 10;

        drawRegion(banners[3], titleX, titleY, 88, 32, 264, 0);
        drawImageAligned(frameImages[3], titleX + 44, titleY + 16, 65552);

        drawCornerButton();

        int x = centerX;
        int y = centerY - 70 - shiftB * 20;
        drawPanel(x - 25, y - 25, 50, 50, 0);

        int nudge;
        if(lastDirection>=1 && lastDirection<10)
            nudge = lastDirection;
        else
            nudge = 0;

        drawRegion(background, x - 48 - nudge * 2, y - 9, 18, 18, 54, 0);

        if(lastDirection<=-1 && lastDirection>-10)
            nudge = lastDirection;
        else
            nudge = 0;

        drawRegion(background, x + 30 + nudge * 2, y - 9, 18, 18, 36, 0);

        for(int i = 0; i<2; i++)
        {
            int angle;
            // The two items sit at 180 and 360 degrees and turn 20 degrees per lastDirection step.
            // The >>10 treats sin and cos as scaled by 1024, so the radius is 80 pixels, widened
            // by 20 per shiftB step while sliding.
            if(abs(lastDirection)<10)
                angle = 180 + i * 180 + lastDirection * 20;
            else
                angle = 180 + i * 180;

            int itemX;
            int itemY;
            if(transitionDir==0)
            {
                itemX = x + (80 * sin(angle) >> 10);
                itemY = centerY + 10 + (80 * cos(angle) >> 10);
            }
            else
            {
                itemX = x + ((80 + shiftB * 20) * sin(angle) >> 10);
                itemY = centerY + 10 + ((80 + shiftB * 20) * cos(angle) >> 10);
            }

            // Item i shows option (idleTimer + i) mod 2, so the selected option is always the one
            // at 180 degrees.
            int item = idleTimer + i;
            if(item>1)
                item -= 2;

            drawImageAligned(shellImages[item], itemX, itemY + 3, 65552);
        }

        // A horizontal move finishes in one frame. The counter is bumped, the selection steps with
        // wrap between 0 and 1, and lastDirection returns to 0, which lets handleOptionKey accept
        // keys again.
        if(lastDirection!=0 && abs(lastDirection)<10)
        {
            if(lastDirection>0)
                lastDirection++;
            else if(lastDirection<0)
                lastDirection--;
            if(abs(lastDirection)>=1)
            {
                if(lastDirection>0)
                    idleTimer--;
                else
                    idleTimer++;
                if(idleTimer<0)
                    idleTimer = 1;
                else if(idleTimer>1)
                    idleTimer = 0;
                lastDirection = 0;
            }
        }

        // Arrows and option text are drawn only once the slide has stopped.
        if(transitionDir!=0)
            return;

        if(idleTimer<5)
        {
            x = centerX;
            y = centerY - 20 - shiftB * 20;

            if(lastDirection!=0 && lastDirection>=10)
                drawRegion(background, x - 9, y - 9 + (lastDirection - 10) * 2, 18, 18, 0, 0);
            else
                drawRegion(background, x - 9, y - 9, 18, 18, 0, 0);

            x = centerX;
            y = centerY + 40 + shiftB * 20 + 5;

            if(lastDirection!=0 && lastDirection<=-10)
                drawRegion(background, x - 9, y - 9 - (lastDirection + 10) * 2, 18, 18, 18, 0);
            else
                drawRegion(background, x - 9, y - 9, 18, 18, 18, 0);
        }
        // Vertical presses start at ±10 and count to ±13. The pressed arrow is drawn shifted by 0,
        // 2 and 4 pixels over three frames, then lastDirection returns to 0.
        if(abs(lastDirection)>=10)
        {
            if(lastDirection>0)
                lastDirection++;
            else if(lastDirection<0)
                lastDirection--;
            if(abs(lastDirection)>=13)
                lastDirection = 0;
        }

        x = centerX;
        y = centerY + 10+6;

        setColorRgb(0, 0, 0);
        switch(idleTimer)
        {
        	case 0:
            drawText("[\u58F0\u97F3]", x, y - 10, 16|0x10000);
        		if(animPhase==0)
              imageName = "\u5173";
            else
              imageName = "\u5F00";
            drawText(imageName, x, y + 10, 16|0x10000);
        		break;
        	case 1:
            drawText("[\u901F\u5EA6]", x, y - 10, 16|0x10000);
        		if(speedLevel==5)
              imageName = "\u5FEB";
            else
              imageName = "\u6162";
            drawText(imageName, x, y + 10, 16|0x10000);
        }
        return;
  }

  void handleOptionKey(int key)
  {
        // Keys are dropped while an arrow or carousel animation is still running.
        if(lastDirection!=0)
          return;

        switch(key)
        {
        case 56: // '8'
        case -2: 
        	// Up and down both flip the current two-valued option. They differ only in which arrow
        	// animates, -10 or 10.
        	lastDirection = -10;

        	switch(idleTimer)
        	{
        	case 0: 
        		if(animPhase!=0)
        			animPhase = 0;        		
              else
        			animPhase = 5;
        		// animPhase is kept at 0 or 5, giving volume 0 or 100. The same value goes to
        		// playerData.modeA: 0 stops the sound, anything else calls playSound with
        		// bgmIndex.
        		menu.setVolume(animPhase * 20);
            
            this.playerData.modeA=animPhase;
            System.out.println("sgData.OP_SND=="+this.playerData.modeA);
            if(this.playerData.modeA==0)
            {
              this.menu.stopSound();
            }
            else
            {
              this.menu.playSound(bgmIndex, 0, true);
            }

        		break;
        	case 1: 
        		if(speedLevel!=4)
        			speedLevel = 4;
        		else
        			speedLevel = 5;
        		// speedLevel is kept at 4 or 5. Level 5 gives a frameLimit of 50; level 4 adds one
        		// speedStep, e.g. 60 when speedStep is 10.
        		frameLimit = speedStep * (5 - speedLevel) + 50;

            this.playerData.modeB=speedLevel;
        		break;
            default: 
        	}

        	if(idleTimer<5 && !isSettled()) ;
          break;
        case 54: // '6'
        case -4: 
        	lastDirection = -1;
          break;
        case 52: // '4'
        case -3: 
        	lastDirection = 1;
          break;
        case 50: // '2'
        case -1: 
          lastDirection = 10;
        	switch(idleTimer)
        	{
            case 0: 
        		if(animPhase!=5)
        			animPhase = 5;
              else
        			animPhase = 0;
        		menu.setVolume(animPhase * 20);
            
            this.playerData.modeA=animPhase;
            System.out.println("sgData.OP_SND=="+this.playerData.modeA);
            if(this.playerData.modeA==0)
            {
              this.menu.stopSound();
            }
            else
            {
              System.out.println("soundNum_cyl=="+bgmIndex);
              this.menu.playSound(bgmIndex, 0, true);
            }

        		break;
        	case 1:
        		if(speedLevel!=5)
        			speedLevel = 5;
        		else
        			speedLevel = 4;
        		frameLimit = speedStep * (5 - speedLevel) + 50;
        		
            this.playerData.modeB=speedLevel;
        		break;
            default: 
        	}

        	if(idleTimer<5 && !isSettled()) ;
          break;
        case -7: 
          transitionDir = -1;
        	// Back goes to state 4, or to state 13 when fromMenu is non-zero.
        	if(fromMenu==0)
        	    nextState = 4;
            else
        	    nextState = 13;
          menu.playSound(bgmIndex, 0, true);
          break;
        }
        return;
  }

  void drawCardCollection()
  {
        int shiftB;
        setVector(backdrop2, 2500, 2800, 4000);
        setVector(cameraB, 800, 1000, 500);

        bonusTimer = 5;
        gridIndex=packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        updateIndex();

        if(transitionDir==1)
        {
            shiftB = 5 - slideStep;
            if(slideStep<5)
                slideStep++;
            else
                transitionDir = 0;
        }
        else if(transitionDir==-1)
        {
            shiftB = 5 - slideStep;
            if(slideStep<=0)
            {
                gameState = nextState;
                transitionDir = 1;
                return;
            }
            slideStep--;
        }
        else
            shiftB = 0;

        int titleX = centerX - 44;
        int titleY = 10 - shiftB * 10;

        drawRegion(banners[3], titleX, titleY, 88, 32, 352, 0);
        drawImageAligned(frameImages[4], titleX + 44, titleY + 16, 65552);

        drawCornerButton();

        int posA = centerX;
        int posB = 30 - shiftB * 10;

        // idleTimer picks card set 0 to 2. Sets 0 and 1 show the card grid; set 2 shows a text
        // panel instead.
        if(idleTimer<2)
        {
            drawRegion(cardImages[idleTimer], posA - 80, posB + 50, 61, 81, 0, 0);

            // grey out the cards not yet collected and mark the selected one
            int n;
            for(n = 0; n<15; n++)
            {
                // Bit n of playerData.pairValues[idleTimer] marks card n of the set as collected.
                // Clear bits are drawn greyed out.
                if((playerData.pairValues[idleTimer] & 1 << n)==0)
                {
                    setColorRgb(128, 128, 128);
                    // Cards form 3 columns by 5 rows of 20 by 15 pixel cells. Card 7 sits in
                    // column 1, row 2, at offset (20, 52 + 30).
                    fillScreenRect(posA - 80+n%3*20, posB + 52+n/3*15, 20, 15);
                    setColorRgb(32, 32, 32);
                    drawRect(posA - 80+n%3*20, posB + 52+n/3*15, 20, 15);
                }
                if(blinkCounter==n)
                {
                    setColorRgb(255, 0, 0);
                    drawRect(posA - 80+n%3*20, posB + 52+n/3*15, 19, 14);
                }
            }

            imageName = cardNames2[idleTimer] + "\u5361\u7247";
            // The panel width is rounded up to a multiple of 10. For example, 4 characters give
            // 4*19+16 = 92, widened to 100.
            n = imageName.length() * charWidth + 16;
            if(n % 10!=0)
                n = n / 10 * 10 + 10;

            drawPanel(posA, posB + 50, n, lineHeight + 14, 0);
            setColorRgb(0, 0, 0);
            drawText(imageName, posA + n / 2, posB + 50 + lineHeight / 2 + 7, 16|0x10000);

            drawText("\u5B8C\u6210\u65F6\u83B7\u5F97", posA, posB + 90, 256);
            // The reward for completing set n is read from frames[n + 3].
            drawText("'" + frames[idleTimer + 3].nameA + "'", posA, posB + 90 + lineHeight + 3, 256);

            String condition = "[\u6536\u96C6\u5361\u7247\u6761\u4EF6(" + (blinkCounter + 1) + "/" + 15 + ")]";
 
            // 200+ refers to a card, 100+ to a label, below that to a stage (20+ for two-player mode)
            int rewardIndex;
            if(rewardTable[idleTimer][blinkCounter]>=200)
            {
                rewardIndex = rewardTable[idleTimer][blinkCounter] - 200;
                imageName = "'" + cardNames[rewardIndex] + "'";
            }
            else if(rewardTable[idleTimer][blinkCounter]>=100)
            {
                rewardIndex = rewardTable[idleTimer][blinkCounter] - 100;
                imageName = "'" + labels[rewardIndex] + "'";
            }
            else
            {
                rewardIndex = rewardTable[idleTimer][blinkCounter];
                if (rewardIndex < 20) 
                    imageName = "'" + stageNames[rewardIndex] + "'\u5F00\u542F"; 
                else
                    imageName = "'" + stageNames[rewardIndex - 20] + "(\u53CC\u4EBA\u6A21\u5F0F)'\u5F00\u542F"; 
            }

            int boxWidth = imageName.length() * charWidth + 16;
            if(boxWidth % 10!=0)
                boxWidth = boxWidth / 10 * 10 + 10;
            // The reward box stays between 182 and 240 pixels wide, whatever the text length.
            if(boxWidth<182)
                boxWidth = 182;
            if(boxWidth>240)
                boxWidth = 240;

            drawPanel(posA - boxWidth / 2, posB + 140, boxWidth, lineHeight * 2 + 16, 0);

            setColorRgb(0, 0, 0);
            drawText(condition, posA, posB + 140 + 8 + lineHeight / 2, 16|0x10000);
            drawText(imageName, posA, posB + 140 + 9 + lineHeight * 3 / 2, 16|0x10000);
        }
        else
        {
            drawPanel(centerX - 100, centerY - 100, 200, lineHeight * 2 + 20, 0);
            setColorRgb(0, 0, 0);
            imageName = "\u63D0\u9AD8\u58F0\u671B\u503C\u57F9\u80B2\u5E78\u798F\u4E4B\u6811" 
              + ".[\u58F0\u671B\u503C:" 
               + this.playerData.gotoCount + "]";
            drawWrappedText(imageName, centerX - 80, centerY - 90, 160, lineHeight + 2);
            changed = 0;
            drawFigure(centerX + 60, centerY + 60 + 15);
            drawHint(centerX - 27, centerY + 90);
        }

        posA = screenHeight - 40 + shiftB * 10;
        posB = centerX - 103;
    		drawRegion(background, posB + 145 - 118, posA - 2, 18, 18, 54, 0);

        posB = centerX + 85;
    		drawRegion(background, posB - 27, posA - 2, 18, 18, 36, 0);

        posB = centerX - 81;
    		drawRegion(panelImage, posB + 108 - 81, posA, 11, 12, 54, 68);

        posB = centerX + 70;
    		drawRegion(panelImage, posB - 27, posA, 12, 12, 42, 68);

        posA = centerX - 5;
        posB = screenHeight - 40 + shiftB * 10;
        posB += 2;
        // The footer reads the set number out of 3.
        drawNumber(idleTimer + 1, posA, posB, 0, iconImages3[4]);
        drawNumber(3, posA + 20, posB, 0, iconImages3[4]);
        drawRegion(panelImage, posA + 3, posB - 1, 5, 11, 103, 28);
        return;
  }

  /**
   * blinkCounter is a cursor over 15 cards, 3 per row. Left and right step through 0..14 with
   * wrap. Up and down move a whole row and wrap, so card 1 moved up becomes 13 in the same column.
   * '*' and '#' cycle the set through 0..2 and put the cursor back on the first card.
   */
  void handleCardKey(int key)
  {
    if(key==-7)
    {
        blinkCounter = 0;
        nextState = returnState;
        transitionDir = -1;
    }
    else if(key==54 || key==-4)
    {
        blinkCounter++;
        if(blinkCounter>14)
            blinkCounter = 0;
    }
    else if(key==52 || key==-3)
    {
        blinkCounter--;
        if(blinkCounter<0)
            blinkCounter = 14;
    }
    else if(key==50 || key==-1)
    {
        blinkCounter -= 3;
        if(blinkCounter<0)
            blinkCounter += 15;
    }
    else if(key==56 || key==-2)
    {
        blinkCounter += 3;
        if(blinkCounter>14)
            blinkCounter -= 15;
    }
    else if(key==42)
    {
        idleTimer--;
        if(idleTimer<0)
            idleTimer = 2;
        blinkCounter = 0;
    }
    else if(key==35)
    {
        idleTimer++;
        if(idleTimer>2)
            idleTimer = 0;
        blinkCounter = 0;
    }
    return;
  }

  /**
   * Shows one of three pages, chosen by aboutPage 0..2, with the same slide handling as the other
   * scenes.
   */
  void drawAboutPage()
  {
        int shiftB=0;
        int spare=0;
        setVector(backdrop2, 0, 2000, 4000);
        setVector(cameraB, 0, 700, 500);

        bonusTimer = 6;
        gridIndex=packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        updateIndex();

        if(transitionDir==1)
        {
            shiftB = 5 - slideStep;
            if(slideStep<5)
                slideStep++;
            else
                transitionDir = 0;
        }
        else if(transitionDir==-1)
        {
            shiftB = 5 - slideStep;
            if(slideStep<=0)
            {
                gameState = nextState;
                transitionDir = 1;
                return;
            }
            slideStep--;
        }
        else
            shiftB = 0;

        int titleX = centerX - 44;
        int titleY = 10 - shiftB * 10;
        int headerY = 10 - shiftB * 10;

        drawRegion(banners[3], titleX, titleY, 88, 32, 440, 0);
        drawImageAligned(frameImages[5], titleX + 44, titleY + 16, 65552);

        drawCornerButton();

        drawPanel(centerX - 80 - 20, centerY - 65 - 20, 200, 170, 0);

        int textY = centerY - 55 + 14;
        setColorRgb(0, 0, 0);
        if(aboutPage==0)
        {
            drawText("\u6E38\u620F\u5173\u4E8E", centerX, textY - 20, 16|0x100);
            drawText("\u53D1\u884C\u5546\uFF1A", centerX, textY, 16|0x100);
            drawText("\u793A\u4F8B\u6E38\u620F", centerX, textY + 20, 16|0x100);
            drawText("\u5DE5\u4F5C\u5BA4", centerX, textY + 40, 16|0x100);
            drawText("   \u7B80\u79F0\uFF1A ", centerX, textY + 60, 16|0x100);
            drawText("\u793A\u4F8B\u6E38\u620F ", centerX, textY + 85, 16|0x100);
        }
        else if(aboutPage==1)
        {
            drawText("\u6E38\u620F\u5173\u4E8E", centerX, textY - 20, 16|0x100);
            drawText("\u5BA2\u670D\u7535\u8BDD\uFF1A", centerX, textY, 16|0x100);
            drawText("010-12345678", centerX, textY + 20, 16|0x100);
            drawText("\u79FB\u52A8\u624B\u673A\uFF1A", centerX, textY + 40, 16|0x100);
            drawText("13800000000", centerX, textY + 60, 16|0x100);
        }
        else if(aboutPage==2)
        {
            drawText("\u6E38\u620F\u5173\u4E8E", centerX, textY - 20, 16|0x100);
            drawText("\u5BA2\u670D\u90AE\u7BB1\uFF1A", centerX, textY, 16|0x100);
            drawText("cs@studio.example", centerX, textY + 20, 16|0x100);
            drawText("\u516C\u53F8\u7F51\u5740\uFF1A", centerX, textY + 40, 16|0x100);
            drawText("www.studio.example", centerX, textY + 60, 16|0x100);
        }

        drawText(aboutPage + 1 + "/" + "3", centerX, centerY - 85+170 - 3, 16|0x1000);
        return;
  }

  /**
   * Left and right cycle aboutPage through 0..2 with wrap. Back slides out to state 4.
   */
  void handleAboutKey(int key)
  {
        if(key==-7)
        {
            nextState = 4;
            transitionDir = -1;
        }
        else if(key==54 || key==-4)
        {
            if(aboutPage<2)
                aboutPage++;
            else
                aboutPage = 0;
        }
        else if(key==52 || key==-3)
        {
            if(aboutPage>0)
                aboutPage--;
            else
                aboutPage = 2;
        }
        return;
  }

  /**
   * Loads the two mode images only once; modeLoaded keeps repeat calls from loading again. Always
   * returns true.
   */
  boolean loadModeImages() {
        int index;

        if (modeLoaded == 0) 
        {
            for (index = 0; index < 2; ++index) 
            {
                imageName = "i_ModeSel" + index;
                iconImages4[index] = loadImage(imageName);
            }
          
            modeLoaded = 1;
        }

        return true;
  }

  /**
   * Drops the references only if they were loaded, then clears modeLoaded so the next
   * loadModeImages loads them again.
   */
  void unloadModeImages() 
  {
        if (modeLoaded == 1) 
        {
            for (int i = 0; i < 2; i++)
              iconImages4[i] = null;
            modeLoaded = 0;
        }
        return;
  }


  void drawModeSelectScene()
  {
        Vector3 tmpVec = new Vector3();
        int shiftB;
        Transform tmpTra = new Transform();
        setVector(backdrop2, 0, -2000, 4000);
        setVector(cameraB, 0, -700, 500);

        // menuSel % 2 picks row 0 or 1 of gridLayout for the packed colour. The options, card and
        // about scenes use rows 4, 5 and 6.
        bonusTimer = menuSel % 2;
        gridIndex=packRgb(gridLayout[bonusTimer][0], gridLayout[bonusTimer][1], gridLayout[bonusTimer][2]);
        updateIndex();

        if(transitionDir==1)
        {
            // moveStep is 2 while sliding in and 3 once settled. Sliding out raises it to at most
            // 2 and sets 0 on the last step; changed is then cleared once moveStep is 0.
            shiftB = 5 - slideStep;
            changed = 1;
            moveStep = 2;
            if(slideStep<5)
                slideStep++;
            else
            {
                moveStep = 3;
                transitionDir = 0;
            }
        }
        else if(transitionDir==-1)
        {
            shiftB = 5 - slideStep;
            changed = 1;
            if(slideStep==0)
                moveStep = 0;
            else
            {
                if(moveStep<2)
                    moveStep++;
                else
                    moveStep = 2;
            }
            if(slideStep<=0)
            {
                gameState = nextState;
                transitionDir = 1;
                return;
            }
            slideStep--;
        }
        else
            shiftB = 0;

        drawCornerButton();
        drawFigure(centerX + 20 + shiftB * 30, centerY+100 - shiftB * 20);

        if(moveStep==0 && changed!=0)
            changed = 0;

        tmpVec.first = 0;
        tmpVec.second = 0;
        tmpVec.third = 1000;
        camera2.first = 0;
        camera2.second = 1000;
        camera2.third = 0;
        tmpVec.copyFrom(rotateX(tmpVec, frameCounter % 120 * 3));
        tmpVec.copyFrom(rotateY(tmpVec, frameCounter % 120 * 3));
        tmpTra.setMatrix(buildMatrix(200, tmpVec, camera2));


        // tilt moves 10 per frame toward 30 for playerCount 0, or toward -30 otherwise, and is
        // clamped there.
        if (playerCount == 0) 
        {
            if (tilt < 30) 
                tilt += 10;
            else 
                tilt = 30;
        } 
        else 
        {
            if (tilt > -30) 
                tilt -= 10;
            else 
                tilt = -30;
        }

        // floating decorations follow the frame counter
        int angle = frameCounter % 60 * 6;
        // The angle repeats every 60 frames in 6-degree steps. The shift after sin or cos sets
        // each decoration's sway, and each extra bit halves it.
        int x = centerX + 26 + (cos(angle) >> 7);
        int y = centerY - 128 + (sin(angle) >> 8) - shiftB * 25;
        drawRegion(banners[4], x, y, 19, 18, 0, 0);

        x = centerX - 100 + (sin(angle) >> 7);
        y = centerY - 104 + (sin(angle) >> 6) - shiftB * 20;
        drawRegion(banners[5], x, y, 27, 28, 0, 0);

        x = centerX + 56 + (sin(angle) >> 6);
        y = centerY - 120 + (cos(angle) >> 7) - shiftB * 15;
        drawRegion(banners[6], x, y, 39, 38, 0, 0);

        x = centerX - 55 - shiftB * 20;
        int iconY;
        // The selected mode's icon bobs with the angle and gets two animated markers. frameCounter
        // % 4 picks one of four 15-pixel-wide frames; the other icon rests at centerY - 40.
        if(playerCount==0)
        {
            iconY = centerY - 60 + (sin(angle) >> 7);
            drawRegion(panelImage, x - 60, iconY - 10, 15, 17, frameCounter % 4 * 15, 41);
            drawRegion(panelImage, x + 45, iconY - 10, 15, 17, frameCounter % 4 * 15, 41);
        }
        else
            iconY = centerY - 40;

        drawImageAligned(iconImages4[0], x, iconY, 65552);

        x = centerX + 55 + shiftB * 20;

        if(playerCount==1)
        {
            iconY = centerY - 60 + (sin(angle) >> 7);
            drawRegion(panelImage, x - 60, iconY - 10, 15, 17, frameCounter % 4 * 15, 41);
            drawRegion(panelImage, x + 45, iconY - 10, 15, 17, frameCounter % 4 * 15, 41);
        }
        else
            iconY = centerY - 40;

        drawImageAligned(iconImages4[1], x, iconY, 65552);

        x = centerX - 24;
        y = screenHeight - 20 + shiftB * 5;
        drawRegion(panelImage, x + 20 - 9, y, 27, 14, 0, 0);
        return;
  }

  void handleModeKey(int key)
  {
        // Fire starts a game. difficulty comes from boardPositions[0] for playerCount 0, otherwise
        // from altSlotIndexes[0]. Both best scores and mode are reset, then the scene slides out
        // to state 11.
        if(key==53 || key==-5)
        {
            resultIndex = 0;
            if (playerCount == 0) 
              difficulty = boardPositions[0];
            else
              difficulty = altSlotIndexes[0];
            bestScores[0] = 0;
            bestScores[1] = 0;
            mode = 0;

            nextState = 11;
            transitionDir = -1;
        }
        else if(key==-7)
        {
            nextState = 4;
            transitionDir = -1;
        }
        else if(key==54 || key==-4 || key==52 || key==-3)
        {
          // Left and right both just toggle playerCount between 0 and 1.
          if (playerCount == 0) 
              playerCount = 1;
          else
              playerCount = 0;
        }
        return;
  }

  /**
   * Loads the three game images only once; gameLoaded guards against reloading. Always returns
   * true.
   */
  boolean loadGameImages() {
        int index;

        if (gameLoaded == 0) 
        {
            for (index = 0; index < 3; ++index) 
            {
                imageName = "i_GameSel" + index;
                labelImages[index] = loadImage(imageName);
            }
            gameLoaded = 1;
        }

        return true;
  }

  /**
   * Drops the references only if they were loaded, then clears gameLoaded so they are loaded again
   * next time.
   */
  void unloadGameImages() 
  {
        if (gameLoaded == 1) 
        {
            for (int index = 0; index < 3; ++index)
                labelImages[index] = null;
            gameLoaded = 0;
        }
        return;
  }


}
