package src;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's device without a window, set up as its headless mode does, with the records in
 * memory. The game's loop thread is held still; the tests step frames and press keys themselves.
 */
final class Phone {

    static String infoUrl;
    static final List<String> requests = new ArrayList<String>();
    static boolean destroyed;
    private static Common common;

    MainMIDlet midlet;
    GameCanvas canvas;

    /** A new start of the MIDlet, with the records kept or wiped. */
    Phone(boolean keepRecords) throws Exception {
        setUp();
        // A game still running from the last Phone is ended before the records can be wiped.
        endGame();
        if (!keepRecords) {
            try {
                // The store may not exist yet, and then the failed delete is ignored.
                RecordStore.deleteRecordStore("tomjerry_data");
            } catch (Exception e) {
            }
        }
        destroyed = false;
        requests.clear();
        // paused is set before the MIDlet builds the canvas, so its loop thread never steps a
        // frame itself.
        GameResources.paused = true;
        midlet = new MainMIDlet();
        canvas = GameCanvas.instance;
        // The last Phone is kept for endGame.
        last = this;
    }

    private static Phone last;

    /** Leaves a game that a test left in play, as quitting it without saving does. */
    static void endGame() {
        try {
            if (last != null && get(last.canvas, "game") != null) {
                // a game still loading has no sprite arrays to let go of yet
                if (GameScreen.chestSprites == null) GameScreen.chestSprites = new SpriteSheet[0];
                java.lang.reflect.Field icons = GameScreen.class.getDeclaredField("catalogIcons");
                icons.setAccessible(true);
                if (icons.get(null) == null) icons.set(null, new SpriteSheet[0]);
                java.lang.reflect.Method exit = GameScreen.class.getDeclaredMethod("exitLevel", boolean.class, boolean.class);
                exit.setAccessible(true);
                exit.invoke(get(last.canvas, "game"), false, false);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void setUp() {
        // The emulator is set up once and shared by every Phone.
        if (common != null) return;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        List<String> params = new ArrayList<String>();
        // Records kept in memory last as long as the JVM, which is what lets a start with
        // keepRecords see the last start's data.
        params.add("--rms");
        params.add("memory");
        common.initParams(params, new DeviceEntry("Resizable device", null, "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return common.getRecordStoreManager(); }
            public Launcher getLauncher() { return null; }
            // Only MIDlet-Info-URL is answered, from infoUrl; when that is null, the menu shows no
            // prompt.
            public String getAppProperty(String key) { return "MIDlet-Info-URL".equals(key) ? infoUrl : null; }
            public InputStream getResourceAsStream(String name) { return common.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { destroyed = true; }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            // Every link request is recorded and refused.
            public boolean platformRequest(String url) { requests.add(url); return false; }
        });
    }

    /** Steps frames of 40 ms while the loop thread waits. */
    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // paused is cleared only inside the canvas lock, so a tick from the loop thread that
            // waits for the lock finds it true again and returns.
            synchronized (canvas) {
                GameResources.paused = false;
                canvas.tick(40);
                GameResources.paused = true;
            }
        }
    }

    /** A press and release of a game action (Canvas.UP, FIRE...) or of a soft key (-6, -7), then a frame. */
    void press(int key) {
        // Negative values are raw soft key codes, and anything else is a game action turned into
        // this device's key code.
        int code = key < 0 ? key : canvas.getKeyCode(key);
        canvas.keyPressed(code);
        // The release comes before the frame, so tick sees the press once and then clears it.
        canvas.keyReleased(code);
        frames(1);
    }

    /** A field of the game's code, read as the screens hold it (target is an object or a class). */
    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    Object menu() throws Exception {
        return get(canvas, "menu");
    }

    /** MenuScreen's state and the menu it shows. */
    int menuState() throws Exception {
        return (Integer) get(MenuScreen.class, "state");
    }

    int menuIndex() throws Exception {
        return (Integer) get(menu(), "menuIndex");
    }

    /** Presses the keys that pick the menu entry with this string id. */
    void choose(int id) throws Exception {
        // This waits out menu state 4 for up to 50 frames before reading the items.
        for (int f = 0; f < 50 && menuState() == 4; f++) frames(1);
        int[] items = ((int[][]) get(menu(), "menuItems"))[menuIndex()];
        int at = 0;
        while (items[at] != id) at++;
        while ((Integer) get(menu(), "cursor") != at) press(Canvas.DOWN);
        press(Canvas.FIRE);
        frames(10);
    }

    /**
     * Walks the player to a tile by holding the arrow key of the next step of the shortest way,
     * as a player would; true once it stands there.
     */
    boolean walkTo(int col, int row, int maxFrames) {
        // Index 0 is up, 1 right, 2 down and 3 left, the same for the offsets and the keys.
        int[] dx = {0, 1, 0, -1}, dy = {-1, 0, 1, 0};
        int[] keys = {Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT};
        for (int f = 0; f < maxFrames; f++) {
            Actor p = Actor.player;
            boolean there = p.col == col && p.row == row;
            // Tiles are 36 px wide, so tile centres lie at col * 36 + 18, for example 486 for
            // column 13, and the player must be within 4 px of it. The walk also stops when the
            // state leaves 1 and 7.
            if (there && Math.abs(p.x - (col * 36 + 18)) < 4 && Math.abs(p.y - (row * 36 + 18)) < 4
                    || GameScreen.currentState != 1 && GameScreen.currentState != 7) {
                // Releasing the key ends the walk.
                canvas.keyReleased(0);
                frames(1);
                return there;
            }
            int w = GameScreen.mapWidth, h = GameScreen.mapHeight;
            int[] first = new int[w * h];
            java.util.Arrays.fill(first, -1);
            java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<Integer>();
            int start = p.row * w + p.col;
            // Each tile holds the first step from the start towards it, with 4 for the start and
            // -1 for a tile not reached. Row 0 is never entered.
            first[start] = 4;
            queue.add(start);
            while (!queue.isEmpty()) {
                int at = queue.poll();
                for (int d = 0; d < 4; d++) {
                    int c = at % w + dx[d], r = at / w + dy[d];
                    if (c < 0 || r < 1 || c >= w || r >= h || first[r * w + c] != -1
                            || GameScreen.isWalkable(GameScreen.tiles[c][r], true)) continue;
                    // Neighbours of the start take their own direction, and tiles farther out
                    // inherit the step they were reached through.
                    first[r * w + c] = first[at] == 4 ? d : first[at];
                    queue.add(r * w + c);
                }
            }
            int d = first[row * w + col];
            if (d < 0) return false;
            // On the target tile but off its centre no new key is pressed, and the key last
            // pressed is still held.
            if (d < 4) canvas.keyPressed(canvas.getKeyCode(keys[d]));
            frames(1);
        }
        return false;
    }

    /** Waits until the game is in this state, pressing fire through the intro's pages. */
    void waitFor(int state, int maxFrames) {
        // This steps in blocks of 10 frames, and maxFrames counts single frames.
        for (int f = 0; f < maxFrames && GameScreen.currentState != state; f += 10) {
            // In state 20, fire is pressed only once textReady is set.
            if (GameScreen.currentState == 20 && (Boolean) field(GameScreen.class, "textReady")) press(Canvas.FIRE);
            frames(10);
        }
    }

    private static Object field(Object target, String name) {
        try {
            return get(target, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A level in play: the keys it needs, the trip home and up at the door, to the results. */
    void finishLevel() {
        Actor.shield = 1000000;
        // The walk visits every tile whose low byte is 72 to 75 and stops once the state reaches
        // 11.
        for (int key = 72; key <= 75 && GameScreen.currentState != 11; key++) {
            for (int c = 0; c < GameScreen.mapWidth; c++)
                for (int r = 0; r < GameScreen.mapHeight; r++)
                    if ((GameScreen.tiles[c][r] & 0xff) == key) walkTo(c, r, 1000);
            frames(30);
        }
        waitFor(7, 1000);
        Actor.shield = 1000000;
        // The player stands one row below home, and UP then goes in.
        walkTo(GameScreen.homeCol, GameScreen.homeRow + 1, 1000);
        press(Canvas.UP);
        waitFor(14, 500);
    }

    /** A new game from the main menu at this difficulty (string id), past the first level's intro into play. */
    Phone newGame(int difficulty) throws Exception {
        choose(11);
        choose(difficulty);
        frames(100);
        // The right soft key skips the intro.
        press(-7);
        waitFor(1, 100);
        return this;
    }

    /** Continue from the main menu: the first save slot, loaded into play. */
    Phone loadFirstSlot() throws Exception {
        choose(11);
        choose(12);
        press(Canvas.FIRE);
        waitFor(1, 200);
        return this;
    }

    /** Fire through the count-up of the results. */
    void countUp() {
        for (int i = 0; i < 10 && GameScreen.currentState == 14; i++) {
            press(Canvas.FIRE);
            frames(2);
        }
    }

    /** From a new start to the main menu. */
    Phone toMenu() {
        // This is the 12 load frames plus three logos, after which fire opens the menu window.
        frames(12 + 3 * 1500 / 40 + 3);
        press(Canvas.FIRE);
        frames(10);
        return this;
    }
}
