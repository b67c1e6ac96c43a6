package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A placed pipe. kind is its direction and its first frame: 0 blows up, 4 right, 8 down, 12 left.
 * It sucks the ball in at its back end and blows it out of the front, more strongly with more power.
 */
public final class PipeSprite extends Sprite {

    // The side walls of an upright and of a lying pipe.
    private static final TileData UPRIGHT_SIDES = new TileData(new int[] {0, 0, 0, 16, -1, 0,  16, 0, 16, 16, 1, 0});
    private static final TileData LYING_SIDES = new TileData(new int[] {0, 0, 16, 0, 0, -1,  0, 16, 16, 16, 0, 1});
    // The push each frame for each point of power, 16.16.
    static final int PUSH = 0x3000;
    public int kind;
    public int power = 1;
    public int lastFrameTick;
    public PipeSprite partner;
    public TileData collision;
    private PipeGame game;

    public PipeSprite(Image image, int frameWidth, int frameHeight, PipeGame game)
    {
        super(image, frameWidth, frameHeight);
        this.game = game;
    }

    /** Takes the first direction and pairs with an unpaired pipe right next to this one. */
    public void activate()
    {
        rotate(0);
        for(int i = 0; i < game.pipes.size() && partner == null; i++)
        {
            PipeSprite pipe = (PipeSprite)game.pipes.elementAt(i);
            if(pipe.partner == null && Math.abs(pipe.getX() - getX()) + Math.abs(pipe.getY() - getY()) == 16)
            {
                partner = pipe;
                pipe.partner = this;
                // The pair animates in step.
                setFrame(pipe.getFrame());
                lastFrameTick = pipe.lastFrameTick;
            }
        }
    }

    public void release()
    {
        if(partner != null)
            partner.partner = null;
        partner = null;
    }

    /** Turns a quarter clockwise for 4, back for -4, keeping the animation's phase. */
    public void rotate(int step)
    {
        kind = (kind + step + 16) % 16;
        int frame = getFrame();
        setFrameSequence(new int[] {kind, kind + 1, kind + 2, kind + 3});
        setFrame(frame);
        collision = kind % 8 == 0 ? UPRIGHT_SIDES : LYING_SIDES;
    }

    public void adjustPower(int step)
    {
        power = Math.max(1, Math.min(5, power + step));
    }

    /**
     * A ball in line with the pipe, from its reach behind the back end to its reach past the
     * front, is pushed along the pipe's direction.
     */
    public void pushBall(BallSprite ball)
    {
        int dirX = kind == 4 ? 1 : kind == 12 ? -1 : 0;
        int dirY = kind == 8 ? 1 : kind == 0 ? -1 : 0;
        int offsetX = ball.getRefPixelX() - getX() - 8;
        int offsetY = ball.getRefPixelY() - getY() - 8;
        int along = offsetX * dirX + offsetY * dirY;
        int across = offsetX * dirY - offsetY * dirX;
        int reach = 8 + 16 * power;
        if(across >= -8 && across < 8 && along >= -reach && along <= reach)
            ball.setVelocity(ball.velX + dirX * PUSH * power, ball.velY + dirY * PUSH * power);
    }

    /** The pipe takes the ball in when the ball's centre is inside it. */
    public boolean absorbs(BallSprite ball)
    {
        return ball.getRefPixelX() >= getX() && ball.getRefPixelX() < getX() + 16 && ball.getRefPixelY() >= getY() && ball.getRefPixelY() < getY() + 16;
    }
}
