/*
 * Checks the game's rules with JUnit: the language and image readers, sprite timing, level
 * loading, walking, the chaser's search, high scores, saved records, menu navigation, name entry,
 * death, level results and pickups. Most tests build a Phone, drive it with choose, press, frames,
 * walkTo and waitFor, then read the static fields of GameResources, GameScreen, Actor and
 * GameCanvas. Other fields are read by name through Phone.get, and private methods such as
 * loadLevel and canMove are reached by reflection. These statics carry over from one test to the
 * next, so each test sets what it relies on, and a few put values back when they finish.
 */
package src;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the jobs rest on: readers, the level, movement, the chaser, records and menus. */
public class RulesTest {

    /**
     * Key codes handed to press: RIGHT_SOFT leaves a menu for its parent, and LEFT_SOFT confirms
     * name entry in these tests.
     */
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** A started phone with its records, strings and sprites loaded, and a level of it read. */
    private static GameScreen level(int record, int mode, int difficulty, int current) throws Exception {
        // Mode, difficulty and current level go into the GameResources statics before the load, so
        // loadLevel sees them when it keeps or drops cells and actors.
        Phone phone = new Phone(false);
        phone.frames(12);
        GameScreen game = new GameScreen(phone.canvas);
        GameResources.gameMode = mode;
        GameResources.difficulty = difficulty;
        GameResources.currentLevel = current;
        // loadLevel is private, so it is called through reflection with the record number.
        Method load = GameScreen.class.getDeclaredMethod("loadLevel", int.class);
        load.setAccessible(true);
        load.invoke(game, record);
        return game;
    }

    /**
     * Counts the loaded actors of one kind; the level tests use it to see which enemies and traps
     * a mode or difficulty keeps.
     */
    private static int count(int kind) {
        int n = 0;
        for (Actor a : Actor.actors) if (a.kind == kind) n++;
        return n;
    }

    @Test
    public void languageReaderPicksTheLanguageAndFallsBackToTheFirst() throws Exception {
        new Phone(false).frames(12);
        // Two languages are present in the LANG resource that MakeResources writes.
        assertEquals(2, GameResources.langCount);
        GameResources.loadLanguage(1);
        assertEquals("Spielen", GameResources.getString(11));
        // Language 7 is out of range, so the reader falls back to the first language.
        GameResources.loadLanguage(7);
        assertEquals("Play", GameResources.getString(11));
        // With -1 requested, a saved language of 1 is used; once savedLanguage is -1 as well, the
        // first language is used.
        GameResources.savedLanguage = 1;
        GameResources.loadLanguage(-1);
        assertEquals("a saved language stands in for a missing one", "Spielen", GameResources.getString(11));
        // savedLanguage is reset here because the static would otherwise carry into later tests.
        GameResources.savedLanguage = -1;
        GameResources.loadLanguage(-1);
        assertEquals("Play", GameResources.getString(11));
    }

    @Test
    public void recolorPngSwapsInTheChosenPaletteAndKeepsTheOriginal() throws Exception {
        new Phone(false).frames(12);
        InputStream in = getClass().getResourceAsStream("/CHES.png");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) bytes.write(b);
        int[] pixel = new int[1];
        // Palette 2 picks the extra chunk jAVq, whose single colour in the CHES placeholder is
        // 0x4080FF, while -1 keeps the PLTE colour 0x806040.
        byte[] png = GameResources.recolorPng(bytes.toByteArray(), 2);
        Image.createImage(png, 0, png.length).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x4080FF, pixel[0] & 0xFFFFFF);
        png = GameResources.recolorPng(bytes.toByteArray(), -1);
        Image.createImage(png, 0, png.length).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x806040, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void spriteSequencesLoopHoldAndFollowTheirAliases() throws Exception {
        new Phone(false).frames(12);
        SpriteSheet hero = new SpriteSheet("HERO", GameResources.loadRawImage("HERO", 0));
        // Sequence 0 loops two 500 ms steps over 1000 ms: 1400 falls at 400 into the loop, giving
        // step 0, and 1600 falls at 600, giving step 1.
        assertEquals("walking loops", 0, hero.frameAt(0, 1400));
        assertEquals(1, hero.frameAt(0, 1600));
        // Sequence 28 plays once over 300 ms, so at 100 it shows step 0 and at 5000 it stays on
        // its last step.
        assertEquals("a caught animation holds its last step", 1, hero.frameAt(28, 5000));
        assertEquals(0, hero.frameAt(28, 100));
        // Sequences 33 to 65 are aliases of sequences 0 to 32, so 33 times like 0 and 61 like 28.
        assertEquals("an alias plays its target", 0, hero.frameAt(33, 1400));
        assertEquals(1, hero.frameAt(61, 5000));
        // A play-once sequence is done when the time reaches its 300 ms length; a looping one is
        // never done, however long it runs.
        assertTrue(GameScreen.sequenceDone(hero, 28, 300));
        assertFalse(GameScreen.sequenceDone(hero, 0, 300000));
    }

    @Test
    public void levelLoadFiltersByDifficultyAndMode() throws Exception {
        // Record 1 in mode 1 on difficulty 2, compared below with mode 0 on difficulty 0.
        level(1, 1, 2, 1);
        assertEquals("the hard-only trap is there on hard", 2, count(3));
        assertTrue("the easy-only checkpoint is gone", (GameScreen.tiles[8][12] & 0xff) != 78);
        assertEquals("the life stays with lives", 68, GameScreen.tiles[14][13] & 0xff);
        assertEquals("the time goes", 0, GameScreen.tiles[15][13] & 0xff);
        assertNull(GameScreen.itemCells);
        // The full value stays 0x4001, bit 14 included, so the passage can be found again when the
        // player reaches it.
        assertEquals("the secret passage keeps its bit", 0x4001, GameScreen.tiles[8][4]);
        // Teleporter entries are {col, row, n}; the second one, at column 1 and row 9, is where
        // pickupsTeleportersAndSecretPassages lands the player.
        assertArrayEquals(new byte[] {15, 7, 1}, GameScreen.teleporters[0]);
        assertArrayEquals(new byte[] {1, 9, 0}, GameScreen.teleporters[1]);
        for (Actor a : Actor.actors) {
            // The enemy and the moving trap each follow cells marked with their own bit, 0x1000
            // and 0x2000, the same bits MakeResources puts under 'e' and 'w'.
            if (a.kind == 1) assertEquals("the enemy's path is bit 12", 4096, a.blockMask);
            if (a.kind == 9) assertEquals("the moving trap's path is bit 13", 8192, a.blockMask);
        }
        assertEquals(1, count(1));
        assertEquals(1, count(9));

        level(1, 0, 0, 1);
        assertEquals(1, count(3));
        assertEquals(78, GameScreen.tiles[8][12] & 0xff);
        assertEquals(0, GameScreen.tiles[14][13] & 0xff);
        assertEquals(67, GameScreen.tiles[15][13] & 0xff);

        // Record 0 is the first level, whose digit cells MakeResources marks as items.
        level(0, 1, 1, 0);
        assertEquals("the keys are the intro's cells", 4, GameScreen.itemCells.length);
        // The first key's cell index works out as 1 * 15 + 13 = 28.
        assertEquals(1 * 15 + 13, GameScreen.itemCells[0]);
        // The full value is 72, so the loader has cleared the item bit from the key cell.
        assertEquals(72, GameScreen.tiles[13][1]);
        assertEquals("no patrolling enemy on the first level", 0, count(1));
    }

    @Test
    public void wallsBlockAndSecretPassagesLetOnlyThePlayerThrough() throws Exception {
        level(1, 1, 1, 1);
        // Tile 1 lets walkers through, while tile values 0 and 65 stop them.
        assertTrue(GameScreen.isWalkable(1, false));
        assertFalse(GameScreen.isWalkable(0, false));
        assertFalse(GameScreen.isWalkable(65, false));
        // The boolean decides the secret passage: with true, 0x4001 blocks; with false it lets the
        // walker through.
        assertFalse(GameScreen.isWalkable(0x4001, true));
        assertTrue(GameScreen.isWalkable(0x4001, false));
        Method canMove = Actor.class.getDeclaredMethod("canMove", int.class, int.class, int.class, int.class, boolean.class);
        canMove.setAccessible(true);
        Actor p = Actor.player;
        assertEquals(false, canMove.invoke(p, -1, 0, 1, 1, false));
        assertEquals("row 0 blocks", true, canMove.invoke(p, -1, 0, 0, 1, false));
        assertEquals(true, canMove.invoke(p, -1, 0, 3, 1, false));
        p.col = 8;
        p.row = 3;
        p.snapToTile();
        Actor.chaser.col = 8;
        Actor.chaser.row = 3;
        Actor.chaser.snapToTile();
        // Once both stand on column 8, row 3, the same move is refused to the player but allowed
        // to the chaser.
        assertEquals(false, canMove.invoke(p, -1, 0, 2, 1, false));
        assertEquals(true, canMove.invoke(Actor.chaser, -1, 0, 2, 1, false));
    }

    @Test
    public void chaserSearchesItsWayToThePlayer() throws Exception {
        GameScreen game = level(1, 1, 1, 1);
        Actor.setStage(game);
        // Only kinds 0 and 2 stay active, so no other actor gets in the chaser's way.
        for (Actor a : Actor.actors) if (a.kind != 0 && a.kind != 2) a.active = false;
        Actor.player.animSet = new SpriteSheet("HERO", GameResources.loadRawImage("HERO", 0));
        Actor.chaser.animSet = new SpriteSheet("TOM0", GameResources.loadRawImage("TOM0", 0));
        Actor.chaser.active = true;
        Actor.player.col = 1;
        Actor.player.row = 1;
        Actor.player.snapToTile();
        // State 7 is set by hand, as the test never goes through the menus that would set it.
        GameScreen.currentState = 7;
        int start = Actor.player.distanceTo(Actor.chaser);
        boolean searched = false;
        // Each update is 40 ms, and 1500 of them give the chaser up to 60 seconds to close from
        // more than 300 to within 18.
        for (int f = 0; f < 1500 && Actor.player.distanceTo(Actor.chaser) > 18; f++) {
            Actor.updateAll(40);
            // State 21 is recorded if it shows up on any update, since the chaser may leave it
            // before the loop ends.
            searched |= Actor.chaser.state == 21;
        }
        assertTrue(searched);
        assertTrue(start > 300);
        assertTrue("caught up", Actor.player.distanceTo(Actor.chaser) <= 18);
    }

    @Test
    public void aTieRanksBelowTheScoreAlreadyThere() throws Exception {
        new Phone(false).frames(12);
        // 4000 equals the score already at place 1, so the new entry goes in at place 2 and the
        // rest shift down, moving Butch to place 4.
        assertTrue(GameResources.insertScore("NEW", new int[] {4000}));
        assertEquals("Jerry", GameResources.highScores[1][0]);
        assertEquals("NEW", GameResources.highScores[2][0]);
        assertEquals("Butch", GameResources.highScores[4][0]);
        // 2000 is below the lowest score kept, so insertScore returns false and the table stays as
        // it was.
        assertFalse(GameResources.insertScore("LOW", new int[] {2000}));
    }

    @Test
    public void recordsRoundTripAndStartFromDefaults() throws Exception {
        new Phone(false).frames(12);
        assertEquals("Tom", GameResources.highScores[0][0]);
        assertEquals(-1, GameResources.saveSlots[2][0]);
        assertEquals(1, GameResources.difficulty);
        assertTrue(GameResources.vibrationEnabled);
        assertFalse(GameResources.hasProgress);
        GameResources.highestLevel = 7;
        GameResources.hasProgress = true;
        GameResources.soundEnabled = true;
        GameResources.selectedLang = 1;
        GameResources.saveSlots[2] = new int[] {3, 1, 2, 450, 0, 2, 1};
        GameResources.highScores[3] = new String[] {"ME", "2500"};
        // syncRecords(true) stores the values; after they are overwritten, syncRecords(false)
        // reads them back.
        GameResources.syncRecords(true);
        GameResources.highestLevel = 0;
        GameResources.hasProgress = false;
        GameResources.soundEnabled = false;
        GameResources.saveSlots[2] = null;
        GameResources.highScores[3] = new String[] {"", "0"};
        GameResources.syncRecords(false);
        assertEquals(7, GameResources.highestLevel);
        assertTrue(GameResources.hasProgress);
        assertTrue(GameResources.soundEnabled);
        assertEquals(1, GameResources.selectedLang);
        assertArrayEquals(new int[] {3, 1, 2, 450, 0, 2, 1}, GameResources.saveSlots[2]);
        assertEquals("ME", GameResources.highScores[3][0]);
        // Sound and language go back to their defaults because the statics outlive this test.
        GameResources.soundEnabled = false;
        GameResources.selectedLang = 0;
    }

    @Test
    public void backReturnsToTheParentMenuAndItsCursor() throws Exception {
        Phone phone = new Phone(false).toMenu();
        // choose takes a menu entry's string id; these three go into Options and then into the
        // language menu.
        phone.choose(15);
        phone.choose(48);
        assertEquals(8, phone.menuIndex());
        phone.choose(31);
        assertEquals("the language menu leaves to its parent", 4, phone.menuIndex());
        phone.frames(10);
        phone.press(RIGHT_SOFT);
        assertEquals(0, phone.menuIndex());
        // The parent menu's cursor goes back to the entry it was on when the child opened, here
        // entry 1.
        assertEquals("the cursor is back on Options", 1, Phone.get(phone.menu(), "cursor"));
        phone.frames(10);
        phone.press(RIGHT_SOFT);
        assertEquals(5, phone.menuIndex());
    }

    @Test
    public void scrollWindowFollowsTheCursor() throws Exception {
        new Phone(false).frames(12);
        // Stored with syncRecords(true) before Phone(true) is built, so the level menu has 17
        // entries; the tests that need records written first all open a Phone(true) afterwards.
        GameResources.highestLevel = 17;
        GameResources.saveCount = 0;
        GameResources.syncRecords(true);
        Phone phone = new Phone(true).toMenu();
        phone.choose(11);
        phone.choose(20);
        int rows = (Integer) Phone.get(MenuScreen.class, "visibleRows");
        assertTrue(rows < 17);
        // UP on the first entry wraps the cursor to the last, entry 16, and the window scrolls so
        // it ends at the bottom: offset 17 - rows.
        phone.press(Canvas.UP);
        assertEquals(16, Phone.get(phone.menu(), "cursor"));
        assertEquals("pinned to the bottom", 17 - rows, Phone.get(MenuScreen.class, "scrollOffset"));
        phone.press(Canvas.FIRE);
        phone.frames(10);
        phone.press(RIGHT_SOFT);
        assertEquals("Back restores the scroll", 17 - rows, Phone.get(MenuScreen.class, "scrollOffset"));
        assertEquals(16, Phone.get(phone.menu(), "cursor"));
        phone.frames(10);
        // DOWN on the last entry wraps back to 0, and the offset falls back to 0 with it.
        phone.press(Canvas.DOWN);
        assertEquals(0, Phone.get(MenuScreen.class, "scrollOffset"));
        // After rows presses the cursor sits at index rows, one past the first window, so the
        // offset has to grow.
        for (int i = 0; i < rows; i++) phone.press(Canvas.DOWN);
        assertTrue((Integer) Phone.get(MenuScreen.class, "scrollOffset") > 0);
    }

    @Test
    public void nameEntryWrapsAroundAndDefaultsToAAAAAA() throws Exception {
        Phone phone = new Phone(false).toMenu();
        GameResources.score = 8000;
        phone.canvas.showScreen(77);
        // The cursor wraps left from 0 to 5, the last of the six places.
        phone.press(Canvas.LEFT);
        assertEquals(5, GameCanvas.digitCursor);
        phone.press(Canvas.UP);
        // UP on the first character wraps to the last one in digitChars.
        assertEquals(GameCanvas.digitChars.length - 1, GameCanvas.digits[5]);
        phone.press(Canvas.RIGHT);
        assertEquals(0, GameCanvas.digitCursor);
        phone.canvas.showScreen(77);
        // Confirming with no change saves the default name; 8000 tops the table, so it lands at
        // place 0.
        phone.press(LEFT_SOFT);
        assertEquals("AAAAAA", GameResources.highScores[0][0]);
    }

    @Test
    public void deathCostsALifeWithLivesAndRespawnsAtTheCheckpoint() throws Exception {
        Phone phone = new Phone(false).toMenu().newGame(4);
        assertEquals(3, GameScreen.lives);
        // A very large shield keeps enemies from ending the walk early; the death below is sent by
        // hand.
        Actor.shield = 1000000;
        assertTrue(phone.walkTo(7, 9, 500));
        assertEquals("the checkpoint", 7, GameScreen.spawnCol);
        assertTrue(phone.walkTo(5, 8, 500));
        // Event 3 kills the player; waitFor then waits until state 1 comes back after the respawn.
        Actor.player.handleEvent(3, null);
        phone.waitFor(1, 300);
        assertEquals(2, GameScreen.lives);
        assertEquals(7, Actor.player.col);
        assertEquals(9, Actor.player.row);
    }

    @Test
    public void deathAgainstTheClockKeepsTheTimeRunning() throws Exception {
        new Phone(false).frames(12);
        GameResources.hasProgress = true;
        GameResources.syncRecords(true);
        Phone phone = new Phone(true).toMenu();
        phone.choose(11);
        phone.choose(18);
        phone.choose(4);
        // The time is left to run for 100 frames first, so that meterValue is above 0 before the
        // death.
        phone.frames(100);
        phone.press(RIGHT_SOFT);
        phone.waitFor(1, 100);
        int time = (Integer) Phone.get(GameScreen.class, "meterValue");
        assertTrue(time > 0);
        Actor.player.handleEvent(3, null);
        phone.waitFor(1, 300);
        assertEquals(1, GameScreen.currentState);
        int after = (Integer) Phone.get(GameScreen.class, "meterValue");
        // After the death the meter is lower yet still running, and no lives are used, as this
        // mode has none.
        assertTrue(after > 0 && after < time);
        assertEquals(0, GameScreen.lives);
    }

    @Test
    public void resultsCountUpTheCheeseAndAKeyAddsTheRest() throws Exception {
        Phone phone = new Phone(false).toMenu().newGame(3);
        Actor.shield = 1000000;
        phone.walkTo(1, 5, 500);
        phone.walkTo(3, 3, 500);
        phone.finishLevel();
        while ((Integer) Phone.get(GameScreen.class, "waitTime") < 960) phone.frames(1);
        int cheese = GameScreen.bonusPoints, score = GameResources.score;
        assertTrue(cheese > 3);
        // Each frame moves one point from bonusPoints to the score at 5 points each: 3 frames take
        // 3 points and add 15.
        phone.frames(3);
        assertEquals(cheese - 3, GameScreen.bonusPoints);
        assertEquals(score + 15, GameResources.score);
        // FIRE adds what is left at once, also at 5 a point, and sets bonusPoints to 0.
        phone.press(Canvas.FIRE);
        assertEquals(0, GameScreen.bonusPoints);
        assertEquals("each point is worth 5, as when counted", score + 15 + (cheese - 3) * 5, GameResources.score);
    }

    @Test
    public void pickupsTeleportersAndSecretPassages() throws Exception {
        new Phone(false).frames(12);
        // With highestLevel 2 stored, the level menu offers level 3, which is chosen below.
        GameResources.highestLevel = 2;
        GameResources.syncRecords(true);
        Phone phone = new Phone(true).toMenu();
        phone.choose(11);
        phone.choose(20);
        phone.choose(2);
        phone.choose(4);
        phone.waitFor(1, 200);
        Actor.shield = 1000000;
        assertTrue(phone.walkTo(8, 4, 800));
        // Walking onto the passage clears both its low byte and bit 14, so the mask 0x40ff reads
        // 0.
        assertEquals("the passage opens", 0, GameScreen.tiles[8][4] & 0x40ff);
        assertFalse(GameScreen.switchSeen);
        assertTrue(phone.walkTo(14, 7, 800));
        // Stepping right from column 14, row 7 enters the teleporter; state 26 comes first, then
        // play resumes in state 1.
        phone.press(Canvas.RIGHT);
        phone.waitFor(26, 100);
        phone.waitFor(1, 200);
        // The player arrives next to the teleporter's other end at column 1, row 9, and may be a
        // column off from it.
        assertTrue(Math.abs(Actor.player.col - 1) <= 1 && Actor.player.row == 9);
        assertTrue(phone.walkTo(4, 13, 800));
        assertTrue("boost", GameScreen.boostTimer > 0);
        assertTrue(phone.walkTo(6, 13, 800));
        assertTrue("freeze", GameScreen.stunTimer > 0);
        phone.walkTo(12, 13, 800);
        // Reaching column 12, row 13 lowers the curtain, state 25, that ends the level.
        assertEquals("curtain", 25, GameScreen.currentState);
    }
}
