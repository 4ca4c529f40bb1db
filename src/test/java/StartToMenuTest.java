import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Start, splash and intro, the main menu, and quitting through the Exit menu. */
public class StartToMenuTest {

    @Test
    public void startsReachesMenuAndExitsSavingSettings() throws Exception {
        // Both starts share this new temporary home, so the record read on restart can only come
        // from this run's exit.
        File home = Files.createTempDirectory("home").toFile();
        GameDriver.start(home);
        // The demo rider rides the intro track.
        int x = TrackScreen.pointPos[8];
        GameDriver.ticks(10);
        assertTrue(TrackScreen.pointPos[8] > x);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(2);
        assertEquals(0, MenuScreen.menuIndex);
        assertEquals(6, MenuScreen.menuItems.length);

        // Exit is the last entry; it opens the exit menu, whose first entry quits.
        GameDriver.press(GameDriver.UP, GameDriver.FIRE);
        GameDriver.ticks(15);
        assertEquals(2, MenuScreen.menuIndex);
        // Set just before quitting; after the restart the same value is expected back from the
        // saved record.
        GameResources.saveBuffer[4] = 1;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForExit();

        // A new start reads the settings record written on exit.
        GameDriver.start(home);
        assertEquals(1, GameResources.saveBuffer[4]);
    }
}
