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
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GolfCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    private Graphics graphics;

    public int frameTick;

    public int index;

    /**
     * Holds 2^0 through 2^24, so powersOfTwo[k] equals 1 << k for k from 0 to 24.
     */
    private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};

    protected int barX;

    protected int barY;

    protected int barWidth;

    protected int barHeight;

    /**
     * The first twelve entries equal the MIDP Canvas codes KEY_NUM0 to KEY_NUM9, KEY_STAR and
     * KEY_POUND.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35};

    Command command;

    String[] name;

    short[] walkZone;

    String message;

    /**
     * Shared by all instances; the course sprite is centred at half of these, and currentArrow is
     * anchored bottom-right at (width, height).
     */
    public static int width = 0;

    public static int height = 0;

    /**
     * Values 3 to 5 switch the status bar to endBarImage with a single centred distance line, and
     * drawScene shows the key hints only below 3.
     */
    protected int phase = 0;

    /**
     * Selects what render and drawScene draw; the initial -1 is outside both the 0 to 10 and the
     * 11 to 14 ranges, so render falls through to paintScreen.
     */
    public int gameState = -1;

    /**
     * Index into clubDistances, valid from 0 to 16; drawStatusBar numbers 0 to 4 as 1 to 5 with
     * text 234, 5 to 13 as 1 to 9 with text 235, and gives 14, 15 and the rest their own texts.
     */
    public int clubIndex = 0;

    public int[] clubDistances = {250, 235, 210, 202, 185, 205, 190, 175, 160, 145, 140, 130, 120, 110, 95, 50, 35};

    /**
     * Button hints are drawn only while this is 4.
     */
    public int cameraMode = 4;

    /**
     * Picks which key-hint layout drawButtons shows; only 0 to 3 draw anything.
     */
    public int counter = 0;

    public static boolean showFps = false;

    /**
     * drawCursor draws nothing while this is null.
     */
    protected Image backBuffer;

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
    public Vector playerNames = null;

    /**
     * In phase 2 each team vector needs at least two names, picked by frameCounter parity.
     */
    public Vector teamOneNames = null;

    public Vector teamTwoNames = null;

    public boolean showArrow = true;

    public boolean autoMove = false;

    public static boolean fxEnabled = false;

    public boolean isAimMode = false;

    /**
     * Score-table page 0 to 3, starting at hole 0, 5, 10 or 15; page 3 reads holes rows 15 to 17,
     * so holes then needs at least 18 rows.
     */
    public int aimIndex = 0;

    /**
     * Indexed as scores[player][hole]; each row needs at least holes.length entries for the total
     * column.
     */
    public int[][] scores;

    /**
     * holes[h][2] is printed after text 241, both in the status bar and on the score table, where
     * the whole column is also summed.
     */
    public static byte[][] holes;

    /**
     * Row of holes shown in the status bar, printed one-based.
     */
    public int cameraIndex = 0;

    /**
     * In phase 2, 0 selects teamOneNames and any other value teamTwoNames; otherwise it indexes
     * playerNames directly.
     */
    public int cursorPos;

    /**
     * Printed one-based after the player name; in phase 2 its parity picks the first or second
     * team member.
     */
    public int frameCounter;

    public AnimatedSprite animatedSprite;

    public AnimatedSprite boardSprite;

    public AnimatedSprite course;

    public AnimatedSprite backdropSprite;

    public Camera camera;

    /**
     * drawGrid draws only grid edges that touch a cell of value 11, reading cells offset by
     * bounds[0] and bounds[1].
     */
    public byte[][] tileMap;

    /**
     * drawStreaks reads elements 0, 2 and 3, so it needs at least four.
     */
    public float[] cameraRotation;

    public float windSpeed;

    public float[] position;

    public float[] targetPosition;

    public float[] holePosition;

    /**
     * Shown on the HUD as 20 times this value, truncated; 7.3 becomes 146.
     */
    public float cameraDist;

    public Image logo;

    public float[] cameraPath;

    public float[] cameraTarget;

    public boolean ballInMotion;

    public boolean holeDone;

    public boolean isAimViewOn;

    /**
     * Each row needs at least four ints: [0] is the streak row's y and [3] a horizontal offset
     * that drawStreaks advances every frame.
     */
    public int[][] streaks;

    public Image ballImage;

    public Image backgroundImage;

    /**
     * In state 12, digits[0] equal to 1 selects text 226 rather than 227.
     */
    public byte[] digits;

    /**
     * drawStatusBar clears this; drawScene redraws the status bar only while it is set.
     */
    public boolean dirty;

    public Image bottomBarImage;

    public Image endBarImage;

    public Image currentImage;

    public int[] bounds;

    /**
     * Indexed [i][j] as screen x,y pairs; drawGrid takes every row's length from row 0, so it must
     * be rectangular.
     */
    public int[][][] gridPoints;

    /**
     * Makes render call renderScene; of the shown methods only drawGrid clears it.
     */
    public boolean forceUpdate;

    /**
     * Above 0, render shows the loading screen, and the bar fills (drawLayer - 1) percent.
     */
    public int drawLayer;

    public Image sparkImage;

    public Image currentArrow;

    /**
     * One flag per player: flagged names are drawn red on the score table and listed under text
     * 249 while aimLocked.
     */
    public boolean[] aimOptionsList;

    public Image iconLeft;

    public Image iconRight;

    public Image iconUp;

    public Image extraIconImage;

    public Image iconInfo;

    public boolean aimLocked;

    public boolean cameraLocked;

    public boolean cursorVisible;

    /**
     * Applied to the hole and target positions, and in drawScene to the ball, before they go to
     * projectPoint.
     */
    public AffineMatrix lights;

    public float fps;

    /**
     * render calls drawBackground only while this is false, and drawBackground sets it.
     */
    public boolean backgroundDrawn;

    private Font hudFont;

    // Draws slanted streaks whose tilt follows the camera direction relative to the target.
    private void drawStreaks(Graphics graphics, int[][] iArr) {
        // Of these, only i2 feeds the drawn line, where it adds 0.
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        // Horizontal direction from target to camera, with the y component zeroed before
        // normalizing.
        float[] fArr = {this.cameraPath[0] - this.targetPosition[0], 0.0f, this.cameraPath[2] - this.targetPosition[2]};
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
                            if (i11 % 3 == 0) {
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
            graphics.drawImage(this.endBarImage, 0, getHeight(), 36);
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
            if (this.cursorPos == 0) {
                if (this.frameCounter % 2 == 0) {
                    playerText = new StringBuffer().append(abbreviateName(this.teamOneNames.elementAt(0).toString(), 10)).append(": ").append(this.frameCounter + 1).toString();
                } else {
                    playerText = new StringBuffer().append(abbreviateName(this.teamOneNames.elementAt(1).toString(), 10)).append(": ").append(this.frameCounter + 1).toString();
                }
            } else if (this.frameCounter % 2 == 0) {
                playerText = new StringBuffer().append(abbreviateName(this.teamTwoNames.elementAt(0).toString(), 10)).append(": ").append(this.frameCounter + 1).toString();
            } else {
                playerText = new StringBuffer().append(abbreviateName(this.teamTwoNames.elementAt(1).toString(), 10)).append(": ").append(this.frameCounter + 1).toString();
            }
        } else {
            playerText = new StringBuffer().append(abbreviateName(this.playerNames.elementAt(this.cursorPos).toString(), 10)).append(": ").append(this.frameCounter + 1).toString();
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
        graphics.drawString(new StringBuffer().append(text).append(this.cameraIndex + 1).append(" ").append(getText(241)).append(":").append(holes[this.cameraIndex][2]).toString(), 4, 187, 36);
        graphics.drawString(new StringBuffer().append((int) this.windSpeed).append(" ").append(getText(233)).toString(), 172, 175, 40);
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
            this.course.drawFrame(this, graphics, width >> 1, height >> 1);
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
            float[] fArr = {this.holePosition[0], this.holePosition[1], this.holePosition[2]};
            this.lights.transformVector(fArr);
            iArr = projectPoint(fArr, this.cameraTarget, this.camera);
            graphics.setColor(0);
            graphics.fillArc((iArr[0] - 2) + width2, (iArr[1] - 2) + height2, 5, 5, 0, 360);
            float[] fArr2 = {this.position[0], this.position[1], this.position[2]};
            this.lights.transformVector(fArr2);
            int[] projectPoint = projectPoint(fArr2, this.cameraTarget, this.camera);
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
        if (this.holeDone || this.ballInMotion || this.backBuffer == null || !this.cursorVisible) {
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
        if (this.currentArrow != null && this.showArrow) {
            graphics.drawImage(this.currentArrow, width, height, 40);
        }
    }

    /**
     * Shows the background, the ball and one centred green message: state 11, 12 (by digits[0]) or
     * 13 pick their texts, and every other state gets text 229.
     */
    private void drawResultScreen(Graphics graphics) {
        graphics.setColor(16711680);
        // Large plain proportional font.
        graphics.setFont(Font.getFont(64, 0, 16));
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
        Font font = Font.getFont(64, 0, 8);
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
        String[] strArr = new String[this.playerNames.size()];
        for (int i = 0; i < this.playerNames.size(); i++) {
            strArr[i] = abbreviateName((String) this.playerNames.elementAt(i), 8);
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
                drawShadowedText(graphics, Integer.toString(holes[i3 + i2][2]), 16777215, stringWidth3 + (i3 * stringWidth) + 2, height2 + 2, 24);
            } else if (i3 == 3) {
                int i4 = 0;
                // The total sums every row of holes, not only the holes on this page.
                for (int i5 = 0; i5 < holes.length; i5++) {
                    i4 += holes[i5][2];
                }
                drawShadowedText(graphics, getText(240), 16777215, stringWidth3 + (i3 * stringWidth2) + 2, 2, 24);
                drawShadowedText(graphics, Integer.toString(i4), 16777215, stringWidth3 + (i3 * stringWidth2) + 2, height2 + 2, 24);
            }
        }
        graphics.drawLine(0, (height2 - 2) + 2, getWidth(), (height2 - 2) + 2);
        graphics.drawLine(0, (2 * height2) - 2 + 2, getWidth(), (2 * height2) - 2 + 2);
        for (int i6 = 0; i6 < this.playerNames.size(); i6++) {
            // Players flagged in aimOptionsList are drawn red, others white.
            if (this.aimOptionsList[i6]) {
                drawShadowedText(graphics, strArr[i6], 16711680, 2, (2 + i6) * height2 + height3, 20);
            } else {
                drawShadowedText(graphics, strArr[i6], 16777215, 2, (2 + i6) * height2 + height3, 20);
            }
            for (int i7 = 0; i7 < 5; i7++) {
                if (this.aimIndex != 3 || (this.aimIndex == 3 && i7 < 3)) {
                    drawShadowedText(graphics, Integer.toString(this.scores[i6][i7 + i2]), 16777215, stringWidth3 + (i7 * stringWidth) + 2, (2 + i6) * height2 + height3, 24);
                } else if (i7 == 3) {
                    int i8 = 0;
                    for (int i9 = 0; i9 < holes.length; i9++) {
                        i8 += this.scores[i6][i9];
                    }
                    drawShadowedText(graphics, Integer.toString(i8), 16777215, stringWidth3 + (i7 * stringWidth2) + 2, (2 + i6) * height2 + height3, 24);
                }
            }
        }
        // The vertical divider sits just left of the first hole column; in state 10 it runs the
        // full screen height, otherwise to the static height minus one.
        graphics.drawLine((stringWidth3 + 2) - stringWidth + 2, 0, (stringWidth3 + 2) - stringWidth + 2, this.gameState == 10 ? getHeight() : height - 1);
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
                    if (i2 > 0 && i < this.gridPoints.length - 1 && (this.tileMap[i + this.bounds[0]][i2 + this.bounds[1]] == 11 || this.tileMap[i + 1 + this.bounds[0]][i2 + this.bounds[1]] == 11)) {
                        graphics.drawLine(this.gridPoints[i][i2][0], this.gridPoints[i][i2][1], this.gridPoints[i + 1][i2][0], this.gridPoints[i + 1][i2][1]);
                    }
                    if (i > 0 && i2 < this.gridPoints[0].length - 1 && (this.tileMap[i + this.bounds[0]][i2 + this.bounds[1]] == 11 || this.tileMap[i + this.bounds[0]][i2 + 1 + this.bounds[1]] == 11)) {
                        graphics.drawLine(this.gridPoints[i][i2][0], this.gridPoints[i][i2][1], this.gridPoints[i][i2 + 1][0], this.gridPoints[i][i2 + 1][1]);
                    }
                }
            }
            // Hole and target pass through lights before projection, while the ball position is
            // projected as stored.
            float[] fArr = {this.holePosition[0], this.holePosition[1], this.holePosition[2]};
            this.lights.transformVector(fArr);
            int[] projectPoint = projectPoint(fArr, this.cameraTarget, this.camera);
            graphics.setColor(0);
            graphics.fillArc(projectPoint[0] - 2, projectPoint[1] - 2, 5, 5, 0, 360);
            int[] projectPoint2 = projectPoint(this.position, this.cameraTarget, this.camera);
            graphics.setColor(16777215);
            graphics.fillArc(projectPoint2[0] - 1, projectPoint2[1] - 1, 3, 3, 0, 360);
            float[] fArr2 = {this.targetPosition[0], this.targetPosition[1], this.targetPosition[2]};
            this.lights.transformVector(fArr2);
            int[] projectPoint3 = projectPoint(fArr2, this.cameraTarget, this.camera);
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
            if (getState() == 2) {
                if (this.cameraLocked) {
                    return;
                }
                // While loading, the screen is cleared and the text is drawn white and then green
                // one pixel up-left; anchor 65 is BASELINE|HCENTER.
                if (this.drawLayer > 0) {
                    graphics.setFont(Font.getFont(0, 0, 16));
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
                        drawStreaks(graphics, this.streaks);
                    }
                    if (this.isAimMode) {
                        drawScoreTable(graphics);
                    } else {
                        drawScene(graphics);
                    }
                    if (this.aimLocked) {
                        Font font = Font.getFont(64, 0, 16);
                        graphics.setFont(font);
                        int height2 = font.getHeight() + 3;
                        int i = (width >> 1) + 0;
                        // The title starts two and a half rows above centre, and the first name
                        // one and a half rows below it.
                        int height3 = (getHeight() >> 1) - ((int) (2.5f * height2));
                        drawShadowedText(graphics, getText(249), 16711680, i, height3, 17);
                        int i2 = height3 + ((int) (1.5f * height2));
                        for (int i3 = 0; i3 < this.aimOptionsList.length; i3++) {
                            if (this.aimOptionsList[i3]) {
                                drawShadowedText(graphics, this.playerNames.elementAt(i3).toString(), 16711680, i, i2, 17);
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
}
