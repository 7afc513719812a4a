/*
 * Runs one level of a tile-based game as a state machine: update advances the current state by the
 * elapsed milliseconds each frame and paint draws it, both switching on the byte currentState that
 * setState changes. Level loading is spread over frames in state 16, where subPhase counts up
 * through sprite-sheet loads, the map read by loadLevel and a reset of per-level counters, and
 * ends in enterStage. Most state is static and shared with Actor, whose grid, actor list and path
 * nodes are built here. Positions mostly use fixed point with 10 fraction bits, so a 36-pixel tile
 * is 36864 units, and startMove and advanceMove drive one interpolated motion in curX and curY.
 * exitLevel releases the sprites and level arrays and hands control back to the host canvas.
 */
package src;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  /**
   * Background clear colour for drawMap, set in loading step 34 from the level group: one value
   * for levels 0..5 and 18, one for 6..11 and one for 12 and up.
   */
  private static int themeColor = 0;
  /**
   * Scratch values for the minimap drawn in state 3: the visible column and row range, the
   * top-left draw position, the running cell position, and the current cell value and its type
   * byte.
   */
  private static int tileStartCol;
  private static int tileStartRow;
  private static int tileEndCol;
  private static int tileEndRow;
  private static int mapDrawX;
  private static int mapDrawY;
  private static int cellDrawX;
  private static int cellDrawY;
  private static int cellValue;
  private static int cellType;
  // minimap colours per level group
  private static int[] mapCellColors = {4936795, 7229224, 6961979};
  /**
   * Indexed by currentLevel / 6, like mapCellColors.
   */
  private static int[] mapDotColors = {7306116, 10057805, 10835801};
  private static int[] mapWallColors = {8952229, 12886386, 14709624};
  // minimap colours of the four marker tiles
  private static int[] mapMarkerColors = {12464899, 3256064, 355000, 12914897};
  /**
   * Minimap layout derived from the screen size: cells are 6 pixels square, viewCols and viewRows
   * count cells that fit in the panel, and the clip rectangle is clipCols by clipRows cells
   * centred horizontally. For example a 176-pixel-wide screen gives panelWidth 164 and viewCols
   * 164 / 6 - 4 = 23.
   */
  private static final int panelWidth = GameResources.screenWidth - 12;
  private static final int panelHeight = GameResources.screenHeight - 17 - 40;
  private static final int boxWidth = GameScreen.panelWidth - 14;
  private static final int boxHeight = GameScreen.panelHeight + 5;
  private static final int boxX = GameResources.centerX - (GameScreen.boxWidth >> 1);
  private static final int viewCols = GameScreen.panelWidth / 6 - 4;
  private static final int viewRows = GameScreen.panelHeight / 6 - 6;
  private static final int clipCols = GameScreen.viewCols;
  private static final int clipRows = GameScreen.viewRows - 3;
  private static final int clipPixelWidth = GameScreen.clipCols * 6;
  private static final int clipPixelHeight = GameScreen.clipRows * 6;
  private static final int clipX = GameResources.centerX - (GameScreen.clipPixelWidth >> 1);
  private static final int clipY = 20 + GameResources.headerHeight;
  /**
   * Map size in minimap pixels, 6 per tile, set by loadLevel and used to bound scrollX and
   * scrollY.
   */
  private static int mapPixelWidth = 0;
  private static int mapPixelHeight = 0;
  /**
   * Minimap scroll in pixels, kept between 0 and the map size minus the clip size plus 2.
   */
  private static int scrollX = 0;
  private static int scrollY = 0;
  /**
   * Screen size in 36-pixel tiles plus one, set in the constructor; halved, they are the margin
   * clampPosition keeps from the world edges.
   */
  private static short viewTilesWide;
  private static short viewTilesHigh;
  /**
   * Milliseconds of boost left; while positive, update spawns trail copies behind the player, and
   * when it runs out endBoost restores the player.
   */
  public static int boostTimer = 0;
  /**
   * Counts down in the play states; while positive drawMap overlays the player's stun frames and
   * makes the player blink.
   */
  public static int stunTimer = 0;
  public static boolean showCursor = false;
  private GameCanvas host;
  /**
   * The last key code stored by setKeyCode. Handlers compare it with values such as 8, 32 and 128
   * and set it back to 0 once used, so one press acts once.
   */
  public static int inputKey = 0;
  /**
   * currentState is the active state. setState copies the outgoing state and subState into
   * defaultState and defaultSubState unless it leaves the menu (2) or the map (3), so closing
   * either returns to the state behind them.
   */
  public static byte currentState;
  private static byte defaultState = 1;
  private static byte defaultSubState = -1;
  /**
   * The state that state 15 switches to once its panel slide has finished.
   */
  private static byte pendingState;
  private static byte subState;
  /**
   * Time meter in milliseconds, shown as meterValue >> 10, i.e. whole units of 1024 ms. It counts
   * up in modes other than 0 and counts down from maxMeter in mode 0 and in bonus levels.
   */
  private static int meterValue;
  public static int lives;
  public static int bonusPoints;
  /**
   * Set to 9000 when the failure popup starts; state 14 counts it down while no key is held and
   * then moves to state 23.
   */
  private static int idleTimer;
  /**
   * Four HUD slots holding chest sheet indices. The value 10 marks a hidden slot, and
   * applyPendingAction shifts each new key in at index 0.
   */
  public static byte[] slotItems;
  /**
   * Set once enough keys are picked up; the states that return to play then choose state 7 instead
   * of state 1.
   */
  private static boolean keysCollected = false;
  /**
   * Keys picked up on this level; reaching 2 at difficulty 0 or 4 otherwise starts the trip home
   * in state 11.
   */
  private static int pickupCount = 0;
  public static int itemTotal = 0;
  /**
   * Cell indices (row * mapWidth + col) of the flagged item cells, filled only on level 0; the
   * intro camera tour visits them in this order.
   */
  public static int[] itemCells;
  public static boolean doorOpen = false;
  private static boolean levelComplete = false;
  /**
   * Set while the extra level after a chapter is played; it switches the meter to counting down
   * and selects the bonus records in loadLevel.
   */
  private static boolean isBonusLevel = false;
  /**
   * Track that update and setState keep playing; -1 means no music, as after the result jingle.
   */
  public static int musicTrack = 0;
  /**
   * loadLevel sets it to the sum of tile 65 (1 each) and tile 69 (10 each), and totalScore keeps
   * that starting sum. A value of 0 at the end of a level enables the 500-point bonus and the
   * chapter bonus level.
   */
  public static int mapScore;
  public static int totalScore;
  /**
   * Bonus paid out 5 points at a time by state 14; it starts at 500 on each level.
   */
  private static int bonusCounter;
  /**
   * Milliseconds left for the blinking message drawn by drawHud, set to 4000 after a respawn that
   * followed event -3.
   */
  private static int flashTimer = 0;
  /**
   * moveBudget is read from the level per difficulty in fixed point. moveCountdown counts down
   * from it while the alert is on, and at 0 the collected keys are lost.
   */
  public static int moveCountdown;
  public static int moveBudget;
  /**
   * Turned on at difficulty 2 outside mode 0 once 4 keys are held; it starts the key countdown and
   * swaps the HUD counter.
   */
  public static boolean isAlerted;
  /**
   * Cells of marker tiles 72..75, recorded at load so their types can be OR-ed back in when the
   * countdown expires.
   */
  private static int[] markCols;
  private static int[] markRows;
  /**
   * World point in pixels the camera centres on: the moving curX/curY during a path move,
   * otherwise the player.
   */
  private int focusX;
  private int focusY;
  /**
   * Top-left corner of the screen in world pixels, clamped to the world; every sprite is drawn at
   * its world position minus this.
   */
  public int viewOffsetX;
  public int viewOffsetY;
  /**
   * One-shot flag from setState(3): the next paint draws the hatched map once behind the minimap
   * panel.
   */
  private static boolean dimBackground = false;
  /**
   * Tile window of the current view, computed at the end of update: the offset inside the first
   * tile, the first tile index, the one-past-last index capped at the map size, and where drawMap
   * places the first (rightmost) cell.
   */
  private static int tileOffsetX;
  private static int tileOffsetY;
  private static int tileIndexX;
  private static int tileIndexY;
  private static int tileEndIndexX;
  private static int tileEndIndexY;
  private static int drawOriginX;
  private static int drawOriginY;
  private static int drawStartX;
  /**
   * Subtracted from object tile types 79..108 to get a sequence number in objectSprites, one value
   * per level group.
   */
  private static byte[] typeOffsets = {79, 92, 101};
  /**
   * Ten rows of column, row and partner row index read from tiles 76 and 77; partners pair slots 0
   * with 1, 2 with 3, and so on.
   */
  public static byte[][] teleporters;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * World size in pixels at 36 per tile, set in loading step 30 and used to clamp the camera.
   */
  private static int worldWidth;
  private static int worldHeight;
  /**
   * Level time limit in fixed point, read in loadLevel and scaled by difficulty.
   */
  private static int maxMeter;
  /**
   * Map cells indexed [col][row]; the low byte is the tile type and the higher bits are flags (see
   * loadLevel).
   */
  public static int[][] tiles;
  /**
   * Animation clocks in milliseconds passed to SpriteSheet.frameAt; they only advance in the play
   * states or the intro.
   */
  private static int itemAnimTimer = 0;
  private static int introTimer = 0;
  private static int markerAnimTimer = 0;
  private static int markerFrame = 0;
  public static int hintTimer = 0;
  private static int towerFrame = 0;
  private static int decorTimer = 0;
  private static int doorFrame = 0;
  private static int doorTimer = 0;
  /**
   * itemSprites sequence drawn over the home tile 32; while it is 0 the door frame is left as it
   * was, otherwise the frame follows doorTimer.
   */
  private static int doorState = 0;
  /**
   * While set, drawMap shows object tile 88 with sequence 91 instead.
   */
  public static boolean switchActive = false;
  /**
   * Help text scroll with 8 fraction bits, drawn as helpScroll >> 8.
   */
  private static int helpScroll = 1;
  /**
   * Milliseconds until the next trail copy may be spawned during a boost; each spawn adds 50 back.
   */
  private static int trailCooldown = 50;
  /**
   * Five trail copies of kind 20, kept at the end of Actor.actors and enabled only during a boost.
   */
  private static Actor[] trailActors;
  /**
   * Current loading step in state 16; paint draws the progress bar as subPhase out of 35.
   */
  private static byte subPhase = 0;
  /**
   * Horizontal position and speed of the 20 curtain stripes, both in fixed point with 10 fraction
   * bits.
   */
  private static int[] stripeX = new int[20];
  private static int[] stripeSpeed = new int[20];
  /**
   * Distance in pixels past the left edge where the opening curtain stripes stop.
   */
  private static int stripeLimit = 500;
  /**
   * Cell of the tower tile that drawMap animates, and where the player is placed for a respawn or
   * a repeated intro.
   */
  public static int spawnCol = 0;
  public static int spawnRow = 0;
  /**
   * Hint flags: drawHud shows a hint text while any of them is false.
   */
  public static boolean towerSeen;
  public static boolean freezeSeen;
  public static boolean switchSeen;
  public static boolean cheeseSeen;
  /**
   * Map row the hint text is anchored to, in tiles.
   */
  public static int scrollTargetRow = 0;
  /**
   * Scroll of the intro message in fixed point, passed to drawMessage as slideOffset >> 10.
   */
  private static int slideOffset = 0;
  private static boolean slideDone = false;
  /**
   * Index of the item cell the intro tour is heading for; itemTotal means the final leg back to
   * the player.
   */
  private static byte stepIndex = 1;
  /**
   * Sub-step of the intro state 20: 2 waits and shows the message, 4 runs the camera tour.
   */
  private static byte phase = 0;
  /**
   * Milliseconds waited in intro phase 2 before the panel slides in; reset to 0 for each message.
   */
  private static long phaseTimer;
  /**
   * Top of the intro message area, slideRows lines above the 17-pixel bottom bar.
   */
  private static int bottomY;
  private static int slideRows = 4;
  private static final int textWidth = GameResources.screenWidth - 16;
  /**
   * String id of the message shown in state 20; it moves on through the ids 82 to 88.
   */
  public static int screenCode = 0;
  private static boolean textReady = false;
  /**
   * Popup growth in units where 2000 means full size; it gains 2 per millisecond, so the popup
   * opens in 1000 ms.
   */
  private static int popupProgress = 0;
  private static boolean popupDone = false;
  private static boolean transitionPending = false;
  /**
   * Milliseconds counted in state 11 substate 2 and in states 14 and 15, reset on entry.
   */
  private static int waitTime = 0;
  /**
   * World pixel position where drawMap draws the marker and target effect sprites.
   */
  public static int markerX = 0;
  public static int markerY = 0;
  /**
   * Player position in fixed point when the respawn started; the camera move to the spawn starts
   * here.
   */
  private static int originX = 0;
  private static int originY = 0;
  /**
   * Top-left of the home tile 32 in world pixels; homeCol and homeRow hold its cell.
   */
  private static int homeX = 0;
  public static int homeCol = 0;
  private static int homeY = 0;
  public static int homeRow = 0;
  /**
   * While set, the camera follows curX/curY instead of the player.
   */
  private static boolean followingPath = false;
  /**
   * The one shared motion: start and target in fixed point, the current point, the duration and
   * the elapsed milliseconds; advanceMove moves the current point along the straight line between
   * them.
   */
  private static long startX;
  private static long startY;
  private static long targetX;
  private static long targetY;
  private static long curX;
  private static long curY;
  private static long durationMs;
  private static long elapsedMs;
  /**
   * Item picked up and flying to the HUD: -1 for none, 3 to 5 for instant bonuses, and 10 or more
   * for a key whose chest index is pendingAction - 10.
   */
  public static int pendingAction = 0;
  /**
   * Speed in fixed-point units per millisecond for the letterbox bars and the sliding panel.
   */
  private static int moveSpeed = 90;
  /**
   * Height of the letterbox bars in fixed point; addCharge grows it towards 36864, i.e. 36 pixels.
   */
  public static int chargeLevel = 0;
  /**
   * Top edge of the sliding panel in fixed point.
   */
  private static int panelY = 0;
  private static int stepAmount = 0;
  private static int panelStep = 0;
  /**
   * Completion flags: finishedA is set when the bars are full or the panel is up, finishedB when
   * the bars are empty or the panel is gone.
   */
  private static boolean finishedA = false;
  private static boolean finishedB = false;
  /**
   * Menu window top and height in pixels, computed by buildMenu or, under the failure popup, by
   * drawResultPanel.
   */
  private static int menuTop;
  private static int menuHeight;
  private static int menuCount;
  private static int menuSelected;
  /**
   * String ids of the visible menu entries; menuCount of them are used.
   */
  private static int[] menuItems = new int[8];
  public static SpriteSheet itemSprites;
  public static SpriteSheet[] chestSprites;
  private static SpriteSheet terrainSprites;
  private static SpriteSheet objectSprites;
  public static SpriteSheet heroSprite;
  public static SpriteSheet fxSprites;
  public static SpriteSheet tomSprite;
  public static SpriteSheet tomIdleSprite;
  public static SpriteSheet trapSprite;
  public static SpriteSheet trapDecor;
  private static SpriteSheet briefingSprite;
  private static SpriteSheet[] catalogIcons;
  /**
   * Clock sampled at the start of each update, used for blinking and pulsing effects in paint.
   */
  private static long frameTime = 0L;
  /**
   * Raw PNG bytes from loading step 1, indexed like the names array there; freed in step 28.
   */
  private byte[][] resData;
  private static int popupWidth = 0;
  private static int popupHeight = 0;
  /**
   * Help auto-scroll speed, toggled between 0 and 5 by key 32.
   */
  private static int helpScrollSpeed;
  /**
   * Screen bounds used by the diagonal hatch drawn behind the menu and map.
   */
  private static int screenMaxX = GameResources.screenWidth - 1;
  private static int screenMaxY = GameResources.screenHeight - 1;
  private static int screenSpanY = GameResources.screenHeight - GameResources.screenWidth;
  /**
   * Vertical positions of the four background sprites with 4 fraction bits, and their horizontal
   * offsets.
   */
  private static int[] waveY = {0, 0, 0, 0};
  private static int[] waveX = {10, 80, 30, 95};

  /** Clear all game/map/level references in a single place. */
  private static void clearMapData() {
    // Used before loading resources and before a briefing; the trail slots are nulled one by one
    // before the trail array itself.
    tiles = null;
    teleporters = null;
    itemCells = null;
    Actor.radar = null;
    Actor.actors = null;
    for (int i = 0; trailActors != null && i < trailActors.length; i++) {
      trailActors[i] = null;
    }
    trailActors = null;
    Actor.nodes = null;
  }

  /**
   * Reads one level record from the MAPZ resource into tiles, teleporters, the actor list and the
   * path nodes, and resets the per-level counters it owns. Any exception is caught and ignored,
   * leaving whatever was built up to that point.
   */
  private final void loadLevel(int level) {
    try {
      InputStream is = getClass().getResourceAsStream("/MAPZ");
      DataInputStream dis = new DataInputStream(is);
      // Each level has a 4-byte entry; for level 3 this skips 12 bytes, and the int read next is
      // the distance from the end of that entry to the level's data.
      dis.skipBytes(level << 2);
      dis.skipBytes(dis.readInt());
      mapWidth = dis.readUnsignedByte();
      mapHeight = dis.readUnsignedByte();
      // The time limit is stored in whole units and shifted into fixed point. Difficulty 0 adds a
      // tenth and difficulty 2 removes one, so 60 units become 66 or 54.
      maxMeter = dis.readUnsignedShort() << 10;
      // Optional per-difficulty table of move budgets; when it is empty moveBudget keeps its
      // previous value. The table needs an entry for the current difficulty index.
      int optionCount = dis.readUnsignedByte();
      if (optionCount > 0) {
        int[] options = new int[optionCount];
        for (int i = 0; i < optionCount; i++) {
          options[i] = dis.readUnsignedShort();
        }
        moveBudget = options[GameResources.difficulty] << 10;
      }
      if (GameResources.difficulty == 0) {
        maxMeter += maxMeter / 10;
      } else if (GameResources.difficulty == 2) {
        maxMeter -= maxMeter / 10;
      }
      mapPixelWidth = mapWidth * 6;
      mapPixelHeight = mapHeight * 6;
      // Actor.grid and tiles are the same array, so the tile changes made here and later are seen
      // by the actors.
      Actor.grid = tiles = new int[mapWidth][mapHeight];
      teleporters = new byte[10][3];
      itemTotal = dis.readUnsignedByte();
      int itemIndex = 0;
      // Item cells are only listed on level 0, where the intro tour needs them.
      if (GameResources.currentLevel == 0 && itemTotal > 0) {
        itemCells = new int[itemTotal];
      } else {
        itemCells = null;
      }
      moveCountdown = moveBudget;
      isAlerted = false;
      pickupCount = 0;
      markCols = new int[4];
      markRows = new int[4];
      mapScore = 0;
      // Cells are stored row by row, each as a 16-bit value, sometimes followed by extra bytes
      // that depend on its flag and type.
      for (byte row = 0; row < mapHeight; row++) {
        for (byte col = 0; col < mapWidth; col++) {
          // The low 8 bits hold the tile type. Bit 15 marks a cell revealed on the minimap, bits
          // 12 and 13 mark the patrol paths of some actors, and bit 14 flags an item cell.
          tiles[col][row] = dis.readUnsignedShort();
          int tileVal = tiles[col][row] & 0xff;
          // bit14 marks an item cell followed by an extra byte
          if ((tiles[col][row] >> 14 & 1) != 0) {
            // The extra byte of an item cell is skipped. On level 0 the cell is listed and bit 14
            // is cleared, so isWalkable with bitCheck no longer blocks it.
            dis.readByte();
            if (itemCells != null) {
              itemCells[itemIndex] = row * mapWidth + col;
              tiles[col][row] &= ~0x4000;
            }
            itemIndex++;
          }
          // Tile 67 is removed outside mode 0 and tile 68 in mode 0; only the type byte is
          // cleared, the flag bits stay.
          if (tileVal == 65) {
            mapScore++;
          } else if (tileVal == 69) {
            mapScore += 10;
          } else if (tileVal == 67 && GameResources.gameMode != 0) {
            tiles[col][row] &= ~0xff;
          } else if (tileVal == 68 && GameResources.gameMode == 0) {
            tiles[col][row] &= ~0xff;
          }
          // Marker types 72..75 each record their cell in slot type - 72.
          if (tileVal >= 72 && tileVal <= 75) {
            markCols[tileVal - 72] = col;
            markRows[tileVal - 72] = row;
          }
          // The home tile 32 is kept both in world pixels (col * 36) and as a cell.
          if (tileVal == 32) {
            homeX = col * 36;
            homeY = row * 36;
            homeCol = col;
            homeRow = row;
          } else if (tileVal == 78) {
            // Tower tiles carry a 1-based minimum difficulty, where 0 counts as 1. The tower is
            // removed when that level exceeds 2 - difficulty: a stored 3 becomes 2 and is kept
            // only at difficulty 0. Removal leaves type 78 & 0xc0 = 64, which drawMap does not
            // draw, and clears the flag bits.
            byte minDifficulty = dis.readByte();
            if (minDifficulty > 0) {
              minDifficulty--;
            }
            if (minDifficulty > 2 - GameResources.difficulty) {
              tiles[col][row] &= 0xc0;
            } else {
              // Actors are read after the tiles, so a kind 0 actor later replaces these spawn
              // values.
              spawnCol = col;
              spawnRow = row;
            }
          } else if (tileVal == 76 || tileVal == 77) {
            // The stored pair number is 1-based; the partner flips the lowest bit, so slot 4 pairs
            // with 5 and 5 with 4.
            int pair = dis.readByte() - 1;
            teleporters[pair][0] = col;
            teleporters[pair][1] = row;
            teleporters[pair][2] = (byte) ((pair & 1) == 0 ? pair + 1 : pair - 1);
          }
        }
      }
      totalScore = mapScore;
      int actorCount = dis.readUnsignedByte();
      if (Actor.actors != null && Actor.actors.length > 0) {
        Actor.actors = null;
      }
      Actor[] allActors = new Actor[actorCount];
      // radarCount starts at 1 and grows by one for each actor of type 1 or 2; it sizes radar
      // below.
      Actor.radarCount = 1;
      // Counts the actors allowed at this difficulty; it sizes Actor.actors below.
      int npcCount = 0;
      for (byte i = 0; i < actorCount; i++) {
        allActors[i] = new Actor();
        // Actor kinds are stored 1-based, so a stored 1 gives kind 0.
        allActors[i].kind = (byte) (dis.readUnsignedByte() - 1);
        if (allActors[i].kind == 1 || allActors[i].kind == 2) {
          Actor.radarCount++;
        }
        allActors[i].col = (byte) dis.readUnsignedByte();
        allActors[i].row = (byte) dis.readUnsignedByte();
        // The minimum difficulty is also 1-based with 0 treated like 1; an actor above the current
        // difficulty is inactive and left out of npcCount.
        short diff = (short) (dis.readUnsignedByte() - 1);
        if (diff == -1) {
          diff = 0;
        }
        if (diff > GameResources.difficulty) {
          allActors[i].active = false;
        } else {
          allActors[i].active = true;
          npcCount++;
        }
        allActors[i].initKind();
        if (allActors[i].kind == 0) {
          spawnCol = (Actor.player = allActors[i]).col;
          spawnRow = Actor.player.row;
        } else if (allActors[i].kind != 1 && allActors[i].kind != 9) {
          if (allActors[i].kind == 2) {
            Actor.chaser = allActors[i];
          }
        } else {
          // Bit 12 sets the path mask 4096; otherwise bit 13 sets 8192. When both are set, bit 12 wins.
          int dirBits = tiles[allActors[i].col][allActors[i].row] >> 12 & 3;
          if ((dirBits & 1) == 1) {
            allActors[i].blockMask = 4096;
          } else if (dirBits >> 1 == 1) {
            allActors[i].blockMask = 8192;
          }
        }
      }
      Actor.radar = new int[Actor.radarCount][3];
      for (int i = 0; i < Actor.radarCount; i++) {
        // An x of -100 means the slot has no radar icon to draw; see drawRadar.
        Actor.radar[i][0] = -100;
      }
      // There are five extra slots at the end for the trail copies added below. A type 2 actor
      // with no animSet is kept even when inactive.
      Actor.actors = new Actor[npcCount + 5];
      int npcIndex = 0;
      for (byte i = 0; i < actorCount; i++) {
        // The list keeps active actors plus a kind 2 actor without a sprite set, which state 11
        // activates later.
        if (allActors[i].active || allActors[i].kind == 2 && allActors[i].animSet == null) {
          Actor.actors[npcIndex] = allActors[i];
          npcIndex++;
        }
      }
      trailActors = new Actor[5];
      // Trail copies are kind 20, disabled, and marked on screen so drawing them only depends on
      // enabled.
      for (byte m = 0; m < trailActors.length; m++) {
        trailActors[m] = new Actor();
        trailActors[m].kind = 20;
        trailActors[m].initKind();
        trailActors[m].onScreen = true;
        trailActors[m].enabled = false;
        Actor.actors[npcIndex + m] = trailActors[m];
      }
      // move actors of types 3..8 and 10 to the front of the list
      byte end = (byte) (Actor.actors.length - 1);
      byte start;
      for (start = 0; start < end; start++) {
        byte startType = Actor.actors[start].kind;
        if (startType <= 2 || startType == 9 || startType == 20) {
          for (byte k = end; k > start; k--) {
            byte otherType = Actor.actors[k].kind;
            if (otherType > 2 && otherType < 9 || otherType == 10) {
              Actor temp = Actor.actors[k];
              Actor.actors[k] = Actor.actors[start];
              Actor.actors[start] = temp;
              end = (byte) (k - 1);
              break;
            }
          }
        }
      }
      // sortStart is the first slot after the moved group: start, plus one when the slot where the
      // scan stopped also holds a kind 3..8 or 10.
      byte boundaryType = Actor.actors[start].kind;
      Actor.sortStart = start + (boundaryType > 2 && boundaryType < 9 || boundaryType == 10 ? 1 : 0);
      // Each node row holds 0, a column and a row, then four neighbour indices filled by
      // scanDirection; two extra rows are filled with -1.
      byte totalNodeCount = (byte) dis.readUnsignedByte();
      Actor.nodes = new byte[totalNodeCount + 2][7];
      for (byte node = 0; node < Actor.nodes.length - 2; node++) {
        Actor.nodes[node][0] = 0;
        Actor.nodes[node][1] = (byte) dis.readUnsignedByte();
        Actor.nodes[node][2] = (byte) dis.readUnsignedByte();
      }
      for (byte node = 0; node < Actor.nodes.length - 2; node++) {
        Actor.nodes[node][3] = Actor.scanDirection(node, 2, mapHeight, -1); // north
        Actor.nodes[node][4] = Actor.scanDirection(node, 1, mapWidth, 1); // east
        Actor.nodes[node][5] = Actor.scanDirection(node, 2, mapHeight, 1); // south
        Actor.nodes[node][6] = Actor.scanDirection(node, 1, mapWidth, -1); // west
      }
      for (byte k = 0; k < 7; k++) {
        Actor.nodes[Actor.nodes.length - 2][k] = -1;
        Actor.nodes[Actor.nodes.length - 1][k] = -1;
      }
      // The node table must be complete before Actor.allocBuffers runs.
      Actor.allocBuffers();
      dis.close();
    } catch (Exception e) {
    }
  }

  /**
   * Starts a session: lives come from the saved value, the four HUD slots are created, and
   * setState(16) makes the next update begin loading the level. The view size in tiles is the
   * screen size / 36 + 1, e.g. 176 / 36 + 1 = 5.
   */
  public GameScreen(GameCanvas host) {
    this.host = host;
    defaultState = 1;
    viewTilesWide = (short) (GameResources.screenWidth / 36 + 1);
    viewTilesHigh = (short) (GameResources.screenHeight / 36 + 1);
    bottomY = GameResources.screenHeight - 17 - GameResources.lineHeight * slideRows;
    slotItems = new byte[4];
    lives = GameResources.savedLives;
    meterValue = 0;
    bonusPoints = 0;
    setState((byte) 16);
  }

  /**
   * Final loading step. On levels 0, 6 and 12 it drops the terrain and object sheets so the new
   * group's sheets are loaded, then picks the first state: on level 0 the intro (20) the first
   * time, or play at the spawn cell once the intro was seen, and play (1) elsewhere. The BLN and
   * DCO sheets are numbered by currentLevel / 6, and a failed load is ignored.
   */
  private static void enterStage() {
    if (GameResources.currentLevel == 6 || GameResources.currentLevel == 12) {
      terrainSprites = null;
      objectSprites = null;
    }
    if (GameResources.currentLevel == 0) {
      terrainSprites = null;
      objectSprites = null;
      screenCode = 82;
      phase = 2;
      if (GameResources.introSeen) {
        Actor.player.col = spawnCol;
        Actor.player.row = spawnRow;
        Actor.player.snapToTile();
        setState(keysCollected ? (byte) 7 : (byte) 1);
      } else {
        setState((byte) 20);
      }
    } else {
      setState((byte) 1);
    }
    if (terrainSprites == null) {
      try {
        int thm = GameResources.currentLevel / 6;
        terrainSprites = new SpriteSheet("BLNG", GameResources.loadRawImage("BLN" + thm, 0));
        objectSprites = new SpriteSheet("DCO" + thm, GameResources.loadRawImage("DCO" + thm, 0));
      } catch (Exception e) {
      }
    }
  }

  public static final void markAllSeen() {
    towerSeen = true;
    freezeSeen = true;
    switchSeen = true;
    cheeseSeen = true;
  }

  /**
   * Puts every stripe off the right edge in fixed point, each 5 pixels further out than the last;
   * the shift binds after the sum, so stripe 4 starts at (screenWidth + 20) << 10. The speeds
   * start at the same values.
   */
  private static final void initCurtain() {
    for (int i = 0; i < 20; i++) {
      stripeX[i] = GameResources.screenWidth + i * 20 / 4 << 10;
      stripeSpeed[i] = GameResources.screenWidth + i * 20 / 4 << 10;
    }
  }

  /** Consume a key tap and advance the slide; returns true if finished */
  private static boolean consumeTap() {
    // Key 128 ends the whole message at once. Otherwise a key with bit 8, bit 2 or bit 4 set, or
    // the value 32, scrolls the text by one page of slideRows lines; drawLevelBanner sets
    // slideDone once the text has been shown, and the next call returns true.
    if (inputKey == 128) {
      slideDone = true;
      return true;
    }
    if (!slideDone) {
      if ((inputKey & 8) != 0 || (inputKey & 6) != 0 || inputKey == 32) {
        slideOffset += slideRows * GameResources.lineHeight << 10;
        inputKey = 0;
      }
      return false;
    }
    inputKey = 0;
    return true;
  }

  /**
   * Advances the game by delta milliseconds: shared timers and the alert countdown first, then the
   * branch of the current state, and last the camera. The camera centres on curX/curY during a
   * path move or on the player otherwise, is clamped to the world, and gives the tile window
   * drawMap uses.
   */
  public final void update(int delta) {
    frameTime = System.currentTimeMillis();
    // A zero or negative delta is raised to 1, so every timer and the motion still move forward.
    if (delta <= 0) {
      delta = 1;
    }
    if (currentState == 11 && subState == 2) {
      waitTime += delta;
    }
    if (currentState == 14 || currentState == 15) {
      waitTime += delta;
    }
    // Restarts the level music whenever another sound has replaced it, except while loading.
    if (currentState != 16 && GameResources.soundEnabled && musicTrack >= 0
        && GameResources.currentSound != musicTrack) {
      GameResources.queueSound(musicTrack, true);
    }
    if (doorOpen) {
      doorTimer += delta;
    }
    // Sets the alert once, at difficulty 2 outside mode 0, as soon as at least 4 keys are held.
    if (!isAlerted && GameResources.gameMode != 0
        && (pickupCount >= 2 && GameResources.difficulty == 0 || pickupCount >= 4 && GameResources.difficulty != 0)
        && GameResources.difficulty == 2) {
      isAlerted = true;
    }
    if (flashTimer > 0) {
      flashTimer -= delta;
    }
    // While alerted in state 7 the countdown runs. At 0 the keys are lost: the slots reset, the
    // door closes, the player gets event -3, and each marker type 72..75 is OR-ed back into its
    // recorded cell so the chests return.
    if (GameResources.gameMode != 0 && isAlerted && currentState == 7 && (moveCountdown -= delta) <= 0) {
      slotItems[0] = 4;
      slotItems[1] = 4;
      slotItems[2] = (byte) (GameResources.difficulty == 0 ? 10 : 4);
      slotItems[3] = (byte) (GameResources.difficulty == 0 ? 10 : 4);
      pickupCount = 0;
      doorOpen = false;
      doorState = 9;
      moveCountdown = moveBudget;
      doorTimer = 0;
      isAlerted = false;
      Actor.player.handleEvent(-3, null);
      for (int i = 0; i < 4; i++) {
        tiles[markCols[i]][markRows[i]] |= i + 72;
      }
    }
    switch (currentState) {
      case 1:
      case 7: {
        // The result is not checked here, so the rest of the play frame still runs after the map
        // or menu is opened.
        consumeCancel();
        // A flying item keeps moving until advanceMove finishes, then its effect applies.
        if (pendingAction != -1) {
          applyPendingAction(delta, false);
        }
        decorTimer += delta;
        itemAnimTimer += delta;
        introTimer += delta;
        markerAnimTimer += delta;
        // After 2 s of play the freeze and switch hints are marked as seen, which hides them.
        if ((hintTimer += delta) > 2000) {
          if (!freezeSeen) {
            freezeSeen = true;
          }
          if (!switchSeen) {
            switchSeen = true;
          }
        }
        if (stunTimer > 0) {
          stunTimer -= delta;
        }
        // During a boost trail copies are spawned at the player's position, animate with effect
        // sequence 2, and retire when canAct reports true; when the boost ends endBoost hides
        // them.
        if (boostTimer > 0) {
          trailCooldown -= delta;
          if ((boostTimer -= delta) <= 0) {
            endBoost();
          } else {
            // Only trail slots 4..1 are used; slot 0 is never enabled here.
            for (int i = 4; i > 0; i--) {
              // When the player is in state 0 every trail copy is switched off.
              if (Actor.player.state == 0) {
                trailActors[i].enabled = false;
              }
              if (trailActors[i].enabled) {
                trailActors[i].animTimer += delta;
                trailActors[i].frame = fxSprites.frameAt(2, trailActors[i].animTimer);
                if (trailActors[i].canAct()) {
                  trailActors[i].enabled = false;
                }
              } else if (trailCooldown < 0) {
                // Adding 50 each time spaces new copies about 50 ms apart, one slot per frame at
                // most.
                trailCooldown += 50;
                trailActors[i].px = Actor.player.px;
                trailActors[i].py = Actor.player.py;
                trailActors[i].frame = 0;
                trailActors[i].animTimer = 0;
                trailActors[i].syncFromPixels();
                trailActors[i].enabled = true;
              }
            }
          }
        }
        // In non-zero modes the meter counts up as elapsed time. In mode 0 or in a bonus level it
        // counts down from maxMeter, and reaching 0 ends the run.
        if (GameResources.gameMode != 0 && !isBonusLevel) {
          meterValue += delta;
        } else if (meterValue > 0 && (meterValue -= delta) < 0) {
          meterValue = 0;
        }
        // In mode 0 with vibration on, the device vibrates for 100 ms on every frame while the
        // meter shows an even unit below 11, i.e. 10, 8, 6, 4, 2 or 0.
        if (GameResources.gameMode == 0 && GameResources.vibrationEnabled && (meterValue >> 10 & 1) == 0
            && meterValue >> 10 < 11) {
          GameCanvas.vibrate(100);
        }
        // Triggers when the meter is 0 or less and the level is mode 0, a bonus level, or out of
        // lives. A bonus level then counts as won through state 12; otherwise the player gets
        // event -1.
        if (meterValue <= 0 && (GameResources.gameMode == 0 || isBonusLevel || lives <= 0)) {
          if (isBonusLevel) {
            setState((byte) 12);
          } else {
            Actor.player.handleEvent(-1, null);
          }
        }
        Actor.updateAll(delta);
        break;
      }
      case 2:
        processInput(delta);
        break;
      // Keys 2 and 5 scroll left and right, 1 and 6 up and down, only when the map is larger than
      // the clip. The speed is 128 per 1024 ms, so a 16 ms frame moves 16 * 128 >> 10 = 2 pixels.
      case 3:
        if (mapWidth > clipCols) {
          if (inputKey == 2) {
            scrollX -= delta * 128 >> 10;
          } else if (inputKey == 5) {
            scrollX += delta * 128 >> 10;
          }
        }
        if (scrollX > mapPixelWidth - clipPixelWidth + 2) {
          scrollX = mapPixelWidth - clipPixelWidth + 2;
        }
        if (scrollX < 0) {
          scrollX = 0;
        }
        if (mapHeight > clipRows) {
          if (inputKey == 1) {
            scrollY -= delta * 128 >> 10;
          } else if (inputKey == 6) {
            scrollY += delta * 128 >> 10;
          }
        }
        if (scrollY > mapPixelHeight - clipPixelHeight + 2) {
          scrollY = mapPixelHeight - clipPixelHeight + 2;
        }
        if (scrollY < 0) {
          scrollY = 0;
        }
        // Only key 32 or 128 closes the map, returning to the state saved by setState.
        if (inputKey != 32 && inputKey != 128) {
          break;
        }
        inputKey = 0;
        subState = defaultSubState;
        currentState = defaultState;
        break;
      // Bit 8 marks the intro as seen and reloads the level through state 16.
      case 8:
        if ((inputKey & 8) != 0) {
          inputKey &= ~8;
          GameResources.introSeen = true;
          setState((byte) 16);
        }
        break;
      case 9:
        if (!consumeCancel()) {
          addCharge(delta);
          Actor.updateAll(delta);
        }
        break;
      // Respawn: substate 1 lifts the player 40 units per millisecond while the bars grow, then
      // moves the camera from the death point to the spawn tile. Substate 2 follows that move and
      // places the player; substate 3 shrinks the bars and resumes play with 8000 of shield.
      // Substate 4, set when no time or lives remain, leads to the failure popup after 500 ms.
      case 10:
        if (!consumeCancel()) {
          switch (subState) {
            case 1:
              Actor.player.py -= delta * 40;
              Actor.player.syncFromPixels();
              addCharge(delta);
              // The player must rise above the top of the view plus the bar height before the
              // camera move starts.
              if (Actor.player.y < viewOffsetY + (chargeLevel >> 10)) {
                subState = 2;
                // spawnCol * 36 + 18 is the centre of the spawn tile, shifted into fixed point; a
                // zero duration lets startMove derive it from the distance.
                startMove(originX, originY, spawnCol * 36 + 18 << 10, spawnRow * 36 + 18 << 10, 0L, false);
                waitTime = 0;
                Actor.player.enabled = false;
              }
              break;
            case 2:
              if (advanceMove(delta)) {
                Actor.player.col = spawnCol;
                Actor.player.row = spawnRow;
                Actor.player.snapToTile();
                Actor.player.animTimer = 0;
                finishedB = false;
                subState = 3;
                followingPath = false;
                break;
              }
              Actor.player.px = (int) curX;
              Actor.player.py = (int) curY;
              Actor.player.syncFromPixels();
              break;
            case 3:
              drainCharge(delta);
              if (finishedB) {
                // A respawn after event -3 shows the blinking message for 4000 ms.
                if (Actor.lastEvent == -3) {
                  flashTimer = 4000;
                }
                Actor.player.state = 0;
                Actor.player.spriteIndex = 16;
                setState(keysCollected ? (byte) 7 : (byte) 1);
                Actor.player.enabled = true;
                Actor.shield = 8000;
              }
              break;
            case 4:
              // meterValue is reused as a 500 ms timer here and set to -1 before the failure
              // popup.
              if ((meterValue += delta) > 500) {
                meterValue = -1;
                setState((byte) 13);
              }
              break;
            default:
              break;
          }
          Actor.updateAll(delta);
        }
        break;
      // Trip home after the keys: substate 1 moves the camera to the home tile while the bars
      // grow, then opens the door. Substate 2 waits for itemSprites sequence 9 to finish against
      // waitTime. Substate 3 pans back to the player and, once the bars have shrunk, enters state
      // 7 when there is a chaser or 1 otherwise.
      case 11:
        if (!consumeCancel()) {
          switch (subState) {
            case 1:
              addCharge(delta);
              if (advanceMove(delta)) {
                doorOpen = true;
                subState = 2;
              }
              break;
            case 2:
              if (sequenceDone(itemSprites, 9, waitTime)) {
                subState = 3;
                // 18432 is 18 << 10, half a tile right of the player, the same point other camera
                // moves start from.
                startMove(targetX, targetY, Actor.player.px + 18432, Actor.player.py, 0L, true);
                // 32800 is 0x8020: home type 32 with bit 15, so the home cell shows on the
                // minimap.
                tiles[homeCol][homeRow] = 32800;
                doorState = 10;
                break;
              }
              doorState = 9;
              break;
            case 3:
              if (advanceMove(delta)) {
                followingPath = false;
                // On a first-time level 0 the next intro message is shown once the camera is back.
                if (GameResources.currentLevel == 0 && !GameResources.introSeen) {
                  startIntroPhase((byte) 2);
                }
                if (drainCharge(delta)) {
                  if (Actor.chaser != null) {
                    if (Actor.chaser.animSet == null) {
                      Actor.clearTargets();
                      // The chaser's sprite is loaded on demand when home is reached with it
                      // still unset, and only then does it become active.
                      tomSprite = new SpriteSheet("TOM0", GameResources.loadRawImage("TOM0", -1));
                      Actor.chaser.animSet = tomSprite;
                      Actor.chaser.active = true;
                    }
                    setState((byte) 7);
                  } else {
                    setState((byte) 1);
                  }
                  moveCountdown = moveBudget;
                }
              }
              break;
            default:
              break;
          }
          Actor.updateAll(delta);
        }
        break;
      case 12:
        setState((byte) 13);
        break;
      // The popup grows to its target size over 1000 ms. When done, the music is replaced by sound
      // 7 after a win or 6 after a failure, and the state moves to the tally (14) or to the
      // failure menu (30).
      case 13: {
        if (popupDone) {
          GameResources.stopSound();
          musicTrack = -1;
          if (GameResources.soundEnabled) {
            if (levelComplete) {
              GameResources.queueSound(7, false);
            } else {
              GameResources.queueSound(6, false);
            }
          }
          if (levelComplete) {
            setState((byte) 14);
            break;
          }
          setState((byte) 30);
          break;
        }
        popupProgress += delta << 1;
        int targetWidth = GameResources.screenWidth - GameResources.panelInset;
        if (!levelComplete) {
          targetWidth = GameResources.screenWidth - 18;
        }
        // The level-complete popup has extra rows for the time bonus, the mode 1 target and the level 5
        // hint, which needs 2 rows.
        int rows = !levelComplete ? 3
            : 6 + (mapScore == 0 ? 1 : 0) + (GameResources.gameMode == 1 ? 1 : 0)
                + (GameResources.currentLevel == 5 && !GameResources.bonusHintShown ? 2 : 1);
        int targetHeight = GameResources.lineHeight * rows + GameResources.headerHeight * (levelComplete ? 1 : 2);
        popupWidth = targetWidth * popupProgress / 2000;
        popupHeight = targetHeight * popupProgress / 2000;
        // Growth stops as soon as either size reaches its target, and both are then set to the
        // exact target.
        if (popupWidth < targetWidth && popupHeight < targetHeight) {
          break;
        }
        popupDone = true;
        popupWidth = targetWidth;
        popupHeight = targetHeight;
        break;
      }
      // After 1 s, each frame with no key held moves 5 points into the score: first bonusPoints
      // one at a time, then bonusCounter when the map was cleared, then the meter 5 units at a
      // time. A key press pays the next remaining part in one go, and once all is paid picks what
      // follows. After a failure, waiting leads to state 23 and a key restarts through state 24.
      case 14:
        if (waitTime >= 1000) {
          if (inputKey == 0 && GameCanvas.heldKey == 0) {
            if (levelComplete) {
              if (bonusPoints > 0) {
                bonusPoints--;
                GameResources.score += 5;
                break;
              }
              if (bonusCounter > 0 && mapScore == 0 && levelComplete) {
                bonusCounter -= 5;
                GameResources.score += 5;
                break;
              }
              // The meter is settled when it is 0 in mode 0 or a bonus level, full at maxMeter in
              // mode 1, and always in mode 2 outside bonus levels.
              if ((GameResources.gameMode != 0 && !isBonusLevel || meterValue <= 0)
                  && (GameResources.gameMode != 1 || isBonusLevel || meterValue >= maxMeter)) {
                break;
              }
              // Outside mode 0 the meter counted elapsed time, so it is filled up to maxMeter;
              // otherwise the remaining time is drained to 0. 5120 is 5 << 10, so a meter of 12
              // units takes three frames.
              if (GameResources.gameMode != 0 && !isBonusLevel) {
                meterValue += 5120;
                GameResources.score += 5;
                if (meterValue > maxMeter) {
                  meterValue = maxMeter;
                }
                break;
              }
              meterValue -= 5120;
              GameResources.score += 5;
              if (meterValue < 0) {
                meterValue = 0;
              }
              break;
            }
            if ((idleTimer -= delta) <= 0) {
              idleTimer = 0;
              setState((byte) 23);
            }
            break;
          }
          if (levelComplete) {
            if (bonusPoints > 0) {
              GameResources.score += bonusPoints * 5;
              bonusPoints = 0;
            } else if (bonusCounter > 0 && mapScore == 0 && levelComplete) {
              GameResources.score += bonusCounter;
              bonusCounter = 0;
            } else if ((GameResources.gameMode != 0 && !isBonusLevel || meterValue <= 0)
                && (GameResources.gameMode != 1 || isBonusLevel || meterValue >= maxMeter)) {
              if (levelComplete) {
                // Levels 5, 11 and 17 end a chapter: they show the briefing or offer the bonus
                // level instead of just moving to the next level.
                if (GameResources.gameMode == 2 && GameResources.currentLevel + 1 >= GameResources.highestLevel) {
                  setState((byte) 17);
                } else if (GameResources.currentLevel != 5 && GameResources.currentLevel != 11
                    && GameResources.currentLevel != 17) {
                  // Any collectible left on the map clears allCollected for the rest of the
                  // chapter.
                  if (mapScore > 0) {
                    GameResources.allCollected = false;
                  }
                  isBonusLevel = false;
                  GameResources.currentLevel++;
                  setState((byte) 16);
                } else if (GameResources.currentLevel != 17 && !isBonusLevel) {
                  GameResources.bonusHintShown = true;
                  if (mapScore == 0 && GameResources.allCollected) {
                    isBonusLevel = true;
                    setState((byte) 16);
                  } else {
                    GameResources.allCollected = true;
                    transitionPending = true;
                    subPhase = 0;
                    currentState = 16;
                  }
                } else {
                  transitionPending = true;
                  subPhase = 0;
                  currentState = 16;
                }
              }
            } else if (GameResources.gameMode != 0 && !isBonusLevel) {
              // Pays the rest at once; the shift binds after the subtraction, so 20 unused units
              // add 20 points.
              GameResources.score += maxMeter - meterValue >> 10;
              meterValue = maxMeter;
            } else {
              GameResources.score += meterValue >> 10;
              meterValue = 0;
            }
          } else {
            setState((byte) 24);
          }
          inputKey &= ~8;
          inputKey &= ~0x20;
        }
        break;
      // Substate 1 raises the panel by moveSpeed per millisecond until it is above bottomY,
      // substate 3 lowers it until it is off screen, then the pending state follows. At 90 per ms
      // a 100-pixel slide takes about 1138 ms.
      case 15:
        switch (subState) {
          case 1:
            if (panelY < bottomY << 10) {
              finishedA = true;
              setState(pendingState);
              break;
            }
            panelStep = delta * moveSpeed;
            panelY -= panelStep;
            break;
          case 3:
            if (panelY > GameResources.screenHeight + 2 << 10) {
              finishedB = true;
              setState(pendingState);
              break;
            }
            panelStep = delta * moveSpeed;
            panelY += panelStep;
            break;
          default:
            break;
        }
        break;
      // With transitionPending, the level data is dropped and the briefing sheet for level 5, 11
      // or 17 is loaded before state 18 shows it; a sheet already held is dropped instead.
      case 16: {
        if (transitionPending) {
          try {
            if (briefingSprite == null) {
              clearMapData();
              tomIdleSprite = null;
              tomSprite = null;
              if (GameResources.currentLevel == 5) {
                briefingSprite = new SpriteSheet("BRI0", GameResources.loadRawImage("BRI0", 0));
              } else if (GameResources.currentLevel == 11) {
                briefingSprite = new SpriteSheet("BRI1", GameResources.loadRawImage("BRI1", 0));
              } else if (GameResources.currentLevel == 17) {
                briefingSprite = new SpriteSheet("BRI2", GameResources.loadRawImage("BRI2", 0));
                GameResources.queueSound(7, false);
              } else {
                briefingSprite = null;
              }
            } else {
              briefingSprite = null;
            }
          } catch (Exception e) {
          }
          transitionPending = false;
          setState((byte) 18);
          break;
        }
        // level loading runs one step per frame
        try {
          // Only some steps do work; the others are empty frames that still advance the progress
          // bar.
          switch (subPhase) {
            case 1: {
              // Levels 6 and 12 start a new level group, so both trap sheets are reloaded.
              if (GameResources.currentLevel == 6 || GameResources.currentLevel == 12) {
                trapDecor = null;
                trapSprite = null;
              }
              // The name indexes match the resData indexes read in later steps: 1 ICAT, 2 CHES, 6
              // TRPC, 7 the trap decor of the group, 8 ITEM, 9 HERO, 10 EFXS and 12 TOM0; a null
              // entry is a sheet already held.
              String[] names = new String[14];
              briefingSprite = null;
              if (catalogIcons == null) {
                names[1] = "ICAT";
              } else {
                names[1] = null;
              }
              if (chestSprites == null) {
                names[2] = "CHES";
              } else {
                names[2] = null;
              }
              if (trapDecor == null) {
                names[7] = "TRP" + GameResources.currentLevel / 6;
              }
              if (tomSprite == null || tomIdleSprite == null) {
                names[12] = "TOM0";
              }
              if (trapSprite == null) {
                names[6] = "TRPC";
                names[8] = "ITEM";
                names[9] = "HERO";
                names[10] = "EFXS";
              }
              // When no sheet is needed the names array is dropped and null is passed. A null
              // result sets subPhase to 7, and the increment below makes the next step 8.
              int found = 0;
              for (int i = 0; i < names.length; i++) {
                if (names[i] != null) {
                  found = 10;
                }
              }
              if (found != 10) {
                for (int i = 0; i < names.length; i++) {
                  names[i] = null;
                }
                names = null;
              }
              for (int i = 0; resData != null && i < resData.length; i++) {
                resData[i] = null;
              }
              resData = null;
              clearMapData();
              resData = GameResources.loadPngImages(names);
              if (resData == null) {
                subPhase = 7;
              }
              break;
            }
            // Builds five recoloured chest sheets from one PNG, so chestSprites[k] uses recolour k
            // - 1; key items and HUD slots index this array.
            case 4:
              if (chestSprites == null) {
                chestSprites = new SpriteSheet[5];
                for (int i = -1; i < 4; i++) {
                  byte[] data = GameResources.recolorPng(resData[2], i);
                  chestSprites[i + 1] = new SpriteSheet("CHES", Image.createImage(data, 0, data.length));
                }
              }
              break;
            // With trap decor already loaded, subPhase jumps to 24, so the next step is 25 and
            // steps 9 to 24 are skipped.
            case 8:
              if (trapDecor != null) {
                subPhase = 24;
              }
              if (trapDecor == null) {
                byte[] data = GameResources.recolorPng(resData[7], -1);
                trapDecor = new SpriteSheet("TRP" + GameResources.currentLevel / 6,
                    Image.createImage(data, 0, data.length));
              }
              break;
            // Three recoloured catalog icon sheets; drawRadar and the intro tour pick among them.
            case 9:
              if (catalogIcons == null) {
                catalogIcons = new SpriteSheet[3];
                for (int i = -1; i < 2; i++) {
                  byte[] data = GameResources.recolorPng(resData[1], i);
                  catalogIcons[i + 1] = new SpriteSheet("ICAT", Image.createImage(data, 0, data.length));
                }
              }
              break;
            case 10: {
              byte[] data = GameResources.recolorPng(resData[6], -1);
              trapSprite = new SpriteSheet("TRPC", Image.createImage(data, 0, data.length));
              break;
            }
            case 11: {
              byte[] data = GameResources.recolorPng(resData[8], -1);
              itemSprites = new SpriteSheet("ITEM", Image.createImage(data, 0, data.length));
              break;
            }
            case 12:
              // Hands this screen to Actor before the hero and effect sheets are built.
              Actor.setStage(this);
              break;
            case 13: {
              byte[] data = GameResources.recolorPng(resData[9], -1);
              heroSprite = new SpriteSheet("HERO", Image.createImage(data, 0, data.length));
              break;
            }
            case 14: {
              byte[] data = GameResources.recolorPng(resData[10], -1);
              fxSprites = new SpriteSheet("EFXS", Image.createImage(data, 0, data.length));
              break;
            }
            // Level 0 keeps a plain TOM0 sheet as tomSprite, while later levels drop it and hold
            // the recolour 0 copy in tomIdleSprite; state 11 loads tomSprite again on demand.
            case 26: {
              if (GameResources.currentLevel == 0) {
                if (tomSprite == null) {
                  byte[] data = GameResources.recolorPng(resData[12], -1);
                  tomSprite = new SpriteSheet("TOM0", Image.createImage(data, 0, data.length));
                }
                break;
              }
              tomSprite = null;
              break;
            }
            case 27:
              if (GameResources.currentLevel > 0) {
                if (tomIdleSprite == null) {
                  byte[] data = GameResources.recolorPng(resData[12], 0);
                  tomIdleSprite = new SpriteSheet("TOM0", Image.createImage(data, 0, data.length));
                }
                break;
              }
              tomIdleSprite = null;
              break;
            case 28:
              // The raw PNG bytes are freed once every sheet is built; the music cycles through
              // tracks 2, 3 and 4 by level.
              for (int i = 0; resData != null && i < resData.length; i++) {
                resData[i] = null;
              }
              resData = null;
              musicTrack = 2 + GameResources.currentLevel % 3;
              break;
            case 29:
              if (isBonusLevel) {
                // Bonus levels are stored after the 18 main levels: levels 0..9 use record 18 and
                // levels 10..17 use 19.
                loadLevel(18 + GameResources.currentLevel / 10);
                break;
              }
              loadLevel(GameResources.currentLevel);
              break;
            // Per-level reset runs after the map is read, because worldWidth needs mapWidth and
            // the meter needs maxMeter from loadLevel.
            case 30: {
              GameResources.stringWidth(totalScore > 99 ? "x 999/999  " : "x 99/99  ");
              GameResources.stopSound();
              resetSlide();
              Actor.shield = 0;
              bonusPoints = 0;
              keysCollected = false;
              markAllSeen();
              followingPath = false;
              finishedB = false;
              worldWidth = mapWidth * 36;
              worldHeight = mapHeight * 36;
              boostTimer = 0;
              stunTimer = 0;
              doorOpen = false;
              doorState = 9;
              doorFrame = 0;
              doorTimer = 0;
              levelComplete = false;
              pendingAction = -1;
              Actor.target = null;
              pickupCount = 0;
              flashTimer = 0;
              // Counting modes start the meter at 0 with the saved lives; mode 0 and bonus levels
              // start it at maxMeter, and mode 0 has no lives outside bonus levels.
              if (GameResources.gameMode != 0 && !isBonusLevel) {
                meterValue = 0;
                lives = GameResources.savedLives;
              } else {
                if (!isBonusLevel) {
                  lives = 0;
                }
                meterValue = maxMeter;
              }
              // Slots 2 and 3 hold 10 at difficulty 0, where only two keys are needed, so they are
              // not drawn.
              slotItems[0] = 4;
              slotItems[1] = 4;
              slotItems[2] = (byte) (GameResources.difficulty == 0 ? 10 : 4);
              slotItems[3] = (byte) (GameResources.difficulty == 0 ? 10 : 4);
              phaseTimer = 0L;
              bonusCounter = 500;
              break;
            }
            // Progress is saved with the score at the start of every level.
            case 31:
              saveProgress(true);
              break;
            case 32:
              // A first-time level 0 starts without music until the intro ends.
              if (GameResources.currentLevel == 0 && !GameResources.introSeen) {
                break;
              }
              GameResources.queueSound(musicTrack, true);
              break;
            // Also picks the background colour by level group.
            case 34:
              enterStage();
              initCurtain();
              if (GameResources.currentLevel > 5 && GameResources.currentLevel != 18) {
                if (GameResources.currentLevel > 11 && GameResources.currentLevel != 18) {
                  themeColor = 8213042;
                  break;
                }
                themeColor = 3633739;
                break;
              }
              themeColor = 6908325;
              break;
            default:
              break;
          }
        } catch (Exception e) {
        }
        // Every frame moves on one step, even after a caught exception; enterStage in step 34
        // changes the state, which ends loading.
        subPhase++;
        break;
      }
      // Keys 8, 32 or 128 end the session through exitLevel without saving progress and as a
      // returning player.
      case 17:
      case 23:
        if ((inputKey & 8) == 0 && (inputKey & 0x20) == 0 && (inputKey & 0x80) == 0) {
          break;
        }
        inputKey &= ~8;
        inputKey &= ~0x20;
        inputKey &= ~0x80;
        exitLevel(false, true);
        break;
      // Confirming after level 17 marks the game complete and exits with a save; otherwise the
      // next level loads.
      case 18:
        if ((inputKey & 8) == 0 && (inputKey & 0x20) == 0) {
          break;
        }
        inputKey &= ~8;
        inputKey &= ~0x20;
        if (GameResources.currentLevel == 17) {
          GameResources.gameCompleted = true;
          GameResources.hasProgress = true;
          exitLevel(true, true);
          break;
        }
        GameResources.currentLevel++;
        isBonusLevel = false;
        setState((byte) 16);
        break;
      case 19:
        if ((inputKey & 8) == 0 && (inputKey & 0x20) == 0) {
          break;
        }
        inputKey &= ~8;
        inputKey &= ~0x20;
        GameResources.currentLevel++;
        isBonusLevel = false;
        setState((byte) 16);
        break;
      // Phase 2 waits 750 ms, slides the panel in through state 15 (which comes back here with
      // finishedA set), then shows message screenCode. A plain tap moves to the next message and
      // starts the camera tour (phase 4); key 128, or messages 87 and 88, slide the panel out and
      // start play.
      case 20: {
        switch (phase) {
          case 2:
            if (phaseTimer < 750L) {
              phaseTimer += (long) delta;
              break;
            }
            if (!finishedA) {
              pendingState = 20;
              subState = 1;
              setState((byte) 15);
              resetSlide();
              Actor.player.setState(0);
              Actor.updateAll(delta);
              break;
            }
            textReady = true;
            if (consumeTap()) {
              if (inputKey != 128 && screenCode != 87 && screenCode != 88) {
                phase = 4;
                // After the first message the next depends on mode and difficulty: 85 in mode 0,
                // 84 at difficulty 0, otherwise 83; later messages count up.
                if (screenCode == 82) {
                  if (GameResources.gameMode == 0) {
                    screenCode = 85;
                  } else if (GameResources.difficulty == 0) {
                    screenCode = 84;
                  } else {
                    screenCode = 83;
                  }
                } else {
                  screenCode++;
                }
                startPathMove();
                break;
              }
              // Skipping from the first message sets 86.
              if (screenCode == 82) {
                screenCode = 86;
              }
              pendingState = keysCollected ? (byte) 7 : (byte) 1;
              subState = 3;
              setState((byte) 15);
              stepIndex = -1;
              followingPath = false;
            }
            break;
          // Moves the camera through the item cells in turn and then back beside the player while
          // the message scrolls; key 128 sets stepIndex to the last item so the tour ends sooner.
          case 4: {
            if (inputKey == 128) {
              stepIndex = (byte) (itemTotal - 1);
              slideDone = true;
            }
            // icon depends on how far the path has come towards the chaser
            if (screenCode == 86) {
              // The icon zone compares the distance still to cover against thirds of the
              // player-to-chaser distance.
              int total = Actor.player.distanceTo(Actor.chaser);
              int remaining = GameResources.distance((int) (curX >> 10), (int) (curY >> 10), Actor.chaser.x,
                  Actor.chaser.y);
              // Example: with the player 300 pixels from the chaser, under 100 still to cover
              // picks icon 0, under 200 icon 1, otherwise icon 2.
              int zone = 2;
              if (remaining < total / 3) {
                zone = 0;
              } else if (remaining < (total << 1) / 3) {
                zone = 1;
              }
              GameResources.setIconSprite(catalogIcons[zone]);
            }
            consumeTap();
            if (!advanceMove(delta) && inputKey != 128) {
              break;
            }
            // When the tour and the text are done, messages 83..88 slide out into play and mark
            // the intro as seen. screenCode then moves on: up to 85 it becomes 86, otherwise 87 at
            // difficulty 2 or 88.
            if (stepIndex >= itemTotal) {
              if (slideDone) {
                phaseTimer = 0L;
                resetSlide();
                if (screenCode > 82 && screenCode <= 88) {
                  pendingState = keysCollected ? (byte) 7 : (byte) 1;
                  GameResources.introSeen = true;
                  subState = 3;
                  setState((byte) 15);
                  stepIndex = -1;
                  followingPath = false;
                }
                if (screenCode <= 85) {
                  screenCode = 86;
                  break;
                }
                if (GameResources.difficulty == 2) {
                  screenCode = 87;
                  break;
                }
                screenCode = 88;
              }
              break;
            }
            int fromX = (int) curX;
            int fromY = (int) curY;
            int toX;
            int toY;
            // After the last item the camera heads back to half a tile right of the player.
            if (++stepIndex == itemTotal) {
              toX = Actor.player.px + 18432;
              toY = Actor.player.py;
            } else {
              // The cell index splits into column (index % mapWidth) and row (index / mapWidth),
              // then into the fixed-point top-left corner of the tile.
              toX = itemCells[stepIndex] % mapWidth * 36 << 10;
              toY = itemCells[stepIndex] / mapWidth * 36 << 10;
            }
            startMove(fromX, fromY, toX, toY, 0L, true);
            break;
          }
          default:
            break;
        }
        introTimer += delta;
        break;
      }
      // Curtain: substate 0 slides the 20 stripes left, marking each finished at -1 once its next
      // step would reach x 0. When all are done, substate 1 gives them negative speeds and moves
      // them further left until they pass -stripeLimit pixels, then play resumes and every kind 1
      // actor gets state 31.
      case 25: {
        addCharge(delta);
        switch (subState) {
          case 0:
          case 1: {
            int completed = 0;
            for (int i = 0; i < 20; i++) {
              // spd is the speed with 8 bits dropped; stripeSpeed shrinks by the same step as
              // stripeX, so each stripe slows as it closes.
              int spd = stripeSpeed[i] >> 8;
              if (subState == 0) {
                if (stripeX[i] - delta * spd >> 10 > 0) {
                  stripeX[i] -= delta * spd;
                  stripeSpeed[i] -= delta * spd;
                } else {
                  stripeX[i] = -1;
                  stripeSpeed[i] = -1;
                  completed++;
                }
              } else if (stripeX[i] >> 10 > -stripeLimit) {
                stripeX[i] += delta * spd;
                stripeSpeed[i] += delta * spd;
              } else {
                stripeX[i] = -stripeLimit << 10;
                completed++;
              }
            }
            if (completed >= 20) {
              if (subState == 0) {
                subState = 1;
                for (int i = 0; i < 20; i++) {
                  // Stripe i opens at speed -5 * (i + 1) << 10, so lower stripes speed up faster.
                  stripeSpeed[i] = -(i + 1) * 20 / 4 << 10;
                }
              } else {
                setState(keysCollected ? (byte) 7 : (byte) 1);
                for (int k = 0; k < Actor.actors.length; k++) {
                  if (Actor.actors[k].kind == 1) {
                    Actor.actors[k].setState(31);
                  }
                }
              }
            }
            break;
          }
          default:
            break;
        }
        break;
      }
      // Follows the teleport camera move, then resumes play and warps the player.
      case 26:
        if (advanceMove(delta)) {
          setState(keysCollected ? (byte) 7 : (byte) 1);
          Actor.player.warpToTile();
          followingPath = false;
        }
        Actor.updateAll(delta);
        break;
      case 30:
        processInput(delta);
        break;
      default:
        break;
    }

    // Runs after the state branch, so the camera uses the positions just updated.
    if (Actor.player != null) {
      if (followingPath) {
        focusX = (int) (curX >> 10);
        focusY = (int) (curY >> 10);
      } else {
        focusX = Actor.player.x;
        focusY = Actor.player.y;
      }

      // camera position (focus - half screen = top-left corner)
      viewOffsetX = focusX - GameResources.centerX;
      viewOffsetY = focusY - GameResources.centerY;

      // clamp camera so it doesn't scroll past the world edges
      int maxRight = worldWidth - GameResources.screenWidth - 1;
      if (viewOffsetX <= 0) {
        viewOffsetX = 0;
      } else if (viewOffsetX > maxRight) {
        viewOffsetX = maxRight;
      }
      int maxDown = worldHeight - GameResources.screenHeight - 1;
      if (viewOffsetY <= 0) {
        viewOffsetY = 0;
      } else if (viewOffsetY > maxDown) {
        viewOffsetY = maxDown;
      }

      // tile-grid indices and sub-tile pixel offset
      tileOffsetX = viewOffsetX % 36;
      tileOffsetY = viewOffsetY % 36;
      tileIndexX = viewOffsetX / 36;
      tileIndexY = viewOffsetY / 36;
      // The window is one tile wider and two taller than the screen count so partly visible edge
      // tiles are drawn, capped at the map size.
      tileEndIndexX = tileIndexX + viewTilesWide + 1;
      tileEndIndexY = tileIndexY + viewTilesHigh + 2;
      if (tileEndIndexX > mapWidth) {
        tileEndIndexX = mapWidth;
      }
      if (tileEndIndexY > mapHeight) {
        tileEndIndexY = mapHeight;
      }
      drawOriginX = -tileOffsetX;
      drawOriginY = -tileOffsetY;

      // the painter scans from right to left: first cell drawn at the scan end
      drawStartX = (tileEndIndexX - tileIndexX - 1) * 36 - tileOffsetX;
    }
  }

  /**
   * Sets the intro phase and slides the text panel in through state 15, which returns to state 20;
   * textReady lets paint draw the banner at once.
   */
  public static void startIntroPhase(byte nextPhase) {
    textReady = true;
    phase = nextPhase;
    pendingState = 20;
    subState = 1;
    setState((byte) 15);
  }

  /**
   * Stores the anchor row for the hint text and restarts hintTimer, and also marks every hint as
   * seen.
   */
  public static void setScrollTarget(int ignored, int scrollTargetRow) {
    GameScreen.scrollTargetRow = scrollTargetRow;
    hintTimer = 0;
    markAllSeen();
  }

  /** Applies the item picked up once its fly-in has finished (or at once when forced). */
  public static final void applyPendingAction(int delta, boolean force) {
    // With force the effect applies at once; startMove relies on this before replacing the shared
    // motion.
    if (advanceMove(delta) || force) {
      switch (pendingAction) {
        case 3:
          // Item 3 adds 10000 meter units (about 9.8 whole units), item 4 a life and item 5 ten
          // bonus points.
          meterValue += 10000;
          break;
        case 4:
          lives++;
          break;
        case 5:
          bonusPoints += 10;
          break;
        default:
          break;
      }
      if (pendingAction >= 10) {
        // Key items push the earlier slots one place right and put the new chest index in slot 0.
        for (int i = pickupCount; i > 0; i--) {
          slotItems[i] = slotItems[i - 1];
        }
        slotItems[0] = (byte) (pendingAction - 10);
        // Collecting 2 keys (difficulty 0) or 4 (otherwise) starts the trip home.
        if (++pickupCount == (GameResources.difficulty == 0 ? 2 : 4)) {
          keysCollected = true;
          pendingAction = -1;
          setState((byte) 11);
        }
      }
      pendingAction = -1;
    }
  }

  /**
   * Handles the pause menu (state 2) and the failure menu (state 30): keys 6 and 1 move the
   * selection down and up with wrap-around, bit 8 or 32 activates the entry, and 128 backs out.
   * Substate 2 is a scrolling help page instead of a list. The menu is rebuilt whenever the
   * substate changes.
   */
  private void processInput(int delta) {
    if (subState == 2) {
      if (inputKey == 128) {
        setState((byte) 2);
        inputKey = 0;
      }
      if (inputKey == 32) {
        // Key 32 pauses or resumes the help auto-scroll.
        if (helpScrollSpeed != 0) {
          helpScrollSpeed = 0;
        } else {
          helpScrollSpeed = 5;
        }
        inputKey = 0;
      }
      // Holding 8 or 6 adds twice the speed again, so the text scrolls three times as fast.
      helpScroll += delta * helpScrollSpeed;
      if (inputKey == 8 || inputKey == 6) {
        helpScroll += delta * helpScrollSpeed << 1;
      }
      return;
    }
    byte lastSubState = subState;
    if (inputKey == 6) {
      menuSelected = menuSelected < menuCount - 1 ? menuSelected + 1 : 0;
    } else if (inputKey == 1) {
      menuSelected = menuSelected > 0 ? menuSelected - 1 : menuCount - 1;
    } else if ((inputKey & 8) == 0 && inputKey != 32) {
      // 128 goes back from a submenu (1..4) to the main list, or from the main list to the saved
      // state; it does nothing on the result screens.
      if (inputKey == 128 && currentState != 13 && currentState != 14 && currentState != 30) {
        if (subState >= 1 && subState <= 4) {
          subState = 0;
        } else {
          subState = defaultSubState;
          currentState = defaultState;
        }
      }
    } else {
      switch (subState) {
        case 0:
          // Entries are string ids: 50 returns to play, 55 opens substate 4, 15 the options (3),
          // 70 the help (2), 42 substate 1, and 27 or 28 toggles the sound.
          if (menuItems[menuSelected] == 50) {
            currentState = defaultState;
            subState = defaultSubState;
            break;
          }
          if (menuItems[menuSelected] == 55) {
            subState = 4;
            break;
          }
          if (menuItems[menuSelected] == 15) {
            subState = 3;
            break;
          }
          if (menuItems[menuSelected] != 28 && menuItems[menuSelected] != 27) {
            if (menuItems[menuSelected] == 70) {
              subState = 2;
              break;
            }
            if (menuItems[menuSelected] == 42) {
              subState = 1;
            }
            break;
          }
          toggleMusic();
          break;
        case 1:
          // In substate 1, 40 and 36 exit while saving progress and 41 exits without; any other
          // entry returns to the main list.
          if (menuItems[menuSelected] == 40) {
            exitLevel(true, false);
            break;
          }
          if (menuItems[menuSelected] == 41) {
            exitLevel(false, false);
            break;
          }
          if (menuItems[menuSelected] == 36) {
            exitLevel(true, false);
            break;
          }
          subState = 0;
          break;
        case 3:
          // Options: 27 or 28 toggles the sound and 29 or 30 the vibration, each stored at once;
          // turning vibration on gives a 400 ms test buzz.
          if (menuItems[menuSelected] != 28 && menuItems[menuSelected] != 27) {
            if (menuItems[menuSelected] != 30 && menuItems[menuSelected] != 29) {
              break;
            }
            GameResources.vibrationEnabled = !GameResources.vibrationEnabled;
            GameResources.syncRecords(true);
            menuItems[menuSelected] = GameResources.vibrationEnabled ? 29 : 30;
            if (GameResources.vibrationEnabled) {
              GameCanvas.vibrate(400);
            }
            break;
          }
          toggleMusic();
          break;
        // Entry 36 restarts through state 24; otherwise the failure menu exits and the pause menu
        // returns to its main list.
        case 4:
          if (menuItems[menuSelected] == 36) {
            setState((byte) 24);
            break;
          }
          if (currentState != 2) {
            exitLevel(false, true);
            break;
          }
          subState = 0;
          break;
        default:
          break;
      }
    }
    inputKey = 0;
    if (lastSubState != subState) {
      buildMenu((byte) 2);
    }
  }

  /**
   * Stops the track before muting, stores the setting, restarts the current track when sound comes
   * back unless musicTrack is -1, and relabels the entry 27 when enabled or 28 otherwise.
   */
  private static void toggleMusic() {
    if (GameResources.soundEnabled) {
      GameResources.stopSound();
    }
    GameResources.soundEnabled = !GameResources.soundEnabled;
    GameResources.syncRecords(true);
    if (GameResources.soundEnabled && musicTrack != -1) {
      GameResources.queueSound(musicTrack, true);
    }
    menuItems[menuSelected] = GameResources.soundEnabled ? 27 : 28;
  }

  /**
   * Ends a boost: the player gets heroSprite back, Actor.speed returns to 81 and all five trail
   * copies are hidden.
   */
  public static void endBoost() {
    Actor.player.animSet = heroSprite;
    boostTimer = 0;
    Actor.speed = 81;
    for (int i = 0; i < 5; i++) {
      trailActors[i].enabled = false;
    }
  }

  /**
   * Grows the bars by moveSpeed per millisecond until 36864 (36 pixels), then sets finishedA and
   * returns true. The last step can pass the limit, e.g. 36000 plus 16 ms at 90 gives 37440.
   */
  private static boolean addCharge(int delta) {
    if (chargeLevel < 36864) {
      stepAmount = delta * moveSpeed;
      chargeLevel += stepAmount;
      return false;
    }
    finishedA = true;
    return true;
  }

  /**
   * Shrinks the bars by the same step until they reach 0 or below, then sets finishedB and returns
   * true.
   */
  private static boolean drainCharge(int delta) {
    if (chargeLevel > 0) {
      stepAmount = delta * moveSpeed;
      chargeLevel -= stepAmount;
      return false;
    }
    finishedB = true;
    return true;
  }

  /**
   * Starts the intro tour from half a tile right of the player to the first item cell, without
   * clamping. It needs itemCells, which loadLevel fills only on level 0.
   */
  public static void startPathMove() {
    phaseTimer = 0L;
    resetSlide();
    followingPath = true;
    stepIndex = 0;
    int toX = itemCells[stepIndex] % mapWidth * 36 << 10;
    int toY = itemCells[stepIndex] / mapWidth * 36 << 10;
    startMove(Actor.player.px + 18432, Actor.player.py, toX, toY, 0L, false);
  }

  /**
   * Sets the text scroll to slideRows lines in fixed point, e.g. 4 * 12 << 10 = 49152 with
   * 12-pixel lines, and clears slideDone.
   */
  private static void resetSlide() {
    slideOffset = slideRows * GameResources.lineHeight << 10;
    slideDone = false;
  }

  /**
   * Draws the current state. Play-like states draw the map, HUD and radar, add the letterbox
   * overlay in transitions and the flying item icon; the menu and map states draw a panel over a
   * hatched map; other states draw their own screens.
   */
  public final void paint(Graphics g) {
    switch (currentState) {
      case 1:
      case 7:
      case 9:
      case 10:
      case 11:
      case 12:
      case 26: {
        drawMap(g);
        drawHud(g);
        drawRadar(g);
        if (currentState != 1 && currentState != 7 && currentState != 26) {
          drawOverlay(g, true);
        }
        if (pendingAction != -1) {
          if (pendingAction >= 10) {
            // A key flies as its chest sheet, other items as their itemSprites frame, at the
            // current point of the shared motion.
            chestSprites[pendingAction - 10].paintFrame(g, (int) (curX >> 10), (int) (curY >> 10), 0);
            break;
          }
          itemSprites.paintFrame(g, (int) (curX >> 10), (int) (curY >> 10), pendingAction);
        }
        return;
      }
      // State 30 draws the result popup and then falls through to the menu drawing below.
      case 30:
        drawResultPanel(g);
      case 2:
      case 3: {
        // The hatched map is drawn only on the first frame after setState sets dimBackground.
        if (dimBackground) {
          drawMap(g);
          g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
          g.setColor(0);
          for (int y = 0; y < GameResources.screenHeight; y += 2) {
            if (y >= GameResources.screenWidth) {
              g.drawLine(0, y, GameResources.screenWidth, y - GameResources.screenWidth);
            } else {
              g.drawLine(0, y, y, 0);
            }
          }
          for (int x = 1; x < GameResources.screenWidth; x += 2) {
            g.drawLine(x, screenMaxY, screenMaxX, screenSpanY + x);
          }
          dimBackground = false;
        }
        int panelButtons = 5;
        g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        if (currentState != 30) {
          if (currentState == 3) {
            drawWindowFrame(g, boxX, 20, boxWidth, boxHeight);
            g.setColor(16769909);
            g.drawRect(clipX - 1, clipY - 1, clipPixelWidth + 1, clipPixelHeight + 1);
            g.drawRect(clipX - 2, clipY - 2, clipPixelWidth + 3, clipPixelHeight + 3);
            g.setColor(0);
            g.fillRect(clipX, clipY, clipPixelWidth, clipPixelHeight);
            // blink is true for the upper 256 ms of every 512 ms, flashing the arrows that still
            // have room to scroll.
            boolean blink = (int) (frameTime & 0x1ffL) > 255;
            if (mapWidth > clipCols) {
              g.setColor(blink && scrollX > 0 ? 14856716 : 6179331);
              drawArrow(g, 0, clipX - 3 - 2, clipY + (clipPixelHeight + 1 >> 1));
              g.setColor(blink && scrollX < mapPixelWidth - clipPixelWidth ? 14856716 : 6179331);
              drawArrow(g, 1, clipX + clipPixelWidth + 2 + 2, clipY + (clipPixelHeight + 1 >> 1));
            }
            if (mapHeight > clipRows) {
              g.setColor(blink && scrollY > 0 ? 14856716 : 6179331);
              drawArrow(g, 2, clipX + (clipPixelWidth + 1 >> 1), clipY - 3 - 2);
              g.setColor(blink && scrollY < mapPixelHeight - clipPixelHeight ? 14856716 : 6179331);
              drawArrow(g, 3, clipX + (clipPixelWidth + 1 >> 1), clipY + clipPixelHeight + 2 + 2);
            }
            // The visible cell range starts at the scroll in 6-pixel cells and adds one more
            // column or row when part of a cell shows at the far edge; a map smaller than the clip
            // is centred instead.
            tileStartCol = scrollX / 6;
            tileStartRow = scrollY / 6;
            if (mapWidth <= clipCols) {
              tileEndCol = mapWidth - tileStartCol;
            } else if (tileStartCol + clipCols > mapWidth) {
              tileEndCol = tileStartCol + clipCols;
            } else {
              tileEndCol = tileStartCol + clipCols + (tileStartCol + clipCols < mapWidth ? 1 : 0);
            }
            if (mapHeight <= clipRows) {
              tileEndRow = mapHeight - tileStartRow;
            } else if (tileStartRow + clipRows > mapHeight) {
              tileEndRow = tileStartRow + clipRows;
            } else {
              tileEndRow = tileStartRow + clipRows + (tileStartRow + clipRows < mapHeight ? 1 : 0);
            }
            // Example: a 20-column map in a 162-pixel clip is centred (162 - 120) / 2 = 21 pixels
            // in.
            mapDrawX = clipX + (mapWidth <= clipCols ? clipPixelWidth - mapWidth * 6 >> 1 : 1 - scrollX % 6);
            mapDrawY = clipY + (mapHeight <= clipRows ? clipPixelHeight - mapHeight * 6 >> 1 : 1 - scrollY % 6);
            cellDrawX = mapDrawX;
            cellDrawY = mapDrawY;
            g.setClip(clipX + 1, clipY + 1, clipPixelWidth - 2, clipPixelHeight - 2);
            // The range is clamped to the tiles array before the loops index it.
            if (tileEndCol >= tiles.length) {
              tileEndCol = tiles.length;
            }
            if (tileEndRow >= tiles[0].length) {
              tileEndRow = tiles[0].length;
            }
            if (tileStartRow < 0) {
              tileStartRow = 0;
            }
            if (tileStartCol < 0) {
              tileStartCol = 0;
            }
            for (int row = tileStartRow; row < tileEndRow; row++) {
              cellDrawX = mapDrawX;
              for (int col = tileStartCol; col < tileEndCol; col++) {
                cellType = (cellValue = tiles[col][row]) & 0xff;
                // At difficulty 0 every cell is drawn, otherwise only cells with bit 15 set.
                // Blocked cells take the cell colour, with a dot when revealed at difficulty 0;
                // walkable types 1..31 take the wall colour, and home (32) shows a door patch
                // coloured by doorOpen.
                if (GameResources.difficulty == 0 || (cellValue & 0x8000) != 0) {
                  g.setColor(mapCellColors[GameResources.currentLevel / 6]);
                  g.fillRect(cellDrawX, cellDrawY, 6, 6);
                  g.setColor(mapWallColors[GameResources.currentLevel / 6]);
                  if (!isWalkable(cellType, false)) {
                    if (GameResources.difficulty == 0 && (cellValue & 0x8000) != 0) {
                      g.setColor(mapDotColors[GameResources.currentLevel / 6]);
                      g.fillRect(cellDrawX + 2, cellDrawY + 2, 2, 2);
                      g.setColor(mapWallColors[GameResources.currentLevel / 6]);
                    }
                  } else if (cellType >= 1 && cellType <= 31) {
                    g.fillRect(cellDrawX, cellDrawY, 6, 6);
                  } else if (cellType == 32) {
                    g.setColor(mapWallColors[GameResources.currentLevel / 6]);
                    g.fillRect(cellDrawX, cellDrawY, 6, 6);
                    g.setColor(0);
                    g.fillRect(cellDrawX + 1 - 1, cellDrawY + 3 - 1, 5, 4);
                    g.setColor(doorOpen ? 50688 : 16711680);
                    g.fillRect(cellDrawX + 1, cellDrawY + 3, 3, 3);
                  }
                }
                // Marker boxes are drawn whether or not the cell was revealed.
                if (cellType >= 72 && cellType <= 75) {
                  drawBorderBox(g, cellDrawX, cellDrawY, 6, 6, mapMarkerColors[cellType - 72]);
                  g.setColor(mapWallColors[GameResources.currentLevel / 6]);
                }
                cellDrawX += 6;
              }
              cellDrawY += 6;
            }
            // pulse cycles 0, 1, 2 every 384 ms of an 1151 ms period, shrinking the player's box
            // inward.
            int pulse = (int) (frameTime % 1151L) / 384;
            drawBorderBox(g, mapDrawX + (Actor.player.col - tileStartCol) * 6 + pulse,
                mapDrawY + (Actor.player.row - tileStartRow) * 6 + pulse, 6 - (pulse << 1), 6 - (pulse << 1),
                16777215);
            // Legend under the map: the player box, the door colours and the four marker colours,
            // each beside its label string.
            int legendX = clipX + 3;
            int legendY = clipY + clipPixelHeight + 6 - 1 + 2;
            int labelX = legendX + 6 + 1;
            int labelY = legendY - (GameResources.capHeight >> 2);
            GameResources.setFont(GameResources.menuFont);
            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            drawBorderBox(g, legendX, legendY, 6, 6, 16777215);
            GameResources.drawString(g, GameResources.getString(67), labelX, labelY, 0);
            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            legendY += 3;
            drawBorderBox(g, legendX, legendY + 6, 6, 4, 50688);
            drawBorderBox(g, legendX, legendY + 6 + 3, 6, 4, 16711680);
            GameResources.drawString(g, GameResources.getString(68), labelX, labelY + 12, 0);
            int markerLegendX = clipX + (clipPixelWidth >> 1) + 1;
            legendY++;
            int markerLabelX = markerLegendX + 1 + 12;
            labelY += 7;
            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            drawBorderBox(g, markerLegendX, legendY, 6, 6, mapMarkerColors[0]);
            drawBorderBox(g, markerLegendX, legendY + 6, 6, 6, mapMarkerColors[1]);
            drawBorderBox(g, markerLegendX + 6, legendY, 6, 6, mapMarkerColors[2]);
            drawBorderBox(g, markerLegendX + 6, legendY + 6, 6, 6, mapMarkerColors[3]);
            GameResources.drawString(g, GameResources.getString(69), markerLabelX, labelY, 0);
            GameResources.setFont(0);
            GameResources.drawString(g, GameResources.getString(66), GameResources.titleX, 20, 1);
          } else {
            // Pause menu: the moving background, the window, then the help page or the title and
            // entries.
            drawWaves(g, 26511, GameCanvas.uiSprites);
            drawWindowFrame(g, GameResources.panelLeft, menuTop,
                GameResources.screenWidth - GameResources.panelInset, menuHeight);
            GameResources.setFont(0);
            int top = menuTop;
            if (subState == 2) {
              GameResources.drawString(g, GameResources.getString(70), GameResources.titleX, menuTop, 1);
              int textTop = top + GameResources.headerHeight;
              GameResources.setFont(GameResources.menuFont);
              // When drawMessage returns true key 128 is set, which processInput takes as leaving
              // help for the main list.
              if (GameResources.drawMessage(g, GameResources.getString(89), GameResources.panelLeft + 4,
                  textTop + 4, GameResources.screenWidth - GameResources.panelInset - 8,
                  menuHeight - GameResources.headerHeight - 8, helpScroll >> 8, 1)) {
                inputKey = 128;
              }
              panelButtons = helpScrollSpeed != 0 ? 3 : 0;
            } else {
              String title;
              if (isBonusLevel) {
                title = GameResources.getString(24);
              } else {
                title = GameResources.getString(23) + " " + (GameResources.currentLevel + 1);
              }
              GameResources.drawString(g, title, GameResources.centerX, top, 1);
              GameResources.setFont(GameResources.menuFont);
              int y = top + GameResources.lineHeight;
              if (subState == 4 || subState == 1) {
                y += GameResources.lineHeight;
                GameResources.drawString(g, GameResources.getString(56), GameResources.centerX, y, 1);
              }
              if (GameResources.gameMode < 2 && subState == 0) {
                y += GameResources.lineHeight;
                GameResources.drawString(g, GameResources.getString(53) + GameResources.score, GameResources.centerX,
                    y, 1);
              }
              drawMenuItems(g, y + GameResources.lineHeight, GameResources.panelLeft);
            }
          }
          // Both branches finish with the bottom bar: an outline, two colour bands and the soft
          // keys.
          if (currentState != 3) {
            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
          }
          g.setClip(0, GameResources.canvasHeight - GameCanvas.barHeight - 3, GameResources.canvasWidth,
              GameCanvas.barHeight + 3);
          g.setColor(16019745);
          g.drawLine(0, GameResources.canvasHeight - GameCanvas.barHeight - 3, GameResources.screenWidth,
              GameResources.canvasHeight - GameCanvas.barHeight - 3);
          g.setColor(16769909);
          g.fillRect(0, GameResources.canvasHeight - GameCanvas.barHeight - 2, GameResources.canvasWidth, 2);
          g.setColor(11151165);
          g.fillRect(0, GameResources.canvasHeight - GameCanvas.barHeight, GameResources.canvasWidth,
              GameCanvas.barHeight);
          host.drawSoftKeys(g, panelButtons, 4);
          return;
        }
        // In state 30 the entries go under the failure popup at the menuTop it set.
        drawMenuItems(g, menuTop, GameResources.panelLeft);
        break;
      }
      case 8:
        return;
      case 13:
      case 14:
        drawMap(g);
        drawResultPanel(g);
        return;
      case 15:
        drawMap(g);
        drawHud(g);
        drawOverlay(g, false);
        return;
      // Loading screen: the window, the level title and a progress bar.
      case 16: {
        drawWaves(g, 26511, null);
        drawWindowFrame(g, 18, GameResources.centerY - GameResources.lineHeight * 3,
            GameResources.screenWidth - 36, GameResources.lineHeight * 6);
        int barX = GameResources.centerX - (GameResources.centerX >> 1);
        int barY = GameResources.centerY + GameResources.lineHeight * 3 / 2;
        int barWidth = GameResources.centerX;
        g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        g.setColor(0);
        g.fillRect(barX + 1, barY + 1, barWidth, 7);
        g.setColor(14364744);
        g.drawRect(barX, barY, barWidth, 8);
        g.setColor(16769909);
        // Example: at step 14 with an 88-pixel bar the fill is 88 * 14 / 35 = 35 pixels.
        g.fillRect(barX + 1, barY + 1, barWidth * subPhase / 35, 7);
        GameResources.setFont(0);
        String title;
        if (isBonusLevel) {
          title = GameResources.getString(24) + " " + (GameResources.currentLevel / 10 + 1);
        } else {
          title = GameResources.getString(23) + (GameResources.currentLevel + 1);
        }
        GameResources.drawString(g, title, GameResources.centerX,
            GameResources.centerY - GameResources.lineHeight - GameResources.headerHeight, 1);
        GameResources.setFont(GameResources.menuFont);
        GameResources.drawWrappedText(g, GameResources.getString(45), 18, GameResources.centerY,
            GameResources.screenWidth - 36, 33);
        return;
      }
      case 17:
      case 23:
        drawWaves(g, 26511, GameCanvas.uiSprites);
        GameResources.setFont(currentState == 23 ? 0 : GameResources.menuFont);
        drawWindowFrame(g, 18, GameResources.centerY - 2 * GameResources.lineHeight,
            GameResources.screenWidth - 36, GameResources.lineHeight << 2);
        if (currentState == 17) {
          GameResources.drawWrappedText(g, GameResources.getString(46), 18, GameResources.centerY,
              GameResources.screenWidth - 36, 33);
          return;
        }
        if (currentState == 23) {
          GameResources.drawWrappedText(g, GameResources.getString(1), 18, GameResources.centerY,
              GameResources.screenWidth - 36, 33);
        }
        break;
      // String 72 for levels below 10, 73 below 15, else 74; only 72 and 73 frame the picture, and
      // 74 puts the text near the top.
      case 18: {
        GameResources.clearScreen(g, 26511);
        GameResources.currentFont = GameResources.menuFont;
        briefingSprite.paintFrame(g, GameResources.centerX, briefingSprite.originY[0] << 1, 0);
        int messageId = GameResources.currentLevel < 10 ? 72 : GameResources.currentLevel < 15 ? 73 : 74;
        if (messageId != 74) {
          g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
          g.setColor(10671871);
          g.drawRect(GameResources.centerX - (briefingSprite.widths[0] >> 1), briefingSprite.originY[0],
              briefingSprite.widths[0], briefingSprite.heights[0]);
          g.setColor(0);
          g.drawRect(GameResources.centerX - (briefingSprite.widths[0] >> 1) - 1, briefingSprite.originY[0] - 1,
              briefingSprite.widths[0] + 2, briefingSprite.heights[0] + 2);
          g.drawRect(GameResources.centerX - (briefingSprite.widths[0] >> 1) - 2, briefingSprite.originY[0] - 2,
              briefingSprite.widths[0] + 4, briefingSprite.heights[0] + 4);
        }
        int textY = (messageId != 74 ? briefingSprite.heights[0] + briefingSprite.originY[0]
            : GameResources.lineHeight) + (GameResources.lineHeight >> 2);
        GameResources.setFont(0);
        GameResources.drawString(g, GameResources.getString(messageId), GameResources.centerX, textY, 1);
        return;
      }
      case 19:
        drawMap(g);
        host.drawSoftKeys(g, 5, -1);
        return;
      // The banner is drawn in phase 2 once textReady is set and always in phase 4.
      case 20: {
        drawMap(g);
        drawHud(g);
        g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        g.setColor(0);
        switch (phase) {
          case 2:
            if (textReady) {
              drawLevelBanner(g);
              return;
            }
            break;
          case 4:
            drawMap(g);
            drawHud(g);
            drawLevelBanner(g);
            return;
          case 6:
            drawMap(g);
            drawHud(g);
            break;
          default:
            break;
        }
        return;
      }
      // Stripes 0 and 19 take the edge colour; item frame 19 and string 71 ride on stripe 0 while
      // closing and on stripe 2 while opening.
      case 25: {
        drawMap(g);
        drawHud(g);
        if (subState != 2) {
          g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
          for (int i = 0; i < 20; i++) {
            if (i != 0 && i != 19) {
              g.setColor(11151165);
            } else {
              g.setColor(16769909);
            }
            g.fillRect(stripeX[i] >> 10, GameResources.centerY - 20 + (i << 1), GameResources.screenWidth + 1, 2);
          }
          itemSprites.paintFrame(g, (stripeX[subState == 0 ? 0 : 2] >> 10) + GameResources.centerX
              - itemSprites.widths[19] / 2, GameResources.centerY + 20 - 2 - itemSprites.heights[19], 19);
          GameResources.drawString(g, GameResources.getString(71),
              (stripeX[subState == 0 ? 0 : 2] >> 10) + GameResources.centerX,
              GameResources.centerY - itemSprites.heights[19], 1);
        }
        drawRadar(g);
        return;
      }
      default:
        break;
    }
  }

  /**
   * Draws the panel from panelY down with a four-line edge, then message screenCode scrolled by
   * slideOffset. When drawMessage reports true slideDone is set, and bit 8 of a key pressed at
   * that moment is cleared so it does not also skip.
   */
  private void drawLevelBanner(Graphics g) {
    g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
    GameResources.drawBackground(g, true, 0, panelY >> 10, GameResources.screenWidth,
        GameResources.screenHeight - (panelY >> 10), 26511, 35005);
    int aux = panelY >> 10;
    g.setColor(13673501);
    g.drawLine(0, aux - 3, GameResources.screenWidth, aux - 3);
    g.setColor(16772016);
    g.drawLine(0, aux - 2, GameResources.screenWidth, aux - 2);
    g.setColor(4128777);
    g.drawLine(0, aux - 1, GameResources.screenWidth, aux - 1);
    g.setColor(13804573);
    g.drawLine(0, aux, GameResources.screenWidth, aux);
    host.drawSoftKeys(g, 0, 1);
    if (!slideDone && GameResources.drawMessage(g, GameResources.getString(screenCode), 8, bottomY, textWidth,
        GameResources.screenHeight - bottomY - GameCanvas.barHeight, slideOffset >> 10, 0)) {
      if ((inputKey & 8) != 0 || inputKey == 32) {
        inputKey &= ~8;
      }
      slideDone = true;
    }
  }

  /**
   * With isPlay it draws the black bars chargeLevel >> 10 pixels tall at top and bottom, and at
   * the end of the trip home, while the chaser sheet is unloaded, a banner with string 45.
   * Otherwise, during panel slides, it draws the same sliding panel as drawLevelBanner without
   * text.
   */
  private static void drawOverlay(Graphics g, boolean isPlay) {
    g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
    if (isPlay) {
      g.setColor(0);
      g.fillRect(0, 0, GameResources.screenWidth, chargeLevel >> 10);
      g.fillRect(0, GameResources.screenHeight - (chargeLevel >> 10), GameResources.screenWidth, chargeLevel >> 10);
      if (currentState == 11 && subState == 3 && tomSprite == null && elapsedMs >= durationMs) {
        int pY = GameResources.centerY - (GameResources.lineHeight >> 1);
        g.setColor(16769909);
        g.drawLine(0, pY - 2, GameResources.screenWidth, pY - 2);
        g.drawLine(0, pY - 1, GameResources.screenWidth, pY - 1);
        g.drawLine(0, pY + GameResources.lineHeight + 1, GameResources.screenWidth, pY + GameResources.lineHeight + 1);
        g.drawLine(0, pY + GameResources.lineHeight + 2, GameResources.screenWidth, pY + GameResources.lineHeight + 2);
        g.setColor(11151165);
        g.fillRect(0, GameResources.centerY - (GameResources.lineHeight >> 1), GameResources.screenWidth,
            GameResources.lineHeight);
        GameResources.setFont(GameResources.menuFont);
        GameResources.drawString(g, GameResources.getString(45), GameResources.centerX, pY, 1);
        return;
      }
    } else if (subState == 1 || subState == 3) {
      GameResources.drawBackground(g, true, 0, panelY >> 10, GameResources.screenWidth,
          GameResources.screenHeight - (panelY >> 10), 26511, 35005);
      int tail = panelY >> 10;
      g.setColor(13673501);
      g.drawLine(0, tail - 3, GameResources.screenWidth, tail - 3);
      g.setColor(16772016);
      g.drawLine(0, tail - 2, GameResources.screenWidth, tail - 2);
      g.setColor(4128777);
      g.drawLine(0, tail - 1, GameResources.screenWidth, tail - 1);
      g.setColor(13804573);
      g.drawLine(0, tail, GameResources.screenWidth, tail);
    }
  }

  /**
   * Centres the popup above the 17-pixel bottom bar at its current size and fills it only once it
   * stops growing. A win lists the level, bonus points against totalScore, the clear bonus, the
   * mode 1 target, the meter and the score, plus the chapter hint after level 5; a failure shows
   * strings 1 and 65 and sets menuTop for the menu below.
   */
  private void drawResultPanel(Graphics g) {
    int pX = GameResources.screenWidth - popupWidth >> 1;
    int pY = GameResources.screenHeight - popupHeight - 17 >> 1;
    int tY = pY;
    if (GameResources.screenHeight >= 128 && (GameResources.currentLevel != 5 || GameResources.bonusHintShown)) {
      tY += GameResources.lineHeight >> 1;
    }
    drawWindowFrame(g, pX, pY, popupWidth, popupHeight);
    if (!popupDone) {
      return;
    }
    if (levelComplete) {
      GameResources.setFont(GameResources.menuFont);
      String lev;
      if (isBonusLevel) {
        lev = GameResources.getString(24) + " " + (GameResources.currentLevel / 10 + 1);
      } else {
        lev = GameResources.getString(23) + (GameResources.currentLevel + 1);
      }
      GameResources.drawString(g, lev, GameResources.centerX, tY, 1);
      int rowY = tY + GameResources.lineHeight;
      GameResources.setFont(0);
      GameResources.drawString(g, GameResources.getString(59), GameResources.centerX, rowY, 1);
      rowY += GameResources.capHeight;
      GameResources.setFont(GameResources.menuFont);
      String collected = bonusPoints + " / " + totalScore;
      GameResources.drawString(g, GameResources.getString(60), pX + 10, rowY, 0);
      GameResources.drawString(g, collected, pX + popupWidth - 10, rowY, 2);
      rowY += GameResources.lineHeight;
      if (mapScore == 0 && levelComplete) {
        String bonusTime = Integer.toString(bonusCounter);
        GameResources.drawString(g, GameResources.getString(61), pX + 10, rowY, 0);
        GameResources.drawString(g, bonusTime, pX + popupWidth - 10, rowY, 2);
        rowY += GameResources.lineHeight;
      }
      if (GameResources.gameMode == 1) {
        GameResources.drawString(g, GameResources.getString(63), pX + 10, rowY, 0);
        GameResources.drawString(g, Integer.toString(maxMeter >> 10), pX + popupWidth - 10, rowY, 2);
        rowY += GameResources.lineHeight;
      }
      GameResources.drawString(g, GameResources.getString(62), pX + 10, rowY, 0);
      GameResources.drawString(g, Integer.toString(meterValue >> 10), pX + popupWidth - 10, rowY, 2);
      rowY += GameResources.lineHeight;
      GameResources.drawString(g, GameResources.getString(64), pX + 10, rowY, 0);
      GameResources.drawString(g, Integer.toString(GameResources.score), pX + popupWidth - 10, rowY, 2);
      int promptY;
      if (GameResources.currentLevel == 5 && !GameResources.bonusHintShown) {
        rowY += GameResources.lineHeight;
        GameResources.drawWrappedText(g, GameResources.getString(47), pX + 10, rowY, popupWidth - 20, 1);
        promptY = rowY + GameResources.lineHeight * 3;
      } else {
        promptY = rowY + (GameResources.lineHeight << 1);
      }
      // The prompt blinks once bonusPoints is 0 and the meter is at 0 in mode 0 or at maxMeter.
      if ((GameResources.gameMode == 0 && meterValue <= 0 || meterValue >= maxMeter) && bonusPoints <= 0
          && (frameTime & 0x200L) > 256L) {
        GameResources.drawString(g, GameResources.getString(8), GameResources.centerX, promptY, 1);
      }
      host.drawSoftKeys(g, 5, -1);
      return;
    }
    GameResources.setFont(0);
    GameResources.drawString(g, GameResources.getString(1), GameResources.centerX, tY, 1);
    int rowY = tY + GameResources.headerHeight;
    GameResources.setFont(GameResources.menuFont);
    GameResources.drawString(g, GameResources.getString(65), GameResources.titleX, rowY, 1);
    menuTop = rowY + (GameResources.lineHeight >> 1);
    host.drawSoftKeys(g, 5, -1);
  }

  /**
   * Switches state and runs the entry work of the new one. The outgoing state and subState become
   * the return target unless the menu or map is left, so opening the map from the menu still
   * returns to play.
   */
  public static final void setState(byte newState) {
    if (currentState != 2 && currentState != 3) {
      defaultState = currentState;
      defaultSubState = subState;
    }
    switch (newState) {
      case 1:
        if (musicTrack >= 0 && GameResources.currentSound != musicTrack) {
          GameResources.queueSound(musicTrack, true);
        }
        break;
      case 2:
        subState = 0;
        buildMenu((byte) 2);
        break;
      case 3:
        dimBackground = true;
        // Centres the minimap on the player's cell, clamped like the scroll in update; column 10
        // in a 162-pixel clip gives 60 - 81 + 4 = -17, so 0.
        if ((scrollX = Actor.player.col * 6 - (clipPixelWidth >> 1) + 3 + 1) < 0) {
          scrollX = 0;
        } else if (scrollX > mapPixelWidth - clipPixelWidth + 2) {
          scrollX = mapPixelWidth - clipPixelWidth + 2;
        }
        if ((scrollY = Actor.player.row * 6 - (clipPixelHeight >> 1) + 3 + 1) < 0) {
          scrollY = 0;
        } else if (scrollY > mapPixelHeight - clipPixelHeight + 2) {
          scrollY = mapPixelHeight - clipPixelHeight + 2;
        }
        // reveal walkable cells next to already revealed walls
        for (int j = 1; j < mapHeight - 1; j++) {
          for (int i = 1; i < mapWidth - 1; i++) {
            int type;
            if (!isWalkable(tiles[i][j], false) && (tiles[i][j] & 0x8000) != 0
                && ((type = tiles[i][j] & 0xff) < 72 || type > 75)) {
              for (int k = -1; k <= 1; k++) {
                for (int l = -1; l <= 1; l++) {
                  if (isWalkable(tiles[i + l][j + k], false)) {
                    tiles[i + l][j + k] |= 0x8000;
                  }
                }
              }
            }
          }
        }
        break;
      // The chase phase switches to music 5 and deactivates every kind 1 and 9 actor.
      case 7:
        musicTrack = 5;
        if (musicTrack >= 0 && GameResources.currentSound != musicTrack) {
          GameResources.queueSound(musicTrack, true);
        }
        for (int i = 0; i < Actor.actors.length; i++) {
          Actor b = Actor.actors[i];
          if (b.kind == 1 || b.kind == 9) {
            b.active = false;
          }
        }
        break;
      // A respawn is possible with time left in mode 0 or with lives; after event 1 or 2 the
      // player is first lifted half a tile. Otherwise substate 4 leads to the failure popup.
      case 10:
        if (GameResources.gameMode == 0 && meterValue > 0 || lives > 0) {
          curX = Actor.player.px;
          curY = Actor.player.py;
          originX = Actor.player.px;
          originY = Actor.player.py;
          if (Actor.lastEvent == 1 || Actor.lastEvent == 2) {
            Actor.player.py -= 18432;
          }
          followingPath = true;
          subState = 1;
          break;
        }
        subState = 4;
        break;
      case 11:
        // The camera moves from half a tile right of the player to the home tile corner, clamped
        // to the world.
        startMove(Actor.player.px + 18432, Actor.player.py, homeX << 10, homeY << 10, 0L, true);
        followingPath = true;
        subState = 1;
        waitTime = 0;
        chargeLevel = 0;
        panelY = GameResources.screenHeight;
        finishedA = false;
        finishedB = false;
        break;
      case 12:
        waitTime = 0;
        levelComplete = true;
        break;
      case 13:
        popupProgress = 0;
        popupDone = false;
        popupWidth = 0;
        popupHeight = 0;
        if (!levelComplete) {
          idleTimer = 9000;
        }
        break;
      case 14:
        popupProgress = 0;
        waitTime = 0;
        break;
      case 15:
        switch (subState) {
          case 1:
            finishedA = false;
            panelY = GameResources.screenHeight - 1 << 10;
            break;
          case 3:
            finishedA = false;
            finishedB = false;
            break;
          default:
            break;
        }
        break;
      // Restarts from scratch: score, checkpoint and flags reset, lives become 5 at difficulty 0
      // or 3 otherwise, then it falls through to 16 as a plain reload.
      case 24:
        GameResources.score = 0;
        bonusPoints = 0;
        GameResources.checkpoint = 0;
        lives = GameResources.difficulty == 0 ? 5 : 3;
        GameResources.introSeen = true;
        GameResources.allCollected = false;
        newState = 16;
      // Entering loading banks bonusPoints into the score, saves lives, raises highestLevel
      // outside mode 2, restarts at step 0 and writes the records.
      case 16:
        GameResources.score += bonusPoints;
        bonusPoints = 0;
        GameResources.savedLives = lives;
        if (GameResources.gameMode != 2 && GameResources.currentLevel > GameResources.highestLevel) {
          GameResources.highestLevel = GameResources.currentLevel;
        }
        subPhase = 0;
        GameResources.syncRecords(true);
        break;
      case 20:
        subState = -1;
        break;
      case 25:
        subState = 0;
        initCurtain();
        break;
      // Finds the teleporter under the player and moves the camera to its partner's tile centre
      // over a fixed 1000 ms.
      case 26:
        for (int i = 0; i < teleporters.length; i++) {
          if (Actor.player.col == teleporters[i][0] && Actor.player.row == teleporters[i][1]) {
            byte partner = teleporters[i][2];
            startMove(Actor.player.px + 18432, Actor.player.py, teleporters[partner][0] * 36 + 18 << 10,
                teleporters[partner][1] * 36 + 18 << 10, 1000L, true);
            break;
          }
        }
        finishedA = true;
        finishedB = true;
        followingPath = true;
        break;
      case 30:
        subState = 4;
        buildMenu((byte) 30);
        break;
      default:
        break;
    }
    // Leaving the map restores the menu font.
    if (currentState == 3) {
      GameResources.setFont(GameResources.menuFont);
    }
    currentState = newState;
  }

  /**
   * Fills menuItems with string ids for the current substate and sizes the window: rows are the
   * entries plus one plus extraRows, so the five-entry main list takes 8 rows. For mode 30 only
   * the entries are set, and drawResultPanel places them.
   */
  private static void buildMenu(byte mode) {
    menuSelected = 0;
    int count = 0;
    int extraRows;
    if (subState == 1) {
      menuItems[count++] = 36;
      menuItems[count++] = 37;
      extraRows = 2;
    } else if (subState == 2) {
      // The help page has no entries; its extra rows fill half the screen height.
      GameResources.setIconSprite(itemSprites);
      helpScroll = 0;
      helpScrollSpeed = 5;
      extraRows = GameResources.centerY / GameResources.lineHeight;
    } else if (subState == 3) {
      menuItems[count++] = GameResources.soundEnabled ? 27 : 28;
      menuItems[count++] = GameResources.vibrationEnabled ? 29 : 30;
      extraRows = 1;
    } else if (subState == 4) {
      menuItems[count++] = 36;
      menuItems[count++] = 37;
      extraRows = 2;
    } else {
      menuItems[count++] = 50;
      menuItems[count++] = 55;
      menuItems[count++] = 15;
      menuItems[count++] = 70;
      menuItems[count++] = 42;
      extraRows = 2;
    }
    menuCount = count;
    int rows = extraRows + (count + 1);
    if (mode == 30) {
      return;
    }
    menuHeight = rows * GameResources.lineHeight + GameResources.headerHeight;
    menuTop = GameResources.screenHeight - menuHeight >> 1;
  }

  /**
   * Each entry is drawn one line below the previous, starting a line under y; the selected entry
   * gets the highlight colour and the animated text.
   */
  private static void drawMenuItems(Graphics g, int y, int x) {
    for (int i = 0; i < menuCount; i++) {
      y += GameResources.lineHeight;
      g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
      g.setColor(menuSelected == i ? 14364744 : 11151165);
      g.fillRect(x, y, GameResources.screenWidth - (x << 1), GameResources.lineHeight);
      GameResources.drawStringAnimated(g, GameResources.getString(menuItems[i]), GameResources.centerX, y, 1,
          menuSelected == i);
    }
  }

  /**
   * Clears to themeColor, draws the visible tiles row by row, scanning each row from the last
   * column to the first in 36-pixel steps, then draws the actors in list order. Types 1..63 come
   * from terrainSprites with the door over 32; 65..71 are items, 79..108 objects, 76 and 77
   * teleporters, 72..75 chest markers and 78 towers.
   */
  private final void drawMap(Graphics g) {
    GameResources.clearScreen(g, themeColor);
    int drawY = drawOriginY;
    for (int row = tileIndexY; row < tileEndIndexY; row++) {
      int drawX = drawStartX;
      int col = tileEndIndexX;
      while (true) {
        col--;
        if (col < tileIndexX) {
          break;
        }
        int tile = tiles[col][row] & 0xff;
        if (tile > 0 && tile <= 63) {
          if (tile >= 4 && tile <= 15) {
            terrainSprites.paintSequence(g, drawX, drawY, tile - 4, 0);
          } else {
            terrainSprites.paintFrame(g, drawX, drawY, tile);
          }
          if (tile == 32) {
            if (doorState != 0) {
              doorFrame = itemSprites.frameAt(doorState, doorTimer);
            }
            itemSprites.paintSequence(g, drawX, drawY, doorState, doorFrame);
          }
        } else if (tile != 0) {
          if (tile >= 65 && tile <= 71) {
            int seq = tile - 65;
            itemSprites.paintSequence(g, drawX, drawY, seq, itemSprites.frameAt(seq, itemAnimTimer));
          } else if (tile >= 79 && tile <= 108) {
            // The offset for the level group turns a tile type into an objectSprites sequence; 88,
            // 92 and 95 animate with decorTimer.
            byte offset = typeOffsets[GameResources.currentLevel / 6];
            if (tile != 88 && tile != 92 && tile != 95) {
              objectSprites.paintSequence(g, drawX, drawY, tile - offset, 0);
            } else {
              if (tile == 88 && switchActive) {
                tile = 91;
              }
              objectSprites.paintSequence(g, drawX, drawY, tile - offset,
                  objectSprites.frameAt(tile - offset, decorTimer));
            }
          } else if (tile != 76 && tile != 77) {
            if (tile >= 72 && tile <= 75) {
              int marker = (tile & 0xff) - 72;
              markerFrame = chestSprites[marker].frameAt(0, markerAnimTimer);
              chestSprites[marker].paintSequence(g, drawX, drawY, 0, markerFrame);
              // markers close to the player become visible on the minimap
              if (Math.abs(Actor.player.x - viewOffsetX - drawX) < 180
                  && Math.abs(Actor.player.y - viewOffsetY - drawY) < 180) {
                tiles[(drawX + viewOffsetX) / 36][(drawY + viewOffsetY) / 36] |= 0x8000;
              }
            } else if (tile == 78) {
              // The tower at the spawn cell plays trapSprite sequence 7 once, then stays on its
              // first frame.
              if (col == spawnCol && row == spawnRow) {
                GameResources.setFont(0);
                if (!towerSeen) {
                  towerFrame = trapSprite.frameAt(7, hintTimer);
                  trapSprite.paintSequence(g, drawX, drawY, 7, towerFrame);
                  if (sequenceDone(trapSprite, 7, hintTimer)) {
                    towerSeen = true;
                  }
                } else {
                  trapSprite.paintSequence(g, drawX, drawY, 7, 0);
                }
              } else {
                trapSprite.paintSequence(g, drawX, drawY, 6, 0);
              }
            }
          } else {
            itemSprites.paintSequence(g, drawX, drawY, tile - 76 + 7, itemSprites.frameAt(tile - 76 + 7, decorTimer));
          }
        }
        drawX -= 36;
      }
      drawY += 36;
    }

    // Actors are drawn in list order, which loadLevel partitioned, so later entries are painted
    // over earlier ones.
    for (int j = 0; j < Actor.actors.length; j++) {
      if (Actor.actors[j] == Actor.player) {
        boolean showFlash = true;
        // While shielded or stunned the player blinks: 64 ms on and off when both are at or below
        // 3000 ms, 256 ms otherwise.
        if (Actor.shield > 0 || stunTimer > 0) {
          if (Actor.shield <= 3000 && stunTimer <= 3000) {
            showFlash = (frameTime & 0x40L) > 20L;
          } else {
            showFlash = (frameTime & 0x100L) > 64L;
          }
        }
        if (Actor.player.onScreen && showFlash) {
          if (Actor.target == null && (Actor.player.state == 15 || Actor.player.state == 16)) {
            Actor.player.animSet.paintSequence(g, markerX - viewOffsetX, markerY - viewOffsetY, 27, 0);
          }
          if (Actor.player.enabled) {
            // While a target is set, the player is drawn as an effect sprite at the marker
            // position.
            if (Actor.target == null) {
              Actor.player.animSet.paintSequence(g, Actor.player.x - viewOffsetX, Actor.player.y - viewOffsetY,
                  Actor.player.spriteIndex, Actor.player.frame);
            } else {
              fxSprites.paintSequence(g, markerX - viewOffsetX, markerY - viewOffsetY,
                  Actor.target.kind == 2 ? 0 : 4, fxSprites.frameAt(4, Actor.player.animTimer));
            }
          }
          if (stunTimer > 0) {
            Actor.player.animSet.paintSequence(g, Actor.player.x - viewOffsetX, Actor.player.y - viewOffsetY,
                Actor.player.spriteIndex + 33, Actor.player.frame);
          }
          if (showCursor) {
            fxSprites.paintSequence(g, Actor.trailX - viewOffsetX, Actor.trailY - viewOffsetY, 3,
                fxSprites.frameAt(3, (int) frameTime & 0x3ff));
          }
        }
      } else if (Actor.actors[j].active && Actor.actors[j].onScreen && Actor.actors[j].enabled) {
        Actor a2 = Actor.actors[j];
        a2.animSet.paintSequence(g, a2.x - viewOffsetX, a2.y - viewOffsetY, a2.spriteIndex, a2.frame);
      }
    }
  }

  /**
   * Draws an icon for each used radar row at the player's screen position plus the row offset, 18
   * pixels higher, kept on screen using catalog icon 1's width on both axes; the third column
   * picks both the colour and the icon sheet.
   */
  private final void drawRadar(Graphics g) {
    g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
    for (int i = 0; i < Actor.radarCount; i++) {
      // radar rows hold an x offset, a y offset and an icon index; -100 in x marks an empty
      // row.
      if (Actor.radar[i][0] != -100) {
        g.setColor(Actor.radar[i][2]);
        int dx = Actor.player.x - viewOffsetX;
        int dy = Actor.player.y - viewOffsetY;
        int iconX = dx + Actor.radar[i][0];
        int iconY = dy + Actor.radar[i][1] - 18;
        int iconSize = catalogIcons[1].widths[0];
        if (iconX > GameResources.screenWidth - iconSize) {
          iconX = GameResources.screenWidth - iconSize;
        }
        if (iconX < 0) {
          iconX = 0;
        }
        if (iconY > GameResources.screenHeight - iconSize) {
          iconY = GameResources.screenHeight - iconSize;
        }
        if (iconY < 0) {
          iconY = 0;
        }
        catalogIcons[Actor.radar[i][2]].paintFrame(g, iconX, iconY, 0);
      }
    }
  }

  /**
   * Stores only the codes 1, 2, 5, 6, 8, 32, 48 and 128; any other value leaves inputKey as it
   * was.
   */
  public static final void setKeyCode(int keyStatus) {
    if (keyStatus == 2) {
      inputKey = 2;
      return;
    }
    if (keyStatus == 5) {
      inputKey = 5;
      return;
    }
    if (keyStatus == 6) {
      inputKey = 6;
      return;
    }
    if (keyStatus == 1) {
      inputKey = 1;
      return;
    }
    if (keyStatus == 8) {
      inputKey = 8;
      return;
    }
    if (keyStatus == 48) {
      inputKey = 48;
      return;
    }
    if (keyStatus == 32) {
      inputKey = 32;
      return;
    }
    if (keyStatus == 128) {
      inputKey = 128;
    }
  }

  /** clears input keys */
  public static final void clearInput() {
    inputKey = 0;
  }

  /**
   * Top left shows lives in counting modes, the meter otherwise, or the countdown while alerted;
   * top right shows bonus points out of totalScore; bottom right shows the key slots from right to
   * left. Then come the first unseen hint and the blinking flash message.
   */
  private void drawHud(Graphics g) {
    g.setClip(0, 0, GameResources.canvasWidth, GameResources.canvasHeight);
    g.setColor(16776960);
    GameResources.setFont(GameResources.menuFont);
    int iconHeight = itemSprites.heights[8];
    int icon = GameResources.gameMode != 0 && !isBonusLevel && !isAlerted ? 10 : 8;
    String text;
    if (GameResources.gameMode != 0 && !isBonusLevel) {
      text = Integer.toString(lives);
    } else {
      text = Integer.toString(meterValue >> 10);
    }
    if (isAlerted) {
      text = Integer.toString(moveCountdown >> 10);
    }
    itemSprites.paintFrame(g, GameResources.hudMargin, iconHeight >> 1, icon);
    GameResources.drawString(g, text, itemSprites.widths[icon] + (GameResources.hudMargin << 1),
        iconHeight - (GameResources.lineHeight >> 1), 0);
    String collected = bonusPoints + "/" + totalScore;
    itemSprites.paintFrame(g, GameResources.screenWidth - GameResources.stringWidth(collected)
        - (GameResources.hudMargin << 1), iconHeight >> 1, 9);
    GameResources.drawString(g, collected, GameResources.screenWidth - GameResources.hudMargin,
        iconHeight - (GameResources.lineHeight >> 1), 2);
    g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
    int shown = 0;
    // Slots are placed a quarter of chest 4's width apart, and hidden slots take no place.
    int slotWidth = chestSprites[4].widths[0] >> 2;
    for (int i = 3; i >= 0; i--) {
      if (slotItems[i] != 10) {
        shown++;
        chestSprites[slotItems[i]].paintFrame(g, GameResources.screenWidth - slotWidth * shown,
            GameResources.screenHeight - GameCanvas.barHeight, 0);
      }
    }
    if (!towerSeen || !freezeSeen || !switchSeen || !cheeseSeen) {
      // Hint order: freeze (7), switch (38), tower (6), then cheese (39).
      String hint = GameResources.getString(!freezeSeen ? 7 : !switchSeen ? 38 : !towerSeen ? 6 : 39);
      GameResources.setFont(!cheeseSeen ? 0 : GameResources.menuFont);
      // The hint sits above scrollTargetRow on screen and rises 1 pixel per 16 ms of hintTimer.
      GameResources.drawWrappedText(g, hint, 0, scrollTargetRow * 36 - 18 - this.viewOffsetY - (hintTimer >> 4),
          GameResources.screenWidth, 1);
      GameResources.setFont(GameResources.menuFont);
    }
    if (flashTimer > 0 && (frameTime & 0x200L) > 256L) {
      GameResources.drawWrappedText(g, GameResources.getString(75), 0, GameResources.centerY, GameResources.screenWidth, 33);
    }
    if (currentState != 20) {
      host.drawSoftKeys(g, 6, 7);
    }
  }

  /**
   * Fills a box with a black one-pixel border that leaves out the corner pixels, then the colour
   * inside; a 6x6 box gets a 4x4 coloured centre.
   */
  private static void drawBorderBox(Graphics g, int x, int y, int w, int h, int color) {
    g.setColor(0);
    g.fillRect(x + 1, y, w - 2, h);
    g.fillRect(x, y + 1, w, h - 2);
    g.setColor(color);
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
  }

  // Draw the scroll arrows of the map view
  private static boolean drawArrow(Graphics g, int dir, int x, int y) {
    // dir 0 points left, 1 right, 2 up and 3 down, each a triangle outline with its tip 2 pixels
    // from (x, y); any other dir draws nothing and returns false.
    switch (dir) {
      case 0:
        g.drawLine(x + 2, y - 4, x - 2, y);
        g.drawLine(x + 2, y + 4, x - 2, y);
        g.drawLine(x + 2, y - 4, x + 2, y + 4);
        break;
      case 1:
        g.drawLine(x - 2, y - 4, x + 2, y);
        g.drawLine(x - 2, y + 4, x + 2, y);
        g.drawLine(x - 2, y - 4, x - 2, y + 4);
        break;
      case 2:
        g.drawLine(x - 4, y + 2, x, y - 2);
        g.drawLine(x + 4, y + 2, x, y - 2);
        g.drawLine(x - 4, y + 2, x + 4, y + 2);
        break;
      case 3:
        g.drawLine(x - 4, y - 2, x, y + 2);
        g.drawLine(x + 4, y - 2, x, y + 2);
        g.drawLine(x - 4, y - 2, x + 4, y - 2);
        break;
      default:
        return false;
    }
    return true;
  }

  /**
   * Draws uiSprites frames 1..4 at the corners, eight border lines stepping inward from 8 pixels
   * out in the cTops colours, and fills the inside w + 1 by h + 1.
   */
  public static void drawWindowFrame(Graphics g, int x, int y, int w, int h) {
    GameCanvas.uiSprites.paintFrame(g, x, y, 1);
    GameCanvas.uiSprites.paintFrame(g, x + w, y, 2);
    GameCanvas.uiSprites.paintFrame(g, x, y + h, 3);
    GameCanvas.uiSprites.paintFrame(g, x + w, y + h, 4);
    g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
    int[] cTops = {16019745, 16769909, 16769909, 11151165, 16019745, 11151165, 11151165, 11151165};
    for (int i = 0; i < 8; i++) {
      g.setColor(cTops[i]);
      int inset = 8 - i;
      g.drawLine(x, y - inset, x + w, y - inset);
      g.drawLine(x - inset, y, x - inset, y + h);
      g.drawLine(x + w + inset, y, x + w + inset, y + h);
      g.drawLine(x, y + h + inset, x + w, y + h + inset);
    }
    g.setColor(11151165);
    g.fillRect(x, y, w + 1, h + 1);
  }

  /**
   * Spreads the four waves evenly over the screen height plus 60, with 4 fraction bits; a
   * 208-pixel screen puts them at 0, 67, 134 and 201 pixels.
   */
  public static void initWaves() {
    for (int i = 0; i < waveY.length; i++) {
      waveY[i] = i * (GameResources.screenHeight + 60) / waveY.length << 4;
    }
  }

  /**
   * Clears to color; with a sheet, each wave moves down frameDelta / 16 pixels a frame, wraps to 0
   * below the screen, and sways sideways by the cosine of its y around its waveX offset.
   */
  public static void drawWaves(Graphics g, int color, SpriteSheet sprites) {
    GameResources.clearScreen(g, color);
    for (int i = 0; sprites != null && i < waveY.length; i++) {
      waveY[i] += (GameCanvas.frameDelta << 2) / 4;
      if (waveY[i] >> 4 > GameResources.screenHeight + (sprites.heights[0] << 1)) {
        waveY[i] = 0;
      }
      sprites.paintFrame(g, ((GameResources.getCos(waveY[i] >> 4) + 1024) * GameResources.centerX >> 11) + waveX[i],
          (waveY[i] >> 4) - sprites.heights[0], 0);
    }
  }

  /** Checks if a tile is walkable; with bitCheck set, bit14 blocks passage. */
  public static boolean isWalkable(int tileValue, boolean bitCheck) {
    // Walkable means type 1..63; types 0 and 64 and above block, and with bitCheck bit 14 blocks
    // too. 0x4005 is walkable without bitCheck but not with it.
    int b = tileValue >> 14 & 1;
    int i = tileValue & 0xff;
    if (bitCheck && b != 0 || i <= 0 || i > 63) {
      return false;
    }
    return true;
  }

  /**
   * A looping sequence is never done; any other one is done once time reaches its duration.
   */
  public static boolean sequenceDone(SpriteSheet sheet, int seq, int time) {
    if (sheet.looping[seq]) {
      return false;
    }
    if (time >= sheet.durations[seq]) {
      return true;
    }
    return false;
  }

  /**
   * Starts the shared motion from one fixed-point point to another, first applying any pending
   * item. With clamp both points keep half a screen of tiles from the world edges, so the camera
   * does not run past them. A zero duration becomes 350 ms per tile of straight-line distance, or
   * 1000 ms when that is under 1.
   */
  public static final void startMove(long fromX, long fromY, long toX, long toY, long duration, boolean clamp) {
    if (pendingAction != -1) {
      applyPendingAction(0, true);
    }
    if (clamp) {
      fromX = clampPosition(fromX, viewTilesWide >> 1, worldWidth, 1);
      fromY = clampPosition(fromY, viewTilesHigh >> 1, worldHeight, 0);
      toX = clampPosition(toX, viewTilesWide >> 1, worldWidth, 1);
      toY = clampPosition(toY, viewTilesHigh >> 1, worldHeight, 0);
    }
    if (duration == 0L) {
      long dx = (Math.abs(fromX - toX) >> 10) / 36L;
      long dy = (Math.abs(fromY - toY) >> 10) / 36L;
      if ((duration = GameResources.sqrt((int) (dx * dx + dy * dy)) * 350) < 1L) {
        duration = 1000L;
      }
    }
    startX = fromX;
    startY = fromY;
    curX = fromX;
    curY = fromY;
    targetX = toX;
    targetY = toY;
    // elapsedMs starts at 1, so the first advanceMove already moves off the start.
    elapsedMs = 1L;
    durationMs = duration;
  }

  /**
   * margin * 36864 is margin tiles in fixed point, and size is in pixels. Near the low edge pos
   * becomes margin tiles; near the high edge it becomes size minus (margin - shift) tiles, e.g.
   * margin 2 on a 720-pixel world gives 72 and 684 pixels with shift 1.
   */
  private static long clampPosition(long pos, int margin, int size, int shift) {
    if (pos < margin * 36864) {
      pos = margin * 36864;
    } else if ((size << 10) - pos < margin * 36864) {
      pos = (size << 10) - 36864 * (margin - shift);
    }
    return pos;
  }

  /**
   * The point is computed before elapsed grows, from the fraction elapsed / duration: at 500 of
   * 1000 ms it sits at the midpoint. It returns true only once elapsed has reached the duration.
   */
  private static final boolean advanceMove(int delta) {
    if (elapsedMs < durationMs) {
      curX = startX + (targetX - startX) * elapsedMs / durationMs;
      curY = startY + (targetY - startY) * elapsedMs / durationMs;
      elapsedMs += (long) delta;
      return false;
    }
    return true;
  }

  /**
   * Ends the session: stops sound, drops every sprite sheet and level array, clears Actor's shared
   * state, saves progress (keeping the score only when save is true) and banks bonusPoints. The
   * host then shows screen 78 when the score does not beat the fifth high score, else 77 when
   * returning or 32, and always 32 in mode 2.
   */
  private void exitLevel(boolean save, boolean returning) {
    GameResources.stopSound();
    resData = null;
    boostTimer = 0;
    stunTimer = 0;
    for (int a = 0; a < chestSprites.length; a++) {
      chestSprites[a] = null;
    }
    for (int a = 0; a < catalogIcons.length; a++) {
      catalogIcons[a] = null;
    }
    chestSprites = null;
    catalogIcons = null;
    itemSprites = null;
    objectSprites = null;
    terrainSprites = null;
    heroSprite = null;
    tomSprite = null;
    tomIdleSprite = null;
    trapSprite = null;
    trapDecor = null;
    briefingSprite = null;
    fxSprites = null;
    textReady = false;
    defaultState = 1;
    finishedA = false;
    finishedB = false;
    resetSlide();
    stepIndex = 0;
    slotItems = null;
    keysCollected = false;
    itemCells = null;
    itemTotal = 0;
    doorOpen = false;
    isBonusLevel = false;
    musicTrack = 0;
    tiles = null;
    teleporters = null;
    if (Actor.actors != null) {
      for (int a = Actor.actors.length - 1; a >= 0; a--) {
        Actor.actors[a].animSet = null;
        Actor.actors[a] = null;
      }
    }
    Actor.grid = null;
    Actor.player = null;
    Actor.chaser = null;
    Actor.target = null;
    Actor.actors = null;
    Actor.dist = null;
    Actor.prevNode = null;
    Actor.visited = null;
    if (Actor.nodes != null) {
      for (int a = Actor.nodes.length - 1; a >= 0; a--) {
        Actor.nodes[a] = null;
      }
    }
    Actor.nodes = null;
    Actor.actors = null;
    Actor.stage = null;
    saveProgress(save);
    GameResources.score += bonusPoints;
    if (GameResources.gameMode != 2) {
      if (Integer.parseInt(GameResources.highScores[4][1]) >= GameResources.score) {
        host.showScreen(78);
      } else if (returning) {
        host.showScreen(77);
      } else {
        host.showScreen(32);
      }
    } else {
      host.showScreen(32);
    }
    levelComplete = false;
  }

  /**
   * Writes level, mode, difficulty, score, checkpoint, lives and allCollected into save slot 0..2;
   * a slot whose first entry is -1 also raises saveCount. Without keepScore the saved score is 0
   * and checkpoint, lives and allCollected go back to new-game values first.
   */
  private static void saveProgress(boolean keepScore) {
    int savedScore = keepScore ? GameResources.score : 0;
    if (!keepScore) {
      GameResources.checkpoint = 0;
      GameResources.savedLives = GameResources.difficulty == 0 ? 5 : 3;
      GameResources.allCollected = false;
    }
    if (GameResources.saveSlot >= 0 && GameResources.saveSlot < 3) {
      if (GameResources.saveSlots[GameResources.saveSlot][0] == -1) {
        GameResources.saveCount++;
      }
      GameResources.saveSlots[GameResources.saveSlot][0] = GameResources.currentLevel;
      GameResources.saveSlots[GameResources.saveSlot][1] = GameResources.gameMode;
      GameResources.saveSlots[GameResources.saveSlot][2] = GameResources.difficulty;
      GameResources.saveSlots[GameResources.saveSlot][3] = savedScore;
      GameResources.saveSlots[GameResources.saveSlot][4] = GameResources.checkpoint;
      GameResources.saveSlots[GameResources.saveSlot][5] = GameResources.savedLives;
      GameResources.saveSlots[GameResources.saveSlot][6] = GameResources.allCollected ? 1 : 0;
      GameResources.syncRecords(true);
    }
  }

  /**
   * Key 32 opens the minimap (state 3) and 128 the pause menu (state 2), clearing the key; it
   * returns true when it switched, so callers can skip the rest of their frame.
   */
  private static boolean consumeCancel() {
    if (inputKey == 32) {
      inputKey = 0;
      setState((byte) 3);
      return true;
    }
    if (inputKey == 128) {
      inputKey = 0;
      setState((byte) 2);
      return true;
    }
    return false;
  }
}
