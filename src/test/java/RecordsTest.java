/*
 * Tests the records screens: hole averages in record 0 and shot statistics in record 1. Each test
 * starts the MIDlet with empty storage through PracticeTest, writes records directly with
 * host.writeRecord, then walks the menus by string ids and checks the shown texts against the
 * stored bytes. The first test plays one stroke and ends the hole to fill both records, then
 * clears each after a confirm screen; the second checks which rating text each stored value earns.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;

public class RecordsTest {
	static ResourceLoader host;
	static GolfCanvas canvas;

	/**
	 * Copies PracticeTest's host and canvas so the helpers here use the same MIDlet; after a
	 * restart host must be copied again.
	 */
	static void start() throws Exception {
		PracticeTest.startAtMainMenu();
		host = PracticeTest.host;
		canvas = PracticeTest.canvas;
	}

	/** Selects the row with this text and waits for the screen titled with the other. */
	static void open(int row, String title) throws Exception {
		PracticeTest.choose(row);
		Emulator.waitFor(() -> title.equals(Emulator.current().getTitle()));
	}

	/**
	 * The statistics screen is a Form whose first item is a StringItem holding the whole text.
	 */
	static String statistics() {
		return ((StringItem) ((Form) Emulator.current()).get(0)).getText();
	}

	/** Fires the command labelled with this text and waits for the screen titled with the other. */
	static void command(int label, String title) throws Exception {
		Emulator.command(host.getString(label));
		Emulator.waitFor(() -> title.equals(Emulator.current().getTitle()));
	}

	@Test
	public void aRoundFillsBothRecordsAndClearAsksFirst() throws Exception {
		start();
		// earlier rounds: hole 1 twice, 4.50 strokes on average
		byte[] holes = new byte[72];
		holes[0] = 2;
		holes[2] = 4;
		holes[3] = 50;
		host.writeRecord(0, holes, true);
		PracticeTest.newGame();
		PracticeTest.swing(10);
		// Distance from hole 1's tee times 20, compared further down with stats[1] * 10 + stats[2]
		// within 1.
		float drive = (float) Math.hypot(canvas.position[0] - GolfCanvas.courseData[0][0], canvas.position[2] - GolfCanvas.courseData[0][1]) * 20;
		// the game's own shortcut ends the hole: a non-digit key, then 7081978
		Emulator.key(-1);
		for (char c : "7081978".toCharArray())
			Emulator.key(c);
		Emulator.waitFor(() -> canvas.gameState == 10);
		// The restart keeps storage, so the records menus show what the round just wrote.
		PracticeTest.toMainMenu(Emulator.restart());
		host = PracticeTest.host;

		open(204, host.getString(204));
		open(221, host.getString(239) + " " + host.getString(204));
		String hole = host.getString(239) + "  1: ";
		assertEquals("(2 x 4.50 + 1) / 3", hole + "3.33 - " + GolfCanvas.courseData[0][2], ((List) Emulator.current()).getString(1));
		command(12, host.getString(204));
		open(222, host.getString(222));
		byte[] stats = host.readRecord(1);
		assertEquals("the first shot's length is the driving value", drive, stats[1] * 10 + stats[2], 1);
		assertTrue(statistics().startsWith(host.getString(218) + ":\n" + (float) (stats[1] * 10 + stats[2]) + " - "));
		command(209, host.getString(222) + " - " + host.getString(209));
		command(210, host.getString(222));
		assertEquals(host.getString(248), statistics());
		// Clearing the statistics leaves seven zero bytes in record 1.
		assertArrayEquals(new byte[7], host.readRecord(1));

		command(12, host.getString(204));
		open(221, host.getString(239) + " " + host.getString(204));
		command(209, host.getString(204) + " - " + host.getString(209));
		// Command 211 on the confirm screen leaves record 0 as it was, still 3 plays of hole 1.
		command(211, host.getString(204));
		assertEquals(3, host.readRecord(0)[0]);
		open(221, host.getString(239) + " " + host.getString(204));
		command(209, host.getString(204) + " - " + host.getString(209));
		command(210, host.getString(239) + " " + host.getString(204));
		assertArrayEquals(new byte[72], host.readRecord(0));
		// With no plays, the average is shown as X.
		assertEquals(hole + "X - " + GolfCanvas.courseData[0][2], ((List) Emulator.current()).getString(1));
	}

	@Test
	public void statisticsRateEachKindByItsOwnThresholds() throws Exception {
		start();
		// driving, approach, putting: values in record 1 and the rating texts they earn
		byte[][] records = { { 1, 27, 0, 1, 14, 1, 35 }, { 1, 28, 0, 1, 30, 1, 20 }, { 1, 30, 1, 1, 20, 1, 17 } };
		int[][] ratings = { { 245, 247, 245 }, { 246, 245, 246 }, { 247, 246, 247 } };
		for (int i = 0; i < 3; i++) {
			host.writeRecord(1, records[i], true);
			open(204, host.getString(204));
			open(222, host.getString(222));
			byte[] r = records[i];
			assertEquals(host.getString(218) + ":\n" + (float) (r[1] * 10 + r[2]) + " - " + host.getString(ratings[i][0]) + "\n\n"
					+ host.getString(219) + ":\n" + r[4] / 10F + " - " + host.getString(ratings[i][1]) + "\n\n"
					+ host.getString(220) + ":\n" + r[6] / 10F + " - " + host.getString(ratings[i][2]), statistics());
			command(12, host.getString(204));
			command(12, host.getString(201));
		}
	}
}
