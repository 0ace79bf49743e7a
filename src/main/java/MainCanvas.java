/*
 * Drives a full-screen game shell. A background thread, started by the constructor, moves through
 * a logo and a splash screen into a menu, and on the game screen it repeatedly calls the
 * subclass's update and drawScreen hooks. The integer field screen selects what paint draws and
 * how keyPressed and pointerPressed react. Tap handlers often call keyPressed with a key code, so
 * keys and taps share one path. Most graphics are rotated 90 degrees, which is why the left and
 * right keys step through menus and scroll text. The dialog flags halt the thread loop and
 * redirect input until onConfirm resumes play.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Subclasses supply the game through the abstract hooks. This class owns screen switching,
 * language text, menus, the volume setting, pause dialogs and the loop thread, which the
 * constructor starts on itself.
 */
public abstract class MainCanvas extends GameCanvas implements Runnable {

	// Screen identifiers
	private static final int INIT = 1;
	private static final int HELP = 2;
	private static final int OPTIONS = 3;
	private static final int ABOUT = 4;
	private static final int QUIT = 5;
	private static final int LOGO = 8;
	private static final int MENU = 9;
	private static final int LOADER = 10;
	private static final int PRE_LANG = 11;
	static final int GAME = 12;

	// Main menu entries
	private static final int MEN_START = 1;
	private static final int MEN_HELP = 2;
	private static final int MEN_OPTIONS = 3;
	private static final int MEN_ABOUT = 4;
	private static final int MEN_QUIT = 5;

	private int screenHeight;
	private int screenWidth;
	/**
	 * Holds the 20 UTF strings of the chosen language in file order; paint and the dialog boxes
	 * read them by fixed index, so every language file must keep that order.
	 */
	protected static final String[] strings = new String[20];
	/**
	 * Candidate language resources: detectLanguages keeps the ones that can be read, and the
	 * language menu wraps its cursor over this array's length.
	 */
	private static String[] langPaths = { "/lan/lang.en" };
	/**
	 * Positions in langPaths of the resources found, filled in order by detectLanguages; langCount
	 * is how many slots are used.
	 */
	private int[] langIndexes = { -1 };
	private int langCount = 0;
	BitmapFont smallFont, bigFont;
	Image backIcon;
	Sprite pauseSprite = null;
	public int screen;
	Player music = null;
	Player sfx = null;
	Timer timer;
	TimerTask timerTask;
	private Image volOffIcon;
	private Image volOnIcon;
	/**
	 * Current menu entry, from 1 to menuCount; the key handler wraps it and the tap handler sets
	 * it from the tapped zone.
	 */
	int selectedOption;
	/**
	 * Position of the first menu entry; the menu paint recomputes it as entry count times menuStep
	 * (5 × 25 = 125), and the menu tap zones are measured from it.
	 */
	private int menuX = 140;
	private int menuStep = 25;
	/**
	 * Volume step from 0 to 5; the options screen scales it to player levels and to the height of
	 * the lit volume icon.
	 */
	int volumeLevel = 5;
	/**
	 * Set only when the menu is painted; the menu key handler wraps selectedOption with it.
	 */
	private int menuCount = 0;
	boolean soundOn = true;
	/**
	 * dialogOpen marks a pause opened by the user and dialogActive one raised by hideNotify;
	 * dialogShown is set with either and also when leaving a game for the menu, and while it is
	 * true the run loop does nothing. When locked is true, the pause toggles are blocked and
	 * update is not called.
	 */
	boolean dialogOpen, dialogShown, dialogActive, locked = false;
	/**
	 * Volatile because quitGame writes it from input or paint calls while the loop thread reads
	 * it; clearing it ends run.
	 */
	private volatile boolean running = true;
	VolumeControl musicVolume, sfxVolume;
	/**
	 * 0 means menu music has not been started since the last stop; the menu paint starts it and
	 * sets 1, while the stop methods and the splash paint put it back to 0.
	 */
	int idleCounter;
	/**
	 * Set to cursorIndex + 1 when the start screen is confirmed, so it ends as 2 or 3.
	 */
	int chosenOption = 1;
	/**
	 * Which start-screen choice is selected: 1 for the box at two thirds of the width, 2 for the
	 * box at one third.
	 */
	private int cursorIndex = 1;
	int score1, score2;
	SaveData data;
	Vector items;

	/**
	 * super(false) keeps key events flowing to keyPressed. The screen size is captured once here,
	 * then languages are detected, so the first screen is the logo when exactly one language is
	 * found and the language menu otherwise.
	 */
	public MainCanvas() {
		super(false);
		setFullScreenMode(true);
		data = new SaveData();
		items = new Vector();
		getGraphics();
		screenHeight = getHeight();
		screenWidth = getWidth();
		detectLanguages();
		if (langCount == 1) {
			screen = LOGO;
		} else {

			screen = PRE_LANG;
		}
		// A failed load only prints a trace; any field left null then fails later inside paint's
		// or pointerPressed's try blocks.
		try {
			volOffIcon = Image.createImage("/vol0.png");
			volOnIcon = Image.createImage("/vol1.png");
			Image pauseImage = Image.createImage("/pause.png");
			// The pause image holds two frames side by side, so each frame is half its width;
			// pointerPressed switches between frames 0 and 1.
			pauseSprite = new Sprite(pauseImage, pauseImage.getWidth() / 2,
					pauseImage.getHeight());
			pauseSprite.setTransform(Sprite.TRANS_ROT90);

			backIcon = Image.createImage("/back.png");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// onInit runs before the fonts are built, so smallFont and bigFont are still unset when it
		// is called.
		onInit();

		try {
			// Both font strips are rotated 90 degrees to match the rotated layout; a failure here
			// is swallowed and leaves the fonts null.
			Image sfI = Image.createImage("/lan/Fs.png");
			smallFont = new BitmapFont(Image.createImage(sfI, 0, 0, sfI
					.getWidth(), sfI.getHeight(), Sprite.TRANS_ROT90), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890!\"#$%&'()*+,-.^:;<>=?@[]\\/`_{}~|", 0);
			Image bfI = Image.createImage("/lan/Fb.png");
			bigFont = new BitmapFont(Image.createImage(bfI, 0, 0, bfI
					.getWidth(), bfI.getHeight(), Sprite.TRANS_ROT90), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890!\"#$%&'()*+,-.^:;<>=?@[]\\/`_{}~|", 0);

		} catch (Exception e1) {

		}
		// The thread starts last, after every field it reads has been set.
		selectedOption = MEN_START;
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Reads strings.length UTF entries in order; any error stops reading and leaves the later
	 * slots holding their earlier values. Closing sits in its own try, so it is attempted even
	 * after a failed read.
	 */
	private void loadLanguageStrings(String s) {
		DataInputStream dis = null;
		try {
			InputStream is = getClass().getResourceAsStream(s);
			dis = new DataInputStream(is);
			for (int i = 0; i < strings.length; i++) {
				strings[i] = dis.readUTF();
			}
		} catch (Exception e) {

		}
		try {
			dis.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A path counts as present when its stream opens and yields one byte; a missing resource makes
	 * the read throw, which skips it. Strings are loaded here only when exactly one language
	 * matches; otherwise loading waits for the language menu.
	 */
	private void detectLanguages() {
		for (int i = 0; i < langPaths.length; i++) {
			try {
				InputStream is = getClass().getResourceAsStream(langPaths[i]);
				is.read();
				is.close();
			} catch (Exception e) {
				continue;
			}
			langIndexes[langCount++] = i;
		}
		if (langCount == 1) {
			loadLanguageStrings(langPaths[langIndexes[0]]);
		}
	}

	/**
	 * Rows start at a quarter of the height and are 31 px apart, e.g. with height 320 row 1 sits
	 * at y 111. The highlight image is drawn 6 px above the langCursor row. Titles are picked
	 * through langIndexes, so each title matches the file's position in langPaths.
	 */
	private void drawLanguageMenu(Graphics g) {
		try {
			String[] langTitles = new String[] { "English", "Deutsch",
					"Español", "Italiano", "Français" };
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			for (int i = 0; i < langCount; i++) {
				smallFont.drawString(g, langTitles[langIndexes[i]], screenHeight / 3,
						getHeight() / 4 + 31 * i, Graphics.TOP | Graphics.LEFT);
				g.drawImage(Image.createImage("/langIcons/icon" + i + ".png"),
						screenHeight / 3 - 5, getHeight() / 4 + 31 * i,
						Graphics.TOP | Graphics.RIGHT);
			}
			g.drawImage(Image.createImage("/menuRect.png"), 0, getHeight() / 4
					+ 31 * langCursor - 6, 0);
		} catch (Exception e) {

		}
	}

	/**
	 * Row highlighted in the language menu; the left and right keys move it, and on confirm it
	 * indexes langIndexes.
	 */
	private int langCursor;

	/**
	 * Filled by drawWrappedText on each paint of the help or about screen; the scroll keys read
	 * lineCount and linesPerPage, so the scroll limits come from the latest paint.
	 */
	private String[] wrappedLines;
	private int lineCount;
	private int scrollOffset;
	private int linesPerPage;

	// Splits the text into lines that fit the screen; '&' forces a line break.
	private void drawWrappedText(Graphics g, String text, Font font, int offx,
			int offy, int maxwidth, int colr, int alignment) {
		// Lines run across the screen height because the text is drawn on an image that paint then
		// rotates onto the screen.
		int width = screenHeight - 30;
		String str = text;
		Font f = font;
		int strlen = str.length();

		// Pre-sizes the line array at three times the number of full widths the whole text spans,
		// never below 5; e.g. a 900px text in a 290px width gives (900/290)*3 = 9 slots. The array
		// doubles further down if this guess runs out.
		int guessedSize = (f.stringWidth(str) / width) * 3;
		if (guessedSize < 5) {
			guessedSize = 5;
		}
		String[] output = new String[guessedSize];

		int cnt = 0;
		int start = 0;
		int next = 0;
		int n = 0;
		boolean lbreak = false;
		// nl tracks the next forced break, with strlen used when there is none.
		int nl = str.indexOf('&');
		if (-1 == nl) {
			nl = strlen;
		}
		do {
			// Each pass moves next to the end of the current word and n to the end of the
			// following one, capped at the next '&', so the width check can ask whether one more
			// word still fits.
			next = str.indexOf(' ', next + 1);
			if (-1 == next) {
				next = strlen;
			} else {
				n = str.indexOf(' ', next + 1);
				if (-1 == n) {
					n = strlen;
				}
				if (nl != strlen) {
					int amp = str.indexOf('&', next + 1);
					if (amp < n) {
						n = amp;
					}
				}
			}
			// A forced break at or before the current word end wins, and the line ends at the '&'.
			if (nl <= next) {
				lbreak = true;
				next = nl;
				nl = str.indexOf('&', nl + 1);
				if (-1 == nl) {
					nl = strlen;
				}
			}
			// A line is emitted when a break is forced or when adding the next word would exceed
			// the width.
			if ((true == lbreak)
					|| (width < f.substringWidth(str, start, n - start))) {
				lbreak = false;
				// A single word wider than the line is cut: next steps back until the piece fits
				// within width minus 10 px, and a hyphen is appended. The next-- cancels the
				// next++ below, so the rest of the word begins the following line.
				if (width < f.substringWidth(str, start, next - start)) {
					while (width - 10 < f.substringWidth(str, start, --next
							- start)) {
					}
					output[cnt] = str.substring(start, next) + "-";
					next--;
				} else {
					output[cnt] = str.substring(start, next);
				}
				// When the array fills, it doubles by copying through a temporary array, e.g. 5
				// slots become 10 once the fifth line is stored.
				if (++cnt >= output.length) {
					String[] output2 = new String[output.length];
					System.arraycopy(output, 0, output2, 0, output2.length);
					output = new String[output.length * 2];
					System.arraycopy(output2, 0, output, 0, output2.length);
				}
				// Skips the space or '&' at next, so the following line starts at the next word.
				next++;
				start = next;
			}
		} while (next < strlen);

		// Trims the array to the cnt lines actually produced.
		String[] output2 = new String[cnt];
		System.arraycopy(output, 0, output2, 0, output2.length);
		output = output2;

		wrappedLines = output;

		lineCount = wrappedLines.length;

		// Lines fit between y 60 and screenWidth - 50 on the image, e.g. screenWidth 320 and a 20
		// px font give (320 - 110) / 20 = 10 lines per page.
		int lastpage = screenWidth - 60 - 50;
		linesPerPage = lastpage / font.getHeight();
		// Scrolling shifts the text up by whole lines of font height plus the 1 px gap used by
		// drawLines, e.g. offset 3 with a 20 px font moves it 63 px.
		int yof = scrollOffset * (font.getHeight() + 1);

		g.setFont(font);
		g.setColor(0xffffff);
		drawLines(g, 60, screenWidth - 50, font, wrappedLines, 10, 60 - yof, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws only the lines whose top lands in [offy, height), but still advances y by font height
	 * + 1 for the skipped ones, so the visible lines keep their places. Returns the y just below
	 * the last line.
	 */
	private static int drawLines(Graphics g, int offy, int height, Font font,
			String[] lines, int offx, int y, int alignment) {
		int yof = y;
		int lineHeight = 1 + font.getHeight();
		g.setFont(font);
		for (int i = 0; i < lines.length; i++) {
			if ((offy <= yof) && (yof < height)) {
				g.drawString(lines[i], offx, yof, alignment);
			}
			yof += lineHeight;
		}
		return yof;
	}

	/**
	 * Which arrows show depends on scrollOffset, lineCount and linesPerPage. The right-edge arrow
	 * shows when the text can scroll back and the left-edge arrow when lines remain past the page,
	 * matching the tap zones in pointerPressed.
	 */
	private void drawScrollArrows(Graphics g, int arrowX, int arrowY,
			int arrowWidth, int arrowHeight) {
		try {
			Image rightArrow = Image.createImage("/right.png");
			Image leftArrow = Image.createImage("/left.png");
			if ((scrollOffset) > 0) {
				g.drawImage(Image.createImage(rightArrow, 0, 0, rightArrow.getWidth(), rightArrow
						.getHeight(), Sprite.TRANS_NONE), getWidth() - 15,
						getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
			}
			if (scrollOffset < (lineCount - linesPerPage)) {

				g.drawImage(Image.createImage(leftArrow, 0, 0, leftArrow.getWidth(), leftArrow
						.getHeight(), Sprite.TRANS_NONE), 0, getHeight() / 2,
						Graphics.VCENTER | Graphics.LEFT);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * With sound off, this stops any playing music instead of starting it; with no player loaded,
	 * it does nothing. Media and other errors only print a trace.
	 */
	public final void playMusic() {
		try {
			if (!soundOn) {
				if (music != null)
					music.stop();
				return;
			}
			if (music == null)
				return;
			music.start();

		} catch (MediaException me) {
			me.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing idleCounter lets the next menu paint start the music again.
	 */
	public final void stopMusic() {
		try {
			if (music != null)
				music.stop();
		} catch (MediaException me) {
			me.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		idleCounter = 0;
	}

	/**
	 * Also clears idleCounter, with the same effect on menu music as stopMusic.
	 */
	private void stopSfx() {
		try {
			if (sfx != null)
				sfx.stop();
		} catch (MediaException me) {
			me.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		idleCounter = 0;
	}

	public abstract void startGame();

	/**
	 * Called when the start screen is entered from the menu; clearing dialogShown is what lets the
	 * run loop work again after a game was left for the menu.
	 */
	private void resetDialogs() {
		dialogOpen = false;
		dialogShown = false;
		dialogActive = false;
		onReset();
	}

	abstract void onReset();

	/**
	 * Draws the current screen on the platform's paint calls; the game screen is also drawn
	 * directly by the run loop through drawScreen and flushGraphics.
	 */
	public void paint(Graphics g) {
		switch (screen) {
			// Start screen: two titled choices with their scores at two thirds and one third of
			// the width, each boxed 70 px wide from a tenth of the height down through eight
			// tenths of it.
			case INIT : g.setColor(0x4A2306);
				g.fillRect(0, 0, getWidth(), getHeight());
				try {
					bigFont.drawString(g, strings[15],
											getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
					smallFont.drawString(g, strings[16], 0, 0, Graphics.TOP | Graphics.LEFT);
					bigFont.drawString(g, strings[17], 2 * getWidth() / 3,
							getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
					bigFont.drawString(g, strings[18], getWidth() / 3,
							getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
					smallFont.drawString(g, strings[2]+":" + score1, 2 * getWidth() / 3 - 30,
							getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
					smallFont.drawString(g, strings[2]+":" + score2, getWidth() / 3 - 30,
							getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
					g.setColor(0xFFFFFF);
					int i = 2 * getWidth() / 3 - 45;
					g.drawRect(i - 0 - 1, getHeight() / 10, 70,
							8 * getHeight() / 10);
					g.drawRect(2 * getWidth() / 3 - 45 - getWidth() / 3 - 1,
							getHeight() / 10, 70, 8 * getHeight() / 10);

					// The rotated back icon sits at the bottom-left corner; a tap there within 1.5
					// times its size acts as the pound key.
					g.drawImage(Image.createImage(backIcon, 0, 0,
							backIcon.getWidth(), backIcon.getHeight(), Sprite.TRANS_ROT90),
							0, getHeight() - backIcon.getWidth(),
							Graphics.TOP | Graphics.LEFT);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;

			case HELP :
				g.setColor(0x4A2306);
				g.fillRect(0, 0, getWidth(), getHeight());
				try {
					Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					// Text is drawn on a 320 × 240 off-screen image, which drawRegion then puts on
					// screen rotated 90 degrees; the fill swaps height and width to cover the
					// image in its own orientation.
					Image img = Image.createImage(320, 240);

					Graphics g1 = img.getGraphics();
					g1.setColor(0x4A2306);
					g1.fillRect(0, 0, getHeight(), getWidth());
					drawWrappedText(g1, strings[10], f, 10, 60, 30, 0xffffff, Graphics.TOP | Graphics.LEFT);
					g.setColor(0x4A2306);
					g.drawRegion(img, 0, 0, 320, 240, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(Image.createImage(backIcon, 0, 0,
							backIcon.getWidth(), backIcon.getHeight(), Sprite.TRANS_ROT90),
							0, getHeight() - backIcon.getWidth(),
							Graphics.TOP | Graphics.LEFT);
				} catch (Exception e) {
				}
				bigFont.drawString(g, strings[1],
										getWidth() - 20, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				drawScrollArrows(g, screenWidth - 100, linesPerPage * scrollOffset, linesPerPage
						* scrollOffset + linesPerPage - 1, lineCount);
				break;

			case OPTIONS :
				g.setColor(0x4A2306);
				g.fillRect(0, 0, getWidth(), getHeight());
				try {
					g.setColor(0xffffff);
					bigFont.drawString(g, strings[3], getWidth(), getHeight()
							/ 3, Graphics.TOP | Graphics.RIGHT);
					g.drawImage(Image.createImage(backIcon, 0, 0,
							backIcon.getWidth(), backIcon.getHeight(), Sprite.TRANS_ROT90),
							0, getHeight() - backIcon.getWidth(),
							Graphics.TOP | Graphics.LEFT);

					Image arrowImage = Image.createImage("/left.png");
					g.drawImage(Image.createImage(arrowImage, 0, 0, arrowImage.getWidth(),
							arrowImage.getHeight(), Sprite.TRANS_ROT90), getWidth() / 2,
							0, Graphics.TOP | Graphics.HCENTER);
					g.drawImage(Image.createImage(arrowImage, 0, 0, arrowImage.getWidth(),
							arrowImage.getHeight(), Sprite.TRANS_MIRROR_ROT90),
							getWidth() / 2, getHeight(), Graphics.BOTTOM
									| Graphics.HCENTER);
					Image volumeImage = Image.createImage("/vol.png");
					Image volumeIcon = Image.createImage(volumeImage, 0, 0, volumeImage.getWidth(),
							volumeImage.getHeight(), Sprite.TRANS_ROT90);
					g.drawImage(volumeIcon, getWidth() / 2, getWidth() / 2
							- volumeIcon.getWidth(), Graphics.TOP | Graphics.LEFT);

					g.drawImage(Image.createImage(volOffIcon, 0, 0, volOffIcon
							.getWidth(), volOffIcon.getHeight(),
							Sprite.TRANS_ROT90), getWidth() / 2
							+ volOffIcon.getWidth() / 3, getHeight() / 2,
							Graphics.VCENTER | Graphics.HCENTER);
					// The clip reveals the lit icon drawn over the dimmed one by 16 px per volume
					// step, so level 3 shows 48 px and level 5 the full 80.
					g.setClip(getWidth() / 2 - 25, getHeight() / 2
							- volOffIcon.getHeight() + 5, 80,
							volumeLevel * 16);
					g.drawImage(Image.createImage(volOnIcon, 0, 0, volOnIcon.getWidth(),
							volOnIcon.getHeight(), Sprite.TRANS_ROT90),
							getWidth() / 2 + volOffIcon.getWidth() / 3,
							getHeight() / 2, Graphics.VCENTER
									| Graphics.HCENTER);
					// Requests another paint, so the options screen keeps redrawing while it is
					// shown.
					repaint();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case ABOUT :
				g.setColor(0x4A2306);
				g.fillRect(0, 0, getWidth(), getHeight());
				try {
					Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					Image img = Image.createImage(320, 240);

					Graphics g1 = img.getGraphics();
					g1.setColor(0x4A2306);
					g1.fillRect(0, 0, getHeight(), getWidth());
					drawWrappedText(g1, strings[11], f, 10, 60, 30,
												0xffffff, Graphics.TOP | Graphics.LEFT);
					g.setColor(0x4A2306);
					g.drawRegion(img, 0, 0, 320, 240, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(Image.createImage(backIcon, 0, 0,
							backIcon.getWidth(), backIcon.getHeight(),
							Sprite.TRANS_ROT90), 0, getHeight() - backIcon.getWidth(),
							Graphics.TOP | Graphics.LEFT);
				} catch (Exception e) {
				}
				bigFont.drawString(g, strings[4], getWidth() - 20, getHeight()
						/ 2, Graphics.VCENTER | Graphics.HCENTER);
				drawScrollArrows(g, screenWidth - 100, linesPerPage * scrollOffset, linesPerPage
						* scrollOffset + linesPerPage - 1, lineCount);
				break;
			case QUIT :
				// Reaching the quit screen in paint is what ends the game: quitGame stops the
				// music and the loop.
				quitGame();
				break;

			case GAME :
				drawScreen(g);
				break;

			case LOGO :
				g.setColor(255, 255, 255); 
				g.fillRect(0, 0, getWidth(), getHeight());
				try {
					g.drawImage(Image.createImage("/logo.png"), getWidth() / 2,
							getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case LOADER :
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
				try {
					g.drawImage(Image.createImage("/splash_bg.png"), 0, 0, 0);
					g.drawImage(Image.createImage("/splash_cat.png"), 0, 0,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(Image.createImage("/title.png"), getWidth(),
							getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Resetting idleCounter during the splash makes the menu start its music on its
				// first paint.
				idleCounter = 0;
				break;

			case MENU :
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				try {
					String[] menuItems = { strings[0], strings[1], strings[3],
							strings[4], strings[5] };
					g.fillRect(0, 0, getWidth(), getHeight());
					g.drawImage(Image.createImage("/splash_bg.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
					g.drawImage(Image.createImage("/title.png"), getWidth(), getHeight()/2, Graphics.RIGHT | Graphics.VCENTER);
					// menuCount and menuX are set here, so menu key wrapping and tap zones depend
					// on the menu having been painted. With 5 entries, menuX is 125 and the
					// entries sit at x 125, 100, 75, 50 and 25.
					menuCount = menuItems.length;
					menuX = menuItems.length * menuStep;
					Image ic = Image.createImage("/off.png");
					for (int i = 0; i < menuItems.length; i++) {
						g.drawImage(Image.createImage(ic, 0, 0, ic.getWidth(),
								ic.getHeight(), Sprite.TRANS_ROT90), menuX
								- (menuStep) * i, 0, Graphics.TOP
								| Graphics.LEFT);
						smallFont.drawString(g, menuItems[i],
								menuX - (menuStep) * i + 3, 61, Graphics.VCENTER | Graphics.HCENTER);
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
				// Starts music once per stop: the flag is set after starting, and only the stop
				// methods and the splash paint clear it.
				if (idleCounter == 0) {
					playMusic();
					idleCounter = 1;
				}
				break;
			case PRE_LANG :
				drawLanguageMenu(g);
				break;
		}
	}

	abstract void onConfirm();

	/**
	 * Draws the box image centred, string 6 over it, and strings 12 and 13 at the bottom-left and
	 * top-left edges.
	 */
	public final void drawHelpBox(Graphics g) {
		g.setColor(0xFFFFFF);
		try {
			g.drawImage(Image.createImage("/box4.png"), getWidth() / 2,
					getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

			bigFont.drawString(g, strings[6],
									getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			
			bigFont.drawString(g, strings[12],
					0, getHeight() - 50, Graphics.BOTTOM | Graphics.LEFT);
			bigFont.drawString(g, strings[13], 0, 10,
									Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void drawAboutBox(Graphics g) {
		g.setColor(0xFFFFFF);
		try {
			g.drawImage(Image.createImage("/box4.png"), getWidth() / 2,
					getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			bigFont.drawString(g, strings[7],
									getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

		} catch (Exception ex) {
		}
	}
	abstract void onInit();

	/**
	 * Draws the box only while dialogShown is false.
	 */
	public final void drawPausedBox(Graphics g) {
		try {
			if (!dialogShown) {
				g.drawImage(Image.createImage("/box4.png"), getWidth() / 2,
						getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				bigFont.drawString(g, strings[8],
										getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				smallFont.drawString(g, strings[19],
						getWidth() / 2 - 50, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
		} catch (Exception ex) {
		}
	}

	abstract void onPause();
	abstract void drawScreen(Graphics g);

	/**
	 * running is cleared only after onPause returns normally, which ends the loop thread at its
	 * next check; onQuit is called in either case.
	 */
	private void quitGame() {
		stopMusic();
		try {
			onPause();
			running = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		onQuit();
	}

	abstract void onQuit();

	/**
	 * Called by the platform when the canvas is hidden. On the game screen it raises the
	 * dialogActive pause, which both input handlers check before anything else; music is stopped
	 * on every screen.
	 */
	public void hideNotify() {
		try {
			if (screen == GAME) {
				dialogShown = true;
				dialogActive = true;
				stopSfx();
				onPause();
			}
			stopMusic();
			idleCounter = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Handles keys in stages: the language menu first, then an active hidden-app pause, then the
	 * user pause toggles, then a switch on the current screen. Tap handlers call this method with
	 * key codes, so changes here affect touch input too.
	 */
	public void keyPressed(int i) {
		int action = this.getGameAction(i);
		this.getGraphics();
		try {
			if (screen == PRE_LANG) {
				if (action == LEFT) {
					System.out.println("count:::" + langCursor);
					// The cursor wraps over the length of langPaths; with one path, both keys
					// leave it at 0.
					if (langCursor > langPaths.length - 2) {
						langCursor = 0;
					} else {
						langCursor++;
					}
				}
				if (action == RIGHT) {
					langCursor--;
					if (langCursor < 0) {
						langCursor = langPaths.length - 1;
					}
				}
				if ((action == FIRE)) {
					// Loading the chosen file and switching to LOGO lets the run loop start the
					// logo timer.
					loadLanguageStrings(langPaths[langIndexes[langCursor]]);
					screen = LOGO;
				}
			}

			// While a hidden-app pause is active, only star (resume, on the game screen) and pound
			// (quit) have any effect.
			if (dialogActive) {
				if (screen == GAME && i == KEY_STAR && dialogShown) {
					onConfirm();
					dialogShown = false;
					dialogOpen = false;
					dialogActive = false;
					stopMusic();
					return;
				}
				if (i == KEY_POUND) {
					quitGame();
					return;
				}
			} else {

				// Star opens the user pause from the game unless locked; the same key while the
				// pause is open resumes through onConfirm.
				if (!dialogShown && !dialogOpen && screen == GAME && i == KEY_STAR && !locked) {
					dialogOpen = true;
					dialogShown = true;
					stopSfx();
					stopMusic();
					onPause();
				} else {
					if (dialogOpen && i == KEY_STAR && screen == GAME && !locked) {
						onConfirm();
						dialogOpen = false;
						dialogShown = false;
					} else if (i == KEY_POUND && screen == GAME) {
						try {
							if (screen == GAME) {
								if (!locked) {
									dialogShown = true;
								}
								onPause();
							}
							screen = MENU;
						} catch (Exception ex) {

						}
					}
				}
				// screen may have just changed above, so the switch acts on the new screen, e.g.
				// after pound in the game it runs the menu case.
				switch (screen) {
					case INIT :
						if (i == KEY_POUND) {
							screen = MENU;
							repaint();
						}
						// Left and right both toggle between the two choices: from 1 they give 2,
						// and from 2 they give 1.
						if ((action == LEFT) || (i == KEY_NUM4)) {
							if (cursorIndex < 2) {
								cursorIndex++;
							} else
								cursorIndex = 1;
						} else if ((action == RIGHT) || (i == KEY_NUM6)) {
							if (cursorIndex > 1) {
								cursorIndex--;
							} else
								cursorIndex = 2;
						}
						if ((action == FIRE) || (i == KEY_NUM5)) {
							// chosenOption becomes 2 for the first choice and 3 for the second.
							chosenOption = cursorIndex + 1;
							if (dialogShown) {
								dialogShown = false;
							}
							onConfirm();
							startGame();
							screen = GAME;
						}
						repaint();
						break;

					case HELP :
						if ((action == FIRE) || (i == KEY_NUM5) || (i == KEY_POUND)) {
							screen = MENU;
							repaint();
						}
						// Right scrolls back while the offset is above 0. Left scrolls on while
						// scrollOffset < lineCount - linesPerPage, e.g. 14 lines at 10 per page
						// allow offsets 0 to 4.
						if (((action == RIGHT) || (i == KEY_NUM6)) && (linesPerPage * scrollOffset) > 0) {
							scrollOffset--;
						} else if (((action == LEFT) || (i == KEY_NUM4)) && scrollOffset < (lineCount - linesPerPage)) {
							scrollOffset++;
						}
						repaint();
						break;

					case OPTIONS :
						// Confirm or pound switches to the menu without returning, so the volume
						// checks below still run for the same key.
						if ((action == FIRE) || (i == KEY_POUND)) {
							screen = MENU;
							repaint();
						}
						if ((action == UP) || (i == KEY_NUM2)) {
							// The music player gets 10 per step (0 to 50) and the effects player
							// 20 per step (0 to 100); each VolumeControl field must be set
							// whenever its player is.
							if (volumeLevel > 0) {
								volumeLevel--;
								if (music != null) {
									musicVolume.setLevel(volumeLevel * 10);
								}
								if (sfx != null) {
									sfxVolume.setLevel(volumeLevel * 20);
								}
							}
							// Reaching 0 turns sound off, so playMusic then stops music instead of
							// starting it.
							if (volumeLevel == 0) {
								soundOn = false;
							}
							screen = OPTIONS;
							repaint();
							return;
						} else if ((action == DOWN) || (i == KEY_NUM8)) {
							if (volumeLevel < 5) {
								soundOn = true;
								volumeLevel++;
								if (music != null) {
									musicVolume.setLevel(volumeLevel * 10);
								}
								if (sfx != null) {
									sfxVolume.setLevel(volumeLevel * 20);
								}
							}
							screen = OPTIONS;
							repaint();
							return;
						}
						break;
					case ABOUT :
						if ((action == FIRE) || (i == KEY_NUM5) || (i == KEY_POUND)) {
							screen = MENU;
							repaint();
						}
						if (((action == RIGHT) || (i == KEY_NUM6)) && (linesPerPage * scrollOffset) > 0) {
							scrollOffset--;
						} else if (((action == LEFT) || (i == KEY_NUM4)) && scrollOffset < (lineCount - linesPerPage)) {
							scrollOffset++;
						}
						repaint();
						break;

					case MENU :
						if ((action == LEFT) || (i == KEY_NUM4)) {
							// Left steps forward and wraps from the last entry to the first; right
							// steps back and wraps from the first to menuCount.
							if (selectedOption > menuCount - 1) {
								selectedOption = MEN_START;
							} else {
								selectedOption++;
							}
							repaint();
						}
						if ((action == RIGHT) || (i == KEY_NUM6)) {
							selectedOption--;
							if (selectedOption <= 0) {
								selectedOption = menuCount;
							}
							repaint();
						}
						if (action == FIRE || i == KEY_NUM5) {
							scrollOffset = 0;
							// The entry value is the screen id, so this opens the chosen screen
							// directly; the start screen also clears the dialog state.
							screen = selectedOption;
							if (screen == INIT) {
								resetDialogs();
							}
							repaint();
						}
						repaint();
						break;
					case GAME :
						handleKey(i);
						break;

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	abstract void handleKey(int i);

	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Nothing happens while dialogShown is set. The logo and splash screens each wait on this
	 * thread, 3 s and 4 s, before advancing; the menu and start screens only request repaints. The
	 * game screen updates (unless locked) and draws straight to the off-screen buffer.
	 */
	public void run() {
		// The GameCanvas off-screen graphics; flushGraphics copies what drawScreen puts here to
		// the display.
		Graphics g = getGraphics();
		if (langCount == 1) {
			screen = LOGO;
		} else {
			screen = PRE_LANG;
		}
		while (running) {
			if (!dialogShown) {
				if (screen == LOGO) {
					sleep(3000);
					screen = LOADER;
					repaint();

				} else if (screen == LOADER) {
					sleep(4000);
					selectedOption = MEN_START;
					screen = MENU;
					repaint();

				} else if (screen == MENU) {
					repaint();

				} else if (screen == INIT) {
					repaint();
				} else if (screen == GAME) {
					if (!dialogShown && !locked) {
						update();
					}
					drawScreen(g);
					flushGraphics();
				}
			}
		}
	}

	abstract void update();

	/**
	 * Releases reach the subclass only on the game screen with no dialog shown.
	 */
	protected void keyReleased(int i) {
		this.getGameAction(i);
		this.getGraphics();
		if (screen == GAME && !dialogShown) {
			onKeyRelease(i);
		}
	}

	abstract void onKeyRelease(int i);

	/**
	 * Repeats follow the same rule as releases.
	 */
	protected void keyRepeated(int i) {
		this.getGameAction(i);
		this.getGraphics();
		if (screen == GAME && !dialogShown) {
			onKeyRepeat(i);
		}
	}

	abstract void onKeyRepeat(int i);
	/**
	 * Hit zones are squares 1.5 times the pause sprite height (or the back icon size) at screen
	 * corners and edges. Pause and quit zones are checked first; the switch then handles taps for
	 * the current screen, mostly by calling keyPressed with the matching key code.
	 */
	public void pointerPressed(int x, int y) {
		getGraphics();
		try {
			// During a hidden-app pause, the top-left corner resumes the game and the bottom-left
			// corner quits.
			if (dialogActive) {
				if (screen == GAME && (x >= 0) && (x) <= (3 * pauseSprite.getHeight() / 2)
					&& (y <= 3 * pauseSprite.getHeight() / 2) && dialogShown) {
					onConfirm();
					dialogShown = false;
					dialogOpen = false;
					dialogActive = false;
					repaint();
					return;
				}
				if ((x >= 0) && (x <= 3 * pauseSprite.getHeight() / 2)
					&& (y >= getHeight() - 3 * pauseSprite.getHeight() / 2)
					) {
					quitGame();
					repaint();
					return;
				}
			} else {
				// The bottom-right corner toggles the user pause in the game, showing sprite frame
				// 1 while paused and frame 0 after resuming.
				if (!dialogShown && !dialogOpen && screen == GAME && x > getWidth() - 3 * pauseSprite.getHeight() / 2
					&& y > getHeight() - 3 * pauseSprite.getHeight() / 2) {
					pauseSprite.setFrame(1);
					onPause();
					dialogOpen = true;
					dialogShown = true;
					stopSfx();
					stopMusic();
				} else {
					if (dialogOpen && x > getWidth() - 3 * pauseSprite.getHeight() / 2
						&& y > getHeight() - 3 * pauseSprite.getHeight() / 2 && screen == GAME) {
						pauseSprite.setFrame(0);
						dialogOpen = false;
						dialogShown = false;
						onConfirm();
					} else if ((x) < 3 * pauseSprite.getHeight() / 2 && (y > getHeight() - 3 * pauseSprite.getHeight() / 2)) {
						try {
							if (screen == GAME && !locked && !dialogShown) {
								if (screen == GAME) {
									if (!locked) {
										dialogShown = true;
									}
									onPause();
								}
								screen = MENU;
								repaint();
							}
						} catch (Exception ex) {
						}
					}
				}

				switch (screen) {
					case GAME :
						onPointer(x);
						break;
					case INIT :
						// Taps within 50 px either side of two thirds or one third of the width,
						// between a tenth and eight tenths of the height, pick a choice and
						// confirm it through keyPressed; e.g. width 320 gives bands 163 to 263 and
						// 56 to 156.
						if ((x <= 2 * getWidth() / 3 + 50)
							&& (x >= (2 * getWidth() / 3 - 50))
							&& (y >= getHeight() / 10) && (y <= 8 * getHeight() / 10)) {
							cursorIndex = 1;
							keyPressed(KEY_NUM5);
						} else if ((x <= (getWidth() / 3 + 50))
							&& (x >= ((getWidth() / 3 - 50)))
							&& (y >= getHeight() / 10) && (y <= 8 * getHeight() / 10)) {
							cursorIndex = 2;
							keyPressed(KEY_NUM5);
						}

						// The back zone acts through the pound key, then restores the first menu
						// entry.
						if ((x >= 0) && (x <= 3 * backIcon.getWidth() / 2)
							&& (y >= getHeight() - 3 * backIcon.getHeight() / 2)
							&& (y <= getHeight())) {
							keyPressed(KEY_POUND);
							selectedOption = MEN_START;
						}
						repaint();
						break;
					case HELP :
						// The left-middle zone scrolls forward as key 4 and the right-middle zone
						// scrolls back as key 6, matching where drawScrollArrows places the
						// arrows.
						if ((x) < 3 * pauseSprite.getWidth() / 2 && (y > getHeight() / 2 - 3 * pauseSprite.getHeight() / 2) && (y < getHeight() / 2 + 3 * pauseSprite.getHeight() / 2) && (scrollOffset < (lineCount - linesPerPage))) {
							keyPressed(KEY_NUM4);
						} else if ((x > getWidth() - 3 * pauseSprite.getWidth() / 2) && (x < getWidth()) && (y > getHeight() / 2 - 3 * pauseSprite.getHeight() / 2)
							&& (y < getHeight() / 2 + 3 * pauseSprite.getHeight() / 2)) {
							if ((linesPerPage * scrollOffset) > 0) {
								keyPressed(KEY_NUM6);
							}
						}
						if ((x >= 0) && (x <= 3 * backIcon.getWidth() / 2)
							&& (y >= getHeight() - 3 * backIcon.getHeight() / 2)
							&& (y <= getHeight())) {
							keyPressed(KEY_POUND);
							selectedOption = MEN_START;
						}
						repaint();
						break;
					case ABOUT :
						if ((x) < 3 * pauseSprite.getWidth() / 2 && (y > getHeight() / 2 - 3 * pauseSprite.getHeight() / 2) && (y < getHeight() / 2 + 3 * pauseSprite.getHeight() / 2) && (scrollOffset < (lineCount - linesPerPage))) {
							keyPressed(KEY_NUM4);
						} else if ((x > getWidth() - 3 * pauseSprite.getWidth() / 2) && (x < getWidth()) && (y > getHeight() / 2 - 3 * pauseSprite.getHeight() / 2)
							&& (y < getHeight() / 2 + 3 * pauseSprite.getHeight() / 2)) {
							if ((linesPerPage * scrollOffset) > 0) {
								keyPressed(KEY_NUM6);
							}
						}
						if ((x >= 0) && (x <= 3 * backIcon.getWidth() / 2)
							&& (y >= getHeight() - 3 * backIcon.getHeight() / 2)
							&& (y <= getHeight())) {
							keyPressed(KEY_POUND);
							selectedOption = MEN_START;
						}
						repaint();
						break;
					case OPTIONS :
						if ((x >= 0) && (x <= 3 * backIcon.getWidth() / 2)
							&& (y >= getHeight() - 3 * backIcon.getHeight() / 2)
							&& (y <= getHeight())) {
							keyPressed(KEY_POUND);
							selectedOption = MEN_START;
						}
						// A tap near the centre column in the top third lowers the volume (key 2);
						// one in the bottom third raises it (key 8).
						if ((x >= getWidth() / 2 - backIcon.getWidth())
							&& (x <= getWidth() / 2 + backIcon.getWidth())
							&& (y >= 0) && (y <= getHeight() / 3)) {
							keyPressed(KEY_NUM2);
						} else if ((x >= getWidth() / 2 - backIcon.getWidth())
							&& (x <= getWidth() / 2 + backIcon.getWidth())
							&& (y >= 2 * getHeight() / 3) && (y <= getHeight())) {
							keyPressed(KEY_NUM8);
						}
						repaint();
						break;

					case MENU :
						boolean missed = false;
						// Each entry owns a 25 px strip for y up to 122, measured from menuX. With
						// menuX 125, x 125 to 150 is start, 101 to 124 help, 76 to 100 options, 51
						// to 75 about, and 26 to 50 quit, so a tap at x 90 opens options.
						if ((y >= 0) && (y <= 122) && (x >= menuX)
							&& (x <= menuX + 25)) {
							selectedOption = MEN_START;
							missed = false;
						} else if ((y >= 0) && (y <= 122) && (x < menuX)
							&& (x > (menuX - 25))) {
							selectedOption = MEN_HELP;
							missed = false;
						} else if ((y >= 0) && (y < 122) && (x <= menuX - 1 * menuStep)
							&& (x > (menuX - 50))) {
							selectedOption = MEN_OPTIONS;
							missed = false;
						} else if ((y >= 0) && (y < 122) && (x <= menuX - 2 * menuStep)
							&& (x > (menuX - 75))) {
							selectedOption = MEN_ABOUT;
							missed = false;
						} else if ((y >= 0) && (y < 122) && (x <= menuX - 3 * menuStep)
							&& (x > (menuX - 100))) {
							selectedOption = MEN_QUIT;
							missed = false;
						} else {
							missed = true;
						}
						// Only a tap inside an entry zone changes screen. After a miss, the
						// stored selection is then left unused.
						if ((selectedOption > 0) && (selectedOption < MEN_QUIT + 1) && !missed) {
							screen = selectedOption;
							scrollOffset = 0;
						}
						// Entering the start screen clears the dialog state, as the key path does.
						if (screen == INIT) {
							resetDialogs();
						}
						repaint();
						break;

				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	abstract void onPointer(int x);
}
