package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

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

    /** A key held for one frame, then released for one: a held arrow acts in the first, a press in either. */
    static void press(int keyCode) throws Exception
    {
        game.keyPressed(keyCode);
        frames(1);
        game.keyReleased(keyCode);
        frames(1);
    }

    /** Past the splash and title with the left soft key, then back to the main menu's top. */
    static PipeGame atMainMenu() throws Exception
    {
        start();
        hold();
        while(PipeGame.state == 5 || PipeGame.state == 2)
            press(SOFT_LEFT);
        // From play, Quit in the pause menu, then Yes.
        if(PipeGame.state == 20)
        {
            press(SOFT_RIGHT);
            press(UP);
            press(FIRE);
            press(FIRE);
        }
        call("openMenu", Menu.class, game.mainMenu);
        game.mainMenu.selectedIndex = 0;
        return game;
    }

    /** A private method of PipeGame that takes one argument. */
    static void call(String name, Class type, Object arg) throws Exception
    {
        Method method = PipeGame.class.getDeclaredMethod(name, new Class[] {type});
        method.setAccessible(true);
        method.invoke(game, new Object[] {arg});
    }

    /** Moves the cursor with the arrows to a cell, one press a cell. */
    static void cursorTo(int column, int row) throws Exception
    {
        while(game.cursor.getX() != column * 16)
            press(game.cursor.getX() < column * 16 ? RIGHT : LEFT);
        while(game.cursor.getY() != row * 16)
            press(game.cursor.getY() < row * 16 ? DOWN : UP);
    }

    /** Places a pipe of a kind and power at a cell, as a player does, and lets it go. */
    static void placePipe(int column, int row, int kind, int power) throws Exception
    {
        cursorTo(column, row);
        press(FIRE);
        for(int i = 0; i < kind; i += 4)
            press(RIGHT);
        for(int i = 1; i < power; i++)
            press(UP);
        press(FIRE);
    }

    /** Opens level n (1..10) through Load Level, with every level unlocked. */
    static PipeGame loadLevel(int n) throws Exception
    {
        atMainMenu();
        PipeGame.levelsUnlocked = 10;
        press(DOWN);
        press(FIRE);
        for(int i = 1; i < n; i++)
            press(DOWN);
        press(FIRE);
        return game;
    }

    /** The screen as the loop would paint it now. */
    static Image paint()
    {
        Image screen = Image.createImage(240, 320);
        game.paint(screen.getGraphics());
        return screen;
    }

    /** How many pixels in the rectangle are not black. */
    static int lit(Image screen, int x, int y, int width, int height)
    {
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, x, y, width, height);
        int count = 0;
        for(int i = 0; i < rgb.length; i++)
            if((rgb[i] & 0xffffff) != 0)
                count++;
        return count;
    }

    static Object field(String name) throws Exception
    {
        return fieldOf(game, name);
    }

    /** A private field of a PipeGame. */
    static Object fieldOf(PipeGame instance, String name) throws Exception
    {
        Field field = PipeGame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    /** A free row of three cells. */
    static int[] freeRun(TiledLayer walls)
    {
        for(int i = 0; ; i++)
        {
            int column = i % (walls.getColumns() - 2);
            int row = i / (walls.getColumns() - 2);
            if(walls.getCell(column, row) + walls.getCell(column + 1, row) + walls.getCell(column + 2, row) == 0)
                return new int[] {column, row};
        }
    }
}
