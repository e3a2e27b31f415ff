/*
 * Runs the game's menu layer. Dialogs are Menu objects stored in a table indexed by screen id
 * below 1000, and map views with ids 1000 to 1005 move a fixed-point camera across the world map.
 * The caller first calls runStage again and again with the value it returns; each call loads at
 * most one image, and the last stage builds every menu and picks the first screen. Each frame,
 * update applies the screen requested through nextScreen, advances animations and handles soft-key
 * and list results, then returns a result code latched from pendingScreen. While a switch is still
 * pending, handleKey and paint do nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen {
  // ===== State =====
  public int screenId = -1;
  /**
   * Screen requested for the next update, which passes it to switchScreen and resets this field to
   * -1. Handlers set it instead of switching at once, so the change happens at the start of a
   * frame. While it is not -1, handleKey ignores input and paint draws nothing.
   */
  public int nextScreen = -1;
  /**
   * Screen to return to after the pause screen 99. pauseGame stores it, and soft-key action 15 on
   * screen 99 restores it.
   */
  public int savedScreen;
  /**
   * When true, switchScreen keeps the target widget's selection instead of resetting it. Soft-key
   * actions 5 and 15 set it, so returning to a list keeps the highlighted row.
   */
  private boolean dirty;
  // ===== Assets =====
  public static Sprite[] images;          // 图片资源池
  /**
   * Per-id load state. Before loading, 1 marks a required image and 4 an optional one; loading
   * turns 1 into 2 and 4 into 5. clearImages releases only state-2 images, so an optional image
   * stays in memory once loaded.
   */
  private byte[] imageFlags;         // 图片使用标记（加载阶段/卸载阶段用）
  // ===== Progress =====
  public static int[] costTableA = { 0, 28500, 48000, 60000, 120000 }; // 各星级的进度阈值（已加入时）
  public static int[] costTableB = { 0, 2700, 4500, 5600, 11100 };     // 各星级的进度阈值（其他情况）
  // ===== UI labels =====
  private String[] labels;
  // ===== Navigation =====
  // 主界面按方向键时选中项的跳转表
  private static final byte[] navRightNext = { 3, 3, 3, 4, 0 };
  /**
   * Each table maps the selected tab 0–4 to the tab reached by one key. handleKey uses
   * navRightNext for key code 52, navLeftNext for 54, navDownNext for 50 and navUpNext for 56.
   * Example: from tab 2, code 50 gives navDownNext[2] = 1. In gameMode 1, tab 1 is skipped by
   * applying the same table once more, which gives navDownNext[1] = 0.
   */
  private static final byte[] navLeftNext = { 4, 4, 4, 0, 3 };
  private static final byte[] navDownNext = { 2, 0, 1, 2, 2 };
  private static final byte[] navUpNext = { 1, 2, 0, 1, 1 };
  /**
   * Holds 0 to 4 on the map menu 1001. On the player view 1002, switchScreen sets it to 11 so that
   * menus[11], titled with the chosen player's name, is the panel drawn.
   */
  private int selectedIndex; // 当前主界面选中的 menus 索引
  /**
   * Set by buildTabs to twice the tab panel height. paintBottomBar moves topBarOffset between 0
   * and this value; at this value the bar is hidden below the screen.
   */
  private static int slideLimit; // 底部导航条滑入/滑出高度上限
  // ==== Camera / view ====
  private int slideProgress; // 全程 1024 表示完成
  /**
   * Camera centre, its start point and its target, all in Background fixed point. setCamera
   * converts them from pixels, advanceTime interpolates camX and camY, and paintMap converts back
   * to pixels.
   */
  private int camX;
  private int camY;
  private int targetX;
  private int targetY;
  private int startX;
  private int startY;
  // ==== 返回给调用方的结果码 ====
  private int pendingScreen = 0;
  private int lastScreen = 0;
  // ==== Menu 对象集合 ====
  private Menu[] widgets;
  // ==== 新屏出现时的缩放动画 ====
  private int shakeOffset;
  private boolean shaking;
  // ==== 关卡列表切换动画 ====
  private int slideDir;     // 0 无动画；否则为滑动方向
  private int slideDist;    // 距离
  private int slideFrom;    // 动画起点屏幕 id （用于绘制上一屏）
  // ==== 地图图片 ====
  private static Image bgImage;     // 传给地图的背景图
  private static Image overlayImage; // 平铺在地图上的遮罩图
  /**
   * Number of correct answers in the current round. updateRound increments it, showResult formats
   * it, and soft key 1 on screen 2 passes it to advanceSteps.
   */
  private int wins;        // 胜场（用于结算显示）
  /**
   * Index of the world player chosen on the player view 1002. It wraps between 0 and playerCount -
   * 1 and decides whose data the round dialogs read.
   */
  private int cursorIndex;
  /**
   * Code slot the current question is about, chosen by pickUnusedCode or findFreeCode. Either
   * returns -1 when no slot is left.
   */
  private int actionIndex;
  /**
   * Static so that the static builders createButtonMenu and buildPlayerMenu can lay out dialogs.
   * The constructor sets both values from the screen size.
   */
  public static int menuWidth;
  public static int menuHeight;
  // ==== 布局/提示 ====
  private int topBarHeight;
  /**
   * playerNames fills the rows of widgets[67]. When a row is chosen, messages is indexed by that
   * row's action value, so the two arrays must line up.
   */
  public String[] playerNames;
  public String[] messages;

  /**
   * Whether the camera target lies to the left of the player. showLevelDetail sets it, and
   * paintLevel passes 8 or 4 to paintPanel depending on it.
   */
  private boolean flipped;
  // ==== 倒计时/忙提示 ====
  private int countdown = -1; // 倒计时；小于 0 表示无
  /**
   * Text drawn in the countdown box. countdownType, 1 or 2, records which soft key started the
   * countdown and is compared with the player's code when it expires.
   */
  private String pendingText;
  private int countdownType;
  // ==== 通用参数传递 ====
  public String[] params = new String[3];

  /**
   * For each card group, the row index that carries the current-slot icon. It is allocated once
   * and kept across buildCardMenu rebuilds, so a selection change can clear the old icon.
   */
  private int[] lastSlot;
  /**
   * Resource ids read at stage 0. An entry of 0 or -1 makes the loading stages skip that image id.
   */
  private int[] imageIds;
  // ======= 动画脚本 =========
  private static final int[][] slideTable = { { 23, 21 }, { 19, 23 }, { 13, 25 }, { 9, 26 } };
  /**
   * Indexes slideTable during a tour. slideTime counts the tour's milliseconds, and updateScreen
   * ends the tour after 4000.
   */
  private int slideStep;
  private int slideTime;
  private Menu[] menus; // 选项卡展示的菜单集合
  /**
   * Banner built by buildOverlay for joined worlds. runStage shows it for 10000 ms, counted down
   * in update, and isOverlayActive hides it while a dialog screen is open.
   */
  private Menu overlay;       // 顶部提示条
  private boolean overlayActive;  // 提示条生效标记
  private int overlayTimer;
  // ======= 地图格子类型 =========
  private byte[] slotTypes;
  /**
   * Number of questions asked in the current round; showLevelIntro ends the round after five.
   */
  private int retryCount;
  /**
   * Static so the caller can read it together with result code 6 from screen 77.
   */
  public static String pendingName;
  /**
   * Screen that dialog 101 returns to on soft key 5, stored whenever guest mode diverts an action.
   */
  private int returnTo;
  /**
   * Makes sure launchCount rises at most once per instance, on the first entry to the map menu
   * while joined.
   */
  private boolean countedWin;
  /**
   * Set when screen 102 leads to form 93. Backing out of 93 with account state 0 then returns to
   * 102 instead of 82.
   */
  private boolean pendingRestart;
  /**
   * Card list screen that the locked-stage message 104 returns to.
   */
  private int lastAction;
  // ==== 启动弹窗的按钮 ====
  private String dialogButton;
  private int dialogAction;
  // ==== 菜单滑动/切换 ====
  private int shakeTime;
  /**
   * True while the camera flies to a player before a dialog. It doubles the camera speed, blocks
   * input on 1002 and makes paint draw only the map; when the flight ends, update opens the
   * dialog.
   */
  private boolean moving;
  /**
   * Static flag set by a fire press on the map menu. The next updateScreen for 1001 calls navigate
   * and clears it, so navigation always runs inside update.
   */
  private static boolean backRequested;
  /**
   * Height of the coloured band in paintTopBar; runStage sets it to half the player height plus 5.
   */
  private int barHeight;
  /**
   * False while the player has no profile. The waiting view 1004 then leads to dialog 43 instead
   * of the map menu.
   */
  public boolean loggedIn = true;
  /**
   * How far the bottom tab bar sits below its resting position: 0 means fully shown and slideLimit
   * fully hidden.
   */
  private int topBarOffset;
  /**
   * Static one-shot flag: navigate opens screen 76 once while it is set, then clears it.
   */
  public static boolean extraEnabled;
  /**
   * Static, so showHint considers the bonus hint only on the first online pass of the run.
   */
  public static boolean firstFrame = true;
  public static CommandListener font;
  public static CommandListener listener;
  /**
   * Lets paintTopBar paint the summary backdrop once at the start of each pop-in. It is cleared
   * after drawing and set again once shakeOffset returns to 0.
   */
  private static boolean firstDraw = true;

  public GameMenuScreen() {
    // Leaves a 20-pixel margin on each side plus the background border on both sides: a 240-wide
    // screen with border 2 gives 240 - 40 - 4 = 196. The height also removes the soft-key bar and
    // 80 pixels, so a 320-high screen with a 20-pixel bar gives 320 - 20 - 80 - 4 = 216.
    menuWidth = Device.screenWidth() - 40 - (Background.getBorder() << 1);
    menuHeight = Device.screenHeight() - Device.softKeyHeight() - 80 - (Background.getBorder() << 1);
  }

  // -----------------------------------------------------------
  // 初始化
  // -----------------------------------------------------------
  private void registerImages() {
    // Flags the fixed set of images the loading stages must load, after Level.addBounds has had
    // its turn. markImageUsed and markImageOptional change only ids still at flag 0, so an id
    // flagged earlier keeps its first flag.
    Level.addBounds(this);
    markImageUsed(3);
    markImageUsed(248);
    markImageUsed(239);
    markImageUsed(240);
    markImageUsed(241);
    markImageUsed(242);
    markImageUsed(243);
    markImageUsed(244);
    markImageUsed(245);
    markImageUsed(251);
    markImageUsed(252);
    markImageUsed(249);
    markImageUsed(250);
    markImageUsed(253);
    markImageUsed(254);
    markImageUsed(259);
    markImageUsed(258);
    markImageUsed(267);
    // Optional images load the same way but end at flag 5, which clearImages does not release.
    markImageOptional(257);
    markImageUsed(266);
    markImageUsed(263);
    markImageUsed(262);
    markImageOptional(264);
    markImageUsed(260);
    markImageUsed(256);
    markImageUsed(255);
    markImageUsed(261);
    markImageUsed(265);
    markImageOptional(268);
    markImageUsed(269);
  }

  // -----------------------------------------------------------
  // 启动弹窗构建
  // -----------------------------------------------------------
  private void showHint() {
    // Chooses at most one text for the startup dialog, in priority order: the bonus hint once per
    // run, then unread news, then, on a coin toss, an invitation when the player is hidden and not
    // joined, then a random tip. With no text, the map menu opens directly through enterScreen(0).
    String text = null;
    dialogButton = null;
    dialogAction = -1;
    // gameMode 1 skips the bonus and invitation branches. firstFrame is cleared even when the hint
    // was already shown, so the bonus check happens only on the first online pass.
    if (DCDots.onlineEnabled && DCDots.gameMode != 1) {
      if (firstFrame && !DCDots.world.hintShown) {
        // With no bonus, setBonusFlag(false) is called and no dialog is built. hintShown is set in
        // both cases, so this world is not checked again.
        if (DCDots.world.hasBonus(true)) {
          text = Device.getString(406);
          dialogButton = Device.getString(249);
          dialogAction = 5;
        } else {
          DCDots.world.setBonusFlag(false);
        }
        DCDots.world.hintShown = true;
      }
      firstFrame = false;
    }
    // Unread news is shown once, because hasNews is cleared before use; newsRepeat can still bring
    // the same text back among the random tips.
    if (text == null && DCDots.hasNews) {
      DCDots.hasNews = false;
      text = DCDots.newsText;
      if (DCDots.newsButton != null) {
        dialogButton = DCDots.newsButton;
        dialogAction = 25;
      }
    }
    if (DCDots.onlineEnabled && text == null && DCDots.player.isHidden() && DCDots.gameMode != 1 && !DCDots.world.isJoined()
      && Background.nextRandom() % 2 == 0) {
      text = Device.getString(531);
      dialogButton = Device.getString(233);
      dialogAction = 6;
    }
    if (text == null) {
      // Nine buckets: 0 catalog tip, 1 share tip (its text depends on pendingCount), 2 to 4
      // repeated news, 5 joined tip, 6 and 7 general tips. Bucket 8, or any bucket whose feature
      // flag is off, leaves text null and skips the dialog.
      int pick = Background.nextRandom() % 9;
      if (DCDots.catalogEnabled && pick == 0) {
        text = Device.getString(522);
      } else if (DCDots.onlineEnabled && DCDots.world.isJoined() && DCDots.shareEnabled && pick == 1) {
        if (DCDots.world.pendingCount > 0) {
          text = Device.getString(523);
        } else {
          text = Device.getString(524);
        }
      } else if (DCDots.newsRepeat && pick >= 2 && pick <= 4) {
        text = DCDots.newsText;
        if (DCDots.newsButton != null) dialogButton = DCDots.newsButton;
      } else if (DCDots.onlineEnabled && DCDots.world.isJoined() && pick == 5) {
        text = Device.getString(528);
      } else if (pick == 6) {
        text = Device.getString(527);
      } else if (pick == 7) {
        text = Device.getString(526);
      }
    }
    if (text != null && text.length() > 0) {
      String name = DCDots.player.title;
      // A non-empty title gets a leading space before it is placed into the template; a null or
      // empty title is passed unchanged.
      if (DCDots.player.title != null && DCDots.player.title.length() > 0) name = new StringBuffer().append(" ").append(name).toString();
      String message = Device.format(text, new String[]{name});
      // With a button, its label is stored as string 102. Soft key 102 then takes the first slot
      // and soft key 14 moves to the second, and updateRound handles key 102 according to
      // dialogAction.
      widgets[8] = createMenu(2, 1, -1);
      widgets[8].setItem(0, 1, message, (Image[]) null, 0);
      widgets[8].setSoftKey(14, 0);
      if (dialogButton != null) {
        Device.setString(102, dialogButton);
        widgets[8].setSoftKey(102, 0);
        widgets[8].setSoftKey(14, 1);
      }
      widgets[8].layout(menuWidth, (Device.screenHeight() >> 1) + 0);
      // Switching to screen 8 makes switchScreen call showLevelDetail, which flies the camera to
      // player 1. When the flight ends, update switches to 8 again while moving is still true and
      // then clears moving, so the dialog is painted from then on.
      nextScreen = 8;
    } else {
      enterScreen(0, false);
    }
  }

  // -----------------------------------------------------------
  // 构建所有菜单
  // -----------------------------------------------------------
  public final void buildMenus(int which) {
    // which selects one builder: 1 buildMainMenu, 2 buildCardMenu, 3 buildGameMenu, 4
    // buildSaveMenu, 5 buildLevelMenu, 6 buildShopMenu, 7 buildHelpMenu, or -1 for all. The array
    // is replaced first, so any group not rebuilt ends up null, while the screens built after the
    // group builders are rebuilt on every call.
    widgets = new Menu[107];
    if (which == -1 || which == 2) buildCardMenu();
    if (which == -1 || which == 4) buildSaveMenu();
    if (which == -1 || which == 1) buildMainMenu();
    if (which == -1 || which == 3) buildGameMenu();
    if (which == -1 || which == 6) buildShopMenu();
    if (which == -1 || which == 5) buildLevelMenu();
    if (which == -1 || which == 7) buildHelpMenu();
    // widgets[36] is always null here because the array was just replaced, so the options screens
    // are rebuilt whenever the player is not hidden.
    if (!DCDots.player.isHidden() && widgets[36] == null) buildOptionsMenu();
    widgets[46] = createButtonMenu(274, 275, null, 2, 7);
    if (DCDots.onlineEnabled) {
      widgets[21] = createButtonMenu(412, 411, null, 1, 0);
      if (!DCDots.world.isJoined() || DCDots.gameMode == 1) {
        widgets[40] = createButtonMenu(415, 416, null, 2, 7);
        widgets[41] = createButtonMenu(415, 417, null, 2, 7);
      }
    }
    widgets[65] = createButtonMenu(513, -1, null, 1, 0);
    // row counts the filled rows of screen 74. The optional link label takes row 0 and pushes
    // every later row down by one.
    int row = 0;
    if (DCDots.portalEnabled) {
      widgets[74] = createMenu(0, 8, 529);
    } else {
      widgets[74] = createMenu(0, 8, -1);
    }
    if (DCDots.portalEnabled) {
      Object placeholderA = null;
      Sprite sprite = images[266];
      Object placeholderB = null;
      String label;
      if ((label = Device.getLinkInfo().getLabel()) != null) {
        Menu menu = widgets[74];
        row++;
        menu.setIconItem(0, 0, label, sprite, 518);
      }
    }
    if (DCDots.portalEnabled) {
      // Each row's value is the action returned when it is chosen, handled in updateRound for
      // screen 74: 508 and 507 set result codes, 1001 starts the intro tour, and other values open
      // the widget with that id.
      widgets[74].setIconItem(row++, 0, Device.getString(530), images[260], 508);
    } else {
      widgets[74].setIconItem(row++, 0, Device.getString(375), images[260], 508);
    }
    widgets[74].setIconItem(row++, 0, Device.getString(383), images[258], 1001);
    if (DCDots.catalogEnabled) {
      widgets[74].setIconItem(row++, 0, Device.getString(256), images[266], 507);
    }
    if (DCDots.shareEnabled) {
      widgets[74].setIconItem(row++, 0, Device.getString(261), images[265], 502);
    }
    widgets[74].setIconItem(row++, 0, Device.getString(272), images[256], 78);
    widgets[74].setIconItem(row++, 0, Device.getString(432), images[263], 75);
    // The last row uses row without advancing it. The menu was created with 8 rows, which fits the
    // largest combination of optional rows.
    widgets[74].setIconItem(row, 0, Device.getString(380), images[259], 17);
    // Screen 74 is drawn below the logo, so its height leaves room for the logo, 30 pixels of
    // spacing and the soft-key bar.
    widgets[74].layout(menuWidth - 30, Device.screenHeight() - DCDots.logo.getHeight() - 10 - 20 - Device.softKeyHeight());
    widgets[74].setSoftKey(0, 0);
    widgets[74].setSoftKey(6, 1);
    if (DCDots.onlineEnabled) {
      widgets[42] = createButtonMenu(461, 462, null, 12, 13);
    } else {
      widgets[42] = createButtonMenu(461, 463, null, 12, 13);
    }
    widgets[43] = createButtonMenu(464, 465, null, 12, 0);
    widgets[44] = createButtonMenu(466, 467, null, 1, 0);
    // Screens 76 and 77 exist only online with extraEnabled set. Screen 77 holds a text field and
    // a confirm row 504; updateRound passes non-empty text to the caller through pendingName with
    // result 6.
    if (DCDots.onlineEnabled) if (extraEnabled) {
      widgets[76] = createButtonMenu(453, 454, null, 2, 7);
      widgets[77] = createMenu(0, 2, 456);
      widgets[77].setInput(0, 0, "", Device.getString(502), null, 20, 0);
      widgets[77].setItem(1, 0, Device.getString(501), (Image[]) null, 504);
      widgets[77].setSoftKey(1, 0);
      widgets[77].setSoftKey(5, 1);
      widgets[77].layout(menuWidth, menuHeight);
    }
    if (DCDots.onlineEnabled) {
      widgets[19] = createButtonMenu(452, 405, null, 2, 7);
      widgets[20] = createButtonMenu(518, 404, null, 2, 7);
      widgets[100] = createButtonMenu(562, 563, null, 1, 0);
      widgets[101] = createButtonMenu(452, 565, null, 1, 5);
      widgets[102] = createButtonMenu(534, 567, null, 2, 7);
      widgets[103] = createButtonMenu(534, 289, null, 1, 0);
    }
    // Pause screen 99. Its only soft key, 15, resumes savedScreen, and updateRound does not count
    // the countdown down while this screen is shown.
    widgets[99] = new Menu();
    widgets[99].init(1, 1, 3);
    widgets[99].setItem(0, 1, Device.getString(285), (Image[]) null, 0);
    widgets[99].layout(menuWidth, menuHeight);
    widgets[99].setSoftKey(15, 0);
    widgets[99].setSoftKey(-1, 1);
    widgets[99].setFont(listener);
    if (DCDots.portalEnabled) {
      String link;
      // Property 10 holds a link, and the literal "nolink" means none. With a link, the dialog's
      // first soft key is 20, which opens it; without one, the dialog has only the second key.
      if ((link = Device.getProperty(10)) != null && !link.equals("nolink")) {
        widgets[70] = createButtonMenu(257, 258, null, 20, 5);
      } else
        widgets[70] = createButtonMenu(257, 271, null, 0, 5);
    }
  }

  private void buildOptionsMenu() {
    // Options screen 16. When the player changes choice 501 or 500, generation or preference is
    // written at once. Soft key 10 finishes, which in updateRound leads to profile creation.
    widgets[36] = createButtonMenu(413, 414, null, 1, 5);
    widgets[16] = createMenu(0, 3, 367);
    widgets[16].setChoice(0, Device.getString(371), null, new String[]{Device.getString(372), Device.getString(373)}, null, 501);
    String[] soundOptions = {Device.getString(369), Device.getString(370)};
    // Subtraction binds before the shift, so this is (screenHeight - softKeyHeight) / 2, e.g. (320
    // - 20) >> 1 = 150.
    int listY = Device.screenHeight() - Device.softKeyHeight() >> 1;
    widgets[16].setChoice(1, Device.getString(368), null, soundOptions, null, 500);
    widgets[16].layout(menuWidth, listY);
    widgets[16].setSoftKey(4, 0);
    widgets[16].setSoftKey(10, 1);
    if (DCDots.onlineEnabled) {
      // Online-only screens: 90 asks for a name, which handleKey accepts once it has at least 3
      // characters; 80 offers rows leading to 16 and 83; 83 is a two-field form whose row 509
      // sends both fields through params with result 7.
      widgets[90] = createMenu(0, 1, 475);
      widgets[90].setInput(0, 0, null, Device.getString(455), null, 12, 0);
      widgets[90].layout(menuWidth, menuHeight);
      widgets[90].setSoftKey(3, 0);
      widgets[90].setSoftKey(5, 1);
      widgets[80] = createMenu(0, 2, 461);
      widgets[80].setItem(0, 0, Device.getString(468), (Image[]) null, 16);
      widgets[80].setItem(1, 0, Device.getString(469), (Image[]) null, 83);
      widgets[80].layout(menuWidth, menuHeight);
      widgets[80].setSoftKey(0, 0);
      widgets[80].setSoftKey(5, 1);
      widgets[83] = new Menu();
      widgets[83].init(0, 3, 0);
      widgets[83].setTitle(Device.getString(493), (Image) null, 1);
      widgets[83].setInput(0, 0, "", Device.getString(455), null, 12, 0);
      widgets[83].setInput(1, 3, "", Device.getString(494), null, 4, 0);
      widgets[83].setItem(2, 0, Device.getString(493), (Image[]) null, 509);
      widgets[83].setSoftKey(0, 0);
      widgets[83].setSoftKey(5, 1);
      widgets[83].layout(menuWidth, Device.screenHeight() - (Device.softKeyHeight() + 10) * 2);
      widgets[83].initInput();
    }
  }

  private void buildHelpMenu() {
    // When portalEnabled, the help text gets string 619 appended after the two characters
    // backslash and n; otherwise the argument is empty. Soft key 5 on screen 17 returns to screen
    // 74.
    Menu menu;
    (menu = new Menu()).init(1, 3, 1);
    menu.setTitle(Device.getString(380), (Image) null, 1);
    String text;
    if (DCDots.portalEnabled) {
      text = Device.format(Device.getString(381), new String[]{new StringBuffer().append("\\n").append(Device.getString(619)).toString()});
    } else {
      text = Device.format(Device.getString(381), new String[]{""});
    }
    menu.setItem(0, 1, text, (Image[]) null, 0);
    menu.setItem(1, 1, Device.getString(382), (Image[]) null, 0);
    menu.setFont(listener);
    menu.setSoftKey(5, 1);
    menu.layout(menuWidth + 0, menuHeight);
    widgets[17] = menu;
  }

  private void buildLevelMenu() {
    Menu menu;
    // Screen 78: addFooter places the volume slider at row 4 (action 102); row 7 opens the
    // language list 79 when more than one language exists, and row 8 opens confirmation 37. Soft
    // key 5 returns to 74 with result 21.
    addFooter(menu = createMenu(0, 20, 272));
    if (Device.getLanguages().length > 1) menu.setIconItem(7, 0, Device.getString(280), images[262], 79);
    menu.setIconItem(8, 0, Device.getString(281), images[268], 37);
    if (DCDots.onlineEnabled) {
      widgets[37] = createButtonMenu(282, 283, null, 2, 7);
    } else {
      widgets[37] = createButtonMenu(282, 284, null, 2, 7);
    }
    Background.refresh();
    menu.layout(menuWidth, menuHeight);
    menu.setSoftKey(0, 0);
    menu.setSoftKey(5, 1);
    widgets[78] = menu;
    if (Device.getLanguages().length > 1) {
      // Each language row returns 101, but updateRound reads widgets[79].selection instead, so the
      // row index is the language index passed to Device.setLanguage.
      String[][] levels = Device.getLanguages();
      widgets[79] = createMenu(0, levels.length, 280);
      widgets[79].setSoftKey(0, 0);
      widgets[79].setSoftKey(5, 1);
      for (int i = 0; i < levels.length; i++) {
        widgets[79].setItem(i, 0, levels[i][0], (Image[]) null, 101);
      }
      widgets[79].layout(menuWidth, menuHeight);
    }
  }

  private void buildShopMenu() {
    widgets[75] = createMenu(0, 13, 432);
    // Read in pairs for seven rows: row i uses slotValues[2i] as title string and slotValues[2i+1]
    // as body string, so row 3 uses 15 and 14. setSlotLabel skips a row whose body string is
    // empty, and the row's dialog goes into widgets[26 + i].
    int[] slotValues = {9, 8, 11, 10, 13, 12, 15, 14, 17, 16, 19, 18, 21, 20, -2, -2, -2, -2, -2, -2};
    for (int i = 0; i < 7; i++) setSlotLabel(i, slotValues[i << 1], slotValues[i << 1 | 1]);
    // Rows 10 to 12 open dialogs 23, 24 and 25, whose ids are the row actions. Dialog 24 needs
    // share and online, dialog 25 needs online.
    widgets[75].setIconItem(10, 0, Device.getString(433), images[263], 23);
    if (DCDots.onlineEnabled) {
      widgets[23] = createButtonMenu(433, 434, null, 0, 5);
    } else {
      widgets[23] = createButtonMenu(433, 435, null, 0, 5);
    }
    if (DCDots.shareEnabled && DCDots.onlineEnabled) {
      widgets[75].setIconItem(11, 0, Device.getString(436), images[263], 24);
      widgets[24] = createButtonMenu(436, 437, null, 0, 5);
    }
    if (DCDots.onlineEnabled) {
      widgets[75].setIconItem(12, 0, Device.getString(438), images[263], 25);
      widgets[25] = createButtonMenu(438, 439, null, 0, 5);
    }
    widgets[75].layout(menuWidth, menuHeight);
    widgets[75].setSoftKey(0, 0);
    widgets[75].setSoftKey(5, 1);
  }

  private void buildMainMenu() {
    // Round dialogs: 0 intro for another player (soft 2 starts, soft 7 returns to 1002), 1 own
    // info, 5 question, 6 follow-up question (soft 2 and 7 start the answer countdown), 3 and 4
    // feedback (12 continues, 28 ends the round), 2 round result, 10 nickname entry and 9 its
    // confirmation. The texts of 0, 5, 2 and 6 are filled later by showPlayerInfo, showLevelIntro,
    // showResult and updateRound.
    widgets[22] = createButtonMenu(376, 418, null, 12, 5);
    widgets[0] = createButtonMenu(376, -1, null, 2, 7);
    widgets[0].layout(menuWidth, Device.screenHeight() >> 1);
    widgets[1] = createMenu(2, 1, 420);
    widgets[1].setItem(0, 1, Device.format(Device.getString(421), new String[]{new StringBuffer().append("").append(DCDots.player.title).toString(), new StringBuffer().append("").append(DCDots.player.getNote()).toString()}), (Image[]) null, 0);
    widgets[1].setSoftKey(1, 0);
    widgets[1].layout(menuWidth, Device.screenHeight() >> 1);
    widgets[5] = createButtonMenu(422, -1, null, 2, 7);
    widgets[5].layout(menuWidth, Device.screenHeight() >> 1);
    widgets[6] = createButtonMenu(424, -1, null, 2, 7);
    widgets[6].layout(menuWidth, Device.screenHeight() >> 1);
    widgets[3] = createButtonMenu(425, 426, null, 12, 28);
    widgets[3].layout(menuWidth, Device.screenHeight() >> 1);
    widgets[4] = createButtonMenu(427, 428, null, 12, 28);
    widgets[4].layout(menuWidth, Device.screenHeight() >> 1);
    widgets[2] = createButtonMenu(431, -1, null, 1, 0);
    widgets[2].layout(menuWidth, Device.screenHeight() >> 1);
    widgets[10] = createMenu(0, 2, 385);
    widgets[10].setInput(0, 1, DCDots.player.getNote(), Device.getString(397), null, 255, 1);
    widgets[10].layout(menuWidth, Device.screenHeight() >> 1);
    widgets[10].setSoftKey(1, 0);
    widgets[9] = createButtonMenu(396, 399, null, 1, 0);
  }

  private void buildGameMenu() {
    // Screen 68 is a hub whose rows return the action ids handled in updateRound for 68. Rows 0 to
    // 6 are filled only when their conditions hold, so unfilled rows stay empty.
    widgets[45] = createButtonMenu(378, 419, null, 12, 5);
    widgets[68] = createMenu(0, 8, 442);
    if (DCDots.onlineEnabled) {
      if (DCDots.shareEnabled && DCDots.gameMode != 1) if (DCDots.world.isJoined()) widgets[68].setItem(0, 0, Device.getString(386), (Image[]) null, 502);
      if (DCDots.gameMode == 1) {
        // The row is hidden only when linkedAccount is an empty string; a null or non-empty value
        // shows it.
        if (Settings.linkedAccount != null && Settings.linkedAccount.length() > 0 || Settings.linkedAccount == null) widgets[68].setItem(1, 0, Device.getString(518), (Image[]) null, 41);
      } else {
        widgets[68].setItem(1, 0, Device.getString(390), (Image[]) null, 10);
        widgets[68].setItem(2, 0, Device.getString(533), (Image[]) null, 513);
        widgets[98] = createButtonMenu(534, 549, null, 2, 7);
        widgets[94] = createButtonMenu(534, 543, null, 1, 0);
        widgets[95] = createButtonMenu(534, 544, null, 1, 0);
        widgets[97] = new Menu();
        widgets[97].init(0, 2, 0);
        widgets[97].setTitle(Device.getString(534), (Image) null, 1);
        widgets[97].setItem(0, 0, Device.getString(545), (Image[]) null, 93);
        widgets[97].setItem(1, 0, Device.getString(546), (Image[]) null, 96);
        widgets[97].setSoftKey(0, 0);
        widgets[97].setSoftKey(5, 1);
        widgets[97].layout(menuWidth, menuHeight);
        widgets[93] = new Menu();
        widgets[93].init(0, 3, 0);
        widgets[93].setTitle(Device.getString(534), (Image) null, 1);
        widgets[93].setInput(0, 2, Device.getProperty(8), Device.getString(492), null, 12, 0);
        widgets[93].setItem(1, 0, Device.getString(491), (Image[]) null, 510);
        widgets[93].setSoftKey(0, 0);
        widgets[93].setSoftKey(5, 1);
        widgets[93].layout(menuWidth, menuHeight);
        widgets[96] = new Menu();
        widgets[96].init(0, 3, 0);
        widgets[96].setTitle(Device.getString(534), (Image) null, 1);
        widgets[96].setInput(0, 3, "", Device.getString(494), null, 4, 0);
        widgets[96].setItem(1, 0, Device.getString(491), (Image[]) null, 514);
        widgets[96].setSoftKey(0, 0);
        widgets[96].setSoftKey(5, 1);
        widgets[96].layout(menuWidth, menuHeight);
        widgets[68].setItem(4, 0, Device.getString(388), (Image[]) null, 504);
        widgets[68].setItem(5, 0, Device.getString(387), (Image[]) null, 66);
        widgets[66] = createMenu(0, 2, 387);
        widgets[66].setInput(0, 1, "", Device.getString(392), null, 24, 0);
        widgets[66].setSoftKey(1, 0);
        widgets[66].setSoftKey(5, 1);
        widgets[66].setItem(1, 0, Device.getString(387), (Image[]) null, 503);
        widgets[66].layout(menuWidth, menuHeight);
        widgets[38] = createButtonMenu(394, 395, null, 2, 7);
        // Runs here only online outside gameMode 1. Action 504 on screen 68 also rebuilds the name
        // menu before opening 67, so later changes to playerNames appear there.
        buildNameMenu();
      }
    }
    widgets[68].setItem(3, 0, Device.getString(389), (Image[]) null, 69);
    // The result screen 69 is built on every call, whatever the mode.
    buildResultMenu();
    if (DCDots.catalogEnabled) widgets[68].setItem(6, 0, Device.getString(256), (Image[]) null, 507);
    widgets[68].setSoftKey(0, 0);
    widgets[68].setSoftKey(5, 1);
    widgets[68].layout(menuWidth, menuHeight);
  }

  /**
   * Skips the row when the body string is missing or empty. Row 6 appends string 441 when online
   * and string 440 when sharing is also enabled.
   */
  private void setSlotLabel(int index, int labelId, int textId) {
    String text;
    if ((text = Device.getString(textId)) != null && text.length() > 0) {
      if (index == 6) {
        if (DCDots.onlineEnabled) {
          text = new StringBuffer().append(text).append(Device.getString(441)).toString();
        }
        if (DCDots.onlineEnabled && DCDots.shareEnabled) {
          text = new StringBuffer().append(text).append(Device.getString(440)).toString();
        }
      }
      widgets[75].setIconItem(index, 0, Device.getString(labelId), images[263], 26 + index);
      widgets[26 + index] = createButtonMenu(labelId, -1, null, 0, 5);
      widgets[26 + index].setItem(0, 1, text, (Image[]) null, 0);
      widgets[26 + index].layout(menuWidth, menuHeight);
    }
  }

  public static void addFooter(Menu menu) {
    // Static so any builder can add it. The row 4 slider starts at Device.getVolume(), with 5 and
    // action 102 passed to setSlider; updateRound applies and saves the choice on action 102.
    menu.setSlider(4, Device.getString(277), images[264], Device.getVolume(), 5, 102);
  }

  public static Menu createButtonMenu(int titleId, int textId, String[] args, int firstAlign, int secondAlign) {
    // Builds a one-row dialog of type 1. textId -1 leaves the row for the caller to fill. A soft
    // key given as 0 is not set, so createButtonMenu(257, 271, null, 0, 5) has only the second
    // slot.
    Menu menu = createMenu(1, 1, titleId);
    if (textId != -1) {
      String text = Device.getString(textId);
      if (args != null) {
        text = Device.format(text, args);
      }
      menu.setItem(0, 1, text, (Image[]) null, 0);
    }
    menu.layout(menuWidth, menuHeight);
    menu.setFont(listener);
    if (secondAlign != 0) {
      menu.setSoftKey(secondAlign, 1);
    }
    if (firstAlign != 0) {
      menu.setSoftKey(firstAlign, 0);
    }
    return menu;
  }

  public final void buildSaveMenu() {
    // Screen 85: row 0 returns 516; row 1 opens the player list 86 when online, or the own stats
    // 48 directly otherwise; row 2, online outside gameMode 1, returns 511, which tryOpenLevel
    // handles.
    widgets[85] = createMenu(0, 5, 457);
    widgets[85].setItem(0, 0, Device.getString(519), (Image[]) null, 516);
    widgets[48] = buildPlayerMenu(0);
    if (DCDots.onlineEnabled) {
      widgets[85].setItem(1, 0, Device.getString(459), (Image[]) null, 86);
      // Row 0 is always the own player (stats 48). A player i from 1 up gets row i and dialog 48 +
      // i only when the world is joined and that player's totalCount is positive; otherwise the
      // row stays empty. Soft key 5 on 48 to 64 returns here when online outside gameMode 1.
      widgets[86] = createMenu(0, 2 + DCDots.world.playerCount, 0);
      widgets[86].setTitle(Device.getString(496), (Image) null, 1);
      widgets[86].setItem(0, 0, Device.getString(500), (Image[]) null, 48);
      if (DCDots.world.isJoined()) {
        for (int i = 1; i < DCDots.world.playerCount; i++) if (DCDots.world.getPlayer(i).totalCount() > 0) {
          widgets[86].setItem(i, 0, DCDots.world.getPlayer(i).title, (Image[]) null, 48 + i);
          widgets[48 + i] = buildPlayerMenu(i);
        }
      }
      widgets[86].setSoftKey(0, 0);
      widgets[86].setSoftKey(5, 1);
      widgets[86].layout(menuWidth, menuHeight);
    } else {
      widgets[85].setItem(1, 0, Device.getString(500), (Image[]) null, 48);
    }
    if (DCDots.onlineEnabled && DCDots.gameMode != 1) widgets[85].setItem(2, 0, Device.getString(495), (Image[]) null, 511);
    widgets[85].setSoftKey(0, 0);
    widgets[85].setSoftKey(5, 1);
    widgets[85].layout(menuWidth, menuHeight);
  }

  private static Menu buildPlayerMenu(int player) {
    Menu menu = new Menu();
    // First pass sizes the menu: two base rows plus two per item type the player owns, so three
    // owned types give rows = 8 and a 9-row menu. The second pass fills rows from 0 in Hashtable
    // enumeration order. The placeholder for an empty own inventory appears only when rows stays
    // 2.
    int rows = 2;
    if (DCDots.itemTypes != null) {
      Enumeration enumeration = DCDots.itemTypes.keys();
      while (enumeration.hasMoreElements()) {
        Integer key = (Integer) enumeration.nextElement();
        Vector vector;
        int count;
        if ((vector = (Vector) DCDots.itemTypes.get(key)) != null && (count = DCDots.world.getPlayer(player).getCount(key)) > 0) {
          rows++;
          rows++;
        }
      }
    }
    menu.init(2, rows + 1, 0);
    if (player == 0) {
      menu.setTitle(Device.getString(500), (Image) null, 1);
      if (rows == 2) {
        menu.setItem(0, 1, Device.getString(566), (Image[]) null, 0);
      }
    } else {
      menu.setTitle(DCDots.world.getPlayerTitle(player), (Image) null, 1);
    }
    if (DCDots.itemTypes != null && rows > 2) {
      Enumeration enumeration = DCDots.itemTypes.keys();
      int row = 0;
      while (enumeration.hasMoreElements()) {
        Integer key = (Integer) enumeration.nextElement();
        Vector vector;
        if ((vector = (Vector) DCDots.itemTypes.get(key)) != null) {
          // Each vector holds the display name at 0 and an icon index at 1. The icon row is added
          // only when that icon exists, so a type can take one row instead of two.
          String name = (String) vector.elementAt(0);
          int intValue = (Integer) vector.elementAt(1);
          int count;
          if ((count = DCDots.world.getPlayer(player).getCount(key)) > 0) {
            if (DCDots.itemIcons[intValue] != null) menu.setItem(row++, 1, "", DCDots.itemIcons[intValue], 0);
            String template;
            String text = Device.format(template = Device.getString(445), new String[]{name, new StringBuffer().append("").append(count).toString()});
            menu.setItem(row++, 1, text, (Image[]) null, 0);
          }
        }
      }
    }
    menu.layout(menuWidth, menuHeight);
    menu.setSoftKey(5, 1);
    return menu;
  }

  private void buildResultMenu() {
    widgets[69] = new Menu();
    widgets[69].init(1, 7, 1);
    if (DCDots.gameMode != 1) {
      widgets[69].setTitle(DCDots.world.name, (Image) null, 1);
    } else {
      widgets[69].setTitle(Device.getString(509), (Image) null, 1);
    }
    // world.rank is the number of stars earned. Stars are painted into a fresh image, full for i <
    // earned and empty for the rest, with each star slot the star width plus 2 pixels wide.
    int earned = DCDots.world.rank;
    Image image;
    Graphics graphics;
    (graphics = (image = Image.createImage((DCDots.starFull.getWidth() + 2) * 5 + 0, DCDots.starFull.getHeight() + 3)).getGraphics()).setColor(11712334);
    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    int x = DCDots.starFull.getOffsetX();
    for (int i = 0; i < 5; i++) {
      if (i < earned) {
        DCDots.starFull.draw(graphics, x, 0);
      } else {
        DCDots.starEmpty.draw(graphics, x, 0);
      }
      x += DCDots.starFull.getWidth() + 2;
    }
    widgets[69].setItem(2, 1, null, new Image[]{image}, 0);
    if (earned < 5) {
      widgets[69].setItem(3, 1, Device.getString(506), (Image[]) null, 0);
      Image barImage = Image.createImage(DCDots.barEmpty.getWidth() + 2, DCDots.barEmpty.getHeight() + 3);
      int total;
      // fillWidth = barWidth * (cost - filled) / cost, where filled is the score above
      // rankBaseScore. For example, cost 2700, filled 900 and barWidth 100 give 100 * 1800 / 2700
      // = 66 pixels of the full bar, clipped over the empty one. The bar is skipped once all five
      // stars are earned.
      int filled = (total = DCDots.world.getScore()) - DCDots.world.rankBaseScore;
      int fillWidth;
      if (DCDots.gameMode != 1 && DCDots.world.isJoined()) {
        fillWidth = DCDots.barWidth * (costTableA[earned] - filled) / costTableA[earned];
      } else {
        fillWidth = DCDots.barWidth * (costTableB[earned] - filled) / costTableB[earned];
      }
      Graphics barGraphics;
      (barGraphics = barImage.getGraphics()).setColor(11712334);
      barGraphics.fillRect(0, 0, barImage.getWidth(), barImage.getHeight());
      DCDots.barEmpty.draw(barGraphics, DCDots.barEmpty.getOffsetX(), 0);
      barGraphics.setClip(0, 0, fillWidth, DCDots.barEmpty.getHeight());
      DCDots.barFull.draw(barGraphics, DCDots.barEmpty.getOffsetX(), 0);
      widgets[69].setItem(4, 1, null, new Image[]{barImage}, 0);
    }
    // Outside gameMode 1 the screen also shows the team code line and soft key 29, which
    // updateRound turns into requestScreen(5).
    if (DCDots.gameMode != 1) {
      widgets[69].setItem(5, 1, Device.format(Device.getString(505), new String[]{DCDots.world.teamCode}), (Image[]) null, 0);
      widgets[69].setItem(6, 1, Device.getString(620), (Image[]) null, 0);
      widgets[69].setSoftKey(29, 0);
    }
    widgets[69].setSoftKey(5, 1);
    widgets[69].layout(menuWidth, menuHeight);
  }

  private void buildNameMenu() {
    // Rows 0 to n-1 mirror playerNames, skipping the world's own name, whose row stays empty. The
    // last two rows open the new-name form 89 and return 505. A chosen name row returns its index,
    // and updateRound sends messages[index] with result 9.
    int count = 2;
    if (playerNames != null) {
      count = 2 + playerNames.length;
    }
    widgets[67] = createMenu(0, count, 398);
    if (playerNames != null) {
      for (int i = 0; i < playerNames.length; i++) {
        if (!playerNames[i].equals(DCDots.world.name)) {
          widgets[67].setItem(i, 0, playerNames[i], (Image[]) null, i);
        }
      }
    }
    widgets[67].setItem(count - 2, 0, Device.getString(403), (Image[]) null, 89);
    widgets[67].setItem(count - 1, 0, Device.getString(504), (Image[]) null, 505);
    widgets[67].setSoftKey(0, 0);
    widgets[67].setSoftKey(5, 1);
    widgets[67].layout(menuWidth, menuHeight);
    widgets[89] = createMenu(0, 2, -1);
    widgets[89].setTitle(Device.getString(501), (Image) null, 1);
    widgets[89].setInput(0, 0, "", Device.getString(502), null, 24, 0);
    widgets[89].setItem(1, 0, Device.getString(501), (Image[]) null, 504);
    widgets[89].setSoftKey(0, 0);
    widgets[89].setSoftKey(5, 1);
    widgets[89].layout(menuWidth, menuHeight);
  }

  private void buildCardMenu() {
    if (lastSlot == null) lastSlot = new int[5];
    int[] counts = new int[5];
    // Card groups live in widgets 11 to 15, one per group code 0 to 4, each with 15 rows. The
    // counts are incremented before use, so each group's first stage lands on row 1.
    for (int slot = 11; slot < 16; slot++) {
      widgets[slot] = createMenu(0, 15, 0);
      widgets[slot].setFont(listener);
      widgets[slot].setTitle(Level.getSlotName(slot - 11), (Image) null, 1);
    }
    for (int i = 0; i < Level.getStageCount(); i++) {
      String text;
      if ((text = DCDots.player.getStageName(i)).length() > 0) {
        int group = DCDots.player.getStageCode(i);
        counts[group]++;
        // Stages past getPreviousStage get icon 241 and item state 1, and choosing one leads to
        // dialog 104. Earlier stages get icon 242 when Level.isBitSet marks them, icon 240 when
        // they are the group's current slot (remembered in lastSlot), and no icon otherwise.
        if (i > DCDots.player.getPreviousStage()) {
          widgets[11 + group].setIconItem(counts[group], 0, text, images[241], i);
          widgets[11 + group].setItemState(counts[group], 1);
        } else {
          Menu menu;
          int index;
          int column;
          String label;
          Sprite sprite;
          if (Level.isBitSet(i)) {
            menu = widgets[11 + group];
            index = counts[group];
            column = 0;
            label = text;
            sprite = images[242];
          } else {
            int current;
            if ((current = DCDots.player.getSlot(group) == i ? 1 : 0) != 0) lastSlot[group] = counts[group];
            menu = widgets[11 + group];
            index = counts[group];
            column = 0;
            label = text;
            sprite = (current != 0) ? images[240] : null;
          }
          menu.setIconItem(index, column, label, sprite, i);
        }
      }
    }
    for (int slot = 11; slot < 16; slot++) {
      // Each list is laid out to half the height above the soft keys, e.g. 150 pixels on a
      // 320-high screen with a 20-pixel bar. Soft key 10 finishes the list in updateRound.
      int top = Device.screenHeight() - Device.softKeyHeight() >> 1;
      widgets[slot].layout(menuWidth, top);
      widgets[slot].setSoftKey(0, 0);
      widgets[slot].setSoftKey(10, 1);
    }
    widgets[104] = createButtonMenu(520, 521, null, 0, 5);
  }

  public static Menu createMenu(int type, int count, int titleId) {
    Menu menu;
    (menu = new Menu()).init(type, count, 0);
    // type and count go to Menu.init, and titleId -1 leaves the title unset.
    if (titleId != -1) menu.setTitle(Device.getString(titleId), (Image) null, 1);
    return menu;
  }

  public static int getImageCount() {
    // Stages 3 to 274 of runStage map to image ids stage - 3, covering ids 0 to 271. Stage 275,
    // one less than this count, builds the menus.
    return 276;
  }

  public final int runStage(int stage) {
    // The caller passes the stage value returned by the previous call, starting at 0. Breaking out
    // of found ends the call with stage + 1; the image loop can instead return a later stage after
    // skipping ids that have nothing to load.
    found:
    {
      if (stage == 0) {
        if (images == null) images = new Sprite[272];
        DCDots.player.sprites = images;
        // Reads resource ids for slots 1 to 271 from resource 983069, so slot 0 stays 0 and is
        // never loaded. If reading throws, the remaining ids stay 0 and those images are skipped
        // later.
        DataInputStream stream = Device.openResource(983069);
        try {
          imageIds = new int[272];
          imageFlags = new byte[272];
          for (int i = 1; i < 272; i++) {
            imageIds[i] = stream.readInt();
          }
          stream.close();
        } catch (IOException e) {
        }
        for (int i = 0; i < images.length; i++) {
          if (imageFlags[i] == 3) {
            images[i] = null;
            imageFlags[i] = 0;
          }
        }
        registerImages();
      } else if (stage == 1) {
        // 背景/遮罩图片
        if (bgImage == null) bgImage = Sprite.loadImage(196629, 0, 1);
        if (overlayImage == null) overlayImage = Sprite.loadImage(196627, 0, 1);
      } else if (stage == 2) {
        // The world loads with the image pool and the background image. Each of the 110 object
        // slots that is occupied marks its sprite id, so sprites placed on the map load in
        // addition to the fixed set.
        DCDots.world.load(images, bgImage);
        slotTypes = DCDots.world.slotTypes;
        Device.loadSound(65568);
        int[][] objects = DCDots.world.objects;
        for (int i = 0; i < 110; i++) {
          if (objects[i][0] != 0) {
            markImageUsed(GameContext.spriteIdFor(objects[i][0]));
          }
        }
      } else {
        if (stage < getImageCount() - 1) {
          // 每次最多加载一张已标记的图片，未标记的编号直接跳过
          int id = stage - 3;
          // Starts at id = stage - 3 and skips ids whose resource id is 0 or -1, nulling their
          // slots, until one has a resource. Example: runStage(10) looks at id 7; if its resource
          // id is 0 it moves to id 8, and if 8 is flagged 1 it loads it, sets flag 2 and returns
          // 12. An id with a resource but a flag other than 1 or 4 still ends the call without
          // loading.
          do {
            if (imageIds[id] != -1 && imageIds[id] != 0) {
              if (imageIds[id] == -1) {
                images[id] = null;
                break found;
              }
              // Ids outside this list load as a single frame set, with repeat set for the ids in
              // the next condition. The listed ids get the same frame set three times, and only id
              // 261 repeats.
              if (id != 240 && id != 259 && id != 258 && id != 267 && id != 257 && id != 266 && id != 263 && id != 262 && id != 264 && id != 260 && id != 256 && id != 255 && id != 261 && id != 268 && id != 269 && id != 265 && id != 240 && id != 241 && id != 242) {
                if (imageFlags[id] != 1 && imageFlags[id] != 4) {
                  break found;
                }
                boolean repeat = id == 254 || id == 253 || id == 251 || id == 252 || id == 250 || id == 249 || id == 243 || id == 244 || id == 245;
                if (images[id] == null) images[id] = new Sprite(Sprite.loadFrames(imageIds[id]), repeat);
                if (imageFlags[id] == 1) {
                  imageFlags[id] = 2;
                  break found;
                }
                imageFlags[id] = 5;
                break found;
              }
              if (imageFlags[id] != 1 && imageFlags[id] != 4) {
                break found;
              }
              if (images[id] == null) {
                short[] frames = Sprite.loadFrames(imageIds[id]);
                images[id] = new Sprite(new short[][]{frames, frames, frames}, id == 261);
              }
              if (imageFlags[id] == 1) {
                imageFlags[id] = 2;
                break found;
              }
              imageFlags[id] = 5;
              break found;
            }
            stage++;
            images[id] = null;
            id = stage - 3;
          } while (stage != getImageCount() - 1);
          // Reached only when every remaining id was skipped. It returns 275, so the next call
          // builds the menus.
          return stage;
        }
        // Final stage: the sizes, menus and tabs must exist before the first screen is chosen,
        // because that step resets menus[0].
        topBarHeight = DCDots.player.getHeight() + 20;
        barHeight = (DCDots.player.getHeight() >> 1) + 5;
        buildMenus(-1);
        buildTabs();
        // If no screen was requested before loading, a hidden player starts at the startup hint
        // 1000 with loggedIn true; any other player starts at screen 74 with loggedIn false. A
        // first run overrides both with the intro tour 1003, or 1005 when online and hidden.
        if (nextScreen == -1) {
          if (!DCDots.player.isHidden()) {
            loggedIn = false;
            nextScreen = 74;
          } else {
            loggedIn = true;
            nextScreen = 1000;
          }
        }
        if (DCDots.world.firstRun) {
          if (DCDots.onlineEnabled && DCDots.player.isHidden()) {
            nextScreen = 1005;
          } else {
            nextScreen = 1003;
          }
          overlayTimer = 0;
        } else {
          // Without the tour, the camera snaps to tab 0: the slide is marked complete and camX and
          // camY are placed directly. Joined worlds also show the banner for 10000 ms.
          slideProgress = 1024;
          selectedIndex = 0;
          menus[selectedIndex].resetSelection();
          camX = Background.toFixed(DCDots.world.getMenuX(0));
          camY = Background.toFixed(DCDots.world.getMenuY(0));
          if (DCDots.world.isJoined()) {
            buildOverlay();
            overlayActive = true;
            overlayTimer = 10000;
          }
        }
      }
    }

    return stage + 1;
  }

  public final void buildOverlay() {
    // Only joined worlds get a banner, titled with the world name and rank. The old banner is
    // dropped first; when not joined, nothing changes.
    if (DCDots.world.isJoined()) {
      overlay = null;
      overlay = new Menu();
      overlay.init(1, 1, 1);
      overlay.setTitle(Device.format(Device.getString(515), new String[]{DCDots.world.name, new StringBuffer().append("").append(DCDots.world.rank).toString()}), (Image) null, 1);
      overlay.layout(Device.screenWidth(), Device.screenHeight());
    }
  }

  public final void buildTabs() {
    // Only labels 0 to 4 are filled, so the other tab menus get null titles.
    labels = new String[14];
    labels[0] = Device.getString(375);
    labels[2] = Device.getString(377);
    labels[3] = Device.getString(378);
    labels[4] = Device.getString(379);
    labels[1] = Device.getString(376);
    // Tab width is two thirds of the screen, narrowed so that an arrow image fits on each side: on
    // 240 pixels with 10-pixel arrows, min(160, 220) = 160. Without arrow 251 it falls back to the
    // screen width minus a sixteenth.
    int tabSpan = Device.screenWidth() / 3 << 1;
    int min;
    if (images[251] != null) {
      min = Math.min(tabSpan, Device.screenWidth() - (images[251].getWidth() << 1));
    } else {
      min = Device.screenWidth() - (Device.screenWidth() >> 4);
    }
    menus = new Menu[15];
    for (int i = 0; i < 14; i++) {
      menus[i] = new Menu();
      menus[i].init(2, 1, 1);
      menus[i].setTitle(labels[i], (Image) null, 1);
      menus[i].layout(min, 100);
    }
    // menus[11] is recreated with an empty title; updatePlayerInfo later gives it the selected
    // player's name.
    menus[11] = new Menu();
    menus[11].init(2, 1, 1);
    menus[11].setTitle("", (Image) null, 1);
    menus[11].layout(min, 100);
    // The bar starts fully hidden: topBarOffset equals slideLimit, two panel heights below its
    // resting place.
    slideLimit = (menus[0]).panelHeight << 1;
    topBarOffset = slideLimit;
  }

  public final void markImageUsed(int id) {
    // Ids 0 and 272 or more are ignored, and only flag 0 is upgraded, so a later call never
    // changes an optional or already loaded image.
    if (id > 0 && id < 272 && imageFlags[id] == 0) {
      imageFlags[id] = 1;
    }
  }

  private void markImageOptional(int id) {
    if (id > 0 && id < 272 && imageFlags[id] == 0) {
      imageFlags[id] = 4;
    }
  }

  public final void handleKey(int eventType, int key) {
    if (nextScreen != -1) {
      return;
    }
    // Key codes after Device.mapKey: 50, 56, 52 and 54 move and 53 is fire. Event type 0 is a
    // press. Type 3 is classified by Device.getKeyType, where kind 0 counts as fire and kinds 2
    // and 3 as back. confirm is a type-0 fire whose key has no binding in slot 1.
    int dpad = Device.mapKey(key);
    int fireKey;
    int confirm = (fireKey = eventType == 0 && dpad == 53 ? 1 : 0) != 0 && Device.findBinding(key, 1) == null ? 1 : 0;
    int isBack = 0;
    if (eventType == 3) {
      int keyKind = Device.getKeyType(key);
      fireKey |= (keyKind == 0) ? 1 : 0;
      isBack = (keyKind != 2 && keyKind != 3) ? 0 : 1;
    }
    if (screenId < 1000) {
      // On a card list, codes 52 and 54 switch to the neighbouring group with a slide instead of
      // going to the list.
      if (eventType == 0 && isLevelScreen(screenId) && (dpad == 52 || dpad == 54)) {
        startSlide(dpad);
        return;
      }
      // On screen 90, confirm (or type 3 with key 1) submits the entered name only if it has at
      // least 3 characters; shorter input is neither submitted nor forwarded. Screen 10 submits
      // the nickname the same way. Any other key goes to the current widget, unless pendingScreen
      // is 19, lastScreen is 21 or no screen is set.
      if (confirm == 0 && (eventType != 3 || key != 1) || screenId != 90) {
        if ((confirm != 0 || eventType == 3 && key == 1) && screenId == 10) {
          submitLevelName();
          return;
        }
        if (pendingScreen != 19 && lastScreen != 21 && screenId != -1) {
          widgets[screenId].keyPressed(key, eventType);
          return;
        }
      } else {
        String name;
        if ((name = widgets[90].getText(0)).length() >= 3) {
          submitName(name);
          return;
        }
      }
    } else if (screenId == 1001) {
      // On the map menu, fire only sets backRequested; navigate runs during the next update, so
      // the screen change happens there.
      if (fireKey != 0) {
        backRequested = true;
        return;
      }
      if (eventType == 0) {
        if (dpad == 50) {
          selectedIndex = navDownNext[selectedIndex];
          // In gameMode 1, tab 1 cannot be reached: landing on it applies the same table again.
          if (DCDots.gameMode == 1 && selectedIndex == 1) {
            selectedIndex = navDownNext[selectedIndex];
          }
        } else if (dpad == 56) {
          selectedIndex = navUpNext[selectedIndex];
          if (DCDots.gameMode == 1 && selectedIndex == 1) {
            selectedIndex = navUpNext[selectedIndex];
          }
        } else if (dpad == 52) {
          selectedIndex = navRightNext[selectedIndex];
          if (DCDots.gameMode == 1 && selectedIndex == 1) {
            selectedIndex = navRightNext[selectedIndex];
          }
        } else if (dpad == 54) {
          selectedIndex = navLeftNext[selectedIndex];
          if (DCDots.gameMode == 1 && selectedIndex == 1) {
            selectedIndex = navLeftNext[selectedIndex];
          }
        }
        // The camera glides from its current point to the new tab's map position, and that tab
        // panel's selection restarts.
        setCamera(Background.fromFixed(camX), Background.fromFixed(camY), DCDots.world.getMenuX(selectedIndex), DCDots.world.getMenuY(selectedIndex));
        menus[selectedIndex].resetSelection();
        return;
      }
      // Back returns to screen 74.
      if (isBack != 0) {
        nextScreen = 74;
        return;
      }
    } else if (screenId == 1002) {
      // Input is ignored while the camera flies to a player. Fire opens the chosen player's
      // dialog, and back returns to the map menu at tab 1.
      if (moving) {
        return;
      }
      if (fireKey != 0 && !moving) {
        showPlayerInfo();
        return;
      }
      if (isBack != 0 && !moving) {
        enterScreen(1, false);
        return;
      }
      if (eventType == 0 && !moving && (dpad == 52 || dpad == 54)) {
        // Code 52 steps back and 54 forward, wrapping around: with 3 players, 0 on code 52 becomes
        // 2, and 2 on code 54 becomes 0. The camera then glides to that player.
        if (dpad == 52) {
          cursorIndex--;
          if (cursorIndex < 0) {
            cursorIndex = DCDots.world.playerCount - 1;
          }
          updatePlayerInfo();
        } else {
          cursorIndex++;
          if (cursorIndex >= DCDots.world.playerCount) {
            cursorIndex = 0;
          }
          updatePlayerInfo();
        }
        setCamera(Background.fromFixed(camX), Background.fromFixed(camY), DCDots.world.getPlayerX(cursorIndex), DCDots.world.getPlayerY(cursorIndex));
        return;
      }
    } else if (fireKey != 0) {
      // Fire skips the tour and waiting screens 1003, 1004 and 1005, going straight to where their
      // timers would lead.
      if (screenId == 1003) {
        nextScreen = 42;
        return;
      }
      if (screenId == 1004) {
        if (!loggedIn) {
          nextScreen = 43;
        } else {
          enterScreen(0, false);
        }
        return;
      }
      if (screenId == 1005) {
        if (DCDots.shareEnabled) {
          nextScreen = 47;
        } else {
          enterScreen(0, false);
        }
        return;
      }
    }
  }

  // 相机坐标以定点数保存
  private void setCamera(int x, int y, int tx, int ty) {
    // Takes the current point and the target in pixels. Start and target are stored converted, and
    // progress restarts at 0, so the following advanceTime calls blend from start to target.
    camX = Background.toFixed(x);
    camY = Background.toFixed(y);
    startX = camX;
    startY = camY;
    targetX = Background.toFixed(tx);
    targetY = Background.toFixed(ty);
    slideProgress = 0;
  }

  private void startSlide(int dpad) {
    int screen = screenId;
    // Code 52 slides with direction 1 to the previous group and 54 with -1 to the next, wrapping
    // between 11 and 15. slideDist starts at the screen width minus half the side margin, 240 -
    // (240 - 196) / 2 = 218, which updateShake uses up in 35-pixel steps over 7 updates.
    slideDir = (dpad == 52) ? 1 : -1;
    slideFrom = screenId;
    slideDist = Device.screenWidth() - (Device.screenWidth() - menuWidth >> 1);
    if (dpad == 54) {
      if (++screen > 15) screen = 11;
    } else if (dpad == 52 && --screen < 11) screen = 15;
    nextScreen = screen;
  }

  private void enterScreen(int screen, boolean returning) {
    // Glides toward the map position of the given tab and requests the map menu. checkDailyUpdate
    // runs afterwards so it can replace that request with dialog 65, whose soft key 1 returns to
    // 1001.
    setCamera(Background.fromFixed(camX), Background.fromFixed(camY), DCDots.world.getMenuX(screen), DCDots.world.getMenuY(screen));
    nextScreen = 1001;
    checkDailyUpdate();
    selectedIndex = screen;
    menus[selectedIndex].resetSelection();
  }

  private void showPlayerInfo() {
    // Fills dialog 0 with the chosen player's name and note, flies the camera there and resets the
    // round's win count. When the flight ends, update opens dialog 1 for player 0 and dialog 0 for
    // anyone else.
    Level level = DCDots.world.getPlayer(cursorIndex);
    String text = Device.format(Device.getString(476), new String[]{level.getNote()});
    widgets[0].setTitle(level.title, (Image) null, 1);
    widgets[0].setItem(0, 1, text, (Image[]) null, 0);
    widgets[0].layout(menuWidth, Device.screenHeight() >> 1);
    showLevelDetail();
    wins = 0;
  }

  private void updatePlayerInfo() {
    // Renames menus[11] after the chosen player and lays it out at half the screen width; image
    // 253's animation restarts at frame 0.
    menus[11].setTitle(DCDots.world.getPlayer(cursorIndex).title, (Image) null, 1);
    menus[11].layout(Device.screenWidth() >> 1, 100);
    images[253].setFrame(0);
  }

  private void showResult() {
    Level level;
    String text;
    // Four templates: two for a player whose codes are all used and two otherwise, each split
    // between wins == 1 and any other count, including 0.
    if ((level = DCDots.world.getPlayer(cursorIndex)).allCodesUsed()) {
      if (wins == 1) {
        text = Device.format(Device.getString(480), new String[]{new StringBuffer().append("").append(wins).toString()});
      } else {
        text = Device.format(Device.getString(479), new String[]{new StringBuffer().append("").append(wins).toString()});
      }
    } else if (wins == 1) {
      text = Device.format(Device.getString(478), new String[]{new StringBuffer().append("").append(wins).toString()});
    } else {
      text = Device.format(Device.getString(477), new String[]{new StringBuffer().append("").append(wins).toString()});
    }
    widgets[2].setTitle(level.title, (Image) null, 1);
    widgets[2].setItem(0, 1, text, (Image[]) null, 0);
    widgets[2].layout(menuWidth, Device.screenHeight() >> 1);
    nextScreen = 2;
  }

  public static boolean isLevelScreen(int screen) {
    // Card lists are screens 11 to 15, one per group built by buildCardMenu.
    if (screen >= 11 && screen <= 15) {
      return true;
    }
    return false;
  }

  private void navigate() {
    // Clears dirty so the next dialog starts at its first row, then maps the selected tab to a
    // screen. Tab 0 reports result 1 and stays on the map; tab 1 goes to 22 or the player view; on
    // tabs 2 to 4, a player who is not hidden is sent to 36.
    dirty = false;
    int index;
    switch (index = selectedIndex) {
      case 0: {
        nextScreen = 1001;
        pendingScreen = 1;
        return;
      }
      case 1: {
        actionIndex = 0;
        if (!DCDots.world.isJoined()) {
          nextScreen = 22;
          return;
        } else {
          nextScreen = 1002;
          return;
        }
      }
      case 2: {
        if (!DCDots.player.isHidden()) {
          nextScreen = 36;
          return;
        } else {
          DCDots.player.prepareStages();
          nextScreen = 11;
          return;
        }
      }
      case 3: {
        if (!DCDots.player.isHidden()) {
          nextScreen = 36;
          return;
        }
        // Without catalog and online, tab 3 goes straight to the result screen 69. Otherwise
        // gameMode 1 gets hub 68, a set extraEnabled sends to 76 once, unjoined worlds get dialog
        // 45 and joined ones hub 68.
        if (!DCDots.catalogEnabled && !DCDots.onlineEnabled) {
          nextScreen = 69;
          return;
        }
        if (DCDots.gameMode == 1) {
          nextScreen = 68;
          return;
        }
        if (extraEnabled) {
          nextScreen = 76;
          extraEnabled = false;
          return;
        }
        if (!DCDots.world.isJoined()) {
          nextScreen = 45;
          return;
        } else {
          nextScreen = 68;
          return;
        }
      }
      case 4: {
        if (!DCDots.player.isHidden()) {
          nextScreen = 36;
          return;
        } else {
          nextScreen = 85;
          return;
        }
      }
      case 5: {
        nextScreen = 78;
        return;
      }
      case 6: {
        nextScreen = 75;
        return;
      }
      case 7: {
        nextScreen = 17;
        return;
      }
      case 8: {
        enterScreen(8, false);
        pendingScreen = 3;
        return;
      }
      case 9: {
        pendingScreen = 31;
        return;
      }
      // Case 10 continues into default, which only returns.
      case 10: {
        showMessage(Device.getString(259), Device.getString(508));
        enterScreen(10, false);
        pendingScreen = 2;
      }
      default: {
        return;
      }
    }
  }

  private void showLevelIntro() {
    Level level = DCDots.world.getPlayer(cursorIndex);
    // Each call asks about one unused code of the chosen player, up to five per round. On the
    // sixth call, or when no code is left, retryCount is reset and the result is shown instead.
    // Codes 0, 1 and 3 fill the template with a name whose source depends on whether that code
    // equals 1.
    actionIndex = level.pickUnusedCode();
    retryCount++;
    if (actionIndex != -1 && retryCount <= 5) {
      widgets[5].setTitle(DCDots.world.getPlayerTitle(cursorIndex), (Image) null, 1);
      String text = Device.getString(Level.tileIds[actionIndex]);
      if (actionIndex == 3) {
        if (level.getCode(actionIndex) == 1) {
          text = Device.format(text, new String[]{level.getSlotStageName(4)});
        } else {
          text = Device.format(text, new String[]{level.getAlternateName(4)});
        }
      } else if (actionIndex == 0) {
        boolean flag = level.getCode(actionIndex) == 1;
        text = Device.format(text, new String[]{level.pickRandomName(flag)});
      } else if (actionIndex == 1) {
        if (level.getCode(actionIndex) == 1) {
          text = Device.format(text, new String[]{level.getSlotStageName(2)});
        } else {
          text = Device.format(text, new String[]{level.getAlternateName(2)});
        }
      }
      widgets[5].setItem(0, 1, text, (Image[]) null, 0);
      widgets[5].layout(menuWidth, Device.screenHeight() >> 1);
      nextScreen = 5;
    } else {
      retryCount = 0;
      showResult();
    }
  }

  public final int update(int delta) {
    // The requested switch runs before anything else, so this frame's logic and painting see the
    // new screen.
    if (nextScreen != -1) {
      switchScreen(nextScreen);
      nextScreen = -1;
    }
    updateShake(delta);
    // While flying to a player, the camera advances. On arrival the dialog opens: screen 8 is
    // switched again, otherwise dialog 1 opens for player 0 and dialog 0 for anyone else.
    if (moving) {
      if (slideProgress < 1024) {
        advanceTime(delta);
      } else {
        if (screenId == 8) {
          switchScreen(8);
        } else if (cursorIndex == 0) {
          nextScreen = 1;
        } else {
          nextScreen = 0;
        }
        moving = false;
      }
    } else {
      if (screenId < 1000) {
        updateRound(delta);
      } else {
        updateScreen(delta);
      }
    }
    // The banner counts down in milliseconds and disappears at 0. While it is not shown, the bonus
    // icon animates instead if a bonus is available.
    if (isOverlayActive()) {
      overlay.update(DCDots.frameTime);
      overlayTimer -= delta;
      if (overlayTimer <= 0) {
        overlayActive = false;
      }
    } else if (DCDots.world.hasBonus(false)) {
      images[261].animate(DCDots.frameTime);
    }
    images[254].animate(DCDots.frameTime);
    images[253].animate(DCDots.frameTime);
    images[243].animate(DCDots.frameTime);
    images[244].animate(DCDots.frameTime);
    images[245].animate(DCDots.frameTime);
    // Latches the result code: a new pendingScreen is returned for one frame, and on the next
    // frame pendingScreen 0 differs, so lastScreen resets to 0. Codes other than 0, 2, 3 and 17
    // also drop screenId to -1, so keys stop reaching any dialog.
    if (pendingScreen != lastScreen) {
      lastScreen = pendingScreen;
      pendingScreen = 0;
      if (lastScreen != 3 && lastScreen != 2 && lastScreen != 0 && lastScreen != 17) {
        screenId = -1;
      }
    }
    return lastScreen;
  }

  private void updateScreen(int delta) {
    switch (screenId) {
      case 1000:
        // 启动提示
        showHint();
        return;
      case 1001:
        // Map menu: the world, the arrow animations and the tab panel advance, and a fire press
        // recorded by handleKey triggers navigate here.
        DCDots.world.update(DCDots.frameTime);
        images[251].animate(DCDots.frameTime);
        images[252].animate(DCDots.frameTime);
        images[250].animate(DCDots.frameTime);
        images[249].animate(DCDots.frameTime);
        menus[selectedIndex].update(DCDots.frameTime);
        if (slideProgress < 1024) {
          advanceTime(delta);
        }
        if (backRequested) {
          navigate();
          backRequested = false;
          return;
        }
        break;
      case 1002:
        DCDots.world.update(DCDots.frameTime);
        menus[11].update(DCDots.frameTime);
        advanceTime(delta);
        return;
      case 1003:
      case 1005:
        // 依次移动到 slideTable 中的各个位置
        slideTime += delta;
        if (slideProgress < 1024) {
          advanceTime(delta);
          return;
        }
        // Each time the camera reaches a waypoint, the tour moves on to the next one. It ends
        // after 4000 ms or when the camera sits on the last waypoint, going to 42 for 1003, and
        // for 1005 to 47 when sharing is enabled or to the map menu otherwise.
        slideStep++;
        if (slideTime < 4000 && (slideTable[3][0] * 24 != Background.fromFixed(camX) || slideTable[3][1] * 12 != Background.fromFixed(camY))) {
          setCamera(Background.fromFixed(camX), Background.fromFixed(camY), slideTable[slideStep][0] * 24, slideTable[slideStep][1] * 12);
          return;
        }
        if (screenId == 1003) {
          nextScreen = 42;
          return;
        }
        if (DCDots.shareEnabled) {
          nextScreen = 47;
          return;
        }
        enterScreen(0, false);
        return;
      case 1004:
        // Waits for the camera to reach player 0, then until slideTime reaches 4000. switchScreen
        // starts the timer at 4000 except after screen 90, so only a newly named player lingers
        // for four seconds.
        if (slideProgress < 1024) {
          advanceTime(delta);
          return;
        }
        slideTime += delta;
        if (slideTime >= 4000) {
          if (!loggedIn) {
            nextScreen = 43;
            return;
          }
          enterScreen(0, false);
        }
        break;
      default:
        break;
    }
  }

  private void updateRound(int delta) {
    // The countdown is paused on screen 99. When it drops below 0 on question 5, the chosen
    // player's code is compared with countdownType: a match scores a win and shows 3, otherwise 4.
    // On any other screen the answer is stored as the local player's code and the next question
    // follows.
    if (countdown >= 0) {
      if (screenId != 99) {
        countdown -= delta;
      }
      if (countdown < 0) {
        if (screenId == 5) {
          if (DCDots.world.getPlayer(cursorIndex).getCode(actionIndex) == countdownType) {
            wins++;
            nextScreen = 3;
          } else {
            nextScreen = 4;
          }
        } else {
          DCDots.player.setCode(actionIndex, countdownType);
          showLevelIntro();
        }
      }
    }
    // The intro tour keeps stepping through its remaining waypoints while dialog 42 is open.
    if (screenId == 42) {
      if (slideProgress < 1024) {
        advanceTime(delta);
      } else if (slideStep < slideTable.length - 1) {
        slideStep++;
        setCamera(Background.fromFixed(camX), Background.fromFixed(camY), slideTable[slideStep][0] * 24, slideTable[slideStep][1] * 12);
      }
    }
    int[] result;
    // The widget returns null or a pair: [0] == 0 means a soft-key action id in [1], and [0] == 1
    // means a chosen row whose action value is in [1]. Any result clears dirty.
    if ((result = widgets[screenId].update(DCDots.frameTime)) != null) {
      dirty = false;
    }
    handled:
    {
      // 软键动作（result[0] == 0）
      if (result != null && result[0] == 0) {
        // break handled skips the checks after the switch. Actions 10 and 28, and 30 outside
        // screen 82, break only out of the switch and fall into the screen 16 and card-list
        // handling below it.
        switch (result[1]) {
          case 1:
            if (screenId == 44) {
              loggedIn = true;
              enterScreen(0, false);
              pendingScreen = 20;
              break handled;
            }
            if (screenId == 7) {
              nextScreen = 68;
              break handled;
            }
            if (screenId == 9) {
              nextScreen = 68;
              break handled;
            }
            if (screenId == 105) {
              nextScreen = 78;
              break handled;
            }
            if (screenId == 36) {
              if (DCDots.onlineEnabled) {
                nextScreen = 80;
                break handled;
              }
              nextScreen = 16;
              break handled;
            }
            if (screenId == 1) {
              nextScreen = 1002;
              break handled;
            }
            if (screenId == 2) {
              if (wins > 0) {
                DCDots.progressChanged = true;
              }
              DCDots.player.advanceSteps(wins);
              if (DCDots.player.hasPending()) {
                buildCardMenu();
              }
              nextScreen = 1002;
              break handled;
            }
            if (screenId == 101) {
              pendingScreen = 22;
              break handled;
            }
            if (screenId == 65) {
              nextScreen = 1001;
              break handled;
            }
            // Soft key 1 returns to the map menu at the selected tab, except on the screens listed
            // here, which stay; on 48 to 64, soft key 5 handles the way back.
            if (screenId != 83 && screenId != 16 && screenId != 82 && screenId != 66 && screenId != 89 && (screenId < 48 || screenId > 64)) {
              enterScreen(selectedIndex, true);
            }
            break handled;
          case 2:
            if (screenId == 46) {
              GameState.getInstance().advanceRequested = true;
              break handled;
            }
            if (screenId == 19) {
              requestScreen(5);
              return;
            }
            if (screenId == 18) {
              requestScreen(5);
              break handled;
            }
            if (screenId == 47) {
              showMessage(Device.format(Device.getString(481), new String[]{DCDots.world.teamCode}), Device.format(Device.getString(507), new String[]{DCDots.world.teamCode}));
              enterScreen(0, false);
              pendingScreen = 2;
              break handled;
            }
            if (screenId == 40 || screenId == 41 || screenId == 20) {
              DCDots.gameMode = 0;
              DCDots.guestMode = false;
              pendingScreen = 6;
              break handled;
            }
            // The answer starts a 1500 ms countdown, of type 1 for soft key 2 or type 2 for soft
            // key 7, only when no countdown is running.
            if ((screenId == 5 || screenId == 6) && countdown <= 0) {
              countdown = 1500;
              countdownType = 1;
              pendingText = Device.getString(233);
              Device.releaseKeys();
              break handled;
            }
            if (screenId == 0) {
              // Calls copyFrom on the chosen player with the local player before the first
              // question.
              DCDots.world.getPlayer(cursorIndex).copyFrom(DCDots.player);
              showLevelIntro();
              break handled;
            }
            if (screenId == 37) {
              overlay = null;
              overlayActive = false;
              pendingScreen = 4;
              break handled;
            }
            if (screenId == 76) {
              nextScreen = 77;
              break handled;
            }
            // Screen 102 builds the stats and opens form 93, setting pendingRestart so that
            // backing out returns to 102.
            if (screenId == 102) {
              buildStatsMenu();
              pendingRestart = true;
              nextScreen = 93;
            }
            break handled;
          case 5:
            dirty = true;
            if (screenId == 79) {
              nextScreen = 78;
              break handled;
            }
            if (screenId == 90) {
              nextScreen = 16;
              break handled;
            }
            if (screenId == 80) {
              nextScreen = 42;
              break handled;
            }
            if (screenId == 78) {
              nextScreen = 74;
              pendingScreen = 21;
              break handled;
            }
            if (screenId == 17 || screenId == 75 || screenId == 70) {
              nextScreen = 74;
              break handled;
            }
            if (screenId == 89) {
              nextScreen = 67;
              break handled;
            }
            // Online, soft key 5 on screens 67, 82, 69 and 66 returns to hub 68. Offline, 69
            // returns to the hub only when the catalog is enabled, and to the map menu otherwise.
            if (DCDots.onlineEnabled && (screenId == 67 || screenId == 82 || screenId == 69 || screenId == 66)) {
              nextScreen = 68;
              break handled;
            }
            if (!DCDots.onlineEnabled && screenId == 69) {
              if (!DCDots.catalogEnabled) {
                enterScreen(selectedIndex, true);
                break handled;
              }
              nextScreen = 68;
              break handled;
            }
            if (screenId == 97 || screenId == 98) {
              nextScreen = 82;
              break handled;
            }
            if (screenId == 96) {
              nextScreen = 97;
              break handled;
            }
            // Backing out of form 93: with account state 0 it returns to 102 after a restart
            // request and to 82 otherwise; any other state goes to 97.
            if (screenId == 93) {
              if (DCDots.getAccountState() == 0) {
                if (pendingRestart) {
                  pendingRestart = false;
                  nextScreen = 102;
                  break handled;
                }
                nextScreen = 82;
                break handled;
              }
              nextScreen = 97;
              break handled;
            }
            // Shop dialogs 23 to 35 return to the shop list 75. Player stats 48 to 64 return to
            // the list 86 when online outside gameMode 1, and to 85 otherwise.
            if (screenId == 23 || screenId == 24 || screenId == 25 || screenId >= 26 && screenId <= 35) {
              nextScreen = 75;
              break handled;
            }
            if (screenId == 86) {
              nextScreen = 85;
              break handled;
            }
            if (screenId >= 48 && screenId <= 64) {
              if (DCDots.onlineEnabled && DCDots.gameMode != 1) {
                nextScreen = 86;
                break handled;
              }
              nextScreen = 85;
              break handled;
            }
            if (screenId == 36) {
              nextScreen = 42;
              break handled;
            }
            if (screenId == 104) {
              // The locked-stage message returns to the card list it was opened from.
              nextScreen = lastAction;
              break handled;
            }
            if (screenId == 83) {
              nextScreen = 80;
              break handled;
            }
            if (screenId == 92) {
              nextScreen = 91;
              break handled;
            }
            if (screenId == 101) {
              nextScreen = returnTo;
              break handled;
            }
            if (screenId == 91) {
              pendingScreen = 15;
              nextScreen = 85;
              break handled;
            }
            // Any screen not listed above returns to the map menu at the selected tab.
            enterScreen(selectedIndex, true);
            break handled;
          case 6:
            nextScreen = 46;
            break handled;
          case 7:
            if (screenId == 46) {
              nextScreen = 74;
              break handled;
            }
            if (screenId == 37) {
              nextScreen = 78;
              break handled;
            }
            // Screens 19 and 20 continue to the waiting view 1004 and report result 20.
            if (screenId == 19 || screenId == 20) {
              nextScreen = 1004;
              pendingScreen = 20;
              break handled;
            }
            if ((screenId == 5 || screenId == 6) && countdown <= 0) {
              countdown = 1500;
              pendingText = Device.getString(238);
              countdownType = 2;
              Device.releaseKeys();
              break handled;
            }
            if (screenId == 76) {
              if (!DCDots.player.isHidden()) {
                nextScreen = 36;
                break handled;
              }
              if (!DCDots.world.isJoined()) {
                nextScreen = 41;
              }
              break handled;
            }
            if (screenId == 0) {
              nextScreen = 1002;
              break handled;
            }
            if (screenId == 102) {
              nextScreen = 103;
              break handled;
            }
            // Screen 41 reports result 20. Then, as for every remaining screen, soft key 7 returns
            // to the map menu and skips the row handling.
            if (screenId == 41) {
              pendingScreen = 20;
            }
            enterScreen(selectedIndex, true);
            return;
          case 10:
            break;
          case 12:
            if (screenId == 22) {
              nextScreen = 40;
              break handled;
            }
            if (screenId == 45) {
              nextScreen = 41;
              break handled;
            }
            if (screenId == 42) {
              if (DCDots.onlineEnabled) {
                nextScreen = 80;
                break handled;
              }
              nextScreen = 16;
              break handled;
            }
            if (screenId == 43) {
              nextScreen = 44;
              break handled;
            }
            // Continues after feedback. While actionIndex is below 5, a free code of the local
            // player is looked up and dialog 6 shows the string after that code's question string.
            // Otherwise dialog 6 is shown only while that code is unset. Without a free code, or
            // once it is set, the next question follows.
            if (screenId == 3 || screenId == 4) {
              if (actionIndex < 5) {
                actionIndex = DCDots.player.findFreeCode(false);
                if (actionIndex != -1) {
                  widgets[6].setItem(0, 1, Device.getString(Level.tileIds[actionIndex] + 1), (Image[]) null, 0);
                  widgets[6].layout(menuWidth, Device.screenHeight() >> 1);
                  nextScreen = 6;
                  break handled;
                }
                showLevelIntro();
                break handled;
              }
              if (!DCDots.player.isCodeSet(actionIndex)) {
                widgets[6].setItem(0, 1, Device.getString(Level.tileIds[actionIndex] + 1), (Image[]) null, 0);
                widgets[6].layout(menuWidth, Device.screenHeight() >> 1);
                nextScreen = 6;
                break handled;
              }
              showLevelIntro();
              break handled;
            }
            if (screenId == 82) {
              nextScreen = 97;
            }
            break handled;
          case 13:
            nextScreen = 74;
            break handled;
          case 14:
            if (screenId == 8) {
              enterScreen(0, true);
            }
            break handled;
          case 15:
            dirty = true;
            // Leaving pause: pauseReason 12 resumes with result 3; pauseReason 5 sets screenId to
            // 85 before switching and resumes with result 17; any other reason only restores
            // savedScreen. showRandomTip runs except for reason 12 and when resuming 78, 37, 79 or
            // 105.
            if (screenId == 99) {
              if (DCDots.pauseReason == 12) {
                pendingScreen = 3;
                nextScreen = savedScreen;
              } else if (DCDots.pauseReason == 5) {
                pendingScreen = 17;
                screenId = 85;
                nextScreen = savedScreen;
                showRandomTip();
              } else {
                nextScreen = savedScreen;
                if (savedScreen != 78 && savedScreen != 37 && savedScreen != 79 && savedScreen != 105) {
                  showRandomTip();
                }
              }
            }
            break handled;
          case 20: {
            String link;
            // Screen 70 opens property 10 as a URL unless it is the literal "nolink".
            if (screenId == 70 && !(link = Device.getProperty(10)).equals("nolink")) {
              DCDots.openUrl(link);
            }
            break handled;
          }
          case 30:
            if (screenId == 82) {
              nextScreen = 93;
              break handled;
            }
            // 其余情况与 28 相同
          case 28:
            if (screenId == 3 || screenId == 4) {
              retryCount = 0;
              showResult();
              break handled;
            }
            break;
          case 29:
            requestScreen(5);
            break handled;
          case 102:
            // Startup dialog button: action 5 requests result 5, action 6 leaves guest mode and
            // reports 6, and action 25 opens the news link. If opening the link throws, news is
            // switched off so it is not offered again.
            if (dialogAction == 5) {
              requestScreen(5);
              break handled;
            }
            if (dialogAction == 6) {
              DCDots.gameMode = 0;
              DCDots.guestMode = false;
              pendingScreen = 6;
              break handled;
            }
            if (dialogAction == 25) {
              try {
                DCDots.openUrl(DCDots.newsLink);
              } catch (Exception e) {
                DCDots.newsRepeat = false;
                DCDots.hasNews = false;
              }
            }
            break handled;
          default:
            break handled;
        }
        // Finishing screen 16 creates the profile. Online, it asks for a name on 90 unless a saved
        // name exists, which is submitted and cleared with result 18. Offline, the profile is
        // reset and the cards are rebuilt before the waiting view 1004.
        if (screenId == 16) {
          if (DCDots.onlineEnabled) {
            if (DCDots.savedName == null) {
              nextScreen = 90;
              return;
            }
            submitName(DCDots.savedName);
            DCDots.savedName = null;
            pendingScreen = 18;
            return;
          }
          DCDots.player.initProfile(true);
          buildCardMenu();
          nextScreen = 1004;
          return;
        }
        // Leaving a card list with a new stage: online outside gameMode 1, joined worlds get
        // prompt 19 and unjoined ones prompt 20. Offline or in gameMode 1, a new stage only
        // reports result 20 before the waiting view.
        if (isLevelScreen(screenId)) {
          if (DCDots.onlineEnabled && DCDots.player.hasNewStage() && DCDots.world.isJoined() && DCDots.gameMode != 1) {
            nextScreen = 19;
            return;
          }
          if (DCDots.onlineEnabled && DCDots.player.hasNewStage() && DCDots.gameMode != 1) {
            nextScreen = 20;
            return;
          }
          if (DCDots.player.hasNewStage()) {
            pendingScreen = 20;
          }
          nextScreen = 1004;
          return;
        }
      }
    }

    // 列表项选中（result[0] == 1）
    if (result != null && result[0] == 1) {
      if (screenId >= 11 && screenId <= 15) {
        int slot = screenId - 11;
        // Rows past the last unlocked stage open the locked message 104 and remember this list.
        // Choosing a different unlocked stage makes it the group's current slot: the current icon
        // moves from the remembered row to the chosen one, the stage's bit is cleared, and the
        // list is laid out again at its own size.
        if (result[1] > DCDots.player.getPreviousStage()) {
          lastAction = screenId;
          nextScreen = 104;
        } else if (result[1] != DCDots.player.getSlot(slot)) {
          DCDots.player.setSlot(slot, result[1]);
          int previous = lastSlot[screenId - 11];
          int current = widgets[screenId].selection;
          widgets[screenId].setIcon(current, images[240]);
          widgets[screenId].setIcon(previous, null);
          Level.setBit(result[1], false);
          lastSlot[screenId - 11] = current;
          widgets[screenId].select(current);
          widgets[screenId].layout(widgets[screenId].width, widgets[screenId].height);
          widgets[screenId].refresh();
        }
      } else {
        switch (screenId) {
          case 16:
            // Both choices are written to the player as soon as they change.
            if (result[1] == 500) {
              int choice = widgets[16].getChoice(1);
              DCDots.player.preference = choice;
            } else if (result[1] == 501) {
              int choice = widgets[16].getChoice(0);
              DCDots.player.generation = choice;
            }
            break;
          case 66:
            // Row 503 passes the entered text with result 8, subject to the guest-mode diversion
            // in requestScreen.
            if (result[1] == 503) {
              requestScreen(8);
              params[0] = widgets[66].getText(0);
            }
            break;
          case 67:
            // Row 89 opens the new-name form, 505 requests result 10, and a name row sends
            // messages[row value] with result 9.
            if (result[1] == 89) {
              nextScreen = result[1];
            } else if (result[1] == 505) {
              requestScreen(10);
            } else {
              requestScreen(9);
              params[0] = messages[result[1]];
            }
            break;
          case 68:
            // Hub rows: in guest mode, 504 and 66 go to dialog 101, which remembers 68. Row 502
            // prepares a message with the team code and reports 2, 507 reports 3, 513 builds the
            // stats and opens 82, and other values open the widget with that id.
            if (result[1] == 504) {
              if (DCDots.guestMode) {
                returnTo = screenId;
                nextScreen = 101;
              } else {
                buildNameMenu();
                nextScreen = 67;
              }
            } else if (DCDots.shareEnabled && result[1] == 502) {
              showMessage(Device.format(Device.getString(481), new String[]{DCDots.world.teamCode}), Device.format(Device.getString(507), new String[]{DCDots.world.teamCode}));
              nextScreen = 68;
              pendingScreen = 2;
            } else if (DCDots.catalogEnabled && result[1] == 507) {
              nextScreen = 68;
              pendingScreen = 3;
            } else if (result[1] == 513) {
              buildStatsMenu();
              nextScreen = 82;
            } else if (result[1] == 66) {
              if (DCDots.guestMode) {
                returnTo = screenId;
                nextScreen = 101;
              } else {
                nextScreen = result[1];
              }
            } else {
              nextScreen = result[1];
            }
            break;
          case 74:
            // Screen 74 rows: 506 requests 5, 507 reports 3, 502 prepares a message and reports 2,
            // 508 reports 1, 518 reports 31, and 1001 starts the intro tour for a player who is
            // not hidden. Any other value, including 1001 for a hidden player, becomes the next
            // screen.
            if (result[1] == 506) {
              requestScreen(5);
            } else if (DCDots.catalogEnabled && result[1] == 507) {
              nextScreen = 74;
              pendingScreen = 3;
            } else if (DCDots.shareEnabled && result[1] == 502) {
              showMessage(Device.getString(259), Device.getString(508));
              nextScreen = 74;
              pendingScreen = 2;
              dirty = true;
            } else if (result[1] == 508) {
              nextScreen = 74;
              pendingScreen = 1;
            } else if (result[1] == 518) {
              pendingScreen = 31;
            } else if (result[1] == 1001 && !DCDots.player.isHidden()) {
              nextScreen = 1003;
            } else {
              nextScreen = result[1];
            }
            break;
          case 75:
            nextScreen = result[1];
            break;
          case 77:
            if (result[1] == 504 && widgets[77].getText(0).length() > 0) {
              requestScreen(6);
              pendingName = widgets[77].getText(0);
            }
            break;
          case 78:
            // The slider sets and saves the volume, then plays sound 65568. Any row other than 79
            // or 37 calls Background.refresh.
            if (result[1] == 102) {
              Device.setVolume(widgets[78].getChoice(4));
              Device.saveVolume(widgets[78].getChoice(4));
              Device.playSound(65568, 1);
            } else if (result[1] == 79) {
              nextScreen = 79;
            } else if (result[1] == 37) {
              nextScreen = 37;
            } else {
              Background.refresh();
            }
            break;
          case 79:
            // The list index itself selects the language. News repetition is turned off and result
            // 19 is reported.
            DCDots.languageIndex = widgets[79].selection;
            Device.releaseKeys();
            Device.setLanguage(DCDots.languageIndex);
            DCDots.newsRepeat = false;
            nextScreen = 78;
            pendingScreen = 19;
            break;
          case 83:
            if (result[1] == 509) {
              params[0] = widgets[83].getText(0);
              params[1] = widgets[83].getText(1);
              pendingScreen = 7;
              DCDots.guestMode = false;
              extraEnabled = false;
            }
            break;
          case 85:
            if (result[1] == 511) {
              tryOpenLevel();
            } else if (result[1] == 516) {
              nextScreen = 85;
              pendingScreen = 17;
            } else {
              nextScreen = result[1];
            }
            break;
          case 89:
            if (result[1] == 504 && widgets[89].getText(0).length() > 0) {
              requestScreen(9);
              params[0] = widgets[89].getText(0);
            }
            break;
          case 91:
            if (result[1] == 512) {
              // On screen 91 the selected row index goes out as text with result 13.
              requestScreen(13);
              params[0] = new StringBuffer().append("").append(widgets[91].selection).toString();
            }
            break;
          case 93:
            if (result[1] == 510) {
              params[0] = widgets[93].getText(0);
              pendingScreen = 11;
            }
            break;
          case 96:
            if (result[1] == 514) {
              params[0] = DCDots.player.title;
              params[1] = widgets[96].getText(0);
              pendingScreen = 14;
            }
            break;
          case 97:
            if (result[1] == 515) {
              // Row 515 opens form 96 when the account state is 2, and requests result 16
              // otherwise.
              if (DCDots.getAccountState() == 2) {
                nextScreen = 96;
              } else {
                requestScreen(16);
              }
            } else {
              nextScreen = result[1];
            }
            break;
          default:
            // Other screens treat a positive row value as the id of the next screen; rows
            // returning 0 do nothing.
            if (result[1] > 0) {
              nextScreen = result[1];
            }
            break;
        }
      }
    }
  }

  private void tryOpenLevel() {
    // A player who is not hidden goes to 36, an unjoined world to 40, and otherwise result 12 is
    // requested.
    if (!DCDots.player.isHidden()) {
      nextScreen = 36;
    } else if (!DCDots.world.isJoined()) {
      nextScreen = 40;
    } else {
      requestScreen(12);
    }
  }

  private void submitLevelName() {
    String name;
    // Empty names and names made only of spaces are ignored. Otherwise the nickname is stored,
    // confirmation 9 shows the note, and nameChanged is set.
    if (!isNotBlank(name = widgets[10].getText(0))) {
      return;
    }
    DCDots.player.nickname = name;
    String text = Device.format(Device.getString(399), new String[]{DCDots.player.getNote()});
    widgets[9].setItem(0, 1, text, (Image[]) null, 0);
    widgets[9].layout(menuWidth, Device.screenHeight() + 0 >> 1);
    nextScreen = 9;
    DCDots.nameChanged = true;
  }

  private static boolean isNotBlank(String text) {
    // Only the space character counts as blank, so an empty string is blank.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != ' ') return true;
    }
    return false;
  }

  private void updateShake(int delta) {
    if (shaking) {
      // offset grows linearly to menuWidth over 512 ms, and shakeOffset is what remains, capped at
      // menuWidth - 10. With menuWidth 196: t = 0 gives 186, t = 256 gives 196 - 98 = 98, and t ≥
      // 512 gives 0, when the panel reaches full size.
      int offset = menuWidth * Math.min(shakeTime, 512) >> 9;
      shakeTime += delta;
      shakeOffset = Math.min(menuWidth - offset, menuWidth - 10);
      if (shakeOffset < 0) {
        shakeOffset = 0;
        shaking = false;
      }
    }
    // The group slide uses 35 pixels per update, whatever delta is.
    if (slideDir != 0) {
      slideDist -= 35;
      if (slideDist <= 0) {
        slideDist = 0;
        slideDir = 0;
      }
    }
  }

  private void showLevelDetail() {
    int baseX = 0;
    int baseY = 0;
    // Dialog 8 targets player 1, so a world with fewer than two players first gets a default
    // second player, whose title and five slot codes are set here.
    if (screenId == 8) {
      if (DCDots.world.playerCount < 2) {
        DCDots.world.setPlayerCount(2);
        DCDots.world.getPlayer(1).generation = 0;
        DCDots.world.getPlayer(1).title = Device.getString(423);
        DCDots.world.getPlayer(1).setSlotFromCode(0, 10);
        DCDots.world.getPlayer(1).setSlotFromCode(1, 0);
        DCDots.world.getPlayer(1).setSlotFromCode(2, 3);
        DCDots.world.getPlayer(1).setSlotFromCode(3, 4);
        DCDots.world.getPlayer(1).setSlotFromCode(4, 5);
        DCDots.world.refresh();
      }
      baseX = DCDots.world.getPlayerX(1);
      baseY = DCDots.world.getPlayerY(1);
      flipped = DCDots.world.isFlipped(1);
    } else if (selectedIndex == 11) {
      baseX = DCDots.world.getPlayerX(cursorIndex);
      baseY = DCDots.world.getPlayerY(cursorIndex);
      flipped = DCDots.world.isFlipped(cursorIndex);
    }
    // The target sits a third of the screen to the side of the player and above it. On a 240 by
    // 320 screen with player height 40, dstX = baseX + 80 (or baseX - 80 when flipped) and dstY =
    // baseY - (40 + 160) / 2 = baseY - 100. The starting y is clamped at 0.
    int dstX = baseX + Device.screenWidth() / 3;
    if (flipped) {
      dstX = baseX - Device.screenWidth() / 3;
    }
    int half = Device.screenHeight() >> 1;
    int dstY = baseY - (DCDots.player.getHeight() + half >> 1);
    setCamera(Background.fromFixed(camX), Math.max(Background.fromFixed(camY), 0), dstX, dstY);
    // moving doubles the camera speed and makes update open the dialog on arrival.
    moving = true;
    Device.releaseKeys();
  }

  private void switchScreen(int target) {
    // Screens outside 0 to 8 and 11 to 15 get the pop-in animation.
    int slideIn = (!isLevelScreen(target) && !isMenuScreen(target)) ? 1 : 0;
    int previous = screenId;
    screenId = target;
    // Leaving a card list clears the new-stage marks of that group, except when going to the
    // locked message 104 or the pause 99, both of which return to the same list.
    if (isLevelScreen(previous) && target != 104 && target != 99) {
      for (int i = 0; i < Level.getStageCount(); i++) {
        if (DCDots.player.getStageCode(i) == previous - 11 && Level.isBitSet(i)) {
          widgets[previous].unmark(i);
          Level.setBit(i, false);
        }
      }
    }
    if (target == 1001) {
      // The launch count rises once per instance while joined, up to 5. A pending notice replaces
      // the map menu with dialog 21 without pop-in. At exactly 5 with account state 0, dialog 102
      // appears once, because the count then becomes 6.
      if (DCDots.world.isJoined() && !countedWin) {
        countedWin = true;
        if (DCDots.launchCount < 5) {
          DCDots.launchCount++;
        }
      }
      if (DCDots.world.pendingNotice) {
        DCDots.world.pendingNotice = false;
        screenId = 21;
        slideIn = 0;
      } else if (DCDots.launchCount == 5 && DCDots.getAccountState() == 0) {
        screenId = 102;
        DCDots.launchCount++;
      } else {
        menus[selectedIndex].refresh();
        Device.releaseKeys();
        Device.setSoftKey(0, 0);
        Device.setSoftKey(13, 0);
      }
    } else if (target == 1003) {
      Device.releaseKeys();
      Device.setSoftKey(14, 0);
      // Both tours start at the first waypoint and head for the second. For 1005, dialog 47 is
      // also built with the world name, using text 512 when returningPlayer is set.
      slideStep = 1;
      slideTime = 0;
      setCamera(slideTable[0][0] * 24, slideTable[0][1] * 12, slideTable[slideStep][0] * 24, slideTable[slideStep][1] * 12);
    } else if (target == 1004) {
      Device.releaseKeys();
      Device.setSoftKey(14, 0);
      // Only after name entry on 90 does the waiting view run its four-second timer. Otherwise it
      // continues as soon as the camera reaches the point one player height above player 0.
      if (previous == 90) {
        slideTime = 0;
      } else {
        slideTime = 4000;
      }
      setCamera(Background.fromFixed(camX), Background.fromFixed(camY), DCDots.world.getPlayerX(0), DCDots.world.getPlayerY(0) - DCDots.player.getHeight());
    } else if (target == 1005) {
      Device.releaseKeys();
      Device.setSoftKey(14, 0);
      int buttonId = DCDots.returningPlayer ? 512 : 511;
      widgets[47] = createButtonMenu(510, buttonId, new String[]{DCDots.world.name}, 2, 7);
      slideStep = 1;
      slideTime = 0;
      setCamera(slideTable[0][0] * 24, slideTable[0][1] * 12, slideTable[slideStep][0] * 24, slideTable[slideStep][1] * 12);
    } else if (target == 1002) {
      setCamera(Background.fromFixed(camX), Background.fromFixed(camY), DCDots.world.getPlayerX(cursorIndex), DCDots.world.getPlayerY(cursorIndex));
      Device.releaseKeys();
      Device.setSoftKey(0, 0);
      Device.setSoftKey(5, 0);
      updatePlayerInfo();
      selectedIndex = 11;
      menus[selectedIndex].resetSelection();
    } else if (target != previous && (target == 78 || target == 37 || target == 79)) {
      Device.refreshLabels();
    }
    // Dialog 8 waits for the camera flight. Other dialogs pop in from two thirds of menuWidth and
    // keep their selection only when dirty; dirty is then cleared except on 78 or right after
    // result 2. Screens 10 and 90, and any dialog with a text field, enter editing.
    if (screenId == 8 && !moving) {
      showLevelDetail();
    } else if (screenId < 1000) {
      if (slideIn != 0) {
        shakeOffset = (menuWidth << 1) / 3;
        shakeTime = 0;
        shaking = true;
      } else {
        shakeOffset = 0;
        shaking = false;
      }
      if (!dirty) {
        widgets[screenId].resetSelection();
      } else if (screenId != 78 && lastScreen != 2) {
        dirty = false;
      }
      widgets[screenId].refresh();
      if (target == 10 || target == 90) {
        widgets[screenId].setEditing(true);
      } else if (widgets[screenId].hasTextField()) {
        widgets[screenId].setEditing(true);
      }
    }
  }

  // slideProgress 达到 1024 时相机到达目标
  private void advanceTime(int delta) {
    // Progress counts milliseconds toward 1024, twice as fast while moving, so a glide takes about
    // 1024 ms and a flight to a player about 512 ms. Each axis weights the start by 1024 -
    // progress and the target by progress, so at 256 the camera is a quarter of the way there. On
    // arrival the target is copied exactly.
    if (moving) {
      slideProgress += delta << 1;
    } else {
      slideProgress += delta;
    }
    if (slideProgress < 1024) {
      camX = Background.mul(1024 - slideProgress, startX) + Background.mul(slideProgress, targetX) >> 2;
      camY = Background.mul(1024 - slideProgress, startY) + Background.mul(slideProgress, targetY) >> 2;
    } else {
      camX = targetX;
      camY = targetY;
      slideProgress = 1024;
    }
  }

  public final void paint(Graphics graphics) {
    // Nothing is drawn while a switch is pending; update applies the switch first.
    if (nextScreen != -1) {
      return;
    }
    // Round dialogs 0 to 8 are painted over the map, and card lists and screen 16 over the top
    // bar. Other dialogs are painted over the previous frame and redraw the map with its overlay
    // only when DCDots.redrawMap asks for it. Map views and flights draw the map, plus the tab bar
    // except during the tours and the waiting view.
    if (screenId <= 1000 && !moving) {
      if (isMenuScreen(screenId)) {
        paintLevel(graphics);
      } else if (!isLevelScreen(screenId) && screenId != 16) {
        if (screenId == 104) {
          Menu.fillGradient(graphics, 0, 0, Device.screenWidth(), Device.screenHeight(), 12285730, 10699793, 4);
        } else {
          if (DCDots.redrawMap) {
            DCDots.redrawMap = false;
            paintMap(graphics, true);
          }
          if (topBarOffset < slideLimit) {
            paintBottomBar(graphics);
          }
        }
        paintMenu(graphics);
      } else {
        paintWithSlide(graphics);
      }
    } else {
      paintMap(graphics, false);
      if (screenId != 1003 && screenId != 1004 && screenId != 1005 && !moving) {
        paintBottomBar(graphics);
      }
    }
    if (isOverlayActive()) {
      // The banner takes the top strip and suppresses the bonus icon for this frame.
      Background.drawFrame(graphics, 0, 0, Device.screenWidth(), overlay.panelHeight, 0);
      overlay.draw(graphics, 0, 0);
      return;
    }
    if (DCDots.world.hasBonus(false)) {
      images[261].draw(graphics, images[261].getOffsetX(), images[261].getOffsetY());
    }
  }

  public final boolean isOverlayActive() {
    if (overlayActive && !isInMenu()) {
      return true;
    }
    return false;
  }

  private void paintLevel(Graphics graphics) {
    paintMap(graphics, false);
    // Round dialogs sit centred, 10 pixels from the top. While at least 300 ms of countdown
    // remain, the answer box is drawn at the screen centre, or at x = 20 with corner value 4 when
    // the chosen player is flipped.
    int menuW = (widgets[screenId]).width;
    int menuH = (widgets[screenId]).height;
    int left = Device.screenWidth() - menuW >> 1;
    paintPanel(graphics, left, 10, menuW, menuH, flipped ? 8 : 4);
    widgets[screenId].draw(graphics, left, 10);
    if (countdown >= 300) {
      int centerX = Device.screenWidth() >> 1;
      int centerY = Device.screenHeight() >> 1;
      int boxW = (Device.screenWidth() >> 1) - 20;
      int boxH = Device.screenHeight() >> 2;
      int radius = 8;
      if (DCDots.world.isFlipped(cursorIndex)) {
        centerX = 20;
        radius = 4;
      }
      if (countdownType == 2) {
        graphics.setColor(13591605);
      } else {
        graphics.setColor(8507189);
      }
      graphics.fillRect(centerX, centerY, boxW, boxH);
      Background.drawFrame(graphics, centerX, centerY, boxW, boxH, radius);
      graphics.setColor(0);
      int textX = centerX + (boxW - font.stringWidth(pendingText) >> 1);
      int textY = centerY + (boxH - font.getHeight() >> 1);
      font.drawString(graphics, pendingText, textX, textY, 20);
    }
  }

  private void paintMenu(Graphics graphics) {
    // Dialogs are centred; screen 74 sits below the logo instead. During pop-in the panel shrinks
    // by shakeOffset around its centre, with a 5-pixel minimum, so 196 by 150 with offset 98
    // becomes 98 by 52. The contents appear only once the offset is 0.
    int menuW = (widgets[screenId]).width;
    int menuH = (widgets[screenId]).height;
    int x = Device.screenWidth() - menuW >> 1;
    int y = Device.screenHeight() - menuH >> 1;
    if (screenId == 74) {
      graphics.drawImage(DCDots.logo, Device.screenWidth() >> 1, 4, 17);
      y = DCDots.logo.getHeight() + 10 + 10;
    }
    if (shakeOffset != 0) {
      int cx = Device.screenWidth() >> 1;
      int cy = y + (menuH >> 1);
      int newH;
      menuH = Math.max((newH = menuH - shakeOffset), 5);
      y = cy - (menuH >> 1);
      int newW;
      menuW = Math.max((newW = menuW - shakeOffset), 5);
      x = cx - (menuW >> 1);
    }
    paintPanel(graphics, x, y, menuW, menuH, 0);
    if (shakeOffset == 0) {
      widgets[screenId].draw(graphics, x, y);
    }
  }

  private void paintWithSlide(Graphics graphics) {
    int menuW = (this.widgets[this.screenId]).width;
    int menuH = (this.widgets[this.screenId]).height;
    int x = Device.screenWidth() - menuW >> 1;
    // Card lists and screen 16 are anchored 5 pixels above the soft keys and shrink upward during
    // pop-in, keeping their bottom edge fixed.
    int y = Device.screenHeight() - Device.softKeyHeight() - menuH - 5;
    if (this.shakeOffset != 0) {
      int oldH = menuH;
      int newH;
      menuH = Math.max((newH = menuH - this.shakeOffset), 5);
      y = y + oldH - menuH;
      int newW;
      menuW = Math.max((newW = menuW - this.shakeOffset), 5);
    }
    paintTopBar(graphics);
    // On a card list, the group icon uses the group index as its frame and sits between the two
    // arrow images.
    if (this.screenId >= 11 && this.screenId <= 15) {
      int tab = this.screenId - 11;
      int iconX = x + menuW + 0;
      images[239].setFrame(tab);
      images[239].draw(graphics, iconX, y - 3);
      int arrowLeftX = iconX - images[239].getOffsetX();
      int arrowY = y - 3 - images[239].getOffsetY() + (images[239].getHeight() >> 1);
      images[251].draw(graphics, arrowLeftX, arrowY);
      int arrowRightX = arrowLeftX + images[239].getWidth();
      images[252].draw(graphics, arrowRightX, arrowY);
    }
    // During a group slide both lists are drawn. For direction 1 the new list enters from the left
    // at x - slideDist, and for -1 from the right at x + slideDist, while the old list moves off
    // toward the opposite edge. As slideDist reaches 0, the new list rests at x.
    if (this.slideDir == -1) {
      paintPanel(graphics, x - (Device.screenWidth() - x - this.slideDist), y, menuW, menuH, 0);
      this.widgets[this.slideFrom].draw(graphics, x - (Device.screenWidth() - x - this.slideDist), y);
      paintPanel(graphics, x + this.slideDist, y, menuW, menuH, 0);
      this.widgets[this.screenId].draw(graphics, x + this.slideDist, y);
    } else if (this.slideDir == 1) {
      paintPanel(graphics, x + (Device.screenWidth() - x - this.slideDist), y, menuW, menuH, 0);
      this.widgets[this.slideFrom].draw(graphics, x + (Device.screenWidth() - x - this.slideDist), y);
      paintPanel(graphics, x - this.slideDist, y, menuW, menuH, 0);
      this.widgets[this.screenId].draw(graphics, x - this.slideDist, y);
    } else {
      paintPanel(graphics, x, y, menuW, menuH, 0);
      if (this.shakeOffset == 0) {
        this.widgets[this.screenId].draw(graphics, x, y);
      }
    }
  }

  private static boolean isMenuScreen(int screen) {
    // Round dialogs are screens 0 to 8; they are painted over the map and use their own panel
    // gradient.
    if (screen >= 0 && screen <= 8) {
      return true;
    }
    return false;
  }

  public final void paintMap(Graphics graphics, boolean withOverlay) {
    int screenW = Device.screenWidth();
    int screenH = Device.screenHeight();
    // The view is centred on the camera and clamped to the map, which measures columns * 24 by
    // rows * 12 pixels. A camera at x 100 on a 240-wide screen gives 100 - 120 = -20, clamped to
    // 0.
    int rawX = Background.fromFixed(this.camX) - (screenW >> 1);
    int rawY = Background.fromFixed(this.camY) - (screenH >> 1);
    int viewX = Math.min(Math.max(rawX, 0), DCDots.world.columns * 24 - screenW);
    int viewY = Math.min(Math.max(rawY, 0), DCDots.world.rows * 12 - screenH);
    DCDots.world.tileMap.draw(graphics, 0, 0, screenW, screenH, viewX, viewY);
    int[][] objects = DCDots.world.objects;
    for (int i = 0; i < 110; i++) {
      int[] entry;
      if ((entry = objects[i])[0] != 0) {
        int spriteId = GameContext.spriteIdFor(entry[0]);
        Sprite sprite;
        if ((sprite = images[spriteId]) != null) {
          int drawY = entry[2] - viewY;
          int drawX;
          // A sprite is skipped when its box, found by subtracting the sprite's offset from the
          // draw point, lies entirely outside the screen.
          if ((drawX = entry[1] - viewX) - sprite.getOffsetX() < screenW && drawY - sprite.getOffsetY() < screenH && drawX - sprite.getOffsetX() > -sprite.getWidth() && drawY - sprite.getOffsetY() > -sprite.getHeight()) {
            sprite.draw(graphics, drawX, drawY);
          }
          switch (entry[0]) {
            // For object kinds 1 to 3 and 45 to 47, every player whose reserved index equals this
            // object's index is painted there. Kinds 45 to 47 pass true as the first flag, and the
            // player chosen on view 1002 gets true as the second.
            case 1:
            case 2:
            case 3:
            case 45:
            case 46:
            case 47:
              for (int p = 0; p < DCDots.world.playerCount; p++) {
                Level level;
                if ((level = DCDots.world.getPlayer(p)).reserved == i) {
                  level.paint(graphics, drawX, drawY, entry[0] == 45 || entry[0] == 46 || entry[0] == 47, this.screenId == 1002 && p == this.cursorIndex, false);
                }
              }
              break;
            case 18:
            case 19:
            case 20: {
              // Kinds 18 to 20 carry two slot markers each. Their positions come from the sprite's
              // frame data, starting two entries past the current frame index (x, then y), with
              // the second marker five entries later. slotTypes 1 and 2 choose images 243 and 244,
              // and other non-zero values choose 245.
              short[] offsets = sprite.getFrameData();
              int offIndex = sprite.getFrameIndex();
              offIndex += 2;
              int slotIndex = i << 1;
              for (int k = 0; k < 2; ++k) {
                if (this.slotTypes[slotIndex] != 0) {
                  Sprite tile = images[245];
                  switch (this.slotTypes[slotIndex]) {
                    case 1:
                      tile = images[243];
                      break;
                    case 2:
                      tile = images[244];
                      break;
                    default:
                      break;
                  }
                  int tileY = drawY + offsets[offIndex + 1];
                  int tileX;
                  if ((tileX = drawX + offsets[offIndex]) - tile.getOffsetX() < screenW && tileY - tile.getOffsetY() < screenH && tileX - tile.getOffsetX() > -tile.getWidth() && tileY - tile.getOffsetY() > -tile.getHeight()) {
                    tile.draw(graphics, tileX, tileY);
                  }
                }
                ++slotIndex;
                offIndex += 5;
              }
              break;
            }
            default:
              break;
          }
        }
      }
    }
    // The overlay image is tiled over the whole screen, starting at the top-left.
    if (withOverlay) {
      for (int x = 0; x < Device.screenWidth(); x += overlayImage.getWidth()) {
        for (int y = 0; y < Device.screenHeight(); y += overlayImage.getHeight()) {
          graphics.drawImage(overlayImage, x, y, 20);
        }
      }
    }
  }

  private void paintTopBar(Graphics graphics) {
    int inLevel = (this.screenId >= 11 && this.screenId <= 15) ? 1 : 0;
    int iconX = Device.screenWidth() / 5 - this.shakeOffset;
    int offsetX = 0;
    int offsetY = 0;
    int barY;
    // Addition and subtraction bind before the shift, so barY = (height - soft keys + 2 * player
    // height) / 4: for 320 - 20 + 80 = 380 it is 95. The band sits barHeight above it.
    int barTop = (barY = Device.screenHeight() - Device.softKeyHeight() + (DCDots.player.getHeight() << 1) >> 2) - this.barHeight - 5;
    // The summary backdrop is painted once per pop-in; firstDraw is set again when the animation
    // ends, so the next pop-in paints it again.
    if (this.shakeOffset > 0 && firstDraw) {
      paintSummary(graphics);
      firstDraw = false;
    }
    if (this.shakeOffset <= 0 && !firstDraw) {
      firstDraw = true;
    }
    Menu.fillGradient(graphics, 0, 0, Device.screenWidth(), Device.screenHeight() - (this.shakeOffset << 1), 12285730, 10699793, 4);
    graphics.setColor(196, 119, 35);
    graphics.fillRect(0, barY - this.barHeight, Device.screenWidth(), 3);
    graphics.fillRect(0, barTop, Device.screenWidth(), this.barHeight - 5);
    // Only card lists and screen 16 show the local player, at a fifth of the screen width moved
    // left by shakeOffset.
    if (inLevel != 0 || this.screenId == 16) {
      images[3].draw(graphics, iconX, barY);
      DCDots.player.paint(graphics, iconX, barY, false, false, true);
    }
  }

  private void paintPanel(Graphics graphics, int x, int y, int w, int h, int radius) {
    // Round dialogs 0 to 8 get one gradient and every other panel another, both framed with the
    // given corner value.
    if (isMenuScreen(screenId)) {
      Menu.fillGradient(graphics, x, y, w, h, 16043373, 16051417, 4);
    } else {
      Menu.fillGradient(graphics, x, y, w, h, 10397814, 12632627, 4);
    }
    Background.drawFrame(graphics, x, y, w, h, radius);
  }

  private void paintBottomBar(Graphics graphics) {
    DCDots.beginFrame();
    // The bar moves 10 pixels per paint: up toward 0 on map views and down toward slideLimit
    // behind dialogs.
    if (screenId >= 1000 && topBarOffset > 0) {
      topBarOffset -= 10;
    } else if (screenId < 1000 && topBarOffset < slideLimit) {
      topBarOffset += 10;
    }
    int menuW = (this.menus[this.selectedIndex]).width;
    int menuH = (this.menus[this.selectedIndex]).panelHeight;
    int left = Device.screenWidth() - menuW >> 1;
    int baseY;
    int top = (baseY = Device.screenHeight() - 25 - menuH) + this.topBarOffset;
    Background.drawFrame(graphics, left, top, menuW, (this.menus[this.selectedIndex]).panelHeight, 0);
    this.menus[this.selectedIndex].draw(graphics, left, top);
    images[251].draw(graphics, left - 2, top + (menuH >> 1));
    images[252].draw(graphics, left + menuW + 2, top + (menuH >> 1));
    if (this.screenId != 1002) {
      images[250].draw(graphics, left + (menuW >> 1), top - 2);
      images[249].draw(graphics, left + (menuW >> 1), top + menuH + 2);
    }
    if (this.screenId == 1002) {
      return;
    }
    images[250].draw(graphics, left + (menuW >> 1), top - 2);
    images[249].draw(graphics, left + (menuW >> 1), top + menuH + 2);
  }

  public final void clearImages() {
    // Releases only required images loaded to flag 2 and resets them to 0; optional images at flag
    // 5 stay. The two static map images are dropped, and the next stage 1 loads them again.
    for (int i = 0; i < images.length; i++) {
      if (imageFlags[i] == 2 && images[i] != null) {
        images[i] = null;
        imageFlags[i] = 0;
      }
    }
    overlayImage = null;
    bgImage = null;
  }

  public final boolean isInMenu() {
    // Screen -1 also counts as a dialog screen here.
    if (screenId < 1000) {
      return true;
    }
    return false;
  }

  private void checkDailyUpdate() {
    // reserved2 stores a day number; hidden players get today's number the first time. When days
    // have passed and Background.getDayMessage returns a string id for that gap, dialog 65 shows
    // it and today's number is stored. A result of -1 keeps the old day, so the gap keeps growing.
    if (DCDots.player.isHidden()) {
      if (DCDots.player.reserved2 == 0) DCDots.player.reserved2 = currentDay();
      int days;
      int tipId;
      if (DCDots.player.reserved2 != currentDay() && (tipId = Background.getDayMessage(days = (currentDay() - DCDots.player.reserved2))) != -1) {
        String template;
        String message = Device.format(template = Device.getString(514), new String[]{Device.getString(tipId)});
        widgets[65].setItem(0, 1, message, (Image[]) null, 0);
        widgets[65].layout(menuWidth, menuHeight);
        nextScreen = 65;
        DCDots.player.reserved2 = currentDay();
      }
    }
  }

  public static void showRandomTip() {
    // Picks one of three resources at random and passes it with -1 to Device.playMusic.
    int textId = 65565;
    int pick;
    if ((pick = Background.nextRandom() % 3) == 1)
      textId = 65566;
    else if (pick == 2)
      textId = 65567;
    Device.playMusic(textId, -1);
  }

  private static int currentDay() {
    long now;
    // Whole days since the epoch used by System.currentTimeMillis, at 86400000 ms per day, with
    // the remainder dropped.
    return (int) ((now = System.currentTimeMillis()) / 86400000L);
  }

  public final void buildLeaderboardMenu(Hashtable entries, Hashtable order) {
    // order maps the strings "0", "1", ... to keys of entries. Each entry's "tl" value becomes a
    // row returning 512, which updateRound turns into result 13 with the row index.
    int size = order.size();
    widgets[91] = new Menu();
    widgets[91].init(0, size, 0);
    widgets[91].setTitle(Device.getString(495), (Image) null, 1);
    for (int i = 0; i < size; i++) {
      Hashtable entry = (Hashtable) entries.get(order.get(new StringBuffer().append("").append(i).toString()));
      widgets[91].setItem(i, 0, (String) entry.get("tl"), (Image[]) null, 512);
    }
    widgets[91].setSoftKey(0, 0);
    widgets[91].setSoftKey(5, 1);
    widgets[91].layout(menuWidth, menuHeight);
  }

  public final void buildDetailMenu(Hashtable entries, String key) {
    Hashtable detail;
    // The "td" value is a table whose row 0 is a header, where a column named "rank" is looked up.
    // Each data row becomes text: the rank cell followed by ". ", the second-to-last cell followed
    // by ": ", the last cell alone, and any other cell followed by a space. For example, "3", "X",
    // "120" gives "3. X: 120".
    String[][] rows = (String[][]) (detail = (Hashtable) entries.get(key)).get("td");
    widgets[92] = new Menu();
    widgets[92].init(1, rows.length + 1, 0);
    widgets[92].setTitle((String) detail.get("tl"), (Image) null, 1);
    int rankCol = -1;
    for (int c = 0; c < rows[0].length; c++) {
      if (rows[0][c].equals("rank")) {
        rankCol = c;
        break;
      }
    }
    int prevRank = 1;
    int rowIndex = 0;
    int ellipsisShown = 0;
    for (int row = 1; row < rows.length; row++) {
      String line = "";
      for (int col = 0; col < rows[row].length; col++) {
        if (col == rankCol) {
          line = new StringBuffer().append(line).append(rows[row][col]).append(". ").toString();
        } else if (col == rows[row].length - 2) {
          line = new StringBuffer().append(line).append(rows[row][col]).append(": ").toString();
        } else if (col == rows[row].length - 1) {
          line = new StringBuffer().append(line).append(rows[row][col]).toString();
        } else {
          line = new StringBuffer().append(line).append(rows[row][col]).append(" ").toString();
        }
      }
      // 名次不连续时插入一次省略行
      if (rankCol > -1 && ellipsisShown == 0) {
        // prevRank starts at 1, so a first row ranked 3 or more already gets the ellipsis, and
        // ranks 1, 2, 7 put "..." before 7. The menu has one spare row for it. Integer.parseInt
        // throws on a rank that is not a number.
        int parsed;
        if ((parsed = Integer.parseInt(rows[row][rankCol])) > prevRank + 1) {
          widgets[92].setItem(rowIndex++, 1, "...", (Image[]) null, 0);
          ellipsisShown = 1;
        }
        prevRank = parsed;
      }
      widgets[92].setItem(rowIndex++, 1, line, (Image[]) null, 0);
    }
    widgets[92].setSoftKey(5, 1);
    widgets[92].layout(menuWidth, menuHeight);
  }

  public final void buildStatsMenu() {
    widgets[82] = new Menu();
    widgets[82].init(1, 5, 0);
    widgets[82].setTitle(Device.getString(533), (Image) null, 1);
    // Rows: name, user id (string 550 instead when the id is shorter than 4 characters), two
    // scores, and a state line. Account state 0 adds soft key 30, which opens form 93 from screen
    // 82; states 1 and 2 add key 12 toward 97; state 3 adds no extra key.
    String nameLine = Device.format(Device.getString(535), new String[]{DCDots.player.title});
    widgets[82].setItem(0, 1, nameLine, (Image[]) null, 0);
    String idLine;
    if (DCDots.getUserId().length() >= 4) {
      idLine = Device.format(Device.getString(536), new String[]{new StringBuffer().append("").append(DCDots.getUserId()).toString()});
    } else {
      idLine = Device.format(Device.getString(536), new String[]{Device.getString(550)});
    }
    widgets[82].setItem(1, 1, idLine, (Image[]) null, 0);
    String totalLine = Device.format(Device.getString(537), new String[]{new StringBuffer().append("").append(DCDots.player.totalScore()).toString()});
    widgets[82].setItem(2, 1, totalLine, (Image[]) null, 0);
    String displayLine = Device.format(Device.getString(538), new String[]{new StringBuffer().append("").append(DCDots.player.getDisplayScore()).toString()});
    widgets[82].setItem(3, 1, displayLine, (Image[]) null, 0);
    switch (DCDots.getAccountState()) {
      case 0:
        widgets[82].setItem(4, 1, new StringBuffer().append("\\n").append(Device.getString(539)).toString(), (Image[]) null, 0);
        widgets[82].setSoftKey(30, 0);
        break;
      case 1:
      case 2:
        widgets[82].setItem(4, 1, new StringBuffer().append("\\n").append(Device.getString(540)).toString(), (Image[]) null, 0);
        widgets[82].setSoftKey(12, 0);
        break;
      case 3:
        widgets[82].setItem(4, 1, new StringBuffer().append("\\n").append(Device.getString(541)).toString(), (Image[]) null, 0);
        break;
      default:
        break;
    }
    widgets[82].setSoftKey(5, 1);
    widgets[82].layout(menuWidth, menuHeight);
  }

  public final void repaintCurrent() {
    // Runs switchScreen again on the current screen, repeating its entry effects such as the
    // pop-in and the selection reset.
    if (screenId != -1) {
      switchScreen(screenId);
    }
  }

  private void submitName(String name) {
    // initProfile(true) runs before the title is set. The card lists are then rebuilt for the new
    // profile, and the waiting view follows, with its four-second timer when coming from screen
    // 90.
    DCDots.player.initProfile(true);
    DCDots.player.title = name;
    buildCardMenu();
    nextScreen = 1004;
  }

  public final void pauseGame() {
    // Ignored when already paused, when no screen is set, or when a pause is already requested.
    // Otherwise the camera flight is abandoned and the current screen is saved for action 15.
    if (screenId != 99 && screenId != -1 && nextScreen != 99) {
      moving = false;
      savedScreen = screenId;
      nextScreen = 99;
    }
  }

  public final void reset() {
    // Drops the tab labels, the tab menus and every dialog, so buildMenus and buildTabs must run
    // again before painting.
    labels = null;
    menus = null;
    widgets = new Menu[107];
  }

  public final void resetCursorIfOver(int count) {
    // Keeps cursorIndex valid after the player count shrinks, falling back to player 0.
    if (cursorIndex >= count) {
      cursorIndex = 0;
    }
  }

  private void requestScreen(int screen) {
    // In guest mode, every request except 5 is diverted to dialog 101, which remembers the current
    // screen for its soft key 5.
    if (DCDots.guestMode && screen != 5) {
      returnTo = screenId;
      nextScreen = 101;
    } else {
      pendingScreen = screen;
    }
  }

  private void paintSummary(Graphics graphics) {
    // Backdrop for the first frame of a pop-in: the map with its overlay and an empty panel of
    // full dialog size, centred on the screen.
    paintMap(graphics, true);
    int x = Device.screenWidth() - menuWidth >> 1;
    int y = Device.screenHeight() - menuHeight >> 1;
    Menu.fillGradient(graphics, x, y, menuWidth, menuHeight, 10397814, 12632627, 4);
    Background.drawFrame(graphics, x, y, menuWidth, menuHeight, 0);
  }

  private static void showMessage(String subject, String body) {
    // Passes the subject and body to LinkService.
    LinkService.setSubject(subject);
    LinkService.setBody(body);
  }
}
