/*
 * Runs a timed jigsaw puzzle, either as an applet or in its own window: the chosen picture is cut
 * into nd by nd tiles, scattered over the left grid and dragged by the player into the right grid
 * until every tile sits at its own index. The int tables tbl0 (left) and tbl1 (right) hold a tile
 * index or -1 per cell, and both the painting code and the mouse code read and change them. The
 * Start button fills the tables through imageSplit, then starts a thread that counts ctime in
 * tenths of a second. A magic door between the grids can fly a dropped tile to its home cell along
 * an animated curve.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Owns every widget, the game state and the countdown thread (run), while the inner panels paint
 * and handle the mouse on these same fields.
 */
public class Jigsaw extends JApplet implements Runnable {
	static String version = "[Ver 1.1]";
	static int appletMode = 1; // 0 Application, 1 Applet
	Jigsaw pf = this;
	JFrame jfr = new JFrame();
	Thread th;
	/**
	 * Index chosen in cb0, 0 to 2; only level 0 draws the preview grid and offers the magic door.
	 */
	int level = 0; // 0:初級
	/**
	 * Set to 1 on finish, quit or time-out; it ends the countdown loop and makes the board ignore
	 * the mouse.
	 */
	int endFlag = 0;
	int startFlag = 0;
	/**
	 * Index of the tile being carried, or -1 when none; while it is 0 or more, JPanelG.paint draws
	 * that tile at the cursor.
	 */
	int pressF = -1;
	int timeMax = 90; // 90:秒
	int ctime = 0; // ctime / 10 : 秒
	/**
	 * 0 means no door, 1 means the door is offered in the preview panel, and 10 or more means the
	 * door is open, counting up by one per use.
	 */
	int magicMode = 1;
	/**
	 * Uses the door allows before it closes; for nd = 4 it is 16 / 10 + 1 = 2.
	 */
	int magicDoorN = 1; // 1+pieces*pieces/10
	/**
	 * Set by JPanelG.paint and read by its mouse code; JPanelC keeps its own w and h.
	 */
	int w, h; // width, height
	int dx = 30, dy = 30; // dx, dy
	int nd = 3; // nd*nd
	/**
	 * Counts every press on the board, even on an empty cell, and is subtracted from the score.
	 */
	int nope = 0;
	int pgw, pgh; // pixel grabber w, h
	Image img = null; // main img
	Image imgSpl[]; // small images;
	/**
	 * Sized 100 to fit the largest 10 x 10 grid; cell (row, col) is at row * nd + col.
	 */
	int tbl0[] = new int[100], tbl1[] = new int[100];
	Image imgS = null; // sunflower
	Image imgC = null;
	Image imgG = null;
	Image imgGi = null;
	Image imgB = null;
	Image imgGr = null; // grid
	String curDir = "."; // current Directory
	String fName = ""; // file name
	/**
	 * 1 after imageIN reads a picture, 0 otherwise.
	 */
	int nElem = 0;
	JPanel p1 = new JPanel();
	JPanel p11 = new JPanel();
	JPanel p12 = new JPanel();
	JPanel p13 = new JPanelC();
	JPanel p14 = new JPanel();
	JPanel p2 = new JPanel();
	JPanel p21 = new JPanel();
	JPanel p22 = new JPanelG();
	JRadioButton rb1 = new JRadioButton("ひまわり", true);
	JRadioButton rb2 = new JRadioButton("クロッカス");
	JRadioButton rb3 = new JRadioButton("ギター");
	JRadioButton rb4 = new JRadioButton("少女");
	JRadioButton rb5 = new JRadioButton("広島ﾋﾞｯｸﾞｱｰﾁ");
	JRadioButton rb6 = new JRadioButton("格子ﾊﾟﾀｰﾝ");
	JRadioButton rb7 = new JRadioButton("簡易図形入力");
	JRadioButton rb8 = new JRadioButton("画像file入力");
	JLabel lab1 = new JLabel("ピースひろば", JLabel.CENTER);
	JLabel lab2 = new JLabel("パネル", JLabel.CENTER);
	JLabel labc0 = new JLabel("レベル", JLabel.CENTER);
	JLabel labc1 = new JLabel("分割(ぶんかつ)数", JLabel.CENTER);
	JLabel labc2 = new JLabel("操作(そうさ)回数", JLabel.CENTER);
	JLabel labc3 = new JLabel("残り(のこり)時間", JLabel.CENTER);
	JLabel labc4 = new JLabel("", JLabel.CENTER);
	JLabel labc5 = new JLabel("スコア(得点)", JLabel.CENTER);
	Object item0[] = { "初級 (やさしい)", "中級 (ふつう)", "上級 (むずかしい)" };
	JComboBox cb0 = new JComboBox(item0);
	Object item1[] = { "３ｘ３　（９ ﾋﾟｰｽ）", "４ｘ４　（16 ﾋﾟｰｽ）", "５ｘ５　（25 ﾋﾟｰｽ）",
			"６ｘ６　（36 ﾋﾟｰｽ）", "８ｘ８　（64 ﾋﾟｰｽ）", "１０ｘ１０　（100 ﾋﾟｰｽ）" };
	/**
	 * Grid size for each cb1 entry, in the same order as item1.
	 */
	int item1n[] = { 3, 4, 5, 6, 8, 10 };
	JComboBox cb1 = new JComboBox(item1);
	JTextField tf2 = new JTextField("　" + 0);
	JTextField tf3 = new JTextField("　" + timeMax);
	JTextField tf4;
	JTextField tf5 = new JTextField("　" + 0);
	JButton btn1 = new JButton("スタート");
	JButton btn2 = new JButton("おわり(次へ)");
	ActionListener alis;
	ItemListener ilis;

	/**
	 * appletMode is set before construction so that init reads images from files and adds the file
	 * button rb8.
	 */
	public static void main(String[] args) {
		appletMode = 0; // アプリのときは0, アプリレットのときは1
		JFrame jf = new JFrame("ジグソーパズル　" + version);
		jf.getContentPane().add(new Jigsaw("Win"));
		jf.setSize(800, 650);
		jf.setVisible(true);
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	public Jigsaw() {
	}

	/**
	 * Used by main only; in a window no applet container calls init, so the constructor does.
	 */
	public Jigsaw(String arg) {
		init();
	}

	public void init() {
		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		Border b = BorderFactory.createLineBorder(Color.GREEN, 1);
		Border b2 = BorderFactory.createLineBorder(Color.BLUE, 2);

		p1.setLayout(new GridLayout(1, 4));
		p11.setLayout(new GridLayout(7, 1));
		p11.add(labc0);
		labc0.setBorder(b);
		p11.add(labc1);
		p11.add(labc2);
		labc2.setBorder(b);
		p11.add(labc3);
		p11.add(labc4);
		p11.add(labc5);
		labc5.setBorder(b);
		p11.add(btn1);
		p1.add(p11);
		p12.setLayout(new GridLayout(7, 1));
		p12.add(cb0);
		p12.add(cb1);
		p12.add(tf2);
		p12.add(tf3);
		// Draws itself as a progress bar through dispTime whenever the applet repaints.
		tf4 = new JTextField() {
			public void paint(Graphics g) {
				super.paint(g);
				dispTime(g);
			}
		};
		p12.add(tf4);
		p12.add(tf5);
		p12.add(btn2);
		p1.add(p12);
		p1.add(p13);
		p14.setLayout(new GridLayout(8, 1));
		ButtonGroup bg = new ButtonGroup();
		bg.add(rb1);
		p14.add(rb1);
		bg.add(rb2);
		p14.add(rb2);
		bg.add(rb3);
		p14.add(rb3);
		bg.add(rb4);
		p14.add(rb4);
		bg.add(rb5);
		p14.add(rb5);
		bg.add(rb6);
		p14.add(rb6);
		if (appletMode == 0) {
			bg.add(rb8);
			p14.add(rb8);
		}
		p1.add(p14);
		c.add(p1, BorderLayout.NORTH);

		p2.setLayout(new BorderLayout());
		p21.setLayout(new GridLayout(1, 2));
		lab1.setOpaque(true);
		lab1.setBackground(new Color(0xFFCCFF));
		p21.add(lab1);
		lab2.setOpaque(true);
		lab2.setBackground(new Color(0x90EE90));
		p21.add(lab2);
		p2.add(p21, BorderLayout.NORTH);
		p2.add(p22, BorderLayout.CENTER);
		c.add(p2);

		// One listener for all buttons: Start, Quit, or a picture choice that replaces img.
		alis = new ActionListener() {
			public void actionPerformed(ActionEvent actev) {
				if (actev.getSource() == btn1) {
					// The tables must be filled before the timer thread starts and startFlag lets
					// the board take mouse input.
					imageSplit();
					th = new Thread(pf);
					th.start();
					startFlag = 1;
					endFlag = 0;
					return;
				} else {
					if (actev.getSource() == btn2) {
						quitP();
					} else {
						if (actev.getSource() == rb1)
							img = imgS;
						else if (actev.getSource() == rb2)
							img = imgC;
						else if (actev.getSource() == rb3)
							img = imgG;
						else if (actev.getSource() == rb4)
							img = imgGi;
						else if (actev.getSource() == rb5)
							img = imgB;
						else if (actev.getSource() == rb6)
							img = imgGr;
						else if (actev.getSource() == rb7)
							;
						else if (actev.getSource() == rb8) {
							imageIN();
							// nElem stays 0 when the dialog is cancelled or the file cannot be
							// read, so img is unchanged and nothing is repainted.
							if (nElem == 0)
								return;
						}
					}
				}
				repaint();
			}
		};
		rb1.addActionListener(alis);
		rb2.addActionListener(alis);
		rb3.addActionListener(alis);
		rb4.addActionListener(alis);
		rb5.addActionListener(alis);
		rb6.addActionListener(alis);
		rb7.addActionListener(alis);
		rb8.addActionListener(alis);
		btn1.addActionListener(alis);
		btn2.addActionListener(alis);

		ilis = new ItemListener() {
			public void itemStateChanged(ItemEvent ev) {
				Object o = ev.getSource();
				if (o == cb0) {
					level = cb0.getSelectedIndex();
					magicMode = 0;
					if (level == 0)
						magicMode = 1;
				} else if (o == cb1) {
					int i = cb1.getSelectedIndex();
					nd = item1n[i];
				}
				// Both combo boxes recompute the limits; e.g. nd = 3 at level 0 gives timeMax = 2
				// * 9 * 5 = 90 seconds, at level 2 it gives 2 * 9 * 1 = 18.
				magicDoorN = (nd * nd) / 10 + 1;
				timeMax = 2 * nd * nd * (5 - 2 * level);
				tf3.setText("" + timeMax);
				repaint();
			}
		};
		cb0.addItemListener(ilis);
		cb1.addItemListener(ilis);
		cb0.setSelectedIndex(0);
		cb1.setSelectedIndex(0);

		try {
			// As an applet the pictures are fetched relative to the page's document base.
			if (appletMode == 1) { // アプリレットのとき
				imgS = ImageIO.read(new URL(this.getDocumentBase(),
						"img/sunflower.jpg"));
				imgC = ImageIO.read(new URL(this.getDocumentBase(),
						"img/crocus.gif"));
				imgG = ImageIO.read(new URL(this.getDocumentBase(),
						"img/guitar.jpg"));
				imgB = ImageIO.read(new URL(this.getDocumentBase(),
						"img/bigarch.jpg"));
				imgGr = ImageIO.read(new URL(this.getDocumentBase(),
						"img/grid.gif"));
				imgGi = ImageIO.read(new URL(this.getDocumentBase(),
						"img/girl.jpg"));
			} else { // アプリケーションのとき
				// As an application the paths are relative to the working directory.
				imgS = ImageIO.read(new File("../../img/sunflower.jpg"));
				imgC = ImageIO.read(new File("../../img/crocus.gif"));
				imgG = ImageIO.read(new File("../../img/guitar.jpg"));
				imgB = ImageIO.read(new File("../../img/bigarch.jpg"));
				imgGr = ImageIO.read(new File("../../img/grid.gif"));
				imgGi = ImageIO.read(new File("../../img/girl.jpg"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		img = imgS;
		tableClear();
		repaint();
		setToolTip();
	}

	/**
	 * Re-enabling also sets magicMode back to 1 at level 0, so the door is offered again for each
	 * new game.
	 */
	public void btnEnable(int enb) { // 1: enable, otherwise disable
		if (enb == 1) {
			rb1.setEnabled(true);
			rb2.setEnabled(true);
			rb3.setEnabled(true);
			rb4.setEnabled(true);
			rb5.setEnabled(true);
			rb6.setEnabled(true);
			rb7.setEnabled(true);
			rb8.setEnabled(true);
			btn1.setEnabled(true);
			cb0.setEnabled(true);
			cb1.setEnabled(true);
			if (level == 0)
				magicMode = 1;
		} else {
			rb1.setEnabled(false);
			rb2.setEnabled(false);
			rb3.setEnabled(false);
			rb4.setEnabled(false);
			rb5.setEnabled(false);
			rb6.setEnabled(false);
			rb7.setEnabled(false);
			rb8.setEnabled(false);
			btn1.setEnabled(false);
			cb0.setEnabled(false);
			cb1.setEnabled(false);
		}
	}

	/**
	 * The puzzle is solved only when every right-grid cell i below nd * nd holds tile i; one
	 * mismatch returns at once.
	 */
	public void checkFinish() {
		for (int i = 0; i < nd * nd; i++) {
			if (tbl1[i] != i)
				return;
		}
		endFlag = 1;
		Toolkit.getDefaultToolkit().beep();
		// Remaining seconds plus 100 minus operations; e.g. timeMax 90, ctime 300 (30 s) and nope
		// 20 give 90 - 30 + 100 - 20 = 140.
		int csc = timeMax - ctime / 10 + 100 - nope;
		tf5.setText("　" + csc);
		JOptionPane.showMessageDialog(pf, "完成！(かんせい)", "おしらせ",
				JOptionPane.PLAIN_MESSAGE);
		repaint();
		tableClear();
		btnEnable(1);
	}

	/**
	 * Paints the time field green with nine tenth marks, then a red bar for elapsed time; e.g.
	 * width 200, ctime 450 and timeMax 90 give 200 * 450 / 10 / 90 = 100, half the field.
	 */
	public void dispTime(Graphics g) { // tf4(time field)
		int tfw = tf4.getWidth(), tfh = tf4.getHeight();
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, tfw, tfh);
		g.setColor(Color.BLUE);
		for (int i = 1; i < 10; i++) {
			g.drawLine(tfw * i / 10, 0, tfw * i / 10, tfh);
		}
		g.setColor(Color.RED);
		g.fillRect(0, 0, tfw * ctime / 10 / timeMax, tfh);
	}

	/**
	 * Lets the user pick a picture file, remembering its folder for the next dialog and its name
	 * for the preview caption.
	 */
	public void imageIN() { // 画像 (gif or jpg) の入力
		System.out.println("+++ imageIN +++");
		nElem = 0;
		JFileChooser filechooser = new JFileChooser(curDir);
		int selected = filechooser.showOpenDialog(this);
		File file = filechooser.getSelectedFile();
		if (selected == JFileChooser.APPROVE_OPTION) {
			if (file != null) {
				curDir = file.getParent();
				fName = file.getName();
				try {
					Image imgF = ImageIO.read(file);
					// ImageIO.read returns null, not an exception, when no reader accepts the
					// file.
					if (imgF != null) { // null when no image reader takes the file
						img = imgF;
						nElem = 1;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Greys out the controls, cuts img into nd * nd tiles numbered row by row, and deals them into
	 * random left-grid cells.
	 */
	public void imageSplit() {
		btnEnable(0);
		// With forceRGB true the grabbed pixels come back as an int array in default ARGB.
		PixelGrabber pg = new PixelGrabber(img, 0, 0, img.getWidth(this),
				img.getHeight(this), true);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}
		int[] pixels = (int[]) pg.getPixels();
		pgw = pg.getWidth();
		pgh = pg.getHeight();

		imgSpl = new Image[nd * nd];
		int k = 0;
		for (int i = 0; i < nd; i++) {
			// Edges come from scaled integer division so the tiles cover every pixel; e.g. height
			// 100 with nd = 3 gives rows 0-33, 33-66 and 66-100.
			int y0 = (pgh * i) / nd;
			int y1 = (pgh * (i + 1)) / nd;
			for (int j = 0; j < nd; j++) {
				int x0 = (pgw * j) / nd;
				int x1 = (pgw * (j + 1)) / nd;
				int split[] = new int[(x1 - x0) * (y1 - y0)];
				int l = 0;
				for (int y = y0; y < y1; y++)
					for (int x = x0; x < x1; x++)
						split[l++] = pixels[y * pgw + x];

				// The scan size equals the tile width because split holds the tile rows back to
				// back.
				MemoryImageSource mis = new MemoryImageSource(x1 - x0, y1 - y0, split, 0, x1 - x0);
				// Tile k = i * nd + j, the same numbering as the right-grid cell it belongs in,
				// which is what checkFinish compares.
				imgSpl[k] = createImage(mis);
				k++;
			}
		}

		Random rnd = new Random();
		rnd.setSeed((new Date()).getTime()); // set current ms as a seed
		int c = 0;
		tableClear();
		magicDoorN = (nd * nd) / 10 + 1;
		// Random slots are drawn until tile c lands on an empty one, so each of the nd * nd tiles
		// gets exactly one cell and cells past nd * nd stay -1.
		while (true) {
			int bx = rnd.nextInt(nd * nd);
			if (tbl0[bx] == -1)
				tbl0[bx] = c++;
			if (c == nd * nd)
				break;
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	public void quitP() {
		endFlag = 1;
		Toolkit.getDefaultToolkit().beep();
		JOptionPane.showMessageDialog(pf, "おわり！(次へ)", "おしらせ",
				JOptionPane.PLAIN_MESSAGE);
		tableClear();
		btnEnable(1);
	}

	/**
	 * Countdown thread: ticks every 100 ms, shows the remaining time with one decimal, and
	 * repaints so the red bar grows.
	 */
	public void run() {
		ctime = 0;
		DecimalFormat df = new DecimalFormat(".0");
		while (true) {
			try {
				// sleep is a static Thread method, so this pauses the calling thread.
				th.sleep(100);
			} catch (InterruptedException e) {
			}
			ctime++;
			tf3.setText("　"
					+ df.format(timeMax - ctime / 10.0)
					+ "　秒（びょう）");
			repaint();
			// Ends by time-out when whole seconds reach timeMax, or by endFlag after a finish or a
			// quit.
			if (ctime / 10 >= timeMax) {
				timeOver();
				break;
			}
			if (endFlag == 1)
				break;
		}
	}

	public void setToolTip() {
		btn1.setToolTipText("パズルをスタートする(時計が動き出す）");
		btn2.setToolTipText("今のパズルを終わり、次の新しいパズルを始める");
	}

	/**
	 * Empties all 100 cells of both tables and resets the drag, counters and text fields.
	 */
	public void tableClear() {
		for (int i = 0; i < tbl1.length; i++) {
			tbl0[i] = -1;
			tbl1[i] = -1;
		}
		pressF = -1;
		nope = 0;
		tf2.setText("　" + nope);
		ctime = 0;
		tf3.setText("　" + timeMax + "　秒（びょう）");
		tf5.setText("　" + 0);
	}

	public void timeOver() {
		endFlag = 1;
		Toolkit.getDefaultToolkit().beep();
		JOptionPane.showMessageDialog(pf, "タイムオーバー", "おしらせ",
				JOptionPane.PLAIN_MESSAGE);
		tableClear();
		btnEnable(1);
		repaint();
	}

	/**
	 * Preview panel: shows the whole picture with its size and, at level 0, the cut lines and the
	 * clickable door strip.
	 */
	class JPanelC extends JPanel { // center panel
		int w, h;

		public JPanelC() {
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent ev) {
					if (magicMode != 1)
						return;
					int x = ev.getX();
					int y = ev.getY();
					// The hit area is the orange strip drawn along the bottom margin of height dy.
					if (x > 2 && x < w - 4 && y > h - dy + 2 && y < h - 1) {
						magicMode = 10;
						pf.repaint();
					}
				}
			});
		}

		public void paint(Graphics g) {
			super.paint(g);
			w = getWidth();
			h = getHeight();
			// Scales the picture into the area inside the dx and dy margins; pgw and pgh are then
			// overwritten with the picture's own size for the caption.
			g.drawImage(img, dx, dy, w - 2 * dx, h - 2 * dy, this);
			pgw = img.getWidth(pf);
			pgh = img.getHeight(pf);
			g.drawString(pgw + " x " + pgh + " pixels", w / 3, dy - 3);
			if (rb8.isSelected())
				g.drawString(fName, dx, dy / 2 - 1);
			if (level == 0) {
				g.setColor(Color.BLUE);
				for (int i = 0; i <= nd; i++) {
					int x = dx + (w - 2 * dx) * i / nd;
					g.drawLine(x, dy, x, h - dy);
				}
				for (int i = 0; i <= nd; i++) {
					int y = dy + (h - 2 * dy) * i / nd;
					g.drawLine(dx, y, w - dx, y);
				}
				if (magicMode == 1) {
					g.setColor(Color.ORANGE);
					g.drawRect(2, h - dy + 5, w - 4, dy - 8);
					g.drawRect(3, h - dy + 6, w - 6, dy - 10);
					g.setColor(Color.BLUE);
					g.drawString(
							"● 魔法 (まほう) のドアをあける", 10, h - 8);
				}
			}
		}
	} // class JPanelC

	/**
	 * Game board: the left half is the field (tbl0), the right half the panel (tbl1), and the door
	 * sits at the top between them.
	 */
	class JPanelG extends JPanel implements Runnable, MouseListener,
			MouseMotionListener {
		/**
		 * Grid cell the current piece was lifted from, also used as loop variables by the auto
		 * run.
		 */
		int bx = 0, by = 0;
		/**
		 * px, py is the press point, x0, y0 the top-left of the cell pressed, drgx, drgy the
		 * current cursor.
		 */
		int px, py, x0, y0, drgx, drgy;
		int autoMode = 0; // 0 --> OFF, 1 --> ON

		public JPanelG() {
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		public void paint(Graphics g) {
			super.paint(g);
			w = getWidth();
			h = getHeight();

			g.setColor(Color.GREEN);
			g.drawLine(0, 0, w, 0);
			g.drawLine(w / 2 - 1, 0, w / 2 - 1, h);
			g.drawLine(w / 2, 0, w / 2, h);
			g.drawLine(w / 2 + 1, 0, w / 2 + 1, h);
			// Tile f from the field table is drawn scaled into its cell; -1 cells stay empty.
			for (int by = 0; by < nd; by++) {
				for (int bx = 0; bx < nd; bx++) {
					int x = dx + (w / 2 - 2 * dx) * bx / nd;
					int y = dy + (h - 2 * dy) * by / nd;
					int f = tbl0[by * nd + bx];
					if (f >= 0) {
						g.drawImage(imgSpl[f], x, y, (w / 2 - 2 * dx) / nd,
								(h - 2 * dy) / nd, this);
					}
				}
			}

			g.setColor(Color.BLUE);
			for (int i = 0; i <= nd; i++) {
				int x = dx + (w / 2 - 2 * dx) * i / nd;
				g.drawLine(x, dy, x, h - dy);
			}
			for (int i = 0; i <= nd; i++) {
				int y = dy + (h - 2 * dy) * i / nd;
				g.drawLine(dx, y, w / 2 - dx, y);
			}

			// Same for the panel, shifted right by half the width.
			for (int by = 0; by < nd; by++) {
				for (int bx = 0; bx < nd; bx++) {
					int x = w / 2 + dx + (w / 2 - 2 * dx) * bx / nd;
					int y = dy + (h - 2 * dy) * by / nd;
					int f = tbl1[by * nd + bx];
					if (f >= 0) {
						g.drawImage(imgSpl[f], x, y, (w / 2 - 2 * dx) / nd,
								(h - 2 * dy) / nd, this);
					}
				}
			}

			g.setColor(Color.BLUE);
			for (int i = 0; i <= nd; i++) {
				int x = w / 2 + dx + (w / 2 - 2 * dx) * i / nd;
				g.drawLine(x, dy, x, h - dy);
			}
			for (int i = 0; i <= nd; i++) {
				int y = dy + (h - 2 * dy) * i / nd;
				g.drawLine(w / 2 + dx, y, w - dx, y);
			}
			// The carried tile keeps the cursor's offset inside it: cell origin plus the distance
			// dragged.
			if (pressF >= 0 && endFlag == 0) {
				int x = x0 + drgx - px;
				int y = y0 + drgy - py;
				int pw = (w / 2 - 2 * dx) / nd; // part width
				int ph = (h - 2 * dy) / nd; // part height
				g.drawImage(imgSpl[pressF], x, y, pw, ph, this);
				g.setColor(Color.RED);
				g.drawOval(x + pw / 4, y + ph / 4, pw / 2, ph / 2);
			}

			if (magicMode >= 10) {
				magicDoor(g);
			}
		}

		/**
		 * Opens the door without limit and starts this panel's run in auto mode, which flies every
		 * field tile home.
		 */
		public void autoP() {
			magicMode = 10;
			magicDoorN = 9999;
			autoMode = 1;
			Thread th2 = new Thread(this);
			th2.start();
		}

		/**
		 * Draws the rounded door, cyan while the cursor is over it, labelled with uses left; e.g.
		 * magicDoorN 2 and magicMode 11 show 2 - 11 + 10 = 1.
		 */
		public void magicDoor(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			RoundRectangle2D.Double door = new RoundRectangle2D.Double(w / 2.0 - dx, 2.0,
					2.0 * dx, 0.9 * dy, dx / 2.0, dy / 2.0);
			if (magicMode >= 10 && drgx > w / 2 - dx && drgx < w / 2 + dx
					&& drgy > 2 && drgy < 2 + (dy * 9 / 10)) {
				g2.setColor(Color.CYAN);
			} else {
				g2.setColor(new Color(0xCCCCFF));
			}
			g2.fill(door);
			g2.setStroke(new BasicStroke(2f));
			g2.setColor(Color.ORANGE);
			g2.draw(door);
			g2.setColor(Color.BLUE);
			g2.drawString("" + (magicDoorN - magicMode + 10), w / 2 - dx / 4,
					dy * 3 / 4);
		}

		/**
		 * A right-click on an open door offers unlimited use behind a small sum whose two terms
		 * are each 1 to 10.
		 */
		public void mouseClicked(MouseEvent mev) {
			if (startFlag == 0 || endFlag == 1)
				return;
			if (mev.getButton() != MouseEvent.BUTTON3)
				return;
			int x = mev.getX();
			int y = mev.getY();
			if (magicMode >= 10 && x > w / 2 - dx && x < w / 2 + dx && y > 2
					&& y < (2 + dy * 9 / 10)) {
				if (JOptionPane.showConfirmDialog(pf,
						"魔法(まほう)のドアをずっと使(つか)いたいですか",
						"おしらせ(しつもん)", JOptionPane.YES_NO_OPTION,
						JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
					Random rnd = new Random();
					rnd.setSeed((new Date()).getTime()); // set current ms as a seed
					int n1 = rnd.nextInt(10) + 1;
					int n2 = rnd.nextInt(10) + 1;
					String ans = JOptionPane.showInputDialog(pf,
							n1
									+ "　＋　"
									+ n2
									+ "　はいくつですか\n"
									+ "・こたえを入れて「了解(りょうかい)」をおす\n"
									+ "・こたえないときは「取消し(とりけし)」をおす",
							"もんだいに こたえてください", JOptionPane.QUESTION_MESSAGE);
					if (ans == null)
						return;
					// The correct sum makes the door unlimited, the text "auto" starts the auto
					// run, and any other answer closes the door.
					if (ans.equals("" + (n1 + n2))) {
						magicMode = 10;
						magicDoorN = 9999; // ever
					} else {
						if (ans.equals("auto")) {
							autoP();
						} else {
							magicMode = 0;
						}
					}
				}
			}
		}

		public void mouseEntered(MouseEvent mev) {
		}

		public void mouseExited(MouseEvent mev) {
		}

		/**
		 * Lifts the tile under the cursor out of its table; e.g. width 800, dx 30, nd 3 and x 200
		 * give bx = 170 * 3 / 340 = 1 and x0 = 30 + 340 / 3 = 143.
		 */
		public void mousePressed(MouseEvent mev) {
			if (startFlag == 0 || endFlag == 1)
				return;
			int x = mev.getX();
			int y = mev.getY();
			nope++;
			tf2.setText("　" + nope);
			int f;
			if (x > dx && x < w / 2 - dx && y > dy && y < h - dy) {
				bx = (x - dx) * nd / (w / 2 - 2 * dx);
				by = (y - dy) * nd / (h - 2 * dy);
				x0 = dx + (w / 2 - 2 * dx) * bx / nd;
				y0 = dy + (h - 2 * dy) * by / nd;
				f = tbl0[by * nd + bx];
				System.out.println(" f=" + f);
				if (f < 0)
					return;
				pressF = f;
				tbl0[by * nd + bx] = -1;
			} else if (x > w / 2 + dx && x < w - dx && y > dy && y < h - dy) {
				bx = (x - w / 2 - dx) * nd / (w / 2 - 2 * dx);
				by = (y - dy) * nd / (h - 2 * dy);
				x0 = w / 2 + dx + (w / 2 - 2 * dx) * bx / nd;
				y0 = dy + (h - 2 * dy) * by / nd;
				f = tbl1[by * nd + bx];
				if (f < 0)
					return;
				pressF = f;
				tbl1[by * nd + bx] = -1;
			}
			// Stored even when no tile was lifted; only pressF decides whether a drag follows.
			px = x;
			py = y;
			drgx = x;
			drgy = y;
		}

		/**
		 * Drops the carried tile by the cell under its centre, not under the cursor; an occupied
		 * cell or a miss sends it back, and the door sends it home.
		 */
		public void mouseReleased(MouseEvent mev) {
			if (startFlag == 0 || endFlag == 1)
				return;
			if (pressF < 0)
				return;
			int f = pressF;
			pressF = -1;
			int pw = (w / 2 - 2 * dx) / nd; // part width
			int ph = (h - 2 * dy) / nd; // part height
			// Adding half a cell turns the tile's top-left into its centre; e.g. a cell width of
			// 113 adds 56.
			int x = x0 + drgx - px + pw / 2;
			int y = y0 + drgy - py + ph / 2;
			System.out.println("+++ Released +++ x=" + x + "  y=" + y);
			if (x > dx && x < w / 2 - dx && y > dy && y < h - dy) {
				int nbx = (x - dx) * nd / (w / 2 - 2 * dx); // new bx
				int nby = (y - dy) * nd / (h - 2 * dy); // new by
				if (tbl0[nby * nd + nbx] >= 0) {
					putBack(f); // put back !
					return;
				}
				tbl0[nby * nd + nbx] = f;
				System.out.println("put tbl0: bx=" + nbx + "  by=" + nby);
			} else if (x > w / 2 + dx && x < w - dx && y > dy && y < h - dy) {
				int nbx = (x - w / 2 - dx) * nd / (w / 2 - 2 * dx);
				int nby = (y - dy) * nd / (h - 2 * dy);
				if (tbl1[nby * nd + nbx] >= 0) {
					putBack(f); // put back !
					return;
				}
				tbl1[nby * nd + nbx] = f;
				System.out.println("put tbl1: bx=" + nbx + "  by=" + nby);
			} else if (magicMode >= 10 && drgx > w / 2 - dx
					&& drgx < w / 2 + dx && drgy > 2
					&& drgy < (2 + dy * 9 / 10)) {
				// The home cell is the tile index read row by row; e.g. nd = 3 and f = 5 give
				// column 2, row 1.
				int mbx = f % nd; // magic bx
				int mby = f / nd; // magic by
				if (tbl1[mby * nd + mbx] >= 0) {
					// Any piece already in the home cell is put back into the cell this piece left,
					// in the field or the panel.
					putBack(tbl1[mby * nd + mbx]);
				}
				// run1 reads pressF and the drag fields in the new thread to animate the flight,
				// then stores the tile and checks for a finish again.
				pressF = f;
				autoMode = 0;
				Thread th2 = new Thread(this);
				th2.start();
				checkFinish();
				repaint();
				return;
			} else {
				putBack(f); // put back !
				return;
			}
			checkFinish();
			repaint();
		}

		public void mouseDragged(MouseEvent mev) {
			if (pressF < 0)
				return;
			drgx = mev.getX();
			drgy = mev.getY();
			repaint();
		}

		public void mouseMoved(MouseEvent mev) {
		}

		/**
		 * Returns tile f to the cell from mousePressed (bx, by), in the field if the press was on
		 * the left half, else in the panel.
		 */
		public void putBack(int f) {
			System.out.println("+++ putBack +++");
			Toolkit.getDefaultToolkit().beep();
			if (px < w / 2) {
				tbl0[by * nd + bx] = f;
			} else {
				tbl1[by * nd + bx] = f;
			}
			repaint();
		}

		/**
		 * Auto mode flies each field tile home in turn; manual mode flies the one tile dropped on
		 * the door.
		 */
		public void run() {
			if (autoMode != 0) { // auto
				int changed = 0;
				for (int n = 0; n < 2; n++) { // nは単に予備 (２周)
					for (by = 0; by < nd; by++) {
						for (bx = 0; bx < nd; bx++) {
							if (tbl0[by * nd + bx] == -1)
								continue;
							pressF = tbl0[by * nd + bx];
							tbl0[by * nd + bx] = -1;
							// The press point is set to the cell origin so the drag offset is zero
							// and the flight starts from the cell.
							x0 = dx + (w / 2 - 2 * dx) * bx / nd;
							y0 = dy + (h - 2 * dy) * by / nd;
							px = x0;
							py = y0;
							drgx = px;
							drgy = py;
							int mbx = pressF % nd; // magic bx
							int mby = pressF / nd; // magic by
							// A tile already in the home cell is moved into the field cell just
							// vacated, and changed asks for another pass.
							if (tbl1[mby * nd + mbx] >= 0) {
								tbl0[by * nd + bx] = tbl1[mby * nd + mbx];
								changed = 1;
							}
							run1(1000 / nd);
						} // for (int bx=0; bx<nd; bx++) {
					} // for (int by=0; by<nd; by++) {
					// Only a pass that moved such a tile earns a second pass; there are at most
					// two.
					if (changed == 0)
						break;
				} // for (int n=0; n<2; n++) { // 予備: 2周
			} else { // manual
				run1(500);
			}
		}

		/**
		 * Animates pressF from where it is drawn to its home cell in the panel over sleep
		 * milliseconds in 20 steps, with mouse input detached so no drag can change the shared
		 * fields meanwhile.
		 */
		public void run1(int sleep) {
			removeMouseListener(this);
			removeMouseMotionListener(this);
			int ct = 20; // count of slices
			int tmpf = pressF;
			Graphics g = getGraphics();
			int mbx = pressF % nd; // magic bx
			int mby = pressF / nd; // magic by
			int mx1 = x0 + drgx - px;
			int my1 = y0 + drgy - py;
			// px - x0 is added because paint draws at x0 + drgx - px, so drgx = mx2 puts the tile
			// exactly on the home cell.
			int mx2 = w / 2 + dx + (w / 2 - 2 * dx) * mbx / nd + px - x0;
			int my2 = dy + (h - 2 * dy) * mby / nd + py - y0;
			int ddx = (mx2 - mx1) / 3;
			int ddy = (my2 - my1) / 3;
			// Both control points sit on the straight path at one and two thirds, pushed sideways
			// by a third of the move turned 90 degrees, so the tile flies along an arc.
			int xp1 = mx1 + (mx2 - mx1) * 1 / 3 - ddy;
			int yp1 = my1 + (my2 - my1) * 1 / 3 + ddx;
			int xp2 = mx1 + (mx2 - mx1) * 2 / 3 - ddy;
			int yp2 = my1 + (my2 - my1) * 2 / 3 + ddx;
			for (int i = 0; i <= ct; i++) {
				try {
					th.sleep(sleep / ct);
				} catch (InterruptedException e) {
				}
				// The sine makes t run from 0 to 1 quickly at first and slowly at the end, so the
				// flight eases into its cell.
				double t = Math.sin(Math.PI / 2.0 * i / ct);
				drgx = (int) (mx1 * (1.0 - t) * (1.0 - t) * (1.0 - t) +
						3.0 * xp1 * (1.0 - t) * (1.0 - t) * t +
						3.0 * xp2 * (1.0 - t) * t * t + mx2 * t * t * t);
				drgy = (int) (my1 * (1.0 - t) * (1.0 - t) * (1.0 - t) +
						3.0 * yp1 * (1.0 - t) * (1.0 - t) * t +
						3.0 * yp2 * (1.0 - t) * t * t + my2 * t * t * t);
				repaint();
			}
			pressF = -1;
			tbl1[mby * nd + mbx] = tmpf;
			// Moving drgx off the door stops it being drawn highlighted.
			drgx = 0;

			// Each flight uses the door once; when magicMode reaches magicDoorN + 10 the door
			// closes, e.g. with magicDoorN 1 a single use takes 10 to 11 and closes it.
			magicMode++;
			if (magicMode >= magicDoorN + 10) // 10 は初期値が10であることと関係
				magicMode = 0;

			checkFinish();
			pf.repaint();

			addMouseListener(this);
			addMouseMotionListener(this);
		} // public void run1() {

	} // class JPanelG

} // public class Jigsaw extends JApplet {
