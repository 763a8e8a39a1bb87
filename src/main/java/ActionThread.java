import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * An action that is performed separatly in the game engine.
 * This class helps with locking different classes so there will
 * be as few as possible threads running at the "same" time, and
 * enables the user to carry out multiple actions in the game at
 * the same time. (Atleast, he gets the feeling that he can, but
 * in fact actions such as advanced collision-detection are done 
 * sequentially due to scheduling)
 *
 */
public class ActionThread extends Thread {
  
  public static int ACTION_NEW_GAME = 0;
  public static int ACTION_REPLAY   = 1;
  public static int ACTION_SELECT   = 2;  
  public static int ACTION_PAUSE    = 3;
  public static int ACTION_SHOW_MENU = 5;
  public static int ACTION_CONTINUE = 6;
  
  // command specific info
  private Command command;
  private Displayable displayable;
  
  private int argument = 0;
  private int action = ACTION_NEW_GAME;
   
  GolfCanvas canvas = null;
  
  /** Creates a ActionThread that will take places on the given canvas.
   *
   * @param action The action to take, such as ACTION_NEW_GAME or ACTION_CONTINUE
   * @param canvas The canvas to do it on.
   */
  public ActionThread(int action, GolfCanvas canvas) {
    this.canvas = canvas;
    this.action = action;
  }
  
  /** Creates a ActionThread that will take places on the given canvas.
   *
   * @param action The action to take, such as ACTION_NEW_GAME or ACTION_CONTINUE
   * @param canvas The canvas to do it on.
   * @param arg An optional argument for, for instance, ACTION_SELECT
   */
  public ActionThread(int action, GolfCanvas canvas, int arg) {
    this(action,canvas);
    this.argument = arg;
  }
  
  /** This function adds a Command to the action, which will
   * then be sent to the canvas.
   *
   * @param command The command that gave the trigger for the action
   * @param displayable the component hosting the desired command
   */
  public void setCommand(Command command, Displayable displayable) {
    this.command = command;
    this.displayable = displayable;
  }
  
  public void run() {
    // busy is set for the whole action so the canvas knows a thread is running. On the SHOW_MENU
    // early return it is never cleared.
    canvas.busy = true;
    if (this.action == ACTION_NEW_GAME) {
      // mode is set to 0 directly before setMode(2) is called, so setMode sees a change from 0.
      canvas.screenState = 0;
      canvas.changeState(2);
      // Only a new game resets stage; continuing keeps the current stage.
      canvas.cameraIndex = 0;
      canvas.startGame();
    } else if (this.action == ACTION_CONTINUE) {
      canvas.screenState = 0;
      canvas.changeState(2);
      canvas.startGame();
    } else if (this.action == ActionThread.ACTION_REPLAY) {
      canvas.changeState(2);
      // replaying is only true while replay() runs; if replay() throws, it stays true and busy
      // stays true.
      canvas.isTimerRunning = true;
      canvas.replay();
      canvas.isTimerRunning = false;
    } else if (this.action == ActionThread.ACTION_SELECT) {
      canvas.startLevel(argument);
    } else if (this.action == ActionThread.ACTION_PAUSE) {
      canvas.saveGame();
    } else if (this.action == ActionThread.ACTION_SHOW_MENU) {
      // Menu commands are ignored while loading or exiting, so the command is dropped and not
      // handled later.
      if (canvas.inTransition || GolfCanvas.exitRequested)
        return;
      canvas.commandAction2(command, displayable);
    }
    canvas.busy = false;
  }

}
