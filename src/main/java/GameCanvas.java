/*
 * Runs a five-act circus game on a full-screen canvas. A background thread asks for a repaint
 * about every 100 ms, and each paint takes the one pending key, dispatches on state to an
 * update-and-draw method, then overlays the score popup. Play moves from splash to title, level
 * intro and game, then to level clear or the life-lost wipe, and finally game over; the menu and
 * its help, about and ranking pages return to whichever screen opened the menu. During play the
 * objectX/objectType/objectAux/objectOffsetY slots hold obstacles whose meaning changes with
 * currentLevel: updateObjects moves and draws them, and updatePlayer advances the player and calls
 * a per-level method for collisions and drawing. Scores with timestamps and the sound flag are
 * kept in the "save" record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Values held in state and switched on by paint; any state without a case, such as STATE_HOLD,
     * draws nothing that frame except the popup.
     */
    static final int STATE_GAME = -100000;
    static final int STATE_SPLASH = -100001;
    static final int STATE_LEVEL_CLEAR = -100002;
    static final int STATE_GAME_OVER = -100003;
    static final int STATE_HOLD = -100004;
    static final int STATE_TITLE = -100005;
    static final int STATE_MENU = -100006;
    static final int STATE_ABOUT = -100007;
    static final int STATE_HELP  = -100008;
    static final int STATE_LEVEL_INTRO = -100009;
    static final int STATE_RANKING = -100010;
    static final int STATE_TRANSITION = -100011;
    
    int introStep;

    private boolean paused;
    /**
     * Valid only inside paint: paint sets it on entry and clears it on exit, so every drawing
     * helper that reads it must be reached from paint.
     */
    public static Graphics graphics;
    private Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    Font font;
    Random random;

    protected int state;

    /**
     * Incremented once per paint; its low bits drive blinking and two-frame animation. Splash
     * timing reads exact values of it, and showTextPage resets it to 0 on exit.
     */
    static long frameCount;

    /**
     * Holds at most one key for the next paint; a second press before that paint overwrites the
     * first, and paint clears it so a key acts in one frame only.
     */
    private int pendingKey;

    long tickCount;

    Image spriteSheet;
    /**
     * Frames left on the level-clear screen; 0 means the screen has not started yet.
     */
    int countdown;

    /**
     * Title images, loaded on the first drawTitleBackground call. updateMenu reads frames[0],
     * which relies on the title having run at least once, as the splash always leads to the title.
     */
    Image[] frames;

    /**
     * 1 once the title tune has been started on this visit; cleared when leaving the title so the
     * tune starts again next time.
     */
    int titleTuneStarted;

        Image lifeIcon;
    boolean unusedFlag = false;

    /**
     * Codes outside the range getGameAction returns, so the soft keys can share one int with game
     * actions in pendingKey.
     */
    static final int KEY_SOFT_LEFT = 1000;
    static final int KEY_SOFT_RIGHT = 1001;

    /**
     * Counts game frames only; its low bit picks between two sprites for the obstacles on level 0.
     */
    long ticks;
    int cameraTarget;
    /**
     * Symmetric around its deepest value -20 at distance 0, so a level-1 object is lifted most
     * when level with a type-5 object.
     */
    int leapOffsets[] = {
        -4, -8, -10, -12, -14, -16, -18, -20,
        -18, -16, -14, -12, -10, -8, -4 };

   
    /**
     * Frames of hit animation left. While it is nonzero, levels 0 to 2 stop moving obstacles and
     * skip collision tests; counting down to 0 in updatePlayer starts the life-lost wipe.
     */
    int hitTimer;

    /**
     * World x of the goal platform on levels 0 to 2; TRACK_LIMIT caps walking and jumping forward
     * just past it.
     */
    static final int GOAL_X = 1500;
    static final int TRACK_LIMIT = 1510;
        /**
         * Horizontal pixels added to playerX per frame while in flight on level 4.
         */
        int dx;
    /**
     * Last LEFT or RIGHT pressed during a level-4 flight; after a bounce it gives dx of -2 or +2.
     */
    int lastKey;
        /**
         * Set after a bounce in the zone under swing 0 on level 4 and cleared on release or grab;
         * swings can be grabbed only while it is true.
         */
        boolean caught;
        /**
         * On level 2 the ball under the player, or -1 for none. On level 4 the swing being held;
         * updateObjects treats the value 1 as the signal to shift swing 1 into slot 0.
         */
        int selectedIndex = -1;

   
    /**
     * One height row per level, indexed by frameIndex, which counts down from the last index.
     * Levels 0 to 3 subtract the value from playerY to lift the player; level 4 adds row 4 to
     * playerY, so there it is a downward offset.
     */
    int[][] jumpHeights = { {
	0, 10, 20, 24, 27, 29, 30, 30, 29, 28, 27, 25, 19, 13, 9, 5 }, {
	0, 10, 20, 30, 30, 29, 28, 25, 19, 13, 9, 5 }, {
	0, 10, 20, 30, 30, 29, 28, 25, 19, 13, 9, 5 }, {
	0, 10, 20, 30, 30, 29, 28, 25, 19, 13, 9, 5 }, {
	6, 12, 18, 24, 30, 36, 42, 48, 54, 65, 75, 65, 54, 48, 42, 36, 30, 24,
	18, 12, 6 }
    ,

    };

        /**
         * Per-level y of the goal platform sprite and top of the landing band tested at the goal.
         */
        int[] trackY = { 80, 55, 80, 80, 80, 80 };

        int lives;
        int score;
        /**
         * World x of the player's left edge and the base y before jump height is applied.
         */
        int playerX;
        int playerY;
    /**
     * Holds an ACTION_* value, whose meaning depends on the level: on level 4 ACTION_STAND means
     * hanging from a swing and ACTION_WALK means flying.
     */
    int playerAction;

    static final int ACTION_STAND = 0;
    static final int ACTION_WALK = 1;
    static final int ACTION_JUMP_UP = 2;
    static final int ACTION_JUMP_FORWARD = 3;
    static final int ACTION_IDLE = 4;
    static final int ACTION_HIT = 5;
        /**
         * Index into the current level's jumpHeights row; 0 when on the ground.
         */
        int frameIndex;
        /**
         * World x drawn at the left screen edge; every sprite is drawn at its world x minus this.
         */
        int cameraX;
        /**
         * Four shorts per sprite: x and y of its corner on spriteSheet, then width and height.
         * drawSprite(n) reads entries 4n to 4n+3.
         */
        static final short spriteRects[] = {
        48, 2, 16, 21, 71, 66, 10, 13,
        63, 40, 8, 21, 49, 23, 21, 17,
        90, 66, 8, 13, 91, 0, 8, 13,
        63, 61, 8, 21, 81, 66, 9, 13,
        82, 0, 9, 13, 35, 36, 8, 35,
        34, 0, 8, 36, 43, 36, 6, 35,
        42, 0, 6, 36, 49, 40, 14, 18,
        50, 58, 13, 18, 9, 0, 7, 42,
        16, 0, 7, 42, 29, 0, 5, 42,
        23, 0, 6, 42, 64, 0, 18, 10,
        70, 30, 17, 10, 64, 10, 18, 10,
        70, 20, 18, 10, 64, 20, 5, 3,
        62, 82, 7, 8, 84, 40, 9, 13,
        84, 53, 9, 13, 93, 39, 8, 13,
        0, 0, 9, 49, 26, 60, 9, 9,
        71, 79, 9, 9, 0, 86, 25, 3,
        80, 79, 9, 9, 89, 79, 9, 9,
        101, 39, 9, 9, 88, 13, 9, 13,
        88, 26, 9, 13, 93, 52, 8, 13,
        71, 40, 13, 13, 71, 53, 13, 13,
        50, 76, 12, 12, 105, 23, 6, 8,
        101, 48, 6, 10, 105, 31, 6, 8,
        105, 13, 6, 10, 97, 13, 8, 13,
        26, 71, 24, 18, 9, 42, 26, 18,
        0, 60, 26, 18, 97, 26, 8, 13,
        0, 49, 9, 11, 98, 65, 9, 12,
        99, 0, 8, 13, 98, 77, 8, 13,
        0, 78, 21, 8, 82, 13, 4, 3
    };


    /**
     * Item 0 is drawn alone on top, 1 to 3 in the left column and 4 to 6 in the right. Entry 2 is
     * rewritten every menu frame to show the sound state.
     */
    String menuLabels[] = {
        "返回", "新游戏", "音效", "退出", "排行榜", "关于", "帮助" };

    /**
     * Navigation tables, indexed by menuIndex and giving the new index. LEFT and RIGHT both jump
     * between columns on the same row (1 and 4, 2 and 5, 3 and 6); UP and DOWN step through 0 to 6
     * and wrap.
     */
    int menuLeftKey[] = 
        { 1, 4, 5, 6, 1, 2, 3 };
    int menuRightKey[] = 
        { 4, 4, 5, 6, 1, 2, 3 };
    int menuPrevKey[] = 
        { 6, 0, 1, 2, 3, 4, 5 };
    int menuNextKey[] = 
        { 1, 2, 3, 4, 5, 6, 0 };
        int menuIndex;
        /**
         * State saved when the menu opens. The menu's back item returns to it, and the help, about
         * and ranking pages also exit to it, so they go back to the title or game rather than the
         * menu.
         */
        int returnState;

        /**
         * Strip of digit glyphs placed 4 px apart; drawDigits shows one 4 by 6 cell of it at a
         * time.
         */
        Image digitImage;

    /**
     * Lines starting with '[' are drawn in blue by drawTextBox. initTextBox never places the last
     * characters of a text in a line, so this text and aboutText end in padding spaces.
     */
    String helpText = "[游戏介绍]\n"
	+ "游戏中你是马戏团中的一位演员,你将为大家表演:穿火圈.走钢丝.滚球.骑术和荡秋千这五个节目\n" +
	"[游戏规则]\n" +
	"五个节目中你都要从左边的起点到右边的终点,中途要注意避免与火圈.火盆.猴子.木台相碰\n" +
	"[按键说明]\n" +
	"上键.2键-->跳\n" +
	"左键.4键-->退/减速\n" +
	"右键.6键-->前进/加速\n" +
	"[客服电话]\n" +
	"000-00000000\n" +
	"[客服Email]\n" +
	"support@circus.example\n" +
	"[右软键返回]   ";
	 String aboutText ="马戏团 v1.0\n" +
	"(C)2004 示例软件公司    ";

	 /**
	  * showRanking rebuilds rankingText whenever this is 0, which is its default value.
	  */
	 int rankingCached;
	 String rankingText;
	 /**
	  * Built when the left soft key is pressed on the ranking page and given the best score and
	  * this canvas to return to.
	  */
	 RankForm scoreboard;

	 /**
	  * Counts levels started from -1; currentLevel is this modulo 5, so the five acts repeat while
	  * the intro number keeps rising.
	  */
	 int levelIndex;
	 /**
	  * Four slots of per-level obstacle state. Level 0 uses three, 1 uses three, 2 uses four, 3
	  * and 4 use two; objectAux and objectType mean different things on each level.
	  */
	 int objectX[];
	 int objectOffsetY[];
	 int objectType[];
	 int objectAux[];
	 int seedCount;
	 int extraCount;

        /**
         * Base playerY for each level, set at the intro and again after a lost life. Level 3's
         * entry is then replaced by 65 in initLevel.
         */
        int levelStartY[] = { 82, 57, 79, 80, 80 };

        int currentLevel;
	 int introTimer;
	 /**
	  * Swings reached on the current level, counted in updateTrapezeLevel and cleared at the
	  * intro.
	  */
	 int swingCount;

        /**
         * Hand-point offsets of the two swing kinds (objectType 12 and 13, less 12) for each phase
         * in objectAux. The rows hold 14 and 18 phases, so the two swings move at different
         * periods.
         */
        int yOffsetsTable[][] = {
            { 11, 21, 28, 30, 28, 21, 11, 11, 21, 28, 30, 28, 21, 11 }, {
            9, 18, 24, 29, 30, 29, 24, 18,
            9, 9, 18, 24, 29, 30, 29, 24, 18, 9 }
    };
    int xOffsetsTable[][] = {
        { 28, 21, 11, 0, -11, -21, -28, -28, -21, -11, 0, 11, 21, 28 }
        , { 29, 24, 18, 9, 0, -9, -18, -24, -29, -29, -24, -18, -9, 0, 9, 18, 24, 29 }
    };
    /**
     * Horizontal speed given to the player when letting go at each phase, paired with the rows
     * above.
     */
    int stepDeltas[][] = {
        { 0, 2, 3, 3, 3, 2, 0, 0, -2, -3, -3, -3, -2, 0 }
        , { 0, 2, 2, 3, 3, 3, 2, 2, 0, 0, -2, -2, -3, -3, -3, -2, -2, 0 }
    };

    /**
     * Row of the closing wipe bars; -1 means the wipe has not started.
     */
    int wipeHeight = -1;
        /**
         * Frames left on the game-over screen; 0 means it has not started.
         */
        int timer;
    /**
     * Frames left for the rising score popup and the value it shows.
     */
    int popupTimer;
    int popupValue;
        /**
         * Distinct object indices passed during the current jump on levels 1 and 2.
         * recordTouchedId adds each id once, and comboCount counts them.
         */
        int touchedIds[];
        int comboCount;
    /**
     * Text box state: the wrapped text, each line's start index and length, and the scroll
     * position.
     */
    String pageText;
    short lineLengths[];
    short lineStarts[];
    int lineCount;
    int scrollOffset;
    int lineHeight;
    int visibleLines;
    int boxX, boxY, boxWidth, boxHeight;
        /**
         * Ten best scores in descending order, with the parallel date and time arrays below; 0
         * marks an empty entry.
         */
        int scores[];
        /**
         * Bit 0 is 1 when sound is on. The menu toggles it, but it reaches the record store only
         * when insertScore saves.
         */
        int soundOn;

        short scoreYears[];
        byte scoreMonths[], scoreDays[], scoreHours[], scoreMinutes[];

        /**
         * The array the Sound object was last set up with; it starts as bgmMenu to match the Sound
         * built in initAssets.
         */
        byte[] currentSound = bgmMenu;
        Sound sound;

    /**
     * Sound data handed to the Sound object with format code 1; this class only passes the bytes
     * on.
     */
    static final byte[] bgmMenu = { 0x2, 0x4a, 0x3a, 0x40, 0x4, 0x0, 0x65,
	0x1a, (byte) 0x83, 0x75, 0x49, 0x1a, (byte) 0x92, (byte) 0x89, 0xa, 0x12,
	(byte) 0x89, 0x2a, (byte) 0x91, (byte) 0xa9, 0x2a, 0x10, (byte) 0xa1,
	0x4a, (byte) 0x96, (byte) 0x89, 0xa, 0x16, (byte) 0x89, 0x6a, (byte) 0x95,
	(byte) 0xa9, 0x6a, (byte) 0x97, (byte) 0xa9, (byte) 0x98, (byte) 0x99,
	(byte) 0x89, (byte) 0x9a, (byte) 0x98, (byte) 0xa9, (byte) 0x9a, (byte) 0xa8,
	(byte) 0x95, 0x52, 0x65, 0x4, 0x20, 0x42, (byte) 0x84, (byte) 0xa0,
	0x42, (byte) 0x86, (byte) 0xe0, 0x42, (byte) 0x86, 0x62, 0x5e, 0x4,
	0x28, 0x5a, 0x25, 0x22, 0x4a, 0x4, 0x28, 0x46, 0x24, (byte) 0xa2,
	0x52, 0x25, (byte) 0xaa, 0x5e, (byte) 0xa5, (byte) 0xa2, 0x52, 0x24,
	(byte) 0x98, 0x0 };
        static final byte[] sfxJump = { 0x2, 0x4a, 0x3a, 0x40, 0x4, 0x0, 0xf,
	0x1a, 0x4a, (byte) 0x88, 0x39, 0x44, (byte) 0x92, (byte) 0xa9, 0x5a, 0x0,
	0x0 };
        static final byte[] sfxTransition = { 0x2, 0x4a, 0x3a, 0x40, 0x4, 0x0,
	0x23, 0x14, (byte) 0x83, 0x15, 0x35, 0x53, 0x15, 0x2b, 0x13, 0x15,
	0x2c, (byte) 0xc2, (byte) 0xb5, 0x26, (byte) 0xc2, 0x35, 0x35, 0x2, 0xc, 0x39,
	0x2, 0xc, 0x49, 0x18, 0x0, 0x0 };
        static final byte[] sfxExtra = { 0x2, 0x4a, 0x3a, 0x40, 0x4, 0x0, 0x11,
	0x18, (byte)0x83, 0x55, 0x33, 0x42, 0x14, 0x35, 0x43, 0x35, 0x35, 0x50,
	0x0 };

    /**
     * The size, font and initial state are set before the thread starts, because run begins
     * repainting straight away.
     */
    public GameCanvas() {
	state = STATE_SPLASH;

	thread = new Thread(this);

	screenWidth = getWidth();
	screenHeight = getHeight();

 	font = Font.getDefaultFont();
	thread.start();
    }

    
    /**
     * The run loop checks this flag between frames; clearing it also makes this canvas current
     * again.
     */
    public void setPaused(boolean flag) {
	paused = flag;
	if (!paused) {
	    Display.getDisplay(GameMidlet.midletInstance).setCurrent(this);
	}
    }

    /**
     * Per frame: take the key, run the state's update-and-draw, then overlay the popup and count
     * the frame.
     */
    protected void paint(Graphics g) {
	graphics = g;
	g.setFont(font);

	int key = pendingKey;
	pendingKey = 0;

	switch (state) {
	case STATE_SPLASH:
	    drawSplash();
	    break;

	case STATE_GAME:
	    updateGame(key);
	    break;

	case STATE_HOLD:
	    break;

	case STATE_LEVEL_CLEAR:
	    drawLevelClear();
	    break;

	case STATE_GAME_OVER:
	    updateGameOver();

	    break;
		
	case STATE_TITLE:
	    updateTitle(key);
	    break;

	case STATE_MENU:
	    updateMenu(key);
	    break;

	case STATE_HELP:
	    showTextPage(helpText, "帮助", key);
	    break;

	case STATE_ABOUT:
	    showTextPage(aboutText, "关于", key);
	    break;
	case STATE_LEVEL_INTRO:
	    updateLevelIntro(key);
	    break;
	case STATE_RANKING:
	    showRanking(key);
	    break;
	case STATE_TRANSITION:
	    updateTransition();
	    break;
	}

	// The popup rises 2 px per frame. The first frame decrements 15 to 14 and draws at y 68; the
	// last draws at y 40.
	if (popupTimer > 0) {
	    popupTimer--;
	    drawSprite(24, (screenWidth >> 1) - 10, 40 + (popupTimer << 1));
	    drawDigits(popupValue, screenWidth >> 1, 40 + (popupTimer << 1) + 3, 4);
	}
	frameCount++;
	graphics = null;
	System.gc();
    }

    

    

    /**
     * Shows the finished level for 20 frames, then hands over to the next level's intro. Level 3
     * draws nothing beyond the background.
     */
    void drawLevelClear() {
	drawLevelBackground();

	switch (currentLevel) {
	    case 0:
	    // (frameCount & 2) >> 1 alternates 0 and 1 every two frames, swapping between sprites 4
	    // and 5.
	    drawSprite((int) ((frameCount & 2) >> 1) + 4, 1507 - cameraX, 60);
	    drawSprite(19, (GOAL_X - cameraX), 73);
	    
	    break;

	    case 1:
	    drawSprite((int) ((frameCount & 2) >> 1) + 4, 1507 - cameraX, 45);
	    
	    break;

	    case 2:

	    drawSprite((int) ((frameCount & 2) >> 1) + 4, 1507 - cameraX, 70);
	    
	    break;

	    case 4:
	    drawSprite((int) ((frameCount & 2) >> 1) + 4, objectX[0] + 28 - cameraX, 90);
	    
	    break;
	}

	// Entering with 0 starts the count at 20; the decrement right after means the intro starts on
	// the 20th frame.
	if (countdown == 0) {
	    countdown = 20;
	}
	countdown--;
	if (countdown == 0) {
	    state = STATE_LEVEL_INTRO;
	}
    }

    /**
     * Starts the title tune once per visit, handles FIRE (new game) and the left soft key (menu),
     * then draws the blinking prompt.
     */
    void updateTitle(int key) {
	if (titleTuneStarted == 0) {
	    titleTuneStarted = 1;
	    playSound(bgmMenu);
	}

	switch (key) {
	
	    // levelIndex -1 makes the intro's increment land on level 0. Returning here skips drawing
	    // for this frame.
	    case FIRE:
	    levelIndex = -1;
	    score = 0;
	    lives = 3;
	    state = STATE_LEVEL_INTRO;
	    titleTuneStarted = 0;
	    
	    return;

	    case KEY_SOFT_LEFT:
	    returnState = state;
	    state = STATE_MENU;
	    titleTuneStarted = 0;
	    break;
	}

	drawTitleBackground();
	// Alternates between 0xffffff and 0xffff3f on odd and even frames.
	graphics.setColor(0xffffff - (192 * (((int) frameCount) & 1)));
	graphics.drawString("按 5 开始", screenWidth / 2,
			    screenHeight - 45, Graphics.HCENTER | Graphics.TOP);
	graphics.drawString("菜单", 1, screenHeight - 16,
		Graphics.TOP | Graphics.LEFT);
	  }

    /**
     * The first call only loads the images and draws nothing. Later calls clear to black and draw
     * the frames with two images swapped every two frames.
     */
    void drawTitleBackground() {
	if (frames == null) {
	    frames = new Image[5];
	    for (int i = 0; i < frames.length; i++) {
		frames[i] = loadImage("/f" + i + ".png");
	    }
	    lifeIcon = loadImage("/life.png");
	    return;
	}
	// i is 0 or 1, so frames 1 and 2, and frames 3 and 4, trade places.
	int i = (int) (((frameCount & 2) >> 1) & 1);

	graphics.setColor(0);
	graphics.fillRect(0, 0, screenWidth, screenHeight);

	graphics.drawImage(frames[0], screenWidth >> 1, 30, Graphics.HCENTER
	    | Graphics.TOP);
	graphics.drawImage(frames[1 + i], screenWidth >> 1, 10,
		Graphics.HCENTER | Graphics.TOP);
	graphics.drawImage(frames[2 - i], screenWidth >> 1, 66,
		Graphics.HCENTER | Graphics.TOP);
	graphics.drawImage(frames[3 + i], (screenWidth >> 1) - 58, 18,
		Graphics.LEFT | Graphics.TOP);
	graphics.drawImage(frames[4 - i], (screenWidth >> 1) + 51, 18,
		Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Records are loaded before the first frame the loop requests. Sleep gives at most ten frames
     * a second, and exceptions are swallowed so the loop keeps running.
     */
    public void run() {
	loadRecords();

	while (true) {
	    try {
		while (paused) {
		    Thread.sleep(500);
		}
		repaint();
		Thread.sleep(100);
	    } catch (Exception e) {
	    }
	}

    }

    /**
     * Raw codes -6 and -7 become the soft keys; other keys map through getGameAction, whose 0 for
     * keys with no action reads as no key.
     */
    public void keyPressed(int keyCode) {
	if (keyCode == -6) {
	    pendingKey = KEY_SOFT_LEFT;
	} else if (keyCode == -7) {
	    pendingKey = KEY_SOFT_RIGHT;
	} else {
	    pendingKey = getGameAction(keyCode);
	}

    }

 
    /**
     * Shows three images on frames 1, 6 and 12 and leaves each on screen until the next; on frame
     * 24 it loads the game assets and goes to the title.
     */
    private void drawSplash() {
	Image image = null;
	if (frameCount == 1) {
	    image = loadImage("/ydmw.png");
	}
	if (frameCount == 6) {
	    image = loadImage("/bbx.png");
	}
	if (frameCount == 12) {
	    image = loadImage("/yava.png");
	}
	if (frameCount == 24) {
	    initAssets();
	    introStep = 0;
	    state = STATE_TITLE;
	}
	// On all other frames nothing is drawn, so the previous image stays.
	if (image == null) {
	    return;
	}
	graphics.setColor(0xffffff);
	graphics.fillRect(0, 0, screenWidth, screenHeight);
	graphics.drawImage(image, screenWidth / 2, screenHeight / 2,
		Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Returns null if the image cannot be created.
     */
    static Image loadImage(String s) {

	Image image = null;
	try {
	    image = Image.createImage(s);
	} catch (Exception exception) {
	}
	return image;
    }

  
    /**
     * Called once, from the splash. Four slots is the most any level uses (level 2).
     */
    void initAssets() {
	spriteSheet = loadImage("/img.png");
	int len = 4;
	objectX = new int[len];
	objectType = new int[len];
	objectOffsetY = new int[len];
	objectAux = new int[len];
	touchedIds = new int[len];
	seedCount = 0;
	random = new Random();
	digitImage = loadImage("/num.png");
	sound = new Sound(bgmMenu, 1);
    }


    /**
     * Order matters: background first, then obstacles, then the player and the per-level checks,
     * so later sprites cover earlier ones. The left soft key opens the menu without advancing the
     * game.
     */
    void updateGame(int key) {

	if (key == KEY_SOFT_LEFT) {
	    returnState = state;
	    state = STATE_MENU;
	    return;
	}
	ticks++;

	// Level 4 scrolls toward swing 0 at 4 px per frame but snaps back at once if the swing is
	// behind the camera.
	if (currentLevel != 4) {
	    cameraX = playerX - 32;
	} else {
	    cameraTarget = objectX[0] - 45;
	    if (cameraTarget > cameraX) {
		cameraX += 4;
	    } else {
		cameraX = cameraTarget;
	    }
	}
	// Stops scrolling at 1440 so the view never passes the end of the track.
	if (cameraX > 1440) {
	    cameraX = 1440;
	}
	drawLevelBackground();

	updateObjects();

	updatePlayer(key);
	// On level 0 the first two rings get a second sprite drawn after the player, so the player
	// appears between their two layers.
	if (currentLevel == 0) {
	    for (int i = 0; i < 2; i++) {
		if (objectType[i] == 1) {
		    drawSprite((int) (15 + (ticks & 1)), objectX[i] - cameraX, 44);
		} else if (objectType[i] == 3 || objectType[i] == 2) {
		    drawSprite((int) (9 + (ticks & 1)), objectX[i] - cameraX, 44);
		}

	    }

	    return;
	}
    }

    /**
     * Moves, respawns and draws each level's obstacles. It does not test collisions; the per-level
     * methods called from updatePlayer do that.
     */
    void updateObjects() {
	switch (currentLevel) {
	// Slot 2 is a queued ring; all three slide 1 px left per frame unless the player is being hit.
	case 0:
	    if (hitTimer == 0) {
		objectX[0]--;
		objectX[1]--;
		objectX[2]--;
	    }
	    // When slot 0 leaves the view, slots shift down and a new slot 2 is placed 80 to 129 px
	    // past slot 1.
	    if (objectX[0] < cameraX - 10) {
		objectX[0] = objectX[1];
		objectType[0] = objectType[1];
		objectX[1] = objectX[2];
		objectType[1] = objectType[2];
		objectX[2] = objectX[1] + 80 + randomInt(50);
		if (playerX > 1400) {
		    // Past x 1400 no new rings appear, and any ring not yet on screen is moved to a huge x
		    // so it is never reached.
		    objectX[2] = 999999999;
		    if (objectX[0] > cameraX + screenWidth) {
			objectX[0] = 999999999;
		    }
		    if (objectX[1] > cameraX + screenWidth) {
			objectX[1] = 999999999;
		    }
		}
		// Every eighth frame's spawn is type 2. updateFireRingLevel turns it into type 3 once
		// its bonus is taken.
		objectType[2] = ((frameCount & 7) == 0) ? 2 : 1;
	    }
	   
	    // Only slots 0 and 1 are drawn; types 2 and 3 use another sprite pair, and type 2 adds the
	    // bonus sprite 24 below.
	    for (int i = 0; i < 2; i++) {
		if (objectType[i] == 1) {
		    drawSprite((int) (18 - (ticks & 1)), objectX[i]
			- cameraX - 5, 45);
		} else if (objectType[i] == 2) {
		    drawSprite((int) (12 - (ticks & 1)), objectX[i]
			- cameraX - 5, 45);
		    drawSprite(24, objectX[i] - cameraX - 3, 53);
		} else if (objectType[i] == 3) {
		    drawSprite((int) (12 - (ticks & 1)), objectX[i]
			- cameraX - 5, 45);
		}
	    }
	    break;
	// Type-5 objects move 2 px per frame and others 4 px, so the faster ones catch up and rise
	// over the type-5 ones.
	case 1:
	    if (hitTimer == 0) {
		for (int i = 0; i < 3; i++) {
		    if (objectType[i] != 5) {
			objectX[i] -= 4;
			objectOffsetY[i] = 0;
			for (int j = 0; j < 3; j++) {
			    if (j == i || objectType[j] != 5) {
				continue;
			    }
			    int d = objectX[i] - objectX[j];
			    if (d < -7 || d > 7) {
				continue;
			    }
			    // leapOffsets has 15 entries for distances -7..7, so d + 7 is 0..14. An object
			    // keeps the most negative value from any type-5 object in range, which draws it
			    // higher while one is close.
			    d = leapOffsets[d + 7];
			    if (objectOffsetY[i] > d) {
				objectOffsetY[i] = d;
			    }
			}
		    } else {
			objectX[i] -= 2;
		    }
		    // A respawned object is placed 40 to 79 px past the furthest other one and at least
		    // 200 to 259 px past the camera. It becomes type 6 only if the respawn happens on a
		    // frame that is a multiple of 16.
		    if (objectX[i] < cameraX - 10) {
			objectType[i] = ((frameCount & 15) == 0) ? 6 : 5;
			int maxOtherX = 0;
			for (int j = 0; j < 3; j++) {
			    if (j != i && objectX[j] + 40 > maxOtherX) {
				maxOtherX = objectX[j] + 40 + randomInt(40);
			    }
			}
			if (cameraX + 200 > maxOtherX) {
			    maxOtherX = cameraX + 200 + randomInt(60);
			}
			objectX[i] = maxOtherX;
			if (playerX > 1400) {
			    if (objectX[0] > cameraX + screenWidth) {
				objectX[0] = 999999999;
			    }
			    if (objectX[1] > cameraX + screenWidth) {
				objectX[1] = 999999999;
			    }
			    if (objectX[2] > cameraX + screenWidth) {
				objectX[2] = 999999999;
			    }
			}
		    }

		}
	    }
	    
	    // Type 5 and grounded objects alternate two sprites; a raised one uses sprite 34 at its
	    // lifted y.
	    for (int i = 0; i < 3; i++) {
		if (objectType[i] == 5) {
		    drawSprite(((frameCount & 2) == 0) ? 29 : 30,
			objectX[i] - cameraX, 61);
		} else if (objectOffsetY[i] == 0) {
		    drawSprite(((frameCount & 2) == 0) ? 32 : 33,
			objectX[i] - cameraX, 61);
		} else {
		    drawSprite(34, objectX[i] - cameraX, 61
			+ objectOffsetY[i]);
		}
	    }
	    break;
	// objectAux sets each ball's motion: 0 is 1 px left, 1 is 6 px left, 2 is 1 px right, 3 is 6
	// px right, and 5 (under the player) has no case and stays still.
	case 2:

	    if (hitTimer == 0) {
		for (int i = 0; i < 4; i++) {

		    int dir = 0;
		    switch (objectAux[i]) {
		    case 0:
			dir = -1;
			objectX[i] -= 1;
			break;
		    case 1:
			dir = -1;
			objectX[i] -= 6;
			break;
		    case 2:
			dir = 1;
			objectX[i] += 1;
			break;
		    case 3:
			dir = 1;
			objectX[i] += 6;
			break;
		    }
		    // objectType is the roll frame, kept in 7 to 9: stepping below 7 wraps to 9 and above
		    // 9 wraps to 7.
		    objectType[i] += dir;
		    if (objectType[i] < 7) {
			objectType[i] += 3;
		    } else if (objectType[i] > 9) {
			objectType[i] -= 3;
		    }
		    // Balls leaving left with aux 0 or 1, or right with aux 3, return drifting left just
		    // past the right edge, at least 40 px beyond every other ball.
		    if (((objectAux[i] == 0 || objectAux[i] == 1) && objectX[i] < cameraX
			- 10)
			|| (objectAux[i] == 3 && objectX[i] > cameraX
			    + screenWidth)) {
			objectAux[i] = 0;
			objectX[i] = cameraX + screenWidth + randomInt(40);
			for (int j = 0; j < 4; j++) {
			    if (j != i && objectX[i] < objectX[j] + 40) {
				objectX[i] = objectX[j] + 40;
			    }
			}

		    }
		}
	    }
	   
	    // Roll frames 7, 8 and 9 map to sprites 40, 39 and 38.
	    for (int i = 0; i < 4; i++) {
		drawSprite(9 - objectType[i] + 38, objectX[i] - cameraX, 92);
	    }
	    break;
	// objectAux is the obstacle's width (18 or 30) and objectType 10, picked 1 time in 4, draws it
	// 10 px higher. A new one spawns when the current one's right end passes the left edge.
	case 3:
	    if ((objectX[0] + objectAux[0]) < cameraX) {
		objectX[0] = objectX[1];
		objectType[0] = objectType[1];
		objectAux[0] = objectAux[1];
		objectX[1] = cameraX + screenWidth + randomInt(50);
		objectType[1] = 8;
		if (randomInt(4) == 0) {
		    objectType[1] = 10;
		}
		objectAux[1] = 18;
		if ((frameCount & 1) == 0) {
		    objectAux[1] = 30;
		}
		// Keeps at least 20 px between the end of slot 0 and the start of slot 1.
		if (objectX[1] < objectX[0] + objectAux[0]) {
		    objectX[1] = objectX[0] + objectAux[0] + 20;
		}
		if (objectX[1] > 1440) {
		    objectX[1] = 999999999;
		}
	    }
	

	    // Width 18 draws three 6-px pieces and width 30 draws five, with sprite 44 as the end
	    // caps.
	    for (int i = 0; i < 2; i++) {
		int arcY = 65;

		if (objectType[i] == 10) {
		    arcY = 55;
		}
		if (objectAux[i] == 18) {
		    drawSprite(44, objectX[i] - cameraX, arcY);
		    drawSprite(42, objectX[i] + 6 - cameraX, arcY);
		    drawSprite(44, objectX[i] + 12 - cameraX, arcY);
		} else {
		    drawSprite(44, objectX[i] - cameraX, arcY);
		    drawSprite(42, objectX[i] + 6 - cameraX, arcY);
		    drawSprite(42, objectX[i] + 12 - cameraX, arcY);
		    drawSprite(42, objectX[i] + 18 - cameraX, arcY);
		    drawSprite(44, objectX[i] + 24 - cameraX, arcY);
		}
	    }
	    break;
	// Once the player holds swing 1, it becomes swing 0 and a new swing of the other kind (25 -
	// type toggles 12 and 13) appears 70 px further; past GOAL_X there is none.
	case 4:
	    if (selectedIndex == 1) {
		objectX[0] = objectX[1];
		objectType[0] = objectType[1];
		objectAux[0] = objectAux[1];
		objectX[1] += 70;
		objectType[1] = 25 - objectType[1];
		objectAux[1] = 0;
		selectedIndex = 0;
		if (objectX[1] > GOAL_X) {
		    objectX[1] = 999999999;
		}
	    }
	   
	    for (int i = 0; i < 2; i++) {
		int ti = objectType[i] - 12;
		// Each swing's phase steps back one entry every third frame and wraps to the row's end.
		if ((frameCount % 3) == 0) {
		    objectAux[i]--;
		    if (objectAux[i] < 0) {
			objectAux[i] = yOffsetsTable[ti].length - 1;
		    }
		}
		int ix = objectX[i] - cameraX + xOffsetsTable[ti][objectAux[i]] - 2;
		int iy = 30 + yOffsetsTable[ti][objectAux[i]] - 1;
		drawSprite(55, ix, iy);
		graphics.setColor(0xff0000);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawLine(objectX[i] - cameraX, 30, ix, iy);
		// While a next swing exists, sprite 54 is drawn under swing 0; otherwise
		// drawLevelBackground draws the goal sprite there.
		if (objectX[1] < 88888888) {
		    drawSprite(54, objectX[0] + 20 - cameraX, 100);
		}

	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Applies the key to the player's action for the level, then calls the level's collision and
     * draw method.
     */
    void updatePlayer(int key) {
	// On level 3 the player always advances: 2 px per frame standing or jumping up, 4 px walking
	// or jumping forward.
	if (currentLevel == 3) {
	    switch (playerAction) {
	    case ACTION_STAND:
		playerX += 2;
		if (key == RIGHT) {
		    playerAction = ACTION_WALK;

		} else if (key == UP) {
		    frameIndex = jumpHeights[3].length - 1;
		    playerAction = ACTION_JUMP_UP;
		    comboCount = 0;
		    playSound(sfxJump);
		}
		break;
	    case ACTION_WALK:
		playerX += 4;
		if (key == LEFT) {
		    playerAction = ACTION_STAND;
		} else if (key == UP) {
		    frameIndex = jumpHeights[3].length - 1;
		    playerAction = ACTION_JUMP_FORWARD;
		    comboCount = 0;
		    playSound(sfxJump);
		}
		break;
	    case ACTION_JUMP_UP:
		playerX += 2;
		frameIndex--;
		if (frameIndex < 0) {
		    frameIndex = 0;
		    playerAction = ACTION_STAND;
		}
		break;
	    case ACTION_JUMP_FORWARD:
		playerX += 4;
		frameIndex--;
		if (frameIndex < 0) {
		    frameIndex = 0;
		    playerAction = ACTION_WALK;
		}
		break;

	    // hitTimer starts at 15 and is decremented first, so the player drops 3 px on each of the
	    // four frames with values 14 to 11.
	    case ACTION_HIT:
		hitTimer--;
		if (hitTimer == 0) {
                    state = STATE_TRANSITION;
		    graphics.setClip(0, 0, screenWidth, screenHeight);
		    return;
		}
		if (hitTimer > 10) {
		    playerY += 3;
		}
		break;

	    }

	    // With a 128-px screen the act ends past x 1578.
	    if (playerX > (GOAL_X + screenWidth - 50)) {
                state = STATE_LEVEL_CLEAR;
	    }
	} else if (currentLevel == 4) {
	    // Releasing the swing with UP or DOWN starts a flight from the hand point, with speed from
	    // stepDeltas for the current phase.
	    switch (playerAction) {
	    case ACTION_STAND:
		if (key == UP || key == DOWN) {
		    playerAction = ACTION_WALK;
		    caught = false;
		    int ti = objectType[selectedIndex] - 12;
		    playerX = objectX[selectedIndex]
			+ xOffsetsTable[ti][objectAux[selectedIndex]] - 6;
		    playerY = 30
			+ yOffsetsTable[ti][objectAux[selectedIndex]];
		    dx = stepDeltas[ti][objectAux[selectedIndex]];
		    frameIndex = jumpHeights[4].length - 1;
		    lastKey = 0;
		    playSound(sfxJump);
		}
		break;
	    case ACTION_WALK:
		playerX += dx;
		if (key == LEFT || key == RIGHT) {
		    lastKey = key;
		}
		// the hit timer also counts down while in the air
	    case ACTION_HIT:
		hitTimer--;
		if (hitTimer == 0) {
                    state = STATE_TRANSITION;
		    graphics.setClip(0, 0, screenWidth, screenHeight);
		    return;
		}
		break;
	    default:
		break;
	    }

	} else {
	    // In these levels ACTION_STAND backs up 2 px per frame, ACTION_WALK advances 2 px, and
	    // ACTION_IDLE holds still. LEFT and RIGHT step between them. A jump loads frameIndex
	    // with the last index of the level's height row and counts down to 0.
	    switch (playerAction) {
	    case ACTION_STAND:
		// At x 0 backing up stops and the player stands idle.
		if (playerX > 0) {
		    playerX -= 2;
		} else {
		    playerAction = ACTION_IDLE;
		}
		if (key == RIGHT) {
		    playerAction = ACTION_IDLE;
		}
		break;

	    case ACTION_WALK:
		if (playerX < TRACK_LIMIT) {
		    playerX += 2;
		} else {
		    playerAction = ACTION_IDLE;
		}
		// A jump from walking becomes a forward jump; jumping from idle goes straight up.
		if (key == UP) {
		    playerAction = ACTION_JUMP_FORWARD;
		    comboCount = 0;
		    frameIndex = jumpHeights[currentLevel].length - 1;
		   playSound(sfxJump);

		} else if (key == LEFT) {
		    playerAction = ACTION_IDLE;
		}
		break;
	    case ACTION_JUMP_UP:
		frameIndex--;
		if (frameIndex < 0) {
		    frameIndex = 0;
		    playerAction = ACTION_IDLE;
		    
		    // The landing decrement means a jump over two distinct objects pays 1 × 200 = 200, and
		    // a jump over one pays nothing.
		    comboCount--;
		    if (comboCount > 0) {
			showScorePopup(comboCount * 200);
		    }
		}
		break;
	    case ACTION_JUMP_FORWARD:
		if (playerX < TRACK_LIMIT) {
		    playerX += 3;
		}
		frameIndex--;
		if (frameIndex < 0) {
		    frameIndex = 0;
		    playerAction = ACTION_WALK;
		    // On level 2 the player lands idle instead of walking on.
		    if (currentLevel == 2) {
			playerAction = ACTION_IDLE;
		    }
		    comboCount--;
		    if (comboCount > 0) {
			showScorePopup(comboCount * 200);
		    }
		}
		break;
	    case ACTION_HIT:
		hitTimer--;
		if (hitTimer == 0) {
                    state = STATE_TRANSITION;
		    graphics.setClip(0, 0, screenWidth, screenHeight);
		    return;
		}
		// On level 1 the player drops 5 px on the nine frames with hitTimer 14 to 6.
		if (currentLevel == 1 && hitTimer > 5) {
		    playerY += 5;
		}
		break;
	    case ACTION_IDLE:
		if (key == LEFT) {
		    playerAction = ACTION_STAND;
		} else if (key == RIGHT) {
		    playerAction = ACTION_WALK;
		} else if (key == UP) {
		    playerAction = ACTION_JUMP_UP;
		    comboCount = 0;
		    frameIndex = jumpHeights[currentLevel].length - 1;
		    playSound(sfxJump);
		}
		break;
	    }
	}

	switch (currentLevel) {
	case 0:
	    updateFireRingLevel(key);
	    break;
	case 1:
	    updateTightropeLevel(key);
	    break;
	case 2:
	    updateBallLevel(key);
	    break;
	case 3:
	    updateRidingLevel(key);
	    break;
	case 4:
	    updateTrapezeLevel(key);
	    break;
	default:
	    break;
	}
    }

    /**
     * Tests rings, bonuses and pots against the player's two boxes, draws the player, and checks
     * for the goal landing.
     */
    void updateFireRingLevel(int key) {
	final int ACTOR_HEIGHT = 13;
	// Despite its name this is the top of the player's upper sprite; adding ACTOR_HEIGHT gives the
	// top of the lower one.
	int feetY = playerY - jumpHeights[0][frameIndex];
	if (hitTimer == 0) {
	    for (int i = 0; i < 2; i++) {
		int fy = 86;
		int fx = objectX[i] + 2;
		if (objectType[i] == 2 || objectType[i] == 3) {
		    fy = 78;
		}

		// The bonus is taken when the ring's x is near the player and the player's top is above y
		// 68; type 3 stops it being paid twice.
		if (objectType[i] == 2 && fx > playerX - 5 && fx < playerX + 10
		    && 68 > (playerY - jumpHeights[0][frameIndex])) {
		    showScorePopup(200);
		    objectType[i] = 3;
		}

		// The ring point is tested against the upper box (playerX to +9, 13 px tall) and the lower
		// box (playerX-5 to +10, the 10 px below).
		if ((fx >= playerX
		    && fx <= playerX + 9
		    && fy >= feetY
		    && fy <= (feetY
		    + ACTOR_HEIGHT))
		    || (fx >= (playerX - 5)
		    && fx <= (playerX + 10)
		    && fy >= (feetY
		    + ACTOR_HEIGHT)
		    && fy <= (feetY
		    + ACTOR_HEIGHT + 10))) {
		    playerAction = ACTION_HIT;
		    hitTimer = 15;
		}
	    }
	}
	// Pots stand every 256 px starting at 128, and only the one in the 256-px block holding the
	// camera's left edge is drawn and tested; cameraX 300 gives 384. Pots hit only the lower box.
	int fx = (cameraX >>> 8) * 256 + 128;
	if (fx < cameraX + screenWidth) {
	    drawSprite((int) ((frameCount & 1) + 13), fx - cameraX, 90);
	    int fy = 95;
	    if (hitTimer == 0 && fx >= playerX - 5 && fx <= (playerX + 10)
		&& fy >= (feetY + ACTOR_HEIGHT)
		&& fy <= (feetY + ACTOR_HEIGHT + 10)) {
		playerAction = ACTION_HIT;
		hitTimer = 15;
	    }
	}
	// Standing or walking animates both sprites; hit uses sprites 1 and 21; jumps draw sprite 7
	// over 19 when idle or 22 in the air.
	if (playerAction == ACTION_STAND || playerAction == ACTION_WALK) {
	    drawSprite((int) (((frameCount >> 1) & 1) + 7), playerX - cameraX,
		playerY - jumpHeights[0][frameIndex]);
	    drawSprite((int) (((frameCount >> 1) & 1) + 19), playerX - cameraX - 5,
		playerY + ACTOR_HEIGHT - jumpHeights[0][frameIndex]);
	} else if (playerAction == ACTION_HIT) {
	    drawSprite(1, playerX - cameraX,
		playerY - jumpHeights[0][frameIndex]);
	    drawSprite(21, playerX - cameraX - 5,
		playerY + ACTOR_HEIGHT - jumpHeights[0][frameIndex]);
	} else {
	    drawSprite(7, playerX - cameraX,
		playerY - jumpHeights[0][frameIndex]);
	    if (playerAction == ACTION_IDLE) {
		drawSprite(19, playerX - cameraX - 5,
		    playerY + ACTOR_HEIGHT - jumpHeights[0][frameIndex]);
	    } else {
		drawSprite(22, playerX - cameraX - 5,
		    playerY + ACTOR_HEIGHT - jumpHeights[0][frameIndex]);
	    }
	}
	fx = playerX + 5;
	int fy = feetY + ACTOR_HEIGHT;
	// The level ends only on a landing on the goal platform. The feet must be inside the 20-px
	// wide, 14-px tall band at GOAL_X and trackY, and the player must be on the way down.
	// frameIndex counts down, so index + 1 is the previous frame, and a height not above it means
	// descending. The bounds on frameIndex keep frameIndex + 1 inside the row. STATE_LEVEL_CLEAR
	// then leads to the next level's intro.
	if (frameIndex > 0 && fx > GOAL_X && fx < GOAL_X + 20
	    && fy > trackY[currentLevel] && fy < trackY[currentLevel] + 14
	    && frameIndex < jumpHeights[currentLevel].length - 1
	    && jumpHeights[currentLevel][frameIndex] <= jumpHeights[currentLevel][frameIndex + 1]) {
            state = STATE_LEVEL_CLEAR;
	}
    }

    /**
     * Hits a player whose x is within 5 px of an object and whose top is within 9 px of the
     * object's drawn y, which includes its lift.
     */
    void updateTightropeLevel(int key) {
	final int ACTOR_HEIGHT = 13;
	int feetY = playerY - jumpHeights[1][frameIndex];
	if (hitTimer == 0) {
	    for (int i = 0; i < 3; i++) {
		if (playerX < objectX[i] + 5 && playerX > objectX[i] - 5
		    && feetY < objectOffsetY[i] + 61 + 9 && feetY > objectOffsetY[i] + 61 - 9) {
		    playerAction = ACTION_HIT;
		    hitTimer = 15;
		}
		// Objects passed over are recorded for the landing combo.
		if (playerX >= objectX[i] && playerX < objectX[i] + 6) {
		    recordTouchedId(i);
		}
	    }
	}
	// On the ground the player is drawn at playerY; only jumps and hits apply the jump height.
	if (playerAction == ACTION_STAND || playerAction == ACTION_WALK) {
	    drawSprite((int) (((frameCount >> 1) & 1) + 25), playerX - cameraX,
		playerY);
	} else if (playerAction == ACTION_HIT) {
	    drawSprite(1, playerX - cameraX, playerY
		- jumpHeights[1][frameIndex]);
	} else if (playerAction == ACTION_JUMP_UP
	    || playerAction == ACTION_JUMP_FORWARD) {
	    drawSprite(27, playerX - cameraX, playerY
		- jumpHeights[1][frameIndex]);
	} else {
	    drawSprite(25, playerX - cameraX, playerY);
	}
	int fx = playerX + 5;
	int fy = feetY + ACTOR_HEIGHT;
	if (frameIndex > 0 && fx > GOAL_X && fx < GOAL_X + 20
	    && fy > trackY[currentLevel] && fy < trackY[currentLevel] + 14
	    && frameIndex < jumpHeights[currentLevel].length - 1
	    && jumpHeights[currentLevel][frameIndex] <= jumpHeights[currentLevel][frameIndex + 1]) {
            state = STATE_LEVEL_CLEAR;
	}
    }

    /**
     * Keeps the player on a ball: idle, backing or walking needs a ball under the feet or the
     * player falls. A held ball rolls with the player, and pushing it into another ball knocks
     * both apart.
     */
    void updateBallLevel(int key) {
	final int ACTOR_HEIGHT = 13;
	int feetY;
	int fx = playerX + 4;
	// Jumping forward off a ball kicks it left at 6 px per frame.
	if (playerAction == ACTION_JUMP_FORWARD && selectedIndex >= 0) {
	    objectAux[selectedIndex] = 1;
	    selectedIndex = -1;
	}
	// STAND and WALK are 0 and 1, so this covers every grounded action.
	if (playerAction == ACTION_IDLE || playerAction <= ACTION_WALK) {
	    int i = 0;
	    for (; i < 4; i++) {
		if ((fx >= objectX[i])
		    && (fx <= objectX[i] + 13)
		    && ((objectAux[i] != 1)
		    && (objectAux[i] != 3))) {
		    objectAux[i] = 5;
		    objectX[i] = fx - 4;
		    selectedIndex = i;
		    break;
		}
	    }

	    // No ball was under playerX+4, so the player drops 10 px and the hit starts.
	    if (i >= 4) {
		playerY += 10;
		hitTimer = 15;
		playerAction = ACTION_HIT;
		selectedIndex = -1;
	    }
	} else {
	    // A ball left with aux 5 does not move, so a straight-up jump lands back on it.
	    selectedIndex = -1;
	}
	// Balls passed during a jump count toward the landing combo.
	if (playerAction == ACTION_JUMP_UP || playerAction == ACTION_JUMP_FORWARD) {
	    for (int j = 0; j < 4; j++) {
		if (playerX > objectX[j] - 10
		    && playerX < objectX[j] + 6) {
		    recordTouchedId(j);
		}
	    }
	}
	// If the held ball touches a resting ball, each is pushed 8 px away and sent rolling fast away
	// from the other, and the player lets go.
	if (selectedIndex >= 0) {
	    fx = objectX[selectedIndex] + 6;

	    for (int j = 0; j < 4; j++) {
		if (j != selectedIndex
		    && (objectAux[j] != 1)
		    && (objectAux[j] != 3)
		    && fx > objectX[j] - 6
		    && fx < objectX[j] + 19) {
		    if (objectX[j] > objectX[selectedIndex]) {
			objectX[j] += 8;
			objectX[selectedIndex] -= 8;
			objectAux[j] = 3;
			objectAux[selectedIndex] = 1;
		    } else {
			objectX[j] -= 8;
			objectX[selectedIndex] += 8;
			objectAux[j] = 1;
			objectAux[selectedIndex] = 3;
		    }
		    selectedIndex = -1;
		    break;
		}
	    }

	}
	
	// Backing up rolls the ball's frame back and walking rolls it forward, wrapped into 7 to 9,
	// and the ball stays 4 px left of the player.
	if (selectedIndex >= 0) {
	    if (playerAction == ACTION_STAND) {
		objectType[selectedIndex]--;
	    } else if (playerAction == ACTION_WALK) {
		objectType[selectedIndex]++;
	    }
	    if (objectType[selectedIndex] > 9) {
		objectType[selectedIndex] -= 3;
	    } else if (objectType[selectedIndex] < 7) {
		objectType[selectedIndex] += 3;
	    }
	    objectX[selectedIndex] = playerX - 4;
	}
	if (playerAction == ACTION_STAND || playerAction == ACTION_WALK) {
	    drawSprite((int) (((frameCount >> 1) & 1) + 25), playerX - cameraX,
		playerY);
	} else if (playerAction == ACTION_HIT) {
	    drawSprite(1, playerX - cameraX, playerY
		- jumpHeights[2][frameIndex]);
	} else if (playerAction == ACTION_JUMP_UP
	    || playerAction == ACTION_JUMP_FORWARD) {
	    drawSprite(27, playerX - cameraX, playerY
		- jumpHeights[2][frameIndex]);
	} else {
	    drawSprite(25, playerX - cameraX, playerY);
	}
	fx = playerX + 5;
	feetY = playerY - jumpHeights[2][frameIndex] + ACTOR_HEIGHT;
	if (frameIndex > 0 && fx > GOAL_X && fx < GOAL_X + 20
	    && feetY > trackY[currentLevel] && feetY < trackY[currentLevel] + 14
	    && frameIndex < jumpHeights[currentLevel].length - 1
	    && jumpHeights[currentLevel][frameIndex] <= jumpHeights[currentLevel][frameIndex + 1]) {
            state = STATE_LEVEL_CLEAR;
	}
    }

    /**
     * Hits on obstacle sides, bounces on their tops during the falling half of a jump, and draws
     * the rider and the mount.
     */
    void updateRidingLevel(int key) {
	final int ACTOR_HEIGHT = 13;
	int feetY = playerY - jumpHeights[3][frameIndex];
	// The obstacle's side band starts at y 65 (75 for type 11) and is 10 px tall; a hit needs its
	// top or bottom edge strictly inside the player's 13 px.
	for (int i = 0; i < 2; i++) {
	    int ay = 65;
	    if (objectType[i] == 11) {
		ay = 75;
	    }
	    if (objectX[i] > playerX && objectX[i] < playerX + 10
		&& ((ay > feetY && ay < feetY + ACTOR_HEIGHT) || (ay + 10 > feetY && ay + 10 < feetY + ACTOR_HEIGHT))) {
		playerAction = ACTION_HIT;
		hitTimer = 15;
	    }
	}
	feetY += ACTOR_HEIGHT;
	// Row 3 counts down 5, 9, 13, 19, 25, 28, 29, 30, 30, 20, 10, 0, so indices 1 to 5 are near
	// the top or falling.
	if (frameIndex > 0 && frameIndex < (jumpHeights[3].length >> 1)) {
	    for (int i = 0; i < 2; i++) {
		int ay = 55;
		if (objectType[i] == 11) {
		    ay = 65;
		}
		if (feetY > ay && feetY < ay + 10
		    && ((playerX > objectX[i] && playerX < objectX[i] + objectAux[i])
		    || (playerX + 10 > objectX[i] && playerX + 10 < objectX[i]
		    + objectAux[i]))) {
		    // Mirroring restarts the jump: at index 2 (height 20) the new index is 9 (height 13).
		    // Each bounce in one jump pays more: 200, then 400.
		    frameIndex = jumpHeights[3].length - 1 - frameIndex;
		    comboCount++;
		    showScorePopup(comboCount * 200);
		}
	    }
	}
	// wheel is 0, 1 or 2; clearing bit 1 gives 0, 1, 0, so the rider uses sprites 7 and 8 while
	// the mount cycles 46 to 48.
	int wheel = (int) (frameCount % 3);
	if (playerAction == ACTION_STAND || playerAction == ACTION_WALK) {
	    drawSprite(7 + (wheel & (~2)), playerX - cameraX, playerY);
	} else if (playerAction == ACTION_HIT) {
	    drawSprite(1, playerX - cameraX, playerY
		- jumpHeights[2][frameIndex]);
	} else if (playerAction == ACTION_JUMP_UP
	    || playerAction == ACTION_JUMP_FORWARD) {
	    drawSprite(45, playerX - cameraX, playerY
		- jumpHeights[2][frameIndex]);
	} else {
	    drawSprite(25, playerX - cameraX, playerY);
	}
	if (hitTimer > 0) {
	    // After a hit the mount runs on alone, 4 px further right each frame as hitTimer falls.
	    drawSprite(46 + wheel, 27 + ((15 - hitTimer) << 2), 72);
	} else {
	    drawSprite(46 + wheel, playerX - cameraX - 5, 72);
	}
    }

    /**
     * Handles flight on level 4: falling too low loses a life, bouncing under swing 0 allows a
     * grab, and touching a swing's hand point catches it.
     */
    void updateTrapezeLevel(int key) {
	final int ACTOR_HEIGHT = 13;
	// feetY is the player's top, as in the other levels, but row 4 is added, so a larger value is
	// lower on screen.
	int feetY = playerY + jumpHeights[4][frameIndex];
	if (playerAction == ACTION_WALK) {
	    // Below y 105 the flight has missed everything.
	    if (feetY > 105) {
		playerAction = ACTION_HIT;
		hitTimer = 15;
	    } else if ((feetY >= 87) && playerX >= (objectX[0] + 16) && playerX <= (objectX[0] + 36) && frameIndex > 8) {
		// With no next swing, a bounce at the last swing ends the act.
		if(objectX[1] >88888888 ){
                    state = STATE_LEVEL_CLEAR;
		    return;
		}
		// Index 7 with playerY 35 puts the player at 83; counting down from there lifts them, and
		// the wrap to index 20 turns the flight back down.
		caught = true;
		frameIndex = 7;
		playerY = 35;
		dx = 0;
		if (lastKey == LEFT) {
		    dx = -2;
		} else if (lastKey == RIGHT) {
		    dx = 2;
		}
	    }
	    if (caught) {
		// Slot 1 is checked first so the next swing wins over the current one, with a 3-px margin
		// around the body. Grabbing slot 1 pays 300 and counts in swingCount.
		for (int i = 1; i >= 0; i--) {
		    int fx = objectX[i]
			+ xOffsetsTable[objectType[i] - 12][objectAux[i]];
		    int fy = 30
			+ yOffsetsTable[objectType[i] - 12][objectAux[i]];

		    if (fx >= playerX - 3 && fx <= playerX + 10 + 3 && fy >= feetY - 3
			&& fy <= feetY + ACTOR_HEIGHT + 3) {
			caught = false;
			selectedIndex = i;
			playerAction = ACTION_STAND;
			if (i == 1) {
			    showScorePopup(300);
			    swingCount++;
			}
			break;
		    }
		}
	    }
	}
	// Hanging is drawn at the hand point with a sprite chosen by the side of the pivot the hand is
	// on.
	if (playerAction == ACTION_STAND) {
	    int fx = objectX[selectedIndex]
		+ xOffsetsTable[objectType[selectedIndex] - 12][objectAux[selectedIndex]];
	    int fy = 30 + yOffsetsTable[objectType[selectedIndex] - 12][objectAux[selectedIndex]];
	    if (fx < objectX[selectedIndex]) {
		drawSprite(50, fx - 8 - cameraX, fy);
	    } else {
		drawSprite(51, fx - 8 - cameraX, fy);
	    }
	} else if (playerAction == ACTION_WALK) {
	    if (caught) {
		drawSprite(51, playerX - cameraX, playerY
		    + jumpHeights[4][frameIndex]);
	    } else {
		drawSprite(52, playerX - cameraX, playerY
		    + jumpHeights[4][frameIndex]);
	    }
	    // The flight row wraps instead of ending, so a flight lasts until a catch, a grab or a
	    // fall.
	    frameIndex--;
	    if (frameIndex < 0) {
		frameIndex = jumpHeights[4].length - 1;
	    }
	} else if (playerAction == ACTION_HIT) {
	    drawSprite(1, playerX - cameraX, 100);
	}
    }

    /**
     * Draws the ground for the level, the scrolling track tiles, the HUD every eighth frame and
     * the goal sprite.
     */
    void drawLevelBackground() {
	int by;
	if (currentLevel == 0 || currentLevel == 2 || currentLevel == 3) {
	    int y = 51;
	    int hi = 8;
	    by = 22;
	    graphics.setColor(0x50a000);
	    graphics.fillRect(0, 43, screenWidth, (screenHeight - 23));
	    graphics.setColor(0x000000);
	    // Gaps grow by 4 px per line (8, 12, 16 ...), giving lines at 51, 59, 71, 87, 107.
	    while (y < screenHeight) {
		graphics.drawLine(0, y, screenWidth, y);
		y += hi;
		hi += 4;
	    }
	} else if (currentLevel == 1) {
	    by = 80;
	    graphics.setColor(0x50a000);
	    graphics.fillRect(0, 100, screenWidth, (screenHeight - 100));
	    graphics.setColor(0x000000);
	    graphics.fillRect(0, 22, screenWidth, 58);
	    graphics.drawLine(0, 114, screenWidth, 114);
	    graphics.setColor(0xc0c000);
	    graphics.drawLine(0, 70, screenWidth, 70);
	} else {
	    by = 80;
	    graphics.setColor(0x50a000);
	    graphics.fillRect(0, 100, screenWidth, (screenHeight - 100));
	    graphics.setColor(0x000000);
	    graphics.fillRect(0, 22, screenWidth, 58);
	}

	// Tiles start at cameraX rounded down to 16. Sprite 0, 16 px wide, marks every 128 px, and
	// 8-px tiles fill between.
	int px = cameraX & (~15);
	int bi = 2;
	// During the level-clear screen the fill tile flickers between sprites 2 and 6.
	if ((state == STATE_LEVEL_CLEAR) && (frameCount & 1) == 0) {
	    bi = 6;

	}

	while (px < cameraX + screenWidth) {
	    if ((px & 127) == 0) {
		drawSprite(0, px - cameraX, by);
		px += 16;
	    } else {
		drawSprite(bi, px - cameraX, by);
		px += 8;
	    }
	}

	graphics.setClip(0, 0, screenWidth, screenHeight);

	// The ground code leaves rows 0 to 21 alone, so the HUD drawn here stays until the next eighth
	// frame.
	if ((frameCount & 7) == 0) {
	    graphics.setColor(0x000000);
	    graphics.fillRect(0, 1, screenWidth, 20);
	    graphics.setColor(0x60d0e0);
	    graphics.drawRect(0, 0, screenWidth - 1, 21);
           
	    drawSprite(24, 1, 1);
	    drawDigits(score, 10, 2, 6);
	    graphics.setClip(0, 0, screenWidth, screenHeight);
	    // Life icons run leftward from the right edge, 8 px apart.
	    for (int i = lives; i > 0; i--) {
		graphics.drawImage(lifeIcon, (screenWidth - 2 - i * 8 ), 2,
		    Graphics.LEFT | Graphics.TOP);
	    }

	}
	
	// Only levels 0 to 2 draw the goal at GOAL_X, and only once the camera is near it.
	if (cameraX > (GOAL_X - screenWidth) && currentLevel < 3) {
	    drawSprite(3, GOAL_X - cameraX, trackY[currentLevel]);
	}

	if (objectX[1] > 88888888 && currentLevel == 4) {
	    drawSprite(3, objectX[0] + 20 - cameraX, 100);
	}
    }

    /**
     * Clips to the sprite's screen rectangle and shifts the whole sheet so the sprite's corner
     * lands on (x, y). The clip stays set, so callers reset it before drawing lines or text.
     */
    void drawSprite(int index, int x, int y) {
	index <<= 2;
	graphics.setClip(x, y, spriteRects[index + 2],
		spriteRects[index + 3]);
	graphics.drawImage(spriteSheet, x - spriteRects[index], y
	    - spriteRects[index + 1], 0);
    }

    /**
     * Applies the key, then redraws the whole menu, with the selected label blinking yellow.
     */
    void updateMenu(int key) {
	switch (key) {
	// The left soft key works like FIRE here.
	case KEY_SOFT_LEFT:
	case FIRE:
	    switch (menuIndex) {
	    case 0:
		state = returnState;
		break;
	    case 1:
		levelIndex = -1;
		score = 0;
		lives = 3;
                state = STATE_LEVEL_INTRO;
		break;
	    case 2:
		// Only bit 0 flips; the setting is stored when insertScore next saves records.
		soundOn ^= 1;
		break;
	    case 3:
		// Asks the platform to end the application and returns without drawing.
		GameMidlet.midletInstance.notifyDestroyed();

		return;

	    case 4:
                state = STATE_RANKING;
		break;
	    case 5:
                state = STATE_ABOUT;
		break;
	    case 6:
                state = STATE_HELP;
		break;
	    }
	    break;
	case LEFT:
	    menuIndex = menuLeftKey[menuIndex];
	    break;
	case RIGHT:
	    menuIndex = menuRightKey[menuIndex];
	    break;
	case DOWN:
	    menuIndex = menuNextKey[menuIndex];
	    break;
	case UP:
	    menuIndex = menuPrevKey[menuIndex];
	    break;
	}

	graphics.setColor(0x000000);
	graphics.fillRect(0, 0, screenWidth, screenHeight);
	graphics.drawImage(frames[0], screenWidth >> 1,
		0, Graphics.HCENTER | Graphics.TOP);

	if ((soundOn & 1) == 0) {
	    menuLabels[2] = "音效 关";
	} else {
	    menuLabels[2] = "音效 开";
	}

	// Buttons are 50 by 20 px on a 22-px row pitch: item 0 is centred at y 38, 1 to 3 are left of
	// centre and 4 to 6 right of it.
	for (int i = 0; i < menuLabels.length; i++) {
	    int bx = 0, by = 0;
	    if (i <= 0) {
		bx = (screenWidth >> 1) - 26;
		by = 38;
	    } else if (i <= 3) {
		bx = (screenWidth >> 1) - 51;
		by = 38 + i * 22;
	    } else {
		bx = (screenWidth >> 1) + 1;
		by = 38 + (i - 3) * 22;
	    }
	    int bw = 50;
	    int bh = 20;
	    graphics.setColor(0x50a000);
	    graphics.fillRect(bx, by, bw, bh);
	    graphics.setColor(0xffffff);
	    graphics.drawLine(bx, by, bx + bw, by);
	    graphics.drawLine(bx, by, bx, by + bh);
	    graphics.setColor(
		    (i == menuIndex && (((int) frameCount & 1) == 0)) ? 0xffff00
		    : 0xc0c0c0);

	    if (i <= 0) {
		graphics.drawString(menuLabels[i], screenWidth >> 1, 40,
			Graphics.HCENTER | Graphics.TOP);
	    } else if (i <= 3) {
		graphics.drawString(menuLabels[i], (screenWidth >> 1)
			- 26, 40 + i * 22, Graphics.HCENTER
			| Graphics.TOP);
	    } else {
		graphics.drawString(menuLabels[i], (screenWidth >> 1)
			+ 26, 40 + (i - 3) * 22, Graphics.HCENTER
			| Graphics.TOP);
	    }
	}
    }

    /**
     * Masking the sign bit gives a value in 0 to i-1; randomInt(50) returns 0 to 49. i must be
     * positive.
     */
    int randomInt(int i) {
	return (random.nextInt() & 0x7fffffff) % i;
    }

    /**
     * Draws exactly count digits right to left, 5 px apart, with leading zeros: 1234 with count 6
     * shows 001234.
     */
    void drawDigits(int value, int x, int y, int count) {
	x += (count - 1) * 5;
	while (--count >= 0) {
	    int number = value % 10;
	    value /= 10;
	    graphics.setClip(x, y, 4, 6);
	    graphics.drawImage(digitImage, x - (number << 2), y,
		Graphics.TOP | Graphics.LEFT);
	    x -= 5;
	}

    }

    /**
     * Lays out the text on first use, handles scrolling and exit keys, then draws the page.
     */
    void showTextPage(String text, String title, int key) {

	// Layout runs only while pageText is null, so every exit must clear it for the next page to
	// use its own text.
	if (pageText == null) {
	    initTextBox(text, 0, 20, screenWidth, screenHeight - 20);
	}
	switch (key) {
	// FIRE and the right soft key leave to returnState and free the layout.
	case FIRE:
	    state = returnState;
	    resetTextBox();
	    frameCount = 0;
	    return;
	case UP:
	    scrollUp();
	    break;
	case DOWN:
	    scrollDown();
	    break;
	case KEY_SOFT_RIGHT:
	    state = returnState;
	    resetTextBox();
	    frameCount = 0;
	    return;
	}
	graphics.setColor(0xc0c0c0);
	graphics.fillRect(0, 0, screenWidth, screenHeight);

	graphics.setColor(0x0000c0);
	graphics.drawString(title, screenWidth >> 1, 1, Graphics.HCENTER
	    | Graphics.TOP);

	drawTextBox(graphics, 0x0000c0);

	return;
    }

    /**
     * Lists up to nine stored scores, stopping at the first empty one; the left soft key opens the
     * upload form instead of drawing.
     */
    void showRanking(int key) {

	if (rankingCached == 0) {
	    StringBuffer buf = new StringBuffer(1020);
	    int i;
	    for (i = 0; i < 9; i++) {
		if (scores[i] <= 0) {
		    break;
		}
		buf.append("[第");
		buf.append(i + 1);
		buf.append("名] ");
		buf.append(scores[i]);
		buf.append("分\n");
		buf.append(scoreYears[i]);
		// Negated month and day append with a leading minus sign, giving year-month-day without
		// padding; minutes are not padded either.
		buf.append(-scoreMonths[i]);
		buf.append(-scoreDays[i]);
		buf.append(" ");
		buf.append(scoreHours[i]);
		buf.append(":");
		buf.append(scoreMinutes[i]);
		buf.append("\n \n");
	    }
	    if (i == 0) {
		buf.append("[无记录]\n");
	    }
	    buf.append("左软键上传最高分\n");
	    buf.append("右软键返回    ");
	    rankingText = buf.toString();
	}
	if (key == KEY_SOFT_LEFT) {
	    scoreboard = new RankForm(GameMidlet.midletInstance);
	    scoreboard.setAppId("YOUR_APP_ID");
	    scoreboard.setScore(scores[0]);
	    scoreboard.setReturnScreen(this);
	    scoreboard.checkFirstUse();
	    return;
	}
	showTextPage(rankingText, "排行榜", key);
	// Once the page has been left, the text is dropped.
	if (state != STATE_RANKING) {
	    rankingText = null;
	}

    }

    /**
     * On the first frame it sets up the next level; after 20 frames of the act number it starts
     * play.
     */
    void updateLevelIntro(int key) {

	if (introTimer == 0) {
	    introTimer = 20;
	    levelIndex++;
	    // levelIndex 7 gives currentLevel 2 while the intro shows act 8.
	    currentLevel = levelIndex % 5;
	    playerY = levelStartY[currentLevel];
	    playerX = 0;
	    playerAction = ACTION_IDLE;
	    frameIndex = 0;
	    hitTimer = 0;
	    swingCount = 0;
	    initLevel();
	} else {
	    introTimer--;
	    if (introTimer == 0) {
                state = STATE_GAME;
		return;
	    }
	}

	drawTitleBackground();
	graphics.setColor(0xffffff);
	// Shows levelIndex + 1, so the count keeps rising as the acts repeat.
	graphics.drawString("第" + (levelIndex + 1) + "场",
		screenWidth >> 1, screenHeight - 30, Graphics.HCENTER
		| Graphics.TOP);
	graphics.setColor(((frameCount & 2) == 0) ? 0xffffff : 0xffff00);
	graphics.drawRoundRect(((screenWidth >> 1) - 45),
		screenHeight - 33, 90, 22, 8, 8);
    }

    /**
     * Places the obstacle slots for a fresh start of the level, both from the intro and after a
     * lost life, so it uses the current playerX.
     */
    void initLevel() {
	switch (currentLevel) {
	case 0:
	    objectX[0] = playerX + 80;
	    objectX[1] = playerX + 180;
	    objectX[2] = playerX + 280;
	    objectType[0] = 1;
	    objectType[1] = 2;
	    objectType[2] = 1;
	    break;
	case 1:
	    objectX[0] = playerX + 100;
	    objectX[1] = playerX + 140;
	    objectX[2] = playerX + 200;
	    objectType[0] = 5;
	    objectType[1] = 5;
	    objectType[2] = 6;
	    break;
	case 2:
	    // Ball 0 starts under the player with aux 5, so the first ground check finds it.
	    objectX[0] = playerX - 4;
	    objectX[1] = playerX + 165;
	    objectX[2] = playerX + 225;
	    objectX[3] = playerX + 290;
	    objectType[0] = 7;
	    objectType[1] = 7;
	    objectType[2] = 7;
	    objectType[3] = 7;
	    objectAux[0] = 5;
	    objectAux[1] = 0;
	    objectAux[2] = 0;
	    objectAux[3] = 0;
	    break;
	// Overrides the intro's action and height: the rider starts moving at y 65.
	case 3:
	    objectX[0] = 80;
	    objectX[1] = 140;
	    objectType[0] = 11;
	    objectType[1] = 11;
	    objectAux[0] = 18;
	    objectAux[1] = 18;
	    playerAction = ACTION_STAND;
	    playerY = 65;
	    break;
	case 4:
	    // After a lost life the swings restart 35 px further on for each one reached on this
	    // level, since swingCount is cleared only at the intro.
	    objectX[0] = swingCount * 35;
	    objectX[1] = objectX[0] + 70;
	    objectType[0] = 12;
	    objectType[1] = 13;
	    objectAux[0] = 13;
	    objectAux[1] = 17;
	    // The player starts hanging from swing 0.
	    selectedIndex = 0;
	    playerAction = ACTION_STAND;
	    break;

	}
    }

    /**
     * Draws two black bars closing from top and bottom, then takes a life and either ends the game
     * or restarts the level further back.
     */
    void updateTransition() {
	// The first frame only plays the sound; the next frame draws at row 0.
	if (wipeHeight < 0) {
	    wipeHeight = 0;
	    playSound(sfxTransition);
	} else if (wipeHeight > (screenHeight >> 1)) {
	    lives--;
	    if (lives <= 0) {
                state = STATE_GAME_OVER;
		insertScore(score);
		wipeHeight = -1;
		return;
	    }
            state = STATE_GAME;
	    playerAction = ACTION_IDLE;
	    // The player restarts 200 px back, except on level 4, where initLevel positions the
	    // swings.
	    if (currentLevel != 4) {
		playerX -= 200;
	    }
	    {
		// Uses the same 256-px pot spacing as updateFireRingLevel. If the respawn point on level
		// 0 falls on a pot, the player is moved 20 px further back.
		int fx = ((((playerX - 30) >>> 8) * 256) + 128);
		if (currentLevel == 0 && fx >= playerX - 5 && fx <= playerX
		    + 10) {
		    playerX -= 20;
		}
	    }
	    if (playerX < 0) {
		playerX = 0;
	    }
	    frameIndex = 0;
	    playerY = levelStartY[currentLevel];
	    wipeHeight = -1;
	    initLevel();
	    return;
	} else {
	    graphics.setColor(0x000000);
	    graphics.fillRect(0, wipeHeight, screenWidth, 4);
	    graphics.fillRect(0, screenHeight - wipeHeight - 4,
		    screenWidth, 4);
	    wipeHeight += 4;
	}
    }

    /**
     * Draws the title art once, then blinks the text over it for 14 frames before returning to the
     * title.
     */
    void updateGameOver() {
	if (timer == 0) {
	    timer = 15;
	    drawTitleBackground();
	    return;
	}
	timer--;
	if (timer == 0) {
            state = STATE_TITLE;
	    return;
	}
	{
	    graphics.setColor(0xffffff - (192 * (((int) frameCount) & 1)));
	    graphics.drawString("游戏结束", screenWidth / 2,
		    screenHeight - 45, Graphics.HCENTER | Graphics.TOP);
	    return;
	}
    }

    /**
     * Adds the points at once; the popup only shows them.
     */
    void showScorePopup(int delta) {
	score += delta;
	popupTimer = 15;
	popupValue = delta;
    }

    /**
     * Linear search of the ids already recorded for this jump; a new id goes at comboCount, which
     * is then increased.
     */
    void recordTouchedId(int id) {
	for (int i = 0; i < comboCount; i++) {
	    if (touchedIds[i] == id) {
		return;
	    }
	}
	touchedIds[comboCount++] = id;
    }

    /**
     * Splits the text into lines that fit the box and records each line's start and length, then
     * works out how many lines fit the height.
     */
    void initTextBox(String msg, int x, int y, int width, int height) {
	boxX = x;
	boxY = y;
	scrollOffset = 0;
	boxWidth = width;
	boxHeight = height;

	// Ten pixels are kept on the right for the scroll bar.
	boxWidth -= 10;
	
	pageText = msg;
	int lineIndex = 0;
	int len = pageText.length();
	int spos = 0;
	// The arrays start at 1.5 times the text length and grow by 64 entries when full.
	lineLengths = new short[len * 3 / 2];
	lineStarts = new short[len * 3 / 2];
	// Scanning stops once fewer than five characters remain.
	while (spos < len - 4) {
	    if (lineIndex >= lineLengths.length) {
		short[] tmp = new short[lineIndex + 64];
		for (int i2 = 0; i2 < lineIndex; i2++) {
		    tmp[i2] = lineLengths[i2];
		}
		lineLengths = tmp;

		tmp = new short[lineIndex + 64];
		for (int i2 = 0; i2 < lineIndex; i2++) {
		    tmp[i2] = lineStarts[i2];
		}
		lineStarts = tmp;
	    }
	    lineStarts[lineIndex] = (short) spos;
	    int lineLen = 1;
	    char lc = '\0';
	    // A line grows until it is too wide or its last character is a newline, but never past two
	    // characters before the end. For "ab\ncd", the newline stops the scan at length 3, so the
	    // line is "ab" and the next starts at "c".
	    while (lineLen < len - spos - 1) {
		int sw = font.substringWidth(pageText, spos, lineLen);
		if (sw > boxWidth) {
		    break;
		}
		lc = pageText.charAt(spos + lineLen - 1);
		if (lc == '\n') {
		    break;
		}
		lineLen++;
	    }
	    // Drops the character that broke the loop; for a newline, spos also skips it.
	    lineLen--;
	    if (lineLen >= len - spos) {
		break;
	    }
	    if (lc == '\n') {
		lineLengths[lineIndex] = (short) lineLen;
		spos += lineLen;
		spos++;
	    } else {
		spos += lineLen;
		lineLengths[lineIndex] = (short) lineLen;
	    }
	    lineIndex++;
	}
	lineCount = lineIndex;
	// Two pixels of spacing per line; a box too short for one line still shows one.
	lineHeight = font.getHeight() + 2;
	visibleLines = boxHeight / lineHeight;
	if (visibleLines < 1) {
	    visibleLines = 1;
	}
    }

    void resetTextBox() {
	pageText = null;
	lineLengths = null;
	lineStarts = null;
	lineCount = 0;
    }

    /**
     * Draws the visible lines, the scroll bar and a bevelled frame.
     */
    public void drawTextBox(Graphics g, int color) {
	int y = boxY;
	g.setColor(color);
	for (int i = 0; i < visibleLines; i++) {
	    // Lines starting with '[' are drawn in blue, all others in black.
	    if (pageText.charAt(lineStarts[scrollOffset + i]) == '[') {
		g.setColor(0x0000ff);
	    } else {
		g.setColor(0x000000);
	    }
	    if (i + scrollOffset < lineCount) {
		g.drawSubstring(pageText, lineStarts[scrollOffset + i],
			lineLengths[scrollOffset + i], boxX + 1, y,
			Graphics.LEFT | Graphics.TOP);
	    } else {
		break;
	    }
	    y += lineHeight;
	}

	g.setColor(0xc0c0ff);
	g.fillRect(boxX + boxWidth + 1, boxY, 8, boxHeight);

	g.setColor(0x4040ff);
	// The thumb's size and position are proportional: 40 lines, 10 visible, a 108-px box and
	// offset 10 give a 27-px thumb 27 px down.
	if (lineCount <= visibleLines) {
	    g.fillRect(boxX + boxWidth + 1, boxY, 8, boxHeight);
	} else {

	    y = boxY + scrollOffset * boxHeight / lineCount;
	    int h = visibleLines * boxHeight / lineCount;
	    g.fillRect(boxX + boxWidth + 1, y, 8, h);
	}

	g.setColor(0x7f7f7f);
	g.drawLine(boxX, boxY, boxX, boxY + boxHeight);
	g.drawLine(boxX, boxY, boxX + boxWidth, boxY);

	g.setColor(0xffffff);
	g.drawLine(boxX + boxWidth, boxY + boxHeight - 1, boxX, boxY
		+ boxHeight - 1);
	
	g.drawLine(boxX + boxWidth, boxY + boxHeight, boxX + boxWidth, boxY);
    }

    
    public void scrollUp() {
	if (scrollOffset > 0) {
	    scrollOffset--;
	}
    }

    
    /**
     * The last offset still shows a full box of lines.
     */
    public void scrollDown() {
	if (scrollOffset < lineCount - visibleLines) {
	    scrollOffset++;
	}
    }

    /**
     * Fills defaults first (no scores, sound on), so an absent, short or unreadable record leaves
     * them in place.
     */
    void loadRecords() {
	scores = new int[10];
	scoreYears = new short[10];
	scoreMonths = new byte[10];
	scoreDays = new byte[10];
	scoreHours = new byte[10];
	scoreMinutes = new byte[10];
	soundOn = 1;
	RecordStore rs = null;
	DataInputStream dis;
	byte[] data;
	try {
	    rs = RecordStore.openRecordStore("save", true);
	    if (rs.getNumRecords() < 1) {
		rs.closeRecordStore();
		return;
	    }

	    data = rs.getRecord(1);
	    rs.closeRecordStore();
	    // The layout is an int plus ten entries of int, short and four bytes, 104 bytes in all;
	    // shorter records are ignored.
	    if (data == null || data.length < 90) {
		return;
	    }
	    dis = new DataInputStream(new ByteArrayInputStream(data));
	    soundOn = dis.readInt();
	    for (int i = 0; i < 10; i++) {
		scores[i] = dis.readInt();
		scoreYears[i] = dis.readShort();
		scoreMonths[i] = dis.readByte();
		scoreDays[i] = dis.readByte();
		scoreHours[i] = dis.readByte();
		scoreMinutes[i] = dis.readByte();

	    }
		} catch (Exception e) {
    System.out.println("err");
	    if (rs != null) {
		try {
		    rs.closeRecordStore();
		} catch (Exception e2) {
		}
	    }
}
	return;
    }

    /**
     * Inserts a positive score into the descending list with the current date and time, drops the
     * tenth entry, and saves.
     */
    void insertScore(int points) {
	if (points <= 0) {
	    return;
	}
	int i = 0;
	// Stops at the first entry not greater, so a new 300 goes ahead of older 300s.
	while (i < 10 && scores[i] > points) {
	    i++;
	}

	if (i >= 10) {
	    return;
	}

	// Shifts entries down from the bottom so none is overwritten before it is copied.
	for (int j = 9; j > i; j--) {
	    scores[j] = scores[j - 1];
	    scoreYears[j] = scoreYears[j - 1];
	    scoreMonths[j] = scoreMonths[j - 1];
	    scoreDays[j] = scoreDays[j - 1];
	    scoreHours[j] = scoreHours[j - 1];
	    scoreMinutes[j] = scoreMinutes[j - 1];
	}
	
	scores[i] = points;
       Calendar date = Calendar.getInstance();
	scoreYears[i] =(short)date.get(Calendar.YEAR);
	// Calendar.MONTH counts from 0, so 1 is added.
	scoreMonths[i] =(byte)( 1+date.get(Calendar.MONTH));
	scoreDays[i] =(byte)(  date.get(Calendar.DAY_OF_MONTH));

	scoreHours[i] =(byte)( date.get(Calendar.HOUR_OF_DAY));
	scoreMinutes[i] =(byte)( date.get(Calendar.MINUTE));

	saveRecords();

    }

    /**
     * Writes the same layout loadRecords reads, into record 1; errors are ignored.
     */
    void saveRecords() {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	DataOutputStream dos = new DataOutputStream(baos);

	try {
	    dos.writeInt(soundOn);

	    for (int i = 0; i < 10; i++) {
		dos.writeInt(scores[i]);
		dos.writeShort(scoreYears[i]);
		dos.writeByte(scoreMonths[i]);
		dos.writeByte(scoreDays[i]);
		dos.writeByte(scoreHours[i]);
		dos.writeByte(scoreMinutes[i]);

	    }
	    byte[] data = baos.toByteArray();
	    RecordStore rs = RecordStore.openRecordStore("save", true);
	    // Record 1 is created on the first save and overwritten after that.
	    if (rs.getNumRecords() < 1) {
		rs.addRecord(data, 0, data.length);
	    } else {
		rs.setRecord(1, data, 0, data.length);
	    }
	    rs.closeRecordStore();
	} catch (Exception e) {

	}
    }

    /**
     * Plays a sound once at full gain, stopping the current one first when getState reports 0.
     */
    void playSound(byte[] newSound) {
	if ((soundOn & 1) == 0) {
	    return;
	}
	if (sound.getState() == 0) {
	    sound.stop();
	}
	// The Sound object is released and set up again only for a different array, compared by
	// reference.
	if (newSound != currentSound) {
	    sound.release();
	    sound.init(newSound, 1);
	    currentSound = newSound;
	}
	sound.setGain(255);
	sound.play(1);
    }

}
