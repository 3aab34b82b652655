/*
 * Opens the menu with the left soft key (-6) and checks how the arrow keys move menuIndex and what
 * items 0 to 6 do, from the title and during play. Item 3 ends the MIDlet, so it comes last.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** In its own test JVM, since 退出 ends the MIDlet. */
public class MenuTest extends Phone {

    @BeforeClass
    public static void startPhone() throws Exception {
	start();
    }

    @Test
    public void menuMovesWithTheArrowsAndEachItemDoesItsJob() throws Exception {
	game.state = GameCanvas.STATE_TITLE;
	frame(-6);
	assertEquals(GameCanvas.STATE_MENU, game.state);
	int[] keys = { Canvas.DOWN, Canvas.RIGHT, Canvas.LEFT, Canvas.UP, Canvas.UP };
	// RIGHT and LEFT move by three items, 1 to 4 and back. UP from item 0 wraps to item 6.
	int[] items = { 1, 4, 1, 0, 6 };
	for (int i = 0; i < keys.length; i++) {
	    frame(keys[i]);
	    assertEquals(items[i], game.menuIndex);
	}
	menu(0);
	assertEquals(GameCanvas.STATE_TITLE, game.state);
	menu(1);
	assertEquals(GameCanvas.STATE_LEVEL_INTRO, game.state);
	assertEquals(3, game.lives);
	frames(21);
	frame(-6);
	menu(0);
	assertEquals(GameCanvas.STATE_GAME, game.state);
	int sound = game.soundOn;
	menu(2);
	assertEquals(sound ^ 1, game.soundOn);
	int[] pages = { GameCanvas.STATE_RANKING, GameCanvas.STATE_ABOUT, GameCanvas.STATE_HELP };
	for (int i = 0; i < pages.length; i++) {
	    menu(4 + i);
	    assertEquals(pages[i], game.state);
	    frame(Canvas.FIRE);
	    assertEquals(GameCanvas.STATE_GAME, game.state);
	}
	menu(3);
	waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
