/*
 * Builds a 52-card deck, four suits of ranks 2 to 14, and shuffles it by drawing cards at random
 * into a new Vector.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class Deck {
	private void fillDeck() {
		for (int suit = 0; suit < 4; suit++) {
			for (int rank = 2; rank < 15; rank++) {
				Card card = new Card();
				card.suit = suit;
				card.rank = rank;
				cards.addElement(card);
			}
		}
		cards = shuffle(cards);
	}
	
	// instance fields
	public Vector cards = new Vector();

	public final void createDeck() {
		this.fillDeck();
	}

	// utility methods
	public static Vector shuffle(Vector cards) {
		Vector shuffledCards = new Vector();
		Random random = new Random();
		int remaining = cards.size();
		while (remaining > 0) {
			// The remainder of nextInt can be negative, so Math.abs brings it into 0 to
			// remaining-1; with 5 cards left, -7 % 5 gives -2 and index 2.
			int randomIndex = random.nextInt() % remaining--;
			Object card = cards.elementAt(Math.abs(randomIndex));
			shuffledCards.addElement(card);
			// Each drawn card is removed from the input, so the Vector passed in ends empty and
			// only the returned one holds the cards.
			cards.removeElement(card);
		}
		return shuffledCards;
	}
}
