import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

public class GolferTest {
	static final int DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * Presses the key, waits for its effect, then for the next frame: the frame that acted sleeps 250 ms and then
	 * drops keys pressed meanwhile. Counting frames from the press is not enough, as a loop just started counts a
	 * frame that skips its keys.
	 */
	static void key(GolfCanvas canvas, int code, BooleanSupplier effect) throws Exception {
		Emulator.key(code);
		Emulator.waitFor(effect);
		long frame = canvas.lastTickTime;
		Emulator.waitFor(() -> canvas.lastTickTime != frame);
	}

	/** The colour of the swing sprite's middle pixel: palette slot 1, the shirt colour. */
	static int shirt(GolfCanvas canvas) {
		int[] rgb = new int[1];
		canvas.animatedSprite.frameImages[0].getRGB(rgb, 0, 1, 16, 20, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void editedGolferAndNameDressTheNextRound() throws Exception {
		PracticeTest.startAtMainMenu();
		ResourceLoader host = PracticeTest.host;
		GolfCanvas canvas = PracticeTest.canvas;
		PracticeTest.practice(0, 0); // a round with the golfer as first set up
		assertEquals(canvas.playerColors[0], shirt(canvas));
		Thread practiceLoop = canvas.gameThread;
		Emulator.key(PracticeTest.RIGHT_SOFT);
		PracticeTest.waitForTitle(201);
		practiceLoop.join(10000); // the menu ends it after its frame, which would also take the editor's first key
		PracticeTest.choose(205);
		Emulator.waitFor(() -> Emulator.current() == canvas && canvas.gameState == 11);
		key(canvas, LEFT, () -> canvas.digits[1] == 5); // shirt: red wraps round to white
		key(canvas, DOWN, () -> canvas.gameState == 12);
		key(canvas, RIGHT, () -> canvas.digits[2] == 0); // trousers: white to red
		key(canvas, DOWN, () -> canvas.gameState == 13);
		key(canvas, RIGHT, () -> canvas.digits[0] == 0); // the other golfer
		key(canvas, DOWN, () -> canvas.gameState == 14);
		Emulator.key(RIGHT); // leaves the editor and its game loop
		Emulator.waitFor(() -> Emulator.current() instanceof TextBox);
		TextBox name = (TextBox) Emulator.current();
		assertEquals(host.getString(229), name.getTitle());
		assertEquals(host.getString(251), name.getString());
		name.setString("Anna");
		Emulator.command(host.getString(35));
		Emulator.waitFor(() -> Emulator.current() == canvas && canvas.gameState == 14);
		Emulator.key(PracticeTest.RIGHT_SOFT);
		PracticeTest.waitForTitle(201);
		assertArrayEquals(new byte[] { 0, 5, 0, 1 }, host.readRecord(3));
		assertEquals("Anna", host.readString("3"));

		assertEquals("Anna", PracticeTest.newGame());
		assertEquals("Anna", canvas.holeList.elementAt(0));
		assertEquals(canvas.playerColors[5], shirt(canvas));
	}

	@Test
	public void savedGolferDressesTheFirstRoundAfterARestart() throws Exception {
		PracticeTest.startAtMainMenu();
		PracticeTest.host.writeRecord(3, new byte[] { 1, 2, 0, 1 }, true);
		PracticeTest.toMainMenu(Emulator.restart());
		PracticeTest.newGame();
		assertEquals(PracticeTest.canvas.playerColors[2], shirt(PracticeTest.canvas));
	}
}
