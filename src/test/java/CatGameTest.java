/*
 * Boots the MIDlet headless in MicroEmulator on a 240 by 320 screen, records each screen the game
 * passes through on its way to the menu, then drives that one shared CatGame by calling keyPressed
 * and pointerPressed directly and reading its fields, private ones by reflection. The tests run in
 * name order because each depends on the game's state and on the "BestScore" store that play
 * rewrites. The key codes are the MIDP number keys: 52 is 4, 54 is 6, 53 is 5, 35 is #, 42 is *,
 * and 49 to 51 are 1 to 3. The last two tests check SaveData and BitmapFont on their own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator, in-process, and drives the CatGame that EMidlet shows
 * as a user would. Each test leaves it on the menu; the quit test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatGameTest {

	static final int MENU = 9, INIT = 1, HELP = 2, OPTIONS = 3, ABOUT = 4, GAME = 12;
	static CatGame game;
	/**
	 * Filled in first-seen order by polling every 20 ms, so a screen shown for less than one poll
	 * could be missed.
	 */
	static List<Integer> startScreens = new ArrayList<Integer>();

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "EMidlet"});
		// Polls for up to 20 seconds until the display's current item is the CatGame canvas.
		waitFor(20, () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof CatGame);
		game = (CatGame) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		waitFor(20, () -> {
			if (!startScreens.contains(game.screen)) {
				startScreens.add(game.screen);
			}
			return game.screen == MENU;
		});
		Thread.sleep(300);
	}

	@Test
	public void t01StartShowsLogoLoaderThenMenuWithMusic() {
		assertEquals(Arrays.asList(8, 10, MENU), startScreens);
		assertEquals("Start", MainCanvas.strings[0]);
		assertNotNull(MainCanvas.strings[19]);
		assertEquals(Player.STARTED, game.music.getState());
	}

	@Test
	public void t02MenuKeysWrapAndOpen() throws Exception {
		select(1);
		// Key 4 moves the menu selection forward: from entry 1 to 2.
		key(52);
		assertEquals(2, game.selectedOption);
		// Key 6 moves it back and wraps, so two presses from 2 give 1 and then 5; key 4 on 5 wraps
		// to 1, which shows the menu has five entries.
		key(54);
		key(54);
		assertEquals(5, game.selectedOption);
		key(52);
		assertEquals(1, game.selectedOption);
		select(4);
		key(53);
		assertEquals(ABOUT, game.screen);
		key(35);
		// A tap at that point on the menu opens Help.
		game.pointerPressed(110, 60);
		assertEquals(HELP, game.screen);
		key(35);
		assertEquals(MENU, game.screen);
	}

	@Test
	public void t03LanesScreenStartsTwoOrThreeLanes() throws Exception {
		int[] chosen = new int[3];
		// Zero means no key is pressed, so the first round keeps the lanes screen's default count.
		int[] keys = {0, 52, 54};
		for (int i = 0; i < 3; i++) {
			select(1);
			key(53);
			assertEquals(INIT, game.screen);
			if (keys[i] != 0) {
				key(keys[i]);
			}
			key(53);
			assertEquals(GAME, game.screen);
			chosen[i] = game.chosenOption;
			int cats = 0;
			// The number of non-null cats must match the lane count that was chosen.
			for (Object cat : (Object[]) field("players")) {
				cats += cat == null ? 0 : 1;
			}
			assertEquals(chosen[i], cats);
			key(35);
		}
		// A sum of 5 shows that key 4 switches between two lanes and three; chosen[2] shows that
		// key 6 leaves the default unchanged.
		assertEquals(5, chosen[0] + chosen[1]);
		assertEquals(chosen[0], chosen[2]);
		select(1);
		key(53);
		key(35);
		assertEquals(MENU, game.screen);
	}

	@Test
	public void t04OptionsVolumeAndSoundOff() throws Exception {
		// Six presses of key 2 take the volume from any level in 0 to 5 down to 0, which also
		// turns sound off.
		stepVolume(50);
		assertEquals(0, game.volumeLevel);
		assertFalse(game.soundOn);
		play(2, "4", "0");
		// Pausing and then resuming must not start the music while sound is off.
		key(42);
		key(42);
		Thread.sleep(300);
		assertEquals(Player.PREFETCHED, game.music.getState());
		loseGame();
		assertNotEquals(Player.STARTED, game.sfx.getState());
		key(35);
		stepVolume(56);
		assertEquals(5, game.volumeLevel);
		assertTrue(game.soundOn);
	}

	/**
	 * MicroEmulator closes a MIDI player that plays to its end without a loop, so the die sound
	 * plays once a run: this is the first loss with sound on.
	 */
	@Test
	public void t05DieSoundPlaysOnLoss() throws Exception {
		play(2, "4", "0");
		loseGame();
		assertEquals(Player.STARTED, game.sfx.getState());
		key(35);
	}

	@Test
	public void t06PlayCatchStrikeAndLoss() throws Exception {
		play(3, "4", "0");
		waitFor(5, () -> visibleEnemy() != null);
		Sprite enemy = visibleEnemy();
		int y = enemy.getY();
		// Waiting for a drop of more than 8 pixels in y shows that enemies move up the screen.
		waitFor(5, () -> enemy.getY() < y - 8);
		strikeCaughtCat(false);
		key(35);
		play(2, "4", "0");
		loseGame();
		boolean dead = false;
		for (Object cat : (Object[]) field("players")) {
			// A dead cat shows frame 1 of a two-frame sequence.
			dead |= cat != null && ((Sprite) cat).getFrameSequenceLength() == 2 && ((Sprite) cat).getFrame() == 1;
		}
		assertTrue(dead);
		// Key 1 is ignored while the game is locked after a loss; key 5 starts a new game.
		key(49);
		assertTrue(game.locked);
		key(53);
		assertFalse(game.locked);
		assertEquals(Boolean.TRUE, field("playing"));
		key(35);
	}

	@Test
	public void t07BestScoreKeptAfterLoss() throws Exception {
		// Sets the 2-lane best to 0 and the 3-lane best to 7; four strikes give a score of 4.
		play(2, "0", "7");
		for (int i = 0; i < 4; i++) {
			strikeCaughtCat(true);
		}
		loseGame();
		assertEquals(Arrays.asList("4", "7"), storedBest());
		// The second game ends at 0, and since that is below 4 the stored best stays the same.
		key(53);
		loseGame();
		assertEquals(Arrays.asList("4", "7"), storedBest());
		key(35);
		select(1);
		key(53);
		// The lanes screen loads both bests from the store.
		assertEquals(4, game.score1);
		assertEquals(7, game.score2);
		key(35);
	}

	@Test
	public void t08PauseResumeLeaveAndHidden() throws Exception {
		play(2, "0", "0");
		waitFor(3, () -> game.music.getState() == Player.STARTED);
		key(42);
		assertTrue(game.dialogShown);
		// Pausing stops the timer and the music, so frameCounter stays the same while the test
		// sleeps.
		assertNull(game.timer);
		assertEquals(Player.PREFETCHED, game.music.getState());
		int frames = game.frameCounter;
		Thread.sleep(300);
		assertEquals(frames, game.frameCounter);
		key(42);
		waitFor(3, () -> game.frameCounter > frames + 2 && game.music.getState() == Player.STARTED);
		// Hiding the canvas brings up the pause dialog as well; key * then dismisses it and frames
		// start to advance again.
		game.hideNotify();
		assertTrue(game.dialogActive);
		assertNull(game.timer);
		key(42);
		assertFalse(game.dialogShown);
		int resumed = game.frameCounter;
		waitFor(3, () -> game.frameCounter > resumed + 2);
		key(35);
		assertEquals(MENU, game.screen);
	}

	@Test
	public void t09HelpAndAboutWrapAndScroll() throws Exception {
		select(2);
		key(53);
		int lines = (Integer) field("lineCount");
		int page = (Integer) field("linesPerPage");
		assertTrue(lines > page && page > 0);
		// Key 6 at the top cannot scroll above 0; key 4 scrolls down.
		key(54);
		assertEquals(0, field("scrollOffset"));
		for (int i = 0; i < lines; i++) {
			key(52);
		}
		// However many times key 4 is pressed, the offset stops where the last page begins.
		assertEquals(lines - page, field("scrollOffset"));
		key(54);
		assertEquals(lines - page - 1, field("scrollOffset"));
		key(35);
		assertEquals(MENU, game.screen);
		select(4);
		key(53);
		assertEquals(ABOUT, game.screen);
		assertTrue((Integer) field("lineCount") > 1);
		key(35);
		assertEquals(MENU, game.screen);
	}

	@Test
	public void t10QuitEndsTheMidlet() throws Exception {
		select(5);
		key(53);
		waitFor(5, () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != game);
		// Quitting clears the running flag and the game stops being the current display.
		assertEquals(Boolean.FALSE, field("running"));
	}

	@Test
	public void saveDataKeepsRecordsInOrderUntilDeleted() {
		SaveData data = new SaveData();
		data.open("TestStore");
		data.append("12");
		data.append("3");
		data.close();
		data.open("TestStore");
		assertEquals(Arrays.asList("12", "3"), data.readAll());
		data.close();
		// Deleting the store and opening it again leaves it empty; the second delete removes the
		// test store.
		data.deleteRecord("TestStore");
		data.open("TestStore");
		assertTrue(data.readAll().isEmpty());
		data.close();
		data.deleteRecord("TestStore");
	}

	@Test
	public void bitmapFontPlacesTextByAnchorAndSkipsSpaces() {
		// Two cells, each 2 pixels wide and 3 tall: red for A on top, blue for B below.
		int[] cells = new int[2 * 6];
		Arrays.fill(cells, 0, 6, 0xFFFF0000);
		Arrays.fill(cells, 6, 12, 0xFF0000FF);
		BitmapFont font = new BitmapFont(Image.createRGBImage(cells, 2, 6, false), "AB", 1);
		// Each row holds the anchor, x, y and the expected top-left corner. "A B" is 3*(3+1)-1 =
		// 11 pixels tall, so centring at (10,10) gives (10-1, 10-5) = (9,5); top right at (20,0)
		// gives (18,0); bottom left at (0,20) gives (0,9).
		int[][] anchors = {{Graphics.HCENTER | Graphics.VCENTER, 10, 10, 9, 5},
				{Graphics.TOP | Graphics.RIGHT, 20, 0, 18, 0}, {Graphics.BOTTOM | Graphics.LEFT, 0, 20, 0, 9}};
		for (int[] a : anchors) {
			Image image = Image.createImage(20, 20);
			font.drawString(image.getGraphics(), "A B", a[1], a[2], a[0]);
			int[] column = new int[11];
			image.getRGB(column, 0, 1, a[3], a[4], 1, 11);
			// Row 0 is A's red; rows 3 and 4 are the gap and the blank space, left as the mutable
			// image's white; rows 8 to 10 are B, which starts at 2*(3+1).
			assertEquals(0xFF0000, column[0] & 0xFFFFFF);
			assertEquals(0xFFFFFF, column[3] & 0xFFFFFF);
			assertEquals(0xFFFFFF, column[4] & 0xFFFFFF);
			assertEquals(0x0000FF, column[8] & 0xFFFFFF);
			assertEquals(0x0000FF, column[10] & 0xFFFFFF);
		}
	}

	static void key(int code) throws InterruptedException {
		game.keyPressed(code);
		// The pause gives the game's thread time to act on the key before anything is checked.
		Thread.sleep(150);
	}

	static void select(int entry) throws InterruptedException {
		// Six presses of key 4 are enough to reach any of the five entries.
		for (int i = 0; i < 6 && game.selectedOption != entry; i++) {
			key(52);
		}
		assertEquals(entry, game.selectedOption);
	}

	/** Opens Options, presses the volume key six times and goes back to the menu. */
	static void stepVolume(int code) throws InterruptedException {
		select(3);
		key(53);
		assertEquals(OPTIONS, game.screen);
		for (int i = 0; i < 6; i++) {
			key(code);
		}
		key(35);
	}

	/** Stores the best scores, then starts a game of the given lanes from the lanes screen. */
	static void play(int lanes, String best2, String best3) throws Exception {
		// The store is deleted before writing, so record 1 is always the 2-lane best and record 2
		// the 3-lane best.
		game.data.deleteRecord("BestScore");
		game.data.open("BestScore");
		game.data.append(best2);
		game.data.append(best3);
		game.data.close();
		select(1);
		key(53);
		// On the 240-pixel-wide lanes screen, a tap at x 160 picks two lanes and a tap at 80 picks
		// three.
		game.pointerPressed(lanes == 2 ? 160 : 80, 160);
		Thread.sleep(150);
		assertEquals(GAME, game.screen);
		assertEquals(lanes, game.chosenOption);
	}

	/** Waits for an enemy to catch a cat, then strikes in its lane by key or tap and sees the point scored. */
	static void strikeCaughtCat(boolean tap) throws Exception {
		waitFor(15, () -> game.caught);
		int score = (Integer) field("score");
		int lane = (Integer) field("caughtLane");
		if (tap) {
			// Taps the middle of the lane: for lane 1 of 3 that is 1*240/3+40 = 120.
			game.pointerPressed(lane * 240 / game.chosenOption + 40, 160);
		} else {
			// Lanes map to keys 1, 2 and 3, except that with two lanes, lane 1 uses key 3.
			game.keyPressed(lane == 0 ? 49 : lane == 1 && game.chosenOption == 3 ? 50 : 51);
		}
		waitFor(2, () -> (Integer) field("score") == score + 1 && !game.caught);
	}

	static void loseGame() throws Exception {
		waitFor(15, () -> game.locked);
	}

	static List<Object> storedBest() {
		game.data.open("BestScore");
		Vector best = game.data.readAll();
		game.data.close();
		return new ArrayList<Object>(best);
	}

	static Sprite visibleEnemy() throws Exception {
		for (Object enemy : (Object[]) field("enemies")) {
			if (enemy != null && ((Sprite) enemy).isVisible()) {
				return (Sprite) enemy;
			}
		}
		return null;
	}

	static Object field(String name) throws Exception {
		Class<?> type = CatGame.class;
		while (true) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(game);
			} catch (NoSuchFieldException e) {
				// When the field is not declared on this class, the search moves up to the
				// superclass.
				type = type.getSuperclass();
			}
		}
	}

	static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			// The condition is checked before the deadline, so one that is already true passes at
			// once; otherwise it is polled every 20 ms until it is true or the time runs out.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
