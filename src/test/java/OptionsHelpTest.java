import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Options menu and its settings record, menu titles, and the text helpers of the message
 * screens. The job test runs first; the rule tests reuse its host (fonts, texts, trimmed menus).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsHelpTest {

    /**
     * Reuses whatever game is up and starts one only when none is.
     */
    private static void host() throws Exception {
        if (LineRider.gameScreen == null) {
            GameDriver.startToMenu(Files.createTempDirectory("home").toFile());
        }
    }

    @Test
    public void optionsJobCyclesBackgroundAndKeepsIt() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        GameDriver.startToMenu(home);
        // Options is the fifth main entry; Background the third option.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.ticks(15);
        assertEquals(1, MenuScreen.menuIndex);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN);
        // Background at saveBuffer[3] toggles 1, 0, 1, and its label is text 39 minus the value.
        // Three presses leave 1, which the restart must read back.
        int[] expected = {1, 0, 1};
        for (int i = 0; i < expected.length; i++) {
            GameDriver.press(GameDriver.FIRE);
            assertEquals(expected[i], GameResources.saveBuffer[3]);
            assertEquals(GameResources.getText(39 - expected[i]), MenuScreen.menuItems[2]);
        }
        // Back to the main menu, then Exit and its first entry.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.ticks(15);
        // One down from Options reaches Exit, a sub-menu (index 2) whose first entry quits.
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.ticks(15);
        assertEquals(2, MenuScreen.menuIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForExit();

        GameDriver.start(home);
        assertEquals(1, GameResources.saveBuffer[3]);
    }

    @Test
    public void rulesOptionLabelsAndMenuTitles() throws Exception {
        host();
        MenuScreen.menuIndex = 1;
        byte[] save = GameResources.saveBuffer;
        // Labels follow the bytes. Info is 42 + save[5], Grid 40 + save[4], Background 39 -
        // save[3]. This call gives 42, 41 and 39; the next gives 43, 40 and 38.
        save[3] = 0;
        save[4] = 1;
        save[5] = 0;
        MenuScreen.buildMenuItems();
        // Info, Grid, Background, Your name, About, Credits; the language entry is gone.
        String[] items = new String[6];
        int[] ids = {42, 41, 39, 44, 45, 46};
        for (int i = 0; i < ids.length; i++) {
            items[i] = GameResources.getText(ids[i]);
        }
        assertArrayEquals(items, MenuScreen.menuItems);
        save[3] = 1;
        save[4] = 0;
        save[5] = 1;
        MenuScreen.buildMenuItems();
        assertEquals(GameResources.getText(43), MenuScreen.menuItems[0]);
        assertEquals(GameResources.getText(40), MenuScreen.menuItems[1]);
        assertEquals(GameResources.getText(38), MenuScreen.menuItems[2]);

        // A sub-menu is titled by the entry that opens it; the main menu has none.
        int[][] titles = {{6, 34}, {2, 1}, {1, 35}};
        for (int i = 0; i < titles.length; i++) {
            MenuScreen.menuIndex = titles[i][0];
            MenuScreen.buildMenuItems();
            assertEquals(GameResources.getText(titles[i][1]), MenuScreen.title);
        }
        MenuScreen.menuIndex = 0;
        MenuScreen.buildMenuItems();
        assertNull(MenuScreen.title);
    }

    @Test
    public void rulesWrapTextAndReplaceAll() throws Exception {
        host();
        // w is the width of four x's in font 0.
        int w = GameResources.stringWidth("xxxx", 0);
        // Lines break at spaces and after a hyphen. An empty line between two newlines is kept,
        // and a word wider than w is cut into w-wide pieces.
        assertArrayEquals(new String[] {"aa bb", "cc"}, MenuScreen.wrapText("aa bb cc", GameResources.stringWidth("aa bb c", 0), 0));
        assertArrayEquals(new String[] {"xx-", "xxxx"}, MenuScreen.wrapText("xx-xxxx", w, 0));
        assertArrayEquals(new String[] {"a", "", "b c"}, MenuScreen.wrapText("a\n\nb c", w, 0));
        assertArrayEquals(new String[] {"a", "xxxx", "xxxx", "xx"}, MenuScreen.wrapText("a xxxxxxxxxx", w, 0));

        // Every occurrence is replaced, so "<n>2" becomes "12". Text with no match comes back
        // unchanged.
        assertEquals("1 of 12", GameResources.replaceAll("<n> of <n>2", "<n>", "1"));
        assertEquals("v1.1.12", GameResources.replaceAll("v<num>", "<num>", "1.1.12"));
        assertEquals("none", GameResources.replaceAll("none", "<n>", "x"));
    }
}
