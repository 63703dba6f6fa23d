/*
 * Runs each job end to end in the emulator through Phone: a test starts or restarts the MIDlet,
 * presses keys on the canvas, reads and sets game fields by path, and asserts on menu modes, app
 * states, counters and scores. restart keeps the record store, so saved options and high scores
 * can be checked. stock plants known ranks on top of the stock, so the dealt cards and the scores
 * are fixed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job that the game offers a player, from the MIDlet's start. */
public class JobsTest {
	/**
	 * Digit keys send their character codes, unlike Phone's negative arrow and soft-key codes.
	 */
	private static final int KEY_0 = '0', KEY_1 = '1', KEY_3 = '3', KEY_7 = '7', KEY_9 = '9';

	@Test
	public void startShowsSplashThenTitleThenLanguageChoiceAndMakesTheRecordStore() throws Exception {
		long started = System.currentTimeMillis();
		// start(false) keeps the splash and title delays, so at least ten seconds must pass before
		// state 0.
		start(false);
		assertTrue(System.currentTimeMillis() - started >= 10000);
		assertEquals(7, get("AppState.instance.menu.mode"));
		assertTrue((Boolean) get("AppState.instance.menuEnabled"));
		// A fresh record store is expected to hold record id 1, options {1, 1, 0} and seven empty
		// high-score slots.
		assertEquals(1, get("Counters.recordId"));
		assertArrayEquals(new int[] { 1, 1, 0 }, (int[]) get("Counters.optionValues"));
		assertArrayEquals(new int[7], (int[]) get("Counters.slotCounts"));
	}

	@Test
	public void languageChoiceShowsTheMainMenuInTheChosenLanguage() throws Exception {
		start(true);
		set("AppState.instance.menu.visibleRows", 1);
		press(DOWN);
		assertEquals(1, get("AppState.instance.menu.pageOffset"));
		press(FIRE);
		await("AppState.instance.menu.mode", 0);
		assertEquals("de".hashCode(), get("AppState.instance.mainHash"));
		assertEquals(1, ((int[]) get("Counters.optionValues"))[2]);
		assertEquals("Hauptmenü", call("AppState.instance.menu.getTitle"));
	}

	@Test
	public void mainMenuMovesWrapsSelectsAndGoesBack() throws Exception {
		startInMenu();
		// UP from the first row wraps to row 4; two DOWNs then wrap through row 0 to row 1.
		press(UP);
		assertTrue((Boolean) call("AppState.instance.menu.isSelected", 4));
		press(DOWN, DOWN);
		assertTrue((Boolean) call("AppState.instance.menu.isSelected", 1));
		// The left soft key opens the options (mode 1) from row 1; the right soft key goes back
		// with row 1 still selected.
		press(LEFT_SOFT);
		assertEquals(1, get("AppState.instance.menu.mode"));
		assertEquals(1, ((int[]) get("Counters.optionValues"))[0]);
		press(RIGHT_SOFT);
		assertEquals(0, get("AppState.instance.menu.mode"));
		assertTrue((Boolean) call("AppState.instance.menu.isSelected", 1));
	}

	@Test
	public void optionsCycleAndAreSavedForTheNextStart() throws Exception {
		startInMenu();
		press(DOWN, FIRE);
		assertEquals(1, get("AppState.instance.menu.mode"));
		// FIRE flips option 0 from 1 to 0, and DOWN, DOWN, FIRE moves option 2, the language, from
		// 0 to 1, so the title changes to the second language's.
		press(FIRE, DOWN, DOWN, FIRE, RIGHT_SOFT);
		assertEquals(0, get("AppState.instance.menu.mode"));
		assertEquals("Hauptmenü", call("AppState.instance.menu.getTitle"));
		restart();
		assertEquals(0, get("AppState.instance.menu.mode"));
		assertArrayEquals(new int[] { 0, 1, 1 }, (int[]) get("Counters.optionValues"));
		assertEquals("de".hashCode(), get("AppState.instance.mainHash"));
	}

	@Test
	public void helpShowsItsPagesAndScrollsTheWrappedText() throws Exception {
		startInMenu();
		// Help (mode 3) lists its pages (mode 4); after going back, its second row opens a text
		// page (mode 5) of wrapped lines.
		press(DOWN, DOWN, FIRE);
		assertEquals(3, get("AppState.instance.menu.mode"));
		press(FIRE);
		assertEquals(4, get("AppState.instance.menu.mode"));
		assertEquals("Place each card", call("AppState.instance.menu.getItemName", 0));
		press(RIGHT_SOFT, DOWN, FIRE);
		assertEquals(5, get("AppState.instance.menu.mode"));
		String[] lines = (String[]) get("AppState.instance.menu.itemNames");
		assertTrue(lines.length > 8);
		assertEquals(lines[1], call("AppState.instance.menu.getItemName", 1));
		press(DOWN);
		assertEquals(1, get("AppState.instance.menu.pageOffset"));
		assertEquals(lines[1], call("AppState.instance.menu.getItemName", 0));
		press(UP);
		assertEquals(0, get("AppState.instance.menu.pageOffset"));
	}

	@Test
	public void playPlacesCardsOnFieldsAndTheReserveAndScores() throws Exception {
		startInMenu();
		press(FIRE);
		assertEquals(2, get("AppState.instance.state"));
		// edges[0..1] get the last two pixels of the middle row, and edges[2..3] the last two of
		// the middle column.
		Image table = (Image) get("BlackjackCanvas.instance.tableImage");
		int[] edges = new int[4];
		table.getRGB(edges, 0, 2, table.getWidth() - 2, table.getHeight() / 2, 2, 1);
		table.getRGB(edges, 2, 1, table.getWidth() / 2, table.getHeight() - 2, 1, 2);
		assertEquals(edges[0], edges[1]);
		assertEquals(edges[2], edges[3]);
		// The current card is 10, then an ace, 5, 6 and 7. The 10 goes on field 0; KEY_1 adds the
		// ace for 21, which scores 2100 to 3000 and empties the field.
		stock(10, 14, 5, 6, 7);
		press(RIGHT, FIRE);
		assertEquals(10, get("AppState.gameScreen.fields.0.score"));
		press(KEY_1);
		int points = (Integer) get("AppState.gameScreen.points");
		assertTrue(points >= 2100 && points <= 3000);
		assertEquals(0, size("AppState.gameScreen.fields.0.cards"));
		// KEY_0 puts the 5 in the reserve, KEY_3 puts the 6 on field 1, and LEFT, FIRE puts the 7
		// on field 3.
		press(KEY_0);
		assertEquals(1, size("AppState.gameScreen.reservePile.cards"));
		press(KEY_3, LEFT, FIRE);
		assertEquals(6, get("AppState.gameScreen.fields.1.score"));
		assertEquals(7, get("AppState.gameScreen.fields.3.score"));
		assertEquals(-2, get("AppState.gameScreen.currentFieldIndex"));
	}

	@Test
	public void inGameMenuShowsContinueFirstAndContinuesTheSameGame() throws Exception {
		startInMenu();
		press(FIRE);
		stock(9, 2);
		// The right soft key opens the in-game menu (mode 6); its first row, Continue, resumes
		// with field 0 and the waiting 2 unchanged.
		press(RIGHT, FIRE, RIGHT_SOFT);
		assertTrue((Boolean) get("AppState.instance.menuEnabled"));
		assertEquals(6, get("AppState.instance.menu.mode"));
		assertEquals("Continue", call("AppState.instance.menu.getItemLabel", 0));
		press(FIRE);
		assertEquals(2, get("AppState.instance.state"));
		assertFalse((Boolean) get("AppState.instance.menuEnabled"));
		assertEquals(9, get("AppState.gameScreen.fields.0.score"));
		assertEquals(2, get("AppState.gameScreen.currentCard.rank"));
	}

	@Test
	public void gameOverWithAHighScoreAsksTheNameAndShowsTheTable() throws Exception {
		startInMenu();
		press(FIRE);
		// A 10 and an ace score on field 0; then keys 1, 3, 7 and 9 put three 10s on each field,
		// busting all four, which ends the game and opens the name entry (state 8).
		stock(10, 14, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 2, 2, 2);
		press(KEY_1, KEY_1, KEY_1, KEY_1, KEY_1, KEY_3, KEY_3, KEY_3, KEY_7, KEY_7, KEY_7, KEY_9, KEY_9, KEY_9);
		await("AppState.instance.state", 8);
		int points = (Integer) get("AppState.gameScreen.points");
		assertTrue((Boolean) get("AppState.gameScreen.gameOver"));
		Object form = get("BlackjackCanvas.instance.nameEntry");
		await("BlackjackCanvas.instance.display.current", form);
		// After backing out, a reserve press brings state 8 back with a new form, and the loop
		// waits until it replaces the old one.
		call("BlackjackCanvas.instance.nameEntry.commandAction", get("InputForm.backCommand"), form);
		await("BlackjackCanvas.instance.display.current", get("BlackjackCanvas.instance"));
		press(RIGHT);
		assertEquals(0, get("AppState.gameScreen.currentFieldIndex"));
		press(KEY_0);
		await("AppState.instance.state", 8);
		for (long end = System.currentTimeMillis() + 5000; get("BlackjackCanvas.instance.nameEntry") == form
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		form = get("BlackjackCanvas.instance.nameEntry");
		await("BlackjackCanvas.instance.display.current", form);
		call("BlackjackCanvas.instance.nameEntry.nameField.setString", "ANN");
		// Confirming shows the table (state -3) and stores the points in slot 6, the highest,
		// which survives a restart.
		call("BlackjackCanvas.instance.nameEntry.commandAction", get("InputForm.confirmCommand"), form);
		assertEquals(-3, get("AppState.instance.state"));
		await("BlackjackCanvas.instance.display.current", get("BlackjackCanvas.instance"));
		assertEquals(points, ((int[]) get("Counters.slotCounts"))[6]);
		assertEquals("ANN", ((String[]) get("Counters.slotNames"))[6]);
		restart();
		assertEquals(points, ((int[]) get("Counters.slotCounts"))[6]);
	}

	@Test
	public void highScoreTableFromTheMenuReturnsToTheMainMenu() throws Exception {
		startInMenu();
		// Four DOWNs in the in-game menu reach its fifth row, the high-score table; the left soft
		// key then leaves it for the main menu.
		press(FIRE, RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(-3, get("AppState.instance.state"));
		assertFalse((Boolean) get("AppState.instance.menuEnabled"));
		press(LEFT_SOFT);
		assertTrue((Boolean) get("AppState.instance.menuEnabled"));
		assertEquals(0, get("AppState.instance.menu.mode"));
	}

	@Test
	public void newGameFromTheInGameMenuDealsAFreshGame() throws Exception {
		startInMenu();
		press(FIRE);
		stock(10, 14, 10);
		press(KEY_1, KEY_1, KEY_3);
		assertTrue((Integer) get("AppState.gameScreen.points") > 0);
		// New Game, the in-game menu's second row, must reset points, fields and marks, and leave
		// 51 cards in the stock: 52 less the current one.
		press(RIGHT_SOFT, DOWN, FIRE);
		assertEquals(2, get("AppState.instance.state"));
		assertEquals(0, get("AppState.gameScreen.points"));
		assertEquals(0, size("AppState.gameScreen.fields.1.cards"));
		assertEquals(51, size("AppState.gameScreen.stockPile.cards"));
		assertArrayEquals(new short[] { 2, 2, 2, 2 }, (short[]) get("AppState.gameScreen.fieldMarks"));
	}

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		startInMenu();
		// This entry lets the restart show that exit saved the records; UP wraps to the last row,
		// Exit.
		call("Main.addEntry", 700, "EVE");
		press(UP, FIRE);
		await("AppState.instance.state", 1234);
		// The MIDlet has ended once the current MIDlet comes from a class loader other than
		// Phone's.
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == loader
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNotEquals(loader, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
		restart();
		assertEquals("EVE", ((String[]) get("Counters.slotNames"))[6]);
	}

	@Test
	public void soundsFollowTheOptions() throws Exception {
		startInMenu();
		press(DOWN);
		// Clip lengths tell the sounds apart: DOWN plays an 18-byte clip once, and changing option
		// 0 starts a 64-byte clip that loops endlessly.
		assertEquals(18, ((byte[]) get("AudioClip.playing.data")).length);
		assertEquals(1, get("AudioClip.playing.loop"));
		press(FIRE, FIRE);
		assertEquals(64, ((byte[]) get("AudioClip.playing.data")).length);
		assertEquals(-1, get("AudioClip.playing.loop"));
	}
}
