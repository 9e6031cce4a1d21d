/*
 * Plays the game end to end under Robolectric: startGame taps Start on a laid-out menu, builds
 * GameActivity from the intent the menu fired and waits for GameView to finish loading. Tests then
 * step time by hand with frame, which lets the clock move on and draws onto a new Canvas, and they
 * check what was drawn, played or vibrated through the shadows. Private GameView fields and
 * methods are reached by reflection through get, set and call, so cars can be placed, stopped and
 * crashed on purpose. While staged is true, each frame removes the cars the game spawned in it, so
 * only the test's own cars remain.
 */
package com.syrivo.nytrafficcontrol.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Play, steering, crashes, pause, kept scores and the demo limit through the menu, GameActivity and GameView; the board is staged where spawning is random. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	NewYorkTrafficControl menu;
	ActivityController<GameActivity> controller;
	GameActivity game;
	GameView view;
	Canvas canvas;
	/**
	 * Only the first test clears this, to watch the game spawn and score cars on its own.
	 */
	boolean staged = true;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Only this call presents the demo package name; the caller sets the full build back. */
	static void presentDemo() {
		// Only getPackageName is overridden, so resources and services still come from the
		// application.
		VersionType.init(new android.content.ContextWrapper(app()) {
			@Override
			public String getPackageName() {
				return "com.example.nytrafficcontrol.demo";
			}
		});
	}

	/** From the menu's Start, with the instructions already shown, to a loaded crossing. */
	void startGame() throws Exception {
		// Marking the instructions as shown before the menu exists makes Start skip the
		// how-to-play dialog that MenuTest sees on a first start.
		Settings settings = new Settings(app());
		settings.load();
		settings.setInstructionsShown();
		settings.save();
		menu = Robolectric.buildActivity(NewYorkTrafficControl.class).setup().get();
		// At 800×480 a tap at (100, 100) lands on Start.
		menu.view.layout(0, 0, 800, 480);
		tap(menu.view, 100, 100);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// Building from the menu's own intent gives the game whatever extras the menu put in it.
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		game = controller.get();
		view = game.view;
		view.layout(0, 0, 800, 480);
		frame(0);
		// The first frame comes while the view is still loading, and it paints exactly three
		// rectangles.
		assertEquals("the progress bar", 3, shadowOf(canvas).getRectPaintHistoryCount());
		// Polls in real time, at most 500 × 20 ms = 10 s, for loading to finish.
		for (int i = 0; i < 500 && !view.loaded; i++) {
			Thread.sleep(20);
		}
		assertTrue(view.loaded);
	}

	/** The host's frame; a canvas with no bitmap, as Robolectric can't copy a bitmap wholly off it. */
	void frame(int ms) throws Exception {
		// The clock moves on by ms before drawing, so frame(1000) is one second of game time and
		// frame(0) draws with no time passing.
		SystemClock.sleep(ms);
		// A new canvas per frame keeps drawnText and getDescription to this frame only.
		canvas = new Canvas();
		view.draw(canvas);
		if (staged) {
			// A car the game put in at random at the end of the frame is taken off again.
			Car[] cars = (Car[]) get("cars");
			int n = numCars();
			// Cars spawned this frame sit at the end of cars with startTime equal to the frame
			// time; with 5 cars of which the last two started this frame, numCars drops to 3 and
			// those two are no longer counted.
			while (n > 0 && cars[n - 1].startTime == (Integer) get("lastFrameTime")) {
				n--;
			}
			set("numCars", n);
		}
	}

	/**
	 * Each drawn string is followed by '|', so a frame drawing "Score" and then "7" gives
	 * "Score|7|".
	 */
	String drawnText() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			text.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
		}
		return text.toString();
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are both 0, and the event goes through the view's own touch
		// handling.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tap(View v, float x, float y) {
		// No frame runs between down and up, so the view sees a touch with no time held.
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	Object get(String name) throws Exception {
		// Only fields declared in GameView itself are found, not inherited ones.
		Field field = GameView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}

	void set(String name, Object value) throws Exception {
		Field field = GameView.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(view, value);
	}

	Object call(String name, Object... args) throws Exception {
		// The first declared method with that name is invoked, whatever its overloads; boxed
		// arguments are unboxed to match, and an exception thrown inside comes back wrapped by
		// reflection.
		for (Method method : GameView.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(view, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	int numCars() throws Exception {
		return (Integer) get("numCars");
	}

	int points() throws Exception {
		return (Integer) get("points");
	}

	/** Lets the game put a car into the lane, then moves it along its way to pos. */
	@SuppressWarnings("unchecked")
	Car addCar(Object image, int lane, float pos) throws Exception {
		if (image == null) {
			// Lanes come in pairs per direction, so lane / 2 picks the image group; lane 6 takes
			// the first image of group 3.
			image = ((List<CarImage>[]) get("carImage"))[lane / 2].get(0);
		}
		// GameView's addCar returns false when it refuses a car, so a refusal here fails the test.
		assertTrue((Boolean) call("addCar", image, lane, 0));
		// The newly added car is the last one counted.
		Car car = ((Car[]) get("cars"))[numCars() - 1];
		// Lanes 0 to 3 run across the board, so pos is an x; lanes 4 to 7 run up and down, so pos
		// is a y.
		if (lane < 4) {
			car.x = pos;
		} else {
			car.y = pos;
		}
		return car;
	}

	void stop(Car car) throws Exception {
		car.state = Car.STATE_STOPPED;
		// The stop is dated from the current frame, so the stopped-car timer counts from now.
		car.stopTime = (Integer) get("lastFrameTime");
	}

	/** A left-going car on the first lane and a down-going car on the crossing lane, touching. */
	void stageCrash() throws Exception {
		Car left = addCar(null, 0, 0);
		// The down car takes the left car's y, and after one frame the left car takes the down
		// car's x, so the two overlap when the second frame runs.
		Car down = addCar(null, 6, left.y);
		frame(1);
		left.x = down.x;
		frame(1);
		assertTrue((Boolean) get("hasCrash"));
	}

	boolean played(int resId) {
		// The sound pool's shadow records every resource id played.
		return shadowOf(view.soundPool).wasResourcePlayed(resId);
	}

	@Test
	public void playLoadsTheCrossingAndCarsEnterAndScore() throws Exception {
		staged = false;
		startGame();
		assertTrue(view.loading);
		frame(16);
		assertTrue(shadowOf(canvas).getDescription().contains("drawable/road"));
		// Up to 5000 frames of 16 ms, 80 s of game time, for the first car to appear.
		for (int i = 0; i < 5000 && numCars() == 0; i++) {
			frame(16);
		}
		Car car = ((Car[]) get("cars"))[0];
		assertEquals(car.lane / 2, car.image.dir);
		// A spawned car starts at an edge of the 800×480 board or beyond it.
		assertTrue(car.x < 0 || car.x > 780 || car.y < 0 || car.y > 460);
		// One 30 s frame is long enough for cars to cross, leave and score.
		frame(30000);
		assertTrue(points() > 0);
		assertTrue(drawnText().contains("Score:" + points()));
		assertTrue(played(R.raw.points));
	}

	@Test
	public void carsFollowAndBrakeBehindAStoppedCar() throws Exception {
		startGame();
		// The stopped front car sits at x 300 on lane 0, where cars go left, and the back car
		// starts 20 px behind the front car's rear.
		Car front = addCar(null, 0, 300);
		stop(front);
		Car back = addCar(null, 0, 300 + front.image.width + 20);
		frame(1000);
		// After one second the back car has closed the gap to MIN_DISTANCE_FROM_CAR_IN_FRONT and
		// is stopping, with the brake sound.
		assertEquals(300 + front.image.width + GameView.MIN_DISTANCE_FROM_CAR_IN_FRONT, back.x, 0.01f);
		assertEquals(Car.STATE_STOPPING, back.state);
		assertTrue(played(R.raw.brake));

		// A moving leader passes its speed to the car that runs into it.
		front.state = Car.STATE_MOVING;
		back.state = Car.STATE_MOVING;
		// Starting the back car at maxSpeed makes it run up on the leader within the 100 ms frame,
		// where it takes the leader's speed.
		back.speed = (Integer) get("maxSpeed");
		frame(100);
		assertEquals(front.speed, back.speed);
	}

	@Test
	public void leavingCarScoresByCrossingTimeAndClearBoardBonusByGameTime() throws Exception {
		startGame();
		// Game ages in seconds and the clear-board bonus each should add; a 50 s game adds 10, so
		// that car brings 11 + 10 = 21 points.
		int[] gameSeconds = { 0, 50, 100, 140 };
		int[] bonus = { 5, 10, 15, 20 };
		for (int i = 0; i < 4; i++) {
			set("numCars", 0);
			set("gameStartTime", (Integer) get("lastFrameTime") - gameSeconds[i] * 1000);
			Car car = addCar(null, 0, 0);
			// Only 10 px of the car is left on the board, so it leaves within the 1 s frame.
			car.x = 10 - car.image.width;
			int before = points();
			frame(1000);
			assertEquals(10000 / 1000 + 1 + bonus[i], points() - before);
		}
		assertTrue(played(R.raw.points));
	}

	@Test
	public void fireTruckPointsFallOverTenSecondsAndPayWhatIsLeft() throws Exception {
		startGame();
		// Points already held show that the truck's payout is added to them.
		call("addPoints", 41);
		// A single addFireTruck call may not start a truck, so it is tried until one is active.
		for (int i = 0; i < 1000000 && !(Boolean) get("isFireTruckActive"); i++) {
			call("addFireTruck");
		}
		assertTrue(played(R.raw.siren));
		frame(2500);
		// At 2.5 s the first text drawn is the truck's remaining 75 points.
		assertTrue(drawnText().startsWith("75|"));
		frame(20000);
		assertFalse((Boolean) get("isFireTruckActive"));
		// The expected total is the 41 held before, the 75 shown, and 5 more.
		assertEquals(41 + 75 + 5, points());
	}

	@Test
	public void tapStopsAndRestartsDragSpeedsUpAndStoppedCarDrivesOff() throws Exception {
		startGame();
		int minSpeed = (Integer) get("minSpeed");
		Car car = addCar(null, 0, 400);
		// The car's centre is the touch point, so taps land on the car.
		float cx = car.x + car.image.width / 2, cy = car.y + car.image.height / 2;
		tap(view, cx, cy);
		frame(16);
		assertEquals(Car.STATE_STOPPED, car.state);
		// A second tap restarts the car, at minSpeed.
		tap(view, cx, cy);
		frame(16);
		assertEquals(Car.STATE_MOVING, car.state);
		assertEquals(minSpeed, car.speed);

		// 30 px along the way in 100 ms is 300 px/s.
		touch(view, MotionEvent.ACTION_DOWN, car.x + 5, cy);
		frame(100);
		// car.x is read after the frame, so the up position includes how far the car itself went.
		touch(view, MotionEvent.ACTION_UP, car.x - 25 + 5 + minSpeed / 10f, cy);
		frame(16);
		// The faster drag sets a speed above minSpeed but not past maxSpeed.
		assertTrue(car.speed > minSpeed && car.speed <= (Integer) get("maxSpeed"));

		// A drag against the way is a tap: it stops the car.
		touch(view, MotionEvent.ACTION_DOWN, car.x + 5, cy);
		frame(100);
		// The finger ends 200 px to the right, while lane 0 cars go left.
		touch(view, MotionEvent.ACTION_UP, car.x + 200, cy);
		frame(16);
		assertEquals(Car.STATE_STOPPED, car.state);

		// Just over 5 s stopped brings a beep while the car still waits; one more second and it
		// drives off at minSpeed.
		frame(5001);
		assertTrue(played(R.raw.beep));
		assertEquals(Car.STATE_STOPPED, car.state);
		frame(1000);
		assertEquals(Car.STATE_MOVING, car.state);
		assertEquals(minSpeed, car.speed);
	}

	@Test
	public void crashShowsCircleThenPanelAndATapStartsANewGame() throws Exception {
		startGame();
		// These 7 points become the score, today's top and the all-time top on the panel that
		// follows.
		call("addPoints", 7);
		stageCrash();
		assertTrue(played(R.raw.crash));
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		// A crash buzzes for 20 ms.
		assertEquals(20, shadowOf(vibrator).getMilliseconds());
		// Right after the crash only the crash circle is drawn; the score panel comes after 1.2 s.
		assertTrue(shadowOf(canvas).getDescription().contains("drawable/center"));
		assertFalse(drawnText().contains("Cars cleared"));
		frame(1200);
		assertTrue(drawnText(), drawnText().contains("Score|7|Cars cleared|0|Top score today|7|Top score all time|7|"));
		// A tap on the panel's centre starts a new game with no crash and no points.
		tap(view, 400, 240);
		assertFalse((Boolean) get("hasCrash"));
		assertEquals(0, points());
	}

	@Test
	public void crashesOnlyBetweenCrossingLanes() throws Exception {
		startGame();
		// Left- and right-going cars on top of each other do not crash, nor do up and down ones.
		Car left = addCar(null, 0, 50);
		Car right = addCar(null, 2, 50);
		right.y = left.y;
		Car up = addCar(null, 4, 380);
		Car down = addCar(null, 6, 380);
		down.x = up.x;
		for (Car car : new Car[] { left, right, up, down }) {
			stop(car);
		}
		frame(1);
		assertFalse((Boolean) get("hasCrash"));
	}

	@Test
	public void newCarIsRefusedAtABlockedEdgeOrWhenThirtyAreOut() throws Exception {
		startGame();
		// A car at x 790 on lane 0 blocks that lane's entry, but lane 1 is still free.
		addCar(null, 0, 790);
		Object image = ((List<?>[]) get("carImage"))[0].get(0);
		assertFalse((Boolean) call("addCar", image, 0, 0));
		assertTrue((Boolean) call("addCar", image, 1, 0));
		set("numCars", GameView.MAX_CARS);
		assertFalse((Boolean) call("addCar", image, 1, -1000));
	}

	@Test
	public void withSoundAndVibrateOffNothingPlaysOrBuzzes() throws Exception {
		// Settings are saved before the game starts, so the new view reads them.
		Settings settings = new Settings(app());
		settings.load();
		settings.setAllowSound(false);
		settings.setEnableVibrate(false);
		settings.save();
		startGame();
		Car car = addCar(null, 0, 0);
		car.x = 10 - car.image.width;
		frame(1000);
		assertTrue(points() > 0);
		stageCrash();
		// Points were still scored, but neither sound played and nothing buzzed.
		assertFalse(played(R.raw.points) || played(R.raw.crash));
		assertFalse(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void backKeyOrLeavingPausesAndPausedPictureResumesOrQuits() throws Exception {
		startGame();
		Car car = addCar(null, 0, 400);
		stop(car);
		int stopTime = car.stopTime, started = (Integer) get("gameStartTime");
		// Back reaches GameActivity.onKeyDown, where the view takes it to pause, so the activity
		// stays.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(game.isFinishing());
		frame(16);
		assertTrue(shadowOf(canvas).getDescription().contains("drawable/paused"));
		// After 10 s paused a tap at (300, 240) resumes; the timers move on by the 16 + 10000 =
		// 10016 ms spent paused, so the pause doesn't count.
		frame(10000);
		tap(view, 300, 240);
		assertEquals(stopTime + 10016, car.stopTime);
		assertEquals(started + 10016, get("gameStartTime"));
		assertFalse((Boolean) get("isPaused"));

		// Leaving the activity pauses the game through onPause.
		controller.pause();
		assertTrue((Boolean) get("isPaused"));
		// Paused, the back key is the activity's.
		assertFalse(view.handleBackKey());
		// A tap at (500, 240) on the paused picture quits the game.
		tap(view, 500, 240);
		assertTrue(game.isFinishing());
		// A cancelled result clears the menu's selected button to -1.
		shadowOf(menu).receiveResult(new Intent(menu, GameActivity.class), android.app.Activity.RESULT_CANCELED, null);
		assertEquals(-1, menu.view.selectedButton);
	}

	@Test
	public void scoresAreKeptAndTodaysTopStartsAgainEachDay() throws Exception {
		startGame();
		// 30 points, then a crash and the panel, save both top scores as 30.
		call("addPoints", 30);
		stageCrash();
		frame(1200);
		Settings settings = new Settings(app());
		settings.load();
		assertEquals(30, settings.getHighScore());
		assertEquals(30, settings.getTodaysHighScore());

		// A saved wall time of 1000 falls on another day than now.
		settings.setRecordedWallTime(1000);
		settings.save();
		// The new view reads the saved settings, and view is reassigned so get reads it: the
		// all-time top stays 30 while today's starts again at 0.
		GameView next = new GameView(game);
		view = next;
		assertEquals(30, get("hiScore"));
		assertEquals(0, get("todayHiScore"));
	}

	@Test
	public void newRecordAsksTheNameOnceInAGameView() throws Exception {
		android.provider.Settings.Secure.putString(app().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "device-1");
		startGame();
		// 401 points make a new record, which asks for the player's name.
		call("addPoints", 401);
		stageCrash();
		frame(1200);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) shadowOf(dialog).getView();
		// The spaces around the typed name are trimmed before it is saved.
		edit.setText("  Ann  ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted.
		shadowOf(Looper.getMainLooper()).idle();
		Settings settings = new Settings(app());
		settings.load();
		assertEquals("Ann", settings.getUserName());
		assertEquals(401, settings.getHighScore());

		// Setting the name back to the device id makes the next record ask again.
		settings.setUserName("device-1");
		settings.save();
		tap(view, 400, 240);
		call("addPoints", 402);
		stageCrash();
		frame(1200);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The negative button declines to give a name.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(view, 400, 240);
		call("addPoints", 403);
		stageCrash();
		frame(1200);
		// No new dialog opens for the third record in this view, though the score is still saved.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		settings.load();
		assertEquals(403, settings.getHighScore());
	}

	@Test
	public void demoGameExpiresAfterTwoMinutes() throws Exception {
		startGame();
		try {
			// The demo build is presented after the game has loaded and still applies to this
			// game's later frames.
			presentDemo();
			// Just past FREE_GAME_MAX_TIME the buy-now picture is drawn.
			frame(GameView.FREE_GAME_MAX_TIME + 1);
			assertTrue(shadowOf(canvas).getDescription().contains("drawable/buy_now"));
			// A tap near the top right, at (600, 10), hides it.
			tap(view, 600, 10);
			frame(16);
			assertFalse(shadowOf(canvas).getDescription().contains("drawable/buy_now"));
			frame(GameView.FREE_GAME_MAX_TIME + 1);
			// After another full period, a tap near the top left ends the game with
			// RESULT_BUY_NOW.
			tap(view, 100, 10);
			assertTrue(game.isFinishing());
			assertEquals(NewYorkTrafficControl.RESULT_BUY_NOW, shadowOf(game).getResultCode());
			// Handing that result to the menu opens BUY_GAME_URL and closes the menu.
			shadowOf(menu).receiveResult(new Intent(menu, GameActivity.class), shadowOf(game).getResultCode(), null);
			assertEquals(VersionType.BUY_GAME_URL, shadowOf(menu).getNextStartedActivity().getDataString());
			assertTrue(menu.isFinishing());
		} finally {
			VersionType.init(app());
		}
	}

	@Test
	public void fullGameHasNoTimeLimit() throws Exception {
		startGame();
		// In the full build the same time passes without the buy-now picture.
		frame(GameView.FREE_GAME_MAX_TIME + 1);
		assertFalse(shadowOf(canvas).getDescription().contains("drawable/buy_now"));
	}
}
