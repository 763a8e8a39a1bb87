/*
 * Runs a 3D golf game screen: it builds course geometry, moves between play states, turns the
 * swing meter's position into power, spin and ball velocity, and after each shot measures it,
 * places the ball and picks a club. setGameState is the hub. Each state toggles the hole, camera4
 * and ball model, picks the renderer's active camera and viewport, and asks for a redraw through
 * dirty or forceUpdate. A swing runs as handleInput → runPhase(0, 1, 2) → setGameState(5 or 6) →
 * runPhase(3), and later setViewMode(2) → updateShot. runPhase records its mode in cameraMode, and
 * that value decides the next step. Saving and hole loading run on an ActionThread, and the caller
 * polls every 200 ms until it ends, so the calling thread stays blocked meanwhile.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import java.util.Vector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Displayable;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class GolfCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    /**
     * Shared by all instances; the course sprite is centred at half of these, and currentArrow is
     * anchored bottom-right at (width, height).
     */
    /**
     * Starts at 0; loadChunks copies it into baseExtent and scales it for canvasHeight, so it must be
     * set before a level loads.
     */
    /**
     * Both start at 0; renderOverview resets the renderer viewport to this full-screen size after
     * drawing the smaller overview.
     */
    /**
     * Full-screen size, used for the viewport and the aspect ratio whenever the full-screen view
     * is restored.
     */
    public static int screenWidth = 0;
    /**
     * Height of the play area above the bottom bar, set in initGame; camera aspect ratios and the
     * marker wrap point both use it.
     */
    public static int screenHeight = 0;

    /**
     * updatePhysics treats 0 as the ball in the air and any other value as the ball rolling on the
     * ground.
     */
    /**
     * Set by setViewMode. handleInput does nothing unless this is 2.
     */
    public int viewMode = 2;
    /**
     * Values 3 to 5 switch the status bar to endBarImage with a single centred distance line, and
     * drawScene shows the key hints only below 3.
     */
    /**
     * Compared against 0 to 5. Values up to 2 save the game and allow score marking. Values 3, 4
     * and 5 change how updateShot places the ball after a shot.
     */
    protected int phase = 0;
    int counter2 = 0;
    /**
     * Selects what render and drawScene draw; the initial -1 is outside both the 0 to 10 and the
     * 11 to 14 ranges, so render falls through to paintScreen.
     */
    // Estados do Jogo
    /**
     * Starts at -1 and is only assigned by the game code. setGameState always ends by storing the
     * requested state here.
     */
    public int gameState = -1;
    /**
     * Index into clubDistances, valid from 0 to 16; drawStatusBar numbers 0 to 4 as 1 to 5 with
     * text 234, 5 to 13 as 1 to 9 with text 235, and gives 14, 15 and the rest their own texts.
     */
    /**
     * Index into clubDistances. selectClubForDistance picks 0 to 15, and state 2 sets 16 together
     * with the flag icon.
     */
    public int clubIndex = 0;
    /**
     * Indexed by clubIndex; updateCamera divides the entry by 20 to get how far the aim point lies
     * from the ball, so index 0 puts it 250 / 20 = 12.5 units away.
     */
    /**
     * Range per club in twentieths of a world unit. runPhase divides an entry by 20 to get world
     * units, and selectClubForDistance multiplies world distance by 20 to compare. For example,
     * 250 is 12.5 world units.
     */
    public int[] clubDistances = {250, 235, 210, 202, 185, 205, 190, 175, 160, 145, 140, 130, 120, 110, 95, 50, 35};
    /**
     * Button hints are drawn only while this is 4.
     */
    /**
     * Holds the mode of the last runPhase call. 4 means the meter is idle, so the next handleInput
     * starts it with runPhase(0).
     */
    public int cameraMode = 4;
    protected Lighting renderer = null;
    private boolean hardMode = false;
    private boolean flagAltRender = false;
    public boolean autoMove = false;
    public boolean isAimMode = false;
    /**
     * Score-table page 0 to 3, starting at hole 0, 5, 10 or 15; page 3 reads holes rows 15 to 17,
     * so holes then needs at least 18 rows.
     */
    public int aimIndex = 0;
    /**
     * Must be assigned before rebuildPalette runs, with length at least 30, since that method
     * writes slots 1..6 and 21..29.
     */
    private int[] palette = null;
    /**
     * Indexed [holeIndex][cameraIndex]; commitStep and chooseRandomStep write one entry per hole.
     */
    /**
     * Indexed as scores[player][hole]; each row needs at least holes.length entries for the total
     * column.
     */
    public int[][] scoreTable;
    /**
     * Column 2 of the row for cameraIndex is the base that chooseRandomStep shifts by the hole
     * label and the random offset.
     */
    /**
     * holes[h][2] is printed after text 241, both in the status bar and on the score table, where
     * the whole column is also summed.
     */
    /**
     * Eighteen rows of five bytes; columns 3 and 4 give each row's width-to-height ratio when
     * initGame sizes the back buffer.
     */
    /**
     * holes.length sets the number of score columns per player, and the records screen prints
     * holes[i][2] beside each of the first 18 holes.
     */
    /**
     * Per hole, entries [0] and [1] are the tee x and z that resetBallToTee uses, indexed by
     * cameraIndex.
     */
    public static byte[][] courseData;

    public Command cancelCommand2;

    /**
     * Mask of keys pressed since the previous update; keyPressed adds to it and runLoop clears it
     * right after each update call.
     */
    protected long startTime2;
    /**
     * Row of holes shown in the status bar, printed one-based.
     */
    /**
     * Current hole, 0 to 17. advanceHole increments it until it reaches 17, and updateAimTargets
     * reads it as a scoreTable column.
     */
    public int cameraIndex = 0;

    /**
     * Printed one-based after the player name; in phase 2 its parity picks the first or second
     * team member.
     */
    public int frameCounter;

    public AnimatedSprite animatedSprite;
    public AnimatedSprite boardSprite;
    public Quad3D camera4;
    public AnimatedSprite course;
    public AnimatedSprite backdropSprite;
    private Camera camera;
    private Camera camera3;
    public Camera camera2;
    private Camera aimLayer;
    private Camera cameraWide;
    /**
     * Raw height bytes. sampleHeight divides the interpolated value by 11 to get world height.
     */
    private byte[][] heightMap;
    /**
     * drawGrid draws only grid edges that touch a cell of value 11, reading cells offset by
     * bounds[0] and bounds[1].
     */
    public byte[][] cellTypes;
    /**
     * Displacement added to position on every physics tick.
     */
    private float[] ballVelocity;
    private float friction;
    private float spinFactor;
    private float dragForce;
    private float heading;
    /**
     * Shown on the HUD as 20 times this value, truncated; 7.3 becomes 146.
     */
    public float cameraDist;
    /**
     * Set by runPhase(2) from the meter step, from 0 up to 1.2.
     */
    public float powerScale;
    public float spinRate;
    private Quad3D ballModel;
    public Quad3D hole;
    private int bounceCount;
    private int shotTimer;
    public float cameraYaw;
    public boolean fastMode;
    public boolean isAimViewOn;
    private boolean finishedHole;
    public Image backgroundImage;
    /**
     * In state 12, digits[0] equal to 1 selects text 226 rather than 227.
     */
    public byte[] digits;
    public Image currentImage;
    public Image driverIcon;
    public Image iconFairway;
    public Image iconRough;
    public Image iconFlag;
    /**
     * Indexed [i][j] as screen x,y pairs; drawGrid takes every row's length from row 0, so it must
     * be rectangular.
     */
    public int[][][] gridPoints;
    /**
     * Makes render call renderScene; of the shown methods only drawGrid clears it.
     */
    public boolean forceUpdate;
    private boolean canResume;
    /**
     * Above 0, render shows the loading screen, and the bar fills (drawLayer - 1) percent.
     */
    public int drawLayer;
    private float averageRating;
    private int bounceTimer;
    public boolean aimLocked;
    public boolean isTimerRunning;
    public boolean cameraLocked;
    private boolean isAnimating;
    private boolean inStep;
    /**
     * render calls drawBackground only while this is false, and drawBackground sets it.
     */
    public boolean backgroundDrawn;
    private boolean clearing;
    private boolean initialized;
    private boolean isGameOver;
    private TextureHolder courseMeshA;
    private TextureHolder altLayout;
    private TextureHolder courseMeshC;

    /**
     * Entry n equals 1 << n, for n from 0 to 24.
     */
    /**
     * Holds 2^0 through 2^24, 25 entries in all, indexed by exponent.
     */
    /**
     * Holds 2^0 through 2^24, so powersOfTwo[k] equals 1 << k for k from 0 to 24.
     */
    /**
     * Holds 2^0 through 2^24, 25 entries, so entry i equals 1 << i.
     */
    /**
     * Holds 2^0 through 2^24, one entry per exponent.
     */
    // Bitmask
    /**
     * Entry i equals 1 << i for i from 0 to 24, so BITS[10] is 1024.
     */
    /**
     * Holds 2 to the power 0 through 24, so entry n equals 1 << n.
     */
    private static final int[] powersOfTwo = {
            1, 2, 4, 8, 16, 32, 64, 128,
            256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 131072, 262144, 524288, 1048576, 2097152,
            4194304, 8388608, 16777216};


    /**
     * Buffer height in rows, set by setClip; the blits clamp their bottom edge to it.
     */
    public int index;
    public byte[] buffer;
    int mode;
    Command backCommand2;
    protected int currentLevel = -1;
    String[] labels;
    private int keySequenceLength;

    // builds a box from (-10, -1, -10) to (extentX + 10, top, extentZ + 10): textured walls
    // in mesh slot 2 and a grey floor quad in mesh slot 3
    private Mesh[] buildMarkerSprites(int extentX, int top, int extentZ) {
        Mesh[] meshes = new Mesh[2];

        int minX = -10;
        int minY = -1;
        int minZ = -10;
        // These values are stored as shorts, so extentX + 10, top and extentZ + 10 must fit in 16
        // bits. For example, an extentX of 100 gives a wall at x = 110.
        short maxX = (short) (extentX + 10);
        short maxY = (short) top;
        short maxZ = (short) (extentZ + 10);

        // four walls, four vertices (x, y, z) each
        short[] verts = {
                maxX, maxY, maxZ, maxX, (short) minY, maxZ,
                (short) minX, maxY, maxZ, (short) minX, (short) minY, maxZ,
                (short) minX, maxY, (short) minZ, (short) minX, (short) minY, (short) minZ,
                maxX, maxY, (short) minZ, maxX, (short) minY, (short) minZ,
                (short) minX, maxY, maxZ, (short) minX, (short) minY, maxZ,
                (short) minX, maxY, (short) minZ, (short) minX, (short) minY, (short) minZ,
                maxX, maxY, (short) minZ, maxX, (short) minY, (short) minZ,
                maxX, maxY, maxZ, maxX, (short) minY, maxZ
        };


        Mesh mesh;
        // Each wall maps the texture from 0 to 127 across its width and height, in the same vertex
        // order as verts.
        short[] uv = {0, 0, 0, 127, 127, 0, 127, 127, 127, 0, 127, 127, 0, 0, 0, 127,
                0, 0, 0, 127, 127, 0, 127, 127, 127, 0, 127, 127, 0, 0, 0, 127};

        // hardMode chooses between the courseMeshA and altLayout textures for the walls.
        // flagAltRender records which one was used.
        if (this.hardMode) {
            this.flagAltRender = true;
            mesh = new Mesh(verts, 1.0f, null, null, uv, this.courseMeshA);
        } else {
            this.flagAltRender = false;
            mesh = new Mesh(verts, 1.0f, null, null, uv, this.altLayout);
        }


        // floor quad at the bottom of the box
        int color = 0x7F7F7F;
        short[] vertices = new short[]{maxX, (short) minY, maxZ,
                maxX, (short) minY, (short) minZ,
                (short) minX, (short) minY, maxZ,
                (short) minX, (short) minY, (short) minZ};

        short[] texCoords = new short[]{
                0, 0,
                0, 8 * 2,
                8 * 2, 0,
                8 * 2, 8 * 2
        };

        // vertex colour
        byte[] colorData = new byte[vertices.length];
        // Splits the 24-bit colour into one signed byte per channel. (color << 8 >> 24) keeps bits
        // 16 to 23, so 0x7F7F7F gives 127, 127, 127 for every floor vertex.
        for (int i = 0; i < vertices.length; i += 3) {
            colorData[i] = (byte) (color << 8 >> 24);
            colorData[i + 1] = (byte) (color << 16 >> 24);
            colorData[i + 2] = (byte) (color << 24 >> 24);
        }

        Mesh marker = new Mesh(vertices, 1.0f, null, colorData, texCoords, 2.0F, this.courseMeshC);

        meshes[0] = mesh;
        meshes[1] = marker;
        // Installs the walls in renderer slot 2 and the floor in slot 3, replacing whatever those
        // slots held.
        this.renderer.setMesh(meshes[0], 2);
        this.renderer.setMesh(meshes[1], 3);
        return meshes;
    }

    public void setGameState(int newState) {
        // Stays false for the whole transition and becomes true only at the end, so an exception
        // that escapes partway leaves it false.
        initialized = false;

        if (newState == 1) {
            renderOverview(false);
            this.renderer.setCamera(this.camera3);
            this.gameState = newState;
            this.shotTimer = 0;

            updateCamera(true);

        }

        // back to play: hide the aim view and restore the ground camera
        else if (newState == 0) {
            // The read only checks the cell. An index outside cellTypes (or a negative one)
            // throws, and the ball goes back through resetPosition.
            try {
                // reading the cell throws when the ball is off the grid
                byte teeType = (this.cellTypes[(int) this.position[0]][(int) this.position[2]]);
            } catch (Exception e) {
                resetPosition();
            }
            if (!this.isGameOver) {
                this.isGameOver = false;
                stopAllPlayers();
            }
            this.drawShadow = true;
            this.animatedSprite.setSequenceStep(0);
            this.boardSprite.setSequenceStep(0);
            this.cameraDistance = 1.0F;

            // Drops the cell grid that state 2 allocates.
            this.gridPoints = (int[][][]) null;

            setAimView(false);
            this.ballModel.setVisible(true);

            // Leaving state 8 or 9 restores the camera and player transform. The state is updated
            // here, so the check for state 10 below then sees 0.
            if (this.gameState == 8 || this.gameState == 9) {
                resetCamera();
                this.camera4.setVisible(true);
                this.gameState = newState;
                updatePlayerTransform();
                updateCamera(true);
            }

            // Leaving state 10 restores the full-screen viewport. The near plane here is 2.5,
            // while setAimView uses 1.0.
            if (this.gameState == 10) {
                this.renderer.setViewport(0, 0, screenWidth, screenHeight);
                this.camera2.setPerspective(60.0f, (float) screenWidth / (float) screenHeight, 2.5f, 1000.0f);
                updateAimTargets(false);
            }

            this.clearing = false;
            this.hole.setVisible(true);
            this.renderer.setCamera(this.aimLayer);
            updateCamera(true);

            // full redraw
            this.dirty = true;

            this.camera4.setVisible(true);

            this.forceUpdate = true;
        }

        else if (newState == 5) {
            this.drawShadow = false;
            // runPhase(3) runs before gameState becomes 5, so it reads the previous state and
            // takes its airborne branch unless that state was 6.
            this.renderer.setCamera(this.camera);
            updateCamera2();
            setAimView(true);
            runPhase(3);
            this.gameState = newState;
            refresh2();
        }

        else if (newState == 7) {
            this.forceUpdate = true;
            this.hole.setVisible(true);
        }

        else if (newState == 6) {
            setAimView(true);
            // gameState is set to 6 before runPhase(3), so the launch takes the flat branch that
            // has no vertical speed.
            this.gameState = newState;
            runPhase(3);
            this.hole.setVisible(false);
            this.gameState = newState;
            refresh2();
        } else if (newState == 8) {
            this.hole.setVisible(false);

            this.forceUpdate = true;
        } else if (newState == 9) {
            this.forceUpdate = false;
            this.backdropSprite.setSequenceStep(0);
        } else if (newState != 3 && newState != 4) {

            if (newState == 2) {
                if (this.phase != 5) {
                    stopAllPlayers();
                    playSound(0, 180, -1, false, 99);
                }
                this.gameState = newState;

                this.clubIndex = 16;

                this.currentImage = this.iconFlag;
                setAimView(false);
                this.camera4.setVisible(false);

                this.hole.setVisible(false);

                if (this.gameState != 8) {
                    this.currentImage = this.iconFlag;
                    // While isAnimating is set, the draw layer is raised to 90, 95 and then 100
                    // with a refresh at each step, and reset to 0 once the heightmap is built.
                    if (this.isAnimating) {
                        this.drawLayer = 90;
                        refresh();
                    }

                    this.ballModel.setVisible(false);

                    this.clearing = true;
                }

                if (this.isAnimating) {
                    this.drawLayer = 95;
                    refresh();
                }

                this.animatedSprite.setSequenceStep(0);
                this.boardSprite.setSequenceStep(0);
                updateCamera3();
                // Adds a random multiple of 2.5 to the heading. For example, a draw of 3 adds (5 -
                // 3) * 2.5 = 5.
                this.heading += (5 - ResourceLoader.randomInt(11)) * 2.5F;

                updateCamera(true);

                this.renderer.setCamera(this.camera2);

                // allocate cell grid from the level's bounding box, 2 larger in each direction
                this.gridPoints = new int[this.bounds[2] - this.bounds[0] + 2][this.bounds[3] - this.bounds[1] + 2][2];
                if (this.isAnimating) {
                    this.drawLayer = 100;
                    refresh();
                }

                buildHeightmap();
                if (this.isAnimating) {
                    this.drawLayer = 0;
                }
                this.isAnimating = false;
                this.dirty = true;

                refresh2();
            } else if (newState == 11) {
                // Each digit state copies one entry of digits into counter2: state 11 uses
                // digits[1] and state 12 uses digits[2].
                this.counter2 = this.digits[1];
                try {
                    // The palette and background image are loaded only the first time. Any
                    // exception during loading is swallowed, and the state change still goes on.
                    if (this.palette == null) {
                        this.palette = PngImage.loadPalette(0x60);
                    }

                    this.gameState = newState;

                    rebuildPalette(this.digits[0], this.digits[1], this.digits[2]);

                    if (this.backgroundImage == null) {
                        this.backgroundImage = loadImage(0xe5);
                    }
                } catch (Exception exc1) {
                }

                // Switches through changeState(2) only when getState2 does not already report 2.
                if (getState2() != 2) {
                    this.gameState = newState;
                    changeState(2);
                }
            } else if (newState == 12) {
                this.counter2 = this.digits[2];
            } else if (newState == 14) {
                if (getState2() != 2) {
                    this.gameState = newState;
                    changeState(2);
                }
            } else if (newState == 10) {
                stopAllPlayers();
                resetCamera();
                this.renderer.setViewport(0, 0, screenWidth, getHeight());
                // Unlike the other full-screen restores, this uses getHeight() for the viewport
                // height and aspect ratio.
                this.camera2.setPerspective(60.0f, (float) screenWidth / (float) getHeight(), 1.0f, 1000.0f);
                this.bounceCount = 0;

                // mark the rows with the best totals
                updateAimTargets(true);

                this.hole.setVisible(false);
                this.camera4.setVisible(false);

                this.ballModel.setVisible(true);
                // Unless isTimerRunning is set, saves while gameState is already 10 and blocks
                // here, polling every 200 ms until the save thread ends.
                if (!this.isTimerRunning) {
                    this.gameState = newState;

                    // run the task on its own thread and wait for it
                    Thread t = new ActionThread(ActionThread.ACTION_PAUSE, this);
                    t.start();
                    while (t.isAlive()) {
                        try {
                            Thread.sleep(200L);
                        } catch (Exception e) {
                        }
                    }
                }
                this.clearing = false;
                this.renderer.setCamera(this.cameraWide);
                this.gameState = newState;
                setupLighting();
                refresh2();

                this.forceUpdate = true;
            }
        } else {
            this.hole.setVisible(false);
            this.camera4.setVisible(false);
            handleInput();
            this.gameState = newState;
            refresh2();
        }
        // Every path ends by storing the requested state, so states such as 7, 8, 9 and 12 that
        // never assign it inside their branch still take effect.
        this.gameState = newState;
        this.initialized = true;
    }

    // only in game modes up to 2 with camera mode 4; when entering, marks the rows
    // with the lowest total score
    private boolean updateAimTargets(boolean resetScores) {
        // Returns false and changes nothing unless cameraMode is 4 and phase is at most 2.
        if (this.cameraMode < 4 || this.phase > 2) {
            return false;
        }
        if (resetScores) {
            // Groups holes in fives. For example, hole index 12 gives an aimIndex of 2.
            this.aimIndex = this.cameraIndex / 5;

            this.forceUpdate = true;

            int localMin = this.scoreTable[0][this.cameraIndex];
            int[] sums = new int[this.scoreTable.length];
            for (int i = 0; i < this.scoreTable.length; i++) {
                if (this.scoreTable[i][this.cameraIndex] < localMin) {
                    localMin = this.scoreTable[i][this.cameraIndex];
                }
            }

            // Totals every row over the column count of row 0, so all rows are expected to be that
            // long.
            for (int row = 0; row < this.scoreTable.length; row++) {
                for (int i = 0; i < this.scoreTable[0].length; i++) {
                    sums[row] = sums[row] + this.scoreTable[row][i];
                }
            }
            int bs = sums[0];
            this.isBestScore = new boolean[sums.length];

            for (int i = 0; i < sums.length; i++) {
                if (sums[i] < bs) {
                    bs = sums[i];
                }
            }
            // Ties are all marked. For example, totals {72, 70, 70} give false, true, true.
            for (int i = 0; i < this.isBestScore.length; i++) {
                this.isBestScore[i] = sums[i] == bs;
            }
        }
        // isAimMode follows the argument even when no scores were recomputed.
        this.isAimMode = resetScores;
        return true;
    }

    // hoist the camera target and apply
    private void updateCamera3() {
        float[] pos = new float[4];
        pos[0] = this.position[0];
        // Lifts the point 5.5 units above the ball. w = 1 lets the translation part of lights
        // apply.
        pos[1] = 5.5F + this.position[1];
        pos[2] = this.position[2];
        pos[3] = 1.0F;
        this.lights.transformVector(pos);
        this.cameraTarget = pos;

        this.camera2.setPosition(this.cameraTarget[0], this.cameraTarget[1], this.cameraTarget[2]);
    }

    // random point minDist..maxDist (in 1/20 units) around cameraPos2 in a random direction,
    // inside the height map and not on terrain types 17 to 21
    private float[] pickRandomTeePosition(int minDist, int maxDist) {
        float[] dir = null;
        float targetX = 0.0F, angle = 0.0F;
        float targetY = 0.0F;
        while (true) {
            // The distance is drawn in twentieths and converted to world units. For example,
            // minDist 85 and maxDist 210 give randomInt(125) + 85, divided by 20.
            targetX = ((ResourceLoader.randomInt(maxDist - minDist) + minDist) / 20.0F);
            angle = ResourceLoader.randomInt(360);
            // Starts on the x axis at that distance and rotates about the y axis by a random
            // angle, which gives a random direction around cameraPos2.
            dir = new float[]{targetX, 0, targetY, 1.0f};
            AffineMatrix rot = new AffineMatrix();
            rot.rotate(angle, 0, 1.0F, 0);
            rot.transformVector(dir);
            dir[0] = dir[0] + this.cameraPos2[0];
            dir[2] = dir[2] + this.cameraPos2[2];
            // require a point inside the map
            if (dir[0] < this.heightMap.length - 1 && dir[0] >= 0.0f
                    && dir[2] < this.heightMap[0].length - 1 && dir[2] >= 0.0f) {
                break;
            }
        }
        // If the point lands on terrain types 17 to 21, the whole pick is repeated recursively.
        if (terrainAtPosition(dir[0], dir[2]) >= 17
                && terrainAtPosition(dir[0], dir[2]) <= 21) {
            dir = pickRandomTeePosition(minDist, maxDist);
        }
        return dir;
    }

    private void selectClubForDistance(float clubDist) {
        int bestClub = 0;
        // For example, a distance of 9.5 world units gives 190, which matches club 6 exactly (diff
        // 0). Club 6 then shows the fairway icon.
        int required = (int) (clubDist * 20.0F);
        int bestDiff = Math.abs(required - this.clubDistances[0]);
        // Only clubs 0 to 15 are searched. On ties the lower index is kept, because the test is
        // strictly less than.
        for (int club = 1; club < 16; club++) {
            int diff = Math.abs(required - this.clubDistances[club]);
            if (diff < bestDiff) {
                bestDiff = diff;
                bestClub = club;
            }
        }
        // Phase 3 always uses club 0, whatever the distance.
        if (this.phase == 3) {
            bestClub = 0;
        }
        if (bestClub < 5) {
            this.currentImage = this.driverIcon;
        } else if (bestClub < 14) {
            this.currentImage = this.iconFairway;
        } else if (bestClub < 16) {
            this.currentImage = this.iconRough;
        } else if (bestClub == 16) {
            this.currentImage = this.iconFlag;
        }
        this.clubIndex = bestClub;
    }

    private byte terrainAtPosition(float gridX, float gridY) {
        return terrainTypeAt((int) gridX, (int) gridY);
    }

    // off-grid cells count as terrain type 1
    private byte terrainTypeAt(int gridX, int gridY) {
        try {
            return this.cellTypes[gridX][gridY];
        } catch (Exception e) {
            return 1;
        }
    }

    // after a shot: measures it, places the ball for the next shot and, in game modes
    // up to 2, runs the save task
    public void updateShot() {
        try {
            // On the first shot of a hole, stores the shot length in the same twentieth units as
            // clubDistances.
            if (this.frameCounter == 1) {
                this.averageRating = distance(this.position, this.ballVel) * 20.0F;
            } else if (this.gameState == 7) {
                this.bounceTimer += 1;
            } else if (this.gameState == 8 || this.gameState == 9) {
                this.elapsed += 1;
            }
            // Phase 3 measures the shot, puts the ball back on the tee and returns to state 0.
            if (this.phase == 3) {
                this.cameraDist = distanceXZ(this.ballVel, this.position);
                resetBallToTee();
                setGameState(0);
                return;
            }
            if (this.phase == 4) {
                this.cameraDist = distanceXZ(this.position, this.cameraPos2);
                // Phase 4 places the ball 4.25 to about 10.5 units from cameraPos2 and picks the
                // club for that new distance.
                float[] p = pickRandomTeePosition(85, 210);
                setPlayerPosition(p[0], p[2]);
                updateCamera(true);
                setGameState(0);
                selectClubForDistance(distanceXZ(this.position, this.cameraPos2));
                return;
            } else if (this.phase == 5) {
                if (this.finishedHole) {
                    this.cameraDist = 0.0F;
                    this.finishedHole = false;
                } else {
                    this.cameraDist = distanceXZ(this.position, this.cameraPos2);
                }
                // Phase 5 places the ball 0.25 to about 1.85 units from cameraPos2 and enters
                // state 2. A finished hole records a distance of 0.
                float[] p = pickRandomTeePosition(5, 37);
                setPlayerPosition(p[0], p[2]);
                updateCamera(true);
                setGameState(2);
                this.dirty = true;
                return;
            } else {
                if (!this.finishedHole) {
                    this.cameraDist = distanceXZ(this.position, this.cameraPos2);
                    resetCamera();
                    this.shotTimer = 0;
                    updateCamera(true);
                    selectClubForDistance(this.cameraDist);
                    if (!this.inStep) {
                        // On terrain 11 the next state is 2, and anywhere else it is 0. While
                        // inStep is set, the state is left unchanged.
                        if (terrainAtPosition(this.position[0], this.position[2]) == 11) {
                            setGameState(2);
                        } else {
                            setGameState(0);
                        }
                    }
                    this.dirty = true;
                }
                // In phases up to 2, the game is saved after every shot. The caller blocks until
                // the save thread ends.
                if (this.phase <= 2) {
                    Thread t = new ActionThread(ActionThread.ACTION_PAUSE, this);
                    t.start();
                    while (t.isAlive()) {
                        try {
                            Thread.sleep(200L);
                        } catch (Exception exc1) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    // 1 forces a redraw, 0 runs phase 4, 2 clears the velocity and finishes the shot
    public void setViewMode(int flybyMode) {
        this.viewMode = flybyMode;
        if (flybyMode == 1) {
            this.forceUpdate = true;
        } else if (flybyMode == 0) {
            runPhase(4);
        } else if (flybyMode == 2) {
            // The ball's velocity is zeroed before the shot is measured and the ball placed.
            this.ballVelocity = new float[3];
            updateShot();
        }
    }

    // keeps the last word of a long name, cut to 8 characters and a dot if still too long
    protected String abbreviateName(String pName, int maxLen) {
        // For example, with maxLen 8, "Old Countryside" keeps "Countryside". That is 11
        // characters, so it becomes "Countrys.". The cut is always 8 characters, whatever maxLen
        // is.
        if (pName.length() <= maxLen) {
            return pName;
        }
        int idx = pName.lastIndexOf(' ');
        if (idx > -1) {
            pName = pName.substring(idx + 1);
        }
        if (pName.length() > maxLen) {
            pName = pName.substring(0, 8) + ".";
        }
        return pName;
    }


    // 0 resets the meter, 2 reads the power, 3 reads the spin and launches the ball
    public void runPhase(int mode) {
        try {
            if (mode == 0) {
                // Mode 1 has no branch. It only sleeps and records cameraMode = 1.
                this.course.setSequence(0);
            } else if (mode == 2) {
                int yStep = this.course.getSequenceStep();
                float interpolateTime = 0.05263158f;
                // 0.05263158 is 1/19, so steps 0 to 19 map linearly onto 0 to 1.0. Each later step
                // adds an equal share of 0.2. For example, with a sequence length of 30, step 29
                // gives 1.2.
                if (yStep <= 19) {
                    this.powerScale = yStep * interpolateTime;
                } else {
                    this.powerScale = 1.0f + (0.2f / ((float) ((this.course.getSequenceLength() - 19) - 1))) * ((float) (yStep - 19));
                }
                // Mirrors the step and continues on sequence 1 from that point. For example, with
                // a length of 30, step 12 becomes 17.
                int dir = this.course.getSequenceStep();
                dir = (this.course.getSequenceLength() - dir) - 1;
                this.course.setSequence(1);
                this.course.setSequenceStep(dir);
                refresh();
            } else if (mode == 3) {
                int yStep = this.course.getSequenceStep();
                // Step 22 is the centre. The offset from it is clamped to ±direction, and 1.1 /
                // direction scales it to -1.1..1.1. For example, with a length of 45 and step 33:
                // 11 × 0.05 = 0.55, then 0.55 × 1.3 = 0.715 at power 1.0.
                int direction = (this.course.getSequenceLength() - 22) - 1;

                float interpolateTime = 1.1f / direction;
                yStep -= 22;
                if (yStep > direction) {
                    yStep = direction;
                } else if (yStep < (-direction)) {
                    yStep = -direction;
                }
                this.spinRate = yStep * interpolateTime;
                // Above full power the spin is multiplied by powerScale + 0.5. Otherwise it is
                // multiplied by powerScale.
                if (this.powerScale > 1.0f) {
                    this.spinRate = (float) (this.spinRate * (this.powerScale + 0.5d));
                } else {
                    this.spinRate *= this.powerScale;
                }

                this.spinRate *= 1.3f;

                // Counts the shots on this hole. updateShot checks for 1, and advanceHole resets
                // it to 0.
                this.frameCounter++;


                // Keeps the launch point so that updateShot can measure the shot length.
                this.ballVel[0] = this.position[0];
                this.ballVel[1] = this.position[1];
                this.ballVel[2] = this.position[2];

                float[] directionXZ = directionXZ(this.position, this.direction);
                float distance = clubDistances[this.clubIndex] / 20.0f;

                distance = this.autoMove ? (70.0f * distance) / 100.0f : distance;

                if (this.gameState == 6) {
                    // Flat launch: the club range in world units × 0.15 × power along the aim
                    // direction, with no vertical speed. For example, club 0 at power 1 gives a
                    // speed of 12.5 × 0.15 = 1.875.
                    this.ballVelocity = new float[]{directionXZ[0] * distance * 0.15f, 0.0f, directionXZ[2] * distance * 0.15f};

                    this.ballVelocity[0] *= this.powerScale;
                    this.ballVelocity[2] *= this.powerScale;
                    this.ballVelocity[0] += this.spinRate / 50.0f;
                    this.ballVelocity[2] -= this.spinRate / 50.0f;
                } else {
                    // default coefficient
                    float coeff = 0.6f;

                    // Clubs 0 to 4 (and 16) keep 0.6, 5 to 13 use 0.5, 14 uses 0.4 and 15 uses
                    // 0.25. The coefficient times power becomes the initial vertical speed.
                    if (this.clubIndex == 15) {
                        coeff = 0.25f;
                    } else if (this.clubIndex == 14) {
                        coeff = 0.4f;
                    } else if (this.clubIndex >= 5 && this.clubIndex <= 13) {
                        coeff = 0.5f;
                    }


                    this.dragForce = coeff * this.powerScale;
                    // The horizontal speed is the club range divided by 2 × dragForce / friction.
                    // dragForce already contains powerScale, so the multiplication below cancels
                    // it, and the horizontal speed works out to range × friction / (2 × coeff).
                    this.spinFactor = (this.dragForce / this.friction) * 2.0f;


                    this.ballVelocity = new float[]{directionXZ[0] * (distance / this.spinFactor), this.dragForce, directionXZ[2] * (distance / this.spinFactor)};

                    this.ballVelocity[0] *= this.powerScale;
                    this.ballVelocity[0] += this.spinRate / 50.0f;

                    this.ballVelocity[1] += this.spinRate / 50.0f;

                    this.ballVelocity[2] *= this.powerScale;
                    this.ballVelocity[2] -= this.spinRate / 50.0f;

                    byte oCellType = terrainAtPosition(this.position[0], this.position[2]);
                    // Terrain 12 halves the horizontal speed and cuts the vertical speed to 80%.
                    // Terrain 1, which includes off-grid cells, cuts only the horizontal speed to
                    // 80%.
                    if (oCellType == 12) {

                        this.ballVelocity[0] = (this.ballVelocity[0] * 50.0f) / 100.0f;
                        this.ballVelocity[1] = (this.ballVelocity[1] * 80.0f) / 100.0f;
                        this.ballVelocity[2] = (this.ballVelocity[2] * 50.0f) / 100.0f;

                    } else if (oCellType == 1) {
                        this.ballVelocity[0] = (this.ballVelocity[0] * 80.0f) / 100.0f;
                        this.ballVelocity[2] = (this.ballVelocity[2] * 80.0f) / 100.0f;
                    }

                    // The vertical speed is never below 0.06, so even heavy spin or terrain
                    // penalties leave the ball some lift.
                    this.ballVelocity[1] = Math.max(this.ballVelocity[1], 0.06f);

                }

            }


            // Every mode blocks the caller for 250 ms.
            Thread.sleep(250L);
        } catch (Exception ignored) {
        } finally {
            // The mode is recorded even if an exception was thrown, so handleInput still moves on
            // to the next step.
            this.cameraMode = mode;
        }
    }

    // bilinear height at a world point, clamped to the map
    public float sampleHeight(float wx, float wz) {
        int ix = (int) wx;
        int iz = (int) wz;
        // Fractional parts weight the four surrounding samples. For example, at (2.25, 3.5) the
        // weights are 0.375, 0.125, 0.375 and 0.125.
        float fx = wx - ix;
        float fz = wz - iz;
        try {
            int xLimit = this.heightMap.length - 1;
            int zLimit = this.heightMap[0].length - 1;

            // Indices past the far edge are clamped to the last row or column. Negative
            // coordinates throw and return 0.
            float h00 = this.heightMap[Math.min(ix, xLimit)][Math.min(iz, zLimit)];
            float h10 = this.heightMap[Math.min(ix + 1, xLimit)][Math.min(iz, zLimit)];
            float h01 = this.heightMap[Math.min(ix, xLimit)][Math.min(iz + 1, zLimit)];
            float h11 = this.heightMap[Math.min(ix + 1, xLimit)][Math.min(iz + 1, zLimit)];

            // Heights are scaled down by 11. For example, four samples of 22 give a height of 2.0.
            return (h00 * (1.0f - fx) * (1.0f - fz)
                    + h10 * fx * (1.0f - fz)
                    + h01 * (1.0f - fx) * fz
                    + h11 * fx * fz) / 11.0f;
        } catch (Exception e) {
            return 0.0f;
        }
    }

    private void resetBallToTee() {
        // The tee position comes from courseData for the current hole.
        setPlayerPosition(courseData[this.cameraIndex][0], courseData[this.cameraIndex][1]);
        this.ballVelocity = new float[]{0.0f, 0.0f, 0.0f};
        this.finishedHole = false;
        updateCamera(true);
        updatePlayerTransform();
    }

    // deletes the saved game in game modes up to 2 (outside states 11 to 14) and restarts
    private void clearSavedGame() {
        if (this.phase <= 2 && this.gameState != 11 && this.gameState != 12 && this.gameState != 13 && this.gameState != 14) {
            try {
                // Failures, such as the store not existing, are ignored.
                RecordStore.deleteRecordStore("Golf3DSaveGame");
            } catch (Exception e) {
            }
        }
        // The saved game is gone, so resuming is turned off before restarting from hole 0.
        this.canResume = false;
        updatePlayerTransform();
        this.cameraIndex = 0;

        restart2();
    }

    // advances the swing meter to its next phase
    public void handleInput() {
        if (this.viewMode == 2) {
            // The meter steps through mode 4 → 0 → 1 → 2. At mode 2 the next press launches the
            // ball through state 5 or 6.
            if (this.cameraMode == 4) {
                runPhase(0);
                return;
            } else if (this.cameraMode == 0) {
                runPhase(1);
                return;
            } else if (this.cameraMode == 1) {

                // cameraLocked stays set for the whole power reading, including the 250 ms sleep
                // in runPhase.
                this.cameraLocked = true;
                runPhase(2);
                this.cameraLocked = false;
                return;

            } else if (this.cameraMode == 2) {
                // Only states 3 and 4 can launch. At meter mode 2, any other state ignores the
                // press.
                if (this.gameState == 3) {
                    setGameState(5);
                    return;
                } else if (this.gameState == 4) {
                    setGameState(6);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }

    // entering uses a centered 176x132 viewport, leaving the full screen
    public void setAimView(boolean entering) {
        this.fastMode = entering;
        if (this.fastMode) {
            // Centres a 176 x 132 window. For example, on a 240 x 320 screen it starts at (32,
            // 94).
            int aimX = (getWidth() >> 1) - 88;
            int aimY = (getHeight() >> 1) - 66;
            int aimWidth = 176;
            int aimHeight = 132;
            this.renderer.setViewport(aimX, aimY, aimWidth, aimHeight);
            // 1.3333334 is 176 / 132.
            this.camera2.setPerspective(60.0f, 1.3333334f, 1.0f, 1000.0f);
            this.backgroundDrawn = false;
        } else {
            this.renderer.setViewport(0, 0, screenWidth, screenHeight);
            this.camera2.setPerspective(60.0f, (float) screenWidth / screenHeight, 1.0f, 1000.0f);
        }
        this.isAimViewOn = entering;
    }

    // draws one frame directly with draw layer 1
    private void renderFrame() {
        Graphics g = getGraphics();
        this.drawLayer = 1;
        render(g);
        this.drawLayer = 0;
        refresh();
    }

    // moves on to the next hole, or ends the round after the last one
    private void advanceHole() {
        try {
            // Holes run from index 0 to 17. The load thread receives the incremented index, and
            // the caller blocks until it finishes.
            if (this.cameraIndex < 17) {
                Thread t = new ActionThread(ActionThread.ACTION_SELECT, this, ++this.cameraIndex);
                t.start();
                while (t.isAlive()) {
                    try {
                        Thread.sleep(200L);
                    } catch (Exception exc) {
                    }
                }
                // Turns the view by a random amount, up to 45 degrees either way.
                this.cameraYaw += ResourceLoader.randomInt(90) - 45.0f;
                this.frameCounter = 0;
                try {
                    if (this.phase <= 2) {
                        // In phases up to 2, the save runs with gameState 0, and the state becomes
                        // 10 afterwards.
                        this.gameState = 0;
                        Thread t2 = new ActionThread(ActionThread.ACTION_PAUSE, this);
                        t2.start();
                        while (t2.isAlive()) {
                            Thread.sleep(200L);
                        }
                        this.gameState = 10;
                    }

                } catch (Exception exc2) {
                }
            } else if (this.aimLocked) {
                clearSavedGame();
            } else {
                updateAimTargets(false);
                this.aimLocked = true;
                stopAllPlayers();
                stopAllPlayers();
                if (this.phase == 0) {
                    // In phase 0 the sound depends on whether row 0 is among the best totals.
                    // Phases 1 and 2 always play sound 182.
                    if (this.isBestScore[0]) {
                        playSound(0, 182, 1, false, 99);
                    } else {
                        playSound(0, 183, 1, false, 99);
                    }

                } else if (this.phase == 1 || this.phase == 2) {
                    playSound(0, 182, 1, false, 99);
                }

            }
        } catch (Exception exc3) {
        }
    }


/*
 * Runs one golf hole on a game canvas: it moves the ball over a height map of terrain cells, aims
 * cameras from the ball toward cameraPos2, and keeps a score table with running averages saved
 * through host records. Each updatePhysics tick adds ballVelocity to position. It then either
 * handles the ball in the air (viewMode 0) or rolling, and ends in setViewMode, setGameState(9)
 * near cameraPos2, or resetPosition when the ball leaves the map. One transform, lights, is shared
 * by every mesh: updateCamera or resetCamera change it, updateNodes must then copy it out, and
 * buildHeightmap projects the terrain grid through it. Scores are kept in
 * scoreTable[holeIndex][cameraIndex], and commitStep advances holeIndex after storing each one.
 */
    public ResourceLoader host;
    /**
     * Buffer width in pixels, set by setClip; also the row stride used to index pixels.
     */
    public int frameTick;

    public Image aimImage;
    protected int barY;
    protected int barWidth;
    protected int lastSelection = -1;
    String message;
    Image iconImages[];

    /**
     * This field and canvasHeight give the projection extent only while gameState is 1; otherwise
     * getRenderSize uses the Lighting viewport.
     */
    /**
     * Size of the overview viewport; 145 by 145 gives the overview camera an aspect ratio of exactly
     * 1.0.
     */
    /**
     * Size of the projected view, used with screenWidth and screenHeight to centre and clamp the
     * offsets in updateCamera.
     */
    private int viewWidth = 145;
    /**
     * Recomputed per level from the map's aspect ratio; with screenWidth 176, 20 columns and 30 rows
     * it becomes 176 * 1.5 = 264.
     */
    private int viewHeight = 145;
    /**
     * Each cameraOffset array is an x,y pair: A places backBuffer, B centres the logo and ends the
     * dotted line, C starts that line.
     */
    protected int[] cameraOffsetA = new int[2];
    protected int[] cameraOffsetB = new int[2];
    protected int[] cameraOffsetC = new int[2];
    /**
     * drawScoreTable casts elements to String, so this must hold Strings; its size sets the score
     * table's row count.
     */
    /**
     * Element 0 is always the name read from storage key "3"; the delete branches never remove
     * index 0, and the submit on the title-229 screen overwrites it.
     */
    public Vector holeList = null;
    public boolean active3 = true;
    /**
     * In phase 2, 0 selects teamOneNames and any other value teamTwoNames; otherwise it indexes
     * playerNames directly.
     */
    public int holeIndex;
    private float aimAngle;

    /**
     * drawStreaks reads elements 0, 2 and 3, so it needs at least four.
     */
    /**
     * Rebuilt every updateCamera call as four floats with the last set to 1.
     */
    public float[] cameraRotation;

    /**
     * Half-width of the square box around cameraPos2 in which the ball may drop.
     */
    private float accel;
    private Quad3D[] actorList;

    private float[] fogSamples;

    public boolean holeDone;
    private byte[][][] normals;
    private byte[] configData;

    private float angle;

    private int elapsed;

    // Picks a score around the hole's par: -1, 0 or +1 at random, never below 2.
    private void chooseRandomStep() {
        // A roll below 2 lowers the score by one and a roll above 7 raises it by one.
        int roll = ResourceLoader.randomInt(10);
        int offset = 0;
        if (roll < 2) {
            offset = -1;
        } else if (roll > 7) {
            offset = 1;
        }
        // The label of the current hole entry picks the shift from the base: 252 adds 1, 253 adds
        // 0 and 254 subtracts 1. With base 4, label 252 and roll 9 the score is 4 + 1 + 1 = 6. If
        // no label matches, frameCounter keeps its earlier value.
        if (this.holeList.elementAt(this.holeIndex).toString().equals(getText(252))) {
            this.frameCounter = courseData[this.cameraIndex][2] + 1 + offset;
        } else if (this.holeList.elementAt(this.holeIndex).toString().equals(getText(253))) {
            this.frameCounter = courseData[this.cameraIndex][2] + offset;
        } else if (this.holeList.elementAt(this.holeIndex).toString().equals(getText(254))) {
            this.frameCounter = courseData[this.cameraIndex][2] - 1 + offset;
        }
        // With base 3, label 254 and roll 0 the result is 1, which is raised to 2 here.
        this.frameCounter = Math.max(this.frameCounter, 2);
        this.scoreTable[this.holeIndex][this.cameraIndex] = this.frameCounter;
    }

    /**
     * Stores the current count for this hole, moves to the next row and clears the counter; in
     * phases 1 and 2 it also puts the ball back on the tee.
     */
    private void commitStep() {
        if (phase == 0 || phase == 1 || phase == 2) {
            this.scoreTable[this.holeIndex][this.cameraIndex] = this.frameCounter;
            this.holeIndex++;
            this.frameCounter = 0;
            if (phase != 0) {
                resetBallToTee();
                setGameState(10);
            }
            // In phase 0 every remaining row is filled with a generated score. With 3 holes and
            // holeIndex 1 after the store, rows 1 and 2 are written, holeIndex reaches 3, and the
            // decrement leaves it at 2, the last row written.
            if (phase == 0 && this.holeIndex > 0) {
                // fill in the remaining entries with generated scores
                for (int i = 1; i < this.holeList.size(); i++) {
                    chooseRandomStep();
                    this.scoreTable[this.holeIndex][this.cameraIndex] = this.frameCounter;
                    this.holeIndex++;
                }
                this.holeIndex--;
                setGameState(10);
            }
        }
        if (phase == 5 && this.finishedHole) {
            this.cameraDist = 0.0F;
        }

        // Horizontal distance from the ball to cameraPos2, recomputed for the next shot.
        this.cameraDist = distanceXZ(this.position, this.cameraPos2);
        this.dirty = true;
        // Blocks the calling thread, checking every 200 ms, until the pause action thread has
        // finished.
        if (phase <= 2 && gameState != 10) {
            Thread th = new ActionThread(ActionThread.ACTION_PAUSE, this);
            th.start();
            while (th.isAlive()) {
                try {
                    Thread.sleep(200L);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Ends the hole: hides the hole marker, resets the club and, only for the first hole in phases
     * 0 and 1, folds the result into the saved averages before commitStep.
     */
    private void applyStepResult() {
        this.cameraDist = 0.0F;
        this.hole.setVisible(false);
        this.currentImage = this.driverIcon;
        this.finishedHole = true;
        this.clubIndex = 0;
        if (phase < 2 && holeIndex == 0) {
            // running average of the score, stored as tens, units and hundredths
            byte[] record = host.readRecord(0);
            // Record 0 holds four bytes per cameraIndex: count, tens, units and hundredths of the
            // average. With count 2 and digits 4, 5, 50 (45.5) and a score of 42, the new average
            // is (91 + 42) / 3 = 44.33.
            float avg = ((record[1 + this.cameraIndex * 4] * 10.0F + record[2 + this.cameraIndex * 4]
                    + record[3 + this.cameraIndex * 4] / 100.0F) * record[this.cameraIndex * 4] + this.frameCounter)
                    / (record[this.cameraIndex * 4] + 1);
            record[this.cameraIndex * 4]++;
            record[1 + this.cameraIndex * 4] = (byte) (int) (avg / 10.0F);
            record[2 + this.cameraIndex * 4] = (byte) ((int) avg % 10);
            // The hundredths byte takes the two decimals and then adds one if the thousandths
            // digit is 5 or more: for 44.333 it gets 33, and 3 / 10 + 0.5 truncates to 0.
            record[this.cameraIndex * 4 + 3] = (byte) (int) (avg * 100.0F % 100.0F);
            record[this.cameraIndex * 4 + 3] += (byte) (int) (avg * 1000.0F % 10.0F / 10.0F + 0.5F);
            host.writeRecord(0, record, true);

            byte[] record1 = host.readRecord(1);
            // Record 1 keeps three running averages, each as a count plus value bytes:
            // averageRating as tens and units in bytes 1 and 2, bounceTimer * 10 in byte 4 and
            // elapsed * 10 in byte 6. The pre-increments update each count before dividing.
            int avgInt = (int) ((record1[1] * 10 + record1[2]) * record1[0] + this.averageRating) / ++record1[0];
            record1[1] = (byte) (avgInt / 10);
            record1[2] = (byte) (avgInt % 10);
            record1[4] = (byte) ((record1[4] * record1[3] + this.bounceTimer * 10) / ++record1[3]);
            record1[6] = (byte) ((record1[6] * record1[5] + this.elapsed * 10) / ++record1[5]);
            host.writeRecord(1, record1, true);
        }
        commitStep();
    }

    /**
     * inStep is true while the ball is being put back, and the state returns to 2 only if it was
     * 6, 8 or 2 before.
     */
    private void resetPosition() {
        this.inStep = true;
        this.position[0] = this.ballVel[0];
        this.position[1] = this.ballVel[1];
        this.position[2] = this.ballVel[2];
        try {
            // probes the cell so that a position off the map is detected
            byte cell = this.cellTypes[(int) this.position[0]][(int) this.position[2]];
        } catch (Exception ex) {
            resetBallToTee();
        }
        this.cameraDist = distanceXZ(this.position, this.cameraPos2);
        resetCamera();
        updatePlayerTransform();
        updateCamera(true);
        // Picks a club to suit the new distance before cameraDist is zeroed for phases above 2.
        selectClubForDistance(this.cameraDist);
        if (phase > 2) {
            this.cameraDist = 0.0F;
        }
        this.dirty = true;
        this.inStep = false;
        if (gameState != 6 && gameState != 8 && gameState != 2) {
            setGameState(0);
        } else {
            setGameState(2);
        }
        if (viewMode != 2)
            setViewMode(2);
    }

    /**
     * Fills the first null slot in place and returns the same array; if there is none, it returns
     * a new array one longer. Callers must keep the returned array.
     */
    public Quad3D[] appendItem(Quad3D[] items, Quad3D item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = item;
                return items;
            }
        }
        Quad3D[] grown = new Quad3D[items.length + 1];
        System.arraycopy(items, 0, grown, 0, items.length);
        grown[grown.length - 1] = item;
        return grown;
    }

    public void updatePhysics() {
        try {
            this.position[0] += this.ballVelocity[0];
            this.position[1] += this.ballVelocity[1];
            this.position[2] += this.ballVelocity[2];
            // The ball stays only while x is in [0, width - 1) and z in [0, depth - 1); anything
            // else sends it back through resetPosition.
            if (this.position[0] >= this.heightMap.length - 1 || this.position[2] >= this.heightMap[0].length - 1
                    || this.position[0] < 0.0F || this.position[2] < 0.0F) {
                resetPosition();
                return;
            }

            updatePlayerTransform();
            // Terrain lookups use the whole-number cell under the ball; normals are indexed
            // [z][x].
            int x = (int) this.position[0];
            int y = (int) this.position[2];
            // The ball rests 0.09 above the sampled ground height.
            float surface = sampleHeight(this.position[0], this.position[2]) + 0.09F;
            if (this.viewMode == 0) {
                // ball in the air
                this.ballVelocity[1] -= this.friction;
                // cameraRotation is added as extra drift while in the air, except in states 8 and
                // 6.
                if (this.active3 && gameState != 8 && gameState != 6) {
                    this.position[0] += this.cameraRotation[0];
                    this.position[1] += this.cameraRotation[1];
                    this.position[2] += this.cameraRotation[2];
                }
                if (this.position[1] <= surface) {
                    // After the flip, the terrain decides how much upward speed is kept: type 1
                    // keeps 10%, 6 keeps 15%, 12 keeps 2%, 17 keeps none and other types keep it
                    // all. A fall at -0.5 onto type 1 bounces up at 0.05.
                    this.ballVelocity[1] *= -1.0F;
                    switch (terrainTypeAt(x, y)) {
                    case 1:
                        this.ballVelocity[1] -= this.ballVelocity[1] * 0.9F;
                        break;

                    case 6:
                        this.ballVelocity[1] -= this.ballVelocity[1] * 0.85F;
                        break;

                    default:
                        break;

                    case 12:
                        this.ballVelocity[1] -= this.ballVelocity[1] * 0.98F;
                        break;

                    case 17:
                        this.ballVelocity[1] -= this.ballVelocity[1] * 1.0F;
                        break;
                    }

                    // Types 8 to 11 keep a further 20% on top of the switch above.
                    if (terrainTypeAt(x, y) <= 11 && terrainTypeAt(x, y) >= 8) {
                        this.ballVelocity[1] -= this.ballVelocity[1] * 0.8F;
                    }

                    // A bounce of 0.01 or less ends the flight, so type 17 always lands at once.
                    if (this.ballVelocity[1] <= 0.01D) {
                        this.position[1] = surface;
                        this.ballVelocity[1] = 0.0F;
                        setViewMode(1);
                        return;
                    }
                }

            } else {
                // ball rolling on the ground
                this.position[1] = surface;
                if (Math.abs(this.position[0] - this.cameraPos2[0]) < this.accel
                        && Math.abs(this.position[2] - this.cameraPos2[2]) < this.accel) {
                    // A speed of 0.145 or more inside the box pushes the ball ±0.12 on x and the
                    // opposite on z. A slower ball drops, which hides the marker and sets state 9.
                    if ((float) Math.sqrt(this.ballVelocity[0] * this.ballVelocity[0]
                            + this.ballVelocity[1] * this.ballVelocity[1]
                            + this.ballVelocity[2] * this.ballVelocity[2]) >= 0.145F) {
                        // too fast to drop: deflect the ball off the hole
                        int sign = ResourceLoader.randomInt(2) == 0 ? -1 : 1;
                        this.ballVelocity[0] += sign * 0.12F;
                        this.ballVelocity[2] -= sign * 0.12F;
                    } else {
                        this.hole.setVisible(false);
                        refresh();
                        setGameState(9);
                        return;
                    }
                }
                // Normal bytes are scaled by 1/125 and 1/13, so a component of 125 adds about
                // 0.077 per tick toward the downhill side.
                float nx = this.normals[y][x][0] / 125.0F;
                float nz = this.normals[y][x][1] / 125.0F;
                float divisor = 13.0F;
                if (gameState == 8 || gameState == 6)
                    divisor = 13.0F;
                this.ballVelocity[0] += nx / divisor;
                this.ballVelocity[2] += nz / divisor;
                float damping;
                float damping2;
                // Each terrain removes damping times a factor of the horizontal speed per tick. On
                // type 1 with damping 0.6, 54% is removed and 46% kept.
                if (gameState == 8 || gameState == 6) {
                    damping = 0.2F;
                    damping2 = 0.7F;
                } else {
                    damping = 0.6F;
                    damping2 = 0.8F;
                }
                switch (terrainTypeAt(x, y)) {
                case 1:
                    this.ballVelocity[0] -= this.ballVelocity[0] * damping * 0.9F;
                    this.ballVelocity[2] -= this.ballVelocity[2] * damping * 0.9F;
                    break;

                case 6:
                    this.ballVelocity[0] -= this.ballVelocity[0] * damping * 0.85F;
                    this.ballVelocity[2] -= this.ballVelocity[2] * damping * 0.85F;
                    break;

                default:
                    break;

                case 12:
                    this.ballVelocity[0] -= this.ballVelocity[0] * damping * 0.98F;
                    this.ballVelocity[2] -= this.ballVelocity[2] * damping * 0.98F;
                    break;

                case 17:
                    this.ballVelocity[0] -= this.ballVelocity[0] * damping * 1.0F;
                    this.ballVelocity[2] -= this.ballVelocity[2] * damping * 1.0F;
                    // Type 17 stops the ball, plays a sound, sets isGameOver and puts the ball
                    // back.
                    playSound(0, 187, 1, false, 99);
                    this.isGameOver = true;
                    resetPosition();
                    return;
                }

                // Types 7 to 11 remove another damping * damping2 share, 0.6 * 0.8 = 48% outside
                // states 8 and 6.
                if (terrainTypeAt(x, y) <= 11 && terrainTypeAt(x, y) >= 7) {
                    this.ballVelocity[0] -= this.ballVelocity[0] * damping * damping2;
                    this.ballVelocity[2] -= this.ballVelocity[2] * damping * damping2;
                }
                // The ball comes to rest only when both horizontal components are within 0.01.
                if (Math.abs(this.ballVelocity[0]) <= 0.01D && Math.abs(this.ballVelocity[2]) <= 0.01D) {
                    this.position[1] = surface;
                    setViewMode(2);
                }
            }
        } catch (Exception ex) {
        }
    }

    public void saveState(boolean save) {
        if (save) {
            // configData becomes the same array as digits, and its first four bytes go to record
            // 3. clearSavedGame runs whether or not this branch did.
            this.configData = this.digits;
            host.writeRecord(3, new byte[] { this.configData[0], this.configData[1], this.configData[2],
                    this.configData[3] }, true);
        }
        clearSavedGame();
    }

    /**
     * States 11 to 14 save, state 1 toggles the setting, and every other state is handled like key
     * 32768.
     */
    public void onActionKey() {
        if (gameState != 11 && gameState != 12 && gameState != 13 && gameState != 14) {
            if (gameState == 1) {
                toggleSetting();
            } else
                handleKey2(32768);
        } else {
            saveState(true);
        }
    }

    /**
     * Key 32768 toggles the setting only when cameraMode is 4, or saves in states 11 to 14. Key
     * 16384 changes to state 8 before phase 3 (not in states 11 to 14), or clears the saved game
     * from phase 3 on. Other keys do nothing.
     */
    public void handleKey2(int key) {
        if (key == 32768) {
            if (gameState != 11 && gameState != 12 && gameState != 13 && gameState != 14) {
                if (this.cameraMode == 4)
                    toggleSetting();
            } else {
                saveState(true);
            }
        } else if (key == 16384) {
            if (this.phase < 3) {
                if (gameState != 11 && gameState != 12 && gameState != 13 && gameState != 14) {
                    changeState(8);
                }
            } else
                clearSavedGame();
        }
    }

    /**
     * Rotates the offset (4, 2, 0) about Y by angle and places cameraWide that far from
     * cameraPos2; with angle 0 it sits at cameraPos2 + (4, 2, 0). Its negated translation is the
     * direction that pickIndex uses to choose lightIndex.
     */
    private void setupLighting() {
        AffineMatrix matrix = new AffineMatrix();
        matrix.rotate(this.angle, 0.0F, 1.0F, 0.0F);
        float[] def = { 4.0F, 2.0F, 0.0F, 0.0F };
        matrix.transformVector(def);
        this.cameraWide.rotation.setIdentity();
        this.cameraWide.setPosition(def[0] + this.cameraPos2[0], def[1] + this.cameraPos2[1],
                def[2] + this.cameraPos2[2]);
        this.cameraWide.attachTo(this.ballModel);
        float[] lightDir = new float[3];
        this.cameraWide.getTranslation(lightDir);
        lightDir[0] *= -1.0F;
        lightDir[1] *= -1.0F;
        lightDir[2] *= -1.0F;
        this.lightIndex = Lighting.pickIndex(this.actorList, this.cameraPos, lightDir);
    }

    private void updateCamera(boolean updatePath) {
        AffineMatrix matrix = new AffineMatrix();
        // The aim point is built by moving to the ball, turning by heading (negated and raised to
        // aimAngle + 1 in state 2) and stepping clubDistance / 20 along the ball-to-target
        // direction. Transforming the origin (w = 1) leaves that point in direction.
        float[] dir = directionXZ(this.position, this.cameraPos2);
        if (gameState == 2) {
            matrix.translate(this.position[0], this.aimAngle + 1.0F, this.position[2]);
            matrix.rotate(-this.heading, 0.0F, 1.0F, 0.0F);
        } else {
            matrix.translate(this.position[0], 0.0F, this.position[2]);
            matrix.rotate(this.heading, 0.0F, 1.0F, 0.0F);
        }
        matrix.translate(dir[0] * (this.clubDistances[this.clubIndex] / 20.0F), 0.0F,
                dir[2] * (this.clubDistances[this.clubIndex] / 20.0F));
        this.direction[0] = 0.0F;
        this.direction[1] = 0.0F;
        this.direction[2] = 0.0F;
        this.direction[3] = 1.0F;
        matrix.transformVector(this.direction);

        float[] facing = directionXZ(this.position, this.direction);
        if (gameState != 2) {
            // In state 1, camera3 projects the aim point, the ball and a point shotTimer * 0.5
            // ahead along facing. A is the top-left corner of the view on screen, and B and C are
            // screen points measured from it.
            if (gameState == 1) {
                float[] centerH = { this.position[0], this.fogSamples[this.cameraIndex], this.position[2], 1.0F };
                int[] pConstCameraTarget = projectPoint(this.direction, centerH, this.camera3);
                int[] pPosition = projectPoint(this.position, this.ambient, this.camera3);
                int[] pHuman = projectPoint(
                        new float[] {
                                this.position[0] + this.shotTimer * facing[0] * 0.5F,
                                this.position[1],
                                this.position[2] + this.shotTimer * facing[2] * 0.5F },
                        centerH, this.camera3);
                // holeDone is true only while the offsets below are being rewritten.
                this.holeDone = true;
                this.cameraOffsetA[0] = -((this.viewWidth - screenWidth >> 1)
                        + (pPosition[0] - (this.viewWidth >> 1))
                        - ((this.viewWidth >> 1) - pConstCameraTarget[0])
                        - (pHuman[0] - (this.viewWidth >> 1)));
                this.cameraOffsetA[1] = -((this.viewHeight - screenHeight >> 1)
                        + (pPosition[1] - (this.viewHeight >> 1))
                        - ((this.viewHeight >> 1) - pConstCameraTarget[1])
                        - (pHuman[1] - (this.viewHeight >> 1)));
                this.cameraOffsetB[0] = (screenWidth >> 1) + (pHuman[0] - (this.viewWidth >> 1));
                this.cameraOffsetB[1] = (screenHeight >> 1) + (pHuman[1] - (this.viewHeight >> 1));
                this.cameraOffsetC[0] = (screenWidth >> 1) + ((this.viewWidth >> 1) - pConstCameraTarget[0])
                        + (pHuman[0] - (this.viewWidth >> 1));
                this.cameraOffsetC[1] = (screenHeight >> 1) + ((this.viewHeight >> 1) - pConstCameraTarget[1])
                        + (pHuman[1] - (this.viewHeight >> 1));
                // keep the view inside the screen
                if (this.cameraOffsetA[0] > 0) {
                    this.cameraOffsetB[0] -= this.cameraOffsetA[0];
                    this.cameraOffsetC[0] -= this.cameraOffsetA[0];
                    this.cameraOffsetA[0] = 0;
                } else if (this.cameraOffsetA[0] < screenWidth - this.viewWidth) {
                    this.cameraOffsetB[0] += screenWidth - this.viewWidth - this.cameraOffsetA[0];
                    this.cameraOffsetC[0] += screenWidth - this.viewWidth - this.cameraOffsetA[0];
                    this.cameraOffsetA[0] = screenWidth - this.viewWidth;
                }
                if (this.cameraOffsetA[1] > 0) {
                    this.cameraOffsetB[1] -= this.cameraOffsetA[1];
                    this.cameraOffsetC[1] -= this.cameraOffsetA[1];
                    this.cameraOffsetA[1] = 0;
                } else if (this.cameraOffsetA[1] < screenHeight - this.viewHeight) {
                    this.cameraOffsetB[1] += screenHeight - this.viewHeight - this.cameraOffsetA[1];
                    this.cameraOffsetC[1] += screenHeight - this.viewHeight - this.cameraOffsetA[1];
                    this.cameraOffsetA[1] = screenHeight - this.viewHeight;
                }
                this.holeDone = false;
                this.active2 = true;
            }
            if (updatePath) {
                this.cameraPath = new float[4];
                // aimLayer first stands 2 * cameraDistance behind the ball, 0.4 above the ground,
                // and looks at the aim point. It is then slid 0.35 sideways and raised to 0.75.
                this.cameraPath[0] = this.position[0] - facing[0] * this.cameraDistance * 2.0F;
                this.cameraPath[2] = this.position[2] - facing[2] * this.cameraDistance * 2.0F;
                float gx = this.cameraPath[0];
                float gz = this.cameraPath[2];
                this.cameraPath[1] = sampleHeight(gx, gz) + 0.4F;
                this.aimLayer.setPosition(this.cameraPath[0], this.cameraPath[1], this.cameraPath[2]);
                this.aimLayer.lookAt(this.cameraPath, this.direction, new float[] { 0.0F, 1.0F, 0.0F });
                // right side of the player
                float[] side = cross(facing, new float[] { 0.0F, 1.0F, 0.0F });
                // cameraPos, where camera4 is placed, sits 0.45 to the side of the ball at ground
                // height.
                this.cameraPos[0] = this.position[0] - side[0] * 0.45F;
                this.cameraPos[2] = this.position[2] - side[2] * 0.45F;
                this.cameraPos[1] = sampleHeight(this.cameraPos[0], this.cameraPos[2]);
                this.cameraPath[0] = this.cameraPath[0] - side[0] * 0.35F;
                this.cameraPath[2] = this.cameraPath[2] - side[2] * 0.35F;
                this.cameraPath[1] = sampleHeight(this.cameraPath[0], this.cameraPath[2]) + 0.75F;
                this.aimLayer.setPosition(this.cameraPath[0], this.cameraPath[1], this.cameraPath[2]);
                this.camera4.move(this.cameraPos[0], this.cameraPos[1], this.cameraPos[2]);
                float[] viewVec = new float[3];
                this.aimLayer.getTranslation(viewVec);
                viewVec[0] *= -1.0F;
                viewVec[1] *= -1.0F;
                viewVec[2] *= -1.0F;
                // lightIndex is chosen from the negated aimLayer translation, as in setupLighting.
                if (this.actorList != null) {
                    this.lightIndex = Lighting.pickIndex(this.actorList, this.cameraPos, viewVec);
                }
            }
        } else {
            // In state 2 the world is turned about the ball's vertical axis. Cos and sin come from
            // the ball-to-target offsets, and rotDeg names the quadrant. Ball (0, 0) and target
            // (3, 4) give cos 0.8, sin 0.6 and rotDeg 0. When the ball sits exactly on cameraPos2
            // no branch matches, and cos and sin stay 0.
            float dx = Math.abs(this.cameraPos2[0] - this.position[0]);
            float dz = Math.abs(this.cameraPos2[2] - this.position[2]);
            float dist = (float) Math.sqrt(dx * dx + dz * dz);
            float cos = 0.0F;
            float sin = 0.0F;
            float rotDeg = 0.0F;
            if (this.position[0] <= this.cameraPos2[0] && this.position[2] < this.cameraPos2[2]) {
                cos = dz / dist;
                sin = dx / dist;
            } else if (this.position[0] < this.cameraPos2[0] && this.position[2] >= this.cameraPos2[2]) {
                cos = dx / dist;
                sin = dz / dist;
                rotDeg = 90.0F;
            } else if (this.position[0] >= this.cameraPos2[0] && this.position[2] > this.cameraPos2[2]) {
                cos = dz / dist;
                sin = dx / dist;
                rotDeg = 180.0F;
            } else if (this.position[0] > this.cameraPos2[0] && this.position[2] <= this.cameraPos2[2]) {
                cos = dx / dist;
                sin = dz / dist;
                rotDeg = 270.0F;
            }

            float rotVals[] = {
                    cos, 0.0F, -sin, 0.0F,
                    0.0F, 1.0F, 0.0F, 0.0F,
                    sin, 0.0F, cos, 0.0F,
                    0.0F, 0.0F, 0.0F, 1.0F
            };
            AffineMatrix rotMatrix = new AffineMatrix();
            rotMatrix.setMatrix(rotVals);

            // Move to the ball, apply the quadrant rotation, undo rotDeg, add 180 + heading, then
            // move back, so the ball stays fixed while everything else turns.
            AffineMatrix world = new AffineMatrix();
            world.translate(this.position[0], 0.0F, this.position[2]);
            world.multiply(rotMatrix);
            world.rotate(-rotDeg, 0.0F, 1.0F, 0.0F);
            world.rotate(180.0F + this.heading, 0.0F, 1.0F, 0.0F);
            world.translate(-this.position[0], 0.0F, -this.position[2]);
            // The new transform must reach the meshes through updateNodes before updateCamera3
            // runs.
            this.lights.copyFrom(world);
            updateNodes();
            updateCamera3();
        }
    }

    /**
     * Copies lights into every chunk and bumper transform; a null array is skipped. Call it after
     * every change to lights.
     */
    public void updateNodes() {
        if (chunkMeshes != null) {
            for (int i = 0; i < chunkMeshes.length; i++) {
                chunkMeshes[i].transform.copyFrom(this.lights);
            }
        }
        if (bumpers != null) {
            for (int i = 0; i < bumpers.length; i++) {
                bumpers[i].transform.copyFrom(this.lights);
            }
        }
    }

    /**
     * Clears heading and the world turn, then pushes the identity to all meshes.
     */
    public void resetCamera() {
        this.heading = 0.0F;
        this.lights.setIdentity();
        updateNodes();
    }

    // projects every grid point of the terrain to screen coordinates
    private void buildHeightmap() {
        try {
            for (int i = 0; i < this.gridPoints.length; i++)
                for (int j = 0; j < this.gridPoints[0].length; j++) {
                    // Grid cell (i, j) stands for world x = i + bounds[0] and z = j + bounds[1],
                    // with y taken from sampleHeight. It is turned by lights and projected through
                    // camera2 and cameraTarget.
                    float[] p = {
                            i + this.bounds[0],
                            0.0F,
                            j + this.bounds[1]
                    };
                    p[1] = sampleHeight(p[0], p[2]);
                    this.lights.transformVector(p);
                    this.gridPoints[i][j] = projectPoint(p, this.cameraTarget, this.camera2);
                }
            // forceUpdate is set only when every grid point was projected; an exception leaves it
            // unchanged and the grid partly updated.
            this.forceUpdate = true;
        } catch (Exception ex) {
        }
    }


/*
 * Drives a 3D golf game on a MIDP GameCanvas. It covers key handling, the colour editor, drawing
 * the scene and saving or restoring a session. handleKey sends each key code to a branch chosen by
 * gameState. Those branches change shared fields (heading, cameraDistance, clubIndex, aimIndex,
 * digits) and then call updateCamera, setGameState or rebuildPalette, which read those fields
 * back. renderScene draws everything through the Lighting renderer in a fixed layer order and
 * rebuilds the renderer when a frame throws. saveGame and loadGame write and read one record-store
 * record in the same field order, so the two methods must change together.
 */
	public Image background;
	/**
	 * The value 7 is special in handleCommand, where it stops menuCommand from opening the exit
	 * form; it is copied into previousScreen when that form opens.
	 */
	// Estado do jogo
	/**
	 * Starts at 7 until something else assigns it.
	 */
	int screenState = 7;
	int hudY;
	/**
	 * Mask of keys currently held: keyPressed sets the key's bits, keyReleased clears them,
	 * getKeysHeld returns it.
	 */
	protected long startTime;
	Form form;
	/**
	 * Holds the buildMenu id of the list a text-entry or detail screen goes back to: 4 for
	 * holeList, 8 for firstGroupNames, 9 for deletedNames, or -1 when there is no list and the
	 * game goes to state 14 instead.
	 */
	private int menuCursor = 0;
	/**
	 * Holds six packed 0xRRGGBB colours. They are indexed by the values 0..5 that cycleForward and
	 * cycleBackward produce, which is why the counter wraps at 5.
	 */
	int[] playerColors = { 16711680, 65280, 255, 16750848, 16776960, 16777215 };
	public static boolean showFps = false;
	/**
	 * In phase 2 each team vector needs at least two names, picked by frameCounter parity.
	 */
	public Vector firstGroupNames = null;
	public Vector deletedNames = null;
	public static boolean loaded2 = false;
	private final float ballRadius = 5.5F;
	public final float maxFps = 60.0F;
	public float speed = 3.0F;
	/**
	 * Ball position x, y, z. x and z, truncated to int, also index cellTypes and heightMap.
	 */
	public float[] position = new float[3];
	/**
	 * runPhase(3) copies the launch position into this array. updateShot measures the shot from
	 * it.
	 */
	/**
	 * Position that resetPosition puts the ball back to.
	 */
	private float[] ballVel = new float[3];
	private float[] cameraPos = new float[3];
	public float[] direction = new float[4];
	/**
	 * Reference point that updateShot measures distances to and that random positions are chosen
	 * around.
	 */
	/**
	 * Target point: distances, the aim direction and the capture box around the cup are all
	 * measured against it.
	 */
	/**
	 * Holds x, terrain height and z of the start point taken from cursorPos2, followed by 1.
	 */
	public float[] cameraPos2 = new float[3];
	private Quad3D[] labelModels;
	private final float lookFov = 60.0F;
	private float[] ambient = new float[4];
	public float[] cameraPath = new float[4];
	public float[] cameraTarget = new float[4];
	/**
	 * Each row needs at least four ints: [0] is the streak row's y and [3] a horizontal offset
	 * that drawStreaks advances every frame.
	 */
	/**
	 * Each row needs at least four ints: [0] horizontal position, [1] milliseconds since the last
	 * move, [2] a random value, [3] a value set to 5 at start and 50 after wrapping.
	 */
	public int[][] markerPoints = new int[6][4];
	public Image ballImage;
	/**
	 * Holds the first three settings bytes that the current layers and texture were built from, so
	 * unchanged settings skip the reload.
	 */
	private byte[] lastConfig = new byte[3];
	/**
	 * drawStatusBar clears this; drawScene redraws the status bar only while it is set.
	 */
	public boolean dirty = true;
	/**
	 * Changed in 0.05 steps in state 0. Decrements stop once the value is no longer above 0.1 and
	 * increments stop once it reaches 1.5, so from 1.0 it can fall to about 0.1 or rise to about
	 * 1.5.
	 */
	private float cameraDistance = 1.0F;
	/**
	 * Read as [0], [1] minimum and [2], [3] maximum cell indices when state 2 sizes gridPoints.
	 */
	/**
	 * After loadChunks this holds the min column, min row, max column and max row of all cells of type
	 * 11.
	 */
	public int[] bounds = new int[4];
	public boolean suspended = false;
	public Image sparkImage;
	/**
	 * One flag per scoreTable row. It is true for every row tied at the lowest total.
	 */
	/**
	 * One flag per player: flagged names are drawn red on the score table and listed under text
	 * 249 while aimLocked.
	 */
	public boolean[] isBestScore = new boolean[4];
	private int hintTimer = 0;
	boolean inTransition = false;
	/**
	 * Starts at -1, so initAssets passes 0 to isOptionOn unless this field was changed first.
	 */
	public int penaltyStrokes = -1;
	public boolean busy = false;
	private Vector levelChoices = null;
	public boolean active2 = true;
	/**
	 * World transform shared by all chunk and bumper meshes through updateNodes.
	 */
	/**
	 * Applied to the hole and target positions, and in drawScene to the ball, before they go to
	 * projectPoint.
	 */
	public AffineMatrix lights = new AffineMatrix();
	private int lightIndex = -1;
	public float fps = 1.0F;
	public boolean drawShadow = true;
	public Image background2 = null;
	private boolean canPaint = false;
	private Font hudFont;

	/**
	 * Chooses a branch by gameState (and isAimMode) and acts on a single key code. Everything runs
	 * inside one try that swallows all exceptions, so a null field or an interrupted sleep ends
	 * the key press silently.
	 */
	private void handleKey(int keyCode) {
		try {
			// In state 10 only key 32 or 1048576 counts. The hole advances when the cursor has run
			// past the end of holeList or stage is 0; the state then drops back to 0 unless aim is
			// locked.
			if (gameState == 10 && (keyCode == 32 || keyCode == 1048576)) {
				if (holeIndex >= holeList.size() || phase == 0) {
					updateAimTargets(false);
					advanceHole();
				}

				if (!aimLocked)
					setGameState(0);
				drawLayer = 0;

				return;
			} else if (isAimMode
					&& (gameState < 11 || gameState > 14)) {

				switch (keyCode) {

				case 1:
					if (gameState != 10) {
						updateAimTargets(!isAimMode);
						if (gameState != 2)
							camera4.setVisible(!isAimMode);
					}
					break;

				case 65536:
					decrementView();
					break;

				case 131072:
					incrementView();
					break;

				case 262144:
					incrementView();
					break;

				case 524288:
					decrementView();
					break;

				}

			} else if (gameState == 1) {

				switch (keyCode) {
				case 1:
					updateAimTargets(!isAimMode);
					camera4.setVisible(!isAimMode);
					break;
				case 32:
					toggleSetting();
					break;
				case 128:
					nextItem();
					break;
				case 512:
					prevItem();
					break;
				case 65536:
					heading += 5;
					updateCamera(false);
					break;
				case 131072:
					heading -= 5;
					updateCamera(false);
					break;
				case 262144:
					shotTimer--;
					updateCamera(false);
					break;
				case 524288:
					shotTimer++;
					updateCamera(false);
					break;
				}

			} else if (gameState == 2) {
				switch (keyCode) {

				case 1:
					if (updateAimTargets(!isAimMode)) {
						camera4.setVisible(!isAimMode);
					}
					break;

				case 32:
					// The same four-part swing condition appears in states 0, 2 and 3/4; change
					// all copies together. Modes 0 and 4 accept the key at once, mode 1 needs
					// sequence step above 4, and mode 2 needs sequence 1 at step above 11.
					if (cameraMode == 0
							|| (cameraMode == 1 && course.getSequenceStep() > 4)
							|| cameraMode == 4
							|| (course.getSequence() == 1 && cameraMode == 2 && course
									.getSequenceStep() > 11)) {
						setGameState(4);
					}
					break;

				case 65536:
					heading -= 2.5f;
					updateCamera(true);
					buildHeightmap();
					dirty = true;
					break;

				case 131072:
					heading += 2.5f;
					updateCamera(true);
					buildHeightmap();
					dirty = true;
					break;

				}

			} else if (gameState == 0) {

				switch (keyCode) {
				case 1:
					updateAimTargets(!isAimMode);
					camera4.setVisible(!isAimMode);
					break;
				case 32:
					if (cameraMode == 0
							|| (cameraMode == 1 && course.getSequenceStep() > 4)
							|| cameraMode == 4
							|| (course.getSequence() == 1 && cameraMode == 2 && course
									.getSequenceStep() > 11)) {
						setGameState(3);
					}
					break;
				case 128:
					nextItem();
					break;
				case 512:
					prevItem();
					break;
				case 65536:
					heading += 5;
					updateCamera(true);
					break;
				case 131072:
					heading -= 5;
					updateCamera(true);
					break;
				case 262144:
					cameraDistance -= cameraDistance > 0.1F ? 0.05F : 0.0F;
					updateCamera(true);
					break;
				case 524288:
					cameraDistance += cameraDistance < 1.5F ? 0.05F : 0.0F;
					updateCamera(true);
					break;

				}

			} else if (gameState == 3 || gameState == 4) {
				// During states 3 and 4 only key 32 does anything, and it is gated by the same
				// swing condition.
				if (keyCode == 32
						&& (cameraMode == 0
								|| (cameraMode == 1 && course.getSequenceStep() > 4)
								|| cameraMode == 4
								|| (course.getSequence() == 1 && cameraMode == 2 && course
										.getSequenceStep() > 11))) {
					handleInput();
				}

			} else if (gameState == 11) {
				switch (keyCode) {

				case 65536:
					// cycleBackward and cycleForward share counter2, so switching from digits[1]
					// to digits[2] continues from the last counter value, not from the digit being
					// edited.
					digits[1] = (byte) cycleBackward();
					rebuildPalette(digits[0], digits[1], digits[2]);
					break;

				case 131072:
					digits[1] = (byte) cycleForward();
					rebuildPalette(digits[0], digits[1], digits[2]);
					break;

				case 262144:
					setGameState(14);
					break;

				case 524288:
					setGameState(12);
					break;

				}

				// The 250 ms sleep slows repeated key handling while editing colours.
				Thread.sleep(250);
			} else if (gameState == 12) {
				switch (keyCode) {

				case 65536:
					digits[2] = (byte) cycleBackward();
					rebuildPalette(digits[0], digits[1], digits[2]);
					break;

				case 131072:
					digits[2] = (byte) cycleForward();
					rebuildPalette(digits[0], digits[1], digits[2]);
					break;

				case 262144:
					setGameState(11);
					break;

				case 524288:
					setGameState(13);
					break;

				}

				Thread.sleep(250);

			} else if (gameState == 13) {
				switch (keyCode) {

				case 65536:
				case 131072:
					digits[0] = (byte) (digits[0] == 1 ? 0 : 1);
					rebuildPalette(digits[0], digits[1], digits[2]);
					break;

				case 262144:
					setGameState(12);
					break;

				case 524288:
					setGameState(14);
					break;

				}

				Thread.sleep(250);
			} else if (gameState == 14) {
				switch (keyCode) {

				case 65536:
				case 131072:
					// Leaves the editor. It resets menuCursor to -1, switches to state 1 and
					// builds menu 7 with host string "3".
					menuCursor = -1;
					changeState(1);
					buildMenu(7, host.readString("3"));
					break;

				case 262144:
					setGameState(13);
					break;

				case 524288:
					setGameState(11);
					break;

				}

			}

		} catch (Exception e) {

		}

	}

	/**
	 * Fills two colour ramps from playerColors. Entry n goes into slots 1..6, each lowered by 15
	 * in HSV value; for example value V gives V, V-15, ..., V-75. Entry n2 goes into slots 21..28,
	 * each lowered by 10, and the ninth shade goes into slot 29. The ball image is rebuilt only in
	 * states 11 to 13, from resource 96 when r is 1 and 144 otherwise. If createImage throws, the
	 * previous ballImage stays.
	 */
	private void rebuildPalette(int r, int n, int n2) {
		Object object = null;
		int n3 = this.playerColors[n];
		for (int i = 0; i < 6; ++i) {
			palette[1 + i] = n3;
			int[] objectArray = PngImage.rgbToHsv(n3);
			n3 = PngImage.hsvToRgb(objectArray[0], objectArray[1],
					objectArray[2] - 15);
		}
		int n4 = this.playerColors[n2];
		for (int i = 0; i < 8; ++i) {
			palette[21 + i] = n4;
			int[] objectArray = PngImage.rgbToHsv(n4);
			n4 = PngImage.hsvToRgb(objectArray[0], objectArray[1],
					objectArray[2] - 10);
		}
		palette[29] = n4;

		if (gameState >= 11 && gameState <= 13) {

			try {
				if (r == 1)
					ballImage = PngImage.createImage(96, palette, true);
				else
					ballImage = PngImage.createImage(144, palette, true);
			} catch (Exception object2) {
			}
		}

	}

	/**
	 * Steps counter2 down with wraparound; for example 0 becomes 5.
	 */
	public int cycleBackward() {
		if (counter2 > 0)
			--counter2;
		else
			counter2 = 5;
		return counter2;
	}

	/**
	 * Steps counter2 up with wraparound; for example 5 becomes 0.
	 */
	public int cycleForward() {
		if (counter2 < 5)
			++counter2;
		else
			counter2 = 0;
		return counter2;
	}

	/**
	 * Rotates aimIndex through 0..3; for example 0 becomes 3.
	 */
	public void decrementView() {
		if (aimIndex > 0)
			--aimIndex;
		else
			aimIndex = 3;
	}

	public void incrementView() {
		if (aimIndex < 3)
			++aimIndex;
		else
			aimIndex = 0;
	}

	/**
	 * Moves clubIndex down inside a range chosen by stage. Stage 3 pins it to 0, stage 4 wraps
	 * within 5..13 (5 becomes 13), and other stages wrap within 0..15 (0 becomes 15). currentImage
	 * changes only when the new index is 4, 13, 15 or 16; otherwise the previous icon stays.
	 */
	public void prevItem() {
		if (phase == 3)
			clubIndex = 0;
		else if (phase == 4) {

			if (clubIndex > 5)
				--clubIndex;
			else
				clubIndex = 13;

			updateCamera(false);

		} else {
			if (clubIndex > 0)
				--clubIndex;
			else
				clubIndex = 15;

			updateCamera(false);
		}

		if (clubIndex == 4)
			currentImage = driverIcon;
		else if (clubIndex == 13)
			currentImage = iconFairway;
		else if (clubIndex == 15)
			currentImage = iconRough;
		else if (clubIndex == 16)
			currentImage = iconFlag;
		dirty = true;
	}

	/**
	 * Moves clubIndex up with the same ranges as prevItem: stage 4 wraps 13 to 5 and other stages
	 * wrap 15 to 0. Here the icon switches at indices 0, 5, 14 and 16, which differ from the ones
	 * prevItem checks.
	 */
	public void nextItem() {
		if (phase == 3)
			clubIndex = 0;
		else if (phase == 4) {

			if (clubIndex < 13)
				++clubIndex;
			else
				clubIndex = 5;
			updateCamera(false);
		} else {
			if (clubIndex < 15)
				++clubIndex;
			else
				clubIndex = 0;
			updateCamera(false);
		}

		if (clubIndex == 0)
			currentImage = driverIcon;
		else if (clubIndex == 5)
			currentImage = iconFairway;
		else if (clubIndex == 14)
			currentImage = iconRough;
		else if (clubIndex == 16)
			currentImage = iconFlag;
		dirty = true;
	}

	private int[] getRenderSize() {
		if (gameState == 1)
			return new int[] { viewWidth, viewHeight };
		else
			return new int[] { Lighting.viewWidth, Lighting.viewHeight };
	}

	/**
	 * Projects a world point to screen pixels. The point gets w = 1 and is passed with the camera
	 * position to Vec3.subtractFrom, then goes through the world and projection matrices. vec is
	 * read back after each transform, so the code relies on transformVector writing into the array
	 * it receives. The view-space z is kept before projection and used as the divisor, with y
	 * negated. When that z is exactly 0 the method returns {-1, -1}.
	 */
	public int[] projectPoint(float[] v, float[] camera4Pos, Camera cam) {
		int[] res = new int[] { -1, -1 };
		float[] w = { v[0], v[1], v[2], 1 };
		Vec3.subtractFrom(w, camera4Pos);
		float[] vec = w;
		cam.getWorldMatrix().transformVector(vec);
		float tz = vec[2];
		cam.getProjection().transformVector(vec);
		if (tz == 0)
			return res;

		vec[0] /= tz;
		vec[1] /= -tz;

		int[] extent = getRenderSize();
		// Maps normalised -1..1 onto 1..extent+1. For example, with width 176 an x of 0 gives 1 +
		// 1 * 88 = 89.
		res[0] = (int) (1 + (vec[0] + 1.0f) * (extent[0] * 0.5f));
		res[1] = (int) (1 + (vec[1] + 1.0f) * (extent[1] * 0.5f));
		return res;
	}

	/**
	 * Draws one frame in a fixed layer order: sky and ground, bumpers, chunk meshes, ball, the
	 * first batch of lights, the hole, then camera4. flush calls between layers separate the
	 * batches, and state 10, clearing and viewMode 1 add extra flushes. Nothing is drawn until
	 * canPaint is set. The i argument counts rebuild attempts.
	 */
	protected synchronized void renderScene(Graphics g, int i) {
		if (!canPaint) {
			return;
		}

		try {
			renderer.clear(g);
			renderer.drawSky(g);
			renderer.drawGround(g);
			if (bumpers != null)
				renderer.addMeshes(bumpers);
			renderer.flush();
			renderer.addMeshes(chunkMeshes);
			if (gameState == 10 || clearing)
				renderer.flush();
			renderer.drawQuad(ballModel);

			// When lightIndex is set, lights 0..lightIndex are drawn before the hole. The
			// remainder is drawn after camera4, and only when drawShadow is true. With -1 the
			// whole list is drawn at once. clearing swaps labelModels in for actorList.
			if (lightIndex > -1)
				renderer.drawLights(clearing ? labelModels : actorList,
						0, lightIndex, lights);
			else
				renderer.drawLights(clearing ? labelModels : actorList,
						lights);

			if (viewMode == 1)
				renderer.flush();
			renderer.drawQuad(hole);
			renderer.flush();
			renderer.drawQuad(camera4);

			if (drawShadow && lightIndex > -1)
				renderer.drawLights(clearing ? labelModels : actorList,
						lightIndex, actorList.length, lights);

			renderer.endFrame();
		} catch (Exception e) {
			// Rebuild the renderer and retry, at most four times
			if (i < 4) {
				int xpos = Lighting.xpos;
				int ypos = Lighting.ypos;
				int width = Lighting.viewWidth;
				int height = Lighting.viewHeight;
				Camera cam = renderer.getCamera();
				renderer.endFrame();
				renderer = null;
				renderer = new Lighting(getWidth(), getHeight());
				renderer.setViewport(xpos, ypos, width, height);
				renderer.setCamera(cam);
				if (hardMode) {
					// In hard mode the clear colour is 6724044 with its HSV value lowered by 65,
					// but never below 1.
					int[] hsv = PngImage.rgbToHsv(6724044);
					renderer.setClearColor(PngImage.hsvToRgb(hsv[0], hsv[1],
							Math.max(1, hsv[2] - 65)));
				} else {
					renderer.setClearColor(6724044);
				}
				i++;
				renderScene(g, i);
			}
		}
	}

	/**
	 * forceUpdate is true only for the duration of this refresh call.
	 */
	public void refresh2() {
		forceUpdate = true;
		refresh();
		forceUpdate = false;
	}

	/**
	 * Action 2 sets cameraIndex to 16. In stages 1 and 2 it also moves the cursor to the last
	 * hole, or to 0 when the list is empty, before applying the step result.
	 */
	public void onMenuAction(int i) {
		if (i == 0)
			applyStepResult();
		else if (i == 1)
			showFps = !showFps;
		else if (i == 2) {
			cameraIndex = 16;
			if (phase == 1 || phase == 2)
				holeIndex = Math.max(0, holeList.size() - 1);
			applyStepResult();
		}

	}

	/**
	 * Writes a presence flag, then a one-byte count, then for each string a one-byte length
	 * followed by two bytes per char. readStringList reads bytes as signed, so a count or length
	 * of 128 or more reads back negative and its loop is skipped. Keep lists and names under 128.
	 */
	private void writeStringList(DataOutputStream outputStream, Vector strings) {
		try {
			if (strings != null) {
				outputStream.writeBoolean(true);
				int n = strings.size();
				outputStream.writeByte(strings.size());
				for (int i = 0; i < n; ++i) {
					String string = (String) strings.elementAt(i);
					outputStream.writeByte(string.length());
					outputStream.writeChars(string);
				}
			} else
				outputStream.writeBoolean(false);
		} catch (Exception e) {
		}

	}

	/**
	 * n is only the initial Vector capacity. Any read failure returns null rather than a partial
	 * list, and a false presence flag also yields null.
	 */
	private Vector readStringList(DataInputStream dataInputStream, int n) {
		Vector vector = null;
		try {
			if (dataInputStream.readBoolean()) {
				vector = new Vector(n);
				byte b = dataInputStream.readByte();
				for (int i = 0; i < b; ++i) {
					byte b2 = dataInputStream.readByte();
					String str = "";
					for (int j = 0; j < b2; ++j)
						str = new StringBuffer()
								.append(str)
								.append(dataInputStream.readChar()).toString();
					vector.addElement(str);
				}
			}
		} catch (Exception e) {
			vector = null;
		}
		return vector;
	}

	/**
	 * Writes the session as one byte array into the "Golf3DSaveGame" store. The first save adds
	 * the record, which gets id 1 in a new store, and later saves overwrite id 1. The field order
	 * must match loadGame exactly. scoreTable must be non-empty and rectangular, since every row
	 * is written using row 0's length. Any exception abandons the save silently.
	 */
	public void saveGame() {
		RecordStore openRecordStore = null;
		try {
			openRecordStore = RecordStore.openRecordStore(
					"Golf3DSaveGame", true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(
					byteArrayOutputStream);
			outputStream.writeInt(cameraIndex);
			outputStream.writeInt(phase);
			outputStream.writeInt(gameState);
			outputStream.writeBoolean(active3);
			outputStream.writeBoolean(hardMode);
			outputStream.writeBoolean(autoMove);
			outputStream.writeInt(clubIndex);
			writeStringList(outputStream, this.holeList);
			writeStringList(outputStream, this.firstGroupNames);
			writeStringList(outputStream, this.deletedNames);
			outputStream.writeInt(this.scoreTable.length);
			outputStream.writeInt(this.scoreTable[0].length);
			for (int i = 0; i < this.scoreTable.length; ++i) {
				for (int j = 0; j < this.scoreTable[0].length; ++j)
					outputStream.writeInt(this.scoreTable[i][j]);
			}
			outputStream.writeInt(this.holeIndex);
			outputStream.writeInt(this.frameCounter);
			outputStream.writeFloat(this.position[0]);
			outputStream.writeFloat(this.position[1]);
			outputStream.writeFloat(this.position[2]);
			outputStream.writeFloat(this.cameraPos[0]);
			outputStream.writeFloat(this.cameraPos[1]);
			outputStream.writeFloat(this.cameraPos[2]);
			outputStream.writeFloat(this.direction[0]);
			outputStream.writeFloat(this.direction[1]);
			outputStream.writeFloat(this.direction[2]);
			outputStream.writeFloat(this.direction[3]);
			outputStream.writeFloat(this.heading);
			byte[] byteArray = byteArrayOutputStream.toByteArray();
			if (openRecordStore.getNumRecords() == 0) {
				openRecordStore.addRecord(byteArray, 0, byteArray.length);
			} else {
				openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
			byteArrayOutputStream.close();
			outputStream.close();
			openRecordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				openRecordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Reads the fields back in saveGame order. savedState stays 100 if the store exists but holds
	 * no record, and that value is then passed to setGameState. initGame2 runs after the three
	 * flags are restored and before the rest is read, so the saved values of the later fields
	 * replace whatever it sets for them.
	 */
	public void replay() {
		int savedState = 100;
		RecordStore openRecordStore = null;
		try {
			openRecordStore = RecordStore.openRecordStore(
					"Golf3DSaveGame", false);
			if (openRecordStore != null) {
				if (openRecordStore.getNumRecords() > 0) {
					byte[] data = openRecordStore.getRecord(1);
					DataInputStream inputStream = new DataInputStream(
							new ByteArrayInputStream(data));
					cameraIndex = inputStream.readInt();
					phase = inputStream.readInt();
					gameState = inputStream.readInt();
					savedState = gameState;
					if (savedState == 2)
						isAnimating = true;
					active3 = inputStream.readBoolean();
					hardMode = inputStream.readBoolean();
					autoMove = inputStream.readBoolean();
					this.startGame();
					clubIndex = inputStream.readInt();

					holeList = readStringList(inputStream, 4);
					firstGroupNames = readStringList(inputStream, 2);
					deletedNames = readStringList(inputStream, 2);
					// Entry 0 of holeList is replaced with host string "3" except in stage 2;
					// entry 0 of firstGroupNames is always replaced.
					if (this.holeList != null && this.holeList.size() > 0
							&& this.phase != 2)
						this.holeList.setElementAt(this.host.readString("3"), 0);
					if (this.firstGroupNames != null
							&& this.firstGroupNames.size() > 0)
						this.firstGroupNames.setElementAt(
								this.host.readString("3"), 0);
					// The row count is read before the column count, matching the order saveGame
					// writes them.
					this.scoreTable = new int[inputStream.readInt()][inputStream
							.readInt()];
					for (int i = 0; i < this.scoreTable.length; ++i) {
						for (int j = 0; j < this.scoreTable[0].length; ++j)
							this.scoreTable[i][j] = inputStream.readInt();
					}
					this.holeIndex = inputStream.readInt();
					this.frameCounter = inputStream.readInt();
					this.position[0] = inputStream.readFloat();
					this.position[1] = inputStream.readFloat();
					this.position[2] = inputStream.readFloat();
					this.updatePlayerTransform();
					this.cameraPos[0] = inputStream.readFloat();
					this.cameraPos[1] = inputStream.readFloat();
					this.cameraPos[2] = inputStream.readFloat();
					this.direction[0] = inputStream.readFloat();
					this.direction[1] = inputStream.readFloat();
					this.direction[2] = inputStream.readFloat();
					this.direction[3] = inputStream.readFloat();
					this.heading = inputStream.readFloat();

					inputStream.close();
				}
				openRecordStore.closeRecordStore();
				updateCamera(false);
				// cameraDist is recomputed from position and cameraPos2 outside stages 3 to 5
				// only.
				if (this.phase < 3 || this.phase > 5)
					this.cameraDist = distanceXZ(this.position,
							this.cameraPos2);
				setGameState(savedState);
				dirty = true;
				drawLayer = 0;
			}
		} catch (Exception e) {
			// Also reached on a first run, because opening with create false throws when the store
			// does not exist. If deleting the store then throws too, the return still runs the
			// finally block first. The game therefore resets and shows the alert in every failure
			// path. A store left open by a failed read is closed first, or the delete would fail.
			try {
				openRecordStore.closeRecordStore();
			} catch (Exception e3) {
			}
			try {
				RecordStore.deleteRecordStore("Golf3DSaveGame");
			} catch (Exception e2) {
				return;
			} finally {
				this.canResume = false;
				updatePlayerTransform();
				cameraIndex = 0;
				restart2();
				this.host.alert(new StringBuffer()
						.append(getText(13)).append(": ")
						.append(getText(14)).toString());
			}
		}
	}

	public GolfCanvas(ResourceLoader context3) {
		// Passing false keeps normal key event delivery to the canvas.
		super(false);
		restoreGame(context3);
	}

	/**
	 * Loads the four club icons and the spark image, then runs initGame, and only then reads the
	 * option flag into loaded2.
	 */
	public void initAssets() throws IOException {
		this.driverIcon = loadImage(102);
		this.iconFairway = loadImage(103);
		this.iconRough = loadImage(104);
		this.iconFlag = loadImage(105);
		this.currentImage = this.driverIcon;
		this.sparkImage = loadImage(239);
		hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		initGame();
		loaded2 = this.isOptionOn(this.penaltyStrokes + 1);
	}

	/**
	 * Traced by case: when n is above n2 and below n3 it returns n; when n is at least n3 it
	 * returns n - n3; otherwise it returns n3 - n. For example, n=5, n2=0, n3=3 gives 2.
	 */
	private int clamp(int n, int n2, int n3) {
		if (n > n2) {
			if (n < n3)
				return n;
			return n - n3;
		}
		return n3 - n;
	}


/*
 * Draws every screen of a golf game on a MIDP GameCanvas. It covers a loading bar, a course grid
 * with hole and ball markers, a status bar with club, distance, wind and player, key hints, a
 * paged score table, result messages and an fps counter. render is the entry point: after
 * paintScreen, and only when getState() returns 2, it picks helpers from gameState plus flags such
 * as drawLayer, forceUpdate, isAimMode, isAimViewOn, aimLocked and autoMove. The helpers share
 * public fields set elsewhere. drawStatusBar clears dirty, drawGrid clears forceUpdate and
 * drawBackground sets backgroundDrawn, which limits how often later frames redraw those parts.
 * Exceptions in render and drawGrid are swallowed, so a failing frame just stops drawing part-way.
 */

    private Graphics graphics;

    protected int barX;

    protected int barHeight;

    /**
     * Cycled through 0, 1, 2, 3 by advanceFrame.
     */
    /**
     * Picks which key-hint layout drawButtons shows; only 0 to 3 draw anything.
     */
    public int counter = 0;

    /**
     * drawCursor draws nothing while this is null.
     */
    protected Image backBuffer;

    public static boolean fxEnabled = false;

    public Image logo;

    public Image bottomBarImage;

    public Image currentArrow;

    public Image iconLeft;

    public Image iconRight;

    public Image iconUp;

    public Image extraIconImage;

    public Image iconInfo;

    // Draws slanted streaks whose tilt follows the camera direction relative to the target.
    private void drawStreaks(Graphics graphics, int[][] iArr) {
        // Of these, only i2 feeds the drawn line, where it adds 0.
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        // Horizontal direction from target to camera, with the y component zeroed before
        // normalizing.
        float[] fArr = {this.cameraPath[0] - this.direction[0], 0.0f, this.cameraPath[2] - this.direction[2]};
        float[] fArr2 = {this.cameraRotation[0], 0.0f, this.cameraRotation[2], this.cameraRotation[3]};
        fArr = normalize(fArr);
        fArr2 = normalize(fArr2);
        // Turning the camera direction 90 degrees about the y axis makes the dot product below
        // measure sideways drift rather than forward motion.
        AffineMatrix affineMatrix = new AffineMatrix();
        affineMatrix.rotate(90.0f, 0.0f, 1.0f, 0.0f);
        affineMatrix.transformVector(fArr2);
        // With unit vectors the dot product lies in -1 to 1, so the slant runs from -7 to 7
        // pixels; a dot of 0.5 gives -3.
        int i4 = -((int) (dot(fArr, fArr2) * 7.0f));
        // Each streak is 9 pixels tall, and 20 is the base x offset.
        int i5 = 9;
        int i6 = 20;
        if (iArr != null) {
            int i7 = i6;
            int i8 = i7;
            if (i7 > getWidth() / 4 || i8 < (-getWidth()) / 4) {
                i8 = (getWidth() / 4) - i8;
                int i9 = 0;
            }
            // Each row draws ten streaks 35 pixels apart, their colours cycling with i11 % 3.
            for (int i10 = 0; i10 < iArr.length; i10++) {
                for (int i11 = 0; i11 < 10; i11++) {
                    switch (i11 % 3) {
                        case 0:
                            graphics.setColor(12110024);
                            break;
                        case 1:
                            if (i11 % 3 == 1) {
                                graphics.setColor(10859700);
                                break;
                            }
                        default:
                            graphics.setColor(9737873);
                            break;
                    }
                    // x is the base offset plus the row's stored offset (odd rows 16 further
                    // right, even rows 5), plus 35 per streak and 10, clamped to -15 and
                    // getWidth() - 15; with base 20, an even row at offset 0 and i11 = 2, that is
                    // 105.
                    int clamp = clamp(i8 + (i10 % 2 == 0 ? iArr[i10][3] : iArr[i10][3] + 16) + (i11 * 35) + (i10 % 2 == 0 ? 5 : 0) + 10, -15, getWidth() - 15);
                    // The far end is shifted by the slant, so every streak in the frame leans the
                    // same way.
                    graphics.drawLine(clamp, iArr[i10][0], clamp + i4 + i2, iArr[i10][0] + i5);
                }
                // Adding the slant each frame scrolls the row sideways; the stored offset is
                // unbounded, but the clamp keeps x on screen.
                iArr[i10][3] = iArr[i10][3] + i4;
            }
        }
    }

    /**
     * Draws black copies one pixel right and one pixel right-and-down, then the coloured text on
     * top, all with the same anchor.
     */
    private void drawShadowedText(Graphics graphics, String str, int i, int i2, int i3, int i4) {
        graphics.setColor(0);
        graphics.drawString(str, i2 + 1, i3, i4);
        graphics.drawString(str, i2 + 1, i3 + 1, i4);
        graphics.setColor(i);
        graphics.drawString(str, i2, i3, i4);
    }

    /**
     * Draws the bottom HUD and clears dirty; phases 3 to 5 show only a centred distance line and
     * return early.
     */
    protected void drawStatusBar(Graphics graphics) {
        if (this.phase >= 3 && this.phase <= 5) {
            // Anchor 36 is BOTTOM|LEFT, so the bar image sits on the screen's bottom edge.
            graphics.drawImage(this.modeImage, 0, getHeight(), 36);
        } else {
            graphics.drawImage(this.bottomBarImage, 0, getHeight(), 36);
            graphics.drawImage(this.currentImage, 171, 182, 24);
        }
        String str = "";
        graphics.setFont(this.hudFont);
        graphics.setColor(14548991);
        if (this.phase == 3) {
            graphics.drawString(new StringBuffer().append(getText(230)).append(": ").append((int) (20.0f * this.cameraDist)).append(" ").append(getText(232)).toString(), getWidth() >> 1, 172, 17);
            this.dirty = false;
            return;
        }
        if (this.phase == 4 || this.phase == 5) {
            graphics.drawString(new StringBuffer().append(getText(231)).append(": ").append((int) (20.0f * this.cameraDist)).append(" ").append(getText(232)).toString(), getWidth() >> 1, 172, 17);
            this.dirty = false;
            return;
        }
        // Maps clubIndex to a label: 7 falls in 5 to 13 and becomes "3" followed by text 235.
        if (this.clubIndex < 0 || this.clubIndex > 4) {
            if (this.clubIndex < 5 || this.clubIndex > 13) {
                if (this.clubIndex == 14) {
                    str = getText(236);
                } else if (this.clubIndex == 15) {
                    str = getText(237);
                } else {
                    str = new StringBuffer().append(getText(238)).append(" ").toString();
                }
            } else {
                str = new StringBuffer().append((this.clubIndex - 5) + 1).append(getText(235)).append(" ").toString();
            }
        } else {
            str = new StringBuffer().append(this.clubIndex + 1).append(getText(234)).append(" ").toString();
        }
        graphics.drawString(str, 137, 215, 36);
        // Anchor 40 (BOTTOM|RIGHT) right-aligns the club's range and the shot distance against x
        // 128 and 72.
        graphics.drawString(new StringBuffer().append(this.clubDistances[this.clubIndex]).append(getText(232)).toString(), 128, 215, 40);
        graphics.drawString(new StringBuffer().append((int) (20.0f * this.cameraDist)).append(getText(232)).toString(), 72, 215, 40);
        String playerText;
        // Phase 2 takes the name from a team chosen by cursorPos, and the member from frameCounter
        // parity.
        if (this.phase == 2) {
            if (this.holeIndex == 0) {
                if (this.frameCounter % 2 == 0) {
                    playerText = new StringBuffer().append(abbreviateName(this.firstGroupNames.elementAt(0).toString(), 10)).append(": ").append(this.frameCounter + 1).toString();
                } else {
                    playerText = new StringBuffer().append(abbreviateName(this.firstGroupNames.elementAt(1).toString(), 10)).append(": ").append(this.frameCounter + 1).toString();
                }
            } else if (this.frameCounter % 2 == 0) {
                playerText = new StringBuffer().append(abbreviateName(this.deletedNames.elementAt(0).toString(), 10)).append(": ").append(this.frameCounter + 1).toString();
            } else {
                playerText = new StringBuffer().append(abbreviateName(this.deletedNames.elementAt(1).toString(), 10)).append(": ").append(this.frameCounter + 1).toString();
            }
        } else {
            playerText = new StringBuffer().append(abbreviateName(this.holeList.elementAt(this.holeIndex).toString(), 10)).append(": ").append(this.frameCounter + 1).toString();
        }
        graphics.drawString(playerText, 4, 160, 20);
        String text = getText(239);
        // Keeps the hole label about five characters: four or fewer gain a space, five stay,
        // longer ones are cut to four plus a dot, so a seven-letter label becomes four letters and
        // ".".
        if (text.length() <= 4) {
            text = new StringBuffer().append(text).append(" ").toString();
        } else if (text.length() > 5) {
            text = new StringBuffer().append(text.substring(0, 4)).append(".").toString();
        }
        // Prints the hole number, cameraIndex + 1, then text 241 and holes[cameraIndex][2].
        graphics.drawString(new StringBuffer().append(text).append(this.cameraIndex + 1).append(" ").append(getText(241)).append(":").append(courseData[this.cameraIndex][2]).toString(), 4, 187, 36);
        graphics.drawString(new StringBuffer().append((int) this.speed).append(" ").append(getText(233)).toString(), 172, 175, 40);
        this.dirty = false;
    }

    /**
     * Draws the key-hint row chosen by counter; each item is placed at the previous x plus its
     * width plus 2.
     */
    private void drawButtons(Graphics graphics) {
        Font font = graphics.getFont();
        graphics.setStrokeStyle(0);
        int i = 2;
        switch (this.counter) {
            case 0:
                drawShadowedText(graphics, "7<", 16711680, 2, 8, 20);
                int stringWidth = 2 + (font.stringWidth("7<") + 2);
                graphics.drawImage(this.currentImage, stringWidth, 2, 20);
                graphics.setColor(0);
                graphics.drawRect(stringWidth, 1, this.currentImage.getWidth(), this.currentImage.getHeight());
                drawShadowedText(graphics, ">9", 16711680, stringWidth + (this.currentImage.getWidth() + 2), 8, 20);
                return;
            case 1:
                // Anchor 6 (VCENTER|LEFT) at half of iconUp's height lines iconLeft up with the
                // icons drawn from the top at y 2.
                graphics.drawImage(this.iconLeft, i, this.iconUp.getHeight() >> 1, 6);
                int width2 = i + (this.iconLeft.getWidth() + 2);
                drawShadowedText(graphics, "=", 16711680, width2, 8, 20);
                int charWidth = width2 + (font.charWidth('=') + 2);
                graphics.drawImage(this.iconUp, charWidth, 2, 20);
                int width3 = charWidth + (this.iconUp.getWidth() + 2);
                drawShadowedText(graphics, "/", 16711680, width3, 8, 20);
                int charWidth2 = width3 + (font.charWidth('/') + 2);
                graphics.drawImage(this.iconRight, charWidth2, 3, 20);
                graphics.setColor(0);
                // The box around iconRight takes its height from iconUp, so the highlight matches
                // the row.
                graphics.drawRect(charWidth2, 2, this.iconRight.getWidth(), this.iconUp.getHeight() - 1);
                return;
            case 2:
                drawShadowedText(graphics, "5=", 16711680, 2, 8, 20);
                graphics.drawImage(this.extraIconImage, 2 + (font.stringWidth("5=") + 2), 2, 20);
                return;
            case 3:
                drawShadowedText(graphics, "0=", 16711680, 2, 8, 20);
                graphics.drawImage(this.iconInfo, i + (font.stringWidth("0=") + 2), 2, 20);
                return;
            default:
                return;
        }
    }

    /**
     * Draws overlays for the current gameState, then the projected hole and ball markers in states
     * 6 and 8, the status bar and key hints.
     */
    private void drawScene(Graphics graphics) {
        if (this.gameState == 2 && !this.isAimMode) {
            this.boardSprite.drawFrame(this, graphics, 80, 80);
        } else if (this.gameState == 3 || this.gameState == 4) {
            // States 3 and 4 return right after the course sprite and status bar, skipping markers
            // and key hints.
            this.course.drawFrame(this, graphics, screenWidth >> 1, screenHeight >> 1);
            if (this.dirty) {
                drawStatusBar(graphics);
                return;
            }
            return;
        } else if (this.gameState == 5) {
            // The spark is shown behind the sprite only for sequence steps 0 to 4.
            if (this.animatedSprite.getSequenceStep() <= 4) {
                graphics.drawImage(this.sparkImage, 95, 120, 3);
            }
            // Subtracting half the frame size centres the sprite on 95,120.
            this.animatedSprite.drawFrame(this, graphics, 95 - (this.animatedSprite.getFrameWidth() >> 1), 120 - (this.animatedSprite.getFrameHeight() >> 1));
        } else if (this.gameState == 6) {
            this.boardSprite.drawFrame(this, graphics, 80, 113);
        } else if (this.gameState == 9) {
            this.backdropSprite.drawFrame(this, graphics, getWidth() >> 1, getHeight() >> 1);
        }
        int[] iArr = null;
        // Offset that centres the 176x132 view on the screen.
        int width2 = (getWidth() - 176) >> 1;
        int height2 = (getHeight() - 132) >> 1;
        // The hole is drawn as a 5-pixel black dot and the ball as a 3-pixel white dot, each
        // shifted to the centred view.
        if (this.gameState == 6 || this.gameState == 8) {
            float[] fArr = {this.cameraPos2[0], this.cameraPos2[1], this.cameraPos2[2]};
            this.lights.transformVector(fArr);
            iArr = projectPoint(fArr, this.cameraTarget, this.camera2);
            graphics.setColor(0);
            graphics.fillArc((iArr[0] - 2) + width2, (iArr[1] - 2) + height2, 5, 5, 0, 360);
            float[] fArr2 = {this.position[0], this.position[1], this.position[2]};
            this.lights.transformVector(fArr2);
            int[] projectPoint = projectPoint(fArr2, this.cameraTarget, this.camera2);
            graphics.setColor(16777215);
            graphics.fillArc((projectPoint[0] - 1) + width2, (projectPoint[1] - 1) + height2, 3, 3, 0, 360);
        }
        // State 1 always redraws the status bar; other states do so only when dirty and not
        // aimLocked.
        if (this.gameState == 1 || (this.dirty && !this.aimLocked)) {
            drawStatusBar(graphics);
        }
        if (fxEnabled && this.gameState == 0 && this.cameraMode == 4 && !this.isAimMode) {
            if (this.phase < 3) {
                drawButtons(graphics);
            }
        }
    }

    /**
     * Skips everything while a hole is done, the ball is moving, backBuffer is missing or the
     * cursor is hidden.
     */
    private void drawCursor(Graphics graphics) {
        if (this.holeDone || this.drawingOverview || this.backBuffer == null || !this.active2) {
            return;
        }
        graphics.setColor(16711680);
        graphics.drawImage(this.backBuffer, this.cameraOffsetA[0], this.cameraOffsetA[1], 20);
        // State 10 and aim mode replace the logo and dotted line with the score table.
        if (this.gameState == 10 || this.isAimMode) {
            drawScoreTable(graphics);
        } else {
            // Stroke style 1 is DOTTED; it is set back to SOLID so later drawing is not dotted.
            graphics.setStrokeStyle(1);
            graphics.drawImage(this.logo, this.cameraOffsetB[0], this.cameraOffsetB[1], 3);
            graphics.drawLine(this.cameraOffsetC[0], this.cameraOffsetC[1], this.cameraOffsetB[0], this.cameraOffsetB[1]);
            graphics.setStrokeStyle(0);
        }
        if (this.currentArrow != null && this.active3) {
            graphics.drawImage(this.currentArrow, screenWidth, screenHeight, 40);
        }
    }

    /**
     * Shows the background, the ball and one centred green message: state 11, 12 (by digits[0]) or
     * 13 pick their texts, and every other state gets text 229.
     */
    private void drawResultScreen(Graphics graphics) {
        graphics.setColor(16711680);
        // Large plain proportional font.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.ballImage, 92, 123, 3);
        if (this.gameState == 11) {
            drawShadowedText(graphics, getText(225), 65280, getWidth() >> 1, 190, 17);
        } else if (this.gameState == 12) {
            if (this.digits[0] == 1) {
                drawShadowedText(graphics, getText(226), 65280, getWidth() >> 1, 190, 17);
            } else {
                drawShadowedText(graphics, getText(227), 65280, getWidth() >> 1, 190, 17);
            }
        } else if (this.gameState == 13) {
            drawShadowedText(graphics, getText(228), 65280, getWidth() >> 1, 190, 17);
        } else {
            drawShadowedText(graphics, getText(229), 65280, getWidth() >> 1, 190, 17);
        }
    }

    /**
     * Lays out a table of hole numbers, the values from holes[h][2] and per-player scores for the
     * page chosen by aimIndex.
     */
    private void drawScoreTable(Graphics graphics) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        graphics.setColor(11141120);
        graphics.setStrokeStyle(0);
        // Hole columns are the width of "88" plus 3 pixels, and the total column the width of
        // "888" plus 3.
        int stringWidth = (2 + 1) + font.stringWidth("88");
        int stringWidth2 = (2 + 1) + font.stringWidth("888");
        // The first column fits the widest of text 239 and the abbreviated names, plus one hole
        // column.
        int stringWidth3 = font.stringWidth(getText(239)) + stringWidth;
        String[] strArr = new String[this.holeList.size()];
        for (int i = 0; i < this.holeList.size(); i++) {
            strArr[i] = abbreviateName((String) this.holeList.elementAt(i), 8);
            stringWidth3 = Math.max(stringWidth3, font.stringWidth(strArr[i]) + stringWidth);
        }
        // Rows are font height plus 2; player i's row sits at (2 + i) rows plus 4, so with a
        // 12-pixel font player 0 is at y 32.
        int height2 = font.getHeight() + 2;
        int height3 = 4;
        int i2 = 0;
        // Each page shows five holes; the last page shows three holes and the total.
        switch (this.aimIndex) {
            case 0:
                i2 = 0;
                break;
            case 1:
                i2 = 5;
                break;
            case 2:
                i2 = 10;
                break;
            case 3:
                i2 = 15;
                break;
        }
        drawShadowedText(graphics, getText(239), 16777215, 2, 2, 20);
        drawShadowedText(graphics, getText(241), 16777215, 2, height2 + 2, 20);
        for (int i3 = 0; i3 < 5; i3++) {
            // On page 3, columns 0 to 2 hold holes 16 to 18, column 3 the total at total-column
            // spacing, and column 4 stays empty.
            if (this.aimIndex != 3 || (this.aimIndex == 3 && i3 < 3)) {
                drawShadowedText(graphics, Integer.toString((i3 + 1) + i2), 16777215, stringWidth3 + (i3 * stringWidth) + 2, 2, 24);
                drawShadowedText(graphics, Integer.toString(courseData[i3 + i2][2]), 16777215, stringWidth3 + (i3 * stringWidth) + 2, height2 + 2, 24);
            } else if (i3 == 3) {
                int i4 = 0;
                // The total sums every row of holes, not only the holes on this page.
                for (int i5 = 0; i5 < courseData.length; i5++) {
                    i4 += courseData[i5][2];
                }
                drawShadowedText(graphics, getText(240), 16777215, stringWidth3 + (i3 * stringWidth2) + 2, 2, 24);
                drawShadowedText(graphics, Integer.toString(i4), 16777215, stringWidth3 + (i3 * stringWidth2) + 2, height2 + 2, 24);
            }
        }
        graphics.drawLine(0, (height2 - 2) + 2, getWidth(), (height2 - 2) + 2);
        graphics.drawLine(0, (2 * height2) - 2 + 2, getWidth(), (2 * height2) - 2 + 2);
        for (int i6 = 0; i6 < this.holeList.size(); i6++) {
            // Players flagged in aimOptionsList are drawn red, others white.
            if (this.isBestScore[i6]) {
                drawShadowedText(graphics, strArr[i6], 16711680, 2, (2 + i6) * height2 + height3, 20);
            } else {
                drawShadowedText(graphics, strArr[i6], 16777215, 2, (2 + i6) * height2 + height3, 20);
            }
            for (int i7 = 0; i7 < 5; i7++) {
                if (this.aimIndex != 3 || (this.aimIndex == 3 && i7 < 3)) {
                    drawShadowedText(graphics, Integer.toString(this.scoreTable[i6][i7 + i2]), 16777215, stringWidth3 + (i7 * stringWidth) + 2, (2 + i6) * height2 + height3, 24);
                } else if (i7 == 3) {
                    int i8 = 0;
                    for (int i9 = 0; i9 < courseData.length; i9++) {
                        i8 += this.scoreTable[i6][i9];
                    }
                    drawShadowedText(graphics, Integer.toString(i8), 16777215, stringWidth3 + (i7 * stringWidth2) + 2, (2 + i6) * height2 + height3, 24);
                }
            }
        }
        // The vertical divider sits just left of the first hole column; in state 10 it runs the
        // full screen height, otherwise to the static height minus one.
        graphics.drawLine((stringWidth3 + 2) - stringWidth + 2, 0, (stringWidth3 + 2) - stringWidth + 2, this.gameState == 10 ? getHeight() : screenHeight - 1);
    }

    /**
     * Draws grid edges touching tile value 11, then the hole dot, the ball dot and the logo on the
     * target, all through projectPoint.
     */
    public void drawGrid(Graphics graphics) {
        try {
            graphics.setColor(16711680);
            graphics.setStrokeStyle(1);
            for (int i = 0; i < this.gridPoints.length; i++) {
                for (int i2 = 0; i2 < this.gridPoints[0].length; i2++) {
                    // An edge to the next row is drawn when either end cell is 11; it needs a
                    // following row, and edges in column 0 are skipped.
                    if (i2 > 0 && i < this.gridPoints.length - 1 && (this.cellTypes[i + this.bounds[0]][i2 + this.bounds[1]] == 11 || this.cellTypes[i + 1 + this.bounds[0]][i2 + this.bounds[1]] == 11)) {
                        graphics.drawLine(this.gridPoints[i][i2][0], this.gridPoints[i][i2][1], this.gridPoints[i + 1][i2][0], this.gridPoints[i + 1][i2][1]);
                    }
                    if (i > 0 && i2 < this.gridPoints[0].length - 1 && (this.cellTypes[i + this.bounds[0]][i2 + this.bounds[1]] == 11 || this.cellTypes[i + this.bounds[0]][i2 + 1 + this.bounds[1]] == 11)) {
                        graphics.drawLine(this.gridPoints[i][i2][0], this.gridPoints[i][i2][1], this.gridPoints[i][i2 + 1][0], this.gridPoints[i][i2 + 1][1]);
                    }
                }
            }
            // Hole and target pass through lights before projection, while the ball position is
            // projected as stored.
            float[] fArr = {this.cameraPos2[0], this.cameraPos2[1], this.cameraPos2[2]};
            this.lights.transformVector(fArr);
            int[] projectPoint = projectPoint(fArr, this.cameraTarget, this.camera2);
            graphics.setColor(0);
            graphics.fillArc(projectPoint[0] - 2, projectPoint[1] - 2, 5, 5, 0, 360);
            int[] projectPoint2 = projectPoint(this.position, this.cameraTarget, this.camera2);
            graphics.setColor(16777215);
            graphics.fillArc(projectPoint2[0] - 1, projectPoint2[1] - 1, 3, 3, 0, 360);
            float[] fArr2 = {this.direction[0], this.direction[1], this.direction[2]};
            this.lights.transformVector(fArr2);
            int[] projectPoint3 = projectPoint(fArr2, this.cameraTarget, this.camera2);
            graphics.drawImage(this.logo, projectPoint3[0], projectPoint3[1], 3);
        } catch (Exception e) {
        }
        this.forceUpdate = false;
    }

    /**
     * Fills a green bar proportional to drawLayer, then draws a white outline.
     */
    private void drawProgressBar(Graphics graphics) {
        graphics.setStrokeStyle(0);
        graphics.setColor(56576);
        // drawLayer 1 to 101 maps to 0 to 100 percent; drawLayer 51 with a 120-pixel bar fills 60
        // pixels.
        graphics.fillRect(this.barX, this.barY, ((this.drawLayer - 1) * this.barWidth) / 100, this.barHeight);
        graphics.setColor(16777215);
        // Width and height minus one keep the outline inside the bar's area.
        graphics.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
    }

    /**
     * Clears to black and draws two rows of 5-pixel dots 15 pixels apart, just outside a 132-pixel
     * band centred vertically.
     */
    public void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(15658734);
        // With a 208-pixel-high screen the centre is 104, so the dot rows are at y 28 and 175.
        int height2 = (getHeight() >> 1) - 66;
        int i = height2 - 10;
        int height3 = (getHeight() >> 1) + 66;
        int i2 = height3 + 5;
        for (int i3 = 5; i3 < getWidth(); i3 += 15) {
            graphics.fillRect(i3, i, 5, 5);
            graphics.fillRect(i3, i2, 5, 5);
        }
        this.backgroundDrawn = true;
    }

    /**
     * Draws one frame; the loading, state-2, state-1 and other paths are mutually exclusive, and
     * the fps counter is drawn only on the last path.
     */
    public void render(Graphics graphics) {
        try {
            paintScreen(graphics);
            // Nothing more is drawn unless getState() returns 2, and cameraLocked stops the frame
            // there too.
            if (getState2() == 2) {
                if (this.cameraLocked) {
                    return;
                }
                // While loading, the screen is cleared and the text is drawn white and then green
                // one pixel up-left; anchor 65 is BASELINE|HCENTER.
                if (this.drawLayer > 0) {
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.setColor(16777215);
                    graphics.drawString(getText(250), (getWidth() >> 1) + 1, (getHeight() >> 1) + 1, 65);
                    graphics.setColor(56576);
                    graphics.drawString(getText(250), getWidth() >> 1, getHeight() >> 1, 65);
                    drawProgressBar(graphics);
                    paintScreen(graphics);
                    return;
                }
                // State 2 with forceUpdate renders the scene and then either the grid or the score
                // table before the overlays.
                if (this.gameState == 2 && this.forceUpdate) {
                    renderScene(graphics, 0);
                    if (!this.isAimMode) {
                        drawGrid(graphics);
                    } else {
                        drawScoreTable(graphics);
                    }
                    drawScene(graphics);
                    return;
                }
                if (this.gameState == 1) {
                    drawCursor(graphics);
                    drawStatusBar(graphics);
                    return;
                }
                // States 0 to 10 draw the background once, the scene when forced, streaks when
                // auto-moving in state 0, and then either the score table or the overlays.
                if (this.gameState >= 0 && this.gameState <= 10) {
                    if (this.isAimViewOn && !this.backgroundDrawn) {
                        drawBackground(graphics);
                    }
                    if (this.forceUpdate) {
                        renderScene(graphics, 0);
                    }
                    if (this.autoMove && this.gameState == 0) {
                        drawStreaks(graphics, this.markerPoints);
                    }
                    if (this.isAimMode) {
                        drawScoreTable(graphics);
                    } else {
                        drawScene(graphics);
                    }
                    if (this.aimLocked) {
                        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                        graphics.setFont(font);
                        int height2 = font.getHeight() + 3;
                        int i = (screenWidth >> 1) + 0;
                        // The title starts two and a half rows above centre, and the first name
                        // one and a half rows below it.
                        int height3 = (getHeight() >> 1) - ((int) (2.5f * height2));
                        drawShadowedText(graphics, getText(249), 16711680, i, height3, 17);
                        int i2 = height3 + ((int) (1.5f * height2));
                        for (int i3 = 0; i3 < this.isBestScore.length; i3++) {
                            if (this.isBestScore[i3]) {
                                drawShadowedText(graphics, this.holeList.elementAt(i3).toString(), 16711680, i, i2, 17);
                                i2 += height2;
                            }
                        }
                    }
                } else if (this.gameState == 11 || this.gameState == 12 || this.gameState == 13 || this.gameState == 14) {
                    drawResultScreen(graphics);
                } else {
                    paintScreen(graphics);
                }
                if (showFps) {
                    graphics.setFont(this.hudFont);
                    // A black box the width of "00.0fps" covers the previous reading where no full
                    // redraw paints the corner.
                    if (this.isAimViewOn || this.gameState == 2) {
                        graphics.setColor(0);
                        graphics.fillRect(getWidth() - this.hudFont.stringWidth("00.0fps"), 0, this.hudFont.stringWidth("00.0fps"), this.hudFont.getHeight());
                    }
                    graphics.setColor(16711680);
                    // Anchor 24 (TOP|RIGHT) keeps the reading flush with the top-right corner.
                    graphics.drawString(new StringBuffer().append(this.fps).append("fps").toString(), getWidth(), 0, 24);
                }
            }
        } catch (Exception e) {
        }
    }


/*
 * Runs a 3D golf game on a MIDP game canvas: it routes menu and form commands, advances each
 * frame's animations and input, and loads everything the game needs at startup. Commands arrive
 * through handleCommand, which either changes state at once or hands a stage number to runStage.
 * runStage starts a worker thread that reaches changeState through run(). update(frameTime)
 * branches on gameState, stepping sprite sequences on accumulated milliseconds and then handling
 * one key bit. initGame must finish before play, because it creates the cameras, models, images,
 * courseData and persistent records that update and the state handlers read.
 */
/**
 * One Runnable serves both the game loop thread and short-lived worker threads; run() tells them
 * apart by thread identity.
 */

  /**
   * Screen y of the buffer's top edge; the blits subtract it to get buffer rows.
   */
  public int clipY;

  // Thread principal
  protected Thread gameThread;

  public static boolean restartRequested = false;

  boolean loaded = false;
  /**
   * State that resume() switches back to; setState records the state being left, and some paths
   * overwrite it (8 after entering state 2, 1 after an exit request).
   */
  /**
   * Screen to return to when the exit form is dismissed or when okCommand or cancelCommand2
   * arrives.
   */
  int previousScreen = 7;
  /**
   * Set once state 2 has been entered; it changes the first menu entry, which extra menu items
   * appear and whether state 2 calls onPause or restart/releaseResources.
   */
  /**
   * Set once done is chosen on the form, after which menuCommand no longer opens the exit form.
   */
  boolean fromMenu = false;
  /**
   * frame and mode are the width and height of the icon rectangle at (iconX, hudY) that
   * buildImages saves into aimImage.
   */
  int frame;
  /**
   * Toggled by runLoop every 250 ms; paintIcon draws the arrow only while it is set.
   */
  boolean blinkOn;
  /**
   * Per-slot count of starts, incremented in playSound; ensurePrefetched evicts the slot with
   * the lowest count first.
   */
  short[] indexBuffer;
  /**
   * loadedBytes sums the cached stream sizes; while it exceeds maxBytes, eviction closes players
   * and drops their streams.
   */
  public int maxBytes;
  /**
   * Deallocate flag used when ensurePrefetched evicts: true keeps the Player object and only
   * deallocates it, false closes it.
   */
  boolean busy2;
  String playLabel;
  String helpLabel;
  String exitLabel;
  String creditsLabel;
  String aboutLabel;
  String exitLabel2;
  public Command okCommand;
  public Command doneCommand;
  List gameList;
  public List mainMenu;
  String selectedLabel;
  Thread worker;
  int pendingStage;
  private Command backCommand;
  private Command addCommand;
  private Command deleteCommand;
  private Command cancelCommand;
  private Command cancelCommand3;
  public AffineMatrix modelView;

  public void handleCommand(Command cmd, Displayable d) {
    // onCommand sees every event first, before the routing below.
    onCommand(cmd, d);

    if (d == mainMenu) {
      // Labels are compared with == below, so a branch matches only when the list returns the same
      // String object held in the label field.
      selectedLabel = mainMenu.getString(mainMenu.getSelectedIndex());
    }

    // && binds tighter than ||, so this means (exit label picked on the main menu) or
    // (menuCommand, not fromMenu, screenState not 7); either way the exit form opens and remembers
    // screenState as the screen to return to.
    if (d == mainMenu && selectedLabel == exitLabel2 || cmd == menuCommand2 && !fromMenu
        && screenState != 7) {
      previousScreen = screenState;
      selectedLabel = exitLabel2;
      form.setTitle(exitLabel2);
      showDisplay(form);
    } else if (d == form && selectedLabel == exitLabel2) {
      if (cmd == doneCommand) {
        exitApp();
      } else {
        changeState(previousScreen);
        form.setTitle(host.getString(40));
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
          // Stored at once, as leaving for the menu would, so the change outlives a closed window.
          saveOptions();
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
          selectMenuItem(selected);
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

  public void loadGame(ResourceLoader game) {
    initScreens(game);
  }

  public void restoreGame(ResourceLoader game) {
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
      if (pointsA[i][0] > screenHeight - 9) {
        pointsA[i][0] = -9;
        pointsA[i][2] = (ResourceLoader.randomInt(1000) % 35) + 5;
        pointsA[i][3] = 50;
      }
    }
  }

  private void updateCamera() {
    // Speed follows a random walk; a larger offset above 8 and a smaller one below 2 bias the step
    // back toward the 2 to 8 band.
    if (speed > 8f) {
      speed += (ResourceLoader.randomInt(6) - 4.5f) / 10;
    } else if (speed < 2f) {
      speed += (ResourceLoader.randomInt(6) - 1.5f) / 10;
    } else {
      speed += (ResourceLoader.randomInt(6) - 2.5f) / 10;
    }
    if (speed < 0f) {
      speed = 0f;
    }

    // Yaw wanders only in state 1 and is wrapped back into 0 to 360.
    if (gameState == 1) {
      cameraYaw += ResourceLoader.randomInt(6) - 2.5f;
      if (cameraYaw > 360f) {
        cameraYaw -= 360f;
      } else if (cameraYaw < 0f) {
        cameraYaw += 360f;
      }
    }

    speed += (ResourceLoader.randomInt(6) - 2.5f) / 10;

    cameraRotation = new float[4];
    // Only the x component carries speed, scaled by 0.02; speed 5 gives 0.1.
    cameraRotation[0] = speed * 0.02f;
    cameraRotation[3] = 1;

    // pick the indicator image for the 45-degree sector the yaw falls into
    try {

      // Sectors are 45 degrees wide and centred on multiples of 45, so yaw 100 falls below 112.5
      // and picks image 135. Each image is loaded once and then reused. Yaw of 337.5 or more
      // is north again.
      if (cameraYaw < 22.5f || cameraYaw >= 337.5f) {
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

  private Image firstIcon;
  private Image flagImage;
  private Image ballImage2;
  private Image uncheckedIcon;
  private Image disabledIcon;
  private Image arrow4;
  private Image arrow5;
  private Image arrow6;
  private Image arrow7;
  private Image arrow0;
  private Image arrow1;
  private Image arrow2;
  private Image arrow3;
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
  /**
   * Last key mask passed to processKeys; cleared when a round starts and when action 8 runs.
   */
  private long lastKeys;
  private Image hudImageA;
  private Image hudImageB;
  private Image helpIcon;
  private Image exitIcon;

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
    screenHeight = getHeight() - bottomBarImage.getHeight();
    renderer = new Lighting(getWidth(), getHeight());
    holeList = new Vector(4);
    firstGroupNames = new Vector(2);
    deletedNames = new Vector(2);
    byte[] cData = ResourceLoader.readRaw(159);
    courseData = new byte[18][5];
    for (int i = 0; i < courseData.length; i++) {
      for (int j = 0; j < courseData[0].length; j++) {
        // The resource is read row by row, byte i * 5 + j, so it must hold at least 90 bytes.
        courseData[i][j] = cData[i * courseData[0].length + j];
      }
    }
    selectHole(8);
    backCommand = new Command(getText(12), Command.BACK, 3);
    submitCommand = new Command(getText(35), Command.OK, 1);
    addCommand = new Command(getText(206), Command.OK, 2);
    deleteCommand = new Command(getText(207), Command.SCREEN, 3);
    startCommand = new Command(getText(208), Command.OK, 1);
    acceptCommand = new Command(getText(209), Command.SCREEN, 3);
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
    shading = new TextureHolder(33, size);
    TextureHolder grassCourse2 = new TextureHolder(47, 2);
    ballModel = new Quad3D(true, grassCourse2, 4 * 8, 36);

    ballModel.setScale(0.7f, 0.7f, 0.7f);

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
    camera2 = new Camera(60, (float) screenWidth / screenHeight, 1f, 1000f);

    camera2.setRotation(-90, 1, 0, 0);
    aimLayer = new Camera(60, (float) screenWidth / screenHeight, 0.5f, 1000f);
    selectHole(90);
    cameraWide = new Camera(60, (float) screenWidth / screenHeight, 0.5f, 1000f);

    renderer.setClearColor(0x6699cc);
    renderer.setCamera(aimLayer);

    createPlayerModel();

    int maxWidth = 0;
    int maxHeight = 0;
    // The back buffer must fit every hole: height is width times column 4 over column 3. With
    // width 240 and bytes 4 and 5, that is 240 * 1.25 = 300. baseExtent and canvasHeight end up
    // holding the last row's values.
    for (int i = 0; i < courseData.length; i++) {
      viewWidth = screenWidth;
      float f = (float) courseData[i][4] / courseData[i][3];
      viewHeight = (int) (screenWidth * f);
      maxWidth = Math.max(maxWidth, viewWidth);
      maxHeight = Math.max(maxHeight, viewHeight);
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
    renderer.setClearColor(PngImage.hsvToRgb(color[0], color[1], Math.max(1, color[2] - 65)));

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


/*
 * Provides a full-screen game canvas that keeps its own ARGB pixel buffer and copies
 * palette-indexed sprite data into it, with clipping, mirroring, scaling and optional
 * two-pixels-per-byte packing. setClip fixes the buffer's screen origin and size, ensureBuffers
 * allocates it lazily, and each blit converts screen coordinates to buffer coordinates before
 * writing. refresh renders through the Graphics cached by setHost and flushes it to the display.
 * Option flags live in one boolean array, are stored in the host's "cfg" setting as a string of
 * '1' and '0', and setOption maps certain slots onto the host's sound, music, vibration and flash
 * switches. runLoop2 is shared by a menu thread, which loads assets once and then redraws on a
 * timer, and a game thread, which frees two HUD images before entering runLoop.
 */
    /**
     * Off-screen ARGB buffer of frameTick * (index + 1) ints, row-major with a stride of
     * frameTick; allocated by ensureBuffers and dropped by setClip when the size changes.
     */
    public int[] pixels;
    /**
     * One row of frameTick ints, allocated together with pixels only while useRowBuffer is true.
     */
    public int[] rowBuffer;
    /**
     * Screen x of the buffer's left edge; the blits subtract it to get buffer columns.
     */
    public int chooseRandomStep;
    /**
     * Set to true by every blit that gets past clipping; a fully clipped blit leaves it unchanged.
     */
    public boolean active;
    protected boolean useRowBuffer = true;
    // variaveis de controle
    public static boolean exitRequested;
    Thread menuThread;
    public Image hudImage;
    public int progress;
    // Cores
    protected int fgColor;
    protected int bgColor;
    Command rightCommand;
    // Variaveis para conter as opcoes
    /**
     * Option slot indices that setOption compares against; -1 matches no slot, because flag
     * indices start at 0.
     */
    protected int optionIndex = -1;
    protected int infoIndex = -1;
    /**
     * One flag per option: slot 0 is the one allocateOptionFlags gives to infoIndex, followed by
     * one slot per entry in labels.
     */
    boolean[] flags;
    /**
     * Codes in the same packed form as keyBuffer; a match at index i calls onMenuAction(i).
     */
    private int[] keySequence;
    /**
     * All six pool arrays share one slot index and are grown together by resizeArrays; playerCount
     * is the number of slots in use, including freed slots below the highest one.
     */
    Player[] players;

    /**
     * Switches to full-screen mode before calling setClip so that getWidth reports the full-screen
     * width. The buffer then starts at 0,0 and is getWidth() by 220. The Graphics cached here is
     * the one refresh draws into.
     */
    public void setHost(ResourceLoader host) {
        this.host = host;
        setFullScreenMode(true);
        setClip(0, 0, getWidth(), getHeight());
        graphics = getGraphics();
    }

    /**
     * Renders into the cached Graphics, then flushGraphics copies the off-screen image to the
     * display. If either step throws, the frame is dropped and a fresh Graphics is fetched, so the
     * next refresh starts again with a usable context.
     */
    public void refresh() {
        try {
            render(graphics);
            flushGraphics();
        } catch (Exception exception) {
            graphics = getGraphics();
        }
    }

    public void paint(Graphics graphics) {
        // GameCanvas paints its off-screen image here, so a system repaint shows the last flushed
        // frame.
        super.paint(graphics);
    }

    /**
     * Stores the buffer origin in chooseRandomStep and clipY. The pixel arrays are dropped only
     * when width or height changes, so moving the origin keeps their contents. Any new arrays are
     * allocated by ensureBuffers on the next blit.
     */
    public void setClip(int x, int y, int w, int h) {
        chooseRandomStep = x;
        clipY = y;
        if (w != frameTick || h != index) {
            rowBuffer = null;
            pixels = null;
        }
        frameTick = w;
        index = h;
    }

    /**
     * Allocates one row more than the height, for example 176 * (220 + 1) = 38896 ints. Only
     * pixels is tested, so rowBuffer is created only when pixels is.
     */
    protected void ensureBuffers() {
        if (pixels == null) {
            pixels = new int[frameTick * (index + 1)];
            if (useRowBuffer) {
                rowBuffer = new int[frameTick];
            }
        }
    }

    // Copies palette-indexed pixels into the off-screen buffer, clipped to the given rectangle.
    // When packed, each byte holds two 4-bit palette indices.
    public void drawPackedPixels(Graphics g, byte[] data, boolean should, int p, int q, int[] rgb, int x, int y, boolean flipX, boolean flipY, int clipX, int clipY, int maxX, int maxY) {
        int offsetX, offsetY;
        offsetX = 0;
        offsetY = 0;
        // Keeps the unclipped source size, because p and q shrink during clipping and the row
        // stride must still be the full source width.
        int mWidth = p;
        int mHeight = q;
        // Converts the target position and the clip rectangle to buffer coordinates by adding the
        // Graphics translation and subtracting the buffer origin. The clip is then clamped to the
        // buffer, with maxX and maxY exclusive.
        int x0 = x            + g.getTranslateX();
        int y0 = y            + g.getTranslateY();
        x0 -= chooseRandomStep;
        y0 -= this.clipY;
        clipX -= chooseRandomStep;
        clipY -= this.clipY;
        maxX     -= chooseRandomStep;
        maxY -= this.clipY;
        if (clipX < 0) {
            clipX = 0;
        }
        if (maxX > frameTick) {
            maxX     = frameTick;
        }
        if (clipY < 0) {
            clipY = 0;
        }
        if (maxY     > index) {
            maxY     = index;
        }
        // Clips rows above the clip: q shrinks and offsetY skips the same number of source rows.
        // For example, y0 = -3, clipY = 0 and q = 10 give q = 7, offsetY = 3 and y0 = 0. The
        // method returns if no rows remain.
        if (y0 < clipY) {
            if ((q += y0 - clipY) <= 0) {
                return;
            }
            offsetY = -(y0 - clipY);
            y0 = clipY;
        }
        if (y0 + q > maxY) {
            if ((q = maxY - y0) <= 0) {
                return;
            }
        }
        // Clips columns on the left the same way, moving the first source column by offsetX.
        if (x0 < clipX) {
            if ((p += x0 - clipX) <= 0) {
                return;
            }
            offsetX = -(x0 - clipX);
            x0 = clipX;
        }
        if (x0 + p > maxX) {
            if ((p = maxX - x0) <= 0) {
                return;
            }
        }
        // pos is the first destination index; end is the gap added after each drawn row to reach
        // the same column on the next row.
        int pos = y0 * frameTick + x0;
        int end = frameTick - p;
        ensureBuffers();
        int offX, offY, skew;
        // Mirroring starts at the opposite column or row, and the loops below read the source
        // backwards.
        if (flipX) {
            offX = offsetX;
            offsetX = mWidth - offX - 1;
        }
        if (flipY) {
            offsetY = mHeight - offsetY - 1;
        }
        // Unpacked data has one byte per pixel. Each byte indexes rgb directly, and a palette
        // value of 0 is transparent and leaves the buffer pixel untouched. skew jumps from the end
        // of one drawn row to the start of the next: with mWidth = 16 and p = 10, it is 6 after
        // reading 10 bytes forward.
        if (!should) {
            offY = offsetY * mWidth + offsetX;
            if (!flipX) {
                if (!flipY) {
                    skew = mWidth - p;
                } else {
                    skew = -mWidth - p;
                }
            } else {
                // When mirrored in x, reading walks backwards by p bytes, so mWidth + p lands on
                // the mirrored start column of the next source row.
                skew = mWidth + p;
            }
            if (!flipX) {
                for (int i = q; i > 0; i--) {
                    for (int j = p; j > 0; j--) {
                        int c;
                        if ((c = rgb[data[offY++]]) != 0) {
                            pixels[pos    ] = c;
                        }
                        pos   ++;
                    }
                    pos += end;
                    offY += skew;
                }
            } else {
                for (int i = q; i > 0; i--) {
                    for (int j = p; j > 0; j--) {
                        int c;
                        if ((c = rgb[data[offY--]]) != 0) {
                            pixels[pos    ] = c;
                        }
                        pos   ++;
                    }
                    pos += end;
                    offY += skew;
                }
            }
        } else {
            // Packed rows are (mWidth + 1) / 2 bytes, and the high nibble is the left pixel. a is
            // set when the run starts on an odd column, so its first pixel is a lone low nibble; b
            // is set when the run ends mid-byte, so its last pixel is a lone high nibble.
            boolean a = (offsetX & 1) == 1;
            boolean b = (offsetX + p & 1) == 1;
            offX = mWidth + 1 >> 1;
            if (!flipX) {
                // For example, offsetX = 1 and p = 6 give skew = 4, which is the number of bytes
                // touched per row. offY uses that value before the two decrements below reduce
                // skew to 2 whole bytes, so offY moves from one row's end to the next row's start.
                skew = (offsetX & 1) + p + 1 >> 1;
                if (!flipY) {
                    offY = offX - skew;
                } else {
                    offY = -offX - skew;
                }
            } else {
                skew = 1 - (offsetX & 1) + p + 1 >> 1;
                offY = offX + skew;
                // Reading backwards reverses the nibble order, so the parity tests for the lone
                // first and last pixels swap.
                a = !a;
                b = !b;
            }
            // Turns the start position into a byte index: the source row times the bytes per row,
            // plus half the column.
            offsetX = offsetY * offX + (offsetX >> 1);
            if (a) {
                skew--;
            }
            if (b) {
                skew--;
            }
            if (!flipX) {
                int c, d;
                for (int i = q; i > 0; i--) {
                    if (a) {
                        if ((d = rgb[data[offsetX++] & 0x0F]) != 0) {
                            pixels[pos    ] = d;
                        }
                        pos   ++;
                    }
                    for (int k = skew; k > 0; k--) {
                        c = data[offsetX++];
                        // The high nibble is masked but not shifted, so it indexes rgb at
                        // multiples of 16, while the low nibble indexes 0 to 15. The palette needs
                        // an entry at both n and n * 16 for every colour n.
                        if ((d = rgb[c & 0xF0]) != 0) {
                            pixels[pos    ] = d;
                        }
                        pos   ++;
                        if ((d = rgb[c & 0x0F]) != 0) {
                            pixels[pos    ] = d;
                        }
                        pos   ++;
                    }
                    if (b) {
                        if ((d = rgb[data[offsetX++] & 0xF0]) != 0) {
                            pixels[pos    ] = d;
                        }
                        pos   ++;
                    }
                    pos += end;
                    offsetX += offY;
                }
            } else {
                int c, d;
                for (int i = q; i > 0; i--) {
                    if (a) {
                        // Mirrored rows read bytes in decreasing order, and each byte gives its
                        // low nibble before its high one.
                        c = data[offsetX--];
                        if ((d = rgb[c & 0xF0]) != 0) {
                            pixels[pos    ] = d;
                        }
                        pos   ++;
                    }
                    for (int k = skew; k > 0; k--) {
                        c = data[offsetX--];
                        if ((d = rgb[c & 0x0F]) != 0) {
                            pixels[pos    ] = d;
                        }
                        pos   ++;
                        if ((d = rgb[c & 0xF0]) != 0) {
                            pixels[pos    ] = d;
                        }
                        pos   ++;
                    }
                    if (b) {
                        c = data[offsetX--];
                        if ((d = rgb[c & 0x0F]) != 0) {
                            pixels[pos    ] = d;
                        }
                        pos   ++;
                    }
                    pos += end;
                    offsetX += offY;
                }
            }
        }
        active         = true;
    }

    // Same as drawPackedPixels, but scales the source to w x h using 16.16 fixed-point steps.
    public void drawScaledPixels(Graphics g, byte[] data, boolean should, int p, int q, int[] rgb, int x, int y, int w, int h, boolean flipX, boolean flipY, int clipX, int clipY, int maxX, int maxY) {
        int offsetY, offsetX, step, skewY, skewX;
        offsetY = 0;
        offsetX = 0;
        step = 0;
        // Returns on a zero target size before the division below.
        if (w == 0 || h == 0) {
            return;
        }
        // The steps are 16.16 fixed-point source distances per destination pixel. For example, q =
        // 32 and h = 64 give 0x8000, so each source row is drawn twice.
        skewY = (q << 16) / h;
        skewX = (p << 16) / w;
        int x0 = x            + g.getTranslateX();
        int y0 = y            + g.getTranslateY();
        x0 -= chooseRandomStep;
        y0 -= this.clipY;
        clipX -= chooseRandomStep;
        clipY -= this.clipY;
        maxX     -= chooseRandomStep;
        maxY -= this.clipY;
        if (clipX < 0) {
            clipX = 0;
        }
        if (maxX > frameTick) {
            maxX     = frameTick;
        }
        if (clipY < 0) {
            clipY = 0;
        }
        if (maxY     > index) {
            maxY     = index;
        }
        if (y0 < clipY) {
            if ((h += y0 - clipY) <= 0) {
                return;
            }
            // Each clipped-off destination row or column advances the source position by one step.
            offsetY += (clipY - y0) * skewY;
            y0 = clipY;
        }
        if (y0 + h > maxY) {
            if ((h = maxY - y0) <= 0) {
                return;
            }
        }
        if (x0 < clipX) {
            if ((w += x0 - clipX) <= 0) {
                return;
            }
            offsetX += (clipX - x0) * skewX;
            x0 = clipX;
        }
        if (x0 + w > maxX) {
            if ((w = maxX - x0) <= 0) {
                return;
            }
        }
        // pos and end work as in drawPackedPixels, but use the clipped destination width w.
        int pos = y0 * frameTick + x0;
        int end = frameTick - w;
        // Mirroring starts at the last source column or row plus a 0xFFFF fraction and steps
        // backwards. The two cases are alternatives, so when both flags are set only the x mirror
        // applies.
        if (flipX) {
            offsetX = (p - 1 << 16) + 0xFFFF - offsetX;
            skewX = -skewX;
        } else if (flipY) {
            offsetY = (q - 1 << 16) + 0xFFFF - offsetY;
            skewY = -skewY;
        }
        ensureBuffers();
        if (!should) {
            for (int i = h; i > 0; i--) {
                // The integer part of offsetY selects the source row, and p bytes per row gives
                // its start.
                int cOffsetY = (offsetY >> 16) * p;
                for (int cOffsetX = offsetX, j = w; j > 0; j--) {
                    int c;
                    if ((c = rgb[data[cOffsetY + (cOffsetX >> 16)]]) != 0) {
                        pixels[pos    ] = c;
                    }
                    pos   ++;
                    cOffsetX += skewX;
                }
                offsetY += skewY;
                pos += end;
            }
        } else {
            int c;
            // Packed rows are (p + 1) / 2 bytes. Bit 16 of cOffsetX, the lowest bit of the source
            // column, picks the nibble, and shifting right by 17 gives the byte. For example,
            // column 5 (5 << 16) reads byte 2, low nibble. As in drawPackedPixels, high nibbles
            // index rgb at multiples of 16.
            step = p + 1 >> 1;
            for (int i = h; i > 0; i--) {
                int cOffsetY = (offsetY >> 16) * step;
                for (int cOffsetX = offsetX, j = w; j > 0; j--) {
                    if ((cOffsetX & 0x10000) == 0) {
                        c = rgb[data[cOffsetY + (cOffsetX >> 17)] & 0xF0];
                    } else {
                        c = rgb[data[cOffsetY + (cOffsetX >> 17)] & 0x0F];
                    }
                    if (c != 0) {
                        pixels[pos    ] = c;
                    }
                    pos   ++;
                    cOffsetX += skewX;
                }
                offsetY += skewY;
                pos += end;
            }
        }
        active = true;
    }

    public int getWidth() {
        return super.getWidth();
    }

    public int getHeight() {
        // Fixed at 220 whatever the display height, so the buffer set up by setHost and the layout
        // in initialize2 both use 220 rows.
        return 220;
    }

    /**
     * Empty hook that setOption calls with id 0 when the slot matching currentLevel changes.
     */
    public void onOptionChanged(int id, boolean on) {}

    /**
     * Caches the host and buffer first, then lays out the loading bar across the middle third of
     * the width. The icon and HUD positions sit frame and mode pixels in from the right and bottom
     * edges, so hudY is 220 - 7 = 213. The flags array is allocated last, so loadOptions and
     * setOptionNames have an array to work on.
     */
    public void initialize2(ResourceLoader host) {
        setHost(host);
        buffer = ResourceLoader.readRaw(5);
        barX = getWidth() / 3;
        barY = 187;
        barWidth = getWidth() / 3;
        barHeight = 6;
        // Packs 208, 189 and 161 into a 0xRRGGBB colour.
        fgColor = 0 | (208 << 16) | (189 << 8) | 161;
        bgColor = 0x000000;
        frame = 10;
        mode = 7;
        iconX = getWidth() - frame;
        hudY = getHeight() - mode;
        extraKeyMasks[0] = 8388608;
        extraKeyMasks[1] = 327680;
        extraKeyMasks[2] = 262144;
        extraKeyMasks[3] = 393216;
        extraKeyMasks[4] = 65536;
        extraKeyMasks[5] = 1048576;
        extraKeyMasks[6] = 131072;
        extraKeyMasks[7] = 589824;
        extraKeyMasks[8] = 524288;
        extraKeyMasks[9] = 655360;
        extraKeyMasks[10] = 4194304;
        extraKeyMasks[11] = 16777216;
        keyCodes[0] = Canvas.KEY_NUM0;
        keyCodes[1] = Canvas.KEY_NUM1;
        keyCodes[2] = Canvas.KEY_NUM2;
        keyCodes[3] = Canvas.KEY_NUM3;
        keyCodes[4] = Canvas.KEY_NUM4;
        keyCodes[5] = Canvas.KEY_NUM5;
        keyCodes[6] = Canvas.KEY_NUM6;
        keyCodes[7] = Canvas.KEY_NUM7;
        keyCodes[8] = Canvas.KEY_NUM8;
        keyCodes[9] = Canvas.KEY_NUM9;
        keyCodes[10] = Canvas.KEY_STAR;
        keyCodes[11] = Canvas.KEY_POUND;
        // Slots 12 to 24 form a second table of codes, including negative soft-key and direction
        // codes.
        keyCodes[12 + 0] = 0;
        keyCodes[12 + 1] = -11;
        keyCodes[12 + 2] = -7;
        keyCodes[12 + 3] = -6;
        keyCodes[12 + 4] = -3;
        keyCodes[12 + 5] = -4;
        keyCodes[12 + 7] = -2;
        keyCodes[12 + 8] = -5;
        keyCodes[12 + 9] = -8;
        keyCodes[12 + 10] = Canvas.KEY_STAR;
        keyCodes[12 + 11] = Canvas.KEY_NUM0;
        keyCodes[12 + 12] = Canvas.KEY_POUND;
        keySequenceLength = 0;
        // Room for ten entries, three of which are filled here; keySequenceLength counts the
        // filled ones.
        keySequence = new int[10];
        keySequence[keySequenceLength++] = 117971320;
        keySequence[keySequenceLength++] = 68296708;
        keySequence[keySequenceLength++] = 117907456;
        allocateOptionFlags();
    }

    // OPTIONS

    int allocateOptionFlags() {
        // infoIndex always gets slot 0, followed by one slot per label, so three labels give four
        // flags. The new array is all false; callers that need earlier values must copy them in.
        int i = 0;
        infoIndex = i++;
        if (labels != null) {
            i += labels.length;
        }
        flags = new boolean[i];
        return i;
    }

    public boolean[] getOptionFlags() {
        return flags;
    }

    void loadOptions() {
        // A null setting falls back to "1111". Only as many characters as both the string and
        // flags can hold are read, so extra flags keep their current values. Every flag is then
        // applied through applyOptions.
        String s = host.readString("cfg");
        if (s == null) {
            s = "1111";
        }
        for (int i = 0; i < Math.min(s.length(), flags.length); ++i) {
            flags[i] = s.charAt(i) == '1';
        }
        applyOptions(flags);
    }

    void saveOptions() {
        // Writes one character per flag in index order, which is the format loadOptions reads
        // back.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < flags.length; ++i) {
            sb.append(flags[i] ? '1' : '0');
        }
        host.writeString("cfg", sb.toString(), true);
    }

    /**
     * Copies the old flags into the new, larger array, so flags must already exist and not be
     * longer than the new one. The return value is the count of fixed slots before the labels,
     * which is the index of the first label's flag; with allocateOptionFlags as written it is 1.
     */
    public int setOptionNames(String[] lab) {
        labels = lab;
        boolean[] old = flags;
        int n = allocateOptionFlags();
        for (int i = 0; i < old.length; ++i) {
            flags[i] = old[i];
        }
        applyOptions(flags);
        return n - lab.length;
    }

    public void applyOptions(boolean[] pref) {
        // Applies the highest index first, so where two options interact, as sound and music do in
        // setOption, the lower slot is applied last.
        for (int i = pref.length - 1; i >= 0; --i) {
            setSoundFlag(i, pref[i]);
        }
    }


    /**
     * Sound and music exclude each other: turning one on while the other is on turns the other off
     * through changeOption. Turning either off calls stopAll, with 1 for the optionIndex slot and
     * 0 for the infoIndex slot. which must be a valid flag index, or the array store throws first.
     */
    public void saveOption(int which, boolean on) {
        flags[which] = on;
        if (which == optionIndex) {
            host.musicEnabled = on;
            if (on && infoIndex != -1 && host.soundEnabled) {
                setSoundFlag(infoIndex, false);
            }
            if (!on) {
                stopAll(1);
            }
        } else if (which == infoIndex) {
            host.soundEnabled = on;
            if (on && optionIndex != -1 && host.musicEnabled) {
                setSoundFlag(optionIndex, false);
            }
            if (!on) {
                stopAll(0);
            }
        } else if (which == lastSelection) {
            host.vibrationOn = on;
        } else if (which == currentLevel) {
            host.flashOn = on;
            onOptionChanged(0, on);
        }
    }

    public boolean isOptionOn(int id) {
        return flags[id];
    }

    public Image loadImage(int i) throws IOException {
        try {
            // First tries a PNG resource stream and swallows any failure. It then builds the image
            // from raw bytes, and throws IOException only when both sources fail.
            Image image = Image.createImage(ResourceLoader.openResource(i, "png"));
            if (image != null) {
                return image;
            }
        } catch (Exception exception) {
        }
        byte[] raw = ResourceLoader.readRaw(i);
        if (raw != null) {
            return Image.createImage(raw, 0, raw.length);
        }
        throw new IOException();
    }

    public void setFrameRate(int rate) {
        // Stores whole milliseconds per frame: 30 gives 33. A rate of 0 throws
        // ArithmeticException.
        frameDelay = 1000 / rate;
    }

    public void runLoop2() {
        Thread t = Thread.currentThread();
        if(t == menuThread) {
            // Loads assets at most once. If initAssets throws, loaded stays false, so a later run
            // on the menu thread repeats buildImages and initAssets. rightCommand is added either
            // way.
            if(!loaded) {
                buildImages();
                try {
                    initAssets();
                    loaded = true;
                } catch (Exception exception) {
                }
                if (rightCommand != null) {
                    addCommand(rightCommand);
                }
            }
            int c = 0;
            // redraw every 250 ms, toggling the blink state, while this is still the menu thread
            while (Thread.currentThread() == menuThread) {
                try {
                    Thread.sleep(250L);
                } catch (Exception exception) {
                }
                blinkOn = !blinkOn;
                refresh();
            }
        } else if (t == gameThread) {
            // Drops the two HUD images while holding this object's lock and requests garbage
            // collection before the game loop starts.
            synchronized (this) {
                aimImage = null;
                hudImage = null;
                System.gc();
            }
            runLoop();
        }
    }

    public void selectHole(int i) {
        // Stores the value in progress and redraws straight away, so callers see it on screen
        // before they continue.
        progress = i;
        refresh();
    }

    /**
     * Empty hook with no shown callers.
     */
    public void paintOverlay(Graphics g) {}


/*
 * Runs a MIDP game canvas that moves between numbered screen states (splash, main menu, game
 * canvas, info, about and option lists) and plays media through a small pool of MMAPI players.
 * setState switches screens, drops both worker threads and starts a new one for the canvas states,
 * while runLoop feeds elapsed time to update and repaints for as long as the calling thread is the
 * one stored in gameThread. Key presses become bit masks held in startTime and startTime2, and
 * typed digit sequences are matched against keySequence. playSound and openPlayer cache streams
 * and players per media id in parallel arrays, and evict the least-started prefetched player when
 * the prefetch count or byte budget is exceeded. initScreens must run first, since it sets host
 * and builds the commands and forms the other methods use.
 */
/**
 * The same object is the canvas, the Runnable for both gameThread and menuThread, the listener of
 * every player it creates and the command listener of its forms and lists.
 */
    
    /**
     * Target frame period in milliseconds for runLoop; when it is not positive the loop only
     * yields between frames instead of sleeping.
     */
    private int frameDelay;   // tempo em milissegundos
    
    // Variaveis para desenhar o icone
    int iconX;
    
    /**
     * Holds 25 raw key codes, kept as given here.
     */
    /**
     * The first twelve entries equal the MIDP Canvas codes KEY_NUM0 to KEY_NUM9, KEY_STAR and
     * KEY_POUND.
     */
    /**
     * Key codes by slot; initialize2 overwrites the first twelve with the Canvas digit, star and
     * pound constants and most later slots with fixed codes, while slot 18 keeps the value given
     * here.
     */
    /**
     * The first twelve codes match the MIDP key codes for the digits 0 to 9, star and pound.
     */
    /**
     * The first ten values are the MIDP key codes for the digits 0 to 9, and 42 and 35 are the
     * star and pound keys; several of the negative and zero entries repeat.
     */
    // Codigos das teclas
    private int[] keyCodes = {
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35,
        0, -12,
        0, 0, -3, -4,
        -1, -2, -5, -5, 42, 48, 35
    };
    
    /**
     * initialize2 assigns every slot the same value it gets here.
     */
    // Mapeamento de mascaras adicionais
    private int[] extraKeyMasks = {
        8388608,
        327680,
        262144,
        393216,
        65536,
        1048576,
        131072,
        589824,
        524288,
        655360,
        4194304,
        16777216
    };
    
    /**
     * Last typed keys packed four bits per key, newest in the low nibble; a key other than a
     * digit, star or pound resets it to zero.
     */
    private int keyBuffer;
    long accumulatedTime; // tempo acumulado

    /**
     * Time of the previous frame; markTime resets it so slow work is not counted as elapsed game
     * time.
     */
    long lastTickTime;       // ultimo tick

    /**
     * Whether the last showDisplay call made this canvas current; hideNotify saves the state only
     * when it is set.
     */
    boolean wasCurrent;


    
    // estado do jogo
    int savedStateBeforeHide;
    
    /**
     * Parallel to mimeTypes: the index of the extension under which a media file is found is
     * stored in streamTypes and picks the MIME type given to Manager.createPlayer.
     */
    static final String[] mediaExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    InputStream[] streams;
    int[] streamTypes;
    /**
     * Media id owned by each slot; 0 or less marks the slot free for findFreeSlot, and closePlayer
     * writes 0.
     */
    short[] playerIds;
    boolean[] playerLoops;
    int playerCapacity;
    int playerCount;
    
    // variaveis de controle
    public int maxPlayers;
    /**
     * Players counted as prefetched or started by ensurePrefetched and releasePlayer; with
     * maxPlayers at 1, preparing a new player first releases the previous one.
     */
    public int preparedCount;
    
    public int loadedBytes;
    
    boolean mediaPlaying;
    /**
     * Remaining repetitions of the current sound, counted down in playerUpdate; -1 means it loops
     * until stopped.
     */
    int levelNumber;
    
    
    public Command menuCommand2;
    
    Form aboutForm;
    Form infoForm;
    
    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is centred by its top-left corner: a
     * 128x160 image on a 176x208 screen lands at (24, 24).
     */
    private final void paintBackground(Graphics graphics) {
        
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        // Desenha o fundo, se houver
        if (background != null) {
            graphics.drawImage(background, (getWidth() - background.getWidth()) / 2, (getHeight() - background.getHeight()) / 2, 20);
        }
    }
    
    public synchronized void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        
        // State 7 paints the splash: background, then either the saved HUD patch with the icon
        // once loading ends, or a progress bar while loading.
        if (screenState == 7) { // Tela "splash"
            if (background != null) {
                paintBackground(graphics);
            }
            
            if (loaded) {
                if (hudImage != null) {
                    graphics.drawImage(hudImage, barX, barY, 20);
                }

                paintIcon(graphics);
            } else {
                if (progress > 0) {
                    graphics.setColor(fgColor);
                    // Fill width grows with progress: progress 51 and barWidth 100 give (51 - 1) *
                    // 100 / 100 = 50 pixels, and progress 1 gives an empty fill with only the
                    // outline.
                    graphics.fillRect(barX, barY, (progress - 1) * barWidth / 100, barHeight);
                    graphics.setColor(bgColor);
                    graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
                }
            } 
        } else {
            paintOverlay(graphics);
        }
    }
    
    public void paintIcon(Graphics graphics) {
        // While blinkOn is set and backCommand2 is null, draws a downward triangle of five rows 9,
        // 7, 5, 3 and 1 pixels wide, each row first in bgColor one pixel down and right as a
        // shadow, then in fgColor. Otherwise aimImage, the saved background under the icon, covers
        // it, which makes the arrow blink.
        if (blinkOn && backCommand2  == null) {
            int i1;
            
            for (i1 = 0; i1 < 5; i1++) {
                graphics.setColor(bgColor);
                graphics.drawLine(iconX + i1 + 1, hudY + i1 + 1, iconX + 9 - i1, hudY + i1 + 1);
                graphics.setColor(fgColor);
                graphics.drawLine(iconX + i1, hudY + i1, iconX + 8 - i1, hudY + i1);
            }
        } else {
            if (aimImage != null) {
                graphics.drawImage(aimImage, iconX, hudY, 20);
            }
        }
    }
    
    public void buildImages() {
        // Shows image 0 for four seconds; any failure, including a missing image, is ignored and
        // loading continues.
        try {
            background = loadImage(0);
            refresh();
            Thread.sleep(4000);
        }
        catch (Exception e1) {
            
        }

        // hudImage keeps the pixels of the centred background that lie under the bar so
        // paintScreen can cover the progress bar later; drawing at the centred position minus barX
        // and barY moves screen point (barX, barY) to the buffer origin, e.g. a background at x 24
        // with barX 30 is drawn at x -6. If any step throws, the remaining images stay null, which
        // paintScreen and paintIcon check.
        try {
            // HUD
            background = loadImage(2);
            
            // Cria um buffer de tela, para o HUD
            hudImage = Image.createImage(barWidth, barHeight);
            
            Graphics graphics = hudImage.getGraphics();
            
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, barWidth, barHeight);
            
            // Desenha parte da imagem de fundo
            graphics.drawImage(background, (getWidth() - background.getWidth()) / 2 - barX, (getHeight() - background.getHeight()) / 2 - barY, 20);
            
            // Cria o "buffer de tela" para a seta do icone
            aimImage = Image.createImage(frame, mode);

            // Desenha o icone
            Graphics graphics1 = aimImage.getGraphics();
            // aimImage is built the same way for the frame by mode rectangle at (iconX, hudY).
            graphics1.setColor(bgColor);
            graphics1.fillRect(0, 0, frame, mode);
            graphics1.drawImage(background, (getWidth() - background.getWidth()) / 2 - iconX, (getHeight() - background.getHeight()) / 2 - hudY, 20);
            refresh();
        }
        catch (Exception e3) {
            
        }
    }
    
    /**
     * Asks host to map the getMode() value to a screen state; runLoop switches to it when an exit
     * is requested.
     */
    public int getStateCode() {
        return host.stateForMode(getMode());
    }
    
    /**
     * openPlayer calls this after loading media so that time does not show up as one large elapsed
     * step in the next runLoop frame.
     */
    public void markTime() {
        lastTickTime = System.currentTimeMillis();
    }
    
    public void runLoop() {
        long currentTimeMillis = 0;
        long elapsed;
        lastTickTime = System.currentTimeMillis();
        
        // Restaura a tela ao retornar do minimizado
        if (savedStateBeforeHide == 2) {
            // Returning from a hide that happened in state 2: unless restartRequested is set, the
            // loop is not resumed and menu state 8 is entered instead; the saved state is cleared
            // either way so this check runs once.
            savedStateBeforeHide = -1;
            
            if (!restartRequested) {
                changeState(8);
                return;
            }
            
            restartRequested = false;
        }
        
        // clearThreads or startThread replacing the field makes an older loop finish its current
        // frame and exit.
        while (Thread.currentThread() == gameThread) {
            currentTimeMillis = System.currentTimeMillis();
            elapsed = (int) (currentTimeMillis - lastTickTime);
            lastTickTime = currentTimeMillis;
            
            // Acumula tempo para definir o estado do icone
            accumulatedTime += elapsed;
            // Blink phase flips every 250 ms: accumulatedTime 600 gives 600 / 250 = 2, even, so
            // blinkOn is true; 800 gives 3, so false.
            blinkOn = (accumulatedTime / 250L & 1L) == 0L;
            
            // previousScreen is set to 1 after the state change, so a later resume() goes to state
            // 1.
            if (exitRequested) {
                changeState(getStateCode());
                previousScreen = 1;
                
                break;
            }
            
            try {
                update(elapsed);
            }
            catch (Exception exception) {
                // Any exception from update ends the loop without repainting.
                break;
            }
            
            startTime2 = 0L;
            refresh(); 
            
            try {
                if (frameDelay > 0) {
                    // Sleeps for what is left of frameDelay but at least 5 ms: with frameDelay 50,
                    // a 30 ms frame sleeps 20 ms and a 60 ms frame still sleeps 5 ms.
                    Thread.sleep(Math.max(5, (long) frameDelay - (System.currentTimeMillis() - currentTimeMillis)));
                } else {
                    Thread.yield();
                }
            }
            catch (Exception e2) { }
        } 
    }
    
    public int getState2() { 
        return screenState; 
    }

    public void showDisplay(Displayable displayable) {//SHOW DISPLAY
        Display display = Display.getDisplay(host);
        
        // Showing what is already current does nothing and leaves wasCurrent unchanged.
        if (display.getCurrent() == displayable) {
            return;
        }
        
        // Recorded before switching so hideNotify can tell whether the canvas itself was the
        // current screen.
        wasCurrent = displayable == this;
        
        if (display != null) {
            display.setCurrent(displayable);
        }
    }
    
    /**
     * Muda o estado do jogo
     * @param nextState estado a ser alcancado
     */
    public void setPhase(int nextState) {
        // The state being left becomes previousScreen, both threads are dropped so a running loop
        // exits, and key masks and the exit flag are reset before entering the new state.
        previousScreen = this.screenState;
        clearThreads();
        
        // Reseta o estado das teclas
        startTime2 = 0L;
        startTime = 0L;
        exitRequested = false;
        
        switch (nextState) {
            case 1:
                // State 1 swaps rightCommand for backCommand2 and then falls through into state 8,
                // so both end at the rebuilt main menu.
                if (rightCommand != null) {
                    removeCommand(rightCommand);
                    addCommand(backCommand2);
                }
            
            case 8:
                background = null;
                
                // Splash finalizado
                buildMainMenu();
                showMainMenu();
                break;
            case 2:
                // The first entry into state 2 calls restart() when hasSaveGame() is true and
                // releaseResources() otherwise; later entries call onPause. previousScreen is then
                // forced to 8 so resume() returns to the menu.
                if (!fromMenu) {
                    // Nao ha savegames
                    if (!hasSaveGame()) {
                        releaseResources();
                    } else {
                        restart();
                    }
                } else {
                    onPause();
                }
                
                previousScreen = 8;
                fromMenu = true;
                
                startThread();
                showCanvas();
                break;
            case 3:
                showInfo();
                break;
            case 4:
                cycleInfoItem();
                break;
            case 5:
                showAboutForm();
                break;
            case 6:
                showItemList();
                break;
            case 9:
                // State 9 loads image -1 as background, ignoring failures, stores the state early
                // so the refresh paints state 9, then falls through into state 7, which shows the
                // canvas and starts menuThread.
                try {
                     background = loadImage(-1);
                }
                catch (Exception e1) {
                    
                }
                
                this.screenState = nextState;
                refresh();
            case 7:
                showDisplay(this);
                menuThread = new Thread(this);
                menuThread.start();
        }
        
        // Every state, including ones not handled by the switch, is stored as current.
        this.screenState = nextState;
    }
    
    /**
     * Empty hook called when state 2 is entered again after fromMenu is set.
     */
    public void onPause() {
        
    }
    
    public void dispatchKeys(long keyStates) {
        handleKeys(keyStates);
    }
    
    /**
     * Empty hook; keyReleased calls it with the released key's mask.
     */
    public void onKeysPressed(long keyStates) {
        
    }
    
    public void processKeys(long flags) {
        // On the splash any key moves to state 1, but only after loading has finished.
        if (screenState == 7) { // Splash
            if (loaded) {
                changeState(1);
            }
        } else {
            if (screenState == 2) {
                // In state 2 only bit 16384 or 8192 (table indices 14 and 13, key codes 0 and -12)
                // returns to menu state 8; onCommand sends 16384 for the back and right commands.
                if ((flags & 16384L) > 0L || (flags & 8192L) > 0L) {
                    changeState(8);
                }
            }
        }
    }
    
    public long getKeysHeld() {
        return startTime;
    }
    
    /**
     * Sets bit i for every index i where keyCodes holds the key, so a code listed twice sets two
     * bits, then ORs in extraKeyMasks[i] for matches among the first twelve entries. For example,
     * 42 sits at indices 10 and 22, giving 1024 | 4194304, and extraKeyMasks[10] adds 4194304
     * again, for 4195328. A code found nowhere yields 0.
     */
    int keyToMask(int keyCode) {
        int mask = 0;
        
        for (int i1 = 0; i1 < keyCodes.length; i1++) {
            if (keyCode == keyCodes[i1]) {
                mask |= powersOfTwo[i1];
            }
        }
        
        for (int i1 = 0; i1 < extraKeyMasks.length; i1++) {
            if (keyCode == keyCodes[i1]) {
                mask |= extraKeyMasks[i1];
            }
        }
        
        return mask;
    }
    
    public void keyPressed(int keyCode) {
        int button = 0;
        
        // Codes 48 to 57 are the MIDP digit keys and map to 0 to 9, 42 (star) maps to 10 and 35
        // (pound) to 11; any other key clears keyBuffer and adds a 0 nibble.
        switch (keyCode) {
            case 35:
                button = 11;
                break;
            case 42:
                button = 10;
                break;
            case 48:
                button = 0;
                break;
            case 49:
                button = 1;
                break;
            case 50:
                button = 2;
                break;
            case 51:
                button = 3;
                break;
            case 52:
                button = 4;
                break;
            case 53:
                button = 5;
                break;
            case 54:
                button = 6;
                break;
            case 55:
                button = 7;
                break;
            case 56:
                button = 8;
                break;
            case 57:
                button = 9;
                break;
            default:
                keyBuffer = 0;
                break;
        }
        
        // Shifts the key in as a new low nibble: typing 1, 2, 3 after a reset gives 0x123; keys
        // older than eight presses drop off the top of the int.
        keyBuffer = keyBuffer << 4 | button;
        int key = keyBuffer & -1;
        
        for (int i4 = 0; i4 < keySequenceLength; i4++) {
            // Only the first matching entry fires, and the buffer starts over afterwards.
            if (keySequence[i4] == key) {
                onMenuAction(i4);
                keyBuffer = 0;
                
                break;
            }
        }
        
        int mask = keyToMask(keyCode);
        
        // The press goes into both the held mask and the per-update mask; handleKeyState runs only
        // for keys found in keyCodes.
        startTime2 |= mask;
        startTime |= mask;
        
        if (mask != 0) {
            dispatchKeys(mask);
        }
    }
    
    public void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        
        // Clears the bits only from the held mask; startTime2 keeps the press until runLoop clears
        // it.
        startTime &= (long)(~mask);
        
        if (mask != 0) {
            onKeysPressed(mask);
        }
    }
    
    void startThread() {
        gameThread = new Thread(this);
        // Priority 1 is Thread.MIN_PRIORITY.
        gameThread.setPriority(1);
        gameThread.start();
    }
    
    public void resume() {
        changeState(previousScreen);
    }
    
    public void clearThreads() {
        // Threads that are already running are not interrupted; runLoop stops at its next identity
        // check.
        gameThread = null;
        menuThread = null;
    }
    
    public void exitApp() {
        host.destroyApp(true);
    }
    
    public void resumeThreads() {
        // After loading, a state of 7 or 9 saved by hideNotify gets a new menuThread and the saved
        // state is cleared, while a saved 2 starts a game thread only if none exists and is left
        // for runLoop to resolve.
        if (loaded) {
            if (savedStateBeforeHide == 7 || savedStateBeforeHide == 9) {
                menuThread = new Thread(this);
                menuThread.start();
                
                savedStateBeforeHide = -1;
            } else {
                if (savedStateBeforeHide == 2 && gameThread == null) {
                    startThread();
                }
            }
        }
    }
    
    /**
     * Pausa a aplicacao caso o dispositivo seja minimizado
     */
    public void hideNotify() {
        // Acts only after loading and while the canvas was current: stops the threads and saves
        // the state for resumeThreads; wasCurrent is cleared so a second hide does not overwrite
        // the saved state.
        if (loaded && wasCurrent) {
            clearThreads();
            
            savedStateBeforeHide = screenState;
            wasCurrent = false;
        }
    }
    
    public String getText(int index) {
        return host.getString(index);
    }

    public void restart2() {
        // Clears fromMenu so the menu is built as for a first start, then enters state 1.
        fromMenu = false;
        changeState(1);
    }

    public boolean isPaused() {
        return fromMenu;
    }

    public void onCommand(Command command, Displayable displayable) {
        if (command == backCommand2 || command == rightCommand) {
            // Back and right commands behave like key bit 16384, which in state 2 returns to the
            // menu.
            handleKeys(16384L);
        }
    }
    
    public void initialize(ResourceLoader host) {
        initialize2(host);
        // The host field is assigned only after initialize2 returns. The pool starts with 5 slots,
        // at most one player is kept prefetched, evicted players are deallocated rather than
        // closed, and cached media may total 32000 bytes before eviction also closes players and
        // drops streams.
        this.host = host;
        resizeArrays(5); // Comeca com 5 objetos Player
        
        // Apenas um player preparado por vez
        maxPlayers = 1;
        busy2 = true;
        
        maxBytes = 32000;
    }
    
    public void playSound(int moduleId, int mediaId, int levels, boolean loop, int volume) {
        // Retorna se os efeitos sonoros estiverem desligados nas opcoes
        if (moduleId == 0 && !host.soundEnabled) {
            return;
        }
        
        // o mesmo vale para as musicas
        if (moduleId >= 1 && !host.musicEnabled) {
            return;
        }
        
        // Retorna se todos os sons estiverem desativados nas opcoes
        if (!host.soundEnabled && !host.musicEnabled) {
            return;
        }
        
        try {
            // Only one sound plays at a time: every player is stopped first. Any failure to load
            // or start is swallowed, leaving mediaPlaying false as stopAllPlayers set it.
            stopAllPlayers();
            int slot = openPlayer(mediaId); // Prepara o player
            playerLoops[slot] = loop;
            
            // Configura o numero de repeticoes
            levelNumber = levels;
            // levels is the MMAPI loop count, where -1 loops forever; it is also kept in
            // levelNumber so playerUpdate can count repetitions.
            players[slot].setLoopCount(levels);
            
            // Apenas utiliza controle de volume se realmente for necessario
            if (volume < 100) {
                // A volume of 100 or more skips VolumeControl entirely; a player without that
                // control just plays at its own level.
                try {
                    VolumeControl volumeControl = (VolumeControl)((Controllable)players[slot]).getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                }
                catch (Exception exception) { }
            }
            
            // Volta ao inicio da midia
            try {
                players[slot].setMediaTime(0L);
            }
            catch (Exception e) {
                
            }
            
            players[slot].start();
            // Counts the start for the eviction order in ensurePrefetched.
            indexBuffer[slot]++;
            mediaPlaying = true;
        }
        catch (Exception e) { } 
    }

    public void stopAll(int moduleId) {
        // Resetting levelNumber to 0 means the stopped events that follow make playerUpdate close
        // any looping player, since --levelNumber then drops to -1.
        levelNumber = 0;
        
        for (int i2 = 0; i2 < playerCount; i2++) {
            if (players[i2] != null) {
                try {
                    players[i2].stop();
                }
                catch (MediaException e) { }
            }
        }
        
        mediaPlaying = false;
    }
    
    public void stopAllPlayers() {
        stopAll(0);
    }
    
    public void playerUpdate(Player player, String str, Object message) {
        if (str.equals("endOfMedia") || str.equals("stopped") || str.equals("deviceUnavailable") || str.equals("closed")) {
            int i1;
            
            // Finds the reporting player's slot; events from players outside the pool only clear
            // mediaPlaying.
            for (i1 = 0; i1 < playerCount && players[i1] != player; i1++) {
                // Nada aqui
            }
            
            if (i1 < playerCount) {
                if (playerLoops[i1]) {
                    // An end of media while looping forever is ignored; otherwise the counter
                    // decides, so with levelNumber 3 the first two events return early and the
                    // third closes the player and frees its slot.
                    if (str.equals("endOfMedia") && levelNumber == -1) {
                        return;
                    }
                    
                    if (--levelNumber > 0) {
                        return;
                    }
                    
                    playerLoops[i1] = false;
                    closePlayer(playerIds[i1]);
                }
            }
            
            mediaPlaying = false;
        }
    }
    
    public int openPlayer(int mediaId) throws MediaException, IOException {
        int streamType;
        byte[] mediaData;
        
        // Reuses the slot already holding mediaId, otherwise claims a free slot and resets its
        // start count.
        streamType = findPlayer(mediaId);
        
        if (streamType == -1) { // O player nao existe ainda
            streamType = findFreeSlot();
            playerIds[streamType] = (short)mediaId;
            indexBuffer[streamType] = 0;
        }
        
        // Bytes are cached per slot: packed media is tried first, then a standalone resource under
        // each extension in mediaExtensions order, and the first one found decides the MIME type.
        // If nothing is found the IOException reaches the caller.
        if (streams[streamType] == null) {
            mediaData = ResourceLoader.getPackedMedia(mediaId);
            int extension;
            
            if (mediaData == null) {
                for (extension = 0; extension < mediaExtensions.length; extension++) {
                    mediaData = ResourceLoader.readResource(ResourceLoader.getResourcePath(mediaId, mediaExtensions[extension]));
                    
                    if (mediaData != null) {
                        break;
                    }
                }
                
                if (mediaData == null) {
                    throw new IOException();
                }
            } else {
                // For packed media the type index is host.getMediaFormat() minus 3, which must
                // fall within the mimeTypes range.
                extension = host.getMediaFormat() - 3;
            }
            
            // Counted against maxBytes until releasePlayer or closePlayer drops the stream.
            loadedBytes += mediaData.length;
            streams[streamType] = new ByteArrayInputStream(mediaData);
            streamTypes[streamType] = extension;
        } 
        
        // Reseta o stream
        streams[streamType].reset();
        
        // The cached stream was just reset to its start, so a new player reads the whole media;
        // each slot's Player is created once and reports to playerUpdate.
        if (players[streamType] == null) {
            players[streamType] = Manager.createPlayer(streams[streamType], mimeTypes[streamTypes[streamType]]);
            players[streamType].addPlayerListener(this);
        }
        
        // Trata do player prefetch
        ensurePrefetched(streamType);
        
        // Reseta o tempo da lógica
        markTime();
        
        return streamType;
    }
    
    public void closePlayer(int mediaId) {
        int slot;
        // Closes and forgets the player and stream for mediaId; playerCount shrinks only when the
        // last slot is freed, so inner freed slots are reused later by findFreeSlot. Errors are
        // swallowed.
        slot = findPlayer(mediaId);
        
        if (slot != -1) {
            try {
                releasePlayer(slot, false);
                // Under the byte budget releasePlayer keeps the stream, so its bytes are uncounted here.
                if (streams[slot] != null) {
                    streams[slot].reset();
                    loadedBytes -= streams[slot].available();
                }
                streams[slot] = null;
                playerIds[slot] = 0;
                
                if (slot == playerCount - 1) {
                    playerCount--;
                }
            }
            catch (Exception e) { }
        }
    }
    
    /**
     * Replaces all six parallel arrays with new ones of the given size and copies the first
     * playerCount entries; on the first call the old arrays are null and nothing is copied.
     */
    private void resizeArrays(int arraySize) {
        Player[] oldPlayers = this.players;
        boolean[] oldLoops = this.playerLoops;
        short[] oldPlayerIds = this.playerIds;
        short[] oldIndexBuffer = this.indexBuffer;
        InputStream[] oldStreams = this.streams;
        int[] oldStreamTypes = this.streamTypes;
        
        this.players = new Player[arraySize];
        this.playerIds = new short[arraySize];
        this.playerLoops = new boolean[arraySize];
        this.indexBuffer = new short[arraySize];
        this.streams = new InputStream[arraySize];
        this.streamTypes = new int[arraySize];
        
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
            System.arraycopy(oldLoops, 0, this.playerLoops, 0, this.playerCount);
            System.arraycopy(oldPlayerIds, 0, this.playerIds, 0, this.playerCount);
            System.arraycopy(oldIndexBuffer, 0, this.indexBuffer, 0, this.playerCount);
            System.arraycopy(oldStreams, 0, this.streams, 0, this.playerCount);
            System.arraycopy(oldStreamTypes, 0, this.streamTypes, 0, this.playerCount);
        }
        
        this.playerCapacity = arraySize;
    }
    
    private int findPlayer(int mediaId) {
        int mediaIdIndex;
        
        // Linear search of the used slots; returns -1 when mediaId has no slot.
        for (mediaIdIndex = 0; mediaIdIndex < playerCount && playerIds[mediaIdIndex] != mediaId; mediaIdIndex++) { }
        
        if (mediaIdIndex < playerCount) { // Player encontrado
            return mediaIdIndex;
        }
        
        return -1;
    }
    
    /**
     * Returns the first slot whose id is 0 or less, or appends one: with playerCount and capacity
     * both 5 and all ids set, the arrays grow to 10, playerCount becomes 6 and slot 5 is returned.
     * The caller must set playerIds for the slot, as openPlayer does, or it stays free.
     */
    private int findFreeSlot() {
        int freeSlot;
        
        for (freeSlot = 0; freeSlot < playerCount && playerIds[freeSlot] > 0; freeSlot++) { }
        
        if (freeSlot == playerCount) {
            if (playerCount == playerCapacity) { // Preciso de mais espacos
                resizeArrays(playerCapacity + 5);
            }
            
            playerCount++;
        }
        
        return freeSlot;
    }
    
    private void ensurePrefetched(int streamType) {
        int state = players[streamType].getState();
        
        // Players that are already prefetched or started need nothing.
        if (state != Player.PREFETCHED && state != Player.STARTED) {
            // Evicts until both limits hold: each pass picks, among the other slots, the prepared
            // player with the lowest start count (or any player with the lowest count while over
            // the byte budget) and releases it. With maxPlayers 1 and one other player prefetched,
            // that player is released, preparedCount drops to 0 and the loop ends.
            while (preparedCount >= maxPlayers || loadedBytes > maxBytes) {
                int i1 = -1;
                int i2 = 0x7fffffff;
                int i3;
                
                for (i3 = 0; i3 < playerCount; i3++) {
                    if (streamType != i3 && players[i3] != null) {
                        state = players[i3].getState();
                        
                        if ((state == Player.PREFETCHED || state == Player.STARTED || loadedBytes > maxBytes) && indexBuffer[i3] < i2) {
                            i1 = i3;
                            i2 = indexBuffer[i3];
                        }
                    }
                }
                
                // With no candidate left it returns without prefetching this player.
                if (i1 == -1) {
                    return;
                }
                
                releasePlayer(i1, busy2);
            }
            
            // A failed prefetch is ignored and not counted.
            try {
                players[streamType].prefetch();
                preparedCount++;
            }
            catch (Exception e) { }
        }
    }
    
    private void releasePlayer(int slot, boolean deallocate) {
        int state = players[slot].getState();
        
        // Keeps preparedCount in step with players leaving the prefetched or started state.
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            preparedCount--;
        }
        
        // Over the byte budget the player is always closed and its slot set to null, even when
        // deallocation was asked for.
        if (loadedBytes > maxBytes) {
            deallocate = false;
        }
        
        if (deallocate) {
            try {
                players[slot].stop();
                players[slot].deallocate(); // Recursos alocados - recuperar
            }
            catch (Exception e) { }
        } else {
            players[slot].close();
            players[slot] = null;
        }
        
        // After reset, available() on a ByteArrayInputStream is its full length, so loadedBytes
        // drops by exactly what openPlayer added for this slot.
        if (loadedBytes > maxBytes) {
            try {
                streams[slot].reset();
                loadedBytes -= streams[slot].available();
                streams[slot] = null;
            }
            catch (Exception e2) { }
        }
    }
    
    public void initScreens(ResourceLoader host) {
        // Order matters: initialize sets host, and buildCommands must run before buildOptionsForm
        // and the forms that add doneCommand, cancelCommand2 and okCommand.
        initialize(host);
        
        buildCommands();
        helpLabel = host.getString(2);
        aboutLabel = host.getString(19);
        creditsLabel = host.getString(1);
        exitLabel2 = host.getString(9);
        playLabel = host.getString(40);
        buildOptionsForm();
        
        iconImages = new Image[7];
        
        // Menu icons come from images 6 to 12; a missing one stays null.
        for (int i1 = 0; i1 < iconImages.length; i1++) {
            iconImages[i1] = loadIcon(6 + i1);
        }
        
        // Mensagem inicial
        String message = host.getString(200);
        String str3 = host.getString(199);
        String str4 = host.getString(198);
        
        // Strings 199 and 198 are appended to string 200 only when present, and the result becomes
        // the text of infoForm.
        if (str3 != null) {
            message = message + str3;
        }
        
        if (str4 != null) {
            message = message + str4;
        }
        
        showMessage(message);
        exitLabel = host.getString(10);
        aboutForm = new Form(host.getString(10));
        // The About text ends with the MIDlet-Version attribute of the application descriptor.
        appendText(aboutForm, host.getString(42) + ((MIDlet)host).getAppProperty("MIDlet-Version") + "\n(2005/03/03 14:59h)");
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(okCommand);
    }
    
    public void buildOptionsForm() {
        form = new Form(host.getString(40));
        form.append(host.getString(41));
        form.addCommand(doneCommand);
        form.addCommand(cancelCommand2);
        form.setCommandListener(this);
    }
    
    public void buildCommands() {
        // okCommand and cancelCommand2 share label
        // and type but are separate objects, and handlers compare commands by identity.
        doneCommand = new Command(host.getString(35), Command.OK, 0);
        cancelCommand2 = new Command(host.getString(12), Command.BACK, 0);
        okCommand = new Command(host.getString(12), Command.BACK, 0);
    }
    
    public synchronized void buildMainMenu() {
        boolean hasSaveGame = hasSaveGame();
        
        // The first entry uses string 0 when fromMenu is set, otherwise
        // 13 with a save game or 31 without, and playLabel is added only with a save game or
        // fromMenu set, so item positions shift between these cases.
        mainMenu = new List(host.getString(201), List.IMPLICIT);
        message = host.getString(fromMenu ? 0 : (hasSaveGame ? 13 : 31));
        mainMenu.append(message, iconImages[0]);
        
        if (hasSaveGame || fromMenu) {
            mainMenu.append(playLabel, iconImages[0]);
        }
        
        Vector items = getMenuItems();
        
        if (items != null) {
            // getMainMenuItems supplies triples of label, image and Integer mask; bit 1 shows an
            // item while fromMenu is false and bit 2 while it is true, so mask 3 always shows and
            // 0 never does. An incomplete trailing triple is ignored.
            for (int i1 = 0; i1 < items.size() / 3; i1++) {
                int mask = ((Integer)items.elementAt(i1 * 3 + 2)).intValue(); // Bits de mascara para habilitar e desabilitar itens
                
                if (!fromMenu && (mask & 1) == 1 || fromMenu && (mask & 2) == 2) {
                    mainMenu.append((String)items.elementAt(i1 * 3), (Image)items.elementAt(i1 * 3 + 1));
                }
            }
        }
        
        mainMenu.append(helpLabel, iconImages[1]);
        mainMenu.append(aboutLabel, iconImages[2]);
        mainMenu.append(exitLabel, iconImages[3]);
        mainMenu.append(exitLabel2, iconImages[4]);
        mainMenu.setCommandListener(this);
        
        if (menuCommand2 != null) {
            mainMenu.addCommand(menuCommand2);
        }
    }
    
    Image loadIcon(int i) {
        // Turns a failed load into null so one missing icon does not stop initScreens.
        try {
            return loadImage(i);
        }
        catch (Exception e) {
            return null;
        }
    }
    
    public void showOptions() {
        showDisplay(form);
    }
    
    public void showInfo() {
        Form infoScreen = new Form(host.getString(1));
        StringBuffer buffer = new StringBuffer();
        
        // One line per score, such as "1. name 500", built from host's parallel name and value
        // arrays for the first scoreCount entries.
        for (int i = 0; i < host.scoreCount; i++) {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(host.scoreNames[i]);
            buffer.append(" ");
            buffer.append(host.scoreValues[i]);
            buffer.append("\n");
        }

        infoScreen.append(buffer.toString());
        infoScreen.addCommand(okCommand);
        infoScreen.setCommandListener(this);
        showDisplay(infoScreen);
    }
    
    public void showMessage(String message) {
        // Only builds infoForm; state 4 shows it through cycleInfoItem.
        infoForm = new Form(host.getString(2));
        appendText(infoForm, message);
        infoForm.setCommandListener(this);
        infoForm.addCommand(okCommand);
    }
    
    void appendText(Form form, String text) {
        try {
            // Append failures are swallowed, leaving the form as it was.
            form.append(text);
        }
        catch (Exception e) { }
    }
    
    public void showMainMenu() {
        showDisplay(mainMenu);
    }
    
    public void showCanvas() {
        showDisplay(this);
    }
    
    public void cycleInfoItem() {
        // Moves the first item to the end before showing the form, so each entry into state 4
        // rotates its items; infoForm must hold at least one item.
        Item item = infoForm.get(0);
        infoForm.delete(0);
        infoForm.append(item);
        showDisplay(infoForm);
    }

    public void showAboutForm() {
        showDisplay(aboutForm);
    }
    
    public void showItemList() {
        gameList = new List(host.getString(19), List.IMPLICIT);
        
        // Entries for strings 3 to 6 are added only for fields that are not -1 and are followed by
        // labels, so list indices depend on which fields are set.
        if (optionIndex != -1) {
            gameList.append(host.getString(3), null);
        }
        
        if (infoIndex != -1) {
            gameList.append(host.getString(4), null);
        }
        
        if (lastSelection != -1) {
            gameList.append(host.getString(5), null);
        }
        
        if (currentLevel != -1) {
            gameList.append(host.getString(6), null);
        }
        
        if (labels != null) {
            for (int i1 = 0; i1 < labels.length; i1++) {
                gameList.append(labels[i1], null);
            }
        }
        
        gameList.setCommandListener(this);
        gameList.addCommand(okCommand);
        showDisplay(gameList);
        
        try {
             Thread.sleep(100L);
        }
        catch (InterruptedException e1) { }
        
        applyOptions(flags);
    }

    public void setSoundFlag(int index, boolean flag) {
        // Records the option, then redraws that row with icon 6 when checked and icon 5 when not;
        // index must be a valid row of gameList.
        setOption(index, flag);
        
        if (gameList != null) {
            String label = gameList.getString(index);
            gameList.set(index, label, iconImages[flag ? 6 : 5]);
        }
    }


/*
 * Loads a level's terrain from a packed resource and prepares the canvas state for play.
 * startLevel resets the per-level settings, then calls loadChunks. loadChunks reads the height and
 * tile grids, builds four vertices per cell with lighting shades and atlas texture coordinates,
 * and splits the cells into four quadrant meshes. startLevel then places the ball, camera and
 * marker sprites. Throughout the load, drawLayer is raised in increasing steps, each followed by
 * refresh(), with smaller values when isAnimating is set. The small helpers compute distances and
 * directions on three-element float arrays.
 */
/**
 * powersOfTwo holds 2^0 through 2^24, so powersOfTwo[n] equals 1 << n for n up to 24.
 */

/**
 * Holds the x and z centre of the last type-23 tile that loadChunks found.
 */
private float[] cursorPos2 = new float[2];

/**
 * Indexed as [x][z]; a cell value of 1 to 6 picks the model and label pair buildTiles places
 * there, and any other value leaves the cell empty.
 */
private byte[][] cellLevels;

private TextureHolder shading;

private Mesh[] bumpers;

private Mesh[] chunkMeshes;

// Reads the level's height and tile data, builds the shaded terrain geometry
// and splits it into four quadrant meshes.
public Mesh[] loadChunks(int level) {

// The previous level's grids are released before System.gc() so the old and new arrays are not
// held at the same time.
cellLevels = (byte[][]) null;
heightMap = (byte[][]) null;
cellTypes = (byte[][]) null;
normals = (byte[][][]) null;
chunkMeshes = (Mesh[]) null;
System.gc();
int i = 0;
int j = 0;
byte[][] heights = (byte[][]) null;
byte[][] types = (byte[][]) null;
int extra = 0;
// Each level has its own resource; level 3 reads resource 163.
int resourceId = 160 + level;

try {
InputStream stream = ResourceLoader.openResource(resourceId);
DataInputStream data = new DataInputStream(stream);
// Stream layout is one byte of columns, one byte of rows, then for every vertex a type byte and a
// packed byte, with the column index varying fastest.
byte columns = data.readByte();
byte rows = data.readByte();
// The min entries start at the map size and the max entries at 0, so the first type-11 cell sets
// all four.
bounds = new int[] { (int)columns, (int)rows, 0, 0};
viewWidth = screenWidth;


viewHeight = (int)((float)screenWidth * ((float)rows / (float)columns));

heights = new byte[columns][rows];
cellLevels = new byte[columns][rows];
// Tiles sit between vertices, so the grid is one smaller each way, and the type bytes of the last
// column and row are read but dropped.
types = new byte[columns - 1][rows - 1];

for(j = 0; j < rows; ++j) {
for(i = 0; i < columns; ++i) {
byte typeByte = data.readByte();
byte packed = data.readByte();
// height in the high nibble, cell level in the low nibble
byte height = (byte)(packed >> 4 & 15);
byte cellLevel = (byte)(packed & 15);
// Heights above 6 are stretched by 1.2 and truncated: 10 becomes 12 and 15 becomes 18, while 0 to
// 6 stay as they are.
if(height > 6) {
heights[i][j] = (byte)((int)((float)height * 1.2F));
} else {
heights[i][j] = height;
}

cellLevels[i][j] = cellLevel;
if(i < columns - 1 && j < rows - 1) {
types[i][j] = typeByte;
}
}
}

stream.close();
} catch (Exception e) {
}

if(isAnimating) {
drawLayer = 15;
} else {
drawLayer = 20;
}

refresh();
// rotate the height grid by a quarter turn
this.heightMap = new byte[heights.length][];

for(j = 0; j < heights.length; ++j) {
this.heightMap[j] = heights[heights.length - 1 - j];
}

heights = this.heightMap;
// Together with the row reversal above, this pass gives heightMap[j][x] == heights[x][j], so the
// grid is now indexed [row][column].
this.heightMap = new byte[heights[0].length][heights.length];

for(j = 0; j < this.heightMap.length; ++j) {
for(i = 0; i < this.heightMap[0].length; ++i) {
this.heightMap[j][this.heightMap[0].length - 1 - i] = heights[i][j];
}
}

heights = (byte[][]) null;
// rotate the tile grid the same way
this.cellTypes = new byte[types.length][];

for(j = 0; j < types.length; ++j) {
this.cellTypes[j] = types[types.length - 1 - j];
}

types = this.cellTypes;
// Same two-pass step as for heights, leaving cellTypes indexed [row][column].
this.cellTypes = new byte[types[0].length][types.length];

for(j = 0; j < this.cellTypes.length; ++j) {
for(i = 0; i < this.cellTypes[0].length; ++i) {
this.cellTypes[j][this.cellTypes[0].length - 1 - i] = types[i][j];
}
}

types = (byte[][]) null;
// Each cell gets four vertices of three shorts, so 12 shorts per cell.
int vertexCount = (this.heightMap.length - 1) * (this.heightMap[0].length - 1) * 4;
short[] vertices = new short[vertexCount * 3];
float originX = 0.0F;
float originZ = 0.0F;
float cellWidth = 11.0F;
float cellDepth = 11.0F;
int offset = 0;
// Sized from heightMap[2], so the map needs at least three rows; the grid is rectangular, so this
// equals heightMap[0].length - 1.
float[][][] faceNormals = new float[this.heightMap.length - 1][this.heightMap[2].length - 1][3];

float[] vector;
for(j = 0; j < this.heightMap.length - 1; ++j) {
for(i = 0; i < this.heightMap[0].length - 1; ++i) {
// Per cell, vertices sit at offsets 0, 3, 6 and 9 in the order (x,z), (x,z+1), (x+1,z), (x+1,z+1),
// with x = column * 11 and z = row * 11; for example, the first vertex of row 2, column 3 is at x
// 33, z 22.
vertices[offset] = (short)((int)(originX + (float)i * cellWidth));
vertices[offset + 1] = (short)this.heightMap[j][i];
vertices[offset + 2] = (short)((int)(originZ + (float)j * cellDepth));
vertices[offset + 6] = (short)((int)(originX + (float)(i + 1) * cellWidth));
vertices[offset + 7] = (short)this.heightMap[j][i + 1];
vertices[offset + 8] = (short)((int)(originZ + (float)j * cellDepth));
vertices[offset + 3] = (short)((int)(originX + (float)i * cellWidth));
vertices[offset + 4] = (short)this.heightMap[j + 1][i];
vertices[offset + 5] = (short)((int)(originZ + (float)(j + 1) * cellDepth));
vertices[offset + 9] = (short)((int)(originX + (float)(i + 1) * cellWidth));
vertices[offset + 10] = (short)this.heightMap[j + 1][i + 1];
vertices[offset + 11] = (short)((int)(originZ + (float)(j + 1) * cellDepth));
float[] edge = new float[]{(float)vertices[offset + 6] - (float)vertices[offset], (float)vertices[offset + 7] - (float)vertices[offset + 1], (float)vertices[offset + 8] - (float)vertices[offset + 2]};
// face normal of the cell
vector = this.normalize(this.cross(new float[]{(float)vertices[offset + 3] - (float)vertices[offset], (float)vertices[offset + 4] - (float)vertices[offset + 1], (float)vertices[offset + 5] - (float)vertices[offset + 2]}, edge));
faceNormals[j][i] = vector;
offset += 12;
}
}

if(isAnimating) {
drawLayer = 20;
} else {
drawLayer = 30;
}

refresh();
byte[] shades = new byte[vertexCount * 3];
// A fixed light direction, diagonal in the x-z plane with no vertical part.
vector = this.normalize(new float[]{1.0F, -0.0F, 1.0F});
byte[][] vertexShades = new byte[this.heightMap.length][this.heightMap[0].length];

// vertex normals are the average of the surrounding face normals
int k;
for(i = 0; i < this.heightMap.length; ++i) {
for(k = 0; k < this.heightMap[0].length; ++k) {
float[] normal;
// Corner vertices take the single face touching them, edge vertices average two faces, and
// interior vertices average four.
if(i == 0 && k == 0) {
normal = faceNormals[0][0];
} else if(k == this.heightMap[0].length - 1 && i == 0) {
normal = faceNormals[0][this.heightMap[0].length - 2];
} else if(k == 0 && i == this.heightMap.length - 1) {
normal = faceNormals[this.heightMap.length - 2][0];
} else if(k == this.heightMap[0].length - 1 && i == this.heightMap.length - 1) {
normal = faceNormals[i - 1][k - 1];
} else if(i == 0) {
normal = this.average(new float[][] {faceNormals[0][k - 1], faceNormals[0][k]});
} else if(k == 0) {
normal = this.average(new float[][] {faceNormals[i - 1][0], faceNormals[i][0]});
} else if(i == this.heightMap.length - 1) {
normal = this.average(new float[][] {faceNormals[i - 1][k - 1], faceNormals[i - 1][k]});
} else if(k == this.heightMap[0].length - 1) {
normal = this.average(new float[][] {faceNormals[i - 1][k - 1], faceNormals[i][k - 1]});
} else {
normal = this.average(new float[][] {faceNormals[i - 1][k - 1], faceNormals[i][k - 1], faceNormals[i - 1][k], faceNormals[i][k]});
}

// Shade is 125 minus 127 times the dot of the normal with the light, so a normal at right angles
// to the light gives 125.
vertexShades[i][k] = (byte)((int)(125.0F + this.dot(normal, vector) * -127.0F));
}
}

float[] released = (float[])null;
System.gc();
k = 0;

// Each vertex's shade fills the three bytes of its slot, in the same 12-per-cell layout and vertex
// order as the vertices array.
for(i = 0; i < this.heightMap.length - 1; ++i) {
for(int m = 0; m < this.heightMap[0].length - 1; ++m) {
shades[k] = vertexShades[i][m];
shades[k + 1] = vertexShades[i][m];
shades[k + 2] = vertexShades[i][m];
shades[k + 6] = vertexShades[i][m + 1];
shades[k + 7] = vertexShades[i][m + 1];
shades[k + 8] = vertexShades[i][m + 1];
shades[k + 3] = vertexShades[i + 1][m];
shades[k + 4] = vertexShades[i + 1][m];
shades[k + 5] = vertexShades[i + 1][m];
shades[k + 9] = vertexShades[i + 1][m + 1];
shades[k + 10] = vertexShades[i + 1][m + 1];
shades[k + 11] = vertexShades[i + 1][m + 1];
k += 12;
}
}

vertexShades = (byte[][]) null;
// Only the x and z parts of each face normal are kept, scaled by 125 and truncated to bytes, and
// stored indexed [row][column].
this.normals = new byte[faceNormals.length][faceNormals[0].length][2];

for(i = 0; i < faceNormals.length; ++i) {
for(int m = 0; m < faceNormals[0].length; ++m) {
this.normals[i][m][0] = (byte)((int)(faceNormals[i][m][0] * 125.0F));
this.normals[i][m][1] = (byte)((int)(faceNormals[i][m][2] * 125.0F));
}
}

faceNormals = (float[][][])null;
// A second transpose returns heightMap to [column][row], as it was read, so heightMap.length is
// the column count from here on.
byte[][] rotated = new byte[this.heightMap.length][];

for(i = 0; i < this.heightMap.length; ++i) {
rotated[i] = this.heightMap[this.heightMap.length - 1 - i];
}

this.heightMap = new byte[rotated[0].length][rotated.length];

for(i = 0; i < this.heightMap.length; ++i) {
for(k = 0; k < this.heightMap[0].length; ++k) {
this.heightMap[i][this.heightMap[0].length - 1 - k] = rotated[k][i];
}
}

rotated = (byte[][])null;
// Four u,v pairs per cell, one for each vertex.
short[] texCoords = new short[vertexCount * 2];
k = 0;
int tileSize = 22;

for(i = 0; i < this.cellTypes.length; ++i) {
for(int m = 0; m < this.cellTypes[0].length; ++m) {
// texture atlas cell for this tile type
int tileX = 0;
int tileY = 0;
// Variant codes collapse into group codes (2 to 5 become 1, 12 to 16 become 12, 17 to 21 become
// 17), while each variant keeps its own atlas position for texturing.
switch(this.cellTypes[i][m]) {
case 1:
tileX = 0;
tileY = 0;
break;
case 2:
tileX = 1;
tileY = 0;
this.cellTypes[i][m] = 1;
break;
case 3:
tileX = 2;
tileY = 0;
this.cellTypes[i][m] = 1;
break;
case 4:
tileX = 3;
tileY = 0;
this.cellTypes[i][m] = 1;
break;
case 5:
tileX = 4;
tileY = 0;
this.cellTypes[i][m] = 1;
break;
case 6:
tileX = 0;
tileY = 1;
break;
case 7:
tileX = 1;
tileY = 1;
break;
case 8:
tileX = 2;
tileY = 1;
break;
case 9:
tileX = 3;
tileY = 1;
break;
case 10:
tileX = 4;
tileY = 1;
break;
case 11:
tileX = 0;
tileY = 2;
break;
case 12:
tileX = 1;
tileY = 2;
this.cellTypes[i][m] = 12;
break;
case 13:
tileX = 2;
tileY = 2;
this.cellTypes[i][m] = 12;
break;
case 14:
tileX = 3;
tileY = 2;
this.cellTypes[i][m] = 12;
break;
case 15:
tileX = 4;
tileY = 2;
this.cellTypes[i][m] = 12;
break;
case 16:
tileX = 0;
tileY = 3;
this.cellTypes[i][m] = 12;
break;
case 17:
tileX = 1;
tileY = 3;
break;
case 18:
tileX = 2;
tileY = 3;
this.cellTypes[i][m] = 17;
break;
case 19:
tileX = 3;
tileY = 3;
this.cellTypes[i][m] = 17;
break;
case 20:
tileX = 4;
tileY = 3;
this.cellTypes[i][m] = 17;
break;
case 21:
tileX = 0;
tileY = 4;
this.cellTypes[i][m] = 17;
break;
// Type 23 uses the same atlas cell as 11 and records this cell's centre (column + 0.5, row + 0.5)
// as the start point.
case 23:
tileX = 0;
tileY = 2;
this.cursorPos2[0] = (float)m + 0.5F;
this.cursorPos2[1] = (float)i + 0.5F;
break;
default:
break;
}

// Reassigned on every cell, so the value left at the end is built from the final cursorPos2.
this.cameraPos2 = new float[]{this.cursorPos2[0], this.sampleHeight(this.cursorPos2[0], this.cursorPos2[1]), this.cursorPos2[1], 1.0F};
// Codes 7 to 11, 22 and 23 all become 11, and aimAngle is raised to the highest corner height
// sampled among those cells.
if(this.cellTypes[i][m] <= 11 && this.cellTypes[i][m] >= 7 || this.cellTypes[i][m] == 23 || this.cellTypes[i][m] == 22) {
this.aimAngle = Math.max(this.sampleHeight((float)m, (float)i), this.aimAngle);
this.cellTypes[i][m] = 11;
}

// For example, type-11 cells at (column 4, row 7) and (column 9, row 2) give bounds 4, 2, 9, 7.
if(this.cellTypes[i][m] == 11) {
bounds[0] = Math.min(bounds[0], m);
bounds[1] = Math.min(bounds[1], i);
bounds[2] = Math.max(bounds[2], m);
bounds[3] = Math.max(bounds[3], i);
}

// Coordinates are inset by one texel inside a 22-pixel tile; type 8 maps to atlas (2,1), giving u
// from 45 to 65 and v from 23 to 43, in the same vertex order as the quad.
texCoords[k] = (short)(tileX * tileSize + 1);
texCoords[k + 1] = (short)(tileY * tileSize + 1);
texCoords[k + 2] = (short)(tileX * tileSize + 1);
texCoords[k + 3] = (short)((tileY + 1) * tileSize - 1);
texCoords[k + 4] = (short)((tileX + 1) * tileSize - 1);
texCoords[k + 5] = (short)(tileY * tileSize + 1);
texCoords[k + 6] = (short)((tileX + 1) * tileSize - 1);
texCoords[k + 7] = (short)((tileY + 1) * tileSize - 1);
k += 8;
}
}

if(isAnimating) {
drawLayer = 25;
} else {
drawLayer = 40;
}

refresh();
// cellTypes is transposed back to [column][row], matching heightMap.
byte[][] rotatedTypes = new byte[this.cellTypes.length][];

for(i = 0; i < this.cellTypes.length; ++i) {
rotatedTypes[i] = this.cellTypes[this.cellTypes.length - 1 - i];
}

this.cellTypes = new byte[rotatedTypes[0].length][rotatedTypes.length];

for(i = 0; i < this.cellTypes.length; ++i) {
for(k = 0; k < this.cellTypes[0].length; ++k) {
this.cellTypes[i][this.cellTypes[0].length - 1 - k] = rotatedTypes[k][i];
}
}

rotatedTypes = (byte[][])null;
int[] sides = new int[(this.heightMap.length - 1) * (this.heightMap[0].length - 1)];

for(i = 0; i < sides.length; ++i) {
sides[i] = 4;
}

// one vertex, texture and shade buffer per map quadrant
short[] quadVertices0 = new short[(this.heightMap.length >> 1) * (this.heightMap[0].length >> 1) * 12];
short[] quadVertices1 = new short[(this.heightMap.length >> 1) * (this.heightMap[0].length - (this.heightMap[0].length >> 1)) * 12];
short[] quadVertices2 = new short[(this.heightMap.length - (this.heightMap.length >> 1)) * (this.heightMap[0].length >> 1) * 12];
short[] quadVertices3 = new short[(this.heightMap.length - (this.heightMap.length >> 1)) * (this.heightMap[0].length - (this.heightMap[0].length >> 1)) * 12];
short[] quadTexCoords0 = new short[quadVertices0.length / 3 * 2];
short[] quadTexCoords1 = new short[quadVertices1.length / 3 * 2];
short[] quadTexCoords2 = new short[quadVertices2.length / 3 * 2];
short[] quadTexCoords3 = new short[quadVertices3.length / 3 * 2];
byte[] spare0 = (byte[])null;
byte[] spare1 = (byte[])null;
byte[] spare2 = (byte[])null;
byte[] spare3 = (byte[])null;
byte[] quadShades0 = new byte[quadVertices0.length];
byte[] quadShades1 = new byte[quadVertices1.length];
byte[] quadShades2 = new byte[quadVertices2.length];
byte[] quadShades3 = new byte[quadVertices3.length];
int vertexIndex0 = 0;
int vertexIndex1 = 0;
int vertexIndex2 = 0;
int vertexIndex3 = 0;
int texIndex0 = 0;
int texIndex2 = 0;
int texIndex1 = 0;
int texIndex3 = 0;
int cell = 0;

// cell walks the source arrays in the order they were written, while the quadrant is chosen by
// comparing i and m with half of each heightMap dimension; each cell moves 12 shades, 12
// coordinates and 8 texture values.
for(i = 0; i < this.heightMap.length - 1; ++i) {
for(int m = 0; m < this.heightMap[0].length - 1; ++m) {
if(i < this.heightMap.length >> 1) {
if(m < this.heightMap[0].length >> 1) {
for(k = 0; k < 12; ++k) {
quadShades0[vertexIndex0] = shades[cell * 12 + k];
quadVertices0[vertexIndex0] = vertices[cell * 12 + k];
++vertexIndex0;
}

for(k = 0; k < 8; ++k) {
quadTexCoords0[texIndex0++] = texCoords[cell * 8 + k];
}
} else {
for(k = 0; k < 12; ++k) {
quadShades1[vertexIndex1] = shades[cell * 12 + k];
quadVertices1[vertexIndex1] = vertices[cell * 12 + k];
++vertexIndex1;
}

for(k = 0; k < 8; ++k) {
quadTexCoords1[texIndex1++] = texCoords[cell * 8 + k];
}
}
} else if(m < this.heightMap[0].length >> 1) {
for(k = 0; k < 12; ++k) {
quadShades2[vertexIndex2] = shades[cell * 12 + k];
quadVertices2[vertexIndex2] = vertices[cell * 12 + k];
++vertexIndex2;
}

for(k = 0; k < 8; ++k) {
quadTexCoords2[texIndex2++] = texCoords[cell * 8 + k];
}
} else {
for(k = 0; k < 12; ++k) {
quadShades3[vertexIndex3] = shades[cell * 12 + k];
quadVertices3[vertexIndex3] = vertices[cell * 12 + k];
++vertexIndex3;
}

for(k = 0; k < 8; ++k) {
quadTexCoords3[texIndex3++] = texCoords[cell * 8 + k];
}
}

++cell;
}
}

// 0.09090909 equals 1/11, the reciprocal of the 11-unit cell spacing used for the vertices; each
// mesh also gets a zero-filled byte array as long as its vertex array.
Mesh[] meshes = new Mesh[] {
new Mesh(quadVertices0, 0.09090909F, new byte[quadVertices0.length], quadShades0, quadTexCoords0, this.shading),
new Mesh(quadVertices1, 0.09090909F, new byte[quadVertices1.length], quadShades1, quadTexCoords1, this.shading),
new Mesh(quadVertices2, 0.09090909F, new byte[quadVertices2.length], quadShades2, quadTexCoords2, this.shading),
new Mesh(quadVertices3, 0.09090909F, new byte[quadVertices3.length], quadShades3, quadTexCoords3, this.shading)
};

if(isAnimating) {
drawLayer = 35;
} else {
drawLayer = 50;
}

refresh();
return meshes;
}
private void advanceFrame() {
// Wraps after 3, so the counter cycles 0, 1, 2, 3, 0.
++this.counter;
if(this.counter > 3) {
this.counter = 0;
}

}

private float[] directionXZ(float[] from, float[] to) {
// When the two points share x and z, the length is 0 and the float divisions give NaN components
// rather than throwing.
float length = this.distanceXZ(from, to);
return new float[]{(to[0] - from[0]) / length, 0.0F, (to[2] - from[2]) / length};
}

private float distance(float[] from, float[] to) {
return (float)Math.sqrt((from[0] - to[0]) * (from[0] - to[0]) + (from[1] - to[1]) * (from[1] - to[1]) + (from[2] - to[2]) * (from[2] - to[2]));
}

private float distanceXZ(float[] from, float[] to) {
return (float)Math.sqrt((from[0] - to[0]) * (from[0] - to[0]) + (from[2] - to[2]) * (from[2] - to[2]));
}

public void startLevel(int level) {
// Painting is disabled and inTransition is set for the whole load; both are restored only at the
// end.
this.canPaint = false;
this.drawLayer = 1;
this.refresh();
this.inTransition = true;
this.averageRating = 0.0F;
this.bounceTimer = 0;
this.elapsed = 0;
// With the timer stopped and loaded2 set, the modes are drawn afresh; with the timer running and
// loaded2 set, the previous modes are kept; without loaded2, every mode is switched off.
if(!this.isTimerRunning) {
if(loaded2) {
this.active3 = true;
this.speed = 3.0F;
this.autoMove = false;
this.hardMode = ResourceLoader.randomInt(10) <= 5;
if(this.hardMode) {
// autoMove is only drawn when hard mode was chosen; otherwise it stays false.
this.autoMove = ResourceLoader.randomInt(10) <= 5;
}
} else {
this.hardMode = false;
this.autoMove = false;
this.active3 = false;
this.speed = 0.0F;
}
} else if(!loaded2) {
this.hardMode = false;
this.autoMove = false;
this.active3 = false;
this.speed = 0.0F;
}

this.bounceCount = 0;
this.resetCamera();
this.holeIndex = 0;
this.isAimMode = false;
this.actorList = (Quad3D[])null;
this.labelModels = (Quad3D[])null;
System.gc();
// Must run before the ball is placed, because loadChunks sets cameraPos2 and heightMap.
this.chunkMeshes = this.loadChunks(level);
if(this.isAnimating) {
this.drawLayer = 40;
} else {
this.drawLayer = 60;
}

this.refresh();
// The ball is moved to the start point found in loadChunks before resetBallToTee runs.
this.ballModel.move(this.cameraPos2[0], this.cameraPos2[1], this.cameraPos2[2]);
this.resetBallToTee();
this.updatePlayerTransform();
this.updateCamera(true);
// cameraDist is recomputed only when phase is outside 3 to 5; otherwise the previous distance
// carries over to club selection.
if(this.phase < 3 || this.phase > 5) {
this.cameraDist = this.distanceXZ(this.position, this.cameraPos2);
}

this.selectClubForDistance(this.cameraDist);
this.buildTiles();
System.gc();
// Marker sprites are rebuilt only when missing or when flagAltRender differs from hardMode, and
// they are sized from the heightMap dimensions.
if(this.bumpers == null || this.flagAltRender != this.hardMode) {
this.bumpers = this.buildMarkerSprites(this.heightMap.length, 10, this.heightMap[0].length);
}

if(this.hardMode) {
// darker shade of the same colour
int[] hsv = PngImage.rgbToHsv(6724044);
this.renderer.setClearColor(PngImage.hsvToRgb(hsv[0], hsv[1], Math.max(1, hsv[2] - 65)));
} else {
this.renderer.setClearColor(6724044);
}

this.inTransition = false;
this.canPaint = true;
System.gc();
if(this.isAnimating) {
this.drawLayer = 70;
} else {
this.drawLayer = 100;
}

this.refresh();
}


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
/**
 * Acts as its own command listener; every command it receives is forwarded to a background Worker.
 */
  private Command startCommand;
  public boolean drawingOverview;
  public Image modeImage;
  public boolean buildingScreen;
  private TextureHolder terrainTexture;

  /**
   * Ignores all input while paused or locked. When either of the two tested bits is set, states 11
   * to 14 turn the press into pressKey(32768) and game modes 3 to 5 turn it into pressKey(16384),
   * and lastKeys is left untouched. For example, keys 0x2000 in state 12 yield only
   * pressKey(32768). Any other mask is recorded and handed to processKeys.
   */
  public void handleKeys(long keys) {
    if (!suspended && !cameraLocked) {
      if ((keys & 0x4000L) != 0L || (keys & 0x2000L) != 0L) {
        if (gameState >= 11 && gameState <= 14) {
          handleKey2(32768);
          return;
        }
        if (phase >= 3 && phase <= 5) {
          handleKey2(16384);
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
  protected void startGame() {
    backgroundImage = null;
    ballImage = null;
    drawLayer = 1;
    releaseResources();
    canResume = true;
    aimLocked = false;
    System.gc();
    configData = host.readRecord(3);
    // Mode 2 replaces the player list with two entries, the same strings that title the two team
    // screens.
    if (phase == 2) {
      holeList = new Vector(4);
      holeList.addElement(getText(242));
      holeList.addElement(getText(243));
    }
    try {
      if (palette == null) {
        palette = PngImage.loadPalette(96);
        rebuildPalette(configData[0], configData[1], configData[2]);
      }
      // reload the layers only when the terrain settings changed
      if (animatedSprite == null || lastConfig[0] != configData[0] || lastConfig[1] != configData[1] || lastConfig[2] != configData[2]) {
        // Old references are cleared and the collector is run between steps so the previous images
        // can be reclaimed before the replacements are allocated.
        animatedSprite = null;
        boardSprite = null;
        System.gc();
        animatedSprite = AnimatedSprite.loadSprite(this, 196);
        boardSprite = AnimatedSprite.loadSprite(this, 194);
        animatedSprite.setFrameImage((Image) null, 0);
        boardSprite.setFrameImage((Image) null, 0);
        System.gc();
        // settings[0] equal to 1 picks the first asset set (98, 99, 97); any other value picks the
        // second (146, 147, 145).
        animatedSprite.setFrameImage(PngImage.createImage(configData[0] == 1 ? 98 : 146, palette, true), 0);
        boardSprite.setFrameImage(PngImage.createImage(configData[0] == 1 ? 99 : 147, palette, true), 0);
        terrainTexture = null;
        camera4 = null;
        System.gc();
        terrainTexture = new TextureHolder(configData[0] == 1 ? 97 : 145, palette, 2);
        camera4 = new Quad3D(true, terrainTexture, 64);
        // Recording the settings here means a later round with the same three bytes keeps these
        // layers.
        lastConfig[0] = configData[0];
        lastConfig[1] = configData[1];
        lastConfig[2] = configData[2];
      }
      // Loaded once for modes 3 to 5 and kept for later rounds.
      if (phase >= 3 && phase <= 5 && modeImage == null) {
        modeImage = loadImage(65);
      }
    } catch (Exception e1) {}
    startLevel(cameraIndex);
    setViewMode(4);
    setGameState(0);
    // Mode 4 places the ball at the position found for (85, 210), aims it at the target and locks
    // the camera; mode 5 uses (5, 37), locks the camera and moves to state 2.
    if (phase == 4) {
      float[] fs = pickRandomTeePosition(85, 210);
      setPlayerPosition(fs[0], fs[2]);
      selectClubForDistance(distanceXZ(position, cameraPos2));
      updateCamera(true);
    } else if (phase == 5) {
      float[] fs = pickRandomTeePosition(5, 37);
      setPlayerPosition(fs[0], fs[2]);
      updateCamera(true);
      setGameState(2);
    } else if (phase == 3) {
      clubIndex = 0;
    }
    // One row per player and one column per hole, all zero; players must already be non-null here.
    scoreTable = new int[holeList.size()][courseData.length];
    frameCounter = 0;
    holeIndex = 0;
    // On a replay loadingStep stays at the 1 set at the top and no intro is shown.
    if (!isTimerRunning) {
      dirty = true;
      drawLayer = 0;
    }
    if (active3) {
      updateCamera();
    } else {
      speed = 0.0F;
    }
    lastKeys = 0L;
    // Modes 0 to 2 outside a replay start a loader Worker and block this thread, polling every 200
    // ms until it has ended; interruptions are ignored.
    if (phase >= 0 && phase <= 2 && !isTimerRunning) {
      // wait for the background loader to finish
      Thread thread = new ActionThread(ActionThread.ACTION_PAUSE, this);
      thread.start();
      while (thread.isAlive()) {
        try {
          Thread.sleep(200L);
        } catch (Exception e1) {}
      }
    }
    // Set after the loader has finished, so these are the values in force once ready becomes true.
    viewMode = 2;
    cameraMode = 4;
    course.setFrame(0);
    // Raised last, after every field above has been prepared.
    canPaint = true;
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
    camera3.setPerspective(60.0F, (float) viewWidth / viewHeight, 1.0F, 1000.0F);
    renderer.setCamera(camera3);
    // The camera sits over the centre of the height map at the hole's stored height; >> binds
    // looser than -, so a 65-row map gives (65 - 1) >> 1 = 32.
    ambient = new float[]{heightMap.length - 1 >> 1, fogSamples[cameraIndex], heightMap[0].length - 1 >> 1, 1.0F};
    camera3.setPosition(ambient[0], ambient[1], ambient[2]);
    camera4.setVisible(false);
    clearing = true;
    renderer.setClearColor(5599311);
    Graphics graphics = backBuffer.getGraphics();
    for (int i1 = 0; i1 < 3; i1++) {
      renderScene(graphics, 0);
    }
    // When dimmed, the third colour component is lowered by 65 but never below 1, so a component
    // of 30 becomes max(1, -35) = 1.
    if (hardMode) {
      int[] is = PngImage.rgbToHsv(6724044);
      renderer.setClearColor(PngImage.hsvToRgb(is[0], is[1], Math.max(1, is[2] - 65)));
    } else {
      renderer.setClearColor(6724044);
    }
    renderer.setViewport(0, 0, screenWidth, screenHeight);
    clearing = false;
    renderer.setCamera(aimLayer);
    active2 = false;
    drawingOverview = false;
  }

  /**
   * Builds the displayable for screen id i1 and shows it. buildingScreen stays true while building
   * and is cleared in finally, even when an exception ends the method without showing anything.
   */
  private void buildMenu(int i1, String s) {
    buildingScreen = true;
    try {
      Displayable displayable = null;
      // Player list: the first entry is players[0], or the stored name under key "3" when the list
      // is empty. In mode 0 only names equal to one of three fixed texts are listed, each with its
      // own icon. New is offered below four players and delete above one.
      if (i1 == 4) {
        displayable = new List(getText(212), List.IMPLICIT);
        displayable.removeCommand(List.SELECT_COMMAND);
        if (holeList.size() == 0) {
          ((List) displayable).append(host.readString("3"), firstIcon);
        } else {
          ((List) displayable).append((String) holeList.elementAt(0), firstIcon);
        }
        if (phase == 0) {
          displayable.addCommand(startCommand);
          for (int i2 = 1; i2 < holeList.size(); i2++) {
            if (holeList.elementAt(i2).equals(getText(252))) {
              ((List) displayable).append(getText(252), ballImage2);
            } else if (holeList.elementAt(i2).equals(getText(253))) {
              ((List) displayable).append(getText(253), uncheckedIcon);
            } else if (holeList.elementAt(i2).equals(getText(254))) {
              ((List) displayable).append(getText(254), disabledIcon);
            }
          }
        } else {
          if (holeList.size() > 1) {
            displayable.addCommand(startCommand);
          }
          for (int i2 = 1; i2 < holeList.size(); i2++) {
            ((List) displayable).append((String) holeList.elementAt(i2), flagImage);
          }
        }
        displayable.addCommand(backCommand);
        if (holeList.size() < 4) {
          displayable.addCommand(addCommand);
        }
        if (holeList.size() > 1) {
          displayable.addCommand(deleteCommand);
        }
        displayable.setCommandListener(this);
      } else if (i1 == 8) {
        displayable = new List(getText(242), List.IMPLICIT);
        displayable.removeCommand(List.SELECT_COMMAND);
        if (firstGroupNames.size() < 1) {
          firstGroupNames.addElement(host.readString("3"));
        }
        for (int i2 = 0; i2 < firstGroupNames.size(); i2++) {
          if (i2 == 0) {
            ((List) displayable).append((String) firstGroupNames.elementAt(i2), firstIcon);
          } else {
            ((List) displayable).append((String) firstGroupNames.elementAt(i2), flagImage);
          }
        }
        displayable.addCommand(backCommand);
        if (firstGroupNames.size() >= firstGroupNames.capacity()) {
          displayable.addCommand(startCommand);
        }
        if (firstGroupNames.size() < firstGroupNames.capacity()) {
          displayable.addCommand(addCommand);
        }
        if (firstGroupNames.size() > 1) {
          displayable.addCommand(deleteCommand);
        }
        displayable.setCommandListener(this);
      } else if (i1 == 9) {
        displayable = new List(getText(243), List.IMPLICIT);
        displayable.removeCommand(List.SELECT_COMMAND);
        for (int i2 = 0; i2 < deletedNames.size(); i2++) {
          ((List) displayable).append((String) deletedNames.elementAt(i2), flagImage);
        }
        displayable.addCommand(backCommand);
        if (deletedNames.size() >= deletedNames.capacity()) {
          displayable.addCommand(startCommand);
        }
        if (deletedNames.size() < deletedNames.capacity()) {
          displayable.addCommand(addCommand);
        }
        if (deletedNames.size() > 0) {
          displayable.addCommand(deleteCommand);
        }
        displayable.setCommandListener(this);
      } else if (i1 == 5) {
        displayable = new List(getText(213), List.IMPLICIT);
        displayable.removeCommand(List.SELECT_COMMAND);
        if (menuCursor == 4 && phase == 0) {
          ((List) displayable).append(getText(252), ballImage2);
          ((List) displayable).append(getText(253), uncheckedIcon);
          ((List) displayable).append(getText(254), disabledIcon);
        } else {
          levelChoices = new Vector();
          for (int i2 = 4; i2 <= host.readRecord(2)[0] + 2; i2++) {
            ((List) displayable).append(host.readString(String.valueOf(i2)), flagImage);
            levelChoices.addElement(host.readString(String.valueOf(i2)));
          }
          ((List) displayable).append(getText(214), null);
          displayable.addCommand(deleteCommand);
        }
        displayable.addCommand(backCommand);
        displayable.addCommand(addCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 7) {
        // Text limited to 20 characters with no input constraint; a null s gives an empty box,
        // otherwise s is offered for editing.
        if (s == null) {
          displayable = new TextBox(getText(214), "", 20, TextField.ANY);
        } else {
          displayable = new TextBox(getText(229), s, 20, TextField.ANY);
        }
        displayable.addCommand(submitCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 1) {
        displayable = new List(getText(215), List.IMPLICIT);
        ((List) displayable).append(getText(216), null);
        ((List) displayable).append(getText(217), null);
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 2) {
        displayable = new List(getText(203), List.IMPLICIT);
        ((List) displayable).append(getText(218), null);
        ((List) displayable).append(getText(219), null);
        ((List) displayable).append(getText(220), null);
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 3) {
        displayable = new List(getText(204), List.IMPLICIT);
        ((List) displayable).append(getText(221), null);
        ((List) displayable).append(getText(222), null);
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 10) {
        menuCursor = 3;
        displayable = new List(new StringBuffer().append(getText(239)).append(" ").append(getText(204)).toString(), List.IMPLICIT);
        displayable.removeCommand(List.SELECT_COMMAND);
        displayable.addCommand(backCommand);
        byte[] bs = host.readRecord(0);
        ((List) displayable)
            .append(new StringBuffer().append(getText(239)).append(": ").append(getText(244)).append(" - ")
            .append(getText(241)).toString(), null);
        for (int i2 = 0; i2 < 18; i2++) {
          String s1 = " ";
          if (i2 >= 9) {
            s1 = "";
          }
          // best result per hole, stored as digits
          float f1 = bs[i2 * 4 + 1] * 10.0F + bs[i2 * 4 + 2] + bs[i2 * 4 + 3] / 100.0F;
          if (f1 > 0.0F) {
            ((List) displayable)
                .append(new StringBuffer().append(getText(239)).append(" ").append(s1).append(i2 + 1)
                .append(": ").append(f1).append(" - ").append(courseData[i2][2]).toString(), null);
          } else {
            ((List) displayable)
                .append(new StringBuffer().append(getText(239)).append(" ").append(s1).append(i2 + 1)
                .append(": X - ").append(courseData[i2][2]).toString(), null);
          }
        }
        displayable.addCommand(acceptCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 6) {
        menuCursor = 3;
        byte[] bs = host.readRecord(1);
        String s1 = "";
        float f1 = bs[1] * 10 + bs[2];
        if (f1 > 0.0F) {
          String s2 = getText(245);
          // The rating text moves from 245 to 246 to 247 as this value passes 270 and then 300.
          if (f1 > 270.0F) {
            s2 = getText(246);
          }
          if (f1 > 300.0F) {
            s2 = getText(247);
          }
          String s3 = new StringBuffer().append(s1).append(getText(218)).append(":\n").append(f1).append(" - ")
              .append(s2).append("\n\n").toString();
          // These values are stored in tenths, and here the rating advances as they fall: bs[4] =
          // 14 gives 1.4, which is below 1.5 and selects text 247.
          float f2 = bs[4] / 10.0F;
          String s4 = getText(245);
          if (f2 < 3.0F) {
            s4 = getText(246);
          }
          if (f2 < 1.5F) {
            s4 = getText(247);
          }
          String s5 = new StringBuffer().append(s3).append(getText(219)).append(":\n").append(f2).append(" - ")
              .append(s4).append("\n\n").toString();
          float f3 = bs[6] / 10.0F;
          String s6 = getText(245);
          if (f3 < 3.0F) {
            s6 = getText(246);
          }
          if (f3 < 1.8F) {
            s6 = getText(247);
          }
          String s7 = new StringBuffer().append(s5).append(getText(220)).append(":\n").append(f3).append(" - ")
              .append(s6).toString();
          displayable = new Form(getText(222));
          ((Form) displayable).append(s7);
        } else {
          displayable = new Form(getText(222));
          ((Form) displayable).append(getText(248));
        }
        displayable.addCommand(acceptCommand);
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
        displayable.removeCommand(List.SELECT_COMMAND);
      } else if (i1 == 11) {
        displayable = new List(new StringBuffer().append(getText(203)).append(" ").append(s).toString(), List.IMPLICIT);
        for (int i2 = 0; i2 < 18; i2++) {
          String s1 = " ";
          if (i2 >= 9) {
            s1 = "";
          }
          ((List) displayable)
              .append(new StringBuffer().append(getText(239)).append(" ").append(s1).append(i2 + 1).toString(),
              null);
        }
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 12) {
        menuCursor = 3;
        displayable = new List(new StringBuffer().append(getText(204)).append(" - ").append(getText(209)).toString(), List.IMPLICIT);
        displayable.removeCommand(List.SELECT_COMMAND);
        ((List) displayable).append(getText(41), null);
        displayable.addCommand(cancelCommand3);
        displayable.addCommand(cancelCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 13) {
        menuCursor = 6;
        displayable = new List(new StringBuffer().append(getText(222)).append(" - ").append(getText(209)).toString(), List.IMPLICIT);
        displayable.removeCommand(List.SELECT_COMMAND);
        ((List) displayable).append(getText(41), null);
        displayable.addCommand(cancelCommand3);
        displayable.addCommand(cancelCommand);
        displayable.setCommandListener(this);
      } else if (i1 == 14) {
        menuCursor = 0;
        displayable = new List(getText(255), List.IMPLICIT);
        displayable.removeCommand(List.SELECT_COMMAND);
        ((List) displayable).append(getText(41), null);
        displayable.addCommand(cancelCommand3);
        displayable.addCommand(cancelCommand);
        displayable.setCommandListener(this);
      }
      showDisplay(displayable);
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
    if (i1 == penaltyStrokes) {
      fxEnabled = z1;
      // The five pad images load once, on the first enable; a failed load is ignored and may leave
      // some of them null.
      if (fxEnabled && iconRight == null) {
        try {
          iconLeft = loadImage(240);
          iconRight = loadImage(241);
          iconUp = loadImage(242);
          extraIconImage = loadImage(243);
          iconInfo = loadImage(244);
        } catch (Exception e1) {}
      }
    } else if (i1 == penaltyStrokes + 1) {
      loaded2 = z1;
    }
    // A game option that changes is stored at once under the key initGame reads at the next start.
    // The unchanged values that setOptionNames and loadOptions apply again write nothing, so the
    // stored value survives until initGame has read it.
    if ((i1 == penaltyStrokes || i1 == penaltyStrokes + 1) && flags[i1] != z1) {
      host.writeString(i1 == penaltyStrokes ? "gc3dCaddy" : "gc3dWeather", z1 ? "1" : "0", true);
    }
    saveOption(i1, z1);
  }

  /**
   * Action 7 shows its message and then falls through to the final setPhase(7). Actions 1 and 8
   * clear input, set the phase and call advance, and action 8 also drops lastKeys. Action 2 marks
   * a shot as pending. Any other value only sets the phase.
   */
  public void changeState(int i1) {
    if (i1 == 7) {
      playSound(0, 178, -1, true, 99);
    }
    if (i1 == 1) {
      cameraDist = 0.0F;
      stopAllPlayers();
      if (gameState != 14) {
        playSound(0, 179, -1, false, 99);
      }
      setPhase(i1);
      saveOptions();
      return;
    }
    if (i1 == 8) {
      stopAllPlayers();
      playSound(0, 179, -1, false, 99);
      setPhase(i1);
      lastKeys = 0L;
      saveOptions();
      return;
    }
    if (i1 == 2) {
      stopAllPlayers();
      // Coming from phase 8 in modes 0 to 2, the aim is pointed straight at the target before the
      // shot.
      if (getState2() == 8 && phase >= 0 && phase <= 2) {
        cameraDist = distanceXZ(position, cameraPos2);
      }
      forceUpdate = true;
    }
    setPhase(i1);
  }

  /**
   * Matches the label against the same texts that getMenuItems uses, so each menu entry is
   * recognised by its label; unknown labels are ignored.
   */
  public void selectMenuItem(String s) {
    if (s.equals(getText(202))) {
      // With a saved game the mode becomes 1 and confirmation screen 14 is shown; otherwise the
      // player lists are reset before screen 1.
      if (hasSaveGame()) {
        phase = 1;
        buildMenu(14, (String) null);
      } else {
        resetPlayers();
        buildMenu(1, (String) null);
      }
    } else if (s.equals(getText(203))) {
      cameraDist = 0.0F;
      buildMenu(2, (String) null);
    } else if (s.equals(getText(204))) {
      buildMenu(3, (String) null);
    } else if (s.equals(getText(205))) {
      // Shares the settings array itself, not a copy.
      digits = configData;
      setGameState(11);
    }
  }

  // label, icon and style for each main menu entry
  public Vector getMenuItems() {
    // Flat list of triples: label, icon and an Integer; the second entry occupies indices 3 to 5.
    Vector vector = new Vector();
    vector.addElement(getText(202));
    vector.addElement(hudImageA);
    vector.addElement(new Integer(3));
    vector.addElement(getText(203));
    vector.addElement(hudImageB);
    vector.addElement(new Integer(3));
    vector.addElement(getText(204));
    vector.addElement(helpIcon);
    vector.addElement(new Integer(3));
    vector.addElement(getText(205));
    vector.addElement(exitIcon);
    vector.addElement(new Integer(3));
    return vector;
  }

  /**
   * The player capacity of 4 matches the four-player limit on screen 4, and the team capacity of 2
   * is what screens 8 and 9 compare sizes against. Team one starts with the default name and team
   * two starts empty.
   */
  private void resetPlayers() {
    holeList = new Vector(4);
    holeList.addElement(host.readString("3"));
    firstGroupNames = new Vector(2);
    firstGroupNames.addElement(host.readString("3"));
    deletedNames = new Vector(2);
  }

  /**
   * Each command runs on its own new Worker thread, so the event thread returns at once.
   */
  public void commandAction(Command command, Displayable displayable) {
    ActionThread worker = new ActionThread(ActionThread.ACTION_SHOW_MENU, this);
    worker.setCommand(command, displayable);
    worker.start();
  }


/*
 * Runs the game's main canvas: it turns list and text-box commands into menu changes, edits to
 * three name lists and writes to the host's storage, and places the player model, camera and
 * scenery on a sampled height grid. commandAction2 tells screens apart by comparing each one's
 * title with text from getText, so a title built from several texts must match exactly to reach
 * its branch. The lists holeList, firstGroupNames and deletedNames live in fields, and menuCursor
 * records which list a text-entry screen should feed and return to. setPlayerPosition feeds
 * updatePlayerTransform, which then moves the camera according to gameState.
 */
    private Command acceptCommand;
    private Command submitCommand;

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
                        resetPlayers();
                        buildMenu(4, null);
                    }
                    return;
                }
                if (s.equals(getText(13)) || s.equals(getText(0))) {
                    // Only states 0 to 4 mark the canvas dirty; selecting this entry in any other
                    // state leaves dirty unchanged.
                    if (gameState >= 0 && gameState <= 4)
                        dirty = true;
                    backgroundDrawn = false;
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
                } else if (command == startCommand || command == List.SELECT_COMMAND) {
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
                } else if (command == startCommand) {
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
                } else if (command == startCommand) {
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
                        byte byte0 = host.readRecord(2)[0];
                        if (levelChoices != null && !levelChoices.contains(submission)) {
                            host.writeString(Integer.toString(byte0 + 3), submission, true);
                            host.writeRecord(2, new byte[]{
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
                        host.writeRecord(0, new byte[0x48], true);
                        buildMenu(10, "");
                    } else if (command == cancelCommand3) {
                        buildMenu(menuCursor, null);
                    }
                } else if (displayable.getTitle().equals((new StringBuffer())
                        .append(getText(222)).append(" - ").append(getText(209)).toString())) {
                    if (command == cancelCommand) {
                        // Confirming overwrites record 1 with 7 zero bytes and then shows menu 6
                        // again.
                        host.writeRecord(1, new byte[7], true);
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
                        resetPlayers();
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
                    byte byte0 = host.readRecord(2)[0];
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

                        host.writeRecord(2, new byte[]{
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
