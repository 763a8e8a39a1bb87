import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in MicroEmulator's default device (176x220 screen), headless, inside the test JVM.
 * The MIDlet class is loaded by the test class loader, so tests can cast it and read its fields.
 * Record stores live in memory: start() begins empty, restart() keeps them.
 * An uncaught exception in any thread, or an error MicroEmulator logs, fails the next call.
 */
public class Emulator {
	static final NoUiDisplayComponent screen = new NoUiDisplayComponent() {
		public void repaintRequest(int x, int y, int width, int height) {
			DisplayAccess shown = display();
			try {
				if (shown != null) {
					super.repaintRequest(x, y, width, height);
				}
			} catch (NullPointerException e) { // a paint still queued for a MIDlet destroyed meanwhile
				if (display() == shown) {
					throw e;
				}
			}
		}
	};
	static Common common;
	static String midletClass;
	static volatile Throwable error;

	/** Starts the MIDlet with empty record stores. */
	public static MIDlet start(String cls) throws Exception {
		if (common == null) {
			common = new Common(new EmulatorContext() {
				final InputMethod input = new J2SEInputMethod();
				final DeviceDisplay display = new J2SEDeviceDisplay(this);
				final FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return screen; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return display; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			});
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> error = e);
			Logger.addAppender(e -> {
				if (e.getLevel() == LoggingEvent.ERROR) {
					error = e.getThrowable() != null ? e.getThrowable() : new Error(e.getMessage());
				}
			});
		}
		stop();
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		midletClass = cls;
		return restart();
	}

	/** Starts a new instance of the last MIDlet class, keeping the record stores. */
	public static MIDlet restart() throws Exception {
		stop();
		error = null;
		common.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--propertiesjad", "target/golf.jad", midletClass)),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		sync();
		return MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Calls destroyApp(true) on the running MIDlet. A game loop, which in this JVM outlives its MIDlet, is ended
	 * first and its last frame let finish, so a save that frame runs lands in these record stores, not the next ones.
	 */
	public static void stop() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		if (access != null) {
			Displayable shown = current();
			if (shown instanceof GolfCanvas) {
				Thread loop = ((GolfCanvas) shown).gameThread;
				((GolfCanvas) shown).clearThreads();
				if (loop != null) {
					loop.join(10000);
				}
			}
			access.destroyApp(true);
		}
	}

	static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	public static Displayable current() {
		return display() == null ? null : display().getCurrent();
	}

	/**
	 * Key codes as the phone sends them: Canvas.KEY_NUM0..9, KEY_STAR, KEY_POUND, -1 up, -2 down, -3 left, -4 right,
	 * -5 fire, -6/-7 soft keys. A short tap: press and release are queued together, so the release follows at once.
	 * A loop that acts on held keys every frame, as the colour editor does, would repeat a press held while the test waits.
	 */
	public static void key(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		sync();
	}

	/** Fires the command with this label on the current screen. */
	public static void command(String label) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(current())) {
			if (((Command) c).getLabel().equals(label)) {
				display().commandAction((Command) c, current());
				sync();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	/** Selects a row of the current List and fires List.SELECT_COMMAND. */
	public static void select(int index) throws InterruptedException {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, list);
		sync();
	}

	/** Waits until the display's event thread has run what was queued so far (setCurrent, keys, repaints). */
	static void sync() throws InterruptedException {
		for (int i = 0; i < 2 && display() != null; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display().getDisplay().callSerially(done::countDown);
			for (int t = 0; error == null && !done.await(20, TimeUnit.MILLISECONDS); t++) {
				if (t == 500) {
					throw new AssertionError("event thread stuck");
				}
			}
		}
		if (error != null) {
			throw new AssertionError("MIDlet failed", error);
		}
	}

	/** Waits up to 10 s for the condition, else fails. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; current screen: " + current());
			}
		}
		sync();
	}

	/** The last frame painted, 176x220 (the status bars are included unless full screen), or null before any paint. */
	public static BufferedImage screen() {
		J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
		return image == null ? null : (BufferedImage) image.getImage();
	}
}
