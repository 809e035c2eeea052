/*
 * Plays the Jigsaw game end to end through its Swing window. Each test starts main, takes the
 * showing JFrame and the Jigsaw in its content pane, and waits until the board and preview sizes
 * are set. Tests click controls on the event thread through edt and send synthetic mouse events to
 * p22 through drag. They answer modal dialogs that showing finds by polling Window.getWindows. Any
 * action that opens a modal dialog is queued with invokeLater so the test thread stays free to
 * answer it. close sets endFlag and joins th before disposing the frame.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plays the game through the window that Jigsaw.main opens, as a player does. Runs in
 * target/classes, where init() finds the pictures in ../../img.
 */
class JigsawTest {
	/**
	 * Set in open from the showing Frame; close disposes it after each test.
	 */
	JFrame frame;
	Jigsaw game;

	@BeforeEach
	void open() throws Exception {
		// main returns nothing, so the window is located afterwards among all Frames by isShowing.
		Jigsaw.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				frame = (JFrame) f;
		// The game panel is child 0 of the content pane; tests read its package-visible fields
		// directly.
		game = (Jigsaw) frame.getContentPane().getComponent(0);
		until(() -> game.w > 0 && game.pgw > 0); // board and preview painted
	}

	@AfterEach
	void close() throws Exception {
		// endFlag is set first, then th is joined for at most 2 s if it was set.
		game.endFlag = 1;
		if (game.th != null)
			game.th.join(2000);
		frame.dispose(); // main sets EXIT_ON_CLOSE
	}

	@Test
	void mainOpensTheWindowWithTheSunflower() {
		// Compared verbatim, including the full-width space before the bracket.
		assertEquals("ジグソーパズル　[Ver 1.1]", frame.getTitle());
		assertEquals(800, frame.getWidth());
		assertEquals(650, frame.getHeight());
		// Here rb8 sits in p14, unlike the applet case below, where it has no parent.
		assertSame(game.p14, game.rb8.getParent());
		assertEquals(320, game.pgw); // the preview has painted sunflower.jpg
		assertEquals(200, game.pgh);
	}

	@Test
	void anAppletHostStartsItWithoutTheFileInput() throws Exception {
		// From target/classes, two levels up is the project root, so both document and code base
		// point at the folder that holds img.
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
		// init is called directly, with no frame, and must load all six pictures with imgS as the
		// starting picture.
		applet.init();
		for (Image i : new Image[] { applet.imgS, applet.imgC, applet.imgG,
				applet.imgB, applet.imgGr, applet.imgGi })
			assertNotNull(i);
		assertSame(applet.imgS, applet.img);
		assertNull(applet.rb8.getParent());
		assertEquals(6, applet.p14.getComponentCount());
	}

	@Test
	void eachRadioButtonShowsItsPicture() throws Exception {
		AbstractButton[] rb = { game.rb1, game.rb2, game.rb3, game.rb4, game.rb5, game.rb6 };
		// Expected preview sizes for rb1 to rb6 in order; each is awaited with until rather than
		// asserted at once.
		int[][] size = { { 320, 200 }, { 300, 300 }, { 240, 360 }, { 260, 340 }, { 400, 300 },
				{ 350, 250 } };
		for (int i = 0; i < rb.length; i++) {
			edt(rb[i]::doClick);
			int[] wh = size[i];
			until(() -> game.pgw == wh[0] && game.pgh == wh[1]);
		}
	}

	@Test
	void theFileInputLoadsTheChosenPicture() throws Exception {
		// doClick opens a modal chooser, so it is queued; invokeAndWait would not return while the
		// chooser waits.
		SwingUtilities.invokeLater(game.rb8::doClick);
		JFileChooser chooser = showing(JFileChooser.class);
		assertEquals(new File(".").getCanonicalFile(), chooser.getCurrentDirectory());
		edt(() -> {
			chooser.setSelectedFile(new File("../../pom.xml")); // no image reader takes it
			chooser.approveSelection();
		});
		// An empty task waits until the events queued by approveSelection have been handled.
		edt(() -> { });
		assertSame(game.imgS, game.img);
		assertEquals(0, game.nElem);

		SwingUtilities.invokeLater(game.rb8::doClick);
		JFileChooser again = showing(JFileChooser.class);
		edt(() -> {
			again.setSelectedFile(new File("../../img/crocus.gif"));
			again.approveSelection();
		});
		// Only the second choice is accepted, so both fName and the preview width must change.
		until(() -> game.pgw == 300 && "crocus.gif".equals(game.fName));
	}

	@Test
	void levelAndPiecesSetTheTimeLimitAndTheDoor() throws Exception {
		// Combo listeners run inside this EDT task, so each value is checked right after. Level 2
		// gives 18 with 3x3 and 32 with 4x4; level 0 with 4x4 gives 160, and here only level 0
		// sets magicMode to 1.
		edt(() -> game.cb0.setSelectedIndex(1));
		assertEquals("54", game.tf3.getText());
		assertEquals(0, game.magicMode);
		edt(() -> game.cb0.setSelectedIndex(2));
		assertEquals(18, game.timeMax);
		edt(() -> game.cb1.setSelectedIndex(1)); // 4x4
		assertEquals(32, game.timeMax);
		edt(() -> game.cb0.setSelectedIndex(0));
		assertEquals(160, game.timeMax);
		assertEquals(1, game.magicMode);
	}

	@Test
	void startDealsPiecesThatTileThePicture() throws Exception {
		edt(game.btn1::doClick);
		assertFalse(game.btn1.isEnabled() || game.cb0.isEnabled() || game.cb1.isEnabled()
				|| game.rb1.isEnabled());
		// The first 9 entries of tbl0 must be a permutation of 0 to 8, so every piece is dealt
		// exactly once.
		int[] deal = Arrays.copyOf(game.tbl0, 9);
		Arrays.sort(deal);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, deal);
		int[] widths = new int[3], heights = new int[3];
		for (int k = 0; k < 3; k++) {
			// Pieces are indexed row by row, so imgSpl[k] walks row 0 across and imgSpl[3k] walks
			// column 0 down. The sums 106+107+107 and 66+67+67 show the remainder goes to the
			// later pieces.
			widths[k] = game.imgSpl[k].getWidth(null);
			heights[k] = game.imgSpl[3 * k].getHeight(null);
		}
		assertArrayEquals(new int[] { 106, 107, 107 }, widths); // 320 pixels in 3
		assertArrayEquals(new int[] { 66, 67, 67 }, heights); // 200 pixels in 3
		// ctime counts tenths (305 is 30 s below), so after 0.2 s of a 90 s limit the display
		// begins with 89.
		until(() -> game.ctime >= 2 && game.tf3.getText().startsWith("　89."));
	}

	@Test
	void piecesMoveIntoEmptyCellsAndOtherwiseReturn() throws Exception {
		edt(game.btn1::doClick);
		// a goes to panel cell 4 and b fills the freed field cell 0. b dropped on occupied cell 2
		// stays put, and a dropped mid-board returns to panel cell 4; nope reads 4 after these
		// four drags.
		int a = game.tbl0[0], b = game.tbl0[1];
		drag(cell(0, 0), cell(1, 4));
		drag(cell(0, 1), cell(0, 0));
		drag(cell(0, 0), cell(0, 2)); // occupied
		drag(cell(1, 4), new Point(game.w / 2, game.h / 2)); // outside both grids
		assertEquals(a, game.tbl1[4]);
		assertEquals(b, game.tbl0[0]);
		assertEquals(-1, game.tbl0[1]);
		assertEquals(4, game.nope);
	}

	@Test
	void theLastPieceHomeFinishesWithTheScore() throws Exception {
		edt(game.btn1::doClick);
		edt(() -> {
			// Builds a board one move from done: pieces 0 to 7 home in the panel, piece 8 alone in
			// field cell 0.
			for (int i = 0; i < 9; i++) {
				game.tbl0[i] = -1;
				game.tbl1[i] = i;
			}
			game.tbl1[8] = -1;
			game.tbl0[0] = 8;
			game.ctime = 305; // 30 seconds used
		});
		drag(cell(0, 0), cell(1, 8));
		JOptionPane done = showing(JOptionPane.class);
		assertEquals("　159", game.tf5.getText()); // 90 - 30 + 100 - 1
		assertEquals("完成！(かんせい)", answer(done, JOptionPane.OK_OPTION, null));
		assertBoardClearedAndControlsBack();
	}

	@Test
	void theClockEndsTheGameAtTheTimeLimit() throws Exception {
		edt(() -> {
			// Set in the same task as the click, so the game starts with a one-unit limit and
			// times out almost at once.
			game.timeMax = 1;
			game.btn1.doClick();
		});
		assertEquals("タイムオーバー", answer(JOptionPane.OK_OPTION, null));
		assertBoardClearedAndControlsBack();
	}

	@Test
	void quitEndsTheGame() throws Exception {
		edt(game.btn1::doClick);
		// Quit opens a modal message, so the click is queued.
		SwingUtilities.invokeLater(game.btn2::doClick);
		assertEquals("おわり！(次へ)", answer(JOptionPane.OK_OPTION, null));
		assertBoardClearedAndControlsBack();
	}

	@Test
	void theMagicDoorSendsPiecesHomeUntilItsUsesRunOut() throws Exception {
		edt(() -> game.cb1.setSelectedIndex(1)); // 4x4: 16 / 10 + 1 = 2 uses
		edt(game.btn1::doClick);
		openDoor();
		assertEquals(2, game.magicDoorN - game.magicMode + 10); // the uses shown on the door
		// f, g and r start in field cells 0 to 2. Putting g on f's home means the door must send f
		// home and move g into f's former field cell.
		int f = game.tbl0[0], g = game.tbl0[1], r = game.tbl0[2];
		drag(cell(0, 1), cell(1, f)); // g takes f's home
		drag(cell(0, 0), door());
		fly(f);
		assertEquals(g, game.tbl0[0]); // to the freed field cell
		assertEquals(11, game.magicMode);
		drag(cell(0, 2), cell(1, g)); // r takes g's home
		// c is the lowest panel cell that is neither f's nor g's home. Parking g there lets the
		// door send it from the panel and push r into cell c.
		int c = 0;
		while (c == f || c == g)
			c++;
		drag(cell(0, 0), cell(1, c));
		drag(cell(1, c), door()); // g from the panel
		fly(g);
		assertEquals(r, game.tbl1[c]); // to the freed panel cell
		assertEquals(16, IntStream.concat(Arrays.stream(game.tbl0, 0, 16),
				Arrays.stream(game.tbl1, 0, 16)).filter(p -> p >= 0).distinct().count()); // none lost
		assertEquals(0, game.magicMode); // closed after the second use
		SwingUtilities.invokeLater(game.btn2::doClick);
		answer(JOptionPane.OK_OPTION, null);
		// Ending the game offers the door again.
		until(() -> game.magicMode == 1); // offered again
	}

	@Test
	void theRightSumKeepsTheDoorForEver() throws Exception {
		edt(game.btn1::doClick);
		openDoor();
		askForTheDoor();
		JOptionPane question = showing(JOptionPane.class);
		// The message splits on full-width spaces; parts 0 and 2 are parsed and their sum is typed
		// as the answer.
		String[] sum = question.getMessage().toString().split("　");
		answer(question, JOptionPane.OK_OPTION,
				"" + (Integer.parseInt(sum[0]) + Integer.parseInt(sum[2])));
		assertEquals(9999, game.magicDoorN);
		assertEquals(10, game.magicMode);
	}

	@Test
	void autoSendsEveryPieceHome() throws Exception {
		edt(game.btn1::doClick);
		openDoor();
		askForTheDoor();
		answer(JOptionPane.OK_OPTION, "auto");
		JOptionPane done = showing(JOptionPane.class);
		for (int i = 0; i < 9; i++)
			assertEquals(i, game.tbl1[i]);
		assertEquals("完成！(かんせい)", answer(done, JOptionPane.OK_OPTION, null));
	}

	@Test
	void errorPathsLeaveTheGameAsItWas() throws Exception {
		SwingUtilities.invokeLater(game.rb8::doClick);
		// Cancelling the chooser must leave the picture at imgS.
		edt(showing(JFileChooser.class)::cancelSelection);
		edt(() -> { });
		assertSame(game.imgS, game.img);

		edt(game.btn1::doClick);
		int a = game.tbl0[0], b = game.tbl0[1];
		drag(cell(1, 0), cell(1, 1)); // a press on an empty cell
		assertEquals(1, game.nope);
		assertEquals(-1, game.tbl1[1]);
		drag(cell(0, 0), cell(1, 0));
		drag(cell(0, 1), cell(1, 1));
		drag(cell(1, 0), cell(1, 1)); // a panel piece onto an occupied cell
		assertEquals(a, game.tbl1[0]);
		assertEquals(b, game.tbl1[1]);

		openDoor();
		askForTheDoor();
		// Cancelling the question keeps the door open at magicMode 10.
		answer(JOptionPane.CANCEL_OPTION, null);
		assertEquals(10, game.magicMode);
		askForTheDoor();
		answer(JOptionPane.OK_OPTION, "0"); // n1 + n2 is 2 or more
		assertEquals(0, game.magicMode);
	}

	/**
	 * Run after each ending: waits for the start button, then checks all 100 slots of both tables
	 * whatever the grid size.
	 */
	void assertBoardClearedAndControlsBack() throws Exception {
		until(game.btn1::isEnabled);
		for (int i = 0; i < 100; i++) {
			assertEquals(-1, game.tbl0[i]);
			assertEquals(-1, game.tbl1[i]);
		}
	}

	/** The centre of cell i of the piece field (table 0) or of the panel (table 1). */
	Point cell(int table, int i) {
		// Worked case with w 600, dx 10 and nd 3: side is 280, and panel cell 4 has x = 300 + 10 +
		// 93 + 46 = 449.
		int side = game.w / 2 - 2 * game.dx, height = game.h - 2 * game.dy, nd = game.nd;
		return new Point(table * game.w / 2 + game.dx + side * (i % nd) / nd + side / nd / 2,
				game.dy + height * (i / nd) / nd + height / nd / 2);
	}

	Point door() {
		// Top middle of the board, 15 pixels down, where drops count as the door.
		return new Point(game.w / 2, 15);
	}

	void openDoor() throws Exception {
		// A left press 10 pixels above the bottom of p13 opens the door.
		edt(() -> mouse(game.p13, MouseEvent.MOUSE_PRESSED,
				new Point(game.p13.getWidth() / 2, game.p13.getHeight() - 10), MouseEvent.BUTTON1));
		assertEquals(10, game.magicMode);
	}

	/** Right click on the open door; answers Yes to the first question. */
	void askForTheDoor() throws Exception {
		// Queued because the right click opens a modal question.
		SwingUtilities.invokeLater(() -> mouse(game.p22, MouseEvent.MOUSE_CLICKED, door(),
				MouseEvent.BUTTON3));
		answer(JOptionPane.YES_OPTION, null);
	}

	/** Waits until piece f has flown home and the board takes the mouse again. */
	void fly(int f) throws Exception {
		// Both conditions matter, because a drag sent while p22 has no mouse listeners reaches
		// nothing.
		until(() -> game.tbl1[f] == f && game.p22.getMouseListeners().length > 0);
	}

	/** Presses, drags and releases on the board; a dialog that this opens stays showing. */
	void drag(Point from, Point to) throws Exception {
		// The three events run in one queued task, so a dialog opened by the release blocks only
		// the EDT. A modal dialog keeps dispatching events, so the empty edt task still completes.
		SwingUtilities.invokeLater(() -> {
			mouse(game.p22, MouseEvent.MOUSE_PRESSED, from, MouseEvent.BUTTON1);
			mouse(game.p22, MouseEvent.MOUSE_DRAGGED, to, MouseEvent.BUTTON1);
			mouse(game.p22, MouseEvent.MOUSE_RELEASED, to, MouseEvent.BUTTON1);
		});
		edt(() -> { });
	}

	static void mouse(Component c, int id, Point p, int button) {
		// Modifiers 0 and click count 1; popupTrigger is true only for BUTTON3.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, p.x, p.y, 1,
				button == MouseEvent.BUTTON3, button));
	}

	static Object answer(int value, String input) throws Exception {
		return answer(showing(JOptionPane.class), value, input);
	}

	/** Answers a showing option pane, typing the input first if there is one; gives its message. */
	static Object answer(JOptionPane pane, int value, String input) throws Exception {
		// The input is set before setValue, because setting the value closes the dialog and its
		// caller then reads the input.
		edt(() -> {
			if (input != null)
				pane.setInputValue(input);
			pane.setValue(value);
		});
		edt(() -> { }); // the caller of the dialog goes on
		return pane.getMessage();
	}

	/** Waits for a showing dialog that holds a T, and gives that T. */
	static <T> T showing(Class<T> type) throws InterruptedException {
		// A one-slot array lets the lambda hand back the match.
		Object[] found = new Object[1];
		until(() -> {
			// Only showing JDialogs are searched.
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog)
					found[0] = find(type, w);
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	static Object find(Class<?> type, Component c) {
		// Depth first: the component itself, then its children in order, returning the first T
		// found.
		if (type.isInstance(c))
			return c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				Object t = find(type, k);
				if (t != null)
					return t;
			}
		return null;
	}

	static void edt(Runnable r) throws Exception {
		// Runs r on the EDT and waits; anything r throws comes back wrapped and fails the test.
		SwingUtilities.invokeAndWait(r);
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 polls 100 ms apart, then one last check that fails with the message.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "still waiting after 10 s");
	}
}
