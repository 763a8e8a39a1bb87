import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Playing a round: aim, club, swing meter, flight, putting, scores, turns, holes, final table. */
public class PlayTest {
	static ResourceLoader host;
	static GolfCanvas canvas;

	/** Starts the MIDlet with empty storage and opens row `row` of the main menu. */
	static void openMenu(int row) throws Exception {
		GolfCanvas.loaded2 = false; // the weather option, a static: an earlier run may have left it on
		host = (ResourceLoader) Emulator.start("ResourceLoader");
		Emulator.waitFor(() -> Emulator.current() instanceof GolfCanvas);
		canvas = (GolfCanvas) Emulator.current();
		Emulator.waitFor(() -> canvas.loaded);
		Emulator.key(53);
		waitList(201);
		Emulator.select(row);
	}

	static void waitList(int title) throws Exception {
		StartTest.waitList(host, title);
	}

	/** Start on the player list, then waits until the first hole is ready to play. */
	static void startRound() throws Exception {
		waitList(212);
		Emulator.command(host.getString(208));
		Emulator.waitFor(() -> Emulator.current() == canvas && canvas.scoreTable != null && canvas.viewMode == 2);
	}

	/** A key press, then waits until the game loop has started two frames, so it has acted on it. */
	static void key(int code) throws Exception {
		key(canvas, code);
	}

	static void key(GolfCanvas canvas, int code) throws Exception {
		Emulator.key(code);
		for (int i = 0; i < 2; i++) {
			long frame = canvas.lastTickTime;
			Emulator.waitFor(() -> canvas.lastTickTime != frame);
		}
	}

	/** Types a digit sequence after a key that is no digit, as the game's own shortcuts want it. */
	static void type(String digits) throws Exception {
		Emulator.key(-8);
		for (char c : digits.toCharArray())
			Emulator.key(c);
	}

	/** Fire on the score card; waits until hole `index` is loaded and ready (drawLayer is 0 again). */
	static void nextHole(int index) throws Exception {
		key(-5);
		Emulator.waitFor(() -> canvas.cameraIndex == index && canvas.gameState == 0 && canvas.drawLayer == 0);
	}

	/** Fire starts the meter, fire again sets it running, then power and accuracy at these steps. */
	static void swing(int power, int accuracy) throws Exception {
		key(-5);
		Emulator.waitFor(() -> canvas.cameraMode == 0);
		key(-5);
		Emulator.waitFor(() -> canvas.cameraMode == 1 && canvas.course.getSequenceStep() >= power - 1);
		Emulator.key(-5);
		Emulator.waitFor(() -> canvas.cameraMode == 2 && canvas.course.getSequenceStep() >= accuracy - 1);
		Emulator.key(-5);
		Emulator.waitFor(() -> canvas.gameState == 5 || canvas.gameState == 6);
	}

	/**
	 * Waits until the ball rests and the game waits for the next stroke or a key on the score card,
	 * then for the next frame: the state is stored before the frame that set it has finished.
	 */
	static void waitRest() throws Exception {
		Emulator.waitFor(() -> (canvas.gameState == 0 || canvas.gameState == 2 || canvas.gameState == 10)
				&& canvas.viewMode == 2 && canvas.cameraMode == 4);
		long time = canvas.accumulatedTime;
		Emulator.waitFor(() -> canvas.accumulatedTime != time);
	}

	/** Angle in degrees between the aim point and the cup, seen from the ball. */
	static double aimOff() {
		float[] p = canvas.position, a = canvas.direction, c = canvas.cameraPos2;
		double d = Math.toDegrees(Math.atan2(a[2] - p[2], a[0] - p[0]) - Math.atan2(c[2] - p[2], c[0] - p[0]));
		return Math.IEEEremainder(d, 360);
	}

	static double toCup() {
		return Math.hypot(canvas.cameraPos2[0] - canvas.position[0], canvas.cameraPos2[2] - canvas.position[2]);
	}

	static int rgb(int x, int y) {
		return Emulator.screen().getRGB(x, y) & 0xFFFFFF;
	}

	static void assertViewport(int x, int y, int w, int h) {
		assertEquals(Arrays.asList(x, y, w, h), Arrays.asList(Lighting.xpos, Lighting.ypos, Lighting.viewWidth, Lighting.viewHeight));
	}

	@Test
	public void playOneHoleByKeys() throws Exception {
		openMenu(0);
		startRound();
		Lighting renderer = canvas.renderer;
		assertEquals(0, canvas.gameState);
		assertViewport(0, 0, 176, GolfCanvas.screenHeight);
		Emulator.waitFor(() -> rgb(88, 80) == 0x6699CC);
		// aim left and back right, 5 degrees a press; pick a club up and down (7 and 9)
		assertEquals(0, aimOff(), 0.1);
		key(-3);
		assertEquals(5, Math.abs(aimOff()), 0.1);
		key(-4);
		assertEquals(0, aimOff(), 0.1);
		key(57);
		assertEquals(15, canvas.clubIndex);
		key(55);
		assertEquals(0, canvas.clubIndex);
		// the overview (left soft key) is drawn into the back buffer, and the viewport comes back
		key(-6);
		assertEquals(1, canvas.gameState);
		// it fills the hole's whole map, 176 wide and in proportion high, more than the screen
		int[] overview = new int[1];
		canvas.backBuffer.getRGB(overview, 0, 1, 175, 176 * GolfCanvas.courseData[0][4] / GolfCanvas.courseData[0][3] - 1, 1, 1);
		assertEquals(0x55704F, overview[0] & 0xFFFFFF);
		Emulator.waitFor(() -> rgb(5, 5) == 0x55704F);
		assertViewport(0, 0, 176, GolfCanvas.screenHeight);
		key(-6);
		assertEquals(0, canvas.gameState);
		Emulator.waitFor(() -> rgb(5, 5) == 0x6699CC);

		// a two-thirds drive: the flight shows in the centred aim view
		swing(12, 22);
		Emulator.waitFor(() -> rgb(88, 20) == 0 && rgb(88, 100) == 0x6699CC);
		assertViewport(0, 44, 176, 132);
		waitRest();
		assertEquals(0, canvas.gameState);
		assertEquals(1, canvas.frameCounter);
		assertTrue(canvas.position[2] > 8);
		// the club is picked by the distance left: the nearest range among clubs 0 to 15
		int best = 0;
		for (int c = 0; c < 16; c++)
			if (Math.abs(toCup() * 20 - canvas.clubDistances[c]) < Math.abs(toCup() * 20 - canvas.clubDistances[best]))
				best = c;
		assertEquals(best, canvas.clubIndex);
		assertViewport(0, 0, 176, GolfCanvas.screenHeight);

		// full shots until the green, then putts aimed at the cup, until the ball drops
		for (int stroke = 2; canvas.gameState != 10; stroke++) {
			assertTrue("holed within 8 strokes", stroke <= 8);
			if (canvas.gameState == 2) {
				assertEquals(16, canvas.clubIndex);
				assertViewport(0, 0, 176, GolfCanvas.screenHeight);
				int k = -3;
				for (int i = 0; i < 30 && Math.abs(aimOff()) > 1.3; i++) {
					double before = Math.abs(aimOff());
					key(k);
					if (Math.abs(aimOff()) > before)
						k = k == -3 ? -4 : -3;
				}
				swing(Math.max(5, (int) Math.ceil((toCup() + 0.3) / 1.875 * 19)), 22);
			} else {
				swing(19, 22);
			}
			waitRest();
			assertEquals(canvas.gameState == 10 ? 0 : stroke, canvas.frameCounter);
		}
		// holed out: the score card, the score in the table, the hole's average in record 0
		int strokes = canvas.scoreTable[0][0];
		assertTrue(strokes >= 2);
		assertTrue(canvas.isAimMode);
		assertViewport(0, 0, 176, 220);
		assertArrayEquals(new byte[] { 1, 0, (byte) strokes, 0 }, Arrays.copyOf(host.readRecord(0), 4));
		assertSame(renderer, canvas.renderer);

		// fire goes on to hole 2, on its tee
		nextHole(1);
		assertViewport(0, 0, 176, GolfCanvas.screenHeight);
		assertEquals(0, canvas.frameCounter);
		assertEquals(GolfCanvas.courseData[1][0], canvas.position[0], 0.01);
		assertEquals(GolfCanvas.courseData[1][1], canvas.position[2], 0.01);
		assertEquals(strokes, canvas.scoreTable[0][0]);
		assertSame(renderer, canvas.renderer);
	}

	@Test
	public void penaltiesAndBunker() throws Exception {
		openMenu(0);
		startRound();
		float[] tee = canvas.position.clone();
		// aimed 90 degrees off, a full shot leaves the narrow map: the stroke counts, the ball is
		// put back where it was hit, aimed at the cup again
		for (int i = 0; i < 18; i++)
			key(-3);
		assertEquals(90, Math.abs(aimOff()), 0.1);
		swing(19, 22);
		waitRest();
		assertEquals(0, canvas.gameState);
		assertEquals(1, canvas.frameCounter);
		assertArrayEquals(tee, canvas.position, 0.01f);
		assertEquals(0, aimOff(), 0.1);
		// water (terrain 17) over the rest of the hole: the ball comes back from it as well
		for (byte[] column : canvas.cellTypes)
			Arrays.fill(column, 5, column.length, (byte) 17);
		swing(19, 22);
		waitRest();
		assertEquals(2, canvas.frameCounter);
		assertArrayEquals(tee, canvas.position, 0.01f);
		// from a bunker (terrain 12) into bunker the full drive goes less than half its range
		for (byte[] column : canvas.cellTypes)
			Arrays.fill(column, (byte) 12);
		swing(19, 22);
		waitRest();
		assertEquals(3, canvas.frameCounter);
		double carry = Math.hypot(canvas.position[0] - tee[0], canvas.position[2] - tee[2]);
		assertTrue(carry > 1 && carry < canvas.clubDistances[0] / 20.0 / 2);
	}

	@Test
	public void windBlowsTheBallOffItsLine() throws Exception {
		openMenu(6);
		// Options: switch Weather on, once the list has applied the stored options (state 6 is stored after that)
		Emulator.waitFor(() -> Emulator.current() == canvas.gameList && canvas.screenState == 6);
		Emulator.select(2);
		Emulator.waitFor(() -> GolfCanvas.loaded2);
		Emulator.command(host.getString(12));
		waitList(201);
		Emulator.select(0);
		startRound();
		float[] tee = canvas.position.clone(), aim = canvas.direction.clone();
		swing(19, 22);
		// the wind holds still from the swing on and is added to every tick of the flight
		float[] wind = canvas.cameraRotation.clone();
		waitRest();
		double lineX = aim[0] - tee[0], lineZ = aim[2] - tee[2], length = Math.hypot(lineX, lineZ);
		double windAcross = (wind[0] * lineZ - wind[2] * lineX) / length;
		double offLine = ((canvas.position[0] - tee[0]) * lineZ - (canvas.position[2] - tee[2]) * lineX) / length;
		assertTrue(Math.abs(windAcross) > 0.005);
		// a full drive is about 30 ticks in the air, bounces included
		assertEquals(30, offLine / windAcross, 6);
	}

	@Test
	public void strokePlayPassesTheTurnThenTheHole() throws Exception {
		openMenu(1);
		waitList(215);
		Emulator.select(0);
		waitList(212);
		Emulator.command(host.getString(206));
		waitList(213);
		Emulator.select(0);
		Emulator.waitFor(() -> Emulator.current() instanceof TextBox);
		((TextBox) Emulator.current()).setString("Bob");
		Emulator.command(host.getString(35));
		// hole 1 was played twice before, average 4.50
		byte[] averages = new byte[72];
		averages[0] = 2;
		averages[2] = 4;
		averages[3] = 50;
		host.writeRecord(0, averages, true);
		startRound();
		assertEquals(Arrays.asList(host.readString("3"), "Bob"), canvas.holeList);
		float[] tee = canvas.position.clone();

		// the first player hits once and finishes the hole (shortcut): a score of 1, and the
		// average of hole 1 becomes (4.50 * 2 + 1) / 3 = 3.33
		swing(19, 22);
		waitRest();
		type("7081978");
		Emulator.waitFor(() -> canvas.gameState == 10);
		assertEquals(1, canvas.scoreTable[0][0]);
		assertArrayEquals(new byte[] { 3, 0, 3, 33 }, Arrays.copyOf(host.readRecord(0), 4));
		// fire: the second player on the same tee
		nextHole(0);
		assertEquals(0, canvas.cameraIndex);
		assertEquals(1, canvas.holeIndex);
		assertEquals(0, canvas.frameCounter);
		assertArrayEquals(tee, canvas.position, 0.01f);
		// the second player's score goes to row 1 and leaves the averages alone
		type("7081978");
		Emulator.waitFor(() -> canvas.gameState == 10);
		assertEquals(0, canvas.scoreTable[1][0]);
		assertArrayEquals(new byte[] { 3, 0, 3, 33 }, Arrays.copyOf(host.readRecord(0), 4));
		// everyone has played: fire loads hole 2 for the first player
		nextHole(1);
		assertEquals(0, canvas.holeIndex);
		assertEquals(1, canvas.scoreTable[0][0]);
	}

	@Test
	public void lastHoleLeadsToTheFinalTable() throws Exception {
		openMenu(0);
		waitList(212);
		Emulator.command(host.getString(206));
		waitList(213);
		Emulator.select(2);
		startRound();
		assertEquals(Arrays.asList(host.readString("3"), host.getString(254)), canvas.holeList);
		// shortcut to hole 17, finished at once; the computer scores par - 2 to par, at least 2
		type("7072000");
		Emulator.waitFor(() -> canvas.gameState == 10 && canvas.cameraIndex == 16);
		int par = GolfCanvas.courseData[16][2];
		assertTrue(canvas.scoreTable[1][16] >= Math.max(2, par - 2) && canvas.scoreTable[1][16] <= par);
		nextHole(17);
		// the 18th hole ends on the score table; fire then names the winner, the lowest total
		type("7081978");
		Emulator.waitFor(() -> canvas.gameState == 10 && canvas.scoreTable[1][17] > 0);
		assertTrue(canvas.isAimMode);
		assertTrue(canvas.hasSaveGame());
		key(-5);
		assertEquals(10, canvas.gameState);
		assertTrue(canvas.aimLocked);
		assertArrayEquals(new boolean[] { true, false }, canvas.isBestScore);
		// fire once more: the round is over, its saved game deleted, back at the main menu
		Emulator.key(-5);
		waitList(201);
		assertFalse(canvas.hasSaveGame());
	}

	@Test
	public void aFrameThatThrowsGetsAFreshRendererAndPlayGoesOn() throws Exception {
		openMenu(0);
		startRound();
		Lighting first = canvas.renderer;
		TextureHolder ball = canvas.hole.material;
		canvas.hole.material = null;
		// the score card (0) redraws the scene; drawing the ball throws, a bounded number of times
		key(48);
		assertNotSame(first, canvas.renderer);
		assertViewport(0, 0, 176, GolfCanvas.screenHeight);
		Lighting second = canvas.renderer;
		canvas.hole.material = ball;
		key(48);
		key(-6);
		key(-6);
		assertSame(second, canvas.renderer);
		assertEquals(0, canvas.gameState);
		Emulator.waitFor(() -> rgb(88, 80) == 0x6699CC);
	}

	@Test
	public void rainTakesThirtyPercentOffTheLaunchSpeed() throws Exception {
		openMenu(0);
		startRound();
		// launches from the tee at full power twice, dry and in rain; the meter stands still in state 0, so the spin is the same
		Field velocity = GolfCanvas.class.getDeclaredField("ballVelocity");
		velocity.setAccessible(true);
		canvas.powerScale = 1;
		canvas.runPhase(3);
		float[] dry = (float[]) velocity.get(canvas);
		canvas.autoMove = true;
		canvas.runPhase(3);
		float[] wet = (float[]) velocity.get(canvas);
		assertEquals(0.7, Math.hypot(wet[0], wet[2]) / Math.hypot(dry[0], dry[2]), 0.05);
		assertEquals(dry[1], wet[1], 1e-6);
	}

	@Test(timeout = 60000)
	public void spriteStepsTurnHoldTheLastStepAndSizeTheirImage() throws Exception {
		Emulator.start("ResourceLoader");
		// red green / blue white
		Image sheet = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF }, 2, 2, false);
		AnimatedSprite sprite = new AnimatedSprite(sheet, 2, 2);
		sprite.allocFrames(2);
		sprite.setFrameData(0, sheet, 2, 1, 2);
		sprite.setFrameData(1, Image.createImage(4, 3), 4, 1, 3);
		// not looping: 100 ms of image 0 flipped both ways, then image 1 with no duration of its own
		sprite.allocSequences(1);
		sprite.allocSequenceFrames(0, 2);
		sprite.sequenceDurations[0][0] = 100;
		sprite.sequenceFlipH[0][0] = sprite.sequenceFlipV[0][0] = true;
		sprite.sequenceImages[0][1] = 1;
		sprite.setSequence(0);
		Image drawn = Image.createImage(2, 2);
		sprite.drawFrame(null, drawn.getGraphics(), 0, 0);
		int[] rgb = new int[4];
		drawn.getRGB(rgb, 0, 2, 0, 0, 2, 2);
		assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
		sprite.advance(150);
		assertTrue(sprite.isSequenceFinished());
		assertEquals(Arrays.asList(4, 3), Arrays.asList(sprite.getFrameWidth(), sprite.getFrameHeight()));
	}

	@Test
	public void pickIndexSplitsActorsBeyondTheGolferFromTheRest() {
		// renderScene draws actors[0 .. split) before the ball and golfer, the rest after them
		Quad3D near = new Quad3D(true, null, 32), far = new Quad3D(true, null, 32), farther = new Quad3D(true, null, 32);
		near.move(0, 0, -1);
		far.move(0, 0, 5);
		farther.move(1, 0, 9);
		Quad3D[] actors = { near, null, far, farther };
		assertEquals(2, Lighting.pickIndex(actors, new float[] { 0, 0, 0 }, new float[] { 0, 0, 1 }));
		assertArrayEquals(new Quad3D[] { farther, far, near, null }, actors);
		assertEquals(-1, Lighting.pickIndex(null, new float[3], new float[3]));
	}
}
