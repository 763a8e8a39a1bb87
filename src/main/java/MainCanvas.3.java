/*
 * Runs the game's main canvas: it turns list and text-box commands into menu changes, edits to
 * three name lists and writes to the host's storage, and places the player model, camera and
 * scenery on a sampled height grid. commandAction2 tells screens apart by comparing each one's
 * title with text from getText, so a title built from several texts must match exactly to reach
 * its branch. The lists holeList, firstGroupNames and deletedNames live in fields, and menuCursor
 * records which list a text-entry screen should feed and return to. setPlayerPosition feeds
 * updatePlayerTransform, which then moves the camera according to gameState.
 */
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public ResourceLoader host;
    private Graphics graphics;
    /**
     * Holds 2 to the power 0 through 24, so entry n equals 1 << n.
     */
    private static final int[] powersOfTwo = {
            1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
            1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 0x80000,
            0x100000, 0x200000, 0x400000, 0x800000, 0x1000000
    };
    public byte[] buffer;
    protected int fgColor;
    protected int barX;
    protected int barY;
    int mode;
    /**
     * The first ten values are the MIDP key codes for the digits 0 to 9, and 42 and 35 are the
     * star and pound keys; several of the negative and zero entries repeat.
     */
    private int[] keyCodes = {
            48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
            42, 35, 0, -12, 0, 0, -3, -4, -1, -2,
            -5, -5, 42, 48, 35
    };
    protected int currentLevel = -1;
    String[] labels;
    boolean[] flags;
    protected long startTime2;
    String message;
    public Command okCommand;
    public Command menuCommand2;
    public List mainMenu;
    public static int screenWidth = 0;
    /**
     * Holds the buildMenu id of the list a text-entry or detail screen goes back to: 4 for
     * holeList, 8 for firstGroupNames, 9 for deletedNames, or -1 when there is no list and the
     * game goes to state 14 instead.
     */
    private int menuCursor = 0;
    protected int phase = 0;
    public int gameState = -1;
    private int canvasHeight = 145;
    protected Lighting renderer = null;
    /**
     * Element 0 is always the name read from storage key "3"; the delete branches never remove
     * index 0, and the submit on the title-229 screen overwrites it.
     */
    public Vector holeList = null;
    public Vector firstGroupNames = null;
    public Vector deletedNames = null;
    public int cameraIndex = 0;
    private Camera camera;
    /**
     * Indexed as [x][z]; a cell value of 1 to 6 picks the model and label pair buildTiles places
     * there, and any other value leaves the cell empty.
     */
    private byte[][] cellLevels;
    public float[] position;
    public float[] direction;
    private Quad3D[] actorList;
    private Quad3D[] labelModels;
    public Quad3D hole;
    private Command backCommand;
    private Command addCommand;
    private Command deleteCommand;
    private Command editCommand;
    private Command acceptCommand;
    private Command submitCommand;
    private Command cancelCommand;
    private Command cancelCommand3;
    private int bounceCount;
    public boolean dirty;
    private boolean canResume;
    public int drawLayer;
    public boolean busy;
    private Vector levelChoices;
    private boolean isAnimating;
    public AffineMatrix lights;
    public boolean pendingStart;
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

    // Dispatches commands by the title of the current screen; busy is held while handling.
    public void commandAction2(Command command, Displayable displayable) {
        busy = true;
        try {
            if (displayable == mainMenu && command == List.SELECT_COMMAND) {
                String s = mainMenu.getString(mainMenu.getSelectedIndex());
                if (s.equals(getText(31))) {
                    phase = 0;
                    // When the game is paused this shows menu 14 and keeps the lists as they are;
                    // otherwise it rebuilds the lists before showing menu 4.
                    if (isPaused()) {
                        buildMenu(14, null);
                    } else {
                        resetMenuLists();
                        buildMenu(4, null);
                    }
                    return;
                }
                if (s.equals(getText(13)) || s.equals(getText(0))) {
                    // Only states 0 to 4 mark the canvas dirty; selecting this entry in any other
                    // state leaves dirty unchanged.
                    if (gameState >= 0 && gameState <= 4)
                        dirty = true;
                    pendingStart = false;
                    // With a game that can be resumed, this switches straight to state 2;
                    // otherwise it raises drawLayer, repaints and starts a replay on a separate
                    // ActionThread.
                    if (canResume) {
                        changeState(2);
                    } else {
                        drawLayer = 1;
                        refresh();
                        (new ActionThread(ActionThread.ACTION_REPLAY, this)).start();
                    }
                    return;
                }
            }
            if (displayable.getTitle().equals(getText(215))) {
                if (command == List.SELECT_COMMAND) {
                    // Entry 0 rebuilds holeList from stored key "3" only when not already in phase
                    // 1, so names added earlier in that phase are kept when the user returns.
                    if (((List) displayable).getSelectedIndex() == 0) {
                        if (phase != 1) {
                            holeList = new Vector(4);
                            holeList.addElement(host.readString("3"));
                        }
                        phase = 1;
                        buildMenu(4, null);
                    } else {
                        phase = 2;
                        buildMenu(8, null);
                    }
                    menuCursor = 1;
                } else if (command == backCommand || command == okCommand)
                    changeState(getState2());
            } else if (displayable.getTitle().equals(getText(203))) {
                if (command == List.SELECT_COMMAND) {
                    // The chosen index picks one of texts 218, 219 or 220 as the subtitle, and
                    // buildMenu(11, ...) evidently yields the combined "203 subtitle" title that
                    // the next three branches match.
                    if (((List) displayable).getSelectedIndex() == 0)
                        buildMenu(11, getText(218));
                    else if (((List) displayable).getSelectedIndex() == 1)
                        buildMenu(11, getText(219));
                    else
                        buildMenu(11, getText(220));
                } else if (command == backCommand || command == okCommand)
                    changeState(getState2());
            } else if (displayable.getTitle().equals((new StringBuffer())
                    .append(getText(203)).append(" ").append(getText(218)).toString())) {
                if (command == List.SELECT_COMMAND) {
                    // The selected row becomes cameraIndex, and phases 3, 4 and 5 record which of
                    // the three sub-lists it came from before the ActionThread continues.
                    cameraIndex = ((List) displayable).getSelectedIndex();
                    phase = 3;
                    drawLayer = 1;
                    (new ActionThread(ActionThread.ACTION_CONTINUE, this)).start();
                } else if (command == backCommand || command == okCommand)
                    buildMenu(2, null);
            } else if (displayable.getTitle().equals((new StringBuffer())
                    .append(getText(203)).append(" ").append(getText(219)).toString())) {
                if (command == List.SELECT_COMMAND) {
                    cameraIndex = ((List) displayable).getSelectedIndex();
                    phase = 4;
                    drawLayer = 1;
                    (new ActionThread(ActionThread.ACTION_CONTINUE, this)).start();
                } else if (command == backCommand || command == okCommand)
                    buildMenu(2, null);
            } else if (displayable.getTitle().equals((new StringBuffer())
                    .append(getText(203)).append(" ").append(getText(220)).toString())) {
                if (command == List.SELECT_COMMAND) {
                    cameraIndex = ((List) displayable).getSelectedIndex();
                    phase = 5;
                    // Of the three sub-lists, only the third sets isAnimating.
                    isAnimating = true;
                    drawLayer = 1;
                    (new ActionThread(ActionThread.ACTION_CONTINUE, this)).start();
                } else if (command == backCommand || command == okCommand)
                    buildMenu(2, null);
            } else if (displayable.getTitle().equals(getText(204))) {
                menuCursor = 3;
                if (command == menuCommand2 || command == List.SELECT_COMMAND) {
                    if (((List) displayable).getSelectedIndex() == 0)
                        buildMenu(10, "");
                    else
                        buildMenu(6, "");
                } else if (command == backCommand || command == okCommand)
                    changeState(getState2());
            } else if (displayable.getTitle().equals(getText(205))) {
                if (command == backCommand || command == okCommand)
                    changeState(getState2());
            } else if (displayable.getTitle().equals(getText(212))) {
                if (command == addCommand) {
                    menuCursor = 4;
                    buildMenu(5, "FLIGHT");
                } else if (command == deleteCommand) {
                    // The check i > 0 keeps the stored head name at index 0, and it also skips the
                    // -1 index an empty selection returns.
                    int i = ((List) displayable).getSelectedIndex();
                    if (i > 0) {
                        holeList.removeElementAt(i);
                    }
                    buildMenu(4, null);
                } else if (command == editCommand || command == List.SELECT_COMMAND) {
                    drawLayer = 1;
                    (new ActionThread(ActionThread.ACTION_NEW_GAME, this)).start();
                } else if (command == okCommand || command == backCommand) {
                    // Back sets menuCursor to 0 when the list was opened from phase 0 and to 1
                    // otherwise, before returning to the state getState2 gives.
                    if (phase == 0)
                        menuCursor = 0;
                    else
                        menuCursor = 1;
                    changeState(getState2());
                }
            } else if (displayable.getTitle().equals(getText(242))) {
                if (command == addCommand) {
                    menuCursor = 8;
                    buildMenu(5, null);
                } else if (command == deleteCommand) {
                    // Index 0 of firstGroupNames is likewise kept by the i > 0 check.
                    int i = ((List) displayable).getSelectedIndex();
                    if (i > 0)
                        firstGroupNames.removeElementAt(i);
                    buildMenu(8, null);
                } else if (command == editCommand) {
                    buildMenu(9, null);
                } else if (command == okCommand || command == backCommand) {
                    menuCursor = 1;
                    buildMenu(1, null);
                }
            } else if (displayable.getTitle().equals(getText(243))) {
                if (command == addCommand) {
                    menuCursor = 9;
                    buildMenu(5, null);
                } else if (command == deleteCommand) {
                    int i = ((List) displayable).getSelectedIndex();
                    // Unlike the two lists above, this removes whatever index is selected,
                    // including 0.
                    deletedNames.removeElementAt(i);
                    buildMenu(9, null);
                } else if (command == editCommand) {
                    drawLayer = 1;
                    (new ActionThread(ActionThread.ACTION_NEW_GAME, this)).start();
                } else if (command == okCommand || command == backCommand) {
                    buildMenu(8, null);
                }
            } else if (!displayable.getTitle().equals(getText(213))) {
                if (displayable.getTitle().equals(getText(229))) {
                    if (command == submitCommand) {
                        String submission = ((TextBox) displayable).getString();
                        // The typed name is saved under key "3" and also replaces the head of
                        // holeList, so storage and the list stay in step.
                        host.writeString("3", submission, true);
                        if (holeList != null)
                            holeList.setElementAt(submission, 0);
                        setGameState(14);
                    } else if (command == okCommand || command == backCommand) {
                        // A menuCursor of -1 means no list opened this screen, so the game moves
                        // to state 14 instead of rebuilding a menu.
                        if (menuCursor == -1)
                            setGameState(14);
                        else
                            buildMenu(menuCursor, null);
                    }
                } else if (displayable.getTitle().equals(getText(214))) {
                    if (command == submitCommand) {
                        String submission = ((TextBox) displayable).getString();
                        // menuCursor chooses the list that gets the new name. Duplicates are
                        // skipped, and a name already in firstGroupNames or deletedNames is added
                        // to neither, which keeps those two lists disjoint.
                        switch (menuCursor) {
                            case 4:
                                if (!holeList.contains(submission))
                                    holeList.addElement(submission);
                                break;

                            case 8:
                                if (!firstGroupNames.contains(submission) && !deletedNames.contains(submission))
                                    firstGroupNames.addElement(submission);
                                break;

                            case 9:
                                if (!firstGroupNames.contains(submission) && !deletedNames.contains(submission))
                                    deletedNames.addElement(submission);
                                break;
                        }
                        // The first byte of record 2 acts as a counter n, with names kept under
                        // keys "4" to n+2. For example, with n = 3 the new name goes to key "6"
                        // and the counter becomes 4. A name is stored only when levelChoices
                        // exists and does not already hold it.
                        byte byte0 = host.readBytes(2)[0];
                        if (levelChoices != null && !levelChoices.contains(submission)) {
                            host.writeString(Integer.toString(byte0 + 3), submission, true);
                            host.writeBytes(2, new byte[]{
                                    (byte) (byte0 + 1)
                            }, true);
                        }
                        // The text box is always replaced by the list it was opened from, so a
                        // submit with an empty or duplicate name simply returns to that list.
                        buildMenu(menuCursor, null);
                    }
                } else if (displayable.getTitle().equals((new StringBuffer())
                        .append(getText(239)).append(" ").append(getText(204)).toString())) {
                    if (command == acceptCommand)
                        buildMenu(12, null);
                    else if (command == okCommand || command == backCommand) {
                        buildMenu(menuCursor, null);
                    }
                } else if (displayable.getTitle().equals(getText(222))) {
                    if (command == acceptCommand)
                        buildMenu(13, null);
                    else if (command == okCommand || command == backCommand) {
                        buildMenu(menuCursor, null);
                    }
                } else if (displayable.getTitle().equals((new StringBuffer())
                        .append(getText(204)).append(" - ").append(getText(209)).toString())) {
                    if (command == cancelCommand) {
                        // Confirming overwrites record 0 with 0x48 zero bytes (72) and then shows
                        // menu 10 again.
                        host.writeBytes(0, new byte[0x48], true);
                        buildMenu(10, "");
                    } else if (command == cancelCommand3) {
                        buildMenu(menuCursor, null);
                    }
                } else if (displayable.getTitle().equals((new StringBuffer())
                        .append(getText(222)).append(" - ").append(getText(209)).toString())) {
                    if (command == cancelCommand) {
                        // Confirming overwrites record 1 with 7 zero bytes and then shows menu 6
                        // again.
                        host.writeBytes(1, new byte[7], true);
                        buildMenu(6, "");
                    } else if (command == cancelCommand3) {
                        buildMenu(menuCursor, null);
                    }
                } else if (displayable.getTitle().equals(getText(255))) {
                    if (command == cancelCommand) {
                        // After clearing the saved game and rebuilding the lists, phase chooses
                        // the list to show: 0 gives menu 4, 1 gives menu 1, and any other phase
                        // shows no new menu.
                        clearSavedGame();
                        resetMenuLists();
                        if (phase == 0)
                            buildMenu(4, null);
                        else if (phase == 1)
                            buildMenu(1, null);
                    } else if (command == cancelCommand3) {
                        changeState(getState2());
                    }
                } else {
                    // Titles not matched above go to handleCommand.
                    handleCommand(command, displayable);
                }
            } else {
                // Picking a row copies an existing name into the list chosen by menuCursor: 4
                // means holeList, 8 means firstGroupNames, and any other value means deletedNames.
                // The row whose text equals text 214 opens text entry (menu 7) instead of being
                // added.
                if (command == addCommand || command == List.SELECT_COMMAND) {
                    String s1 = ((List) displayable).getString(((List) displayable).getSelectedIndex());
                    if (menuCursor == 4) {
                        if (s1.equals(getText(214))) {
                            buildMenu(7, null);
                            return;
                        }
                        if (!holeList.contains(s1))
                            holeList.addElement(s1);
                    } else if (menuCursor == 8) {
                        if (s1.equals(getText(214))) {
                            buildMenu(7, null);
                            return;
                        }
                        if (!firstGroupNames.contains(s1) && !deletedNames.contains(s1))
                            firstGroupNames.addElement(s1);
                    } else {
                        if (s1.equals(getText(214))) {
                            buildMenu(7, null);
                            return;
                        }
                        if (!firstGroupNames.contains(s1) && !deletedNames.contains(s1))
                            deletedNames.addElement(s1);
                    }
                    buildMenu(menuCursor, null);
                } else if (command == deleteCommand) {
                    // Removes a stored name by shifting later keys down. With counter 4, keys "4",
                    // "5" and "6" hold three names; deleting row 1 rewrites key "4" unchanged and
                    // copies key "6" into key "5", then sets the counter to 3. Key "6" keeps its
                    // old value but now lies past the counter.
                    byte byte0 = host.readBytes(2)[0];
                    int i = ((List) displayable).getSelectedIndex();
                    // The check needs at least one stored name and a selected row below n - 1, so
                    // the index falls within the names read into as.
                    if (byte0 > 1 && i + 1 < byte0) {
                        // Shift the stored names after the removed one down by one slot
                        String[] as = new String[byte0 - 1];
                        for (int j = 0; j < as.length; j++)
                            as[j] = host.readString(Integer.toString(j + 4));

                        for (int j = 0; j < as.length; j++)
                            if (j < i) {
                                host.writeString(Integer.toString(j + 4), as[j], true);
                            } else if (j > i)
                                host.writeString(Integer.toString(j + 3), as[j], true);

                        host.writeBytes(2, new byte[]{
                                (byte) (byte0 - 1)
                        }, true);
                        buildMenu(5, null);
                    }
                } else if (command == okCommand || command == backCommand) {
                    buildMenu(menuCursor, null);
                }
            }
        } catch (Exception ex) {
        } finally {
            busy = false;
        }
    }

    /**
     * Swaps gameState between 0 and 1; any other state is left unchanged.
     */
    public void toggleSetting() {
        if (gameState == 0)
            setGameState(1);
        else if (gameState == 1)
            setGameState(0);
    }

    /**
     * Puts the camera 1.8 units behind the player along the direction from directionXZ and 0.5
     * units above it, then attaches it to the player model.
     */
    private void updateCamera2() {
        try {
            float[] camPos = new float[3];
            float[] dir = directionXZ(position, direction);
            camPos[0] = position[0] - dir[0] * 1.8F;
            camPos[1] = position[1] + 0.5F;
            camPos[2] = position[2] - dir[2] * 1.8F;
            camera.setPosition(camPos[0], camPos[1], camPos[2]);
            camera.attachTo(hole);
        } catch (Exception ex) {
        }
    }

    /**
     * Works on a copy so that the lights transform used in state 8 changes only the drawn
     * position, not the stored position.
     */
    private void updatePlayerTransform() {
        float[] position2 = new float[]{
                position[0], position[1], position[2]
        };
        if (gameState == 8) {
            lights.transformVector(position2);
        }
        hole.move(position2[0], position2[1], position2[2]);
        // State 7 uses the trailing camera from updateCamera2 and state 8 uses updateCamera3;
        // other states leave the camera where it is.
        if (gameState == 7)
            updateCamera2();
        else if (gameState == 8)
            updateCamera3();
    }

    /**
     * Sets the player on the terrain at (f, f2). The height comes from sampleHeight plus 0.06, so
     * a sampled height of 1.2 puts the model at 1.26, just above the ground, and then the model
     * and camera are updated.
     */
    private void setPlayerPosition(float f, float f2) {
        position[0] = f;
        position[1] = sampleHeight(f, f2);
        position[1] += 0.06F;
        position[2] = f2;
        updatePlayerTransform();
    }

    private void createPlayerModel() {
        // The player model is a Quad3D built on this texture holder and shrunk to 0.08 of its size
        // on every axis.
        TextureHolder textureholder = new TextureHolder(48, 2);
        hole = new Quad3D(true, textureholder, 32);
        hole.setScale(0.08F, 0.08F, 0.08F);
    }

    private void buildTiles() {
        // Dropping the old models and calling System.gc before making new arrays lets their memory
        // be reclaimed on small devices.
        actorList = null;
        System.gc();
        actorList = new Quad3D[8];
        labelModels = new Quad3D[8];
        // Walks z over the length of row 0 and x over the outer index, so this assumes every row
        // of cellLevels is at least as long as row 0.
        for (int i = 0; i < cellLevels[0].length; i++) {
            for (int j = 0; j < cellLevels.length; j++) {
                // Each filled cell gets a copy of a model placed at the ground height and a copy
                // of its label 2.5 units higher. For example, a value of 2 at [3][5] puts a rock
                // at (3, h, 5) and its label at (3, h + 2.5, 5). The grown arrays from appendItem
                // replace actorList and labelModels.
                if (cellLevels[j][i] == 1) {
                    Quad3D quad3d = grassModel.copy();
                    Quad3D quad3d2 = grassLabel.copy();
                    quad3d.move(j, sampleHeight(j, i), i);
                    quad3d2.move(j, sampleHeight(j, i) + 2.5F, i);
                    actorList = appendItem(actorList, quad3d);
                    labelModels = appendItem(labelModels, quad3d2);
                } else if (cellLevels[j][i] == 2) {
                    Quad3D quad3d1 = rockModel.copy();
                    Quad3D quad3d3 = rockLabel.copy();
                    quad3d1.move(j, sampleHeight(j, i), i);
                    quad3d3.move(j, sampleHeight(j, i) + 2.5F, i);
                    actorList = appendItem(actorList, quad3d1);
                    labelModels = appendItem(labelModels, quad3d3);
                } else if (cellLevels[j][i] == 3) {
                    Quad3D quad3d = treeC.copy();
                    Quad3D quad3d2 = treeF.copy();
                    quad3d.move(j, sampleHeight(j, i), i);
                    quad3d2.move(j, sampleHeight(j, i) + 2.5F, i);
                    actorList = appendItem(actorList, quad3d);
                    labelModels = appendItem(labelModels, quad3d2);
                } else if (cellLevels[j][i] == 4) {
                    Quad3D quad3d1 = bushA.copy();
                    Quad3D quad3d3 = bushD.copy();
                    quad3d1.move(j, sampleHeight(j, i), i);
                    quad3d3.move(j, sampleHeight(j, i) + 2.5F, i);
                    actorList = appendItem(actorList, quad3d1);
                    labelModels = appendItem(labelModels, quad3d3);
                } else if (cellLevels[j][i] == 5) {
                    Quad3D quad3d4 = bushB.copy();
                    Quad3D quad3d5 = bushE.copy();
                    quad3d4.move(j, sampleHeight(j, i), i);
                    quad3d5.move(j, sampleHeight(j, i) + 2.5F, i);
                    actorList = appendItem(actorList, quad3d4);
                    labelModels = appendItem(labelModels, quad3d5);
                } else if (cellLevels[j][i] == 6) {
                    Quad3D quad3d6 = bushC.copy();
                    Quad3D quad3d7 = bushF.copy();
                    quad3d6.move(j, sampleHeight(j, i), i);
                    quad3d7.move(j, sampleHeight(j, i) + 2.5F, i);
                    actorList = appendItem(actorList, quad3d6);
                    labelModels = appendItem(labelModels, quad3d7);
                }
            }

        }

    }

}
