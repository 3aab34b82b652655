/*
 * Drives GameCanvas frame by frame through the splash, title, level intro, play, level clear, hit
 * transition, game over, menu pages and sound. All tests share the one game that Phone.start()
 * leaves paused. In that game each frame() call is one paint after an optional key press. Tests
 * therefore set game.state, the player position and the object arrays directly, then step frames
 * and read fields or screen pixels. State carries over between tests, so most of them begin from
 * newGame() or act(n). Helpers such as hitByPot and loseLastLife build common situations.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GameTest extends Phone {

    @BeforeClass
    public static void startPhone() throws Exception {
	start();
    }

    static void parkObjects() {
	// Moves every obstacle far past any x the player reaches in these tests, so only objects a
	// test places afterwards can touch the player.
	Arrays.fill(game.objectX, 999999999);
    }

    /** Plays frames until the state changes, at most limit of them. */
    static void framesWhile(int state, int limit) {
	// Ends as soon as the state differs. Afterwards game.state is either the next state or still
	// the given one if limit frames ran out, and callers assert which.
	for (int i = 0; i < limit && game.state == state; i++) {
	    frame(0);
	}
    }

    /** In act 1, the player stands on the fire pot at x 128 and is hit. */
    static void hitByPot() {
	parkObjects();
	game.playerX = 120;
	frame(0);
	assertEquals(GameCanvas.ACTION_HIT, game.playerAction);
	// The hit plays out in the game state, and within 20 frames it must hand over to the
	// transition.
	framesWhile(GameCanvas.STATE_GAME, 20);
	assertEquals(GameCanvas.STATE_TRANSITION, game.state);
    }

    static void loseLastLife(int score) {
	newGame();
	game.score = score;
	// With one life left, the transition after the hit ends in game over instead of a restart; by
	// then the score is in the table.
	game.lives = 1;
	hitByPot();
	framesWhile(GameCanvas.STATE_TRANSITION, 60);
	assertEquals(GameCanvas.STATE_GAME_OVER, game.state);
    }

    @Test
    public void startShowsThreeSplashLogosThenTheTitle() {
	assertSame(game, current());
	assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), game.getHeight());
	// Restarting the splash with frameCount at 0 lets the logo frames be compared with fixed
	// numbers.
	game.state = GameCanvas.STATE_SPLASH;
	GameCanvas.frameCount = 0;
	List<Long> logos = new ArrayList<>();
	for (int i = 0; i < 25; i++) {
	    // The whole image is filled first, so a logo counts only if this frame drew it: grey at
	    // the centre and white at the corner.
	    screen.getGraphics().fillRect(0, 0, game.getWidth(), game.getHeight());
	    // The count is read before painting, so logos holds the count at which each logo frame
	    // began, here 1, 6 and 12.
	    long f = GameCanvas.frameCount;
	    frame(0);
	    if (pixel(game.getWidth() / 2, game.getHeight() / 2) == 0xc0c0c0 && pixel(0, 0) == 0xffffff) {
		logos.add(f);
	    }
	}
	assertEquals(Arrays.asList(1L, 6L, 12L), logos);
	assertEquals(GameCanvas.STATE_TITLE, game.state);
    }

    @Test
    public void fireStartsTheFirstActAndItsGoalLeadsToTheSecond() {
	game.state = GameCanvas.STATE_TITLE;
	// FIRE on the title opens the level intro, and 21 frames later play has begun.
	frame(Canvas.FIRE);
	assertEquals(GameCanvas.STATE_LEVEL_INTRO, game.state);
	frames(21);
	assertEquals(GameCanvas.STATE_GAME, game.state);
	assertEquals(0, game.currentLevel);
	// The single RIGHT press keeps the player walking. The three following frames add 6, so the
	// player moves 2 px per frame.
	frame(Canvas.RIGHT);
	int x = game.playerX;
	frames(3);
	assertEquals(x + 6, game.playerX);
	parkObjects();
	game.playerX = 1456;
	// The player is still walking right, so UP gives a forward jump; from x 1456 it ends on the
	// act's goal.
	frame(Canvas.UP);
	assertEquals(GameCanvas.ACTION_JUMP_FORWARD, game.playerAction);
	framesWhile(GameCanvas.STATE_GAME, 30);
	assertEquals(GameCanvas.STATE_LEVEL_CLEAR, game.state);
	framesWhile(GameCanvas.STATE_LEVEL_CLEAR, 30);
	// One frame after the clear screen ends, the next intro starts, with currentLevel and
	// levelIndex both 1.
	frame(0);
	assertEquals(GameCanvas.STATE_LEVEL_INTRO, game.state);
	assertEquals(1, game.currentLevel);
	assertEquals(1, game.levelIndex);
	frames(20);
    }

    @Test
    public void aHitWipesAndCostsALifeAndTheLastEndsTheGame() {
	newGame();
	hitByPot();
	frames(2);
	// Two frames into the transition, the wipe already covers the bottom-centre pixel in black.
	assertEquals(0, pixel(game.getWidth() / 2, game.getHeight() - 1));
	framesWhile(GameCanvas.STATE_TRANSITION, 60);
	assertEquals(GameCanvas.STATE_GAME, game.state);
	assertEquals(2, game.lives);
	// After the transition, play resumes from x 0 with one life fewer.
	assertEquals(0, game.playerX);
	// loseLastLife starts a new game itself, so the lives left here do not matter.
	loseLastLife(100);
	framesWhile(GameCanvas.STATE_GAME_OVER, 30);
	assertEquals(GameCanvas.STATE_TITLE, game.state);
	// The next game's first hit wipes again before a life goes.
	newGame();
	hitByPot();
	frames(2);
	assertEquals(GameCanvas.STATE_TRANSITION, game.state);
	assertEquals(3, game.lives);
    }

    @Test
    public void gameOverPutsTheScoreInTheTableKeptInRms() throws Exception {
	loseLastLife(9876);
	assertEquals(9876, game.scores[0]);
	// The table is record 1 of the store "save", and only its length of 104 bytes is checked.
	RecordStore rs = RecordStore.openRecordStore("save", false);
	assertEquals(104, rs.getRecord(1).length);
	rs.closeRecordStore();
	// Clearing scores and reloading shows that the value comes back from RMS, not from the live
	// array.
	game.scores = null;
	game.loadRecords();
	assertEquals(9876, game.scores[0]);
	framesWhile(GameCanvas.STATE_GAME_OVER, 30);
	// Item 4 opens the ranking page. Its text begins with first place, the score and today's date
	// as year-month-day; the date parts are plain ints, so there are no leading zeros.
	menu(4);
	frame(0);
	Calendar now = Calendar.getInstance();
	assertTrue(game.rankingText, game.rankingText.startsWith("[第1名] 9876分\n" + now.get(Calendar.YEAR) + "-"
	    + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + " "));
	// -7 is the right soft key, which leaves the page for the title.
	frame(-7);
	assertEquals(GameCanvas.STATE_TITLE, game.state);
    }

    @Test
    public void helpWrapsAndScrollsAndAboutReturns() {
	game.state = GameCanvas.STATE_TITLE;
	menu(6);
	frame(0);
	assertEquals(GameCanvas.STATE_HELP, game.state);
	// The help text has more lines than fit, so scrolling has room, and every wrapped line must
	// fit within boxWidth.
	assertTrue(game.lineCount > game.visibleLines);
	for (int i = 0; i < game.lineCount; i++) {
	    assertTrue(game.font.substringWidth(game.pageText, game.lineStarts[i], game.lineLengths[i]) <= game.boxWidth);
	}
	frame(Canvas.DOWN);
	frame(Canvas.DOWN);
	frame(Canvas.UP);
	assertEquals(1, game.scrollOffset);
	// lineCount DOWN presses are more than enough. The offset stops at lineCount - visibleLines,
	// which keeps the last line at the bottom of the box.
	for (int i = 0; i < game.lineCount; i++) {
	    frame(Canvas.DOWN);
	}
	assertEquals(game.lineCount - game.visibleLines, game.scrollOffset);
	frame(Canvas.FIRE);
	assertEquals(GameCanvas.STATE_TITLE, game.state);
	// Item 5 shows the about text through the same page fields; leaving it clears pageText.
	menu(5);
	frame(0);
	assertEquals(game.aboutText, game.pageText);
	frame(-7);
	assertEquals(GameCanvas.STATE_TITLE, game.state);
	assertEquals(null, game.pageText);
    }

    @Test
    public void soundIsSilentWhileItIsOff() {
	game.soundOn = 1;
	game.state = GameCanvas.STATE_TITLE;
	game.titleTuneStarted = 0;
	// With sound on, the title starts its tune, and state 0 is the playing state of the Sound
	// class.
	frame(0);
	assertSame(GameCanvas.bgmMenu, game.currentSound);
	assertEquals(0, game.sound.getState());
	// Item 2 toggles soundOn, here from 1 to 0. Item 0 closes the menu and goes back to where it
	// was opened.
	menu(2);
	assertEquals(0, game.soundOn);
	menu(0);
	newGame();
	parkObjects();
	frame(Canvas.RIGHT);
	frame(Canvas.UP);
	assertEquals(GameCanvas.ACTION_JUMP_FORWARD, game.playerAction);
	// While sound is off, a jump does not switch currentSound, which still holds the title tune.
	assertSame(GameCanvas.bgmMenu, game.currentSound);
	menu(2);
	menu(0);
	// Sound is back on; the 20 frames let the first jump end, so the next UP plays sfxJump.
	frames(20);
	frame(Canvas.UP);
	assertSame(GameCanvas.sfxJump, game.currentSound);
	assertEquals(0, game.sound.getState());
    }

    @Test
    public void pauseHoldsTheLoopAndResumeMakesTheCanvasCurrent() throws Exception {
	long frame = GameCanvas.frameCount;
	Thread.sleep(800);
	// Phone.start() paused the loop, so no frame runs in 800 ms.
	assertEquals(frame, GameCanvas.frameCount);
	Form other = new Form("other");
	// Another screen and then startApp must make the canvas current again and restart its loop,
	// seen as frameCount rising by more than 3.
	Display.getDisplay(midlet).setCurrent(other);
	waitFor(() -> current() == other);
	midlet.startApp();
	waitFor(() -> GameCanvas.frameCount > frame + 3 && current() == game);
	// Pausing again lets later tests in this JVM step frames alone.
	hold();
	long held = GameCanvas.frameCount;
	Thread.sleep(800);
	assertEquals(held, GameCanvas.frameCount);
    }

    /** Sets up act n (0-4) from its intro, with the obstacles parked. */
    static void act(int n) {
	newGame();
	// The intro's frames move on to the next act, so starting it from levelIndex n - 1 plays act
	// n.
	game.levelIndex = n - 1;
	game.state = GameCanvas.STATE_LEVEL_INTRO;
	frames(21);
	assertEquals(n, game.currentLevel);
	parkObjects();
    }

    @Test
    public void actTwoHitsARaisedMonkeyAtTheHeightItDrawsThePlayer() {
	act(1);
	game.playerX = 500;
	// A monkey (type 6) 5 px from a ball (type 5) is drawn 10 px higher.
	game.objectType[0] = 6;
	game.objectX[0] = 504;
	game.objectType[1] = 5;
	game.objectX[1] = 495;
	// The player is mid-jump at frameIndex 12, which this frame takes to 11. The hit shows that
	// the monkey collides at its raised drawn height.
	game.playerAction = GameCanvas.ACTION_JUMP_UP;
	game.frameIndex = 12;
	frame(0);
	assertEquals(-10, game.objectOffsetY[0]);
	assertEquals(11, game.frameIndex);
	assertEquals(GameCanvas.ACTION_HIT, game.playerAction);
    }

    @Test
    public void eachActsGoalLeadsToTheNextAndTheSixthIsTheFirstAgain() {
	// Acts 2 and 3: a forward jump from x 1470 lands on the goal.
	for (int n = 1; n <= 2; n++) {
	    act(n);
	    game.playerX = 1470;
	    game.objectX[0] = 1466;
	    frame(Canvas.RIGHT);
	    frame(Canvas.UP);
	    framesWhile(GameCanvas.STATE_GAME, 30);
	    assertEquals(GameCanvas.STATE_LEVEL_CLEAR, game.state);
	}
	// Act 4 ends past the goal.
	act(3);
	// At x 1620, past the goal, act 4 clears with no key pressed.
	game.playerX = 1620;
	framesWhile(GameCanvas.STATE_GAME, 10);
	assertEquals(GameCanvas.STATE_LEVEL_CLEAR, game.state);
	// Act 5 ends on the floor beyond the last swing.
	act(4);
	game.objectAux[0] = 0;
	frame(Canvas.UP);
	framesWhile(GameCanvas.STATE_GAME, 20);
	assertEquals(GameCanvas.STATE_LEVEL_CLEAR, game.state);
	framesWhile(GameCanvas.STATE_LEVEL_CLEAR, 30);
	frame(0);
	// levelIndex 5 maps back to currentLevel 0, so the sixth act is the first again.
	assertEquals(5, game.levelIndex);
	assertEquals(0, game.currentLevel);
	frames(20);
    }

    @Test
    public void bonusesAddToTheScore() {
	// Act 1: a jump above the bonus ring pays 200, once.
	act(0);
	game.playerX = 300;
	frame(Canvas.RIGHT);
	frame(Canvas.UP);
	// A type 2 ring is placed 34 px ahead of the jumping player. Paying it turns it into type 3,
	// so over the 16 frames the 200 is paid once.
	game.objectType[0] = 2;
	game.objectX[0] = game.playerX + 34;
	game.score = 0;
	frames(16);
	assertEquals(200, game.score);
	assertEquals(3, game.objectType[0]);
	// Act 2: a jump over three monkeys pays 400 on landing.
	act(1);
	game.playerX = 500;
	// Monkeys at 508, 516 and 524, 8 px apart, are all cleared by one jump up from 500.
	for (int i = 0; i < 3; i++) {
	    game.objectType[i] = 6;
	    game.objectX[i] = 508 + 8 * i;
	}
	game.score = 0;
	frame(Canvas.UP);
	framesWhile(GameCanvas.STATE_GAME, 12);
	// The bonus is paid on landing, back in ACTION_IDLE, and popupValue shows the same 400.
	assertEquals(GameCanvas.ACTION_IDLE, game.playerAction);
	assertEquals(400, game.score);
	assertEquals(400, game.popupValue);
    }

    @Test
    public void scoreTableKeepsTheTenBestAndANewScoreAboveAnEqualOne() {
	game.loadRecords();
	for (int i = 0; i < 10; i++) {
	    // The table starts as 1000, 900 ... 100, all with scoreMinutes 99. A fresh insert always
	    // gets less than 60, so 99 marks an old entry.
	    game.scores[i] = 1000 - 100 * i;
	    game.scoreMinutes[i] = 99;
	}
	// 50 and 0 are below the lowest entry, 100. 500 goes in at index 5 above the old 500, which
	// moves to 6, and 100 drops off, so index 9 becomes 200.
	game.insertScore(50);
	game.insertScore(0);
	game.insertScore(500);
	// Reloading checks what insertScore stored, not the live arrays.
	game.loadRecords();
	assertEquals(500, game.scores[5]);
	assertEquals(500, game.scores[6]);
	assertTrue(game.scoreMinutes[5] < 60);
	assertEquals(99, game.scoreMinutes[6]);
	assertEquals(200, game.scores[9]);
    }
}
