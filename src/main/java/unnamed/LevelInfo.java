package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One level, read from /levelN.bin: ten ints (kind, portalX, portalY, startX, startY, ballVelX,
 * ballVelY, ballSpeed, pipeLimit, base), then the wall layer's cells a byte each, row by row.
 * Positions are pixels; velocities, speed and base are 16.16 fixed point.
 */
public final class LevelInfo {

    public int kind;
    public int portalX;
    public int portalY;
    public int startX;
    public int startY;
    public int ballVelX;
    public int ballVelY;
    public int ballSpeed;
    public int pipeLimit;
    public int base;
    public byte[] walls;

    public void load(int n)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(PipeGame.readResource("level" + n + ".bin")));
            kind = in.readInt();
            portalX = in.readInt();
            portalY = in.readInt();
            startX = in.readInt();
            startY = in.readInt();
            ballVelX = in.readInt();
            ballVelY = in.readInt();
            ballSpeed = in.readInt();
            pipeLimit = in.readInt();
            base = in.readInt();
            walls = new byte[in.available()];
            in.readFully(walls);
            in.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
