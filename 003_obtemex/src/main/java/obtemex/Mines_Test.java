/*
 * MIDlet entry point: the constructor records the instance in app and creates the shared Game, and
 * each lifecycle callback forwards to it before destroyApp calls notifyDestroyed.
 */
package obtemex;

import javax.microedition.midlet.MIDlet;

public class Mines_Test extends MIDlet {

    static Mines_Test app;
    static Game game;

    static long seed = 21368592;
    
    protected final void pauseApp(){
        game.pause();
    }

    public Mines_Test(){
        System.gc();
        app = this;
        game = new Game();
    }

    protected final void startApp(){
        game.start(); 
    }

    public final void destroyApp(boolean unconditional){
        game.destroy();
        notifyDestroyed();
    }    
}
