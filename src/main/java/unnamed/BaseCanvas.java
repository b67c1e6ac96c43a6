package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** PipeGame's canvas: its fonts, the edges of the wall tiles, the key bits, sound and score. */
public abstract class BaseCanvas extends Canvas {

    public static TileData[] tileData;
    // One player for each tune: 0 menu, 1 and 2 level clear, 3 game complete.
    static Player[] players = new Player[4];
    public FontLoader font1;
    public FontLoader font2;
    public FontLoader fontSmall;
    public int score;

    static void init()
    {
        // Cell value 1, the one wall tile, is a solid block with an outward edge on each side.
        tileData = new TileData[2];
        tileData[1] = new TileData(new int[] {
            0, 0, 16, 0, 0, -1,  0, 16, 16, 16, 0, 1,  0, 0, 0, 16, -1, 0,  16, 0, 16, 16, 1, 0
        });
    }

    int keyMask(int keyCode)
    {
        // The soft keys have no game action.
        if(keyCode == -6)
            return 64;
        if(keyCode == -7)
            return 128;
        switch(getGameAction(keyCode))
        {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 16;
        default:
            return 0;
        }
    }

    static void playSound(int command)
    {
        playSound(command, PipeGame.currentSound);
    }

    /**
     * 0 readies the players, 1 stops what plays, 3 and 4 play sound id from its start and
     * remember it in PipeGame.currentSound. The one-argument form hands 3 the remembered sound.
     */
    static void playSound(int command, int id)
    {
        try
        {
            if(command == 0)
            {
                for(int i = 0; i < players.length; i++)
                    players[i] = Manager.createPlayer(BaseCanvas.class.getResourceAsStream("/sound" + i + ".mid"), "audio/midi");
                return;
            }
            for(int i = 0; i < players.length; i++)
                players[i].stop();
            if(command == 1)
                return;
            PipeGame.currentSound = (byte)id;
            if(PipeGame.soundOn && id >= 0)
            {
                players[id].setMediaTime(0);
                players[id].start();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void addScore(int points)
    {
        score += points;
        if(PipeGame.vibrateOn)
            Display.getDisplay(PipeGame.midlet).vibrate(100);
    }
}
