/*
 * Checks the rules the jobs rest on: card piles, the deck, serialisation, wrapping and high-score
 * rows directly on the game classes, then scoring, the stock refill, menu history and key mapping
 * in the emulator through Phone. The game tests call handleCommand, where 2 and 3 move the
 * selection left and right, 7 is the reserve and 8 to 11 are fields 0 to 3. They hold timeBonus at
 * 0 so that points are exact.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import biz.cyridor.zoopip.Main;

/** The rules that the jobs rest on. */
public class RulesTest {
	/**
	 * The clear key, which mapKey turns into 12.
	 */
	private static final int CLEAR = -8;

	private static Card card(int rank) {
		Card card = new Card();
		card.rank = rank;
		return card;
	}

	private static CardPile pile(int maxCards, int... ranks) {
		CardPile pile = new CardPile(maxCards);
		for (int rank : ranks) {
			pile.addCard(card(rank));
		}
		return pile;
	}

	@Test
	public void acesDropFromElevenToOneAtATimeWhileOver21() {
		// Two aces make 22, so one drops to 1, giving 12. computeScore is expected to match the
		// number of aces still worth 11, and the king forces the last one down, giving 21.
		CardPile pile = pile(5, 14, 14);
		assertEquals(12, pile.score);
		assertEquals(1, pile.computeScore());
		pile.addCard(card(9));
		assertEquals(21, pile.score);
		assertEquals(1, pile.computeScore());
		pile.addCard(card(13));
		assertEquals(21, pile.score);
		assertEquals(0, pile.computeScore());
	}

	@Test
	public void aCardPastTheLimitOrAfterABustOnlyBustsAndTheFourthTickFreesIt() {
		// With a limit of 3 cards, the 5 busts the pile and is not kept, leaving 2 + 3 + 4 = 9; a
		// busted pile takes no more cards either.
		CardPile full = pile(3, 2, 3, 4, 5);
		assertTrue(full.busted);
		assertEquals(3, full.cards.size());
		assertEquals(9, full.score);
		CardPile over = pile(5, 10, 10, 10);
		over.busted = true;
		over.addCard(card(2));
		assertEquals(3, over.cards.size());
		Vector<Object> discards = new Vector<>();
		// Each tickRound counts once; the fourth frees the pile and moves its three cards to the
		// discards.
		for (int tick = 1; tick < 4; tick++) {
			over.tickRound(discards);
			assertTrue(over.busted);
		}
		over.tickRound(discards);
		assertFalse(over.busted);
		assertEquals(0, over.cards.size());
		assertEquals(0, over.score);
		assertEquals(3, discards.size());
	}

	@Test
	public void deckHoldsFiftyTwoDistinctCardsAndShuffleKeepsThem() {
		Deck deck = new Deck();
		deck.createDeck();
		Set<Integer> cards = new HashSet<>();
		for (Object element : deck.cards) {
			Card card = (Card) element;
			assertTrue(card.rank >= 2 && card.rank <= 14 && card.suit >= 0 && card.suit < 4);
			// suit * 100 + rank gives each card its own key, since ranks stay below 100.
			cards.add(card.suit * 100 + card.rank);
		}
		assertEquals(52, cards.size());
		Vector<Object> before = new Vector<>(deck.cards);
		Vector<?> shuffled = Deck.shuffle(deck.cards);
		assertEquals(52, shuffled.size());
		assertTrue(shuffled.containsAll(before));
	}

	@Test
	public void dataReaderReadsWhatPacketWriterWrites() throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PacketWriter writer = new PacketWriter(buffer);
		writer.writeByteArray(new byte[] { 1, -2, 3 });
		// A negative value, one past 16 bits and the int maximum test sign and width; read()
		// returning -1 shows nothing is left over.
		writer.writeIntArray(new int[] { 7, -70000, Integer.MAX_VALUE });
		writer.writeString("Score: 21!");
		DataReader reader = new DataReader(new ByteArrayInputStream(buffer.toByteArray()));
		assertArrayEquals(new byte[] { 1, -2, 3 }, reader.readBytes());
		assertArrayEquals(new int[] { 7, -70000, Integer.MAX_VALUE }, reader.readIntArray());
		assertEquals("Score: 21!", reader.readString());
		assertEquals(-1, reader.read());
	}

	@Test
	public void wrapTextBreaksAtSpacesDashesAndBangsAndKeepsEveryWord() {
		// A dash or bang starts the next line, spaces are dropped, and no word is split.
		assertArrayEquals(new String[] { "Place cards", "-on fields", "!then score", "21 now" },
				TextWrapper.wrapText("Place cards-on fields!then score 21 now", 60, false));
	}

	@Test
	public void addEntryReplacesTheLastLowestRowAndSortPairsMovesTheNames() throws Exception {
		Counters.slotCounts = new int[] { 5, 1, 9, 1 };
		Counters.slotNames = new String[] { "A", "B", "C", "D" };
		// The lowest count, 1, is in rows 1 and 3. The later row, D, gives way to 0 and E, and
		// sorting {5, 1, 9, 0} carries the names along.
		Main.addEntry(0, "E");
		assertArrayEquals(new int[] { 0, 1, 5, 9 }, Counters.slotCounts);
		assertArrayEquals(new String[] { "E", "B", "A", "C" }, Counters.slotNames);
		assertEquals("E", Counters.playerName);
		assertEquals(0, BlackjackGame.targetPoints);
	}

	@Test
	public void saveRecordsAndLoadRecordsKeepEveryCounter() throws Exception {
		startInMenu();
		set("Counters.optionValues", new int[] { 0, 1, 1 });
		call("Main.addEntry", 4200, "ANN");
		call("Main.saveRecords");
		set("Counters.optionValues", null);
		set("Counters.slotNames", null);
		set("Counters.slotCounts", null);
		set("Counters.playerName", null);
		// Every counter was nulled after saving, so only loadRecords can restore them. 4200 lands
		// in slot 6, the highest, and slot 0 stays 0.
		call("Main.loadRecords");
		assertArrayEquals(new int[] { 0, 1, 1 }, (int[]) get("Counters.optionValues"));
		assertEquals("ANN", ((String[]) get("Counters.slotNames"))[6]);
		assertEquals(4200, ((int[]) get("Counters.slotCounts"))[6]);
		assertEquals(0, ((int[]) get("Counters.slotCounts"))[0]);
		assertEquals("ANN", get("Counters.playerName"));
	}

	@Test
	public void openResourceFindsEveryIdOfThePackAndNoOther() throws Exception {
		startInMenu();
		int[] ids = (int[]) get("Main.resourceIds");
		int[] types = (int[]) get("Main.resourceTypes");
		for (int i = 0; i < ids.length; i++) {
			// Every packed id must open. For type 4, Packer's STRING, the raw UTF-8 bytes must
			// equal getString's result.
			DataInputStream data = (DataInputStream) call("Main.openResource", ids[i]);
			assertNotNull(data);
			if (types[i] == 4) {
				byte[] raw = new byte[(Integer) get("Main.resourceSize")];
				data.readFully(raw);
				assertEquals(call("Main.getString", ids[i]), new String(raw, "UTF-8"));
			}
		}
		assertNull(call("Main.openResource", 12345));
	}

	/** Starts a game whose time bonus stays 0 until a field scores. */
	private static void startGame() throws Exception {
		startInMenu();
		press(FIRE);
		set("AppState.gameScreen.timeBonus", 0);
	}

	private static void play(int... commands) throws Exception {
		for (int command : commands) {
			call("AppState.gameScreen.handleCommand", command);
		}
	}

	@Test
	public void twentyOneAndFiveCardsScoreWithTheTimeBonus() throws Exception {
		startGame();
		// A 10 and an ace make 21 on field 0 (2100). Four 2s and a 3 make five cards worth 11 on
		// field 1, which adds 1100 and 1500, plus 481 to 500 of the bonus set just before.
		stock(10, 14, 2, 2, 2, 2, 3, 10, 10);
		play(8, 8);
		assertEquals(2100, get("AppState.gameScreen.points"));
		set("AppState.gameScreen.timeBonus", 0);
		play(9, 9, 9, 9);
		set("AppState.gameScreen.timeBonus", 500);
		play(9);
		int points = (Integer) get("AppState.gameScreen.points");
		assertTrue(String.valueOf(points), points > 2100 + 1100 + 1500 + 480 && points <= 2100 + 1100 + 1500 + 500);
		assertEquals(0, size("AppState.gameScreen.fields.1.cards"));
	}

	@Test
	public void aReserveCardCompletesAFieldAndAnAceDoesSoOnTenOrTwenty() throws Exception {
		startGame();
		// The 9 goes on field 0, and the 5 and an ace into the reserve. A 10 on field 1 takes the
		// reserve ace for 1000. Two 10s make 20 on field 2, and the next ace sent to the reserve
		// completes it for 2000, leaving only the 5.
		stock(9, 5, 14, 10, 10, 10, 14, 6);
		play(8, 7);
		assertEquals(0, get("AppState.gameScreen.points"));
		play(7);
		assertEquals(0, get("AppState.gameScreen.points"));
		play(9);
		assertEquals(1000, get("AppState.gameScreen.points"));
		assertEquals(1, size("AppState.gameScreen.reservePile.cards"));
		set("AppState.gameScreen.timeBonus", 0);
		play(10, 10);
		assertEquals(1000, get("AppState.gameScreen.points"));
		play(7);
		assertEquals(1000 + 2000, get("AppState.gameScreen.points"));
		assertEquals(5, get("AppState.gameScreen.reservePile.cards.0.rank"));
		assertEquals(1, size("AppState.gameScreen.reservePile.cards"));
	}

	@Test
	public void aBustedFieldIsSkippedByTheSelectionUntilFourFieldsScore() throws Exception {
		startGame();
		// Three 10s bust field 0. RIGHT from -2 lands on field 1, and LEFT from 1 wraps to field
		// 3, both passing it over.
		stock(10, 10, 10, 2);
		play(8, 8, 8);
		assertTrue((Boolean) get("AppState.gameScreen.fields.0.busted"));
		play(3);
		assertEquals(1, get("AppState.gameScreen.currentFieldIndex"));
		play(2);
		assertEquals(3, get("AppState.gameScreen.currentFieldIndex"));
		stock(10, 14, 10, 14, 10, 14, 10, 14, 2);
		// Three 21s on field 1 leave field 0 busted; the fourth frees it. The discards then hold
		// the eight scored cards plus its three.
		play(9, 9, 9, 9, 9, 9);
		assertTrue((Boolean) get("AppState.gameScreen.fields.0.busted"));
		play(9, 9);
		assertFalse((Boolean) get("AppState.gameScreen.fields.0.busted"));
		assertEquals(0, size("AppState.gameScreen.fields.0.cards"));
		assertEquals(4 * 2 + 3, size("AppState.gameScreen.deck.cards"));
	}

	@Test
	public void clearingEveryPlayedFieldAddsTheClearBonus() throws Exception {
		startGame();
		stock(10, 14, 10, 14, 10, 14, 10, 14, 2);
		// A 10 and an ace on each field clear all four, for 4 × 2100, a 50000 bonus and 881 to 900
		// more.
		for (int field = 8; field < 12; field++) {
			set("AppState.gameScreen.timeBonus", 0);
			play(field, field);
		}
		int points = (Integer) get("AppState.gameScreen.points");
		assertTrue(String.valueOf(points), points > 4 * 2100 + 50000 + 880 && points <= 4 * 2100 + 50000 + 900);
		assertArrayEquals(new short[] { 2, 2, 2, 2 }, (short[]) get("AppState.gameScreen.fieldMarks"));
	}

	@Test
	public void gameOverWhenAllFieldsBustAndATieIsALoss() throws Exception {
		startGame();
		// Fields 0 to 2 bust first, and only field 3's bust ends the game. 2100 only ties the
		// target, so the table (state -3) shows instead of the name entry.
		stock(10, 14, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 2);
		set("BlackjackGame.targetPoints", 2100);
		play(8, 8, 8, 8, 8, 9, 9, 9, 10, 10, 10);
		assertFalse((Boolean) get("AppState.gameScreen.gameOver"));
		play(11, 11, 11);
		assertEquals(2100, get("AppState.gameScreen.points"));
		assertTrue((Boolean) get("AppState.gameScreen.gameOver"));
		assertEquals(-3, get("AppState.instance.state"));
	}

	@Test
	public void theStockIsRefilledFromTheDiscardsWhenTwoCardsRemain() throws Exception {
		startGame();
		set("AppState.gameScreen.stockPile.cards", new Vector<Object>());
		// The emptied stock holds the 7, 6, 5 and ace under the current 10. After the 21, two
		// cards remain and two are discarded. Drawing the next card refills the stock from the
		// discards, giving 3.
		stock(10, 14, 5, 6, 7);
		play(8, 8);
		assertEquals(2, size("AppState.gameScreen.deck.cards"));
		assertEquals(2, size("AppState.gameScreen.stockPile.cards"));
		play(9);
		assertEquals(6, get("AppState.gameScreen.currentCard.rank"));
		assertEquals(0, size("AppState.gameScreen.deck.cards"));
		assertEquals(3, size("AppState.gameScreen.stockPile.cards"));
	}

	@Test
	public void backGoesThroughTheHistoryAndDoesNothingWhenItIsEmpty() throws Exception {
		startInMenu();
		// Two backs from help's list return to the main menu on the help row. A third goes to the
		// language choice (mode 7), and a fourth finds the history empty.
		press(DOWN, DOWN, FIRE, FIRE);
		assertEquals(4, get("AppState.instance.menu.mode"));
		press(CLEAR, CLEAR);
		assertEquals(0, get("AppState.instance.menu.mode"));
		assertTrue((Boolean) call("AppState.instance.menu.isSelected", 2));
		press(CLEAR);
		assertEquals(7, get("AppState.instance.menu.mode"));
		press(CLEAR);
		assertEquals(7, get("AppState.instance.menu.mode"));
		assertEquals(0, get("AppState.instance.menu.historyDepth"));
	}

	@Test
	public void aTextPageClampsItsScrolling() throws Exception {
		startInMenu();
		// DOWN does not scroll the list. On the text page, DOWN stops at lines - 8, so eight lines
		// show.
		press(DOWN, DOWN, FIRE, FIRE, DOWN);
		assertEquals(0, get("AppState.instance.menu.pageOffset"));
		press(CLEAR, DOWN, FIRE);
		int lines = ((String[]) get("AppState.instance.menu.itemNames")).length;
		for (int i = 0; i < lines; i++) {
			press(DOWN);
		}
		assertEquals(lines - 8, get("AppState.instance.menu.pageOffset"));
	}

	@Test
	public void anOptionValueWrapsAtTheNumberOfItsValues() throws Exception {
		startInMenu();
		// Option 0 goes 1, 0, 1, and option 2 goes 0, 1, 0, so each has two values.
		press(DOWN, FIRE, LEFT_SOFT);
		assertEquals(0, ((int[]) get("Counters.optionValues"))[0]);
		press(LEFT_SOFT);
		assertEquals(1, ((int[]) get("Counters.optionValues"))[0]);
		press(DOWN, DOWN, FIRE, FIRE);
		assertEquals(0, ((int[]) get("Counters.optionValues"))[2]);
	}

	@Test
	public void mapKeyNumbersTheKeys() throws Exception {
		startInMenu();
		// '2' and '5' map like UP and FIRE, '#' and '*' like the soft keys, and 'x' to 13.
		int[] codes = { -6, -7, CLEAR, UP, DOWN, LEFT, RIGHT, FIRE, '0', '1', '3', '7', '9', '2', '5', '#', '*', 'x' };
		int[] keys = { 5, 6, 12, 0, 1, 2, 3, 4, 7, 8, 9, 10, 11, 0, 4, 6, 5, 13 };
		for (int i = 0; i < codes.length; i++) {
			assertEquals("key code " + codes[i], keys[i], call("AppState.mapKey", codes[i]));
		}
	}

	@Test
	public void aKeyPressIsOnlyRecordedAndTheActionRunsOnItsRelease() throws Exception {
		startGame();
		// Once the press is handled (keyState -1), the selection still rests at -2; only the
		// release moves it to field 0.
		call("BlackjackCanvas.instance.keyPressed", RIGHT);
		await("BlackjackCanvas.instance.keyState", -1);
		Thread.sleep(100);
		assertEquals(-2, get("AppState.gameScreen.currentFieldIndex"));
		call("BlackjackCanvas.instance.keyReleased", RIGHT);
		await("AppState.gameScreen.currentFieldIndex", 0);
	}
}
