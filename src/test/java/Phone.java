/*
 * start() runs the ranking server on a free port and points a copy of circus.jad at it. It then
 * boots GameMidlet with an in-memory RMS and pauses the loop once the title shows. From then on,
 * frame() and the helpers built on it advance the game by calling paint on an off-screen Image the
 * size of the canvas, which pixel() reads back. current, text, waitForTitle and command drive the
 * LCDUI screens that the ranking page opens.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;

/**
 * Starts the ranking stand-in on a free loopback port and GameMidlet in MicroEmulator's headless
 * host, once per test JVM, and drives the phone as its user does.
 */
class Phone {

    static GameMidlet midlet;
    static GameCanvas game;
    static Image screen;

    static synchronized void start() throws Exception {
	if (midlet != null) {
	    return;
	}
	// Port 0 lets the system pick a free port, which is read back from the bound address.
	int port = RankServer.start(0).getAddress().getPort();
	// Only the Rank-Server-URL line changes, and the temporary copy is deleted when the JVM exits.
	List<String> jad = Files.readAllLines(Paths.get("circus.jad"), StandardCharsets.UTF_8).stream()
	    .map(l -> l.startsWith("Rank-Server-URL:") ? "Rank-Server-URL: http://127.0.0.1:" + port + "/MIDletServer/" : l)
	    .collect(Collectors.toList());
	File file = File.createTempFile("circus", ".jad");
	file.deleteOnExit();
	Files.write(file.toPath(), jad, StandardCharsets.UTF_8);
	Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet",
	    "--propertiesjad", file.getPath() });
	midlet = (GameMidlet) GameMidlet.midletInstance;
	game = midlet.game;
	// The game's own loop shows the splash and the title; then it is paused so each test steps frames.
	waitFor(() -> game.state == GameCanvas.STATE_TITLE && game.lifeIcon != null);
	hold();
	// paint draws into this image and not onto the emulator's screen, so pixels can be read after
	// each frame.
	screen = Image.createImage(game.getWidth(), game.getHeight());
    }

    static void hold() throws InterruptedException {
	midlet.pauseApp();
	// The sleep gives the loop time to stop before a test paints on its own.
	Thread.sleep(700);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
	// Polls every 100 ms for about 10 s at most, then fails through the assertion if the condition
	// still does not hold.
	for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
	    Thread.sleep(100);
	}
	assertTrue(condition.getAsBoolean());
    }

    /** One frame of the game, with the given game action (or soft key code) pressed before it. */
    static void frame(int key) {
	// Negative values are raw key codes, such as the soft keys -6 and -7, and are passed as they
	// are. Positive values are game actions mapped to this device's key code, and 0 presses
	// nothing.
	if (key < 0) {
	    game.keyPressed(key);
	} else if (key > 0) {
	    game.keyPressed(game.getKeyCode(key));
	}
	game.paint(screen.getGraphics());
    }

    static void frames(int count) {
	for (int i = 0; i < count; i++) {
	    frame(0);
	}
    }

    static int pixel(int x, int y) {
	int[] rgb = new int[1];
	screen.getRGB(rgb, 0, 1, x, y, 1, 1);
	// Drops the alpha byte, so results compare with plain RGB such as 0xffffff.
	return rgb[0] & 0xffffff;
    }

    /** From the title, FIRE and the intro's frames, to the first frame of play. */
    static void newGame() {
	game.state = GameCanvas.STATE_TITLE;
	frame(Canvas.FIRE);
	frames(21);
    }

    static void menu(int index) {
	// The left soft key opens the menu unless it is already open. The DOWN loop ends only if DOWN
	// can reach index from the current item, and FIRE then chooses it.
	if (game.state != GameCanvas.STATE_MENU) {
	    frame(-6);
	}
	while (game.menuIndex != index) {
	    frame(Canvas.DOWN);
	}
	frame(Canvas.FIRE);
    }

    static Displayable current() {
	return Display.getDisplay(midlet).getCurrent();
    }

    static String text(Displayable d) {
	// Gives the text of a Form's first item when that item is a StringItem, else null; the ranking
	// forms show their answers this way.
	return d instanceof Form && ((Form) d).size() > 0 && ((Form) d).get(0) instanceof StringItem
	    ? ((StringItem) ((Form) d).get(0)).getText() : null;
    }

    static void waitForText(String text) throws InterruptedException {
	waitFor(() -> text.equals(text(current())));
    }

    static void waitForTitle(String title) throws InterruptedException {
	waitFor(() -> current() != null && title.equals(current().getTitle()));
    }

    /** Presses the command with this label on the current screen, as its soft key does. */
    static void command(String label) {
	// Looks the label up among the commands the emulator shows for the current screen and calls
	// the listener as the soft key would.
	DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
	for (Object ui : access.getCurrentUI().getCommandsUI()) {
	    Command c = ((CommandUI) ui).getCommand();
	    if (c.getLabel().equals(label)) {
		access.commandAction(c, access.getCurrent());
		return;
	    }
	}
	throw new AssertionError("no command " + label + " on " + access.getCurrent().getTitle());
    }
}
