package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/** The level art: cursor, portal and ball, the background layer of each kind and the walls. */
public final class SpriteFactory {

    // The size in 16x16 cells of the levels of each kind. Kinds 1 and 2 are larger than the
    // screen, so the view scrolls.
    private static final int[] COLUMNS = {15, 20, 30};
    private static final int[] ROWS = {20, 25, 30};
    // The ball's frames after a clear: it shrinks into the portal.
    public int[] frameSequence = {0, 1, 2, 3};
    private Image wallImage;
    private Image backImage;

    public SpriteFactory()
        throws IOException
    {
        wallImage = Image.createImage("/tiles.png");
        backImage = Image.createImage("/back.png");
    }

    public Sprite createCursor()
        throws IOException
    {
        return new Sprite(Image.createImage("/cursor.png"), 16, 16);
    }

    public Sprite createPortal()
        throws IOException
    {
        return new Sprite(Image.createImage("/portal.png"), 16, 16);
    }

    public Image createBallImage()
        throws IOException
    {
        return Image.createImage("/ball.png");
    }

    public TiledLayer createBackgroundLayer0()
    {
        return createBackgroundLayer(0);
    }

    public TiledLayer createBackgroundLayer1()
    {
        return createBackgroundLayer(1);
    }

    public TiledLayer createBackgroundLayer2()
    {
        return createBackgroundLayer(2);
    }

    private TiledLayer createBackgroundLayer(int kind)
    {
        TiledLayer layer = new TiledLayer(COLUMNS[kind], ROWS[kind], backImage, 16, 16);
        // Kind 1 leaves its cells empty for the gradient behind; kinds 0 and 2 take tiles 1 and 2.
        if(kind != 1)
            layer.fillCells(0, 0, COLUMNS[kind], ROWS[kind], kind / 2 + 1);
        return layer;
    }

    public TiledLayer createTileLayer0()
    {
        return createTileLayer(1);
    }

    public TiledLayer createTileLayer1()
    {
        return createTileLayer(2);
    }

    public TiledLayer createTileLayer2()
    {
        return createTileLayer(3);
    }

    public TiledLayer createTileLayer3()
    {
        return createTileLayer(4);
    }

    public TiledLayer createTileLayer4()
    {
        return createTileLayer(5);
    }

    public TiledLayer createTileLayer5()
    {
        return createTileLayer(6);
    }

    public TiledLayer createTileLayer6()
    {
        return createTileLayer(7);
    }

    public TiledLayer createTileLayer7()
    {
        return createTileLayer(8);
    }

    public TiledLayer createTileLayer8()
    {
        return createTileLayer(9);
    }

    public TiledLayer createTileLayer9()
    {
        return createTileLayer(10);
    }

    /** The walls of level n (1..10), the size of its kind's background layer. */
    private TiledLayer createTileLayer(int n)
    {
        LevelInfo info = new LevelInfo();
        info.load(n);
        int columns = COLUMNS[info.kind];
        TiledLayer layer = new TiledLayer(columns, ROWS[info.kind], wallImage, 16, 16);
        for(int i = 0; i < info.walls.length; i++)
            layer.setCell(i % columns, i / columns, info.walls[i]);
        return layer;
    }
}
