/*
 * Plays chapter 1 through Emu as a player would, then moves into chapter 2. The methods run in
 * name order (a_ to h_) because later ones rely on state earlier ones leave, such as the unlock
 * and the saved chapter that g_ produces and h_ loads. Most tests start play with Emu.play, place
 * the hero with Emu.moveHero, press keys, and wait on GameCanvas fields with Emu.until under a
 * frame limit. Positions are fixed point with 8 fraction bits, so world x 40 is 40 << 8. Direct
 * writes to game fields go through Emu.still so no frame runs in between.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game played through chapter 1 into chapter 2, in order, as a player does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Actor type codes passed to Emu.actor along with a world x; the boss is looked up with -1.
     */
    static final int SOLDIER = 0x70002, FLAME = 0x270004, BOSS = 0x230019;

    @AfterClass
    public static void backToMenu() throws Exception {
        Emu.toMenu();
    }

    @Test
    public void a_newGameLoadsChapterOneAndPlaysAfterTheStory() throws Exception {
        Emu.toMenu();
        Emu.choose(1);
        // with more chapters unlocked, the chapter chooser comes first and offers chapter 1
        if (GameCanvas.gameState == 4 && GameCanvas.menuMode == 2) {
            assertEquals(1, GameCanvas.chapter);
            Emu.press(Emu.FIRE);
        }
        Emu.until("chapter 1 loads to its story screen (state 9)", 60, () -> GameCanvas.gameState == 9);
        assertEquals(1, GameCanvas.chapter);
        assertEquals(5, GameCanvas.lives);
        // currentStory indexes textLines, and chapter 1's story entry begins with its chapter
        // heading.
        assertTrue(GameCanvas.textLines[GameCanvas.currentStory].startsWith("第一章"));
        // the story ignores keys for its first frames
        assertTrue(GameCanvas.transitionDelay > 2);
        // FIRE is held for exactly one frame and then released, to show that a press made during
        // the delay does not leave the story.
        Emu.key(Emu.FIRE, true);
        Emu.frames(1);
        Emu.key(Emu.FIRE, false);
        assertEquals("a key during transitionDelay is ignored", 9, GameCanvas.gameState);
        Emu.intoPlay();
        Sprite hero = GameCanvas.currentHero;
        assertTrue(hero == GameCanvas.player1);
        // 40 and 176 are the player start written in the chapter 1 object data.
        assertEquals(40 << 8, hero.posX);
        assertEquals(176 << 8, hero.posY);
        assertEquals(5, hero.health);
        assertNotNull(Emu.actor(SOLDIER, 228));
    }

    @Test
    public void b_triggerShowsItsDialogOnce() throws Exception {
        Emu.play(1, false);
        // The hero starts left of the zone, so RIGHT must walk it in rather than the test placing
        // it there.
        Emu.moveHero(50, 176);
        Emu.down(Emu.RIGHT);
        Emu.until("walking into the zone at x 72 shows dialog 1 (state 18)", 20, () -> GameCanvas.gameState == 18);
        Emu.key(Emu.RIGHT, false);
        assertEquals(1, GameCanvas.dialogIndex);
        // A value of 1 in triggers[1] marks the first dialog as spent, which is what keeps it from
        // showing again below.
        assertEquals(1, GameCanvas.triggers[1]);
        int x = GameCanvas.currentHero.posX;
        Emu.frames(11);
        assertEquals("the dialog stays for 10 frames", 18, GameCanvas.gameState);
        assertEquals("the world stands still under it", x, GameCanvas.currentHero.posX);
        Emu.press(Emu.FIRE);
        Emu.until("a key closes the dialog", 3, () -> GameCanvas.gameState == 0);
        // Walking right for six more frames passes through the zone again after the dialog has
        // closed.
        Emu.hold(Emu.RIGHT, 6);
        assertEquals("the spent trigger shows nothing again", 0, GameCanvas.gameState);
    }

    @Test
    public void c_heroWalksJumpsClimbsAndFires() throws Exception {
        Emu.play(1, false);
        Sprite h = GameCanvas.currentHero;
        Emu.moveHero(140, 176);
        Emu.hold(Emu.LEFT, 5);
        assertEquals("walks 3 units a frame", 15, 140 - (h.posX >> 8), 6);
        assertTrue("faces left", (h.flags & 0x1000000) != 0);

        // A one-element array lets the lambda below record the lowest posY seen across frames; y
        // grows downward, so that is the top of the jump.
        int[] top = {176 << 8};
        Emu.down(Emu.UP);
        Emu.until("jumps", 3, () -> h.posY < 176 << 8);
        Emu.key(Emu.UP, false);
        Emu.until("lands", 30, () -> {
            top[0] = Math.min(top[0], h.posY);
            return h.posY == 176 << 8 && h.speedY == 0;
        });
        // Jump height is 176 minus the recorded top in world units, allowed within 6 of 37.
        assertEquals("a jump rises about 37 units", 37, 176 - (top[0] >> 8), 6);

        int shots = GameCanvas.stats[0];
        Emu.press(Emu.FIRE);
        assertEquals("a shot is counted", shots + 1, GameCanvas.stats[0]);

        // x 328 is on the chapter 1 ladder at x 320.
        Emu.moveHero(328, 176);
        Emu.down(Emu.UP);
        Emu.until("UP at the ladder climbs (state 5)", 3, () -> h.state == 5);
        // The counter is sampled as climbing begins: (176 - 96) / 4 = 20 frames, with a tolerance
        // of 2.
        int start = GameCanvas.frameCounter;
        Emu.until("climbs up to the platform top at 96", 30, () -> h.posY == 96 << 8 && h.state == 0);
        assertEquals("80 units at 4 a frame", 20, GameCanvas.frameCounter - start, 2);
        Emu.key(Emu.UP, false);
        // Twelve frames with no key held show that the hero stays on the ladder top rather than
        // falling.
        Emu.frames(12);
        assertEquals("stands on the ladder top", 96 << 8, h.posY);
        Emu.down(Emu.DOWN);
        Emu.until("DOWN at the ladder top climbs down", 3, () -> h.state == 5);
        Emu.until("climbs down to the floor", 30, () -> h.posY == 176 << 8 && h.state != 5);
        Emu.key(Emu.DOWN, false);
    }

    @Test
    public void d_soldierIsShotDead() throws Exception {
        Emu.play(1, false);
        // The actor exists from level load, so it can be looked up before it is on screen.
        Sprite soldier = Emu.actor(SOLDIER, 740);
        assertNotNull("the soldier at 740", soldier);
        // The hero is placed 24 units left of the soldier; one RIGHT press makes it face the
        // soldier so the shot goes right.
        Emu.moveHero(716, 176);
        Emu.press(Emu.RIGHT);
        Emu.until("the soldier is on screen", 5, () -> soldier.hasStatus(0));
        int kills = GameCanvas.stats[1];
        Emu.press(Emu.FIRE);
        // With 10 health and 5 per shot of weapon 0, exactly two shots kill it, and the kill
        // counter stats[1] confirms the second.
        Emu.until("a shot of weapon 0 takes 5 of its 10", 5, () -> soldier.health == 5);
        Emu.press(Emu.FIRE);
        Emu.until("the second shot kills it", 5, () -> GameCanvas.stats[1] == kills + 1);
        // Removal comes some frames after the death, so the test waits up to 15.
        Emu.until("the dead soldier is removed", 15, () -> !Emu.present(soldier));
    }

    @Test
    public void e_pauseMenuResumesTogglesSoundAndAsksBeforeTheMainMenu() throws Exception {
        Emu.play(1, false);
        Emu.press(Emu.SOFT_R);
        Emu.until("the right soft key pauses (state 5)", 3, () -> GameCanvas.gameState == 5 && GameCanvas.menuIndex == 0);
        // stats[5] is the played-time counter that the chapter report later reads.
        int played = GameCanvas.stats[5];
        Emu.frames(5);
        assertEquals("time in the pause menu is not played time", played, GameCanvas.stats[5]);
        Emu.press(Emu.FIRE);
        Emu.until("resume returns to play", 3, () -> GameCanvas.gameState == 0);

        Emu.press(Emu.SOFT_R);
        // The pause menu reopens on resume (index 0), and DOWN moves to the sound item at index 1.
        Emu.press(Emu.DOWN);
        assertEquals(1, GameCanvas.menuIndex);
        boolean sound = GameCanvas.soundOn;
        Emu.press(Emu.FIRE);
        assertEquals(!sound, GameCanvas.soundOn);
        // Sound was just flipped, so the label is index 1 (off) when sound had been on, the same
        // mapping the options menu uses.
        assertEquals(GameCanvas.soundLabels[sound ? 1 : 0], GameCanvas.pauseItems[1]);
        // A second toggle restores the original setting for later tests.
        Emu.press(Emu.FIRE);
        assertEquals(sound, GameCanvas.soundOn);

        // DOWN moves to the main-menu item, and selecting it asks first instead of leaving at
        // once.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.until("main menu asks first (state 2)", 3, () -> GameCanvas.gameState == 2);
        Emu.press(Emu.SOFT_L);
        Emu.until("no returns to the pause menu", 3, () -> GameCanvas.gameState == 5 && GameCanvas.menuIndex == 0);
        Emu.press(Emu.FIRE);
        Emu.until("and resume to play", 3, () -> GameCanvas.gameState == 0);
    }

    /** Puts the hero with one heart on the flame at 790, which burns it. */
    private static void burn() throws Exception {
        assertNotNull("the flame at 790", Emu.actor(FLAME, 790));
        // One heart left means a single touch of the flame is fatal.
        Emu.still(() -> {
            Sprite h = GameCanvas.currentHero;
            h.posX = 790 << 8;
            h.posY = 176 << 8;
            h.health = 1;
        });
        Emu.until("the flame takes the last heart (state 17)", 12, () -> GameCanvas.currentHero.state == 17);
    }

    @Test
    public void f_deathRetriesAtTheCheckpointUntilTheGameIsOver() throws Exception {
        Emu.play(1, false);
        Emu.moveHero(520, 176);
        // Crossing the checkpoint records savedX, the x the hero respawns at after a death.
        Emu.until("the checkpoint at 520 sets the spawn point", 5, () -> GameCanvas.savedX == 520 << 8);
        int lives = GameCanvas.lives;
        burn();
        // The death costs a life, rebuilds the level, and shows the story before play resumes.
        Emu.until("a life later the level is rebuilt and the story shows", 30, () -> GameCanvas.gameState == 9);
        assertEquals(lives - 1, GameCanvas.lives);
        Emu.intoPlay();
        Sprite h = GameCanvas.currentHero;
        assertEquals("back at the checkpoint", 520 << 8, h.posX);
        assertEquals(176 << 8, h.posY);
        assertEquals(5, h.health);
        assertEquals(0, h.state);

        // Looked up again after the rebuild rather than reusing a reference held from before the
        // death.
        Sprite flame = Emu.actor(FLAME, 790);
        assertNotNull("the rebuilt level has its flame again", flame);
        Emu.moveHero(770, 176);
        Emu.press(Emu.RIGHT);
        Emu.until("the flame is on screen", 5, () -> flame.hasStatus(0));
        int kills = GameCanvas.stats[1];
        Emu.press(Emu.FIRE);
        Emu.until("a standing shot puts the flame out", 5, () -> GameCanvas.stats[1] == kills + 1 && !Emu.present(flame));

        // the soldier at 740, back with the level, fires at the hero's last heart
        Emu.still(() -> {
            // With lives at 0, this death takes lives to -1, which ends the game instead of
            // retrying.
            GameCanvas.lives = 0;
            // x 716 is 24 units left of the soldier at 740.
            h.posX = 716 << 8;
            h.health = 1;
        });
        Emu.until("a soldier's shot takes the last heart (state 17)", 40, () -> GameCanvas.currentHero.state == 17);
        Emu.until("below 0 lives the level unloads (state 11)", 30, () -> GameCanvas.gameState == 11);
        Emu.until("then the main menu shows", 10, () -> GameCanvas.gameState == 4 && GameCanvas.menuMode == 0);
        assertEquals(-1, GameCanvas.lives);
    }

    @Test
    public void g_exitShowsTheReportThenTheNextChapter() throws Exception {
        Emu.play(1, false);
        // Forcing the unlock to 1 makes chapter 1 the furthest chapter, whatever a saved record
        // held, so finishing it must raise the unlock to 2.
        Emu.still(() -> GameCanvas.unlockedChapter = 1);
        Emu.moveHero(1400, 176);
        // x 1400 lies inside the exit trigger zone, x 1392 to 1432.
        Emu.until("the exit trigger shows the report (state 10)", 5, () -> GameCanvas.gameState == 10);
        assertTrue("the report shows the time played", GameCanvas.stats[5] > 0);
        // One frame into the report, the chapter has already advanced to 2.
        Emu.frames(1);
        assertEquals(2, GameCanvas.chapter);
        assertEquals("finishing the furthest chapter unlocks the next", 2, GameCanvas.unlockedChapter);
        // stateTimer counts frames on the report, and keys are not taken before 20, so FIRE is
        // pressed only after that.
        Emu.until("the report waits 20 frames for a key", 25, () -> GameCanvas.stateTimer > 20);
        assertEquals(10, GameCanvas.gameState);
        Emu.press(Emu.FIRE);
        Emu.until("a key then loads the next chapter (state 3)", 3, () -> GameCanvas.gameState == 3);
        Emu.intoPlay();
        assertEquals(2, GameCanvas.chapter);
        assertNotNull("chapter 2's boss", Emu.actor(BOSS, -1));
    }

    @Test
    public void h_continueLoadsTheSavedChapter() throws Exception {
        // Relies on g_ having finished chapter 1, which saved chapter 2 to the record.
        Emu.toMenu();
        // as at start-up, the chapter comes from the record the exit saved
        Emu.still(() -> {
            // Writing chapter 1 first means the check below proves that the load replaced it.
            GameCanvas.chapter = 1;
            Emu.call("saveOrLoadRecord", false);
        });
        assertEquals("the saved chapter", 2, GameCanvas.chapter);
        // Menu item 0 continues play from the loaded chapter.
        Emu.choose(0);
        Emu.intoPlay();
        assertEquals(2, GameCanvas.chapter);
        assertNotNull("chapter 2's boss", Emu.actor(BOSS, -1));
    }
}
