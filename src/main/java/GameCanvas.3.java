import app.state.Table20;
import app.state.Anchor;
import app.state.Header;
import app.state.Frame;
import app.state.Context;
import app.state.Band;
import app.state.Channel;
import app.state.Model;
import app.state.Profile;
import app.state.Tracker;
import app.state.Region;
import app.state.Link;
import app.state.PlayerState;
import app.state.CombatStats;
import app.state.Attributes;
import app.state.Inventory;
import app.state.Progress;
import app.state.Timer;
import app.state.Vector3;
import app.state.Camera;
import app.state.Placement;
import app.state.Rect;
import app.state.GameState;
import app.state.Sprite;
import app.state.Settings;
import app.state.Coords;
import app.state.PlayerState2;
import app.state.MoveState;
import app.state.Palette;
import app.state.SaveRecord;
import app.state.Mark;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

    boolean cheatMode = false;
    int cheatLevel = 10;
    
    static final int GAME_STATE_TITLE = 2;
    static final int GAME_STATE_DIFFICULTY = 3;
    static final int GAME_STATE_MENU = 4;
    static final int GAME_STATE_HELP = 5;
    static final int GAME_STATE_OPTION = 6;
    static final int GAME_STATE_SHOW_CHAR = 7;
    static final int GAME_STATE_VIEW_CHAR = 12;
    static final int GAME_STATE_ABOUT = 9;
    static final int GAME_STATE_EASY_NORMAL_SEL = 10;
    static final int GAME_STATE_GAME_INTRO = 11;
    static final int GAME_STATE_GAME = 13;
    static final int GAME_STATE_ITEM_SEL = 14;
    static final int GAME_STATE_GAME_MENU = 100;
    static final int GAME_STATE_GAME_OVER = 101;

    Mose2 midlet;
    
    Font font;
    
    SoundPlayer menu = null;
    Graphics gameGraphics;
    Graphics screenGraphics;
    Graphics bufferGraphics;
    Image frameImage2 = null;
    
    int fadeState;
    
    long frameStartMillis = 0L;
    long frameEndMillis = 0L;
    
    int score = 0;
    
    boolean hasSavedGame = true;
    
    Coords pointC;
    Coords pointD;
    
    int menuDelay;
    
    int blockedFlag;

    public final int[] comboLimit;
    
    public final int[] bonusGainA;
    public final int[] bonusTable;
    
    Attributes viewport;
    
    Frame palette;
    SaveRecord[] records;
    
    GameState[] states;
    GameState currentState;
    int currentStage;
    int[][] grid;
    public final byte[][] tileMap;
    int screenWidth;
    int screenHeight;
    int statusTextX;
    int statusTextY;
    int nextState;
    int phase3;
    byte animPhase;
    byte speedLevel;
    byte effectId;
    byte menuFlag;
    int speedStep;
    int frameLimit;
    int level2;
    int frameCounter;
    String imageName;
    Model playerData;
    int dialogState;
    int overlayState;
    int newCount;
    byte direction2;
    Tracker[] players;
    int lives;
    int multiplier;
    long sessionStartSeconds;
    long sessionElapsed;
    PlayerState2[] turrets;
    int baseY;
    int bonusTimer3;
    int[] cellTypes;
    int[] bonusD;
    int[] lanes;
    int fromMenu;
    int spawnTimer;
    int cameraDistance;
    int lapCount;
    int animStep;
    Profile[] profiles;
    Context[] effectEmitters;
    int accelX;
    int renderY;
    public final int arenaWidth;
    CombatStats[] effects;
    Band[] bands;
    int heroIndex;
    Placement[] bones;
    Region[] enemies2;
    Settings[] hazards;
    int loadedCount;
    Palette[] enemyGroups;
    Sprite[] cannons;
    Context[] enemies10;
    Table20[] bars;
    int[] barSpeeds;
    Rect[] enemies5;
    int[][] targets;
    int fireCount;
    int offsetX;
    int colorStep;
    Link[] items;
    Camera[] enemies7;
    Vector3[][] rowCounters;
    Coords[][] frameObjects;
    Header[] opponents2;
    int offsetY;
    Channel[] obstacles;
    Progress[] progresses;
    Progress[] enemies3;
    MoveState[] enemies;
    int bestTime;
    Anchor[] factions;
    Inventory[] particles;
    PlayerState[] enemies9;
    int[][] boardCells;
    Coords[] popupPositions;
    int activeEnemies;
    Mark[] enemies4;
    Mark[] enemies8;
    Vector3[] barrierPoints;
    int bonusCount4;
    Timer[] sparks;
    Coords[] anchors;
    Image background;

    Image panelImage;

    Image panelImage2;

    Image frameImage;

    Image backImage2;
    Image bannerImage;
    Image[] shadowImages;
    Image[] bannerImages;
    Image[] carSprites;
    Image[] badgeImages3;

    Image[] hudImages;

    Image[] barImages;

    int animFrame3;
    int frameIndex2;
    int activeCount;
    Image[] digitImages3;
    Image[] spikeImages;
    Image[] iconImages4;

    int transitionDir;
    int cycles;
    Coords[] bubbles;
    Coords[] barrelPoints;
    Coords[] cartridges;
    Coords[] bullets;
    int elapsed;
    String statusText;
    String hintText;
    public final int screenHeight2;
    int pendingCount;
    int scrollY;
    SplashScreen splashMenu;
    public boolean exitRequested;
    public boolean paused;
    String confirmText;
    public int soundNum;
    int aboutPage;
    public final int boundsBottom;
    public final int flashMax;
    public final int scrollLimit;
    public final int screenHeight3;
    Vector3 cameraPos;

    /**
     * The target arrays must already exist with at least these lengths, because each loop fills a
     * fixed count. rowCounters and frameObjects need 18 rows of at least 2.
     */
    void allocateObjects() {
        int i;
        int k = 0;
        int l = 0;
        for(i = 0; i < 3; i++) 
            states[i] = new GameState();
        for(i = 0; i < 3; i++) 
            players[i] = new Tracker();
        for(i = 0; i < 20; i++) 
            turrets[i] = new PlayerState2();
        for(i = 0; i < 30; i++) 
            profiles[i] = new Profile();
        for(i = 0; i < 3; i++) 
            effectEmitters[i] = new Context();
        for(i = 0; i < 5; i++) 
            effects[i] = new CombatStats();
        for(i = 0; i < 8; i++) 
            bands[i] = new Band();
        for(i = 0; i < 5; i++) 
            bones[i] = new Placement();
        for(i = 0; i < 14; i++) 
            enemies2[i] = new Region();
        for(i = 0; i < 20; i++) 
            hazards[i] = new Settings();
        for(i = 0; i < 10; i++) 
            enemyGroups[i] = new Palette();
        for(i = 0; i < 6; i++) 
            cannons[i] = new Sprite();
        for(i = 0; i < 6; i++) 
        {
            enemies10[i] = new Context();
            bars[i] = new Table20();
        }
        for(i = 0; i < 10; i++) 
            enemies5[i] = new Rect();
        for(i = 0; i < 20; i++) 
            items[i] = new Link();
        for(i = 0; i < 10; i++) 
            enemies7[i] = new Camera();
        for(i = 0; i < 18; i++)
        {
            for(k = 0; k < 2; k++)
            {
                rowCounters[i][k] = new Vector3();
                frameObjects[i][k] = new Coords();
            }
        }
        for(i = 0; i < 10; i++) 
            opponents2[i] = new Header();
        for(i = 0; i < 2; i++) 
            obstacles[i] = new Channel();
        for(i = 0; i < 8; i++) 
            progresses[i] = new Progress();
        for(i = 0; i < 5; i++) 
            enemies3[i] = new Progress();
        for(i = 0; i < 15; i++) 
            enemies[i] = new MoveState();
        for(i = 0; i < 2; i++) 
            factions[i] = new Anchor();
        for(i = 0; i < 8; i++) 
            particles[i] = new Inventory();
        for(i = 0; i < 10; i++) 
            enemies9[i] = new PlayerState();
        for(i = 0; i < 5; i++) 
            popupPositions[i] = new Coords();
        for(i = 0; i < 40; i++) 
            enemies4[i] = new Mark();
        for(i = 0; i < 30; i++) 
            enemies8[i] = new Mark();
        for(i = 0; i < 24; i++) 
            sparks[i] = new Timer();
        for(i = 0; i < 3; i++) 
            anchors[i] = new Coords();
        for(i = 0; i < 10; i++) 
            bubbles[i] = new Coords();
        for(i = 0; i < 3; i++)
        {
            barrelPoints[i] = new Coords();
            cartridges[i] = new Coords();
        }
        for(i = 0; i < 10; i++) 
            bullets[i] = new Coords();
        for(i = 0; i < 5; i++) 
            records[i] = new SaveRecord();
        for(i = 0; i < 4; i++) 
            barrierPoints[i] = new Vector3();

    }
    
    public void showNotify() {
    	
    }
    
    /**
     * Pausing stops sound and sets fadeState to 1, which resumeFromPause() clears.
     */
    public void hideNotify() { 
        if(!exitRequested) {
        	return;
        }
        // While paused, paint() draws only the pause screen and keyPressed() sends every key to
        // handlePauseKey().
        paused = true;
        menu.stopSound();
        if(nextState == GAME_STATE_GAME && phase3 == 3) {}
        fadeState = 1;
    }

    public void run() {
    	
    	while(true)  {
    		frameStartMillis = System.currentTimeMillis();
	    	repaint();
	        frameEndMillis = System.currentTimeMillis();
	        // repaint() only queues a paint request, so this is the time taken by the call, not by
	        // the paint itself. The sleep below does the pacing.
	        score = (int)(frameEndMillis - frameStartMillis);
	        // remainingTime drops by the full frame budget when the frame fit, and by the measured
	        // time plus one when it overran. Once it reaches zero or below it is pinned at 0.
	        if(menu.remainingTime <= 0) 
	        {
	            menu.remainingTime = 0;
	        } else
	        if(score <= frameLimit)
	            menu.remainingTime -= frameLimit;
	        else
	            menu.remainingTime -= score + 1;
	        // pace the loop to the frame limit
	        try
	        {
	            // The title screen always sleeps a fixed 50 ms, whatever the frame budget.
	            if(nextState == GAME_STATE_TITLE) {
	            	Thread.sleep(50L);
	            }
	            else if(score <= frameLimit) {
	            	Thread.sleep(frameLimit - score);
	            	System.out.println((new StringBuffer("NowSpd - g_timeUsed==")).append(frameLimit - score).toString()); 
	            }
	            else {
	            	// After an overrun the thread still sleeps 1 ms, so other threads get time to
	            	// run.
	            	Thread.sleep(1L);
	            }
	        }
	        catch(Exception exception)
	        {
	            exception.printStackTrace();
	        }
	        if(!exitRequested) {
		        try {
		        	midlet.platformRequest("http://portal.example/go/page");
		        } catch (Exception e) {
		            
		        }
		        midlet.notifyDestroyed();
		        exitRequested = true;
	    	}
    	}
    }
 
    protected void keyPressed(int keyCode)
    {
    	
        // Key routing order matters here. Pause takes every key first, then the reward overlay
        // (menuDelay). After that, a pending blockedFlag swallows exactly one press before normal
        // dispatch.
        if(paused)
        {
            handlePauseKey(keyCode);
            return;
        }
        if(menuDelay > 0)
        {
            handleFireKey(keyCode);
            return;
        }
        if(blockedFlag > 0)
        {
            blockedFlag = 0;
            return;
        }
        switch(nextState)
        {
        default:
			break;
        case GAME_STATE_TITLE: 
            if(transitionDir != 0) {
            	return;
            }
            handleTitleKey(keyCode);
			break;
        case GAME_STATE_DIFFICULTY:
            if(transitionDir != 0) {
            	return;
            }
            handleSelectKey(keyCode);
			break;
        case GAME_STATE_MENU:
            if(transitionDir != 0) {
            	return;
            }
            handleKeyAction(keyCode);
			break;
        case GAME_STATE_HELP:
            if(transitionDir != 0) {
            	return;
            }
            handleHelpKey(keyCode);
			break;
        case GAME_STATE_OPTION:
            if(transitionDir != 0) {
            	return;
            }
            handleOptionKey(keyCode);
			break;
        case GAME_STATE_SHOW_CHAR:
            if(transitionDir != 0) {
            	return;
            }
            handleCardKey(keyCode);
			break;
        case GAME_STATE_ABOUT:
            if(transitionDir != 0) {
            	return;
            }
            handleAboutKey(keyCode);
			break;
        case GAME_STATE_EASY_NORMAL_SEL:
            if(transitionDir != 0) {
            	return;
            }
            handleModeKey(keyCode);
			break;
        case GAME_STATE_GAME_INTRO:
            if(transitionDir != 0) {
            	return;
            }
            onKey3(keyCode);
			break;
        case GAME_STATE_VIEW_CHAR:
        	if(transitionDir != 0) {
        		return;
            }
            handleKey3(keyCode);
			break;
        // Gameplay keys are not held back during a transition, and the two dialog states hand keys
        // to splashMenu.
        case GAME_STATE_GAME:
            handleKeyPressed(keyCode);
			break;
        case GAME_STATE_ITEM_SEL:
            if(transitionDir != 0) {
            	return;
            }
            handleKey4(keyCode);
            break;
        case GAME_STATE_GAME_MENU:
            splashMenu.handleKey(keyCode);
            break;
        case GAME_STATE_GAME_OVER:
            splashMenu.handleKey(keyCode);
			break;
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Key releases are forwarded only during gameplay when phase3 is 3.
        if(nextState == GAME_STATE_GAME && phase3 == 3)
            handleKeyRepeat(keyCode);
    }

    protected void pointerPressed(int x, int y) {
    	
    }

    protected void pointerReleased(int i, int j) {
    	
    }
    
    public void drawPaused() {

        gameGraphics.setColor(0x000000);
        gameGraphics.fillRect(0, 0, screenWidth, screenHeight);
        gameGraphics.setColor(0xffffff);
        // The confirm text is centred on its x and drawn with its baseline at statusTextY over a
        // black screen.
        gameGraphics.drawString(confirmText, statusTextX, statusTextY, Graphics.HCENTER | Graphics.BASELINE);
        
    }

    public void handlePauseKey(int keyCode) {
    	
        switch(keyCode)
        {
        // Only key code -5 leaves the pause screen; all other keys are ignored.
        case -5: 
            resumeFromPause();
        	break;
        }
    }
    
    public void resumeFromPause() {
    	
        paused = false;
        System.out.println((new StringBuffer("soundNum_cyl==")).append(soundNum).toString());
        // Music restarts only when modeA is nonzero, the current state is not the title, and
        // soundNum is not one of the listed ids. The title check inside makes the outer title
        // condition pass without playing anything.
        if((playerData.modeA != 0) || (nextState == GAME_STATE_TITLE)) {
	        if(	soundNum != 3 && 
        			soundNum != 2 && 
        			soundNum != 1 && 
        			soundNum != 0 && 
        			soundNum != 17 && 
        			soundNum != 4 && 
        			soundNum != 5 && 
        			soundNum != 6 && 
        			nextState != GAME_STATE_TITLE) { 
	        	
	        	menu.playSound(soundNum, 0, true);
	        }
        }
        // Clearing fadeState undoes the value 1 that hideNotify() sets.
        fadeState = 0;
    }

    public void paint(Graphics graphics) {
    	
    	try {
	        gameGraphics = graphics; 
	        // The font is set on both off-screen graphics every frame, before any scene draws
	        // text.
	        screenGraphics.setFont(font);
	        bufferGraphics.setFont(font);
	        if(paused) {
	            drawPaused();
	        } else {
	        	
	            switch(nextState) { 
                    case GAME_STATE_TITLE:
		                drawTitle();
		                break;
                    case GAME_STATE_DIFFICULTY:
		                drawSelect();
		                break;
                    case GAME_STATE_MENU:
                    	drawMenu();
                    	break;
                    case GAME_STATE_HELP:
                    	drawHelpPage();
                    	break;
                    case GAME_STATE_OPTION:
                    	drawOptionsScene();
                    	break;
                    case GAME_STATE_SHOW_CHAR:
                    	drawCardCollection();
                    	break;
                    case GAME_STATE_ABOUT:
                    	drawAboutPage();
                    	break;
                    case GAME_STATE_EASY_NORMAL_SEL:
                    	drawModeSelectScene();
                    	break;
                    case GAME_STATE_GAME_INTRO:
                    	drawFrame3();
                    	break;
                    case GAME_STATE_VIEW_CHAR:
		                paintShop();
		                break;
                    case GAME_STATE_GAME:
                    	drawGameplay();
                    	if(cheatMode) {
	                    	setColorRgb(255, 255, 255);
	                    	drawText("CheatLv = " + cheatLevel, screenWidth, screenHeight, 4097);
                    	}
                    	break;
                    case GAME_STATE_ITEM_SEL:
                    	paintUpgradeScreen();
                    	break;
                    case GAME_STATE_GAME_MENU:
                    	splashMenu.drawDialog();
                    	break;
                    case GAME_STATE_GAME_OVER:
                    	splashMenu.drawDialog();
		                break;
	            }
	            // The reward overlay takes precedence over the pending-key prompt, and both draw
	            // after the scene and before blitFrame().
	            if(menuDelay > 0) {
	                drawCardReward();
	            } else
	            if(blockedFlag > 0) {
	                showPendingKey(blockedFlag);
	            }
	            blitFrame();
	            // frameCounter runs from 0 to 10000 and then wraps to 0.
	            if(frameCounter < 10000) {
	            	frameCounter++;
	            } else {
	            	frameCounter = 0;
	            }
	        }
    	} 
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    void startSession() {

    	// When the character file cannot be loaded, all five records are reset, rebuilt from index
    	// and written back. A failed write is only logged.
    	if(!loadCharData()) {

	        for(int index = 0; index < 5; index++) {
	        	records[index].reset();
	        }

	        for(int index = 0; index < 5; index++) {
	        	loadCharacter(records[index], index, true);
	        }
        	if(!saveCharData()) {
        		System.out.println("=========== 통합캐릭터 파일 생성 실패");
        	}
        }
        
        // hasSavedGame ends false only when no save record existed and defaults were just written.
        hasSavedGame = true;
        
        // Defaults are saved straight away, so the next session finds a record.
        if(!loadSaveData()) {
            resetSaveData();
            saveGame();
            hasSavedGame = false;
        }
        
        sessionStartSeconds = System.currentTimeMillis() / 1000;
        // The session copies its settings out of playerData. Changing a setting later needs both
        // the field and playerData updated before saveGame().
        animPhase = playerData.modeA;
        speedLevel = playerData.modeB;
        effectId = playerData.modeC;
        menuFlag = playerData.modeD;
        // Volume scales by 20 per step, so the default modeA of 5 gives 100.
        menu.setVolume(animPhase * 20);
        speedStep = 50;
        // Frame budget in milliseconds. The default speedLevel 4 gives 50 * 1 + 50 = 100 ms, and
        // speedLevel 0 gives 300 ms. A speedLevel above 5 would make the budget negative.
        frameLimit = speedStep * (5 - speedLevel) + 50;
        level2 = 0;
        frameCounter = 0;
        imageName = null;
        dialogState = 0;
        overlayState = 0;
        initPart(palette, 0, 0, true);
        palette.tag = 1;
        reseedRandom();
        // The result indexes records, which holds five entries.
        currentStage = randomRange(0, 5);
        initCharacter(currentState, records[currentStage], palette);
        resetCharacter(currentState, 1);
        fromMenu = 0;
        fadeState = 0;
        bonusTimer3 = 0;
        fillInts(cellTypes, 0, cellTypes.length);

        for(int index = 5; index < 5; index++) {
            if((playerData.frames[index].tag > 0) && ((records[index].checksum != 105) || (records[index].trailer != 105))) {
	            if(playerData.frames[index].sizeA < 5) {
	            	records[index].copyFrom(records[playerData.frames[index].sizeA]);	
	            } else {
	            	cellTypes[bonusTimer3] = index;
	            	bonusTimer3++;
	            }
            }
        }
        // The title state is chosen only when no entry was queued into cellTypes.
        if(bonusTimer3 == 0) {
        	nextState = GAME_STATE_TITLE;
        }
        sessionStartSeconds = 0L;
        sessionElapsed = 0L;
    }

    // Reads the fixed-layout save record written by saveGame().
    boolean loadSaveData() {
        byte[] data = null;
        data = loadRecord("savemose.dat");
        if(data == null) {
            return false;
        }
        playerData.modeA = data[0];
        playerData.modeB = data[1];
        playerData.modeC = data[2];
        playerData.modeD = data[3];
        playerData.modeE = data[4];
        playerData.modeF = data[5];
        playerData.hCount = readInt(data, 6);
        playerData.caseCount = readInt(data, 10);
        playerData.depthCount = readInt(data, 14);
        playerData.gotoCount = readInt(data, 18);
        playerData.tryCount = readInt(data, 22);
        playerData.newCount = readInt(data, 26);
        playerData.doCount = readInt(data, 30);
        playerData.jIndex = readInt(data, 34);
        playerData.iIndex = readInt(data, 38);
        // The offset advances in exactly the order saveGame() writes, so the two methods must
        // change together. A reordered or resized table shifts every later field.
        int offset = 42;
        System.out.println("load mose data------------------------------------------------------------");
        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            playerData.contextTable[i][j] = readInt(data, offset);
        	}
        }

        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            playerData.longTable[i][j] = readInt(data, offset);
	        }
        }

        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            playerData.nullTable[i][j] = readInt(data, offset);
	        }
        }
        
        
        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            playerData.eTable[i][j] = readInt(data, offset);
	        }
        }

        // five 16-byte frame entries
        for(int index = 0; index < 5; index++) {
            // Each frame entry is tag (short), tagExtra (short), four payload bytes, then sizeA
            // and sizeB (ints at +8 and +12). The base offset stays fixed inside the loop and is
            // advanced once afterwards.
            playerData.frames[index].tag = readShort(data, offset + index * 16 + 0);
            playerData.frames[index].tagExtra = readShort(data, offset + index * 16 + 2);
            playerData.frames[index].payload[0] = data[offset + index * 16 + 4];
            playerData.frames[index].payload[1] = data[offset + index * 16 + 5];
            playerData.frames[index].payload[2] = data[offset + index * 16 + 6];
            playerData.frames[index].payload[3] = data[offset + index * 16 + 7];
            playerData.frames[index].sizeA = readInt(data, offset + index * 16 + 8);
            playerData.frames[index].sizeB = readInt(data, offset + index * 16 + 12);
        }
        offset += 5 * 16;
        for(int index = 0; index < 18; index++) {
            playerData.bValues[index] = readInt(data, offset);
            offset += 4;
        }
        for(int index = 0; index < 18; index++) {
            // byteValues and charValues take four bytes each in the record but are narrowed back
            // to a byte here. Only the low eight bits survive a save and load.
            playerData.byteValues[index] = (byte)readInt(data, offset);
            offset += 4;
        }
        for(int index = 0; index < 18; index++) {
            playerData.charValues[index] = (byte)readInt(data, offset);
            offset += 4;
        }
        for(int index = 0; index < 2; index++) {
            playerData.pairValues[index] = readInt(data, offset);
            offset += 4;
        }
        return true;
    }

    boolean saveGame() {
        // Fixed layout, 970 bytes: six mode bytes at 0..5, nine ints at 6..41, contextTable at 42
        // (264 bytes), longTable at 306 (48), nullTable at 354 (264), eTable at 618 (48), five
        // 16-byte frames at 666, then bValues at 746, byteValues at 818 and charValues at 890 (72
        // bytes each), and pairValues at 962, ending at 970. loadSaveData must read the same
        // order, so a field added here also needs a larger buffer and a matching read.
        byte[] data = new byte[970];
        data[0] = playerData.modeA;
        data[1] = playerData.modeB;
        data[2] = playerData.modeC;
        data[3] = playerData.modeD;
        data[4] = playerData.modeE;
        data[5] = playerData.modeF;
        writeInt(data, 6, playerData.hCount);
        writeInt(data, 10, playerData.caseCount);
        writeInt(data, 14, playerData.depthCount);
        writeInt(data, 18, playerData.gotoCount);
        writeInt(data, 22, playerData.tryCount);
        writeInt(data, 26, playerData.newCount);
        writeInt(data, 30, playerData.doCount);
        writeInt(data, 34, playerData.jIndex);
        writeInt(data, 38, playerData.iIndex);
        int offset = 42;
        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            writeInt(data, offset, playerData.contextTable[i][j]);
	        }
        }
        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            writeInt(data, offset, playerData.longTable[i][j]);
	        }
        }
        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            writeInt(data, offset, playerData.nullTable[i][j]);
	        }
        }
        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++, offset += 4 ) {
	            writeInt(data, offset, playerData.eTable[i][j]);
	        }
        }
        
        for(int index = 0; index < 5; index++) {
            writeShort(data, offset + index * 16 + 0, playerData.frames[index].tag);
            writeShort(data, offset + index * 16 + 2, playerData.frames[index].tagExtra);
            data[offset + index * 16 + 4] = playerData.frames[index].payload[0];
            data[offset + index * 16 + 5] = playerData.frames[index].payload[1];
            data[offset + index * 16 + 6] = playerData.frames[index].payload[2];
            data[offset + index * 16 + 7] = playerData.frames[index].payload[3];
            writeInt(data, offset + index * 16 + 8, playerData.frames[index].sizeA);
            writeInt(data, offset + index * 16 + 12, playerData.frames[index].sizeB);
        }
        offset += 5 * 16;
        for(int index = 0; index < 18; index++) {
            writeInt(data, offset, playerData.bValues[index]);
            offset += 4;
        }
        for(int index = 0; index < 18; index++) {
            writeInt(data, offset, playerData.byteValues[index]);
            offset += 4;
        }
        for(int index = 0; index < 18; index++) {
            writeInt(data, offset, playerData.charValues[index]);
            offset += 4;
        }
        for(int index = 0; index < 2; index++) {
            writeInt(data, offset, playerData.pairValues[index]);
            offset += 4;
        }

        boolean saved = saveRecord("savemose.dat", data, offset);
        // Saving from the options screen leaves hasSavedGame false; a save from any other state
        // sets it true.
        if(nextState == GAME_STATE_OPTION) {
            hasSavedGame = false;
        } else {
            hasSavedGame = true;
        }
        return saved;
    }

    void resetSaveData() {
        // Fields not assigned here (caseCount, depthCount, nullTable, eTable, bValues, charValues)
        // keep whatever they held before.
        playerData.modeA = 5;
        playerData.modeB = 4;
        playerData.modeC = 0;
        playerData.modeD = 1;
        playerData.modeE = 0;
        playerData.modeF = 0;
        playerData.hCount = 0;
        playerData.gotoCount = 0;
        // With cheatMode set, tryCount starts at 300000 instead of 3000.
        if(cheatMode) {
	        playerData.tryCount = 300000;
        } else {
	        playerData.tryCount = 3000;
        }
        playerData.doCount = 0;
        // doCount starts at 129 (0, plus 1, plus 128).
        playerData.doCount++;
        playerData.doCount += 128;
        playerData.jIndex = 0;
        playerData.iIndex = 0;
        

        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++) {
	            playerData.contextTable[i][j] = 0;
	        }
        }

        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++) {
	            playerData.longTable[i][j] = 0;
	        }
        }

        for(int index = 0; index < 18; index++) {
            playerData.byteValues[index] = 0;
        }
        playerData.newCount = 0;
        for(int index = 0; index < 5; index++) {
            playerData.frames[index].reset();
        }
        for(int index = 0; index < 5; index++) {
            // Only frame 0 is initialised with the true flag.
            if(index == 0) {
	            initPart(playerData.frames[index], index, index, true);
            } else if(index < 5) {
	            initPart(playerData.frames[index], index, index, false);
            } else {
	            initPart(playerData.frames[index], -1, index, false);
            }
        }
        for(int index = 0; index < 2; index++) {
            playerData.pairValues[index] = 0;
        }
    }

    void resetProgress()
    {
        // Unlike resetSaveData(), this keeps modeA, modeB, modeC and modeE, so volume and speed
        // settings survive. It also clears bValues.
        playerData.modeD = 1;
        playerData.modeF = 0;
        playerData.hCount = 0;
        playerData.gotoCount = 0;
        if(cheatMode) {
	        playerData.tryCount = 300000;
        } else {
	        playerData.tryCount = 3000;
        }
        playerData.doCount = 0;
        playerData.doCount++;
        playerData.doCount += 128;
        playerData.jIndex = 0;
        playerData.iIndex = 0;
        for(int i = 0; i < 22; i++) {
	        for(int j = 0; j < 3; j++) {
	            playerData.contextTable[i][j] = 0;
	        }
        }
        for(int index = 0; index < 18; index++) {
            playerData.bValues[index] = 0;
            playerData.byteValues[index] = 0;
        }
        for(int i = 0; i < 4; i++) {
	        for(int j = 0; j < 3; j++) {
	            playerData.longTable[i][j] = 0;
	        }
        }
        for(int index = 0; index < 18; index++) {
            playerData.byteValues[index] = 0;
        }
        playerData.newCount = 0;
        for(int index = 0; index < 5; index++) {
            playerData.frames[index].reset();
        }
        for(int index = 0; index < 5; index++) {
            if(index == 0) {
	            initPart(playerData.frames[index], index, index, true);
            } else if(index < 5) {
	            initPart(playerData.frames[index], index, index, false);
            } else {
	            initPart(playerData.frames[index], -1, index, false);
            }
        }
        for(int index = 0; index < 2; index++) {
            playerData.pairValues[index] = 0;
        }
    }
}
