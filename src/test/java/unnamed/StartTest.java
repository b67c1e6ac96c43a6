/*
 * Steps one running game through start-up, a pause and resume from the host, and Quit. The
 * annotation runs the tests in name order, so the Quit test comes last, and after it the game loop
 * no longer runs. The tests wait with Thread.sleep for the game's own thread rather than stepping
 * frames, and host calls the Midlet lifecycle methods by reflection as a device would.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import common.Midlet;

/** One game from its start to Quit, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_startShowsSplashThenTitleThenMainMenu() throws Exception
    {
        PipeGame game = GameDriver.start();
        Vector states = new Vector();
        // Each new state is recorded once, polling every 50 ms for at most 400 polls, 20 seconds,
        // until state 10; the state at the end is then appended.
        for(int i = 0; i < 400 && PipeGame.state != 10; i++)
        {
            Byte state = new Byte(PipeGame.state);
            if(!states.contains(state))
                states.addElement(state);
            Thread.sleep(50);
        }
        states.addElement(new Byte(PipeGame.state));
        // Splash 5 and title 2 must come first, in this order, with no other state before the main
        // menu.
        assertEquals("[5, 2, 10]", states.toString());
        assertEquals("Quit", game.mainMenu.items[5]);
        assertTrue(GameDriver.lit(GameDriver.paint(), 60, 80, 120, 80) > 100);
    }

    @Test
    public void b_pauseFromHostAsksForFire() throws Exception
    {
        PipeGame game = GameDriver.atMainMenu();
        GameDriver.press(GameDriver.DOWN);
        host("pauseApp");
        Thread.sleep(300);
        host("startApp");
        Thread.sleep(300);
        // After resume the game waits in state 4, showing a prompt, until FIRE is pressed.
        assertEquals(4, PipeGame.state);
        assertTrue(GameDriver.lit(GameDriver.paint(), 0, 150, 240, 20) > 50);
        game.keyPressed(GameDriver.FIRE);
        game.keyReleased(GameDriver.FIRE);
        Thread.sleep(300);
        assertEquals(10, PipeGame.state);
        // The main menu comes back with the selection made before the pause.
        assertEquals(1, game.currentMenu.selectedIndex);
    }

    @Test
    public void c_quitAsksThenEndsTheGame() throws Exception
    {
        PipeGame game = GameDriver.atMainMenu();
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("Exit?", game.currentMenu.title);
        // DOWN then FIRE picks the second answer and returns to the main menu with Quit still
        // selected, so two FIREs ask again and confirm.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(game.mainMenu, game.currentMenu);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(300);
        // The wait lets the game's own thread finish its loop before running is read.
        assertFalse(((Boolean)GameDriver.field("running")).booleanValue());
        // The loop's last steps released the ball, then closed the app.
        assertNull(GameDriver.field("ball"));
    }

    private static void host(String name) throws Exception
    {
        // The methods are declared on Midlet itself, and setAccessible lets the call go through
        // whatever their access.
        Method method = Midlet.class.getDeclaredMethod(name, new Class[0]);
        method.setAccessible(true);
        method.invoke(PipeGame.midlet, new Object[0]);
    }
}
