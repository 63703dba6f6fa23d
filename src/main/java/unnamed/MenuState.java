/*
 * Drives a paged menu with several screens: the integer mode picks the screen's type, its rows
 * (layouts), its key mapping (transitions) and its title. onKey takes key presses and either moves
 * the cursor (selectedRow inside a window of visibleRows, shifted by pageOffset) or turns an
 * action key into an event for handleEvent. handleEvent dispatches on the screen type to
 * runAction, to option cycling or to the language-key choice. Moving between screens goes through
 * pushHistory and popHistory, a stack ten entries deep. The renderer reads the result through
 * getItemCount, getTitle, getItemLabel, isSelected and getItemName. All of these share
 * AppState.lock and Counters.optionValues.
 */
package unnamed;

import biz.cyridor.zoopip.Main;

public final class MenuState
{
	/* Screen types */
	private static final int LIST_MENU = 0;
	private static final int TEXT_MENU = 1;
	private static final int OPTION_MENU = 2;
	private static final int SUBLIST_MENU = 3;
	private static final int CHOICE_MENU = 4;

	/**
	 * Becomes the third entry of selection when hasOptions is set, so option row 2 cycles through
	 * options[initialValue].
	 */
	public static int initialValue = 1;
	/**
	 * True when the names list holds more than one entry; it adds a third option row and makes the
	 * constructor open on the choice screen (mode 7).
	 */
	public static boolean hasOptions = Main.getStringArray(893623158).length > 1;
  public static boolean enabled = true;
	/**
	 * Maps an absolute option row to the index of the options array that holds its value labels;
	 * row r wraps modulo options[selection[r]].length.
	 */
	public static int[] selection = {0, 0};

	/**
	 * Both branches of the constructor reassign labels and options, so these initial values are
	 * replaced before use.
	 */
	public String[] labels = Main.getStringArrayForKeys(-1419023985, AppState.getInstance().mainHash);
	public String[][] options = {Main.getStringArrayForKeys(2075187052, AppState.getInstance().mainHash)};
	
	public static final String[] names = Main.getStringArray(893623158);
	public static final String[] keys = Main.getStringArray(1720292996);
	public int[] allIndices;
  /**
   * Indexed by mode 0 to 7: modes 4 and 5 scroll text, mode 1 cycles option values, mode 7 picks a
   * key from keys, and the rest are lists that run actions.
   */
  public static final int[] screenTypes = {
    LIST_MENU, OPTION_MENU,
    LIST_MENU, LIST_MENU,
    TEXT_MENU, TEXT_MENU,
    LIST_MENU, CHOICE_MENU
  };
	
	/**
	 * Per mode, the indexes into the label array read by getItemLabel. Entry 7 takes allIndices
	 * while it is still null, so assignLayouts must replace it before mode 7 is shown.
	 */
	public int[][] layouts = {
		{0, 1, 5, 7, 2},
		{0, 1, 2},
		{0},
		{3, 4},
		{},
		{},
		{6, 0, 1, 5, 7, 2},
		allIndices};
	
	/**
	 * Per mode, three event codes read by onKey: slot 0 for key 5, slot 1 for key 4 (0 there means
	 * select) and slot 2 for key 6.
	 */
	private static final int[][] transitions = {
    AppState.selectKeys, AppState.cycleBackKeys, AppState.selectBackKeys,
    AppState.selectBackKeys, AppState.backKeys, AppState.backKeys,
    AppState.selectKeys, AppState.selectKeys
  };

  public int mode;
  /**
   * Cursor row inside the visible window; the absolute item index is pageOffset + selectedRow. On
   * text screens only pageOffset moves, as the first shown line.
   */
  private int selectedRow;
	public int pageOffset;
  public int[] currentItems;
	/**
	 * When set, moving past either end jumps to the other end instead of stopping.
	 */
	public boolean wrapAround = true;
  public int[] currentTransitions;
	public String[] itemNames;
	public int visibleRows;
	/**
	 * subItems, subLabels and marked are read only when the screen type is SUBLIST_MENU, so they
	 * must be set before such a screen is pushed.
	 */
	public int[] subItems;
	public String[] subLabels;
	public boolean[] marked;

	/* Saved states for going back */
  private int[] historyModes = new int[10];
  private int[] historyRows = new int[10];
	private int[] historyOffsets = new int[10];
	private int[][] historyTransitions = new int[10][];
  public int historyDepth = 0;
  /**
   * While true, the first key choice pushes the main menu instead of popping. assignLayouts clears
   * it when there are fewer than two names, because then no choice is offered.
   */
  public boolean firstRun = true;
	public int keyCount = 0;
	
	/**
	 * Loads labels and options for the current mainHash. With options, a second value array built
	 * from the names list backs option row 2. assignLayouts has to run before layouts[mode] is
	 * read, because layouts[7] is null until it does.
	 */
	public MenuState(int maxRows)
	{
		if (hasOptions) {
      selection = new int[]{0, 0, initialValue};
			labels = Main.getStringArrayForKeys(-1419023985, AppState.getInstance().mainHash);
			options = new String[][] {
        Main.getStringArrayForKeys(2075187052, AppState.getInstance().mainHash),
				Main.getStringArray(893623158)};
		}
		else
			{
        labels = Main.getStringArrayForKeys(-1419023985, AppState.getInstance().mainHash);
				options = new String[][] {
          Main.getStringArrayForKeys(2075187052, AppState.getInstance().mainHash)
        };
			}
    visibleRows = maxRows;
    assignLayouts();
		pageOffset = 0;
		selectedRow = 0;
		if (hasOptions && enabled)
      {
        mode = 7;
      }
		else
      {
        mode = 0;
      }
		currentItems = layouts[mode];
		currentTransitions = transitions[mode];
  }

  /**
   * Fills allIndices with 0..keyCount-1, so three names give {0, 1, 2}, which the choice screen
   * (mode 7) then lists.
   */
  private void assignLayouts()
  {
    keyCount = names.length;
    if (keyCount < 2)
      firstRun = false;
    allIndices = new int[keyCount];
    for (int i = 0; i < keyCount; ++i)
      allIndices[i] = i;
    layouts[7] = allIndices;
	}
	
  /**
   * Carries out a numbered action. Some change AppState's state and turn the menu off; others open
   * another screen through pushHistory. Case 0 also resets the game, cases 6 and 8 only resume it,
   * and case 8 does nothing when the state is 0.
   */
  private void runAction(int action)
  {
    switch (action) {
      case 0:
        AppState.gameScreen.startNewGame();
        AppState.getInstance().menuEnabled = false;
        AppState.getInstance().state = AppState.GAME_STARTED;
        Main.stopAudio();
        Main.playSound(171796802);
        return;
      case 1:
        pushHistory(1);
        return;
      case 2:
        AppState.getInstance().state = 1234;
        return;
      case 3:
        itemNames = Main.getStringArrayForKeys(883495614, AppState.getInstance().mainHash);
        pushHistory(4);
        return;
      case 4:
        // Wraps the first string of the array into lines no wider than the screen width minus two
        // line heights, and stores them as the lines of text screen 5.
        itemNames = TextWrapper.wrapText(Main.getStringArrayForKeys(-2039809740, AppState.getInstance().mainHash)[0], BlackjackCanvas.screenWidth - 2 * BlackjackCanvas.instance.textPainter.lineHeight, false);
        pushHistory(5);
        return;
      case 5:
        pushHistory(3);
        return;
      case 6:
        AppState.getInstance().menuEnabled = false;
        AppState.getInstance().state = AppState.GAME_STARTED;
        Main.stopAudio();
        Main.playSound(171796802);
        return;
      case 7:
        AppState.getInstance().menuEnabled = false;
        AppState.getInstance().state = AppState.HIGH_SCORE_TABLE;
        return;
      case 8:
        if (AppState.getInstance().state != 0)
          {
            AppState.getInstance().state = AppState.GAME_STARTED;
            AppState.getInstance().menuEnabled = false;
            Main.stopAudio();
            Main.playSound(171796802);
            return;
          }
        break;
      case 9:
        pushHistory(7);
        break;
      default:
        break;
  }
}

/**
 * A set reverseLayout flag opens mode 6, whose first row resumes play; the flag is cleared so that
 * the next call falls back to mode 0.
 */
public final void selectDefaultLayout()
{
	if (AppState.getInstance().reverseLayout) {
    currentItems = layouts[6];
    mode = 6;
    AppState.getInstance().reverseLayout = false;
  } else {
    currentItems = layouts[0];
    mode = 0;
  }
}

	/**
	 * Event 1 selects, 7 cycles an option value and 2 goes back. Under select, modes 0 and 3 map
	 * the visible row only, while mode 6 adds pageOffset because its six rows can scroll.
	 */
	private final void handleEvent(int event)
  {
    switch (event) {
      case 1: // Select
        Main.playOnce(1763519618);
        synchronized (AppState.lock) {
          switch (screenTypes[mode]) {
            case LIST_MENU:
              switch (mode) {
                case 0:
                  switch (selectedRow) {
                    case 0:
                      runAction(0);
                      break;
                    case 1:
                      runAction(1);
                      break;
                    case 2:
                      runAction(5);
                      break;
                    case 3:
                      runAction(7);
                      break;
                    case 4:
                      runAction(2);
                      break;
                    case 5:
                      runAction(2);
                      break;
                  }
                  break;
                case 3:
                  switch (selectedRow) {
                    case 0:
                      runAction(3);
                      break;
                    case 1:
                      runAction(4);
                      break;
                  }
                  break;
                case 6:
                  switch (selectedRow + pageOffset) {
                    case 0:
                      runAction(6);
                      break;
                    case 1:
                      runAction(0);
                      break;
                    case 2:
                      runAction(1);
                      break;
                    case 3:
                      runAction(5);
                      break;
                    case 4:
                      runAction(7);
                      break;
                    case 5:
                      runAction(2);
                      break;
                  }
                  break;
              }
              break;
            case OPTION_MENU:
              // Steps the option one value forward, wrapping. For example, a row whose selection
              // entry is 1, with options[1] holding 3 labels, goes 2 → 3 → 0.
              Counters.optionValues[pageOffset + selectedRow] += 1;
              Counters.optionValues[pageOffset + selectedRow] %= options[selection[pageOffset + selectedRow]].length;
              Main.stopAudio();
              Main.playSound(171796802);
              break;
            case CHOICE_MENU:
              // The chosen key's hashCode becomes mainHash, so every later string lookup uses the
              // new set; labels and options are reloaded for that reason.
              AppState.getInstance().mainHash = keys[pageOffset + selectedRow].hashCode();
              if (hasOptions) {
                selection = new int[]{0, 0, initialValue};
                labels = Main.getStringArrayForKeys(-1419023985, AppState.getInstance().mainHash);
                options = new String[][] {
                  Main.getStringArrayForKeys(2075187052, AppState.getInstance().mainHash),
                  Main.getStringArray(893623158)
                };
                // Remembers the chosen index as option row 2's value; the back handler for mode 1
                // rebuilds mainHash from it.
                Counters.optionValues[2] = pageOffset + selectedRow;
              } else {
                labels = Main.getStringArrayForKeys(-1419023985, AppState.getInstance().mainHash);
                options = new String[][] {
                  Main.getStringArrayForKeys(2075187052, AppState.getInstance().mainHash)
                };
              }
              // On the first choice the choice screen is pushed under the main menu (mode 0);
              // after that, a choice returns to the screen that opened it.
              if (firstRun) {
                pushHistory(0);
                firstRun = false;
                break;
              }
              popHistory();
              break;
            default:
              break;
          }
          break;
        }
      // Reached directly, and also after a select that exits the outer switch with the break
      // above; it only changes a value on option screens.
      case 7: // Cycle the option value
        synchronized (AppState.lock) {
          if (screenTypes[mode] == OPTION_MENU) {
            Counters.optionValues[pageOffset + selectedRow] += 1;
            Counters.optionValues[pageOffset + selectedRow] %= options[selection[pageOffset + selectedRow]].length;
          }
        }
        Main.stopAudio();
        Main.playSound(171796802);
        Main.playOnce(1763519618);
        return;
      // Leaving the options screen rebuilds mainHash from keys[optionValues[2]], reloads the
      // strings and calls Main.saveRecords before going back. popHistory ignores an empty stack.
      case 2: // Back
        Main.playOnce(1763519618);
        switch (mode) {
          case 1:
            if (hasOptions) {
              AppState.getInstance().mainHash = keys[Counters.optionValues[2]].hashCode();
              selection = new int[]{0, 0, initialValue};
              labels = Main.getStringArrayForKeys(-1419023985, AppState.getInstance().mainHash);
              options = new String[][] {
                Main.getStringArrayForKeys(2075187052, AppState.getInstance().mainHash),
                Main.getStringArray(893623158)
              };
            } else {
              labels = Main.getStringArrayForKeys(-1419023985, AppState.getInstance().mainHash);
              options = new String[][] {
                Main.getStringArrayForKeys(2075187052, AppState.getInstance().mainHash)
              };
            }
            Main.saveRecords();
            break;
          default:
            break;
        }
        popHistory();
        break;
      default:
        break;
    }
  }
	
  /**
   * Only event 1 is handled: key codes 0 and 1 move, 4, 5 and 6 go through currentTransitions, and
   * 12 always goes back.
   */
  public final void onKey(int keyCode, int event)
  {
    if (currentItems == null)
      return;
    if (event == 1)
      {
        // Without options, the options screen lists only its first two rows.
        if (mode == 1 && !hasOptions)
          currentItems = new int[]{0, 1};
        switch (keyCode) {
          case 0: // move up
            Main.playOnce(-157982409);
            synchronized (AppState.lock) {
              if (screenTypes[mode] == LIST_MENU || screenTypes[mode] == SUBLIST_MENU ||
                  screenTypes[mode] == OPTION_MENU || screenTypes[mode] == CHOICE_MENU) {
                selectedRow -= 1;
                // Wrapping up from the top, for example with 8 items and 5 visible rows, gives
                // pageOffset 3 and selectedRow 4, which is item 7.
                if (pageOffset + selectedRow < 0) {
                  if (wrapAround) {
                    if (currentItems.length > visibleRows) {
                      pageOffset = currentItems.length - visibleRows;
                      selectedRow = visibleRows - 1;
                    } else {
                      pageOffset = 0;
                      selectedRow = currentItems.length - 1;
                    }
                  } else {
                    selectedRow = 0;
                  }
                } else if (selectedRow < 0) {
                  pageOffset -= 1;
                  selectedRow = 0;
                }
              } else if (screenTypes[mode] == TEXT_MENU) {
                pageOffset -= 1;
                if (pageOffset < 0)
                  pageOffset = 0;
              }
            }
            BlackjackCanvas.instance.repaint();
            return;
          case 1: // move down
            Main.playOnce(-157982409);
            synchronized (AppState.lock) {
              if (screenTypes[mode] == LIST_MENU || screenTypes[mode] == SUBLIST_MENU ||
                  screenTypes[mode] == OPTION_MENU || screenTypes[mode] == CHOICE_MENU) {
                selectedRow += 1;
                // Past the last item: with wrapping the cursor returns to item 0; without it,
                // selectedRow is clamped so that pageOffset + selectedRow is the last index.
                if (pageOffset + selectedRow >= currentItems.length) {
                  if (wrapAround) {
                    selectedRow = 0;
                    pageOffset = 0;
                  } else {
                    selectedRow = currentItems.length - 1 - pageOffset;
                  }
                } else if (selectedRow >= visibleRows) {
                  selectedRow = visibleRows - 1;
                  pageOffset += 1;
                }
              } else if (screenTypes[mode] == TEXT_MENU) {
                pageOffset += 1;
                // Caps the scroll so the last page stays full; for example, 12 lines with
                // maxMenuRows 5 allow at most pageOffset 7, and fewer lines than rows give 0.
                if (pageOffset > itemNames.length - BlackjackCanvas.maxMenuRows)
                  pageOffset = itemNames.length - BlackjackCanvas.maxMenuRows;
                if (pageOffset < 0)
                  pageOffset = 0;
              }
            }
            return;
          case 4:
            // A 0 in transition slot 1 is treated as a select event.
            if (currentTransitions[1] == 0)
              handleEvent(1);
            else
              handleEvent(currentTransitions[1]);
            return;
          case 5:
            handleEvent(currentTransitions[0]);
            return;
          case 6:
            handleEvent(currentTransitions[2]);
            return;
          case 12:
            handleEvent(2);
            return;
          default:
            break;
        }
      }
  }

	/**
	 * Restores mode, cursor, offset and key mapping from the top entry. currentItems comes from
	 * layouts, not from subItems.
	 */
	private final void popHistory()
  {
    synchronized (AppState.lock) {
      if (historyDepth < 1)
        return;
      historyDepth -= 1;
      mode = historyModes[historyDepth];
      selectedRow = historyRows[historyDepth];
      pageOffset = historyOffsets[historyDepth];
      currentTransitions = historyTransitions[historyDepth];
      currentItems = layouts[mode];
    }
  }

  /**
   * Saves the current screen and then opens newMode at its first row. A SUBLIST_MENU screen shows
   * subItems instead of its layout.
   */
  private void pushHistory(int newMode)
  {
    synchronized (AppState.lock) {
      historyModes[historyDepth] = mode;
      historyRows[historyDepth] = selectedRow;
      historyOffsets[historyDepth] = pageOffset;
      historyTransitions[historyDepth] = currentTransitions;
      historyDepth += 1;
      mode = newMode;
      selectedRow = 0;
      pageOffset = 0;
      if (screenTypes[mode] == SUBLIST_MENU) {
        currentItems = subItems;
        currentTransitions = transitions[mode];
      } else {
        currentItems = layouts[mode];
        currentTransitions = transitions[mode];
      }
    }
  }

	/**
	 * Number of rows to draw. List, sublist and choice screens are capped at visibleRows; option
	 * screens use the length of optionValues, also capped; text screens give the full line count.
	 */
	public final int getItemCount()
  {
    if (screenTypes[mode] == LIST_MENU || screenTypes[mode] == SUBLIST_MENU || screenTypes[mode] == CHOICE_MENU)
      return Math.min(currentItems.length, visibleRows);
    else if (screenTypes[mode] == TEXT_MENU)
      return itemNames.length;
    else if (screenTypes[mode] == OPTION_MENU)
      return Math.min(Counters.optionValues.length, visibleRows);
    return 0;
  }

	/**
	 * Titles come from one array per mainHash, indexed by mode.
	 */
	public final String getTitle()
  {
    return Main.getStringArrayForKeys(894666277, AppState.getInstance().mainHash)[mode];
  }

  /**
   * i is a visible row, offset by pageOffset. Marked sublist items get a "$" prefix, choice rows
   * show names, and other rows map through currentItems into the label array.
   */
  public final String getItemLabel(int i)
  {
    if (screenTypes[mode] == SUBLIST_MENU) {
      if (marked[pageOffset + i])
        return new StringBuffer().append("$").append(subLabels[pageOffset + i]).toString();
      return subLabels[pageOffset + i];
    } else if (screenTypes[mode] == CHOICE_MENU) {
      return Main.getStringArray(893623158)[pageOffset + i];
    }
		return Main.getStringArrayForKeys(666476559, AppState.getInstance().mainHash)[currentItems[pageOffset + i]];
	}
  
	/**
	 * Compares against the visible row, not the absolute index.
	 */
	public final boolean isSelected(int i)
  {
    if (i == selectedRow)
      return true;
    return false;
  }
	
	/**
	 * Returns null when the offset line lies outside itemNames.
	 */
	public final String getItemName(int i)
	{
		if (i + pageOffset >= 0 && i + pageOffset < itemNames.length)
			return itemNames[i + pageOffset];
		return null;
	}
  
}
