import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	/** Main menu row 6 opens the options list (state 6); showItemList ends after a 100 ms pause. */
	static List openOptions(GolfCanvas canvas) throws Exception {
		Emulator.select(6);
		Emulator.waitFor(() -> Emulator.current() == canvas.gameList && canvas.screenState == 6);
		return canvas.gameList;
	}

	/** Selects an option row and waits until its icon shows the flipped value. */
	static void toggle(GolfCanvas canvas, int row) throws Exception {
		boolean was = canvas.flags[row];
		Emulator.select(row);
		Emulator.waitFor(() -> canvas.gameList.getImage(row) == canvas.iconImages[was ? 5 : 6]);
	}

	static void assertIcons(GolfCanvas canvas, boolean... on) {
		for (int i = 0; i < on.length; i++) {
			assertSame("row " + i, canvas.iconImages[on[i] ? 6 : 5], canvas.gameList.getImage(i));
		}
	}

	static String text(Displayable form) {
		return ((StringItem) ((Form) form).get(0)).getText();
	}

	/** Whether playSound got as far as MMAPI with this media id: a player slot holds the id and its media. */
	static boolean opened(GolfCanvas canvas, int id) {
		for (int i = 0; i < canvas.playerCount; i++) {
			if (canvas.playerIds[i] == id && canvas.streams[i] != null) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void optionsAreToggledStoredAndReadBack() throws Exception {
		ResourceLoader host = (ResourceLoader) Emulator.start("ResourceLoader");
		GolfCanvas canvas = StartTest.toMenu();
		List options = openOptions(canvas);
		assertEquals(host.getString(19), options.getTitle());
		assertArrayEquals(new String[] { host.getString(4), host.getString(223), host.getString(224) },
				new String[] { options.getString(0), options.getString(1), options.getString(2) });
		// First start: sound on, caddy switched on once (record 3) and stored, weather off.
		assertIcons(canvas, true, true, false);
		assertEquals("1", host.readString("gc3dCaddy"));

		toggle(canvas, 1);
		toggle(canvas, 2);
		toggle(canvas, 0);
		assertIcons(canvas, false, false, true);
		assertFalse(GolfCanvas.fxEnabled);
		assertTrue(GolfCanvas.loaded2);
		assertFalse(host.soundEnabled);
		// Stored at once, so closing the window here keeps them.
		assertEquals("0", host.readString("gc3dCaddy"));
		assertEquals("1", host.readString("gc3dWeather"));
		Emulator.waitFor(() -> "001".equals(host.readString("cfg")));

		// The next start reads all three back.
		ResourceLoader host2 = (ResourceLoader) Emulator.restart();
		GolfCanvas again = StartTest.toMenu();
		openOptions(again);
		assertIcons(again, false, false, true);
		assertFalse(host2.soundEnabled);
		assertFalse(GolfCanvas.fxEnabled);
		assertNull(again.iconLeft);
		// The caddy loads its hint images when switched on.
		toggle(again, 1);
		assertTrue(GolfCanvas.fxEnabled);
		assertNotNull(again.iconLeft);

		// Weather in play: a practice hole started with it on has wind and random rain (active3).
		Emulator.command(host2.getString(12));
		Emulator.waitFor(() -> Emulator.current() == again.mainMenu);
		Emulator.select(2);
		Emulator.waitFor(() -> Emulator.current().getTitle().equals(host2.getString(203)));
		Emulator.select(0);
		Emulator.waitFor(() -> Emulator.current().getTitle().equals(host2.getString(203) + " " + host2.getString(218)));
		Emulator.select(0);
		Emulator.waitFor(() -> again.screenState == 2 && !again.inTransition && again.drawLayer == 0);
		assertTrue(again.active3);
	}

	@Test
	public void helpAboutAndExit() throws Exception {
		ResourceLoader host = (ResourceLoader) Emulator.start("ResourceLoader");
		GolfCanvas canvas = StartTest.toMenu();
		Emulator.select(5);
		Emulator.waitFor(() -> Emulator.current() == canvas.infoForm);
		assertEquals(host.getString(2), canvas.infoForm.getTitle());
		assertEquals(host.getString(200) + host.getString(199) + host.getString(198), text(canvas.infoForm));
		Emulator.command(host.getString(12));
		Emulator.waitFor(() -> Emulator.current() == canvas.mainMenu);

		Emulator.select(7);
		Emulator.waitFor(() -> Emulator.current() == canvas.aboutForm);
		assertEquals(host.getString(10), canvas.aboutForm.getTitle());
		String version = host.getAppProperty("MIDlet-Version");
		assertNotNull(version);
		assertEquals(host.getString(42) + version + "\n(2005/03/03 14:59h)", text(canvas.aboutForm));
		Emulator.command(host.getString(12));
		Emulator.waitFor(() -> Emulator.current() == canvas.mainMenu);

		// Exit asks first; back returns to the menu, done ends the MIDlet.
		Emulator.select(8);
		Emulator.waitFor(() -> Emulator.current() == canvas.form);
		assertEquals(host.getString(9), canvas.form.getTitle());
		assertEquals(host.getString(41), text(canvas.form));
		Emulator.command(host.getString(12));
		Emulator.waitFor(() -> Emulator.current() == canvas.mainMenu);
		assertSame(host, MIDletBridge.getCurrentMIDlet());
		Emulator.select(8);
		Emulator.waitFor(() -> Emulator.current() == canvas.form);
		fire(host.getString(35));
		// MicroEmulator then starts its launcher, which shows its own list.
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != host && Emulator.current() != null);
	}

	/** Fires a command like Emulator.command, without waiting on the display: done on the exit form destroys that display. */
	static void fire(String label) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(Emulator.current())) {
			if (((Command) c).getLabel().equals(label)) {
				Emulator.display().commandAction((Command) c, Emulator.current());
			}
		}
	}

	@Test
	public void soundEffectsPlayOnlyWhenSoundIsOn() throws Exception {
		ResourceLoader host = (ResourceLoader) Emulator.start("ResourceLoader");
		GolfCanvas canvas = StartTest.toMenu();
		// Sound is on at the first start: the splash sound 178 and the menu sound 179 went to MMAPI.
		assertTrue(opened(canvas, 178));
		assertTrue(opened(canvas, 179));
		openOptions(canvas);
		toggle(canvas, 0);
		assertFalse(host.soundEnabled);

		// Started with sound off, neither the splash nor the menu sound reaches MMAPI.
		Emulator.restart();
		assertEquals(0, StartTest.toMenu().playerCount);
	}
}
