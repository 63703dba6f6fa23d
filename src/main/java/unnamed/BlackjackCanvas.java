/*
 * Runs a blackjack-style card game's screens on a full-screen MIDP canvas. The constructor reads
 * key codes and sizes from Main's string table, loads the splash sprite, starts a thread on the
 * AppState singleton and queues run() with callSerially. run() then re-queues itself about every
 * 50 ms, moves gameState.state from splash (-2) to title (-1) to 0 on timers, and calls repaint().
 * paint() draws into an offscreen image under AppState.lock, picking the menu, high-score table,
 * splash, title, game table, name entry or exit by state and menuEnabled. Key events are handed to
 * waiting threads through fields guarded by the gameState monitor.
 */
package unnamed;

import biz.cyridor.zoopip.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is expected: the constructor stores itself in the static instance, and most sizes
 * are static and shared with other code.
 */
public final class BlackjackCanvas extends Canvas implements Runnable {
  public static Hashtable cache = new Hashtable();
  /**
   * Time at the end of the previous tick; run() sleeps so that ticks start at least 50 ms after
   * it.
   */
  private long lastTickMillis;
  /**
   * Time blinkOn last flipped, compared against blinkPeriodMillis in run().
   */
  private long lastBlinkMillis;
  public Main midlet;
  public Display display;
  /**
   * Set in the constructor only after loadSplash and the offscreen image succeed; openNameEntry
   * reaches the display through it.
   */
  public static BlackjackCanvas instance;
  /**
   * The AppState singleton. Its state field selects the screen under AppState.lock, while its own
   * monitor is used for the key press and release handshake.
   */
  public static AppState gameState = AppState.getInstance();
  /**
   * The three key codes stay Integer.MIN_VALUE until the constructor parses them from
   * configuration strings; if parsing stops early, comparisons in keyPressed only match that
   * value.
   */
  public static int leftKeyCode = Integer.MIN_VALUE;
  public static int rightKeyCode = Integer.MIN_VALUE;
  public static int selectKeyCode = Integer.MIN_VALUE;
  /**
   * Logical screen size that all layout uses; imageWidth and imageHeight are the offscreen buffer
   * size, and paint centers the logical screen inside the buffer.
   */
  public static int screenWidth;
  public static int screenHeight;
  public static int imageWidth;
  public static int imageHeight;
  public static int rowHeight;
  public static int cardWidth;
  public static int cardHeight;
  /**
   * Font.getFont(0, 0, 0) is the system face, plain style, medium size; boldFont below is system
   * face, bold, small.
   */
  public final Font defaultFont = Font.getFont(0, 0, 0);
  public final Font boldFont;
  public int panelWidth;
  /**
   * Bottom inset for the middle button label in drawButtons.
   */
  private final int margin;
  /**
   * Left, middle and right button actions for drawButtons, where 0 hides a slot and other values
   * are passed to buttonLabel. drawGameScreen and drawHighScoreTable overwrite slots 0 and 2 on
   * each frame.
   */
  private int[] sideButtonFlags;
  /**
   * Created in showTable; every text drawn by the menu, game and high-score screens goes through
   * it.
   */
  public TextWrapper textPainter;
  /**
   * Zero until the first tick after the splash is loaded; afterwards the time the splash state
   * began, reset when the state becomes -1.
   */
  private long stateStartMillis;
  private Sprite tableBackground;
  private Sprite splashSprite;
  private Sprite cardSprite;
  private Sprite emptySlotSprite;
  private Sprite labelSprite;
  private Sprite titleSprite;
  private Sprite chipSprite;
  private Sprite arrowSprite;
  private Sprite coinSprite;
  private Sprite cornerSpriteTopLeft;
  private Sprite cornerSpriteBottomLeft;
  private Sprite cornerSpriteTopRight;
  private Sprite cornerSpriteBottomRight;
  private Sprite edgeSpriteHorizontal;
  private Sprite edgeSpriteVertical;
  private Sprite cardBackSprite;
  private Sprite cardFaceSprite;
  private Sprite dividerSprite;
  private Sprite rowDividerSprite;
  private Sprite bustSprite;
  private Sprite blackjackSprite;
  private Sprite scrollUpSprite;
  private Sprite scrollDownSprite;
  private Image offscreenImage;
  private Image tableImage;
  /**
   * Set to 100 by showTable; state -1 waits for at least 100 before moving to the game.
   */
  private int splashProgress;
  /**
   * Indexed by drawCard: rankSprites by rank - 1, suitSprites by suit, and cardFrameSprites 0 for
   * the current card, 1 for other cards and 2 for a card back.
   */
  private Sprite[] rankSprites;
  private Sprite[] cardFrameSprites;
  private Sprite[] suitSprites;
  /**
   * Minimum time in milliseconds spent in the splash state (-2) and then in the title state (-1).
   */
  private int splashDelayMillis;
  private int menuDelayMillis;
  private boolean splashLoaded;
  /**
   * Set by loadSprites; state -2 will not end and the title and game screens draw only black until
   * it is true.
   */
  private boolean tableReady;
  private InputForm nameEntry;
  /**
   * Key handshake with other threads: keyPending and pendingKey hold the first unconsumed press,
   * and keyState is -1 at start, 0 after a press and 1 after that key's release. In this file
   * keyPending is only ever set to true.
   */
  public boolean keyPending;
  public int pendingKey;
  public int keyState;
  public int padding;
  public int shadowWidth;
  public int edgeHeight;
  public int cardSlotWidth;
  public int cardSpacing;
  public int handGap;
  public int playAreaHeight;
  public int dealerRowY;
  public int leftColumnX;
  public int topRowY;
  public int rowStep;
  public int panelHeight;
  public int secondPanelY;
  public int secondPanelHeight;
  public int handStartX;
  /**
   * Static because drawMenuScreen changes it while drawing: 8 for list mode 5, otherwise 7.
   */
  public static int maxMenuRows = 7;
  /**
   * Taken from AppState.gameScreen once, when the canvas is constructed.
   */
  public BlackjackGame game;
  public int choiceTop;
  public int titleHeight;
  public int menuRowHeight;
  public int choiceRowHeight;
  public int choiceBottom;
  public int choiceWidth;
  public int choiceLeft;
  public int titleY;
  public int labelY;
  public int choiceRight;
  public int choiceInnerWidth;
  public int labelAreaHeight;
  public int footerGap;
  public int buttonGap;
  public int choiceRows;
  /**
   * Flipped by run() once more than blinkPeriodMillis have passed since the last flip; the
   * selected menu row switches color with it.
   */
  public boolean blinkOn;
  public long blinkPeriodMillis;
  
  /**
   * The field defaults come first, then the key and size settings, then the display and thread
   * start-up; margin is fixed to 3 at the end.
   */
  public BlackjackCanvas(Main midlet) {
    boldFont = Font.getFont(0, 1, 8);
    panelWidth = 0;
    sideButtonFlags = new int[] { 0xC, 0, 0x4 };
    textPainter = null;
    stateStartMillis = 0L;
    tableBackground = null;
    splashSprite = null;
    cardSprite = null;
    emptySlotSprite = null;
    labelSprite = null;
    titleSprite = null;
    chipSprite = null;
    arrowSprite = null;
    coinSprite = null;
    cornerSpriteTopLeft = null;
    cornerSpriteBottomLeft = null;
    cornerSpriteTopRight = null;
    cornerSpriteBottomRight = null;
    edgeSpriteHorizontal = null;
    edgeSpriteVertical = null;
    cardBackSprite = null;
    cardFaceSprite = null;
    dividerSprite = null;
    rowDividerSprite = null;
    bustSprite = null;
    blackjackSprite = null;
    scrollUpSprite = null;
    scrollDownSprite = null;
    offscreenImage = null;
    tableImage = null;
    splashProgress = 0;
    rankSprites = Main.getItems(83732902);
    cardFrameSprites = Main.getItems(1828234752);
    suitSprites = Main.getItems(1828510893);
    splashDelayMillis = 5000;
    menuDelayMillis = 5000;
    splashLoaded = false;
    tableReady = false;
    nameEntry = null;
    keyPending = false;
    keyState = -1;
    padding = 0;
    shadowWidth = 0;
    edgeHeight = 0;
    cardSlotWidth = 0;
    cardSpacing = 0;
    handGap = 0;
    playAreaHeight = 0;
    dealerRowY = 0;
    leftColumnX = 0;
    topRowY = 0;
    rowStep = 0;
    panelHeight = 0;
    secondPanelY = 0;
    secondPanelHeight = 0;
    handStartX = 0;
    game = AppState.gameScreen;
    choiceTop = 0;
    titleHeight = 0;
    menuRowHeight = 0;
    choiceRowHeight = 0;
    choiceBottom = 0;
    choiceWidth = 0;
    choiceLeft = 0;
    titleY = 0;
    labelY = 0;
    choiceRight = 0;
    choiceInnerWidth = 0;
    labelAreaHeight = 0;
    footerGap = 0;
    buttonGap = 0;
    choiceRows = 0;
    blinkOn = false;
    blinkPeriodMillis = 300L;
    
    try {
      // Each value must parse as a decimal int; the first failure skips every later assignment in
      // this block and leaves those fields at their defaults.
      leftKeyCode = Integer.parseInt(Main.getString(-1735276306));
      rightKeyCode = Integer.parseInt(Main.getString(-1295763103));
      selectKeyCode = Integer.parseInt(Main.getString(-234977608));
      screenWidth = Integer.parseInt(Main.getString(-300640086));
      screenHeight = Integer.parseInt(Main.getString(-1162902877));
      imageWidth = Integer.parseInt(Main.getString(-286458012));
      imageHeight = Integer.parseInt(Main.getString(-723258583));
    } catch (Exception exception) {}
    
    try {
      // The splash is loaded first so that the first paint in state -2 has something to show.
      loadSplash();
      // Image.createImage throws IllegalArgumentException for a zero or negative size, so if the
      // image sizes were not parsed the rest of this block, including display setup and the thread
      // start, is skipped.
      offscreenImage = Image.createImage(imageWidth, imageHeight);
      instance = this;
      this.midlet = midlet;
      setFullScreenMode(true);
      display = Display.getDisplay(midlet);
      display.setCurrent(this);
      // AppState runs as its own Runnable on a separate thread, concurrently with run() and
      // paint(), which is why both lock AppState.lock.
      Thread thread = new Thread(AppState.getInstance());
      thread.start();
      // Queues run() on the UI thread after pending repaints; run() queues itself again at its
      // end, forming the tick loop.
      display.callSerially(this);
    } catch (Exception exception) {}
    
    margin = 3;
  }
  
  /**
   * loadSprites must come before layoutScreen, because the layout reads labelSprite's height.
   */
  public final void showTable() {
    loadSprites();
    layoutScreen();
    textPainter = new TextWrapper(1166992626, 1248223226);
    textPainter.appendGlyphs(-183748891, -1960567587);
    textPainter.appendGlyphs(1271772263, -803817377);
    // Set last, so the title state can only move on once the text painter and layout exist.
    splashProgress = 100;
  }
  
  private void loadSplash() {
    splashSprite = Main.getItem(319462945);
    splashLoaded = true;
  }
  
  /**
   * Marking tableReady here lets state -2 end and lets the title screen draw tableBackground and
   * titleSprite.
   */
  private void loadSprites() {
    tableBackground = Main.getItem(1910534436);
    labelSprite = Main.getItem(1320638594);
    titleSprite = Main.getItem(-90212445);
    tableReady = true;
  }
  
  /**
   * Loads the table sprites and derives every position from sprite sizes and the logical screen
   * size. Later draw calls read these fields, so sprite sizes decide the whole table geometry.
   */
  private void layoutScreen() {
    new TextWrapper(483657646, 83732902);
    emptySlotSprite = Main.getItem(287394152);
    blackjackSprite = Main.getItem(-1090923188);
    bustSprite = Main.getItem(-1556430566);
    cardSprite = Main.getItem(1780856360);
    cornerSpriteTopLeft = Main.getItem(538732147);
    cornerSpriteBottomLeft = Main.getItem(-1438516179);
    cornerSpriteTopRight = Main.getItem(476436924);
    cornerSpriteBottomRight = Main.getItem(-1849632700);
    edgeSpriteHorizontal = Main.getItem(-1230547968);
    edgeSpriteVertical = Main.getItem(1960917336);
    cardBackSprite = Main.getItem(-1230730605);
    cardFaceSprite = Main.getItem(1960734699);
    dividerSprite = Main.getItem(-172125480);
    rowDividerSprite = Main.getItem(-172081141);
    scrollDownSprite = Main.getItem(1542230830);
    scrollUpSprite = Main.getItem(1834005543);
    chipSprite = Main.getItem(1319531708);
    // The button sprite's size also sets the size of the soft-key buttons in drawButtons and the
    // bottom band that playAreaHeight leaves free.
    cardWidth = cardSprite.getWidth();
    cardHeight = cardSprite.getHeight();
    arrowSprite = Main.getItem(-2119177255);
    coinSprite = Main.getItem(656608151);
    panelWidth = 0x50;
    rowHeight = 0xE;
    padding = 1;
    shadowWidth = cardFaceSprite.getWidth();
    // A slot holds one card frame plus padding on both sides plus one vertical edge; for example a
    // 20 px frame, padding 1 and a 2 px edge give 24.
    cardSlotWidth = (cardFrameSprites[0].getWidth() + 2 * padding + shadowWidth);
    cardSpacing = 0;
    handGap = 3;
    footerGap = 2;
    buttonGap = 2;
    // Height left for the hand columns after the button row, chip, label and three edge widths;
    // for example 208 - 20 - 16 - 10 - 6 = 156 with cardSpacing 0.
    playAreaHeight = (screenHeight - cardHeight - chipSprite.getHeight() - labelSprite.getHeight() - 3 * shadowWidth + 2 * cardSpacing);
    dealerRowY = (screenHeight / 2 - playAreaHeight / 2 - cardSpacing - rowHeight / 2 - 2);
    // Centers five slot widths, four spacings and one hand gap; for example (176 - 5*24 - 0 - 3) /
    // 2 = 26.
    leftColumnX = ((screenWidth - 5 * cardSlotWidth - 4 * cardSpacing - handGap) / 2);
    rowStep = 11;
    // Height of the upper side panel: card frame, padding, header row and one edge.
    panelHeight = (cardFrameSprites[0].getHeight() + 2 * padding + rowStep + shadowWidth);
    topRowY = (dealerRowY - labelSprite.getHeight() / 2 - 2);
    secondPanelY = (topRowY + panelHeight + 2 * cardSpacing);
    secondPanelHeight = (playAreaHeight - panelHeight - cardSpacing + rowStep + shadowWidth);
    // The first hand column starts one slot and one hand gap to the right of the side column.
    handStartX = (leftColumnX + cardSlotWidth + cardSpacing + handGap);
    choiceWidth = 0x5E;
    // Left edge of the high-score box, 94 px wide and centered, shifted 2 px left; on a 176 px
    // screen it is 88 - 47 - 2 = 39.
    choiceLeft = (screenWidth / 2 - choiceWidth / 2 - 2);
    titleY = (rowHeight + 2);
    labelY = (titleY + 8);
    choiceRight = (screenWidth / 2 + choiceWidth / 2 - 2);
    choiceInnerWidth = (choiceWidth - 3);
    labelAreaHeight = (0x50 + labelSprite.getHeight() + 2);
    choiceRows = 7;
    edgeHeight = edgeSpriteHorizontal.getHeight();
    choiceTop = (titleY + 2 * edgeHeight + 2);
    choiceRowHeight = 0xD;
    titleHeight = 0xE;
    // Bottom of the high-score box: for example with edgeHeight 3, titleY is 16, choiceTop is 16 +
    // 6 + 2 = 24 and choiceBottom is 24 + 13*7 + 3 + 14 = 132.
    choiceBottom = (choiceTop + choiceRowHeight * choiceRows + edgeHeight + titleHeight);
  }
  
  public final void run() {
    try {
      long currentTimeMillis = System.currentTimeMillis();
      long elapsedMillis = currentTimeMillis - lastTickMillis;
      // Paces ticks to about 50 ms: if 20 ms have passed since the last tick it sleeps 30 ms,
      // otherwise it only yields.
      if (elapsedMillis < 50L) {
        try {
          Thread.sleep(50L - elapsedMillis);
        } catch (Exception exception) {}
      } else {
        Thread.yield();
      }
      
      // The first tick after the splash is loaded only records the start time, so the splash delay
      // counts from that tick.
      if (stateStartMillis == 0L && splashLoaded) {
        stateStartMillis = currentTimeMillis;
      } else {
        synchronized (AppState.lock) {
          switch (gameState.state) {
          case -2: 
            // Leaves the splash once 5 s have passed and the table sprites exist, then frees the
            // splash image, which no longer drawn from this point.
            if (currentTimeMillis - stateStartMillis > splashDelayMillis && 
              tableReady) {
              stateStartMillis = currentTimeMillis;
              gameState.state = -1;
              splashSprite.releaseImage();
              splashSprite = null;
            }
            break;
          case -1: 
            if (currentTimeMillis - stateStartMillis > menuDelayMillis && 
              splashProgress >= 100) {
              gameState.state = 0;
              gameState.menuEnabled = true;
              Main.playSound(171796802);
              Main.playOnce(745771088);
              startRendering();
            }
            break;
          }
        }
        
      }
      // Measured after the state work, so the 50 ms pacing counts from the end of this tick.
      lastTickMillis = System.currentTimeMillis();
      if (lastTickMillis - lastBlinkMillis > blinkPeriodMillis) {
        blinkOn = !blinkOn;
        lastBlinkMillis = System.currentTimeMillis();
      }
      
      repaint();
      // An exception anywhere above jumps to the catch and skips this call, which stops the tick
      // loop.
      display.callSerially(this);
    } catch (Exception exception2) {}
  }
  
  public final void keyPressed(int keyCode) {
    // The gameState monitor guards the key fields; notifyAll wakes threads waiting on it for
    // input.
    synchronized (gameState) {
      // Only the first press is kept; later presses do not overwrite an unconsumed key but still
      // wake waiters.
      if (!keyPending) {
        keyPending = true;
        pendingKey = keyCode;
        keyState = 0;
      }
      if (keyCode != 0) {
        gameState.notifyAll();
      }
      // For the left and right soft keys a release is generated here after waiting up to 100 ms;
      // wait gives up the monitor, so a waiting thread can read the press in that time.
      if (keyCode == leftKeyCode || keyCode == rightKeyCode) {
        try {
          gameState.wait(100L);
          keyReleased(keyCode);
        } catch (InterruptedException exception) {}
      }
    }
  }
  
  public final void keyReleased(int keyCode) {
    synchronized (gameState) {
      // A release is marked (keyState 1) only for the key that is pending; releases of other keys,
      // and the phone's own release of a soft key that keyPressed has already released, only
      // notify the waiting threads.
      if (keyCode == pendingKey && keyPending) {
        pendingKey = keyCode;
        keyState = 1;
      }
      gameState.notifyAll();
    }
  }
  
  /**
   * Drawing happens off screen and is copied once at the end. The clip is reset because the tiling
   * helpers replace it.
   */
  public final void paint(Graphics graphics) {
    Graphics offscreen = offscreenImage.getGraphics();
    offscreen.setClip(0, 0, imageWidth, imageHeight);
    offscreen.setColor(0);
    offscreen.fillRect(0, 0, imageWidth, imageHeight);
    // Subtraction binds tighter than >>, so this shifts by half the size difference; a 240x320
    // image with a 176x208 screen gives an offset of (32, 56).
    offscreen.translate(imageWidth - screenWidth >> 1, imageHeight
      - screenHeight >> 1);
    
    synchronized (AppState.lock) {
      // While the menu is enabled it is drawn for every state except 1234, so the exit state is
      // still reached from the menu.
      if (gameState.menuEnabled && gameState.state != 1234) {
        drawMenuScreen(offscreen, gameState.menu);
      } else {
        switch (gameState.state) {
        case AppState.HIGH_SCORE_TABLE: 
          drawHighScoreTable(offscreen, Counters.slotNames, Counters.slotCounts);
          break;
        case -2: 
          drawSplash(offscreen);
          break;
        case -1: 
          drawTitleScreen(offscreen);
          break;
        case AppState.GAME_STARTED: 
          try {
            drawTableFrame(offscreen);
            // The 50 ms sleep happens while AppState.lock is held, so run() and the AppState
            // thread wait on the lock during it.
            Thread.sleep(50L);
          }
          catch (InterruptedException exception) {}
          break;
        case 8: 
          // Replaces this canvas on the display with a new name-entry form.
          openNameEntry();
          break;
        case 1234: 
          // Records are saved before the MIDlet reports itself destroyed.
          Main.saveRecords();
          midlet.notifyDestroyed();
          break;
        default:
          break;
        }
        
      }
    }
    // Anchor 3 is HCENTER|VCENTER, so the buffer's center lands at the point given.
    graphics.drawImage(offscreenImage, imageWidth / 2, imageHeight / 2, 3);
  }
  
  private final void drawSplash(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenWidth);
    // Guards the splash sprite, which state -2's exit releases and sets to null.
    if (splashLoaded) {
      splashSprite.draw(graphics, screenWidth / 2, screenHeight / 2, 3);
    }
  }
  
  private final void startRendering() {
    renderTable();
  }
  
  private final void drawTableFrame(Graphics graphics) {
    drawGameScreen(graphics);
  }
  
  /**
   * Draws the parts of the game table that do not change into tableImage once, so drawGameScreen
   * only copies it each frame. Horizontal edges are tiled with cardBackSprite and vertical edges
   * with cardFaceSprite, whose width is shadowWidth.
   */
  private void renderTable() {
    tableImage = Image.createImage(screenWidth, screenHeight);
    Graphics tableGraphics = tableImage.getGraphics();
    tableGraphics.setColor(0);
    tableGraphics.fillRect(0, 0, screenWidth, screenHeight);
    tableBackground.draw(tableGraphics, screenWidth / 2, screenHeight / 2, 3);
    
    // Upper side panel: top edge, header underline and a bottom edge extended by shadowWidth to
    // cover the corner under the right edge.
    tileSpriteRow(tableGraphics, leftColumnX, topRowY, 
      leftColumnX + cardSlotWidth, cardBackSprite);
    tileSpriteRow(tableGraphics, leftColumnX, topRowY + rowStep, 
      leftColumnX + cardSlotWidth, cardBackSprite);
    tileSpriteRow(tableGraphics, leftColumnX, topRowY + panelHeight, 
      leftColumnX + cardSlotWidth + shadowWidth, cardBackSprite);
    tileSpriteColumn(tableGraphics, leftColumnX, topRowY, 
      topRowY + panelHeight, cardFaceSprite);
    tileSpriteColumn(tableGraphics, leftColumnX + cardSlotWidth, topRowY, 
      topRowY + panelHeight, cardFaceSprite);
    // The header strip sits inside the edges, offset by shadowWidth and rowStep - shadowWidth
    // tall.
    tileSpriteArea(tableGraphics, emptySlotSprite, leftColumnX + shadowWidth, 
      topRowY + shadowWidth, cardSlotWidth - shadowWidth, rowStep - shadowWidth);
    // Lower side panel, drawn the same way from secondPanelY down by secondPanelHeight.
    tileSpriteRow(tableGraphics, leftColumnX, secondPanelY, 
      leftColumnX + cardSlotWidth, cardBackSprite);
    tileSpriteRow(tableGraphics, leftColumnX, secondPanelY + rowStep, 
      leftColumnX + cardSlotWidth - 1, cardBackSprite);
    tileSpriteRow(tableGraphics, leftColumnX, 
      secondPanelY + secondPanelHeight + shadowWidth / 2, leftColumnX + cardSlotWidth + shadowWidth, cardBackSprite);
    tileSpriteColumn(tableGraphics, leftColumnX, secondPanelY, 
      secondPanelY + secondPanelHeight + shadowWidth / 2, cardFaceSprite);
    tileSpriteColumn(tableGraphics, leftColumnX + cardSlotWidth, secondPanelY, 
      secondPanelY + secondPanelHeight + shadowWidth, cardFaceSprite);
    tileSpriteArea(tableGraphics, emptySlotSprite, leftColumnX + shadowWidth, 
      secondPanelY + shadowWidth, cardSlotWidth - shadowWidth, rowStep - shadowWidth);
    
    // One framed column per hand, each running from dealerRowY down by playAreaHeight plus one
    // edge.
    for (int col = 0; col < BlackjackGame.fieldCount; col++) {
      // Columns step by one slot width plus cardSpacing, starting at handStartX; drawGameScreen
      // uses the same formula to place cards inside them.
      int handX = handStartX + col * (cardSlotWidth + cardSpacing);
      tileSpriteRow(tableGraphics, handX, dealerRowY, handX + cardSlotWidth, cardBackSprite);
      tileSpriteRow(tableGraphics, handX, dealerRowY + rowStep, handX + cardSlotWidth, cardBackSprite);
      tileSpriteColumn(tableGraphics, handX, dealerRowY, 
        dealerRowY + playAreaHeight + shadowWidth, cardFaceSprite);
      tileSpriteColumn(tableGraphics, handX + cardSlotWidth, dealerRowY, 
        dealerRowY + playAreaHeight + shadowWidth, cardFaceSprite);
      tileSpriteRow(tableGraphics, handX, dealerRowY + playAreaHeight, handX + cardSlotWidth + shadowWidth, cardBackSprite);
      
      tileSpriteColumn(tableGraphics, handX, dealerRowY, 
        dealerRowY + playAreaHeight + shadowWidth, cardFaceSprite);
      tileSpriteColumn(tableGraphics, handX + cardSlotWidth, dealerRowY, 
        dealerRowY + playAreaHeight + shadowWidth, cardFaceSprite);
      tileSpriteRow(tableGraphics, handX, dealerRowY + playAreaHeight, handX + cardSlotWidth + shadowWidth, cardBackSprite);
    }
  }
  
  private final void drawGameScreen(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    if (tableReady) {
      // tableImage exists only after renderTable ran on the move from state -1 to 0.
      graphics.drawImage(tableImage, screenWidth / 2, screenHeight / 2, 3);
      
      Card dealerUpCard = game.currentCard;
      // The upper side panel shows the current card face up only when currentFieldIndex is -2, and
      // a card back otherwise.
      if (game.currentFieldIndex == -2) {
        drawCard(graphics, 
          leftColumnX + shadowWidth + padding, 
          topRowY + rowStep + shadowWidth + padding, 
          dealerUpCard.suit, dealerUpCard.rank);
      } else {
        drawCardBack(graphics, 
          leftColumnX + shadowWidth + padding, 
          topRowY + rowStep + shadowWidth + padding);
      }
      
      for (int handIndex = 0; handIndex < BlackjackGame.fieldCount; handIndex++) {
        int handX = handStartX + handIndex * (cardSlotWidth + cardSpacing);
        CardPile hand = (CardPile) game.fields.elementAt(handIndex);
        drawHandCards(graphics, 
          handX + shadowWidth + padding, 
          dealerRowY + rowStep + shadowWidth + padding, hand);
        
        // For the hand that is the current pile, the current card's value text is added to the
        // total and computeScore's result sets how many times 10 may be taken off; other hands add
        // 0.
        String extraCard = "0";
        int aces = 0;
        if (hand.equals(game.currentPile)) {
          aces = hand.computeScore();
          extraCard = game.currentCard.getValueText();
        }
        // A flexible value counts 1 when the hand's score is above 10 and 11 otherwise: score 8
        // gives 19, score 12 gives 13.
        if (extraCard.equals("11/1")) {
          if (hand.score > 10) {
            extraCard = "1";
          } else {
            extraCard = "11";
          }
        }
        
        Integer handPoints = new Integer(hand.score + Integer.parseInt(extraCard));
        // count aces as 1 instead of 11 while the total is over 21
        while (handPoints.intValue() > 21 && aces > 0) {
          handPoints = new Integer(handPoints.intValue() - 10);
          aces--;
        }
        
        Sprite buttonSprite;
        // The header shows the bust sprite for a total over 21 or a busted hand, blackjackSprite
        // for the current pile, and the empty slot fill otherwise.
        if (handPoints.intValue() > 21 || hand.busted) {
          buttonSprite = bustSprite;
        } else {
          buttonSprite = blackjackSprite;
          if (!hand.equals(game.currentPile)) {
            buttonSprite = emptySlotSprite;
          }
        }
        tileSpriteArea(graphics, buttonSprite, 
          handX + shadowWidth, 
          dealerRowY + shadowWidth, 
          cardSlotWidth - shadowWidth, 
          rowStep - shadowWidth);
        
        // Anchor 3 centers the total on the header strip.
        textPainter.drawText(graphics, 
          handPoints.toString(), 
          handX + cardSlotWidth / 2 + 1, 
          dealerRowY + rowStep + shadowWidth, 3);
      }
      
      labelSprite.draw(graphics, screenWidth / 2 + handStartX / 2, rowHeight, 3);
      
      // The reserve pile is drawn with an 8 px step, and its label shows the top card's value or
      // "0" when empty.
      CardPile sideHand = game.reservePile;
      drawHandCardsCompact(graphics, 
        leftColumnX + shadowWidth + padding, 
        secondPanelY + cardSpacing + rowStep + shadowWidth + padding, sideHand);
      if (!sideHand.cards.isEmpty()) {
        Card topCard = (Card) sideHand.cards.lastElement();
        textPainter.drawText(graphics, topCard.getValueText(), leftColumnX + cardSlotWidth / 2 + 1, secondPanelY + rowStep + shadowWidth, 3);
      } else {
        textPainter.drawText(graphics, "0", leftColumnX + cardSlotWidth / 2 + 1, secondPanelY + rowStep + shadowWidth, 3);
      }
      
      // The two outer button flags are reset on every frame because drawHighScoreTable writes
      // different values into the same shared array.
      sideButtonFlags[0] = 0xC;
      sideButtonFlags[2] = 4;
      drawButtons(graphics, sideButtonFlags, AppState.getInstance().mainHash);
      int middleX = leftColumnX + 1;
      int middleY = dealerRowY + playAreaHeight + footerGap + shadowWidth;
      
      // Anchor 0x11 is HCENTER|TOP, 0x14 LEFT|TOP and 0x18 RIGHT|TOP.
      chipSprite.draw(graphics, screenWidth / 2 + 1, middleY, 0x11);
      arrowSprite.draw(graphics, middleX + shadowWidth + 4, middleY + 3, 0x14);
      textPainter.drawText(graphics, game.getPoints(), middleX + shadowWidth + 8 + arrowSprite.getWidth(), middleY + 3 * chipSprite.getHeight() / 4, 0x14);
      // The time bonus and its coin are drawn only when the bonus is not 0.
      if (game.timeBonus != 0) {
        coinSprite.draw(graphics, 
          middleX + chipSprite.getWidth() - coinSprite.getWidth() - textPainter.lineHeight, 
          middleY + 3, 0x18);
        textPainter.drawText(graphics, game.getTimeBonus(), 
          middleX + chipSprite.getWidth() - coinSprite.getWidth() - shadowWidth - 4, 
          middleY + 3 * chipSprite.getHeight() / 4, 0x14);
      }
      
      // The upper side label shows the current card's value while the stock pile still has cards,
      // and "0" once it is empty.
      CardPile deck = game.stockPile;
      if (!deck.cards.isEmpty()) {
        textPainter.drawText(graphics, game.currentCard.getValueText(), leftColumnX + cardSlotWidth / 2 + 1, topRowY + rowStep + shadowWidth, 3);
      } else {
        textPainter.drawText(graphics, "0", leftColumnX + cardSlotWidth / 2 + 1, topRowY + rowStep + shadowWidth, 3);
      }
    }
  }
  
  private void drawTitleScreen(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    // Until the table sprites are loaded only the black fill is drawn.
    if (tableReady) {
      graphics.setColor(0xFFFFFF);
      graphics.setFont(boldFont);
      tableBackground.draw(graphics, screenWidth / 2, screenHeight / 2, 3);
      titleSprite.draw(graphics, screenWidth / 2, screenHeight / 2, 3);
      // Any Throwable from the string lookup or drawing ends the title drawing for this frame
      // without reaching the caller.
      try {
        graphics.drawString(
          Main.getStringForKeys(-2009153675, AppState.getInstance().mainHash), 
          screenWidth / 2, screenHeight / 2 + titleSprite.getHeight() / 2, 17);
      }
      catch (Throwable t) {
        return;
      }
    }
  }
  
  /**
   * Saves the clip, clips to the rectangle and tiles the sprite from its top-left corner in
   * sprite-sized steps, then restores the clip; a 10 px width with 4 px tiles draws at 0, 4 and 8,
   * and the last tile is cut to 2 px. setClip replaces the clip rather than narrowing it.
   */
  private static void tileSpriteArea(Graphics graphics, Sprite sprite, int x, int y, int width, int height) {
    int originalClipX = graphics.getClipX();
    int originalClipY = graphics.getClipY();
    int originalClipWidth = graphics.getClipWidth();
    int originalClipHeight = graphics.getClipHeight();
    graphics.setClip(x, y, width, height);
    for (int yy = 0; yy < height; yy += sprite.getHeight()) {
      for (int xx = 0; xx < width; xx += sprite.getWidth()) {
        sprite.draw(graphics, xx + x, yy + y, 0x14);
      }
    }
    graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
  }
  
  /**
   * The loop includes endX, so with startX 10, endX 34 and 8 px tiles it draws at 10, 18, 26 and
   * 34; the clip width endX - startX hides the last tile.
   */
  private static void tileSpriteRow(Graphics graphics, int startX, int y, int endX, Sprite sprite) {
    int originalClipX = graphics.getClipX();
    int originalClipY = graphics.getClipY();
    int originalClipWidth = graphics.getClipWidth();
    int originalClipHeight = graphics.getClipHeight();
    graphics.setClip(startX, y, endX - startX, sprite.getHeight());
    for (int xx = startX; xx <= endX; xx += sprite.getWidth()) {
      sprite.draw(graphics, xx, y, 0x14);
    }
    graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
  }
  
  /**
   * Vertical twin of tileSpriteRow: the clip is one sprite wide and endY - startY tall, and the
   * loop includes endY.
   */
  private static void tileSpriteColumn(Graphics graphics, int x, int startY, int endY, Sprite sprite) {
    int originalClipX = graphics.getClipX();
    int originalClipY = graphics.getClipY();
    int originalClipWidth = graphics.getClipWidth();
    int originalClipHeight = graphics.getClipHeight();
    graphics.setClip(x, startY, sprite.getWidth(), endY - startY);
    for (int yy = startY; yy <= endY; yy += sprite.getHeight()) {
      sprite.draw(graphics, x, yy, 0x14);
    }
    graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
  }
  
  /**
   * Without a sprite the rectangle is filled only when color is above 0, so color 0 draws nothing;
   * with a sprite the color is ignored.
   */
  private final void fillOrTileArea(Graphics graphics, int x, int y, int width, int height, int color, Sprite sprite) {
    if (sprite == null) {
      if (color > 0) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
      }
    } else {
      tileSpriteArea(graphics, sprite, x, y, width, height);
    }
  }
  
  /**
   * Draws the current menu over the table background and ends with its buttons.
   * MenuState.screenTypes[menu.mode] picks the layout: 1 is a list box, 0, 2, 3 and 4 are a framed
   * panel, and any other value draws only the background and buttons.
   */
  private final void drawMenuScreen(Graphics graphics, MenuState menu) {
    int itemCount = menu.getItemCount();
    int cornerSize = cornerSpriteBottomLeft.getWidth();
    int edgeThickness = cardBackSprite.getHeight();
    titleHeight = 0xE;
    // Row height comes from the visible row count: with screenHeight 208, visibleRows 5 and a 3 px
    // edge it is (208 - 14 - 20) / 7 + 3 = 27.
    menuRowHeight = (screenHeight - titleHeight - 20) / (menu.visibleRows + 2) + edgeThickness;
    // Centers the panel vertically: with 3 items and these numbers, 104 - (14 + 81 + 6) / 2 = 54.
    int panelTopY = screenHeight / 2 - (titleHeight + menuRowHeight * itemCount + 2 * edgeThickness) / 2;
    int panelLeftX = screenWidth / 2 - panelWidth / 2;
    int titleTextY = panelTopY - labelSprite.getHeight() / 3 - 3 * edgeThickness / 2;
    int panelBottomY = panelTopY + (titleHeight + menuRowHeight * itemCount + edgeThickness);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    tableBackground.draw(graphics, screenWidth / 2, screenHeight / 2, 3);
    int panelRightX = panelLeftX + panelWidth;
    
    if (MenuState.screenTypes[menu.mode] != 0 && 
      MenuState.screenTypes[menu.mode] != 3 && 
      MenuState.screenTypes[menu.mode] != 2 && 
      MenuState.screenTypes[menu.mode] != 4) {
      if (MenuState.screenTypes[menu.mode] == 1)
      {
        int listTopY;
        int listLeftX;
        int listTitleY;
        // Mode 5 uses a wide list near the top with 8 rows; other lists are 80 px wide, 7 rows and
        // centered.
        if (menu.mode == 5)
        {
          listTopY = 14 + labelSprite.getHeight() / 2 - 3;
          listLeftX = 10;
          listTitleY = listTopY - labelSprite.getHeight() / 3 - 3 * edgeThickness / 2;
          maxMenuRows = 8;
          panelWidth = screenWidth - 20;
          menuRowHeight = 11;
        }
        else
        {
          maxMenuRows = 7;
          panelWidth = 80;
          menuRowHeight = 11;
          listTopY = screenHeight / 2 - (titleHeight + menuRowHeight * maxMenuRows + 2 * edgeThickness) / 2;
          listLeftX = screenWidth / 2 - panelWidth / 2;
          listTitleY = listTopY - labelSprite.getHeight() / 3 - 3 * edgeThickness / 2;
        }
        int listBottomY = listTopY + (titleHeight + menuRowHeight * maxMenuRows);
        int listRightX = listLeftX + panelWidth;
        
        // Title band and list body are filled in two colors before the frame is tiled around them.
        fillOrTileArea(graphics, listLeftX, listTopY, panelWidth, titleHeight + edgeThickness, 12977413, null);
        fillOrTileArea(graphics, listLeftX, listTopY + titleHeight + edgeThickness, panelWidth, menuRowHeight * maxMenuRows + menuRowHeight / 2, 10552067, null);
        tileSpriteArea(graphics, cornerSpriteTopLeft, listLeftX - cornerSize, listTopY - edgeThickness, cornerSize, cornerSize);
        tileSpriteArea(graphics, cornerSpriteBottomLeft, listLeftX - cornerSize, listBottomY + menuRowHeight / 2, cornerSize, cornerSize);
        tileSpriteArea(graphics, cornerSpriteBottomRight, listRightX, listBottomY + menuRowHeight / 2, cornerSize, cornerSize);
        tileSpriteArea(graphics, cornerSpriteTopRight, listRightX, listTopY - edgeThickness, cornerSize, cornerSize);
        tileSpriteRow(graphics, listLeftX - 1, listTopY - edgeThickness, listRightX, edgeSpriteHorizontal);
        tileSpriteRow(graphics, listLeftX - 1, listBottomY + menuRowHeight / 2, listRightX, edgeSpriteHorizontal);
        tileSpriteColumn(graphics, listLeftX - cornerSize, listTopY, listBottomY + menuRowHeight / 2, edgeSpriteVertical);
        tileSpriteColumn(graphics, listRightX, listTopY, listBottomY + menuRowHeight / 2, edgeSpriteVertical);
        tileSpriteRow(graphics, listLeftX, listTopY + titleHeight + edgeThickness, listRightX, dividerSprite);
        textPainter.drawText(graphics, menu.getTitle(), screenWidth / 2, listTopY + (titleHeight - 2) / 2 + textPainter.lineHeight, 17);
        titleSprite.draw(graphics, screenWidth / 2, listTitleY, 3);
        
        // Each of the maxMenuRows rows is drawn one row below its index, with a blank where
        // getItemName returns null.
        if (menu.mode == 5) {
          for (int rowIndex = 0; rowIndex < maxMenuRows; rowIndex++) {
            String optionName;
            if ((optionName = menu.getItemName(rowIndex)) == null) {
              textPainter.drawText(graphics, 
                " ", 
                screenWidth / 2, 
                listTopY + titleHeight + menuRowHeight * rowIndex + menuRowHeight + textPainter.lineHeight / 2, 
                17);
            } else {
              textPainter.drawText(graphics, 
                optionName, 
                screenWidth / 2, 
                listTopY + titleHeight + menuRowHeight * rowIndex + menuRowHeight + textPainter.lineHeight / 2, 
                17);
            }
          }
        }
        
        if (menu.mode == 4) {
          int menuItemCount = menu.itemNames.length;
          // Centers the items among the rows: 7 rows and 3 items give a start slot of 3 - 1 = 2,
          // and rowOffset rises by one per loop pass.
          int rowOffset = maxMenuRows / 2 - menuItemCount / 2;
          for (int rowIndex = 0; rowIndex < maxMenuRows; rowIndex++) {
            String optionName;
            if ((optionName = menu.getItemName(rowIndex)) == null) {
              textPainter.drawText(graphics, 
                " ", 
                screenWidth / 2, 
                listTopY + titleHeight + menuRowHeight * rowOffset + menuRowHeight + textPainter.lineHeight / 2, 
                17);
            } else {
              textPainter.drawText(graphics, 
                optionName, 
                screenWidth / 2, 
                listTopY + titleHeight + menuRowHeight * rowOffset + menuRowHeight + textPainter.lineHeight / 2, 
                17);
            }
            rowOffset++;
          }
        }
        
        // The down arrow shows when items remain below the page; the up arrow shows when the page
        // is scrolled.
        if (menu.pageOffset + maxMenuRows < menu.itemNames.length) {
          scrollDownSprite.draw(graphics, 
            listLeftX + panelWidth - scrollDownSprite.getWidth() - 1, 
            listBottomY + menuRowHeight / 2);
        }
        
        if (menu.pageOffset != 0) {
          scrollUpSprite.draw(graphics, 
            listLeftX + panelWidth - scrollDownSprite.getWidth() - 1, 
            listTopY + titleHeight + 4 * edgeThickness);
        }
        
        // Put back after drawing because mode 5 widens panelWidth, and the panel branch and the
        // next frame read it.
        panelWidth = 80;
      }
    } else {
      // Framed panel: corners and edges around the title band and one body row per item.
      tileSpriteArea(graphics, cornerSpriteTopLeft, panelLeftX - cornerSize, panelTopY - edgeThickness, cornerSize, cornerSize);
      tileSpriteArea(graphics, cornerSpriteBottomLeft, panelLeftX - cornerSize, panelBottomY, cornerSize, cornerSize);
      tileSpriteArea(graphics, cornerSpriteBottomRight, panelRightX, panelBottomY, cornerSize, cornerSize);
      tileSpriteArea(graphics, cornerSpriteTopRight, panelRightX, panelTopY - edgeThickness, cornerSize, cornerSize);
      tileSpriteRow(graphics, panelLeftX - 1, panelTopY - edgeThickness, panelRightX, edgeSpriteHorizontal);
      tileSpriteRow(graphics, panelLeftX - 1, panelBottomY, panelRightX, edgeSpriteHorizontal);
      tileSpriteColumn(graphics, panelLeftX - cornerSize, panelTopY, panelBottomY, edgeSpriteVertical);
      tileSpriteColumn(graphics, panelRightX, panelTopY, panelBottomY, edgeSpriteVertical);
      fillOrTileArea(graphics, panelLeftX, panelTopY + 1, panelWidth, titleHeight + edgeThickness, 12977413, null);
      fillOrTileArea(graphics, panelLeftX, panelTopY + titleHeight + edgeThickness, panelWidth, menuRowHeight * itemCount, 10552067, null);
      tileSpriteRow(graphics, panelLeftX, panelTopY + titleHeight + edgeThickness, panelRightX, dividerSprite);
      titleSprite.draw(graphics, screenWidth / 2, titleTextY, 3);
      int rowColor = 10552067;
      for (int rowIndex = 0; rowIndex < itemCount; rowIndex++) {
        // The selected row switches between the band color and the body color each time blinkOn
        // flips.
        if (menu.isSelected(rowIndex)) {
          if (blinkOn) {
            fillOrTileArea(graphics, panelLeftX, panelTopY + titleHeight + rowIndex * menuRowHeight + 2 * edgeThickness, panelWidth, menuRowHeight - edgeThickness / 2, 12977413, null);
          } else {
            fillOrTileArea(graphics, panelLeftX, panelTopY + titleHeight + rowIndex * menuRowHeight + 2 * edgeThickness, panelWidth, menuRowHeight - edgeThickness / 2, 10552067, null);
          }
        }
        
        graphics.setFont(boldFont);
        graphics.setColor(16767368);
        rowColor = 10552067;
        
        // Only screen type 2 reaches this branch: each row shows its label on the left and, on the
        // right, the option chosen by options[selection[row]][optionValues[row]], both offset by
        // pageOffset.
        if (MenuState.screenTypes[menu.mode] != 0 && 
          MenuState.screenTypes[menu.mode] != 3 && 
          MenuState.screenTypes[menu.mode] != 4) {
          textPainter.drawTextWithBackground(graphics, menu.labels[menu.pageOffset + rowIndex], rowColor, 23 + edgeThickness, panelTopY + titleHeight + menuRowHeight * rowIndex + menuRowHeight / 2 + textPainter.lineHeight + edgeThickness / 2, 20);
          textPainter.drawTextWithBackground(graphics, menu.options[MenuState.selection[menu.pageOffset + rowIndex]][Counters.optionValues[(menu.pageOffset + rowIndex)]], rowColor, screenWidth - 23 - edgeThickness + 1, panelTopY + titleHeight + menuRowHeight * rowIndex + menuRowHeight / 2 + textPainter.lineHeight + edgeThickness / 2, 24);
        } else {
          textPainter.drawTextWithBackground(graphics, 
            menu.getItemLabel(rowIndex), 
            rowColor, 
            screenWidth / 2, 
            panelTopY + titleHeight + menuRowHeight * rowIndex + menuRowHeight / 2 + textPainter.lineHeight + edgeThickness / 2, 
            17);
        }
      }
      // One divider between each pair of rows, so itemCount - 1 lines.
      for (int divider = 0; divider < itemCount - 1; divider++) {
        tileSpriteRow(graphics, panelLeftX, panelTopY + 3 + menuRowHeight + titleHeight + divider * menuRowHeight, panelRightX, rowDividerSprite);
      }
      
      textPainter.drawTextWithBackground(graphics, menu.getTitle(), rowColor, screenWidth / 2, panelTopY + (titleHeight - 2) / 2 + textPainter.lineHeight, 17);
      
      // Scroll arrows are skipped for mode 1 and are based on currentItems rather than itemNames.
      if (menu.mode != 1) {
        if (menu.pageOffset + itemCount < menu.currentItems.length) {
          scrollDownSprite.draw(graphics, panelLeftX + panelWidth - scrollDownSprite.getWidth() - 1, panelTopY + titleHeight + menuRowHeight * (itemCount - 1) + 1);
        }
        
        if (menu.pageOffset != 0) {
          scrollUpSprite.draw(graphics, panelLeftX + panelWidth - scrollDownSprite.getWidth() - 1, panelTopY + titleHeight + 9);
        }
      }
    }
    
    drawButtons(graphics, menu.currentTransitions, AppState.getInstance().mainHash);
  }
  
  /**
   * Draws the score box with the layout fields from layoutScreen, highlighting the player's new
   * entry when the game is over. Any Throwable stops the rest of the drawing for this frame.
   */
  private final void drawHighScoreTable(Graphics graphics, String[] choices, int[] values) {
    try {
      setFullScreenMode(true);
      int highlightRow = 0;
      tableBackground.draw(graphics, screenWidth / 2, screenHeight / 2, 3);
      
      graphics.setColor(16767368);
      graphics.setFont(defaultFont);
      int centerX = screenWidth / 2;
      fillOrTileArea(graphics, 
        choiceLeft + edgeHeight, 
        choiceTop + edgeHeight, 
        choiceInnerWidth, titleHeight, 12977413, null);
      fillOrTileArea(graphics, 
        choiceLeft + edgeHeight, 
        choiceTop + edgeHeight + titleHeight, 
        choiceInnerWidth, 
        choiceRowHeight * choiceRows + shadowWidth, 
        10552067, null);
      tileSpriteArea(graphics, cornerSpriteTopLeft, 
        choiceLeft, choiceTop, 
        cornerSpriteTopLeft.getWidth(), cornerSpriteTopLeft.getHeight());
      tileSpriteArea(graphics, 
        cornerSpriteBottomLeft, 
        choiceLeft, 
        choiceBottom, 
        cornerSpriteBottomLeft.getWidth(), cornerSpriteBottomLeft.getHeight());
      tileSpriteArea(graphics, cornerSpriteTopRight, 
        choiceLeft + choiceWidth, choiceTop, 
        cornerSpriteTopRight.getWidth(), cornerSpriteTopRight.getHeight());
      // This corner is tiled over a fixed 3x3 area, while the others use their sprite's size.
      tileSpriteArea(graphics, 
        cornerSpriteBottomRight, 
        choiceLeft + choiceWidth, 
        choiceBottom, 3, 3);
      tileSpriteRow(graphics, 
        choiceLeft + cornerSpriteTopLeft.getWidth(), 
        choiceTop, 
        choiceLeft + choiceWidth, 
        edgeSpriteHorizontal);
      tileSpriteRow(graphics, 
        choiceLeft + cornerSpriteTopLeft.getWidth(), 
        choiceBottom, 
        choiceLeft + choiceWidth, 
        edgeSpriteHorizontal);
      tileSpriteColumn(graphics, 
        choiceLeft, 
        choiceTop + cornerSpriteTopLeft.getWidth(), 
        choiceBottom, edgeSpriteVertical);
      tileSpriteColumn(graphics, 
        choiceLeft + choiceWidth, 
        choiceTop + cornerSpriteTopLeft.getWidth(), 
        choiceBottom, edgeSpriteVertical);
      
      // The entry matches when both the score equals the game's points and Counters.playerName is
      // the same String object as the slot's name, since == compares references. Rows are drawn in
      // reverse, so entry i sits at row choiceRows - 1 - i; with 7 rows, entry 6 is row 0.
      if (AppState.gameScreen.gameOver) {
        // If no entry matches, -5 places the band five row heights above the first row.
        highlightRow = -5;
        for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
          if (values[valueIndex] == AppState.gameScreen.points && 
            Counters.playerName == choices[valueIndex]) {
            highlightRow = choiceRows - 1 - valueIndex;
            break;
          }
        }
        fillOrTileArea(graphics, 
          choiceLeft + edgeHeight, 
          highlightRow * choiceRowHeight + choiceTop + edgeHeight + titleHeight, 
          choiceInnerWidth, choiceRowHeight, 12977413, null);
      }
      
      titleSprite.draw(graphics, centerX, titleY - 1, 3);
      textPainter.drawText(graphics, 
        Main.getStringForKeys(-1063298364, AppState.getInstance().mainHash), 
        screenWidth / 2, 
        choiceTop + titleHeight + edgeHeight / 2, 17);
      
      // Entries are listed from the last to the first, with names left-aligned (anchor 20) and
      // scores right-aligned (anchor 24).
      for (int row = 0; row < values.length; row++) {
        textPainter.drawText(graphics, choices[values.length - row - 1], choiceLeft + 5, 
          choiceTop + edgeHeight - 1 + titleHeight + row * choiceRowHeight + choiceRowHeight, 20);
        
        Integer value = new Integer(values[(values.length - row - 1)]);
        textPainter.drawText(graphics, value.toString(), choiceRight - 2, 
          choiceTop + edgeHeight - 1 + titleHeight + row * choiceRowHeight + choiceRowHeight, 24);
      }
      
      tileSpriteRow(graphics, 
        choiceLeft + edgeHeight, 
        choiceTop + edgeHeight + titleHeight, 
        choiceLeft + choiceWidth, dividerSprite);
      for (int row = 0; row < values.length - 1; row++) {
        tileSpriteRow(graphics, choiceLeft + 3, 
          choiceTop + edgeHeight + titleHeight + row * choiceRowHeight + choiceRowHeight, 
          choiceRight, rowDividerSprite);
      }
      
      // On the high-score table only the left button is shown (action 1), and the right slot is
      // cleared.
      sideButtonFlags[0] = 0x1;
      sideButtonFlags[2] = 0;
      drawButtons(graphics, sideButtonFlags, AppState.getInstance().mainHash);
    }
    catch (Throwable e) {
      return;
    }
  }
  
  /**
   * The form replaces the canvas on the display, so the canvas is not shown until something sets
   * it current again.
   */
  private final void openNameEntry() {
    nameEntry = new InputForm(0);
    instance.display.setCurrent(nameEntry);
  }
  
  private final void drawButtons(Graphics graphics, int[] buttonActions, int languageHash) {
    // Slot 0 is a sprite-backed button at the bottom left; with buttonGap 2, buttonGap / 4 is 0,
    // so its label's bottom is at screenHeight - 1 (anchor 33 is HCENTER|BOTTOM).
    if (buttonActions[0] != 0) {
      fillOrTileArea(graphics, 
        leftColumnX, 
        screenHeight - cardHeight - buttonGap, cardWidth, 
        cardHeight, 205057, cardSprite);
      textPainter.drawText(graphics, buttonLabel(buttonActions[0], languageHash), leftColumnX + cardWidth / 2, 
        screenHeight - buttonGap / 4 - 1, 33);
    }
    
    // The middle slot is text only, centered margin - 1 pixels above the bottom.
    if (buttonActions[1] != 0) {
      textPainter.drawText(graphics, buttonLabel(buttonActions[1], languageHash), screenWidth / 2, screenHeight - margin + 1, 33);
    }
    
    // Slot 2 mirrors slot 0 from the right edge at screenWidth - leftColumnX - cardWidth.
    if (buttonActions[2] != 0) {
      fillOrTileArea(graphics, 
        screenWidth - leftColumnX - cardWidth, 
        screenHeight - cardHeight - buttonGap, cardWidth, 
        cardHeight, 205057, cardSprite);
      textPainter.drawText(graphics, buttonLabel(buttonActions[2], languageHash), screenWidth - leftColumnX - cardWidth / 2, 
        screenHeight - buttonGap / 4 - 1, 33);
    }
  }
  
  private final void drawCard(Graphics graphics, int x, int y, int suit, int rank) {
    // A card equal in rank and suit to the game's current card gets frame 0, any other card frame
    // 1.
    if (rank == AppState.gameScreen.currentCard.rank && 
      suit == AppState.gameScreen.currentCard.suit) {
      cardFrameSprites[0].draw(graphics, x, y, 0x14);
    } else {
      cardFrameSprites[1].draw(graphics, x, y, 0x14);
    }
    suitSprites[suit].draw(graphics, x + cardFrameSprites[0].getWidth() / 2, y + 14, 17);
    
    // Rank 10 is built from two rank glyphs, 0 and 9, side by side; other ranks use the single
    // glyph at rank - 1.
    if (rank == 10) {
      rankSprites[0].draw(graphics, x + 3, y + 2, 0x14);
      rankSprites[9].draw(graphics, x + 3 + rankSprites[0].getWidth(), y + 2, 0x14);
    } else {
      rankSprites[(rank - 1)].draw(graphics, x + 3, y + 2, 0x14);
    }
  }
  
  private final void drawCardBack(Graphics graphics, int x, int y) {
    cardFrameSprites[2].draw(graphics, x, y, 0x14);
  }
  
  /**
   * Cards step down 12 px each; the hand that is the current pile gets the current card drawn
   * below its last card.
   */
  private final void drawHandCards(Graphics graphics, int x, int y, CardPile hand) {
    Vector cards = hand.cards;
    for (int index = 0; index < cards.size(); index++) {
      Card card = (Card) cards.elementAt(index);
      drawCard(graphics, x, y + index * 12, card.suit, card.rank);
    }
    if (!hand.busted) {
      if (game.currentPile == hand) {
        Card nextCard = game.currentCard;
        drawCard(graphics, x, y + cards.size() * 12, nextCard.suit, nextCard.rank);
      }
    } else {
      // A busted hand is covered with the empty slot fill over its cards plus 20 px, for example
      // 3*12 + 20 = 56 px for three cards.
      tileSpriteArea(graphics, emptySlotSprite, x, y, cardFrameSprites[0].getWidth(), 
        cards.size() * 12 + 0x14);
    }
  }
  
  /**
   * Same as drawHandCards but with an 8 px step and no cover for a busted hand.
   */
  private final void drawHandCardsCompact(Graphics graphics, int x, int y, CardPile hand) {
    Vector cards = hand.cards;
    for (int index = 0; index < cards.size(); index++) {
      Card card = (Card) cards.elementAt(index);
      drawCard(graphics, x, y + index * 8, card.suit, card.rank);
    }
    if ((!hand.busted) && 
      (game.currentPile == hand)) {
      Card nextCard = game.currentCard;
      drawCard(graphics, x, y + cards.size() * 8, nextCard.suit, nextCard.rank);
    }
  }
  
  /**
   * The string key is the case constant times seed (the language), wrapping on int overflow.
   * Actions with no case, including 6, return null.
   */
  private static String buttonLabel(int action, int seed) {
    switch (action) {
    case 1: 
      return Main.getString(-1838635318 * seed);
    case 2: 
      return Main.getString(-1697376683 * seed);
    case 3: 
      return Main.getString(937531496 * seed);
    case 4: 
      return Main.getString(-1697044787 * seed);
    case 5: 
      return Main.getString(-1062805356 * seed);
    case 7: 
      return Main.getString(943619486 * seed);
    case 8: 
      return Main.getString(-1078641583 * seed);
    case 11: 
      return Main.getString(-1697124712 * seed);
    case 12: 
      return Main.getString(-1163118655 * seed);
    default: 
      return null;
    }
  }
}
