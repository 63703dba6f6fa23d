/*
 * Runs a blackjack solitaire in which each card drawn from the stock goes onto one of four
 * five-card fields or onto a three-card reserve. handleCommand turns commands into field selection
 * or placement. placeCurrentCard adds the card and then calls resolveFields. resolveFields scores
 * and clears fields at 21 or holding five cards under 21, marks fields over 21 busted, and may
 * finish a field with the top reserve card. drawNextCard then draws again. Cleared cards collect
 * in deck until they are shuffled back into the stock, and the game ends once every field is
 * busted.
 */
package unnamed;

import biz.cyridor.zoopip.Main;

import java.util.Vector;

public final class BlackjackGame extends GameScreen {

	/**
	 * Serves as the discard pile: collected field cards and used reserve cards wait here until
	 * recycleDiscards moves them into the stock.
	 */
	public Deck deck = new Deck();

	/**
	 * Holds fieldCount CardPile objects made in startNewGame; fieldMarks and the direct commands 8
	 * to 11 index it as four entries.
	 */
	public Vector fields = new Vector();

	public CardPile currentPile;

	/**
	 * -2 while the stock is current after a draw, a field index while a field is selected, and
	 * also 0 when the reserve is selected.
	 */
	public int currentFieldIndex = -1;

	public static int fieldCount = 4;

	public CardPile reservePile = new CardPile(3);

	public CardPile stockPile = new CardPile(52);

	public Card currentCard;

	public boolean gameOver = false;

	public static int targetPoints = 0;

	public int finishedFields = 0;

	public int points = 0;

	/**
	 * Added to each field score, and restored to 900 after every scored field and on a new game.
	 */
	public int timeBonus = 0;

	/**
	 * Per-field state for the clear bonus: 2 means untouched since the last bonus or new game, 1
	 * means a card was placed there, 0 means a marked field was later cleared; the sum hits 0 only
	 * when every field was played and cleared.
	 */
	public short[] fieldMarks =
	{ 2, 2, 2, 2 };

	/**
	 * Constructor
	 */

	public BlackjackGame( NetworkClient netClient_ )
	{
		super( netClient_ );
		startNewGame();
	}

	public static final boolean isDemo()
	{
		return false;
	}

	/**
	 * Completes /fields (decks) with empty CardPiles
	 */

	public final void startNewGame()
	{
		// create a new deck
		Deck newDeck = new Deck();

		newDeck.createDeck();

		fields.removeAllElements();
		deck.cards.removeAllElements();
		reservePile.cards.removeAllElements();

		for( int i = 0; i < fieldCount; i++ )
		{
			CardPile pile = new CardPile( 5 );
			fields.addElement( pile );
		}

		reservePile = new CardPile( 3 );

		// The stock takes over the new deck's card vector, so the draw below comes from a fresh
		// deck.
		stockPile.cards = newDeck.cards;

		drawNextCard();

		points = 0;
		timeBonus = 900;
		finishedFields = 0;
		gameOver = false;
		fieldMarks = new short[] { 2, 2, 2, 2 };
	}

	/**
	 * Move, clear, and etc.
	 */

	public final void handleCommand( int command_ )
	{
		// Every command is ignored while the menu is shown.
		if( AppState.getInstance().menuEnabled ) { return; }

		switch( command_ )
		{
			case 0:
				selectField( 0 );
				Main.playOnce( 1649387459 );

				break;

			case 1:
				Main.playOnce( 1649387459 );

				if( reservePile.cards.size() < 3 )
				{
					currentPile = reservePile;
					currentFieldIndex = 0;
				}

				break;

			case 2:
				selectField( -1 );
				Main.playOnce( 1649387459 );

				break;

			case 3:
				selectField( 1 );
				Main.playOnce( 1649387459 );

				break;

			case 4:
				// The tone plays whenever pile score plus card rank is not exactly 21; since a sum
				// below 21 already differs from 21, only that first test decides it, and placement
				// follows either way.
				if( ( ( currentPile.score + currentCard.rank ) != 21 )
						|| ( ( currentPile.score + currentCard.rank ) < 21 && currentPile.cards.size() != 5 ) )
				{
					Main.playOnce( 745771088 );
				}

				placeCurrentCard();

				break;

			case 5:
				if( !AppState.getInstance().menuEnabled )
				{
					if( ( ( currentPile.score + currentCard.rank ) != 21 )
							|| ( ( currentPile.score + currentCard.rank ) < 21 && currentPile.cards.size() != 5 ) )
					{
						Main.playOnce( 745771088 );
					}

					placeCurrentCard();
				}

				break;

			case 6:
				AppState.getInstance().reverseLayout = true;
				AppState.getInstance().menu.selectDefaultLayout();
				AppState.getInstance().menuEnabled = true;
				Main.stopAudio();
				Main.playSound( 171796802 );

				break;

			case 7:
				// Command 7 places straight onto the reserve, but only while it holds fewer than 3
				// cards.
				if( reservePile.cards.size() < 3 )
				{
					currentPile = reservePile;
					currentFieldIndex = 0;
					Main.playOnce( 745771088 );
					placeCurrentCard();
				}

				break;

			case 8:
			{
				// Commands 8 to 11 pick fields 0 to 3 directly and place in one step, doing
				// nothing on a busted field.
				CardPile pile = ( CardPile ) fields.elementAt( 0 );

				if( !pile.busted )
				{
					currentFieldIndex = 0;

					currentPile = pile;
					Main.playOnce( 1649387459 );

					if( ( ( currentPile.score + currentCard.rank ) != 21 )
							|| ( ( currentPile.score + currentCard.rank ) < 21 && currentPile.cards.size() != 5 ) )
					{
						Main.playOnce( 745771088 );
					}

					placeCurrentCard();
				}

				break;
			}

			case 9:
			{
				CardPile pile = ( CardPile ) fields.elementAt( 1 );

				if( !pile.busted )
				{
					currentFieldIndex = 1;

					currentPile = pile;
					Main.playOnce( 1649387459 );

					if( ( ( currentPile.score + currentCard.rank ) != 21 )
							|| ( ( currentPile.score + currentCard.rank ) < 21 && currentPile.cards.size() != 5 ) )
					{
						Main.playOnce( 745771088 );
					}

					placeCurrentCard();
				}

				break;
			}

			case 10:
			{
				CardPile pile = ( CardPile ) fields.elementAt( 2 );

				if( !pile.busted )
				{
					currentFieldIndex = 2;

					currentPile = pile;
					Main.playOnce( 1649387459 );

					if( ( ( currentPile.score + currentCard.rank ) != 21 )
							|| ( ( currentPile.score + currentCard.rank ) < 21 && currentPile.cards.size() != 5 ) )
					{
						Main.playOnce( 745771088 );
					}

					placeCurrentCard();
				}

				break;
			}

			case 11:
			{
				CardPile pile = ( CardPile ) fields.elementAt( 3 );

				if( !pile.busted )
				{
					currentFieldIndex = 3;

					currentPile = pile;
					Main.playOnce( 1649387459 );

					if( ( ( currentPile.score + currentCard.rank ) != 21 )
							|| ( ( currentPile.score + currentCard.rank ) < 21 && currentPile.cards.size() != 5 ) )
					{
						Main.playOnce( 745771088 );
					}

					placeCurrentCard();
				}

				break;
			}

			default:
				break;
		}
	}

	private void placeCurrentCard()
	{
		try
		{
			// Placement is refused on a busted pile and while the stock is current, that is after
			// a draw and before a field or the reserve is chosen.
			if( !currentPile.busted && currentPile != stockPile )
			{
				currentPile.addCard( currentCard );
				stockPile.cards.removeElement( currentCard );

				if( currentPile != reservePile )
				{
					// Reserve placements leave the marks alone, so only field plays count toward
					// the clear bonus.
					fieldMarks[ currentFieldIndex ] = 1;
				}

				// Scoring runs before the next draw, so the game-over and clear-bonus checks see
				// the board with the placed card.
				resolveFields();
				drawNextCard();
			}
		}
		catch( Throwable t )
		{
		}
	}

	private void drawNextCard()
	{
		currentPile = stockPile;
		currentFieldIndex = -2; // setting as none (cause stockpile)
		// select the topmost card
		currentCard = ( Card ) stockPile.cards.lastElement();

		// With 2 cards left, the current one included, shuffled discards are appended; draws take
		// the last element, so they come out before the one card left beneath them.
		if( stockPile.cards.size() == 2 )
		{
			recycleDiscards();
		}

		// completely remove it from stock
		stockPile.cards.removeElement( currentCard );
	}

	// return card to deck, reset,
	private void collectCards( CardPile inputPile_, int fieldIndex_ )
	{
		Card card;
		for( int i = 0; i < inputPile_.cards.size(); i++ )
		{
			card = ( Card ) inputPile_.cards.elementAt( i );
			// Cards go to the discard deck, not the stock, so they come back into play only at the
			// next recycle.
			deck.cards.addElement( card );
		}

		inputPile_.score = 0;
		inputPile_.busted = false;
		inputPile_.cards.removeAllElements();

		// Collecting a scoring field ticks every field, so a busted field is freed, its cards
		// returned to the deck, by the fourth field that scores after its bust.
		for( int i = 0; i < fields.size(); i++ )
		{
			CardPile pile = ( CardPile ) fields.elementAt( i );
			pile.tickRound( deck.cards );
		}

		if( fieldMarks[ fieldIndex_ ] == 1 )
		{
			fieldMarks[ fieldIndex_ ] = 0;
		}
	}

	private void addScore( CardPile lastPile_, int bonus_ )
	{
		// Example: a 21 with timeBonus 900 gives 2100 + 900 = 3000; a five-card 18 gives 1800 +
		// 900 + 1500 = 4200.
		points += 100 * lastPile_.score + timeBonus + bonus_;
		timeBonus = 900;

		if( bonus_ > 0 )
		{
			Main.playOnce( 1026534575 );
		}
		else
		{
			Main.playOnce( 1027359453 );
		}
	}

	private void resolveFields()
	{
		CardPile lastPile;

		// Recounted from zero on every pass, so it reflects only the fields busted right now.
		finishedFields = 0;

		for( int i = 0; i < fieldCount; i++ )
		{
			lastPile = ( CardPile ) fields.elementAt( i );

			if( lastPile.score == 21 )
			{
				addScore( lastPile, 0 );
				collectCards( lastPile, i );
			}
			else if( lastPile.cards.size() == 5 && lastPile.score < 21 )
			{
				addScore( lastPile, 1500 );
				collectCards( lastPile, i );
			}
			else if( lastPile.score > 21 )
			{
				lastPile.busted = true;
			}
			else if( !reservePile.cards.isEmpty() )
			{
				// A field that is not yet resolved may be finished by the top reserve card, which
				// counts as 10 for ranks above 10.
				Card lastCard = ( Card ) reservePile.cards.lastElement();
				int lastValue;
				if( lastCard.rank > 10 )
				{
					lastValue = 10;
				}
				else
				{
					lastValue = lastCard.rank;
				}

				// Rank 14 finishes a field standing at 20 or 10, counting as 1 or 11; for example,
				// on a pile of 10 it makes 21.
				if( lastCard.rank == 14 )
				{
					if( lastPile.score == 20 || lastPile.score == 10 )
					{
						deck.cards.addElement( lastCard );
						reservePile.cards.removeElement( lastCard );
						addScore( lastPile, 0 );
						collectCards( lastPile, i );
					}
				}
				else
				{
					// Example: a top reserve card of rank 12 counts 10 and finishes a pile
					// standing at 11.
					if( ( lastValue + lastPile.score ) == 21 )
					{
						deck.cards.addElement( lastCard );
						reservePile.cards.removeElement( lastCard );
						addScore( lastPile, 0 );
						collectCards( lastPile, i );
					}
				}
			}

			// Only busted fields count as finished, so the game ends only when all four are busted
			// at once.
			if( lastPile.busted && lastPile != reservePile )
			{
				finishedFields++;
			}
		}

		// test game over
		if( finishedFields == fieldCount && BlackjackCanvas.gameState.state != AppState.HIGH_SCORE_TABLE )
		{
			Main.stopAudio();
			gameOver = true;

			// A score above targetPoints switches to state 8 instead of the high score table,
			// unless the app is already in that state.
			if( points > targetPoints && AppState.getInstance().state != 8 )
			{
				BlackjackCanvas.gameState.state = 8;
			}
			else
			{
				BlackjackCanvas.gameState.state = AppState.HIGH_SCORE_TABLE;

				Main.stopAudio();
				Main.playSound( 171796802 );
			}
		}

		// test clear bonus
		if( sumMarks( fieldMarks ) == 0 )
		{
			// Once every field has been played and then cleared since the last bonus, this pays
			// 50000 plus timeBonus, and all marks start over at 2.
			points += 50000 + timeBonus;

			for( int i = 0; i < fieldMarks.length; i++ )
			{
				fieldMarks[ i ] = 2;
			}

			Main.playOnce( -308168417 );
		}
	}

	private static int sumMarks( short[] marks_ )
	{
		int result = 0;

		for( int i = 0; i < marks_.length; i++ )
		{
			result += marks_[ i ];
		}

		return result;
	}

	private void selectField( int difference_ )
	{
		// Coming from the stock, a left step starts at the last field and any other step starts at
		// the first.
		if( currentFieldIndex == -2 )
		{
			currentFieldIndex = difference_ == -1 ? 3 : 0;
		}
		else if( finishedFields == fieldCount )
		{
			// With every field busted there is nothing to select, so currentPile is left as it
			// was.
			return;
		}
		else
		{
			if( currentFieldIndex >= 0 )
			{
				currentFieldIndex += difference_;
			}

			// Wraps past either end; for example, moving right from field 3 gives 4 and then 0.
			if( currentFieldIndex == fieldCount )
			{
				currentFieldIndex = 0;
			}
			else if( currentFieldIndex == -1 )
			{
				currentFieldIndex = fieldCount - 1;
			}
		}

		currentPile = ( CardPile ) fields.elementAt( currentFieldIndex );

		// check for busted field
		if( currentPile.busted )
		{
			// A busted field is skipped by stepping again in the same direction; a step of 0
			// becomes 1 so the recursion moves on.
			if( difference_ == 0 )
			{
				difference_ = 1;
			}

			selectField( difference_ );
		}
	}

	public final String toString()
	{
		try
		{
			return "Cards left: "
					+ stockPile.cards.size()
					+ "; points: "
					+ points
					+ "; currCard: "
					+ currentCard.suit
					+ " ," + currentCard.rank
					+ "; currField: "
					+ currentFieldIndex
					+ " active card: "
					+ ( ( Card ) stockPile.cards.lastElement() ).suit + ", " + ( ( Card ) stockPile.cards.lastElement() ).rank;
		}
		catch( final NullPointerException e )
		{
			// A null current card makes the summary null rather than throwing.
			return null;
		}
	}

	public final String getPoints()
	{
		return new Integer( points ).toString();
	}

	public final String getTimeBonus()
	{
		return new Integer( timeBonus ).toString();
	}

	private void recycleDiscards()
	{
		// The shuffled discards are copied in order onto the stock, and then the discard deck is
		// emptied.
		deck.cards = Deck.shuffle( deck.cards );

		for( int i = 0; i < deck.cards.size(); i++ )
		{
			Card card = ( Card ) deck.cards.elementAt( i );
			stockPile.cards.addElement( card );
		}

		deck.cards.removeAllElements();
	}
}
