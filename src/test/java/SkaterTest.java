/*
 * Plays Skater end to end inside MicroEmulator's headless host. Each test starts the MIDlet in
 * startSkater, presses keys through the host's display access, then polls the canvas's private
 * fields with await until the expected value shows or fifteen seconds pass. The get, set and state
 * helpers all read the one canvas object found at start-up, so they only work once startSkater has
 * returned. stopSkater halts the game after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * The game's jobs, played as the phone does: MicroEmulator's headless host starts Skater with its
 * own MIDlet class loader, and keys go in through the host. The game's classes belong to that
 * loader, so their fields are read by reflection.
 */
public class SkaterTest {
	/**
	 * Values of the canvas's state field, compared through state().
	 */
	static final int TITLE = 4, PLAYING = 1, GAME_OVER = 2, RUNNING = 3, CREDITS = -1;
	/**
	 * Values of currentAction that the tests wait for; a trick's action is whatever pendingTrick
	 * holds.
	 */
	static final int BLINK = -1, SLIDE = -2, TUMBLE = -4;

	/**
	 * The displayable the MIDlet shows first, stored by startSkater's wait loop as a side effect
	 * of its condition.
	 */
	Object canvas;

	@Before
	public void startSkater() throws Exception {
		// Set before Headless.main, so the host's AWT parts start without a screen.
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "Skater" });
		// getCurrent stays null until the MIDlet has set its display, so this polls rather than
		// reading once.
		await("the game's canvas", () -> (canvas = MIDletBridge.getMIDletAccess().getDisplayAccess()
				.getCurrent()) != null);
		await("the title", () -> state() == TITLE);
	}

	@After
	public void stopSkater() throws Exception {
		set("stopped", Boolean.TRUE);
		set("paused", Boolean.FALSE);
		// After the credits, or after thePhonePausesResumesThenClosesTheGame, the host is already
		// back on its Launcher, so the game is not destroyed a second time.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher))
			MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	@Test
	public void startLoadsEveryResourceAndShowsTheTitle() throws Exception {
		// Every loaded resource must be non-null: three tricks, each with an animation, and three
		// obstacles.
		Object[] tricks = (Object[]) get("tricks");
		assertEquals(3, tricks.length);
		for (Object trick : tricks)
			assertNotNull(field(trick, "animation"));
		for (String name : new String[] { "blinkAnim", "slideAnim", "accelAnim", "tumbleAnim",
				"keyHint", "background", "obstacles", "player", "loseSound" })
			assertNotNull(name, get(name));
		assertEquals(3, Array.getLength(get("obstacles")));
	}

	@Test
	public void rightSoftKeyFlipsTheSoundOnTheTitle() throws Exception {
		// Sound starts on, and each right soft key press (-7) flips it without leaving the title.
		assertEquals(Boolean.TRUE, get("soundOn"));
		press(-7);
		await("sound off", () -> get("soundOn") == Boolean.FALSE);
		press(-7);
		await("sound on", () -> get("soundOn") == Boolean.TRUE);
		assertEquals(TITLE, state());
	}

	@Test
	public void aKeyOnTheTitleStartsLevelOne() throws Exception {
		press(Canvas.KEY_NUM2);
		await("a run", () -> state() == PLAYING);
		assertEquals(1, get("level"));
		assertEquals(BLINK, get("currentAction"));
		assertEquals(0, get("score"));
		// The sleep gives a running clock time to tick; timeLeft still reads 999, so it has not
		// started.
		Thread.sleep(200);
		// The clock waits for the first '5'.
		assertEquals(999, get("timeLeft"));
	}

	@Test
	public void fiveSetsOffAndEachPressWhileSlidingGoesFasterUpToSix() throws Exception {
		// The speed starts at 4 and each -5 press made while sliding adds one, to at most 6: the
		// presses give 5, 6, then 6 again.
		startRun();
		assertEquals(4, get("speed"));
		for (int expected : new int[] { 5, 6, 6 }) {
			await("sliding", () -> get("currentAction").equals(SLIDE));
			press(-5);
			await("speed " + expected, () -> get("speed").equals(expected));
		}
		int time = (Integer) get("timeLeft");
		Thread.sleep(200);
		assertTrue((Integer) get("timeLeft") < time);
	}

	@Test
	public void enteringTheOfferedKeysDoesTheTrick() throws Exception {
		startRun();
		// Phase 3 is the point at which keySequence holds the keys to enter.
		await("the keys offered", () -> get("phase").equals(3));
		byte[] keys = (byte[]) get("keySequence");
		// The first obstacle is the trash can, whose only trick takes four keys.
		assertEquals(4, keys.length);
		press(digit(keys[0]));
		await("one key entered", () -> get("keyIndex").equals(1));
		// This picks a key that differs from keys[1], so the second entry is wrong and keyIndex
		// falls back to 0.
		press(digit(keys[1] == 'U' ? 'D' : 'U'));
		await("back to the first key", () -> get("keyIndex").equals(0));
		// The keys are entered again as arrow codes, so both digits and arrows count as entries.
		for (byte key : keys)
			press(arrow(key));
		await("all keys entered", () -> get("keyIndex").equals(keys.length));
		await("the trick", () -> get("phase").equals(1));
		assertEquals(get("pendingTrick"), get("currentAction"));
		// The points come before the slide that follows the trick.
		await("sliding on", () -> get("currentAction").equals(SLIDE));
		assertEquals(20, get("score"));
		assertEquals(20, get("bonus"));
	}

	@Test
	public void reachingTheObstacleWithoutTheKeysIsACrash() throws Exception {
		// The first obstacle is kept, to show later that the crash replaced it with a new object.
		Object first = Array.get(get("obstacles"), 0);
		startRun();
		await("the crash", () -> get("currentAction").equals(TUMBLE));
		assertEquals(0, get("speed"));
		// The obstacle is recycled after the skater blinks again, and then the phase goes back to 0.
		await("the next obstacle", () -> get("currentAction").equals(BLINK) && get("phase").equals(0));
		Object next = Array.get(get("obstacles"), 0);
		assertNotSame(first, next);
		// The new obstacle is placed ahead of the distance already covered.
		assertTrue((Integer) call(next, "getX") > (Integer) get("distance"));
	}

	@Test
	public void theClockEndsTheLevelThenTheGameAndAKeyStartsAgain() throws Exception {
		startRun();
		// Level 1 needs a bonus of 60.
		set("bonus", 60);
		set("timeLeft", 1);
		// The new level's seconds become ticks just after the level goes up.
		await("level 2", () -> get("level").equals(2) && (Integer) get("timeLeft") > 990);
		assertEquals(0, get("bonus"));
		// Level 2 needs 90.
		set("bonus", 89);
		set("timeLeft", 1);
		await("game over", () -> state() == GAME_OVER && get("stopped") == Boolean.TRUE);
		// On the game-over screen the left soft key starts a fresh run from level 1.
		press(-6);
		await("a new run", () -> state() == PLAYING);
		assertEquals(1, get("level"));
	}

	@Test
	public void softKeysAndPoundPauseAndResumeAndLeftSoftKeyLeavesToTheTitle() throws Exception {
		startRun();
		// The first press pauses. The distance then stays put for 300 ms, and # resumes the run.
		press(-7);
		await("paused", () -> get("paused") == Boolean.TRUE);
		int distance = (Integer) get("distance");
		Thread.sleep(300);
		assertEquals(distance, get("distance"));
		press(Canvas.KEY_POUND);
		await("running again", () -> (Integer) get("distance") > distance);
		press(-6);
		await("paused", () -> get("paused") == Boolean.TRUE);
		// A second left soft key press while paused stops the run and returns to the title.
		press(-6);
		await("the title", () -> state() == TITLE);
		assertEquals(Boolean.TRUE, get("stopped"));
	}

	@Test
	public void leftSoftKeyOnTheTitleShowsTheCreditsThenEnds() throws Exception {
		press(-6);
		await("the credits", () -> state() == CREDITS);
		await("the end", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		// The canvas fields stay readable after the game ends; the test expects level 4 and
		// introOffset 0.
		assertEquals(4, get("level"));
		assertEquals(0, get("introOffset"));
	}

	@Test
	public void thePhonePausesResumesThenClosesTheGame() throws Exception {
		// pauseApp keeps both the MIDlet and its displayable. startApp keeps the same canvas
		// object, and destroyApp hands the host back to its Launcher.
		Object skater = MIDletBridge.getCurrentMIDlet();
		MIDletBridge.getMIDletAccess().pauseApp();
		assertSame(skater, MIDletBridge.getCurrentMIDlet());
		assertSame(canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(canvas, field(skater, "canvas"));
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	/**
	 * 8 on the title starts a run, and 5 sets the skater off.
	 */
	void startRun() throws Exception {
		press(Canvas.KEY_NUM8);
		await("a run", () -> state() == PLAYING);
		press(Canvas.KEY_NUM5);
		await("the run under way", () -> state() == RUNNING);
	}

	/**
	 * Maps 'U', 'L' and 'R' to keypad 2, 4 and 6; any other byte gives 8.
	 */
	static int digit(int key) {
		return key == 'U' ? Canvas.KEY_NUM2 : key == 'L' ? Canvas.KEY_NUM4 : key == 'R' ? Canvas.KEY_NUM6 : Canvas.KEY_NUM8;
	}

	/**
	 * Maps 'U', 'L' and 'R' to -1, -3 and -4; any other byte gives -2.
	 */
	static int arrow(int key) {
		return key == 'U' ? -1 : key == 'L' ? -3 : key == 'R' ? -4 : -2;
	}

	/**
	 * Sends only a press, never a release.
	 */
	void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	int state() throws Exception {
		return (Integer) get("state");
	}

	Object get(String name) throws Exception {
		return field(canvas, name);
	}

	void set(String name, Object value) throws Exception {
		declared(canvas, name).set(canvas, value);
	}

	static Object field(Object owner, String name) throws Exception {
		return declared(owner, name).get(owner);
	}

	/**
	 * getDeclaredField looks only in the runtime class itself, so a field declared in a superclass
	 * is not found here.
	 */
	static Field declared(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * getMethod finds public methods only, inherited ones included.
	 */
	static Object call(Object owner, String name) throws Exception {
		return owner.getClass().getMethod(name).invoke(owner);
	}

	/**
	 * The condition is checked before each 20 ms sleep, so an already true condition returns at
	 * once. An exception thrown by the condition ends the wait.
	 */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !condition.call();) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited in vain for " + what);
			Thread.sleep(20);
		}
	}
}
