import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: save and continue; job 10: pause and resume. */
public class SaveTest {
	final PlayersTest menu = new PlayersTest();
	GolfCanvas canvas;

	/** Starts the MIDlet (fresh: with empty storage) and returns the main menu's rows. */
	java.util.List<String> boot(boolean fresh) throws Exception {
		java.util.List<String> rows = menu.boot(fresh);
		canvas = menu.canvas;
		return rows;
	}

	java.util.List<String> rows(String title) throws Exception {
		return menu.rows(title);
	}

	/** New game against CPU Normal, then the first hole finished (test shortcut) and the second begun. */
	void playToSecondHole() throws Exception {
		Emulator.select(0);
		rows("Players");
		Emulator.command("New");
		rows("Choose player");
		Emulator.select(1);
		rows("Players");
		menu.start();
		Emulator.key(-1);
		for (char c : "7081978".toCharArray())
			Emulator.key(c);
		Emulator.key(53);
		// advanceHole saves hole 2 in a passing state 0, with drawLayer still up from the load; it is 0 once that save is done
		Emulator.waitFor(() -> canvas.cameraIndex == 1 && canvas.gameState == 0 && canvas.drawLayer == 0);
	}

	@Test
	public void continueRestoresTheSavedRound() throws Exception {
		assertEquals("New game", boot(true).get(0));
		playToSecondHole();
		int[][] scores = canvas.scoreTable;
		assertTrue(scores[1][0] > 0);

		assertEquals("Continue", boot(false).get(0));
		Emulator.select(0);
		// Continue raises drawLayer before the replay thread shows the canvas; replay() puts it back to 0 last
		Emulator.waitFor(() -> Emulator.current() == canvas && canvas.drawLayer == 0);
		assertEquals(1, canvas.cameraIndex);
		assertEquals(Arrays.asList("Player", "CPU Normal"), canvas.holeList);
		assertArrayEquals(scores, canvas.scoreTable);

		// A new game while a save exists asks first: No keeps the save, Yes clears it.
		boot(false);
		Emulator.select(2);
		assertEquals(Arrays.asList("Are you sure?"), rows("Overwrite saved game?"));
		Emulator.command("No");
		assertEquals("Continue", rows("Golf").get(0));
		Emulator.select(2);
		rows("Overwrite saved game?");
		Emulator.command("Yes");
		rows("Game type");
		assertFalse(canvas.hasSaveGame());
	}

	@Test
	public void pauseShowsTheMenuAndResumeGoesOnPlaying() throws Exception {
		boot(true);
		playToSecondHole();
		int[][] scores = canvas.scoreTable;

		// The emulator's pause: the MIDlet is paused and started again.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals("Resume", rows("Golf").get(0));
		Emulator.waitFor(() -> canvas.screenState == 8); // stored only after the menu is shown
		Emulator.select(0);
		Emulator.waitFor(() -> Emulator.current() == canvas && canvas.screenState == 2);
		long time = canvas.accumulatedTime; // grows only in frames, after the new game loop has checked for a hide
		Emulator.waitFor(() -> canvas.accumulatedTime != time);
		assertEquals(1, canvas.cameraIndex);
		assertSame(scores, canvas.scoreTable);

		// A call: another screen covers the canvas, then it shows again.
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form("Call"));
		Emulator.waitFor(() -> Emulator.current() instanceof Form);
		display.setCurrent(canvas);
		assertEquals("Resume", rows("Golf").get(0));
	}
}
