/*
 * Drives the running game through GameDriver: a test opens a level by menu presses, places pipes
 * with the cursor keys, starts the ball with the left soft key, then steps frames by calling
 * updateState itself and checks the ball, the score, the tune and the saved record. The deflect,
 * nudge and push tests build a lone BallSprite or PipeSprite and check their fixed-point
 * arithmetic directly. The game instance from GameDriver.start is shared by all tests, so each
 * test first goes to a known state with loadLevel or atMainMenu. Statics such as
 * PipeGame.levelBase and levelsUnlocked are set directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The ball in play: start and stop, its physics, pipes, the portal and the levels' solutions. */
public class BallTest {

    // Each level's solution: column, row, kind and power of each pipe.
    static final int[][][] SOLUTIONS = {
        {{4, 16, 4, 4}},
        {{5, 11, 4, 5}},
        {{4, 3, 4, 4}},
        {{4, 19, 0, 5}, {6, 2, 4, 4}},
        {{25, 12, 12, 2}, {7, 8, 4, 5}},
        {{2, 18, 0, 5}, {2, 5, 4, 4}},
        {{15, 15, 12, 5}, {27, 21, 12, 3}},
        {{2, 12, 0, 5}, {3, 0, 4, 3}, {10, 2, 4, 4}},
        {{25, 0, 12, 3}, {24, 21, 12, 3}},
        {{2, 12, 0, 5}, {3, 0, 4, 3}, {5, 3, 0, 5}}
    };

    @Test
    public void leftSoftKeyStartsStopsAndStartsTheBallOver() throws Exception
    {
        PipeGame game = GameDriver.loadLevel(1);
        LevelInfo info = (LevelInfo)GameDriver.field("levelInfo");
        BallSprite ball = (BallSprite)GameDriver.field("ball");
        GameDriver.placePipe(0, 0, 4, 1);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(game.simulating);
        GameDriver.frames(20);
        // Twenty frames must carry the ball more than 8 pixels (summed over both axes) from the
        // level's start.
        assertTrue(Math.abs(ball.getX() - info.startX) + Math.abs(ball.getY() - info.startY) > 8);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertFalse(game.simulating);
        assertEquals(1, game.pipes.size());
        // Called directly rather than through press, so no frame runs between press and release
        // and the check below sees exactly one frame of motion.
        game.keyPressed(GameDriver.SOFT_LEFT);
        game.keyReleased(GameDriver.SOFT_LEFT);
        GameDriver.frames(1);
        // Started over: one frame from the start, at the level's speed.
        int speed = Vector2.sqrt((long)ball.velX * ball.velX + (long)(ball.velY - BallSprite.GRAVITY) * (ball.velY - BallSprite.GRAVITY));
        assertTrue(Math.abs(speed - info.ballSpeed) < 0x800);
        assertTrue(Math.abs(ball.getX() - info.startX) <= 12);
    }

    @Test
    public void theFloorBouncesTheBallBackToTheBaseLineOrStopsIt() throws Exception
    {
        GameDriver.loadLevel(1);
        BallSprite ball = (BallSprite)GameDriver.field("ball");
        TiledLayer walls = (TiledLayer)GameDriver.field("tileLayer");
        // The ball's top when its bottom rests on the bottom edge of the wall layer.
        int floor = walls.getHeight() - 8;
        GameDriver.press(GameDriver.SOFT_LEFT);
        PipeGame.levelBase = 100 << 16;
        dropOnTheFloor(ball, walls);
        assertEquals(floor, ball.getY());
        // Up at the speed that a fall from the base line gives.
        assertEquals(-Vector2.sqrt(2L * BallSprite.GRAVITY * ((floor << 16) - PipeGame.levelBase)), ball.velY);
        // Parses as (floor + 16) << 15, which is half of floor + 16 pixels in 16.16.
        PipeGame.levelBase = floor + 16 << 15;
        dropOnTheFloor(ball, walls);
        assertEquals(0, ball.velX);
        assertEquals(0, ball.velY);
        assertEquals(floor, ball.getY());
    }

    @Test
    public void deflectReflectsAndDampsAndNudgeAlwaysMoves() throws Exception
    {
        BallSprite ball = new BallSprite(GameDriver.start().ballImage, 8, 8);
        Vector2 normal = new Vector2();
        normal.set(-1, -1);
        // Each component becomes about 46341, 1/sqrt(2) in 16.16.
        normal.normalize();
        ball.setVelocity(10 << 16, 0);
        // 39321 is 0.6 in 16.16. The dot is about -7.07, so velX becomes 10 - 10 = 0 and velY
        // becomes -10, and damping makes that -6.
        ball.deflect(normal, 39321);
        assertEquals(0, ball.velX, 0x100);
        assertEquals(-6 << 16, ball.velY, 0x100);
        assertEquals(1, ball.getHitCount());
        ball.reset(50, 50);
        // reset has zeroed the velocity, so the nudge goes one pixel up.
        ball.nudge();
        assertEquals(49, ball.getY());
        // A velocity of (1, -1) moves the ball back to the left and down, from (50, 49) to (49,
        // 50).
        ball.setVelocity(1, -1);
        ball.nudge();
        assertEquals(49, ball.getX());
        assertEquals(50, ball.getY());
    }

    @Test
    public void aPipePushesTheBallInLineAlongItsDirectionMoreWithMorePower() throws Exception
    {
        PipeSprite pipe = new PipeSprite((javax.microedition.lcdui.Image)GameDriver.fieldOf(GameDriver.start(), "pipeImage"), 16, 16, GameDriver.game);
        // From kind 0 to kind 4, which blows to the right.
        pipe.rotate(4);
        pipe.setPosition(64, 64);
        BallSprite ball = new BallSprite(GameDriver.game.ballImage, 8, 8);
        // Behind the intake, in reach of power 2 but not of power 1.
        ball.setPosition(64 - 30, 68);
        // The ball's centre (38, 72) is 34 behind the pipe's centre (72, 72). That is beyond reach
        // 8 + 16 = 24 at power 1 but within 40 at power 2.
        pipe.pushBall(ball);
        assertEquals(0, ball.velX);
        pipe.adjustPower(1);
        pipe.pushBall(ball);
        assertEquals(2 * PipeSprite.PUSH, ball.velX);
        // Past the outlet, a power of 3 pushes harder.
        ball.reset(64 + 30, 68);
        pipe.adjustPower(1);
        pipe.pushBall(ball);
        assertEquals(3 * PipeSprite.PUSH, ball.velX);
        // Out of line.
        ball.reset(64 + 30, 80);
        pipe.pushBall(ball);
        assertEquals(0, ball.velX);
    }

    @Test
    public void aBallStrikingAPipesSideBouncesOffItAndFromTheFourthHitEachHitScores() throws Exception
    {
        PipeGame game = GameDriver.loadLevel(1);
        int[] cell = GameDriver.freeRun((TiledLayer)GameDriver.field("tileLayer"));
        GameDriver.placePipe(cell[0] + 2, cell[1], 0, 1);
        GameDriver.press(GameDriver.SOFT_LEFT);
        BallSprite ball = (BallSprite)GameDriver.field("ball");
        int score = game.score;
        for(int hit = 1; hit <= 5; hit++)
        {
            // The 8-pixel ball's right edge sits at column * 16 + 34, two pixels into the pipe's
            // left side at column * 16 + 32.
            ball.setPosition(cell[0] * 16 + 26, cell[1] * 16 + 4);
            // The velY of -GRAVITY cancels the frame's gravity, so the ball moves only sideways.
            ball.setVelocity(4 << 16, -BallSprite.GRAVITY);
            GameDriver.frames(1);
            assertTrue(ball.velX < 0);
            assertTrue(ball.getX() + 8 <= (cell[0] + 2) * 16);
            assertEquals(hit, ball.getHitCount());
            // hitCount carries over between passes, because setPosition does not reset it. The
            // fourth hit scores 100 and the fifth another 100.
            assertEquals(score + (hit < 4 ? 0 : 100 * (hit - 3)), game.score);
        }
    }

    @Test
    public void theBallStaysInThePortalAndItsFramesPlayOnce() throws Exception
    {
        PipeGame game = GameDriver.loadLevel(2);
        BallSprite ball = (BallSprite)GameDriver.field("ball");
        GameDriver.press(GameDriver.SOFT_LEFT);
        ball.setPosition(game.portal.getX() + 4, game.portal.getY() - 4);
        ball.setVelocity(0, 4 << 16);
        GameDriver.frames(1);
        assertTrue(game.levelCleared);
        GameDriver.frames(60);
        // Tune 2 is one of the two level-clear tunes.
        assertEquals(2, PipeGame.currentSound);
        assertFalse(game.goalReached);
        assertEquals(game.portal.getX() + 4, ball.getX());
        // Frame 3 is the last of frameSequence, so the shrink played once and stopped there.
        assertEquals(3, ball.getFrame());
    }

    @Test
    public void everyLevelIsClearedByItsSolutionAndNotWithoutPipesThenTheGameIsComplete() throws Exception
    {
        PipeGame game = GameDriver.atMainMenu();
        // Only the first level is unlocked, so play passes through all ten in order.
        PipeGame.levelsUnlocked = 1;
        GameDriver.press(GameDriver.FIRE);
        for(int n = 1; n <= 10; n++)
        {
            // The level field counts from 0.
            assertEquals(n - 1, ((Integer)GameDriver.field("level")).intValue());
            GameDriver.press(GameDriver.SOFT_LEFT);
            GameDriver.frames(2000);
            assertFalse("level " + n + " without pipes", game.levelCleared);
            GameDriver.press(GameDriver.SOFT_LEFT);
            for(int p = 0; p < SOLUTIONS[n - 1].length; p++)
            {
                int[] pipe = SOLUTIONS[n - 1][p];
                // placePipe turns the pipe with one RIGHT press for each 4 of its kind, and adds
                // power with one UP press for each point above 1.
                GameDriver.placePipe(pipe[0], pipe[1], pipe[2], pipe[3]);
            }
            GameDriver.press(GameDriver.SOFT_LEFT);
            for(int frame = 0; frame < 1500 && !game.levelCleared; frame++)
                GameDriver.frames(1);
            assertTrue("level " + n + " with its solution", game.levelCleared);
            GameDriver.press(GameDriver.SOFT_LEFT);
        }
        assertTrue(game.gameComplete);
        // Tune 3 is the game-complete tune.
        assertEquals(3, PipeGame.currentSound);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(game.mainMenu, game.currentMenu);
        RecordStore store = RecordStore.openRecordStore("BE", false);
        assertEquals(10, store.getRecord(1)[5]);
        store.closeRecordStore();
    }

    /** Drops the ball in a column with no walls until it meets the floor. */
    private static void dropOnTheFloor(BallSprite ball, TiledLayer walls) throws Exception
    {
        int column = 0;
        // Looks for a column whose bottom two cells add up to no more than 0, so the ball can fall
        // straight onto the floor.
        while(walls.getCell(column, walls.getRows() - 1) + walls.getCell(column, walls.getRows() - 2) > 0)
            column++;
        ball.setPosition(column * 16 + 4, walls.getHeight() - 24);
        ball.setVelocity(0, 4 << 16);
        // The ball falls 16 pixels at 4 or more a frame, so it lands within ten frames. The loop
        // ends once velY stops being positive, that is, once the ball has bounced or stopped.
        for(int i = 0; i < 10 && ball.velY > 0; i++)
            GameDriver.frames(1);
    }
}
