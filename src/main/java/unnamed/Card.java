/*
 * Holds one card's suit and rank and gives its blackjack value as text: ranks 11 to 13 show 10,
 * rank 14 shows 11/1, and 2 to 10 show their own number.
 */
package unnamed;

public final class Card {
	// fields
	public int suit;
	public int rank;

	public final String getValueText() {
		return rank > 10 && rank != 14 ? (new Integer(10)).toString() : rank == 14 ? "11/1" : (new Integer(rank)).toString();
	}
}
