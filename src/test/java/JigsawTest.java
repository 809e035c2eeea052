import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.net.URL;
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

	@Test
	void anAppletHostStartsItWithoutTheFileInput() throws Exception {
		URL root = new File("../..").getCanonicalFile().toURI().toURL();
		Jigsaw.appletMode = 1;
		Jigsaw applet = new Jigsaw();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return root; }
			public URL getCodeBase() { return root; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		for (Image i : new Image[] { applet.imgS, applet.imgC, applet.imgG,
				applet.imgB, applet.imgGr, applet.imgGi })
			assertNotNull(i);
		assertSame(applet.imgS, applet.img);
		assertNull(applet.rb8.getParent());
		assertEquals(6, applet.p14.getComponentCount());
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "still waiting after 10 s");
	}
}
