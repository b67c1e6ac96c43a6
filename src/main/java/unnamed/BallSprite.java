package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The ball. Its position and velocity are 16.16 fixed point, kept in step with the sprite's pixel
 * position; the reference pixel is its centre.
 */
public final class BallSprite extends Sprite {

    // Gravity, in 16.16 pixels a frame each frame, and the fastest the ball moves on either axis,
    // under the 8 + 16 pixels it takes to pass through a wall.
    static final int GRAVITY = 0x4000;
    static final int MAX_SPEED = 23 << 16;
    private int fixedX;
    private int fixedY;
    int velX;
    int velY;
    private int hitCount;

    public BallSprite(Image image, int frameWidth, int frameHeight)
    {
        super(image, frameWidth, frameHeight);
        defineReferencePixel(frameWidth / 2, frameHeight / 2);
    }

    public int getFixedY()
    {
        return fixedY;
    }

    public void setPosition(int x, int y)
    {
        super.setPosition(x, y);
        fixedX = x << 16;
        fixedY = y << 16;
    }

    public void setX(int x)
    {
        super.setPosition(x, getY());
        fixedX = x << 16;
    }

    public void setY(int y)
    {
        super.setPosition(getX(), y);
        fixedY = y << 16;
    }

    public void reset(int x, int y)
    {
        setPosition(x, y);
        stop();
        hitCount = 0;
    }

    public void setVelocity(int vx, int vy)
    {
        velX = vx;
        velY = vy;
    }

    public void setVelX(int vx)
    {
        velX = vx;
    }

    public void setVelY(int vy)
    {
        velY = vy;
    }

    /** Scales the velocity to the given speed, keeping its direction. */
    public void setSpeed(int speed)
    {
        int length = Vector2.sqrt((long)velX * velX + (long)velY * velY);
        if(length == 0)
            return;
        velX = (int)((long)velX * speed / length);
        velY = (int)((long)velY * speed / length);
    }

    /** One frame: gravity, then the move. */
    public void advance()
    {
        velX = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, velX));
        velY = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, velY + GRAVITY));
        fixedX += velX;
        fixedY += velY;
        super.setPosition(fixedX >> 16, fixedY >> 16);
    }

    /** Reflects the velocity off a unit normal, scales it by damping (16.16) and counts a hit. */
    public void deflect(Vector2 normal, int damping)
    {
        long dot = ((long)velX * normal.x + (long)velY * normal.y) >> 16;
        velX = (int)((velX - (2 * dot * normal.x >> 16)) * damping >> 16);
        velY = (int)((velY - (2 * dot * normal.y >> 16)) * damping >> 16);
        hitCount++;
    }

    public int getHitCount()
    {
        return hitCount;
    }

    public void stop()
    {
        velX = 0;
        velY = 0;
    }

    /** Moves the ball a pixel back against its velocity, or up when it has none. */
    public void nudge()
    {
        int dx = velX > 0 ? -1 : velX < 0 ? 1 : 0;
        int dy = velY > 0 ? -1 : velY < 0 ? 1 : 0;
        if(dx == 0 && dy == 0)
            dy = -1;
        setPosition(getX() + dx, getY() + dy);
    }

    /** Sends the ball up at the speed a fall through energy (16.16 pixels) gives. */
    public void setEnergy(int energy)
    {
        velY = -Vector2.sqrt(2L * GRAVITY * energy);
    }
}
