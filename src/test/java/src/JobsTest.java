/*
 * Walks through each job of the game on a Phone, stepping 40 ms frames and pressing keys by hand.
 * Tests read the screens' private fields by reflection. GameResources and GameScreen keep their
 * state in statics, so tests put back what they change, such as paused, the language and the link
 * prompt.
 */
package src;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** One short test for each job of the game, through the MIDlet, its canvas and the keys. */
public class JobsTest {

    /**
     * Raw key codes; Phone.press passes negative codes to keyPressed unchanged.
     */
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void startShowsLogosTitleAndMenu() throws Exception {
        Phone phone = new Phone(false);
        // Eleven frames run the loading steps, and the next frame starts the logos and queues
        // sound 1.
        phone.frames(11);
        // Turned on before that frame, so playing the queued jingle records it in currentSound.
        GameResources.soundEnabled = true;
        phone.frames(1);
        assertEquals("the logo jingle", 1, GameResources.currentSound);
        assertNotNull("the strings are loaded", GameResources.getString(11));
        // Each logo takes 38 frames, so 3 × 38 = 114 frames reach the menu; 112 + 3 = 115 covers
        // that.
        phone.frames(3 * 1500 / 40 + 3);
        assertEquals("the title", 3, phone.menuState());
        // Fire leaves the title for state 0 showing main menu 0.
        phone.press(Canvas.FIRE);
        phone.frames(10);
        assertEquals(0, phone.menuState());
        assertEquals(0, phone.menuIndex());
    }

    @Test
    public void backOnTheMainMenuAsksAndLeaves() throws Exception {
        Phone phone = new Phone(false).toMenu();
        // Right soft on the main menu opens menu 5. Entry 37 goes back, and entry 36 destroys the
        // app, which also clears GameCanvas.instance.
        phone.press(RIGHT_SOFT);
        assertEquals(5, phone.menuIndex());
        phone.choose(37);
        assertEquals(0, phone.menuIndex());
        phone.press(RIGHT_SOFT);
        phone.choose(36);
        assertTrue(Phone.destroyed);
        assertNull(GameCanvas.instance);
    }

    @Test
    public void optionsSwitchMusicVibrationAndLanguage() throws Exception {
        // Cleared first, so choosing 28 turns music on.
        GameResources.soundEnabled = false;
        Phone phone = new Phone(false).toMenu();
        phone.choose(15);
        assertEquals(4, phone.menuIndex());
        phone.choose(28);
        assertTrue(GameResources.soundEnabled);
        assertEquals("the menu music", 0, GameResources.currentSound);
        phone.choose(29);
        assertFalse(GameResources.vibrationEnabled);
        GameResources.soundEnabled = false;
        // Reading the records back overwrites both flags, proving the options were saved.
        GameResources.syncRecords(false);
        assertTrue("saved", GameResources.soundEnabled);
        assertFalse(GameResources.vibrationEnabled);
        phone.choose(48);
        phone.choose(32);
        assertEquals("Spielen", GameResources.getString(11));
        assertEquals(4, phone.menuIndex());
        phone.choose(16);
        // 4 and 2 are GameCanvas's TEXT and MENU screens.
        assertEquals("the about screen", 4, Phone.get(phone.canvas, "screen"));
        phone.press(RIGHT_SOFT);
        assertEquals(2, Phone.get(phone.canvas, "screen"));
        GameResources.loadLanguage(0);
    }

    @Test
    public void highScoreTableOpensAndCloses() throws Exception {
        Phone phone = new Phone(false).toMenu();
        // Entry 52 shows the table as menu state 2; right soft and ten frames close it.
        phone.choose(52);
        assertEquals(2, phone.menuState());
        phone.press(RIGHT_SOFT);
        phone.frames(10);
        assertEquals(0, phone.menuState());
    }

    @Test
    public void helpOpensAndReturns() throws Exception {
        Phone phone = new Phone(false).toMenu();
        phone.choose(70);
        assertEquals(4, Phone.get(phone.canvas, "screen"));
        // Text 89 is what showScreen picks for help.
        assertEquals(89, Phone.get(phone.canvas, "textId"));
        // Twenty frames of scrolling before Back.
        phone.frames(20);
        phone.press(RIGHT_SOFT);
        assertEquals(2, Phone.get(phone.canvas, "screen"));
    }

    @Test
    public void newGameGoesThroughModeDifficultyAndSlot() throws Exception {
        Phone phone = new Phone(false).toMenu();
        phone.choose(11);
        // With wiped records, new game goes straight to the difficulty menu, 7.
        assertEquals("no save, no finished game: the difficulty", 7, phone.menuIndex());
        phone.choose(4);
        assertEquals(3, Phone.get(phone.canvas, "screen"));
        // Forty game frames reach the level start, which writes level 0 into slot 0.
        phone.frames(40);
        assertEquals("the slot is saved at level start", 0, GameResources.saveSlots[0][0]);
        assertEquals(1, GameResources.saveCount);
        GameResources.hasProgress = true;
        // Stored so the next start, which keeps the records, offers the mode menu.
        GameResources.syncRecords(true);

        phone = new Phone(true).toMenu();
        phone.choose(11);
        phone.choose(17);
        assertEquals("the mode menu once a game was finished", 6, phone.menuIndex());
        phone.choose(18);
        assertEquals(0, GameResources.gameMode);
        phone.choose(5);
        assertEquals("the slot menu", 3, phone.menuIndex());
        // Entry 14 on a used slot asks to overwrite (menu 10); entry 36 says yes.
        phone.choose(14);
        assertEquals("overwrite?", 10, phone.menuIndex());
        phone.choose(36);
        assertEquals(3, Phone.get(phone.canvas, "screen"));
        assertEquals(2, GameResources.difficulty);
    }

    @Test
    public void continueLoadsASlotOrAReachedLevel() throws Exception {
        new Phone(false);
        GameResources.syncRecords(false);
        // The slot's first value is the level and its fourth the score, as the asserts below read
        // them.
        GameResources.saveSlots[1] = new int[] {4, 1, 2, 120, 0, 3, 0};
        GameResources.saveCount = 1;
        GameResources.highestLevel = 8;
        GameResources.syncRecords(true);
        Phone phone = new Phone(true).toMenu();
        phone.choose(11);
        phone.choose(12);
        assertEquals(2, phone.menuIndex());
        // Down moves the cursor from slot 0 to slot 1 before fire loads it.
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        assertEquals(3, Phone.get(phone.canvas, "screen"));
        assertEquals(4, GameResources.currentLevel);
        assertEquals(120, GameResources.score);

        phone = new Phone(true).toMenu();
        phone.choose(11);
        phone.choose(20);
        assertEquals(9, phone.menuIndex());
        phone.choose(7);
        phone.choose(4);
        assertEquals(3, Phone.get(phone.canvas, "screen"));
        assertEquals("level select", 2, GameResources.gameMode);
        // Level select starts the game in mode 2, and entry 7 of the level list gives level 6.
        assertEquals(6, GameResources.currentLevel);
    }

    @Test
    public void levelPlayedToItsEnd() throws Exception {
        Phone phone = new Phone(false).toMenu();
        phone.choose(11);
        phone.choose(3);
        // A hundred frames reach the intro, state 20; right soft skips it, and sixty more frames
        // start play, state 1.
        phone.frames(100);
        assertEquals("the first level's intro", 20, GameScreen.currentState);
        phone.press(RIGHT_SOFT);
        phone.frames(60);
        assertEquals(1, GameScreen.currentState);
        Actor.shield = 1000000;
        // walkTo succeeds within 4 pixels of the tile's centre, here x = 13 × 36 + 18 = 486 and y
        // = 1 × 36 + 18 = 54.
        assertTrue(phone.walkTo(13, 1, 500));
        assertEquals("cheese taken on the way", 2, GameScreen.bonusPoints);
        assertEquals("cheese left", 7, GameScreen.mapScore);
        assertEquals("lives", 5, GameScreen.lives);
        assertTrue(phone.walkTo(9, 5, 500));
        phone.frames(30);
        assertEquals("two keys on easy: the trip home", 11, GameScreen.currentState);
        phone.waitFor(7, 600);
        assertEquals("the cat chases", 7, GameScreen.currentState);
        Actor.shield = 1000000;
        assertTrue(phone.walkTo(7, 7, 500));
        // Up at the home tile enters the door, which leads to the results, state 13.
        phone.press(Canvas.UP);
        phone.frames(5);
        assertEquals("the results", 13, GameScreen.currentState);
        phone.frames(200);
        assertEquals(14, GameScreen.currentState);
        phone.press(Canvas.FIRE);
        phone.frames(5);
        assertEquals("the next level", 1, GameResources.currentLevel);
        phone.frames(40);
        // Finishing level 0 saves level 1 into slot 0.
        assertEquals(1, GameResources.saveSlots[0][0]);
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        // Right soft in play opens the pause menu, 2, and fire resumes.
        Phone phone = new Phone(false).toMenu().newGame(4);
        phone.press(RIGHT_SOFT);
        assertEquals("the pause menu", 2, GameScreen.currentState);
        phone.press(Canvas.FIRE);
        assertEquals("resume", 1, GameScreen.currentState);
        phone.press(RIGHT_SOFT);
        // Down and two fires choose restart; after a hundred frames play resumes with no intro.
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.press(Canvas.FIRE);
        assertEquals("restart", 16, GameScreen.currentState);
        phone.frames(100);
        assertEquals("no intro again", 1, GameScreen.currentState);
        phone.press(RIGHT_SOFT);
        // Up and two fires choose save and quit, back to the menu screen with level 0 still in
        // slot 0.
        phone.press(Canvas.UP);
        phone.press(Canvas.FIRE);
        phone.press(Canvas.FIRE);
        assertEquals("save and quit", 2, Phone.get(phone.canvas, "screen"));
        assertEquals(0, GameResources.saveSlots[0][0]);
    }

    @Test
    public void mapViewScrollsAndReturns() throws Exception {
        new Phone(false);
        GameResources.syncRecords(false);
        GameResources.highestLevel = 13;
        // Level 13 reached makes level 13 selectable on the next start.
        GameResources.syncRecords(true);
        Phone phone = new Phone(true).toMenu();
        phone.choose(11);
        phone.choose(20);
        phone.choose(13);
        phone.choose(4);
        phone.waitFor(1, 200);
        // Left soft in play opens the map, state 3.
        phone.press(LEFT_SOFT);
        assertEquals("the map", 3, GameScreen.currentState);
        int scroll = (Integer) Phone.get(GameScreen.class, "scrollX");
        // Held without a release, so the right arrow stays down for all twenty frames and scrollX
        // grows.
        phone.canvas.keyPressed(phone.canvas.getKeyCode(Canvas.RIGHT));
        phone.frames(20);
        phone.canvas.keyReleased(0);
        assertTrue((Integer) Phone.get(GameScreen.class, "scrollX") > scroll);
        phone.press(RIGHT_SOFT);
        assertEquals(1, GameScreen.currentState);
    }

    @Test
    public void gameOverAsksToPlayAgain() throws Exception {
        Phone phone = new Phone(false).toMenu().newGame(5);
        GameScreen.lives = 0;
        // With no lives, event 3 on the player leads to the question, state 30.
        Actor.player.handleEvent(3, null);
        phone.waitFor(30, 300);
        assertEquals("play again?", 30, GameScreen.currentState);
        phone.press(Canvas.FIRE);
        assertEquals("yes: a new game", 16, GameScreen.currentState);
        // Yes restarts with 3 lives, state 16.
        assertEquals(3, GameScreen.lives);
        phone.frames(100);
        phone.press(RIGHT_SOFT);
        phone.frames(60);
        GameScreen.lives = 0;
        GameResources.score = 6000;
        Actor.player.handleEvent(3, null);
        phone.waitFor(30, 300);
        // Down then fire answers no; with a score of 6000 that opens the name entry, menu state 1.
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        assertEquals("no: the name entry", 1, phone.menuState());
    }

    @Test
    public void chapterEndShowsItsBriefingAndTheLastLevelCompletesTheGame() throws Exception {
        new Phone(false);
        GameResources.syncRecords(false);
        // Level 5 with progress saved; finishing it shows the briefing, state 18, and fire moves
        // to level 6.
        GameResources.saveSlots[0] = new int[] {5, 1, 0, 0, 0, 5, 0};
        GameResources.saveCount = 1;
        GameResources.syncRecords(true);
        Phone phone = new Phone(true).toMenu().loadFirstSlot();
        phone.finishLevel();
        phone.countUp();
        assertEquals("the briefing", 18, GameScreen.currentState);
        phone.press(Canvas.FIRE);
        assertEquals(6, GameResources.currentLevel);

        // The game still in play is left before the next start.
        Phone.endGame();
        // Slot at level 17: finishing it sets hasProgress and shows the table, where left soft
        // opens text 76.
        GameResources.saveSlots[0] = new int[] {17, 1, 0, 0, 0, 5, 0};
        GameResources.syncRecords(true);
        phone = new Phone(true).toMenu().loadFirstSlot();
        phone.finishLevel();
        phone.countUp();
        phone.press(Canvas.FIRE);
        assertTrue("the mode menu is unlocked", GameResources.hasProgress);
        assertEquals("the table", 2, phone.menuState());
        phone.press(LEFT_SOFT);
        assertEquals("the credits", 4, Phone.get(phone.canvas, "screen"));
        assertEquals(76, Phone.get(phone.canvas, "textId"));
    }

    @Test
    public void nameEntryStoresTheScore() throws Exception {
        Phone phone = new Phone(false).toMenu();
        GameResources.score = 9000;
        // Code 77 opens the name entry for a score of 9000.
        phone.canvas.showScreen(77);
        assertEquals(1, phone.menuState());
        phone.press(Canvas.DOWN);
        // Down sets column 0 from the blank to index 1, 'A'. Right moves to column 1, and two
        // downs there pick index 2, 'B'; left soft stores "AB".
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        phone.press(LEFT_SOFT);
        assertEquals("AB", GameResources.highScores[0][0]);
        assertEquals("9000", GameResources.highScores[0][1]);
        assertEquals("the table", 2, phone.menuState());
        GameResources.highScores[0][0] = "";
        // The table is cleared in memory, then read back from the records.
        GameResources.syncRecords(false);
        assertEquals("saved", "AB", GameResources.highScores[0][0]);
    }

    @Test
    public void linkPromptOpensTheLinkOrGoesOn() throws Exception {
        // Phone answers MIDlet-Info-URL with this, so startLogos turns the prompt on and the menu
        // opens in state 5.
        Phone.infoUrl = "http://localhost/more";
        try {
            Phone phone = new Phone(false);
            phone.frames(12 + 3 * 1500 / 40 + 3);
            assertEquals(5, phone.menuState());
            assertEquals(GameResources.getString(9), GameResources.promptLines[0]);
            // Left soft opens the link through platformRequest, which Phone records, and clears
            // the prompt line.
            phone.press(LEFT_SOFT);
            assertEquals("http://localhost/more", Phone.requests.get(0));
            assertNull(GameResources.promptLines[0]);
            phone.frames(10);
            assertEquals("the menu window opens", 0, phone.menuState());

            phone = new Phone(false);
            phone.frames(12 + 3 * 1500 / 40 + 3);
            // Right soft declines: no request, nothing pending, and the menu opens.
            phone.press(RIGHT_SOFT);
            assertFalse(GameResources.promptPending);
            assertTrue(Phone.requests.isEmpty());
            phone.frames(10);
            assertEquals(0, phone.menuState());
        } finally {
            // Reset so later starts get no prompt.
            Phone.infoUrl = null;
            GameResources.promptPending = false;
        }
    }

    @Test
    public void recordsSurviveARestart() throws Exception {
        GameResources.soundEnabled = false;
        Phone phone = new Phone(false).toMenu();
        phone.choose(15);
        // Entry 28 turns music on and saves it before the app is destroyed.
        phone.choose(28);
        phone.midlet.destroyApp(true);
        GameResources.soundEnabled = false;
        phone = new Phone(true);
        // The twelve loading frames read the kept records, bringing soundEnabled back to true.
        phone.frames(12);
        assertTrue(GameResources.soundEnabled);
    }

    @Test
    public void levelMusicPlaysThroughTheSoundPlayer() throws Exception {
        Phone phone = new Phone(false).toMenu();
        GameResources.soundEnabled = true;
        phone.choose(11);
        phone.choose(4);
        phone.frames(100);
        phone.press(RIGHT_SOFT);
        phone.frames(60);
        // Once play starts, level 1 plays track 2 through the sound player.
        assertEquals("level 1 plays track 2", 2, GameResources.currentSound);
        assertNotNull(Phone.get(GameResources.class, "soundPlayer"));
        GameResources.soundEnabled = false;
    }

    @Test
    public void pauseAppPausesTheLoopAndTheGame() throws Exception {
        Phone phone = new Phone(false).toMenu().newGame(4);
        // pauseApp stops the loop and moves the game to its pause menu.
        phone.midlet.pauseApp();
        assertTrue(GameResources.paused);
        assertEquals("the pause menu", 2, GameScreen.currentState);
        phone.canvas.showNotify();
        assertFalse(GameResources.paused);
        // Set back because Phone steps frames itself while the loop thread waits.
        GameResources.paused = true;

        // With this property, resuming adds a BACK command. Two starts must still leave exactly
        // one, read from Displayable's private getCommands.
        System.setProperty("com.nokia.keyboard.type", "OnekeyBack");
        try {
            phone.midlet.startApp();
            phone.midlet.pauseApp();
            phone.midlet.startApp();
            java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            assertEquals("one BACK command however often it resumes", 1, ((java.util.Vector<?>) commands.invoke(phone.canvas)).size());
        } finally {
            System.clearProperty("com.nokia.keyboard.type");
            // Both the property and paused are restored for the tests that follow.
            GameResources.paused = true;
        }
    }
}
