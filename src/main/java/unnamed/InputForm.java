/*
 * Builds a form in one of two modes: mode 0 asks for the player's name for a high score, mode 1
 * shows server and password fields. Both modes share a confirm command, typed CANCEL, and a back
 * command, and commandAction tells them apart only by command type. In mode 0 confirm saves the
 * high score through AppState unless the state already shows the high-score table, and back in
 * either mode returns to the game through startGame.
 */
package unnamed;

import biz.cyridor.zoopip.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements ItemStateListener, CommandListener {
    private int mode;
    private TextField serverField;
    private TextField nameField;
    /**
     * Command labels are looked up with AppState's mainHash, so loading this class calls
     * AppState.getInstance, which creates the controller if none exists yet.
     */
    private static final Command confirmCommand = new Command(Main.getStringForKeys(-1838635318, AppState.getInstance().mainHash),
            Command.CANCEL, 1);
    private static final Command backCommand;

    static {
        backCommand = new Command(Main.getStringForKeys(937531496, AppState.getInstance().mainHash), Command.BACK, 1);
    }

    public InputForm(int mode) {
        super(" ");
        this.mode = mode;
        switch (mode) {
            case 0:
                Font font = Font.getFont(0, 1, 8);
                StringItem namePrompt = new StringItem(
                        Main.getStringForKeys(418478459, AppState.getInstance().mainHash), null);
                namePrompt.setFont(font);
                this.append(namePrompt);
                this.append(this.nameField = new TextField("", Counters.playerName, 25, TextField.ANY));
                break;
            case 1:
                this.append(new StringItem(Main.getString(2091292469), null));
                this.append(this.serverField = new TextField(Main.getString(-1065920096), null, 15, TextField.PHONENUMBER));
                this.append(new TextField(Main.getString(364797193), null, 12, TextField.PASSWORD));
                // The server field is prefilled with the stored server address when one is set.
                if (AppState.serverAddress != null) {
                    this.serverField.setString(AppState.serverAddress);
                }
                break;
        }

        this.addCommand(confirmCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public final void itemStateChanged(Item item) {
    }

    public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.CANCEL) {
			if (this.mode == 0) {
				String playerName = this.nameField.getString();
				if (playerName == null) {
					// An empty name from a null field is stored as a single space.
					playerName = " ";
				}
				// HIGH_SCORE_TABLE is the state that saveHighScore sets, so a second confirm does
				// not add the entry again.
				if (AppState.getInstance().state != AppState.HIGH_SCORE_TABLE) {
					// Key state 1 is read by the controller loop as a key release, which clears
					// the held key and the canvas's pending flag.
					if (BlackjackCanvas.instance.keyState != 1) {
						BlackjackCanvas.instance.keyState = 1;
					}
					AppState.saveHighScore(playerName);
				}
				return;
			} else
			if (this.mode == 1) {
				return;
			}
		} else
		if (command.getCommandType() == Command.BACK) {
			AppState.instance.startGame();
		}
	}
}
