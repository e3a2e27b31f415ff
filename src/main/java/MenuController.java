/*
 * Runs the menus and the after-game screens of a board game on the MIDP lcdui API. All state sits
 * in static fields that LevelScreen and this class both read and write. Each screen number 0..20
 * can hold a Menu in screens. currentScreen can also be 21..24, which have no Menu; tick and the
 * paint methods branch on those values (21 is the save-and-progress step, 22 starts the after-game
 * sequence, 23 drives the unlock display). Loading is spread over calls to loadImages with rising
 * indexes: these load images, then build the screens and the rank list piece by piece. Each frame,
 * tick runs one step machine (menu choice, save, popup, hint panel, bonus tally or unlocks), the
 * key methods feed the current Menu and change currentScreen, and paintScreen or paintGame draws
 * the result. After a game, resetCounters writes a list of step values that advanceSequence walks
 * until it calls canvas.requestBack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuController {

    /**
     * The owning canvas, set by the constructor. The flows here read its state and paused fields
     * and call back into it through saveData, requestBack, requestNext, onPause, setHintVisible
     * and menu.paint.
     */
    private static LevelScreen canvas;
    public static int savePhase;     // post-game save: 0=saving, 1=building the rank list
    public static int saveTick;       // save screen tick counter (progress bar)
    public static int screenAfterSave;     // screen shown after the save
    public static boolean busy;              // menu/screen busy flag
    /**
     * Set from openOverlay's isGame argument. When the overlay (17) is left through onCommandKey,
     * true returns to returnScreen and false moves to screen 24.
     */
    private static boolean resumeAfterOverlay;
    private static int[] pendingKeys;         // pending soft key slots [2]
    private static int[] pendingArgs;         // pending soft key positions [2]
    public static int currentScreen;   // current screen index

    /**
     * Nine shared menu images. loadImages(1) creates the array and loadImages 2..10 fill one slot
     * each, so index 1 must run before any of those and before the screen builders that put these
     * images into items.
     */
    public static Image[] menuImages;
    /**
     * Sized 21 by the constructor, so only screen numbers 0..20 can hold a Menu; code that can
     * meet 21..24 has to check before indexing.
     */
    public static Menu[] screens;
    /**
     * When set, the first pick of main menu id 5 shows screen 19 once and clears the flag; leaving
     * screen 19 then opens the stage list.
     */
    public static boolean stageHelpPending;
    public static boolean exitRequested;              // exit requested from the overlay
    public static boolean roundOver;
    private static boolean overlayActive;                // overlay panel active
    private static int overlayY;                  // overlay panel Y position
    public static int returnScreen;                 // screen to return to
    private static int[] slotState;               // 4 slot animation state
    private static int[] slotX;             // slot current X
    private static int[] slotY;             // slot current Y
    private static int[] slotStartX;               // slot hidden X
    private static int[] slotStartY;                // slot hidden Y
    private static int[] slotEndX;               // slot shown X
    private static int[] slotEndY;               // slot shown Y
    /**
     * True only when buildScreen step 37 finds more than two text lines of room under the menu.
     * Only then is the one-line screen 20 updated and drawn beneath the options menu.
     */
    private static boolean hasOverlay;
    /**
     * The four edge sprites ride animation slots 3 (bottom), 0 (left), 2 (right) and 1 (top).
     * initAnimLayout reads their sizes, so loadImages 13..16 must have run before it.
     */
    private static Sprite cornerImageBottom;
    private static Sprite cornerImageLeft;
    private static Sprite cornerImageRight;
    private static Sprite cornerImageTop;
    /**
     * Drawn at the fixed screen centre by paintOverlays, beneath the four sliding edge sprites.
     */
    private static Sprite centerImage;

    public static int tournamentsWon;      // rank/stats display counters
    public static int statPlays, gamesWon, bestScore, statTimeMs;
    private static Sprite[] achievementIcons;        // achievement icon sprites [22]
    public static boolean[] unlockedFlags;         // achievement unlocked states [20]
    public static boolean[] newUnlockFlags;        // achievements newly unlocked [20]
    public static int selectedIndex;          // currently selected icon (0-19)
    /**
     * Text ids for each of the 20 achievements' title, unlocked text and locked text, indexed by
     * achievement number and filled by buildScreen step 9.
     */
    private static int[] titleKeys;
    private static int[] unlockedTextKeys;
    private static int[] lockedTextKeys;
    /**
     * Backdrop of the achievement screen (14). paintGame tiles it across the width when it is
     * narrower than the screen.
     */
    private static Sprite achievementBackground;
    public static Sprite achievementLeftArrow;       // scroll left arrow
    public static Sprite achievementRightArrow;      // scroll right arrow
    private static int centerX;                   // screen center X
    private static int offscreenLeftX;                  // off-screen left X
    private static int offscreenRightX;                 // off-screen right X
    private static int[] sliderIndices;          // left/center/right slider: icon indices
    private static int[] sliderCurX;             // slider current X positions
    private static int[] sliderTargetX;            // slider target X positions (lerp)
    /**
     * Screen height minus the tallest achievement icon and the bar height. screens[14] is laid out
     * to this height, and paintGame derives the box's y from it.
     */
    private static int rowY;
    public static int sliderRowOffset;                // slider row Y offset
    private static int iconMaxWidth;                    // max icon width
    private static int iconMaxHeight;                   // max icon height
    /**
     * Length of each choiceTable column for groups 0..2, used as the modulus of the random pick.
     * Group 2's second column has four entries, so its size is 4 and the pick never reads past the
     * end of that column.
     */
    private static final int[][] choiceSizes = {{5, 5}, {5, 5}, {5, 4}};
    /**
     * For each level group 0..2, two columns of offsets into that group's ten levelNameKeys.
     * showLevelPicker draws opponent names from these and adds group * 10 to the offset it picks.
     */
    private static final int[][][] choiceTable = {
        {{0, 3, 5, 6, 8}, {1, 2, 4, 7, 9}},                          // group 0
        {{1, 3, 7, 8, 9}, {0, 2, 4, 5, 6}},                          // group 1
        {{1, 2, 4, 7, 8}, {0, 3, 5, 6}}                               // group 2
    };
    /**
     * Thirty rank names in rank order. Entry i pairs with rankThresholds[i] in the rank list, and
     * showLevelPicker reuses them as opponent names, ten per group.
     */
    private static int[] levelNameKeys;
    /**
     * Suffix text ids indexed by group 0..2, set together with levelNameKeys in buildScreen step
     * 35.
     */
    private static int[] levelSuffixKeys;
    /**
     * Thirty score thresholds, parsed from text at build time. countRank, the rank list and
     * initRankList read them.
     */
    private static int[] rankThresholds;
    public static int currentScore;             // player score placed in the rank list
    private static int rankListSlot;               // player's row in the rank list
    private static String playerName;
    /**
     * The player's 0-based rank from countRank (0..29). It is also the number of rank list rows
     * above the player's own row and, divided by ten, their suffix group.
     */
    private static int rankListCount;
    /**
     * Score shown on the player's row: currentScore, or rankThresholds[29] when that is higher.
     */
    private static int rankListTopScore;
    /**
     * Column arrays passed to every rank list setRow. buildRankList steps 6 and 7 create them
     * once; refreshPlayerName also relies on them.
     */
    private static int[] rankListStyleA;
    private static int[] rankListStyleB;
    /**
     * Three per-bonus counts, zeroed by resetCounters and filled elsewhere. stepBonusTally
     * decrements them as points move into bonusTotal, and finishBonusTally adds whatever is left.
     */
    public static int[] bonusCounts;
    /**
     * Bonus being counted: -1 after phase 1, 0..2 while counting, 3 once every bonus is done.
     * onCommandKey reads it to choose the bonus screen's first command.
     */
    private static int bonusIndex;
    /**
     * Set by finishBonusTally so that phase 2 skips the 1500 budget wait and goes straight to
     * bonusNextState; phase 1 clears it.
     */
    private static boolean bonusSkipFlag;
    /**
     * Running sum shown zero-padded by refreshBonusText; resetCounters zeroes it each game.
     */
    private static int bonusTotal;
    /**
     * Game time formatted once by startBonusTally, with a leading space, and shown in the last
     * cell of the bonus row.
     */
    private static String timeText;
    /**
     * Phase that stepBonusTally enters after the phase 5 wait, or at once on a skip: 3 to count
     * the chosen bonus, 4 after the final rating.
     */
    private static int bonusNextState;
    /**
     * Accumulates ticks in phase 3. Each full 75 moves one point, and the remainder carries over.
     */
    private static int bonusTickAcc;
    /**
     * Text ids for the three bonus labels (row 0 while counting) and, below, the four rating texts
     * (row 2 at the end). resetCounters fills both tables once.
     */
    private static int[] bonusLabelKeys;
    private static int[] bonusValueKeys;
    /**
     * After-game step values built by resetCounters and walked by advanceSequence. sequencePos is
     * the current index and sequenceLength the count.
     */
    private static int[] sequenceSteps;
    private static int sequencePos;
    private static int sequenceLength;
    /**
     * Values are compared with the key code in this order.
     */
    private static final int[] cheatCode = {52, 54, 56, 50, 51, 50, 54, 55};
    /**
     * Number of cheatCode entries matched in a row so far (0..8); reaching 8 sets cheatUnlocked.
     */
    private static int cheatPos;
    /**
     * Once set, stage locks are ignored and every achievement icon and text shows as unlocked. Of
     * the code here, only the constructor sets it back to false.
     */
    public static boolean cheatUnlocked;
    /**
     * Three images for the bonus row, loaded by loadBadgeImages 0..2 and read by refreshBonusText
     * on every redraw.
     */
    private static Image[] badgeImages;
    public static boolean popupActive;                // popup screen active
    /**
     * Screen that openPopup covered and closePopup restores.
     */
    private static int popupReturnScreen;
    public static boolean panelActive;                // hint panel active
    /**
     * Channel and state that closePanel hands to LevelScreen.setState. openPanel stores them
     * before anything else.
     */
    private static int closeChannel;
    private static int closeState;
    private static Sprite[] panelFrameImages;     // panel frame edges (0-12)
    private static Sprite[] panelCornerImages;      // panel corner decorations (0-2)
    /**
     * Side of the hint panel (0..3) on which drawPanelFrame puts the pointer sprite and corner
     * decoration. 3 also makes paintPanel place the panel lower on screen.
     */
    private static int panelAnchor;
    /**
     * Hint panel size: three quarters of menuWidth by half of menuHeight, set in loadPanelAssets
     * and used to lay out screens[4].
     */
    public static int panelWidth;
    public static int panelHeight;

    /**
     * Stores the canvas in a static field, so a later instance replaces it for every static
     * method. screens gets 21 slots and the cheat starts locked.
     */
    public MenuController(LevelScreen home) {
        canvas = home;
        screens = new Menu[21];
        cheatUnlocked = false;
    }

    /**
     * Must run before pushCommandPair, restorePendingPair or anything that calls them, since those
     * index pendingKeys directly. Calling it again keeps the arrays already made.
     */
    public static void allocPending() {
        ensureAllocated();
    }

    /**
     * Called before each game. Clears the exit and round flags, rebuilds the after-game step list
     * and re-arms pending unlocks from LevelScreen.mode and rule, so both must already hold the
     * new game's values.
     */
    public static void resetState() {
        exitRequested = false;
        roundOver = false;
        resetCounters();
        refreshUnlocks();
    }

    /**
     * Drops the bonus tables, panel sprites, achievement arrows, pending unlock flags, badge
     * images and pending soft key arrays. allocPending, resetCounters, loadPanelAssets and
     * loadBadgeImages must run again before code that uses them.
     */
    public static void releaseState() {
        clearCaches();
        releaseAssets();
        releaseBadges();
        releaseBadgeImages();
        clearAllocated();
    }

    /**
     * Returns false only when block is set while the post-game save (21) runs in mode 4.
     */
    public static boolean isNavigable(boolean block) {
        if (block && currentScreen == 21) {
            if (canvas.state == 4) return false;
        }
        return true;
    }

    /**
     * Reissues the soft keys for the current view while the canvas is in state 4 and not paused.
     * The first matching branch wins, so the screen-specific checks come before the in-game checks
     * that look at LevelScreen flags.
     */
    public static void onCommandKey() {
        if (canvas.state == 4 && !canvas.paused) {
            if (currentScreen == 6) {
                Platform.clearSoftKeys();
                Platform.setSoftKey(15, 0);
            } else if (currentScreen == 17) {
                Platform.restoreSoftKeys();
                if (resumeAfterOverlay) {
                    currentScreen = returnScreen;
                } else {
                    currentScreen = 24;
                }
            } else if (currentScreen == 12) {
                // Bonus screen: command 14 while bonuses are still being counted, 1 once
                // bonusIndex reaches 3, and 10000 alongside in both cases.
                busy = true;
                Platform.clearSoftKeys();
                Platform.setSoftKey(
                    bonusIndex >= 3 ? 1 : 14,
                    1);
                Platform.setSoftKey(10000, 3);
            } else if (currentScreen == 7 || currentScreen == 6) {
                busy = true;
                Platform.clearSoftKeys();
                Platform.setSoftKey(15, 0);
            } else if (currentScreen == 9) {
                Platform.clearSoftKeys();
                Platform.setSoftKey(0, 1);
                Platform.setSoftKey(5, 3);
            } else if (currentScreen == 10) {
                Platform.clearSoftKeys();
                Platform.setSoftKey(5, 3);
            } else if (LevelScreen.mainState == 8) {
                Platform.clearSoftKeys();
                Platform.setSoftKey(14, 3);
                // Key 1 is offered only while the current tutorial step is a text message.
                if (LevelScreen.tutorialSteps[LevelScreen.tutorialStep] > 0) {
                    Platform.setSoftKey(1, 1);
                }
            } else if (currentScreen == 11 ||
                       (currentScreen == 13 && LevelScreen.states[7] == 3)) {
                busy = true;
                Platform.clearSoftKeys();
                Platform.setSoftKey(1, 1);
            } else if (currentScreen == 15) {
                busy = true;
                Platform.setSoftKey(10, 3);
            } else if (LevelScreen.showMessage) {
                Platform.clearSoftKeys();
            } else if (panelActive) {
                Platform.clearSoftKeys();
                Platform.setSoftKey(15, 0);
            } else if (LevelScreen.hasMoved || LevelScreen.playerSeats[LevelScreen.currentPlayerNo] != 3
                    || !LevelScreen.isHumanTurn[LevelScreen.currentPlayerNo]) {
                Platform.clearSoftKeys();
                Platform.setSoftKey(9, 0);
            } else if (currentScreen != 24) {
                restorePendingPair();
                Platform.clearSoftKeys();
                Platform.setSoftKey(27, 0);
                Platform.setSoftKey(9, 0);
                returnScreen = currentScreen;
            }
            return;
        }
        // While paused, only the overlay reacts, and it closes itself.
        if (canvas.paused && currentScreen == 17) {
            closeOverlay();
        }
    }

    /**
     * Only the overlay (17) takes keys here, and returns true when it did. Command 7 (type 3)
     * closes it and sets soft keys 0 and 13. Command 2, or a key (type 0) mapped to 53, asks to exit.
     */
    public final boolean onKeyEvent(int type, int code) {
        boolean handled = false;
        if (currentScreen == 17) {
            // The overlay's Menu and the common key handling see the key before the overlay
            // commands below are checked.
            processKeyDown(type, code);
            boolean isCommand = (type == 3);
            if (isCommand && code == 7) {
                closeOverlay();
                pushCommandPair(0, 0, 13, 0);
            } else if ((isCommand && code == 2)
                    || (type == 0 && Platform.mapKey(code) == 53)) {
                exitRequested = true;
                canvas.onPause(false);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Per-frame step. The current Menu's selection is processed while busy, on the overlay or with
     * the panel open. Then the save step or sequence start runs, and after it one screen-specific
     * machine. Returns true only when the current view matched none of the second chain's branches
     * (popup, overlay, panel, 12, 13, 23, 15 or 11).
     */
    public final boolean tick(int dt) {
        boolean handled = false;
        if (busy || currentScreen == 17 || panelActive) {
            processMenuSelection(dt);
        }
        // post-game save: build the rank list while the progress bar advances
        if (currentScreen == 21 && DCDots.loaded) {
            if (savePhase == 0) {
                // Stays in phase 0 and retries every tick until saveData reports done. The
                // first argument is true only when the save leads to screen 12.
                if (canvas.saveData(screenAfterSave == 12, true)) {
                    savePhase = 1;
                }
            } else if (savePhase == 1) {
                // saveTick runs 1..47 while building, so buildRankList gets -9..37. Steps 0..37
                // land on ticks 10..47, and the negative calls are no-ops. Tick 48 switches to
                // screenAfterSave.
                saveTick++;
                if (saveTick < 48) {
                    buildRankList(saveTick - 10);
                } else {
                    // Only screens below 21 have a Menu to show; a target of 21 or more is just
                    // stored in currentScreen.
                    currentScreen = screenAfterSave;
                    if (currentScreen < 21 && screens[currentScreen] != null) {
                        screens[currentScreen].show();
                    }
                }
            }
        } else if (currentScreen == 22) {
            // Position -1 makes advanceSequence land on step 0. advanceSequence acts on steps 11
            // and 13 and on reaching the end of the list.
            sequencePos = -1;
            LevelScreen.setMainState(9);
            advanceSequence();
        }
        if ((popupActive && currentScreen != 24) || currentScreen == 17) {
            handlePopupInput(dt);
        } else if (panelActive) {
            onPanelTick(dt);
        } else if (currentScreen == 12) {
            stepBonusTally(dt);
        } else if (currentScreen == 13 || currentScreen == 23) {
            stepUnlocks();
        } else if (currentScreen == 15
                || currentScreen == 11) {
        } else {
            handled = true;
        }
        return handled;
    }

    /**
     * Draws the save progress on screen 21, and the menus while busy or on screen 15. Returns true
     * when it drew neither, leaving the drawing to the caller.
     */
    public static boolean paintScreen(Graphics g) {
        boolean handled = false;
        if (currentScreen == 21) {
            // saveTick 0..47 maps to 0..100 percent; for example, tick 24 gives 2400 / 47 = 51.
            DCDots.drawProgress(g, saveTick * 100 / 47, false);
        } else if (busy || currentScreen == 15) {
            paintGame(g);
        } else {
            handled = true;
        }
        return handled;
    }

    /**
     * Shows the overlay (17) over the current screen and remembers that screen in returnScreen.
     * With isGame set, the canvas is put in state 4, which is the state onCommandKey acts on.
     */
    public static void openOverlay(boolean isGame) {
        returnScreen = currentScreen;
        currentScreen = 17;
        screens[currentScreen].show();
        busy = true;
        resumeAfterOverlay = isGame;
        if (isGame) {
            canvas.state = 4;
        }
    }

    /**
     * Returns to the covered screen and clears busy. The canvas is left paused.
     */
    private static void closeOverlay() {
        canvas.paused = true;
        busy = false;
        currentScreen = returnScreen;
    }

    // =====================================================================
    // Private helpers
    // =====================================================================

    private static void ensureAllocated() {
        if (pendingKeys == null) {
            pendingKeys = new int[2];
            pendingArgs = new int[2];
        }
    }

    private static void clearAllocated() {
        pendingKeys = null;
        pendingArgs = null;
    }

    /**
     * Clears the soft keys, stores both pairs so restorePendingPair can replay them, and sets each
     * command whose id is not -1; a -1 entry is stored but not set. Throws NullPointerException if
     * allocPending has not run.
     */
    public static void pushCommandPair(int cmd1, int amt1,
                                       int cmd2, int amt2) {
        Platform.clearSoftKeys();
        pendingKeys[0] = cmd1;
        pendingArgs[0] = amt1;
        if (cmd1 != -1) Platform.setSoftKey(cmd1, amt1);
        pendingKeys[1] = cmd2;
        pendingArgs[1] = amt2;
        if (cmd2 != -1) Platform.setSoftKey(cmd2, amt2);
    }

    /**
     * Replays the last pair given to pushCommandPair, which clears the soft keys first.
     */
    private static void restorePendingPair() {
        pushCommandPair(pendingKeys[0], pendingArgs[0],
                        pendingKeys[1], pendingArgs[1]);
    }

    // =====================================================================
    // Menu image loading and screen construction
    // =====================================================================

    public final void loadImages(int index) {
        // Index 0 defines two soft keys, 1 creates menuImages, 2..10 load one menu image each into
        // the slots shown, 11..16 load the achievement backdrop, centre and edge sprites, and
        // every higher index goes to buildScreen. Indexes 2..16 check for null before loading, so
        // repeating them does not reload.
        switch (index) {
            case 0:
                Platform.defineSoftKey(27, 416, Platform.getImage(65555), 0);
                Platform.defineSoftKey(10000, 423, null, 3);
                break;
            case 1:
                if (menuImages == null) {
                    menuImages = new Image[9];
                }
                break;
            case 2:
                if (menuImages[0] == null) {
                    menuImages[0] = Platform.getImage(65556);
                }
                break;
            case 3:
                if (menuImages[1] == null) {
                    menuImages[1] = Platform.getImage(65559);
                }
                break;
            case 4:
                if (menuImages[7] == null) {
                    menuImages[7] = Platform.getImage(65564);
                }
                break;
            case 5:
                if (menuImages[4] == null) {
                    menuImages[4] = Platform.getImage(65562);
                }
                break;
            case 6:
                if (menuImages[5] == null) {
                    menuImages[5] = Platform.getImage(65557);
                }
                break;
            case 7:
                if (menuImages[6] == null) {
                    menuImages[6] = Platform.getImage(65558);
                }
                break;
            case 8:
                if (menuImages[8] == null) {
                    menuImages[8] = Platform.getImage(65563);
                }
                break;
            case 9:
                if (menuImages[2] == null) {
                    menuImages[2] = Platform.getImage(65560);
                }
                break;
            case 10:
                if (menuImages[3] == null) {
                    menuImages[3] = Platform.getImage(65561);
                }
                break;
            case 11:
                if (achievementBackground == null) {
                    achievementBackground = new Sprite(Sprite.loadFrames(new int[] {131074}), false);
                }
                break;
            case 12:
                if (centerImage == null) {
                    centerImage = new Sprite(Sprite.loadFrames(new int[] {196609}), false);
                }
                break;
            case 13:
                if (cornerImageLeft == null) {
                    cornerImageLeft = new Sprite(Sprite.loadFrames(new int[] {131082}), false);
                }
                break;
            case 14:
                if (cornerImageRight == null) {
                    cornerImageRight = new Sprite(Sprite.loadFrames(new int[] {131078}), false);
                }
                break;
            case 15:
                if (cornerImageTop == null) {
                    cornerImageTop = new Sprite(Sprite.loadFrames(new int[] {131077}), false);
                }
                break;
            case 16:
                if (cornerImageBottom == null) {
                    cornerImageBottom = new Sprite(Sprite.loadFrames(new int[] {131076}), false);
                }
                break;
            default:
                buildScreen(index);
                break;
        }
    }

    /**
     * loadImages indexes 17 and up arrive here as step - 17. Cases 0..39 build screens and tables
     * (loadImages(55) builds screens[17]), and 40..77 run buildRankList steps 0..37. menuImages
     * and the achievementIcons array (case 10) must exist before the cases that use them.
     */
    private static void buildScreen(int step) {
        switch (step - 17) {
            // Main menu with item ids 4, 5, 6, 26 and 17, which processMenuSelection receives in
            // result[1]; commands 0 and 13 are set.
            case 0: {
                screens[1] = MenuScreen.createMenu(0, 5, 397);
                screens[1].setItem(0, 0, Platform.getText(442),
                              new Image[]{ menuImages[5],
                                           menuImages[5], menuImages[1] },
                              4);
                screens[1].setItem(1, 0, Platform.getText(443),
                              new Image[]{ menuImages[6],
                                           menuImages[6], menuImages[1] },
                              5);
                screens[1].setItem(2, 0, Platform.getText(444),
                              new Image[]{ menuImages[7],
                                           menuImages[7], menuImages[1] },
                              6);
                screens[1].setItem(3, 0, Platform.getText(462),
                              new Image[]{ menuImages[8],
                                           menuImages[8], menuImages[1] },
                              26);
                screens[1].setItem(4, 0, Platform.getText(461),
                              new Image[]{ menuImages[4],
                                           menuImages[4], menuImages[4] },
                              17);
                screens[1].setSoftKey(0, 0);
                screens[1].setSoftKey(13, 1);
                screens[1].layout(
                    MenuScreen.menuWidth, MenuScreen.menuHeight);
                break;
            }
            case 1:
                buildOptionsMenu();  // options menu
                return;
            // Stage list with ids 11..16, one per difficulty. Items above
            // LevelScreen.stagesCleared start locked unless the cheat is on; showStageList locks
            // them again on each visit.
            case 2: {
                screens[3] = MenuScreen.createMenu(0, 6, 443);
                screens[3].setItem(0, 0, Platform.getText(459),
                              new Image[]{ menuImages[0],
                                           menuImages[0], menuImages[1] },
                              11);
                screens[3].setItem(1, 0, Platform.getText(457),
                              new Image[]{ menuImages[0],
                                           menuImages[0], menuImages[1] },
                              12);
                screens[3].setItem(2, 0, Platform.getText(455),
                              new Image[]{ menuImages[0],
                                           menuImages[0], menuImages[1] },
                              13);
                screens[3].setItem(3, 0, Platform.getText(460),
                              new Image[]{ menuImages[0],
                                           menuImages[0], menuImages[1] },
                              14);
                screens[3].setItem(4, 0, Platform.getText(458),
                              new Image[]{ menuImages[0],
                                           menuImages[0], menuImages[1] },
                              15);
                screens[3].setItem(5, 0, Platform.getText(456),
                              new Image[]{ menuImages[0],
                                           menuImages[0], menuImages[1] },
                              16);
                lockItemsAbove(screens[3], LevelScreen.stagesCleared);
                screens[3].setSoftKey(0, 0);
                screens[3].setSoftKey(5, 1);
                screens[3].layout(
                    MenuScreen.menuWidth, MenuScreen.menuHeight);
                screens[3].enableScroll();
                break;
            }
            // Text screen for the hint panel. loadPanelAssets and openPanel lay it out again at
            // panel size.
            case 3:
                screens[4] = new Menu();
                screens[4].init(1, 1, 3);
                screens[4].setItem(0, 1,
                                Platform.getText(587),
                                null, 0);
                screens[4].layout(
                    MenuScreen.menuWidth, MenuScreen.menuHeight);
                screens[4].fitText();
                break;
            // Screen 5, which processMenuSelection shows when a locked stage is picked; back from
            // it returns to the stage list.
            case 4:
                screens[5] =
                    MenuScreen.createItemScreen(
                        430, -1, null, 0, 5);
                screens[5].setItem(0, 1,
                    Platform.getText(429),
                    null, 0);
                screens[5].layout(
                    MenuScreen.menuWidth, MenuScreen.menuHeight);
                break;
            case 5:
                buildLevelInfo();
                break;
            case 6:
                buildResultScreen();
                break;
            case 7:
                buildSelectScreen();
                break;
            // Screen 10 starts with one text page; handlePopupInput rebuilds it for each entry
            // picked on screen 9.
            case 8:
                buildSimpleScreen(10, 402, 403, 0, 5);
                break;
            case 9: {
                if (titleKeys == null) {
                    titleKeys = new int[]{
                        465, 466, 467, 468, 469, 470, 471, 472, 473, 474,
                        475, 476, 477, 478, 479, 480, 481, 482, 483, 484
                    };
                }
                if (unlockedTextKeys == null) {
                    unlockedTextKeys = new int[]{
                        485, 486, 487, 488, 489, 490, 491, 492, 493, 494,
                        495, 496, 497, 498, 499, 500, 501, 502, 503, 504
                    };
                }
                if (lockedTextKeys == null) {
                    lockedTextKeys = new int[]{
                        505, 506, 507, 508, 509, 510, 511, 512, 513, 514,
                        515, 516, 517, 518, 519, 520, 521, 522, 523, 524
                    };
                }
                break;
            }
            case 10: {
                if (achievementIcons == null) {
                    achievementIcons = new Sprite[22];
                }
                break;
            }
            // Cases 11..32 fill achievementIcons[case - 11]; case 33 also needs titleKeys from case 9.
            case 11: {
                if (achievementIcons[0] == null) {
                    achievementIcons[0] = new Sprite(Sprite.loadFrames(new int[] {196669}), false);
                }
                break;
            }
            case 12: {
                if (achievementIcons[1] == null) {
                    achievementIcons[1] = new Sprite(Sprite.loadFrames(new int[] {327684}), false);
                }
                break;
            }
            case 13: {
                if (achievementIcons[2] == null) {
                    achievementIcons[2] = new Sprite(Sprite.loadFrames(new int[] {262145}), false);
                }
                break;
            }
            case 14: {
                if (achievementIcons[3] == null) {
                    achievementIcons[3] = new Sprite(Sprite.loadFrames(new int[] {196668}), false);
                }
                break;
            }
            case 15: {
                if (achievementIcons[4] == null) {
                    achievementIcons[4] = new Sprite(Sprite.loadFrames(new int[] {262171}), false);
                }
                break;
            }
            case 16: {
                if (achievementIcons[5] == null) {
                    achievementIcons[5] = new Sprite(Sprite.loadFrames(new int[] {262178}), false);
                }
                break;
            }
            case 17: {
                if (achievementIcons[6] == null) {
                    achievementIcons[6] = new Sprite(Sprite.loadFrames(new int[] {196679}), false);
                }
                break;
            }
            case 18: {
                if (achievementIcons[7] == null) {
                    achievementIcons[7] = new Sprite(Sprite.loadFrames(new int[] {196654}), false);
                }
                break;
            }
            case 19: {
                if (achievementIcons[8] == null) {
                    achievementIcons[8] = new Sprite(Sprite.loadFrames(new int[] {196647}), false);
                }
                break;
            }
            case 20: {
                if (achievementIcons[9] == null) {
                    achievementIcons[9] = new Sprite(Sprite.loadFrames(new int[] {327689}), false);
                }
                break;
            }
            case 21: {
                if (achievementIcons[10] == null) {
                    achievementIcons[10] = new Sprite(Sprite.loadFrames(new int[] {327717}), false);
                }
                break;
            }
            case 22: {
                if (achievementIcons[11] == null) {
                    achievementIcons[11] = new Sprite(Sprite.loadFrames(new int[] {327704}), false);
                }
                break;
            }
            case 23: {
                if (achievementIcons[12] == null) {
                    achievementIcons[12] = new Sprite(Sprite.loadFrames(new int[] {262183}), false);
                }
                break;
            }
            case 24: {
                if (achievementIcons[13] == null) {
                    achievementIcons[13] = new Sprite(Sprite.loadFrames(new int[] {327709}), false);
                }
                break;
            }
            case 25: {
                if (achievementIcons[14] == null) {
                    achievementIcons[14] = new Sprite(Sprite.loadFrames(new int[] {196690}), false);
                }
                break;
            }
            case 26: {
                if (achievementIcons[15] == null) {
                    achievementIcons[15] = new Sprite(Sprite.loadFrames(new int[] {196678}), false);
                }
                break;
            }
            case 27: {
                if (achievementIcons[16] == null) {
                    achievementIcons[16] = new Sprite(Sprite.loadFrames(new int[] {327682}), false);
                }
                break;
            }
            case 28: {
                if (achievementIcons[17] == null) {
                    achievementIcons[17] = new Sprite(Sprite.loadFrames(new int[] {196649}), false);
                }
                break;
            }
            case 29: {
                if (achievementIcons[18] == null) {
                    achievementIcons[18] = new Sprite(Sprite.loadFrames(new int[] {327725}), false);
                }
                break;
            }
            case 30: {
                if (achievementIcons[19] == null) {
                    achievementIcons[19] = new Sprite(Sprite.loadFrames(new int[] {458754}), false);
                }
                break;
            }
            case 31: {
                if (achievementIcons[20] == null) {
                    achievementIcons[20] = new Sprite(Sprite.loadFrames(new int[] {196630}), false);
                }
                break;
            }
            case 32: {
                if (achievementIcons[21] == null) {
                    achievementIcons[21] = new Sprite(Sprite.loadFrames(new int[] {65590}), false);
                }
                break;
            }
            // Unlock screen. Text row 0 and icon row 1 start with achievement 0, and stepUnlocks
            // writes the real one before paintGame lets the screen be drawn.
            case 33: {
                screens[13] = MenuScreen.createMenu(1, 2, 463);
                screens[13].init(1, 2, 3);
                screens[13].setItem(0, 1,
                    Platform.getText(titleKeys[0]),
                    null,
                    0);
                screens[13].setSpriteItem(
                    1, 1, null, achievementIcons[0], 0);
                screens[13].setTitle(
                    Platform.getText(463),
                    null,
                    1);
                screens[13].layout(
                    MenuScreen.menuWidth, MenuScreen.menuHeight);
                break;
            }
            case 34:
                buildAchievementScreen();
                break;
            // rankThresholds first holds text ids 555..584, and each is then replaced by the
            // integer its text parses to. A text that is not an integer throws
            // NumberFormatException. The whole block runs only while levelNameKeys is null.
            case 35:
                if (levelNameKeys == null) {
                    levelNameKeys = new int[]{
                        525, 526, 527, 528, 529, 530, 531, 532, 533, 534,
                        535, 536, 537, 538, 539, 540, 541, 542, 543, 544,
                        545, 546, 547, 548, 549, 550, 551, 552, 553, 554};
                    rankThresholds = new int[]{
                        555, 556, 557, 558, 559, 560, 561, 562, 563, 564,
                        565, 566, 567, 568, 569, 570, 571, 572, 573, 574,
                        575, 576, 577, 578, 579, 580, 581, 582, 583, 584};
                    for (int j = 0; j < 30; j++) {
                        rankThresholds[j] = Integer.parseInt(
                            Platform.getText(rankThresholds[j]));
                    }
                    levelSuffixKeys = new int[]{436, 435, 434};
                }
                break;
            // Screen 16: one empty item with commands 27 and 9, laid out at menu size with
            // scrolling on.
            case 36: {
                screens[16] = MenuScreen.createMenu(1, 1, 433);
                screens[16].setItem(0, 1, "",
                              null, 0);
                screens[16].setSoftKey(27, 0);
                screens[16].setSoftKey(9, 1);
                screens[16].layout(
                      MenuScreen.menuWidth, MenuScreen.menuHeight);
                screens[16].enableScroll();
                break;
            }
            // Screen 20 is the one-line strip laid out at full screen width and drawn under the
            // options menu.
            case 37: {
                screens[20] = MenuScreen.createMenu(1, 1, 437);
                screens[20].setItem(0, 1, "",
                              null, 0);
                screens[20].setSoftKey(0, 0);
                screens[20].setSoftKey(5, 1);
                screens[20].layout(
                    Platform.getWidth(),
                    MenuScreen.menuHeight);
                screens[20].enableScroll();
                // Example: with height 320, bar 20 and menuHeight 240, 60 pixels are left. That is
                // more than two 16-pixel lines (32), so the strip is used, and overlayY = 320 - 20
                // - 16 = 284.
                hasOverlay = (Platform.getHeight()
                    - Platform.getBarHeight()
                    - MenuScreen.menuHeight) > (MenuScreen.textFont.getHeight() << 1);
                overlayY = Platform.getHeight()
                    - Platform.getBarHeight()
                    - MenuScreen.textFont.getHeight();
                break;
            }
            // The overlay (17) opened by openOverlay, with commands 2 and 7 that onKeyEvent
            // handles.
            case 38: {
                screens[17] =
                    MenuScreen.createItemScreen(
                        397, 624,
                        null, 2,
                        7);
                screens[17].layout(
                    MenuScreen.menuWidth, MenuScreen.menuHeight);
                break;
            }
            // Screen 19, shown once before the stage list while stageHelpPending is set, with
            // command 15 to continue.
            case 39: {
                screens[19] =
                    MenuScreen.createItemScreen(
                        443, 439,
                        null, 15,
                        0);
                screens[19].layout(
                    MenuScreen.menuWidth, MenuScreen.menuHeight);
                break;
            }
            default:
                // Example: loadImages(57) arrives here as 40 and runs buildRankList(0);
                // loadImages(94) runs step 37, the last row.
                if (step - 17 >= 40
                        && step - 17 < 78) {
                    buildRankList(
                        step - 17 - 40);  // rank list step
                }
                break;
        }
    }

    /**
     * Turn banner on screen 6, reused if present but refilled on every call, and laid out to the
     * whole screen.
     */
    public static void buildLevelInfo() {
        if (screens[6] == null) {
            screens[6] = new Menu();
        }
        screens[6].init(1, 1, 3);
        screens[6].setTitle(
            Platform.getText(617),
            null, 1);
        screens[6].setSoftKey(15, 0);
        // Shows a one-based number: currentPlayerNo 0 shows 1.
        screens[6].setItem(0, 1,
                              Platform.format(Platform.getText(618),
                                  new String[]{"" + (LevelScreen.currentPlayerNo
                                      + 1)}),
                              null, 0);
        screens[6].layout(
            Platform.getWidth(), Platform.getHeight());
    }

    /**
     * Round result on screen 7: title 619 in mode 2, 431 otherwise. Without
     * LevelScreen.chainStarted the body is empty. With it, a current player who still has pieces
     * gets text 621, otherwise text 620 with a player number, or 622 for player 0 in mode 0.
     */
    public static void buildResultScreen() {
        if (screens[7] == null) {
            screens[7] = new Menu();
        }
        screens[7].init(1, 1, 3);
        screens[7].setTitle(
            Platform.getText(LevelScreen.mode == 2
                         ? 619 : 431),
            null, 1);
        screens[7].setSoftKey(15, 0);
        if (LevelScreen.chainStarted) {
            if (LevelScreen.pieceCounts[LevelScreen.currentPlayerNo] > 0) {
                screens[7].setItem(0, 1,
                                  Platform.getText(621),
                                  null, 0);
            } else {
                String resultMsg;
                // Mode 2 shows the player one-based, while other modes show currentPlayerNo as is.
                // Player 0 in mode 0 gets its own text.
                if (LevelScreen.mode == 0 && LevelScreen.currentPlayerNo == 0) {
                    resultMsg = Platform.getText(622);
                } else {
                    int playerDisplay = LevelScreen.currentPlayerNo;
                    if (LevelScreen.mode == 2) {
                        playerDisplay++;
                    }
                    resultMsg = Platform.format(
                        Platform.getText(620),
                        new String[]{
                            "" + playerDisplay });
                }
                screens[7].setItem(0, 1,
                                  resultMsg, null, 0);
            }
        } else {
            screens[7].setItem(0, 1,
                              "", null, 0);
        }
        screens[7].layout(
            MenuScreen.menuWidth, MenuScreen.menuHeight);
    }

    /**
     * Screen 9 lists eight entries with ids 18..25. handlePopupInput turns 18..24 into a page on
     * screen 10 and 25 into the tutorial.
     */
    private static void buildSelectScreen() {
        screens[9] =
            MenuScreen.createMenu(0, 8, 416);
        screens[9].setItem(0, 0, Platform.getText(417),
                      new Image[]{ menuImages[2],
                                   menuImages[2], null },
                      18);
        screens[9].setItem(1, 0, Platform.getText(418),
                      new Image[]{ menuImages[2],
                                   menuImages[2], null },
                      19);
        screens[9].setItem(2, 0, Platform.getText(419),
                      new Image[]{ menuImages[2],
                                   menuImages[2], null },
                      20);
        screens[9].setItem(3, 0, Platform.getText(420),
                      new Image[]{ menuImages[2],
                                   menuImages[2], null },
                      21);
        screens[9].setItem(4, 0, Platform.getText(415),
                      new Image[]{ menuImages[2],
                                   menuImages[2], null },
                      22);
        screens[9].setItem(5, 0, Platform.getText(413),
                      new Image[]{ menuImages[2],
                                   menuImages[2], null },
                      23);
        screens[9].setItem(6, 0, Platform.getText(411),
                      new Image[]{ menuImages[2],
                                   menuImages[2], null },
                      24);
        screens[9].setItem(7, 0, Platform.getText(422),
                      new Image[]{ menuImages[2],
                                   menuImages[2], null },
                      25);
        screens[9].setSoftKey(0, 0);
        screens[9].setSoftKey(5, 1);
        screens[9].layout(
            MenuScreen.menuWidth, MenuScreen.menuHeight);
    }

    /**
     * Item i gets state 1 when i > unlockState and the cheat is off, otherwise state 0. Example:
     * unlockState 2 leaves items 0..2 open and locks 3..5; -1 locks every item.
     */
    public static void lockItemsAbove(Menu mnu, int unlockState) {
        for (int i = 0; i < mnu.itemCount; ++i) {
            if (i > unlockState && !cheatUnlocked) {
                mnu.setItemState(i, 1);  // locked
            } else {
                mnu.setItemState(i, 0);  // unlocked
            }
        }
    }

    // =====================================================================
    // Menu system — update, animations, and overlay drawing
    // =====================================================================

    public static void enterMainMenu() {
        // Mode 1 returns to the stage list, selecting LevelScreen.stagesCleared when it is below 6.
        // 0 and 2 rebuild and show the options menu (2), and anything else returns to screen 1.
        int carry = LevelScreen.mode;
        // The main menu always reopens on its first item, whichever screen comes next.
        screens[1].select(0);
        if (carry == 1) {
            currentScreen = 3;
            if (LevelScreen.stagesCleared < 6) {
                screens[3].select(
                    LevelScreen.stagesCleared);
            }
        } else if (carry != 0 && carry != 2) {
            currentScreen = 1;
            Platform.clearSoftKeys();
            Platform.setSoftKey(0, 0);
            Platform.setSoftKey(13, 0);
        } else {
            buildOptionsMenu();
            currentScreen = 2;
        }
        // Cheat matching restarts only when the main menu is the destination.
        if (currentScreen == 1) {
            resetTrigger();
        }
        screens[currentScreen].show();
        // Every slot restarts hidden, so the edge sprites slide back in. initAnimLayout reads the
        // four edge sprites' sizes, so loadImages 13..16 must have run.
        initAnimLayout();
        busy = false;
    }

    /**
     * Updates the current Menu (and screen 20 beside the options menu) and acts when update
     * returns a result whose first entry is 1, with the item id second. A null result, any other
     * first entry, or a screen of 21 or more does nothing. Always returns 0.
     */
    public final int processMenuSelection(int dt) {
        int[] result;
        if (currentScreen < 21) {
            if (currentScreen != 15) updateAnimations();
            if (hasOverlay && overlayActive) {
                screens[20].update(dt);
            }
            if ((result = screens[currentScreen].update(dt)) != null
                    && result[0] == 1) {
                // Id 17 shows the rank list from the main menu. The player's row is rewritten with
                // the stored name, and only command 5 is offered.
                if (result[1] == 17) {
                    refreshPlayerName(true);
                    screens[11].setSoftKey(5, 0);
                    showRankList();
                } else if (result[1] == 4) {
                    LevelScreen.mode = 0;
                    Platform.clearSoftKeys();
                    Platform.setSoftKey(0, 0);
                    Platform.setSoftKey(5, 0);
                    buildOptionsMenu();
                    if (hasOverlay) {
                        buildConfirmScreen(true);
                        overlayActive = true;
                    }
                    currentScreen = 2;
                    screens[currentScreen].show();
                    LevelScreen.playerCount = 2;
                } else if (result[1] == 5) {
                    if (stageHelpPending) {
                        stageHelpPending = false;
                        currentScreen = 19;
                        screens[currentScreen].show();
                    } else {
                        showStageList();
                    }
                } else if (result[1] == 6) {
                    LevelScreen.mode = 2;
                    Platform.clearSoftKeys();
                    Platform.setSoftKey(0, 0);
                    Platform.setSoftKey(5, 0);
                    buildOptionsMenu();
                    if (hasOverlay) {
                        buildConfirmScreen(true);
                        overlayActive = true;
                    }
                    currentScreen = 2;
                    screens[currentScreen].show();
                    LevelScreen.playerCount = 2;
                } else if (result[1] == 26) {
                    Platform.clearSoftKeys();
                    selectedIndex = 0;
                    buildAchievementScreen();
                    scrollAchievements(0);
                    currentScreen = 14;
                    screens[currentScreen].show();
                } else if (result[1] == 7) {
                    if (hasOverlay) {
                        overlayActive = false;
                    }
                    LevelScreen.playerCount = 2 + screens[2].getChoice(1);
                    LevelScreen.rule = screens[2].getChoice(2);
                    canvas.requestBack();
                } else if (result[1] == 8) {
                    LevelScreen.playerCount = 2 + screens[2].getChoice(1);
                } else if (result[1] == 9) {
                    LevelScreen.rule = screens[2].getChoice(2);
                    if (hasOverlay) {
                        if (LevelScreen.rule == 0) {
                            buildConfirmScreen(true);
                        } else {
                            buildConfirmScreen(false);
                        }
                    }
                } else if (result[1] >= 11
                        && result[1] <= 16) {
                    // Ids 11..16 map to difficulty 0..5 and need LevelScreen.stagesCleared of at least
                    // that index, or the cheat. Players run 2, 3, 4, 2, 3, 4, and the rule is 0 for
                    // the first three and 1 for the rest. A locked stage shows screen 5 instead.
                    if (result[1] == 11) {
                        if (LevelScreen.stagesCleared < 0 && !cheatUnlocked) {
                            currentScreen = 5;
                            Platform.setSoftKey(5, 0);
                            screens[currentScreen].show();
                        } else {
                            LevelScreen.mode = 1;
                            LevelScreen.difficulty = 0;
                            LevelScreen.playerCount = 2;
                            LevelScreen.rule = 0;
                        }
                    } else if (result[1] == 12) {
                        if (LevelScreen.stagesCleared < 1 && !cheatUnlocked) {
                            currentScreen = 5;
                            Platform.clearSoftKeys();
                            Platform.setSoftKey(5, 0);
                            screens[currentScreen].show();
                        } else {
                            LevelScreen.mode = 1;
                            LevelScreen.difficulty = 1;
                            LevelScreen.playerCount = 3;
                            LevelScreen.rule = 0;
                        }
                    } else if (result[1] == 13) {
                        if (LevelScreen.stagesCleared < 2 && !cheatUnlocked) {
                            currentScreen = 5;
                            Platform.clearSoftKeys();
                            Platform.setSoftKey(5, 0);
                            screens[currentScreen].show();
                        } else {
                            LevelScreen.mode = 1;
                            LevelScreen.difficulty = 2;
                            LevelScreen.playerCount = 4;
                            LevelScreen.rule = 0;
                        }
                    } else if (result[1] == 14) {
                        if (LevelScreen.stagesCleared < 3 && !cheatUnlocked) {
                            currentScreen = 5;
                            Platform.clearSoftKeys();
                            Platform.setSoftKey(5, 0);
                            screens[currentScreen].show();
                        } else {
                            LevelScreen.mode = 1;
                            LevelScreen.difficulty = 3;
                            LevelScreen.playerCount = 2;
                            LevelScreen.rule = 1;
                        }
                    } else if (result[1] == 15) {
                        if (LevelScreen.stagesCleared < 4 && !cheatUnlocked) {
                            currentScreen = 5;
                            Platform.clearSoftKeys();
                            Platform.setSoftKey(5, 0);
                            screens[currentScreen].show();
                        } else {
                            LevelScreen.mode = 1;
                            LevelScreen.difficulty = 4;
                            LevelScreen.playerCount = 3;
                            LevelScreen.rule = 1;
                        }
                    } else if (result[1] == 16) {
                        if (LevelScreen.stagesCleared < 5 && !cheatUnlocked) {
                            currentScreen = 5;
                            Platform.clearSoftKeys();
                            Platform.setSoftKey(5, 0);
                            screens[currentScreen].show();
                        } else {
                            LevelScreen.mode = 1;
                            LevelScreen.difficulty = 5;
                            LevelScreen.playerCount = 4;
                            LevelScreen.rule = 1;
                        }
                    }
                    // Any stage that was not locked goes on to the level picker with the settings
                    // just set.
                    if (currentScreen != 5) {
                        showLevelPicker();
                    }
                } else if (result[1] < 21) {
                    currentScreen = result[1];
                    screens[currentScreen].show();
                }
            }
        }
        return 0;
    }

    /**
     * With status 1 anywhere but the main menu, the overlay opens over the game and 0 is returned.
     * After an exit request, the view goes back to the main menu with the canvas in state 2, and 1
     * is returned. Otherwise status passes through unchanged.
     */
    public static int handleBack(int status) {
        if (currentScreen != 1
            && status == 1) {
            openOverlay(true);
            status = 0;
        } else if (exitRequested) {
            currentScreen = 1;
            canvas.state = 2;
            status = 1;
            busy = false;
            exitRequested = false;
        }
        return status;
    }

    /**
     * Type 3 carries soft-key commands: 5 goes back one level, 13 resets to screen 1 with
     * selections at -1, and 10000 opens the stats summary.
     */
    public final void processKeyDown(int type, int code) {
        // The current Menu sees every key first, so its own navigation has run before the screen
        // logic below.
        screens[currentScreen].keyEvent(code, type);
        boolean isCommand = (type == 3);
        boolean isConfirm = isCommand && code == 10;
        boolean isSkip = isCommand && code == 14;
        boolean isFire = (type == 0
                && Platform.mapKey(code) == 53);
        boolean isSelectKey = isCommand && code == 1;
        boolean isContinue = isCommand && code == 15;
        boolean isMenuActivate = isSelectKey || isFire;
        boolean isMenuContinue = isContinue || isFire;
        // Only keys pressed on the main menu count toward the cheat.
        if (currentScreen == 1) {
            checkCheatCode(type, code);
        }
        if (type == 3) {
            // Back from options, achievements, stage list or rank list goes to the main menu, and
            // back from the locked-stage notice goes to the stage list. Any other screen stays
            // where it is but is shown again.
            if (code == 5) {
                Platform.clearSoftKeys();
                if (currentScreen == 2
                    || currentScreen == 14
                    || currentScreen == 3
                    || currentScreen == 11) {
                    if (currentScreen == 14) {
                        selectedIndex = 0;
                    } else if (currentScreen == 2 && hasOverlay) {
                        overlayActive = false;
                    }
                    Platform.setSoftKey(0, 0);
                    Platform.setSoftKey(13, 0);
                    currentScreen = 1;
                } else if (currentScreen == 5) {
                    Platform.setSoftKey(0, 0);
                    Platform.setSoftKey(5, 0);
                    currentScreen = 3;
                }
                screens[currentScreen].show();
            } else if (code == 13) {
                canvas.requestNext();
                canvas.state = 2;
                currentScreen = 1;
                screens[currentScreen].show();
                LevelScreen.mode = -1;
                LevelScreen.playerCount = -1;
                LevelScreen.rule = -1;
                canvas.requestNext();
            }
            if (type == 3 && code == 10000) {
                buildSummaryScreen();
                pushCommandPair(10, 0,
                        -1, -1);
            }
        } else if (currentScreen == 14 && type == 0) {
            // Keys mapped to 52 and 54 step the selection down or up within 0..19.
            // scrollAchievements runs first because the rebuild reads the new selectedIndex.
            if (Platform.mapKey(code) == 52 && selectedIndex > 0) {
                scrollAchievements(-1);
                buildAchievementScreen();
            } else if (Platform.mapKey(code) == 54 && selectedIndex < 19) {
                scrollAchievements(1);
                buildAchievementScreen();
            }
        }
        // On the rank list, activating moves the sequence on only while busy, so opening the list
        // from the main menu does nothing here.
        if (currentScreen == 11 && isMenuActivate) {
            if (busy) {
                advanceSequence();
            }
        } else if (currentScreen == 13 && isMenuActivate) {
            // A key on the unlock screen asks stepUnlocks for the next unlock.
            LevelScreen.states[7] = 2;
        } else if (currentScreen == 12) {
            if (type == 3 && code == 10000) {
                buildSummaryScreen();
                pushCommandPair(10, 0,
                        -1, -1);
            } else if (isMenuActivate || isSkip) {
                // Phase 4 means the final rating is showing, so the sequence moves on. In any
                // earlier phase the key completes the tally at once.
                if (LevelScreen.states[6] == 4) {
                    advanceSequence();
                } else {
                    finishBonusTally();
                }
            }
        } else if (currentScreen == 15 && isConfirm) {
            advanceSequence();
        } else if (currentScreen == 18 && isMenuContinue) {
            canvas.requestBack();
        } else if (currentScreen == 19 && isMenuContinue) {
            showStageList();
        }
    }

    /**
     * Draws the current menu screen centred, adding the game background, the achievement slider,
     * the edge sprites, the gradients and the bottom strip as each screen needs.
     */
    public static void paintGame(Graphics g) {
        // The unlock screen stays hidden until stepUnlocks has filled it and reached phase 3.
        if (currentScreen == 13
            && LevelScreen.states[7] != 3) {
            return;
        }
        if (currentScreen < 21) {
            int drawX = 0; // x position
            int drawY = 0; // y position
            int overlay_h = screens[currentScreen].height;
            int overlay_w = screens[currentScreen].width;
            int cx = Platform.getWidth();
            int sh = Platform.getHeight();
            // Centres the menu: a 200-wide menu on a 240-wide screen starts at x 20.
            drawX = (cx - overlay_w) >> 1;
            drawY = (sh - overlay_h) >> 1;
            // The game background goes under paused, state 2, busy and summary views, but never
            // under screen 14, which draws its own backdrop.
            if ((canvas.paused || canvas.state == 2 || busy
                    || currentScreen == 15)
                    && currentScreen != 14) {
                LevelScreen.paintBackground(g);
            }
            if (currentScreen == 14) {
                int imgW = achievementBackground.getWidth();
                // The tile count is the width divided by the tile width, rounded up: 240 / 100
                // leaves a remainder, so there are 3 tiles, starting at (240 + 100 - 300) / 2 =
                // 20.
                if (achievementBackground.getWidth() < Platform.getWidth()) {
                    g.setColor(4268579);
                    g.fillRect(0, 0, cx, sh);
                    int bgAff = cx / imgW;
                    if (cx % imgW > 0) {
                        bgAff++;
                    }
                    // tiles are centred horizontally
                    int startX = cx + imgW - bgAff * imgW >> 1;
                    for (int i = 0; i < bgAff; i++) {
                        achievementBackground.draw(
                            g, startX + i * imgW, 0);
                    }
                } else {
                    achievementBackground.draw(g, cx >> 1, 0);
                }
                int iconY = 0 + sliderRowOffset;
                for (int j = 0; j < 3; ++j) {
                    if (sliderIndices[j] > -1
                            && sliderIndices[j] < 20) {
                        // Each icon eases toward its target by half the gap plus one per frame and
                        // lands exactly without passing it: from 0 to 100 it goes 51, 76, 89, 95,
                        // 98, 100.
                        if (sliderTargetX[j] != sliderCurX[j]) {
                            if (sliderTargetX[j] > sliderCurX[j]) {
                                sliderCurX[j] += (sliderTargetX[j]
                                        - sliderCurX[j] >> 1) + 1;
                            }
                            if (sliderTargetX[j] < sliderCurX[j]) {
                                sliderCurX[j] -= (sliderCurX[j]
                                        - sliderTargetX[j] >> 1) + 1;
                            }
                        }
                        // Locked entries draw achievementIcons[20] instead of their own icon unless the
                        // cheat is on.
                        if (!unlockedFlags[sliderIndices[j]]
                                && !cheatUnlocked) {
                            achievementIcons[20].draw(
                                g, sliderCurX[j], iconY);
                        } else {
                            achievementIcons[sliderIndices[j]].draw(
                                g, sliderCurX[j], iconY);
                        }
                    }
                }
                // Arrows show only where another achievement exists in that direction.
                if (selectedIndex < 19) {
                    achievementRightArrow.draw(g,
                        cx - achievementRightArrow.getWidth(), iconY);
                }
                if (selectedIndex > 0) {
                    achievementLeftArrow.draw(g,
                        achievementLeftArrow.getWidth(), iconY);
                }
                // Title 462 is centred at the top; anchor 20 is TOP | LEFT in MIDP Graphics, so
                // the computed x is its left edge.
                MenuScreen.textFont.drawText(
                    g, Platform.getText(462),
                    Platform.getWidth()
                    - MenuScreen.textFont.stringWidth(
                        Platform.getText(462)) >> 1,
                        0, 20);
                // With rowY = sh - iconMaxHeight - getBarHeight(), this reduces to iconMaxHeight,
                // putting the text box right under the icon row.
                drawY = sh - rowY - Platform.getBarHeight();
            }
            if (currentScreen == 2
                || currentScreen == 3
                || currentScreen == 1
                || currentScreen == 5
                || currentScreen == 18
                || currentScreen == 19) {
                paintOverlays(g);
            }
            // Menu body gradient. On screens 3, 14, 2 and 11 a title band of
            // screens[1].titleHeight follows, its colours picked per screen and, on the options
            // menu, by mode.
            g.setColor(11712334);
            Menu.fillGradient(g, drawX, drawY, overlay_w, overlay_h,
                10397814, 12632627, 4);
            if (currentScreen == 3
                || currentScreen == 14
                || currentScreen == 2
                || currentScreen == 11) {
                int rect_clr_top = screens[1].titleHeight;
                int hue_clr_a = 0;
                int hue_clr_b = 0;
                if (currentScreen == 3) {
                    hue_clr_a = 6109469;
                    hue_clr_b = 9722669;
                } else if (currentScreen == 2) {
                    if (LevelScreen.mode == 2) {
                        hue_clr_a = 3761450;
                        hue_clr_b = 6005315;
                    } else {
                        hue_clr_a = 7674651;
                        hue_clr_b = 12397355;
                    }
                } else if (currentScreen == 14) {
                    hue_clr_a = 9456640;
                    hue_clr_b = 15104512;
                } else if (currentScreen == 11) {
                    hue_clr_a = 6629933;
                    hue_clr_b = 10634056;
                }
                g.setColor(hue_clr_a);
                Menu.fillGradient(g, drawX, drawY,
                    overlay_w, rect_clr_top, hue_clr_a, hue_clr_b, 2);
            }
            // While paused, the canvas's own menu is drawn in place of the current screen.
            if (canvas.paused) {
                canvas.menu.paint(g, drawX, drawY);
            } else {
                GameBase.drawFrame(g, drawX, drawY, overlay_w, overlay_h);
                if (currentScreen < 21) {
                    screens[currentScreen].
                        paint(g, drawX, drawY);
                }
            }
            // The strip under the options menu spans the whole width at overlayY.
            if (overlayActive && hasOverlay) {
                screens[20].
                    paint(g, 0, overlayY);
            }
        }
    }

    // =====================================================================
    // Menu helper methods
    // =====================================================================

    private static void buildSimpleScreen(int slotIdx, int textId,
            int titleId, int leftKey, int rightKey) {
        // One-item text screen in slot slotIdx, built from a text id, a title id and the two given
        // commands, and laid out at menu size.
        screens[slotIdx] = MenuScreen.createItemScreen(titleId, -1, null, leftKey, rightKey);
        screens[slotIdx].setItem(0, 1, Platform.getText(textId),
                      null, 0);
        screens[slotIdx].layout(
            MenuScreen.menuWidth, MenuScreen.menuHeight);
    }

    /**
     * Like buildSimpleScreen but takes finished text, for pages built from several text ids.
     */
    private static void buildTextScreen(int slotIdx, String text,
            int titleId, int leftKey, int rightKey) {
        screens[slotIdx] = MenuScreen.createItemScreen(titleId, -1, null, leftKey, rightKey);
        screens[slotIdx].setItem(0, 1, text,
                      null, 0);
        screens[slotIdx].layout(
            MenuScreen.menuWidth, MenuScreen.menuHeight);
    }

    /**
     * Strip text from the rule choice: 437 when checked, 438 otherwise. It is laid out again at
     * full width.
     */
    private static void buildConfirmScreen(boolean checked) {
        if (checked) {
            screens[20].setTitle(
                Platform.getText(437),
                null, 0);
        } else {
            screens[20].setTitle(
                Platform.getText(438),
                null, 0);
        }
        screens[20].layout(
            Platform.getWidth(), MenuScreen.menuHeight);
    }

    /**
     * Rebuilt on each entry so the title and player label follow the mode. Ids are 7 (start), 8
     * (three player options) and 9 (two game options).
     */
    private static void buildOptionsMenu() {
        // Title and choice 1's label follow the mode: 444 and 447 in mode 2, 442 and 446
        // otherwise. Ids 7, 8 and 9 come back through processMenuSelection.
        int starsKey = (LevelScreen.mode == 2)
            ? 444 : 442;
        screens[2] =
            MenuScreen.createMenu(
                0, 3, starsKey);
        screens[2].setItem(0, 0,
                      Platform.getText(445),
                      new Image[]{ menuImages[0],
                                   menuImages[0], menuImages[1] },
                      7);
        if (LevelScreen.mode == 2) {
            screens[2].setChoiceItem(1,
                Platform.getText(447),
                new Image[]{ menuImages[0],
                             menuImages[0], menuImages[1] },
                new String[]{
                    Platform.getText(448),
                    Platform.getText(449),
                    Platform.getText(450)
                },
                null, 8);
        } else {
            screens[2].setChoiceItem(1,
                Platform.getText(446),
                new Image[]{ menuImages[0],
                             menuImages[0], menuImages[1] },
                new String[]{
                    Platform.getText(448),
                    Platform.getText(449),
                    Platform.getText(450)
                },
                null, 8);
        }
        screens[2].setChoiceItem(2,
            Platform.getText(451),
            new Image[]{ menuImages[0],
                         menuImages[0], menuImages[1] },
            new String[]{
                Platform.getText(452),
                Platform.getText(453)
            },
            null,
            9);
        screens[2].setSoftKey(
            0, 0);
        screens[2].setSoftKey(
            5, 1);
        screens[2].layout(
            MenuScreen.menuWidth, MenuScreen.menuHeight);
        screens[2].enableScroll();
    }

    /**
     * Locks stage items again against the current progress, since stagesCleared may have grown
     * since the list was built, then opens the list on its first item.
     */
    private static void showStageList() {
        lockItemsAbove(screens[3], LevelScreen.stagesCleared);
        Platform.clearSoftKeys();
        Platform.setSoftKey(0, 0);
        Platform.setSoftKey(5, 0);
        currentScreen = 3;
        screens[3].select(0);
        screens[currentScreen].show();
    }

    /**
     * Builds screen 18 with one row per player. Row 0 is the player's name with a suffix from
     * their rank group. The other rows take random rank names from the group that the difficulty
     * picks.
     */
    private static void showLevelPicker() {
        screens[18] = new Menu();
        screens[18].init(
            1, LevelScreen.playerCount, 3);
        screens[18].setTitle(
            Platform.getText(441),
            null, 1);
        // rankListCount 0..29 gives groups 0..2; rank 23, for example, uses levelSuffixKeys[2].
        int rankGroup = rankListCount / 10;
        screens[18].setItem(
            0, 1, playerName + " " +
            Platform.getText(586) + " " +
            Platform.getText(levelSuffixKeys[rankGroup]),
            null, 0);
        // difficulty 0..5 maps to groups 2, 2, 1, 1, 0, 0. Each group owns ten levelNameKeys
        // starting at group * 10.
        int levelGroup = 2 - (LevelScreen.difficulty / 2);
        for (int i = 1; i < LevelScreen.playerCount; ++i) {
            // With two players every opponent row uses column 0. With more, row 1 uses column 1
            // and later rows use column 0.
            int sec_i = ((LevelScreen.playerCount == 2) || (i != 1))
                ? 0 : 1;
            // choiceSizes matches each column's length, so the pick stays inside the row. Example:
            // difficulty 4 gives group 0, and with three players row 1 picks from 1, 2, 4, 7, 9
            // with nothing added. Group 1 would add 10 to its pick.
            int level_num = choiceTable[levelGroup][sec_i]
                [GameBase.randomValue()
                    % choiceSizes[levelGroup][sec_i]];
            level_num += (levelGroup * 10);
            screens[18].setItem(
                i, 1, Platform.getText(
                    levelNameKeys[level_num]) + " " +
                      Platform.getText(586) + " " +
                      Platform.getText(levelSuffixKeys[levelGroup]),
                null, 0);
        }
        currentScreen = 18;
        screens[18].layout(
            MenuScreen.menuWidth, MenuScreen.menuHeight);
        Platform.clearSoftKeys();
        Platform.setSoftKey(15, 1);
    }

    /**
     * Slots are 0 left, 1 top, 2 right and 3 bottom. Each slot moves between a start point past
     * its screen edge and an end point on that edge.
     */
    private static void initAnimLayout() {
        if (slotState == null) {
            slotState = new int[4];
        }
        if (slotX == null) {
            slotX = new int[4];
        }
        if (slotY == null) {
            slotY = new int[4];
        }
        if (slotStartX == null) {
            slotStartX = new int[4];
        }
        if (slotStartY == null) {
            slotStartY = new int[4];
        }
        if (slotEndX == null) {
            slotEndX = new int[4];
        }
        if (slotEndY == null) {
            slotEndY = new int[4];
        }
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();
        int halfX = sw >> 1;
        int halfY = sh >> 1;
        slotStartX[0] = 0 - cornerImageLeft.getWidth();
        slotStartY[0] = halfY;
        slotEndX[0] = 0;
        slotEndY[0] = halfY;
        slotStartX[1] = halfX;
        slotStartY[1] = 0 - cornerImageTop.getHeight();
        slotEndX[1] = halfX;
        slotEndY[1] = 0;
        slotStartX[2] = sw + cornerImageRight.getWidth();
        slotStartY[2] = halfY;
        slotEndX[2] = sw;
        slotEndY[2] = halfY;
        slotStartX[3] = halfX;
        slotStartY[3] = sh + cornerImageBottom.getWidth();
        slotEndX[3] = halfX;
        slotEndY[3] = sh;
        // State 3 parks a slot at its start point until updateAnimations picks it.
        slotState[0] = 3;
        // Both coordinates start at the hidden point.
        slotX[0] = slotStartX[0];
        slotY[0] = slotStartY[0];

        slotState[1] = 3;
        slotX[1] = slotStartX[1];
        slotY[1] = slotStartY[1];

        slotState[2] = 3;
        slotX[2] = slotStartX[2];
        slotY[2] = slotStartY[2];

        slotState[3] = 3;
        slotX[3] = slotStartX[3];
        slotY[3] = slotStartY[3];
    }

    /**
     * Chooses which edge sprites show on screens 1, 2 and 3, then steps every slot. State 0 moves
     * toward the end point and becomes 2 on arrival; state 1 moves back toward the start and
     * becomes 3. A slot already heading the chosen way is left alone, so a reversal is possible
     * mid-move.
     */
    private static void updateAnimations() {
        // Main menu: top, right and bottom show; left hides.
        if (currentScreen == 1) {
            if (slotState[0] == 2 || slotState[0] == 0) {
                slotState[0] = 1;
            }
            if (slotState[1] == 3 || slotState[1] == 1) {
                slotState[1] = 0;
            }
            if (slotState[2] == 3 || slotState[2] == 1) {
                slotState[2] = 0;
            }
            if (slotState[3] == 3 || slotState[3] == 1) {
                slotState[3] = 0;
            }
        } else if (currentScreen == 2) {
            if (slotState[1] == 3 || slotState[1] == 1) {
                slotState[1] = 0;
            }
            if (LevelScreen.playerCount == 4) {
                if (slotState[2] == 3 || slotState[2] == 1) {
                    slotState[2] = 0;
                }
                if (slotState[0] == 3 || slotState[0] == 1) {
                    slotState[0] = 0;
                }
            } else if (LevelScreen.playerCount == 3) {
                if (slotState[2] == 2 || slotState[2] == 0) {
                    slotState[2] = 1;
                }
                if (slotState[0] == 3 || slotState[0] == 1) {
                    slotState[0] = 0;
                }
            } else {
                if (slotState[2] == 2 || slotState[2] == 0) {
                    slotState[2] = 1;
                }
                if (slotState[0] == 2 || slotState[0] == 0) {
                    slotState[0] = 1;
                }
            }
            if (slotState[3] == 2 || slotState[3] == 0) {
                slotState[3] = 1;
            }
        } else if (currentScreen == 3) {
            int curIndex = screens[3].selectedIndex;
            if (curIndex == 1 || curIndex == 2 || curIndex == 4
                    || curIndex == 5) {
                if (slotState[0] == 3 || slotState[0] == 1) {
                    slotState[0] = 0;
                }
            } else if (slotState[0] == 2 || slotState[0] == 0) {
                slotState[0] = 1;
            }
            if (curIndex == 2 || curIndex == 5) {
                if (slotState[2] == 3 || slotState[2] == 1) {
                    slotState[2] = 0;
                }
            } else if (slotState[2] == 2 || slotState[2] == 0) {
                slotState[2] = 1;
            }
            if (curIndex <= 5) {
                if (slotState[1] == 3 || slotState[1] == 1) {
                    slotState[1] = 0;
                }
            } else if (slotState[1] == 2 || slotState[1] == 0) {
                slotState[1] = 1;
            }
            if (slotState[3] == 3 || slotState[3] == 1) {
                slotState[3] = 0;
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (slotState[i] == 0) {
                // Each step halves the distance: the right slot moving from 280 toward 240 goes
                // 260, 250, 245, 242, 241, 240. The state changes only once both coordinates
                // match.
                slotX[i] = slotX[i] + slotEndX[i] >> 1;
                slotY[i] = slotY[i] + slotEndY[i] >> 1;
                boolean slot_dest_1 =
                    (slotX[i] == slotEndX[i]);
                boolean slot_dest_2 =
                    (slotY[i] == slotEndY[i]);
                if (slot_dest_1 && slot_dest_2) {
                    slotState[i] = 2;
                }
            } else if (slotState[i] == 1) {
                slotX[i] = slotX[i] + slotStartX[i] >> 1;
                slotY[i] = slotY[i] + slotStartY[i] >> 1;
                boolean slot_src_1 =
                    (slotX[i] == slotStartX[i]);
                boolean slot_src_2 =
                    (slotY[i] == slotStartY[i]);
                if (slot_src_1 && slot_src_2) {
                    slotState[i] = 3;
                }
            }
        }
    }

    /**
     * Draws the centre image, then the four edge sprites at their current slot positions; sprites
     * not loaded are skipped.
     */
    private static void paintOverlays(Graphics g) {
        if (centerImage != null) {
            centerImage.draw(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
        }
        if (cornerImageBottom != null) {
            cornerImageBottom.draw(
                g, slotX[3], slotY[3]);
        }
        if (cornerImageTop != null) {
            cornerImageTop.draw(
                g, slotX[1], slotY[1]);
        }
        if (cornerImageLeft != null) {
            cornerImageLeft.draw(
                g, slotX[0], slotY[0]);
        }
        if (cornerImageRight != null) {
            cornerImageRight.draw(
                g, slotX[2], slotY[2]);
        }
    }

    /**
     * Fills screen 15 with the stats, switches to it and marks the menus busy. The screen is
     * reused if it exists but refilled each time.
     */
    public static void buildSummaryScreen() {
        busy = true;
        if (screens == null) {
            screens[15] = new Menu();
        }
        if (screens[15] == null) {
            screens[15] = new Menu();
        }
        screens[15].init(
            1, 4, 1);
        screens[15].setTitle(
            Platform.getText(423),
            null, 1);
        // Example: statTimeMs 3725000 gives 1 hour, minutes "02" and seconds "05". Minutes and
        // seconds are zero-padded; hours are not.
        int timeSecs  = (statTimeMs / 1000) % 60;
        int timeMins  = (statTimeMs / (1000 * 60)) % 60;
        int timeHours = (statTimeMs / (1000 * 60 * 60));
        String minStr = "" + (timeMins < 10 ? "0" : "")
            + timeMins;
        String secStr = "" + (timeSecs < 10 ? "0" : "")
            + timeSecs;
        // Win percentage is gamesWon * 100 / statPlays, rounded down (3 of 4 gives 75), and 0 when
        // nothing has been played.
        String winPct = Platform.format(
            Platform.getText(424),
            new String[]{ "" + ((statPlays == 0)
                ? 0 : (gamesWon * 100) / statPlays) });
        String stmtWins = Platform.format(
            Platform.getText(425),
            new String[]{ "" + statPlays });
        String stmtScore  = Platform.format(
            Platform.getText(426),
            new String[]{ "" + bestScore });
        String stmtTime = Platform.format(
            Platform.getText(427),
            new String[]{ "" + timeHours,
                          minStr, secStr });
        screens[15].setItem(
            0, 1, winPct, null, 0);
        screens[15].setItem(
            1, 1, stmtWins, null, 0);
        screens[15].setItem(
            2, 1, stmtScore, null, 0);
        screens[15].setItem(
            3, 1, stmtTime, null, 0);
        screens[15].setSoftKey(
            10, 0);
        screens[15].layout(
            MenuScreen.menuWidth, MenuScreen.menuHeight);
        currentScreen = 15;
        screens[currentScreen].show();
    }

    /**
     * Pending flag 5 is armed at the start of a mode 1, rule 0 game.
     */
    private static void refreshUnlocks() {
        // newUnlockFlags is created on first use. unlockedFlags is read here but not created, so
        // it must already exist.
        if (newUnlockFlags == null) {
            newUnlockFlags = new boolean[20];
        }
        for (int i = 0; i < 20; ++i) {
            newUnlockFlags[i] = false;
        }
        if (!unlockedFlags[5] && LevelScreen.mode == 1
                && LevelScreen.rule == 0) {
            newUnlockFlags[5] = true;
        }
    }

    /**
     * Drops the pending unlock flags and both arrow sprites; refreshUnlocks and
     * buildAchievementScreen create them again.
     */
    private static void releaseBadges() {
        newUnlockFlags = null;
        if (achievementLeftArrow != null) {
            achievementLeftArrow.release();
            achievementLeftArrow = null;
        }
        if (achievementRightArrow != null) {
            achievementRightArrow.release();
            achievementRightArrow = null;
        }
    }

    /**
     * offscreenRightX is one full icon width past the right edge, and centerX is the screen
     * middle. screens[14] is laid out and shown at rowY height when present.
     */
    private static void layoutAchievements() {
        rowY = Platform.getHeight() - iconMaxHeight
            - Platform.getBarHeight();
        offscreenRightX = Platform.getWidth() + iconMaxWidth;
        centerX = Platform.getWidth() >> 1;
        if (screens[14] != null) {
            screens[14].layout(
                MenuScreen.menuWidth, rowY);
            screens[14].show();
        }
    }

    /**
     * Recreates screen 14 for selectedIndex each time it changes. It shows the locked text unless
     * that achievement is unlocked or the cheat is on.
     */
    private static void buildAchievementScreen() {
        screens[14] =
            MenuScreen.createMenu(1, 1,
                                               titleKeys[
                                                   selectedIndex]);
        screens[14].init(
            1, 1, 3);
        if (!unlockedFlags[selectedIndex] && !cheatUnlocked) {
            screens[14].setItem(
                0, 1,
                Platform.getText(lockedTextKeys[selectedIndex]),
                null, 0);
        } else {
            screens[14].setItem(
                0, 1,
                Platform.getText(unlockedTextKeys[selectedIndex]),
                null, 0);
        }
        screens[14].setTitle(
            Platform.getText(titleKeys[selectedIndex]),
            null, 1);
        screens[14].setSoftKey(
            5, 1);
        screens[14].enableScroll();
        if (achievementLeftArrow == null) {
            achievementLeftArrow = new Sprite(
                Sprite.loadFrames(new int[] { 327714 }), false);
        }
        if (achievementRightArrow == null) {
            achievementRightArrow = new Sprite(
                Sprite.loadFrames(new int[] { 262149 }), false);
        }
        // Slider geometry is measured once, on the first build, over achievementIcons 0..19, which must
        // all be loaded (buildScreen cases 11..30).
        if (sliderIndices == null) {
            iconMaxWidth = achievementIcons[0].getWidth();
            iconMaxHeight = achievementIcons[0].getHeight();
            int maxHIdx = 0;
            for (int i = 1; i < 20; ++i) {
                if (achievementIcons[i].getWidth() >
                        iconMaxWidth) {
                    iconMaxWidth = achievementIcons[i].getWidth();
                }
                if (achievementIcons[i].getHeight() >
                        iconMaxHeight) {
                    iconMaxHeight = achievementIcons[i]
                        .getHeight();
                    maxHIdx = i;
                }
            }
            // This reduces to the tallest icon's anchor Y. offscreenLeftX becomes -iconMaxWidth -
            // (iconMaxWidth - anchorX) with that icon's anchor X: a 40-wide maximum and anchor X
            // 20 give -60.
            sliderRowOffset = iconMaxHeight
                - (iconMaxHeight - achievementIcons[maxHIdx].getAnchorY());
            offscreenLeftX = achievementIcons[maxHIdx].getAnchorX();
            offscreenLeftX = -iconMaxWidth - (iconMaxWidth
                - offscreenLeftX);
            sliderIndices = new int[3];
            sliderCurX = new int[3];
            sliderTargetX = new int[3];
            layoutAchievements();
        }
        screens[14].layout(
            MenuScreen.menuWidth, rowY);
    }

    /**
     * Moves selectedIndex by step (-1, 0 or 1) and sets the three slider entries. Example with
     * centerX 120 and offscreenRightX 280, step 1 from 3: icon 4 slides from 280 to 120, icon 3
     * from 120 to offscreenLeftX, and icon 5 from 400 to 280.
     */
    private static void scrollAchievements(int step) {
        selectedIndex += step;
        sliderIndices[1] = selectedIndex;
        if (step != 0) {
            if (step > 0) {
                sliderIndices[0] = selectedIndex - step;
                sliderIndices[2] = selectedIndex + step;
                sliderCurX[1] = offscreenRightX;
                sliderCurX[0] = centerX;
                sliderTargetX[0] = offscreenLeftX;
                sliderCurX[2] = offscreenRightX
                    + centerX;
                sliderTargetX[2] = offscreenRightX;
            } else {
                sliderIndices[0] = selectedIndex + step;
                sliderIndices[2] = selectedIndex - step;
                sliderCurX[1] = offscreenLeftX;
                sliderCurX[2] = centerX;
                sliderTargetX[2] = offscreenRightX;
                sliderCurX[0] = offscreenLeftX
                    - centerX;
                sliderTargetX[0] = offscreenLeftX;
            }
        } else {
            // Step 0 places the three icons straight at their resting points, so nothing slides
            // when the screen opens.
            sliderTargetX[1] = centerX;
            sliderCurX[1] = centerX;
            sliderIndices[0] = selectedIndex - 1;
            sliderTargetX[0] = offscreenLeftX;
            sliderCurX[0] = offscreenLeftX;
            sliderIndices[2] = selectedIndex + 1;
            sliderTargetX[2] = offscreenRightX;
            sliderCurX[2] = offscreenRightX;
        }
        sliderTargetX[1] = centerX;
    }

    /**
     * Shows pending unlocks through states[7]. Phase 1 finds the first pending flag and opens
     * screen 13. Phase 2 shows the next one and marks it unlocked, then phase 3 waits until a key
     * on screen 13 sets it back to 2. When none remain, selectedIndex returns to 0 and the
     * sequence moves on.
     */
    private void stepUnlocks() {
        switch (LevelScreen.states[7]) {
            case 1:
                selectedIndex = 0;
                // Finds the first pending flag. If none is left, the sequence moves on without
                // showing screen 13.
                while (selectedIndex < 20
                       && !newUnlockFlags[selectedIndex]) {
                    selectedIndex++;
                }
                if (selectedIndex < 20) {
                    currentScreen = 13;
                    pushCommandPair(1, 0, -1, -1);
                    LevelScreen.states[7] = 2;
                } else {
                    selectedIndex = 0;
                    advanceSequence();
                }
                break;
            case 2:
                // Continues from the current index, so pending unlocks appear in index order. Each
                // one is marked unlocked before it is shown.
                while (selectedIndex < 20
                       && !newUnlockFlags[selectedIndex]) {
                    selectedIndex++;
                }
                if (selectedIndex < 20) {
                    newUnlockFlags[selectedIndex] = false;
                    unlockedFlags[selectedIndex] = true;
                    LevelScreen.states[7] = 3;
                    screens[13].setItem(
                        0, 1,
                        Platform.getText(titleKeys[selectedIndex]),
                        null, 0);
                    screens[13].setSpriteItem(1,
                        1, null, achievementIcons[selectedIndex], 0);
                    screens[13].layout(
                        MenuScreen.menuWidth, MenuScreen.menuHeight);
                    screens[13].show();
                    pushCommandPair(1, 0, -1, -1);
                } else {
                    selectedIndex = 0;
                    advanceSequence();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only sets newUnlockFlags; unlockedFlags changes later, one at a time, in stepUnlocks.
     * newUnlockFlags must exist from refreshUnlocks.
     */
    public static void checkAchievements() {
        // 13 is checked in every mode, at exactly 30 plays.
        if (!unlockedFlags[13] && statPlays == 30) {
            newUnlockFlags[13] = true;
        }
        if (LevelScreen.mode == 1) {
            if (!unlockedFlags[0]) {
                newUnlockFlags[0] = true;
            }
            if (!unlockedFlags[5]) {
                // Flag 5 survives only if refreshUnlocks armed it at the start of this game and
                // the player on turn when the round ended is human.
                newUnlockFlags[5] =
                    (newUnlockFlags[5]
                        && LevelScreen.isHumanTurn[LevelScreen.currentPlayerNo]);
            }
            if (!unlockedFlags[2] && LevelScreen.playerCount == 3
                    && LevelScreen.isHumanTurn[LevelScreen.currentPlayerNo]) {
                newUnlockFlags[2] = true;
            }
            if (!unlockedFlags[4] && LevelScreen.playerCount == 4
                    && LevelScreen.rule == 1) {
                newUnlockFlags[4] = true;
            }
            // Each chain tests only its first entry not yet unlocked, so one game queues at most
            // one of 14 and 15 and at most one of 6, 7 and 8.
            if (!unlockedFlags[14]) {
                if (statTimeMs > 30 * 60 * 1000) {
                    newUnlockFlags[14] = true;
                }
            } else if (!unlockedFlags[15]) {
                if (statTimeMs > 60 * 60 * 1000) {
                    newUnlockFlags[15] = true;
                }
            }
            if (!unlockedFlags[6]) {
                if (statPlays == 5) {
                    newUnlockFlags[6] = true;
                }
            } else if (!unlockedFlags[7]) {
                if (statPlays == 20) {
                    newUnlockFlags[7] = true;
                }
            } else if (!unlockedFlags[8]) {
                if (statPlays == 50) {
                    newUnlockFlags[8] = true;
                }
            }
            // Rank tiers are independent of one another: a rank of 3 queues 16, 17 and 18 in the
            // same game.
            if (!unlockedFlags[16]) {
                if (countRank() < 15) {
                    newUnlockFlags[16] = true;
                }
            }
            if (!unlockedFlags[17]) {
                if (countRank() < 10) {
                    newUnlockFlags[17] = true;
                }
            }
            if (!unlockedFlags[18]) {
                if (countRank() < 5) {
                    newUnlockFlags[18] = true;
                }
            }
            if (!unlockedFlags[19]) {
                if (countRank() < 2) {
                    newUnlockFlags[19] = true;
                }
            }
            // Win tiers need a human winner with no pieces left. 11 comes before 12, at exactly 10
            // and 20 wins. 10 (option 0, four players) comes before 9 (option 1, four players).
            if (LevelScreen.isHumanTurn[LevelScreen.currentPlayerNo]
                    && LevelScreen.pieceCounts[LevelScreen.currentPlayerNo] == 0) {
                if (!unlockedFlags[11]) {
                    if (gamesWon == 10) {
                        newUnlockFlags[11] = true;
                    }
                } else if (!unlockedFlags[12]) {
                    if (gamesWon == 20) {
                        newUnlockFlags[12] = true;
                    }
                }
                if (!unlockedFlags[10]) {
                    if (LevelScreen.rule == 0
                            && LevelScreen.playerCount == 4) {
                        newUnlockFlags[10] = true;
                    }
                } else if (!unlockedFlags[9]) {
                    if (LevelScreen.rule == 1
                            && LevelScreen.playerCount == 4) {
                        newUnlockFlags[9] = true;
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first threshold not above currentScore, or 29 when currentScore is
     * at or below rankThresholds[29]. Example: with 900 and 800 at indexes 0 and 1 and a score of
     * 850, the loop stops at 1. A score above the last threshold stops by index 29 at the latest,
     * so 30 comes only from the else branch.
     */
    public static int countRank() {
        int lowest = rankThresholds[29];
        int towRank;
        if (currentScore > lowest) {
            for (towRank = 0; towRank < 30
                    && rankThresholds[towRank] > currentScore; ++towRank) {
            }
        } else {
            towRank = 30;
        }
        if (towRank == 30) {
            towRank--;
        }
        return towRank;
    }

    /**
     * Builds screen 11 in steps 0..37 so the work can be spread over calls: 0..3 create and set up
     * the 30-row menu, 4 sets the player's name, 5 the rank and shown score, 6 and 7 the column
     * arrays, and 8..37 one row each. Steps must run in order, since each uses what earlier ones
     * set.
     */
    public static void buildRankList(int index) {
        switch (index) {
            case 0: {
                if (screens[11] == null) {
                    screens[11] =
                        MenuScreen.createMenu(1,
                                                       2, 461);
                }
                break;
            }
            case 1: {
                screens[11].enableScroll();
                break;
            }
            case 2: {
                screens[11].init(
                    1, 30, 0);
                break;
            }
            case 3: {
                screens[11].setTitle(
                    Platform.getText(461),
                    null, 1);
                screens[11].setSoftKey(
                    5, 0);
                screens[11].layout(
                    MenuScreen.menuWidth, MenuScreen.menuHeight);
                break;
            }
            case 4: {
                refreshPlayerName(false);
                break;
            }
            case 5: {
                rankListCount = countRank();
                rankListTopScore = rankThresholds[29];
                if (currentScore > rankListTopScore) {
                    rankListTopScore = currentScore;
                }
                break;
            }
            case 6: {
                if (rankListStyleA == null) {
                    rankListStyleA =
                        new int[]{ 100, -1 };
                }
                break;
            }
            case 7: {
                if (rankListStyleB == null) {
                    rankListStyleB =
                        new int[]{ 2, 6};
                }
                break;
            }
            default: {
                // Example with rankListCount 2: steps 8 and 9 write rows 0 and 1 from entries 0
                // and 1, step 10 writes the player's row 2, and steps 11..37 write rows 3..29 from
                // entries 2..28, each numbered one higher. Entry 29 is never shown.
                if (index >= 8
                        && index < 8 + rankListCount) {
                    // rows above the player
                    int iEntry = index - 8;
                    screens[11].setRow(
                        iEntry, rankListStyleA,
                        rankListStyleB,
                        new String[] {
                            (iEntry + 1) + Platform.getText(585) + " " +
                            Platform.getText(levelNameKeys[iEntry]),
                            rankThresholds[iEntry] + ""},
                        null);
                    System.gc();
                } else if (index == 8 + rankListCount) {
                    // the player's own row
                    rankListSlot = rankListCount;
                    screens[11].setRow(
                        rankListSlot, rankListStyleA,
                        rankListStyleB,
                        new String[]{
                            (rankListCount + 1) +
                            Platform.getText(585) + " " +
                            playerName,
                            rankListTopScore + ""}, null);
                } else if (index >= 8 + rankListCount + 1
                        && index < 38) {
                    // rows below the player, shifted down by one
                    int iEntry = index - 9;
                    screens[11].setRow(
                        iEntry + 1, rankListStyleA,
                        rankListStyleB,
                        new String[] {
                            (iEntry + 2) + Platform.getText(585) + " " +
                            Platform.getText(levelNameKeys[iEntry]),
                            rankThresholds[iEntry] + ""},
                        null);
                }
                break;
            }
        }
    }

    /**
     * Builds the whole list in one call with the last rank's name and threshold as the player's,
     * so countRank places them at 29. Needs rankThresholds from buildScreen step 35; without it
     * nothing happens.
     */
    public static void initRankList() {
        if (rankThresholds != null) {
            rankListCount = 29;
            currentScore = rankThresholds[rankListCount];
            playerName = Platform.getText(
                levelNameKeys[rankListCount]);
            for (int i = 0; i < 38; ++i) {
                buildRankList(i);
            }
        }
    }

    /**
     * Lays out and shows the rank list with the player's row selected.
     */
    private static void showRankList() {
        screens[11].layout(
            MenuScreen.menuWidth, MenuScreen.menuHeight);
        currentScreen = 11;
        screens[currentScreen].show();
        screens[11].select(rankListSlot);
    }

    /**
     * Uses the stored name when present. A null name or one under 3 characters falls back to the
     * last rank name. With updateRow set, it also rewrites the player's row.
     */
    private static void refreshPlayerName(boolean updateRow) {
        if (DCDots.player.hasProfile()) {
            playerName = DCDots.player.name;
        }
        if (playerName == null || playerName.length() < 3) {
            playerName = Platform.getText(
                levelNameKeys[29]);
        }
        if (updateRow) {
            screens[11].setRow(
                rankListSlot, rankListStyleA,
                rankListStyleB,
                new String[] {
                    (rankListCount + 1) + Platform.getText(585)
                    + " " + playerName,
                    rankListTopScore + "" },
                null);
        }
    }

    private static void resetCounters() {
        bonusTotal = 0;
        // The tables are created once and kept; the counts go back to zero every game.
        if (bonusCounts == null) {
            bonusCounts =
                new int[3];
        }
        if (bonusLabelKeys == null) {
            bonusLabelKeys =
                new int[3];
            bonusLabelKeys[0] = 598;
            bonusLabelKeys[1] = 599;
            bonusLabelKeys[2] = 600;
        }
        if (bonusValueKeys == null) {
            bonusValueKeys =
                new int[4];
            bonusValueKeys[0] = 604;
            bonusValueKeys[1] = 605;
            bonusValueKeys[2] = 606;
            bonusValueKeys[3] = 607;
        }
        for (int i = 0; i < 3; ++i) {
            bonusCounts[i] = 0;
        }
        sequencePos = 0;
        // The array is sized from the previous length plus the new steps, so it is never shorter
        // than what is written. sequenceLength is then reset and ends as the real count: 3 steps
        // (12, 13, 11) for mode 1, otherwise 1 (13).
        sequenceLength++;
        if (LevelScreen.mode == 1) {
            sequenceLength++;
            sequenceLength++;
        }
        sequenceSteps = new int[sequenceLength];
        sequenceLength = 0;
        if (LevelScreen.mode == 1) {
            sequenceSteps[sequenceLength++] = 12;
        }
        sequenceSteps[sequenceLength++] = 13;
        if (LevelScreen.mode == 1) {
            sequenceSteps[sequenceLength++] = 11;
        }
    }

    /**
     * Runs a phase machine in LevelScreen.states[6]. Phase 1 sets up, 2 picks the next non-zero
     * bonus or the final text, 3 counts it down, and 5 waits on the 1500 timer before entering
     * bonusNextState. Phase 4 and any other value leave the screen as it is.
     */
    private static void stepBonusTally(int ticks) {
        int phase;
        if ((phase = LevelScreen.states[6]) == 1) {
            bonusIndex = -1;
            bonusSkipFlag = false;
            LevelScreen.states[6] = 2;
            busy = true;
            LevelScreen.setMainState(9);
            return;
        }
        if (phase == 2) {
            // Bonuses with a count of zero are skipped: with counts {3, 0, 2}, it shows 0, then 2,
            // then the final rating.
            bonusIndex++;
            while (bonusIndex < 3
                    && bonusCounts[bonusIndex] == 0) {
                bonusIndex++;
            }
            // All three bonuses are done. Row 0 gets the closing text and row 2 a rating from
            // pieceCounts[0]: 0 pieces left picks bonusValueKeys[3], 1 picks [2], 2..3 pick [1],
            // and 4 or more keep [0].
            if (bonusIndex >= 3) {
                screens[12].setItem(
                    0, 1,
                    Platform.getText(601),
                    null, 0);
                int rank_text = 0;
                int piecesLeft;
                if ((piecesLeft = LevelScreen.pieceCounts[0]) == 0) {
                    rank_text = 3;
                } else if (piecesLeft < 2) {
                    rank_text = 2;
                } else if (piecesLeft < 4) {
                    rank_text = 1;
                }
                screens[12].setItem(
                    2, 1,
                    Platform.getText(bonusValueKeys[rank_text]),
                    null, 0);
                bonusNextState = 4;
                Platform.clearSoftKeys();
                Platform.setSoftKey(1, 1);
                Platform.setSoftKey(10000, 3);
            } else {
                screens[12].setItem(
                    0, 1,
                    Platform.getText(bonusLabelKeys[bonusIndex]),
                    null, 0);
                bonusTickAcc = 0;
                bonusNextState = 3;
            }
            // Without a skip, each label waits 1500 budget units in phase 5 before counting
            // starts.
            if (!bonusSkipFlag) {
                LevelScreen.setBudget(1500);
                LevelScreen.states[6] = 5;
                return;
            }
            LevelScreen.states[6] = bonusNextState;
        } else if (phase == 3) {
            if (bonusCounts[bonusIndex] <= 0) {
                LevelScreen.states[6] = 2;
            } else {
                // one point is counted every 75 ticks
                bonusTickAcc += ticks;
                // Example with 50 ticks per call: the sum reaches 100 on the second call, one
                // point moves and 25 carries over. The added amount is the smaller of the count
                // and 1, which is 1 here because the count is positive.
                if (bonusTickAcc >= 75) {
                    bonusTickAcc -= 75;
                    bonusTotal += bonusCounts[bonusIndex] < 1
                        ? bonusCounts[bonusIndex] : 1;
                    --bonusCounts[bonusIndex];
                }
            }
            refreshBonusText();
            return;
        } else if (phase == 5) {
            if (LevelScreen.spendBudget(ticks)) {
                LevelScreen.states[6] = bonusNextState;
            }
        } else {
            return;
        }
        // Phases 2 and 5 lay the screen out here; phase 3 already did so through refreshBonusText.
        screens[12].layout(
            MenuScreen.menuWidth, MenuScreen.menuHeight);
    }

    /**
     * Takes the quit item off the pause menu and builds the three-row bonus screen. Row 1 is the
     * total and time row that refreshBonusText rewrites.
     */
    public static void startBonusTally() {
        canvas.setHintVisible(false);
        screens[12] = new Menu();
        screens[12].init(
            1, 3,
            3);
        screens[12].setTitle(
            Platform.getText(597),
            null, 1);
        screens[12].setItem(
            0,
            1,
            null, null,
            0);
        // Example: 3725000 ms is 1 h 2 min 5 s, giving " 01:02:05". The hour part appears only
        // when it is not zero.
        int bonusMs = LevelScreen.elapsedTime;
        int bonusSeconds = (bonusMs / 1000) % 60;
        int bonusMinutes = (bonusMs / (1000 * 60)) % 60;
        int bonusHours   = (bonusMs / (1000 * 60 * 60));
        timeText = "";
        if (bonusHours > 0) {
            if (bonusHours >= 10) {
                timeText += "" + bonusHours + ":";
            } else {
                timeText = "0" + timeText + bonusHours + ":";
            }
        }
        if (bonusMinutes >= 10) {
            timeText += "" + bonusMinutes + ":";
        } else {
            timeText += "0" + bonusMinutes + ":";
        }
        if (bonusSeconds >= 10) {
            timeText += "" + bonusSeconds;
        } else {
            timeText += "0" + bonusSeconds;
        }
        timeText = " " + timeText;
        refreshBonusText();
        screens[12].setItem(
            2,
            1,
            " ", null,
            0);
        // Phase 1 lets the next stepBonusTally call reset the index and begin.
        LevelScreen.states[6] = 1;
        screens[12].setSoftKey(
            14,
            0);
        screens[12].setSoftKey(
            10000, 1);
        screens[12].layout(
            MenuScreen.menuWidth, MenuScreen.menuHeight);
    }

    private void advanceSequence() {
        // Moves to the next after-game step. The end of the list asks the canvas to go back, 11
        // shows the rank list with command 1, and 13 starts the unlock display on screen 23, which
        // tick hands to stepUnlocks.
        ++sequencePos;
        if (sequencePos == sequenceLength) {
            canvas.requestBack();
        } else if (sequenceSteps[sequencePos]
                       == 11) {
            screens[11].setSoftKey(1, 0);
            showRankList();
        } else if (sequenceSteps[sequencePos] == 13) {
            LevelScreen.states[7] = 1;
            currentScreen = 23;
        }
    }

    private static void clearCaches() {
        // After this, resetCounters must run before the next tally or sequence, since it recreates
        // these arrays.
        bonusValueKeys = null;
        bonusLabelKeys = null;
        bonusCounts = null;
        sequenceSteps = null;
    }

    private static void refreshBonusText() {
        // Pads bonusTotal to three digits (7 becomes "007", 1234 stays) and rewrites row 1 as five
        // cells: badge, total, two badges, time. badgeImages must be loaded by loadBadgeImages
        // 0..2.
        String total;
        for (total = "" + bonusTotal; total.length() < 3;
                total = "0" + total) {
        }
        screens[12].setRow(
            1,
            new int[]{ 25, 15, 15, 10, 35 },
            new int[]{ 6, 3, 3, 3, 2 },
            new String[]{ null, total, null, null,
                          timeText },
            new Image[]{ badgeImages[0],
                         null,
                         badgeImages[1],
                         badgeImages[2],
                         null });
        screens[12].layout(
            MenuScreen.menuWidth, MenuScreen.menuHeight);
    }

    /**
     * Adds every remaining bonus, including what is left of the one being counted, then returns to
     * phase 2. With bonusIndex now 3, that goes straight to the final rating without the timer.
     * Before phase 2's first pass bonusIndex is still phase 1's -1, so the adding starts at 0.
     */
    private static void finishBonusTally() {
        bonusIndex = Math.max(bonusIndex, 0);
        while (bonusIndex < 3) {
            bonusTotal += bonusCounts[bonusIndex];
            ++bonusIndex;
        }
        if (screens[12] != null) {
            refreshBonusText();
        }
        bonusSkipFlag = true;
        LevelScreen.states[6] = 2;
    }

    private static void resetTrigger() {
        // Restarts cheat matching, unless the cheat is already unlocked.
        if (!cheatUnlocked) {
            cheatPos = 0;
        }
    }

    private static void checkCheatCode(int type, int code) {
        // Compares raw key codes (type 0 only) against cheatCode. A wrong key drops the position
        // to 0 without counting as a new first key, so three matches followed by a wrong key leave
        // cheatPos at 0.
        if (!cheatUnlocked && cheatPos < 8 && type == 0) {
            if (code != cheatCode[cheatPos]) {
                cheatPos = 0;
            } else {
                ++cheatPos;
                if (cheatPos == 8) {
                    cheatUnlocked = true;
                }
            }
        }
    }

    public static void loadBadgeImages(int img) {
        // Index 0 must come first because it creates the array. Calling it again drops images 1
        // and 2.
        if (img == 0) {
            badgeImages = new Image[3];
            badgeImages[0] =
                Platform.getImage(65566);
        } else if (img == 1) {
            badgeImages[1] =
                Platform.getImage(65565);
        } else if (img == 2) {
            badgeImages[2] =
                Platform.getImage(65567);
        }
    }

    private static void releaseBadgeImages() {
        badgeImages = null;
    }

    public static void hidePopup() {
        popupActive = false;
    }

    public static void openPopup(int screenIdx) {
        // Shows screen screenIdx over the game in main state 5 and remembers the screen to come
        // back to.
        popupReturnScreen = currentScreen;
        currentScreen = screenIdx;
        LevelScreen.setMainState(5);
        popupActive = true;
        screens[currentScreen].show();
    }

    private static void handlePopupInput(int dt) {
        // Ids 18..24 from the list rebuild screen 10 from a text id and title id pair and show it.
        // Id 25 closes the popup, clears the soft keys and starts the tutorial. Other results do
        // nothing.
        int[] result;
        if ((result = screens[currentScreen]
                          .update(dt)) != null
                && result[0] == 1) {
            if (result[1] == 18) {
                buildSimpleScreen(10, 404, 405, 0, 5);
                currentScreen = 10;
                screens[currentScreen].show();
                return;
            }
            if (result[1] == 19) {
                buildSimpleScreen(10, 402, 403, 0, 5);
                currentScreen = 10;
                screens[currentScreen].show();
                return;
            }
            if (result[1] == 20) {
                buildSimpleScreen(10, 406, 407, 0, 5);
                currentScreen = 10;
                screens[currentScreen].show();
                return;
            }
            if (result[1] == 21) {
                buildSimpleScreen(10, 408, 409, 0, 5);
                currentScreen = 10;
                screens[currentScreen].show();
                return;
            }
            if (result[1] == 22) {
                // The page adds text 212 when sound is present, and also 211 when both sound and
                // save are present.
                String text = Platform.getText(414);
                if (DCDots.hasSound) {
                    text = text + Platform.getText(212);
                }
                if (DCDots.hasSound && DCDots.hasSave) {
                    text = text + Platform.getText(211);
                }
                buildTextScreen(10, text, 415, 0, 5);
                currentScreen = 10;
                screens[currentScreen].show();
                return;
            }
            if (result[1] == 23) {
                buildSimpleScreen(10, 412, 413, 0, 5);
                currentScreen = 10;
                screens[currentScreen].show();
                return;
            }
            if (result[1] == 24) {
                buildSimpleScreen(10, 410, 411, 0, 5);
                currentScreen = 10;
                screens[currentScreen].show();
                return;
            }
            if (result[1] == 25) {
                closePopup();
                Platform.clearSoftKeys();
                LevelScreen.startTutorial();
            }
        }
    }

    /**
     * Back (type 3, command 5) leaves a text page (10) for the list (9), and from the list closes
     * the popup. A key (type 0) mapped to 53 closes only outside 9 and 10; command 15 or 1 closes
     * anywhere.
     */
    public static void onPopupKey(int type, int code) {
        screens[currentScreen]
            .keyEvent(code, type);
        if (type == 3
                && code == 5) {
            if (currentScreen == 10) {
                currentScreen = 9;
                screens[currentScreen].show();
            } else if (currentScreen == 9) {
                closePopup();
                // Closing from the list also brings back LevelScreen's arrows in main state 1, and
                // both arrow sprites when states[1] is 4.
                if (LevelScreen.mainState == 1) {
                    LevelScreen.setArrowsVisible(true);
                }
                if (LevelScreen.states[1] == 4) {
                    LevelScreen.arrowSprites[0].visible = true;
                    LevelScreen.arrowSprites[1].visible = true;
                }
            }
        } else if ((type == 0 && Platform.mapKey(
                     code) == 53
                    && currentScreen != 9
                    && currentScreen != 10)
                || (type == 3
                    && (code == 15
                        || code == 1))) {
            closePopup();
        }
    }

    public static void paintPopup(Graphics g) {
        // The popup reuses the menu painter and draws only while open.
        if (popupActive) {
            paintGame(g);
        }
    }

    /**
     * Restores LevelScreen.previousState and the 27/9 soft key pair.
     */
    public static void closePopup() {
        currentScreen = popupReturnScreen;
        popupActive = false;
        LevelScreen.setMainState(
            LevelScreen.previousState);
        pushCommandPair(
            27, 0, 9, 0);
    }

    public static void loadPanelAssets() {
        // Loads the 13 frame sprites and 3 corner decorations once each. The second block also
        // sizes the panel and lays out screens[4], which must already exist from buildScreen step
        // 3.
        if (panelFrameImages == null) {
            panelFrameImages = new Sprite[13];
            panelFrameImages[0] =
                new Sprite(Sprite.loadFrame(196651), false);
            panelFrameImages[1] =
                new Sprite(Sprite.loadFrame(327696), false);
            panelFrameImages[2] =
                new Sprite(Sprite.loadFrame(327686), false);
            panelFrameImages[3] =
                new Sprite(Sprite.loadFrame(196663), false);
            panelFrameImages[4] =
                new Sprite(Sprite.loadFrame(327694), false);
            panelFrameImages[5] =
                new Sprite(Sprite.loadFrame(327706), false);
            panelFrameImages[6] =
                new Sprite(Sprite.loadFrame(196650), false);
            panelFrameImages[7] =
                new Sprite(Sprite.loadFrame(262177), false);
            panelFrameImages[8] =
                new Sprite(Sprite.loadFrame(196666), false);
            panelFrameImages[9] =
                new Sprite(Sprite.loadFrame(196686), false);
            panelFrameImages[10] =
                new Sprite(Sprite.loadFrame(196681), false);
            panelFrameImages[11] =
                new Sprite(Sprite.loadFrame(262148), false);
            panelFrameImages[12] =
                new Sprite(Sprite.loadFrame(196676), false);
        }
        if (panelCornerImages == null) {
            panelCornerImages = new Sprite[3];
            panelCornerImages[0] =
                new Sprite(Sprite.loadFrame(327727), false);
            panelCornerImages[1] =
                new Sprite(Sprite.loadFrame(196676), false);
            panelCornerImages[2] =
                new Sprite(Sprite.loadFrame(196622), false);
            // Example: menuWidth 200 and menuHeight 160 give a 150 by 80 panel.
            panelWidth = MenuScreen.menuWidth
                - (MenuScreen.menuWidth >> 2);
            panelHeight = MenuScreen.menuHeight
                - (MenuScreen.menuHeight >> 1);
            screens[4].layout(
                panelWidth, panelHeight);
            screens[4].fitText();
        }
    }

    public static void hidePanel() {
        panelActive = false;
    }

    public static void paintPanel(Graphics g) {
        // Centres the panel horizontally. Vertically it moves half of the centred offset lower for
        // anchor 3 and that much higher otherwise: a 320-high screen and an 80-high panel give y
        // 120, so 180 for anchor 3 and 60 otherwise.
        if (panelActive) {
            int w = panelWidth;
            int h = panelHeight;
            int x = (Platform.getWidth() - w) >> 1;
            int y = (Platform.getHeight() - h) >> 1;
            g.setColor(0xFFFFFF);
            int panelY;
            if (panelAnchor == 3) {
                panelY = y + (y >> 1);
            } else {
                panelY = y - (y >> 1);
            }
            g.fillRect(x, panelY, w, h);
            drawPanelFrame(g, x, panelY, w, h);
            screens[4].paint(
                g, x, panelY);
        }
    }

    private static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
        // Grows the rectangle by the edge sprite sizes. It tiles the top and bottom with f[2] and
        // f[3] and the sides with f[1] and f[0] inside clips that stop short of the corners,
        // resets the clip to the whole screen, then draws the corners and panelAnchor's pointer.
        Sprite[] f = panelFrameImages;
        x -= f[0].getWidth();
        y -= f[2].getHeight();
        w += f[0].getWidth() << 1;
        h += f[2].getHeight() << 1;
        int tileX = x + f[6].getWidth();
        int tileR = x + w - f[7].getWidth();
        g.setClip(tileX, y, tileR - tileX, h);
        for (int tx = tileX; tx < tileR;
                tx += f[2].getWidth()) {
            f[2].draw(g, tx, y);
            f[3].draw(
                g, tx, y + h);
        }
        // tileX and tileR are reused as the vertical range of the side tiles; anchor 2 later reads
        // tileR as the bottom limit.
        tileX = y + f[2].getHeight();
        tileR = y + h - f[3].getHeight();
        g.setClip(x, tileX, w, tileR - tileX);
        for (int ty = tileX; ty < tileR;
                ty += f[1].getHeight()) {
            f[1].draw(
                g, x, ty);
            f[0].draw(
                g, x + w, ty);
        }
        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        f[6].draw(
            g, x, y);
        f[7].draw(
            g, x + w, y);
        f[4].draw(
            g, x, y + h);
        f[5].draw(
            g, x + w, y + h);
        if (panelAnchor == 0) {
            f[9].draw(
                g, x + 3, y + 20);
            // Corner decorations are left out in mode 2.
            if (LevelScreen.mode != 2) {
                panelCornerImages[0].draw(
                    g, x + w, y);
            }
        } else if (panelAnchor == 1) {
            f[10].draw(
                g, x + w - f[0].getWidth() - 23,
                y + 3);
            if (LevelScreen.mode != 2) {
                panelCornerImages[1].draw(
                    g, x + w, y + h);
            }
        } else if (panelAnchor == 2) {
            f[8].draw(
                g, x + w - 3,
                tileR - 20);
            if (LevelScreen.mode != 2) {
                panelCornerImages[2].draw(
                    g, x, y + h);
            }
        } else if (panelAnchor == 3) {
            f[11].draw(
                g, x + f[0].getWidth() + 23,
                y + h - 3);
        }
    }

    public static void onPanelKey(int type, int code) {
        // Closes on a key mapped to 53 or on command 15, after screens[4] has seen the key.
        if (panelActive) {
            screens[4]
                .keyEvent(code, type);
            int mapped = Platform.mapKey(code);
            boolean isSelectEvent = type == 0
                && mapped == 53;
            if (isSelectEvent
                    || (type == 3 && code == 15)) {
                closePanel();
            }
        }
    }

    public static void onPanelTick(int ticks) {
        if (panelActive) {
            screens[4]
                .update(ticks);
        }
    }

    /**
     * Text id t fills screens[4]. With mode 2 the panel closes at once, applying the target
     * without showing anything. Otherwise the local player stays locked until closePanel.
     */
    public static void openPanel(int t, int channel, int state, int anchor) {
        // The target is stored before the mode 2 branch because closePanel applies it straight
        // away there.
        closeChannel = channel;
        closeState = state;
        if (LevelScreen.tutorialActive) {
            LevelScreen.stateChangesAllowed = true;
        }
        LevelScreen.setMainState(4);
        if (LevelScreen.mode == 2) {
            closePanel();
        } else {
            panelAnchor = anchor;
            panelActive = true;
            screens[4].setItem(
                0,
                1,
                Platform.getText(t),  // text from parameter
                null, 0);
            screens[4].layout(
                panelWidth, panelHeight);
            screens[4].show();
            // The pickup sprite shows while the panel is open, and closePanel hides it again.
            LevelScreen.pickupSprite.visible = true;
            LevelScreen.pickupSprite.sprite.setAnimation(
                0, false, false);
            pushCommandPair(15, 0,
                            -1, -1);
        }
    }

    /**
     * Applies the stored target, resumes the saved state and unlocks the local player. Outside the
     * tutorial, a local human's turn in phase 5 or 6 gets keys 9 and 27, and any other state gets
     * only 9. In the tutorial only 14 is set.
     */
    private static void closePanel() {
        LevelScreen.setState(closeChannel, closeState);
        LevelScreen.setMainState(
            LevelScreen.previousState);
        if (LevelScreen.tutorialActive) {
            LevelScreen.stateChangesAllowed = false;
        }
        panelActive = false;
        if (!LevelScreen.tutorialActive) {
            if (LevelScreen.playerSeats[LevelScreen.currentPlayerNo] == 3
                    && LevelScreen.isHumanTurn[
                            LevelScreen.currentPlayerNo]
                    && (LevelScreen.states[1] == 5
                            || LevelScreen
                                .states[1]
                                    == 6)) {
                Platform.clearSoftKeys();
                pushCommandPair(
                    9, 0,
                    27, 0);
            } else {
                Platform.clearSoftKeys();
                pushCommandPair(-1, -1,
                                9, 0);
            }
        } else {
            Platform.clearSoftKeys();
            Platform.setSoftKey(14, 3);
        }
        LevelScreen.pickupSprite.visible = false;
    }

    private static void releaseAssets() {
        // loadPanelAssets fills every slot, so each sprite is released before the arrays are
        // dropped.
        if (panelFrameImages != null) {
            for (int i = 0; i < 13; ++i) {
                panelFrameImages[i].release();
            }
            panelFrameImages = null;
        }
        if (panelCornerImages != null) {
            for (int j = 0; j < 3; ++j) {
                panelCornerImages[j].release();
            }
            panelCornerImages = null;
        }
    }

    // =====================================================================
    // Entry points for LevelScreen
    // =====================================================================

    public final void dispatchKey(int type, int code) {
        // Only screens 0..20 have a Menu; the post-game sequence's own steps (21..24) take no key.
        if (currentScreen < 21 && screens[currentScreen] != null) {
            processKeyDown(type, code);
        }
    }

    public static void onPaused() {
        onCommandKey();
    }

    public static boolean canPause(boolean block) {
        return isNavigable(block);
    }

    public static void openMenu(int screenIdx) {
        openPopup(screenIdx);
    }

    public static void handleMenuKey(int type, int code) {
        onPopupKey(type, code);
    }

    public static void showMessageBox(int t, int channel, int state, int anchor) {
        openPanel(t, channel, state, anchor);
    }

    public static void drawOverlay(Graphics g) {
        paintGame(g);
    }

    public static void showTurnScreen() {
        buildLevelInfo();
    }

    public static void setSoftKeys(int cmd1, int amt1, int cmd2, int amt2) {
        pushCommandPair(cmd1, amt1, cmd2, amt2);
    }
}
