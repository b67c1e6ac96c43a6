/*
 * Walks the menus with GameDriver key presses and checks the selection, the menu shown, the saved
 * options and the text screens after each step. Each test begins at GameDriver.atMainMenu or
 * GameDriver.start and reads fields of PipeGame and its Menu objects; only the text test also
 * counts bright pixels of a painted frame with GameDriver.lit. Option changes are written to the
 * record store named BE, so one test builds a second PipeGame to see what a fresh start reads
 * back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    @Test
    public void upAndDownWrapSelectOpensBackReturns() throws Exception
    {
        PipeGame game = GameDriver.atMainMenu();
        // UP from the first of the six main items wraps to the last, index 5, and DOWN from there
        // wraps back to 0.
        GameDriver.press(GameDriver.UP);
        assertEquals(5, game.mainMenu.selectedIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, game.mainMenu.selectedIndex);
        GameDriver.press(GameDriver.DOWN);
        // After one DOWN the second main item is selected, and SOFT_LEFT opens it just as FIRE
        // would; SOFT_RIGHT then goes back to the main menu.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals("Level Select", game.currentMenu.title);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(game.mainMenu, game.currentMenu);
    }

    @Test
    public void loadLevelOnFirstStartHasOneLevelAndLockedOnesDoNothing() throws Exception
    {
        PipeGame game = GameDriver.atMainMenu();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // On a first start only one level is unlocked, so items 1 to 9 all read Locked.
        String[] expected = {"Level 1", "Locked", "Locked", "Locked", "Locked", "Locked", "Locked", "Locked", "Locked", "Locked"};
        assertArrayEquals(expected, game.currentMenu.items);
        // Choosing a Locked item leaves the state at 10 and keeps Level Select open.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, PipeGame.state);
        assertEquals("Level Select", game.currentMenu.title);
    }

    @Test
    public void optionsToggleAreSavedAndShownOnTheNextStart() throws Exception
    {
        PipeGame game = GameDriver.atMainMenu();
        // The first player is the tune already playing at the main menu; turning Sound off must
        // stop it.
        Player tune = BaseCanvas.players[0];
        assertEquals(Player.STARTED, tune.getState());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        // Two DOWNs and FIRE open Options, and the second FIRE toggles Sound, its first item.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Sound off", game.currentMenu.items[0]);
        assertFalse(tune.getState() == Player.STARTED);
        // Nothing plays while Sound is off, but the tune is remembered.
        BaseCanvas.playSound(4, 0);
        assertFalse(tune.getState() == Player.STARTED);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Vibrate off", game.currentMenu.items[1]);
        // The whole first record is compared after both toggles, so any change to what is saved,
        // or to its order, fails here.
        RecordStore store = RecordStore.openRecordStore("BE", false);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 1}, store.getRecord(1));
        store.closeRecordStore();
        // Turning Sound back on restarts the tune that playSound remembered while it was off.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Sound on", game.currentMenu.items[0]);
        assertEquals(Player.STARTED, tune.getState());

        // The next start reads the store before it labels the options.
        PipeGame.soundOn = false;
        // soundOn is cleared first, so the new PipeGame can label Sound on only from the stored
        // record, not from the static left by this test.
        Menu options = (Menu)GameDriver.fieldOf(new PipeGame(PipeGame.midlet), "optionsMenu");
        assertArrayEquals(new String[] {"Sound on", "Vibrate off"}, options.items);
    }

    @Test
    public void instructionsAndCreditsScroll() throws Exception
    {
        PipeGame game = GameDriver.atMainMenu();
        // Three DOWNs and FIRE open Instructions, whose text runs past ten lines so that it has to
        // scroll.
        for(int i = 0; i < 3; i++)
            GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        Menu text = game.currentMenu;
        assertEquals("Instructions", text.title);
        assertTrue(text.size() > 10);
        GameDriver.press(GameDriver.DOWN);
        // The test paints before reading menuScroll, since the scroll is checked only after a
        // frame is drawn.
        GameDriver.paint();
        assertEquals(9, text.selectedIndex);
        assertEquals(1, game.menuScroll);
        for(int i = 0; i < 9; i++)
            GameDriver.press(GameDriver.UP);
        GameDriver.paint();
        assertEquals(0, game.menuScroll);
        // SOFT_RIGHT returns to the main menu with Instructions still selected, so one DOWN
        // reaches Credits.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Credits", game.currentMenu.title);
        assertEquals("Jordan Vale", game.currentMenu.items[8]);
        // More than 200 lit pixels in this band of the painted frame show that the credits text is
        // drawn.
        assertTrue(GameDriver.lit(GameDriver.paint(), 0, 90, 240, 100) > 200);
    }

    @Test
    public void keyMaskGivesTheBitsPipeGameReads() throws Exception
    {
        PipeGame game = GameDriver.start();
        int[] keys = {GameDriver.UP, GameDriver.DOWN, GameDriver.LEFT, GameDriver.RIGHT, GameDriver.FIRE, GameDriver.SOFT_LEFT, GameDriver.SOFT_RIGHT};
        // Each key maps to a single bit; 32 is given by none of the keys listed.
        int[] bits = {1, 2, 4, 8, 16, 64, 128};
        for(int i = 0; i < keys.length; i++)
            assertEquals(bits[i], game.keyMask(keys[i]));
    }

    @Test
    public void wrapBreaksAtSpacesAndNewlinesWithinTheWidth() throws Exception
    {
        PipeGame game = GameDriver.start();
        // The width is exactly that of "one two", so "three" cannot join that line, and the
        // newline forces "four" onto its own.
        String[] lines = TextUtil.wrap("one two three\nfour", game.fontSmall, game.fontSmall.textWidth("one two"));
        assertArrayEquals(new String[] {"one two", "three", "four"}, lines);
        // A word wider than the width stands alone rather than being cut.
        assertArrayEquals(new String[] {"a", "unbreakable", "b"}, TextUtil.wrap("a unbreakable b", game.fontSmall, 5));
    }
}
