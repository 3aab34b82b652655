/*
 * Drives the ranking screens against the server that Phone started. The game's ranking page hands
 * over from the canvas to LCDUI screens: a first-use confirmation, the 菜单 list, and forms for 注册,
 * 登录, 发送分数 and 查询排行. Helpers fill TextFields by position, press commands by label and wait for
 * titles or message text, because screens are not replaced at once; backToGame returns to the
 * canvas. Accounts stay in the server for the whole JVM, so each test registers its own name.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RankFormTest extends Phone {

    @BeforeClass
    public static void startPhone() throws Exception {
	start();
    }

    /** The 排行榜 page's left soft key. */
    static void openRanking() throws InterruptedException {
	// Waiting until the canvas is no longer current shows that a ranking screen has taken over.
	game.state = GameCanvas.STATE_RANKING;
	frame(-6);
	waitFor(() -> current() != game);
    }

    static void openMenu() throws InterruptedException {
	openRanking();
	// The confirmation appears only on first use, so it is accepted when present.
	if ("请您确认".equals(current().getTitle())) {
	    command("确定");
	}
	waitForTitle("菜单");
    }

    static void choose(String item) {
	List menu = (List) current();
	// Every item whose label matches is selected, then the choice is confirmed with 确定.
	for (int i = 0; i < menu.size(); i++) {
	    if (menu.getString(i).equals(item)) {
		menu.setSelectedIndex(i, true);
	    }
	}
	command("确定");
    }

    /** Fills the current form's fields in order and confirms it. */
    static void submit(String... values) {
	Form form = (Form) current();
	for (int i = 0; i < values.length; i++) {
	    ((TextField) form.get(i)).setString(values[i]);
	}
	command("确定");
    }

    static void backToGame() throws InterruptedException {
	backToGame("返回");
    }

    static void backToGame(String label) throws InterruptedException {
	command(label);
	waitFor(() -> current() == game);
	Thread.sleep(300);
    }

    static void register(String name, String password) throws InterruptedException {
	openMenu();
	choose("注册");
	waitForTitle("注册");
	// A name can be registered only once per JVM, since the server keeps its accounts; the e-mail
	// field is built from the name.
	submit(name, password, name + "@example.com");
	waitForText("注册成功!");
	command("返回");
	waitForTitle("注册");
	command("返回");
	waitForTitle("菜单");
	backToGame();
    }

    static void login(String name, String password, String answer) throws InterruptedException {
	openMenu();
	choose("登录");
	waitForTitle("登录");
	submit(name, password);
	waitForText(answer);
    }

    @Test
    public void firstUseAsksToConfirmTheNetworkCost() throws Exception {
	// Resetting firstUseRanker brings the confirmation back. 取消 returns to the game and the
	// question comes again; after 确定 it is not asked the next time.
	SaveManager.putBooleanSetting("firstUseRanker", true);
	openRanking();
	waitForTitle("请您确认");
	backToGame("取消");
	openRanking();
	waitForTitle("请您确认");
	command("确定");
	waitForTitle("菜单");
	backToGame();
	openRanking();
	waitForTitle("菜单");
	backToGame();
    }

    @Test
    public void registerNeedsANameAndAPasswordAndANewName() throws Exception {
	register("ann", "pw");
	openMenu();
	choose("注册");
	waitForTitle("注册");
	submit("", "pw");
	waitForText("请输入用户名");
	command("返回");
	waitForTitle("注册");
	submit("ann", "");
	waitForText("请输入口令");
	command("返回");
	waitForTitle("注册");
	waitForTitle("注册");
	// A name that is already taken fails even with a different password.
	submit("ann", "other");
	waitForText("注册失败，请再试!");
	command("返回");
	waitForTitle("注册");
	command("返回");
	waitForTitle("菜单");
	backToGame();
    }

    @Test
    public void loginChecksThePassword() throws Exception {
	register("bea", "pw");
	login("bea", "wrong", "登录失败");
	command("返回");
	waitForTitle("登录");
	submit("", "pw");
	waitForText("请输入用户名");
	command("返回");
	waitForTitle("登录");
	submit("bea", "pw");
	waitForText("登录成功");
	command("返回");
	waitForTitle("菜单");
	backToGame();
    }

    @Test
    public void submitNeedsALoginAndAScore() throws Exception {
	// A phone that has never logged in (no saved login state) is asked to.
	SaveManager.putSetting("RegisteredOrLogined", "");
	openMenu();
	// Without a login, the first menu entry is 注册.
	assertEquals("注册", ((List) current()).getString(0));
	choose("发送分数");
	waitForText("请先登录。如果您没有帐号请注册。");
	command("返回");
	backToGame();
	register("cal", "pw");
	// scores[0] is what 发送分数 sends, and 0 is refused with its own message.
	game.scores[0] = 0;
	login("cal", "pw", "登录成功");
	command("返回");
	waitForTitle("菜单");
	choose("发送分数");
	waitForText("您的分数为0，不能发送.");
	command("返回");
	backToGame();
	game.scores[0] = 300;
	openMenu();
	choose("发送分数");
	waitForText("发送成功!");
	command("返回");
	backToGame();
    }

    @Test
    public void queryListsThePlayersRankAndTheTopScores() throws Exception {
	register("dan", "pw");
	// 999999 is above the 300 that other tests send, so dan ranks first.
	game.scores[0] = 999999;
	openMenu();
	choose("发送分数");
	waitForText("发送成功!");
	command("返回");
	waitForTitle("菜单");
	choose("查询排行");
	waitForTitle("排行榜");
	List ranking = (List) current();
	// The first line is the player's rank. Each top score follows as rank, two spaces, name and
	// score.
	assertEquals("您排第1位", ranking.getString(0));
	assertEquals("1  dan 999999", ranking.getString(1));
	command("返回");
	waitForTitle("菜单");
	backToGame();
    }
}
