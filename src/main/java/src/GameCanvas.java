/*
 * Drives the whole game from one canvas. The constructor starts a thread that calls tick about
 * every 40 ms with the real elapsed time, and paint copies the off-screen image to the display.
 * tick moves through loading, three timed logos and then a MenuScreen, and showScreen switches
 * between menu, game and text on codes the screens send back. keyPressed turns the soft keys into
 * 32 and 128 and arrows or fire into Canvas game actions. It passes them to the current screen
 * under the same lock tick holds, so input never lands in the middle of a frame.
 */
package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: runs the loop on its own thread, steps the current screen, turns key events
 * into the codes the screens read and shows the off-screen image that the screens draw into.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor; run keeps looping only while this still points at its own canvas, so
     * replacing or clearing it ends the old loop thread.
     */
    public static GameCanvas instance;
    public MIDlet midlet;
    public static Image commandImage;
    public static SpriteSheet uiSprites;
    /**
     * Milliseconds of the frame being stepped; drawText reads it to advance the scroll.
     */
    public static int frameDelta;
    /**
     * Height of commandImage, set in startLogos; it stays 0 during loading.
     */
    public static int barHeight;
    /**
     * The code of the key now held, or 0. Any release clears it, whichever key was pressed.
     */
    public static int heldKey;
    public long lastKeyTime;
    /**
     * While set, a right soft key press that comes within 500 ms of lastKeyTime is dropped once.
     */
    public boolean commandHandled;
    public int leftKey;
    public int rightKey;

    // name entry: six columns, each an index into digitChars (0 is the blank)
    public static int[] digits = new int[6];
    public static int digitCursor;
    /**
     * Index 0 is the space, 1 to 26 the letters and 27 to 36 the digits; each entry of digits
     * picks one of these.
     */
    public static char[] digitChars = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    // screens of the canvas itself
    private static final int LOADING = 0, LOGOS = 1, MENU = 2, GAME = 3, TEXT = 4;
    /**
     * Loading calls loadStep for steps 0 to 10, one per frame, and the twelfth frame starts the
     * logos.
     */
    private static final int LOAD_STEPS = 11;
    /**
     * At 40 ms frames a logo needs 38 frames, since 37 × 40 = 1480 is still short of 1500.
     */
    private static final int LOGO_TIME = 1500;
    private int screen = LOADING;
    /**
     * Counts loading steps first, then, after startLogos resets it, the logo shown.
     */
    private int step;
    private int screenTime;
    private Image logo;
    private MenuScreen menu;
    private GameScreen game;
    /**
     * textScroll holds eight fraction bits: a 40 ms frame adds 200, so drawMessage gets one more
     * unit only every other frame or so.
     */
    private int textTitle, textId, textScroll;
    /**
     * Set by keyReleased and cleared by the next GAME frame.
     */
    private boolean releasePending;
    private final Image buffer;
    private final Graphics bufferGraphics;
    private long lastFrame;

    /**
     * GameResources.init must run first, because the buffer's size comes from the screen size it
     * sets. The thread starts last, after every field it reads is in place.
     */
    public GameCanvas(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        GameResources.init(this);
        buffer = Image.createImage(GameResources.screenWidth, GameResources.screenHeight);
        bufferGraphics = buffer.getGraphics();
        lastFrame = System.currentTimeMillis();
        new Thread(this).start();
    }

    public final void run() {
        while (instance == this) {
            long now = System.currentTimeMillis();
            // lastFrame moves on even while paused, so the first frame after a resume gets a 40 ms
            // delta, not the whole pause.
            if (!GameResources.paused) tick((int) (now - lastFrame));
            lastFrame = now;
            repaint();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: the current screen steps and draws into the off-screen image. */
    final synchronized void tick(int delta) {
        // Checked again under the lock, because paused can change between the check in run and
        // this call.
        if (GameResources.paused) return;
        frameDelta = delta;
        Graphics g = bufferGraphics;
        // Screens and drawSoftKeys narrow the clip, so each frame starts from the full screen.
        g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        switch (screen) {
            case LOADING:
                if (step < LOAD_STEPS) GameResources.loadStep(step++);
                else startLogos();
                g.setColor(0);
                g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                g.setColor(0xFFFFFF);
                g.drawRect(GameResources.centerX - 50, GameResources.centerY - 4, 100, 8);
                // The bar fills in whole pixels: after five steps it is 100 × 5 / 11 = 45 wide.
                g.fillRect(GameResources.centerX - 50, GameResources.centerY - 4, 100 * step / LOAD_STEPS, 8);
                break;
            case LOGOS:
                if ((screenTime += delta) >= LOGO_TIME) nextLogo();
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                if (logo != null) g.drawImage(logo, GameResources.centerX, GameResources.centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case MENU:
                menu.paint(g);
                if (GameResources.promptLines[0] != null) drawPrompt(g);
                break;
            case GAME:
                // update may call showScreen, which replaces game or sets it to null; the old
                // screen is then not painted.
                GameScreen current = game;
                current.update(delta);
                // a key released before this frame still counted once
                if (releasePending && heldKey == 0) GameScreen.clearInput();
                // Cleared every game frame, so a release only ever acts on the frame right after
                // it.
                releasePending = false;
                if (game == current) current.paint(g);
                break;
            case TEXT:
                drawText(g);
                break;
        }
        // Runs whatever screen is current, after drawing, so a sound queued during this frame
        // starts here.
        GameResources.playQueuedSound();
    }

    protected final void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void startLogos() {
        uiSprites = new SpriteSheet(GameResources.deskLabel, GameResources.loadRawImage(GameResources.deskLabel, 0));
        // commandImage must already be set by the loading steps, since its height is read here.
        barHeight = commandImage.getHeight();
        GameResources.canvasWidth = GameResources.screenWidth;
        GameResources.canvasHeight = GameResources.screenHeight;
        GameResources.panelLeft = 18;
        GameResources.panelInset = 36;
        GameResources.titleX = GameResources.centerX;
        GameResources.titlePromptOffset = GameResources.screenHeight >> 2;
        GameResources.hudMargin = 4;
        // the link of the menu's prompt comes from the MIDlet's attributes
        String url = midlet.getAppProperty("MIDlet-Info-URL");
        // Only a non-empty URL turns on the link prompt, which later makes the menu start in state
        // 5 instead of 3.
        if (url != null && url.length() > 0) {
            GameResources.promptLinks[0] = url;
            GameResources.promptLines[0] = GameResources.getString(9);
            GameResources.promptPending = true;
        }
        screen = LOGOS;
        // Reset so nextLogo starts from the first logo.
        step = 0;
        GameResources.queueSound(1, false);
        nextLogo();
    }

    private void nextLogo() {
        screenTime = 0;
        // Steps 0, 1 and 2 give the three logos. The fourth call finds no path and opens the menu,
        // 3 × 38 frames after the first logo.
        String path = step == 0 ? GameResources.logoAPath : step == 1 ? GameResources.logoBPath
                : step == 2 ? GameResources.logoCPath : null;
        step++;
        if (path == null) {
            logo = null;
            menu = new MenuScreen(this, GameResources.promptPending ? 5 : 3);
            screen = MENU;
            GameResources.queueSound(0, true);
            return;
        }
        // A logo that fails to load leaves the white screen blank for its 1500 ms.
        try {
            logo = Image.createImage(path);
        } catch (Exception e) {
            logo = null;
        }
    }

    /** The link question, drawn over the menu while it waits for an answer. */
    private void drawPrompt(Graphics g) {
        GameScreen.drawWaves(g, 26511, uiSprites);
        // A window four lines tall, centred on the screen's middle.
        int height = GameResources.lineHeight << 2;
        GameScreen.drawWindowFrame(g, GameResources.panelLeft, GameResources.centerY - (height >> 1),
                GameResources.canvasWidth - GameResources.panelInset, height);
        GameResources.setFont(GameResources.menuFont);
        GameResources.drawWrappedText(g, GameResources.promptLines[0], GameResources.panelLeft, GameResources.centerY,
                GameResources.canvasWidth - GameResources.panelInset, 33);
        drawSoftKeys(g, 5, 4);
    }

    /** Help (75) and about (76): a title and a LANG text that scrolls up; Back or fire returns. */
    private void drawText(Graphics g) {
        GameScreen.drawWaves(g, 26511, uiSprites);
        int top = GameResources.lineHeight << 1;
        // The screen less two lines above, the soft-key bar and two lines below.
        int height = GameResources.canvasHeight - top - barHeight - (GameResources.lineHeight << 1);
        int width = GameResources.canvasWidth - GameResources.panelInset;
        GameScreen.drawWindowFrame(g, GameResources.panelLeft, top, width, height);
        GameResources.setFont(0);
        GameResources.drawString(g, GameResources.getString(textTitle), GameResources.titleX, top, 1);
        GameResources.setFont(GameResources.menuFont);
        textScroll += frameDelta * 5;
        // Whenever drawMessage returns true, the text starts again from the top.
        if (GameResources.drawMessage(g, GameResources.getString(textId), GameResources.panelLeft + 4,
                top + GameResources.headerHeight + 4, width - 8, height - GameResources.headerHeight - 8,
                textScroll >> 8, 1)) {
            textScroll = 0;
        }
        // A negative id leaves that side of the bar empty.
        drawSoftKeys(g, -1, 4);
    }

    /**
     * Code 128 starts a game, 75 and 76 open help or about, and 77, 78 and 32 go back to a new
     * menu in state 1, 2 or 4; any other code is ignored. For example, 75 gives title string 70
     * and text 89.
     */
    public final void showScreen(int code) {
        if (code == 128) {
            // The menu's resources are let go before the game screen loads its own.
            menu.releaseResources();
            menu = null;
            game = new GameScreen(this);
            screen = GAME;
        } else if (code == 75 || code == 76) {
            textTitle = code == 75 ? 70 : 16;
            textId = code == 75 ? 89 : 76;
            textScroll = 0;
            GameResources.setIconSprite(GameScreen.itemSprites);
            screen = TEXT;
        } else if (code == 77 || code == 78 || code == 32) {
            game = null;
            menu = new MenuScreen(this, code == 77 ? 1 : code == 78 ? 2 : 4);
            screen = MENU;
            GameResources.queueSound(0, true);
        }
    }

    public final void quit() {
        ((MainMIDlet) midlet).destroyApp(true);
    }

    public final void pauseGame() {
        GameResources.paused = true;
        GameResources.stopSound();
        // Only a game in state 1 or 7 moves to state 2, so it comes back on its pause menu.
        if (game != null && (GameScreen.currentState == 1 || GameScreen.currentState == 7)) {
            GameScreen.setState((byte) 2);
        }
    }

    protected final void showNotify() {
        // Only the loop resumes; a game stays in the state pauseGame left it in.
        GameResources.paused = false;
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -7 && commandHandled) {
            // the BACK command has already sent this press
            commandHandled = false;
            if (System.currentTimeMillis() - lastKeyTime < 500) return;
        }
        int code = 0;
        // The two soft keys get the same codes showScreen reads, 32 and 128; any key that is not
        // an arrow or fire stays 0.
        if (keyCode == -6) code = 32;
        else if (keyCode == -7) code = 128;
        else {
            try {
                int action = getGameAction(keyCode);
                if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) code = action;
            } catch (Exception e) {
            }
        }
        synchronized (this) {
            heldKey = code;
            // Any key, even one mapped to 0, skips the current logo.
            if (screen == LOGOS) nextLogo();
            else if (screen == MENU && code != 0) {
                MenuScreen.dirty = true;
                menu.handleKey(code);
            } else if (screen == GAME && code != 0) GameScreen.setKeyCode(code);
            else if (screen == TEXT && (code == 128 || code == FIRE)) {
                MenuScreen.dirty = true;
                screen = MENU;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        heldKey = 0;
        releasePending = true;
    }

    /** The soft-key bar: cells of CMND.png, left id at the bottom left, right id at the bottom right. */
    public final void drawSoftKeys(Graphics g, int left, int right) {
        // CMND.png holds eight cells side by side. With a 160-pixel strip, w is 20, and left id 5
        // draws the strip at x = -100, so pixels 100 to 119 fall inside the clip.
        int w = commandImage.getWidth() >> 3;
        int y = GameResources.canvasHeight - barHeight;
        if (left >= 0) {
            g.setClip(0, y, w, barHeight);
            g.drawImage(commandImage, -left * w, y, Graphics.TOP | Graphics.LEFT);
        }
        if (right >= 0) {
            g.setClip(GameResources.canvasWidth - w, y, w, barHeight);
            // Places cell right flush with the right edge. On a 240-wide screen, right id 4 puts
            // the strip at 140, and its pixels 80 to 99 land at 220 to 239.
            g.drawImage(commandImage, GameResources.canvasWidth - (right + 1) * w, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameResources.canvasWidth, GameResources.canvasHeight);
    }

    public static final void vibrate(int duration) {
        // Needs a canvas to have been built, as it goes through instance's MIDlet.
        Display.getDisplay(instance.midlet).vibrate(duration);
    }

    /** The name entry's column cursor: a filled box. */
    public static final void drawCursorBox(Graphics g, int x, int y, int w, int h, int color, int unused) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** The name entry's column cursor: an outline. */
    public static final void drawCursorFrame(Graphics g, int x, int y, int w, int h, int color, int unused) {
        g.setColor(color);
        // drawRect covers w + 1 by h + 1 pixels, one more each way than the filled box.
        g.drawRect(x, y, w, h);
    }
}
