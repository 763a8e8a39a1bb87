import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class StartTest {
	static String[] rows(List list) {
		String[] rows = new String[list.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = list.getString(i);
		return rows;
	}

	static String[] texts(ResourceLoader host, int... ids) {
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			texts[i] = host.getString(ids[i]);
		return texts;
	}

	@Test
	public void splashThenMainMenu() throws Exception {
		ResourceLoader host = (ResourceLoader) Emulator.start("ResourceLoader");
		Emulator.waitFor(() -> Emulator.current() instanceof GolfCanvas);
		GolfCanvas canvas = (GolfCanvas) Emulator.current();
		// The splash (state 7) ignores keys until initAssets and initGame have filled the loading bar.
		assertEquals(7, canvas.screenState);
		Emulator.key(53);
		Emulator.waitFor(() -> canvas.loaded);
		assertSame(canvas, Emulator.current());
		assertEquals(100, canvas.progress);
		Emulator.key(53);
		Emulator.waitFor(() -> Emulator.current() instanceof List);
		List menu = (List) Emulator.current();
		assertEquals(host.getString(201), menu.getTitle());
		assertArrayEquals(texts(host, 31, 202, 203, 204, 205, 2, 19, 10, 9), rows(menu));
	}

	/** Waits for the splash to finish loading and opens the main menu with a key. */
	static GolfCanvas toMenu() throws Exception {
		Emulator.waitFor(() -> Emulator.current() instanceof GolfCanvas);
		GolfCanvas canvas = (GolfCanvas) Emulator.current();
		Emulator.waitFor(() -> canvas.loaded);
		Emulator.key(53);
		Emulator.waitFor(() -> Emulator.current() == canvas.mainMenu && canvas.screenState == 1);
		return canvas;
	}

	@Test
	public void firstEntryFollowsPlayedAndSavedGames() throws Exception {
		ResourceLoader host = (ResourceLoader) Emulator.start("ResourceLoader");
		GolfCanvas canvas = toMenu();
		// After a game has been played, the first entry resumes it and restart is offered.
		Emulator.select(0);
		Emulator.waitFor(() -> Emulator.current() instanceof List && Emulator.current() != canvas.mainMenu);
		Emulator.command(host.getString(208));
		Emulator.waitFor(() -> canvas.screenState == 2 && !canvas.inTransition && canvas.drawLayer == 0);
		Emulator.key(-7);
		Emulator.waitFor(() -> Emulator.current() == canvas.mainMenu);
		assertArrayEquals(texts(host, 0, 40, 202, 203, 204, 205, 2, 19, 10, 9), rows(canvas.mainMenu));
		// The second entry starts a new game, after asking whether to overwrite the one played.
		assertEquals(host.getString(31), host.getString(40));
		Emulator.select(1);
		waitList(host, 255);
		Emulator.command(host.getString(210));
		waitList(host, 212);

		// At a start with a saved game, the first entry continues it and the second opens the players.
		RecordStore.openRecordStore("Golf3DSaveGame", true).closeRecordStore();
		host = (ResourceLoader) Emulator.restart();
		assertArrayEquals(texts(host, 13, 40, 202, 203, 204, 205, 2, 19, 10, 9), rows(toMenu().mainMenu));
		Emulator.select(1);
		waitList(host, 212);
	}

	/** Waits until the current screen is a List titled with this text. */
	static void waitList(ResourceLoader host, int title) throws Exception {
		Emulator.waitFor(() -> Emulator.current() instanceof List && ((List) Emulator.current()).getTitle().equals(host.getString(title)));
	}
}
