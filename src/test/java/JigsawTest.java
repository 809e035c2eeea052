import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the game, played through the window that Jigsaw.main opens. Runs in target/classes,
 * where init() finds the pictures in ../../img.
 */
class JigsawTest {
	JFrame frame;
	Jigsaw game;

	@BeforeEach
	void open() throws Exception {
		Jigsaw.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				frame = (JFrame) f;
		game = (Jigsaw) frame.getContentPane().getComponent(0);
		until(() -> game.w > 0 && game.pgw > 0); // board and preview painted
	}

	@AfterEach
	void close() throws Exception {
		game.endFlag = 1;
		if (game.th != null)
			game.th.join(2000);
		frame.dispose(); // main sets EXIT_ON_CLOSE
	}

	@Test
	void mainOpensTheWindowWithTheSunflower() {
		assertEquals("ジグソーパズル　[Ver 1.1]", frame.getTitle());
		assertEquals(800, frame.getWidth());
		assertEquals(650, frame.getHeight());
		assertSame(game.p14, game.rb8.getParent());
		assertEquals(320, game.pgw); // the preview has painted sunflower.jpg
		assertEquals(200, game.pgh);
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "still waiting after 10 s");
	}
}
