/*
 * Abstract base for game screens; its constructor takes the network client but keeps nothing.
 */
package unnamed;

public abstract class GameScreen {

    //constructor
    public GameScreen(NetworkClient connectionMgr) {
    }
}
