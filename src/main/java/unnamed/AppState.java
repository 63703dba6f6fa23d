package unnamed;

import biz.cyridor.zoopip.Main;

import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;

/**
 * Controller thread: maps keys, sends pending network requests and routes input to the menu or the
 * game. Shared state is guarded by lock.
 */
public final class AppState extends Thread {

    //Constants
	/**
	 * Menu events of the left soft key, FIRE and the right soft key: 1 select, 2 back, 7 cycle and
	 * 0 none, where FIRE then selects.
	 */
	public static final int[] selectKeys = new int[] {1,0,0};
	public static final int[] cycleBackKeys = new int[] {7,0,2};
	public static final int[] selectBackKeys = new int[] {1,0,2};
	public static final int[] backKeys = new int[] {0,0,2};

    
    //Internal controller state
	public static AppState instance = null;
	public int state;
	public boolean menuEnabled;
    public boolean inputEnabled = true;
    public boolean paused = false;
	/** Last four keys, oldest first */
	private int[] recentKeys = new int[4];

    /**Input channel*/
    public int pendingRequest;

	/** Idle time in milliseconds after which an AFK event is sent; never sent when not positive */
	public long afkTimeout = -1L;
    public static String username;
    public static String password;
    public static String serverAddress;
    public static Object lock  = new Object();
    public MenuState menu;
    public NetworkClient connection = new NetworkClient(this);

    public int mainHash = 0;
    /** Set when the game's menu key opens the menu, so the menu shows with Continue first. */
    public boolean reverseLayout;
    public boolean soundsEnabled;
    
    //input states
    /** Key held down, 13 when none; repeated while held. */
    private int lastAction = 13;
    /** Time of actions for above*/
    private long lastActionTime = 0L;
    private long repeatDelay = -1L;
    

    public static BlackjackGame gameScreen;
    
	/**
	 * Creates an AppState when none exists; the constructor registers itself as instance.
	 */
	public static AppState getInstance() {
		return instance == null ? new AppState() : instance;
	}

	// public constructor
	public AppState() {
		// Set first so getInstance during the rest of construction returns this object instead of
		// building another.
		AppState.instance = this;
		this.state = -2;
		this.menuEnabled = false;
        if (MenuState.hasOptions){
            // Counters must be loaded first, since optionValues[2] picks the string; the hash then
            // keys Main.getStringForKeys lookups.
            mainHash = Main.getStringArray(1720292996)[Counters.optionValues[2]].hashCode();
        } else {
            mainHash = Main.getStringArray(1720292996)[0].hashCode();
        }
        this.menu = new MenuState(7);

        gameScreen = new BlackjackGame(connection);
	}

    // key codes: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft, 6 right soft,
    // 7-11 keys 0, 1, 3, 7, 9, 12 select, 13 none
    private static final int mapKey(int keyCode) {
		// Soft and select keys are checked before game actions, which could claim the same codes.
		if (keyCode == BlackjackCanvas.leftKeyCode) return 5;
		if (keyCode == BlackjackCanvas.rightKeyCode) return 6;
		if (keyCode == BlackjackCanvas.selectKeyCode) return 12;
        //device specific input handling
		try {
			// getGameAction may throw for codes that are not valid keys; such codes fall through
			// to the number keys.
			switch (BlackjackCanvas.instance.getGameAction(keyCode)) {
				case Canvas.UP:
					return 0;
				case Canvas.LEFT:
					return 2;
				case Canvas.RIGHT:
					return 3;
				case Canvas.DOWN:
					return 1;
				case Canvas.FIRE:
					return 4;
			}
		}  catch (Exception e) {
		}
		// Keys 2, 4, 5, 6 and 8 mirror the directions and fire; anything unmapped is 13.
		switch (keyCode) {
			case Canvas.KEY_POUND:
				return 6;
			case Canvas.KEY_STAR:
				return 5;
			case Canvas.KEY_NUM0:
				return 7;
			case Canvas.KEY_NUM1:
				return 8;
			case Canvas.KEY_NUM2:
				return 0;
			case Canvas.KEY_NUM3:
				return 9;
			case Canvas.KEY_NUM4:
				return 2;
			case Canvas.KEY_NUM5:
				return 4;
			case Canvas.KEY_NUM6:
				return 3;
			case Canvas.KEY_NUM7:
				return 10;
			case Canvas.KEY_NUM8:
				return 1;
			case Canvas.KEY_NUM9:
				return 11;
		}
		return 13;
	}

	/**
	 * Stores the score with the player's name, saves records, returns to the canvas in
	 * HIGH_SCORE_TABLE and plays a sound; failures are ignored.
	 */
	public static void saveHighScore(String playerName) {
		synchronized (lock) {
			try {
                Main.addEntry(gameScreen.points,playerName);
				Main.saveRecords();
				BlackjackCanvas.gameState.state = HIGH_SCORE_TABLE;
				BlackjackCanvas.instance.display.setCurrent(BlackjackCanvas.instance);
                BlackjackCanvas.instance.repaint();
                Main.stopAudio();
                Main.playSound(171796802);
            } catch (Throwable ignored) {
			}
		}
	}
    
    public final void run() {

        //Game loop; event types: 0 down, 1 up, 2 repeat, 3 AFK, -1 none
        int keyCode = 13;
        int eventType = -1;
        try {
			BlackjackCanvas.instance.showTable();
		} catch (Exception e) {
		}
        while (true) {		
        	
        	// Each pass takes 10 from the time bonus while no menu is open; an idle pass waits up
        	// to 200 ms.
        	if (gameScreen.timeBonus != 0 && !this.menuEnabled) {
        		gameScreen.timeBonus -= 10;
        	}
            try{
                // Input is taken under this object's monitor; with none pending, wait(200)
                // releases it so the canvas can post a key.
                synchronized (this) {
                    //See if there are any packets to send
                    try{
                        switch (pendingRequest) {
                            case REQUEST_QUERY:
                                connection.sendQuery(serverAddress,password);
                                break;
                            case REQUEST_AUTH:
                                connection.sendAuth(serverAddress,Counters.playerName,username,password);
                                break;
							default:
								break;
                        }
                        // Reached only after a send succeeds; on IOException the request stays and
                        // is tried again next pass.
                        pendingRequest = REQUEST_NONE;
                    } catch (IOException iErr) {
                    }

                    //Read input
                    if (BlackjackCanvas.instance.keyState != -1) {
                        // keyState -1 means no event; it is reset once read so each event is
                        // handled once.
                        keyCode = mapKey(BlackjackCanvas.instance.pendingKey);
                        eventType = BlackjackCanvas.instance.keyState;
                        //If there was input, let the canvas know its been read
                        BlackjackCanvas.instance.keyState = -1;
                    } else {
                        //no input
                        try{wait(200);}  catch (Exception ignored) {}
                    }
                }//End input section
                
                if (eventType != -1) {
                    handleInput(keyCode, eventType);
                    // A press starts the repeat and AFK timers; a release stops repeating.
                    if (eventType == 0) {
                        this.lastActionTime = System.currentTimeMillis();
                        this.lastAction = keyCode;
                    } else if (eventType == 1) {
                        this.lastAction = 13;
                        BlackjackCanvas.instance.keyPending = false;
                    }
                    eventType = -1;
                } else {
                    //Repeat the held key
                    if (this.lastAction != 13 &&
                            this.repeatDelay > 0L &&
                            System.currentTimeMillis() - this.lastActionTime > this.repeatDelay
                            ) {
                        // Repeats the last key, only with a positive repeatDelay and after that
                        // long since the last event.
                        this.lastActionTime = System.currentTimeMillis();
                        handleInput(keyCode, 2);
                    //Activate AFK
                    } else if (this.afkTimeout > 0L &&
                            System.currentTimeMillis() - this.lastActionTime > this.afkTimeout
                            ) {
                        // Restarting the timer makes AFK fire again every afkTimeout while idle.
                        this.lastActionTime = System.currentTimeMillis();
                        handleInput(13, 3);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }//***********END MAIN LOOP of Application Controller **********

	/**Records a key action into the recent keys*/
	private boolean recordKey(int keyCode) {
		// Shifts left and puts the new key last, keeping the four latest.
		for (int k = 0; k < 3; k++) {
			this.recentKeys[k] = this.recentKeys[k + 1];
		}
		recentKeys[3] = keyCode;
		return true;
	}
	
	public final String toString() {
		return new StringBuffer().append("Controller state- ").
			append(this.state).append(" menuEnabled- ").append(this.menuEnabled).toString();
	}

	private void handleInput(int keyCode, int eventType) {
		synchronized(lock){
			// recordKey always returns true, so a key press is only recorded; actions run on
			// release, repeat and AFK events.
			if (eventType == 0 && recordKey(keyCode)) {
				return;
			}
			// Left soft key on the high-score table opens the menu.
			if (this.state == HIGH_SCORE_TABLE && keyCode == 5) {
				this.menu.selectDefaultLayout();
				this.menuEnabled = true;
				this.state = GAME_STARTED_MENU;
				recordKey(keyCode);
				return;
			} else
			if (this.state == GAME_STARTED &&
				!this.menuEnabled) {
				// While playing with the menu closed, keys go to the game.
				gameScreen.handleCommand(keyCode);
				recordKey(keyCode);
				return;
			}
			if (this.menuEnabled && this.inputEnabled) {
				this.menu.onKey(keyCode, eventType);
			} else {
				// With input disabled the event is dropped and input turned back on, so exactly
				// one event is skipped.
				if (!this.inputEnabled){
					this.inputEnabled = true;
				}
			}
		}
	}

    public final void quit() {
		this.state = 11;
		Main.getString(-1756987167);
	}

	public final void startGame() {
		this.menuEnabled = false;
		this.state = GAME_STARTED;
		BlackjackCanvas.instance.display.setCurrent(BlackjackCanvas.instance);
	}

	/**
	 * Synchronized with input handling on lock. In GAME_STARTED no state changes and the demo flag
	 * is returned; otherwise true only for action 0.
	 */
	public final boolean handleCommand(int actionId) {
		synchronized (lock) {
			if (this.state == GAME_STARTED) {
				return BlackjackGame.isDemo();
			}
			switch (actionId) {
				case 0:
					if (this.state == 5) {
						Main.getString(-1242722944);
						this.state = 8;
					} else if (this.state == 6) {
						this.state = GAME_STARTED_MENU;
						this.menuEnabled = true;
					}
					return true;
				case 1:
					this.state = 11;
					Main.getString(651625699);
					break;
				default:
					if (this.state == 5) {
						Main.getString(-1912236462);
						this.state = 9;
						break;
					}
					if (this.state == 6) {
						Main.getString(-1912236462);
						this.state = 10;
						break;
					}
					if (this.state == 7) {
						this.state = 11;
						Main.getString(651625699);
					}
					break;
			}
			return false;
		}
	}

	/** The reply's payload is read only when its status code is OK. */
	public final boolean handleResponse(int statusCode) {
		return statusCode == HttpConnection.HTTP_OK;
	}

	/** A failed exchange drops the connection, so later requests fail until it is made again. */
	public final void handleError() {
		connection.connected = false;
	}

	public  static final int REQUEST_NONE = 0;
	public  static final int REQUEST_QUERY = 1;
	public  static final int REQUEST_AUTH = 2;

	/**
	 * -2 is the state before any of these, set by the constructor.
	 */
	public static final int HIGH_SCORE_TABLE = -3;
	public static final int GAME_STARTED_MENU = 1;
	public static final int GAME_STARTED = 2;
}
