import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

public class PracticeTest {
	static final int FIRE = -5, RIGHT_SOFT = -7;
	static ResourceLoader host;
	static GolfCanvas canvas;

	/** Starts the MIDlet with empty storage and waits for the main menu. */
	static void startAtMainMenu() throws Exception {
		GolfCanvas.loaded2 = false; // the weather option, a static: an earlier test may have left it on
		toMainMenu(Emulator.start("ResourceLoader"));
	}

	/** Waits for the splash of the MIDlet just started; a key then opens the main menu. */
	static void toMainMenu(MIDlet midlet) throws Exception {
		host = (ResourceLoader) midlet;
		Emulator.waitFor(() -> Emulator.current() instanceof GolfCanvas);
		canvas = (GolfCanvas) Emulator.current();
		Emulator.waitFor(() -> canvas.loaded);
		Emulator.key(53);
		waitForTitle(201);
	}

	static void waitForTitle(int text) throws Exception {
		StartTest.waitList(host, text);
	}

	/** Selects the row showing this text on the current list. */
	static void choose(int text) throws Exception {
		List list = (List) Emulator.current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(host.getString(text))) {
				Emulator.select(i);
				return;
			}
		fail("no row " + host.getString(text));
	}

	/** New game on the main menu, then Start; returns the player list's first row once the round is ready. */
	static String newGame() throws Exception {
		choose(31);
		waitForTitle(212);
		String first = ((List) Emulator.current()).getString(0);
		Emulator.command(host.getString(208));
		Emulator.waitFor(() -> canvas.drawLayer == 0 && canvas.viewMode == 2 && canvas.hasSaveGame());
		return first;
	}

	/** Practice on the main menu, then the kind, then the hole; waits until the ball is ready. */
	static void practice(int kind, int hole) throws Exception {
		choose(203);
		waitForTitle(203);
		Emulator.select(kind);
		Emulator.waitFor(() -> Emulator.current().getTitle().equals(host.getString(203) + " " + host.getString(218 + kind)));
		Emulator.select(hole);
		Emulator.waitFor(() -> Emulator.current() == canvas && canvas.drawLayer == 0 && canvas.viewMode == 2 && canvas.phase == 3 + kind
				&& canvas.gameState == (kind == 2 ? 2 : 0));
	}

	/**
	 * Plays one shot with the swing meter keys: fire shows the meter ready, fire sets it running,
	 * fire near this meter step (19 is full power) sets the power; the aim then runs out.
	 */
	static void swing(int power) throws Exception {
		int ready = canvas.gameState;
		PlayTest.key(canvas, FIRE);
		Emulator.waitFor(() -> (canvas.gameState == 3 || canvas.gameState == 4) && canvas.cameraMode == 0);
		PlayTest.key(canvas, FIRE);
		Emulator.waitFor(() -> canvas.cameraMode == 1 && canvas.course.getSequenceStep() >= power || canvas.cameraMode == 2);
		Emulator.key(FIRE);
		Emulator.waitFor(() -> canvas.gameState >= 5);
		Emulator.waitFor(() -> (canvas.gameState == ready || canvas.phase == 0 && canvas.gameState == 2) && canvas.viewMode == 2);
	}

	/** Whether the ball lies at a distance from the pin in this range. */
	static boolean fromPin(float min, float max) {
		float dx = canvas.position[0] - canvas.cameraPos2[0], dz = canvas.position[2] - canvas.cameraPos2[2];
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		return d >= min && d <= max;
	}

	@Test
	public void drivingShotIsMeasuredAndTheBallGoesBackToTheTee() throws Exception {
		startAtMainMenu();
		choose(203);
		waitForTitle(203);
		Emulator.command(host.getString(12));
		waitForTitle(201);
		practice(0, 2);
		assertEquals(2, canvas.cameraIndex);
		float[] tee = canvas.position.clone();
		swing(10);
		assertTrue("shot length " + canvas.cameraDist, canvas.cameraDist > 1);
		assertArrayEquals(tee, canvas.position, 0.001F);
		Emulator.key(RIGHT_SOFT);
		waitForTitle(201);
	}

	@Test
	public void approachAndPuttingPlaceTheBallAroundThePin() throws Exception {
		startAtMainMenu();
		practice(1, 0);
		assertTrue(fromPin(4.2F, 10.5F));
		// every spot picked lies on a terrain cell, where a shot can leave it
		Method pick = GolfCanvas.class.getDeclaredMethod("pickRandomTeePosition", int.class, int.class);
		pick.setAccessible(true);
		for (int i = 0; i < 1000; i++) {
			float[] p = (float[]) pick.invoke(canvas, 85, 210);
			assertTrue(p[0] + "," + p[2], p[0] < canvas.cellTypes.length && p[2] < canvas.cellTypes[0].length);
		}
		swing(10);
		Emulator.waitFor(() -> fromPin(4.2F, 10.5F));
		startAtMainMenu(); // a fresh start: the old game thread may still be placing the ball
		practice(2, 0);
		assertTrue(fromPin(0.2F, 1.85F));
		swing(10);
		Emulator.waitFor(() -> fromPin(0.2F, 1.85F));
	}

	@Test
	public void leavingPracticeKeepsTheSavedGame() throws Exception {
		startAtMainMenu();
		newGame();
		toMainMenu(Emulator.restart());
		practice(0, 0);
		Emulator.key(RIGHT_SOFT);
		waitForTitle(201);
		assertTrue(canvas.hasSaveGame());
	}
}
