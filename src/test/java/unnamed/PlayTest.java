/*
 * Plays levels up to the moment the ball would move, checking the level loaded, the cursor,
 * placing and editing pipes, pairing, and the pause menu. The tests drive the game through
 * GameDriver and read private fields such as level, levelInfo and tileLayer by name, so renaming
 * those fields breaks them. The helpers at the end find a level of a given kind and walk the wall
 * layer cell by cell to pick free or wall cells, so the tests do not depend on where a level
 * places its walls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

/** Levels, cursor, pipes and the pause menu, before the ball is started. */
public class PlayTest {

    @Test
    public void newGameOpensLevelOneAndLoadLevelAnyUnlockedOne() throws Exception
    {
        PipeGame game = GameDriver.atMainMenu();
        // FIRE on the first main item is New Game; state 20 is play, with the ball at the level's
        // start and the cursor in the top left cell.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, PipeGame.state);
        LevelInfo info = (LevelInfo)GameDriver.field("levelInfo");
        BallSprite ball = (BallSprite)GameDriver.field("ball");
        assertEquals(info.startX, ball.getX());
        assertEquals(info.portalX, game.portal.getX());
        // The sum is zero only when both coordinates are zero, since neither can be negative
        // inside the level.
        assertEquals(0, game.cursor.getX() + game.cursor.getY());
        // The walls drawn are level 1's.
        TiledLayer levelWalls = (TiledLayer)GameDriver.field("tileLayer");
        // Layer 3 holds the walls, and cell i of info.walls is column i mod columns, row i div
        // columns.
        assertSame(levelWalls, game.layers.getLayerAt(3));
        for(int i = 0; i < info.walls.length; i++)
            assertEquals(info.walls[i], levelWalls.getCell(i % levelWalls.getColumns(), i / levelWalls.getColumns()));
        // The pipe icon and the count of pipes left on the bottom bar.
        assertTrue(GameDriver.lit(GameDriver.paint(), 96, 302, 48, 18) > 60);

        int gradientLevel = kindLevel(1);
        GameDriver.loadLevel(gradientLevel);
        // kindLevel gives a 1-based number while the level field is 0-based, hence gradientLevel -
        // 1.
        assertEquals(gradientLevel - 1, ((Integer)GameDriver.field("level")).intValue());
        // An empty cell shows the gradient: blue, not black.
        TiledLayer walls = (TiledLayer)GameDriver.field("tileLayer");
        // With 16 pixel cells, the pixel read sits two pixels in from the corner of a free cell,
        // away from any wall edge.
        int[] cell = freeCell(walls, 1, 5);
        int[] rgb = new int[1];
        GameDriver.paint().getRGB(rgb, 0, 1, cell[0] * 16 + 2, cell[1] * 16 + 2, 1, 1);
        // The low byte of the ARGB pixel is blue; above 0x40 means the gradient shows rather than
        // black.
        assertTrue((rgb[0] & 0xff) > 0x40);
        // Clearing a level played again keeps the later levels unlocked.
        GameDriver.press(GameDriver.SOFT_LEFT);
        // SOFT_LEFT starts play, the ball set on the portal clears the level in one frame, and the
        // next SOFT_LEFT moves on, so level becomes gradientLevel, the following level's 0-based
        // index.
        ball.setPosition(game.portal.getX() + 4, game.portal.getY() + 4);
        GameDriver.frames(1);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(gradientLevel, ((Integer)GameDriver.field("level")).intValue());
        assertEquals(10, PipeGame.levelsUnlocked);
    }

    @Test
    public void heldArrowMovesTheCursorACellAFrameWithinTheLevelAndTheViewFollows() throws Exception
    {
        PipeGame game = GameDriver.loadLevel(kindLevel(2));
        // The key is held, not pressed and released, so the cursor moves one 16 pixel cell per
        // frame: three frames give 48.
        game.keyPressed(GameDriver.RIGHT);
        GameDriver.frames(3);
        assertEquals(48, game.cursor.getX());
        GameDriver.frames(40);
        game.keyReleased(GameDriver.RIGHT);
        // After 43 frames the cursor stops at the last column of this 30 cell wide level, x = 480
        // - 16 = 464.
        assertEquals(30 * 16 - 16, game.cursor.getX());
        GameDriver.frames(60);
        // Once the view catches up, viewX is the level's right edge less 240: 480 - 240 = 240.
        assertEquals(30 * 16 - 240, ((Integer)GameDriver.field("viewX")).intValue());
    }

    @Test
    public void firePlacesSelectsAndLetsGoArrowsTurnAndPowerDownRemoves() throws Exception
    {
        PipeGame game = GameDriver.loadLevel(1);
        TiledLayer walls = (TiledLayer)GameDriver.field("tileLayer");
        // FIRE on an empty cell places a pipe, selects it and counts it in pipesPlaced.
        int[] cell = freeCell(walls, 0, 0);
        GameDriver.cursorTo(cell[0], cell[1]);
        GameDriver.press(GameDriver.FIRE);
        PipeSprite pipe = (PipeSprite)game.pipes.elementAt(0);
        assertTrue(game.pipeSelected);
        assertEquals(1, ((Integer)GameDriver.field("pipesPlaced")).intValue());
        // Kinds step by 4 and wrap within 0 to 12, so LEFT takes kind 0 to 12 and two RIGHTs take
        // it on to 4.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(12, pipe.kind);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(4, pipe.kind);
        // UP raises power, but six presses still end at 5; FIRE then lets go, and FIRE again
        // selects the same pipe.
        for(int i = 0; i < 6; i++)
            GameDriver.press(GameDriver.UP);
        assertEquals(5, pipe.power);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(game.pipeSelected);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(game.pipeSelected);
        // DOWN lowers power, and one press below 1 removes the pipe and takes it off pipesPlaced:
        // five presses from power 5.
        for(int i = 0; i < 5; i++)
            GameDriver.press(GameDriver.DOWN);
        assertEquals(0, game.pipes.size());
        assertEquals(0, ((Integer)GameDriver.field("pipesPlaced")).intValue());
    }

    @Test
    public void noPipeOnAWallNorPastTheLimit() throws Exception
    {
        PipeGame game = GameDriver.loadLevel(1);
        TiledLayer walls = (TiledLayer)GameDriver.field("tileLayer");
        // wallCell finds the first cell holding a wall, where FIRE must place nothing.
        int[] wall = wallCell(walls);
        GameDriver.cursorTo(wall[0], wall[1]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, game.pipes.size());
        int limit = ((LevelInfo)GameDriver.field("levelInfo")).pipeLimit;
        // Every other cell of the top free row, so no two pipes touch.
        for(int i = 0; i <= limit; i++)
        {
            // freeCell scans on from the asked cell, so a wall in the way can push the pipe
            // further along the row or onto the next one.
            int[] cell = freeCell(walls, 2 * i, 0);
            GameDriver.placePipe(cell[0], cell[1], 0, 1);
        }
        // The loop tries limit + 1 pipes, and the last one must be refused.
        assertEquals(limit, game.pipes.size());
    }

    @Test
    public void aPipeNextToAnUnpairedOnePairsAndRemovalUnpairs() throws Exception
    {
        PipeGame game = GameDriver.loadLevel(8);
        // freeRun gives the first of three free cells side by side, so all three pipes sit in one
        // row.
        int[] cell = GameDriver.freeRun((TiledLayer)GameDriver.field("tileLayer"));
        GameDriver.placePipe(cell[0], cell[1], 4, 1);
        GameDriver.placePipe(cell[0] + 1, cell[1], 4, 3);
        GameDriver.placePipe(cell[0] + 2, cell[1], 4, 1);
        PipeSprite first = (PipeSprite)game.pipes.elementAt(0);
        PipeSprite second = (PipeSprite)game.pipes.elementAt(1);
        PipeSprite third = (PipeSprite)game.pipes.elementAt(2);
        assertSame(second, first.partner);
        assertSame(first, second.partner);
        // The second is paired already, so the third stays alone.
        assertNull(third.partner);
        // The pair animates in step, at the stronger one's rate.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.frames(7);
        assertEquals(first.getFrame(), second.getFrame());
        // The second SOFT_LEFT stops play so that the middle pipe can be selected; three DOWNs
        // from its power of 3 remove it, which must unpair the first.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.cursorTo(cell[0] + 1, cell[1]);
        GameDriver.press(GameDriver.FIRE);
        for(int i = 0; i < 3; i++)
            GameDriver.press(GameDriver.DOWN);
        assertEquals(2, game.pipes.size());
        assertNull(first.partner);
    }

    @Test
    public void pauseMenuResumesAsItWasAndQuitYesReturnsToTheMainMenu() throws Exception
    {
        PipeGame game = GameDriver.loadLevel(1);
        // A clear, then Quit: New Game still opens level 1.
        GameDriver.press(GameDriver.SOFT_LEFT);
        BallSprite ball = (BallSprite)GameDriver.field("ball");
        ball.setPosition(game.portal.getX() + 4, game.portal.getY() + 4);
        GameDriver.frames(1);
        assertTrue(game.levelCleared);
        GameDriver.atMainMenu();
        GameDriver.press(GameDriver.FIRE);
        // atMainMenu leaves play after a clear, and New Game must still reset level to 0 and
        // levelCleared to false.
        assertEquals(0, ((Integer)GameDriver.field("level")).intValue());
        assertFalse(game.levelCleared);
        // Moving the cursor to column 1, x 16, lets the check after Resume show that its position
        // was kept.
        GameDriver.cursorTo(1, 0);
        // SOFT_RIGHT in play opens the pause menu, and SOFT_RIGHT there resumes play.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("Resume", game.currentMenu.items[0]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(20, PipeGame.state);
        assertEquals(16, game.cursor.getX());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // UP wraps to Quit, the last pause item; the first FIRE asks, and the second picks the
        // first answer.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(game.mainMenu, game.currentMenu);
        assertEquals(10, PipeGame.state);
    }

    @Test
    public void rotationWrapsAndPowerStaysWithinOneToFive() throws Exception
    {
        GameDriver.start();
        // A new pipe starts at kind 0, so rotating back by 4 wraps to 12, and lowering its power
        // never takes it below 1.
        PipeSprite pipe = new PipeSprite((Image)GameDriver.field("pipeImage"), 16, 16, GameDriver.game);
        pipe.rotate(-4);
        assertEquals(12, pipe.kind);
        pipe.rotate(4);
        assertEquals(0, pipe.kind);
        pipe.adjustPower(-1);
        assertEquals(1, pipe.power);
    }

    /** The number (1..10) of the first level of a kind. */
    private static int kindLevel(int kind)
    {
        // Loads levels 1 to 10 in turn into one LevelInfo until the kind matches; if none matches,
        // the test fails.
        LevelInfo info = new LevelInfo();
        for(int n = 1; n <= 10; n++)
        {
            info.load(n);
            if(info.kind == kind)
                return n;
        }
        throw new AssertionError("no level of kind " + kind);
    }

    /** The first cell with no wall from (column, row), row by row. */
    private static int[] freeCell(TiledLayer walls, int column, int row)
    {
        // The scan starts at the flat index row * columns + column; with 30 columns, (1, 5) starts
        // at 151, and a value of 0 means no wall.
        for(int i = row * walls.getColumns() + column; ; i++)
            if(walls.getCell(i % walls.getColumns(), i / walls.getColumns()) == 0)
                return new int[] {i % walls.getColumns(), i / walls.getColumns()};
    }

    private static int[] wallCell(TiledLayer walls)
    {
        // Any cell value above 0 counts as a wall, scanning from the top left.
        for(int i = 0; ; i++)
            if(walls.getCell(i % walls.getColumns(), i / walls.getColumns()) > 0)
                return new int[] {i % walls.getColumns(), i / walls.getColumns()};
    }
}
