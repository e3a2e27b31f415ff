/*
 * Runs the menu and map layer of the game. It owns a table of Menu widgets indexed by screen
 * number, the sprite table, a fixed-point camera over the world and the list panels shown on the
 * map. Loading happens through repeated loadStep calls, and the last of these builds the widgets
 * and picks the first screen. Each update applies the screen held in nextScreen through
 * changeScreen, then advances a camera flight, the current widget (screens below 1000) or a map or
 * intro state (1000 to 1005), and paint draws the matching view. Requests for the outer game go
 * into pendingState and come back out as update's return value.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * Below 1000 this indexes widgets; 1000 to 1005 are world-view states run by updateState; -1
     * means nothing is shown, and onKeyEvent then drops keys. update sets it to -1 after handing
     * most outer states to the caller, so only a new nextScreen brings a menu back.
     */
    public int currentScreen = -1;
    /**
     * Handlers set this instead of switching screens directly; the next update passes it to
     * changeScreen and clears it to -1. While it is set, onKeyEvent and paint return at once, so
     * no key reaches a screen that is about to be replaced.
     */
    public int nextScreen = -1;
    /**
     * Screen saved by suspend; command 15 on the suspend screen 99 returns to it.
     */
    public int lastScreen;
    /**
     * Read by changeScreen: when true, the target widget is not reset. Back (command 5), command
     * 15 and the share action on screen 74 set it. Any widget action clears it, and so does
     * changeScreen, except on screen 78 or while activeState is 2.
     */
    private boolean keepWidgetState;

    /**
     * Full value of transitionProgress. moveCamera adds delta on each update, or twice delta
     * during a flight to a creature, so a slide lasts 1024 delta units, or 512 during a flight.
     */
    private static final int S_CAMERA_SLIDE = 1024;
    /**
     * Static sprite table indexed by sprite id 0 to 231, shared with DCDots.player at loadStep
     * step 0. An entry stays null until loadStep loads it, and releaseSprites nulls it again.
     */
    public static Sprite[] sprites;
    /**
     * Load state per sprite id: 0 not wanted, 1 requested, 4 requested late, 2 loaded after 1, 5
     * loaded after 4. releaseSprites frees state 2 only, so sprites requested through
     * requestLateSprite survive a release.
     */
    private byte[] spriteState;
    /**
     * Indexed by the star count when the status progress bar is drawn (stars below 5). Entries 1
     * to 4 are 28500, 48000, 60000 and 120000. They are used for a registered world outside mode
     * 1; timeLimits is used otherwise.
     */
    public static int[] scoreLimits = { 0, 7125 * 4, 8000 * 6, 10000 * 6, 12000 * 10 };
    /**
     * Same indexing as scoreLimits: 2700, 4500, 5600 and 11100 for stars 1 to 4.
     */
    public static int[] timeLimits = { 0, 900 * 3, 750 * 6, 700 * 8, 925 * 12 };
    /**
     * Titles for listPanels; only indices 0 to 4 get text, and the rest stay null.
     */
    private String[] menuLabels;
    /**
     * Map navigation tables indexed by focusIndex 0 to 4, giving the next focus for the left,
     * right, up and down keys. From focus 0, left gives 3, right 4, up 2 and down 1. In game mode
     * 1 a result of 1 is passed through the same table again, so focus 1 is skipped: down from 0
     * lands on downNav[1], which is 2.
     */
    private static final byte[] leftNav = { 3, 3, 3, 4, 0 };
    private static final byte[] rightNav = { 4, 4, 4, 0, 3 };
    private static final byte[] upNav = { 2, 0, 1, 2, 2 };
    private static final byte[] downNav = { 1, 2, 0, 1, 1 };
    /**
     * Focused map spot, and the list panel shown for it. Keys on screen 1001 move it among 0 to 4,
     * routeFocusedAction can set 8 or 10 through openMap, and screen 1002 sets 11 for the creature
     * panel. Many menus also pass it to openMap when they close.
     */
    private int focusIndex;
    /**
     * Twice the box height of list panel 0, set in buildListPanels. When listScroll equals this
     * value, the list panel has slid fully out below the screen.
     */
    private static int scrollMax;
    /**
     * Progress of the current camera slide: 0 at the start and S_CAMERA_SLIDE at the target.
     */
    private int transitionProgress;
    /**
     * Camera centre in MathUtil fixed point; paintWorld centres the view on it. It is converted
     * with fromFixed when a new slide starts.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Slide endpoints in fixed point, set by startCamera and blended in moveCamera.
     */
    private int targetCameraX;
    private int targetCameraY;
    private int startCameraX;
    private int startCameraY;
    /**
     * Request for the outer game layer. update copies it into activeState, clears it and returns
     * it once; on the next update the cleared value differs again, so activeState falls back to 0.
     * A request of 5 is therefore returned by one update and 0 by the next.
     */
    private int pendingState = 0;
    /**
     * Last state handed out by update; onKeyEvent drops menu keys while it is 21.
     */
    private int activeState = 0;
    /**
     * One Menu per screen number 0 to 106. The build methods fill the slots, many of them
     * depending on the online, share, store and portal flags, so some slots stay null.
     */
    private Menu[] widgets;
    /**
     * Pixels taken off a panel's width and height while it opens; panel contents are painted only
     * when this is 0.
     */
    private int growOffset;
    private boolean growing;
    /**
     * 1 when the left key (52) started a category slide, -1 for the right key (54), 0 when idle.
     * slideOffset counts down by 35 per update until it reaches 0.
     */
    private int slideDirection;
    private int slideOffset;
    /**
     * Category screen sliding out, painted next to the incoming one.
     */
    private int previousScreen;
    /**
     * bgImage is passed to the world loader, and overlayImage is tiled over the world behind menu
     * screens. Both are static and survive reset, but releaseSprites clears them.
     */
    private static Image bgImage;
    private static Image overlayImage;
    /**
     * Answers in the current round that matched the creature's stored value. The count is added to
     * the player's score when the result screen is confirmed.
     */
    private int correctCount;
    /**
     * Creature browsed on screen 1002, from 0 to creatureCount - 1, wrapping at both ends. After a
     * flight, creature 0 gets greeting screen 1 and the others get screen 0.
     */
    private int selectedItem;
    /**
     * Current question index into Creature.questionTextIds, or -1 when no question is left.
     */
    private int questionIndex;
    /**
     * Default widget size, set in the constructor: 28 pixels narrower than the screen and 56
     * shorter than the area above the bar.
     */
    public static int menuWidth, menuHeight;
    private int hudOffset;
    /**
     * itemNames gives one row per entry on screen 67, except the world owner. A row's action is
     * its index j, and that index also selects itemDescriptions[j] for request 9.
     */
    public String[] itemNames;
    public String[] itemDescriptions;
    /**
     * True when the creature is flipped; focusCreature then aims the camera a third of the screen
     * to its left instead of its right.
     */
    private boolean flipped;
    /**
     * Answer delay in delta units: -1 when idle, 1500 after an answer on screen 5 or 6.
     * updateScreen counts it down, holding it while the suspend screen 99 is shown, and judges the
     * answer once it drops below 0.
     */
    private int timer = -1;
    private int givenAnswer;
    /**
     * Arguments for the request in pendingState, written by the same handler. For example, the
     * login on screen 83 writes both of its fields before asking for state 7.
     */
    public String[] pendingArgs = new String[3];
    /**
     * For categories 0 to 4, the row on screens 11 to 15 that carries the selected icon (sprite
     * 200), so that a new choice can move the icon.
     */
    private int[] lastLevelIndex;
    /**
     * Resource id per sprite index, read from the data stream at step 0; index 0 is not read and
     * stays 0. An entry of 0 or -1 means there is no sprite, and loadStep skips it.
     */
    private int[] resourceIds;
    /**
     * Intro path in tile units, multiplied by 24 and 12, the tile size paintWorld uses for the
     * world bounds. Point 0 is the start, and points 1 to 3 are visited in turn.
     */
    private static final int[][] cameraPoints = { { 23, 21 }, { 19, 23 }, { 13, 25 }, { 9, 26 } };
    /**
     * stepCount is the index of the current cameraPoints target; elapsed counts delta units on the
     * intro screens 1003 to 1005.
     */
    private int stepCount;
    private int elapsed;
    /**
     * Panels shown at the foot of the map, one per focusIndex: 15 slots, of which 14 are built.
     */
    private Menu[] listPanels;
    /**
     * Welcome panel drawn from the top of the screen while overlayActive is set and no menu screen
     * is current; overlayTimer counts down in delta units and ends it.
     */
    private Menu overlayWidget;
    private boolean overlayActive;
    private int overlayTimer;
    /**
     * Two marker bytes per world object row, taken from the world. A value of 1 or 2 selects
     * sprite 203 or 204, and any other non-zero value selects sprite 205.
     */
    private byte[] markers;
    /**
     * Questions asked in this round; nextQuestion stops after 5.
     */
    private int questionTries;
    /**
     * Name entered on screen 77, set together with request 6.
     */
    public static String newCafeName;
    /**
     * Screen to return to when Back is chosen on the login screen 101; it is set whenever a
     * request is redirected to 101.
     */
    private int loginReturnScreen;
    /**
     * Limits DCDots.visitCount to one increment per MenuScreen, on the first entry to the map of a
     * registered world.
     */
    private boolean visitCounted;
    /**
     * Set when screen 93 is reached from prompt 102, so that Back on 93 returns to 102 instead of
     * 82.
     */
    private boolean fromValidationPrompt;
    /**
     * Category screen, 11 to 15, that opened the locked notice 104.
     */
    private int lockedReturnScreen;
    /**
     * Label of the extra softkey on message screen 8, and what command 102 then does: 5 requests
     * state 5, 6 starts state 6 in mode 0, 25 opens DCDots.newsUrl, and -1 does nothing.
     */
    private String pendingMessage;
    private int pendingAction;
    /**
     * Delta time since the current panel started opening; updateSlide reads it.
     */
    private int growElapsed;
    /**
     * True during the camera flight to a creature started by focusCreature. While it is set,
     * update runs only the flight, onKeyEvent ignores keys on screen 1002, and paint draws the
     * world without menus.
     */
    private boolean moving;
    /**
     * Set by a select key on map screen 1001 and handled in the next updateState, so routing
     * happens during update rather than inside the key callback.
     */
    private static boolean selectRequested;
    /**
     * Height of the HUD band in paintHudBar: half the player's height plus 5.
     */
    private int hudHeight;
    /**
     * False until a new player has seen the tips screens 43 and 44; decides whether screen 1004
     * leads to the tips or to the map.
     */
    public boolean tipsShown = true;
    /**
     * Pixels by which the list panel is pushed below its rest position: 0 means fully shown and
     * scrollMax means hidden. paintList moves it by 10 on each call.
     */
    private int listScroll;
    /**
     * When set and online, routeFocusedAction sends focus 3 once to the first-time screen 76 and
     * then clears it.
     */
    public static boolean firstTime;
    /**
     * Lets buildMessageOverlay try the alert hint once; it is cleared on the first online visit.
     */
    public static boolean pendingHint = true;
    /**
     * menuFont is set on the item screens made by createItemScreen, on help, on the category
     * screens and on the suspend screen.
     */
    public static TextFont textFont;
    public static TextFont menuFont;
    /**
     * Static, so it is shared by every MenuScreen.
     */
    private static boolean backdropPending = true;

    /**
     * Widget sizes depend only on the screen size and bar height, so they are computed once here
     * and shared by the static builders.
     */
    public MenuScreen() {
        menuWidth = Device.getWidth() - 28;
        menuHeight = (Device.getHeight() - Device.getBarHeight()) - 56;
    }

    /**
     * Marks the sprites the menus, HUD and map need; Creature.requestSprites receives this
     * instance first. It must run after loadStep step 0 has allocated spriteState. Ids 217, 224
     * and 228 go through requestLateSprite, so releaseSprites keeps them.
     */
    private void loadSprites() {
        Creature.requestSprites(this);
        requestSprite(3);
        requestSprite(208);
        requestSprite(199);
        requestSprite(200);
        requestSprite(201);
        requestSprite(202);
        requestSprite(203);
        requestSprite(204);
        requestSprite(205);
        requestSprite(211);
        requestSprite(212);
        requestSprite(209);
        requestSprite(210);
        requestSprite(213);
        requestSprite(214);
        requestSprite(219);
        requestSprite(218);
        requestSprite(227);
        requestLateSprite(217);
        requestSprite(226);
        requestSprite(223);
        requestSprite(222);
        requestLateSprite(224);
        requestSprite(220);
        requestSprite(216);
        requestSprite(215);
        requestSprite(221);
        requestSprite(225);
        requestLateSprite(228);
        requestSprite(229);
        // The status screen's stars and progress bar.
        requestSprite(206);
        requestSprite(207);
        requestSprite(230);
        requestSprite(231);
    }

    /**
     * Runs while screen 1000 is current and picks at most one message to show before the map. The
     * order is the alert hint, then fresh news, then a registration prompt on a coin flip, then a
     * random tip. A found message fills widget 8 and moves to screen 8; with none, the map opens
     * at spot 0. Because nextScreen is set either way, update leaves screen 1000 before calling
     * this again.
     */
    private void buildMessageOverlay() {
        String s = null;
        pendingMessage = null;
        pendingAction = -1;
        if (DCDots.onlineEnabled && DCDots.gameMode != 1) {
            // Tried once per session through pendingHint and once per world through hintShown.
            // When no alert is waiting, the world's alert is set to false instead.
            if (pendingHint && !DCDots.world.hintShown) {
                if (DCDots.world.hasAlert(true)) {
                    s = Device.getText(373);
                    pendingMessage = Device.getText(236);
                    pendingAction = 5;
                } else {
                    DCDots.world.setAlert(false);
                }
                DCDots.world.hintShown = true;
            }
            pendingHint = false;
        }
        // hasNews is cleared here, so a news item takes this branch once; it can still return
        // through the random branch while showNews is set.
        if (s == null && DCDots.hasNews) {
            DCDots.hasNews = false;
            s = DCDots.newsText;
            if (DCDots.newsButton != null) {
                pendingMessage = DCDots.newsButton;
                pendingAction = 25;
            }
        }
        // Offered to a player with a profile whose world is not registered, on half of the random
        // draws.
        if (DCDots.onlineEnabled && s == null && DCDots.player.hasProfile()
                && DCDots.gameMode != 1 && !DCDots.world.isRegistered()
                && MathUtil.random() % 2 == 0) {
            s = Device.getText(498);
            pendingMessage = Device.getText(220);
            pendingAction = 6;
        }
        if (s == null) {
            // For r from 0 to 8: 0 is the store tip, 1 the share tip (text 490 while
            // world.pendingCount is above 0), 2 to 4 news, 5 a tip for registered worlds, and 6
            // and 7 general tips. An r of 8, or an unmet condition, leaves s null, and the map
            // opens.
            int r = MathUtil.random() % 9;
            if (DCDots.storeEnabled && r == 0) {
                s = Device.getText(489);
            } else if (DCDots.onlineEnabled && DCDots.world.isRegistered() && DCDots.shareEnabled && r == 1) {
                if (DCDots.world.pendingCount > 0) {
                    s = Device.getText(490);
                } else {
                    s = Device.getText(491);
                }
            } else if (DCDots.showNews && r >= 2 && r <= 4) {
                s = DCDots.newsText;
                if (DCDots.newsButton != null) {
                    pendingMessage = DCDots.newsButton;
                }
            } else if (DCDots.onlineEnabled && DCDots.world.isRegistered() && r == 5) {
                s = Device.getText(495);
            } else if (r == 6) {
                s = Device.getText(494);
            } else if (r == 7) {
                s = Device.getText(493);
            }
        }
        // An empty string counts as no message.
        if (s != null && s.length() > 0) {
            // A non-empty player name is given a leading space before formatting; an empty name
            // goes in unchanged.
            String name = DCDots.player.name;
            if (DCDots.player.name != null && DCDots.player.name.length() > 0) {
                name = (new StringBuffer()).append(" ").append(name).toString();
            }
            s = Device.format(s, new String[] { name });
            // Widget 8 is rebuilt for each message. Command 14 on it opens the map at spot 0. With
            // a pendingMessage, command 102 takes the left softkey under that label and command 14
            // moves to the right.
            widgets[8] = createMenu(2, 1, -1);
            widgets[8].addItem(0, 1, s, null, 0);
            widgets[8].setSoftkey(14, 0);
            if (pendingMessage != null) {
                Device.setCommandLabel(102, pendingMessage);
                widgets[8].setSoftkey(102, 0);
                widgets[8].setSoftkey(14, 1);
            }
            widgets[8].setSize(
                    menuWidth,
                    Device.getHeight() >> 1);
            nextScreen = 8;
        } else {
            openMap(0, false);
        }
    }

    /**
     * Fills the widget table: which is -1 for everything, or a group number for one builder. The
     * table is reallocated first, so any call drops earlier widgets, and with a single group only
     * that group and the unconditional screens below exist afterward. The builders read sprites,
     * so this must follow sprite loading, as it does in loadStep's last step.
     */
    public final void buildScreens(int which) {
        widgets = new Menu[107];
        if (which == -1 || which == 2) {
            buildRankScreen();
        }
        if (which == -1 || which == 4) {
            buildSelectScreen();
        }
        if (which == -1 || which == 1) {
            buildHudScreen();
        }
        if (which == -1 || which == 3) {
            buildMainScreen();
        }
        if (which == -1 || which == 6) {
            buildOptionsScreen();
        }
        if (which == -1 || which == 5) {
            buildLevelSelect();
        }
        if (which == -1 || which == 7) {
            buildHelpScreen();
        }
        // Profile screens are built only for a player without a profile.
        if (!DCDots.player.hasProfile() && widgets[36] == null) {
            buildNameScreen();
        }
        // Quit confirmation 46: command 2 saves and quits, and command 7 returns to the main menu
        // 74.
        widgets[46] = createItemScreen(
                261, 262, null, 2, 7);
        if (DCDots.onlineEnabled) {
            widgets[21] = createItemScreen(379,
                    378, null, 1, 0);
            if (!DCDots.world.isRegistered() || DCDots.gameMode == 1) {
                widgets[40] = createItemScreen(
                        382, 383, null, 2, 7);
                widgets[41] = createItemScreen(
                        382, 384, null, 2, 7);
            }
        }
        widgets[65] = createItemScreen(480,
                -1, null, 1, 0);
        // Main menu 74. idx numbers its rows in order, reaching the eight rows createMenu allows
        // when every optional row is present. Row actions are either screen numbers (78, 75, 17)
        // or codes handled in updateScreen's case 74 (518, 508, 1001, 507, 502).
        int idx = 0;
        if (DCDots.portalMode) {
            widgets[74] = createMenu(0, 8, 496);
        } else {
            widgets[74] = createMenu(0, 8, -1);
        }
        if (DCDots.portalMode) {
            String s;
            Sprite icon = sprites[226];
            if ((s = Device.getPlatform().getMenuLabel()) != null) {
                widgets[74].addSpriteItem(idx++, 0, s, icon, 518);
            }
        }
        if (DCDots.portalMode) {
            widgets[74].addSpriteItem(idx++, 0,
                    Device.getText(497), sprites[220], 508);
        } else {
            widgets[74].addSpriteItem(idx++, 0,
                    Device.getText(342), sprites[220], 508);
        }
        widgets[74].addSpriteItem(idx++, 0,
                Device.getText(350), sprites[218], 1001);
        if (DCDots.storeEnabled) {
            widgets[74].addSpriteItem(idx++, 0,
                    Device.getText(243), sprites[226], 507);
        }
        if (DCDots.shareEnabled) {
            widgets[74].addSpriteItem(idx++, 0,
                    Device.getText(248), sprites[225], 502);
        }
        widgets[74].addSpriteItem(idx++, 0,
                Device.getText(259), sprites[216], 78);
        widgets[74].addSpriteItem(idx++, 0,
                Device.getText(399), sprites[223], 75);
        widgets[74].addSpriteItem(idx, 0,
                Device.getText(347), sprites[219], 17);
        // The height leaves room for the bar and for the logo, which paintScreen draws above this
        // menu.
        widgets[74].setSize(menuWidth - 30,
                (Device.getHeight() - DCDots.logo.getHeight()) - 10 - 8
                        - Device.getBarHeight());
        widgets[74].setSoftkey(0, 0);
        widgets[74].setSoftkey(6, 1);
        if (DCDots.onlineEnabled) {
            widgets[42] = createItemScreen(
                    428, 429, null, 12, 13);
        } else {
            widgets[42] = createItemScreen(
                    428, 430, null, 12, 13);
        }
        widgets[43] = createItemScreen(431,
                432, null, 12, 0);
        widgets[44] = createItemScreen(433,
                434, null, 1, 0);
        // First-time online screens: 76 offers setup, and 77 takes a name, whose action 504
        // requests state 6 with newCafeName.
        if (DCDots.onlineEnabled && firstTime) {
            widgets[76] = createItemScreen(420,
                    421, null, 2, 7);
            widgets[77] = createMenu(0, 2, 423);
            widgets[77].addField(0, 0, "", Device.getText(
                    469), null, 20, 0);
            widgets[77].addItem(1, 0,
                    Device.getText(468), null, 504);
            widgets[77].setSoftkey(1, 0);
            widgets[77].setSoftkey(5, 1);
            widgets[77].setSize(menuWidth, menuHeight);
        }
        if (DCDots.onlineEnabled) {
            widgets[19] = createItemScreen(419,
                    372, null, 2, 7);
            widgets[20] = createItemScreen(485,
                    371, null, 2, 7);
            widgets[100] = createItemScreen(529,
                    530, null, 1, 0);
            widgets[101] = createItemScreen(419,
                    532, null, 1, 5);
            widgets[102] = createItemScreen(501,
                    534, null, 2, 7);
            widgets[103] = createItemScreen(501,
                    275, null, 1, 0);
        }
        // Suspend screen 99: command 15 resumes lastScreen. The answer timer in updateScreen is
        // held while this screen is shown.
        widgets[99] = new Menu();
        widgets[99].init(1, 1, 3);
        widgets[99].addItem(0, 1,
                Device.getText(271), null, 0);
        widgets[99].setSize(menuWidth, menuHeight);
        widgets[99].setSoftkey(15, 0);
        widgets[99].setSoftkey(-1, 1);
        widgets[99].setFont(menuFont);
        if (DCDots.portalMode) {
            String s;
            // Setting 10 is treated as a link unless it equals "nolink"; only then does screen 70
            // get command 20, which opens it.
            if ((s = Device.getSetting(10)) != null && !s.equals("nolink")) {
                widgets[70] = createItemScreen(
                        244, 245, null, 20, 5);
            } else {
                widgets[70] = createItemScreen(
                        244, 258, null, 0, 5);
            }
        }
    }

    /**
     * Builds profile creation. Screen 36 explains, and screen 16 picks the type (action 501) and
     * the variant (action 500) on two choice rows. Online, it adds 90 for typing a name, 80 for
     * choosing between a new profile (16) and a login (83), and the login form 83, whose action
     * 509 sends state 7.
     */
    private void buildNameScreen() {
        widgets[36] = createItemScreen(380,
                381, null, 1, 5);
        widgets[16] = createMenu(0, 3, 334);
        widgets[16].addChoice(0, Device.getText(338), null,
                new String[] { Device.getText(339), Device.getText(340) }, null, 501);
        String options[] = {
                Device.getText(336),
                Device.getText(337) };
        // Screen 16 is half the height above the bar, and paintStatScreen anchors it at the
        // bottom, leaving the upper half for the HUD.
        int top = (Device.getHeight() - Device.getBarHeight()) >> 1;
        widgets[16].addChoice(1, Device.getText(335), null, options, null, 500);
        widgets[16].setSize(menuWidth, top);
        widgets[16].setSoftkey(4, 0);
        widgets[16].setSoftkey(10, 1);
        if (DCDots.onlineEnabled) {
            widgets[90] = createMenu(0, 1, 442);
            widgets[90].addField(0, 0, null,
                    Device.getText(422), null, 12, 0);
            widgets[90].setSize(menuWidth, menuHeight);
            widgets[90].setSoftkey(1, 0);
            widgets[90].setSoftkey(5, 1);
            widgets[80] = createMenu(0, 2, 428);
            widgets[80].addItem(0, 0,
                    Device.getText(435), null, 16);
            widgets[80].addItem(1, 0,
                    Device.getText(436), null, 83);
            widgets[80].setSize(menuWidth, menuHeight);
            widgets[80].setSoftkey(0, 0);
            widgets[80].setSoftkey(5, 1);
            widgets[83] = new Menu();
            widgets[83].init(0, 3, 0);
            widgets[83].setTitle(Device.getText(460), null, 1);
            widgets[83].addField(0, 0, "", Device.getText(422),
                    null, 12, 0);
            widgets[83].addField(1, 3, "", Device.getText(461),
                    null, 4, 0);
            widgets[83].addItem(2, 0,
                    Device.getText(460), null, 509);
            widgets[83].setSoftkey(0, 0);
            widgets[83].setSoftkey(5, 1);
            widgets[83].setSize(menuWidth,
                    Device.getHeight() - ((Device.getBarHeight() + 4) * 2));
            widgets[83].enableScroll();
        }
    }

    /**
     * Help screen 17. In portal mode, the template's placeholder gets a literal backslash and n
     * followed by text 586; otherwise it gets an empty string.
     */
    private void buildHelpScreen() {
        Menu o = new Menu();
        o.init(1, 3, 1);
        o.setTitle(Device.getText(347), null, 1);
        String text;
        if (DCDots.portalMode) {
            text = Device.format(Device.getText(348),
                    new String[] { (new StringBuffer()).append("\\n")
                            .append(Device.getText(586)).toString() });
        } else {
            text = Device.format(Device.getText(348),
                    new String[] { "" });
        }
        o.addItem(0, 1, text, null, 0);
        o.addItem(1, 1,
                Device.getText(349), null, 0);
        o.setFont(menuFont);
        o.setSoftkey(5, 1);
        o.setSize(menuWidth, menuHeight);
        widgets[17] = o;
    }

    /**
     * Builds the settings screen 78 (sound choice, language row, row 8 leading to confirmation
     * 37), confirmation 37 itself and the language list 79. The language row appears only when
     * there is more than one language.
     */
    private void buildLevelSelect() {
        Menu menuFirst = createMenu(0, 20, 259);
        addSoundToggle(menuFirst);
        if (Device.getLanguages().length > 1) {
            menuFirst.addSpriteItem(7, 0, Device.getText(266),
                    sprites[222], 79);
        }
        menuFirst.addSpriteItem(8, 0, Device.getText(267), sprites[228], 37);
        if (DCDots.onlineEnabled) {
            widgets[37] = createItemScreen(268, 269,
                    null, 2, 7);
        } else {
            widgets[37] = createItemScreen(268, 270,
                    null, 2, 7);
        }
        MathUtil.refresh();
        menuFirst.setSize(menuWidth, menuHeight);
        menuFirst.setSoftkey(0, 0);
        menuFirst.setSoftkey(5, 1);
        widgets[78] = menuFirst;
        // Language rows follow the order of Device.getLanguages, and updateScreen's case 79 uses
        // the selected row index as the language number.
        if (Device.getLanguages().length > 1) {
            String levels[][] = Device.getLanguages();
            widgets[79] = createMenu(0, levels.length, 266);
            widgets[79].setSoftkey(0, 0);
            widgets[79].setSoftkey(5, 1);
            for (int j = 0; j < levels.length; j++) {
                widgets[79].addItem(j, 0, levels[j][0], null,
                        101);
            }
            widgets[79].setSize(menuWidth, menuHeight);
        }
    }

    /**
     * Options screen 75: rows 0 to 6 come from the label and description pairs in entries, then
     * rows 10 to 12 open screens 23 to 25. Only the first 14 values of entries are read.
     */
    private void buildOptionsScreen() {
        widgets[75] = createMenu(0, 13, 399);
        int entries[] = { 9, 8, 11, 10, 13, 12, 15, 14, 17, 16, 19, 18, 21, 20, -2, -2, -2,
                -2, -2, -2 };
        // Row i uses entries[2i] as its label and entries[2i+1] as its description. For i = 2 that
        // gives label 11, text 10 and widget 28.
        for (int i = 0; i < 7; i++) {
            addOptionEntry(i, entries[i << 1], entries[(i << 1) | 1]);
        }
        widgets[75].addSpriteItem(10, 0, Device.getText(400),
                sprites[223], 23);
        if (DCDots.onlineEnabled) {
            widgets[23] = createItemScreen(400, 401, null, 0, 5);
        } else {
            widgets[23] = createItemScreen(400, 402, null, 0, 5);
        }
        if (DCDots.shareEnabled && DCDots.onlineEnabled) {
            widgets[75].addSpriteItem(11, 0, Device.getText(403), sprites[223], 24);
            widgets[24] = createItemScreen(403, 404, null, 0, 5);
        }
        if (DCDots.onlineEnabled) {
            widgets[75].addSpriteItem(12, 0, Device.getText(405), sprites[223], 25);
            widgets[25] = createItemScreen(405, 406, null, 0, 5);
        }
        widgets[75].setSize(menuWidth, menuHeight);
        widgets[75].setSoftkey(0, 0);
        widgets[75].setSoftkey(5, 1);
    }

    private void buildHudScreen() {
        widgets[22] = createItemScreen(343, 385, null, 12, 5);
        widgets[0] = createItemScreen(343, -1, null, 2, 7);
        widgets[0].setSize(menuWidth, Device.getHeight() >> 1);
        widgets[1] = createMenu(2, 1, 387);
        String m = Device.getText(388);
        String values[] = {
                (new StringBuffer()).append("").append(DCDots.player.name).toString(),
                (new StringBuffer()).append("").append(DCDots.player.getLabel()).toString()
        };
        String st = Device.format(m, values);
        widgets[1].addItem(0, 1, st, null, 0);
        widgets[1].setSoftkey(1, 0);
        widgets[1].setSize(menuWidth, Device.getHeight() >> 1);
        widgets[5] = createItemScreen(389, -1, null, 2, 7);
        widgets[5].setSize(menuWidth, Device.getHeight() >> 1);
        widgets[6] = createItemScreen(391, -1, null, 2, 7);
        widgets[6].setSize(menuWidth, Device.getHeight() >> 1);
        widgets[3] = createItemScreen(392, 393, null, 12, 28);
        widgets[3].setSize(menuWidth, Device.getHeight() >> 1);
        widgets[4] = createItemScreen(394, 395, null, 12, 28);
        widgets[4].setSize(menuWidth, Device.getHeight() >> 1);
        widgets[2] = createItemScreen(398, -1, null, 1, 0);
        widgets[2].setSize(menuWidth, Device.getHeight() >> 1);
        widgets[10] = createMenu(0, 2, 352);
        widgets[10].addField(0, 1, DCDots.player.getLabel(), Device.getText(
                364), null, 255, 1);
        widgets[10].setSize(menuWidth, Device.getHeight() >> 1);
        widgets[10].setSoftkey(1, 0);
        widgets[9] = createItemScreen(363, 366, null, 1, 0);
    }

    private void buildMainScreen() {
        widgets[45] = createItemScreen(345, 386, null, 12, 5);
        widgets[68] = createMenu(0, 8, 409);
        if (DCDots.onlineEnabled) {
            if (DCDots.shareEnabled && DCDots.gameMode != 1 && DCDots.world.isRegistered()) {
                widgets[68].addItem(0, 0,
                        Device.getText(353), null, 502);
            }
            if (DCDots.gameMode == 1) {
                if (Settings.accountId != null && Settings.accountId.length() > 0 || Settings.accountId == null) {
                    widgets[68].addItem(1, 0,
                            Device.getText(485), null, 41);
                }
            } else {
                widgets[68].addItem(1, 0,
                        Device.getText(357), null, 10);
                widgets[68].addItem(2, 0,
                        Device.getText(500), null, 513);
                widgets[98] = createItemScreen(
                        501, 516, null, 2, 7);
                widgets[94] = createItemScreen(
                        501, 510, null, 1, 0);
                widgets[95] = createItemScreen(
                        501, 511, null, 1, 0);
                widgets[97] = new Menu();
                widgets[97].init(0, 2, 0);
                widgets[97].setTitle(Device.getText(501),
                        null, 1);
                widgets[97].addItem(0, 0, Device.getText(512),
                        null, 93);
                widgets[97].addItem(1, 0, Device.getText(513),
                        null, 96);
                widgets[97].setSoftkey(0, 0);
                widgets[97].setSoftkey(5, 1);
                widgets[97].setSize(menuWidth, menuHeight);
                widgets[93] = new Menu();
                widgets[93].init(0, 3, 0);
                widgets[93].setTitle(Device.getText(501),
                        null, 1);
                widgets[93].addField(0, 2, Device.getSetting(8),
                        Device.getText(459), null, 12, 0);
                widgets[93].addItem(1, 0,
                        Device.getText(458), null, 510);
                widgets[93].setSoftkey(0, 0);
                widgets[93].setSoftkey(5, 1);
                widgets[93].setSize(menuWidth, menuHeight);
                widgets[96] = new Menu();
                widgets[96].init(0, 3, 0);
                widgets[96].setTitle(Device.getText(501),
                        null, 1);
                widgets[96].addField(0, 3, "",
                        Device.getText(461), null, 4, 0);
                widgets[96].addItem(1, 0,
                        Device.getText(458), null, 514);
                widgets[96].setSoftkey(0, 0);
                widgets[96].setSoftkey(5, 1);
                widgets[96].setSize(menuWidth, menuHeight);
                widgets[68].addItem(4, 0,
                        Device.getText(355), null, 504);
                widgets[68].addItem(5, 0,
                        Device.getText(354), null, 66);
                widgets[66] = createMenu(0, 2, 354);
                widgets[66].addField(0, 1, "",
                        Device.getText(359), null, 24, 0);
                widgets[66].setSoftkey(1, 0);
                widgets[66].setSoftkey(5, 1);
                widgets[66].addItem(1, 0,
                        Device.getText(354), null, 503);
                widgets[66].setSize(menuWidth, menuHeight);
                widgets[38] = createItemScreen(
                        361, 362, null, 2, 7);
                buildChoiceScreen();
            }
        }
        widgets[68].addItem(3, 0,
                Device.getText(356), null, 69);
        buildStatusScreen();
        if (DCDots.storeEnabled) {
            widgets[68].addItem(6, 0,
                    Device.getText(243), null, 507);
        }
        widgets[68].setSoftkey(0, 0);
        widgets[68].setSoftkey(5, 1);
        widgets[68].setSize(menuWidth, menuHeight);
    }

    /**
     * Adds row idx to screen 75 and its text screen 26 + idx, but only when the description text
     * is non-empty, so a row can be missing. Row 6 gets extra text 408 when online, and text 407
     * as well when sharing is on.
     */
    private void addOptionEntry(int idx, int labelId, int descId) {
        String s;
        if ((s = Device.getText(descId)) != null && s.length() > 0) {
            if (idx == 6) {
                if (DCDots.onlineEnabled) {
                    s = (new StringBuffer())
                            .append(s).append(Device.getText(408)).toString();
                }
                if (DCDots.onlineEnabled && DCDots.shareEnabled) {
                    s = (new StringBuffer())
                            .append(s).append(Device.getText(407)).toString();
                }
            }
            widgets[75].addSpriteItem(idx, 0, Device.getText(labelId), sprites[223], 26 + idx);
            widgets[26 + idx] = createItemScreen(labelId, -1, null, 0, 5);
            widgets[26 + idx].addItem(0, 1, s, null, 0);
            widgets[26 + idx].setSize(menuWidth, menuHeight);
        }
    }

    /**
     * Row 4 holds the sound choice: 0 when the sound mode is 0, otherwise 1. Action 102 on screen
     * 78 writes it back.
     */
    public static void addSoundToggle(Menu o) {
        o.addSpriteChoice(4, Device.getText(263), sprites[224], new String[] { Device.getText(264),
                Device.getText(265) }, null, 102);
        o.setChoice(4, Device.getSoundMode() == 0 ? 0 : 1);
    }

    /**
     * Builds a single-text screen. label is the title id, id the body text id (-1 leaves the body
     * to be added later), and args are format values. A softkey id of 0 leaves that side empty;
     * right goes in slot 1 and left in slot 0.
     */
    public static Menu createItemScreen(int label, int id, String args[],
            int left, int right) {
        Menu o = createMenu(1, 1, label);
        if (id != -1) {
            String s = Device.getText(id);
            if (args != null) {
                s = Device.format(s, args);
            }
            o.addItem(0, 1, s, null, 0);
        }
        o.setSize(menuWidth, menuHeight);
        o.setFont(menuFont);
        if (right != 0) {
            o.setSoftkey(right, 1);
        }
        if (left != 0) {
            o.setSoftkey(left, 0);
        }
        return o;
    }

    /**
     * Inventory screens: 85 is the hub, 48 lists the player's own items, and online, 86 lists
     * creatures that have items, each row opening 48 + i. Hub action 516 requests state 17 and 511
     * leads to the leaderboards.
     */
    public final void buildSelectScreen() {
        widgets[85] = createMenu(0, 5, 424);
        widgets[85].addItem(0, 0, Device.getText(486),
                null, 516);
        widgets[48] = buildItemScreen(0);
        if (DCDots.onlineEnabled) {
            widgets[85].addItem(1, 0,
                    Device.getText(426), null, 86);
            // Room for 2 plus creatureCount rows. Row 0 leads to screen 48, and creatures with no
            // counted items are skipped, which leaves gaps in the row numbers.
            widgets[86] = createMenu(0, 2 + DCDots.world.creatureCount, 0);
            widgets[86].setTitle(Device.getText(463), null, 1);
            widgets[86].addItem(0, 0, Device.getText(467),
                    null, 48);
            if (DCDots.world.isRegistered()) {
                for (int i = 1; i < DCDots.world.creatureCount; i++) {
                    if (DCDots.world.getCreature(i).sumCounts() <= 0) {
                        continue;
                    }
                    widgets[86].addItem(i, 0, DCDots.world
                            .getCreature(i).name, null, 48 + i);
                    widgets[48 + i] = buildItemScreen(i);
                }

            }
            widgets[86].setSoftkey(0, 0);
            widgets[86].setSoftkey(5, 1);
            widgets[86].setSize(menuWidth, menuHeight);
        } else {
            widgets[85].addItem(1, 0,
                    Device.getText(467), null, 48);
        }
        if (DCDots.onlineEnabled && DCDots.gameMode != 1) {
            widgets[85].addItem(2, 0,
                    Device.getText(462), null, 511);
        }
        widgets[85].setSoftkey(0, 0);
        widgets[85].setSoftkey(5, 1);
        widgets[85].setSize(menuWidth, menuHeight);
    }

    /**
     * Two passes over DCDots.tags. The first counts two rows per owned item (icon and text) and the
     * second adds them. Both read the same counts, so the row total set in init covers what the
     * second pass adds.
     */
    private static Menu buildItemScreen(int slot) {
        Menu screen = new Menu();
        int numRows = 2;
        if (DCDots.tags != null) {
            for (Enumeration e = DCDots.tags.keys(); e.hasMoreElements();) {
                Integer key = (Integer) e.nextElement();
                Vector data;
                if ((data = (Vector) DCDots.tags.get(key)) == null
                        || DCDots.world.getCreature(slot).getCount(key) <= 0) {
                    continue;
                }
                numRows++;
                numRows++;
            }
        }
        // One row more than numRows; with no items, the two base rows hold the empty notice.
        screen.init(2, numRows + 1, 0);
        if (slot == 0) {
            screen.setTitle(Device.getText(467), null, 1);
            // A numRows still at 2 means no item was counted, so screen 48 shows text 533 instead
            // of items.
            if (numRows == 2) {
                screen.addItem(0, 1, Device.getText(
                        533), null, 0);
            }
        } else {
            screen.setTitle(DCDots.world.getCreatureTitle(slot), null, 1);
        }
        if (DCDots.tags != null && numRows > 2) {
            int i = 0;
            Enumeration e = DCDots.tags.keys();
            while (e.hasMoreElements()) {
                Integer key = (Integer) e.nextElement();
                Vector data;
                if ((data = (Vector) DCDots.tags.get(key)) != null) {
                    // Each DCDots.tags value is a Vector of { name, icon index }. The icon row is
                    // added only when that icon exists.
                    String name = (String) data.elementAt(0);
                    int idx = ((Integer) data.elementAt(1)).intValue();
                    int count;
                    if ((count = DCDots.world.getCreature(slot).getCount(key)) > 0) {
                        if (DCDots.itemIcons[idx] != null) {
                            screen.addItem(i++, 1, "", DCDots.itemIcons[idx], 0);
                        }
                        String value = Device.getText(412);
                        String values[] = { name, (new StringBuffer()).append("")
                                .append(count).toString() };
                        String itemDesc = Device.format(value, values);
                        screen.addItem(i++, 1, itemDesc, null, 0);
                    }
                }
            }

        }
        screen.setSize(menuWidth, menuHeight);
        screen.setSoftkey(5, 1);
        return screen;
    }

    /**
     * Status screen 69: a title, a five-star strip, a progress bar while stars is below 5 and,
     * outside mode 1, the cafe code and command 29, which requests state 5.
     */
    private void buildStatusScreen() {
        widgets[69] = new Menu();
        widgets[69].init(1, 7, 1);
        if (DCDots.gameMode != 1) {
            widgets[69].setTitle(DCDots.world.ownerName, null, 1);
        } else {
            widgets[69].setTitle(Device.getText(476), null, 1);
        }
        int stars = DCDots.world.stars;
        Image image = null;
        Graphics g;
        (g = (image = Image.createImage((DCDots.starFull
                .getWidth() + 2) * 5,
                DCDots.starFull.getHeight() +
                        3)).getGraphics())
                .setColor(11712334);
        g.fillRect(0, 0, image.getWidth(),
                image.getHeight());
        // Stars with an index below stars are drawn full and the rest empty; x advances by one
        // star width plus 2 pixels.
        int x = DCDots.starFull.getAnchorX();
        for (int i = 0; i < 5; i++) {
            if (i < stars) {
                DCDots.starFull.draw(g, x, 0);
            } else {
                DCDots.starEmpty.draw(g, x, 0);
            }
            x += DCDots.starFull.getWidth() + 2;
        }

        widgets[69].addItem(2, 1, null,
                new Image[] { image }, 0);
        if (stars < 5) {
            widgets[69].addItem(3, 1,
                    Device.getText(473), null, 0);
            Image barImage = Image.createImage(DCDots.barBack
                    .getWidth() + 2,
                    DCDots.barBack.getHeight() +
                            3);
            int scoreAmount = DCDots.world.getScore();
            // time is the score gained above the world's base score. The bar shows what remains of
            // the limit: with barWidth 100, a limit of 2700 and time 900, length is 100 * 1800 /
            // 2700 = 66, and the clip leaves that many pixels of the front sprite visible.
            int time = scoreAmount - DCDots.world.baseScore;
            int length;
            if (DCDots.gameMode == 1 || !DCDots.world.isRegistered()) {
                length = (DCDots.barWidth * (timeLimits[stars] - time))
                        / timeLimits[stars];
            } else {
                length = (DCDots.barWidth * (scoreLimits[stars] - time))
                        / scoreLimits[stars];
            }
            Graphics barGraphics;
            (barGraphics = barImage.getGraphics()).setColor(11712334);
            barGraphics.fillRect(0, 0, barImage.getWidth(),
                    barImage.getHeight());
            DCDots.barBack.draw(barGraphics, DCDots.barBack.getAnchorX(), 0);
            barGraphics.setClip(0, 0, length,
                    DCDots.barBack.getHeight());
            DCDots.barFront.draw(barGraphics, DCDots.barBack.getAnchorX(), 0);
            widgets[69].addItem(4, 1, null,
                    new Image[] { barImage }, 0);
        }
        if (DCDots.gameMode != 1) {
            String value = Device.getText(472);
            String values[] = { DCDots.world.cafeCode };
            String cafeText = Device.format(value, values);
            widgets[69].addItem(5, 1, cafeText, null, 0);
            widgets[69].addItem(6, 1,
                    Device.getText(587), null, 0);
            widgets[69].setSoftkey(29, 0);
        }
        widgets[69].setSoftkey(5, 1);
        widgets[69].setSize(menuWidth, menuHeight);
    }

    /**
     * Visit list 67: one row per itemNames entry except the world owner, then action 89 and action
     * 505 in the last two rows; the owner's row number stays empty. Screen 89 takes a typed name,
     * submitted with action 504.
     */
    private void buildChoiceScreen() {
        int length = 2;
        if (itemNames != null) {
            length = 2 + itemNames.length;
        }
        widgets[67] = createMenu(0, length, 365);
        if (itemNames != null) {
            for (int j = 0; j < itemNames.length; j++) {
                if (!itemNames[j].equals(DCDots.world.ownerName)) {
                    widgets[67].addItem(j, 0,
                            itemNames[j], null, j);
                }
            }

        }
        widgets[67].addItem(length - 2, 0, Device.getText(370), null, 89);
        widgets[67].addItem(length - 1, 0, Device.getText(471),
                null, 505);
        widgets[67].setSoftkey(0, 0);
        widgets[67].setSoftkey(5, 1);
        widgets[67].setSize(menuWidth, menuHeight);
        widgets[89] = createMenu(0, 2, -1);
        widgets[89].setTitle(Device.getText(468), null, 1);
        widgets[89].addField(0, 0, "",
                Device.getText(469), null, 24, 0);
        widgets[89].addItem(1, 0,
                Device.getText(468), null, 504);
        widgets[89].setSoftkey(0, 0);
        widgets[89].setSoftkey(5, 1);
        widgets[89].setSize(menuWidth, menuHeight);
    }

    /**
     * Category screens 11 to 15, one per item category from getItemCategory. Within each category,
     * rows follow table order, and each row's action is the item index. lastLevelIndex records the
     * row of the item in the player's slot for that category.
     */
    private void buildRankScreen() {
        if (lastLevelIndex == null) {
            lastLevelIndex = new int[5];
        }
        int rankCounts[] = new int[5];
        for (int j = 11; j < 16; j++) {
            widgets[j] = createMenu(0, 15, 0);
            widgets[j].setFont(menuFont);
            widgets[j].setTitle(Creature.nameOf(j - 11), null, 1);
        }

        for (int i = 0; i < Creature.tableSize(); i++) {
            String name;
            int rank;
            if ((name = DCDots.player.getItemName(i)).length() <= 0) {
                continue;
            }
            rank = DCDots.player.getItemCategory(i);
            // Incremented before use, so row numbers start at 1.
            rankCounts[rank] = rankCounts[rank] + 1;
            // Indices up to and including previousIndex() are available. Later ones get the
            // lock sprite and item state 1, and choosing one opens screen 104 instead.
            if (i > DCDots.player.previousIndex()) {
                widgets[11 + rank].addSpriteItem(rankCounts[rank], 0, name, sprites[201], i);
                widgets[11 + rank].setItemState(rankCounts[rank], 1);
            } else {
                // Flagged items get sprite 202, and changeScreen clears the flags when the
                // category is left. Otherwise sprite 200 marks the item in the player's slot, and
                // other rows have no icon.
                if (Creature.isFlagged(i)) {
                    widgets[11 + rank]
                            .addSpriteItem(rankCounts[rank], 0, name, sprites[202], i);
                } else {
                    boolean selected;
                    if (selected = DCDots.player.getSlot(rank) == i) {
                        lastLevelIndex[rank] = rankCounts[rank];
                    }
                    widgets[11 + rank].addSpriteItem(rankCounts[rank], 0, name, selected ? sprites[200]
                            : null, i);
                }
            }
        }

        for (int j = 11; j < 16; j++) {
            int top = (Device.getHeight() - Device.getBarHeight()) >> 1;
            widgets[j].setSize(menuWidth, top);
            widgets[j].setSoftkey(0, 0);
            widgets[j].setSoftkey(10, 1);
        }

        widgets[104] = createItemScreen(
                487, 488, null, 0, 5);
    }

    /**
     * titleId is a text id for the title; -1 gives an untitled menu.
     */
    public static Menu createMenu(int align, int rows, int titleId) {
        Menu o;
        (o = new Menu()).init(align, rows, 0);
        if (titleId != -1) {
            o.setTitle(Device.getText(titleId), null, 1);
        }
        return o;
    }

    /**
     * Number of loadStep steps: 0 to 2 prepare, 3 to 234 load sprite indices 0 to 231, and 235
     * builds the screens, after which loadStep returns 236.
     */
    public static int getSpriteCount() {
        return 236;
    }

    /**
     * Runs load step p and returns the step to run next. Step 0 reads the resource table and marks
     * the wanted sprites, 1 loads the two images, 2 loads the world and marks its object sprites,
     * each step from 3 to 234 loads at most one sprite, and the last step builds the widgets and
     * picks the first screen. The returned step can skip past sprites that have no resource.
     */
    public final int loadStep(int p) {
        if (p == 0) {
            if (sprites == null) {
                sprites = new Sprite[232];
            }
            DCDots.player.sprites = sprites;
            // The stream holds one int per sprite index from 1 to 231.
            DataInputStream dis = Device.openStream(
                    589859);
            try {
                resourceIds = new int[232];
                spriteState = new byte[232];
                for (int y = 1; y < 232; y++) {
                    resourceIds[y] = dis.readInt();
                }

                dis.close();
            } catch (IOException ex) {
            }
            for (int y = 0; y < sprites.length; y++) {
                if (spriteState[y] == 3) {
                    sprites[y] = null;
                    spriteState[y] = 0;
                }
            }

            loadSprites();
        } else if (p == 1) {
            if (bgImage == null) {
                bgImage = Device.loadImage(327681);
            }
            if (overlayImage == null) {
                overlayImage = Device.loadImage(262176);
            }
        } else if (p == 2) {
            DCDots.world.load(sprites, bgImage);
            markers = DCDots.world.markers;
            int cells[][] = DCDots.world.objects;
            // The world has 110 object rows; each non-empty type marks its sprite so that a sprite
            // step loads it.
            for (int y = 0; y < 110; y++) {
                if (cells[y][0] != 0) {
                    requestSprite(Stage.spriteIndex(cells[y][0]));
                }
            }

        } else if (p < getSpriteCount() - 1) {
            int y = p - 3;
            // entries without a resource are cleared and skipped
            while (resourceIds[y] == -1 || resourceIds[y] == 0) {
                p++;
                sprites[y] = null;
                y = p - 3;
                // At p = 3, y is 0 and resourceIds[0] is 0, so p moves to 4 and y to 1. If the
                // skip reaches the last step, 235 is returned, so the next call builds the
                // screens.
                if (p == getSpriteCount() - 1) {
                    return p;
                }
            }
            if (resourceIds[y] == -1) {
                sprites[y] = null;
            } else if (y == 200 || y == 219 || y == 218 || y == 227 || y == 217 || y == 226 || y == 223 ||
                    y == 222 || y == 224 || y == 220 || y == 216 || y == 215 || y == 221 || y == 228
                    || y == 229 || y == 225 || y == 201 || y == 202) {
                // Sprites that were not requested are not loaded. State 1 becomes 2 and state 4
                // becomes 5, which keeps the late marking that releaseSprites checks.
                if (spriteState[y] == 1 || spriteState[y] == 4) {
                    if (sprites[y] == null) {
                        short frames[] = Sprite.loadFrames(resourceIds[y]);
                        sprites[y] = new Sprite(new short[][] { frames, frames, frames }, y == 221);
                    }
                    if (spriteState[y] == 1) {
                        spriteState[y] = 2;
                    } else {
                        spriteState[y] = 5;
                    }
                }
            } else if (spriteState[y] == 1 || spriteState[y] == 4) {
                // The ids listed here (list arrows 209 to 212, markers 203 to 205, and 213 and
                // 214) are built with the flag set.
                boolean flag = y == 214 || y == 213 || y == 211 || y == 212 || y == 210 || y == 209 ||
                        y == 203 || y == 204 || y == 205;
                if (sprites[y] == null) {
                    sprites[y] = new Sprite(Sprite.loadFrames(resourceIds[y]), flag);
                }
                if (spriteState[y] == 1) {
                    spriteState[y] = 2;
                } else {
                    spriteState[y] = 5;
                }
            }
        } else {
            // HUD sizes follow the player's height: for a height of 40, hudHeight is 25.
            hudOffset = DCDots.player.getHeight() + 20;
            hudHeight = (DCDots.player.getHeight() >> 1) + 5;
            // Star and bar sprites are handed to DCDots before buildScreens, because the status
            // screen draws with them.
            DCDots.starFull = sprites[206];
            DCDots.starEmpty = sprites[207];
            DCDots.barBack = sprites[230];
            DCDots.barFront = sprites[231];
            DCDots.barWidth = DCDots.barBack == null ? 0 : DCDots.barBack.getWidth();
            buildScreens(-1);
            buildListPanels();
            // A target chosen earlier wins. Otherwise a player without a profile goes to the main
            // menu (74) with the tips not yet shown, and the rest go to the message screen (1000).
            if (nextScreen == -1) {
                if (!DCDots.player.hasProfile()) {
                    tipsShown = false;
                    nextScreen = 74;
                } else {
                    tipsShown = true;
                    nextScreen = 1000;
                }
            }
            // A world that still needs its intro overrides any chosen screen: 1005 for an online
            // player with a profile, otherwise 1003.
            if (DCDots.world.introPending) {
                if (DCDots.onlineEnabled && DCDots.player.hasProfile()) {
                    nextScreen = 1005;
                } else {
                    nextScreen = 1003;
                }
                overlayTimer = 0;
            } else {
                // Without an intro, the camera starts settled on spot 0 with focus 0. A registered
                // world also shows the welcome overlay for 10000 delta units.
                transitionProgress = S_CAMERA_SLIDE;
                focusIndex = 0;
                listPanels[focusIndex].reset();
                cameraX = MathUtil.toFixed(DCDots.world.getSpotX(0));
                cameraY = MathUtil.toFixed(DCDots.world.getSpotY(0));
                if (DCDots.world.isRegistered()) {
                    buildWelcomeOverlay();
                    overlayActive = true;
                    overlayTimer = 10000;
                }
            }
        }
        return p + 1;
    }

    /**
     * Creates the overlay only for a registered world: a title from text 482 with the owner name
     * and the star count, sized to the full screen. Otherwise overlayWidget keeps its previous
     * value.
     */
    public final void buildWelcomeOverlay() {

        if (DCDots.world.isRegistered()) {
            overlayWidget = new Menu();
            overlayWidget.init(1, 1, 1);
            String value = Device.getText(482);
            String values[] = { DCDots.world.ownerName, (new StringBuffer()).append("")
                    .append(DCDots.world.stars).toString() };
            String st = Device.format(value, values);
            overlayWidget.setTitle(st, null, 1);
            overlayWidget.setSize(Device.getWidth(), Device.getHeight());

        }
    }

    public final void buildListPanels() {

        menuLabels = new String[14];
        menuLabels[0] = Device.getText(342);
        menuLabels[2] = Device.getText(344);
        menuLabels[3] = Device.getText(345);
        menuLabels[4] = Device.getText(346);
        menuLabels[1] = Device.getText(343);
        // Panel width is two thirds of the screen, narrowed so that arrow sprite 211 fits on both
        // sides: on a 240-pixel screen with 20-pixel arrows that is min(160, 200) = 160. Without
        // that sprite it is the width less a sixteenth, 225 for 240.
        int width = 2 * (Device.getWidth() / 3);
        if (sprites[211] != null) {
            width = Math.min(width, Device.getWidth() - (sprites[211].getWidth() << 1));
        } else {
            width = Device.getWidth() - (Device.getWidth() >> 4);
        }
        // Only panels 0 to 4 get a label. Panel 11 is rebuilt untitled because showCreaturePanel
        // sets its title to the browsed creature.
        listPanels = new Menu[15];
        // Slot 14 is not built; the focus values set in this class are 0 to 4, 8, 10 and 11.
        for (int i = 0; i < 14; i++) {
            listPanels[i] = new Menu();
            listPanels[i].init(2, 1, 1);
            listPanels[i].setTitle(menuLabels[i], null, 1);
            listPanels[i].setSize(width, 100);
        }

        listPanels[11] = new Menu();
        listPanels[11].init(2, 1, 1);
        listPanels[11].setTitle("", null, 1);
        listPanels[11].setSize(width, 100);
        // listScroll starts at scrollMax, so the panel starts hidden and paintList slides it up 10
        // pixels per call.
        scrollMax = listPanels[0].boxHeight << 1;
        listScroll = scrollMax;
    }

    /**
     * Marks a sprite for loading, unless the id is 0 or out of range or the sprite already has a
     * state, so a loaded sprite is not requested again. It must follow step 0, which allocates
     * spriteState.
     */
    public final void requestSprite(int id) {
        if (id > 0 && id < 232) {
            if (spriteState[id] == 0) {
                spriteState[id] = 1;
            }
        }
    }

    /**
     * Like requestSprite, but state 4 lets the sprite outlive releaseSprites once it is loaded.
     */
    private void requestLateSprite(int id) {
        if (id > 0 && id < 232) {
            if (spriteState[id] == 0) {
                spriteState[id] = 4;
            }
        }
    }

    /**
     * Handles one key. cmd 0 is a key press, with k from Device.mapKey; cmd 3 is a command whose
     * type comes from getCommandType. On screens below 1000, keys go to the widget, apart from
     * category slides and the two name fields; screens 1001 to 1005 handle their keys here.
     */
    public final void onKeyEvent(int cmd, int key) {
        if (nextScreen != -1) {
            return;
        }
        int k = Device.mapKey(key);
        boolean select = false;
        boolean validKey = false;
        boolean backKey = false;
        // k 53 is select; below, 52, 54, 50 and 56 act as left, right, up and down.
        if (cmd == 0 && k == 53) {
            select = true;
        }
        // validKey is a select press with no binding in slot 1 of the key table; it confirms the
        // name fields on screens 90 and 10.
        if (select && Device.getKeyBinding(key, 1) == null) {
            validKey = true;
        }
        // Command type 0 counts as select, and types 2 and 3 as back.
        if (cmd == 3) {
            int gc = Device.getCommandType(key);
            select |= gc == 0;
            backKey = gc == 2 || gc == 3;
        }
        if (currentScreen < 1000) {
            // On category screens, left and right slide to the neighbouring category instead of
            // reaching the widget.
            if (cmd == 0 && isStatSlot(currentScreen)) {
                if (k == 52 || k == 54) {
                    beginSlide(k);
                    return;
                }
            }
            // A name on screen 90 needs at least three characters. A shorter name still takes this
            // branch, so the key is dropped and the field stays open.
            if ((validKey || (cmd == 3 && key == 1)) && currentScreen == 90) {
                String s = widgets[90].getFieldText(0);
                if (s.length() >= 3) {
                    acceptName(s);
                    return;
                }
            } else if ((validKey || (cmd == 3 && key == 1)) && currentScreen == 10) {
                submitName();
                return;
            } else if (pendingState == 19 || activeState == 21) {
                return;
            } else if (currentScreen == -1) {
                return;
            } else {
                widgets[currentScreen].handleKey(key, cmd);
            }
        } else if (currentScreen == 1001) {
            if (select) {
                // Select is only noted here; updateState acts on it in the next update.
                selectRequested = true;
            } else if (cmd == 0) {
                if (k == 50) {
                    focusIndex = upNav[focusIndex];
                    if (DCDots.gameMode == 1 && focusIndex == 1) {
                        focusIndex = upNav[focusIndex];
                    }
                } else if (k == 56) {
                    focusIndex = downNav[focusIndex];
                    if (DCDots.gameMode == 1 && focusIndex == 1) {
                        focusIndex = downNav[focusIndex];
                    }
                } else if (k == 52) {
                    focusIndex = leftNav[focusIndex];
                    if (DCDots.gameMode == 1 && focusIndex == 1) {
                        focusIndex = leftNav[focusIndex];
                    }
                } else if (k == 54) {
                    focusIndex = rightNav[focusIndex];
                    if (DCDots.gameMode == 1 && focusIndex == 1) {
                        focusIndex = rightNav[focusIndex];
                    }
                }
                // The camera slides from its current position to the new spot, and the panel for
                // that spot is reset.
                startCamera(MathUtil.fromFixed(cameraX), MathUtil.fromFixed(cameraY), DCDots.world.getSpotX(focusIndex),
                        DCDots.world.getSpotY(focusIndex));
                listPanels[focusIndex].reset();
            } else if (backKey) {
                // Back on the map returns to the main menu 74.
                nextScreen = 74;
            }
        } else if (currentScreen == 1002) {
            if (moving) {
                return;
            }
            // Select starts the flight to the browsed creature; Back returns to map spot 1.
            if (select && !moving) {
                showCreatureInfo();
            } else if (backKey && !moving) {
                openMap(1, false);
            } else if (cmd == 0 && !moving) {
                // Left and right step through the creatures with wrap-around: left from 0 gives
                // creatureCount - 1.
                if (k == 52 || k == 54) {
                    if (k == 52) {
                        selectedItem--;
                        if (selectedItem < 0) {
                            selectedItem = DCDots.world.creatureCount - 1;
                        }
                        showCreaturePanel();
                    } else {
                        selectedItem++;
                        if (selectedItem >= DCDots.world.creatureCount) {
                            selectedItem = 0;
                        }
                        showCreaturePanel();
                    }
                    startCamera(MathUtil.fromFixed(cameraX), MathUtil.fromFixed(cameraY), DCDots.world.getCreatureX(selectedItem),
                            DCDots.world.getCreatureY(selectedItem));
                }
            }
        } else if (select) {
            // Select on an intro screen skips the rest of its camera path and goes where
            // updateState would go when the intro ends.
            if (currentScreen == 1003) {
                nextScreen = 42;
            } else if (currentScreen == 1004) {
                if (!tipsShown) {
                    nextScreen = 43;
                } else {
                    openMap(0, false);
                }
            } else if (currentScreen == 1005) {
                if (DCDots.shareEnabled) {
                    nextScreen = 47;
                } else {
                    openMap(0, false);
                }
            }
        }
    }

    /**
     * Starts a slide from (startX, startY) to (targetX, targetY), both in pixels. Callers pass the
     * current camera through fromFixed, so the slide begins from the rounded position. Resetting
     * transitionProgress lets moveCamera run again.
     */
    private void startCamera(int startX, int startY, int targetX, int targetY) {
        cameraX = MathUtil.toFixed(startX);
        cameraY = MathUtil.toFixed(startY);
        startCameraX = cameraX;
        startCameraY = cameraY;
        targetCameraX = MathUtil.toFixed(targetX);
        targetCameraY = MathUtil.toFixed(targetY);
        transitionProgress = 0;
    }

    /**
     * Slides between category screens 11 to 15, wrapping: right (54) from 15 gives 11, and left
     * (52) from 11 gives 15. slideOffset starts at the screen width less half the margin, 240 -
     * (240 - 212) / 2 = 226.
     */
    private void beginSlide(int key) {
        int target = currentScreen;
        slideDirection = key == 52 ? 1 : -1;
        previousScreen = currentScreen;
        slideOffset = Device.getWidth()
                - ((Device.getWidth() - menuWidth) >> 1);
        if (key == 54) {
            target++;
            if (target > 15) {
                target = 11;
            }
        } else if (key == 52) {
            target--;
            if (target < 11) {
                target = 15;
            }
        }
        nextScreen = target;
    }

    /**
     * Opens map screen 1001 at spot index, with a camera slide to it. checkDailyTip runs after
     * nextScreen is set and can replace it with the absence notice 65, whose command 1 then opens
     * 1001.
     */
    private void openMap(int index, boolean playSound) {
        startCamera(MathUtil.fromFixed(cameraX), MathUtil.fromFixed(cameraY),
                DCDots.world.getSpotX(index), DCDots.world.getSpotY(index));
        nextScreen = 1001;
        checkDailyTip();
        focusIndex = index;
        listPanels[focusIndex].reset();

    }

    /**
     * Fills creature screen 0 and starts the camera flight; update picks screen 1 or 0 when the
     * flight ends. correctCount is zeroed here, so each visit starts a fresh round.
     */
    private void showCreatureInfo() {
        Creature c = DCDots.world.getCreature(selectedItem);
        String value = Device.getText(443);
        String values[] = { c.getLabel() };
        String descr = Device.format(value, values);
        widgets[0].setTitle(c.name, null, 1);
        widgets[0].addItem(0, 1, descr, null, 0);
        widgets[0].setSize(menuWidth, Device.getHeight() >> 1);
        focusCreature();
        correctCount = 0;

    }

    /**
     * Retitles panel 11 with the browsed creature's name, narrows it to half the screen and
     * restarts sprite 213 at frame 0.
     */
    private void showCreaturePanel() {
        listPanels[11].setTitle(
                DCDots.world.getCreature(selectedItem).name, null, 1);
        listPanels[11].setSize(Device.getWidth() >> 1, 100);
        sprites[213].setFrame(0);
    }

    /**
     * Picks one of four texts: allPicked selects the pair, and a count of exactly 1 selects its
     * singular form. Shows screen 2, whose command 1 adds correctCount to the player's score.
     */
    private void showQuestionResult() {

        Creature c = DCDots.world.getCreature(selectedItem);
        String text;
        if (c.allPicked()) {
            if (correctCount == 1) {
                String value = Device.getText(447);
                String values[] = { (new StringBuffer()).append("").append(correctCount)
                        .toString() };
                text = Device.format(value, values);
            } else {
                String value = Device.getText(446);
                String values[] = { (new StringBuffer()).append("").append(correctCount)
                        .toString() };
                text = Device.format(value, values);
            }
        } else {
            if (correctCount == 1) {
                String value = Device.getText(445);
                String values[] = { (new StringBuffer()).append("").append(correctCount)
                        .toString() };
                text = Device.format(value, values);
            } else {
                String value = Device.getText(444);
                String values[] = { (new StringBuffer()).append("").append(correctCount)
                        .toString() };
                text = Device.format(value, values);
            }
        }
        widgets[2].setTitle(c.name, null, 1);
        widgets[2].addItem(0, 1, text, null, 0);
        widgets[2].setSize(menuWidth, Device.getHeight() >> 1);
        nextScreen = 2;

    }

    /**
     * Screens 11 to 15 are the item categories; they get the slide and the HUD layout, and no
     * opening effect.
     */
    public static boolean isStatSlot(int idx) {
        if (idx >= 11 && idx <= 15) {
            return true;
        }
        return false;
    }

    /**
     * Acts on the map selection noted in selectRequested, by focusIndex: 0 requests map state 1, 1
     * shows creatures or registration prompt 22, 2 the categories, 3 the account screens, 4 the
     * inventory, 5 the settings, 6 the options and 7 help. 8 and 10 reopen the map with a state
     * request, and 9 requests state 31. Focus 2 to 4 send a player without a profile to 36.
     */
    private void routeFocusedAction() {
        keepWidgetState = false;
        switch (focusIndex) {
            case 0:
                nextScreen = 1001;
                pendingState = 1;
                break;

            case 1:
                questionIndex = 0;
                if (!DCDots.world.isRegistered()) {
                    nextScreen = 22;
                } else {
                    nextScreen = 1002;
                }
                break;

            case 2:
                if (!DCDots.player.hasProfile()) {
                    nextScreen = 36;
                    break;
                }
                // The player is snapshotted before the categories can be edited; leaving a
                // category screen later asks hasChanges.
                DCDots.player.snapshot();
                nextScreen = 11;
                break;

            case 3:
                if (!DCDots.player.hasProfile()) {
                    nextScreen = 36;
                    break;
                }
                // The checks run in order: without store and online, only status screen 69 is
                // reachable; mode 1 goes to 68; a first online visit gets 76 once; an unregistered
                // world sees 45 first.
                if (!DCDots.storeEnabled &&
                        !DCDots.onlineEnabled) {
                    nextScreen = 69;
                    break;
                }
                if (DCDots.gameMode == 1) {
                    nextScreen = 68;
                    break;
                }
                if (firstTime) {
                    nextScreen = 76;
                    firstTime = false;
                    break;
                }
                if (!DCDots.world.isRegistered()) {
                    nextScreen = 45;
                } else {
                    nextScreen = 68;
                }
                break;

            case 4:
                if (!DCDots.player.hasProfile()) {
                    nextScreen = 36;
                    break;
                }
                nextScreen = 85;
                break;

            case 5:
                nextScreen = 78;
                break;

            case 6:
                nextScreen = 75;
                break;

            case 7:
                nextScreen = 17;
                break;

            case 8:
                openMap(8, false);
                pendingState = 3;
                break;

            case 9:
                pendingState = 31;
                break;

            case 10:
                // Sets the Intro texts before the map reopens, then asks for state 2.
                showMessage(
                        Device.getText(246),
                        Device.getText(475));
                openMap(10, false);
                pendingState = 2;
                break;

            default:
                break;
        }

    }

    /**
     * At most 5 questions per round. pickQuestion returns -1 when none remain, and either end
     * resets the count and shows the result.
     */
    private void nextQuestion() {
        Creature c = DCDots.world.getCreature(selectedItem);
        questionIndex = c.pickQuestion();
        questionTries++;
        if (questionIndex != -1 && questionTries <= 5) {
            widgets[5].setTitle(DCDots.world.getCreatureTitle(
                    selectedItem), null, 1);
            String text = Device.getText(Creature.questionTextIds[questionIndex]);
            // Questions 3, 0 and 1 put a name in their text. For 3 and 1, a stored answer of 1
            // uses the creature's slot name for index 4 or 2, and any other answer uses a name
            // from pickAltName. For 0, the name comes from pickNameFromCounts with a flag for
            // answer 1.
            if (questionIndex == 3) {
                if (c.getAnswer(questionIndex) == 1) {
                    String values[] = { c.getSlotNameFor(4) };
                    text = Device.format(text, values);
                } else {
                    String values[] = { c.pickAltName(4) };
                    text = Device.format(text, values);
                }
            } else if (questionIndex == 0) {
                int type = c.getAnswer(questionIndex);
                String values[] = { c.pickNameFromCounts(type == 1) };
                text = Device.format(text, values);
            } else if (questionIndex == 1) {
                if (c.getAnswer(questionIndex) == 1) {
                    String values[] = { c.getSlotNameFor(2) };
                    text = Device.format(text, values);
                } else {
                    String values[] = { c.pickAltName(2) };
                    text = Device.format(text, values);
                }
            }
            widgets[5].addItem(0, 1, text, null, 0);
            widgets[5].setSize(menuWidth, Device.getHeight() >> 1);
            nextScreen = 5;
        } else {
            questionTries = 0;
            showQuestionResult();
        }
    }

    /**
     * One frame step, in this order: apply the requested screen; advance the slide and opening
     * effect; run the camera flight, the widget or the map state; count down the overlay; animate
     * shared sprites; and finally hand pendingState to the caller. The returned activeState is
     * non-zero for one update after a request.
     */
    public final int update(int delta) {

        // redrawWorld makes paint repaint the world once behind the new menu.
        if (nextScreen != -1) {
            changeScreen(nextScreen);
            nextScreen = -1;
            DCDots.redrawWorld = true;
        }

        updateSlide(delta);
        if (moving) {
            if (transitionProgress < S_CAMERA_SLIDE) {
                moveCamera(delta);
            } else {
                // When a flight ends, screen 8 is entered again while moving is still true;
                // otherwise creature 0 gets greeting screen 1 and the others get screen 0.
                if (currentScreen == 8) {
                    changeScreen(8);
                } else if (selectedItem == 0) {
                    nextScreen = 1;
                } else {
                    nextScreen = 0;
                }
                moving = false;
            }
        } else if (currentScreen < 1000) {
            updateScreen(delta);
        } else {
            updateState(delta);
        }
        // The overlay timer runs only while the overlay is visible, so time spent in menus does
        // not count. Without the overlay, the alert sprite animates.
        if (isOverlayShowing()) {
            overlayWidget.update(DCDots.frameTime);
            overlayTimer -= delta;
            if (overlayTimer <= 0) {
                overlayActive = false;
            }
        } else if (DCDots.world.hasAlert(false)) {
            sprites[221].animate(DCDots.frameTime);
        }
        sprites[214].animate(DCDots.frameTime);
        sprites[213].animate(DCDots.frameTime);
        sprites[203].animate(DCDots.frameTime);
        sprites[204].animate(DCDots.frameTime);
        sprites[205].animate(DCDots.frameTime);
        if (pendingState != activeState) {
            activeState = pendingState;
            pendingState = 0;

            // States 0, 2, 3 and 17 keep the current screen. Any other state sets currentScreen to
            // -1, so onKeyEvent drops keys and refreshScreen does nothing.
            if (activeState != 3 && activeState != 2 && activeState != 0 && activeState != 17) {
                currentScreen = -1;
            }
        }
        return activeState;
    }

    /**
     * Handles screens 1000 to 1005: 1000 chooses the message or the map, 1001 animates the map and
     * routes selections, 1002 moves the camera while creatures are browsed, 1003 and 1005 play the
     * intro path, and 1004 waits after centring on creature 0.
     */
    private void updateState(int delta) {

        switch (currentScreen) {
            default:
                break;

            case 1000:
                buildMessageOverlay();
                break;

            case 1001:
                DCDots.world.animate(DCDots.frameTime);
                sprites[211].animate(DCDots.frameTime);
                sprites[212].animate(DCDots.frameTime);
                sprites[210].animate(DCDots.frameTime);
                sprites[209].animate(DCDots.frameTime);
                listPanels[focusIndex].update(DCDots.frameTime);
                if (transitionProgress < S_CAMERA_SLIDE) {
                    moveCamera(delta);
                }
                // A selection noted by onKeyEvent is routed here once, then cleared.
                if (selectRequested) {
                    routeFocusedAction();
                    selectRequested = false;
                }
                break;

            case 1002:
                DCDots.world.animate(DCDots.frameTime);
                listPanels[11].update(DCDots.frameTime);
                moveCamera(delta);
                break;

            case 1003:
            case 1005:
                elapsed += delta;
                if (transitionProgress < S_CAMERA_SLIDE) {
                    moveCamera(delta);
                } else {
                    stepCount++;
                    // The intro ends at an arrival once 4000 delta units have passed, or on
                    // reaching the last point, (216, 312). Otherwise the next point follows:
                    // stepCount runs to 2 and then 3, and the arrival at point 3 matches the end
                    // test.
                    if (elapsed >= 4000
                            || cameraPoints[3][0] * 24 == MathUtil.fromFixed(cameraX)
                            && cameraPoints[3][1] * 12 == MathUtil.fromFixed(cameraY)) {
                        // After the intro, 1003 goes to 42, and 1005 goes to share screen 47 when
                        // sharing is on, else to the map.
                        if (currentScreen == 1003) {
                            nextScreen = 42;
                        } else if (DCDots.shareEnabled) {
                            nextScreen = 47;
                        } else {
                            openMap(0, false);
                        }
                    } else {
                        startCamera(MathUtil.fromFixed(cameraX), MathUtil.fromFixed(cameraY),
                                cameraPoints[stepCount][0] * 24, cameraPoints[stepCount][1] * 12);
                    }
                }
                break;

            // Waits for the slide to creature 0 to end, then for elapsed to reach 4000.
            // changeScreen starts elapsed at 4000 unless 1004 came from name entry 90, so the wait
            // usually ends on arrival.
            case 1004:
                if (transitionProgress < S_CAMERA_SLIDE) {
                    moveCamera(delta);
                    break;
                }
                elapsed += delta;
                if (elapsed >= 4000) {
                    // A player who has not seen the tips goes to 43, and others to the map.
                    if (!tipsShown) {
                        nextScreen = 43;
                    } else {
                        openMap(0, false);
                    }
                }
                break;
        }
    }

    /**
     * Updates a menu screen: the answer timer, the camera tour on screen 42, then the widget. The
     * widget returns an action array; when action[0] is 0, action[1] is a softkey command, and
     * when it is 1, action[1] is the chosen item's action value. Most commands set nextScreen or
     * pendingState and return; commands that break go on to the profile and category handling.
     */
    private void updateScreen(int delta) {
        if (timer >= 0) {
            if (currentScreen != 99) {
                timer -= delta;
            }
            if (timer < 0) {
                // On screen 5 the answer is judged and screen 3 (right) or 4 (wrong) follows;
                // otherwise it is stored for the player and the next creature question follows.
                if (currentScreen == 5) {
                    Creature c = DCDots.world.getCreature(selectedItem);
                    // givenAnswer holds the answer given: 1 from command 2, 2 from command 7.
                    // Screen 5 compares it with the creature's stored value, and screen 6 records
                    // it for the player.
                    if (c.getAnswer(questionIndex) == givenAnswer) {
                        correctCount++;
                        nextScreen = 3;
                    } else {
                        nextScreen = 4;
                    }
                } else {

                    DCDots.player.setAnswer(questionIndex, givenAnswer);
                    nextQuestion();
                }
            }
        }
        // Screen 42 has a camera tour through cameraPoints behind it, stopping at the last point.
        if (currentScreen == 42) {
            if (transitionProgress < S_CAMERA_SLIDE) {
                moveCamera(delta);
            } else if (stepCount < cameraPoints.length - 1) {
                stepCount++;
                startCamera(MathUtil.fromFixed(cameraX), MathUtil.fromFixed(cameraY),
                        cameraPoints[stepCount][0] * 24, cameraPoints[stepCount][1] * 12);
            }
        }
        int action[];
        if ((action = widgets[currentScreen].update(DCDots.frameTime)) != null) {
            // Any action ends a kept state, so the next screen change resets its widget unless the
            // handler sets the flag again.
            keepWidgetState = false;
        }
        if (action != null && action[0] == 0) {
            // only commands that end in "break" go on to the selection handling below
            switch (action[1]) {
                // Command 1 is the plain OK: most screens lead to a fixed next screen. The
                // fallback reopens the map at the current focus, except on input screens and on
                // inventory screens 48 to 64, where nothing happens.
                case 1:
                    if (currentScreen == 44) {
                        tipsShown = true;
                        openMap(0, false);
                        pendingState = 20;
                    } else if (currentScreen == 7) {
                        nextScreen = 68;
                    } else if (currentScreen == 9) {
                        nextScreen = 68;
                    } else if (currentScreen == 105) {
                        nextScreen = 78;
                    } else if (currentScreen == 36) {
                        if (DCDots.onlineEnabled) {
                            nextScreen = 80;
                        } else {
                            nextScreen = 16;
                        }
                    } else if (currentScreen == 1) {
                        nextScreen = 1002;
                    } else if (currentScreen == 2) {
                        if (correctCount > 0) {
                            DCDots.scoreChanged = true;
                        }
                        DCDots.player.addScore(correctCount);
                        if (DCDots.player.hasPending()) {
                            buildRankScreen();
                        }
                        nextScreen = 1002;
                    } else if (currentScreen == 101) {
                        pendingState = 22;
                    } else if (currentScreen != 65) {
                        if (currentScreen != 83
                                && currentScreen != 16
                                && currentScreen != 82
                                && currentScreen != 66
                                && currentScreen != 89
                                && (currentScreen < 48 || currentScreen > 64)) {
                            openMap(focusIndex, true);
                        }
                    } else {
                        nextScreen = 1001;
                    }
                    return;

                // Command 2 is the yes or confirm key, handled per screen.
                case 2:
                    if (currentScreen == 46) {
                        DCDots.saveData();
                        GameState.getInstance().quitRequested = true;
                        return;
                    }
                    if (currentScreen == 19) {
                        requestScreen(5);
                        return;
                    }
                    if (currentScreen == 18) {
                        requestScreen(5);
                        return;
                    }
                    if (currentScreen == 47) {
                        showMessage(
                                Device.format(Device.getText(448), new String[]{ DCDots.world.cafeCode }),
                                Device.format(Device.getText(474), new String[]{ DCDots.world.cafeCode }));
                        openMap(0, false);
                        pendingState = 2;
                        return;
                    }

                    // Screens 40, 41 and 20 start registration: mode 0, no login needed, state 6.
                    if (currentScreen == 40
                            || currentScreen == 41
                            || currentScreen == 20) {
                        DCDots.gameMode = 0;
                        DCDots.needsLogin = false;
                        pendingState = 6;
                        return;
                    }
                    // An answer is taken once: the timer must be idle or spent, 1500 delta units
                    // then pass before it is judged, and the softkeys are cleared so it cannot be
                    // given twice.
                    if ((currentScreen == 5 || currentScreen == 6) && timer <= 0) {
                        timer = 1500;
                        givenAnswer = 1;
                        Device.clearSoftKeys();
                        return;
                    }
                    // Confirming creature screen 0 prepares the questions against the player and
                    // asks the first one.
                    if (currentScreen == 0) {
                        DCDots.world.getCreature(selectedItem).prepareQuestions(DCDots.player);
                        nextQuestion();
                    } else if (currentScreen == 37) {
                        overlayWidget = null;
                        overlayActive = false;
                        pendingState = 4;
                    } else if (currentScreen == 76) {
                        nextScreen = 77;
                    } else if (currentScreen == 102) {
                        buildConfirmScreen();
                        fromValidationPrompt = true;
                        nextScreen = 93;
                    }
                    return;

                case 5:
                    // keepWidgetState marks a return, so changeScreen keeps the target widget as it
                    // was instead of resetting it.
                    keepWidgetState = true;
                    if (currentScreen == 79) {
                        nextScreen = 78;
                    } else if (currentScreen == 90) {
                        nextScreen = 16;
                    } else if (currentScreen == 80) {
                        nextScreen = 42;
                    } else if (currentScreen == 78) {
                        nextScreen = 74;
                        pendingState = 21;
                    } else if (currentScreen == 17
                            || currentScreen == 75
                            || currentScreen == 70) {
                        nextScreen = 74;
                    } else if (currentScreen == 89) {
                        nextScreen = 67;
                    } else if (DCDots.onlineEnabled
                            && (currentScreen == 67 || currentScreen == 82 || currentScreen == 69 || currentScreen == 66)) {
                        nextScreen = 68;
                    } else if (!DCDots.onlineEnabled && currentScreen == 69) {
                        if (!DCDots.storeEnabled) {
                            openMap(focusIndex, true);
                        } else {
                            nextScreen = 68;
                        }
                    } else if (currentScreen == 97 || currentScreen == 98) {
                        nextScreen = 82;
                    } else if (currentScreen == 96) {
                        nextScreen = 97;
                    } else if (currentScreen == 93) {
                        // Back on screen 93 depends on the account state. With state 0 it returns
                        // to prompt 102 if 93 came from there, otherwise to 82; other states go to
                        // 97.
                        if (DCDots.getAccountState() == 0) {
                            if (fromValidationPrompt) {
                                fromValidationPrompt = false;
                                nextScreen = 102;
                            } else {
                                nextScreen = 82;
                            }
                        } else {
                            nextScreen = 97;
                        }
                    } else if (currentScreen == 23
                            || currentScreen == 24
                            || currentScreen == 25
                            || currentScreen >= 26
                            && currentScreen <= 35) {
                        nextScreen = 75;
                    } else if (currentScreen == 86) {
                        nextScreen = 85;
                    } else if (currentScreen >= 48 && currentScreen <= 64) {
                        if (DCDots.onlineEnabled && DCDots.gameMode != 1) {
                            nextScreen = 86;
                        } else {
                            nextScreen = 85;
                        }
                    } else if (currentScreen == 36) {
                        nextScreen = 42;
                    } else if (currentScreen == 104) {
                        nextScreen = lockedReturnScreen;
                    } else if (currentScreen == 83) {
                        nextScreen = 80;
                    } else if (currentScreen == 92) {
                        nextScreen = 91;
                    } else if (currentScreen == 101) {
                        nextScreen = loginReturnScreen;
                    } else if (currentScreen == 91) {
                        pendingState = 15;
                        nextScreen = 85;
                    } else {
                        openMap(focusIndex, true);
                    }
                    return;

                // Command 6 opens the quit confirmation 46.
                case 6:
                    nextScreen = 46;
                    return;

                // Command 7 is the no or cancel key, handled per screen.
                case 7:
                    if (currentScreen == 46) {
                        nextScreen = 74;
                    } else if (currentScreen == 37) {
                        nextScreen = 78;
                    } else if (currentScreen == 19 || currentScreen == 20) {
                        nextScreen = 1004;
                        pendingState = 20;
                    } else if ((currentScreen == 5 || currentScreen == 6) && timer <= 0) {
                        timer = 1500;
                        givenAnswer = 2;
                        Device.clearSoftKeys();
                    } else if (currentScreen == 76) {
                        if (!DCDots.player.hasProfile()) {
                            nextScreen = 36;
                        } else if (!DCDots.world.isRegistered()) {
                            nextScreen = 41;
                        }
                    } else if (currentScreen == 0) {
                        nextScreen = 1002;
                    } else if (currentScreen == 102) {
                        nextScreen = 103;
                    } else {
                        if (currentScreen == 41) {
                            pendingState = 20;
                        }
                        openMap(focusIndex, true);
                    }
                    return;

                // Command 10 goes on to the profile and category handling after the switch.
                case 10:
                    break;

                // Command 12 is the next key, handled per screen.
                case 12:
                    if (currentScreen == 22) {
                        nextScreen = 40;
                    } else if (currentScreen == 45) {
                        nextScreen = 41;
                    } else if (currentScreen == 42) {
                        if (DCDots.onlineEnabled) {
                            nextScreen = 80;
                        } else {
                            nextScreen = 16;
                        }
                    } else if (currentScreen == 43) {
                        nextScreen = 44;
                    } else if (currentScreen == 3 || currentScreen == 4) {
                        // With questionIndex below 5, the player is given the first question they
                        // have not answered, shown with the text id after the creature's version;
                        // if none is left, the next creature question follows. Otherwise the same
                        // question is put to the player unless it is already answered.
                        if (questionIndex < 5) {
                            questionIndex = DCDots.player.nextUnanswered(false);
                            if (questionIndex != -1) {
                                widgets[6].addItem(0, 1, Device.getText(Creature.questionTextIds[questionIndex] + 1), null, 0);
                                widgets[6].setSize(menuWidth, Device.getHeight() >> 1);
                                nextScreen = 6;
                            } else {
                                nextQuestion();
                            }
                        } else if (!DCDots.player.isAnswered(questionIndex)) {
                            widgets[6].addItem(0, 1, Device.getText(Creature.questionTextIds[questionIndex] + 1), null, 0);
                            widgets[6].setSize(menuWidth, Device.getHeight() >> 1);
                            nextScreen = 6;
                        } else {
                            nextQuestion();
                        }
                    } else if (currentScreen == 82) {
                        nextScreen = 97;
                    }
                    return;

                case 13:
                    nextScreen = 74;
                    return;

                case 14:
                    if (currentScreen == 8) {
                        openMap(0, true);
                    }
                    return;

                // Command 15 resumes from suspend screen 99 and keeps lastScreen's widget state.
                case 15:
                    keepWidgetState = true;
                    if (currentScreen == 99) {
                        // DCDots.lastState chooses how the suspend screen resumes. For 5 the current
                        // screen is forced to 85 before lastScreen is restored.
                        if (DCDots.lastState == 12) {
                            DCDots.lastState = -1;
                            pendingState = 3;
                            nextScreen = lastScreen;
                        } else if (DCDots.lastState == 5) {
                            pendingState = 17;
                            currentScreen = 85;
                            nextScreen = lastScreen;
                            playRandomTrack();
                        } else {
                            nextScreen = lastScreen;
                            // Music restarts on resume except on the settings screens 78, 37, 79
                            // and 105.
                            if (lastScreen != 78 && lastScreen != 37 && lastScreen != 79 && lastScreen != 105) {
                                playRandomTrack();
                            }
                        }
                    }
                    return;

                case 20: {
                    String s;
                    // Screen 70's link is opened only when setting 10 is not "nolink".
                    if (currentScreen == 70 && !(s = Device.getSetting(10)).equals("nolink")) {
                        DCDots.openUrl(s);
                    }
                    return;
                }

                // Command 30 on screen 82 opens 93; elsewhere it falls through to command 28,
                // which ends a question round from screen 3 or 4 and otherwise goes on to the
                // handling after the switch.
                case 30:
                    if (currentScreen == 82) {
                        nextScreen = 93;
                        return;
                    }
                    // falls through
                case 28:
                    if (currentScreen == 3 || currentScreen == 4) {
                        questionTries = 0;
                        showQuestionResult();
                        return;
                    }
                    break;

                case 29:
                    requestScreen(5);
                    return;

                // Command 102 is the extra softkey of message screen 8, and pendingAction says
                // what it does. If opening the news link throws, news is switched off.
                case 102:
                    if (pendingAction == 5) {
                        requestScreen(5);
                    } else if (pendingAction == 6) {
                        DCDots.gameMode = 0;
                        DCDots.needsLogin = false;
                        pendingState = 6;
                    } else if (pendingAction == 25) {
                        try {
                            DCDots.openUrl(DCDots.newsUrl);
                        } catch (Exception e) {
                            DCDots.showNews = false;
                            DCDots.hasNews = false;
                        }
                    }
                    return;

                default:
                    return;
            }
            // Finishing appearance screen 16: online, a saved name is accepted at once and state
            // 18 requested, and without one the name screen 90 follows. Offline, the player is
            // reset and intro 1004 follows.
            if (currentScreen == 16) {
                if (DCDots.onlineEnabled) {
                    if (DCDots.savedName == null) {
                        nextScreen = 90;
                    } else {
                        acceptName(DCDots.savedName);
                        DCDots.savedName = null;
                        pendingState = 18;
                    }
                } else {
                    DCDots.player.reset(true);
                    buildRankScreen();
                    nextScreen = 1004;
                }
            } else if (isStatSlot(currentScreen)) {
                // Leaving a category screen: with online changes outside mode 1, screen 19 follows
                // for a registered world and 20 otherwise. In other cases 1004 follows, with state
                // 20 requested if anything changed.
                if (DCDots.onlineEnabled && DCDots.player.hasChanges() && DCDots.world.isRegistered()
                        && DCDots.gameMode != 1) {
                    nextScreen = 19;
                } else if (DCDots.onlineEnabled
                        && DCDots.player.hasChanges() && DCDots.gameMode != 1) {
                    nextScreen = 20;
                } else {
                    if (DCDots.player.hasChanges()) {
                        pendingState = 20;
                    }
                    nextScreen = 1004;
                }
            }
        }
        if (action != null && action[0] == 1) {
            if (currentScreen >= 11 && currentScreen <= 15) {
                // A locked item shows screen 104. lockedReturnScreen brings Back on 104 to this
                // category.
                if (action[1] > DCDots.player.previousIndex()) {
                    lockedReturnScreen = currentScreen;
                    nextScreen = 104;
                } else if (action[1] != DCDots.player.getSlot(currentScreen - 11)) {
                    DCDots.player.setSlot(currentScreen - 11, action[1]);
                    int um = lastLevelIndex[currentScreen - 11];
                    int lm = widgets[currentScreen].selectedIndex;
                    widgets[currentScreen].setItemIcon(lm, sprites[200]);
                    widgets[currentScreen].setItemIcon(um, null);
                    Creature.setFlag(action[1], false);
                    lastLevelIndex[currentScreen - 11] = lm;
                    widgets[currentScreen].select(lm);
                    widgets[currentScreen].setSize(widgets[currentScreen].width,
                            widgets[currentScreen].height);
                    widgets[currentScreen].activate();
                }
            } else {
                switch (currentScreen) {
                    case 16:
                        // A choice row reports its row's action, and the chosen value is read back
                        // from the widget.
                        if (action[1] == 500) {
                            DCDots.player.variant = widgets[16].getChoice(1);
                        } else if (action[1] == 501) {
                            DCDots.player.type = widgets[16].getChoice(0);
                        }
                        break;

                    case 66:
                        // Action 503 sends the text of screen 66's field with request 8;
                        // pendingArgs[0] is written even when login is needed and the request
                        // becomes screen 101.
                        if (action[1] == 503) {
                            requestScreen(8);
                            pendingArgs[0] = widgets[66].getFieldText(0);
                        }
                        break;

                    case 67:
                        // Action 89 opens the typed-name screen, 505 sends request 10, and a name
                        // row sends request 9 with the description at that row's index.
                        if (action[1] == 89) {
                            nextScreen = action[1];
                        } else if (action[1] == 505) {
                            requestScreen(10);
                        } else {
                            requestScreen(9);
                            pendingArgs[0] = itemDescriptions[action[1]];
                        }
                        break;

                    case 68:
                        if (action[1] == 504) {
                            // Visits (504) and action 66 need a login first; on Back, login screen
                            // 101 returns here.
                            if (DCDots.needsLogin) {
                                loginReturnScreen = currentScreen;
                                nextScreen = 101;
                            } else {
                                buildChoiceScreen();
                                nextScreen = 67;
                            }
                        } else if (DCDots.shareEnabled
                                && action[1] == 502) {
                            showMessage(
                                    Device.format(Device.getText(448), new String[] { DCDots.world.cafeCode }),
                                    Device.format(Device.getText(474), new String[] { DCDots.world.cafeCode }));
                            nextScreen = 68;
                            pendingState = 2;
                        } else if (DCDots.storeEnabled
                                && action[1] == 507) {
                            nextScreen = 68;
                            pendingState = 3;
                        } else if (action[1] == 513) {
                            buildConfirmScreen();
                            nextScreen = 82;
                        } else if (action[1] == 66) {
                            if (DCDots.needsLogin) {
                                loginReturnScreen = currentScreen;
                                nextScreen = 101;
                            } else {
                                nextScreen = action[1];
                            }
                        } else {
                            nextScreen = action[1];
                        }
                        break;

                    case 74:
                        // Store (507), share (502) and map (508) keep 74 as the next screen and
                        // ask the outer layer for a state; action 1001 without a profile plays
                        // intro 1003.
                        if (action[1] == 506) {
                            requestScreen(5);
                        } else if (DCDots.storeEnabled && action[1] == 507) {
                            nextScreen = 74;
                            pendingState = 3;
                        } else if (DCDots.shareEnabled && action[1] == 502) {
                            showMessage(Device.getText(246), Device.getText(475));
                            nextScreen = 74;
                            pendingState = 2;
                            keepWidgetState = true;
                        } else if (action[1] == 508) {
                            nextScreen = 74;
                            pendingState = 1;
                        } else if (action[1] == 518) {
                            pendingState = 31;
                        } else if (action[1] == 1001 && !DCDots.player.hasProfile()) {
                            nextScreen = 1003;
                        } else {
                            nextScreen = action[1];
                        }
                        break;

                    case 75:
                        nextScreen = action[1];
                        break;

                    case 77:
                        if (action[1] == 504)
                            if (widgets[77].getFieldText(0).length() > 0) {
                                requestScreen(6);
                                newCafeName = widgets[77].getFieldText(0);
                            }
                        break;

                    case 78:
                        if (action[1] == 102) {
                            // Sound choice 0 maps to mode 0 and any other choice to mode 3. The
                            // same mode is stored and put in force.
                            int k = widgets[78].getChoice(4) == 0 ? 0 : 3;
                            Device.setSoundMode(k);
                            Device.applySoundMode(k);
                            Device.playSound(131073, 1);
                        } else if (action[1] == 79) {
                            nextScreen = 79;
                        } else if (action[1] == 37) {
                            nextScreen = 37;
                        } else {
                            MathUtil.refresh();
                        }
                        break;

                    case 79:
                        // The chosen row index becomes the language; news is switched off and
                        // state 19 is requested, and keys are ignored while it is pending.
                        DCDots.language = widgets[79].selectedIndex;
                        Device.clearSoftKeys();
                        Device.setLanguage(DCDots.language);
                        DCDots.showNews = false;
                        nextScreen = 78;
                        pendingState = 19;
                        break;

                    case 83:
                        if (action[1] == 509) {
                            // Login sends both fields in pendingArgs with state 7 and clears the
                            // login and first-time flags.
                            pendingArgs[0] = widgets[83].getFieldText(0);
                            pendingArgs[1] = widgets[83].getFieldText(1);
                            pendingState = 7;
                            DCDots.needsLogin = false;
                            firstTime = false;
                        }
                        break;

                    case 85:
                        if (action[1] == 511) {
                            requestLeaderboards();
                        } else if (action[1] == 516) {
                            nextScreen = 85;
                            pendingState = 17;
                        } else {
                            nextScreen = action[1];
                        }
                        break;

                    case 89:
                        if (action[1] == 504) {
                            if (widgets[89].getFieldText(0).length() > 0) {
                                requestScreen(9);
                                pendingArgs[0] = widgets[89].getFieldText(0);
                            }
                        }
                        break;

                    case 91:
                        if (action[1] == 512) {
                            requestScreen(13);
                            // The chosen row number is passed as text; rows follow the order built
                            // in buildBoardList.
                            pendingArgs[0] = (new StringBuffer()).append("").append(widgets[91].selectedIndex)
                                    .toString();
                        }
                        break;

                    case 93:
                        if (action[1] == 510) {
                            pendingArgs[0] = widgets[93].getFieldText(0);
                            pendingState = 11;
                        }
                        break;

                    case 96:
                        if (action[1] == 514) {
                            // State 14 gets the player name and the typed code.
                            pendingArgs[0] = DCDots.player.name;
                            pendingArgs[1] = widgets[96].getFieldText(0);
                            pendingState = 14;
                        }
                        break;

                    case 97:
                        if (action[1] == 515) {
                            // Action 515 goes to screen 96 for account state 2, and otherwise
                            // requests state 16.
                            if (DCDots.getAccountState() == 2) {
                                nextScreen = 96;
                            } else {
                                requestScreen(16);
                            }
                        } else {
                            nextScreen = action[1];
                        }
                        break;

                    // Other screens treat a positive item action as the next screen number; 0 does
                    // nothing.
                    default:
                        if (action[1] > 0) {
                            nextScreen = action[1];
                        }
                        break;
                }
            }
        }
    }

    /**
     * Leaderboards need a profile (otherwise 36) and a registered world (otherwise 40) before
     * request 12.
     */
    private void requestLeaderboards() {
        if (!DCDots.player.hasProfile()) {
            nextScreen = 36;
        } else if (!DCDots.world.isRegistered()) {
            nextScreen = 40;
        } else {
            requestScreen(12);
        }
    }

    /**
     * Sets the player's label from field 0 of screen 10 unless it is blank, shows confirmation 9
     * with the label and marks the profile changed. A blank entry leaves screen 10 open.
     */
    private void submitName() {
        String name;
        if (!isNonBlank(name = widgets[10].getFieldText(0))) {
            return;
        }
        DCDots.player.label = name;
        String value = Device.getText(366);
        String values[] = { DCDots.player.getLabel() };
        String st = Device.format(value, values);
        widgets[9].addItem(0, 1, st, null, 0);
        widgets[9].setSize(menuWidth, Device.getHeight() >> 1);
        nextScreen = 9;
        DCDots.profileChanged = true;

    }

    /**
     * True when s has any character other than a space: "" and "  " give false, and " a" gives
     * true.
     */
    private static boolean isNonBlank(String s) {
        for (int x = 0; x < s.length(); x++) {
            if (s.charAt(x) != ' ') {
                return true;
            }
        }

        return false;
    }

    /**
     * The opening effect tracks growElapsed. With menuWidth 212 the offset starts at 202, is
     * 106 after 256, and is 0 from 512 on. Panels show their contents only at offset 0.
     */
    private void updateSlide(int delta) {
        if (growing) {
            int t = (menuWidth * Math.min(growElapsed, 512)) >> 9;
            growElapsed += delta;
            growOffset = Math.min(menuWidth - t, menuWidth - 10);
            if (growOffset < 0) {
                growOffset = 0;
                growing = false;
            }
        }

        if (slideDirection != 0) {
            // A slide moves 35 pixels per update, so from 226 it ends on the seventh update.
            slideOffset -= 35;
            if (slideOffset <= 0) {
                slideOffset = 0;
                slideDirection = 0;
            }
        }
    }

    /**
     * Starts the flight to a creature and sets moving. On screen 8 the target is creature 1, which
     * is created with default slots and saved when the world has fewer than two creatures. With
     * focus 11 the target is the browsed creature; otherwise it is (0, 0).
     */
    private void focusCreature() {
        int x = 0;
        int y = 0;
        if (currentScreen == 8) {
            if (DCDots.world.creatureCount < 2) {
                DCDots.world.setCreatureCount(2);
                DCDots.world.getCreature(1).type = 0;
                DCDots.world.getCreature(1).name = Device.getText(390);
                DCDots.world.getCreature(1).setSlot(0, 10);
                DCDots.world.getCreature(1).setSlot(1, 0);
                DCDots.world.getCreature(1).setSlot(2, 3);
                DCDots.world.getCreature(1).setSlot(3, 4);
                DCDots.world.getCreature(1).setSlot(4, 5);
                DCDots.world.save();
            }
            x = DCDots.world.getCreatureX(1);
            y = DCDots.world.getCreatureY(1);
            flipped = DCDots.world.isFlipped(1);
        } else if (focusIndex == 11) {
            x = DCDots.world.getCreatureX(selectedItem);
            y = DCDots.world.getCreatureY(selectedItem);
            flipped = DCDots.world.isFlipped(selectedItem);
        }
        // The camera centre sits a third of the screen to the creature's right, or to its left
        // when flipped.
        int targetX = x + Device.getWidth() / 3;
        if (flipped) {
            targetX = x - (Device.getWidth() / 3);
        }

        int off = Device.getHeight() >> 1;
        // Parsed as y -= (height + off) >> 1. With a player height of 40 on a 320-pixel screen,
        // off is 160 and y drops by 100, which moves the view up so the creature sits below the
        // centre.
        y -= DCDots.player.getHeight() + off >> 1;
        startCamera(MathUtil.fromFixed(cameraX), Math.max(MathUtil.fromFixed(cameraY),
                0), targetX, y);
        moving = true;
        // The softkeys are cleared for the duration of the flight.
        Device.clearSoftKeys();
    }

    /**
     * Makes screen current and prepares it. Screens 1001 to 1005 set softkeys and camera paths;
     * screens below 1000 get the opening effect, and their widget is reset (unless keepWidgetState
     * is set) and activated. Screen 8 first starts a creature flight and is entered again when the
     * flight ends.
     */
    private void changeScreen(int screen) {
        boolean growIn = !MenuScreen.isStatSlot(screen) && !isLocked();
        int prevScreen = currentScreen;
        currentScreen = screen;
        // Leaving a category for anything but the locked notice 104 or suspend screen 99 clears
        // that category's item flags, so their marks show once.
        if (isStatSlot(prevScreen) && currentScreen != 104
                && currentScreen != 99) {
            for (int o = 0; o < Creature.tableSize(); o++) {
                if (DCDots.player.getItemCategory(o) != prevScreen - 11
                        || !Creature.isFlagged(o)) {
                    continue;
                }
                widgets[prevScreen].clearMark(o);
                Creature.setFlag(o, false);
            }

        }
        // Entering the map counts a visit for a registered world, at most once per MenuScreen and
        // up to 5. The first map entry of a world shows welcome screen 21; the fifth counted visit
        // with account state 0 shows prompt 102 once, since visitCount then becomes 6.
        if (screen == 1001) {
            if (DCDots.world.isRegistered()) {
                if (!visitCounted) {
                    visitCounted = true;
                    if (DCDots.visitCount < 5) {
                        DCDots.visitCount++;
                    }
                }
            }
            if (DCDots.world.showWelcome) {
                DCDots.world.showWelcome = false;
                currentScreen = 21;
                growIn = false;
            } else if (DCDots.visitCount == 5 && DCDots.getAccountState() == 0) {
                currentScreen = 102;
                DCDots.visitCount++;
            } else {
                listPanels[focusIndex].activate();
                Device.clearSoftKeys();
                Device.setSoftKey(0, 0);
                Device.setSoftKey(13, 0);
            }
        } else if (screen == 1003) {
            Device.clearSoftKeys();
            Device.setSoftKey(14, 0);
            // Intro path: the camera jumps to point 0 and slides to point 1.
            stepCount = 1;
            elapsed = 0;
            startCamera(cameraPoints[0][0] * 24, cameraPoints[0][1] * 12, cameraPoints[stepCount][0] * 24,
                    cameraPoints[stepCount][1] * 12);
        } else if (screen == 1004) {
            Device.clearSoftKeys();
            Device.setSoftKey(14, 0);
            // Coming from name entry 90, screen 1004 waits 4000 after arrival; from elsewhere
            // elapsed starts at 4000, so it ends on arrival. The camera aims at creature 0, raised
            // by the player's height.
            if (prevScreen == 90) {
                elapsed = 0;
            } else {
                elapsed = 4000;
            }
            startCamera(MathUtil.fromFixed(cameraX), MathUtil.fromFixed(cameraY), DCDots.world.getCreatureX(0),
                    DCDots.world.getCreatureY(0) - DCDots.player.getHeight());
        } else if (screen == 1005) {
            Device.clearSoftKeys();
            Device.setSoftKey(14, 0);
            // The intro text for 1005 depends on DCDots.completed and names the owner.
            int subLabel = DCDots.completed ? 479 : 478;
            widgets[47] = createItemScreen(
                    477,
                    subLabel,
                    new String[] { DCDots.world.ownerName },
                    2,
                    7);
            stepCount = 1;
            elapsed = 0;
            startCamera(cameraPoints[0][0] * 24, cameraPoints[0][1] * 12, cameraPoints[stepCount][0] * 24,
                    cameraPoints[stepCount][1] * 12);
        } else if (screen == 1002) {
            startCamera(MathUtil.fromFixed(cameraX), MathUtil.fromFixed(cameraY), DCDots.world.getCreatureX(selectedItem),
                    DCDots.world.getCreatureY(selectedItem));
            Device.clearSoftKeys();
            Device.setSoftKey(0, 0);
            Device.setSoftKey(5, 0);
            showCreaturePanel();
            focusIndex = 11;
            listPanels[focusIndex].reset();
        } else if (screen != prevScreen
                && (screen == 78 || screen == 37 || screen == 79)) {

            Device.restoreSoftKeys();
        }
        // Screen 8 needs the camera on creature 1 first: outside a flight this starts one and
        // returns, and the end of the flight calls changeScreen(8) again with moving still set,
        // which then activates the widget.
        if (currentScreen == 8 && !moving) {
            focusCreature();
            return;
        }
        if (currentScreen < 1000) {
            if (growIn) {
                // The start value makes growOffset non-zero at once; when this runs inside update,
                // updateSlide then sets it to menuWidth - 10 at growElapsed 0.
                growOffset = (menuWidth << 1) / 3;
                growElapsed = 0;
                growing = true;
            } else {
                growOffset = 0;
                growing = false;
            }
            // keepWidgetState keeps a screen's previous widget state when returning to it (set by
            // Back, case 5). It stays set on screen 78 and while activeState is 2.
            if (!keepWidgetState) {
                widgets[currentScreen].reset();
            } else if (currentScreen != 78 && activeState != 2) {
                keepWidgetState = false;
            }
            widgets[currentScreen].activate();
            // Name fields 10 and 90 start with input active; other screens activate input only
            // when they have a field.
            if (screen == 10 || screen == 90) {
                widgets[currentScreen].setInputActive(true);
            } else if (widgets[currentScreen].hasInput()) {
                widgets[currentScreen].setInputActive(true);
            }
        }
    }

    /**
     * Advances the slide by delta, or twice delta during a flight, and blends the camera. When
     * progress reaches 1024, the camera snaps to the target and progress is held at 1024.
     */
    private void moveCamera(int delta) {
        if (moving) {
            transitionProgress += delta << 1;
        } else {
            transitionProgress += delta;
        }
        if (transitionProgress < S_CAMERA_SLIDE) {
            // This blends start and target with weights (1024 - t) and t, so at t = 512 both count
            // equally. targetCameraX holds the target X set by startCamera.
            cameraX = (MathUtil.mul(S_CAMERA_SLIDE - transitionProgress, startCameraX)
                    + MathUtil.mul(transitionProgress, targetCameraX)) >> 2;
            cameraY = (MathUtil.mul(S_CAMERA_SLIDE - transitionProgress, startCameraY)
                    + MathUtil.mul(transitionProgress, targetCameraY)) >> 2;
        } else {
            cameraX = targetCameraX;
            cameraY = targetCameraY;
            transitionProgress = S_CAMERA_SLIDE;
        }
    }

    /**
     * Draws nothing while a screen change is pending. Menu screens are painted over the world
     * unless a flight is running, and category and appearance screens get the HUD layout.
     * Otherwise the world is painted, plus the list panel on map screens, with the overlay or the
     * alert sprite on top.
     */
    public final void paint(Graphics g) {
        if (nextScreen != -1) {
            return;
        }
        if (currentScreen <= 1000 && !moving) {
            if (isStatSlot(currentScreen) || currentScreen == 16) {
                paintStatScreen(g);
            } else {
                // Locked notice 104 sits on a plain gradient instead of the world.
                if (currentScreen == 104) {
                    Menu.fillGradient(g, 0, 0, Device.getWidth(),
                            Device.getHeight(), 12285730, 10699793, 4);
                } else {
                    // Menus are painted over the last world frame. The world, with the tiled
                    // overlay, is repainted once when redrawWorld is set (each screen change).
                    if (DCDots.redrawWorld) {
                        DCDots.redrawWorld = false;
                        paintWorld(g, true);
                    }
                    // While the list panel is still sliding away, it is painted under the menu.
                    if (listScroll < scrollMax) {
                        paintList(g);
                    }
                }
                paintScreen(g);
            }
        } else {
            paintWorld(g, false);
            if (currentScreen != 1003
                    && currentScreen != 1004
                    && currentScreen != 1005
                    && !moving) {
                paintList(g);
            }
        }

        if (isOverlayShowing()) {
            MathUtil.drawFrame(g, 0, 0, Device.getWidth(),
                    overlayWidget.boxHeight);
            overlayWidget.paint(g, 0, 0);
        } else if (DCDots.world.hasAlert(false)) {
            sprites[221].draw(g, sprites[221].getAnchorX(), sprites[221].getAnchorY());
        }
    }

    /**
     * The overlay shows only on screens 1000 and above, and only while overlayActive is set.
     */
    public final boolean isOverlayShowing() {
        if (overlayActive && !isMenuState()) {
            return true;
        }
        return false;
    }

    /**
     * Centres the widget; main menu 74 is placed below the logo. During the opening effect, the
     * panel shrinks around its centre by growOffset, down to 5 pixels, and the widget contents are
     * left out until growOffset reaches 0.
     */
    private void paintScreen(Graphics g) {
        int width = widgets[currentScreen].width;
        int height = widgets[currentScreen].height;
        int x = (Device.getWidth() - width) >> 1;
        int y = (Device.getHeight() - height) >> 1;

        if (currentScreen == 74) {
            g.drawImage(DCDots.logo, Device.getWidth() >> 1, 4, 17);
            y = DCDots.logo.getHeight() + 10 + 4;
        }

        if (growOffset != 0) {
            int centreX = Device.getWidth() >> 1;
            int centreY = y + (height >> 1);
            height = Math.max(height - growOffset, 5);
            y = centreY - (height >> 1);
            width = Math.max(width - growOffset, 5);
            x = centreX - (width >> 1);
        }
        paintPanel(g, x, y, width, height, 0);
        if (growOffset == 0) {
            widgets[currentScreen].paint(g, x, y);
        }
    }

    /**
     * Category and appearance screens sit just above the bar. During the opening effect, the panel
     * keeps its bottom edge and shrinks from the top and the right.
     */
    private void paintStatScreen(Graphics g) {
        int width = widgets[currentScreen].width;
        int height = widgets[currentScreen].height;
        int x = (Device.getWidth() - width) >> 1;
        int y = Device.getHeight() - Device.getBarHeight() - height - 5;
        if (growOffset != 0) {
            int h = height;
            height = Math.max(height - growOffset, 5);
            y = y + h - height;
            width = Math.max(width - growOffset, 5);
        }

        paintHudBar(g);

        // Category screens show the category's frame of sprite 199 at the panel's top right, with
        // arrow sprites 211 and 212 on either side of it.
        if (currentScreen >= 11 && currentScreen <= 15) {
            int st = currentScreen - 11;
            int l = x + width;
            sprites[199].setFrame(st);
            sprites[199].draw(g, l, y - 3);
            l -= sprites[199].getAnchorX();
            int u = (y - 3) - sprites[199].getAnchorY() + (sprites[199].getHeight() >> 1);
            sprites[211].draw(g, l, u);
            l += sprites[199].getWidth();
            sprites[212].draw(g, l, u);
        }

        // Category slide: both screens are painted, the old one moving out and the new one moving
        // in. For the right key at offset 226 with x 14 on a 240-pixel screen, the old panel is at
        // 14 and the new one at 240; when the offset reaches 0, the new panel is at x and the old
        // one at 2x - 240.
        if (slideDirection == -1) {
            paintPanel(g, x - ((Device.getWidth() - x) - slideOffset), y, width, height, 0);

            widgets[previousScreen].paint(g, x - ((Device.getWidth() - x) - slideOffset),
                    y);
            paintPanel(g, x + slideOffset, y, width, height, 0);
            widgets[currentScreen].paint(g, x + slideOffset, y);
        } else if (slideDirection == 1) {
            paintPanel(g, x + ((Device.getWidth() - x) - slideOffset), y, width, height, 0);
            widgets[previousScreen].paint(g, x + ((Device.getWidth() - x) - slideOffset),
                    y);
            paintPanel(g, x - slideOffset, y, width, height, 0);
            widgets[currentScreen].paint(g, x - slideOffset, y);
        } else {
            paintPanel(g, x, y, width, height, 0);
            if (growOffset == 0) {
                widgets[currentScreen].paint(g, x, y);
            }
        }
    }

    /**
     * Returns false, so changeScreen's opening effect depends only on isStatSlot.
     */
    private static boolean isLocked() {

        return false;
    }

    /**
     * Draws the world with the camera at the centre, clamped so that left lies between 0 and
     * widthTiles * 24 - w and top between 0 and heightTiles * 12 - h. Each non-empty object row
     * then draws its sprite when on screen, the creatures seated at it and its marker sprites.
     * showOverlay tiles overlayImage over the whole screen.
     */
    public final void paintWorld(Graphics g, boolean showOverlay) {
        int w = Device.getWidth();
        int h = Device.getHeight();
        int left = MathUtil.fromFixed(cameraX) - (w >> 1);
        int top = MathUtil.fromFixed(cameraY) - (h >> 1);
        left = Math.max(left, 0);
        left = Math.min(left, (DCDots.world.widthTiles * 24) - w);
        top = Math.max(top, 0);
        top = Math.min(top, (DCDots.world.heightTiles * 12) - h);

        DCDots.world.draw(g, 0, 0, w, h, left, top);
        int objects[][] = DCDots.world.objects;
        for (int y = 0; y < 110; y++) {
            int seg[];
            if ((seg = objects[y])[0] == 0) {
                continue;
            }
            Sprite s;
            if ((s = sprites[Stage.spriteIndex(seg[0])]) != null) {
                int oy = seg[2] - top;
                int ox = seg[1] - left;
                // The sprite is skipped when, placed by its anchor, it lies entirely outside the w
                // by h view.
                if (ox - s.getAnchorX() < w
                        && oy - s.getAnchorY() < h
                        && ox - s.getAnchorX() > -s.getWidth()
                        && oy - s.getAnchorY() > -s.getHeight()) {
                    s.draw(g, ox, oy);
                }
                switch (seg[0]) {
                    case 1:
                    case 2:
                    case 3:
                    case 45:
                    case 46:
                    case 47:
                        // A creature is drawn at the object whose row index equals its seat. Types
                        // 45 to 47 pass true as the third draw argument and the others pass false.
                        // The creature browsed on screen 1002 is flagged as selected.
                        for (int i = 0; i < DCDots.world.creatureCount; i++) {
                            Creature o;
                            if ((o = DCDots.world.getCreature(i)).seat != y) {
                                continue;
                            }
                            o.draw(g, ox, oy, seg[0] == 45 || seg[0] == 46 || seg[0] == 47, currentScreen == 1002
                                    && i == selectedItem, false);
                        }

                        break;

                    case 18:
                    case 19:
                    case 20: {
                        // Types 18 to 20 carry two markers each. Marker k of row y reads
                        // markers[2 * y + k]; for row 7 that is markers[14] and [15]. Its
                        // offset comes from the current frame data: x at getFrameOffset() + 2 + 5k and y
                        // one short after it.
                        short data[] = s.getData();
                        int idx = s.getFrameOffset() + 2;
                        int flagIdx = y << 1;
                        for (int fx = 0; fx < 2; fx++) {
                            if (markers[flagIdx] != 0) {
                                Sprite img = sprites[205];
                                switch (markers[flagIdx]) {
                                    case 1:
                                        img = sprites[203];
                                        break;

                                    case 2:
                                        img = sprites[204];
                                        break;
                                }
                                int markY = oy + data[idx + 1];
                                int markX = ox + data[idx];
                                if (markX - img.getAnchorX() < w
                                        && markY - img.getAnchorY() < h
                                        && markX - img.getAnchorX() > -img.getWidth()
                                        && markY - img.getAnchorY() > -img.getHeight()) {
                                    img.draw(g, markX, markY);
                                }
                            }
                            flagIdx++;
                            idx += 5;
                        }

                        break;
                    }
                }
            }
        }
        if (showOverlay) {
            for (int ox = 0; ox < Device.getWidth(); ox += overlayImage.getWidth()) {
                for (int oy = 0; oy < Device.getHeight(); oy += overlayImage.getHeight()) {
                    g.drawImage(overlayImage, ox, oy, 20);
                }

            }
        }
    }

    /**
     * Draws the HUD behind category and appearance screens: a gradient, two horizontal bands and,
     * on those screens, the player figure standing on sprite 3. growOffset shifts the figure left
     * and shortens the gradient by twice its value. hudBottomY parses as (H - bar + 2 *
     * playerHeight) >> 2: with 320, 20 and 40 that is 95, and hudTopY is 95 - 25 - 5 = 65.
     */
    private void paintHudBar(Graphics g) {
        int showStats = currentScreen < 11 || currentScreen > 15 ? 0 : 1;
        int figureX = Device.getWidth() / 5 - growOffset;
        int hudBottomY = (Device.getHeight() - Device.getBarHeight())
                + (DCDots.player.getHeight() << 1) >> 2;
        int hudTopY = hudBottomY - hudHeight - 5;

        // backdropPending is static. The centred panel is painted on the first opening frame and
        // re-armed once the opening has finished.
        if (growOffset > 0 && backdropPending) {
            paintCenteredOverlay(g);
            backdropPending = false;
        }
        if (growOffset <= 0 && !backdropPending) {
            backdropPending = true;
        }
        Menu.fillGradient(g, 0, 0, Device.getWidth(),
                Device.getHeight() - (growOffset << 1), 12285730, 10699793, 4);
        g.setColor(196, 119, 35);
        g.fillRect(0, hudBottomY - hudHeight, Device.getWidth(), 3);
        g.fillRect(0, hudTopY, Device.getWidth(), hudHeight - 5);

        // The figure is drawn 8 pixels above that line.
        hudBottomY -= 8;
        if (showStats != 0 || currentScreen == 16) {
            sprites[3].draw(g, figureX, hudBottomY);
            DCDots.player.draw(g, figureX, hudBottomY, false, false, true);
        }
    }

    /**
     * Panel background: a two-colour gradient with a frame drawn on top.
     */
    private static void paintPanel(Graphics g, int left, int top, int w,
            int h, int pad) {
        Menu.fillGradient(g, left, top, w, h, 10397814,
                12632627, 4);
        MathUtil.drawFrame(g, left, top, w, h);
    }

    /**
     * Draws the list panel for focusIndex at the foot of the screen, pushed down by listScroll,
     * and moves listScroll by 10 per call: toward 0 on screens 1000 and above, toward scrollMax
     * below them. Left and right arrows flank the panel; the up and down arrows are left out while
     * creatures are browsed on screen 1002.
     */
    private void paintList(Graphics g) {
        DCDots.tick();
        if (currentScreen >= 1000 && listScroll > 0) {
            listScroll -= 10;
        } else if (currentScreen < 1000 && listScroll < scrollMax) {
            listScroll += 10;
        }

        int w = listPanels[focusIndex].width;
        int h = listPanels[focusIndex].boxHeight;
        int x = (Device.getWidth() - w) >> 1;
        // At rest, 25 pixels stay free below the panel.
        int y = (Device.getHeight() - 25 - h) + listScroll;
        MathUtil.drawFrame(g, x, y, w, listPanels[focusIndex].boxHeight);
        listPanels[focusIndex].paint(g, x, y);
        sprites[211].draw(g, x - 2, y + (h >> 1));
        sprites[212].draw(g, (x + w) + 2, y + (h >> 1));
        if (currentScreen != 1002) {
            sprites[210].draw(g, x + (w >> 1), y - 2);
            sprites[209].draw(g, x + (w >> 1), (y + h) + 2);
        }
        if (currentScreen == 1002) {
            return;
        }
        sprites[210].draw(g, x + (w >> 1), y - 2);
        sprites[209].draw(g, x + (w >> 1), (y + h) + 2);
    }

    /**
     * Frees the sprites loaded through requestSprite and the two images; late-requested sprites
     * stay. For the freed sprites to come back, a later load has to start at step 0, which renews
     * the requests.
     */
    public final void releaseSprites() {
        for (int y = 0; y < sprites.length; y++) {
            if (spriteState[y] == 2 && sprites[y] != null) {
                sprites[y] = null;
                spriteState[y] = 0;
            }
        }

        overlayImage = null;
        bgImage = null;

    }

    public final boolean isMenuState() {
        if (currentScreen < 1000) {
            return true;
        }
        return false;
    }

    /**
     * Shows absence notice 65 when the player returns on a later day. The first call with lastDay
     * 0 stores today. The day difference picks a text through MathUtil.daysTextId; when that gives
     * -1, nothing is shown and lastDay is kept, so the difference grows. A lastDay of d with today
     * at d + 3 gives a difference of 3.
     */
    private void checkDailyTip() {
        if (DCDots.player.hasProfile()) {
            if (DCDots.player.lastDay == 0) {
                DCDots.player.lastDay = currentDay();
            }
            if (DCDots.player.lastDay != currentDay()) {
                int absenceTextId = MathUtil.daysTextId(currentDay() - DCDots.player.lastDay);
                if (absenceTextId != -1) {
                    String template = Device.getText(481);
                    String values[] = { Device.getText(absenceTextId) };
                    String st = Device.format(template, values);
                    widgets[65].addItem(0, 1, st, null, 0);
                    widgets[65].setSize(menuWidth, menuHeight);
                    nextScreen = 65;
                    DCDots.player.lastDay = currentDay();
                }
            }
        }
    }

    /**
     * 65562 is used when phase is 0.
     */
    public static void playRandomTrack() {
        // One of three tracks is picked at random and looped.
        int phase = MathUtil.random() % 3;
        int soundId = 65562;
        if (phase == 1) {
            soundId = 65563;
        } else if (phase == 2) {
            soundId = 131072;
        }
        Device.playSound(soundId, -1);
    }

    /**
     * Whole days elapsed since the System.currentTimeMillis epoch, in UTC; 86400000 ms is one day.
     */
    private static int currentDay() {
        long timeMs = System.currentTimeMillis();
        return (int) (timeMs / 86400000L);
    }

    /**
     * order maps "0", "1", ... to keys of boards, and each board table supplies its title under
     * "tl". Every row carries action 512.
     */
    public final void buildBoardList(Hashtable boards, Hashtable order) {
        int numRows = order.size();
        widgets[91] = new Menu();
        widgets[91].init(0, numRows, 0);
        widgets[91].setTitle(Device.getText(462), null, 1);
        for (int i = 0; i < numRows; i++) {
            // Row i looks up order under the string form of i, such as "0", then looks up that key
            // in boards.
            Hashtable p = (Hashtable) boards.get(order.get((new StringBuffer()).append("")
                    .append(i).toString()));
            widgets[91].addItem(i, 0, (String) p.get("tl"), null, 512);
        }

        widgets[91].setSoftkey(0, 0);
        widgets[91].setSoftkey(5, 1);
        widgets[91].setSize(menuWidth, menuHeight);
    }

    /**
     * Builds table screen 92 from data[index]: "td" holds rows of strings with row 0 as the
     * header, and "tl" holds the title. The column headed "rank" is found first. Other columns are
     * joined with spaces, the second-last is followed by ": " and the rank by ". ": a header of
     * rank, name, score and a row of 1, abc, 500 give "1. abc: 500".
     */
    public final void buildTableScreen(Hashtable data, String index) {
        Hashtable table = (Hashtable) data.get(index);
        String rows[][] = (String[][]) table.get("td");
        widgets[92] = new Menu();
        widgets[92].init(1, rows.length + 1, 0);
        widgets[92].setTitle((String) table.get("tl"), null, 1);
        int rank = -1;
        int y;
        for (y = 0; y < rows[0].length; y++) {
            if (rows[0][y].equals("rank")) {
                rank = y;
                break;
            }
        }

        int place = 1;
        y = 0;
        boolean skip = false;
        for (int row = 1; row < rows.length; row++) {
            String line = "";
            int x = 0;
            for (x = 0; x < rows[row].length; x++) {
                if (x == rank) {
                    line = (new StringBuffer()).append(line).append(rows[row][x])
                            .append(". ").toString();
                } else if (x == rows[row].length - 2) {
                    line = (new StringBuffer()).append(line).append(rows[row][x])
                            .append(": ").toString();
                } else if (x == rows[row].length - 1) {
                    line = (new StringBuffer()).append(line).append(rows[row][x])
                            .toString();
                } else {
                    line = (new StringBuffer()).append(line).append(rows[row][x])
                            .append(" ").toString();
                }
            }
            // The first jump in ranks inserts one "..." row, and later jumps get none. place
            // starts at 1, so ranks 1, 2, 3, 17 add "..." before 17, and a table that starts at
            // rank 3 gets it before its first row. A rank that is not numeric throws
            // NumberFormatException.
            if (rank > -1 && !skip) {
                int r = Integer.parseInt(rows[row][rank]);
                if (r > place + 1) {
                    widgets[92].addItem(y++, 1, "...", null, 0);
                    skip = true;
                }
                place = r;
            }
            widgets[92].addItem(y++, 1, line, null, 0);
        }

        widgets[92].setSoftkey(5, 1);
        widgets[92].setSize(menuWidth, menuHeight);
    }

    /**
     * Account summary 82: the name, the account code (text 517 in its place when the code is
     * shorter than four characters), points and play total, then a line chosen by the account
     * state. State 0 gets command 30 (to 93), states 1 and 2 get command 12 (to 97), and state 3
     * gets no left command.
     */
    public final void buildConfirmScreen() {
        widgets[82] = new Menu();
        widgets[82].init(1, 5, 0);
        widgets[82].setTitle(Device.getText(500), null, 1);
        String value = Device.getText(502);
        String values[] = { DCDots.player.name };
        String st = Device.format(value, values);
        widgets[82].addItem(0, 1, st, null, 0);
        if (DCDots.getAccountCode().length() >= 4) {
            value = Device.getText(503);
            String values1[] = {
                    (new StringBuffer()).append("").append(DCDots.getAccountCode()).toString()
            };
            st = Device.format(value, values1);
        } else {
            value = Device.getText(503);
            String values1[] = {
                    Device.getText(517)
            };
            st = Device.format(value, values1);
        }
        widgets[82].addItem(1, 1, st, null, 0);
        value = Device.getText(504);
        String values2[] = {
                (new StringBuffer()).append("").append(DCDots.player.getPoints()).toString()
        };
        st = Device.format(value, values2);
        widgets[82].addItem(2, 1, st, null, 0);
        value = Device.getText(505);
        String values3[] = {
                (new StringBuffer()).append("").append(DCDots.player.getPlayTotal()).toString()
        };
        st = Device.format(value, values3);
        widgets[82].addItem(3, 1, st, null, 0);
        switch (DCDots.getAccountState()) {
            case 0:
                widgets[82]
                        .addItem(
                                4,
                                1,
                                (new StringBuffer()).append("\\n").append(Device.getText(506))
                                        .toString(),
                                null, 0);
                widgets[82].setSoftkey(30, 0);
                break;

            case 1:
            case 2:
                widgets[82]
                        .addItem(
                                4,
                                1,
                                (new StringBuffer()).append("\\n").append(Device.getText(507))
                                        .toString(),
                                null, 0);
                widgets[82].setSoftkey(12, 0);
                break;

            case 3:
                widgets[82]
                        .addItem(
                                4,
                                1,
                                (new StringBuffer()).append("\\n").append(Device.getText(508))
                                        .toString(),
                                null, 0);
                break;

        }
        widgets[82].setSoftkey(5, 1);
        widgets[82].setSize(menuWidth, menuHeight);
    }

    /**
     * Runs changeScreen again on the current screen, which reactivates its widget and resets it
     * unless keepWidgetState is set; it does nothing when no screen is shown.
     */
    public final void refreshScreen() {
        if (currentScreen != -1) {
            changeScreen(currentScreen);
        }
    }

    /**
     * Resets the player, sets the name, rebuilds the category screens to match, and plays the
     * intro to creature 0.
     */
    private void acceptName(String name) {
        DCDots.player.reset(true);
        DCDots.player.name = name;
        buildRankScreen();
        nextScreen = 1004;
    }

    /**
     * Switches to suspend screen 99 and remembers the current screen for command 15. It is ignored
     * when already suspended or when nothing is shown, and a running camera flight is dropped.
     */
    public final void suspend() {

        if (currentScreen == 99 || currentScreen == -1
                || nextScreen == 99) {
            return;
        }
        moving = false;

        lastScreen = currentScreen;
        nextScreen = 99;
    }

    /**
     * Repaints the world with the overlay, then an empty default-size panel in the centre;
     * paintHudBar uses this on the first frame of an opening.
     */
    private void paintCenteredOverlay(Graphics g) {
        paintWorld(g, true);
        int x = (Device.getWidth() - menuWidth) >> 1;
        int y = (Device.getHeight() - menuHeight) >> 1;
        Menu.fillGradient(g, x, y, menuWidth, menuHeight, 10397814, 12632627,
                4);
        MathUtil.drawFrame(g, x, y, menuWidth, menuHeight);
    }

    /**
     * Outer-state request gated by login: while needsLogin is set, any request except 5 opens
     * login screen 101 instead and stores the screen to return to.
     */
    private void requestScreen(int screen) {
        if (DCDots.needsLogin && screen != 5) {
            loginReturnScreen = currentScreen;
            nextScreen = 101;
        } else {
            pendingState = screen;
        }
    }

    /**
     * Drops the widgets and the list panels; buildScreens and buildListPanels must run again
     * before screens are shown, as loadStep's last step does.
     */
    public final void reset() {
        menuLabels = null;
        listPanels = null;
        widgets = new Menu[107];
    }

    /**
     * Keeps selectedItem within a creature count that may have shrunk, falling back to 0.
     */
    public final void clampSelected(int count) {
        if (selectedItem >= count) {
            selectedItem = 0;
        }
    }

    /**
     * Hands the two lines to Intro as title and text; every caller does this right before asking
     * for state 2.
     */
    private static void showMessage(String line1, String line2) {
        Intro.setTitle(line1);
        Intro.setText(line2);
    }
}
