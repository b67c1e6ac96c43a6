/*
 * Runs a full-screen game canvas in which the player places pipes on a tiled level, rotates them
 * and changes their power, so that a moving ball is pushed into a portal. A game thread loops in
 * run, calling updateState and repaint about every 60 ms at most; both switch on the static state
 * byte, where 5 is the splash, 2 the title, 10 a menu, 20 play and 4 the pause screen. Key events
 * set the static heldKeys and pressedKeys masks, which the loop reads and clears. Menus link to
 * one another through parent fields that openMenu sets. Play alternates between editing pipes and
 * simulating the ball. Level progress and the sound and vibrate flags are kept in a record store.
 */
package unnamed;

import common.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

public final class PipeGame extends BaseCanvas implements Runnable {

    /**
     * Shared static reference to the application, used to read resources and, once the loop ends,
     * for destroyApp and notifyDestroyed.
     */
    public static Midlet midlet;
    /**
     * Number of levels the Level Select list offers; it starts at 1, is replaced by the saved
     * value, is only raised by startLevel and is saved each time that happens.
     */
    public static int levelsUnlocked = 1;
    /**
     * Most pipes allowed in the current level, copied from LevelInfo; the play bar shows pipeLimit
     * minus pipesPlaced.
     */
    private static int pipeLimit;
    /**
     * Copied from LevelInfo.base and compared with the ball's fixed-point Y in updateBall to
     * choose between bouncing and stopping.
     */
    public static int levelBase;
    public static boolean soundOn = true;
    /**
     * Sound replayed with playSound(4, currentSound) when the pause screen is left, unless it is
     * -1.
     */
    public static byte currentSound = -1;
    public static boolean vibrateOn = true;
    /**
     * Checked at the start of every frame in run; pauseGame clears it.
     */
    public static boolean pauseRequested;
    /**
     * While true, run skips both update and repaint but keeps its 60 ms pacing.
     */
    public static boolean paused;
    /**
     * Origin of the LayerManager view window; scrollView moves it toward a target a fixed step at
     * a time.
     */
    private int viewX = 0;
    private int viewY = 0;
    private byte lastDirection = -1;
    /**
     * Loop condition of run; stopLoop clears it, and run then releases resources and destroys the
     * midlet.
     */
    private boolean running = true;
    /**
     * Holds, from top to bottom, cursor, ball, portal, level tiles and background as applyLevel
     * appends them; placePipe inserts pipes at index 1, just under the cursor.
     */
    public LayerManager layers;
    public SpriteFactory sprites;
    private TiledLayer levelLayer;
    private TiledLayer tileLayer;
    public Sprite cursor;
    private BallSprite ball;
    public Sprite portal;
    public Image ballImage;
    /**
     * Every placed PipeSprite; each is also in layers, so removal has to update both, as
     * removeSelectedPipe and removeAllPipes do.
     */
    public Vector pipes = new Vector();
    /**
     * True while the ball runs; editing keys are ignored and the cursor is hidden.
     */
    public boolean simulating;
    /**
     * While true, direction keys stop moving the cursor and the rotate and power keys act on
     * selectedPipe.
     */
    public boolean pipeSelected;
    /**
     * Set once the ball enters the portal; the next press of mask 64 moves on to the next level or
     * ends the game.
     */
    public boolean levelCleared;
    /**
     * Signal lasting one frame, set with levelCleared and consumed by updatePlaying to play the
     * clear sound once.
     */
    public boolean goalReached;
    /**
     * Set after the level with index 9 is cleared; the next press of mask 64 then sets
     * restartRequested.
     */
    public boolean gameComplete;
    public boolean restartRequested;
    private PipeSprite selectedPipe;
    /**
     * Ball start position, velocity and speed copied from LevelInfo in applyLevel and reapplied by
     * each startLevel call.
     */
    private int startX;
    private int startY;
    private int ballSpeed;
    private int ballVelX;
    private int ballVelY;
    /**
     * Zero-based level index, 0 to 9: it picks tileLayers[level], and LevelInfo is loaded with
     * level + 1.
     */
    private int level = 0;
    private int pipesPlaced = 0;
    private Image textImage;
    private Image startButtonImage;
    private Image stopButtonImage;
    private Image nextButtonImage;
    private Image pipeImage;
    private LevelInfo levelInfo;
    /**
     * One tile layer per level index, built once in loadAssets and reused when a level is
     * replayed.
     */
    private TiledLayer[] tileLayers = new TiledLayer[10];
    /**
     * Backgrounds indexed by LevelInfo.kind, so kind must be 0, 1 or 2.
     */
    private TiledLayer[] backgroundLayers = new TiledLayer[3];
    /**
     * Current screen; savedState holds the screen to return to when the pause screen (state 4) is
     * left.
     */
    public static byte state = -1;
    public static byte savedState;
    public Menu currentMenu;
    public Menu mainMenu;
    private Menu optionsMenu;
    private Menu exitMenu;
    private Menu pauseMenu;
    private Menu levelMenu;
    /**
     * Count of frames, raised once per updateState; the last*Tick fields record the tick of the
     * last animation step, and the animations compare differences against them to throttle their
     * rate.
     */
    private static int tick;
    private static int lastTitleTick = -1;
    private static int lastCursorTick = -1;
    private static int lastPortalTick = -1;
    private static int lastBallTick = -1;
    /**
     * Millisecond clock cut to int; the differences taken against it stay correct across int
     * wraparound for any gap under about 24 days.
     */
    private int stateStartTime;
    private Image splashImage;
    private Image brandImage;
    private Image upArrowImage;
    private Image downArrowImage;
    /**
     * Entries shown one per line in the Credits text list.
     */
    private static final String creditLines[] = {
        "Game Design", "Alex Brook", " ", "Programming", "Alex Brook", "Sam Rivers", 
        " ", "Graphics", "Jordan Vale"
    };
    /**
     * Instruction text wrapped to 220 px by createMenus and shown as a text list.
     */
    private static String instructionLines[];
    /**
     * Top edge of the title image; updateTitle moves it from 160 up to 20.
     */
    private int splashY = 160;
    public boolean titleScrolling = false;
    /**
     * Index of the first visible menu item, set by paintMenu from the selection and reset by
     * openMenu.
     */
    public int menuScroll = 0;
    /**
     * Bits set on key press and cleared on release; isHeld reads them for repeated movement.
     */
    private static int heldKeys;
    /**
     * Bits added on press and kept until a consumeKey hit clears them all, so each press triggers
     * at most one action.
     */
    public static int pressedKeys;

    /**
     * An IOException from loadAssets is only printed, and the canvas is still built.
     */
    public PipeGame(Midlet app) {
        midlet = app;
        setFullScreenMode(true);
        try {
            loadAssets();
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The order matters: fonts are loaded before createMenus, which wraps text with fontSmall;
     * loadSettings runs before createMenus so the option labels and level list show the saved
     * values; startSplash comes last and sets the first state.
     */
    private void loadAssets()
        throws IOException
    {
        splashImage = Image.createImage("/splash.png");
        brandImage = Image.createImage("/brand.png");
        upArrowImage = Image.createImage("/small_up_arrow.png");
        downArrowImage = Image.createImage("/small_down_arrow.png");
        FontLoader.load("/font1.bin");
        font1 = FontLoader.get();
        FontLoader.load("/font2.bin");
        font2 = FontLoader.get();
        FontLoader.load("/font1_small.bin");
        fontSmall = FontLoader.get();
        sprites = new SpriteFactory();
        cursor = sprites.createCursor();
        portal = sprites.createPortal();
        // Both reference pixels sit at the bottom-right corner, for example at (16, 16) for a 16
        // by 16 frame; setPosition still places the top-left corner.
        cursor.defineReferencePixel(cursor.getWidth(), cursor.getHeight());
        portal.defineReferencePixel(portal.getWidth(), portal.getHeight());
        ballImage = sprites.createBallImage();
        // The ball is cut into 8 by 8 frames; updateBall and paintMenu rely on that size.
        ball = new BallSprite(ballImage, 8, 8);
        ball.setFrameSequence(sprites.frameSequence);
        startButtonImage = Image.createImage("/button1.png");
        stopButtonImage = Image.createImage("/button2.png");
        nextButtonImage = Image.createImage("/button3.png");
        pipeImage = Image.createImage("/sab2.png");
        layers = new LayerManager();
        backgroundLayers[0] = sprites.createBackgroundLayer0();
        backgroundLayers[1] = sprites.createBackgroundLayer1();
        backgroundLayers[2] = sprites.createBackgroundLayer2();
        tileLayers[0] = sprites.createTileLayer0();
        tileLayers[1] = sprites.createTileLayer1();
        tileLayers[2] = sprites.createTileLayer2();
        tileLayers[3] = sprites.createTileLayer3();
        tileLayers[4] = sprites.createTileLayer4();
        tileLayers[5] = sprites.createTileLayer5();
        tileLayers[6] = sprites.createTileLayer6();
        tileLayers[7] = sprites.createTileLayer7();
        tileLayers[8] = sprites.createTileLayer8();
        tileLayers[9] = sprites.createTileLayer9();
        BaseCanvas.init();
        loadSettings(0);
        createMenus();
        playSound(0);
        startSplash();
    }

    /**
     * Replaces the level-specific layers in the LayerManager and copies the start values of the
     * level; startLevel(true) calls it after removing every pipe, so only the fixed sprites need
     * re-adding.
     */
    private void applyLevel()
    {
        levelInfo = new LevelInfo();
        levelInfo.load(level + 1);
        // Both are null on the first call, so those removals are skipped.
        if(levelLayer != null)
            layers.remove(levelLayer);
        if(tileLayer != null)
            layers.remove(tileLayer);
        // The three sprites are removed and appended again so that they stay above the new tile
        // and background layers, since append adds at the bottom.
        layers.remove(ball);
        layers.remove(portal);
        layers.remove(cursor);
        // The background is shared between levels of the same kind, while the tile layer belongs
        // to one level.
        levelLayer = backgroundLayers[levelInfo.kind];
        tileLayer = tileLayers[level];
        layers.append(cursor);
        layers.append(ball);
        layers.append(portal);
        layers.append(tileLayer);
        layers.append(levelLayer);
        portal.setPosition(levelInfo.portalX, levelInfo.portalY);
        startX = levelInfo.startX;
        startY = levelInfo.startY;
        ballVelX = levelInfo.ballVelX;
        ballVelY = levelInfo.ballVelY;
        ballSpeed = levelInfo.ballSpeed;
        pipeLimit = levelInfo.pipeLimit;
        pipesPlaced = 0;
        levelBase = levelInfo.base;
    }

    /**
     * Frame loop of the game thread: the update and the paint are done together, and any exception
     * they throw is swallowed so one bad frame does not end the game.
     */
    public final void run()
    {
        while(running)
        { 
            long startTime = System.currentTimeMillis();
            try
            {
                if(pauseRequested)
                    pauseGame();
                if(!paused)
                {
                    updateState();
                    repaint();
                    serviceRepaints();
                }
            }
            catch(Exception exception) { }
            try
            {
                long elapsed;
                // Pads each frame to 60 ms; for example, a frame that takes 25 ms sleeps 35 ms,
                // and a frame over 60 ms does not sleep.
                if((elapsed = System.currentTimeMillis() - startTime) < 60L)
                    Thread.sleep(60L - elapsed);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
        // Reached only after stopLoop; it stops sound, drops pipes and sprites, and ends the
        // application.
        playSound(1);
        releaseResources();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public final void stopLoop()
    {
        running = false;
    }

    /**
     * Switches to the pause screen and keeps the screen to return to.
     */
    private static void pauseGame()
    {
        pauseRequested = false;
        // In state 11 the request is dropped without pausing, though pauseRequested is still
        // cleared.
        if(state == 11)
            return;
        // Clears the keys so a key held when the pause came does not act when play resumes.
        clearKeys();
        // When already paused, savedState is left alone; overwriting it with 4 would make the
        // resume return to the pause screen.
        if(state != 4)
        {
            playSound(1);
            savedState = state;
            state = 4;
        }
    }

    private void updateState()
    {
        switch(state)
        {
        case 2:
            updateTitle();
            break;

        case 4:
            // Mask 0x8000 or 16 leaves the pause screen, and clearKeys keeps that same press from
            // acting on the restored screen.
            if(consumeKey(0x8000) || consumeKey(16))
            {
                state = savedState;
                clearKeys();
                if(currentSound != -1)
                    playSound(4, currentSound);
            }
            break;

        case 5:
            updateSplash();
            break;

        case 10:
            updateMenu();
            break;

        case 20:
            updatePlaying();
            break;

        default:
            break;
        }
        tick++;
    }

    /**
     * Moves the selection of currentMenu or acts on it, one key per frame, because consumeKey
     * clears every pressed bit on a hit.
     */
    private void updateMenu()
    {
        Menu menu = currentMenu;
        if(menu == null)
            return;
        if(consumeKey(1))
        {
            // Up clamps at 0 in text lists (type 2) and wraps to the last item elsewhere; for
            // example, index 0 in a 6-item menu goes to 5.
            if(--menu.selectedIndex < 0)
            {
                if(menu.type == 2)
                    menu.selectedIndex = 0;
                else
                    menu.selectedIndex = menu.size() - 1;
            }
        } else
        if(consumeKey(2))
        {
            int itemCount = menu.size();
            if(menu.type == 2)
            {
                // In text lists the first down press jumps the index to 9, which makes paintMenu
                // scroll by one line; after that each press scrolls one more line, up to the last
                // item. For example, in a 20-line list, index 0 becomes 9 and then 10, 11 and so
                // on, up to 19.
                if(menu.selectedIndex <= 8)
                    menu.selectedIndex = 8;
                if(++menu.selectedIndex >= itemCount)
                    menu.selectedIndex = itemCount - 1;
            } else
            if(++menu.selectedIndex >= itemCount)
                menu.selectedIndex = 0;
        } else
        if(consumeKey(4))
        {
            // Left and right only act on type 3 menus, which cycle among three items: 0 goes left
            // to 2, and 2 goes right to 0.
            if(menu.type == 3 && --menu.selectedIndex < 0)
                menu.selectedIndex = 2;
        } else
        if(consumeKey(8))
        {
            if(menu.type == 3)
                menu.selectedIndex = ++menu.selectedIndex % 3;
        } else
        if(consumeKey(16) || consumeKey(64))
        {
            // A child menu, when one is set, opens in place of handling the item.
            if(menu.child != null)
            {
                menu.child.selectedIndex = 0;
                openMenu(menu.child);
            } else
            {
                handleMenuSelect(menu, menu.selectedIndex);
            }
        } else
        if(consumeKey(128))
            if(menu.parent != null)
            {
                menu.selectedIndex = 0;
                openMenu(menu.parent);
            } else
            if(currentMenu == pauseMenu)
                state = 20;
    }

    /**
     * Acts on the chosen item by comparing the menu object first and then its label text, so the
     * labels here have to match the ones built in createMenus exactly.
     */
    private void handleMenuSelect(Menu menu, int index)
    {
        // Menus marked singleLabel always report their first item, whatever is selected.
        String label = menu.items[menu.singleLabel ? 0 : index];
        if(menu == mainMenu)
        {
            if(label.equals("New Game"))
            {
                level = 0;
                startLevel(true);
                state = 20;
                // Clearing currentSound stops a resume from pause replaying a sound.
                currentSound = -1;
            } else
            if(label.equals("Load Level"))
            {
                // Rebuilt each time so newly unlocked levels appear; for example, with
                // levelsUnlocked at 3 it lists Level 1 to Level 3 and then seven Locked entries.
                String levelNames[] = new String[10];
                for(int i = 0; i < 10; i++)
                    if(i < levelsUnlocked)
                        levelNames[i] = "Level " + (i + 1);
                    else
                        levelNames[i] = "Locked";

                levelMenu = new Menu("Level Select", levelNames, 1);
                openMenu(levelMenu);
                // openMenu resets the index only when it enters from another state; here the state
                // is already 10, so the reset has to be done explicitly.
                levelMenu.selectedIndex = 0;
            } else
            if(label.equals("Options"))
            {
                openMenu(optionsMenu);
                optionsMenu.selectedIndex = 0;
            } else
            if(label.equals("Instructions"))
            {
                // openMenu replaces the parent given here with the menu being left, because text
                // lists are type 2; Back from this list therefore returns to the menu that opened
                // it.
                openMenu(createMenu("Instructions", instructionLines, mainMenu, null));
            } else
            if(label.equals("Credits"))
            {
                openMenu(createMenu("Credits", creditLines, mainMenu, null));
            } else
            if(label.equals("Quit"))
            {
                openMenu(exitMenu);
                exitMenu.selectedIndex = 0;
            }
        } else
        if(menu == pauseMenu)
        {
            if(label.equals("Resume"))
            {
                state = 20;
            } else
            if(label.equals("Options"))
            {
                openMenu(optionsMenu);
                optionsMenu.selectedIndex = 0;
            } else
            if(label.equals("Instructions"))
            {
                openMenu(createMenu("Instructions", instructionLines, mainMenu, null));
            } else
            if(label.equals("Quit"))
            {
                openMenu(exitMenu);
                exitMenu.selectedIndex = 0;
            }
        } else
        if(menu == levelMenu)
        {
            // Entries at or past levelsUnlocked are the Locked ones and do nothing.
            if(levelMenu.selectedIndex < levelsUnlocked)
            {
                level = levelMenu.selectedIndex;
                startLevel(true);
                state = 20;
                currentSound = -1;
            }
        } else
        if(menu == optionsMenu)
        {
            // Matched with startsWith because the label text switches between on and off.
            if(label.startsWith("Vibrate"))
            {
                vibrateOn = !vibrateOn;
                String toggleText = vibrateOn ? "Vibrate on" : "Vibrate off";
                optionsMenu.setLabel(toggleText);
            } else
            if(label.startsWith("Sound"))
            {
                soundOn = !soundOn;
                String toggleText = soundOn ? "Sound on" : "Sound off";
                optionsMenu.setLabel(toggleText);
                if(soundOn)
                    playSound(3);
                else
                    playSound(1);
            }
            // Both settings, and the unlock count, are saved after any change in this menu.
            saveSettings(0);
        } else
        if(menu == exitMenu)
            if(label.equals("Yes"))
            {
                // Yes from the main menu ends the application; from the pause menu it returns to
                // the main menu.
                if(currentMenu.parent == mainMenu)
                {
                    stopLoop();
                } else
                {
                    // A level left after its clear must not count as cleared when the next starts.
                    levelCleared = false;
                    gameComplete = false;
                    openMenu(mainMenu);
                    mainMenu.selectedIndex = 0;
                    playSound(4, 0);
                }
            } else
            {
                // No goes back to the menu that opened the exit prompt, which openMenu stored as
                // its parent.
                openMenu(currentMenu.parent);
            }
    }

    /**
     * One frame of play. Input is handled first, so a start or stop takes effect in the same
     * frame; the simulation then advances pipes, ball and portal, while editing only animates the
     * cursor.
     */
    private void updatePlaying()
    {
        handleInput();
        if(simulating)
        {
            for(int i = 0; i < pipes.size(); i++)
            {
                PipeSprite pipe;
                if((pipe = (PipeSprite)pipes.elementAt(i)).partner != null)
                {
                    // The frame interval is 5 / power in integer division: power 1 steps every 5
                    // ticks, 2 every 2 ticks, 3 to 5 every tick. A pipe with a partner uses the
                    // stronger of the two powers.
                    int maxPower = pipe.power >= pipe.partner.power ? pipe.power : pipe.partner.power;
                    if(tick - pipe.lastFrameTick >= 5 / maxPower)
                    {
                        pipe.nextFrame();
                        pipe.lastFrameTick = tick;
                    }
                } else
                if(tick - pipe.lastFrameTick >= 5 / pipe.power)
                {
                    pipe.nextFrame();
                    pipe.lastFrameTick = tick;
                }
                // Each pipe then applies its push to the ball, before the ball moves.
                pipe.pushBall(ball);
            }

            cursor.setVisible(false);
            ball.advance();
            if(goalReached)
            {
                goalReached = false;
                int soundId = 1;
                // Odd level indexes play sound 2 and even ones sound 1.
                if(level % 2 > 0)
                    soundId = 2;
                playSound(4, soundId);
            }
            // Collisions and the portal test run after the move, so they correct this frame's
            // position.
            updateBall();
            if(tick - lastPortalTick >= 3)
            {
                portal.nextFrame();
                lastPortalTick = tick;
            }
            // Once cleared, the ball steps through its frame sequence every 10 ticks and stops on
            // the last frame.
            if(levelCleared && tick - lastBallTick >= 10 && ball.getFrame() + 1 < ball.getFrameSequenceLength())
            {
                ball.nextFrame();
                lastBallTick = tick;
            }
            // The camera follows the ball at a speed equal to its hit count, with 1 as the floor.
            scrollView(ball, ball.getHitCount() > 0 ? ball.getHitCount() : 1);
            return;
        }
        // Reached only while editing, after gameComplete has turned the next press of mask 64 into
        // a restart.
        if(restartRequested)
        {
            levelCleared = false;
            restartRequested = false;
            gameComplete = false;
            openMenu(mainMenu);
            mainMenu.selectedIndex = 0;
            playSound(4, 0);
            return;
        } else
        {
            updateCursor();
            return;
        }
    }

    /**
     * Draws the current screen. Exceptions are swallowed, like those in run, so a drawing failure
     * loses only that frame.
     */
    public final void paint(Graphics graphics)
    {
        try
        {
            switch(state)
            {
            case 2:
                paintTitle(graphics);
                break;

            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Subtraction binds before the shift, so y is (320 - lineHeight) / 2; for a line
                // height of 12 the text starts at y 154, which centers it.
                drawText(graphics, "Press fire to continue", 240 >> 1, 320 - fontSmall.lineHeight >> 1, fontSmall, Graphics.HCENTER | Graphics.TOP);
                break;

            case 5:
                paintSplash(graphics);
                break;

            case 10:
                paintMenu(graphics);
                break;

            case 20:
                paintPlay(graphics);
                break;

            default:
                break;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Draws the level through the LayerManager view window set by scrollView, then the result text
     * and a 20 px control bar at y 300.
     */
    private void paintPlay(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        // Kind 1 draws a background offset by the negated view origin so that it scrolls with the
        // level; other kinds use plain black.
        if(levelInfo.kind == 1)
            TextUtil.drawBackground(graphics, 24223, 2639, -viewX, -viewY, levelLayer.getWidth(), levelLayer.getHeight(), 0);
        else
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        layers.paint(graphics, 0, 0);
        if(levelCleared)
            if(gameComplete)
                drawWrappedText(graphics, "Congratulations you have helped the ball escape all the levels.\nThanks for playing this demo. Look out for the full version coming soon!", 240 >> 1, font2, Graphics.HCENTER | Graphics.VCENTER);
            else
                drawText(graphics, "Level Clear", 240 >> 1, 320 >> 1, font2, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(0);
        graphics.fillRect(0, 300, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawLine(0, 300, 240, 300);
        // The button shows what the next press of mask 64 will do: go on after a clear, stop while
        // simulating, or start.
        if(levelCleared)
            graphics.drawImage(nextButtonImage, nextButtonImage.getWidth() >> 1, 310, Graphics.HCENTER | Graphics.VCENTER);
        else
        if(simulating)
            graphics.drawImage(stopButtonImage, stopButtonImage.getWidth() >> 1, 310, Graphics.HCENTER | Graphics.VCENTER);
        else
            graphics.drawImage(startButtonImage, startButtonImage.getWidth() >> 1, 310, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawRegion(pipeImage, 0, 0, 16, 16, Sprite.TRANS_NONE, 104, 310, Graphics.HCENTER | Graphics.VCENTER);
        // Remaining pipe count; for example, a limit of 5 with 2 placed shows x3.
        drawText(graphics, "x" + (pipeLimit - pipesPlaced), 136, 320, font1, Graphics.HCENTER | Graphics.BOTTOM);
        drawText(graphics, "Menu", 240, 320, fontSmall, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Records the start time and runs one update at once, so the splash can end in its first
     * frame.
     */
    private void startSplash()
    {
        clearKeys();
        state = 5;
        stateStartTime = (int)System.currentTimeMillis();
        updateSplash();
    }

    private void clearSplash()
    {
        // The brand image is drawn only on the splash, so dropping it lets it be freed.
        brandImage = null;
    }

    /**
     * Leaves the splash on a press of mask 64 or after 2000 ms.
     */
    private void updateSplash()
    {
        boolean canContinue = false;
        if(consumeKey(64))
            canContinue = true;
        else
        if((int)System.currentTimeMillis() - stateStartTime > 2000)
        {
            canContinue = true;
            // Restarting the clock gives the title its own 2000 ms wait.
            stateStartTime = (int)System.currentTimeMillis();
        }
        if(canContinue)
        {
            clearSplash();
            startTitle();
        }
    }

    private void paintSplash(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(brandImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void startTitle()
    {
        clearKeys();
        state = 2;
        updateTitle();
    }

    /**
     * Shows the title image for 2000 ms and then scrolls it up 2 px per tick from 160 to 20, which
     * takes 70 ticks, or about 4.2 s at 60 ms a frame; a press of mask 64 skips straight to the
     * main menu.
     */
    private void updateTitle()
    {
        boolean canContinue = false;
        if(consumeKey(64))
            canContinue = true;
        else
        if((int)System.currentTimeMillis() - stateStartTime > 2000 && !titleScrolling)
        {
            titleScrolling = true;
            stateStartTime = (int)System.currentTimeMillis();
        }
        if(titleScrolling && tick - lastTitleTick >= 1)
        {
            lastTitleTick = tick;
            splashY -= 2;
            if(splashY < 20)
            {
                splashY = 20;
                canContinue = true;
            }
        }
        if(canContinue)
        {
            openMenu(mainMenu);
            playSound(4, 0);
            state = 10;
        }
    }

    private void paintTitle(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(splashImage, 0, splashY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Builds the fixed menus. Type 0 is for main and pause, type 1 for the level list, options and
     * exit prompt, and createMenu makes type 2 text lists.
     */
    private void createMenus()
    {
        String menuLabels[] = new String[6];
        menuLabels[0] = "New Game";
        menuLabels[1] = "Load Level";
        menuLabels[2] = "Options";
        menuLabels[3] = "Instructions";
        menuLabels[4] = "Credits";
        menuLabels[5] = "Quit";
        mainMenu = new Menu("", menuLabels, 0);
        menuLabels = new String[4];
        menuLabels[0] = "Resume";
        menuLabels[1] = "Options";
        menuLabels[2] = "Instructions";
        menuLabels[3] = "Quit";
        pauseMenu = new Menu("", menuLabels, 0);
        menuLabels = new String[10];
        for(int i = 0; i < 10; i++)
            if(i < levelsUnlocked)
                menuLabels[i] = "Level " + (i + 1);
            else
                menuLabels[i] = "Locked";

        levelMenu = new Menu("Level Select", menuLabels, 1);
        String vibrateState = vibrateOn ? "on" : "off";
        String soundState = soundOn ? "on" : "off";
        menuLabels = new String[2];
        menuLabels[0] = "Sound " + soundState;
        menuLabels[1] = "Vibrate " + vibrateState;
        optionsMenu = new Menu("", menuLabels, 1);
        menuLabels = new String[2];
        menuLabels[0] = "Yes";
        menuLabels[1] = "No";
        exitMenu = new Menu("Exit?", menuLabels, 1);
        // Wrapped once here to 220 px, the same width drawWrappedText uses, so the lines fit the
        // 240 px screen.
        instructionLines = TextUtil.wrap("The object of the game is to help the ball escape each level through the portal. To do this you need to place pipes which can suck the ball on one end and blow the ball on the other. Use the direction keys to move the cursor, place a pipe by pushing the fire button. Once placed use the left and right key to rotate the pipe. The up key will increase the pipes power. The down key will decrease the power or remove the pipe. Once you're placed the pipes use the left menu key to start the game. To stop or try again hit the left menu key. Good luck!", fontSmall, 220);
    }

    /**
     * Makes a menu current and switches to state 10.
     */
    private void openMenu(Menu menu)
    {
        if(menu == null)
            return;
        // Type 0 and 3 menus keep their parent; other types record the menu being left, so Back
        // returns there.
        if(menu.type != 0 && menu.type != 3)
            menu.parent = currentMenu;
        currentMenu = menu;
        // The index is reset only when entering from another state, which is why the callers
        // within the menu state reset it themselves.
        if(state != 10)
        {
            currentMenu.selectedIndex = 0;
            state = 10;
        }
        menuScroll = 0;
    }

    /**
     * Builds a read-only text list with the given links; openMenu later replaces the parent with
     * the menu it is opened from.
     */
    private static Menu createMenu(String title, String items[], Menu parent, Menu child)
    {
        Menu menu = new Menu(title, items, 2);
        menu.parent = parent;
        menu.child = child;
        return menu;
    }

    /**
     * Draws the current menu beneath the title image and scrolls long lists so that the selection
     * stays visible.
     */
    private void paintMenu(Graphics graphics)
    {
        int y = 80;
        // Slots 0 to maxVisible are drawn, so text lists show 9 lines and other menus 6 items.
        int maxVisible = currentMenu.type == 2 ? 8 : 5;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(splashImage, 0, 20, Graphics.LEFT | Graphics.TOP);
        drawText(graphics, "Demo", splashImage.getWidth(), 20 + splashImage.getHeight(), fontSmall, Graphics.RIGHT | Graphics.VCENTER);
        if(!currentMenu.title.equals(""))
            drawText(graphics, currentMenu.title, getWidth() / 2, 80, font1, Graphics.HCENTER | Graphics.VCENTER);
        if(currentMenu.type == 2)
        {
            if(currentMenu.selectedIndex >= 8)
                menuScroll = currentMenu.selectedIndex - 8;
            if(currentMenu.selectedIndex <= menuScroll)
                menuScroll = currentMenu.selectedIndex;
            y = 80 + (font1.lineHeight >> 1);
        } else
        {
            // Other menus scroll once the selection passes the sixth slot; for example, selection
            // 7 in the 10-level list gives menuScroll 2, which shows items 2 to 7.
            if(currentMenu.selectedIndex >= 5 && currentMenu.selectedIndex >= menuScroll + 5)
                menuScroll = currentMenu.selectedIndex - 5;
            if(currentMenu.selectedIndex <= menuScroll)
                menuScroll = currentMenu.selectedIndex;
        }
        for(int i = 0; i < currentMenu.size(); i++)
        {
            int visibleSlot;
            if((visibleSlot = i - menuScroll) <= -1 || visibleSlot > maxVisible)
                continue;
            if(currentMenu.type == 2)
            {
                // The down arrow appears while lines remain below in a list of more than 9 items,
                // and the up arrow once the list has scrolled.
                if(currentMenu.selectedIndex < currentMenu.size() - 1 && currentMenu.size() - 1 > 8)
                    graphics.drawImage(downArrowImage, 120, 320 - downArrowImage.getHeight() - 20, Graphics.HCENTER | Graphics.VCENTER);
                if(currentMenu.selectedIndex > 8)
                    graphics.drawImage(upArrowImage, 120, y + upArrowImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
                drawText(graphics, currentMenu.items[i], getWidth() / 2, y + (visibleSlot + 1) * fontSmall.lineHeight, fontSmall, Graphics.HCENTER | Graphics.VCENTER);
            } else
            if(currentMenu.selectedIndex == i)
            {
                // Ball marker to the left of the highlighted item
                graphics.drawRegion(ballImage, 0, 0, 8, 8, Sprite.TRANS_NONE, (getWidth() >> 1) - (font2.textWidth(currentMenu.items[i]) >> 1) - 16, y + (visibleSlot + 1) * font2.lineHeight, Graphics.LEFT | Graphics.TOP);
                drawText(graphics, currentMenu.items[i], getWidth() / 2, y + (visibleSlot + 1) * font2.lineHeight, font2, Graphics.HCENTER | Graphics.VCENTER);
            } else
            {
                drawText(graphics, currentMenu.items[i], getWidth() / 2, y + (visibleSlot + 1) * font1.lineHeight, font1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if(currentMenu.type != 2)
            drawText(graphics, "Select", 0, 320, fontSmall, Graphics.LEFT | Graphics.BOTTOM);
        // The main menu has no Back label because Back does nothing there.
        if(currentMenu != mainMenu)
            drawText(graphics, "Back", 240, 320, fontSmall, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Renders the string into the textImage field each call and draws it with the given anchor.
     */
    private void drawText(Graphics graphics, String text, int x, int y, FontLoader font, int anchor)
    {
        textImage = font.renderText(text, 0);
        graphics.drawImage(textImage, x, y, anchor);
    }

    /**
     * Wraps to 220 px and centers the block on y 160; for example, 4 lines of height 15 start at y
     * 130.
     */
    private void drawWrappedText(Graphics graphics, String text, int x, FontLoader font, int anchor)
    {
        String lines[] = TextUtil.wrap(text, font, 220);
        int y = 160 - ((lines.length * font.lineHeight) >> 1);
        for(int i = 0; i < lines.length; i++)
        {
            textImage = font.renderText(lines[i], 0);
            graphics.drawImage(textImage, x, y + i * font.lineHeight, anchor);
        }
    }

    /**
     * Final teardown after the loop; ball and cursor are set to null, so no later frame can use
     * them.
     */
    private void releaseResources()
    {
        for(int i = 0; i < pipes.size(); i++)
        {
            PipeSprite pipe;
            (pipe = (PipeSprite)pipes.elementAt(i)).release();
            layers.remove(pipe);
            pipeSelected = false;
            selectedPipe = null;
        }
        pipes.removeAllElements();
        ball = null;
        cursor = null;
    }

    /**
     * Reads held bits without clearing them, so a held direction acts every frame, moving the
     * cursor 16 px every 60 ms.
     */
    private static boolean isHeld(int mask)
    {
        if((heldKeys & mask) != 0)
            return true;
        return false;
    }

    /**
     * On a hit, every pressed bit is cleared and not only the one tested, so keys pressed in the
     * same frame are dropped.
     */
    private static boolean consumeKey(int mask)
    {
        if((pressedKeys & mask) != 0)
        {
            pressedKeys = 0;
            return true;
        }
        return false;
    }

    private static void clearKeys()
    {
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Runs on the event thread; keyMask maps the code to a bit, and exceptions are swallowed so an
     * unknown key changes nothing.
     */
    public final synchronized void keyPressed(int keyCode)
    {
        try
        {
            int mask = keyMask(keyCode);
            heldKeys |= mask;
            pressedKeys |= mask;
        }
        catch(Exception exception) { }
    }

    /**
     * Clears only the held bit; the pressed bit stays until a consumeKey hit.
     */
    public final synchronized void keyReleased(int keyCode)
    {
        try
        {
            int mask = keyMask(keyCode);
            heldKeys &= ~mask;
        }
        catch(Exception exception) { }
    }

    /**
     * Handles one key action per frame during play; the branch order sets priority, with mask 16
     * first, then held directions, then the one-shot keys.
     */
    private void handleInput()
    {
        // While editing, mask 16 releases a selected pipe, or selects the pipe under the cursor,
        // or else places a pipe when the cursor is off solid tiles and the limit is not reached.
        if(consumeKey(16))
        {
            if(simulating)
                return;
            if(pipeSelected)
            {
                pipeSelected = false;
                return;
            }
            if(collidesWithPipe())
            {
                pipeSelected = true;
                return;
            }
            if(!cursor.collidesWith(tileLayer, false) && pipesPlaced < pipeLimit)
            {
                placePipe();
                pipesPlaced++;
                return;
            }
        } else
        if(isHeld(4))
        {
            if(lastDirection != LEFT)
                lastDirection = LEFT;
            if(simulating)
                return;
            if(!pipeSelected)
                cursor.move(-16, 0);
            // A move that would leave the level is undone, which keeps the cursor within the 16 px
            // grid inside the level.
            if(isOutsideLevel(cursor))
                cursor.move(16, 0);
            scrollView(cursor, 16);
            return;
        } else
        if(isHeld(8))
        {
            if(lastDirection != RIGHT)
                lastDirection = RIGHT;
            if(simulating)
                return;
            if(!pipeSelected)
                cursor.move(16, 0);
            if(isOutsideLevel(cursor))
                cursor.move(-16, 0);
            scrollView(cursor, 16);
            return;
        } else
        if(isHeld(1))
        {
            if(lastDirection != UP)
                lastDirection = UP;
            if(simulating)
                return;
            if(!pipeSelected)
                cursor.move(0, -16);
            if(isOutsideLevel(cursor))
                cursor.move(0, 16);
            scrollView(cursor, 16);
            return;
        } else
        if(isHeld(2))
        {
            if(lastDirection != DOWN)
                lastDirection = DOWN;
            if(simulating)
                return;
            if(!pipeSelected)
                cursor.move(0, 16);
            if(isOutsideLevel(cursor))
                cursor.move(0, -16);
            scrollView(cursor, 16);
            return;
        } else
        {
            if(consumeKey(0x2000))
                return;
            // Mask 64 toggles the simulation. Starting resets the ball and snaps the camera with
            // speed 320, and after a clear it either ends the game at index 9 or loads the next
            // level.
            if(consumeKey(64))
            {
                if(gameComplete)
                {
                    restartRequested = true;
                    return;
                }
                simulating = !simulating;
                if(simulating)
                {
                    startLevel(false);
                    scrollView(ball, 320);
                }
                if(levelCleared)
                    if(level == 9)
                    {
                        playSound(4, 3);
                        gameComplete = true;
                        return;
                    } else
                    {
                        startLevel(true);
                        return;
                    }
            } else
            if(consumeKey(128))
            {
                openMenu(pauseMenu);
                pauseMenu.selectedIndex = 0;
            } else
            if(consumeKey(4))
            {
                if(!simulating && pipeSelected)
                    selectedPipe.rotate(-4);
            } else
            if(consumeKey(8))
            {
                if(!simulating && pipeSelected)
                    selectedPipe.rotate(4);
            } else
            if(consumeKey(1))
            {
                if(!simulating && pipeSelected)
                    selectedPipe.adjustPower(1);
            } else
            if(consumeKey(2) && !simulating && pipeSelected)
                if(selectedPipe.power > 1)
                    selectedPipe.adjustPower(-1);
                else
                    removeSelectedPipe();
        }
    }

    /**
     * Moves the view origin toward a point found from the target, clamped to the level, by at most
     * speed pixels per axis per call.
     */
    private void scrollView(Sprite target, int speed)
    {
        int cameraX = target.getX() - (getWidth() >> 1) - (target.getWidth() >> 1);
        int cameraY = target.getY() - (getHeight() >> 1) - (target.getHeight() >> 1);
        int clampedX = 0;
        int clampedY = 0;
        if(cameraX < levelLayer.getX())
            clampedX = levelLayer.getX();
        else
        if(cameraX > levelLayer.getX() + levelLayer.getWidth() - getWidth())
            clampedX = levelLayer.getX() + levelLayer.getWidth() - getWidth();
        else
            clampedX = cameraX;
        if(cameraY < levelLayer.getY())
            clampedY = levelLayer.getY();
        else
        if(cameraY > levelLayer.getY() + levelLayer.getHeight() - getHeight() + 20)
            clampedY = (levelLayer.getY() + levelLayer.getHeight() - getHeight()) + 20;
        else
            clampedY = cameraY;
        // Steps without overshooting; for example, viewX 0 toward 50 at speed 16 gives 16, 32, 48
        // and then 50.
        if(viewX > clampedX)
        {
            viewX -= speed;
            if(viewX < clampedX)
                viewX = clampedX;
        } else
        if(viewX < clampedX)
        {
            viewX += speed;
            if(viewX > clampedX)
                viewX = clampedX;
        }
        if(viewY > clampedY)
        {
            viewY -= speed;
            if(viewY < clampedY)
                viewY = clampedY;
        } else
        if(viewY < clampedY)
        {
            viewY += speed;
            if(viewY > clampedY)
                viewY = clampedY;
        }
        layers.setViewWindow(viewX, viewY, getWidth(), getHeight());
    }

    /**
     * True unless the sprite's box lies entirely within the level layer.
     */
    private boolean isOutsideLevel(Sprite target)
    {
        if(target.getX() < levelLayer.getX() || target.getY() < levelLayer.getY() || target.getX() > levelLayer.getX() + levelLayer.getWidth() - target.getWidth() || target.getY() > levelLayer.getY() + levelLayer.getHeight() - target.getHeight())
            return true;
        return false;
    }

    /**
     * Selects the first pipe whose box overlaps the cursor and reports whether one was found.
     */
    private boolean collidesWithPipe()
    {
        boolean hit = false;
        for(int i = 0; i < pipes.size(); i++)
        {
            PipeSprite pipe;
            if((pipe = (PipeSprite)pipes.elementAt(i)).collidesWith(cursor, false))
            {
                selectedPipe = pipe;
                hit = true;
                break;
            }
            hit = false;
        }

        return hit;
    }

    /**
     * Removes the first pipe under the cursor and frees its slot in the pipe limit.
     */
    private void removeSelectedPipe()
    {
        for(int i = 0; i < pipes.size(); i++)
        {
            PipeSprite pipe;
            if((pipe = (PipeSprite)pipes.elementAt(i)).collidesWith(cursor, false))
            {
                pipe.release();
                pipes.removeElement(pipe);
                layers.remove(pipe);
                pipeSelected = false;
                selectedPipe = null;
                pipesPlaced--;
                break;
            }
        }

    }

    /**
     * Places a pipe at the cursor and selects it at once, so rotation and power keys apply right
     * away; inserting it at layer index 1 draws it above the ball and under the cursor.
     */
    private void placePipe()
    {
        PipeSprite pipe;
        (pipe = new PipeSprite(pipeImage, 16, 16, this)).setPosition(cursor.getX(), cursor.getY());
        pipe.setVisible(true);
        pipe.activate();
        pipeSelected = true;
        selectedPipe = pipe;
        pipes.addElement(pipe);
        layers.insert(pipe, 1);
    }

    /**
     * During editing, shows the cursor, steps its animation every 5 ticks (holding frame 0 while a
     * pipe is selected) and follows it at speed 4.
     */
    private void updateCursor()
    {
        cursor.setVisible(true);
        if(tick - lastCursorTick >= 5)
        {
            if(pipeSelected)
                cursor.setFrame(0);
            else
                cursor.nextFrame();
            lastCursorTick = tick;
        }
        if(!levelCleared)
            scrollView(cursor, 4);
    }

    /**
     * Frees every pipe and removes it from layers and the vector, and clears the selection.
     */
    private void removeAllPipes()
    {
        for(int i = 0; i < pipes.size(); i++)
        {
            PipeSprite pipe;
            (pipe = (PipeSprite)pipes.elementAt(i)).release();
            layers.remove(pipe);
            pipeSelected = false;
            selectedPipe = null;
        }

        pipes.removeAllElements();
    }

    /**
     * With advance true, returns to editing with no pipes and loads the current level, or the next
     * one after a clear; in every case the ball goes back to the start values of the level.
     */
    private void startLevel(boolean advance)
    {
        if(advance)
        {
            simulating = false;
            removeAllPipes();
            cursor.setPosition(0, 0);
            viewX = 0;
            viewY = 0;
            // Progress advances only after a clear. Level is capped at 9, and the unlock count is
            // raised, never lowered, and saved right away.
            if(levelCleared)
            {
                // For example, clearing level index 2 with 3 levels unlocked moves to index 3 and
                // unlocks 4.
                if(level < 9)
                    level++;
                if(levelsUnlocked < level + 1)
                    levelsUnlocked = level + 1;
                saveSettings(0);
                levelCleared = false;
            }
            applyLevel();
        }
        ball.setFrame(0);
        ball.reset(startX, startY);
        ball.setVelocity(ballVelX, ballVelY);
        ball.setSpeed(ballSpeed);
        playSound(1);
    }

    /**
     * Keeps the ball inside the level, sums the edge normals of every tile and pipe it touches
     * into one bounce, and checks for the portal.
     */
    private void updateBall()
    {
        // Bounce off the level edges
        Vector2 normal = new Vector2();
        int damping = 39321;
        if(ball.getX() < 0)
        {
            normal.set(1, 0);
            ball.deflect(normal, damping);
            ball.setX(0);
        }
        if(ball.getX() + ball.getWidth() > levelLayer.getWidth())
        {
            normal.set(-1, 0);
            ball.deflect(normal, damping);
            ball.setX(levelLayer.getWidth() - ball.getWidth());
        }
        if(ball.getY() < 0)
        {
            normal.set(0, 1);
            ball.deflect(normal, damping);
            ball.setY(0);
        }
        if(ball.getY() + ball.getHeight() > levelLayer.getHeight())
        {
            // The ball bounces off the floor only while getFixedY() exceeds 2 * levelBase + 65536;
            // otherwise it stops resting on the floor.
            if(ball.getFixedY() - levelBase - 65536 > levelBase)
            {
                normal.set(0, -1);
                ball.deflect(normal, damping);
                ball.setY(levelLayer.getHeight() - ball.getHeight());
                ball.setEnergy(ball.getFixedY() - levelBase);
            } else
            {
                ball.stop();
                ball.setY(levelLayer.getHeight() - ball.getHeight());
            }
        }
        // Sum the collision normals of touched tile and pipe edges
        Vector2 deflectNormal = new Vector2();
        int tileDamping = 39321;
        int deflectX = 0;
        int deflectY = 0;
        // The cheap box test runs before the pixel test, and only then is each cell scanned whose
        // 16 px square overlaps the 8 px ball.
        if(ball.collidesWith(tileLayer, false) && ball.collidesWith(tileLayer, true))
        {
            for(int i = 0; i < tileLayer.getColumns(); i++)
            {
                for(int j = 0; j < tileLayer.getRows(); j++)
                {
                    if(tileLayer.getCell(i, j) > 0 && ball.getX() <= tileToPixelX(i) + 16 && ball.getY() <= tileToPixelY(j) + 16 && ball.getX() + 8 >= tileToPixelX(i) && ball.getY() + 8 >= tileToPixelY(j))
                    {
                        int tileX = tileToPixelX(i);
                        int tileY = tileToPixelY(j);
                        for(int t = 0; t < tileData.length; t++)
                        {
                            if(tileData[t] == null || t != tileLayer.getCell(i, j))
                                continue;
                            // Only edges with a nonzero normal count, and each one whose line
                            // lineHitsPoint finds within 4 of the ball's reference pixel adds its
                            // normal.
                            for(int k = 0; k < 8; k++)
                                if((tileData[t].normalX[k] != 0 || tileData[t].normalY[k] != 0) && TextUtil.lineHitsPoint(tileX + tileData[t].x1[k], tileY + tileData[t].y1[k], tileX + tileData[t].x2[k], tileY + tileData[t].y2[k], ball.getRefPixelX(), ball.getRefPixelY(), 4))
                                {
                                    deflectX += tileData[t].normalX[k];
                                    deflectY += tileData[t].normalY[k];
                                }

                        }

                    }
                }
            }

            // Nudges the ball until no pixel overlap remains, so the next frame starts outside the
            // tiles.
            while(ball.collidesWith(tileLayer, true))
                ball.nudge();
        }

        for(int p = 0; p < pipes.size(); p++)
        {
            PipeSprite pipe;
            if((pipe = (PipeSprite)pipes.elementAt(p)).collidesWith(ball, false) && pipe.collidesWith(ball, true))
            {
                switch(pipe.kind)
                {
                case 0:
                case 8:
                    // A ball lying fully within the pipe's span can be taken in; the pipe then
                    // holds it at x + 4, which centers the 8 px ball in the 16 px pipe, and stops
                    // its X motion.
                    if(ball.getX() + ball.getWidth() <= pipe.getX() + pipe.getWidth() && ball.getX() >= pipe.getX())
                    {
                        if(pipe.absorbs(ball))
                        {
                            ball.setX(pipe.getX() + 4);
                            ball.setVelX(0);
                        }
                        break;
                    }
                    for(int k = 0; k < 8; k++)
                        if((pipe.collision.normalX[k] != 0 || pipe.collision.normalY[k] != 0) && TextUtil.lineHitsPoint(pipe.getX() + pipe.collision.x1[k], pipe.getY() + pipe.collision.y1[k], pipe.getX() + pipe.collision.x2[k], pipe.getY() + pipe.collision.y2[k], ball.getRefPixelX(), ball.getRefPixelY(), 4))
                        {
                            deflectX += pipe.collision.normalX[k];
                            deflectY += pipe.collision.normalY[k];
                            while(ball.collidesWith(pipe, true)) 
                                ball.nudge();
                        }

                    break;

                case 4:
                case 12:
                    // Same as kinds 0 and 8, but along Y: a ball taken in is held at y + 4 and its
                    // Y velocity is zeroed.
                    if(ball.getY() + ball.getHeight() <= pipe.getY() + pipe.getHeight() && ball.getY() >= pipe.getY())
                    {
                        if(pipe.absorbs(ball))
                        {
                            ball.setY(pipe.getY() + 4);
                            ball.setVelY(0);
                        }
                        break;
                    }
                    for(int k = 0; k < 8; k++)
                        if((pipe.collision.normalX[k] != 0 || pipe.collision.normalY[k] != 0) && TextUtil.lineHitsPoint(pipe.getX() + pipe.collision.x1[k], pipe.getY() + pipe.collision.y1[k], pipe.getX() + pipe.collision.x2[k], pipe.getY() + pipe.collision.y2[k], ball.getRefPixelX(), ball.getRefPixelY(), 4))
                        {
                            deflectX += pipe.collision.normalX[k];
                            deflectY += pipe.collision.normalY[k];
                            while(ball.collidesWith(pipe, true)) 
                                ball.nudge();
                        }

                    break;

                default:
                    break;
                }
            }
        }

        // The summed normal is normalized before deflecting, so touching two edges at once bounces
        // off their average; the same height test as the floor decides between a bounce and a
        // stop.
        if(deflectX != 0 || deflectY != 0)
            if(ball.getFixedY() - levelBase - 65536 > levelBase)
            {
                deflectNormal.set(deflectX, deflectY);
                deflectNormal.normalize();
                ball.deflect(deflectNormal, tileDamping);
                // A bounce adds 100 points once the ball has 4 or more hits.
                if(ball.getHitCount() >= 4)
                    addScore(100);
            } else
            {
                ball.stop();
            }
        // The test uses the ball's reference pixel against the portal box. The `levelCleared` guard
        // sets goalReached only once per level.
        if(ball.getRefPixelX() <= portal.getX() + portal.getWidth() && ball.getRefPixelY() <= portal.getY() + portal.getHeight() && ball.getRefPixelX() >= portal.getX() && ball.getRefPixelY() >= portal.getY())
        {
            ball.setPosition(portal.getX() + 4, portal.getY() + 4);
            ball.stop();
            if(!levelCleared)
            {
                levelCleared = true;
                goalReached = true;
            }
        }
    }

    /**
     * Tiles are 16 px square; for example, column 3 starts at x 48.
     */
    private static int tileToPixelX(int tileX)
    {
        return tileX * 16;
    }

    private static int tileToPixelY(int tileY)
    {
        return tileY * 16;
    }

    public static byte[] readResource(String path)
    {
        return readResourceBytes(path, false);
    }

    /**
     * Reads a whole resource from the JAR root into a byte array, optionally skipping its first 4
     * bytes; any failure, a missing resource included, returns null.
     */
    private static byte[] readResourceBytes(String path, boolean skipFourBytes)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream input = midlet.getClass().getResourceAsStream("/" + path);
            if(skipFourBytes)
                input.skip(4L);
            int value = 0;
            while((value = input.read()) != -1) 
                out.write(value);
            input.close();
            return out.toByteArray();
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Reads the settings record, whose record ID is recordId + 1; a missing record or any error
     * keeps the current values.
     */
    private static void loadSettings(int recordId)
    {
        String storeName = "BE";
        try
        {
            RecordStore store;
            if((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() <= recordId)
            {
                store.closeRecordStore();
                return;
            }
            byte bytes[] = store.getRecord(recordId + 1);
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
            DataInputStream dataIn = new DataInputStream(bytesIn);
            if(recordId == 0)
            {
                soundOn = dataIn.readBoolean();
                vibrateOn = dataIn.readBoolean();
                levelsUnlocked = dataIn.readInt();
            }
            dataIn.close();
            bytesIn.close();
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Writes the same 6-byte layout and reports whether it succeeded.
     */
    private static boolean saveSettings(int recordId)
    {
        String storeName = "BE";
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            if(recordId == 0)
            {
                dataOut.writeBoolean(soundOn);
                dataOut.writeBoolean(vibrateOn);
                dataOut.writeInt(levelsUnlocked);
            }
            byte bytes[] = bytesOut.toByteArray();
            dataOut.close();
            bytesOut.close();
            // On a new store addRecord creates record 1, which is the ID loadSettings reads for
            // recordId 0; later saves overwrite that record.
            if(store.getNumRecords() <= recordId)
                store.addRecord(bytes, 0, bytes.length);
            else
                store.setRecord(recordId + 1, bytes, 0, bytes.length);
            store.closeRecordStore();
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }
}
