/*
 * Drives the startup screens on the canvas's shared Graphics: a pair of logo images, a 60-frame
 * animation built from numbered PNGs under /logo/, and a soft-key exit dialog. Each drawSplash
 * call advances a frame counter that picks what to draw and starts the jingle at frame 20. From
 * frame 60 on, every call clears the screen, reports loadProgress to the canvas and drops the
 * images. Images are loaded and released in pairs, and the draw methods read the arrays directly,
 * so loadImages must run before drawSplash and loadDialogImages before drawDialog.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SplashScreen {

	GameCanvas canvas = null;
	private int width;//屏幕宽
	private int height;//屏幕高
	private int centerX;//屏幕中间点X坐标
	private int centerY;//屏幕中间点Y坐标
	/**
	 * Key codes that handleKey matches for the left and right soft keys.
	 */
	private final int leftSoftKey = -6;
	private final int rightSoftKey = -7;
	
        Image[] logoImages = new Image[2];
	Image backgroundImage;
	Image[] digitImages;
	Image[] animImages;
	
	/**
	 * Frames since loadImages reset it; drawSplash increments before testing, so the first drawn
	 * frame is 1.
	 */
	int frameCounter;
	/**
	 * Passed to canvas.onStateChanged and then incremented, once per drawSplash call from frame 60
	 * on.
	 */
	public int loadProgress = 0;
	/**
	 * Indices into animImages for the three slots, starting one apart so each slot shows a
	 * different image on every frame.
	 */
	int animIndexA = 0;
	int animIndexB = 1;
	int animIndexC = 2;
	
	String[] dialogTexts = new String[]{//对话框中的字符串数组
			"确认退出",
			"http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel",
	};
	int logoIndex = 0;
	final static int STATE_CONFIRM = 0;
	final static int STATE_OPTION_A = 1;
	final static int STATE_OPTION_B = 2;
	/**
	 * Chooses what drawDialog paints and how handleKey reacts; the field default 0 is
	 * STATE_CONFIRM.
	 */
	int dialogState;
	Image exitImage;
	Image dialogImages[];
	Image[] menuImages = new Image[3];
	
	public Player logoMusic;

	
	public SplashScreen(GameCanvas canvas,int width,int height){
		this.canvas = canvas;
		this.width = width;
		this.height = height;
		centerX = width/2;
		centerY = height/2;
	}
	
	
    public void loadLogo()//载入LOGO
    {
        try
        {
            for(int i = 0; i < logoImages.length; i++)
            {
                // Loads /logo/s0.png and /logo/s1.png through loadImage.
                logoImages[i] = loadImage((new StringBuffer()).append("s").append(i).toString());
            }

        }
        catch(Exception e) { }

    }

    public void drawLogo()//绘制LOGO
    {
        // Anchor 20 is TOP|LEFT, placing s0 at the left edge 55 pixels above the bottom; 33 is
        // HCENTER|BOTTOM, centring s1 with its bottom 100 pixels above the screen bottom.
        canvas.screenGraphics.drawImage(logoImages[0], 0, height - 55, 20);
        canvas.screenGraphics.drawImage(logoImages[1], centerX, height - 100, 33);
    }

    public void clearAndDrawLogo()
    {
        // Black fill first, so the logo replaces whatever was on screen.
        canvas.screenGraphics.setColor(0);
        canvas.screenGraphics.fillRect(0, 0, width, height);
        drawLogo();
    }

    public void releaseLogo()
    {
        // drawLogo reads this array, so it must not run after this.
        logoImages = null;
    }
	
	public void loadImages(){
		try{
			// Reads bg.png, then 0.png to 4.png as the static images and 5.png to 7.png as the
			// animation frames.
			backgroundImage = loadImage("bg");
			digitImages = new Image[5];
			
			for (int i=0; i< digitImages.length; i++){
				digitImages[i] = loadImage(Integer.toString(i));
			}
			animImages = new Image[3];
			for(int j=0;j<animImages.length;j++){
				animImages[j] = loadImage(Integer.toString(j+5));
			}
			
		}
		catch (Exception e){
		}
		
		// Resetting here restarts the drawSplash timeline each time the images are loaded.
		frameCounter = 0;
	}
	
	public void drawSplash(){//按帧计数绘制启动画面
		frameCounter++;
		// The background is drawn under every frame before 60, centred on the canvas's status text
		// point.
		if(frameCounter<60){
			canvas.screenGraphics.drawImage(backgroundImage, canvas.statusTextX, canvas.statusTextY, Graphics.HCENTER|Graphics.VCENTER);
		}
		// The logo images are freed once, on frame 2.
		if (frameCounter == 2){
			releaseLogo();
		}
		// Frames 1 to 19 show images 0, 1 and 2 side by side around centerX.
		if(frameCounter<20){
			canvas.screenGraphics.drawImage(digitImages[0], centerX- digitImages[0].getWidth()-2,centerY + 12, 3);
			canvas.screenGraphics.drawImage(digitImages[1], centerX + 2, centerY + 12, 3);
			canvas.screenGraphics.drawImage(digitImages[2], centerX + digitImages[2].getWidth()+6, centerY + 12, 3);
		}else if(frameCounter<40){
                    // The jingle starts only on frame 20, and only when the volume step is
                    // non-zero.
                    if(frameCounter==20){
                        if(canvas.playerData.volumeStep!=0)
                                playLogoMusic();
                    }
                    canvas.screenGraphics.drawImage(animImages[animIndexA],centerX - animImages[0].getWidth() - 2, canvas.statusTextY + 12, 3);
                    canvas.screenGraphics.drawImage(animImages[animIndexB],centerX+ 2, centerY + 12, 3);
                    canvas.screenGraphics.drawImage(animImages[animIndexC],canvas.statusTextX + animImages[0].getWidth() + 6, canvas.statusTextY + 12, 3);
                    // Each frame moves every slot to the next image modulo 3, so the slots go
                    // 0,1,2 then 1,2,0 then 2,0,1.
                    animIndexA = (animIndexA + 1) % 3;
                    if (animIndexA==0)
                        animIndexA=0;
                    animIndexB = (animIndexB + 1) % 3;
                    if (animIndexB==0)
                        animIndexB=0;
                    animIndexC = (animIndexC + 1) % 3;
                    if (animIndexC==0)
                        animIndexC=0;
		}else if(frameCounter<60){
			// Frames 40 to 59 show images 3, 0 and 4.
			canvas.screenGraphics.drawImage(digitImages[3],centerX - digitImages[3].getWidth() -20+17, centerY + 12, 3);
			canvas.screenGraphics.drawImage(digitImages[0], centerX + 2, centerY + 12, 3);
			canvas.screenGraphics.drawImage(digitImages[4], centerX + digitImages[4].getWidth()+7, centerY + 12, 3);
		}else if(frameCounter>=60){
				canvas.screenGraphics.setColor(0x000000);
				canvas.screenGraphics.fillRect(0, 0, width, height);
				canvas.screenGraphics.setColor(0xffffff);
				
				canvas.screenGraphics.drawString("加载中", centerX, centerY, Graphics.BASELINE| Graphics.HCENTER);
				updateLoadProgress();
				stopLogoMusic();
				releaseImages();
		}
	}
	
	public void updateLoadProgress(){
            // Reports before incrementing, so onStateChanged receives 0 first, then 1, 2 and so
            // on.
            canvas.onStateChanged(loadProgress);
            loadProgress++;
	}
	
	public void releaseImages(){
            backgroundImage = null;
            digitImages = null;
            animImages = null;
	}
	
	public void loadDialogImages(){
		exitImage = loadImage("exit");
		dialogImages = new Image[4];
		for(int i = 0;i<4;i++){
			// "0" + i gives 00 to 03, so the files are /logo/00.png to /logo/03.png.
			dialogImages[i] = loadImage("0" + i);
		}
	}
	
	public void drawDialog(){
		canvas.screenGraphics.setColor(0x000000);
		canvas.screenGraphics.fillRect(0, 0, width, height);
		// Each state puts one label image at the bottom-left corner (anchor 36, BOTTOM|LEFT) and
		// one at the bottom-right (anchor 40, BOTTOM|RIGHT).
		switch(dialogState)
        {
            case STATE_CONFIRM:
                canvas.screenGraphics.setColor(0xffffff);
                // Positioned from canvas.screenHeight rather than height, 10 pixels above its
                // middle, anchored TOP|HCENTER.
                canvas.screenGraphics.drawString("确认退出",width/2,canvas.screenHeight/2-10,17);
                canvas.screenGraphics.drawImage(dialogImages[0],0,height,36);
                canvas.screenGraphics.drawImage(dialogImages[1],width,height,40);
            break;

            case STATE_OPTION_A:
                canvas.screenGraphics.drawImage(exitImage, width / 2, height / 2, 3);
                canvas.screenGraphics.drawImage(dialogImages[3], 0, height, 36);
                canvas.screenGraphics.drawImage(dialogImages[2], width, height, 40);
            break;

            case STATE_OPTION_B:
                canvas.screenGraphics.setColor(0xffffff);
                canvas.screenGraphics.drawImage(exitImage, width / 2, height / 2, 3);
                canvas.screenGraphics.drawImage(dialogImages[1], 0, height, 36);
                canvas.screenGraphics.drawImage(dialogImages[0], width, height, 40);
            break;
        }

	}
	
	public void handleKey(int key) //处理左右软键
    {
        // Right key: confirm moves to STATE_OPTION_A, option A ends the MIDlet, option B frees the
        // dialog and sets the canvas's next state to 4. Left key: confirm frees the dialog and
        // also sets next state 4, while both options only turn sound off.
        switch(key)
        {
            case rightSoftKey:
                switch(dialogState)
                {
                    case STATE_CONFIRM:
                        dialogState =STATE_OPTION_A;
                    break;

                    case STATE_OPTION_A://当前在提示对话框，确认退出
                        ((MIDlet) this.canvas.midlet).notifyDestroyed();
                    break;

                    case STATE_OPTION_B:
                    	releaseDialogImages();
                    	this.canvas.nextState = 4;
                    break;

                    default:
                    break;
                }
            break;

            case leftSoftKey:
                switch(dialogState)
                {
                    case STATE_CONFIRM:
                    	releaseDialogImages();
                    	this.canvas.nextState = 4;
                    break;

                    case STATE_OPTION_A:
                    	this.canvas.soundOn = false;
                    break;

                    case STATE_OPTION_B:
                        this.canvas.soundOn = false;
                    break;

                    default:
                    break;
                }
            break;
        }
    }
	
	public void releaseDialogImages(){
		exitImage = null;
		dialogImages = null;
	}
	
	public void loadMenuImages(){
		try{
			for(int i=0;i<3;i++){
				menuImages[i] = loadImage("menu"+i);
			}
			
		}catch (Exception e) {
		}
	}
	
	public void releaseMenuImages() {
		menuImages = null;
	}
	
	/**
	 * Builds /logo/<name>.png and returns null when creation fails, so callers get a null slot
	 * rather than an exception.
	 */
	public Image loadImage(String filepath) {
        try {
            return Image.createImage((new StringBuffer()).append("/logo/").append(filepath).append(".png").toString());
        }catch(Exception e){
            System.out.println((new StringBuffer()).append("load_Image:").append(filepath).append(" don't exist!").toString());
            return null;
        }
    }
	
	public void playLogoMusic(){
		try{
			// Created and prefetched only once, then reused on later calls until stopLogoMusic
			// clears it.
			if(logoMusic==null)
			{
				logoMusic = Manager.createPlayer(getClass().getResourceAsStream("/logo/G+.mid"), "audio/midi");
			        logoMusic.prefetch();
			}
			logoMusic.start();

		}catch (Exception e) {
			System.out.println("G+.mid,声音文件没有导入");
		}
	}
	
	public void stopLogoMusic(){
		try{
			if(logoMusic!=null){
				// Stop, deallocate and close release the player, and nulling it lets playLogoMusic
				// create a fresh one.
				logoMusic.stop();
				logoMusic.deallocate();
				logoMusic.close();
				logoMusic = null;
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
