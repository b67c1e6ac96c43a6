package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts common.Midlet once in the headless emulator, as the host does, then holds its loop so
 * that a test steps the frames itself: each frame is the loop's own updateState.
 */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static PipeGame game;
    private static Method updateState;

    static synchronized PipeGame start() throws Exception
    {
        if(game == null)
        {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "common.Midlet"});
            for(int i = 0; i < 200 && !(PipeGame.midlet != null && Display.getDisplay(PipeGame.midlet).getCurrent() instanceof PipeGame); i++)
                Thread.sleep(50);
            game = (PipeGame)Display.getDisplay(PipeGame.midlet).getCurrent();
            updateState = PipeGame.class.getDeclaredMethod("updateState");
            updateState.setAccessible(true);
        }
        return game;
    }

    /** Stops the loop's own frames; the one in progress ends first. */
    static void hold() throws Exception
    {
        PipeGame.paused = true;
        Thread.sleep(200);
    }

    static void frames(int n) throws Exception
    {
        for(int i = 0; i < n; i++)
            updateState.invoke(game);
    }

    /** A key pressed for one frame. */
    static void press(int keyCode) throws Exception
    {
        game.keyPressed(keyCode);
        frames(1);
        game.keyReleased(keyCode);
    }

    /** From the splash straight to the main menu. */
    static PipeGame atMainMenu() throws Exception
    {
        start();
        hold();
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        return game;
    }

    static Object field(String name) throws Exception
    {
        java.lang.reflect.Field f = PipeGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }
}
