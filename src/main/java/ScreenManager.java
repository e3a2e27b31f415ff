/*
 * Runs the game's menus, the loading sequence, the pause overlay, the end-of-level results, the
 * 30-row high-score table and an in-game message dialog, all through static state shared with
 * Game, Util and the Menu objects it builds. loadImage is called once per loading step: the early
 * steps fill images, later steps build each Menu into screens, and the last steps fill the
 * high-score rows. The integer screen picks which Menu gets input and paint calls; values 21 to 24
 * are states with no Menu behind them. handleInput, dispatchKey, onCommand and onDialogKey move
 * screen between menus and set the soft commands through Util. setCommands keeps a copy of the
 * soft commands so they can be put back later, so start must run before any command is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenManager
{

    /**
     * Held statically so static methods such as buildEndScreen and processMenuAction can reach the
     * owning Game's instance methods.
     */
    private static Game game;

    /**
     * 0 while handleInput waits for game.loadResources to return true; 1 while progress counts up
     * toward the end of loading.
     */
    public static int introStep;

    /**
     * Counts loading ticks on screen 21: paintScreen draws progress * 100 / 47 percent, and
     * reaching 48 ends loading.
     */
    public static int progress;

    /**
     * Screen entered when loading ends; a value of 12 also makes the loadResources call pass true
     * as its first argument.
     */
    public static int targetScreen;

    /**
     * Set while a menu owns input and display: handleInput then sends input to processMenuAction,
     * and paintScreen paints the menu itself instead of returning true.
     */
    public static boolean busy;

    /**
     * Set by openOverlay; when updateCommands leaves screen 17 it returns to lastScreen if true,
     * otherwise to 24.
     */
    private static boolean returnToPrevious;

    /**
     * Copy of the two soft commands last given to setCommands, -1 meaning an empty slot; allocated
     * by start, dropped by stop.
     */
    private static int commandTypes[];

    private static int commandArgs[];

    /**
     * Index into screens when below 21; 21 is the loading state, 22 starts the post-level
     * sequence, 23 reveals pending entries, and 24 is a state with no Menu.
     */
    public static int screen;

    /**
     * Nine shared images, one loaded per loadImage step from 2 to 10; menu items reuse them as
     * three-image sets.
     */
    public static Image images[];

    /**
     * 21 menu slots; a slot stays null until the loading step or build method that creates it has
     * run.
     */
    public static Menu screens[];

    /**
     * Set in handleKey when exit is chosen from the overlay; handleBack then returns to the main
     * menu and clears it.
     */
    public static boolean exitRequested;

    public static boolean reloadPending;

    /**
     * Screen to return to when the overlay closes, saved by openOverlay and by updateCommands.
     */
    public static int lastScreen;

    public static int elapsedMs;

    /**
     * totalCount and completedCount give the percentage on the stats screen; counter and totalTime
     * (in milliseconds) are shown alongside.
     */
    public static int totalCount;

    public static int completedCount;

    public static int counter;

    public static int totalTime;

    /**
     * Twenty entries; updateSlots shows each pending entry once, then marks it unlocked and no
     * longer pending.
     */
    public static boolean unlocked[];

    public static boolean pending[];

    /**
     * Scan position into pending, kept between updateSlots calls.
     */
    public static int index;

    private static int descriptionIds[];

    /**
     * Text ids of the 30 default high-score names, filled at loading step 52.
     */
    private static int nameIds[];

    /**
     * Thirty default scores; findRank expects them ordered highest first.
     */
    private static int scores[];

    public static int currentScore;

    /**
     * Row of the player's entry, selected when the table is shown.
     */
    private static int selectedSlot;

    private static String playerName;

    /**
     * Row, 0 to 29, where the player's entry is placed in the table.
     */
    private static int rankIndex;

    /**
     * Score printed in the player's row: currentScore if it beats the last entry, otherwise the
     * last entry's score.
     */
    private static int scoreThreshold;

    /**
     * Column widths and styles shared by every table row, created on first use at high-score steps
     * 6 and 7.
     */
    private static int slotSizes[];

    private static int slotStyles[];

    /**
     * Three per-level scores that the results screen adds into totalScore.
     */
    public static int roundScores[];

    /**
     * Position in roundScores; updateCommands offers command 14 while it is below 3 and command 1
     * after.
     */
    private static int roundIndex;

    private static int totalScore;

    private static String timeText;

    /**
     * Stored into Game.stages[6] after each results update; set to 4 once the totals and rating
     * are written.
     */
    private static int resultCode;

    private static int titleIds[];

    private static int ratingIds[];

    /**
     * Screens to show after a level, walked by nextMenuStep with menuPos as the cursor and
     * menuCount as the length.
     */
    private static int menuOrder[];

    private static int menuPos;

    private static int menuCount;

    /**
     * Key codes that must be pressed in this order on the main menu for checkCheat to unlock every
     * level.
     */
    private static final int cheatCode[] = {
        52, 54, 56, 50, 51, 50, 54, 55
    };

    /**
     * Number of cheatCode keys matched so far, 0 to 8.
     */
    private static int cheatPos;

    public static boolean cheatUnlocked;

    /**
     * Set by pushScreen while a menu is shown over the running game; cleared by returnFromOverlay.
     */
    public static boolean overlayActive;

    private static int savedScreen;

    /**
     * True while the message dialog in screens[4] is shown; handleInput then routes input to the
     * dialog.
     */
    public static boolean dialogOpen;

    /**
     * Board position saved by openDialog and handed to Game.applyChoice when the dialog is
     * dismissed.
     */
    private static int dialogX;

    private static int dialogY;

    /**
     * Dialog size computed by layoutDialog; openDialog and paintDialog use it as stored.
     */
    public static int dialogWidth;

    public static int dialogHeight;

    /**
     * Slots 0 to 20 only; screen values from 21 up have no Menu.
     */
    public ScreenManager(Game owner)
    {
        game = owner;
        screens = new Menu[21];
        cheatUnlocked = false;
    }

    /**
     * Must run before setCommands or restoreCommands, which write into the arrays allocated here.
     */
    public static void start()
    {
        allocCommands();
    }

    /**
     * Clears the exit and reload flags and rebuilds the post-level state for the current game
     * mode.
     */
    public static void reset()
    {
        reloadPending = false;
        exitRequested = false;
        initRoundState();
    }

    /**
     * After this, setCommands fails until start runs again, because the command arrays are gone.
     */
    public static void stop()
    {
        releaseRoundData();
        releaseCommands();
    }

    /**
     * False only when leaving is requested while the loading screen is up during state 4; any
     * other case allows it.
     */
    public static boolean canLeave(boolean requested)
    {
        return !requested || screen != 21 || Game.state != 4;
    }

    /**
     * Sets the soft commands for the current screen while state is 4 and the game is not
     * suspended; the first matching check wins, so the order of the screen tests matters.
     */
    public static void updateCommands()
    {
        if(Game.state == 4 && !Game.suspended)
        {
            if(screen == 6)
            {
                // Name screen: a single command 15.
                Util.clearCommands();
                Util.addCommand(15, 0);
                return;
            }
            if(screen == 17)
            {
                Util.resetCommands();
                // Leaving the overlay: restores the game's commands and returns to the screen
                // saved before it, or to 24.
                if(returnToPrevious)
                    screen = lastScreen;
                else
                    screen = 24;
                return;
            }
            if(screen == 12)
            {
                busy = true;
                Util.clearCommands();
                // While rounds remain the first command is 14, otherwise 1; the second command
                // opens the stats screen.
                Util.addCommand(roundIndex < 3 ? 14 : 1, 1);
                Util.addCommand(0x2710, 3);
                return;
            }
            if(screen == 7 || screen == 6)
            {
                busy = true;
                Util.clearCommands();
                Util.addCommand(15, 0);
                return;
            }
            if(screen == 9)
            {
                Util.clearCommands();
                Util.addCommand(0, 1);
                Util.addCommand(5, 3);
                return;
            }
            if(screen == 10)
            {
                Util.clearCommands();
                Util.addCommand(5, 3);
                return;
            }
            // In phase 8 command 14 is always offered, and command 1 only while the current player
            // still has moves left.
            if(Game.phase == 8)
            {
                Util.clearCommands();
                Util.addCommand(14, 3);
                if(Game.moves[Game.turn] > 0)
                    Util.addCommand(1, 1);
                return;
            }
            if(screen == 11)
            {
                busy = true;
                Util.clearCommands();
                Util.addCommand(1, 1);
                return;
            }
            if(screen == 15)
            {
                busy = true;
                Util.addCommand(10, 3);
                return;
            }
            // During an animation no commands are shown at all.
            if(Game.animating)
                Util.clearCommands();
            else
            if(dialogOpen)
            {
                Util.clearCommands();
                Util.addCommand(15, 0);
            } else
            {
                // When the current level is in state 3 and solved but the game is not finished,
                // commands 27 and 9 are shown once and lastScreen records the screen; screen 24
                // keeps its commands.
                if(!Game.finished && Game.levelStates[Game.level] == 3 && Game.levelSolved[Game.level])
                {
                    if(screen != 24)
                    {
                        restoreCommands();
                        Util.clearCommands();
                        Util.addCommand(27, 0);
                        Util.addCommand(9, 0);
                        lastScreen = screen;
                        return;
                    }
                } else
                {
                    Util.clearCommands();
                    Util.addCommand(9, 0);
                    return;
                }
            }
        } else
        if(Game.suspended && screen == 17)
        {
            closeOverlay();
            return;
        }
    }

    /**
     * Only acts on the overlay (screen 17); any other screen returns false so the caller handles
     * the key. Command 7 closes the overlay; command 2 or the fire action asks to exit and stops
     * the game loop.
     */
    public final boolean handleKey(int type, int code)
    {
        if(screen != 17)
        {
            return false;
        }
        dispatchKey(type, code);
        boolean isCommand;
        // type 3 marks a soft command; type 0 is a key press whose game action is checked.
        if((isCommand = type == 3) && code == 7)
        {
            closeOverlay();
            setCommands(0, 0, 13, 0);
        } else
        if(isCommand && code == 2 || type == 0 && Util.getGameAction(code) == 53)
        {
            exitRequested = true;
            game.setRunning(false);
            return true;
        }
        return true;
    }

    /**
     * Called once per tick. Menu input is handled first, then the loading, post-level sequence,
     * overlay, dialog, results and slot-reveal states are advanced. Returns true only when none of
     * these states is active and the screen is neither 15 nor 11.
     */
    public final boolean handleInput(int input)
    {
        if(busy || screen == 17 || dialogOpen)
            processMenuAction(input);
        if(screen == 21 && DCDots.started)
        {
            if(introStep == 0)
            {
                // loadResources is retried every tick until it reports true; only then does
                // progress start counting.
                if(game.loadResources(targetScreen == 12, true))
                    introStep = 1;
            } else
            if(introStep == 1)
            {
                progress++;
                // Progress 10 to 47 maps to high-score steps 0 to 37, so the table is built while
                // the bar fills; at 48 the target screen is entered and activated if it has a
                // Menu.
                if(progress < 48)
                    buildHighScores(progress - 10);
                else
                if((screen = targetScreen) < 21 && screens[screen] != null)
                    screens[screen].activate();
            }
        } else
        if(screen == 22)
        {
            // Starting at -1 means the first nextMenuStep lands on entry 0 of menuOrder, or starts
            // the game at once when the sequence is empty.
            menuPos = -1;
            Game.setTick(9);
            nextMenuStep();
        }
        // The overlay menu takes priority except on screen 24; the dialog, the results screen (12)
        // and the slot reveal (23) follow in that order.
        if(overlayActive && screen != 24 || screen == 17)
            handleGameAction(input);
        else
        if(dialogOpen)
            onDialogEvent(input);
        else
        if(screen == 12)
            updateRoundResults();
        else
        if(screen == 23)
            updateSlots();
        else
            return screen != 15 && screen != 11;
        return false;
    }

    /**
     * Returns true when the caller should paint the game itself; false when the loading bar or a
     * menu has been painted here.
     */
    public static boolean paintScreen(Graphics g)
    {
        if(screen == 21)
        {
            // For example progress 24 draws 2400 / 47 = 51 percent, and progress 47 draws 100.
            DCDots.paintLoading(g, (progress * 100) / 47, false);
            return false;
        }
        if(busy || screen == 15)
        {
            paintCurrentScreen(g);
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Shows the overlay menu (screen 17) over the current screen. With returnBack true the game
     * state is also forced to 4, which is the state updateCommands acts in.
     */
    public static void openOverlay(boolean returnBack)
    {
        lastScreen = screen;
        screen = 17;
        screens[screen].activate();
        busy = true;
        returnToPrevious = returnBack;
        if(returnBack)
            Game.state = 4;
    }

    /**
     * Marks the game suspended, which updateCommands and paintCurrentScreen treat as paused.
     */
    private static void closeOverlay()
    {
        Game.suspended = true;
        busy = false;
        screen = lastScreen;
    }

    /**
     * Allocates only once, so calling start again keeps the recorded commands.
     */
    private static void allocCommands()
    {
        if(commandTypes == null)
        {
            commandTypes = new int[2];
            commandArgs = new int[2];
        }
    }

    private static void releaseCommands()
    {
        commandTypes = null;
        commandArgs = null;
    }

    /**
     * Replaces the soft commands and records both slots; an id of -1 is recorded but not added, so
     * a later restoreCommands also leaves that slot empty.
     */
    public static void setCommands(int first, int firstArg, int second, int secondArg)
    {
        Util.clearCommands();
        commandTypes[0] = first;
        commandArgs[0] = firstArg;
        if(first != -1)
            Util.addCommand(first, firstArg);
        commandTypes[1] = second;
        commandArgs[1] = secondArg;
        if(second != -1)
            Util.addCommand(second, secondArg);
    }

    /**
     * Re-adds exactly the pair last passed to setCommands.
     */
    private static void restoreCommands()
    {
        setCommands(commandTypes[0], commandArgs[0], commandTypes[1], commandArgs[1]);
    }

    /**
     * Called with increasing steps during loading. Steps 2 to 10 each load one image into its
     * fixed slot and return; if that image is already there the step does nothing more. Any step
     * that returns nowhere above falls through to buildScreen, which ignores steps below 17.
     */
    public final void loadImage(int step)
    {
checks:
        {
            // Step 0 defines commands 27 and 0x2710 and then falls through to buildScreen, which
            // does nothing for it.
            if(step == 0)
            {
                Util.defineCommand(27, 0x60006, Util.loadImage(0x90000), 0);
                Util.defineCommand(0x2710, 0x6000c, null, 3);
            }
            if(step == 1)
            {
                // The images array is created once; a repeated step 1 skips to buildScreen, which
                // ignores it.
                if(images == null)
                {
                    images = new Image[9];
                    return;
                }
            }
            if(step == 2)
            {
                if(images[0] == null)
                {
                    images[0] = Util.loadImage(0x90001);
                    return;
                }
                break checks;
            }
            if(step == 3)
            {
                if(images[1] == null)
                {
                    images[1] = Util.loadImage(0x90004);
                    return;
                }
                break checks;
            }
            if(step == 4)
            {
                if(images[7] == null)
                {
                    images[7] = Util.loadImage(0x90009);
                    return;
                }
                break checks;
            }
            if(step == 5)
            {
                if(images[4] == null)
                {
                    images[4] = Util.loadImage(0x90007);
                    return;
                }
                break checks;
            }
            if(step == 6)
            {
                if(images[5] == null)
                {
                    images[5] = Util.loadImage(0x90002);
                    return;
                }
                break checks;
            }
            if(step == 7)
            {
                if(images[6] == null)
                {
                    images[6] = Util.loadImage(0x90003);
                    return;
                }
                break checks;
            }
            if(step == 8)
            {
                if(images[8] == null)
                {
                    images[8] = Util.loadImage(0x90008);
                    return;
                }
                break checks;
            }
            if(step == 9)
            {
                if(images[2] == null)
                {
                    images[2] = Util.loadImage(0x90005);
                    return;
                }
                break checks;
            }
            if(step == 10)
            {
                if(images[3] == null)
                {
                    images[3] = Util.loadImage(0x90006);
                    return;
                }
                break checks;
            }
            buildScreen(step);
        }
    }

    // Loading steps from 17 on build one screen each.
    private static void buildScreen(int step)
    {
        // After subtracting 17: 0 builds the main menu, 1 the mode screen, 2 the level list, 3 the
        // dialog, 4 the locked-level notice, 5 to 8 screens 6, 7, 9 and 10, 35 the default
        // high-score tables, 36 screen 16, 38 the overlay, and 40 to 77 the high-score rows 0 to
        // 37.
        step -= 17;
        if(step == 0)
        {
            (screens[1] = MenuFactory.createMenu(0, 4, 0x50007)).setItem(0, 0, Util.getText(0x6001a), new Image[] {
                images[5], images[5], images[1]
            }, 4);
            screens[1].setItem(1, 0, Util.getText(0x6001b), new Image[] {
                images[6], images[6], images[1]
            }, 5);
            screens[1].setItem(2, 0, Util.getText(0x6001c), new Image[] {
                images[7], images[7], images[1]
            }, 6);
            screens[1].setItem(3, 0, Util.getText(0x6002d), new Image[] {
                images[4], images[4], images[4]
            }, 17);
            screens[1].setCommand(0, 0);
            screens[1].setCommand(13, 1);
            screens[1].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
            return;
        }
        if(step == 1)
        {
            buildModeScreen();
            return;
        }
        if(step == 2)
        {
            (screens[3] = MenuFactory.createMenu(0, 6, 0x6001b)).setItem(0, 0, Util.getText(0x6002b), new Image[] {
                images[0], images[0], images[1]
            }, 11);
            screens[3].setItem(1, 0, Util.getText(0x60029), new Image[] {
                images[0], images[0], images[1]
            }, 12);
            screens[3].setItem(2, 0, Util.getText(0x60027), new Image[] {
                images[0], images[0], images[1]
            }, 13);
            screens[3].setItem(3, 0, Util.getText(0x6002c), new Image[] {
                images[0], images[0], images[1]
            }, 14);
            screens[3].setItem(4, 0, Util.getText(0x6002a), new Image[] {
                images[0], images[0], images[1]
            }, 15);
            screens[3].setItem(5, 0, Util.getText(0x60028), new Image[] {
                images[0], images[0], images[1]
            }, 16);
            // Levels after Game.unlockedLevel start disabled unless the cheat is on.
            setEnabledItems(screens[3], Game.unlockedLevel);
            screens[3].setCommand(0, 0);
            screens[3].setCommand(5, 1);
            screens[3].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
            return;
        }
        if(step == 3)
        {
            (screens[4] = new Menu()).setup(1, 1, 3);
            // This menu is the dialog body; layoutDialog resizes it later.
            screens[4].setItem(0, 1, Util.getText(0x6006c), (Image[])null, 0);
            screens[4].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
            screens[4].arrange();
            return;
        }
        if(step == 4)
        {
            (screens[5] = MenuFactory.createTextMenu(0x60013, -1, null, 0, 5)).setItem(0, 1, Util.getText(0x60012), (Image[])null, 0);
            screens[5].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
            return;
        }
        if(step == 5)
        {
            buildNameScreen();
            return;
        }
        if(step == 6)
        {
            buildScoreScreen();
            return;
        }
        if(step == 7)
        {
            buildMenuScreen();
            return;
        }
        if(step == 8)
        {
            buildTextScreen(10, 0x5000c, 0x5000d, 0, 5);
            return;
        }
        if(step == 35)
        {
            // Built once; later visits to this step return without rebuilding.
            if(nameIds == null)
            {
                nameIds = (new int[] {
                    0x6002e, 0x6002f, 0x60030, 0x60031, 0x60032, 0x60033, 0x60034, 0x60035, 0x60036, 0x60037, 
                    0x60038, 0x60039, 0x6003a, 0x6003b, 0x6003c, 0x6003d, 0x6003e, 0x6003f, 0x60040, 0x60041, 
                    0x60042, 0x60043, 0x60044, 0x60045, 0x60046, 0x60047, 0x60048, 0x60049, 0x6004a, 0x6004b
                });
                // scores starts as text ids and is overwritten in place with the parsed numbers;
                // Integer.parseInt throws NumberFormatException if a text is not a whole number.
                int values[] = (scores = (new int[] {
                    0x6004c, 0x6004d, 0x6004e, 0x6004f, 0x60050, 0x60051, 0x60052, 0x60053, 0x60054, 0x60055, 
                    0x60056, 0x60057, 0x60058, 0x60059, 0x6005a, 0x6005b, 0x6005c, 0x6005d, 0x6005e, 0x6005f, 
                    0x60060, 0x60061, 0x60062, 0x60063, 0x60064, 0x60065, 0x60066, 0x60067, 0x60068, 0x60069
                }));
                // Default high scores are stored as text resources.
                for(int slot = 0; slot < 30; slot++)
                    values[slot] = Integer.parseInt(Util.getText(values[slot]));

                return;
            }
            return;
        }
        if(step == 36)
        {
            (screens[16] = MenuFactory.createMenu(1, 1, 0x60016)).setItem(0, 1, "", (Image[])null, 0);
            screens[16].setCommand(27, 0);
            screens[16].setCommand(9, 1);
            screens[16].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
            screens[16].setStatic();
            return;
        }
        if(step == 38)
        {
            screens[17] = MenuFactory.createTextMenu(0x50007, 0x6008a, null, 2, 7);
            screens[17].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
            return;
        }
        // Loading steps 57 to 94 therefore fill the high-score table one row or setting per step.
        if(step >= 40 && step < 78)
            buildHighScores(step - 40);
    }

    /**
     * Rebuilt every time it is needed so the text shows the current level number, Game.level + 1;
     * reuses the Menu when it already exists.
     */
    public static void buildNameScreen()
    {
        if(screens[6] == null)
            screens[6] = new Menu();
        screens[6].setup(1, 1, 3);
        screens[6].setTitle(Util.getText(0x60083), (Image)null, 1);
        screens[6].setCommand(15, 0);
        screens[6].setItem(0, 1, Util.format(Util.getText(0x60084), new String[] {
            (new StringBuffer()).append("").append(Game.level + 1).toString()
        }), (Image[])null, 0);
        screens[6].layout(Util.getWidth(), Util.getHeight());
    }

    /**
     * Rebuilt for the level just ended: with no errors it shows a success text, with errors a
     * different text, and an empty item if the level has not ended.
     */
    public static void buildScoreScreen()
    {
        if(screens[7] == null)
            screens[7] = new Menu();
        screens[7].setup(1, 1, 3);
        screens[7].setTitle(Util.getText(Game.gameMode != 2 ? 0x60014 : 0x60085), (Image)null, 1);
        screens[7].setCommand(15, 0);
        if(Game.levelEnded)
        {
            if(Game.errors[Game.level] <= 0)
            {
                String s;
                // In mode 2 the number shown is level + 1, in other modes it is level; mode 0
                // level 0 has its own text instead.
                if(Game.gameMode == 0 && Game.level == 0)
                    s = Util.getText(0x60088);
                else
                    s = Util.format(Util.getText(0x60086), new String[] {
                        (new StringBuffer()).append("").append((Game.level + (Game.gameMode != 2 ? 0 : 1))).toString()
                    });
                screens[7].setItem(0, 1, s, (Image[])null, 0);
            } else
            {
                screens[7].setItem(0, 1, Util.getText(0x60087), (Image[])null, 0);
            }
        } else
        {
            screens[7].setItem(0, 1, "", (Image[])null, 0);
        }
        screens[7].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
    }

    /**
     * Overlay menu items return action ids 18 to 22 and 24, which handleGameAction turns into text
     * screens.
     */
    private static void buildMenuScreen()
    {
        screens[9] = MenuFactory.createMenu(0, 6, 0x60006);
        screens[9].setItem(0, 0, Util.getText(0x60007), new Image[] {
            images[2], images[2], null
        }, 18);
        screens[9].setItem(1, 0, Util.getText(0x60008), new Image[] {
            images[2], images[2], null
        }, 19);
        screens[9].setItem(2, 0, Util.getText(0x60009), new Image[] {
            images[2], images[2], null
        }, 20);
        screens[9].setItem(3, 0, Util.getText(0x6000a), new Image[] {
            images[2], images[2], null
        }, 21);
        screens[9].setItem(4, 0, Util.getText(0x60005), new Image[] {
            images[2], images[2], null
        }, 22);
        screens[9].setItem(5, 0, Util.getText(0x60003), new Image[] {
            images[2], images[2], null
        }, 24);
        screens[9].setCommand(0, 0);
        screens[9].setCommand(5, 1);
        screens[9].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
    }

    /**
     * Items up to and including lastEnabled get state 0, later items state 1; for example
     * lastEnabled 2 enables items 0 to 2 and disables 3 to 5. The cheat enables all.
     */
    public static void setEnabledItems(Menu menu, int lastEnabled)
    {
        for(int item = 0; item < menu.itemCount; item++)
            if(item > lastEnabled && !cheatUnlocked)
                menu.setItemState(item, 1);
            else
                menu.setItemState(item, 0);

    }

    /**
     * Returns to the menu that fits Game.gameMode: the level list for mode 1, a rebuilt setup
     * screen for modes 0 and 2, the main menu otherwise.
     */
    public static void restoreScreen()
    {
        int mode = Game.gameMode;
        screens[1].select(0);
        if(mode == 1)
        {
            setEnabledItems(screens[3], Game.unlockedLevel);
            screen = 3;
            // The selection moves to the newest unlocked level, but only while that index is one
            // of the six items.
            if(Game.unlockedLevel < 6)
                screens[3].select(Game.unlockedLevel);
        } else
        if(mode == 0 || mode == 2)
        {
            buildModeScreen();
            screen = 2;
        } else
        {
            screen = 1;
            Util.clearCommands();
            Util.addCommand(0, 0);
            Util.addCommand(13, 0);
        }
        if(screen == 1)
            resetCheat();
        screens[screen].activate();
        busy = false;
    }

    /**
     * Feeds input to the current menu and acts on the action id it returns when result[0] is 1.
     * Always returns 0.
     */
    public final int processMenuAction(int input)
    {
        if(screen < 21)
        {
            int result[] = screens[screen].update(input);
            // Action 17 shows the high-score table; 4 and 6 open the setup screen for modes 0 and
            // 2; 5 opens the level list.
            if(result != null && result[0] == 1)
                if(result[1] == 17)
                {
                    updateNameLabel(true);
                    screens[11].setCommand(5, 0);
                    showHighScores();
                } else
                if(result[1] == 4)
                {
                    Game.gameMode = 0;
                    Util.clearCommands();
                    Util.addCommand(0, 0);
                    Util.addCommand(5, 0);
                    buildModeScreen();
                    screen = 2;
                    screens[screen].activate();
                    Game.gridSize = 2;
                } else
                if(result[1] == 5)
                    startMode();
                else
                if(result[1] == 6)
                {
                    Game.gameMode = 2;
                    Util.clearCommands();
                    Util.addCommand(0, 0);
                    Util.addCommand(5, 0);
                    buildModeScreen();
                    screen = 2;
                    screens[screen].activate();
                    Game.gridSize = 2;
                } else
                if(result[1] == 7)
                {
                    // Choice index 0 to 2 gives a grid size of 2 to 4.
                    Game.gridSize = 2 + screens[2].getChoice(1);
                    Game.difficulty = screens[2].getChoice(2);
                    game.startGame();
                } else
                if(result[1] == 8)
                    Game.gridSize = 2 + screens[2].getChoice(1);
                else
                if(result[1] == 9)
                    Game.difficulty = screens[2].getChoice(2);
                else
                if(result[1] >= 11 && result[1] <= 16)
                {
                    // Ids 11 to 16 pick puzzles 0 to 5; each is allowed when unlockedLevel is at
                    // least the puzzle number or the cheat is on, otherwise screen 5 shows the
                    // locked notice. For example id 14 needs unlockedLevel 3 and sets grid 2,
                    // difficulty 1.
                    if(result[1] == 11)
                    {
                        if(Game.unlockedLevel < 0 && !cheatUnlocked)
                        {
                            screen = 5;
                            Util.clearCommands();
                            Util.addCommand(5, 0);
                            screens[screen].activate();
                        } else
                        {
                            Game.gameMode = 1;
                            Game.puzzle = 0;
                            Game.gridSize = 2;
                            Game.difficulty = 0;
                        }
                    } else
                    if(result[1] == 12)
                    {
                        if(Game.unlockedLevel < 1 && !cheatUnlocked)
                        {
                            screen = 5;
                            Util.clearCommands();
                            Util.addCommand(5, 0);
                            screens[screen].activate();
                        } else
                        {
                            Game.gameMode = 1;
                            Game.puzzle = 1;
                            Game.gridSize = 3;
                            Game.difficulty = 0;
                        }
                    } else
                    if(result[1] == 13)
                    {
                        if(Game.unlockedLevel < 2 && !cheatUnlocked)
                        {
                            screen = 5;
                            Util.clearCommands();
                            Util.addCommand(5, 0);
                            screens[screen].activate();
                        } else
                        {
                            Game.gameMode = 1;
                            Game.puzzle = 2;
                            Game.gridSize = 4;
                            Game.difficulty = 0;
                        }
                    } else
                    if(result[1] == 14)
                    {
                        if(Game.unlockedLevel < 3 && !cheatUnlocked)
                        {
                            screen = 5;
                            Util.clearCommands();
                            Util.addCommand(5, 0);
                            screens[screen].activate();
                        } else
                        {
                            Game.gameMode = 1;
                            Game.puzzle = 3;
                            Game.gridSize = 2;
                            Game.difficulty = 1;
                        }
                    } else
                    if(result[1] == 15)
                    {
                        if(Game.unlockedLevel < 4 && !cheatUnlocked)
                        {
                            screen = 5;
                            Util.clearCommands();
                            Util.addCommand(5, 0);
                            screens[screen].activate();
                        } else
                        {
                            Game.gameMode = 1;
                            Game.puzzle = 4;
                            Game.gridSize = 3;
                            Game.difficulty = 1;
                        }
                    } else
                    if(result[1] == 16)
                        if(Game.unlockedLevel < 5 && !cheatUnlocked)
                        {
                            screen = 5;
                            Util.clearCommands();
                            Util.addCommand(5, 0);
                            screens[screen].activate();
                        } else
                        {
                            Game.gameMode = 1;
                            Game.puzzle = 5;
                            Game.gridSize = 4;
                            Game.difficulty = 1;
                        }
                    // The game only starts when the level was allowed, that is when screen was not
                    // switched to the locked notice.
                    if(screen != 5)
                        game.startGame();
                } else
                if(result[1] < 21)
                {
                    // Any other id below 21 names a screen slot to switch to directly.
                    screen = result[1];
                    screens[screen].activate();
                }
        }
        return 0;
    }

    /**
     * On any screen but the main menu, a result of 1 opens the overlay with a return path. A
     * pending exit sends the game back to the main menu in state 2 and reports 1; otherwise the
     * result passes through.
     */
    public static int handleBack(int result)
    {
        if(screen != 1 && result == 1)
        {
            openOverlay(true);
            return 0;
        }
        if(exitRequested)
        {
            screen = 1;
            Game.state = 2;
            busy = false;
            exitRequested = false;
            return 1;
        } else
        {
            return result;
        }
    }

    /**
     * Sends the key to the current menu, then decides what it means: type 3 is a soft command,
     * type 0 a key press. The fire action counts the same as command 1.
     */
    public final void dispatchKey(int type, int code)
    {
        screens[screen].keyPressed(code, type);
        boolean confirmPressed;
        boolean firePressed;
        confirmPressed = false;
        firePressed = false;
        boolean isCommand = type == 3;
        boolean closePressed;
        boolean skipPressed;
        if(isCommand && code == 10)
            closePressed = true;
        else
            closePressed = false;
        if(isCommand && code == 14)
            skipPressed = true;
        else
            skipPressed = false;
        if(type == 0 && Util.getGameAction(code) == 53)
            firePressed = true;
        if(isCommand && code == 1 || firePressed)
            confirmPressed = true;
        // Only key presses on the main menu advance the cheat sequence.
        if(screen == 1)
            checkCheat(type, code);
        if(type == 3)
        {
            // Command 5 is "back": the setup, level list, table and screen 14 return to the main
            // menu, the locked notice returns to the level list.
            if(code == 5)
            {
                Util.clearCommands();
                if(screen == 2 || screen == 14 || screen == 3 || screen == 11)
                {
                    Util.addCommand(0, 0);
                    Util.addCommand(13, 0);
                    screen = 1;
                } else
                if(screen == 5)
                {
                    Util.addCommand(0, 0);
                    Util.addCommand(5, 0);
                    screen = 3;
                }
                screens[screen].activate();
            } else
            if(code == 13)
            {
                // Leaving a game resets mode, grid size and difficulty to -1 so no earlier choice
                // carries over.
                game.stopGame();
                Game.state = 2;
                screen = 1;
                screens[screen].activate();
                Game.gameMode = -1;
                Game.gridSize = -1;
                Game.difficulty = -1;
                game.stopGame();
            }
            // Command 0x2710 opens the stats screen with a single command 10.
            if(type == 3 && code == 0x2710)
            {
                buildStatsScreen();
                setCommands(10, 0, -1, -1);
            }
        }
        // On the table, confirm moves on only while a post-level sequence is running.
        if(screen == 11 && confirmPressed)
        {
            if(busy)
                nextMenuStep();
        } else
        if(screen == 12)
        {
            // On the results screen, confirm or skip goes on once the results are complete (stage
            // 4); before that it fills in the remaining rounds at once.
            if(type == 3 && code == 0x2710)
            {
                buildStatsScreen();
                setCommands(10, 0, -1, -1);
            } else
            if(confirmPressed || skipPressed)
                if(Game.stages[6] == 4)
                    nextMenuStep();
                else
                    finishRound();
        } else
        if(screen == 15 && closePressed)
            nextMenuStep();
    }

    /**
     * Paints the current menu centred on screen over the game background, or the pause view in its
     * place while suspended.
     */
    public static void paintCurrentScreen(Graphics g)
    {
        if(screen < 21)
        {
            int height = screens[screen].height;
            int width = screens[screen].width;
            int screenWidth = Util.getWidth();
            int screenHeight = Util.getHeight();
            // Shift binds after subtraction, so this is (screenWidth - width) / 2; a 240-pixel
            // screen with a 200-pixel menu gives x = 20.
            int x = screenWidth - width >> 1;
            int y = screenHeight - height >> 1;
            // The background is repainted only when nothing else draws behind the panel: paused,
            // in state 2, busy, or on the stats screen.
            if(Game.suspended || Game.state == 2 || busy || screen == 15)
                Game.paintBackground(g);
            g.setColor(0xb2b74e);
            Menu.fillPanel(g, x, y, width, height, 0x9ea876, 0xc0c233, 4);
            if(Game.suspended)
                game.pauseView.paint(g, x, y);
            else
            {
                Border.draw(g, x, y, width, height, 0);
                if(screen < 21)
                    screens[screen].paint(g, x, y);
            }
        }
    }

    /**
     * Rebuilds a text screen in the given slot from a title id and a body text id.
     */
    private static void buildTextScreen(int slot, int textId, int titleId, int type, int command)
    {
        screens[slot] = MenuFactory.createTextMenu(titleId, -1, null, type, command);
        screens[slot].setItem(0, 1, Util.getText(textId), (Image[])null, 0);
        screens[slot].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
    }

    private static void buildLabelScreen(int slot, String text, int titleId, int type, int command)
    {
        screens[slot] = MenuFactory.createTextMenu(titleId, -1, null, type, command);
        screens[slot].setItem(0, 1, text, (Image[])null, 0);
        screens[slot].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
    }

    /**
     * Title and the grid-size label depend on whether Game.gameMode is 2; the item ids 7, 8 and 9
     * are read back in processMenuAction.
     */
    private static void buildModeScreen()
    {
        int titleId = Game.gameMode != 2 ? 0x6001a : 0x6001c;
        screens[2] = MenuFactory.createMenu(0, 3, titleId);
        screens[2].setItem(0, 0, Util.getText(0x6001d), new Image[] {
            images[0], images[0], images[1]
        }, 7);
        if(Game.gameMode == 2)
            screens[2].setChoiceItem(1, Util.getText(0x6001f), new Image[] {
                images[0], images[0], images[1]
            }, new String[] {
                Util.getText(0x60020), Util.getText(0x60021), Util.getText(0x60022)
            }, null, 8);
        else
            screens[2].setChoiceItem(1, Util.getText(0x6001e), new Image[] {
                images[0], images[0], images[1]
            }, new String[] {
                Util.getText(0x60020), Util.getText(0x60021), Util.getText(0x60022)
            }, null, 8);
        screens[2].setChoiceItem(2, Util.getText(0x60023), new Image[] {
            images[0], images[0], images[1]
        }, new String[] {
            Util.getText(0x60024), Util.getText(0x60025)
        }, null, 9);
        screens[2].setCommand(0, 0);
        screens[2].setCommand(5, 1);
        screens[2].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
    }

    /**
     * Opens the level list with the first item selected and refreshes which levels are enabled.
     */
    private static void startMode()
    {
        setEnabledItems(screens[3], Game.unlockedLevel);
        Util.clearCommands();
        Util.addCommand(0, 0);
        Util.addCommand(5, 0);
        screen = 3;
        screens[3].select(0);
        screens[screen].activate();
    }

    /**
     * Builds and shows the stats screen, setting busy so it is painted and gets input.
     */
    public static void buildStatsScreen()
    {
        busy = true;
        if(screens == null)
            screens[15] = new Menu();
        if(screens[15] == null)
            screens[15] = new Menu();
        screens[15].setup(1, 4, 1);
        screens[15].setTitle(Util.getText(0x6000c), (Image)null, 1);
        // 0x36ee80 is 3,600,000, the milliseconds in an hour; for example 3,725,000 ms gives 1
        // hour, minutes "02" and seconds "05".
        int seconds = totalTime / 1000 % 60;
        int minutes = totalTime / 60000 % 60;
        int hours = totalTime / 0x36ee80;
        String minText = (new StringBuffer()).append(minutes >= 10 ? "" : "0").append(minutes).toString();
        String secText = (new StringBuffer()).append(seconds >= 10 ? "" : "0").append(seconds).toString();
        // With totalCount 0 the percentage is 0 rather than dividing by zero; 3 of 8 gives 300 / 8
        // = 37.
        String percentText = Util.format(Util.getText(0x6000d), new String[] {
            (new StringBuffer()).append("").append(totalCount != 0 ? (completedCount * 100) / totalCount : 0).toString()
        });
        String totalText = Util.format(Util.getText(0x6000e), new String[] {
            (new StringBuffer()).append("").append(totalCount).toString()
        });
        String counterText = Util.format(Util.getText(0x6000f), new String[] {
            (new StringBuffer()).append("").append(counter).toString()
        });
        String timeLine = Util.format(Util.getText(0x60010), new String[] {
            (new StringBuffer()).append("").append(hours).toString(), minText, secText
        });
        screens[15].setItem(0, 1, percentText, (Image[])null, 0);
        screens[15].setItem(1, 1, totalText, (Image[])null, 0);
        screens[15].setItem(2, 1, counterText, (Image[])null, 0);
        screens[15].setItem(3, 1, timeLine, (Image[])null, 0);
        screens[15].setCommand(10, 0);
        screens[15].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
        screen = 15;
        screens[screen].activate();
    }

    /**
     * Runs the reveal of pending entries through Game.stages[7]: stage 1 looks for any pending
     * entry, stage 2 shows the next one and moves to stage 3, and other stages wait. With nothing
     * pending the post-level sequence moves on.
     */
    private void updateSlots()
    {
        switch(Game.stages[7])
        {
        default:
            return;

        case 1:
            // The loop body is empty; it stops at the first pending entry or at 20.
            for(index = 0; index < 20 && !pending[index]; index++);
            if(index < 20)
            {
                screen = 13;
                setCommands(1, 0, -1, -1);
                Game.stages[7] = 2;
                return;
            } else
            {
                index = 0;
                nextMenuStep();
                return;
            }

        case 2:
            break;
        }
        // Resumes from the saved index, so entries before it are not scanned again.
        for(; index < 20 && !pending[index]; index++);
        if(index < 20)
        {
            // Each entry is shown once: it leaves pending and becomes unlocked before its
            // description is shown.
            pending[index] = false;
            unlocked[index] = true;
            Game.stages[7] = 3;
            screens[13].setItem(0, 1, Util.getText(descriptionIds[index]), (Image[])null, 0);
            screens[13].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
            screens[13].activate();
            setCommands(1, 0, -1, -1);
            return;
        } else
        {
            index = 0;
            nextMenuStep();
            return;
        }
    }

    /**
     * Finds the row for currentScore: the first row whose score is not higher. A score that does
     * not beat row 29 gets row 29. For example with scores 500, 400, 300 at the top, 350 gets row
     * 2.
     */
    public static int findRank()
    {
        int lowest = scores[29];
        int rank = 30;
        if(currentScore > lowest)
        {
            int score = currentScore;
            // The loop cannot reach 30 here, because currentScore beats scores[29].
            for(rank = 0; rank < 30 && scores[rank] > score; rank++);
        }
        if(rank == 30)
            rank--;
        return rank;
    }

    /**
     * Builds the table one step at a time, steps 0 to 37; step 1 does nothing. For example with
     * rankIndex 2, steps 8 and 9 fill rows 0 and 1, step 10 writes the player at row 2, and steps
     * 11 to 37 move default rows 2 to 28 into rows 3 to 29.
     */
    private static void buildHighScores(int step)
    {
        if(step == 0)
        {
            if(screens[11] == null)
                screens[11] = MenuFactory.createMenu(1, 2, 0x6002d);
        } else
        if(step == 2)
            screens[11].setup(1, 30, 0);
        else
        if(step == 3)
        {
            screens[11].setTitle(Util.getText(0x6002d), (Image)null, 1);
            screens[11].setCommand(5, 0);
            screens[11].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
        } else
        if(step == 4)
            updateNameLabel(false);
        else
        if(step == 5)
        {
            // rankIndex must be set here before the row steps, since every later step range
            // depends on it.
            rankIndex = findRank();
            scoreThreshold = scores[29];
            if(currentScore > scoreThreshold)
            {
                scoreThreshold = currentScore;
                return;
            }
        } else
        if(step == 6 && slotSizes == null)
            slotSizes = (new int[] {
                100, -1
            });
        else
        if(step == 7 && slotStyles == null)
            slotStyles = (new int[] {
                2, 6
            });
        else
        if(step >= 8 && step < 8 + rankIndex)
        {
            // Rows above the player keep their default place and number.
            int row = step - 8;
            screens[11].setRow(row, slotSizes, slotStyles, new String[] {
                (new StringBuffer()).append(row + 1).append(Util.getText(0x6006a)).append(" ").append(Util.getText(nameIds[row])).toString(), (new StringBuffer()).append(scores[row]).append("").toString()
            }, null);
            System.gc();
        } else
        if(step == 8 + rankIndex)
        {
            // The player's row is numbered rankIndex + 1, shown with scoreThreshold, and becomes
            // the row selected when the table opens.
            selectedSlot = rankIndex;
            screens[11].setRow(selectedSlot, slotSizes, slotStyles, new String[] {
                (new StringBuffer()).append(rankIndex + 1).append(Util.getText(0x6006a)).append(" ").append(playerName).toString(), (new StringBuffer()).append(scoreThreshold).append("").toString()
            }, null);
        } else
        if(step >= 8 + rankIndex + 1 && step < 38)
        {
            // Entries below the player's row are shifted down by one.
            int row = step - 9;
            screens[11].setRow(row + 1, slotSizes, slotStyles, new String[] {
                (new StringBuffer()).append(row + 2).append(Util.getText(0x6006a)).append(" ").append(Util.getText(nameIds[row])).toString(), (new StringBuffer()).append(scores[row]).append("").toString()
            }, null);
            return;
        }
    }

    /**
     * Rebuilds the table as if the player had the last default score: rankIndex comes out as 29
     * and the default name fills the last row.
     */
    public static void refreshHighScores()
    {
        if(scores != null)
        {
            rankIndex = 29;
            currentScore = scores[rankIndex];
            playerName = Util.getText(nameIds[rankIndex]);
            for(int step = 0; step < 38; step++)
                buildHighScores(step);

        }
    }

    /**
     * Layout must come before select so the selected row is placed in the final layout.
     */
    private static void showHighScores()
    {
        screens[11].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
        screen = 11;
        screens[screen].activate();
        screens[11].select(selectedSlot);
    }

    /**
     * Uses the saved player name when the game has one; a null or too-short name falls back to the
     * last default name. With updateRow true the player's row is rewritten with it.
     */
    private static void updateNameLabel(boolean updateRow)
    {
        if(Game.hasPlayerName())
            playerName = DCDots.settings.playerName;
        // Names shorter than three characters are replaced.
        if(playerName == null || playerName.length() < 3)
            playerName = Util.getText(nameIds[29]);
        if(updateRow)
            screens[11].setRow(selectedSlot, slotSizes, slotStyles, new String[] {
                (new StringBuffer()).append(rankIndex + 1).append(Util.getText(0x6006a)).append(" ").append(playerName).toString(), (new StringBuffer()).append(scoreThreshold).append("").toString()
            }, null);
    }

    /**
     * Clears the round totals, creates the text tables once, and builds the post-level sequence:
     * in mode 1 it is the results screen then the table; in other modes it is empty.
     */
    private static void initRoundState()
    {
        totalScore = 0;
        if(roundScores == null)
            roundScores = new int[3];
        if(titleIds == null)
        {
            titleIds = new int[3];
            titleIds[0] = 0x60077;
            titleIds[1] = 0x60078;
            titleIds[2] = 0x60079;
        }
        if(ratingIds == null)
        {
            ratingIds = new int[4];
            ratingIds[0] = 0x6007d;
            ratingIds[1] = 0x6007e;
            ratingIds[2] = 0x6007f;
            ratingIds[3] = 0x60080;
        }
        for(int round = 0; round < 3; round++)
            roundScores[round] = 0;

        menuPos = 0;
        if(Game.gameMode == 1)
        {
            menuCount++;
            menuCount++;
        }
        // The array is sized from menuCount and then refilled from 0, so menuCount ends equal to
        // the number of entries written.
        menuOrder = new int[menuCount];
        menuCount = 0;
        if(Game.gameMode == 1)
            menuOrder[menuCount++] = 12;
        if(Game.gameMode == 1)
            menuOrder[menuCount++] = 11;
    }

    /**
     * Advances the results screen through Game.stages[6]: stage 1 sums the rounds and sets a fast
     * tick, stage 2 writes the total, the rating and the commands and then sets stage 4.
     */
    private static void updateRoundResults()
    {
        int stage = Game.stages[6];
        if(stage == 1)
        {
            roundIndex = -1;
            Game.stages[6] = 2;
            busy = true;
            Game.setTick(9);
            // The loop leaves roundIndex at 3, so the next stage-2 pass writes the totals at once.
            for(roundIndex = 0; roundIndex < 3; roundIndex++)
                totalScore += roundScores[roundIndex];

            return;
        }
        if(stage == 2)
        {
            // Skips rounds with a score of 0.
            for(roundIndex++; roundIndex < 3 && roundScores[roundIndex] == 0; roundIndex++);
            if(roundIndex >= 3)
            {
                screens[12].setItem(0, 1, "", (Image[])null, 0);
                String s;
                // Pads the total to at least three digits, so 7 becomes "007".
                for(s = (new StringBuffer()).append("").append(totalScore).toString(); s.length() < 3; s = (new StringBuffer()).append("0").append(s).toString());
                screens[12].setRow(1, new int[] {
                    -1, -1
                }, new int[] {
                    2, 6
                }, new String[] {
                    Util.getText(0x6007a), s
                }, null);
                int rating = 0;
                int errorCount;
                // Rating from the error count of the first level: 0 errors gives 3, 1 gives 2, 2
                // or 3 give 1, 4 or more give 0.
                if((errorCount = Game.errors[0]) == 0)
                    rating = 3;
                else
                if(errorCount < 2)
                    rating = 2;
                else
                if(errorCount < 4)
                    rating = 1;
                screens[12].setItem(3, 1, Util.getText(ratingIds[rating]), (Image[])null, 0);
                resultCode = 4;
                Util.clearCommands();
                Util.addCommand(1, 1);
                Util.addCommand(0x2710, 3);
            }
            Game.stages[6] = resultCode;
            screens[12].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
        }
    }

    /**
     * Creates the results screen with the play time, sets Game.stages[6] to 1 so
     * updateRoundResults starts summing, and deactivates the game.
     */
    public static void buildEndScreen()
    {
        game.setActive(false);
        screens[12] = new Menu();
        screens[12].setup(1, 4, 3);
        screens[12].setTitle(Util.getText(0x60076), (Image)null, 1);
        screens[12].setItem(0, 1, (String)null, (Image[])null, 0);
        int time = Game.playTime;
        int seconds = time / 1000 % 60;
        int minutes = time / 60000 % 60;
        int hours = time / 0x36ee80;
        timeText = "";
        // Hours appear only when above zero, padded to two digits; 65,000 ms gives " 01:05" and
        // 3,725,000 ms gives " 01:02:05".
        if(hours > 0)
            if(hours >= 10)
                timeText = (new StringBuffer()).append(timeText).append(hours).append(":").toString();
            else
                timeText = (new StringBuffer()).append("0").append(timeText).append(hours).append(":").toString();
        if(minutes >= 10)
            timeText = (new StringBuffer()).append(timeText).append(minutes).append(":").toString();
        else
            timeText = (new StringBuffer()).append(timeText).append("0").append(minutes).append(":").toString();
        if(seconds >= 10)
            timeText = (new StringBuffer()).append(timeText).append(seconds).toString();
        else
            timeText = (new StringBuffer()).append(timeText).append("0").append(seconds).toString();
        timeText = (new StringBuffer()).append(" ").append(timeText).toString();
        refreshTimeText();
        screens[12].setItem(3, 1, " ", (Image[])null, 0);
        Game.stages[6] = 1;
        screens[12].setCommand(14, 0);
        screens[12].setCommand(0x2710, 1);
        screens[12].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
    }

    /**
     * Moves to the next entry of menuOrder; past the last entry the game starts. Entry 11 shows
     * the table with command 1; other entries change nothing here.
     */
    private void nextMenuStep()
    {
        menuPos++;
        if(menuPos == menuCount)
        {
            game.startGame();
            return;
        }
        if(menuOrder[menuPos] == 11)
        {
            screens[11].setCommand(1, 0);
            showHighScores();
        }
    }

    /**
     * initRoundState creates these again when needed.
     */
    private static void releaseRoundData()
    {
        playerName = null;
        ratingIds = null;
        titleIds = null;
        roundScores = null;
        menuOrder = null;
    }

    /**
     * Writes the score and time rows of the results screen; the score is padded to three digits,
     * as in updateRoundResults.
     */
    private static void refreshTimeText()
    {
        String s;
        for(s = (new StringBuffer()).append("").append(totalScore).toString(); s.length() < 3; s = (new StringBuffer()).append("0").append(s).toString());
        screens[12].setRow(1, new int[] {
            -1, -1
        }, new int[] {
            2, 6
        }, new String[] {
            Util.getText(0x6007c), s
        }, null);
        screens[12].setRow(2, new int[] {
            -1, -1
        }, new int[] {
            2, 6
        }, new String[] {
            Util.getText(0x6007b), timeText
        }, null);
        screens[12].layout(MenuFactory.menuWidth, MenuFactory.menuHeight);
    }

    /**
     * Adds every round not yet counted and sets stage 2, so the next update writes the totals at
     * once.
     */
    private static void finishRound()
    {
        while(roundIndex < 3) 
            totalScore += roundScores[roundIndex++];
        if(screens[12] != null)
            refreshTimeText();
        Game.stages[6] = 2;
    }

    /**
     * Once unlocked the cheat stays on; otherwise entering the main menu restarts the sequence.
     */
    private static void resetCheat()
    {
        if(!cheatUnlocked)
            cheatPos = 0;
    }

    // Follows the key sequence in cheatCode; finishing it unlocks every level.
    private static void checkCheat(int type, int code)
    {
        // Only key presses count, and only until the sequence is complete.
        if(cheatUnlocked || cheatPos >= 8 || type != 0)
            return;
        if(code == cheatCode[cheatPos])
        {
            cheatPos++;
            if(cheatPos == 8)
            {
                cheatUnlocked = true;
                return;
            }
        } else
        {
            // A wrong key restarts the match from the beginning; that key is not counted as the
            // first of a new attempt.
            cheatPos = 0;
        }
    }

    /**
     * Hides the menu shown over the game without restoring the screen or tick.
     */
    public static void clearOverlayFlag()
    {
        overlayActive = false;
    }

    /**
     * Shows a menu over the game, remembering the current screen for returnFromOverlay and slowing
     * the tick to 5.
     */
    public static void pushScreen(int target)
    {
        savedScreen = screen;
        screen = target;
        Game.setTick(5);
        overlayActive = true;
        screens[screen].activate();
    }

    /**
     * Feeds input to the overlay menu. Ids 18 to 24 each rebuild text screen 10 with different
     * texts and show it; 25 leaves the overlay and restarts the level.
     */
    private static void handleGameAction(int input)
    {
        int result[] = screens[screen].update(input);
        if(result != null && result[0] == 1)
            if(result[1] == 18)
            {
                buildTextScreen(10, 0x5000e, 0x5000f, 0, 5);
                screen = 10;
                screens[screen].activate();
            } else
            if(result[1] == 19)
            {
                buildTextScreen(10, 0x5000c, 0x5000d, 0, 5);
                screen = 10;
                screens[screen].activate();
            } else
            if(result[1] == 20)
            {
                buildTextScreen(10, 0x50010, 0x50011, 0, 5);
                screen = 10;
                screens[screen].activate();
            } else
            if(result[1] == 21)
            {
                buildTextScreen(10, 0x60000, 0x60001, 0, 5);
                screen = 10;
                screens[screen].activate();
            } else
            if(result[1] == 22)
            {
                // The extra texts are appended only when DCDots reports them; the second one also
                // needs the first.
                String s = Util.getText(0x60004);
                if(DCDots.hasExtraInfo)
                    s = (new StringBuffer()).append(s).append(Util.getText(0x20007)).toString();
                if(DCDots.hasExtraInfo && DCDots.hasMoreInfo)
                    s = (new StringBuffer()).append(s).append(Util.getText(0x20006)).toString();
                buildLabelScreen(10, s, 0x60005, 0, 5);
                screen = 10;
                screens[screen].activate();
            } else
            if(result[1] == 23)
            {
                buildTextScreen(10, -2, -2, 0, 5);
                screen = 10;
                screens[screen].activate();
            } else
            if(result[1] == 24)
            {
                buildTextScreen(10, 0x60002, 0x60003, 0, 5);
                screen = 10;
                screens[screen].activate();
            } else
            if(result[1] == 25)
            {
                returnFromOverlay();
                Util.clearCommands();
                Game.restartLevel();
            }
    }

    /**
     * Command 5 goes back from a text screen to the overlay menu, and from the overlay menu back
     * to the game. The fire key outside screens 9 and 10, or command 15 or 1, also returns to the
     * game.
     */
    public static void onCommand(int type, int code)
    {
        screens[screen].keyPressed(code, type);
        if(type == 3 && code == 5)
        {
            if(screen == 10)
            {
                screen = 9;
                screens[screen].activate();
            } else
            if(screen == 9)
            {
                returnFromOverlay();
                if(Game.phase == 1)
                    Game.refresh(true);
                // When Game.stages[1] is 4, both players are marked ready on return.
                if(Game.stages[1] == 4)
                {
                    Game.players[0].ready = true;
                    Game.players[1].ready = true;
                }
            }
        } else
        if(type == 0 && Util.getGameAction(code) == 53 && screen != 9 && screen != 10 || type == 3 && (code == 15 || code == 1))
            returnFromOverlay();
    }

    public static void paintOverlay(Graphics g)
    {
        if(overlayActive)
            paintCurrentScreen(g);
    }

    /**
     * Restores the screen saved by pushScreen and the default tick, and puts back commands 27 and
     * 9.
     */
    public static void returnFromOverlay()
    {
        screen = savedScreen;
        overlayActive = false;
        Game.setTick(Game.defaultTick);
        setCommands(27, 0, 9, 0);
    }

    /**
     * Must run before openDialog or paintDialog, which use the size computed here.
     */
    public static void layoutDialog()
    {
        // Three quarters of the menu width; for example 200 gives 200 - 50 = 150.
        dialogWidth = MenuFactory.menuWidth - (MenuFactory.menuWidth >> 2);
        // Two and a half font heights shorter than the menu; with a 16-pixel font that is 32 + 8 =
        // 40 pixels less.
        dialogHeight = MenuFactory.menuHeight - (Util.getFontHeight() << 1) - (Util.getFontHeight() >> 1);
        screens[4].layout(dialogWidth, dialogHeight);
        screens[4].arrange();
    }

    public static void closeDialog()
    {
        dialogOpen = false;
    }

    /**
     * Draws the dialog centred on screen, with its own panel colours, over whatever has been
     * painted.
     */
    public static void paintDialog(Graphics g)
    {
        if(dialogOpen)
        {
            int width = dialogWidth;
            int height = dialogHeight;
            int x = Util.getWidth() - width >> 1;
            int y = Util.getHeight() - height >> 1;
            g.setColor(0xb2b74e);
            Menu.fillPanel(g, x, y, width, height, 0xf4cd6d, 0xf4ecd9, 4);
            Border.draw(g, x, y, width, height, 0);
            screens[4].paint(g, x, y);
        }
    }

    /**
     * The fire key or command 15 dismisses the dialog and applies the pending choice.
     */
    public static void onDialogKey(int type, int code)
    {
        if(dialogOpen)
        {
            screens[4].keyPressed(code, type);
            int action = Util.getGameAction(code);
            boolean flag = false;
            if(type == 0 && action == 53)
                flag = true;
            if(flag || type == 3 && code == 15)
                applyDialogResult();
        }
    }

    public static void onDialogEvent(int input)
    {
        if(dialogOpen)
            screens[4].update(input);
    }

    /**
     * Saves the board position for applyDialogResult. In mode 2 the choice is applied at once with
     * no dialog; otherwise the text is shown with a single command 15.
     */
    public static void openDialog(int textId, int x, int y, int extra)
    {
        dialogX = x;
        dialogY = y;
        if(Game.demoMode)
            Game.demoPaused = true;
        Game.setTick(4);
        if(Game.gameMode == 2)
        {
            applyDialogResult();
        } else
        {
            dialogOpen = true;
            screens[4].setItem(0, 1, Util.getText(textId), (Image[])null, 0);
            screens[4].layout(dialogWidth, dialogHeight);
            screens[4].activate();
            setCommands(15, 0, -1, -1);
        }
    }

    /**
     * Applies the saved choice, restores the default tick and resumes a paused demo. Outside demo
     * mode, a solved level in Game.stages[1] 5 or 6 gets commands 9 and 27, otherwise only 9 in
     * the second slot; demo mode shows command 14.
     */
    private static void applyDialogResult()
    {
        Game.applyChoice(dialogX, dialogY);
        Game.setTick(Game.defaultTick);
        if(Game.demoMode)
            Game.demoPaused = false;
        dialogOpen = false;
        if(!Game.demoMode)
        {
            if(Game.levelStates[Game.level] == 3 && Game.levelSolved[Game.level] && (Game.stages[1] == 5 || Game.stages[1] == 6))
            {
                Util.clearCommands();
                setCommands(9, 0, 27, 0);
            } else
            {
                Util.clearCommands();
                setCommands(-1, -1, 9, 0);
            }
        } else
        {
            Util.clearCommands();
            Util.addCommand(14, 3);
        }
    }

}
