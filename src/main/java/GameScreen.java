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
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameHost host;
    private Graphics graphics;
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
     * Buffer width in pixels, set by setClip; also the row stride used to index pixels.
     */
    public int frameTick;
    /**
     * Buffer height in rows, set by setClip; the blits clamp their bottom edge to it.
     */
    public int index;
    /**
     * Screen x of the buffer's left edge; the blits subtract it to get buffer columns.
     */
    public int chooseRandomStep;
    /**
     * Screen y of the buffer's top edge; the blits subtract it to get buffer rows.
     */
    public int clipY;
    /**
     * Set to true by every blit that gets past clipping; a fully clipped blit leaves it unchanged.
     */
    public boolean active;
    protected boolean useRowBuffer = true;
    /**
     * Holds 2^0 through 2^24, one entry per exponent.
     */
    private static final int[] powersOfTwo =  new int[] {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096,
        8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    protected Thread gameThread;
    private int frameInterval;
    public static boolean exitRequested;
    public static boolean restartRequested;
    public byte[] buffer;
    Thread menuThread;
    public Image background;
    public Image hudImage;
    public Image aimImage;
    public int progress;
    boolean loaded;
    int difficulty = 7;
    int previousScreen = 7;
    boolean fromMenu;
    protected int fgColor;
    protected int barX, barY, barWidth, barHeight;
    protected int bgColor;
    int iconX, hudY;
    int frame, mode;
    boolean blinkOn;
    /**
     * Key codes by slot; initialize2 overwrites the first twelve with the Canvas digit, star and
     * pound constants and most later slots with fixed codes, while slot 18 keeps the value given
     * here.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42,
        48, 35};
    /**
     * initialize2 assigns every slot the same value it gets here.
     */
    private int[] extraKeyMasks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
        4194304, 16777216};
    Command leftCommand;
    Command rightCommand;
    /**
     * Option slot indices that setOption compares against; -1 matches no slot, because flag
     * indices start at 0.
     */
    protected int optionIndex = -1;
    protected int infoIndex = -1;
    protected int lastSelection = -1;
    protected int currentLevel = -1;
    String[] labels;
    /**
     * One flag per option: slot 0 is the one allocateOptionFlags gives to infoIndex, followed by
     * one slot per entry in labels.
     */
    boolean[] flags;
    private int keyState;
    private int[] keySequence;
    private int keySequenceLength;
    long lastTime;
    long startTime;
    boolean timerRunning;
    protected long frameStart;
    protected long frameTime;
    int frameCount;
    static final String[] SOUND_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] SOUND_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf",
        "audio/mp3"};
    Player[] players;
    InputStream[] soundStreams;
    int[] soundLoops;
    short[] soundIds;
    short[] soundFormats;
    boolean[] soundLoaded;
    int currentSound;
    int soundVolume;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    boolean menuVisible;
    boolean menuChanged;
    int menuSelection;
    String title;
    String message;
    String okLabel;
    String backLabel;
    String exitLabel;
    String helpText;
    String aboutText;
    public Command okCommand;
    public Command backCommand;
    public Command exitCommand;
    public Command selectCommand;
    public Command cancelCommand;
    Form helpForm;
    Form aboutForm;
    Form settingsForm;
    List optionsList;
    public List menuList;
    Image[] menuIcons;
    String statusText;
    Thread loaderThread;
    int loadStep;
    public static int score = 0;
    public static int highScore = 0;
    public int lives = 2;
    private int selectedItem = 0;
    protected int menuOffset = 0;
    int[] colors = {16711680, 65280, 255, 16750848, 16776960, 16777215};
    int colorIndex = 0;
    public int selectedLevel = -1;
    public int level = 0;
    public int[] levelTimes = {250, 235, 210, 202, 185, 205, 190, 175, 160, 145, 140, 130, 120, 110, 95, 50, 35};
    public int speed = 4;
    public int state = 0;
    public static boolean demoMode = false;
    private int targetX = 145;
    private int targetY = 145;
    protected Overlay overlay = null;
    protected Image overlayImage;
    protected int[] position = new int[2];
    protected int[] velocity = new int[2];
    protected int[] offset = new int[2];
    public Vector objects = null;
    public Vector effects = null;
    public Vector messages = null;
    public boolean visible = true;
    private boolean dirty = false;
    private boolean busy = false;
    public boolean gameOver = false;
    public static boolean firstRun = false;
    public static boolean gameStarted = false;
    public boolean levelComplete = false;
    public int bonus = 0;
    private int[] scratch = null;
    public int[][] grid;
    public static byte[][] levelData;
    private float[] tempVector = new float[2];
    public int counter = 0;
    public int centerX;
    public int centerY;
    public Model playerModel;
    public Model enemyModel;
    public Sprite shadowSprite;
    public Model wallModel;
    public Model floorModel;
    private Mesh terrainMesh;
    private Mesh skyMesh;
    private final float nearPlane;
    public final float farPlane;
    public Mesh playerMesh;
    private Mesh enemyMesh;
    private Mesh itemMesh;
    private byte[][] tileMap;
    private float scale;
    public byte[][] heightMap;
    private byte[][] colorMap;
    private float[] vertices;
    public float[] normals;
    public float angle;
    private float pitch;
    private float yaw;
    private float roll;
    public float[] cameraPosition;
    private float[] cameraTarget;
    private float[] cameraUp;
    public float[] lightDirection;
    private float fieldOfView;
    public float[] playerPosition;
    private float playerSpeed;
    public float speedX;
    public float speedY;
    public float speedZ;
    private Sprite[] sprites;
    private Sprite[] icons;
    private Animation explosion;
    public Image logoImage;
    private Sprite cursorSprite;
    public Sprite playerSprite;
    private Command startCommand;
    private Command resumeCommand;
    private Command optionsCommand;
    private Command helpCommand;
    private Command aboutCommand;
    private Command quitCommand;
    private Command menuCommand;
    private Command saveCommand;
    private int menuTimer;
    private int menuFrame;
    private final float maxSpeed;
    private float[] matrix;
    private float[] inverseMatrix;
    public float[] projection;
    public float[] viewMatrix;
    private Particle[] particles;
    private Particle[] sparks;
    public Camera camera;
    public float zoom;
    public boolean moving;
    public boolean jumping;
    public boolean falling;
    public boolean crashed;
    private boolean turning;
    private byte[][][] frames;
    public int[][] palettes;
    public Image skyImage;
    public Image groundImage;
    private byte[] tileData;
    private byte[] spriteData;
    public byte[] fontData;
    private float distance;
    public boolean showHud;
    public Image arrowImage;
    public Image starImage;
    public Image digitsImage;
    public Image lifeImage;
    public Image clockImage;
    public Image flagImage;
    public Image titleImage;
    private Image panelImage;
    private Image buttonImage;
    private Image frameImage;
    private Image cursorImage;
    private Image shadowImage;
    private float timeScale;
    public int[] scores;
    public int[][][] animations;
    public boolean finished;
    private boolean started;
    public int time;
    public boolean newRecord;
    private Image lightImage;
    private Image smokeImage;
    private Image dustImage;
    private Image fireImage;
    private Image waterImage;
    private Image treeImage;
    private Image rockImage;
    private Image cloudImage;
    public Image mapImage;
    public Image markerImage;
    public boolean[] unlocked;
    private float fadeLevel;
    private int fadeStep;
    private int fadeColor;
    private int fadeTarget;
    public Image readyImage;
    public Image goImage;
    public Image winImage;
    public Image loseImage;
    public Image pauseImage;
    public boolean paused;
    private boolean resumed;
    public int countdown;
    public boolean showMap;
    public boolean showTime;
    public boolean showSpeed;
    public boolean showScore;
    private Vector events;
    private boolean replaying;
    public boolean recording;
    private boolean loading;
    public Camera replayCamera;
    private int replayIndex;
    public float replaySpeed;
    public boolean replayDone;
    private Sprite arrowSprite;
    private Sprite starSprite;
    private Sprite coinSprite;
    private Sprite boostSprite;
    private Sprite bombSprite;
    private Sprite shieldSprite;
    private Sprite keySprite;
    private Sprite doorSprite;
    private Sprite flagSprite;
    private Sprite heartSprite;
    private Sprite clockSprite;
    private Sprite ghostSprite;
    private boolean boosting;
    public boolean shielded;
    public Image shieldImage;
    private long lastKeyTime;
    private boolean keyRepeat;
    private boolean keyLocked;
    private Image upImage;
    private Image downImage;
    private Image leftImage;
    private Image rightImage;
    private Animation smokeAnimation;
    private Animation fireAnimation;
    private Animation splashAnimation;
    private Animation dustAnimation;
    private boolean animating;
    private Font font;

    /**
     * Switches to full-screen mode before calling setClip so that getWidth reports the full-screen
     * width. The buffer then starts at 0,0 and is getWidth() by 220. The Graphics cached here is
     * the one refresh draws into.
     */
    public void setHost(GameHost host) {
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
    public void initialize2(GameHost host) {
        setHost(host);
        buffer = GameHost.loadBytes(5);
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
        String s = host.readSetting("cfg");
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
        host.writeSetting("cfg", sb.toString(), true);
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
            changeOption(i, pref[i]);
        }
    }


    /**
     * Sound and music exclude each other: turning one on while the other is on turns the other off
     * through changeOption. Turning either off calls stopAll, with 1 for the optionIndex slot and
     * 0 for the infoIndex slot. which must be a valid flag index, or the array store throws first.
     */
    public void setOption(int which, boolean on) {
        flags[which] = on;
        if (which == optionIndex) {
            host.soundOn = on;
            if (on && infoIndex != -1 && host.musicOn) {
                changeOption(infoIndex, false);
            }
            if (!on) {
                stopAll(1);
            }
        } else if (which == infoIndex) {
            host.musicOn = on;
            if (on && optionIndex != -1 && host.soundOn) {
                changeOption(optionIndex, false);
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
            Image image = Image.createImage(GameHost.openResource(i, "png"));
            if (image != null) {
                return image;
            }
        } catch (Exception exception) {
        }
        byte[] raw = GameHost.loadBytes(i);
        if (raw != null) {
            return Image.createImage(raw, 0, raw.length);
        }
        throw new IOException();
    }

    public void setFrameRate(int rate) {
        // Stores whole milliseconds per frame: 30 gives 33. A rate of 0 throws
        // ArithmeticException.
        frameInterval = 1000 / rate;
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

    public void setRowOffset(int i) {
        // Stores the value in progress and redraws straight away, so callers see it on screen
        // before they continue.
        progress = i;
        refresh();
    }

    /**
     * Empty hook with no shown callers.
     */
    public void paintOverlay(Graphics g) {}

}
