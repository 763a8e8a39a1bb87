/*
 * Runs the main screen of a hole-based ball game: it filters key input, starts rounds, renders an
 * overhead view of the current hole into an offscreen image, and builds the LCDUI lists, forms and
 * text boxes used for players, teams, saved names, records and confirmations. startRound loads the
 * palette, terrain layers and texture, places the ball for the chosen gameMode, sizes the score
 * table and may block on a loader Worker. The player and team vectors, gameMode, menuState and the
 * settings arrays are shared by the round set-up, the screen builders and the menu handlers.
 * resetPlayers or startRound must fill players before screen 4 or the score table reads it.
 * Commands are passed to Worker threads instead of being handled on the event thread.
 */
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Acts as its own command listener; every command it receives is forwarded to a background Worker.
 */
public class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
  public AppMidlet midlet;
  private Graphics screenGraphics;
  public int mode;
  /**
   * Entry i equals 1 << i for i from 0 to 24, so BITS[10] is 1024.
   */
  private static final int[] BITS = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
      131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
  public byte[] buffer;
  int counter;
  /**
   * The first twelve codes match the MIDP key codes for the digits 0 to 9, star and pound.
   */
  private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48,
      35};
  protected int lastKey = -1;
  String[] labels;
  boolean[] options;
  boolean running;
  int selection;
  String message;
  Form form;
  /**
   * Both start at 0; renderOverview resets the renderer viewport to this full-screen size after
   * drawing the smaller overview.
   */
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public int stepSize = 2;
  private int menuState = 0;
  protected int gameMode = 0;
  public int state = -1;
  public int cursorMode = 0;
  public int viewMode = 4;
  /**
   * Size of the overview viewport; 145 by 145 gives the overview camera an aspect ratio of exactly
   * 1.0.
   */
  private int viewWidth = 145;
  private int viewHeight = 145;
  protected Renderer renderer = null;
  protected Image offscreen;
  public Vector players = null;
  public Vector teamOne = null;
  public Vector teamTwo = null;
  public boolean autoCamera = true;
  private boolean dimmed = false;
  public static boolean hudEnabled = false;
  public static boolean hintsEnabled = false;
  private int[] palette = null;
  public int[][] scores;
  /**
   * holes.length sets the number of score columns per player, and the records screen prints
   * holes[i][2] beside each of the first 18 holes.
   */
  public static byte[][] holes;
  public int holeIndex = 0;
  public int strokes;
  public int shotCount;
  public SpriteLayer frontLayer;
  public SpriteLayer backLayer;
  public Landscape landscape;
  public SpriteLayer markerLayer;
  private Camera mainCamera;
  private Camera overviewCamera;
  private Camera playCamera;
  private byte[][] heightMap;
  public float cameraAngle;
  public float[] ballPosition;
  public float[] targetPosition;
  public float aimAngle;
  private Command backCommand;
  private Command newCommand;
  private Command deleteCommand;
  private Command startCommand;
  private Command clearCommand;
  private Command saveCommand;
  private Command yesCommand;
  private Command noCommand;
  private int frame;
  private float[] holeHeights;
  private float[] overviewPosition;
  public boolean drawingOverview;
  public Image splashImage;
  public Image titleImage;
  private byte[] settings;
  /**
   * Holds the first three settings bytes that the current layers and texture were built from, so
   * unchanged settings skip the reload.
   */
  private byte[] loadedSettings;
  public byte[] pendingSettings;
  public boolean showIntro;
  public Image modeImage;
  private Image playerIcon;
  private Image itemIcon;
  private Image firstChoiceIcon;
  private Image secondChoiceIcon;
  private Image thirdChoiceIcon;
  public boolean shotPending;
  private boolean resetView;
  public int loadingStep;
  public boolean paused;
  public Image padCenterImage;
  public Image padUpImage;
  public Image padDownImage;
  public Image padLeftImage;
  public Image padRightImage;
  public boolean showScores;
  public int optionBase;
  public boolean replay;
  public boolean locked;
  public boolean buildingScreen;
  private Vector savedNames;
  public boolean overviewDirty;
  private boolean renderingOverview;
  /**
   * Last key mask passed to processKeys; cleared when a round starts and when action 8 runs.
   */
  private long lastKeys;
  private Image playIcon;
  private Image optionsIcon;
  private Image recordsIcon;
  private Image continueIcon;
  private Texture terrainTexture;
  private boolean ready;

  /**
   * Ignores all input while paused or locked. When either of the two tested bits is set, states 11
   * to 14 turn the press into pressKey(32768) and game modes 3 to 5 turn it into pressKey(16384),
   * and lastKeys is left untouched. For example, keys 0x2000 in state 12 yield only
   * pressKey(32768). Any other mask is recorded and handed to processKeys.
   */
  public void handleKeys(long keys) {
    if (!paused && !locked) {
      if ((keys & 0x4000L) != 0L || (keys & 0x2000L) != 0L) {
        if (state >= 11 && state <= 14) {
          pressKey(32768);
          return;
        }
        if (gameMode >= 3 && gameMode <= 5) {
          pressKey(16384);
          return;
        }
      }
      this.lastKeys = keys;
      processKeys(keys);
      return;
    }
  }

  /**
   * Title and splash images are dropped and resources freed before anything loads, to give the
   * loaders as much heap as possible. The palette and terrain load only once; the layers and
   * texture are rebuilt only when settings[0..2] differ from loadedSettings. Any exception while
   * loading is swallowed, and the round continues with whatever did load.
   */
  protected void startRound() {
    titleImage = null;
    splashImage = null;
    loadingStep = 1;
    freeResources();
    resetView = true;
    showScores = false;
    System.gc();
    settings = midlet.readRecord(3);
    // Mode 2 replaces the player list with two entries, the same strings that title the two team
    // screens.
    if (gameMode == 2) {
      players = new Vector<>(4);
      players.addElement(text(242));
      players.addElement(text(243));
    }
    try {
      if (palette == null) {
        palette = Util.loadPalette(96);
        loadTerrain(settings[0], settings[1], settings[2]);
      }
      // reload the layers only when the terrain settings changed
      if (frontLayer == null || loadedSettings[0] != settings[0] || loadedSettings[1] != settings[1] || loadedSettings[2] != settings[2]) {
        // Old references are cleared and the collector is run between steps so the previous images
        // can be reclaimed before the replacements are allocated.
        frontLayer = null;
        backLayer = null;
        System.gc();
        frontLayer = SpriteLayer.create(this, 196);
        backLayer = SpriteLayer.create(this, 194);
        frontLayer.setImage((Image) null, 0);
        backLayer.setImage((Image) null, 0);
        System.gc();
        // settings[0] equal to 1 picks the first asset set (98, 99, 97); any other value picks the
        // second (146, 147, 145).
        frontLayer.setImage(Util.loadImage(settings[0] == 1 ? 98 : 146, palette, true), 0);
        backLayer.setImage(Util.loadImage(settings[0] == 1 ? 99 : 147, palette, true), 0);
        terrainTexture = null;
        landscape = null;
        System.gc();
        terrainTexture = new Texture(settings[0] == 1 ? 97 : 145, palette, 2);
        landscape = new Landscape(true, terrainTexture, 64);
        // Recording the settings here means a later round with the same three bytes keeps these
        // layers.
        loadedSettings[0] = settings[0];
        loadedSettings[1] = settings[1];
        loadedSettings[2] = settings[2];
      }
      // Loaded once for modes 3 to 5 and kept for later rounds.
      if (gameMode >= 3 && gameMode <= 5 && modeImage == null) {
        modeImage = loadImage(65);
      }
    } catch (Exception e1) {}
    selectHole(holeIndex);
    setViewMode(4);
    setState(0);
    // Mode 4 places the ball at the position found for (85, 210), aims it at the target and locks
    // the camera; mode 5 uses (5, 37), locks the camera and moves to state 2.
    if (gameMode == 4) {
      float[] fs = findPosition(85, 210);
      placeBall(fs[0], fs[2]);
      setAim(angleBetween(ballPosition, targetPosition));
      lockCamera(true);
    } else if (gameMode == 5) {
      float[] fs = findPosition(5, 37);
      placeBall(fs[0], fs[2]);
      lockCamera(true);
      setState(2);
    } else if (gameMode == 3) {
      cursorMode = 0;
    }
    // One row per player and one column per hole, all zero; players must already be non-null here.
    scores = new int[players.size()][holes.length];
    shotCount = 0;
    strokes = 0;
    // On a replay loadingStep stays at the 1 set at the top and no intro is shown.
    if (!replay) {
      showIntro = true;
      loadingStep = 0;
    }
    if (autoCamera) {
      updateCamera();
    } else {
      cameraAngle = 0.0F;
    }
    lastKeys = 0L;
    // Modes 0 to 2 outside a replay start a loader Worker and block this thread, polling every 200
    // ms until it has ended; interruptions are ignored.
    if (gameMode >= 0 && gameMode <= 2 && !replay) {
      // wait for the background loader to finish
      Thread thread = new Worker(Worker.LOAD, this);
      thread.start();
      while (thread.isAlive()) {
        try {
          Thread.sleep(200L);
        } catch (Exception e1) {}
      }
    }
    // Set after the loader has finished, so these are the values in force once ready becomes true.
    stepSize = 2;
    viewMode = 4;
    markerLayer.setFrame(0);
    // Raised last, after every field above has been prepared.
    ready = true;
  }

  /**
   * Switches the renderer to the square overview viewport and camera, hides the landscape, clears
   * with one colour, draws the scene three times into the offscreen image, renders again with a
   * second colour, then restores the full-screen viewport and the play camera. Both the flag and
   * the dirty marker are reset at the end.
   */
  private void renderOverview(boolean flag) {
    System.gc();
    drawingOverview = true;
    renderer.setViewport(0, 0, viewWidth, viewHeight);
    overviewCamera.setPerspective(60.0F, (float) viewWidth / viewHeight, 1.0F, 1000.0F);
    renderer.setCamera(overviewCamera);
    // The camera sits over the centre of the height map at the hole's stored height; >> binds
    // looser than -, so a 65-row map gives (65 - 1) >> 1 = 32.
    overviewPosition = new float[]{heightMap.length - 1 >> 1, holeHeights[holeIndex], heightMap[0].length - 1 >> 1, 1.0F};
    overviewCamera.setPosition(overviewPosition[0], overviewPosition[1], overviewPosition[2]);
    landscape.setVisible(false);
    renderingOverview = true;
    renderer.render(5599311);
    Graphics graphics = offscreen.getGraphics();
    for (int i1 = 0; i1 < 3; i1++) {
      drawScene(graphics, 0);
    }
    // When dimmed, the third colour component is lowered by 65 but never below 1, so a component
    // of 30 becomes max(1, -35) = 1.
    if (dimmed) {
      int[] is = Util.toRgb(6724044);
      renderer.render(Util.fromRgb(is[0], is[1], Math.max(1, is[2] - 65)));
    } else {
      renderer.render(6724044);
    }
    renderer.setViewport(0, 0, screenWidth, screenHeight);
    renderingOverview = false;
    renderer.setCamera(playCamera);
    overviewDirty = false;
    drawingOverview = false;
  }

  /**
   * Builds the displayable for screen id i1 and shows it. buildingScreen stays true while building
   * and is cleared in finally, even when an exception ends the method without showing anything.
   */
  private void showScreen(int i1, String s) {
    buildingScreen = true;
    try {
      Displayable displayable = null;
      // Player list: the first entry is players[0], or the stored name under key "3" when the list
      // is empty. In mode 0 only names equal to one of three fixed texts are listed, each with its
      // own icon. New is offered below four players and delete above one.
      if (i1 == 4) {
        displayable = new List(text(212), 3);
        displayable.removeCommand(List.SELECT_COMMAND);
        if (players.size() == 0) {
          ((List) displayable).append(midlet.readText("3"), playerIcon);
        } else {
          ((List) displayable).append((String) players.elementAt(0), playerIcon);
        }
        if (gameMode == 0) {
          displayable.addCommand(startCommand);
          for (int i2 = 1; i2 < players.size(); i2++) {
            if (players.elementAt(i2).equals(text(252))) {
              ((List) displayable).append(text(252), firstChoiceIcon);
            } else if (players.elementAt(i2).equals(text(253))) {
              ((List) displayable).append(text(253), secondChoiceIcon);
            } else if (players.elementAt(i2).equals(text(254))) {
              ((List) displayable).append(text(254), thirdChoiceIcon);
            }
          }
        } else {
          if (players.size() > 1) {
            displayable.addCommand(startCommand);
          }
          for (int i2 = 1; i2 < players.size(); i2++) {
            ((List) displayable).append((String) players.elementAt(i2), itemIcon);
          }
        }
        displayable.addCommand(backCommand);
        if (players.size() < 4) {
          displayable.addCommand(newCommand);
        }
        if (players.size() > 1) {
          displayable.addCommand(deleteCommand);
        }
        displayable.setCommandListener(this);
      } else if (i1 == 8) {
        displayable = new List(text(242), 3);
        displayable.removeCommand(List.SELECT_COMMAND);
        if (teamOne.size() < 1) {
          teamOne.addElement(midlet.readText("3"));
        }
        for (int i2 = 0; i2 < teamOne.size(); i2++) {
          if (i2 == 0) {
            ((List) displayable).append((String) teamOne.elementAt(i2), playerIcon);
          } else {
            ((List) displayable).append((String) teamOne.elementAt(i2), itemIcon);
          }
        }
        displayable.addCommand(backCommand);
        if (teamOne.size() >= teamOne.capacity()) {
          displayable.addCommand(startCommand);
        }
        if (teamOne.size() < teamOne.capacity()) {
          displayable.addCommand(newCommand);
        }
        if (teamOne.size() > 1) {
          displayable.addCommand(deleteCommand);
        }
        displayable.setCommandListener(this);
      } else if (i1 == 9) {
        displayable = new List(text(243), 3);
        displayable.removeCommand(List.SELECT_COMMAND);
        for (int i2 = 0; i2 < teamTwo.size(); i2++) {
          ((List) displayable).append((String) teamTwo.elementAt(i2), itemIcon);
        }
        displayable.addCommand(backCommand);
        if (teamTwo.size() >= teamTwo.capacity()) {
          displayable.addCommand(startCommand);
        }
        if (teamTwo.size() < teamTwo.capacity()) {
          displayable.addCommand(newCommand);
        }
        if (teamTwo.size() > 0) {
          displayable.addCommand(deleteCommand);
        }
        displayable.setCommandListener(this);
      } else if (i1 == 5) {
        displayable = new List(text(213), 3);
        displayable.removeCommand(List.SELECT_COMMAND);
        if (menuState == 4 && gameMode == 0) {
          ((List) displayable).append(text(252), firstChoiceIcon);
          ((List) displayable).append(text(253), secondChoiceIcon);
          ((List) displayable).append(text(254), thirdChoiceIcon);
        } else {
          savedNames = new Vector<>();
          for (int i2 = 4; i2 <= midlet.readRecord(2)[0] + 2; i2++) {
            ((List) displayable).append(midlet.readText(String.valueOf(i2)), itemIcon);
            savedNames.addElement(midlet.readText(String.valueOf(i2)));
          }
          ((List) displayable).append(text(214), null);
          displayable.addCommand(deleteCommand);
        }
        displayable.addCommand(backCommand);
        displayable.addCommand(newCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 7) {
        // Text limited to 20 characters with no input constraint; a null s gives an empty box,
        // otherwise s is offered for editing.
        if (s == null) {
          displayable = new TextBox(text(214), "", 20, 0);
        } else {
          displayable = new TextBox(text(229), s, 20, 0);
        }
        displayable.addCommand(saveCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 1) {
        displayable = new List(text(215), 3);
        ((List) displayable).append(text(216), null);
        ((List) displayable).append(text(217), null);
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 2) {
        displayable = new List(text(203), 3);
        ((List) displayable).append(text(218), null);
        ((List) displayable).append(text(219), null);
        ((List) displayable).append(text(220), null);
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 3) {
        displayable = new List(text(204), 3);
        ((List) displayable).append(text(221), null);
        ((List) displayable).append(text(222), null);
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 10) {
        menuState = 3;
        displayable = new List(new StringBuffer().append(text(239)).append(" ").append(text(204)).toString(), 3);
        displayable.removeCommand(List.SELECT_COMMAND);
        displayable.addCommand(backCommand);
        byte[] bs = midlet.readRecord(0);
        ((List) displayable)
            .append(new StringBuffer().append(text(239)).append(": ").append(text(244)).append(" - ")
            .append(text(241)).toString(), null);
        for (int i2 = 0; i2 < 18; i2++) {
          String s1 = " ";
          if (i2 >= 9) {
            s1 = "";
          }
          // best result per hole, stored as digits
          float f1 = bs[i2 * 4 + 1] * 10.0F + bs[i2 * 4 + 2] + bs[i2 * 4 + 3] / 100.0F;
          if (f1 > 0.0F) {
            ((List) displayable)
                .append(new StringBuffer().append(text(239)).append(" ").append(s1).append(i2 + 1)
                .append(": ").append(f1).append(" - ").append(holes[i2][2]).toString(), null);
          } else {
            ((List) displayable)
                .append(new StringBuffer().append(text(239)).append(" ").append(s1).append(i2 + 1)
                .append(": X - ").append(holes[i2][2]).toString(), null);
          }
        }
        displayable.addCommand(clearCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 6) {
        menuState = 3;
        byte[] bs = midlet.readRecord(1);
        String s1 = "";
        float f1 = bs[1] * 10 + bs[2];
        if (f1 > 0.0F) {
          String s2 = text(245);
          // The rating text moves from 245 to 246 to 247 as this value passes 270 and then 300.
          if (f1 > 270.0F) {
            s2 = text(246);
          }
          if (f1 > 300.0F) {
            s2 = text(247);
          }
          String s3 = new StringBuffer().append(s1).append(text(218)).append(":\n").append(f1).append(" - ")
              .append(s2).append("\n\n").toString();
          // These values are stored in tenths, and here the rating advances as they fall: bs[4] =
          // 14 gives 1.4, which is below 1.5 and selects text 247.
          float f2 = bs[4] / 10.0F;
          String s4 = text(245);
          if (f2 < 3.0F) {
            s4 = text(246);
          }
          if (f2 < 1.5F) {
            s4 = text(247);
          }
          String s5 = new StringBuffer().append(s3).append(text(219)).append(":\n").append(f2).append(" - ")
              .append(s4).append("\n\n").toString();
          float f3 = bs[6] / 10.0F;
          String s6 = text(245);
          if (f3 < 3.0F) {
            s6 = text(246);
          }
          if (f3 < 1.8F) {
            s6 = text(247);
          }
          String s7 = new StringBuffer().append(s5).append(text(220)).append(":\n").append(f3).append(" - ")
              .append(s6).toString();
          displayable = new Form(text(222));
          ((Form) displayable).append(s7);
        } else {
          displayable = new Form(text(222));
          ((Form) displayable).append(text(248));
        }
        displayable.addCommand(clearCommand);
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
        displayable.removeCommand(List.SELECT_COMMAND);
      } else if (i1 == 11) {
        displayable = new List(new StringBuffer().append(text(203)).append(" ").append(s).toString(), 3);
        for (int i2 = 0; i2 < 18; i2++) {
          String s1 = " ";
          if (i2 >= 9) {
            s1 = "";
          }
          ((List) displayable)
              .append(new StringBuffer().append(text(239)).append(" ").append(s1).append(i2 + 1).toString(),
              null);
        }
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 12) {
        menuState = 3;
        displayable = new List(new StringBuffer().append(text(204)).append(" - ").append(text(209)).toString(), 3);
        displayable.removeCommand(List.SELECT_COMMAND);
        ((List) displayable).append(text(41), null);
        displayable.addCommand(noCommand);
        displayable.addCommand(yesCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 13) {
        menuState = 6;
        displayable = new List(new StringBuffer().append(text(222)).append(" - ").append(text(209)).toString(), 3);
        displayable.removeCommand(List.SELECT_COMMAND);
        ((List) displayable).append(text(41), null);
        displayable.addCommand(noCommand);
        displayable.addCommand(yesCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 14) {
        menuState = 0;
        displayable = new List(text(255), 3);
        displayable.removeCommand(List.SELECT_COMMAND);
        ((List) displayable).append(text(41), null);
        displayable.addCommand(noCommand);
        displayable.addCommand(yesCommand);
        displayable.setCommandListener(this);
      }
      show(displayable);
    } catch (Exception e1) {
      return;
    } finally {
      buildingScreen = false;
    }
  }

  /**
   * Option indices are counted from optionBase: the first toggles the on-screen pad and the second
   * toggles hints. Every index is persisted through saveOption, whether or not it matches either.
   */
  public void setOption(int i1, boolean z1) {
    if (i1 == optionBase) {
      hudEnabled = z1;
      // The five pad images load once, on the first enable; a failed load is ignored and may leave
      // some of them null.
      if (hudEnabled && padUpImage == null) {
        try {
          padCenterImage = loadImage(240);
          padUpImage = loadImage(241);
          padDownImage = loadImage(242);
          padLeftImage = loadImage(243);
          padRightImage = loadImage(244);
        } catch (Exception e1) {}
      }
    } else if (i1 == optionBase + 1) {
      hintsEnabled = z1;
    }
    saveOption(i1, z1);
  }

  /**
   * Action 7 shows its message and then falls through to the final setPhase(7). Actions 1 and 8
   * clear input, set the phase and call advance, and action 8 also drops lastKeys. Action 2 marks
   * a shot as pending. Any other value only sets the phase.
   */
  public void handleAction(int i1) {
    if (i1 == 7) {
      showMessage(0, 178, -1, true, 99);
    }
    if (i1 == 1) {
      aimAngle = 0.0F;
      clearInput();
      if (state != 14) {
        showMessage(0, 179, -1, false, 99);
      }
      setPhase(i1);
      advance();
      return;
    }
    if (i1 == 8) {
      clearInput();
      showMessage(0, 179, -1, false, 99);
      setPhase(i1);
      lastKeys = 0L;
      advance();
      return;
    }
    if (i1 == 2) {
      clearInput();
      // Coming from phase 8 in modes 0 to 2, the aim is pointed straight at the target before the
      // shot.
      if (currentPhase() == 8 && gameMode >= 0 && gameMode <= 2) {
        aimAngle = angleBetween(ballPosition, targetPosition);
      }
      shotPending = true;
    }
    setPhase(i1);
  }

  /**
   * Matches the label against the same texts that getMenuItems uses, so each menu entry is
   * recognised by its label; unknown labels are ignored.
   */
  public void selectMenuItem(String s) {
    if (s.equals(text(202))) {
      // With a saved game the mode becomes 1 and confirmation screen 14 is shown; otherwise the
      // player lists are reset before screen 1.
      if (hasSavedGame()) {
        gameMode = 1;
        showScreen(14, (String) null);
      } else {
        resetPlayers();
        showScreen(1, (String) null);
      }
    } else if (s.equals(text(203))) {
      aimAngle = 0.0F;
      showScreen(2, (String) null);
    } else if (s.equals(text(204))) {
      showScreen(3, (String) null);
    } else if (s.equals(text(205))) {
      // Shares the settings array itself, not a copy.
      pendingSettings = settings;
      setState(11);
    }
  }

  // label, icon and style for each main menu entry
  public Vector getMenuItems() {
    // Flat list of triples: label, icon and an Integer; the second entry occupies indices 3 to 5.
    Vector vector = new Vector<>();
    vector.addElement(text(202));
    vector.addElement(playIcon);
    vector.addElement(new Integer(3));
    vector.addElement(text(203));
    vector.addElement(optionsIcon);
    vector.addElement(new Integer(3));
    vector.addElement(text(204));
    vector.addElement(recordsIcon);
    vector.addElement(new Integer(3));
    vector.addElement(text(205));
    vector.addElement(continueIcon);
    vector.addElement(new Integer(3));
    return vector;
  }

  /**
   * The player capacity of 4 matches the four-player limit on screen 4, and the team capacity of 2
   * is what screens 8 and 9 compare sizes against. Team one starts with the default name and team
   * two starts empty.
   */
  private void resetPlayers() {
    players = new Vector<>(4);
    players.addElement(midlet.readText("3"));
    teamOne = new Vector<>(2);
    teamOne.addElement(midlet.readText("3"));
    teamTwo = new Vector<>(2);
  }

  /**
   * Each command runs on its own new Worker thread, so the event thread returns at once.
   */
  public void commandAction(Command command, Displayable displayable) {
    Worker worker = new Worker(Worker.COMMAND, this);
    worker.setCommand(command, displayable);
    worker.start();
  }
}
