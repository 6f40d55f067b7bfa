/*
 * Drives the game through Emu from its main menu to check the options, help, about and password
 * screens. Each step presses keys and then waits a bounded number of frames for GameCanvas static
 * fields to change. Each test starts with Emu.toMenu. The enter helper opens the password screen
 * itself and returns once the menu (state 4) is back, so several codes can be entered one after
 * another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's screens: options, help, about and the password. */
public class MenuTest {
    @Test
    public void soundOptionIsSavedAndRestored() throws Exception {
        Emu.toMenu();
        // The starting setting is read rather than assumed, because the loop below flips it once
        // and then flips it back, leaving it as found.
        boolean before = GameCanvas.soundOn;
        Emu.choose(3);
        Emu.until("the options menu opens on the sound item", 10, () -> GameCanvas.menuMode == 1 && GameCanvas.menuIndex == 0);
        // Two passes: the first expects !before and the second expects before. For example, if
        // sound starts on, the loop checks false, then true.
        for (boolean expected : new boolean[] {!before, before}) {
            Emu.press(Emu.FIRE);
            assertEquals("the sound item toggles sound", expected, GameCanvas.soundOn);
            // Label 0 goes with sound on and label 1 with sound off, so the visible option text
            // must follow the flag.
            assertEquals(GameCanvas.soundLabels[expected ? 0 : 1], GameCanvas.optionItems[0]);
            // what start-up loads from the record store XIII brings the saved setting back
            Emu.still(() -> {
                // Writing the opposite value first means the check below passes only if the load
                // really overwrote it.
                GameCanvas.soundOn = !expected;
                Emu.call("saveOrLoadRecord", false);
            });
            assertEquals("the saved sound setting is loaded", expected, GameCanvas.soundOn);
        }
        // RIGHT moves from the sound item to the back item, which FIRE then selects.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.until("the back item returns to the main menu", 10, () -> GameCanvas.gameState == 4 && GameCanvas.menuMode == 0);
    }

    @Test
    public void helpAndAboutPagesTurnAndLeave() throws Exception {
        // Each pair is {menu item, state it opens}. Item 5 opens state 13, which pages through
        // helpPage; item 4 opens state 6, which pages through creditsPage.
        int[][] screens = {{5, 13}, {4, 6}};
        for (int[] s : screens) {
            Emu.toMenu();
            Emu.choose(s[0]);
            Emu.until("menu item " + s[0] + " opens state " + s[1], 10, () -> GameCanvas.gameState == s[1]);
            // Four right-key presses give pages 1, 2 and 3, then wrap to 0, so each screen must
            // have exactly four pages.
            for (int page : new int[] {1, 2, 3, 0}) {
                Emu.press(Emu.SOFT_R);
                assertEquals("the right soft key turns the page",
                        page, s[1] == 13 ? GameCanvas.helpPage : GameCanvas.creditsPage);
            }
            Emu.press(Emu.SOFT_L);
            Emu.until("the left soft key leaves to the menu", 10, () -> GameCanvas.gameState == 4);
        }
    }

    /**
     * Must be called from the main menu. It selects item 2, waits for the password screen, and
     * sends each character of code as a key press.
     */
    private static void enter(String code) throws Exception {
        Emu.choose(2);
        Emu.until("the password screen opens", 10, () -> GameCanvas.gameState == 19);
        for (char c : code.toCharArray()) Emu.press(c);
        // a full code shows its result for a frame (and a wrong one for two seconds), then the menu
        Emu.until("the code returns to the menu", 40, () -> GameCanvas.gameState == 4);
    }

    @Test
    public void passwordScreenLeavesOnBackRefusesWrongCodesAnd1984UnlocksAll() throws Exception {
        Emu.toMenu();
        // Kept so the test can later show that a wrong code leaves the unlock level unchanged.
        int unlocked = GameCanvas.unlockedChapter;
        Emu.choose(2);
        Emu.until("the password screen opens", 10, () -> GameCanvas.gameState == 19);
        Emu.press(Emu.SOFT_L);
        Emu.until("the left soft key goes back to the menu", 10, () -> GameCanvas.gameState == 4);
        // Leaving without typing leaves the four underscores a fresh entry shows.
        assertEquals("____", GameCanvas.enteredCode);

        enter("1234");
        assertEquals("1234", GameCanvas.enteredCode);
        assertFalse("a wrong code gives no password mode", GameCanvas.passwordEntered[0]);
        assertEquals("a wrong code unlocks nothing", unlocked, GameCanvas.unlockedChapter);

        enter("1984");
        assertTrue("1984 turns on password mode", GameCanvas.passwordEntered[0]);
        assertEquals("1984 unlocks every chapter", 7, GameCanvas.unlockedChapter);
        // After the code, the selected chapter is 1.
        assertEquals(1, GameCanvas.chapter);
        // a chapter's start (resetPlayerState) then gives every weapon its 5000 rounds
        Emu.still(() -> Emu.call("resetPlayerState"));
        // Only weapons 1 to 3 are checked; weapon 0 is not part of this check.
        for (int w = 1; w < 4; w++) {
            assertTrue("weapon " + w + " is owned", GameCanvas.weaponOwned[w]);
            assertEquals(5000, GameCanvas.ammo[w]);
        }
    }
}
