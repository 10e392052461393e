/*
 * Drives the game headless in MicroEmulator with a fresh start before each test, then checks its
 * screens and state fields after synthetic key presses. Each test reaches its screen through
 * toMenu and play, which press keys straight into the game canvas. waitFor polls for about ten
 * seconds, so screen changes and timer ticks have time to settle before an assertion. The SMS
 * connection's static paid flag is shared across tests, and solve and moveTo read the live board
 * and cursor to choose their keys.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.cldc.sms.Connection;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet in MicroEmulator, headless, and plays each job with the phone's key codes.
 */
public class PuzzleTest {
	/**
	 * These negative codes are the game keys that keyPressed reads; the secret-sequence test mixes
	 * them with Canvas.KEY_STAR, KEY_POUND and KEY_NUM0.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
	Main main;
	PuzzleCanvas game;

	@Before
	public void start() {
		// The flag is static and outlives a test in the same JVM, so without this reset a test
		// that set paid would let the next test's purchase succeed.
		Connection.setPaid(false);
		// Keeps record stores in memory rather than in files, and loads Main with the system class
		// loader so that the Main and PuzzleCanvas classes this test reads are the ones the
		// emulator runs.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
		// A restart through initMIDlet creates another Main, so the restart test calls
		// Main.getInstance again instead of using this field.
		main = Main.getInstance();
		game = main.game;
	}

	Displayable shown() {
		return Display.getDisplay(main).getCurrent();
	}

	boolean shows(String title) {
		// Checking for null first makes shows return false, rather than throw, while no screen is
		// current during start-up.
		return shown() != null && title.equals(shown().getTitle());
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms, at most 200 times; the final assert evaluates the condition once
		// more, so a condition with side effects, such as toMenu's, runs one extra time.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	void press(int... keys) {
		for (int key : keys) {
			// Calls keyPressed on the test thread, so its state changes are visible as soon as
			// press returns; no keyReleased follows.
			game.keyPressed(key);
		}
	}

	/** Presses the host's left soft key, which carries a text screen's 返回 command. */
	void back() {
		// The text screens are not the game canvas, so press cannot reach them; the press goes
		// through the J2SE input method instead, the same path a host key takes.
		for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
			if ("SOFT1".equals(((SoftButton) button).getName())) {
				J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
				input.buttonPressed((J2SEButton) button, '\0');
				input.buttonReleased((J2SEButton) button, '\0');
			}
		}
	}

	/** A key on the splash, no sound, and select skips the walls. */
	void toMenu() throws InterruptedException {
		waitFor(() -> {
			// Pressing select on every poll skips the splash as soon as it becomes current; the
			// loop ends when the game canvas, still on the sound prompt, is shown.
			if (shown() instanceof SplashCanvas) {
				((SplashCanvas) shown()).keyPressed(SELECT);
			}
			return shown() == game;
		});
		// SOFT_RIGHT declines sound, so musicPlayer stays null, and the menu index stays on the
		// first item, which play expects.
		press(SOFT_RIGHT, SELECT);
	}

	/** From the menu on 开始: level select, the given moves, select, and the countdown. */
	void play(int... moves) throws InterruptedException {
		// This select must land on the first menu item to open level select; the moves then place
		// the cursor and the second select picks that level.
		press(SELECT);
		press(moves);
		press(SELECT);
		// Returns once the countdown is over and subState is 200, the value the tests see while
		// swaps are allowed.
		waitFor(() -> game.subState == 200);
	}

	int outOfPlace() {
		int count = 0;
		for (int i = 0; i < game.cols * game.rows; i++) {
			// The board is in order when each row-major cell i holds i; for example, on a 4-column
			// board, cell (1,2) must hold 6.
			if (game.board[i / game.cols][i % game.cols] != i) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Moves along the column first, then the row, reading the cursor again after each key; on a
	 * 4-column board, cell 9 is column 1, row 2.
	 */
	void moveTo(int cell) {
		while (game.cursorCol != cell % game.cols) {
			press(game.cursorCol < cell % game.cols ? RIGHT : LEFT);
		}
		while (game.cursorRow != cell / game.cols) {
			press(game.cursorRow < cell / game.cols ? DOWN : UP);
		}
	}

	/** Puts the board in order by select, move, select. */
	void solve() {
		// Works like a selection sort: value i is swapped into cell i, so earlier cells stay
		// fixed, and the loop stops once the final swap moves subState off 200.
		for (int i = 0; i < game.cols * game.rows && game.subState == 200; i++) {
			int at = 0;
			// The search can start at 0 because every smaller value is already in place, so value
			// i can only be found at or after cell i.
			while (game.board[at / game.cols][at % game.cols] != i) {
				at++;
			}
			if (at != i) {
				moveTo(at);
				press(SELECT);
				moveTo(i);
				press(SELECT);
			}
		}
	}

	@Test
	public void startShowsSplashThenSoundPrompt() throws Exception {
		waitFor(() -> shown() instanceof SplashCanvas);
		long shownAt = System.currentTimeMillis();
		waitFor(() -> shown() == game);
		// Timing starts when the splash is first seen, so this checks a lower bound on how long
		// the splash stays up.
		assertTrue(System.currentTimeMillis() - shownAt > 1000);
		assertEquals(-100, game.screenState);
	}

	@Test
	public void splashInterruptedBeforeTheLogoEndsGoesOnWhenShownAgain() throws Exception {
		Throwable[] thrown = new Throwable[1];
		// Records exceptions from any thread, such as the splash's own, because those would not
		// fail the test by themselves.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		waitFor(() -> shown() instanceof SplashCanvas);
		Displayable splash = shown();
		Form call = new Form("call");
		Display.getDisplay(main).setCurrent(call);
		// Keeps another screen current for three seconds; the splash must not switch to the game
		// while it is hidden.
		Thread.sleep(3000);
		assertSame(call, shown());
		Display.getDisplay(main).setCurrent(splash);
		waitFor(() -> shown() == game);
		// Lets the resumed splash keep running before the handler is removed.
		Thread.sleep(1500);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(thrown[0]);
	}

	@Test
	public void soundPromptYesStartsMusicAndGoesToMenu() throws Exception {
		waitFor(() -> shown() == game);
		press(SOFT_LEFT);
		assertEquals(Player.STARTED, game.musicPlayer.getState());
		assertEquals(0, game.screenState);
	}

	@Test
	public void menuWallsSlideAndSelectRunsHighlightedItem() throws Exception {
		waitFor(() -> shown() == game);
		press(SOFT_RIGHT);
		assertNull(game.musicPlayer);
		assertEquals(0, game.menuStage);
		waitFor(() -> game.menuStage == 1);
		press(SELECT);
		assertEquals(2, game.menuStage);
		// UP at item 0 does not wrap, and six DOWNs stop at 4, so the menu has items 0 to 4; three
		// UPs then reach 1, the help item.
		press(UP, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(4, game.menuIndex);
		press(UP, UP, UP, SELECT);
		waitFor(() -> shows("帮助"));
	}

	@Test
	public void helpAndAboutGoBackToMenu() throws Exception {
		toMenu();
		press(DOWN, SELECT);
		waitFor(() -> shows("帮助"));
		back();
		waitFor(() -> shown() == game);
		// Back leaves the index on help, so one DOWN reaches about.
		press(DOWN, SELECT);
		waitFor(() -> shows("关于"));
		back();
		waitFor(() -> shown() == game);
		assertEquals(0, game.screenState);
	}

	@Test
	public void soundTogglesFromMenuAndPausePanel() throws Exception {
		toMenu();
		// Item 3 toggles sound; each select flips the music on, then off.
		press(DOWN, DOWN, DOWN, SELECT);
		assertEquals(Player.STARTED, game.musicPlayer.getState());
		press(SELECT);
		assertNull(game.musicPlayer);
		// Returns to item 0, because play starts with select on the highlighted item.
		press(UP, UP, UP);
		play();
		// SOFT_LEFT opens the pause panel, whose second entry toggles sound the same way.
		press(SOFT_LEFT, DOWN, SELECT);
		assertEquals(Player.STARTED, game.musicPlayer.getState());
		press(SELECT);
		assertNull(game.musicPlayer);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		toMenu();
		press(DOWN, DOWN, DOWN, DOWN, SELECT);
		assertNotSame(main, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void levelSelectMovesCursorAndGoesBack() throws Exception {
		toMenu();
		press(SELECT);
		assertEquals(100, game.screenState);
		// LEFT and UP at the origin do nothing, four RIGHTs stop at column 3 and two DOWNs stop at
		// row 1, so the grid is four columns by two rows.
		press(LEFT, UP, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN);
		assertEquals(3, game.cursorCol);
		assertEquals(1, game.cursorRow);
		assertTrue(game.records.isUnlocked(0) && game.records.isUnlocked(4));
		assertFalse(game.records.isUnlocked(7));
		press(SOFT_RIGHT);
		assertEquals(0, game.screenState);
		assertEquals(2, game.menuStage);
	}

	@Test
	public void buyingSendsSmsAndUnlocksOnlyWhenPaid() throws Exception {
		toMenu();
		// Level 1 is locked, so selecting it opens the purchase with buyLevel 1.
		press(SELECT, RIGHT, SELECT);
		assertEquals(1, game.buyLevel);
		press(SOFT_LEFT);
		// The first send throws while unpaid, so the level stays locked.
		waitFor(() -> "发送短信失败".equals(game.purchaseResult));
		assertFalse(game.records.isUnlocked(1));
		Connection.setPaid(true);
		press(SOFT_LEFT);
		waitFor(() -> "成功购买".equals(game.purchaseResult));
		assertEquals("sms://1066555000", Connection.sentAddress);
		assertEquals("TJ-000-0-7-DEFAULT-1", Connection.sentText);
		assertTrue(game.records.isUnlocked(1));
		press(SOFT_RIGHT);
		assertEquals(0, game.buyLevel);
	}

	@Test
	public void playingCountsDownThenSwapsUntilInOrder() throws Exception {
		toMenu();
		press(SELECT, SELECT);
		assertEquals(100, game.subState);
		assertTrue(game.readyCountdown > 0);
		waitFor(() -> game.subState == 200);
		assertEquals(4, game.cols);
		int first = game.board[0][0], second = game.board[0][1];
		// Select, right, select swaps the first two cells of the top row.
		press(SELECT, RIGHT, SELECT);
		assertEquals(second, game.board[0][0]);
		assertEquals(first, game.board[0][1]);
		solve();
		assertEquals(300, game.subState);
		assertTrue(game.solved);
	}

	@Test
	public void pausePanelStopsTimerResumesAndGoesBack() throws Exception {
		toMenu();
		play();
		press(SOFT_LEFT);
		// Sleeps before sampling so any tick already under way finishes; the unchanged second
		// sample then shows that the timer is stopped.
		Thread.sleep(100);
		long time = game.elapsedMillis;
		Thread.sleep(300);
		assertEquals(time, game.elapsedMillis);
		press(SELECT);
		waitFor(() -> game.elapsedMillis > time);
		// The fourth entry of the pause panel returns to level select.
		press(SOFT_LEFT, DOWN, DOWN, DOWN, SELECT);
		assertEquals(100, game.screenState);
	}

	@Test
	public void bestTimeIsSignedAndSavedOtherTimesAreNot() throws Exception {
		toMenu();
		play();
		waitFor(() -> game.elapsedMillis > 0);
		solve();
		assertTrue(game.bestScore);
		// Down: A to B. Up: A to '.', '.' to Z. Down: Z to '.', '.' to A.
		press(DOWN, RIGHT, UP, UP, SELECT, UP, UP, DOWN, DOWN);
		press(SOFT_LEFT);
		assertEquals("BZA", game.records.names[0]);
		assertEquals(game.elapsedMillis, game.records.times[0]);
		long best = game.elapsedMillis;
		// Leaves the result and returns to the menu, with slot 0 holding best.
		press(SOFT_LEFT, SELECT);
		assertEquals(0, game.screenState);
		play();
		// The second run is kept slower than best, so bestScore is false and the stored time must
		// not change.
		waitFor(() -> game.elapsedMillis > best);
		solve();
		assertFalse(game.bestScore);
		press(SOFT_LEFT, SOFT_LEFT);
		assertEquals(0, game.screenState);
		assertEquals(best, game.records.times[0]);
	}

	@Test
	public void recordsAndUnlocksAreReadBackAtNextStart() throws Exception {
		toMenu();
		play();
		waitFor(() -> game.elapsedMillis > 0);
		solve();
		// One DOWN turns the default AAA into BAA before saving.
		press(DOWN, SOFT_LEFT, SOFT_LEFT);
		long time = game.records.times[0];
		Connection.setPaid(true);
		press(SELECT, SELECT, RIGHT, SELECT, SOFT_LEFT);
		waitFor(() -> game.records.isUnlocked(1));
		// Ends on the exit item, as in exitEndsTheMidlet, before initMIDlet starts a new Main that
		// must read the records back from the memory store.
		press(SOFT_RIGHT, SOFT_RIGHT, DOWN, DOWN, DOWN, DOWN, SELECT);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		assertNotSame(main, Main.getInstance());
		SaveData records = Main.getInstance().game.records;
		assertEquals("BAA", records.names[0]);
		assertEquals(time, records.times[0]);
		assertTrue(records.isUnlocked(1));
	}

	@Test
	public void secretSequenceShowsCreditsAndTogglesCheatKeys() throws Exception {
		toMenu();
		press(UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT, Canvas.KEY_STAR, Canvas.KEY_POUND);
		waitFor(() -> shows("制作群"));
		assertTrue(game.cheatMode);
		back();
		waitFor(() -> shown() == game);
		// The sequence left the menu index on 2, so two UPs return it to 0 for play.
		press(UP, UP);
		play();
		press(Canvas.KEY_NUM0);
		assertEquals(0, outOfPlace());
		press(Canvas.KEY_STAR);
		assertTrue(outOfPlace() <= 2);
		press(Canvas.KEY_POUND);
		assertEquals(100, game.subState);
	}

	@Test
	public void hostPauseStopsGameLoopAndResumeShowsLastScreen() throws Exception {
		toMenu();
		MIDletBridge.getMIDletAccess(main).pauseApp();
		Thread.sleep(100);
		int tick = game.tick;
		Thread.sleep(300);
		assertEquals(tick, game.tick);
		MIDletBridge.getMIDletAccess(main).startApp();
		// Waits before sampling so that the resumed loop counts up from a settled value.
		Thread.sleep(300);
		int resumed = game.tick;
		waitFor(() -> game.tick > resumed);
		assertSame(game, shown());
	}

	@Test
	public void newRecordRuleAndTimeFormat() {
		SaveData records = game.records;
		// A missing record has time 0, and any time counts as new against it.
		assertTrue(records.isNewRecord(0, 99000));
		records.times[0] = 5000;
		assertTrue(records.isNewRecord(0, 4999));
		// An equal time is not a new record; only a strictly smaller one is.
		assertFalse(records.isNewRecord(0, 5000));
		assertFalse(records.isNewRecord(0, 5001));
		// 3725999 ms truncates to 3725 s, which is 1 h, 2 min and 5 s.
		assertEquals("01:02:05", records.formatTime(3725999));
		assertEquals("00:00:00", records.formatTime(0));
	}

	@Test
	public void damagedRecordIsRebuiltWithDefaults() throws Exception {
		game.records.updateRecord(0, 5000, "XYZ");
		RecordStore store = RecordStore.openRecordStore("gongjig", false);
		// Overwrites the saved record with a single byte, too short to parse.
		store.setRecord(1, new byte[] { 1 }, 0, 1);
		store.closeRecordStore();
		SaveData rebuilt = new SaveData();
		assertEquals("AAA", rebuilt.names[0]);
		assertEquals(0, rebuilt.times[0]);
		assertTrue(rebuilt.isUnlocked(0));
		// SaveData writes a full-length default record back in place of the short one.
		assertEquals(8 * 13 + 8, RecordStore.openRecordStore("gongjig", false).getRecord(1).length);
	}

	@Test
	public void storeThatCannotOpenLeavesDefaultsAndKeepsTimesInMemory() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new FileRecordStoreManager() {
			public RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
				// Every open throws, so SaveData must run without any store.
				throw new RecordStoreFullException();
			}
		});
		SaveData records = new SaveData();
		assertEquals("AAA", records.names[0]);
		assertTrue(records.isUnlocked(4));
		records.updateRecord(0, 5000, "XYZ");
		// The time text is still updated in memory even though nothing can be saved.
		assertEquals("00:00:05", records.timeTexts[0]);
	}

	@Test
	public void bigLevelShufflesDuringCountdownThenKeepsCursorOnBoard() throws Exception {
		toMenu();
		// From column 0, DOWN moves to row 1, which is level 4, a 6-column board.
		press(SELECT, DOWN, SELECT);
		assertEquals(6, game.cols);
		// The board starts in order; the shuffle happens later, during the countdown.
		assertEquals(0, outOfPlace());
		waitFor(() -> game.readyCountdown == 0 && game.startCountdown < 50);
		assertEquals(100, game.subState);
		waitFor(() -> game.subState == 200);
		assertEquals(0, game.startCountdown);
		assertTrue(outOfPlace() > 0);
		int[] row = game.board[0].clone();
		// Selecting the same cell twice ends the selection and leaves the row unchanged.
		press(SELECT, SELECT);
		assertFalse(game.selecting);
		assertArrayEquals(row, game.board[0]);
		// The cursor is clamped at column 5 and row 5 on the 6 by 6 board.
		press(LEFT, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(5, game.cursorCol);
		assertEquals(5, game.cursorRow);
	}
}
