import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenMainMenu() throws Exception {
		ResourceLoader host = (ResourceLoader) Emulator.start("ResourceLoader");
		Emulator.waitFor(() -> Emulator.current() instanceof GolfCanvas);
		GolfCanvas canvas = (GolfCanvas) Emulator.current();
		Emulator.waitFor(() -> canvas.loaded);
		Emulator.key(53);
		Emulator.waitFor(() -> Emulator.current() instanceof List);
		List menu = (List) Emulator.current();
		String[] rows = new String[menu.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = menu.getString(i);
		System.out.println(String.join(" | ", rows));
		assertEquals(host.getString(201), menu.getTitle());
	}
}
