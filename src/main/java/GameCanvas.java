/*
 * Runs a 3D golf game on a MIDP game canvas: it routes menu and form commands, advances each
 * frame's animations and input, and loads everything the game needs at startup. Commands arrive
 * through handleCommand, which either changes state at once or hands a stage number to runStage.
 * runStage starts a worker thread that reaches changeState through run(). update(frameTime)
 * branches on gameState, stepping sprite sequences on accumulated milliseconds and then handling
 * one key bit. initGame must finish before play, because it creates the cameras, models, images,
 * courseData and persistent records that update and the state handlers read.
 */
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * One Runnable serves both the game loop thread and short-lived worker threads; run() tells them
 * apart by thread identity.
 */
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements PlayerListener, Runnable, CommandListener {

  public GameHost host;

  private Graphics graphics;

  public int frameTick;

  public int index;

  public int clipY;

  /**
   * Holds 2^0 through 2^24, 25 entries, so entry i equals 1 << i.
   */
  private static final int[] powersOfTwo = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
      1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152,
      4194304, 8388608, 16777216 };

  protected Thread gameThread;

  public static boolean restartRequested = false;

  public byte[] buffer;

  public Image background;

  boolean loaded = false;
  /**
   * The value 7 is special in handleCommand, where it stops menuCommand from opening the exit
   * form; it is copied into previousScreen when that form opens.
   */
  int difficulty = 7;
  /**
   * Screen to return to when the exit form is dismissed or when okCommand or cancelCommand2
   * arrives.
   */
  int previousScreen = 7;
  /**
   * Set once done is chosen on the form, after which menuCommand no longer opens the exit form.
   */
  boolean fromMenu = false;
  protected int barX;
  protected int barWidth;
  int frame;
  boolean blinkOn;
  private int[] keyCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0,
      0, -3, -4, -1, -2, -5, -5, 42, 48, 35 };
  Command backCommand2;
  protected int lastSelection = -1;
  String[] labels;
  protected long startTime;
  short[] indexBuffer;
  int menuState;
  public int maxBytes;
  boolean busy2;
  String message;
  String playLabel;
  String helpLabel;
  String exitLabel;
  String creditsLabel;
  String aboutLabel;
  String exitLabel2;
  public Command okCommand;
  public Command doneCommand;
  public Command cancelCommand2;
  public Command menuCommand;
  Form form;
  List gameList;
  public List mainMenu;
  String selectedLabel;
  Thread worker;
  int pendingStage;
  public static int screenWidth = 0;
  /**
   * Height of the play area above the bottom bar, set in initGame; camera aspect ratios and the
   * marker wrap point both use it.
   */
  public static int hudY2 = 0;
  public int viewMode = 2;
  protected int phase = 0;
  int step = 0;
  public int gameState = -1;
  public int cameraMode = 4;
  public static boolean showFps = false;
  private int baseExtent = 145;
  private int canvasHeight = 145;
  protected Lighting renderer = null;
  protected Image backBuffer;
  public Vector holeList = null;
  public Vector firstGroupNames = null;
  public Vector deletedNames = null;
  public boolean active3 = true;
  public boolean autoMove = false;
  public static boolean fxEnabled = false;
  public int value = 0;
  /**
   * Eighteen rows of five bytes; columns 3 and 4 give each row's width-to-height ratio when
   * initGame sizes the back buffer.
   */
  public static byte[][] courseData;
  public int count;
  public AnimatedSprite animatedSprite;
  public AnimatedSprite boardSprite;
  public AnimatedSprite course;
  public AnimatedSprite backdropSprite;
  private Camera camera;
  private Camera camera3;
  public Camera camera2;
  private Camera aimLayer;
  private Camera cameraWide;
  private float[] ballVelocity;
  /**
   * Rebuilt every updateCamera call as four floats with the last set to 1.
   */
  public float[] cameraRotation;
  public float speed;
  private float friction;
  private float accel;
  private TextureHolder grassCourse;
  public Image logo;
  private Quad3D ballTexture2;
  private Command backCommand;
  private Command addCommand;
  private Command deleteCommand;
  private Command acceptCommand;
  private Command submitCommand;
  private Command editCommand;
  private Command cancelCommand;
  private Command cancelCommand3;
  private int bounceCount;
  private float[] fogSamples;
  public AffineMatrix modelView;
  public float cameraYaw;
  private boolean finishedHole;
  /**
   * Each row needs at least four ints: [0] horizontal position, [1] milliseconds since the last
   * move, [2] a random value, [3] a value set to 5 at start and 50 after wrapping.
   */
  public int[][] markerPoints;
  private byte[] configData;
  private float angle;
  public boolean dirty;

  public void handleCommand(Command cmd, Displayable d) {
    // onCommand sees every event first, before the routing below.
    onCommand(cmd, d);

    if (d == mainMenu) {
      // Labels are compared with == below, so a branch matches only when the list returns the same
      // String object held in the label field.
      selectedLabel = mainMenu.getString(mainMenu.getSelectedIndex());
    }

    // && binds tighter than ||, so this means (exit label picked on the main menu) or
    // (menuCommand, not fromMenu, difficulty not 7); either way the exit form opens and remembers
    // difficulty as the screen to return to.
    if (d == mainMenu && selectedLabel == exitLabel2 || cmd == menuCommand && !fromMenu
        && difficulty != 7) {
      previousScreen = difficulty;
      selectedLabel = exitLabel2;
      ((Displayable) form).setTitle(exitLabel2);
      showDisplay(form);
    } else if (d == form && selectedLabel == exitLabel2) {
      if (cmd == doneCommand) {
        exitApp();
      } else {
        changeState(previousScreen);
        ((Displayable) form).setTitle(host.loadText(40));
      }
    } else if (cmd == okCommand || cmd == cancelCommand2) {
      runStage(previousScreen);
    } else {
      // Done on the form releases resources and runs stage 2 on a worker thread; done on any other
      // screen changes to state 1 at once on the calling thread.
      if (cmd == doneCommand) {
        if (d == form) {
          releaseResources();
          fromMenu = true;
          runStage(2);
        } else {
          changeState(1);
        }
      }
      if (d == gameList) {
        int index = gameList.getSelectedIndex();
        // SELECT_COMMAND flips the option at the highlighted row, using isOptionOn to read the
        // current setting.
        if (cmd == List.SELECT_COMMAND) {
          setSoundFlag(index, !isOptionOn(index));
        }
      } else if (d == mainMenu) {
        // Each known label maps to a stage number run on a worker thread; labels not listed here
        // go to onMenuSelected.
        String selected = mainMenu.getString(mainMenu.getSelectedIndex());
        if (selected == message) {
          runStage(2);
        } else if (selected == playLabel) {
          // previousScreen is set to 1 so that okCommand or cancelCommand2 on the options screen
          // later runs stage 1.
          previousScreen = 1;
          showOptions();
        } else if (selected == helpLabel) {
          runStage(4);
        } else if (selected == creditsLabel) {
          runStage(3);
        } else if (selected == exitLabel) {
          runStage(5);
        } else if (selected == aboutLabel) {
          runStage(6);
        } else if (selected == exitLabel2) {
          exitApp();
        } else {
          onMenuSelected(selected);
        }
      }
    }
  }

  /**
   * The stage is stored in a field before the thread starts, because run() reads it from there.
   */
  void runStage(int state) {
    pendingStage = state;
    worker = new Thread(this);
    worker.start();
  }

  public void run() {
    // Only the thread made by runStage changes state; every other thread that runs this object,
    // such as the game thread, enters the loop.
    if (Thread.currentThread() == worker) {
      changeState(pendingStage);
    } else {
      runLoop2();
    }
  }

  public void loadGame(GameHost game) {
    initScreens(game);
  }

  public void restoreGame(GameHost game) {
    loadGame(game);
    // Restoring differs from loadGame only in setting the frame rate to 10.
    setFrameRate(10);
  }

  public boolean hasSaveGame() {
    try {
      // Passing false means the store is never created here; a missing store throws, and the catch
      // turns that into false.
      RecordStore store = RecordStore.openRecordStore("Golf3DSaveGame", false);
      if (store == null)
        return false;
      // The store is opened only to test that it exists, so it is closed at once to balance the
      // open.
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void showNotify() {
    // Players are stopped on every return to the screen except when getState2() reports 7; threads
    // resume in both cases.
    if (getState2() != 7) {
      stopAllPlayers();
    }
    resumeThreads();
  }

  public void releaseResources() {
  }

  public void restart() {
    stopAllPlayers();
  }

  public void initPositions(int[][] pointsA) {

    // Markers start off the left edge, 25 apart: i = 0 at -10, i = 1 at -35, i = 2 at -60, so they
    // enter one after another.
    for (int i = 0; i < pointsA.length; i++) {
      pointsA[i][0] = -25 * i - 10;
      pointsA[i][1] = 0;
      pointsA[i][3] = 5;
    }
  }

  public void updatePositions(long frameTime, int[][] pointsA) {
    for (int i = 0; i < pointsA.length; i++) {
      // Milliseconds pile up in [1]; once they reach 100 the marker moves 10 to the right and the
      // count starts again at 0, dropping the remainder. With 60 ms frames: 60, then 120, which
      // moves it and resets.
      pointsA[i][1] += frameTime;
      if (pointsA[i][1] >= 100) {
        pointsA[i][0] += 10;
        pointsA[i][1] = 0;
      }
      // Past hudY2 - 9 the marker restarts at -9, gets a new [2] of (random % 35) + 5, which is 5
      // to 39 for a non-negative random value, and [3] becomes 50.
      if (pointsA[i][0] > hudY2 - 9) {
        pointsA[i][0] = -9;
        pointsA[i][2] = (GameHost.random(1000) % 35) + 5;
        pointsA[i][3] = 50;
      }
    }
  }

  private void updateCamera() {
    // Speed follows a random walk; a larger offset above 8 and a smaller one below 2 bias the step
    // back toward the 2 to 8 band.
    if (speed > 8f) {
      speed += (GameHost.random(6) - 4.5f) / 10;
    } else if (speed < 2f) {
      speed += (GameHost.random(6) - 1.5f) / 10;
    } else {
      speed += (GameHost.random(6) - 2.5f) / 10;
    }
    if (speed < 0f) {
      speed = 0f;
    }

    // Yaw wanders only in state 1 and is wrapped back into 0 to 360.
    if (gameState == 1) {
      cameraYaw += GameHost.random(6) - 2.5f;
      if (cameraYaw > 360f) {
        cameraYaw -= 360f;
      } else if (cameraYaw < 0f) {
        cameraYaw += 360f;
      }
    }

    speed += (GameHost.random(6) - 2.5f) / 10;

    cameraRotation = new float[4];
    // Only the x component carries speed, scaled by 0.02; speed 5 gives 0.1.
    cameraRotation[0] = speed * 0.02f;
    cameraRotation[3] = 1;

    // pick the indicator image for the 45-degree sector the yaw falls into
    try {

      // Sectors are 45 degrees wide and centred on multiples of 45, so yaw 100 falls below 112.5
      // and picks image 135. Each image is loaded once and then reused. Yaw of 337.5 or more
      // matches no branch and leaves currentArrow as it was.
      if (cameraYaw < 22.5f) {
        if (arrow0 == null) {
          arrow0 = loadImage(133);
        }
        currentArrow = arrow0;
      } else if (cameraYaw < 67.5f) { // 45
        if (arrow1 == null) {
          arrow1 = loadImage(134);
        }
        currentArrow = arrow1;
      } else if (cameraYaw < 112.5f) { // 90
        if (arrow2 == null) {
          arrow2 = loadImage(135);
        }
        currentArrow = arrow2;
      } else if (cameraYaw < 157.5f) { // 135
        if (arrow3 == null) {
          arrow3 = loadImage(136);
        }
        currentArrow = arrow3;
      } else if (cameraYaw < 202.5f) { // 180
        if (arrow4 == null) {
          arrow4 = loadImage(129);
        }
        currentArrow = arrow4;
      } else if (cameraYaw < 247.5f) { // 225
        if (arrow5 == null) {
          arrow5 = loadImage(130);
        }
        currentArrow = arrow5;
      } else if (cameraYaw < 292.5f) { // 270
        if (arrow6 == null) {
          arrow6 = loadImage(131);
        }
        currentArrow = arrow6;
      } else if (cameraYaw < 337.5f) { // 315
        if (arrow7 == null) {
          arrow7 = loadImage(132);
        }
        currentArrow = arrow7;
      }

      // An exception from loadImage skips this line, so dirty is left unchanged in that case.
      dirty = true;
    } catch (Exception e) {

    }

    // The vector is transformed by the matrix from the previous call, before the matrix is rebuilt
    // from the current yaw below.
    modelView.transformVector(cameraRotation);

    modelView = new AffineMatrix();
    // Rotates by the negated yaw about Y, then by 90 degrees about X.
    modelView.rotate(-cameraYaw, 0, 1, 0);
    modelView.rotate(90, 1, 0, 0);

  }

  public Image bottomBarImage;
  private Image firstIcon;
  private Image flagImage;
  private Image ballImage2;
  private Image uncheckedIcon;
  private Image disabledIcon;
  public boolean suspended;
  private Image arrow4;
  private Image arrow5;
  private Image arrow6;
  private Image arrow7;
  private Image arrow0;
  private Image arrow1;
  private Image arrow2;
  private Image arrow3;
  public Image currentArrow;
  private int hintTimer;
  private boolean inTransition;
  public int penaltyStrokes;
  public boolean cameraLocked;
  public float fps;
  private Quad3D grassModel;
  private Quad3D rockModel;
  private Quad3D treeC;
  private Quad3D grassLabel;
  private Quad3D rockLabel;
  private Quad3D treeF;
  private Quad3D bushA;
  private Quad3D bushB;
  private Quad3D bushC;
  private Quad3D bushD;
  private Quad3D bushE;
  private Quad3D bushF;
  private long lastKeys;
  private boolean initialized;
  private Image hudImageA;
  private Image hudImageB;
  private Image helpIcon;
  private Image exitIcon;
  private TextureHolder courseMeshA;
  private TextureHolder altLayout;
  private TextureHolder courseMeshC;

  public void update(long frameTime) {
    try {
      // Zero or negative frame times and a suspended canvas skip the whole frame, keys included;
      // inTransition skips only the animation part.
      if (frameTime <= 0) {
        return;
      }
      if (suspended) {
        return;
      }
      if (inTransition) {
        // do nothing
      } else {
        if (showFps) {
          // Rounds fps down to one decimal: 70 ms gives 14.2857, times 10 is 142.857, cut to 142,
          // then 14.2.
          fps = (int) (1f / (frameTime / 1000f) * 10) / 10f;
        }
        if (fxEnabled) {
          // Every 5000 ms of accumulated time advances one frame; the time past 5000 is dropped.
          hintTimer += frameTime;
          if (hintTimer > 5000) {
            hintTimer = 0;
            advanceFrame();
          }
        }
        if (gameState >= 5 && gameState <= 8) {
          if (viewMode != 2) {
            updatePhysics();
          }
        }
        if (gameState == 10) {
          // Steps one degree per call, not per millisecond, and resets to 0 once above 360.
          if (angle > 360) {
            angle = 0;
          } else {
            angle += 1;
          }
          setupLighting();
        }

        if (autoMove && gameState == 0) {
          updatePositions(frameTime, markerPoints);
        }

        if (active3 && (gameState == 1 || gameState == 0)) {
          updateCamera();
        }

        if (gameState == 3 || gameState == 4) {
          if (cameraMode == 1 || cameraMode == 2) {
            // bounceCount is shared with the state 5 and 6 timers below. While cameraLocked is
            // false, the course sprite steps forward once more than 10 ms have built up, and
            // Math.min holds it on its last step.
            bounceCount += frameTime;
            if (bounceCount > 10 && !cameraLocked) {
              course.setSequenceStep(Math.min(course.getSequenceStep() + 1,
                  course.getSequenceLength() - 1));
              bounceCount = 0;
            }
          }

          // Checked for any cameraMode; when the sequence ends, mode 1 runs phase 2 and mode 2
          // calls handleInput.
          if (course.isSequenceFinished()) {

            if (cameraMode == 1) {
              runPhase(2);
            } else if (cameraMode == 2) {
              handleInput();
            }
          }
        }
        if (gameState == 9) {
          backdropSprite.advance(frameTime);
          if (backdropSprite.isSequenceFinished()) {
            playSound(0, 185, 1, false, 99);
            refresh2();
            // The sleep blocks whichever thread called update for half a second.
            try {
              Thread.sleep(500);
            } catch (Exception e) {

            }
            finishedHole = true;
            setViewMode(2);
            // applyStepResult is skipped while phase is 3, 4 or 5.
            if (phase < 3 || phase > 5) {
              applyStepResult();
            }

          }
        }
        if (gameState == 5) {

          // frame is the step being left, so each action below fires on leaving that step. Step 1
          // lasts 250 ms, step 2 300, steps 3 to 5 150, and any other step 400. With 100 ms frames
          // on step 3, the sum goes 100 then 200, which is over 150, so the sprite moves to step 4
          // and the sound plays.
          int frame = animatedSprite.getSequenceStep();
          int targetTime = 400;

          switch (frame) {
            case 1:
              targetTime = 250;
              break;
            case 2:
              targetTime = 300;
              break;

            case 3:
            case 4:
            case 5:
              targetTime = 150;
              break;
            case 6:
              targetTime = 400;
              break;
          }
          bounceCount += frameTime;
          if (bounceCount > targetTime) {
            animatedSprite.setSequenceStep(Math.min(animatedSprite.getSequenceStep() + 1,
                animatedSprite.getSequenceLength() - 1));
            bounceCount = 0;
            refresh2();
            if (frame == 3) {
              playSound(0, 184, 1, false, 99);
            }
            if (frame == 4) {
              setViewMode(0);
            } else if (frame >= 6) {
              Thread.sleep(300);
              setGameState(7);
            }
          }
        } else if (gameState == 6) {
          // Same scheme for the board sprite: step 1 lasts 450 ms, step 2 250, step 3 500, others
          // 400. Leaving step 1 plays the sound, leaving step 2 runs phase 4 in view mode 1, and
          // step 3 or later leads to state 8 after a 100 ms sleep.
          int frame = boardSprite.getSequenceStep();
          int targetTime = 400;

          switch (frame) {
            case 1:
              targetTime = 450;
              break;
            case 2:
              targetTime = 250;
              break;

            case 3:
              targetTime = 500;
              break;
          }
          bounceCount += frameTime;
          if (bounceCount > targetTime) {
            boardSprite.setSequenceStep(Math.min(boardSprite.getSequenceStep() + 1,
                boardSprite.getSequenceLength() - 1));
            bounceCount = 0;
            refresh2();
            if (frame == 1) {
              playSound(0, 184, 1, false, 99);
            }
            if (frame == 2) {
              runPhase(4);
              setViewMode(1);
            } else if (frame >= 3) {
              Thread.sleep(100);
              setGameState(8);
            }
          }
        }
      }
      if (!initialized)
        return;

      // latched key bits take precedence over the keys currently held
      long keys = lastKeys != 0 ? lastKeys : getKeysHeld();
      // Only the first set bit in this order is handled each frame. Most handlers get the bit's
      // own value, but 0x100000 is passed as 32.
      if ((keys & 0x4000L) != 0) {
        handleKey2(16384);
      } else if ((keys & 0x8000L) != 0) {
        handleKey2(32768);
      } else if ((keys & 0x2000L) != 0) {
        onActionKey();
      } else if ((keys & 1L) != 0) {
        handleKey(1);
      } else if ((keys & 2L) != 0) {
        handleKey(2);
      } else if ((keys & 8L) != 0) {
        handleKey(8);
      } else if ((keys & 0x80L) != 0) {
        handleKey(128);
      } else if ((keys & 0x200L) != 0) {
        handleKey(512);
      } else if ((keys & 0x10000L) != 0) {
        handleKey(65536);
      } else if ((keys & 0x20000L) != 0) {
        handleKey(131072);
      } else if ((keys & 0x40000L) != 0) {
        handleKey(262144);
      } else if ((keys & 0x80000L) != 0) {
        handleKey(524288);
      } else if ((keys & 0x100000L) != 0) {
        handleKey(32);
      }

      // Clears latched keys so they act only once. An exception earlier in the frame skips this
      // line, and the catch below hides it.
      lastKeys = 0;

    } catch (Exception e) {

    }
  }

  public int getMode() {
    return 0;
  }

  public void initGame() throws IOException {
    // selectHole is called with rising values from 1 to 100 between loading steps.
    selectHole(1);
    // setOptionNames returns the index of the first of the two new options; the stored strings "1"
    // switch on that option and the next one.
    penaltyStrokes = setOptionNames(
        new String[] { getText(223), getText(224) });
    String caddy = host.readString("gc3dCaddy");
    if (caddy != null && caddy.equals("1")) {
      setSoundFlag(penaltyStrokes, true);
    }

    String weather = host.readString("gc3dWeather");
    if (weather != null && weather.equals("1")) {
      setSoundFlag(penaltyStrokes + 1, true);
    }
    selectHole(5);
    fogSamples = new float[] { 23.3f, 16.1f, 18.2f, 25.2f, 24.2f, 12.2f, 22.7f, 20.2f, 22.2f,
        25.2f, 19.2f, 19.2f, 16.2f, 22.7f, 24.7f, 20.7f, 19.7f, 21.2f };
    bottomBarImage = loadImage(64);
    screenWidth = getWidth();
    // The play area's height is the screen height minus the bottom bar, so the bar must load
    // before the cameras are built.
    hudY2 = getHeight() - bottomBarImage.getHeight();
    renderer = new Lighting(getWidth(), getHeight());
    holeList = new Vector(4);
    firstGroupNames = new Vector(2);
    deletedNames = new Vector(2);
    byte[] cData = GameHost.loadBytes(159);
    courseData = new byte[18][5];
    for (int i = 0; i < courseData.length; i++) {
      for (int j = 0; j < courseData[0].length; j++) {
        // The resource is read row by row, byte i * 5 + j, so it must hold at least 90 bytes.
        courseData[i][j] = cData[i * courseData[0].length + j];
      }
    }
    selectHole(8);
    backCommand = new Command(getText(12), Command.BACK, 3);
    editCommand = new Command(getText(35), Command.OK, 1);
    addCommand = new Command(getText(206), Command.OK, 2);
    deleteCommand = new Command(getText(207), Command.SCREEN, 3);
    acceptCommand = new Command(getText(208), Command.OK, 1);
    submitCommand = new Command(getText(209), Command.SCREEN, 3);
    cancelCommand = new Command(getText(210), Command.OK, 1);
    cancelCommand3 = new Command(getText(211), Command.STOP, 3);

    TextureHolder tree = null, tree2 = null, tree3 = null, tree4 = null, tree5 = null, grass = null;
    selectHole(10);
    // Textures 41 to 46 become six quads: the first three use 64 and the last three use 32 with
    // the extra argument 3, and all six are scaled by 2.5.
    grass = new TextureHolder(41, null, 2);
    tree = new TextureHolder(42, null, 2);
    tree2 = new TextureHolder(43, null, 2);
    tree3 = new TextureHolder(44, null, 2);
    tree4 = new TextureHolder(45, null, 2);
    tree5 = new TextureHolder(46, null, 2);
    selectHole(20);
    grassModel = new Quad3D(true, grass, 4 * 16);
    rockModel = new Quad3D(true, tree, 4 * 16);
    treeC = new Quad3D(true, tree2, 4 * 16);

    grassLabel = new Quad3D(true, tree3, 4 * 8, 3);
    rockLabel = new Quad3D(true, tree4, 4 * 8, 3);
    treeF = new Quad3D(true, tree5, 4 * 8, 3);

    grassModel.setScale(2.5f, 2.5f, 2.5f);
    rockModel.setScale(2.5f, 2.5f, 2.5f);
    treeC.setScale(2.5f, 2.5f, 2.5f);

    grassLabel.setScale(2.5f, 2.5f, 2.5f);
    rockLabel.setScale(2.5f, 2.5f, 2.5f);
    treeF.setScale(2.5f, 2.5f, 2.5f);

    selectHole(30);

    TextureHolder bush = null, bush2 = null, bush3 = null, bush4 = null, bush5 = null, bush6 = null;
    bush = new TextureHolder(35, null, 2);
    bush2 = new TextureHolder(36, null, 2);
    bush3 = new TextureHolder(37, null, 2);
    bush4 = new TextureHolder(38, null, 2);
    bush5 = new TextureHolder(39, null, 2);
    bush6 = new TextureHolder(40, null, 2);

    bushA = new Quad3D(true, bush, 4 * 8);
    bushB = new Quad3D(true, bush2, 4 * 8);
    bushC = new Quad3D(true, bush3, 4 * 8);

    bushD = new Quad3D(true, bush4, 4 * 8, 3);
    bushE = new Quad3D(true, bush5, 4 * 8, 3);
    bushF = new Quad3D(true, bush6, 4 * 8, 3);

    initPositions(markerPoints);

    accel = 0.08f;
    ballVelocity = new float[] { 0, 0, 0 };
    cameraRotation = new float[] { 0, 0, 0, 0 };
    modelView = new AffineMatrix();
    friction = 0.05f;
    selectHole(40);
    logo = loadImage(112);
    firstIcon = loadImage(87);
    selectHole(45);
    flagImage = loadImage(88);
    ballImage2 = loadImage(80);
    selectHole(55);
    uncheckedIcon = loadImage(81);
    selectHole(56);
    disabledIcon = loadImage(82);
    selectHole(57);
    course = AnimatedSprite.loadSprite(this, 150);
    backdropSprite = AnimatedSprite.loadSprite(this, 197);
    selectHole(60);
    int size = 32;
    grassCourse = new TextureHolder(33, size);
    TextureHolder grassCourse2 = new TextureHolder(47, 2);
    ballTexture2 = new Quad3D(true, grassCourse2, 4 * 8, 36);

    ballTexture2.setScale(0.7f, 0.7f, 0.7f);

    // When string record "3" is missing, records 2 and 3 and the string are written with starting
    // values.
    if (host.readString("3") == null) {
      host.writeRecord(2, new byte[] { 1 }, true);
      host.writeString("3", getText(251), true);

      host.writeRecord(3, new byte[] { 1, 0, 5, 0 }, true);
    }

    selectHole(70);
    // Records 0, 1 and 2 are created zero-filled, or as {1}, only when absent, so existing data is
    // kept.
    if (host.readRecord(0) == null) {
      host.writeRecord(0, new byte[72], true);
    }
    if (host.readRecord(1) == null) {
      host.writeRecord(1, new byte[7], true);
    }
    if (host.readRecord(2) == null) {
      host.writeRecord(2, new byte[] { 1 }, true);
    }
    selectHole(75);
    holeList.addElement(host.readString("3"));
    configData = host.readRecord(3);
    // Byte 3 of record 3 marks a one-time step: the first option is switched on once and 1 is
    // saved so it does not happen again.
    if (configData[3] == 0) {
      setSoundFlag(penaltyStrokes, true);
      configData[3] = 1;
      host.writeRecord(3, configData, true);
    }

    selectHole(80);
    // camera has a fixed 4:3 aspect and camera3 a square one. The next three use width over hudY2,
    // so a 240-wide screen with hudY2 of 280 gives about 0.857.
    camera = new Camera(60, 1.3333334f, 0.4f, 1000f);
    camera3 = new Camera(60, 1.0f, 1f, 1000f);

    camera3.setRotation(-90, 1, 0, 0);
    selectHole(85);
    camera2 = new Camera(60, (float) screenWidth / hudY2, 1f, 1000f);

    camera2.setRotation(-90, 1, 0, 0);
    aimLayer = new Camera(60, (float) screenWidth / hudY2, 0.5f, 1000f);
    selectHole(90);
    cameraWide = new Camera(60, (float) screenWidth / hudY2, 0.5f, 1000f);

    renderer.setColor(0x6699cc);
    renderer.setCamera(aimLayer);

    createPlayerModel();

    int maxWidth = 0;
    int maxHeight = 0;
    // The back buffer must fit every hole: height is width times column 4 over column 3. With
    // width 240 and bytes 4 and 5, that is 240 * 1.25 = 300. baseExtent and canvasHeight end up
    // holding the last row's values.
    for (int i = 0; i < courseData.length; i++) {
      baseExtent = screenWidth;
      float f = (float) courseData[i][4] / courseData[i][3];
      canvasHeight = (int) (screenWidth * f);
      maxWidth = Math.max(maxWidth, baseExtent);
      maxHeight = Math.max(maxHeight, canvasHeight);
    }

    backBuffer = Image.createImage(maxWidth, maxHeight);

    hudImageA = loadImage(84);
    hudImageB = loadImage(85);
    helpIcon = loadImage(86);
    exitIcon = loadImage(87);
    altLayout = new TextureHolder(32, size);

    int horizontalSlice = 0;
    int vertical = 0x20 | 8;
    int[] texture = PngImage.loadBmp(32);

    // darken every texel of the texture by lowering its value channel
    for (int i = 0; i < texture.length; i++) {
      int[] color = PngImage.rgbToHsv(texture[i]);
      // Lowers the value channel by 65 while keeping hue and saturation, but never below 1: 200
      // becomes 135, and 50 becomes 1.
      texture[i] = PngImage.hsvToRgb(color[0], color[1], Math.max(1, color[2] - 65));
    }

    courseMeshA = new TextureHolder(32, texture, vertical);
    courseMeshC = new TextureHolder(34, 0x20 | 0x40);

    int[] color = PngImage.rgbToHsv(0x6699cc);
    // The clear colour set above is darkened the same way, so the background matches the darkened
    // texture.
    renderer.setColor(PngImage.hsvToRgb(color[0], color[1], Math.max(1, color[2] - 65)));

    // State 0 is set only after every load succeeds; an exception earlier leaves gameState at -1.
    gameState = 0;

    selectHole(100);

  }

  private float[] cross(float[] A, float[] B) {
    // Uses only the first three components: (1,0,0) × (0,1,0) = (0*0 - 0*1, 0*0 - 1*0, 1*1 - 0*0)
    // = (0,0,1).
    return new float[] { A[1] * B[2] - A[2] * B[1], A[2] * B[0] - A[0] * B[2],
        A[0] * B[1] - A[1] * B[0] };
  }

  /**
   * Ignores any fourth component, such as the 1 that normalize appends.
   */
  public float dot(float[] u, float[] v) {
    return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
  }

  protected float[] normalize(float[] v) {

    float d = 0;
    for (int i = 0; i < 3; i++) {
      d += v[i] * v[i];
    }

    d = (float) Math.sqrt(d);
    // Returns four floats with w set to 1: (3,4,0) gives (0.6, 0.8, 0, 1). A zero-length input
    // gives NaN components instead of throwing.
    return new float[] { v[0] / d, v[1] / d, v[2] / d, 1 };
  }

  private float[] average(float[][] points) {
    float x = 0;
    float y = 0;
    float z = 0;

    for (int i = 0; i < points.length; i++) {
      x += points[i][0];
      y += points[i][1];
      z += points[i][2];
    }

    // The centroid of (0,0,0) and (2,4,6) is (1,2,3); an empty array gives 0/0, which is NaN.
    x = x / points.length;
    y = y / points.length;
    z = z / points.length;

    return new float[] { x, y, z };
  }

}
