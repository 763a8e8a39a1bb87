/*
 * Drives a 3D golf game on a MIDP GameCanvas. It covers key handling, the colour editor, drawing
 * the scene and saving or restoring a session. handleKey sends each key code to a branch chosen by
 * gameState. Those branches change shared fields (heading, cameraDistance, clubIndex, aimIndex,
 * digits) and then call updateCamera, setGameState or rebuildPalette, which read those fields
 * back. renderScene draws everything through the Lighting renderer in a fixed layer order and
 * rebuilds the renderer when a frame throws. saveGame and loadGame write and read one record-store
 * record in the same field order, so the two methods must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GolfCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public ResourceLoader host;
	public int index;
	/**
	 * Holds 2^0 through 2^24, 25 entries in all, indexed by exponent.
	 */
	private static final int[] powersOfTwo = { 1, 2, 4, 8, 16, 32, 64, 128,
			256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
			262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216 };
	public byte[] resourceBytes;
	public Image background;
	public Image aimImage;
	/**
	 * Starts at 7 until something else assigns it.
	 */
	int difficulty = 7;
	protected int barY;
	int hudY;
	int mode;
	/**
	 * Holds 25 raw key codes, kept as given here.
	 */
	private int[] keyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35,
			0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35 };
	protected int selectedProduct = -1;
	protected int selectedHole = -1;
	protected int infoIndex = -1;
	String[] menuItems;
	private int tickCount;
	long lastTime;
	protected long startTime;
	boolean waiting;
	String message;
	String title;
	Form form;
	public int viewMode = 2;
	private int menuCursor = 0;
	protected int stage = 0;
	/**
	 * Holds six packed 0xRRGGBB colours. They are indexed by the values 0..5 that cycleForward and
	 * cycleBackward produce, which is why the counter wraps at 5.
	 */
	int[] playerColors = { 16711680, 65280, 255, 16750848, 16776960, 16777215 };
	int counter2 = 0;
	public int gameState = -1;
	public int clubIndex = 0;
	public int swingMode = 4;
	public static boolean showFps = false;
	/**
	 * This field and canvasHeight give the projection extent only while gameState is 1; otherwise
	 * getRenderSize uses the Lighting viewport.
	 */
	private int baseExtent = 145;
	private int canvasHeight = 145;
	protected Lighting renderer = null;
	public Vector holeList = null;
	public Vector firstGroupNames = null;
	public Vector deletedNames = null;
	public boolean active3 = true;
	private boolean hardMode = false;
	private boolean paused = false;
	public boolean autoMove = false;
	public static boolean loaded2 = false;
	public boolean isAimMode = false;
	public int aimIndex = 0;
	/**
	 * Must be assigned before rebuildPalette runs, with length at least 30, since that method
	 * writes slots 1..6 and 21..29.
	 */
	private int[] palette = null;
	public int[][] scoreTable;
	public int cameraIndex = 0;
	public int cursorPos;
	public int frameCounter;
	public Quad3D camera4;
	public AnimatedSprite course;
	private ViewCamera camera;
	private final float ballRadius = 5.5F;
	public final float maxFps = 60.0F;
	private float aimAngle = 0.0F;
	public byte[][] cellTypes;
	public float speed = 3.0F;
	public float[] position = new float[3];
	private float[] ballVel = new float[3];
	private float[] cameraPos = new float[3];
	public float[] direction = new float[4];
	private float heading = 0.0F;
	public float[] cameraPos2 = new float[3];
	public float cameraDist = 0.0F;
	private Quad3D[] actorList;
	private Quad3D[] labelModels;
	private Quad3D ballModel;
	public Quad3D hole;
	private int bounceCount = 0;
	private int shotTimer = 0;
	private final float lookFov = 60.0F;
	private float[] ambient = new float[4];
	public float[] cameraPath = new float[4];
	public float[] cameraTarget = new float[4];
	private MeshGroup[] bumpers;
	private MeshGroup[] chunkMeshes;
	public float cameraYaw = 0.0F;
	public boolean ballInMotion = false;
	public boolean holeDone = false;
	public boolean fastMode = false;
	public boolean isAimViewOn = false;
	private boolean finishedHole = false;
	public int[][] markerPoints = new int[6][4];
	public Image ballImage;
	private byte[] lastConfig = new byte[3];
	public byte[] digits;
	private float angle = 0.0F;
	public boolean dirty = true;
	public Image currentImage;
	public Image driverIcon;
	public Image iconFairway;
	public Image iconRough;
	public Image iconFlag;
	/**
	 * Changed in 0.05 steps in state 0. Decrements stop once the value is no longer above 0.1 and
	 * increments stop once it reaches 1.5, so from 1.0 it can fall to about 0.1 or rise to about
	 * 1.5.
	 */
	private float cameraDistance = 1.0F;
	public int[] bounds = new int[4];
	public boolean forceUpdate = false;
	private boolean canResume = false;
	public int drawLayer = 0;
	public boolean suspended = false;
	public Image sparkImage;
	public boolean[] isBestScore = new boolean[4];
	private float averageRating = 0.0F;
	private int bounceTimer = 0;
	private int elapsed = 0;
	private int hintTimer = 0;
	public boolean aimLocked = false;
	private boolean inTransition = false;
	/**
	 * Starts at -1, so initAssets passes 0 to isOptionOn unless this field was changed first.
	 */
	public int penaltyStrokes = -1;
	public boolean isTimerRunning = false;
	public boolean cameraLocked = false;
	public boolean busy = false;
	public boolean buildingMenu = false;
	private Vector levelChoices = null;
	private boolean isAnimating = false;
	public boolean active2 = true;
	private boolean inStep = false;
	public AffineMatrix lights = new AffineMatrix();
	private int lightIndex = -1;
	public float fps = 1.0F;
	public boolean backgroundDrawn = false;
	private boolean clearing = false;
	public boolean drawShadow = true;
	public Image background2 = null;
	private long lastKeys = 0L;
	private boolean initialized = false;
	private boolean isGameOver = false;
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
				if (cursorPos >= holeList.size() || stage == 0) {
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
					if (swingMode == 0
							|| (swingMode == 1 && course.getSequenceStep() > 4)
							|| swingMode == 4
							|| (course.getSequence() == 1 && swingMode == 2 && course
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
					if (swingMode == 0
							|| (swingMode == 1 && course.getSequenceStep() > 4)
							|| swingMode == 4
							|| (course.getSequence() == 1 && swingMode == 2 && course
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
						&& (swingMode == 0
								|| (swingMode == 1 && course.getSequenceStep() > 4)
								|| swingMode == 4
								|| (course.getSequence() == 1 && swingMode == 2 && course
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
					buildMenu(7, host.getString("3"));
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
		if (stage == 3)
			clubIndex = 0;
		else if (stage == 4) {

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
		if (stage == 3)
			clubIndex = 0;
		else if (stage == 4) {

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
			return new int[] { baseExtent, canvasHeight };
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
	public int[] projectPoint(float[] v, float[] camera4Pos, ViewCamera cam) {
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
				ViewCamera cam = renderer.getCamera();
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
			if (stage == 1 || stage == 2)
				cursorPos = Math.max(0, holeList.size() - 1);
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
		try {
			RecordStore openRecordStore = RecordStore.openRecordStore(
					"Golf3DSaveGame", true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(
					byteArrayOutputStream);
			outputStream.writeInt(cameraIndex);
			outputStream.writeInt(stage);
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
			outputStream.writeInt(this.cursorPos);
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
		}
	}

	/**
	 * Reads the fields back in saveGame order. savedState stays 100 if the store exists but holds
	 * no record, and that value is then passed to setGameState. initGame2 runs after the three
	 * flags are restored and before the rest is read, so the saved values of the later fields
	 * replace whatever it sets for them.
	 */
	public void loadGame() {
		int savedState = 100;
		try {
			RecordStore openRecordStore = RecordStore.openRecordStore(
					"Golf3DSaveGame", false);
			if (openRecordStore != null) {
				if (openRecordStore.getNumRecords() > 0) {
					byte[] data = openRecordStore.getRecord(1);
					DataInputStream inputStream = new DataInputStream(
							new ByteArrayInputStream(data));
					cameraIndex = inputStream.readInt();
					stage = inputStream.readInt();
					gameState = inputStream.readInt();
					savedState = gameState;
					if (savedState == 2)
						isAnimating = true;
					active3 = inputStream.readBoolean();
					hardMode = inputStream.readBoolean();
					autoMove = inputStream.readBoolean();
					this.initGame2();
					clubIndex = inputStream.readInt();

					holeList = readStringList(inputStream, 4);
					firstGroupNames = readStringList(inputStream, 2);
					deletedNames = readStringList(inputStream, 2);
					// Entry 0 of holeList is replaced with host string "3" except in stage 2;
					// entry 0 of firstGroupNames is always replaced.
					if (this.holeList != null && this.holeList.size() > 0
							&& this.stage != 2)
						this.holeList.setElementAt(this.host.getString("3"), 0);
					if (this.firstGroupNames != null
							&& this.firstGroupNames.size() > 0)
						this.firstGroupNames.setElementAt(
								this.host.getString("3"), 0);
					// The row count is read before the column count, matching the order saveGame
					// writes them.
					this.scoreTable = new int[inputStream.readInt()][inputStream
							.readInt()];
					for (int i = 0; i < this.scoreTable.length; ++i) {
						for (int j = 0; j < this.scoreTable[0].length; ++j)
							this.scoreTable[i][j] = inputStream.readInt();
					}
					this.cursorPos = inputStream.readInt();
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
				if (this.stage < 3 || this.stage > 5)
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
			// path.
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

	public void chooseOption(int i) {
		applyOption(i);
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
}
