/*
 * Application entry point: it creates the game canvas already paused, unpauses it when the
 * platform starts the application and pauses it again on pauseApp; the static field exposes the
 * running instance to other classes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet 
{
    protected Display display;
    static MIDlet midletInstance;
    GameCanvas game;

    public  GameMidlet(){
   midletInstance = this;
   display = Display.getDisplay(this);
   game = new GameCanvas();
   this.game.setPaused(true);
    }
  
    public void startApp() 
    {
     this.game.setPaused(false);
    }


    protected void pauseApp() 
    {
   this.game.setPaused(true);

    }

    protected void destroyApp(boolean unconditional)throws MIDletStateChangeException
    {

 
    }


}
