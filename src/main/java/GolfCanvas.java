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

public class GolfCanvas extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {

    /**
     * Full-screen size, used for the viewport and the aspect ratio whenever the full-screen view
     * is restored.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Set by setViewMode. handleInput does nothing unless this is 2.
     */
    public int viewMode = 2;
    /**
     * Compared against 0 to 5. Values up to 2 save the game and allow score marking. Values 3, 4
     * and 5 change how updateShot places the ball after a shot.
     */
    protected int phase = 0;
    int counter2 = 0;
    /**
     * Starts at -1 and is only assigned by the game code. setGameState always ends by storing the
     * requested state here.
     */
    public int gameState = -1;
    /**
     * Index into clubDistances. selectClubForDistance picks 0 to 15, and state 2 sets 16 together
     * with the flag icon.
     */
    public int clubIndex = 0;
    /**
     * Range per club in twentieths of a world unit. runPhase divides an entry by 20 to get world
     * units, and selectClubForDistance multiplies world distance by 20 to compare. For example,
     * 250 is 12.5 world units.
     */
    public int[] clubDistances = {250, 235, 210, 202, 185, 205, 190, 175, 160, 145, 140, 130, 120, 110, 95, 50, 35};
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
    public int aimIndex = 0;
    private int[] palette = null;
    public int[][] scoreTable;
    /**
     * Per hole, entries [0] and [1] are the tee x and z that resetBallToTee uses, indexed by
     * cameraIndex.
     */
    public static byte[][] courseData;

    public Command cancelCommand2;

    protected long startTime2;
    /**
     * Current hole, 0 to 17. advanceHole increments it until it reaches 17, and updateAimTargets
     * reads it as a scoreTable column.
     */
    public int cameraIndex = 0;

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
    public byte[][] cellTypes;
    private float[] ballVelocity;
    private float friction;
    private float spinFactor;
    private float dragForce;
    /**
     * Ball position x, y, z. x and z, truncated to int, also index cellTypes and heightMap.
     */
    public float[] position;
    /**
     * runPhase(3) copies the launch position into this array. updateShot measures the shot from
     * it.
     */
    private float[] ballVel;
    public float[] direction;
    private float heading;
    /**
     * Reference point that updateShot measures distances to and that random positions are chosen
     * around.
     */
    public float[] cameraPos2;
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
    public float[] cameraTarget;
    public float cameraYaw;
    public boolean fastMode;
    public boolean isAimViewOn;
    private boolean finishedHole;
    public Image backgroundImage;
    public byte[] digits;
    public boolean dirty;
    public Image currentImage;
    public Image driverIcon;
    public Image iconFairway;
    public Image iconRough;
    public Image iconFlag;
    private float cameraDistance;
    /**
     * Read as [0], [1] minimum and [2], [3] maximum cell indices when state 2 sizes gridPoints.
     */
    public int[] bounds;
    public int[][][] gridPoints;
    public boolean forceUpdate;
    private boolean canResume;
    public int drawLayer;
    /**
     * One flag per scoreTable row. It is true for every row tied at the lowest total.
     */
    public boolean[] isBestScore;
    private float averageRating;
    private int bounceTimer;
    private int endGameDelay;
    public boolean aimLocked;
    public int penaltyStrokes;
    public boolean isTimerRunning;
    public boolean cameraLocked;
    private boolean isAnimating;
    private boolean inStep;
    public AffineMatrix lights;
    public boolean backgroundDrawn;
    private boolean clearing;
    public boolean drawShadow;
    private boolean initialized;
    private boolean isGameOver;
    private TextureHolder courseMeshA;
    private TextureHolder altLayout;
    private TextureHolder courseMeshC;

    private static final int[] powersOfTwo = {
            1, 2, 4, 8, 16, 32, 64, 128,
            256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 131072, 262144, 524288, 1048576, 2097152,
            4194304, 8388608, 16777216};


    private Graphics bufferGraphics;
    public int index;
    public int offset;
    public byte[] buffer;
    public Image image;
    protected int status;
    int mode;
    Command backCommand2;
    protected int currentLevel = -1;
    String[] labels;
    private int keySequenceLength;
    public int count;
    boolean flag;
    int delay;
    String text;
    public List list;
    Image[] images;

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
            renderScene(false);
            this.renderer.setActiveCamera(this.camera3);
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
            this.renderer.setActiveCamera(this.aimLayer);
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
            this.renderer.setActiveCamera(this.camera);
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

                this.renderer.setActiveCamera(this.camera2);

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
                    Thread t = new ActionThread(ActionThread.TASK_SAVE_GAME, this);
                    t.start();
                    while (t.isAlive()) {
                        try {
                            Thread.sleep(200L);
                        } catch (Exception e) {
                        }
                    }
                }
                this.clearing = false;
                this.renderer.setActiveCamera(this.cameraWide);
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
            if (dir[0] <= this.heightMap.length && dir[0] >= 0.0f
                    && dir[2] <= this.heightMap[0].length && dir[2] >= 0.0f) {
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
                this.endGameDelay += 1;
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
                    Thread t = new ActionThread(ActionThread.TASK_SAVE_GAME, this);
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
                    this.ballVelocity = new float[]{directionXZ[0] * (clubDistances[this.clubIndex] / 20.0f) * 0.15f, 0.0f, directionXZ[2] * (clubDistances[this.clubIndex] / 20.0f) * 0.15f};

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


                    this.ballVelocity = new float[]{directionXZ[0] * ((clubDistances[this.clubIndex] / 20.0f) / this.spinFactor), this.dragForce, directionXZ[2] * ((clubDistances[this.clubIndex] / 20.0f) / this.spinFactor)};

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
                Thread t = new ActionThread(ActionThread.TASK_LOAD_HOLE, this, ++this.cameraIndex);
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
                        Thread t2 = new ActionThread(ActionThread.TASK_SAVE_GAME, this);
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


}
