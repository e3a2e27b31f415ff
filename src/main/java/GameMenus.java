/*
 * Runs the game's menu screens as a static state machine. `state` selects a slot in `panels`, and
 * values from 21 upward stand for loading and end-of-game phases that have no panel of their own.
 * Each frame, update ticks the active panel and turns the action it returns into a state change.
 * It also advances a staged loading sequence and walks the end-of-game chain held in endSequence:
 * the score count-up, the achievement pop-ups and the rank table. paint draws whichever screen
 * applies. Key input arrives through dispatchKey, dispatchOverlayKey and dispatchDialogKey.
 * Soft-key labels are pushed to Platform whenever the state changes. A settings overlay and an
 * in-game dialog on panel 4 sit over play and restore the game mode when they close.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenus {
    /**
     * Set by the constructor and shared by every static method. Several calls cast it to GameView,
     * so the instance passed in must be one.
     */
    private static GameCore game;
    /**
     * 0 while game.load is still being retried; 1 while rank rows are built one per frame during
     * state 21.
     */
    public static int loadPhase;
    /**
     * Grows by one per frame in load phase 1 and ends loading at 48. paint shows it as a
     * percentage of 47.
     */
    public static int loadProgress;
    /**
     * The state entered once loading completes. A value of 12 makes the first argument of
     * game.load true.
     */
    public static int loadTarget;
    /**
     * While true, update ticks the current panel and paint draws it instead of reporting idle.
     */
    public static boolean menuActive;
    /**
     * Records openPauseMenu's argument. refreshSoftKeys uses it to leave the pause state either
     * back to previousState or to 24.
     */
    private static boolean pauseReturns;
    /**
     * Holds the last pair given to setSoftKeys so applySoftKeys can replay it. init allocates this
     * and onGameEnd nulls it, so setSoftKeys only works between those calls.
     */
    private static int[] softKeyIds;
    private static int[] softKeyTypes;
    public static int state;
    /**
     * Nine slots filled by loadImageSlot. Slot numbers do not follow type numbers, and slot 1 is
     * used as the third image of most menu items.
     */
    public static Image[] images;
    /**
     * Indexed directly by `state` for every value below 21.
     */
    public static Panel[] panels;
    /**
     * Set by the pause menu's exit command. processPauseRequest consumes it and returns to state
     * 1.
     */
    public static boolean exitRequested;
    public static boolean sessionFlag;
    public static int previousState;
    public static int statValue;
    public static int gamesPlayed;
    public static int gamesWon;
    public static int statScore;
    /**
     * Milliseconds. showResults splits it into hours, minutes and seconds, and checkAchievements
     * compares it with 30 and 60 minute marks.
     */
    public static int playTime;
    /**
     * Twenty entries. Must be allocated before onGameStart, because updateAchievements reads entry
     * 5.
     */
    public static boolean[] achievementsUnlocked;
    /**
     * Achievements queued during a game. updateQuestStep shows each one in turn and moves it into
     * achievementsUnlocked.
     */
    public static boolean[] achievementsPending;
    /**
     * Shared by the achievement browser in state 14, kept within 0..19 by dispatchKey, and by the
     * pending-achievement scan in updateQuestStep.
     */
    public static int cursor;
    /**
     * Text ids indexed by cursor. Filled by build step 9, which must run before steps 33 and 34
     * read them.
     */
    private static int[] achievementTitles;
    private static int[] achievementTexts;
    private static int[] achievementHints;
    public static ArrowSprite leftArrow;
    public static ArrowSprite rightArrow;
    /**
     * Thirty name text ids. rankScores holds the matching score texts until build step 35 parses
     * them in place into numbers; currentRank treats the array as highest score first.
     */
    private static int[] rankNames;
    private static int[] rankScores;
    public static int playerScore;
    /**
     * The table row holding the player's entry, selected when showRankScreen opens the table.
     */
    private static int playerRankRow;
    private static String playerName;
    private static int playerRank;
    /**
     * The score printed on the player's row. Row 5 of buildRankRow raises it to at least the
     * lowest table score.
     */
    private static int playerRankScore;
    private static int[] rankColumnWidths;
    private static int[] rankColumnAligns;
    /**
     * Three score components. updateScoreCountdown drains them into scoreTotal one point at a
     * time.
     */
    public static int[] scoreParts;
    /**
     * Becomes -1 when a count-up starts. Reaching 3 or more means every part has been counted.
     */
    private static int scorePartIndex;
    /**
     * Set by finishScoreCount so the remaining steps skip the 1500 ms pause that otherwise follows
     * each part.
     */
    private static boolean scoreSkipped;
    private static int scoreTotal;
    private static String timeText;
    /**
     * The score sub-state to enter after the pause: 3 counts the current part and 4 means the
     * count is finished.
     */
    private static int scoreNextStep;
    /**
     * Milliseconds gathered toward the next 75 ms tick of the count-up.
     */
    private static int scoreTimer;
    private static int[] scorePartLabels;
    private static int[] ratingLabels;
    /**
     * Screens visited in order by advanceMenu. Mode 1 gives {12, 13, 11}; other modes give {13}.
     */
    private static int[] endSequence;
    /**
     * Index into endSequence. Set to -1 so the first advanceMenu lands on entry 0.
     */
    private static int endStep;
    /**
     * Ends initMenuState as the number of entries actually written; advanceMenu calls game.advance
     * when endStep reaches it.
     */
    private static int endCount;
    // key codes that unlock everything when typed on the main menu
    private static final int[] cheatCode;
    /**
     * Number of cheat keys matched so far in order.
     */
    private static int cheatProgress;
    /**
     * Lifts the level and achievement locks. Only the constructor clears it again.
     */
    public static boolean cheatEnabled;
    public static boolean overlayActive;
    /**
     * The state that closeOverlay goes back to.
     */
    private static int overlayReturnState;
    public static boolean dialogActive;
    /**
     * Both values are passed to GameCore.onDialogClosed when the dialog is dismissed, or at once
     * when it is skipped.
     */
    private static int dialogArg1;
    private static int dialogArg2;
    /**
     * Stay zero until layoutDialog runs, and openDialog and paintDialog size the dialog with them,
     * so layoutDialog must come first.
     */
    public static int dialogWidth;
    public static int dialogHeight;

    static {
        int[][] groupSizes = {{5, 5}, {5, 5}, {5, 4}};
        int[][][] groupMembers = {{{0, 3, 5, 6, 8}, {1, 2, 4, 7, 9}}, {{1, 3, 7, 8, 9}, {0, 2, 4, 5, 6}},
                {{1, 2, 4, 7, 8}, {0, 3, 5, 6}}};
        cheatCode = new int[]{52, 54, 56, 50, 51, 50, 54, 55};
    }

    /**
     * Writes the core into a static field, so all static methods use the most recently constructed
     * instance.
     */
    public GameMenus(GameCore core) {
        game = core;
        panels = new Panel[21];
        cheatEnabled = false;
    }

    public static void init() {
        allocSoftKeys();
    }

    /**
     * initMenuState reads GameCore.gameMode to build endSequence, so the mode must already be set
     * when this runs.
     */
    public static void onGameStart() {
        exitRequested = false;
        sessionFlag = false;
        initMenuState();
        updateAchievements();
    }

    /**
     * After this call setSoftKeys cannot be used until init allocates the soft-key arrays again.
     */
    public static void onGameEnd() {
        clearMenuData();
        disposeMenus();
        freeSoftKeys();
    }

    /**
     * Returns false only when loading is in progress (state 21) in view mode 4 and the caller asks
     * for that check.
     */
    public static boolean isAvailable(boolean checkLoading) {
        if(checkLoading && state == 21 && ((GameView)game).viewMode == 4) {
            return false;
        }
        return true;
    }

    /**
     * An if/else chain where the first matching case wins. It only acts in view mode 4 when not
     * paused; otherwise it closes a pause menu that is still open.
     */
    public static void refreshSoftKeys() {
        if(((GameView)game).viewMode == 4 && !((GameView)game).paused) {
            if(state == 6) {
                Platform.clearSoftKeys();
                Platform.addSoftKey(15, 0);
            } else if(state == 17) {
                // Leaves the pause state for previousState when the pause was opened to return to
                // the game, and for 24 otherwise.
                Platform.resetInput();
                if(pauseReturns) {
                    state = previousState;
                } else {
                    state = 24;
                }
            } else if(state == 12) {
                menuActive = true;
                Platform.clearSoftKeys();
                // Shows key 1 once all score parts are counted (index 3 or more) and skip key 14
                // before that, plus the results key 10000.
                Platform.addSoftKey(scorePartIndex >= 3?1:14, 1);
                Platform.addSoftKey(10000, 3);
            } else if(state == 7 || state == 6) {
                menuActive = true;
                Platform.clearSoftKeys();
                Platform.addSoftKey(15, 0);
            } else if(state == 9) {
                Platform.clearSoftKeys();
                Platform.addSoftKey(0, 1);
                Platform.addSoftKey(5, 3);
            } else if(state == 10) {
                Platform.clearSoftKeys();
                Platform.addSoftKey(5, 3);
            } else if(GameCore.gameState == 8) {
                Platform.clearSoftKeys();
                Platform.addSoftKey(14, 3);
                // The key with id 1 is offered only while the current player's count is above
                // zero.
                if(GameCore.playerCounts[GameCore.currentPlayer] > 0) {
                    Platform.addSoftKey(1, 1);
                }
            } else if(state == 11 || state == 13 && GameCore.subStates[7] == 3) {
                menuActive = true;
                Platform.clearSoftKeys();
                Platform.addSoftKey(1, 1);
            } else if(state == 15) {
                menuActive = true;
                Platform.addSoftKey(10, 3);
            } else if(GameCore.busy) {
                Platform.clearSoftKeys();
            } else if(dialogActive) {
                Platform.clearSoftKeys();
                Platform.addSoftKey(15, 0);
            } else if(GameCore.finished || GameCore.levelStates[GameCore.currentLevel] != 3 || !GameCore.levelCleared[GameCore.currentLevel]) {
                Platform.clearSoftKeys();
                Platform.addSoftKey(9, 0);
            } else if(state != 24) {
                // applySoftKeys replays the stored pair, then the keys are cleared and replaced by
                // 27 and 9. The stored pair is left unchanged, and the current state is saved for
                // the pause menu.
                applySoftKeys();
                Platform.clearSoftKeys();
                Platform.addSoftKey(27, 0);
                Platform.addSoftKey(9, 0);
                previousState = state;
            }
        } else if(((GameView)game).paused && state == 17) {
            closePauseMenu();
        }

    }

    /**
     * Handles keys only in the pause state and returns true there so the caller stops processing
     * the key. The panel sees the key first through dispatchKey.
     */
    public final boolean handlePauseKey(int type, int key) {
        boolean handled = false;
        if(state == 17) {
            dispatchKey(type, key);
            boolean command = type == 3;
            // Command 7 resumes play, while command 2 or a key mapped to 53 exits.
            if(command && key == 7) {
                closePauseMenu();
                setSoftKeys(0, 0, 13, 0);
            } else if(command && key == 2 || type == 0 && Platform.mapKey(key) == 53) {
                exitRequested = true;
                game.setActive(false);
            }

            handled = true;
        }

        return handled;
    }

    /**
     * Returns true when no menu screen needs this frame. Panel actions run first, then loading,
     * then the per-screen update.
     */
    public final boolean update(int delta) {
        boolean idle = false;
        if(menuActive || state == 17 || dialogActive) {
            handleMenuAction(delta);
        }

        if(state == 21 && DCDots.resourcesReady) {
            if(loadPhase == 0) {
                // A false return from game.load leaves the phase at 0, so loading is retried on
                // the next frame.
                if(game.load(loadTarget == 12, true)) {
                    loadPhase = 1;
                }
            } else if(loadPhase == 1) {
                ++loadProgress;
                // Values 10 to 47 build rank rows 0 to 37. Lower values give negative rows, which
                // buildRankRow ignores. Reaching 48 enters loadTarget.
                if(loadProgress < 48) {
                    buildRankRow(loadProgress - 10);
                } else {
                    state = loadTarget;
                    // Only states that have a panel slot are activated.
                    if(state < 21 && panels[state] != null) {
                        panels[state].activate();
                    }
                }
            }
        } else if(state == 22) {
            // The increment inside advanceMenu then selects entry 0 of endSequence.
            endStep = -1;
            GameCore.setMode(9);
            advanceMenu();
        }

        // Grouping is (overlayActive and state not 24) or state 17, so the pause menu is ticked
        // through the overlay handler.
        if(overlayActive && state != 24 || state == 17) {
            handleOverlayAction(delta);
        } else if(dialogActive) {
            dispatchDialogTick(delta);
        } else if(state == 12) {
            updateScoreCountdown(delta);
        } else if(state != 13 && state != 23) {
            if(state != 15 && state != 11) {
                idle = true;
            }
        } else {
            updateQuestStep();
        }

        return idle;
    }

    /**
     * Returns true when nothing was drawn, so the caller can draw the game instead.
     */
    public static boolean paint(Graphics graphics) {
        boolean idle = false;
        if(state == 21) {
            // The progress bar reads loadProgress * 100 / 47; for example 24 gives 51 and 47 gives
            // 100.
            DCDots.drawLoading(graphics, loadProgress * 100 / 47, false);
        } else if(!menuActive && state != 15) {
            idle = true;
        } else {
            drawScreen(graphics);
        }

        return idle;
    }

    /**
     * Requires panel 17, which build step 38 (loadImageSlot type 55) creates. previousState
     * records where to return.
     */
    public static void openPauseMenu(boolean returnToGame) {
        previousState = state;
        state = 17;
        panels[state].activate();
        menuActive = true;
        pauseReturns = returnToGame;
        if(returnToGame) {
            ((GameView)game).viewMode = 4;
        }

    }

    private static void closePauseMenu() {
        ((GameView)game).paused = false;
        menuActive = false;
        state = previousState;
    }

    private static void allocSoftKeys() {
        if(softKeyIds == null) {
            softKeyIds = new int[2];
            softKeyTypes = new int[2];
        }

    }

    private static void freeSoftKeys() {
        softKeyIds = null;
        softKeyTypes = null;
    }

    /**
     * An id of -1 leaves that slot empty but is still stored, so applySoftKeys replays the same
     * layout.
     */
    public static void setSoftKeys(int firstId, int firstType, int secondId, int secondType) {
        Platform.clearSoftKeys();
        softKeyIds[0] = firstId;
        softKeyTypes[0] = firstType;
        if(firstId != -1) {
            Platform.addSoftKey(firstId, firstType);
        }

        softKeyIds[1] = secondId;
        softKeyTypes[1] = secondType;
        if(secondId != -1) {
            Platform.addSoftKey(secondId, secondType);
        }

    }

    private static void applySoftKeys() {
        setSoftKeys(softKeyIds[0], softKeyTypes[0], softKeyIds[1], softKeyTypes[1]);
    }

    /**
     * Type 1 must run before types 2 to 10, because those write into images. A type whose image is
     * already loaded falls through to buildMenuStep. Types below 17 give a negative step there,
     * which builds nothing.
     */
    public final void loadImageSlot(int type) {
        if(type == 0) {
            Platform.registerSoftKey(27, 307, Platform.getImage(65550), 0);
            Platform.registerSoftKey(10000, 314, (Image)null, 3);
        }

        if(type == 1 && images == null) {
            images = new Image[9];
        } else if(type == 2 && images[0] == null) {
            images[0] = Platform.getImage(65551);
        } else if(type == 3 && images[1] == null) {
            images[1] = Platform.getImage(65554);
        } else if(type == 4 && images[7] == null) {
            images[7] = Platform.getImage(65559);
        } else if(type == 5 && images[4] == null) {
            images[4] = Platform.getImage(65557);
        } else if(type == 6 && images[5] == null) {
            images[5] = Platform.getImage(65552);
        } else if(type == 7 && images[6] == null) {
            images[6] = Platform.getImage(65553);
        } else if(type == 8 && images[8] == null) {
            images[8] = Platform.getImage(65558);
        } else if(type == 9 && images[2] == null) {
            images[2] = Platform.getImage(65555);
        } else if(type == 10 && images[3] == null) {
            images[3] = Platform.getImage(65556);
        } else {
            // Types from 17 upward are panel build steps. For example, type 55 becomes step 38,
            // which creates panel 17.
            buildMenuStep(type);
        }

    }

    private static void buildMenuStep(int step) {
        // The step is the type minus 17. Step 0 builds panel 1 and steps 40 to 77 build rank rows
        // 0 to 37. Menu steps need the images loaded and slot 1 set by earlier types.
        step -= 17;
        if(step == 0) {
            // The top menu. The last argument of each item is the action id that handleMenuAction
            // reacts to: 4, 5, 6, 26 and 17.
            panels[1] = PanelFactory.createMenu(0, 5, 288);
            panels[1].setItem(0, 0, Platform.getText(328), new Image[]{images[5], images[5], images[1]}, 4);
            panels[1].setItem(1, 0, Platform.getText(329), new Image[]{images[6], images[6], images[1]}, 5);
            panels[1].setItem(2, 0, Platform.getText(330), new Image[]{images[7], images[7], images[1]}, 6);
            panels[1].setItem(3, 0, Platform.getText(348), new Image[]{images[8], images[8], images[1]}, 26);
            panels[1].setItem(4, 0, Platform.getText(347), new Image[]{images[4], images[4], images[4]}, 17);
            panels[1].setSoftKey(0, 0);
            panels[1].setSoftKey(13, 1);
            panels[1].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
        } else if(step == 1) {
            buildMainMenu();
        } else if(step == 2) {
            // The six challenge items carry actions 11 to 16. Items beyond GameCore.unlockedLevel
            // are locked unless the cheat is on.
            panels[3] = PanelFactory.createMenu(0, 6, 329);
            panels[3].setItem(0, 0, Platform.getText(345), new Image[]{images[0], images[0], images[1]}, 11);
            panels[3].setItem(1, 0, Platform.getText(343), new Image[]{images[0], images[0], images[1]}, 12);
            panels[3].setItem(2, 0, Platform.getText(341), new Image[]{images[0], images[0], images[1]}, 13);
            panels[3].setItem(3, 0, Platform.getText(346), new Image[]{images[0], images[0], images[1]}, 14);
            panels[3].setItem(4, 0, Platform.getText(344), new Image[]{images[0], images[0], images[1]}, 15);
            panels[3].setItem(5, 0, Platform.getText(342), new Image[]{images[0], images[0], images[1]}, 16);
            updateLockedItems(panels[3], GameCore.unlockedLevel);
            panels[3].setSoftKey(0, 0);
            panels[3].setSoftKey(5, 1);
            panels[3].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
            panels[3].pack();
        } else if(step == 3) {
            // Panel 4 is the in-game dialog that openDialog fills and layoutDialog sizes.
            panels[4] = new Panel();
            panels[4].configure(1, 1, 3);
            panels[4].setItem(0, 1, Platform.getText(473), (Image[])null, 0);
            panels[4].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
            panels[4].reflow();
        } else if(step == 4) {
            // Panel 5 is shown when a locked challenge is chosen.
            panels[5] = PanelFactory.createMessage(321, -1, null, 0, 5);
            panels[5].setItem(0, 1, Platform.getText(320), (Image[])null, 0);
            panels[5].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
        } else if(step == 5) {
            buildLevelScreen();
        } else if(step == 6) {
            buildStageResult();
        } else if(step == 7) {
            buildSettingsMenu();
        } else if(step == 8) {
            buildIconItem(10, 293, 294, 0, 5);
        } else if(step == 9) {
            if(achievementTitles == null) {
                achievementTitles = new int[]{351, 352, 353, 354, 355, 356, 357, 358, 359, 360, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370};
            }

            if(achievementTexts == null) {
                achievementTexts = new int[]{371, 372, 373, 374, 375, 376, 377, 378, 379, 380, 381, 382, 383, 384, 385, 386, 387, 388, 389, 390};
            }

            if(achievementHints == null) {
                achievementHints = new int[]{391, 392, 393, 394, 395, 396, 397, 398, 399, 400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410};
            }
        } else if(step == 33) {
            // The achievement pop-up reads achievementTitles, so build step 9 must already have
            // run.
            panels[13] = PanelFactory.createMenu(1, 2, 349);
            panels[13].configure(1, 1, 3);
            panels[13].setItem(0, 1, Platform.getText(achievementTitles[0]), (Image[])null, 0);
            panels[13].setTitle(Platform.getText(349), (Image)null, 1);
            panels[13].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
        } else if(step == 34) {
            buildLevelSelect();
        } else if(step == 35) {
            // Guarded by rankNames, so the score texts are parsed only once. Each score text must
            // hold a plain integer, or parseInt throws.
            if(rankNames == null) {
                rankNames = new int[]{411, 412, 413, 414, 415, 416, 417, 418, 419, 420, 421, 422, 423, 424, 425, 426, 427, 428, 429, 430, 431, 432, 433, 434, 435, 436, 437, 438, 439, 440};
                rankScores = new int[]{441, 442, 443, 444, 445, 446, 447, 448, 449, 450, 451, 452, 453, 454, 455, 456, 457, 458, 459, 460, 461, 462, 463, 464, 465, 466, 467, 468, 469, 470};

                // the score table is stored as text entries
                for(int index = 0; index < 30; ++index) {
                    rankScores[index] = Integer.parseInt(Platform.getText(rankScores[index]));
                }

                int[] titleIds = new int[]{327, 326, 325};
            }
        } else if(step == 36) {
            // Panel 16 holds a single empty item.
            panels[16] = PanelFactory.createMenu(1, 1, 324);
            panels[16].setItem(0, 1, "", (Image[])null, 0);
            panels[16].setSoftKey(27, 0);
            panels[16].setSoftKey(9, 1);
            panels[16].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
            panels[16].pack();
        } else if(step == 38) {
            panels[17] = PanelFactory.createMessage(288, 510, null, 2, 7);
            panels[17].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
        } else if(step >= 40 && step < 78) {
            buildRankRow(step - 40);
        }

    }

    /**
     * Reuses panel 6 if it exists. Shows the level one-based, so currentLevel 0 prints 1. Sized to
     * the full screen.
     */
    public static void buildLevelScreen() {
        if(panels[6] == null) {
            panels[6] = new Panel();
        }

        panels[6].configure(1, 1, 3);
        panels[6].setTitle(Platform.getText(503), (Image)null, 1);
        panels[6].setSoftKey(15, 0);
        panels[6].setItem(0, 1, Platform.format(Platform.getText(504), new String[]{"" + (GameCore.currentLevel + 1)}), (Image[])null, 0);
        panels[6].setSize(Platform.getWidth(), Platform.getHeight());
    }

    public static void buildStageResult() {
        if(panels[7] == null) {
            panels[7] = new Panel();
        }

        panels[7].configure(1, 1, 3);
        // Mode 2 uses its own title.
        panels[7].setTitle(Platform.getText(GameCore.gameMode == 2?505:322), (Image)null, 1);
        panels[7].setSoftKey(15, 0);
        if(GameCore.resultAvailable) {
            // No failures on the level gives a success text, and any failure gives text 507. With
            // no result available, the item is left empty.
            if(GameCore.failures[GameCore.currentLevel] <= 0) {
                String message;
                if(GameCore.gameMode == 0 && GameCore.currentLevel == 0) {
                    message = Platform.getText(508);
                } else {
                    int level = GameCore.currentLevel;
                    // Only mode 2 shows the level one-based; for example currentLevel 2 prints 3
                    // in mode 2 and 2 otherwise.
                    if(GameCore.gameMode == 2) {
                        ++level;
                    }
                    message = Platform.format(Platform.getText(506), new String[]{"" + level});
                }

                panels[7].setItem(0, 1, message, (Image[])null, 0);
            } else {
                panels[7].setItem(0, 1, Platform.getText(507), (Image[])null, 0);
            }
        } else {
            panels[7].setItem(0, 1, "", (Image[])null, 0);
        }

        panels[7].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
    }

    /**
     * Items carry actions 18 to 25, which handleOverlayAction handles. They need images slot 2,
     * loaded by type 9.
     */
    private static void buildSettingsMenu() {
        panels[9] = PanelFactory.createMenu(0, 8, 307);
        panels[9].setItem(0, 0, Platform.getText(308), new Image[]{images[2], images[2], null}, 18);
        panels[9].setItem(1, 0, Platform.getText(309), new Image[]{images[2], images[2], null}, 19);
        panels[9].setItem(2, 0, Platform.getText(310), new Image[]{images[2], images[2], null}, 20);
        panels[9].setItem(3, 0, Platform.getText(311), new Image[]{images[2], images[2], null}, 21);
        panels[9].setItem(4, 0, Platform.getText(306), new Image[]{images[2], images[2], null}, 22);
        panels[9].setItem(5, 0, Platform.getText(304), new Image[]{images[2], images[2], null}, 23);
        panels[9].setItem(6, 0, Platform.getText(302), new Image[]{images[2], images[2], null}, 24);
        panels[9].setItem(7, 0, Platform.getText(313), new Image[]{images[2], images[2], null}, 25);
        panels[9].setSoftKey(0, 0);
        panels[9].setSoftKey(5, 1);
        panels[9].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
    }

    /**
     * Items with an index above unlocked get state 1, and the rest get state 0. For example,
     * unlocked 2 opens items 0 to 2 and locks 3 to 5, and unlocked -1 locks everything.
     */
    public static void updateLockedItems(Panel panel, int unlocked) {
        for(int index = 0; index < panel.itemCount; ++index) {
            if(index > unlocked && !cheatEnabled) {
                panel.setItemState(index, 1);
            } else {
                panel.setItemState(index, 0);
            }
        }

    }

    /**
     * Picks the entry screen from GameCore.gameMode. Mode 1 opens the challenge list, modes 0 and
     * 2 rebuild the options menu, and any other value, such as the -1 set on reset, opens the top
     * menu.
     */
    public static void enterMenu() {
        int mode = GameCore.gameMode;
        panels[1].select(0);
        if(mode == 1) {
            state = 3;
            // Preselects the highest unlocked challenge while that index is inside the six-item
            // list.
            if(GameCore.unlockedLevel < 6) {
                panels[3].select(GameCore.unlockedLevel);
            }
        } else if(mode != 0 && mode != 2) {
            state = 1;
            Platform.clearSoftKeys();
            Platform.addSoftKey(0, 0);
            Platform.addSoftKey(13, 0);
        } else {
            buildMainMenu();
            state = 2;
        }

        // Only the top menu accepts the cheat sequence, so progress restarts each time it is
        // entered.
        if(state == 1) {
            resetCheatProgress();
        }

        panels[state].activate();
        menuActive = false;
    }

    /**
     * tick returns null or an array in which entry 0 equal to 1 means an item was chosen and entry
     * 1 is that item's action id. Always returns 0.
     */
    public final int handleMenuAction(int delta) {
        int[] action;
        if(state < 21 && (action = panels[state].tick(delta)) != null && action[0] == 1) {
            if(action[1] == 17) {
                updateRankEntry(true);
                panels[11].setSoftKey(5, 0);
                showRankScreen();
            } else if(action[1] == 4) {
                // Actions 4 and 6 open the same options menu for mode 0 and mode 2 respectively,
                // starting with board size 2.
                GameCore.gameMode = 0;
                Platform.clearSoftKeys();
                Platform.addSoftKey(0, 0);
                Platform.addSoftKey(5, 0);
                buildMainMenu();
                state = 2;
                panels[state].activate();
                GameCore.boardSize = 2;
            } else if(action[1] == 5) {
                openStore();
            } else if(action[1] == 6) {
                GameCore.gameMode = 2;
                Platform.clearSoftKeys();
                Platform.addSoftKey(0, 0);
                Platform.addSoftKey(5, 0);
                buildMainMenu();
                state = 2;
                panels[state].activate();
                GameCore.boardSize = 2;
            } else if(action[1] == 26) {
                Platform.clearSoftKeys();
                cursor = 0;
                buildLevelSelect();
                shiftCursor(0);
                state = 14;
                panels[state].activate();
            } else if(action[1] == 7) {
                // The board-size choice index 0 to 2 maps to board size 2 to 4, and the difficulty
                // choice index is used as is. Action 7 applies both and starts the game.
                GameCore.boardSize = 2 + panels[2].getSelection(1);
                GameCore.difficulty = panels[2].getSelection(2);
                game.advance();
            } else if(action[1] == 8) {
                GameCore.boardSize = 2 + panels[2].getSelection(1);
            } else if(action[1] == 9) {
                GameCore.difficulty = panels[2].getSelection(2);
            } else if(action[1] >= 11 && action[1] <= 16) {
                if(action[1] == 11) {
                    if(GameCore.unlockedLevel < 0 && !cheatEnabled) {
                        state = 5;
                        Platform.addSoftKey(5, 0);
                        panels[state].activate();
                    } else {
                        GameCore.gameMode = 1;
                        GameCore.challengeIndex = 0;
                        GameCore.boardSize = 2;
                        GameCore.difficulty = 0;
                    }
                } else if(action[1] == 12) {
                    if(GameCore.unlockedLevel < 1 && !cheatEnabled) {
                        state = 5;
                        Platform.clearSoftKeys();
                        Platform.addSoftKey(5, 0);
                        panels[state].activate();
                    } else {
                        GameCore.gameMode = 1;
                        GameCore.challengeIndex = 1;
                        GameCore.boardSize = 3;
                        GameCore.difficulty = 0;
                    }
                } else if(action[1] == 13) {
                    if(GameCore.unlockedLevel < 2 && !cheatEnabled) {
                        state = 5;
                        Platform.clearSoftKeys();
                        Platform.addSoftKey(5, 0);
                        panels[state].activate();
                    } else {
                        GameCore.gameMode = 1;
                        GameCore.challengeIndex = 2;
                        GameCore.boardSize = 4;
                        GameCore.difficulty = 0;
                    }
                } else if(action[1] == 14) {
                    if(GameCore.unlockedLevel < 3 && !cheatEnabled) {
                        state = 5;
                        Platform.clearSoftKeys();
                        Platform.addSoftKey(5, 0);
                        panels[state].activate();
                    } else {
                        GameCore.gameMode = 1;
                        GameCore.challengeIndex = 3;
                        GameCore.boardSize = 2;
                        GameCore.difficulty = 1;
                    }
                } else if(action[1] == 15) {
                    if(GameCore.unlockedLevel < 4 && !cheatEnabled) {
                        state = 5;
                        Platform.clearSoftKeys();
                        Platform.addSoftKey(5, 0);
                        panels[state].activate();
                    } else {
                        GameCore.gameMode = 1;
                        GameCore.challengeIndex = 4;
                        GameCore.boardSize = 3;
                        GameCore.difficulty = 1;
                    }
                } else if(action[1] == 16) {
                    if(GameCore.unlockedLevel < 5 && !cheatEnabled) {
                        state = 5;
                        Platform.clearSoftKeys();
                        Platform.addSoftKey(5, 0);
                        panels[state].activate();
                    } else {
                        GameCore.gameMode = 1;
                        GameCore.challengeIndex = 5;
                        GameCore.boardSize = 4;
                        GameCore.difficulty = 1;
                    }
                }

                // The game starts only when the chosen challenge was not locked.
                if(state != 5) {
                    game.advance();
                }
            } else if(action[1] < 21) {
                state = action[1];
                panels[state].activate();
            }
        }

        return 0;
    }

    /**
     * Returns 0 when key 1 opened the pause menu, so the key is consumed. Returns 1 after a
     * pending exit went back to the top menu. Otherwise returns the key unchanged.
     */
    public static int processPauseRequest(int key) {
        if(state != 1 && key == 1) {
            openPauseMenu(true);
            key = 0;
        } else if(exitRequested) {
            state = 1;
            ((GameView)game).viewMode = 2;
            key = 1;
            menuActive = false;
            exitRequested = false;
        }

        return key;
    }

    /**
     * The panel sees every key first. Type 3 is a soft-key command, and a type 0 key mapped to 53
     * counts as fire.
     */
    public final void dispatchKey(int type, int key) {
        panels[state].handleKey(key, type);
        boolean command = type == 3;
        boolean continuePressed = command && key == 10;
        boolean skipPressed = command && key == 14;
        boolean firePressed = type == 0 && Platform.mapKey(key) == 53;
        boolean selectPressed = command && key == 1;
        boolean confirm = selectPressed || firePressed;
        if(state == 1) {
            checkCheatCode(type, key);
        }

        if(type == 3) {
            // Command 5 is back. States 2, 3, 11 and 14 return to the top menu, and state 5
            // returns to the challenge list. Any other state just has its panel activated again.
            if(key == 5) {
                Platform.clearSoftKeys();
                if(state == 2 || state == 14 || state == 3 || state == 11) {
                    if(state == 14) {
                        cursor = 0;
                    }

                    Platform.addSoftKey(0, 0);
                    Platform.addSoftKey(13, 0);
                    state = 1;
                } else if(state == 5) {
                    Platform.addSoftKey(0, 0);
                    Platform.addSoftKey(5, 0);
                    state = 3;
                }

                panels[state].activate();
            } else if(key == 13) {
                game.reset();
                ((GameView)game).viewMode = 2;
                state = 1;
                panels[state].activate();
                GameCore.gameMode = -1;
                GameCore.boardSize = -1;
                GameCore.difficulty = -1;
                game.reset();
            }

            if(type == 3 && key == 10000) {
                showResults();
                setSoftKeys(10, 0, -1, -1);
            }
        } else if(state == 14 && type == 0) {
            // Keys mapped to 52 and 54 browse the achievements and are ignored at the ends, which
            // keeps cursor within 0..19.
            if(Platform.mapKey(key) == 52 && cursor > 0) {
                shiftCursor(-1);
                buildLevelSelect();
            } else if(Platform.mapKey(key) == 54 && cursor < 19) {
                shiftCursor(1);
                buildLevelSelect();
            }
        }

        if(state == 11 && confirm) {
            if(menuActive) {
                advanceMenu();
            }
        } else if(state == 13 && confirm) {
            // Sub-state 2 makes updateQuestStep show the next pending achievement.
            GameCore.subStates[7] = 2;
        } else if(state == 12) {
            if(type == 3 && key == 10000) {
                showResults();
                setSoftKeys(10, 0, -1, -1);
                return;
            }

            if(confirm || skipPressed) {
                // Sub-state 4 means the count is finished, so confirm moves on in the end
                // sequence. Before that, confirm or skip adds all remaining points at once.
                if(GameCore.subStates[6] == 4) {
                    advanceMenu();
                    return;
                }

                finishScoreCount();
                return;
            }
        } else if(state == 15 && continuePressed) {
            advanceMenu();
        }

    }

    /**
     * State 13 is drawn only while a pop-up is up (sub-state 3). The panel is centred: for
     * example, a 200-wide panel on a 240-wide screen gets x = 20.
     */
    public static void drawScreen(Graphics graphics) {
        if(state == 13 && GameCore.subStates[7] != 3) {
            return;
        }

        if(state < 21) {
            int height = panels[state].height;
            int width = panels[state].width;
            int screenWidth = Platform.getWidth();
            int screenHeight = Platform.getHeight();
            int x = screenWidth - width >> 1;
            int y = screenHeight - height >> 1;
            if(((GameView)game).paused || ((GameView)game).viewMode == 2 || menuActive || state == 15) {
                GameView.dimBackground(graphics);
            }

            // The achievement browser is drawn from the top. Its arrows appear only when the
            // cursor can move that way.
            if(state == 14) {
                y = 0;
                if(cursor < 19) {
                    rightArrow.paint(graphics, screenWidth - rightArrow.getWidth() + rightArrow.getAnchorX(), screenHeight + rightArrow.getHeight() >> 1);
                }

                if(cursor > 0) {
                    leftArrow.paint(graphics, leftArrow.getAnchorX(), screenHeight + leftArrow.getHeight() >> 1);
                }
            }

            graphics.setColor(11712334);
            Panel.fillGradient(graphics, x, y, width, height, 10397814, 12632627, 4);
            // These four screens get a coloured header band sized to panel 1's header, with
            // colours chosen per screen and, for state 2, per game mode.
            if(state == 3 || state == 14 || state == 2 || state == 11) {
                int headerHeight = panels[1].headerHeight;
                int topColor = 0;
                int bottomColor = 0;
                if(state == 3) {
                    topColor = 6109469;
                    bottomColor = 9722669;
                } else if(state == 2) {
                    if(GameCore.gameMode == 2) {
                        topColor = 3761450;
                        bottomColor = 6005315;
                    } else {
                        topColor = 7674651;
                        bottomColor = 12397355;
                    }
                } else if(state == 14) {
                    topColor = 9456640;
                    bottomColor = 15104512;
                } else if(state == 11) {
                    topColor = 6629933;
                    bottomColor = 10634056;
                }

                graphics.setColor(topColor);
                Panel.fillGradient(graphics, x, y, width, headerHeight, topColor, bottomColor, 2);
            }

            // While paused, the pause view is drawn instead of the frame and panel.
            if(((GameView)game).paused) {
                game.pauseView.paint(graphics, x, y);
                return;
            }

            GameView.drawFrame(graphics, x, y, width, height, 0);
            if(state < 21) {
                panels[state].paint(graphics, x, y);
            }
        }

    }

    /**
     * Builds a one-item message panel into the given slot, with both texts read from Platform by
     * id.
     */
    private static void buildIconItem(int slot, int textId, int titleId, int layout, int softKey) {
        panels[slot] = PanelFactory.createMessage(titleId, -1, null, layout, softKey);
        panels[slot].setItem(0, 1, Platform.getText(textId), (Image[])null, 0);
        panels[slot].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
    }

    private static void buildTextItem(int slot, String text, int titleId, int layout, int softKey) {
        panels[slot] = PanelFactory.createMessage(titleId, -1, null, layout, softKey);
        panels[slot].setItem(0, 1, text, (Image[])null, 0);
        panels[slot].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
    }

    /**
     * Choice item 1 offers three board sizes and choice item 2 offers two difficulties.
     * handleMenuAction reads their selection indexes for actions 7 to 9.
     */
    private static void buildMainMenu() {
        int titleId = GameCore.gameMode == 2?330:328;
        panels[2] = PanelFactory.createMenu(0, 3, titleId);
        panels[2].setItem(0, 0, Platform.getText(331), new Image[]{images[0], images[0], images[1]}, 7);
        if(GameCore.gameMode == 2) {
            panels[2].setChoiceItem(1, Platform.getText(333), new Image[]{images[0], images[0], images[1]}, new String[]{Platform.getText(334), Platform.getText(335), Platform.getText(336)}, null, 8);
        } else {
            panels[2].setChoiceItem(1, Platform.getText(332), new Image[]{images[0], images[0], images[1]}, new String[]{Platform.getText(334), Platform.getText(335), Platform.getText(336)}, null, 8);
        }

        panels[2].setChoiceItem(2, Platform.getText(337), new Image[]{images[0], images[0], images[1]}, new String[]{Platform.getText(338), Platform.getText(339)}, null, 9);
        panels[2].setSoftKey(0, 0);
        panels[2].setSoftKey(5, 1);
        panels[2].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
        panels[2].pack();
    }

    /**
     * Recomputes the locks from the current unlockedLevel and cheat flag each time the list is
     * opened, and starts the selection at the first item.
     */
    private static void openStore() {
        updateLockedItems(panels[3], GameCore.unlockedLevel);
        Platform.clearSoftKeys();
        Platform.addSoftKey(0, 0);
        Platform.addSoftKey(5, 0);
        state = 3;
        panels[3].select(0);
        panels[state].activate();
    }

    public static void showResults() {
        menuActive = true;
        if(panels == null) {
            panels[15] = new Panel();
        }

        if(panels[15] == null) {
            panels[15] = new Panel();
        }

        panels[15].configure(1, 4, 1);
        panels[15].setTitle(Platform.getText(314), (Image)null, 1);
        // For example, 3725000 ms gives hours 1, minutes 2 and seconds 5, printed as 1, 02 and 05.
        int seconds = playTime / 1000 % 60;
        int minutes = playTime / 60000 % 60;
        int hours = playTime / 3600000;
        String minutesText = (minutes < 10?"0":"") + minutes;
        String secondsText = (seconds < 10?"0":"") + seconds;
        // Integer percentage of wins, with 0 when no games have been played; for example, 7 of 9
        // gives 77.
        String winRateText = Platform.format(Platform.getText(315), new String[]{"" + (gamesPlayed == 0?0:gamesWon * 100 / gamesPlayed)});
        String playedText = Platform.format(Platform.getText(316), new String[]{"" + gamesPlayed});
        String scoreText = Platform.format(Platform.getText(317), new String[]{"" + statScore});
        String timeLine = Platform.format(Platform.getText(318), new String[]{"" + hours, minutesText, secondsText});
        panels[15].setItem(0, 1, winRateText, (Image[])null, 0);
        panels[15].setItem(1, 1, playedText, (Image[])null, 0);
        panels[15].setItem(2, 1, scoreText, (Image[])null, 0);
        panels[15].setItem(3, 1, timeLine, (Image[])null, 0);
        panels[15].setSoftKey(10, 0);
        panels[15].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
        state = 15;
        panels[state].activate();
    }

    /**
     * Empties the pending queue at each game start. Achievement 5 is queued in advance for mode 1
     * at difficulty 0, and checkAchievements keeps it only if the level is cleared.
     */
    private static void updateAchievements() {
        if(achievementsPending == null) {
            achievementsPending = new boolean[20];
        }

        for(int index = 0; index < 20; ++index) {
            achievementsPending[index] = false;
        }

        if(!achievementsUnlocked[5] && GameCore.gameMode == 1 && GameCore.difficulty == 0) {
            achievementsPending[5] = true;
        }

    }

    /**
     * Releases the arrow sprites, so buildLevelSelect loads them again the next time it runs.
     */
    private static void disposeMenus() {
        achievementsPending = null;
        if(leftArrow != null) {
            leftArrow.release();
            leftArrow = null;
        }

        if(rightArrow != null) {
            rightArrow.release();
            rightArrow = null;
        }

    }

    /**
     * Rebuilds panel 14 for the achievement at cursor. Locked entries show their hint, unless the
     * cheat is on. The width leaves room for an arrow on each side.
     */
    private static void buildLevelSelect() {
        panels[14] = PanelFactory.createMenu(1, 1, achievementTitles[cursor]);
        panels[14].configure(1, 1, 3);
        if(!achievementsUnlocked[cursor] && !cheatEnabled) {
            panels[14].setItem(0, 1, Platform.getText(achievementHints[cursor]), (Image[])null, 0);
        } else {
            panels[14].setItem(0, 1, Platform.getText(achievementTexts[cursor]), (Image[])null, 0);
        }

        panels[14].setTitle(Platform.getText(achievementTitles[cursor]), (Image)null, 1);
        panels[14].setSoftKey(5, 1);
        panels[14].pack();
        if(leftArrow == null) {
            leftArrow = new ArrowSprite(ArrowSprite.loadFrames(new int[]{65613}), false);
        }

        if(rightArrow == null) {
            rightArrow = new ArrowSprite(ArrowSprite.loadFrames(new int[]{65602}), false);
        }

        panels[14].setSize(Platform.getWidth() - (rightArrow.getWidth() << 1), Platform.getHeight() - Platform.getFontHeight());
    }

    /**
     * Does no bounds check; dispatchKey keeps the result within 0..19.
     */
    private static void shiftCursor(int offset) {
        cursor += offset;
    }

    /**
     * Sub-state 1 looks for any pending achievement and enters state 13 if one exists; otherwise
     * it moves on in the end sequence. Sub-state 2 resumes the scan from cursor, shows the next
     * entry, marks it unlocked and waits in sub-state 3 for a confirm.
     */
    private void updateQuestStep() {
        switch(GameCore.subStates[7]) {
        case 1:
            cursor = 0;
            while(cursor < 20 && !achievementsPending[cursor]) {
                ++cursor;
            }

            if(cursor < 20) {
                state = 13;
                setSoftKeys(1, 0, -1, -1);
                GameCore.subStates[7] = 2;
                return;
            }

            cursor = 0;
            advanceMenu();
            return;
        case 2:
            while(cursor < 20 && !achievementsPending[cursor]) {
                ++cursor;
            }

            if(cursor < 20) {
                // Clearing the entry makes the next scan, which starts from the same cursor, pass
                // over it.
                achievementsPending[cursor] = false;
                achievementsUnlocked[cursor] = true;
                GameCore.subStates[7] = 3;
                panels[13].setItem(0, 1, Platform.getText(achievementTitles[cursor]), (Image[])null, 0);
                panels[13].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
                panels[13].activate();
                setSoftKeys(1, 0, -1, -1);
                return;
            }

            cursor = 0;
            advanceMenu();
            break;
        default:
            break;
        }
    }

    /**
     * Counts are compared with ==, so each count-based achievement is queued only on the call
     * where the count is exactly that value.
     */
    public static void checkAchievements() {
        if(!achievementsUnlocked[13] && gamesPlayed == 30) {
            achievementsPending[13] = true;
        }

        if(GameCore.gameMode == 1) {
            if(!achievementsUnlocked[0]) {
                achievementsPending[0] = true;
            }

            if(!achievementsUnlocked[5]) {
                // Keeps the pre-queued achievement 5 only when the current level was cleared.
                achievementsPending[5] = achievementsPending[5] && GameCore.levelCleared[GameCore.currentLevel];
            }

            if(!achievementsUnlocked[2] && GameCore.boardSize == 3 && GameCore.levelCleared[GameCore.currentLevel]) {
                achievementsPending[2] = true;
            }

            if(!achievementsUnlocked[4] && GameCore.boardSize == 4 && GameCore.difficulty == 1) {
                achievementsPending[4] = true;
            }

            // Tiered achievements use else-if, so a higher tier can be queued only after the lower
            // one is unlocked, and at most one tier per chain is queued per call.
            if(!achievementsUnlocked[14]) {
                if(playTime > 1800000) {
                    achievementsPending[14] = true;
                }
            } else if(!achievementsUnlocked[15] && playTime > 3600000) {
                achievementsPending[15] = true;
            }

            if(!achievementsUnlocked[6]) {
                if(gamesPlayed == 5) {
                    achievementsPending[6] = true;
                }
            } else if(!achievementsUnlocked[7]) {
                if(gamesPlayed == 20) {
                    achievementsPending[7] = true;
                }
            } else if(!achievementsUnlocked[8] && gamesPlayed == 50) {
                achievementsPending[8] = true;
            }

            // currentRank is zero-based, so rank < 15 means the top fifteen places.
            if(!achievementsUnlocked[16] && currentRank() < 15) {
                achievementsPending[16] = true;
            }

            if(!achievementsUnlocked[17] && currentRank() < 10) {
                achievementsPending[17] = true;
            }

            if(!achievementsUnlocked[18] && currentRank() < 5) {
                achievementsPending[18] = true;
            }

            if(!achievementsUnlocked[19] && currentRank() < 2) {
                achievementsPending[19] = true;
            }

            // The win-count and board-size achievements require the level to be cleared with no
            // failures.
            if(GameCore.levelCleared[GameCore.currentLevel] && GameCore.failures[GameCore.currentLevel] == 0) {
                if(!achievementsUnlocked[11]) {
                    if(gamesWon == 10) {
                        achievementsPending[11] = true;
                    }
                } else if(!achievementsUnlocked[12] && gamesWon == 20) {
                    achievementsPending[12] = true;
                }

                if(!achievementsUnlocked[10]) {
                    if(GameCore.difficulty == 0 && GameCore.boardSize == 4) {
                        achievementsPending[10] = true;
                    }
                } else if(!achievementsUnlocked[9] && GameCore.difficulty == 1 && GameCore.boardSize == 4) {
                    achievementsPending[9] = true;
                }
            }
        }

    }

    /**
     * Returns a zero-based place from 0 to 29, where 0 means the player beats the first entry. If
     * the score does not beat the lowest entry, the result is 29.
     */
    public static int currentRank() {
        int lowestScore = rankScores[29];
        int rank;
        if(playerScore > lowestScore) {
            int score = playerScore;

            // Stops at the first entry not above the score. For example, if entries 0 to 2 are
            // higher and entry 3 is not, the rank is 3.
            for(rank = 0; rank < 30 && rankScores[rank] > score; ++rank) {
            }
        } else {
            rank = 30;
        }

        if(rank == 30) {
            --rank;
        }

        return rank;
    }

    /**
     * Split into small steps so the loading phase can spread the table build over frames. Rows 0
     * to 7 prepare the panel and data. Rows 6 and 7 return early only the first time their arrays
     * are created.
     */
    private static void buildRankRow(int row) {
        if(row == 0) {
            if(panels[11] == null) {
                panels[11] = PanelFactory.createMenu(1, 2, 347);
            }
        } else if(row == 1) {
            panels[11].pack();
        } else if(row == 2) {
            panels[11].configure(1, 30, 0);
        } else if(row == 3) {
            panels[11].setTitle(Platform.getText(347), (Image)null, 1);
            panels[11].setSoftKey(5, 0);
            panels[11].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
        } else if(row == 4) {
            updateRankEntry(false);
        } else if(row == 5) {
            playerRank = currentRank();
            playerRankScore = rankScores[29];
            if(playerScore > playerRankScore) {
                playerRankScore = playerScore;
            }
        } else {
            if(row == 6 && rankColumnWidths == null) {
                rankColumnWidths = new int[]{100, -1};
                return;
            }

            if(row == 7 && rankColumnAligns == null) {
                rankColumnAligns = new int[]{2, 6};
                return;
            }

            // rows above the player's entry, the player's entry, then the rows below it
            if(row >= 8 && row < 8 + playerRank) {
                int index = row - 8;
                panels[11].setRow(index, rankColumnWidths, rankColumnAligns, new String[]{(index + 1) + Platform.getText(471) + " " + Platform.getText(rankNames[index]), rankScores[index] + ""}, null);
                System.gc();
            } else if(row == 8 + playerRank) {
                playerRankRow = playerRank;
                panels[11].setRow(playerRankRow, rankColumnWidths, rankColumnAligns, new String[]{(playerRank + 1) + Platform.getText(471) + " " + playerName, playerRankScore + ""}, null);
            } else if(row >= 8 + playerRank + 1 && row < 38) {
                int index = row - 9;
                int position = index + 1;
                panels[11].setRow(position, rankColumnWidths, rankColumnAligns, new String[]{(index + 2) + Platform.getText(471) + " " + Platform.getText(rankNames[index]), rankScores[index] + ""}, null);
            }
        }

    }

    /**
     * Resets the player to the last place with the lowest table score and name, then builds all 38
     * rows at once. Does nothing until build step 35 has loaded the table.
     */
    public static void refreshRanks() {
        if(rankScores != null) {
            playerRank = 29;
            playerScore = rankScores[playerRank];
            playerName = Platform.getText(rankNames[playerRank]);

            for(int row = 0; row < 38; ++row) {
                buildRankRow(row);
            }
        }

    }

    private static void showRankScreen() {
        panels[11].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
        state = 11;
        panels[state].activate();
        panels[11].select(playerRankRow);
    }

    private static void updateRankEntry(boolean updateRow) {
        // A profile name replaces the stored one. Null or names shorter than three characters fall
        // back to the last table name.
        if(GameView.hasProfile()) {
            playerName = DCDots.userData.userName;
        }

        if(playerName == null || playerName.length() < 3) {
            playerName = Platform.getText(rankNames[29]);
        }

        if(updateRow) {
            panels[11].setRow(playerRankRow, rankColumnWidths, rankColumnAligns, new String[]{(playerRank + 1) + Platform.getText(471) + " " + playerName, playerRankScore + ""}, null);
        }

    }

    /**
     * Resets the score buffers and builds endSequence for the current game mode.
     */
    private static void initMenuState() {
        scoreTotal = 0;
        if(scoreParts == null) {
            scoreParts = new int[3];
        }

        if(scorePartLabels == null) {
            scorePartLabels = new int[3];
            scorePartLabels[0] = 484;
            scorePartLabels[1] = 485;
            scorePartLabels[2] = 486;
        }

        if(ratingLabels == null) {
            ratingLabels = new int[4];
            ratingLabels[0] = 490;
            ratingLabels[1] = 491;
            ratingLabels[2] = 492;
            ratingLabels[3] = 493;
        }

        for(int index = 0; index < 3; ++index) {
            scoreParts[index] = 0;
        }

        endStep = 0;
        // The array is sized from endCount's previous value plus the new entries. Resetting
        // endCount to 0 then makes it count only the entries written here.
        ++endCount;
        if(GameCore.gameMode == 1) {
            ++endCount;
            ++endCount;
        }

        endSequence = new int[endCount];
        endCount = 0;
        if(GameCore.gameMode == 1) {
            endSequence[endCount++] = 12;
        }

        endSequence[endCount++] = 13;
        if(GameCore.gameMode == 1) {
            endSequence[endCount++] = 11;
        }

    }

    // counts the score parts up one point at a time
    private static void updateScoreCountdown(int delta) {
        // Sub-states: 1 starts the count, 2 picks the next part, 3 counts it, 5 waits out a pause,
        // and 4 ends. Each part of 40 points takes about 40 × 75 = 3000 ms.
        int step = GameCore.subStates[6];
        if(step == 1) {
            scorePartIndex = -1;
            scoreSkipped = false;
            GameCore.subStates[6] = 2;
            menuActive = true;
            GameCore.setMode(9);
            return;
        }

        if(step == 2) {
            ++scorePartIndex;

            // Parts equal to zero are skipped without showing their label.
            while(scorePartIndex < 3 && scoreParts[scorePartIndex] == 0) {
                ++scorePartIndex;
            }

            if(scorePartIndex >= 3) {
                panels[12].setItem(0, 1, "", (Image[])null, 0);
                String totalText;
                // Pads to three digits; for example 7 becomes 007, and longer totals are left as
                // they are.
                for(totalText = "" + scoreTotal; totalText.length() < 3; totalText = "0" + totalText) {
                }

                panels[12].setRow(1, new int[]{-1, -1}, new int[]{2, 6}, new String[]{Platform.getText(487), totalText}, null);
                int rating = 0;
                // The rating comes from failures on level 0: none gives 3, one gives 2, two or
                // three give 1, and four or more give 0.
                int failures = GameCore.failures[0];
                if(failures == 0) {
                    rating = 3;
                } else if(failures < 2) {
                    rating = 2;
                } else if(failures < 4) {
                    rating = 1;
                }

                panels[12].setItem(3, 1, Platform.getText(ratingLabels[rating]), (Image[])null, 0);
                scoreNextStep = 4;
                Platform.clearSoftKeys();
                Platform.addSoftKey(1, 1);
                Platform.addSoftKey(10000, 3);
            } else {
                panels[12].setItem(0, 1, Platform.getText(scorePartLabels[scorePartIndex]), (Image[])null, 0);
                scoreTimer = 0;
                scoreNextStep = 3;
            }

            // Unless the player skipped, a 1500 ms pause in sub-state 5 comes before
            // scoreNextStep.
            if(!scoreSkipped) {
                GameCore.startDelay(1500);
                GameCore.subStates[6] = 5;
                return;
            }

            GameCore.subStates[6] = scoreNextStep;
        } else {
            if(step == 3) {
                if(scoreParts[scorePartIndex] <= 0) {
                    GameCore.subStates[6] = 2;
                } else {
                    scoreTimer += delta;
                    // Moves one point per 75 ms of elapsed time. The part is above zero here, so
                    // the expression adds exactly 1.
                    if(scoreTimer >= 75) {
                        scoreTimer -= 75;
                        scoreTotal += scoreParts[scorePartIndex] < 1?scoreParts[scorePartIndex]:1;
                        scoreParts[scorePartIndex]--;
                    }
                }

                refreshScoreText();
                return;
            }

            if(step != 5) {
                return;
            }

            if(GameCore.delayElapsed(delta)) {
                GameCore.subStates[6] = scoreNextStep;
            }
        }

        panels[12].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
    }

    /**
     * Formats the elapsed time as [hh:]mm:ss with a leading space. For example, 754000 ms gives "
     * 12:34" and 3723000 ms gives " 01:02:03". Setting sub-state 6 to 1 starts the count-up on the
     * next update in state 12.
     */
    public static void openScoreScreen() {
        game.setPlaying(false);
        panels[12] = new Panel();
        panels[12].configure(1, 4, 3);
        panels[12].setTitle(Platform.getText(483), (Image)null, 1);
        panels[12].setItem(0, 1, (String)null, (Image[])null, 0);
        int elapsed = GameCore.elapsedTime;
        int seconds = elapsed / 1000 % 60;
        int minutes = elapsed / 60000 % 60;
        int hours = elapsed / 3600000;
        timeText = "";
        if(hours > 0) {
            if(hours >= 10) {
                timeText = timeText + hours + ":";
            } else {
                timeText = "0" + timeText + hours + ":";
            }
        }

        if(minutes >= 10) {
            timeText = timeText + minutes + ":";
        } else {
            timeText = timeText + "0" + minutes + ":";
        }

        if(seconds >= 10) {
            timeText = timeText + seconds;
        } else {
            timeText = timeText + "0" + seconds;
        }

        timeText = " " + timeText;
        refreshScoreText();
        panels[12].setItem(3, 1, " ", (Image[])null, 0);
        GameCore.subStates[6] = 1;
        panels[12].setSoftKey(14, 0);
        panels[12].setSoftKey(10000, 1);
        panels[12].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
    }

    /**
     * Moves to the next entry of endSequence. Entry 11 opens the rank table and entry 13 starts
     * the achievement queue in state 23. Once all entries are used, it hands control to
     * game.advance.
     */
    private void advanceMenu() {
        ++endStep;
        if(endStep == endCount) {
            game.advance();
        } else if(endSequence[endStep] == 11) {
            panels[11].setSoftKey(1, 0);
            showRankScreen();
        } else if(endSequence[endStep] == 13) {
            GameCore.subStates[7] = 1;
            state = 23;
        }

    }

    private static void clearMenuData() {
        playerName = null;
        ratingLabels = null;
        scorePartLabels = null;
        scoreParts = null;
        endSequence = null;
    }

    private static void refreshScoreText() {
        String totalText;
        for(totalText = "" + scoreTotal; totalText.length() < 3; totalText = "0" + totalText) {
        }

        panels[12].setRow(1, new int[]{-1, -1}, new int[]{2, 6}, new String[]{Platform.getText(489), totalText}, null);
        panels[12].setRow(2, new int[]{-1, -1}, new int[]{2, 6}, new String[]{Platform.getText(488), timeText}, null);
        panels[12].setSize(PanelFactory.defaultWidth, PanelFactory.defaultHeight);
    }

    /**
     * Adds all remaining parts to the total at once and moves the index past them, so none is
     * counted again. Sub-state 2 then shows the total with no pause, because scoreSkipped is now
     * set.
     */
    private static void finishScoreCount() {
        while(scorePartIndex < 3) {
            scoreTotal += scoreParts[scorePartIndex];
            ++scorePartIndex;
        }

        if(panels[12] != null) {
            refreshScoreText();
        }

        scoreSkipped = true;
        GameCore.subStates[6] = 2;
    }

    private static void resetCheatProgress() {
        if(!cheatEnabled) {
            cheatProgress = 0;
        }

    }

    /**
     * Only type 0 keys count. Any wrong key resets progress to 0, even one that matches the first
     * code. The eighth correct key enables the cheat.
     */
    private static void checkCheatCode(int type, int key) {
        if(!cheatEnabled && cheatProgress < 8 && type == 0) {
            if(key == cheatCode[cheatProgress]) {
                ++cheatProgress;
                if(cheatProgress == 8) {
                    cheatEnabled = true;
                }
            } else {
                cheatProgress = 0;
            }
        }

    }

    /**
     * Clears only the flag; unlike closeOverlay, it restores neither the state nor the mode.
     */
    public static void clearOverlay() {
        overlayActive = false;
    }

    /**
     * Switches the game to mode 5 while the overlay is open; closeOverlay brings back
     * GameCore.currentMode.
     */
    public static void openOverlay(int newState) {
        overlayReturnState = state;
        state = newState;
        GameCore.setMode(5);
        overlayActive = true;
        panels[state].activate();
    }

    private static void handleOverlayAction(int delta) {
        int[] action;
        if((action = panels[state].tick(delta)) != null && action[0] == 1) {
            // Actions 18 to 24 each rebuild panel 10 with a different info text and show it as
            // state 10. Action 25 closes the overlay and exits the game.
            if(action[1] == 18) {
                buildIconItem(10, 295, 296, 0, 5);
                state = 10;
                panels[state].activate();
            } else if(action[1] == 19) {
                buildIconItem(10, 293, 294, 0, 5);
                state = 10;
                panels[state].activate();
            } else if(action[1] == 20) {
                buildIconItem(10, 297, 298, 0, 5);
                state = 10;
                panels[state].activate();
            } else if(action[1] == 21) {
                buildIconItem(10, 299, 300, 0, 5);
                state = 10;
                panels[state].activate();
            } else if(action[1] == 22) {
                buildTextItem(10, Platform.getText(305), 306, 0, 5);
                state = 10;
                panels[state].activate();
            } else if(action[1] == 23) {
                buildIconItem(10, 303, 304, 0, 5);
                state = 10;
                panels[state].activate();
            } else if(action[1] == 24) {
                buildIconItem(10, 301, 302, 0, 5);
                state = 10;
                panels[state].activate();
            } else if(action[1] == 25) {
                closeOverlay();
                Platform.clearSoftKeys();
                GameCore.exitGame();
            }
        }

    }

    public static void dispatchOverlayKey(int type, int key) {
        panels[state].handleKey(key, type);
        // Back from an info page returns to the settings list. Back from the list closes the
        // overlay, resumes play when gameState is 1, and marks both players dirty when sub-state 1
        // is 4.
        if(type == 3 && key == 5) {
            if(state == 10) {
                state = 9;
                panels[state].activate();
                return;
            }

            if(state == 9) {
                closeOverlay();
                if(GameCore.gameState == 1) {
                    GameCore.resumePlay(true);
                }

                if(GameCore.subStates[1] == 4) {
                    GameCore.players[0].dirty = true;
                    GameCore.players[1].dirty = true;
                }
            }
        } else if(type == 0 && Platform.mapKey(key) == 53 && state != 9 && state != 10 || type == 3 && (key == 15 || key == 1)) {
            closeOverlay();
        }

    }

    public static void drawOverlay(Graphics graphics) {
        if(overlayActive) {
            drawScreen(graphics);
        }

    }

    public static void closeOverlay() {
        state = overlayReturnState;
        overlayActive = false;
        GameCore.setMode(GameCore.currentMode);
        setSoftKeys(27, 0, 9, 0);
    }

    /**
     * The width loses one eighth; for example 240 becomes 210. The height loses two and a half
     * font heights; for example 300 with a font height of 16 becomes 260.
     */
    public static void layoutDialog() {
        dialogWidth = PanelFactory.defaultWidth - (PanelFactory.defaultWidth >> 3);
        dialogHeight = PanelFactory.defaultHeight - (Platform.getFontHeight() << 1) - (Platform.getFontHeight() >> 1);
        panels[4].setSize(dialogWidth, dialogHeight);
        panels[4].reflow();
    }

    public static void hideDialog() {
        dialogActive = false;
    }

    public static void paintDialog(Graphics graphics) {
        if(dialogActive) {
            int width = dialogWidth;
            int height = dialogHeight;
            int x = Platform.getWidth() - width >> 1;
            int y = Platform.getHeight() - height >> 1;
            graphics.setColor(11712334);
            Panel.fillGradient(graphics, x, y, width, height, 16043373, 16051417, 4);
            GameView.drawFrame(graphics, x, y, width, height, 0);
            panels[4].paint(graphics, x, y);
        }

    }

    /**
     * Fire or command 15 dismisses the dialog and runs its callback.
     */
    public static void dispatchDialogKey(int type, int key) {
        if(dialogActive) {
            panels[4].handleKey(key, type);
            int mapped = Platform.mapKey(key);
            if(type == 0 && mapped == 53 || type == 3 && key == 15) {
                closeDialogAndResume();
            }
        }

    }

    public static void dispatchDialogTick(int delta) {
        if(dialogActive) {
            panels[4].tick(delta);
        }

    }

    /**
     * Puts the game in mode 4. In game mode 2 the dialog is not shown, but the callback still runs
     * at once through closeDialogAndResume.
     */
    public static void openDialog(int textId, int firstArg, int secondArg, int extra) {
        dialogArg1 = firstArg;
        dialogArg2 = secondArg;
        if(GameCore.tutorialMode) {
            GameCore.tutorialPaused = true;
        }

        GameCore.setMode(4);
        if(GameCore.gameMode == 2) {
            closeDialogAndResume();
            return;
        }

        dialogActive = true;
        panels[4].setItem(0, 1, Platform.getText(textId), (Image[])null, 0);
        panels[4].setSize(dialogWidth, dialogHeight);
        panels[4].activate();
        setSoftKeys(15, 0, -1, -1);
    }

    /**
     * Reports the stored arguments, restores the saved mode, then chooses soft keys. A tutorial
     * gets key 14. A cleared level in level state 3 with sub-state 1 at 5 or 6 gets keys 9 and 27.
     * Anything else gets key 9 alone.
     */
    private static void closeDialogAndResume() {
        GameCore.onDialogClosed(dialogArg1, dialogArg2);
        GameCore.setMode(GameCore.currentMode);
        if(GameCore.tutorialMode) {
            GameCore.tutorialPaused = false;
        }

        dialogActive = false;
        if(!GameCore.tutorialMode) {
            if(GameCore.levelStates[GameCore.currentLevel] == 3 && GameCore.levelCleared[GameCore.currentLevel] && (GameCore.subStates[1] == 5 || GameCore.subStates[1] == 6)) {
                Platform.clearSoftKeys();
                setSoftKeys(9, 0, 27, 0);
                return;
            }

            Platform.clearSoftKeys();
            setSoftKeys(-1, -1, 9, 0);
            return;
        }

        Platform.clearSoftKeys();
        Platform.addSoftKey(14, 3);
    }
}
