package unnamed;

import java.util.Vector;

public final class CardPile {
	// instance fields
	public Vector cards = new Vector();
	public int score = 0;
	public boolean busted = false;
	public final int maxCards;
	public int stepCounter = 0;
	
	/**
	 * Once busted, the pile clears itself on the fourth call, its cards going to the discards, and
	 * can take cards again.
	 */
	public final void tickRound(Vector discards) {	
		if (busted)  {
			stepCounter++;		
			if (stepCounter == 4) {
				busted = false;
				stepCounter = 0;
				for (int i = 0; i < cards.size(); i++) {
					discards.addElement(cards.elementAt(i));
				}
				cards.removeAllElements();
				score = 0;
			}
		}
	}
		
	public CardPile(int maxCards) {
		this.maxCards = maxCards;
	}
	
	public final void addCard(Card card) {
		// A card beyond maxCards, or any card after a bust, is not kept; it only sets busted.
		if (cards.size() == this.maxCards || busted) {
			busted = true;
		} else {
			cards.addElement(card);
			if (card.rank > 10 && card.rank != 14) {
				// score contains value for a royal
				score += 10;
			} else
			if (card.rank == 14) {
				// score contains value for an ace
				if (score > 10) {
					score += 1;
				} else {
					score += 11;
				}
			} else {
				score += card.rank;
			}
		}
		// Rebuilds score from all cards, replacing the running total above.
		computeScore();
	}

	/**
	 * Aces start at 11 and drop to 1 one at a time while over 21, e.g. A, A, 9 is 31, then 21.
	 * Returns how many aces still count 11.
	 */
	public final int computeScore() {
		score = 0;
		int numAces = 0;
		for (int i = 0; i < cards.size(); i++) {
			Card card = (Card) cards.elementAt(i);
			// Aces are taken apart here because their value text "11/1" does not parse as a
			// number.
			if (card.rank == 14) {
				numAces++;
				score += 11;
			} else {
				score += Integer.parseInt(card.getValueText());
			}
		}
		while (numAces > 0 && score > 21) {
			numAces--;
			score -= 10;
		}
		return numAces;
	}
}
