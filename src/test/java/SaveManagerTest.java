/*
 * Checks SaveManager against the phone's in-memory RMS: named string, boolean and int settings
 * overwritten by name, and the score record. A new SaveManager reads what an earlier one saved,
 * which shows that addScore writes through to storage.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SaveManagerTest extends Phone {

    @BeforeClass
    public static void startPhone() throws Exception {
	start();
    }

    @Test
    public void settingsAreKeptByNameAndOverwritten() {
	assertEquals("", SaveManager.getSetting("UserName"));
	assertTrue(SaveManager.getBooleanSetting("firstUseRanker"));
	assertEquals(0, SaveManager.getIntSetting("level"));
	SaveManager.putSetting("UserName", "eve");
	SaveManager.putSetting("Email", "eve@example.com");
	SaveManager.putSetting("UserName", "eva");
	SaveManager.putBooleanSetting("firstUseRanker", false);
	SaveManager.putIntSetting("level", 42);
	assertEquals("eva", SaveManager.getSetting("UserName"));
	assertEquals("eve@example.com", SaveManager.getSetting("Email"));
	assertFalse(SaveManager.getBooleanSetting("firstUseRanker"));
	assertEquals(42, SaveManager.getIntSetting("level"));
    }

    @Test
    public void scoreRecordKeepsTheBestFiveInOrder() {
	SaveManager saves = new SaveManager();
	// Six scores from 100 to 600, plus 50, leave only the five best, 600 down to 200, highest
	// first, each with a timestamp.
	for (int score = 100; score <= 600; score += 100) {
	    saves.addScore(score);
	}
	saves.addScore(50);
	SaveManager read = new SaveManager();
	for (int i = 0; i < 5; i++) {
	    assertEquals(600 - 100 * i, read.scores[i]);
	    assertTrue(read.timestamps[i] > 0);
	}
    }
}
