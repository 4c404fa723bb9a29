/*
 * Runs one stage of a J2ME tank game: restart loads the stage's images and resets all per-stage
 * flags, runEvents steps scripted events and moves the camera, updateScreen handles input for play
 * and for the upgrade shop, and paint draws the world, the HUD, dialogs and the stage transitions.
 * The static state byte sequences the stage: 0 plays the opening wipe, 1 is live play, 2 is the
 * defeat wipe that returns to level select, and 3 is the mission-complete tally. Scripts read from
 * ResourceLoader.scripts pause and resume through the shared runFlag and eventBusy flags, which
 * the dialog, the key prompts, the wait counter and the camera pan each release. The constructor
 * must run before restart, and restart before paint or updateScreen, because those methods read
 * the images and the units that restart creates.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
	 /**
	  * Camera that draws the map; restart resets it, and clearImages drops its tile images.
	  */
	 Camera camera;
	 /**
	  * Static so that static helpers such as centerX, paintUnits and syncDisplayHealth can reach the
	  * player without a Game reference.
	  */
	 static Player2 player;
	 /**
	  * Set by the constructor; paint calls addHeal through it when a stage heals the player on a
	  * timer.
	  */
	 static Game instance;
	/**
	 * One image per shop row, cut from updateName by restart, drawn fully for the selected row and
	 * shifted 47 pixels left for the others.
	 */
	private Image[] nameImages = new Image[7];
	private Image updateTitle;
	private Image moneyBar;
	private Image tipTop;
	static Image moneySign;
	static Image healthSign;
	private Image askImage;
	private Image yesNoImage;
	private Image lineImage;
	private static Image dialogBar;
	
	/**
	 * Four animation frames each; a Blast with shotType above 1 uses the V set, any other uses the
	 * H set, and paintBlasts shows each frame once.
	 */
	static Image[] tankSignV = new Image[4];
	static Image[] tankSignH = new Image[4];
	
	private Image[] nameImagesA;
	private Image[] nameImagesB;
	private Image[] nameImagesC;
	
	private Image timeSign;
	private Image moneyLack;
	private Image namePanel;
	private Image leftSoftPanel;
	private Image leftSoftSJ;
	private Image fivePanel;
	private Image fiveSJ;
	private static Image softRight;
	private static Image cancelImage;
	
	
	/**
	 * One Monster per camera spawn entry, built by createUnits; the minimap walks the first
	 * unitCount of them.
	 */
	static Monster units[];
	/**
	 * Floating Shell labels for money and health; paint removes each once its done flag is set.
	 */
	private static Vector effects = new Vector();
	/**
	 * Live enemies; paint removes an enemy the frame it is seen dead and credits its bounty to
	 * score.
	 */
	static Vector enemies = new Vector();
	private static Vector blasts = new Vector();
	
	/**
	 * Count of units pushed into enemies by createUnits; the stage without a time limit ends once
	 * killCount reaches unitCount minus spawned.
	 */
	private int unitCount;
	/**
	 * Row index into ResourceLoader.stageData; the code reads columns 0 to 2 as minute thresholds
	 * for stars and bonus, 6 as a periodic health change, 7 as a time limit in seconds, and 9 and
	 * 10 as the range of event ids.
	 */
	static int stage = 0;
	/**
	 * Money shown and spent in the shop; stage 0 swaps in a fixed amount and keeps the previous
	 * value in prevCash.
	 */
	static int cash = 0;
	static int prevCash = 0;
	public static boolean invulnerable = false;
	/**
	 * Damage setting read by Player2.takeDamage: 1 divides damage by three; no screen changes it.
	 */
	static int difficulty = 0;
	/**
	 * Stage phase: 0 opening wipe, 1 playing, 2 defeat wipe, 3 mission complete.
	 */
	static byte state;
	private Image bloodImage;
	private Image bloodFrame;
	private Image[] heroImages;
	private Image speedBar;
	private Image sunImage;
	private Image sunSelect;
	private Image sunCancel;
	private Image updateWord;
	Image targetImage;
	Image targetShadow;
	private Image rankImage;
	private Image barTick;
	private Image updateName;
	private Image missionBar;
	private Image missionWord;
	private Image missionStar;
	private Image missionStar1;
	private Image missionBag;
	/**
	 * Id of the next script to trigger; runEvents only triggers it while it lies between stageData
	 * columns 9 and 10, and endRound only proceeds when it is -1.
	 */
	private short nextEvent;
	/**
	 * True while curScript is running; runEvents then executes its rows and paint draws the skip
	 * icons.
	 */
	private static boolean eventBusy = false;
	/**
	 * Lets the running script advance one row per runEvents call; opcodes that wait clear it, and
	 * the dialog close, the wait counter, the key prompt and the camera pan set it again.
	 */
	static boolean runFlag = true;
	private FrameData curScript;
	private short waitTicks = 0;
	/**
	 * Latches that condition 8 and condition 7 with value -1 consume: a satisfied check clears the
	 * flag, so one press triggers one script.
	 */
	static boolean playerHit = false;
	static boolean objectBroken = false;
	/**
	 * Component the camera centres on; restart and a finished pan leave it on the player, and
	 * opcode 6 points it at a scripted unit.
	 */
	private static BaseComponent focus;
	/**
	 * -1 snaps the camera to focus each frame; 0 pans toward focus camSpeed pixels per axis per
	 * frame and blocks updateScreen until it arrives.
	 */
	private static int camMode = -1;
	private static int camSpeed;
	/**
	 * Set when the pound key skips a script; rows are then passed over until one with opcode 102,
	 * which clears the hold.
	 */
	private boolean scriptHold = false;
	/**
	 * Whether the pound key may skip the running script; opcode 103 toggles it and paint hides the
	 * skip icon when it is off.
	 */
	private boolean skipAllowed = true;
	/**
	 * Shop row forced by opcode 97; updateScreen locks menuIndex to it and releases the script
	 * once that row's pending level reaches its maximum.
	 */
	private short forcedMaxRow = -1;
	/**
	 * Shop row forced by opcode 98; released when a purchase is confirmed.
	 */
	private short forcedBuyRow =-1;
	private int[][] anchorPoints = {{100, 100}, {200, 120}};
	private int[][] blinkPatterns = {{0, 1, 0, 1, 0, 0, 1, 0, 1}, {0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1}, {1, 0, 1, 0, 1, 0, 1, 0, 1},
			{0, 1, 0, 1, 0, 1, 0}, {0, 1, 0, 1, 0, 0, 1, 0, 1}, {0, 1, 0, 0, 0, 0, 1}, {1, 0, 1, 0, 1, 0},
			{0, 1, 0, 1, 1, 0, 1}, {0, 1, 0, 1}, {0, 1}};
	
	static boolean unitKilled = false;
	/**
	 * Speaker code per dialog line; even codes put the name panel and portrait on the right, odd
	 * codes on the left.
	 */
	private byte[] textCodes;
	private String[][] textLines;
	private int lineIndex;
	private int scrollY;
	private int tickPhase;
	/**
	 * Vertical and horizontal bob offsets for the soft-key arrows, indexed by tickPhase which
	 * wraps at the table length.
	 */
	static int[] bobTable = { 0, 1, 2, 3, 2, 1};
	/**
	 * Dialog phase: 0 panel slides in, 1 short pause, 2 portrait rises and text types, 3 portrait
	 * slides out, 4 dialog closes.
	 */
	private byte textState;
	private int textHeight;
	private int textY;
	private boolean dialogOpen;
	private boolean lastLine ;
	/**
	 * Top edge of the dialog panel, 71 pixels above the 320-pixel screen bottom.
	 */
	private int dialogY = 320 - 71;
	private int[] cursorPos = { 123, 87} ;
	private boolean textSliding;
	private int fadeStep;
	boolean fadingOut;
	/**
	 * Word images shown in the middle of the wipe, chosen by setAnim.
	 */
	private Image[] activeImages;
	private int[] startX = new int[4];
	/**
	 * X positions of the four wipe word images, 34 pixels apart; all share imageY.
	 */
	private int[] imageX = {52,86,120,154};
	private int imageY= 142;
	private int[] results = new int[4];
	private int score;
	private int killCount;
	private int earlyKills;
	static int spawned;
	private boolean bonusDone;
	private boolean bonusShown;
	/**
	 * Bonus units paid out on the mission screen, 100 cash each.
	 */
	private int bonusPoints;
	/**
	 * Wipe state: wipePhase steps 0 to 4 through drawTransition, wipeY is the line position, and
	 * wipeTimer counts hold frames and is also reused by the dialog pause and the shop's
	 * money-lack message.
	 */
	private int wipeTimer;
	private int wipePhase;
	private int wipeY;
	
	private int slotOne = 1;
	private int slotTwo = 2;
	private int slotThree = 3;
	private int[] slotArrangement = {slotOne,slotTwo,slotThree};
	
	boolean roundOver = false;
	private byte menuMode;
	private int selectedRow= -1;
	/**
	 * HUD health colours for the above-half, above-quarter and lower bands.
	 */
	private int[] hpColors={3211008, 16704256, 10683653};
	private byte flashFrame= 0;
	private int healthTicks;
	/**
	 * Special-power gauge from 0 to 1000; it fills while idle and drains while dashing or
	 * shielded, and condition 10 fires when it is exactly full.
	 */
	int powerGauge=0;
	private boolean sound = true;
	/**
	 * Health value drawn in the HUD bar; it drains toward player.health by hudDrain per frame, so a hit
	 * shows as a shrinking bar.
	 */
	private static int displayHealth;
	public boolean gameOver;
	int elapsedMinutes;
	private int elapsedSeconds;
	/**
	 * Play clock in frames, one tenth of a second each by the maths in paint: 1234 ticks gives 123
	 * tenths, so 2 minutes and 3 seconds.
	 */
	private int elapsedTicks=0;
	static boolean inMenu=false;
	private int blinkCounter;
	/**
	 * Remaining time in frames for timed stages, set to the limit times ten; minutesLeft is
	 * timeLeft / 10 and secondsLeft is timeLeft % 10 * 10, so 455 gives 45 and 50.
	 */
	private long timeLeft;
	private int minutesLeft;
	private int secondsLeft;
	private int menuIndex;
	private int ownedLevels;
	/**
	 * Levels chosen but not yet bought for each shop row; the bar draws them as filled and
	 * costTotal sums their prices.
	 */
	private int[] pending = new int[7];
	private int costTotal;
	private int currentStat;
	private int previewStat;
	/**
	 * Description for each shop row, wrapped to 180 pixels into itemText when the row is selected.
	 */
	private String[] menuItems = {"\u6539\u8fdb\u673a\u4f53\u6750\u6599\uff0c\u63d0\u9ad8\n\u5766\u514b\u7684\u6297\u51fb\u6253\u80fd\u529b",
								  "\u5927\u5e45\u63d0\u9ad8\u5766\u514b\u7684\u653b\u51fb\n\u529b",
								  "\u52a0\u5feb\u70ae\u5f39\u7684\u4e0a\u5802\u901f\u5ea6",
								  "\u53ef\u540c\u65f6\u53d1\u5c04\u591a\u679a\u70ae\u5f39",
								  "\u9501\u5b9a\u76ee\u6807\uff0c\u81ea\u52a8\u653b\u51fb",
								  "\u5f00\u542f\u795e\u5723\u62a4\u7532\uff081\u952e\n\u4f7f\u7528\uff09",
								  "\u5f00\u542f\u51b2\u523a\uff083\u952e\u4f7f\n\u7528\uff09"};
	/**
	 * Key the script waits for: -1 none, -2 any key, -3 the right soft key, 0 to 9 a keypad digit
	 * or its direction; handleKeyPrompt compares against it.
	 */
	private int awaitedKey = -1;
	/**
	 * Expected key sequence for checkSecretCode, matched one entry per call from keyIndex.
	 */
	private static int[] secretKeys = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static byte keyIndex;
	public static boolean fastForward = false;
	public static boolean secretUnlocked = false;
	private String[] itemText;
	public static boolean subMenuOpen = false;
	/**
	 * Lets the right soft key open and close the shop; opcodes 88 and 89 set it.
	 */
	private static boolean shopKeyEnabled = true;
	public static boolean inputEnabled = true;
	private static TextBox textBox;
	/**
	 * Per-frame vertical rise for Shell labels, row 0 for money and row 1 for health; each row's
	 * length is the label lifetime, nine or seven frames.
	 */
	static int[][] riseTable = {{-20, 3, 2, 1, 0, 1, 0, 1, 0}, {-1, 0, 1, 2, 3, 4, 5}};
	 Game() {
		// Assigned first so Player2, which receives this Game, and other code reaching
		// Game.instance see it during construction.
		instance = this;
		camera = new Camera();
		Monster.loadTables("/dat/enemy_0.dat");
		player = new Player2(this, camera);
		textBox = new TextBox();
	}
	
	public final void restart() {
		// Reloads everything a stage needs; each group of loads is followed by showLoadStep so the
		// progress display advances, and the final setProgress marks loading as done.
		GameCanvas.loadCounter = 0;
		GameCanvas.setProgress(0, false);
		inMenu =false;
		sound =true;
		scriptHold =false;
		skipAllowed=true;
		eventBusy = false;
		runFlag = true;
        // Provisional value; the stage's first event id overwrites it later in restart once stage
        // data is in hand.
        if (curScript != null) {
            nextEvent = curScript.rows[curScript.rows.length - 1][0];
        } else {	
        	nextEvent = -1;
        }
        dialogOpen = false;
        focus=player;
        camMode=-1;
        waitTicks=0;
        // Stops any scripted movement left on the previous stage's components so they do not
        // resume on restart.
        if(GameCanvas.canvasRef.rankList != null) {
			for(byte i=0;i<GameCanvas.canvasRef.rankList.length;i++) {
				if(GameCanvas.canvasRef.rankList[i] != null) {
					clearMessages(GameCanvas.canvasRef.rankList[i]);
				}
			}
		}
        awaitedKey=-1;
        player.paused = false;
        shopKeyEnabled=true;
        GameCanvas.tankMode=false;
        invulnerable=false;
        inputEnabled=true;
        // Stage 0 runs with all upgrade levels zeroed and a fixed large cash amount, with
        // fastForward marking that state; the next other stage zeroes levels again and reloads the
        // saved attributes and game so the real progress returns.
        if (stage == 0) {
        	// A replayed stage-0 run keeps the real cash it already holds in prevCash.
        	if (!fastForward) {
        		prevCash = cash;
        	}
        	fastForward = true;
        	for(int i = 0;i<Player2.upgradeLevels.length;i++) {
        		Player2.upgradeLevels[i] = 0;
        	}
        	 cash = 119000;	        	 
         }else {
        	 if(fastForward) {
        		 for(int i = 0;i<Player2.upgradeLevels.length;i++) {
        			 Player2.upgradeLevels[i] = 0;
        		 }
        		 GameCanvas.loadAttributes();
        		 GameCanvas.loadGame();
        		 fastForward = false;
        	 }
         }
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		if(GameCanvas.canvasRef.cachedScreen!= null) {
			GameCanvas.canvasRef.cachedScreen=null;
		}
		if(GameCanvas.canvasRef.cachedBackground!= null) {
			GameCanvas.canvasRef.cachedBackground=null;
		}
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		player.loadSprites();
		subMenuOpen = false;
		unitCount = 0;
		
		 Game obj = this;
		 obj.bloodImage = GameCanvas.loadImage("/blood_new.io");
		 obj.bloodFrame = GameCanvas.loadImage("/bloodframe_new.io");

		 GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.heroImages = new Image[3];
		obj.heroImages[0] = GameCanvas.loadImage("/hero0.io");
		obj.heroImages[1] = GameCanvas.loadImage("/hero1.io");
		obj.heroImages[2] = GameCanvas.loadImage("/hero2.io");
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.speedBar = GameCanvas.loadImage("/speed_new.io");
		obj.sunSelect = GameCanvas.loadImage("/ui2/sun_select.io");
		obj.sunCancel = GameCanvas.loadImage("/ui2/sun_cancel.io");
				
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.updateWord = GameCanvas.loadImage("/ui2/update_word.io");
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.rankImage = GameCanvas.loadImage("/ui2/update_img.io");
		obj.barTick = GameCanvas.loadImage("/ui2/update_rec.io");
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.updateName = GameCanvas.loadImage("/ui2/update_name.io");
		obj.missionBar = GameCanvas.loadImage("/ui2/mission_complete_bar.io");
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.missionWord = GameCanvas.loadImage("/ui2/mission_complete_word.io");
		obj.missionStar = GameCanvas.loadImage("/ui2/mission_complete_star.io");
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.missionStar1 = GameCanvas.loadImage("/ui2/mission_complete_star1.io");
		obj.missionBag = GameCanvas.loadImage("/ui2/mission_complete_bag1.io");
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.sunImage = GameCanvas.loadImage("/ui2/sun.io");
		obj.sunSelect = GameCanvas.loadImage("/ui2/sun_select.io");
		obj.sunCancel = GameCanvas.loadImage("/ui2/sun_cancel.io");
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		GameCanvas.shadowImage = GameCanvas.loadImage("/ui2/ying0.io");
		GameCanvas.helperShadows=new Image[2] ;
		GameCanvas.helperShadows[0] = GameCanvas.loadImage("/ui2/ying1.io");
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		GameCanvas.helperShadows[1] = GameCanvas.loadImage("/ui2/ying2.io");
		
		obj.lineImage = GameCanvas.loadImage("/line.io");

		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		// Fills nameImages with one cropped row of updateName per shop row index.
		for(int i = 0; i<obj.nameImages.length;i++) {
			obj.nameImages[i] = GameCanvas.cropRow(obj.updateName, 94, 11, i);
		}
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.updateTitle = GameCanvas.loadImage("/ui2/updateJT.io");
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.moneyBar = GameCanvas.loadImage("/updateMoney.io");
		obj.tipTop = GameCanvas.loadImage("/tipTop.io");
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		
		moneySign = GameCanvas.loadImage("/moneySign.io");
		healthSign = GameCanvas.loadImage("/ui2/xue.io");
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.timeSign = GameCanvas.loadImage("/timeSign.io");
		obj.askImage = GameCanvas.loadImage("/updateAsk.io");
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.yesNoImage = GameCanvas.loadImage("/ui/yesNo.io");
		obj.moneyLack = GameCanvas.loadImage("/moneyLack.io");
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		dialogBar = GameCanvas.loadImage("/dialogBar.io");
		
		obj.namePanel = GameCanvas.loadImage("/namePanel.io");
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		softRight = GameCanvas.poundPanelImage;
		obj.fivePanel = GameCanvas.loadImage("/fivePanel.io");
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.leftSoftPanel = GameCanvas.loadImage("/leftSoftPanel.io");
		obj.leftSoftSJ = GameCanvas.loadImage("/leftSoftSJ.io");
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.fiveSJ = GameCanvas.loadImage("/fiveSJ.io");
		cancelImage = GameCanvas.poundImage;
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.nameImagesA = new Image[] {
				GameCanvas.loadImage("/ren.io"),
				GameCanvas.loadImage("/wu.io"),
				GameCanvas.loadImage("/kai.io"),
				GameCanvas.loadImage("/shi.io")};
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.nameImagesB = new Image[] {
				GameCanvas.loadImage("/ren.io"),
				GameCanvas.loadImage("/wu.io"),
				GameCanvas.loadImage("/wan.io"),
				GameCanvas.loadImage("/cheng.io")};
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		obj.nameImagesC = new Image[] {
				GameCanvas.loadImage("/ui/ren1.io"),
				GameCanvas.loadImage("/ui/wu1.io"),
				GameCanvas.loadImage("/ui/shi1.io"),
				GameCanvas.loadImage("/ui/bai1.io")};
		
				
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		for(int i = 0;i<tankSignH.length;i++) {
			tankSignH[i] = GameCanvas.loadImage("/tankSignH_"+i+".io");
		}
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		
		for(int i = 0;i<tankSignV.length;i++) {
			tankSignV[i] = GameCanvas.loadImage("/tankSignV_"+i+".io");
		}
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		Camera.loadTiles();
		Enemy.loadImages();
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		Enemy.loadImages();
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		// Shared sprite sheets load only when absent; clearImages nulls them, so the load happens
		// again on the next restart after a clear.
		if(Sprite2.effectSheets[0] == null) {
			GameCanvas.showLoadStep(GameCanvas.loadCounter++);
			Sprite2.effectSheets[0] = Sheet.loadSheet("/things/b/b0.ct" );
			GameCanvas.showLoadStep(GameCanvas.loadCounter++);
			Sprite2.effectFrameSets[0] = Sheet.loadSheetImages(Sprite2.effectSheets[0],"/things/b/b0.pkg", "f");
		}
		if(Sprite2.effectSheets[3] == null) {
			GameCanvas.showLoadStep(GameCanvas.loadCounter++);
			Sprite2.effectSheets[3] = Sheet.loadSheet("/things/b/b3.ct" );
			GameCanvas.showLoadStep(GameCanvas.loadCounter++);
			Sprite2.effectFrameSets[3] = Sheet.loadSheetImages(Sprite2.effectSheets[3],"/things/b/b3.pkg", "f");
		}
		
		// Collects after the large image loads, before the per-stage lists are rebuilt, to free
		// memory on small devices.
		System.gc();
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		
		System.gc();
		score = 0;
		killCount = 0;
		earlyKills= 0;
		spawned =0;
		// Empties effects of the previous attempt; enemies is cleared just below before
		// createUnits refills it.
		blasts.removeAllElements();
		Player2.pendingEffects.removeAllElements();
		Player2.shells.removeAllElements();
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
	
		
		enemies.removeAllElements();
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		camera.reset();
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		player.spawnAt(camera.getPlayerStart(),1);
		player.setState((byte) 0);
		
		GameCanvas.showLoadStep(GameCanvas.loadCounter++);
		Camera.prepare();
		elapsedTicks=0;
		elapsedMinutes = 0;
		elapsedSeconds = 0;
		healthTicks=0;
		dialogOpen = false;
		// Must follow enemies.removeAllElements and the unitCount reset so the new monsters are
		// the only ones in the list.
		createUnits();
		wipePhase = 0;
		wipeTimer = 0;
        // Lines start at 160 so the opening wipe closes from the screen middle; state 0 makes
        // paint play it and then switch to play.
        wipeY = 160;
		state = 0;
		setAnim((byte) 0);
		GameCanvas.canvasRef.refreshRankList();
		GameCanvas.clearKeyState();
		powerGauge = 0;
		player.shielded = false;
		player.dashing = false;
		player.msgPending = false;
		player.msgHidden = false;
		player.paused = false;
		player.initBounds();
		// First script id of this stage; runEvents triggers only ids between this column and
		// column 10.
		nextEvent = ResourceLoader.stageData[stage][9];
        eventBusy = false;
        awaitedKey = -1;
        runFlag = true;
        shopKeyEnabled = true;
        // Rewinds every script so each stage replays its events from the first row.
        for (int i = 0; i < ResourceLoader.scripts.length; i++) {
            ResourceLoader.scripts[i].findEndMarker();
        }
        GameCanvas.showTank=false;
        GameCanvas.tankMode=false;
        clearMessages(GameCanvas.canvasRef.playerTank);
        clearMessages(player);
        objectBroken=false;
        playerHit=false;
        player.waiting=false;
        forcedMaxRow=-1;
        invulnerable=false;
        inputEnabled=true;
        Player2.finished=false;
        player.health=player.getMaxHealth();
        gameOver=false;
        camMode=-1;
        unitKilled=false;
        focus=player;
        // Only timed stages set a countdown; untimed stages keep the old value, which paint never
        // reads for them.
        if(ResourceLoader.stageData[stage][7] != 0) {
        	timeLeft=ResourceLoader.stageData[stage][7]*10;
        }
		GameCanvas.setProgress(GameCanvas.loadCounter, true);
	}
	
	/**
	 * Stops a component's scripted path and action and empties its queued messages, tolerating
	 * components whose message vectors are null.
	 */
	public static void clearMessages(Sprite2 c) {
		c.msgPending = false;
		c.msgHidden = false;
		if(c.msgIds != null) {
			c.msgIds.removeAllElements();
		}
		if(c.msgLines != null) {
			c.msgLines.removeAllElements();
		}
		c.msgTimer=0;
	}
	
	
	/**
	 * Runs once per frame: during play it triggers the next script whose conditions hold, executes
	 * one row of the running script, updates every rank component, and then moves the camera.
	 */
	public final void runEvents() {
		if (state == 1) {
		Game gameObj = this;
		Game obj = this;
			// A script triggers when its first row's second value equals nextEvent; endIndex 3
			// means no condition rows, otherwise frames[2][0] condition rows start at row 3 and
			// any one that holds is enough.
			if (!eventBusy && obj.nextEvent >= ResourceLoader.stageData[stage][9] && obj.nextEvent <= ResourceLoader.stageData[stage][10]) {
			for(byte cycle = 0; cycle < ResourceLoader.scripts.length; cycle++) {
				if (ResourceLoader.scripts[cycle].rows[0][1] == obj.nextEvent) {
					int triggered = 1;
					if (ResourceLoader.scripts[cycle].endIndex != 3) {
						triggered = 0;
						for(byte cond = 0; cond < ResourceLoader.scripts[cycle].rows[2][0]; cond++) {
							switch(ResourceLoader.scripts[cycle].rows[cond + 3][0]){
								case 7:
									// Condition 7 with -1 waits for the fire latch, and a positive
									// value waits for any rank component of that type id to be
									// dead.
									if (ResourceLoader.scripts[cycle].rows[cond+3][1] == -1) {
										if(objectBroken) {
											objectBroken = false;
											triggered = 1;
										}
									}else if(ResourceLoader.scripts[cycle].rows[cond+3][1] == -2) {
										// -2 never satisfies the condition
									}else if(ResourceLoader.scripts[cycle].rows[cond+3][1]> 0) {
										for(byte idx = 0; idx < GameCanvas.canvasRef.rankList.length; idx++) {
											if(GameCanvas.canvasRef.rankList[idx].typeId == ResourceLoader.scripts[cycle].rows[cond+3][1] && GameCanvas.canvasRef.rankList[idx].retired) {
												triggered = 1;
											}
										}
									}
									break;
								case 8:
									if(playerHit) {
										playerHit = false;
										triggered = 1;
									}
									break;
								case 9:
									// Condition 9 holds once every shop row is at its maximum
									// level, checked only outside the shop.
									if(!inMenu) {
										boolean allMaxed = true;
										for(byte idx = 0; idx < Player2.upgradeLevels.length; idx++) {
											if (Player2.upgradeLevels[idx] != Player2.maxLevels[idx]) {
												allMaxed = false;
											}
										}
									    if(allMaxed) {
									    	triggered = 1;
									    }
									}
									break;
								case 10:
									if(obj.powerGauge==1000) {
										triggered=1;
									}
									break;
								}
						}	
					}
					// If several scripts match, the last one in the array becomes curScript.
					if (triggered != 0) {
						obj.curScript = ResourceLoader.scripts[cycle];
						eventBusy = true;
					}
				}
			}
		} 
		
		// Executes at most one row per call, and only while runFlag is set; rows that wait clear
		// runFlag so later calls hold on the same step.
		eventStep: {
			if (eventBusy) {
				if (runFlag) {
					FrameData script = gameObj.curScript;
					// Rows are read from endIndex onward: with endIndex 5 the first call reads row
					// 5 and the next row 6, because step is incremented after use.
					int row = script.endIndex + script.step++;
					// A row starting with -100 ends the script; the last row's first value then
					// becomes the next event id to trigger.
					short[] ev = script.rows[row][0] == -100 ? null : script.rows[row];
					if (ev == null) {
						gameObj.scriptHold = false;
						eventBusy = false;
						gameObj.nextEvent = gameObj.curScript.rows[gameObj.curScript.rows.length - 1][0];
						break eventStep;
					}
					// While skipping, every row is dropped until opcode 102, which both ends the
					// skip and is itself consumed.
					if (gameObj.scriptHold) {
						if (ev[1] != 102) {
							break eventStep;
						}
						gameObj.scriptHold = false;
					}
					// Outside a skip, opcode 102 is only a marker and does nothing.
					if (!gameObj.scriptHold && ev[1] == 102) {
						break eventStep;
					}
					if (ev[1] == 0) {
						// open the dialog page
						short dialogId = ev[2];
						gameObj.dialogOpen = true;
						gameObj.lineIndex = 0;
						gameObj.scrollY = 0;
						gameObj.tickPhase = 0;
						gameObj.textState = 0;
						gameObj.wipeTimer = 0;
						gameObj.textHeight = 0;
						gameObj.textY = 0;
						gameObj.textCodes = ResourceLoader.pageData[dialogId];
						gameObj.textLines = null;
						gameObj.lastLine = false;
						gameObj.textLines = new String[ResourceLoader.pageWords[dialogId].length][];
						for(int i = 0; i < ResourceLoader.pageWords[dialogId].length; i++) {
							gameObj.textLines[i] = GameCanvas.wrapText(ResourceLoader.nameTable[ResourceLoader.pageWords[dialogId][i]], 220);
						}
						textBox.startText(5, gameObj.dialogY + 6, 45, gameObj.textLines[gameObj.lineIndex]);
						player.paused = true;
						runFlag = false;
					} else if (ev[1] == 5) {
						// Opcode 5 sets the action of every rank component with type id ev[2] and
						// refreshes its frame.
						for(byte idx = 0; idx < GameCanvas.canvasRef.rankList.length; idx++) {
							if(GameCanvas.canvasRef.rankList[idx].typeId == ev[2]) {
								GameCanvas.canvasRef.rankList[idx].setState((byte)ev[3]);
								GameCanvas.canvasRef.rankList[idx].updateState();
							}
						}
					} else if (ev[1] == 6) {
						// Opcode 6 with mode 2 pans the camera to the component of type id ev[2]
						// at speed ev[4]; the script waits until both axes arrive.
						if(ev[3] == 2) {
							for(byte idx = 0; idx < GameCanvas.canvasRef.rankList.length; idx++) {
								if(GameCanvas.canvasRef.rankList[idx].typeId == ev[2]) {
									focus=GameCanvas.canvasRef.rankList[idx];
									camSpeed= ev[4];
									camMode=0;
								}
							}
							runFlag=false;
						}
					} else if (ev[1] == 44) {
						// Opcode 44 waits ev[2] frames; updateScreen counts it down and resumes
						// the script at zero.
						gameObj.waitTicks=ev[2];
						runFlag=false;
					} else if (ev[1] == 82) {
						// Opcode 82 starts path action ev[3] on idle components of type id ev[2]
						// and pauses the script.
						for(byte idx = 0; idx < GameCanvas.canvasRef.rankList.length; idx++) {
							if(GameCanvas.canvasRef.rankList[idx].typeId == ev[2] && !GameCanvas.canvasRef.rankList[idx].msgHidden) {
								GameCanvas.canvasRef.rankList[idx].showText(ev[3],true);
								GameCanvas.canvasRef.rankList[idx].msgPending = true;
								GameCanvas.canvasRef.rankList[idx].msgHidden = false;
								runFlag=false;
							}
						}
					} else if (ev[1] == 84) {
						// Opcode 84 starts action ev[3] as an action rather than a path; type id
						// -2 means the player's tank.
						if(ev[2] == -2) {
							GameCanvas.canvasRef.playerTank.showText(ev[3],true);
							GameCanvas.canvasRef.playerTank.msgPending = false;
							GameCanvas.canvasRef.playerTank.msgHidden = true;
						} else {
							for(byte idx = 0; idx < GameCanvas.canvasRef.rankList.length; idx++) {
								if(GameCanvas.canvasRef.rankList[idx].typeId == ev[2]) {
									GameCanvas.canvasRef.rankList[idx].showText(ev[3],true);
									GameCanvas.canvasRef.rankList[idx].msgPending = false;
									GameCanvas.canvasRef.rankList[idx].msgHidden = true;
								}
							}
						}
					} else if (ev[1] == 83) {
						// Opcode 83 waits for key ev[2]; handleKeyPrompt resumes the script when that
						// key is pressed.
						gameObj.awaitedKey=ev[2];
						runFlag=false;
					} else if (ev[1] == 85) {
						player.paused = true;
					} else if (ev[1] == 86) {
						player.paused = false;
					} else if (ev[1] == 87) {
						// Opcode 87 clears scripted movement and messages, with -2 again meaning
						// the player's tank.
						if(ev[2] == -2) {
							clearMessages(GameCanvas.canvasRef.playerTank);
						} else {
							for(byte idx = 0; idx < GameCanvas.canvasRef.rankList.length; idx++) {
								if(GameCanvas.canvasRef.rankList[idx].typeId == ev[2]) {
									clearMessages(GameCanvas.canvasRef.rankList[idx]);
								}
							}
						}
					} else if (ev[1] == 88) {
						shopKeyEnabled =false;
					} else if (ev[1] == 89) {
						shopKeyEnabled =true;
					} else if (ev[1] == 90) {
						// Opcode 90 turns tank mode on when ev[2] is 0 and off for any other
						// value.
						if(ev[2] == 0) {
							GameCanvas.tankMode= true;
						} else {
							GameCanvas.tankMode = false;
						}
					} else if (ev[1] == 91) {
						GameCanvas.canvasRef.setCursor(ev[2],ev[3],ev[4],true);
					} else if (ev[1] == 92) {
						gameObj.awaitedKey=-20;
					} else if (ev[1] == 93) {
						gameObj.awaitedKey=-1;
					} else if (ev[1] == 94) {
						// Opcode 94 sets a component's health to ev[3]: raising assigns directly,
						// lowering passes the difference to takeDamage, with fastForward held false
						// during that call and restored after it.
						for(byte idx = 0; idx < GameCanvas.canvasRef.rankList.length; idx++) {
							if(GameCanvas.canvasRef.rankList[idx].typeId == ev[2]) {
								if(ev[3] > GameCanvas.canvasRef.rankList[idx].health) {
									GameCanvas.canvasRef.rankList[idx].health = ev[3];
								} else if(ev[3] < GameCanvas.canvasRef.rankList[idx].health) {
									if(fastForward) {
										fastForward=false;
										GameCanvas.canvasRef.rankList[idx].takeDamage(GameCanvas.canvasRef.rankList[idx].health-ev[3]);
										fastForward=true;
									} else {
										GameCanvas.canvasRef.rankList[idx].takeDamage(GameCanvas.canvasRef.rankList[idx].health-ev[3]);
									}
								}
							}
						}
					} else if (ev[1] == 95) {
						player.waiting = !player.waiting;
					} else if (ev[1] == 96) {
						playerHit=false;
						objectBroken=false;
					} else if (ev[1] == 97) {
						// Opcode 97 forces the shop onto row ev[2] and shows its description; the
						// script waits until that row is maxed.
						gameObj.forcedMaxRow = ev[2];
						gameObj.itemText = GameCanvas.wrapText(gameObj.menuItems[gameObj.forcedMaxRow], 180);
						runFlag=false;
					} else if (ev[1] == 98) {
						gameObj.forcedBuyRow = ev[2];
						runFlag=false;
					} else if (ev[1] == 99) {
						// Opcode 99 opens the shop, or closes it and restarts music when it is
						// already open.
						if(!inMenu) {
							gameObj.openShop();
						} else {
							inMenu=false;
							if(GameCanvas.soundOn) {
								GameCanvas.playMusic();
							}
						}
					} else if (ev[1] == 100) {
						invulnerable=!invulnerable;
					} else if (ev[1] == 101) {
						inputEnabled=!inputEnabled;
					} else if (ev[1] == 103) {
						gameObj.skipAllowed=!gameObj.skipAllowed;
					} else if (ev[1] == 104) {
						// Opcode 104 grants row ev[2] its maximum level, resets health if row 0
						// had pending levels, and discards all pending choices.
						Player2.upgradeLevels[ev[2]] = Player2.maxLevels[ev[2]];
						if(gameObj.pending[0] != 0) {
							player.resetHealth();
						}
						for(int i = 0;i<gameObj.pending.length;i++) {
							gameObj.pending[i] = 0;
						}
					} else if (ev[1] == 105) {
						gameObj.sound = !gameObj.sound;
					}
				}
					
				// Pound skips the script: it sets the hold so rows are dropped up to the next 102
				// marker and cancels any wait, key prompt, dialog and forced shop row.
				if (gameObj.skipAllowed && GameCanvas.isKeyPound()) {
						gameObj.scriptHold = true;
						runFlag = true;
						
						gameObj.waitTicks = 0;
						gameObj.awaitedKey = -1;
						gameObj.dialogOpen = false;
						if (gameObj.forcedMaxRow != -1) {
							gameObj.forcedMaxRow = -1;
						}
						
						if (gameObj.forcedBuyRow != -1) {
							gameObj.forcedBuyRow = -1;
						}
					}
				}
			}

			// Every rank component updates each frame, scripted or not; when one raises unitKilled,
			// every other idle component with a nonzero type id starts the action taken from
			// column 4 of its speechMasks, and the flag is cleared.
			for(byte zcycle = 0; zcycle < GameCanvas.canvasRef.rankList.length; zcycle++) {
				GameCanvas.canvasRef.rankList[zcycle].checkCollisions();
					if (unitKilled) {
						for(byte other = 0; other < GameCanvas.canvasRef.rankList.length; other++) {
							if (other != zcycle && GameCanvas.canvasRef.rankList[other].typeId != 0 && !GameCanvas.canvasRef.rankList[other].killed) {
								GameCanvas.canvasRef.rankList[other].showChoices(Monster.speechMasks[GameCanvas.canvasRef.rankList[other].typeId][4], true, (byte)4);
							}
						}

						unitKilled = false;
					}
				}
		}
		
		// Mode -1 snaps the view so focus sits 120 pixels from the left and 147 from the top.
		if(camMode == -1) {
			Camera.moveTo(focus.posX - 120,focus.posY - 147);
		}else if(camMode == 0) {
			boolean xFocused = false;
            boolean yFocused = false;
            int desiredX = focus.posX-120;
            int desiredY = focus.posY-147;
            // The target is clamped to the map: with 40 columns of 16 pixels and a 240-wide view,
            // x stops at 400, so a desired 380 is kept and 450 becomes 400.
            int targetX = desiredX < 0 ? 0 : desiredX;
            if (targetX > Camera.mapCols * Camera.tileWidth - Camera.viewWidth) {
                targetX = Camera.mapCols * Camera.tileWidth - Camera.viewWidth;
            }
            int targetY = desiredY < 0 ? 0 : desiredY;
            if (targetY > Camera.mapRows * Camera.tileHeight - Camera.viewHeight) {
                targetY = Camera.mapRows * Camera.tileHeight - Camera.viewHeight;
            }
            
            int currentX = Camera.cameraX;
            int currentY = Camera.cameraY;
            
            // Each axis moves camSpeed per frame until within reach and then snaps: from x 300
            // toward 380 at speed 8 the view moves to 308.
            if (currentX > targetX) {
                if (currentX - targetX > camSpeed) {
                    currentX = currentX - camSpeed;
                } else {
                    currentX = targetX;
                }
            } else if (currentX < targetX) {
                if (targetX - Camera.cameraX > camSpeed) {
                    currentX = currentX + camSpeed;
                } else {
                    currentX = targetX;
                }
            } else {
                // X reports arrival only on a frame that starts at the target, while y reports it
                // on the frame it snaps, so the pan may end one frame after y arrives.
                xFocused = true;
            }
            
            if (currentY > targetY) {
                if (currentY - targetY > camSpeed) {
                    currentY = currentY - camSpeed;
                } else {
                    yFocused = true;
                    currentY = targetY;
                }
            } else if (currentY < targetY) {
                if (targetY - currentY > camSpeed) {
                    currentY = currentY + camSpeed;
                } else {
                    yFocused = true;
                    currentY = targetY;
                }
            } else {
                yFocused = true;
            }
            // Arrival on both axes resumes the script and returns the camera to follow mode.
            runFlag = xFocused & yFocused;
            if (runFlag) {
                camMode = -1;
            }
            Camera.moveTo(currentX, currentY);
		}
		
		}
		
	
	/**
	 * Horizontal centre of the player's box; centerY gives the vertical centre.
	 */
	public static int centerX()
		{
			return player.posX + player.width / 2;
		}

	  public static int centerY(){
		    return player.posY + player.height / 2;
		  }
	 
	 /**
	  * Builds one Monster per spawn entry, then appends them to enemies in order and advances
	  * unitCount, which therefore equals the spawn count when restart has zeroed it first.
	  */
	 private  void createUnits() {
		units = null;
	    units = new Monster[camera.spawnData.length];
	    int at = 0;
		 while(at < units.length) {
			 units[at] = new Monster(camera.spawnData[at % camera.spawnData.length]);
			 units[at].loadAssets();
			 at++;
	      }
	     int _at = 0;
		 while(_at < camera.spawnData.length) {
		      Monster temp = units[unitCount];
		      enemies.addElement(temp);
		      unitCount++;
		      _at++;
	    }
	 }
	 
	 /**
	  * Draws the dialog bar anchored at the left and a second copy, with transform argument 2,
	  * anchored at the right edge of the 240-pixel screen.
	  */
	 private static void drawBar(Graphics g,int yPos) {
		 g.drawImage(dialogBar, 0, yPos, Graphics.LEFT | Graphics.BOTTOM);
		 ResourceLoader.drawImageRegionClipped(g, dialogBar, 0, 0,
				 dialogBar.getWidth(), dialogBar.getHeight(), 240, yPos, 2, Graphics.RIGHT | Graphics.BOTTOM);
	 }
	 
	 /**
	  * Paints twenty black bands 16 pixels apart, each fadeStep tall, and shrinks fadeStep by one
	  * per call: 16 covers the whole 320-pixel screen, 8 covers half, and 0 clears fadingOut and
	  * returns true.
	  */
	 private boolean drawFade(Graphics g) {
		if (!fadingOut) {
			return true;
		} else {
			GameCanvas.resetClip(g);
			g.setColor(0);

			for(int i = 0; i < 20; ++i) {
				g.fillRect(0, i << 4, 240, fadeStep);
			}

			if (fadeStep == 0) {
				fadingOut = false;
				return true;
			} else {
				if (fadeStep > 0) {
					--fadeStep;
					if (fadeStep < 0) {
						fadeStep = 0;
					}
				}

				return false;
			}
		}
	}
	 
	 /**
	  * Drops references to stage images, shared sprite sheets and tile images so memory can be
	  * reclaimed; restart reloads them, since it loads sheets only when they are null.
	  */
	 public final void clearImages() {
			this.bloodImage = null;
			this.bloodFrame = null;
			this.heroImages = null;
			this.speedBar = null;
			this.lineImage = null;
					if (this.nameImages != null) {
			    for(int i = 0; i < this.nameImages.length; ++i) {
			        this.nameImages[i] = null;
			       }

			    }

			    this.updateTitle = null;
			    this.moneyBar = null;
			    this.tipTop = null;
			    moneySign = null;
			    this.timeSign = null;
			    this.askImage = null;
			    this.yesNoImage = null;
			    this.moneyLack = null;
			    dialogBar = null;
			    this.namePanel = null;
			    softRight = null;
			    this.fivePanel = null;
			    this.leftSoftPanel = null;
			    this.leftSoftSJ = null;
			    this.fiveSJ = null;
			    cancelImage = null;
			    this.nameImagesA = null;
			    this.nameImagesB = null;
			    this.nameImagesC = null;
			    int i;
			    if (tankSignV != null) {
			         for(i = 0; i < tankSignV.length; ++i) {
			             tankSignV[i] = null;
			         }
			     }

			     if (tankSignH != null) {
			         for(i = 0; i < tankSignH.length; ++i) {
			             tankSignH[i] = null;
			         }
			     }
			     
			     for(i = 0; i < Sprite2.sheets11.length; ++i) {
			    	 if (Sprite2.frameSets11[i] != null) {
				            for(int j = 0; j < Sprite2.frameSets11[i].length; ++j) {
				            	Sprite2.frameSets11[i][j] = null;
				            }
				        }

				        Sprite2.sheets11[i] = null;					    }
					
					for(i = 0; i < Sprite2.sheets13.length; ++i) {
				    	 if (Sprite2.frameSets13[i] != null) {
					            for(int j = 0; j < Sprite2.frameSets13[i].length; ++j) {
					            	Sprite2.frameSets13[i][j] = null;
					            }
					        }

					        Sprite2.sheets13[i] = null;					    }
						for(i = 0; i < Sprite2.effectSheets.length; ++i) {
					    	 if (Sprite2.effectFrameSets[i] != null) {
						            for(int j = 0; j < Sprite2.effectFrameSets[i].length; ++j) {
						            	Sprite2.effectFrameSets[i][j] = null;
						            }
						        }

						        Sprite2.effectSheets[i] = null;					    }
							
					if (Sprite2.allSheets!= null) {
						for(i = 0; i < Sprite2.allSheets.length; ++i) {
							if (Sprite2.frameSets[i] != null) {
								for(int j = 0; j < Sprite2.frameSets[i].length; ++j) {
									Sprite2.frameSets[i][j] = null;
								}
							}

							Sprite2.allSheets[i] = null;
						}
					}
					if(this.camera != null && camera.tileImages!=null) {
						for(i = 0; i < this.camera.tileImages.length; ++i) {
							if(this.camera.tileImages[i] != null) {
								this.camera.tileImages[i] = null;
							}
						}
						
					}
					// Reads layer 1 directly, so this needs at least two layers whenever layers is
					// set.
					if (Camera.layers != null && Camera.layers[1].units != null) {
						for(i = 0; i < Camera.layers[1].units.length; ++i) {
								if (Camera.layers[1].units[i] != null) {
									Camera.layers[1].units[i] = null;
								}
							}

							
						}

							
					for(i = 0; i < Camera.cachedImages.length; ++i) {
							if (Camera.cachedImages[i] != null) {
								System.out.println("null=="+i);
								Camera.cachedImages[i]= null;
							}
						}

			}
	 
	 /**
	  * Picks the word images shown during the wipe: 0 for the stage opening, 1 for mission
	  * complete, 2 for defeat.
	  */
	 private void setAnim(byte type) {
		if (type == 0) {
			this.activeImages = nameImagesA;
		}else if (type == 1) {
			this.activeImages = nameImagesB;
		}else if (type == 2) {
			this.activeImages = nameImagesC;
		}

		int i = 0;
		while (i < this.startX.length) {
			this.startX[i] = -34;
			i++;
		}
	}
	
	/**
	 * Ends a won stage only once no scripted event remains, adding a time bonus and freezing the
	 * result values for the mission screen.
	 */
	private void endRound() {
		if (nextEvent != -1) {
			return;
		} else {
			this.wipeTimer = 0;
			this.wipePhase = 0;
			this.wipeY = 160;
			this.bonusDone = false;
			this.bonusShown = false;
			GameCanvas.dialogY = -100;
            GameCanvas.hintY = 240+68;
            state = 3;
            // With thresholds 3, 5 and 8 minutes, finishing at 2 adds 3000, at 4 adds 2000, at 6
            // adds 1000, and at 9 adds nothing.
            if(elapsedMinutes < ResourceLoader.stageData[stage][0]) {
            	score += 3000;
            }else if(ResourceLoader.stageData[stage][0] <= elapsedMinutes && elapsedMinutes < ResourceLoader.stageData[stage][1]) {
            	score += 2000;
            }else if(ResourceLoader.stageData[stage][1] <= elapsedMinutes && elapsedMinutes < ResourceLoader.stageData[stage][2]) {
            	score += 1000;
            }
            this.results[0] = score;
            this.results[1] = killCount;
            this.results[2] = player.health;
            this.results[3] = elapsedTicks;
            // Each bonus unit pays 100 cash, so a score of 4250 gives 43 units and 4300 cash; the
            // stage-0 fast-forward run pays nothing.
            this.bonusPoints = score / 100 + 1;
            if(fastForward) {
            	this.bonusPoints = 0;
            }
            setAnim((byte) 1);
            player.setState((byte) 0);
            player.updateState();
		}
	}
	
	/**
	 * Starts the defeat wipe; drawTransition fades it out and paint then returns to level select.
	 */
	public final void beginResult() {
		wipeTimer = 0;
		wipePhase = 0;
		fadeStep = 0;
		wipeY = 160;
		state = 2;
		setAnim((byte) 2);
	}

	/**
	 * Draws two lines closing on the screen middle with the word images in the band between them,
	 * and advances the wipe one step per call.
	 */
	private void drawTransition(Graphics g) {
		GameCanvas.drawBackground(g);
		int i;
		if (wipePhase != 3) {
			g.drawImage(this.lineImage, 0, wipeY, Graphics.LEFT | Graphics.BOTTOM);
			ResourceLoader.drawImageRegionClipped(g, this.lineImage, 0, 0,
					this.lineImage.getWidth(), this.lineImage.getHeight(), 240, wipeY, 0, Graphics.RIGHT | Graphics.BOTTOM);
			g.drawImage(this.lineImage, 0, 320-wipeY, 0);
			ResourceLoader.drawImageRegionClipped(g, this.lineImage, 0, 0,
					this.lineImage.getWidth(), this.lineImage.getHeight(), 240, 320-wipeY, 0, Graphics.RIGHT | Graphics.TOP);
			// The band runs from wipeY to 320 minus wipeY, so at wipeY 130 it is 60 pixels tall,
			// enough for images at y 142.
			g.setClip(0, this.wipeY, 240, 320 - (this.wipeY << 1));

			for(i = 0; i < this.activeImages.length; ++i) {
				g.drawImage(this.activeImages[i], imageX[i], imageY, 0);
			}

			GameCanvas.resetClip(g);
		}

		// Phase 0 closes the lines by 10 a frame from 160 to 130, phase 1 holds 20 frames, phase 2
		// opens them back to 160.
		if (wipePhase == 0) {
			this.wipeY -= 10;
			if (this.wipeY < 130) {
				this.wipeY = 130;
				this.wipePhase = 1;
			}
		} else {
			if (wipePhase == 1) {
				++this.wipeTimer;
				if (this.wipeTimer >= 20) {
					this.wipeTimer = 0;
					this.wipePhase = 2;
				}

				return;
			}

			if (wipePhase == 2) {
				this.wipeY += 10;
				if (this.wipeY > 160) {
					this.wipeY = 160;
					this.wipePhase = 3;
				}

				return;
			}

			// Phase 3 ends the opening wipe at once; other wipes first darken with bands growing
			// to 16 pixels, then set fadingOut so drawFade fades back in.
			if (wipePhase == 3) {
				if (state == 0) {
					this.wipePhase = 4;
				}else {
					    GameCanvas.resetClip(g);
					   g.setColor(0);

					    int i_;
						for(i_ = 0; i_ < 20; ++i_) {
						      g.fillRect(0, i_ << 4, 240, this.fadeStep);
						}
						int result;
						if (this.fadeStep == 16) {
							   this.fadingOut = true;
							   result = 1;
						    }else {
						        if (this.fadeStep < 16) {
						            ++this.fadeStep;
						            if (this.fadeStep > 16) {
						                this.fadeStep = 16;
						            }
						        }

						        result = 0;
						    }
						if (result != 0) {
							this.wipePhase = 4;
						}
				}

			}
		}
	}
	
	 /**
	  * Snaps the displayed health to the player's current health, skipping the drain animation.
	  */
	 public static void syncDisplayHealth() {
	        displayHealth = player.health;
	    }
	 
	/**
	 * Draws one frame and also advances much of the game: it counts kills, checks stage end,
	 * drains the HUD values, counts time, runs the dialog and the mission screen, and applies
	 * their key presses.
	 */
	public final void paint(Graphics graphics) {
		if(!inMenu) {
			this.camera.paint(graphics);
		}
		
		// Projectiles draw themselves in update and are removed once it returns false.
		for(byte p = 0; p < Player2.pendingEffects.size(); ++p) {
			Projectile effect = (Projectile)Player2.pendingEffects.elementAt(p);
			if (!effect.update(graphics)) {
				Player2.pendingEffects.removeElementAt(p);
				--p;
			}
		}

		 player.animator.update(graphics);
		 player.animatorAlt.update(graphics);
		 
		int lastX = -1;
		int lastY = -1;

		for(int i = 0; i < effects.size(); ++i) {
			Shell effect = (Shell)effects.elementAt(i);
			// Of consecutive labels at the same map position only the first is painted this frame,
			// so stacked labels do not overdraw each other.
			if (i == 0 || effect.mapX != lastX || effect.mapY != lastY) {
				lastX = effect.mapX;
				lastY = effect.mapY;
				effect.paint(graphics);
			}
		}

		for(int i = 0; i < effects.size(); ++i) {
			Shell effect = (Shell)effects.elementAt(i);
			if (effect.done) {
				effects.removeElement(effect);
			}
		}

	        if (state == 1) {
	            // Dead enemies are counted once and removed: types whose level column 8 is 2 count
	            // as earlyKills, others as killCount, and all add their bounty to score with a
	            // money label.
	            for(int i = 0; i < enemies.size(); ++i) {
	                Monster unit = (Monster)enemies.elementAt(i);
	                	if (unit.retired) {
	                		if(Monster.typeData[unit.typeId][8] != 2) {
	                			killCount++;
	                        }else {
	                        	 earlyKills++;
	                        }
	                		 score += unit.width;
	                		 effects.addElement(new Shell(unit.posX - 24, unit.posY - 40, unit.width, (byte) 0));
	                		 enemies.removeElement(unit);
	                    }
	            }
		    // Untimed stages end when killCount reaches unitCount minus spawned; timed stages end
		    // when earlyKills reaches spawned or the clock reaches the limit in seconds.
		    if(ResourceLoader.stageData[stage][7] == 0) {
		    	if (killCount >= unitCount - spawned) {
					this.endRound();
				}
		    }else {
		    	if (earlyKills >= spawned) {
					this.endRound();
				}
		    }
	      if(ResourceLoader.stageData[stage][7] > 0) {
		    	if((elapsedMinutes*60 + elapsedSeconds) >= ResourceLoader.stageData[stage][7]) {
					this.endRound();
				} 
		    }
	     }

	if (state == 1 && Player2.finished) {
			this.beginResult();
	}

	// Minimap in the top-right corner scaled by 12, so map position 600,240 lands at 228,20; the
	// player dot switches colour every 15 frames and living enemies not of the column-8 type 2 are
	// shown.
	if (state == 1) {
		GameCanvas.resetClip(graphics);
		graphics.setColor(244,255,244);
		graphics.drawRect(178,0,62,60);
		if(blinkCounter < 15) {
			graphics.setColor(2,24,223);
			blinkCounter++;
		}else {
			graphics.setColor(32,233,37);
			blinkCounter=0;
		}
		graphics.fillRect(Player2.lastX / 12 + 178, Player2.lastY / 12, 4, 4);
		for(int j =0;j<unitCount;j++) {
			graphics.setColor(16589585);
			if(!units[j].retired && Monster.typeData[units[j].typeId][8] != 2) {
				graphics.fillRect(units[j].posX / 12 + 178, units[j].posY / 12, 4, 4);
			}
		}
	}
	if(GameCanvas.screenState !=9) {
		if (!inMenu) {
			graphics.drawImage(this.sunImage, 0, 300, 0);
			graphics.drawImage(this.sunSelect, 6, 307, 0);
			if(sound || shopKeyEnabled) {
				graphics.drawImage(this.sunImage, 220, 300, 0);
				graphics.drawImage(this.sunCancel, 226, 305, 0);
			}
		}
			
	}
	// The HUD shows only when no script is running, or during the stage-0 fast-forward run.
	if (!eventBusy || fastForward) {
		if (state == 1) {
			GameCanvas.resetClip(graphics);
			if (this.selectedRow == -1) {
				 this.selectedRow = 0;
			}

			graphics.setClip(0, 0, 132, 32);
			graphics.drawImage(this.bloodFrame, 0, 0, 20);
			int i = 0;
			// Facings 0 and 3 use portrait 0, 1 and 4 use portrait 2, and 2 uses portrait 1.
			switch(player.getState()) {
			case 0:
			case 3:
				i = 0;
				break;
			case 1:
			case 4:
				i =2;
				break;
			case 2:
				i =1;
				break;
			}

			
			graphics.setClip(0, 0, 34, 21);
			graphics.drawImage(this.heroImages[i], 0, 0, 20);
			// The health bar clip is 92 pixels scaled by the permille of displayed health, so 500
			// permille shows 46 pixels; once the displayed value drains down to health that is
			// zero or less, gameOver is set.
			graphics.setClip(40, 7, 92 * player.getHealthPermille(displayHealth) / 1000, 17);
			displayHealth -= player.hudDrain;
			if(displayHealth<player.health) {
				displayHealth = player.health;
				if(player.health <= 0) {
					gameOver = true;
				}
			}
			// Health above half uses band 0, above a quarter band 1, otherwise band 2, which
			// blinks by skipping one frame in each five.
			if (player.health > player.getMaxHealth() / 2) {
				i = 0;
			} else if (player.health > player.getMaxHealth() / 4) {
				i = 1;
			} else {
				i = 2;
			}

			graphics.setColor(this.hpColors[i]);
			if (i == 2) {
				++this.flashFrame;
				if (this.flashFrame != 3) {
					graphics.drawImage(this.bloodImage, 40, 7, 20);
					GameCanvas.resetClip(graphics);
					graphics.fillArc(34, 18, 11, 12, 0, 360);
				}

				if (this.flashFrame >= 5) {
					this.flashFrame = 0;
				}
			} else {

			graphics.drawImage(this.bloodImage, 40, 7, 20);
			GameCanvas.resetClip(graphics);
			graphics.fillArc(34, 18, 11, 12, 0, 360);
			}
			GameCanvas.resetClip(graphics);
			// Dashing drains the gauge by dashCost and shielding by shieldCost, and at zero the
			// mode ends and speed returns to the base level value; otherwise the gauge refills by
			// gaugeRefill, four times faster in fast-forward, up to 1000. The clip width is 70 times
			// the gauge over 1000, so 500 shows 35 pixels.
			if(player.dashing) {
				graphics.setClip(2, 1, 70*this.powerGauge / 1000, 28);
				if(this.powerGauge > 0) {
					if(!player.paused && !subMenuOpen) {
						this.powerGauge-= Player2.dashCost;
					}
					if(this.powerGauge <= 0) {
						this.powerGauge = 0;	
						player.speed=Monster.typeData[0][2];
						player.dashing = false;
						player.setState((byte) 0);
						player.updateState();
					}
				}else {
					this.powerGauge = 0;	
					player.speed=Monster.typeData[0][2];
					player.dashing = false;
					player.setState((byte) 0);
					player.updateState();
				}
			}else {
				if(player.shielded) {
					graphics.setClip(2, 1, 70*this.powerGauge / 1000, 28);
					if(this.powerGauge > 0) {
						if(!player.paused && !subMenuOpen) {
							this.powerGauge-=Player2.shieldCost;
						}
						if(this.powerGauge <= 0) {
							this.powerGauge = 0;
							player.shielded = false;
						}
					}else {
						this.powerGauge = 0;
						player.shielded = false;
					}
				}else {
					if(this.powerGauge < 1000) {
						if(!player.paused && !subMenuOpen) {
							if(fastForward) {
								this.powerGauge+=(Player2.gaugeRefill * 4);
							}else {
								this.powerGauge+=Player2.gaugeRefill;	
							}
						}
						graphics.setClip(2, 1, 70*this.powerGauge / 1000, 28);
					}else {
						this.powerGauge = 1000;
					}
				}
			}
			graphics.drawImage(this.speedBar, 2,1,20);

			// Stages with column 6 set change health every 201 unpaused frames: a positive value
			// is passed to takeDamage with a screen shake, and a negative one is negated and given as
			// healing through addHeal.
			if(!player.paused && !subMenuOpen) {
				if(ResourceLoader.stageData[stage][6] != 0) {
					 healthTicks++;
					  if(healthTicks > 200) {
						  healthTicks=0;
						  if(ResourceLoader.stageData[stage][6]>0) {
							  player.takeDamage(ResourceLoader.stageData[stage][6]);
					          GameCanvas.setShakeMode(3);
						  }else {
							  instance.addHeal(player,-ResourceLoader.stageData[stage][6]);
						  }
					  }
				}
			}
		       if (!subMenuOpen && !player.paused && !inMenu) {
					this.elapsedTicks++;
				}

				GameCanvas.resetClip(graphics);
				this.elapsedSeconds = this.elapsedTicks / 10 % 60;
				this.elapsedMinutes = this.elapsedTicks / 10 / 60;
				graphics.drawImage(this.timeSign, 39, 308, 0);
				GameCanvas.drawScorePair(graphics, 65, 308, elapsedMinutes,elapsedSeconds);
				if(ResourceLoader.stageData[stage][7] != 0) {
					if (!subMenuOpen && !player.paused && !inMenu) {
						this.timeLeft -=1;
					}
					if(this.timeLeft < 0) {
						this.timeLeft = 0;
					}
					// Countdown digits are timeLeft / 10 and timeLeft % 10 * 10, drawn in the
					// stats bar.
					this.minutesLeft=(int)(this.timeLeft/10);
					this.secondsLeft=(int)(this.timeLeft%10*10);
					GameCanvas.drawStatsBar(graphics, 56, 32, minutesLeft,secondsLeft);
				}
				
		}
	}

	player.drawMessage(graphics);
	if(inMenu) {
		
		// Once the secret sequence has been entered, cash is held at the maximum value every shop
		// frame.
		if(secretUnlocked) {
			cash=999999;
		}
		if(this.forcedMaxRow != -1) {
			GameCanvas.canvasRef.setCursor(165,60 + menuIndex * 18,0,true);
		}
		if(this.forcedBuyRow != -1) {
			if(menuMode == 0) {
				GameCanvas.canvasRef.setCursor(165,60 + menuIndex * 18,0,true);	
			}
			if(menuMode == 1) {
				GameCanvas.canvasRef.setCursor(100,260,1,true);	
			}
		}

		GameCanvas.drawBackground(graphics);
		if(menuMode == 0) {
			graphics.drawImage(GameCanvas.canvasRef.newCancelImage,210,240+50,0);
		}
		ResourceLoader.drawFrame(graphics, GameCanvas.canvasRef.topLeftImage, GameCanvas.canvasRef.bottomLeftImage,
				GameCanvas.canvasRef.topBarImage, GameCanvas.canvasRef.leftBarImage, GameCanvas.canvasRef.bottomBarImage, 19, 30, 202, 240+40, 2721650,
				(byte) 7);
		graphics.drawImage(updateWord,84,45,0);
		
		for(int y=0;y<8;y++) {
			graphics.setColor(0);
			graphics.drawLine(39, 72 + (y*18), 200, 72 + (y*18));
			graphics.setColor(0xfffffe);
			graphics.drawLine(39, 73 + (y*18), 200, 73 + (y*18));
		}
		GameCanvas.drawHintBar(graphics,GameCanvas.hintY);
	
		graphics.drawImage(this.targetImage, 120, 75 + 18 * menuIndex, 17);
		graphics.drawImage(this.targetShadow, 120 - GameCanvas.animOffset, 75 + 18 * menuIndex - GameCanvas.animOffset,
				17);
		
		for(int y=0;y<Player2.upgradeLevels.length;y++) {
			int xValue = 40;
			int yValue = 75 + y * 18;
			// 选中行的特殊处理
			if (y == menuIndex) {
				xValue = 40 - GameCanvas.animOffset;
				yValue -= GameCanvas.animOffset;
			}
			// 绘制等级图标
			graphics.setClip(xValue, yValue, 14, 14);
			// Each row's icon is a 14-pixel slice of rankImage, chosen by shifting the image up 14
			// pixels per row.
			graphics.drawImage(this.rankImage, xValue, yValue - y * 14, 0);
			
		 	this.ownedLevels = Player2.upgradeLevels[y];
	    		xValue += 18;
		 	yValue += 1;
		 	graphics.setClip(xValue, yValue, 47, 11);
		 	if(y == menuIndex) {
		 		 graphics.drawImage(nameImages[y], xValue, yValue, 0);
		 	}else {
		 		 graphics.drawImage(nameImages[y], xValue-47, yValue, 0);
		 	}
				  
		 	xValue += 92;
		 	yValue += 2;
		 		// One tick per level, 13 pixels apart: owned and pending levels use the slice 14
		 		// pixels up, and the rest the slice 7 pixels up.
		 		for(int i = 0; i < Player2.maxLevels[y]; ++i) {									  		  
		 			graphics.setClip(xValue + i * 13, yValue, 12, 7);
		 			if (i < this.ownedLevels) {
		 				graphics.drawImage(this.barTick, xValue + i * 13, yValue - 14, 0);
		 			}else if(i >= this.ownedLevels && i < this.ownedLevels+ pending[y]) {
		 				graphics.drawImage(this.barTick, xValue + i * 13, yValue - 14, 0);
		 			}else {
		 				graphics.drawImage(this.barTick, xValue + i * 13, yValue - 7, 0);
		 			}
		 		}				  

			xValue -= 24;
	 		yValue += 1;
	 		graphics.setClip(xValue, yValue, 7, 5);
	 		if(y == menuIndex) { 
	 	 		graphics.drawImage(updateTitle, xValue, yValue, 0);
	 		 }else {
	 			 graphics.drawImage(updateTitle, xValue, yValue-5, 0);
	 		 }
					  
		 	yValue -= 1;
		 	
		 	// currentStat is the stat at the current level; for the selected row previewStat previews
		 	// the stat with pending levels added.
		 	this.currentStat = player.getStat(y);
		 	if(y == menuIndex) {
		 		this.previewStat = Player2.lookupStat(y,Player2.upgradeLevels[y]+pending[y]);
		 	}else {
		 		this.previewStat = player.getStat(y);
		 	}
		 	
			GameCanvas.drawNumberSmall(graphics, xValue-1, yValue, currentStat, false);
			GameCanvas.drawNumberSmall(graphics, xValue + 7 + 1, yValue, previewStat, true);
			// The selected row eases up to two pixels toward the top-left as animOffset grows, and
			// moving the selection resets it.
			if (y == menuIndex && GameCanvas.animOffset < 2) {
		 			GameCanvas.animOffset++;
		 		}

		    GameCanvas.fillGradientRect(graphics, 30, 215, 180, 80,  4815243,  3756912);	//绘制长条子 X Y 宽 高


    // Mode 1 asks to confirm the purchase, mode 2 shows the lack of money, and mode 0 shows the
    // description and the total price.
    if (this.menuMode == 1) {
	graphics.drawImage(this.askImage, 120, 227, 17);
	graphics.drawImage(this.yesNoImage, 120, 227+15, 17);
	} else if (this.menuMode == 2) {
    graphics.drawImage(this.moneyLack, 120, 227, 17);
	} else {
	graphics.setColor(0xFFFFFF);
    GameCanvas.drawScrollableText(graphics, itemText, 36, 218, 148,
	100);
	GameCanvas.resetClip(graphics);
	if (Player2.upgradeLevels[menuIndex] == Player2.maxLevels[menuIndex]) {
	graphics.drawImage(this.tipTop, 113, 280, 0);
	} else {
	costTotal = 0;

		// The price sums prices over the levels being bought: at level 2 with 2 pending it
		// adds entries 2 and 3.
		for(int i = 0; i < pending.length; ++i) {
			for(int j = Player2.upgradeLevels[i];
				j < Player2.upgradeLevels[i] + pending[i]; ++j) {
				costTotal += Player2.prices[i][j];
			}
		}

	if (costTotal != 0) {
	graphics.drawImage(this.moneyBar, 36, 280, 0);
			// The last argument is true when the price exceeds cash, so the number is drawn in its
			// other style.
			if (costTotal <= cash) {
			GameCanvas.drawNumber(graphics, 113, 280, costTotal, false);
			} else {
			GameCanvas.drawNumber(graphics, 113, 280, costTotal, true);
			}
	}
    }
	}
    }
	
	graphics.drawImage(moneySign, 123, 200, 0);
	GameCanvas.drawNumber(graphics, 123 + 17, 200, cash, false);
	}
	// After the opening wipe, play starts and the player is unfrozen.
	if(state == 0 && !fadingOut) {
		if(wipePhase < 4) {
			this.drawTransition(graphics);
		}else {
			state = 1;
			player.paused = false;
		}
	}
		// Mission screen: the closing wipe runs first, then the fade back in, then the panel, the
		// stars and the bonus tally.
		if(state == 3) {
			if(wipePhase < 4) {
				this.drawTransition(graphics);
			}else {
				GameCanvas.drawBackground(graphics);
				if(this.drawFade(graphics)) {
					GameCanvas.resetClip(graphics);
					graphics.setColor(3200087);
					graphics.fillRect(0,55,240,205);
					graphics.drawImage(missionBar,0,50,0);
					graphics.drawImage(missionBar,120,50,0);
					ResourceLoader.drawImageRegionClipped(graphics,
							missionBar, 0, 0,120, 16, 0, 254, 1, 0);	
					ResourceLoader.drawImageRegionClipped(graphics,
							missionBar, 0, 0,120, 16, 120, 254, 1, 0);
					GameCanvas.resetClip(graphics);
					graphics.drawImage(missionWord,47,90,0);
					
					for(int i = 0; i < 3; i++) {
						graphics.drawImage(missionStar,31 + i * 60,134,0);
			  		 }
					graphics.drawImage(GameCanvas.canvasRef.newCancelImage,210,240+50,0);
					GameCanvas.frameCounter++;
					// Stars light at 5, 10 and 15 frames: three under threshold 0, two under
					// threshold 1, and one, at 15 frames, under threshold 2.
					if(elapsedMinutes < ResourceLoader.stageData[stage][0]){
						if(GameCanvas.frameCounter >= 5) {
							graphics.drawImage(missionStar1,30,132,0);	
						}
						if(GameCanvas.frameCounter >= 10) {
							graphics.drawImage(missionStar1,90,132,0);	
						}
						if(GameCanvas.frameCounter >= 15) {
							graphics.drawImage(missionStar1,150,132,0);	
						}
					}else if(ResourceLoader.stageData[stage][0] <= elapsedMinutes && elapsedMinutes < ResourceLoader.stageData[stage][1]){
						if(GameCanvas.frameCounter >= 5) {
							graphics.drawImage(missionStar1,30,132,0);	
						}
						if(GameCanvas.frameCounter >= 10) {
							graphics.drawImage(missionStar1,90,132,0);	
						}
					}else if(ResourceLoader.stageData[stage][1] <= elapsedMinutes && elapsedMinutes < ResourceLoader.stageData[stage][2]){
						if(GameCanvas.frameCounter >= 15) {
							graphics.drawImage(missionStar1,30,132,0);	
						}
					}
		            // The right soft key pays any unpaid bonus, marks and saves the stage, and
		            // goes to the credits when all stages are cleared, or else to level select.
		            if(GameCanvas.isKeyRightSoft()) {
			            	if (this.bonusPoints > 0) {
								cash += 100 * this.bonusPoints;
								this.bonusPoints = 0;
							}
			            	GameCanvas.markLevelCleared(stage);
			            	GameCanvas.canvasRef.saveGame();
			            	// Check if all levels are cleared
			            	if(GameCanvas.isAllCleared()) {
			            		GameCanvas.gotoCredits();
			            	}else {
			            		GameCanvas.gotoLevelSelect();
			            	}
				        }else {
						            if(!bonusDone) {
						            	// Fire skips the tally: the panels snap into place and the
						            	// whole bonus is paid at once.
						            	if (GameCanvas.isActionFire()) {
											this.bonusDone = true;
											this.bonusShown = true;
											GameCanvas.dialogY = 9;
											GameCanvas.hintY= 240;
											this.wipeTimer = 25;
											if (this.bonusPoints > 0) {
												cash += 100 * this.bonusPoints;
												this.bonusPoints = 0;
											}
										GameCanvas.clearKeyState();	
						            	}
						            }
							        // The money panel slides down 20 pixels a frame to 9 and the
							        // hint bar up to 240, after which the tally starts.
							        if(!bonusShown) {
								      GameCanvas.dialogY += 20;
								      if (GameCanvas.dialogY > 9){
								    	  GameCanvas.dialogY = 9;
								      }
								      GameCanvas.hintY -= 20;
								      if (GameCanvas.hintY < 240){
								    	  GameCanvas.hintY = 240;
								      }

								      if (GameCanvas.dialogY == 9 && GameCanvas.hintY == 240) {
								        this.bonusShown = true;
								    }
								}
							    if(bonusShown) {
							    	graphics.drawImage(missionBag,38,198,0);
							    	ResourceLoader.drawDigits(graphics, GameCanvas.canvasRef.digitsImage, cash, 190, 240-15, false);
							    	// The tally pays one unit of 100 cash per frame, so 43 units
							    	// take 43 frames.
							    	if(!bonusDone) {
								    	if(this.bonusPoints > 0) {
								    		this.bonusPoints--;
								    		cash += 100;
								    	}
								    	if(bonusPoints == 0) {
								    		bonusDone= true;
								    	}	
								    }
							    }
				        }
				}
			}
		}
			// When the defeat fade sets fadingOut, the stage ends and control returns to level
			// select with the defeat flags cleared.
			if(state == 2 && wipePhase < 4) {
				this.drawTransition(graphics);
				if (fadingOut) {
					GameCanvas.gotoLevelSelect();
					gameOver= false;
					Player2.finished = false;
					roundOver = true;
					fadingOut = false;
				}
			}
	
		dialog: {
		if (dialogOpen) {
			// Fire first finishes the typing page at once, then steps through pages, then lines; a
			// change of speaker slides the portrait out before the next line.
			if (GameCanvas.isActionFire()) {
				if (textBox.typing) {
					if (textBox.pageIndex == textBox.pageCount-1) {
						textBox.lineIndex = textBox.lines.length - 1;
					} else {
						textBox.lineIndex = textBox.linesPerPage - 1;
					}

					textBox.typing = false;
				} else if (lineIndex == textLines.length - 1) {
					if (!lastLine) {
						boolean pageDone = !nextLine();
						if (pageDone) {
							lastLine = true;
							textState = 3;
						} else {
							textState = 2;
						}
					} else {
						textState = 4;
					}
				} else if (textCodes[lineIndex] != textCodes[lineIndex + 1]) {
					// When the speaker changes, textSliding keeps the old speaker's portrait
					// during the slide while the next line is already typing.
					boolean pageDone = !nextLine();
					if (pageDone) {
						textSliding = true;
						++lineIndex;
						textBox.startText(5, dialogY + 6, 45, textLines[lineIndex]);
						textState = 3;
					} else {
						textState = 2;
					}
				} else {
					textState = 2;
					boolean pageDone = !nextLine();
					if (pageDone) {
						++lineIndex;
						textBox.startText(5, dialogY + 6, 45, textLines[lineIndex]);
					}
				}
			} else if (GameCanvas.isKeyPound()) {
				textState = 4;
			}else if (GameCanvas.isKeyLeftSoft()) {
				 subMenuOpen=true;
				GameCanvas.gotoSubMenu();
				break dialog;
			}
			GameCanvas.drawBackground(graphics);
			// The panel rises as textY grows by 10 to 83 and textHeight to 91, so it sits 83
			// pixels lower at first and reaches place after about ten frames.
			if (textState == 0) {
				GameCanvas.fillGradientRect(graphics, 0, 83 - textY + 249, 240, 59,  3822194,  4880010);	//绘制长条子 X Y 宽 高
				drawBar(graphics, 83 - textY + 249);
				drawBar(graphics, 320);
				graphics.drawImage(this.leftSoftPanel, 12, 318, 36);
				graphics.drawImage(this.leftSoftSJ, 13, 315 + bobTable[this.tickPhase], 36);
				graphics.drawImage(softRight, 197, 318, 36);
				graphics.drawImage(cancelImage, 205 + bobTable[this.tickPhase], 318 - 1, 36);
				graphics.drawImage(this.fivePanel, 220, 318, 36);
				graphics.drawImage(this.fiveSJ, 228 + bobTable[this.tickPhase], 318 - 1, 36);
				if (textHeight < 91) {
					textHeight += 10;
					if (textHeight > 91) {
						textHeight = 91;
					}
				}

				if (textY < 83) {
					textY += 10;
					if (textY > 83) {
						textY = 83;
					}
				}

				if (textHeight == 91 && textY == 83) {
					textState = 1;
				}
			}else if (textState == 1) {
				GameCanvas.fillGradientRect(graphics, 0, 249, 240, 59,  3822194,  4880010);	//绘制长条子 X Y 宽 高
				drawBar(graphics, 249);
				drawBar(graphics, 320);
				graphics.drawImage(this.leftSoftPanel, 12, 318, 36);
				graphics.drawImage(this.leftSoftSJ, 13, 315 + bobTable[this.tickPhase], 36);
				graphics.drawImage(softRight, 197, 318, 36);
				graphics.drawImage(cancelImage, 205 + bobTable[this.tickPhase], 318 - 1, 36);
				graphics.drawImage(this.fivePanel, 220, 318, 36);
				graphics.drawImage(this.fiveSJ, 228 + bobTable[this.tickPhase], 318 - 1, 36);
				// Holds the empty panel for 10 frames before the text starts.
				this.wipeTimer++;
				if(this.wipeTimer==10) {
					this.wipeTimer=0;
					textState = 2;
				}
			}else if (textState == 2) {
					++tickPhase;
					if (tickPhase == bobTable.length) {
						tickPhase = 0;
				}
					// Portrait of the current speaker, drawn on the right for even codes and the
					// left for odd ones, rising with scrollY.
					GameCanvas.drawTankPreview(graphics,ResourceLoader.textTable[textCodes[lineIndex]],(textCodes[lineIndex] % 2) == 0 ? 200 : 30 ,320-this.scrollY-(240/4));
					drawBar(graphics, 320);
					graphics.drawImage(this.leftSoftPanel, 12, 318, 36);
					graphics.drawImage(this.leftSoftSJ, 13, 315 + bobTable[tickPhase], 36);
					graphics.drawImage(softRight, 197, 318, 36);
					graphics.drawImage(cancelImage, 205 + bobTable[tickPhase], 318 - 1, 36);
					graphics.drawImage(this.fivePanel, 220, 318, 36);
					graphics.drawImage(this.fiveSJ, 228 + bobTable[tickPhase], 318 - 1, 36);
					GameCanvas.fillGradientRect(graphics, 0, 249, 240, 59, 3822194,  4880010);// 绘制长条子 X Y 宽 高
					drawBar(graphics, 249);
					byte code = textCodes[lineIndex];
					graphics.setClip(0, 0, 240, dialogY - 12);
					graphics.setColor(0xffffff);
				    GameCanvas.resetClip(graphics);
					if (code % 2 == 0) {
						GameCanvas.drawImageTransformed(graphics, namePanel, 158,
								dialogY - 22, 8192);
						graphics.setColor(0xffff00);
						
						graphics.drawString(ResourceLoader.keyNames[code], 209, dialogY-20, 0x11);
						} else {
						graphics.drawImage(namePanel, 0, dialogY - 22, 0);
						graphics.setColor(0xffff00);
						graphics.drawString(ResourceLoader.keyNames[code], 31, dialogY-20, 0x11);
						}

					// The portrait rises 10 a frame to 50 before any text is drawn.
					if (scrollY < 50) {
						scrollY += 10;
						if (scrollY > 50) {
							scrollY = 50;
						}
					}else {
						graphics.setColor(0xffffff);
						// Lines already finished on this page are drawn whole.
						if (textBox.typing) {
							for(int i = 0; i < textBox.lineIndex; ++i) {
								graphics.drawString(
										textBox.lines[textBox.pageIndex * textBox.linesPerPage + i],
										textBox.x,
										textBox.y + i * GameCanvas.textHeight(), 0);
							}
						} else {
							for(int i = 0; i <= textBox.lineIndex; ++i) {
								if (textBox.pageIndex * textBox.linesPerPage + i < textBox.lines.length) {
									graphics.drawString(
											textBox.lines[textBox.pageIndex * textBox.linesPerPage + i],
											textBox.x,
											textBox.y + i * GameCanvas.textHeight(), 0);
								}
							}
						}

						if (textBox.typing) {
							for(int i = 0; i < textBox.lines[textBox.pageIndex * textBox.linesPerPage + textBox.lineIndex].length(); ++i) {
								graphics.drawString(
										textBox.lines[textBox.pageIndex * textBox.linesPerPage + textBox.lineIndex].substring(0, textBox.charIndex),
										textBox.x,
										textBox.y + textBox.lineIndex * GameCanvas.textHeight(), 0);
							}

							// One more character appears per frame; at the end of a line typing
							// moves to the next one unless the page or the text is full.
							++textBox.charIndex;
							if (textBox.charIndex > textBox.lines[textBox.pageIndex * textBox.linesPerPage + textBox.lineIndex].length()) {
								if (textBox.lineIndex + textBox.pageIndex * textBox.linesPerPage != textBox.lines.length - 1
										&& textBox.lineIndex < textBox.linesPerPage - 1) {
									textBox.charIndex = 0;
									++textBox.lineIndex;
								} else {
									textBox.typing = false;
								}
							}
						}
					}
				} else if(textState == 4) {
					// Phase 4 resumes the script that opened the dialog and unfreezes the player.
					if(!runFlag) {
						runFlag = true;
					}
					dialogOpen = false;
					player.paused=false;
				}else {
					++tickPhase;
					if (tickPhase == bobTable.length) {
						tickPhase = 0;
					}
					drawBar(graphics, 320);
					graphics.drawImage(this.leftSoftPanel, 12, 318, 36);
					graphics.drawImage(this.leftSoftSJ, 13, 315 + bobTable[tickPhase], 36);
					graphics.drawImage(softRight, 197, 318, 36);
					graphics.drawImage(cancelImage, 205 + bobTable[tickPhase], 318 - 1, 36);
					graphics.drawImage(this.fivePanel, 220, 318, 36);
					graphics.drawImage(this.fiveSJ, 228 + bobTable[tickPhase], 318 - 1, 36);
					GameCanvas.fillGradientRect(graphics, 0, 249, 240, 59,  3822194,  4880010);	//绘制长条子 X Y 宽 高
					drawBar(graphics, 249);
					int clipCode;
					// The portrait slides down 10 a frame; at zero the dialog closes after the
					// last line or otherwise returns to typing.
					if (scrollY <= 0) {
						scrollY = 0;
						textSliding = false;
						if (lastLine) {
							textState = 4;
						} else {
							textState = 2;
						}
					}

					graphics.setClip(0, 0, 240, dialogY - 12);
					graphics.setColor(0xffffff);
					
					if (textSliding) {
						clipCode = textCodes[lineIndex - 1];
					} else {
						clipCode = textCodes[lineIndex];
					}

					// After the last line the portrait of the final speaker is used.
					if (lastLine) {
						clipCode = textCodes[textCodes.length - 1];
					}

					GameCanvas.drawTankPreview(graphics,ResourceLoader.textTable[clipCode],clipCode % 2 == 0 ? 200 : 30,320 - scrollY - 60);
					GameCanvas.resetClip(graphics);
					if (scrollY > 0) {
						scrollY -= 10;
						if (scrollY < 0) {
							scrollY = 0;
							textSliding = false;
							if (lastLine) {
								textState = 4;
							} else {
								textState = 2;
							}
						}
					}
				}
			
			
		}
		}

		// Runs every frame so a fade started by the wipe finishes even when no transition is
		// drawn.
		drawFade(graphics);
		
		// While a script runs, the skip icon shows only when skipping is allowed, and the next
		// icon always.
		if (eventBusy) {
			if(skipAllowed) {
				graphics.drawImage(softRight, 197, 318, 36);
				graphics.drawImage(cancelImage, 205 + bobTable[this.tickPhase], 318 - 1, 36);
			}
			graphics.drawImage(this.fivePanel, 220, 318, 36);
			graphics.drawImage(this.fiveSJ, 228 + bobTable[this.tickPhase], 318 - 1, 36);
			++this.tickPhase;
			if (this.tickPhase == bobTable.length) {
				this.tickPhase = 0;
			}
		}
	}
	
	/**
	 * Draws the player and then every enemy, so enemies appear over the player.
	 */
	public static void paintUnits(Graphics graphics)
	{
		player.paint(graphics);
		int i_;
		for(i_ = 0; i_ < enemies.size(); ++i_)
	    {
	      BaseComponent a = (BaseComponent)enemies.elementAt(i_);
	    	  a.paint(graphics);
	    }
	}
	
	static boolean isPlaying() {
		if (state == 1) {
					return true;
				}
		return false;
	}

	/**
	 * Marks the game paused, which stops the clock and gauge in paint, and opens the sub menu.
	 */
	static void openSubMenu() {
		subMenuOpen=true;
		GameCanvas.gotoSubMenu();
	}

	/**
	 * Later digit checks override earlier ones, so with several keys down the highest digit
	 * counts; a match moves to the next expected key, a match on the last one unlocks the secret,
	 * and any mismatch starts over.
	 */
	public static void checkSecretCode() {
		int i = -1;
		if (GameCanvas.isKey0()) {
			i = 0;
		}

		if (GameCanvas.isKey1()) {
			i = 1;
		}

		if (GameCanvas.isKey2()) {
			i = 2;
		}

		if (GameCanvas.isKey3()) {
			i = 3;
		}

		if (GameCanvas.isKey4()) {
			i = 4;
		}

		if (GameCanvas.isKey5()) {
			i = 5;
		}

		if (GameCanvas.isKey6()) {
			i = 6;
		}

		if (GameCanvas.isKey7()) {
			i = 7;
		}

		if (GameCanvas.isKey8()) {
			i = 8;
		}

		if (GameCanvas.isKey9()) {
			i = 9;
		}

		if (i == secretKeys[keyIndex]) {
			if (keyIndex < secretKeys.length - 1) {
				++keyIndex;
			} else {
				secretUnlocked = true;
			}
		} else {
			keyIndex = 0;
		}
	}

	/**
	 * Returns true while the script waits for a key, which makes the caller skip its input
	 * handling; the awaited key clears the wait and resumes the script.
	 */
	private boolean handleKeyPrompt() {
		if(awaitedKey!=-1) {
			int keyCode = -1;
			if (-2 == awaitedKey) {
				if(GameCanvas.isAnyKeyPressed()) {
					GameCanvas.clearKeyState();
					awaitedKey = -1;
					runFlag=true;
					return false;
				} else {
					return true;
				}
			} else {
				// Keys map to keypad digits, with directions taking 2, 4, 6 and 8 and fire taking
				// 5 as on a phone keypad, and the right soft key -3.
				if (GameCanvas.isKey0()) {
					keyCode = 0;
				} else if (GameCanvas.isKey1()) {
					keyCode = 1;
				} else if (GameCanvas.isUpHeld() || GameCanvas.isUpKeyDown()) {
					keyCode = 2;
				} else if (GameCanvas.isKey3()) {
					keyCode = 3;
				} else if (GameCanvas.isLeftHeld() || GameCanvas.isLeftKeyDown()) {
					keyCode = 4;
				} else if (GameCanvas.isFireHeld()) {
					keyCode = 5;
				} else if (GameCanvas.isRightHeld() || GameCanvas.isRightKeyDown()) {
					keyCode = 6;
				} else if (GameCanvas.isKey7()) {
					keyCode = 7;
				} else if (GameCanvas.isDownHeld() || GameCanvas.isDownKeyDown()) {
					keyCode = 8;
				} else if (GameCanvas.isKey9()) {
					keyCode = 9;
				} else if (GameCanvas.isKeyRightSoft()) {
					keyCode = -3;
				}
			}
			if (keyCode == awaitedKey) {
				awaitedKey = -1;
				runFlag = true;
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Enters the shop on the first row with no pending levels and the hint bar off screen.
	 */
	private void openShop() {
		inMenu = true;
		GameCanvas.hintY = 240+68;
		this.menuMode = 0;
		this.menuIndex = 0;

		for(int i = 0; i < pending.length; ++i) {
			pending[i] = 0;
		}

		GameCanvas.animOffset = 0;
		GameCanvas.clearKeyState();
		itemText = GameCanvas.wrapText(menuItems[menuIndex], 180);
	}
	
	/**
	 * Handles one frame of input during play; nothing is read while the camera pans.
	 */
	public final void updateScreen() {
		if(camMode != -1) {
			return;
		}
		if (state == 1) {
		if (inMenu) {
			// A script wait also blocks the shop until it ends.
			if(waitTicks > 0) {
				waitTicks--;
				if(waitTicks==0) {
					runFlag=true;
				}
				return;
			}
			Game game = this;
			if (game.handleKeyPrompt()) {
				return;
			}
			// A script-forced row locks the selection and discards every key except those needed
			// to act on that row.
			if(game.forcedBuyRow != -1) {
				game.menuIndex = game.forcedBuyRow;
				if(!GameCanvas.isActionFire() && !GameCanvas.isKeyLeftSoft() && !GameCanvas.isKeyPound()) {
					GameCanvas.clearKeyState();	
				}
			}
			if(game.forcedMaxRow != -1) {
				game.menuIndex = game.forcedMaxRow;
				if(!GameCanvas.isActionRight() && !GameCanvas.isKeyPound()) {
					GameCanvas.clearKeyState();	
				}
			}
			int slot;
			if (game.menuMode == 1) {
				if (GameCanvas.isActionFire() || GameCanvas.isKeyLeftSoft()) {
					// Confirming deducts the price, applies pending levels, restores health when
					// row 0 was raised, and saves unless in the fast-forward run.
					cash -= game.costTotal;

					for(slot = 0; slot < game.pending.length; ++slot) {
						Player2.upgradeLevels[slot] += game.pending[slot];
					}

					if (game.pending[0] != 0) {
						player.resetHealth();
					}

					for(slot = 0; slot < game.pending.length; ++slot) {
						game.pending[slot] = 0;
					}

					game.menuMode = 0;
					game.costTotal = 0;
					if (!fastForward) {
						GameCanvas.canvasRef.saveGame();
						GameCanvas.canvasRef.saveAttributes();
					}
					if(game.forcedBuyRow != -1) {
						game.forcedBuyRow = -1;
						runFlag=true;
					}
				} else if (GameCanvas.isKeyRightSoft()) {
					game.menuMode = 0;
				}
			} else if (game.menuMode == 2) {
				// The money-lack message shows for 8 frames.
				game.wipeTimer++;
				if ( game.wipeTimer == 8) {
					game.wipeTimer = 0;
					game.menuMode = 0;
				}
			} else {
				if (GameCanvas.isActionUp()) {
				GameCanvas.animOffset = 0;
					game.menuIndex--;
				if (game.menuIndex < 0) {
				game.menuIndex = Player2.upgradeLevels.length - 1;
				}
				game.itemText = GameCanvas.wrapText(menuItems[game.menuIndex], 180);
				} else if (GameCanvas.isActionDown()) {
				GameCanvas.animOffset = 0;
				game.menuIndex++;
				if (game.menuIndex >= Player2.upgradeLevels.length) {
				game.menuIndex = 0;
			}
				game.itemText = GameCanvas.wrapText(menuItems[game.menuIndex], 180);
			}else if(GameCanvas.isActionLeft()) {
				if(game.pending[game.menuIndex] > 0) {
					game.pending[game.menuIndex]--;
				}
			}else if(GameCanvas.isActionRight()) {
				// Pending levels stop at the remaining levels: with 5 levels and 3 owned, at most
				// 2 can be pending.
				if(game.pending[game.menuIndex] < Player2.maxLevels[game.menuIndex] - Player2.upgradeLevels[game.menuIndex]) {
					game.pending[game.menuIndex]++;
					 if(game.pending[game.menuIndex] >=Player2.maxLevels[game.menuIndex] - Player2.upgradeLevels[game.menuIndex] && game.forcedMaxRow != -1) {
						game.forcedMaxRow = -1;
						runFlag=true;
					 }
				}
			}else if (GameCanvas.isActionFire() || GameCanvas.isKeyLeftSoft()) {
				// A price above cash shows the money-lack message; otherwise a nonzero price asks
				// for confirmation.
				if (game.costTotal > cash) {
					game.menuMode = 2;
				} else {
					if (game.costTotal > 0 && game.costTotal <= game.costTotal) {
					game.menuMode = 1;
					}
				}
			}
					if(shopKeyEnabled) {
						if(GameCanvas.isKeyRightSoft()) {
							inMenu = false;
							if(GameCanvas.soundOn) {
								GameCanvas.playMusic();
							}
						}
					}									
								}
								return;
							}
			
				// Outside the shop, waits, open dialogs and key prompts each block player input
				// for this frame.
				if (GameCanvas.isKeyLeftSoft()) {
					 subMenuOpen=true;
					GameCanvas.gotoSubMenu();
				}
				if (waitTicks > 0) {
					--waitTicks;
				if (waitTicks == 0) {
					runFlag = true;
				}
				return;
				}
				if(dialogOpen) {
					return;
				}
				if (handleKeyPrompt()) {
					return;
				}
				if (GameCanvas.isKeyRightSoft() && shopKeyEnabled) {
				GameCanvas.clearKeyState();
				openShop();
			}
				player.updateMovement();
		}
	}
	
	/**
	 * Moves the text box to its next page and restarts typing there, returning false once the last
	 * page is already shown.
	 */
	private static boolean nextLine() {
		if (textBox.pageIndex < textBox.pageCount - 1) {
			textBox.charIndex = 0;
			textBox.lineIndex = 0;
			++textBox.pageIndex;
			textBox.typing = true;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Heals the player by amount and adds a health label that follows the given component.
	 */
	public final void addHeal(BaseComponent baseComponent, int amount) {
		player.heal(amount);
		effects.addElement(new Shell(baseComponent, amount,(byte)1));
	}
	
	/**
	 * Adds value to score and shows a money label at the map position, offset 12 right and 75 up.
	 */
	public final void addGain(int x, int y, int value) {
		score += value;
		effects.addElement(new Shell(x + 12, y -75, value,(byte)0));
	}
	
	/**
	 * Draws each blast for four frames, anchored by shot type at 24 pixels above its map position,
	 * then removes the finished ones.
	 */
	public static void paintBlasts(Graphics g) {
		int i_;
		for(i_ = 0; i_ < blasts.size(); ++i_) {
			  Blast effect = (Blast)blasts.elementAt(i_);
			  Blast blastObj = effect;
			  Graphics graphics = g;
			  Blast blastInfo = effect;
		      if (!effect.done) {
			      GameCanvas.resetClip(graphics);
			      switch (blastInfo.shotType) {
			        case 0:
			            graphics.drawImage(
			                blastInfo.images[blastInfo.frame],
			                blastInfo.posX - Camera.cameraX,
			                blastInfo.posY - Camera.cameraY - 24,
			                Graphics.HCENTER | Graphics.BOTTOM);
			            break;
			        case 1:
			            graphics.drawImage(
			                blastInfo.images[blastInfo.frame],
			                blastInfo.posX - Camera.cameraX,
			                blastInfo.posY - Camera.cameraY - 24,
			                Graphics.HCENTER | Graphics.TOP);
			            break;

			        case 2:
			            graphics.drawImage(blastInfo.images[blastInfo.frame],
			                blastInfo.posX - Camera.cameraX,
			                blastInfo.posY - Camera.cameraY - 24,
			                Graphics.RIGHT | Graphics.VCENTER);
			            break;

			        case 3:
			            graphics.drawImage(blastInfo.images[blastInfo.frame],
			                blastInfo.posX - Camera.cameraX,
			                blastInfo.posY - Camera.cameraY - 24,
			                Graphics.LEFT | Graphics.VCENTER);
			            break;

			      }

			      ++blastInfo.frame;
			      if(blastInfo.frame == 4) {
			    	  blastInfo.done = true;
			      }
			    }
		    }

			for(i_ = 0; i_ < blasts.size(); ++i_) {
			      Blast effect = (Blast)blasts.elementAt(i_);
			      if(effect.done) {
			    	  blasts.removeElement(effect);
			      }
			}
	}
	
	public final void addEffect(int x, int y,int shotType) {
		  // Blast is an inner class, so it is created through this Game.
		  blasts.addElement(this.new Blast(x, y,shotType));	  }
	
	 /**
	  * A four-frame explosion at a map position; shotType picks the image set and the anchor.
	  */
	 final class Blast
	  {
	    int posX;
	    int posY;
	    int frame;
	    Image[] images;
	    int shotType;
	    boolean done;

	    Blast(int x, int y,int shotType)
	    {
	      posX = x;
	      posY = y;
	      this.shotType = shotType;
	      if(shotType > 1) {
	    	  images = tankSignV;
		  }else {
			  images = tankSignH;
		  }
	    }
	  }
	 
	/**
	 * Rising number label: kind 0 stays at a fixed map position with the money sign, kind 1
	 * follows a component with the health sign, each for one frame per riseTable entry.
	 */
	final class Shell
  {
	private int value;
    private int frame;
    private byte flyFrame = 0;
    private byte labelFrame = 0;
    private byte kind;
    int mapX;
    int mapY;
    boolean done;
    private BaseComponent unit;
    

    Shell(int x, int y, int value,byte substate)
    {
      mapX = x;
      mapY = y;
      this.value = value;
      kind = 0;
    }

    Shell(BaseComponent unit, int value,byte substate)
    {
      this.unit = unit;
      this.value = value;
      kind = 1;
    }
    

		public final void paint(Graphics graphics) {
			if (done) {
				return;
			}
			GameCanvas.resetClip(graphics);
			if (kind == 0) {
				  // The sheet frame loops; the loop returns to 0 on an overflow frame, drawing
				  // nothing that frame.
				  if (flyFrame >= Monster.moneySheet.frameRows[0].length) {
					  flyFrame = 0;
				  } else {
					  Sheet.drawSheetFrame(graphics, Monster.moneyFrames, Monster.moneySheet, Monster.moneySheet.frameRows[0][flyFrame], (mapX - Camera.cameraX), (mapY - Camera.cameraY + 60),
					  false, false);
				  }
				  flyFrame++;
			  
		      graphics.drawImage(
				        moneySign,
				        mapX - Camera.cameraX,
				        mapY - Camera.cameraY - riseTable[kind][frame],
				        0);
		      GameCanvas.drawNumberMedium(graphics,mapX + 12 - Camera.cameraX,mapY - riseTable[kind][frame] - Camera.cameraY,value,true);
		    }else if(kind == 1){
		    	if (labelFrame >= Monster.healSheet.frameRows[0].length) {
		    		labelFrame = 0;
		    	} else {
		    		Sheet.drawSheetFrame(graphics, Monster.healFrames, Monster.healSheet, Monster.healSheet.frameRows[0][labelFrame],  unit.posX - Camera.cameraX-20,  unit.posY - Camera.cameraY+25,
		    				false, false);
		    	}
		    labelFrame++;
      graphics.drawImage(
		        healthSign,
		        unit.posX - Camera.cameraX,
		        unit.posY - Camera.cameraY - riseTable[kind][frame],
		        0);
      GameCanvas.drawNumberMedium(graphics, unit.posX + 12 - Camera.cameraX,
			  unit.posY - riseTable[kind][frame] - Camera.cameraY, value,true);
	  }
      ++frame;
      if(riseTable[kind].length == frame) {
    	  done = true;
      }
	}
  }

  final class TextBox{
	int x;
	int y;
	int lineIndex;
	int charIndex;
	int pageIndex;
	int linesPerPage;
	int pageCount;
    boolean typing;
    String[] lines;

    /**
     * Starts typing from the first page; linesPerPage is 45 divided by the text height and
     * pageCount rounds up, so with 15-pixel text 7 lines give 3 per page and 3 pages.
     */
    public final void startText(int msgId, int y, int fontSize, String[] lines) {
		this.x = 5;
		this.y = y;
		this.charIndex = 0;
		this.lineIndex = 0;
		this.pageIndex = 0;
		this.linesPerPage = 45 / GameCanvas.textHeight(); 
		this.pageCount = lines.length / this.linesPerPage
				+ (lines.length % this.linesPerPage == 0 ? 0 : 1);
		this.lines = lines;
		this.typing = true;
	}
  }
	
}
