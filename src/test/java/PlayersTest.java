import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Job 4: players and teams, chosen before a round. */
public class PlayersTest {
	ResourceLoader host;
	GolfCanvas canvas;
	Displayable seen;

	/** Starts the MIDlet (fresh: with empty storage) and returns the main menu's rows. */
	java.util.List<String> boot(boolean fresh) throws Exception {
		host = (ResourceLoader) (fresh ? Emulator.start("ResourceLoader") : Emulator.restart());
		Emulator.waitFor(() -> Emulator.current() instanceof GolfCanvas);
		canvas = (GolfCanvas) Emulator.current();
		Emulator.waitFor(() -> canvas.loaded);
		Emulator.key(53);
		return rows(host.getString(201));
	}

	/** Waits for a new list with this title and returns its rows. */
	java.util.List<String> rows(String title) throws Exception {
		Emulator.waitFor(() -> Emulator.current() != seen && Emulator.current() != null && title.equals(Emulator.current().getTitle()));
		List list = (List) (seen = Emulator.current());
		String[] rows = new String[list.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = list.getString(i);
		return Arrays.asList(rows);
	}

	/** On the "Choose player" list: picks "New name..." and types the name. */
	void newName(String name) throws Exception {
		Emulator.select(((List) Emulator.current()).size() - 1);
		Emulator.waitFor(() -> Emulator.current() instanceof TextBox);
		((TextBox) Emulator.current()).setString(name);
		Emulator.command("OK");
		Emulator.waitFor(() -> Emulator.current() instanceof List);
	}

	void start() throws Exception {
		Emulator.command("Start");
		// startGame sets viewMode back to 2 after its save, once the save thread has ended
		Emulator.waitFor(() -> Emulator.current() == canvas && canvas.hasSaveGame() && canvas.viewMode == 2);
	}

	@Test
	public void newGameAgainstComputerPlayers() throws Exception {
		boot(true);
		Emulator.select(0);
		assertEquals(Arrays.asList("Player"), rows("Players"));
		Emulator.command("New");
		assertEquals(Arrays.asList("CPU Easy", "CPU Normal", "CPU Hard"), rows("Choose player"));
		Emulator.select(0);
		assertEquals(Arrays.asList("Player", "CPU Easy"), rows("Players"));
		start();
		assertEquals(Arrays.asList("Player", "CPU Easy"), canvas.holeList);
		// Finishing the hole (test shortcut) scores the computer player by its name: par + 1, +-1.
		Emulator.key(-1);
		for (char c : "7081978".toCharArray())
			Emulator.key(c);
		int par = GolfCanvas.courseData[0][2];
		assertEquals(10, canvas.gameState);
		assertTrue(Math.abs(canvas.scoreTable[1][0] - (par + 1)) <= 1);
	}

	@Test
	public void typedNamesAreStoredAndOfferedAfterRestart() throws Exception {
		boot(true);
		Emulator.select(1);
		rows("Game type");
		Emulator.select(0);
		assertEquals(Arrays.asList("Player"), rows("Players"));
		for (String name : new String[] { "Ann", "Bob" }) {
			Emulator.command("New");
			rows("Choose player");
			newName(name);
		}
		assertEquals(Arrays.asList("Player", "Ann", "Bob"), rows("Players"));
		((List) seen).setSelectedIndex(1, true);
		Emulator.command("Delete");
		assertEquals(Arrays.asList("Player", "Bob"), rows("Players"));
		// Stored under keys "4".."n+2", n in record 2.
		assertEquals(3, host.readRecord(2)[0]);
		assertEquals("Bob", host.readString("5"));

		boot(false);
		Emulator.select(1);
		rows("Game type");
		Emulator.select(0);
		rows("Players");
		Emulator.command("New");
		assertEquals(Arrays.asList("Ann", "Bob", "New name..."), rows("Choose player"));
		Emulator.command("Delete");
		assertEquals(Arrays.asList("Bob", "New name..."), rows("Choose player"));
		assertEquals(2, host.readRecord(2)[0]);
		Emulator.select(0);
		assertEquals(Arrays.asList("Player", "Bob"), rows("Players"));
		// A name already playing is not added twice.
		Emulator.command("New");
		rows("Choose player");
		Emulator.select(0);
		assertEquals(Arrays.asList("Player", "Bob"), rows("Players"));
		start();
		assertEquals(Arrays.asList("Player", "Bob"), canvas.holeList);
	}

	@Test
	public void twoTeamsOfTwo() throws Exception {
		boot(true);
		Emulator.select(1);
		rows("Game type");
		Emulator.select(1);
		assertEquals(Arrays.asList("Player"), rows("Team 1"));
		Emulator.command("New");
		rows("Choose player");
		newName("Ann");
		assertEquals(Arrays.asList("Player", "Ann"), rows("Team 1"));
		Emulator.command("Start");
		assertEquals(Arrays.asList(), rows("Team 2"));
		// Nobody plays in both teams.
		Emulator.command("New");
		rows("Choose player");
		Emulator.select(0);
		assertEquals(Arrays.asList(), rows("Team 2"));
		for (String name : new String[] { "Cy", "Di" }) {
			Emulator.command("New");
			rows("Choose player");
			newName(name);
		}
		assertEquals(Arrays.asList("Cy", "Di"), rows("Team 2"));
		start();
		assertEquals(Arrays.asList("Team 1", "Team 2"), canvas.holeList);
		assertEquals(Arrays.asList("Player", "Ann"), canvas.firstGroupNames);
		assertEquals(Arrays.asList("Cy", "Di"), canvas.deletedNames);
	}
}
