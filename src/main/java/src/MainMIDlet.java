/*
 * Builds one GameCanvas and shows it when the MIDlet starts. Pausing pauses the game first.
 * Destroying releases sound, saves records and clears both static canvas references before the
 * MIDlet reports itself destroyed.
 */
package src;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet implements CommandListener {

    private GameCanvas canvas;
    /**
     * Type 2 is Command.BACK. It is attached only on devices that report a one-key back keyboard.
     */
    private Command backCommand = new Command("BACK", 2, 1);

    public MainMIDlet() {
        try {
            canvas = new GameCanvas(this);
            resumeRequest();
        } catch (Exception e) {
            // Any failure while building the canvas or requesting resume is rethrown unchecked,
            // carrying only the message text.
            throw new RuntimeException(e.toString());
        }
    }

    public final void pauseApp() {
        canvas.pauseGame();
        notifyPaused();
    }

    public final void startApp() {
        // The property is checked for null first because equals would throw on devices that do not
        // define it.
        if (System.getProperty("com.nokia.keyboard.type") != null && System.getProperty("com.nokia.keyboard.type").equals("OnekeyBack"))
        {
            canvas.addCommand(backCommand);
            canvas.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == backCommand)
        {
            // Forward the back command as a soft key press
            canvas.keyPressed(-7);
            canvas.lastKeyTime = System.currentTimeMillis();
            canvas.commandHandled = true;
        }
    }

    public final void destroyApp(boolean unconditional) {
        GameResources.releaseSound();
        GameResources.syncRecords(true);
        GameResources.canvas = null;
        GameCanvas.instance = null;
        notifyDestroyed();
    }
}
