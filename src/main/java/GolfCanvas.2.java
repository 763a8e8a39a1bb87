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
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GolfCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public ResourceLoader host;
    public int frameTick;
    public int stepOffset;
    /**
     * Entry n equals 1 << n, for n from 0 to 24.
     */
    private static final int[] powersOfTwo = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
            32768, 65536, 131072,
            262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216 };

    public byte[] buffer;

    public Image aimImage;
    protected int barY;
    protected int barWidth;
    int mode;
    private int[] keyCodes = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', '*', '#', 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, '*', '0', '#' };
    Command backCommand2;
    protected int lastSelection = -1;
    protected int currentLevel = -1;
    String[] labels;
    String message;
    public Command cancelCommand2;
    Image iconImages[];
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * updatePhysics treats 0 as the ball in the air and any other value as the ball rolling on the
     * ground.
     */
    public int viewMode = 2;
    protected int phase = 0;
    public int gameState = -1;

    public int clubIndex = 0;
    /**
     * Indexed by clubIndex; updateCamera divides the entry by 20 to get how far the aim point lies
     * from the ball, so index 0 puts it 250 / 20 = 12.5 units away.
     */
    public int[] clubDistances = { 250, 235, 210, 202, 185, 205, 190, 175, 160, 145, 140, 130,
            120, 110, 95, 50, 35 };

    public int cameraMode = 4;
    /**
     * Size of the projected view, used with screenWidth and screenHeight to centre and clamp the
     * offsets in updateCamera.
     */
    private int viewWidth = 145;
    private int viewHeight = 145;
    protected Lighting renderer = null;
    protected int[] cameraOffsetA = new int[2];
    protected int[] cameraOffsetB = new int[2];
    protected int[] cameraOffsetC = new int[2];
    public Vector holeList = null;
    public boolean active3 = true;
    /**
     * Indexed [holeIndex][cameraIndex]; commitStep and chooseRandomStep write one entry per hole.
     */
    public int[][] scoreTable;
    /**
     * Column 2 of the row for cameraIndex is the base that chooseRandomStep shifts by the hole
     * label and the random offset.
     */
    public static byte[][] courseData;
    public int cameraIndex = 0;
    public int holeIndex;
    public int frameCounter;
    public Quad3D camera4;
    private ViewCamera camera3;
    public ViewCamera camera2;
    private ViewCamera aimLayer;
    private ViewCamera cameraWide;
    private byte[][] heightMap;
    private float aimAngle;

    public byte[][] cellTypes;
    /**
     * Displacement added to position on every physics tick.
     */
    private float[] ballVelocity;
    public float[] cameraRotation;
    private float friction;
    public float[] position;
    /**
     * Position that resetPosition puts the ball back to.
     */
    private float[] ballVel;
    private float[] cameraPos;
    public float[] direction;
    private float heading;
    /**
     * Target point: distances, the aim direction and the capture box around the cup are all
     * measured against it.
     */
    public float[] cameraPos2;

    /**
     * Half-width of the square box around cameraPos2 in which the ball may drop.
     */
    private float accel;
    public float cameraDist;
    private Quad3D[] actorList;
    private Quad3D ballModel;

    public Quad3D hole;
    private int bounceCount;

    private int shotTimer;
    private float[] fogSamples;

    private float[] ambient;
    public float[] cameraPath;
    public float[] cameraTarget;
    private SceneMesh[] bumpers;
    private SceneMesh[] chunkMeshes;
    public boolean holeDone;
    private boolean finishedHole;
    private byte[][][] normals;
    private byte[] configData;
    public byte[] digits;

    private float angle;

    public boolean dirty;

    public Image currentImage;
    public Image driverIcon;
    private float cameraDistance;
    public int[] bounds;
    public int[][][] gridPoints;
    public boolean forceUpdate;

    private float averageRating;
    private int bounceTimer;
    private int elapsed;
    public boolean active2;
    private boolean inStep;

    /**
     * World transform shared by all chunk and bumper meshes through updateNodes.
     */
    public AffineMatrix lights;

    private int lightIndex;

    private boolean isGameOver;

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
        if (this.holeList.elementAt(this.holeIndex).toString().equals(getString(252))) {
            this.frameCounter = courseData[this.cameraIndex][2] + 1 + offset;
        } else if (this.holeList.elementAt(this.holeIndex).toString().equals(getString(253))) {
            this.frameCounter = courseData[this.cameraIndex][2] + offset;
        } else if (this.holeList.elementAt(this.holeIndex).toString().equals(getString(254))) {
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
                this.camera4.setPosition(this.cameraPos[0], this.cameraPos[1], this.cameraPos[2]);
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
}
