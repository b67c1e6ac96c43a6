package common;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PipeGame;

/** The class the host starts: it shows the game and runs its loop on a thread of its own. */
public class Midlet extends MIDlet {

    private PipeGame game;

    protected void startApp()
    {
        if(game != null)
        {
            // A resume: the loop shows "Press fire to continue" until fire is pressed.
            PipeGame.paused = false;
            return;
        }
        game = new PipeGame(this);
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp()
    {
        PipeGame.pauseRequested = true;
        PipeGame.paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
        if(game != null)
            game.stopLoop();
    }
}
