/*
 * Runs a traffic-crossing game as an Android view that drives its own frame loop. Each onDraw
 * reads the clock, applies the last touch gesture to a car, lets stopped drivers beep and restart,
 * moves cars along eight lanes, checks crossing cars for collisions, may spawn a car or a fire
 * truck, then draws, plays sounds and calls invalidate to schedule the next frame. Touch events
 * only record gesture positions and frame times, and the next frame consumes them. load() must
 * finish first: it sizes everything from the view dimensions, renders the static background, fills
 * the car pool and sets the volatile loaded flag that onDraw polls. A crash, a pause or the demo
 * time limit stops the loop, and scores are kept in Settings and posted to a high-score service.
 */
package com.syrivo.nytrafficcontrol.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.syrivo.common.Callback;
import com.syrivo.common.HighScoreServiceClient;

import java.util.ArrayList;
import java.util.Calendar;

public class GameView extends View {

	/**
	 * Length of the crash-circle animation in ms. The loop keeps redrawing for this long after a
	 * crash and then shows the score panel; the two factors clamp the shrinking circle's scale.
	 */
	static final float	CIRCLE_ANIMATION_TIME		= 1200.0f;
	static final float	CIRCLE_ANIMATION_MAX_FACTOR	= 3.0f;
	static final float	CIRCLE_ANIMATION_MIN_FACTOR	= 0.3f;
	/**
	 * Spawn thresholds out of 8192, used by addNewCar. The chance of a new car per frame rises
	 * linearly from 40/8192 at game start toward 1024/8192 after TIME_TO_MAX_DIFFICULTY ms, which
	 * is ten minutes.
	 */
	static final int	MIN_DIFFICULTY				= 40;
	static final int	MAX_DIFFICULTY				= 1024;
	static final int	TIME_TO_MAX_DIFFICULTY		= 600000;
	static final int	STATE_ACTIVE				= 0;
	static final int	STATE_SHOW_CRASH			= 1;
	/**
	 * Size of the preallocated car pool; addCar refuses a new car once numCars reaches it.
	 */
	static final int	MAX_CARS					= 30;
	/**
	 * Gap in pixels that moveCars leaves between a blocked car and the car ahead in its lane.
	 */
	static final float	MIN_DISTANCE_FROM_CAR_IN_FRONT
													= 2.1f;
	/**
	 * Minimum drag length in pixels along a car's heading before a gesture counts as a flick
	 * rather than a tap.
	 */
	static final int	MIN_DISTANCE_FOR_DRAG		= 10;
	/**
	 * Direction codes double as indices into carImage and equal lane / 2, so lanes 0-1 move left,
	 * 2-3 right, 4-5 up and 6-7 down.
	 */
	static final int	DIR_LEFT					= 0;
	static final int	DIR_RIGHT					= 1;
	static final int	DIR_UP						= 2;
	static final int	DIR_DOWN					= 3;
	/**
	 * Timeline of a stopped car in ms since it stopped. It beeps once after 5000 ms and shows
	 * headlights from then on, except between 5400 and 5600 ms, which gives one blink. After 6000
	 * ms it drives off on its own.
	 */
	static final int	STOPPED_CAR_BEEP_TIME		= 5000;
	static final int	STOPPED_CAR_HEADLIGHTS_OFF_TIME
													= 5400;
	static final int	STOPPED_CAR_HEADLIGHTS_ON_TIME
													= 5600;
	static final int	STOPPED_CAR_START_TIME		= 6000;
	static final int	FREE_GAME_MAX_TIME			= 120000;

	/**
	 * All-time score that must be exceeded before saveHighScores asks the player for a user name.
	 */
	private static final int	HS_THRESHOLD			= 400;
	private static final long	CRASH_BUZZ_TIME			= 20;
	/**
	 * Clear-the-road bonus cycle. WAITING_FOR_CARS becomes WAITING_FOR_CLEAR when a car enters an
	 * empty road; when the last car leaves, the bonus is paid and the state goes back.
	 */
	private static final int	BONUS_STATE_WAITING_FOR_CARS
														= 0;
	private static final int	BONUS_STATE_WAITING_FOR_CLEAR
														= 1;
	private static final int	BONUS_SHOW_TIME			= 1100;
	/**
	 * A fire truck is worth 100 points when it appears, and the value falls linearly to 0 over 10
	 * seconds.
	 */
	private static final int	FIRE_TRUCK_FULL_POINTS	= 100;
	private static final int  	FIRE_TRUCK_POINTS_TIME	= 10000;
	private static final String	SCORE_STR				= "Score:";


	private boolean				hasCrash				= false;
	private boolean				isPaused				= false;
	private boolean				isExpired				= false;	// true to display Expired screen
	BitmapDrawable				btnBuyNow				= null;
	BitmapDrawable				btnNoThanks				= null;
	BitmapDrawable				btnPaused				= null;
	/**
	 * Height of the buy / no-thanks button row. It is set while the expired screen is drawn and
	 * used by onTouchEvent to hit-test that row.
	 */
	private int					expiredButtonsHeight	= 0;
	/**
	 * loading stops a second LoadThread from being started. loaded is volatile because load() sets
	 * it while onDraw polls it, and loadProgress (0 to 1) feeds the progress bar.
	 */
	boolean						loading					= false;
	volatile boolean			loaded					= false;
	float						loadProgress			= 0f;
	BitmapDrawable				crashCircle				= null;
	/**
	 * View size and centre, captured in load(). midInSize and midOutSize are 50% and 70% of the
	 * shorter side and scale nearly every length in the game.
	 */
	private int					w, h, cx, cy;
	private int					midOutSize, midInSize;
	/**
	 * Last gesture. The touch times are taken from lastFrameTime, and a time of 0 means no event
	 * is pending.
	 */
	private int					touchDownX, touchDownY, touchUpX, touchUpY;
	private int					crashX, crashY;
	private int					gameStartTime;										// time when game was started
	private int					lastFrameTime;
	private int					crashTime;
	Bitmap						background;
	/**
	 * cars[0..numCars) are the live cars in spawn order, so within one lane a lower index is
	 * further ahead. Slots from numCars on hold Car objects that addCar reuses.
	 */
	private int					numCars					= 0;
	private Car[]				cars					= new Car[MAX_CARS];
	private int					minSpeed;
	private int					maxSpeed;
	private int					touchDownTime			= 0;
	private int					touchUpTime				= 0;
	private int					points					= 0;
	private int					hiScore;
	private String				pointsStr				= SCORE_STR + "0";
	Paint						paintPoints;
	private Paint				paintFireTruckPoints;
	private Paint				pointsBackgroundPaint;
	int							pointsX, pointsY;
	private int					clearedCars				= 0;
	/**
	 * Car images indexed by direction code; addNewCar picks one at random from the list for the
	 * chosen lane's direction.
	 */
	private ArrayList<CarImage>[]
								carImage				= new ArrayList[] { new ArrayList<CarImage>(),
											new ArrayList<CarImage>(),
											new ArrayList<CarImage>(),
											new ArrayList<CarImage>() };
	/**
	 * Lane anchors computed in load() before getPerspectiveX is applied. yBottomLaneH1..H4 are the
	 * bottom edges of the horizontal lanes (H1/H2 leftward, H3/H4 rightward). xLeftLaneV1..V4 are
	 * the left edges of the vertical lanes (V1/V2 downward, V3/V4 upward).
	 */
	private int					xLeftLaneV1, yBottomLaneH1,
								xLeftLaneV2, yBottomLaneH2, xLeftLaneV3,
								yBottomLaneH3, xLeftLaneV4, yBottomLaneH4;
	Bitmap						headlightDown, headlightUp,
								headlightRight, headlightLeft, bonusTitle,
								bonus5, bonus10, bonus15, bonus20,
								bonusActiveBitmap;
	Paint						crashCircleBackgroundPaint;
	SoundPool					soundPool;
	/**
	 * sirenStreamId is 0 while no siren stream is playing; startSiren and stopSiren rely on that
	 * value.
	 */
	int							soundIdCrash, soundIdBrake, soundIdBeep,
								sirenStreamId = 0, soundIdPoints, soundIdSiren;
	/**
	 * todaysMidnight is the start of the current day. recordedWallTime is the day start that
	 * todayHiScore belongs to, and restartGame resets that score when a newer day has begun.
	 */
	private long				todaysMidnight;
	private int					pauseTime;
	private long				recordedWallTime;
	private int					todayHiScore;
	private Settings			settings;
	int							bonusTitleX;
	int							bonusTitleY;
	/**
	 * Holds one of the BONUS_STATE_ values. bonusAnimationEndTime is the frame time until which
	 * the bonus banner is drawn.
	 */
	int							bonusState;
	int							bonusAnimationEndTime;
	private boolean				isFireTruckActive		= false;
	private CarImage			fireTruckImage1, fireTruckImage2;
	/**
	 * fireTruckPoints is recomputed on each drawn frame while the truck is on screen and paid out
	 * when it leaves.
	 */
	private int 				fireTruckStartTime, fireTruckPoints;
	private HighScoreServiceClient highScoreService;
	/**
	 * Set whenever either best score changes and cleared once doSaveHighScores persists the
	 * scores. declinedUsernameEntry stops the name dialog from being offered again by this view.
	 */
	private boolean shouldSaveHiScore;
	private boolean declinedUsernameEntry;

	/**
	 * Reads the stored scores and day before calling restartGame, because restartGame compares the
	 * stored day with today. Only failures to report a score reach the callback, which logs them
	 * to Flurry.
	 */
	public GameView(Context context) {
		super(context);
		settings = new Settings(context);
		settings.load();
		hiScore = settings.getHighScore();
		todayHiScore = settings.getTodaysHighScore();
		recordedWallTime = settings.getRecordedWallTime();
		highScoreService = new HighScoreServiceClient(context, new HighScoreServiceClient.ScoreReportCallback() {
			@Override
			public void onError(Exception e) {
				FlurryAgent.onError("Could not update high score ", e.getMessage(), "");
			}
		});
		declinedUsernameEntry = false;
		restartGame();
	}

	/**
	 * Does nothing while already paused or after a crash. It records when the pause began so that
	 * resumeGame can shift every timestamp by the pause's length.
	 */
	protected void pauseGame() {
		if ( !(isPaused || hasCrash) ) {
			isPaused = true;
			pauseTime = getCurrentTime();
			stopSiren();
		}
	}

	/**
	 * Moves every stored start or stop time forward by the pause length, so elapsed times for
	 * stopped cars, difficulty and fire-truck points leave out the pause. Resetting lastFrameTime
	 * keeps the first frame from moving cars by the whole pause, and clearing the touch times
	 * drops any gesture begun before the pause. invalidate restarts the frame loop that onDraw
	 * stopped.
	 */
	private void resumeGame() {
		int currentTime = getCurrentTime();
		int pausedTime = currentTime - pauseTime;
		for ( int i = 0; i < numCars; i++ ) {
			Car car = cars[i];
			car.stopTime += pausedTime;
		}
		this.gameStartTime += pausedTime;
		this.crashTime += pausedTime;
		this.fireTruckStartTime += pausedTime;
		this.touchUpTime = 0;
		this.touchDownTime = 0;
		this.lastFrameTime = currentTime;
		this.isPaused = false;
		if (isFireTruckActive)
			startSiren();
		invalidate();
	}

	/**
	 * Each call is one frame. timeFromLastFrame is the elapsed ms used to move cars, and
	 * lastFrameTime becomes the clock for every other step of the frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		final int currTime = getCurrentTime();
		final int timeFromLastFrame = currTime - lastFrameTime;
		lastFrameTime = currTime;

		// Until load() completes, only a progress bar is drawn, and invalidate is called each time
		// so the bar keeps updating; the simulation does not run.
		if ( !loaded ) {

			if ( !loading ) {
				loading = true;
				new LoadThread(this).start();
			}

			Paint p = new Paint();

			p.setColor(Color.BLACK);
			p.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, w, h, p);

			// Draws a gray track half the view width and 40 px tall, then overlays a filled part
			// in proportion to loadProgress. For example, 0.5 fills a quarter of the view width.
			int barH = 20;
			int barW = w / 2;
			int barL = (w - barW) / 2;
			p.setColor(Color.GRAY);
			canvas.drawRect(barL, cy - barH, barL + barW, cy + barH, p);
			barW = (int) (loadProgress * barW);
			p.setColor(Color.rgb(0xfc, 0xB2, 0x03));
			canvas.drawRect(barL, cy - barH, barL + barW, cy + barH, p);

			invalidate();
		} else {
			int driverSoundId = -1, moveSoundId = -1;
			boolean justCrashed = false;
			// The order matters: gestures and drivers come first, then movement, then crash
			// detection on the new positions. Spawning is skipped on the frame a crash is found,
			// so the crash scene stays as it was.
			if (!isExpired && !isPaused && !hasCrash) {
				processPendingActions();
				driverSoundId = doDriverActions();
				moveSoundId = moveCars(timeFromLastFrame);
				detectCrashes();
				if (hasCrash) {
					justCrashed = true;
				} else {
					addNewCar();
					addFireTruck();
					if (VersionType.isDemo()
							&& lastFrameTime - gameStartTime > FREE_GAME_MAX_TIME) {
						isExpired = true;
					}
				}
			}

			drawGame(canvas);

			// Sounds are chosen during the simulation but played after drawing, with at most one
			// driver sound and one movement sound per frame. The crash sound gets priority 2,
			// above the others' 1.
			if (settings.isAllowSound()) {
				if (isExpired || isPaused) {
					stopSiren();
				} else {
					if (driverSoundId != -1) {
						soundPool.play(driverSoundId, 1f, 1f, 1, 0, 1f);
					}
					if (moveSoundId != -1) {
						soundPool.play(moveSoundId, 1f, 1f, 1, 0, 1f);
					}
					if (justCrashed) {
						stopSiren();
						soundPool.play(soundIdCrash, 1f, 1f, 2, 0, 1f);
					}
				}
			}

			// Keeps the loop going while playing or during the 1200 ms crash animation. Otherwise
			// the last frame stays on screen until a touch handler calls invalidate again.
			if (!isPaused
					&& !isExpired
					&& (!hasCrash || ( lastFrameTime - crashTime < CIRCLE_ANIMATION_TIME))) {
				invalidate();
			} else {
				// Runs a garbage collection while the loop idles.
				System.gc();
			}
		}

	}

	/**
	 * Adds to the score and raises the all-time and daily bests when they are exceeded, flagging
	 * them for saving. The display string is rebuilt here rather than in onDraw.
	 */
	private void addPoints(int value) {
		this.points += value;
		if (points > hiScore) {
			this.hiScore = points;
			shouldSaveHiScore = true;
		}
		if (points > todayHiScore) {
			this.todayHiScore = points;
			shouldSaveHiScore = true;
		}
		pointsStr = SCORE_STR + Integer.toString(points);

	}

	/**
	 * Consumes a completed gesture. Both a down and an up must be recorded; otherwise the pending
	 * times are just cleared, as with an up whose down restarted the game.
	 */
	private void processPendingActions() {

		if (touchUpTime != 0) {

			if (touchDownTime != 0) {
				Car touchedCar = null;
				int i;
				for ( i = 0; i < numCars; i++ ) {
					Car car = cars[i];

					if (car.contains(touchDownX, touchDownY)) {
						touchedCar = car;
						break;
					}
				}
				// If no car lies under the finger, the car whose centre is nearest the touch is
				// picked, but only within twice that car's larger dimension.
				if (touchedCar == null) {
					float minDistance = 999999;
					for ( i = 0; i < numCars; i++ ) {
						Car car = cars[i];
						float dx, dy;
						dx = touchDownX - ( car.x + car.image.width / 2 );
						dy = touchDownY - ( car.y + car.image.height / 2 );
						float carSize = Math.max(car.image.width, car.image.height);
						float distance = (float) Math.sqrt((dx * dx) + (dy * dy));
						if (distance < minDistance && distance < 2 * carSize) {
							minDistance = distance;
							touchedCar = car;
						}
					}
				}

				if (touchedCar != null) {
					// The drag is measured along the car's own heading. Dragging against or across
					// it gives a small or negative distance and counts as a tap.
					int speed = 0;
					int distance = 0;
					switch (touchedCar.image.dir) {
					case DIR_LEFT:
						distance = touchDownX - touchUpX;
						break;
					case DIR_RIGHT:
						distance = touchUpX - touchDownX;
						break;
					case DIR_UP:
						distance = touchDownY - touchUpY;
						break;
					case DIR_DOWN:
						distance = touchUpY - touchDownY;
						break;
					}
					if (distance > MIN_DISTANCE_FOR_DRAG
							&& touchUpTime > touchDownTime) {
						// Gives speed in pixels per second; for example, 120 px in 200 ms gives
						// 600. A down and an up in the same frame have equal times, so the gesture
						// stays a tap.
						speed = 1000 * distance / ( touchUpTime - touchDownTime );
					}
					// A gesture slower than minSpeed counts as a tap. With midInSize 240, minSpeed
					// is 60 px/s and maxSpeed is 624 px/s.
					if (speed < minSpeed) {
						speed = 0;
					} else if (speed > maxSpeed) {
						speed = maxSpeed;
					}

					// A tap toggles the car. A moving or braking car stops and starts its stop
					// timer, and a stopped car restarts at minSpeed.
					if (speed == 0) {
						if (touchedCar.state == Car.STATE_MOVING
								|| touchedCar.state == Car.STATE_STOPPING) {
							touchedCar.state = Car.STATE_STOPPED;
							touchedCar.stopTime = lastFrameTime;
							touchedCar.beepedAfterStop = false;
						} else if (touchedCar.state == Car.STATE_STOPPED) {
							touchedCar.state = Car.STATE_MOVING;
							touchedCar.speed = minSpeed;
						}
					} else {
						touchedCar.speed = speed;
						touchedCar.state = Car.STATE_MOVING;
					}
				}
			}

			this.touchDownTime = 0;
			this.touchUpTime = 0;
		}

	}

	/**
	 * Runs the stopped-car timeline. Returns the beep sound id if any car passes
	 * STOPPED_CAR_BEEP_TIME this frame (each car beeps once per stop), otherwise -1. Cars stopped
	 * longer than STOPPED_CAR_START_TIME restart at minSpeed.
	 */
	private int doDriverActions() {
		int soundId = -1;
		for ( int i = 0; i < numCars; i++ ) {
			Car car = cars[i];
			if (car.state == Car.STATE_STOPPED) {
				int time = lastFrameTime - car.stopTime;
				if (time > STOPPED_CAR_BEEP_TIME && !car.beepedAfterStop) {
					soundId = soundIdBeep;
					car.beepedAfterStop = true;
				}
				if (time > STOPPED_CAR_START_TIME) {
					car.state = Car.STATE_MOVING;
					car.speed = minSpeed;
				}
			}
		}
		return soundId;
	}

	/**
	 * Advances moving and braking cars by speed × elapsed ms / 1000 along their heading and keeps
	 * each one behind the nearest earlier car in its lane. It then removes cars that have left the
	 * screen and scores them. Returns brake if any car was held back, else points if a car was
	 * cleared, else -1.
	 */
	private int moveCars(int timeFromLastFrame) {
		int soundId = -1;
		int i;
		boolean anyRemoved = false;
		for ( i = 0; i < numCars; i++ ) {
			Car car = cars[i];
			if (car.state == Car.STATE_MOVING || car.state == Car.STATE_STOPPING) {
				float newX, newY;
				Car carInFront = null;
				int j;
				// Cars are appended in spawn order, so the nearest lower index in the same lane is
				// the car directly ahead.
				for ( j = i - 1; j >= 0; j-- ) {
					if (cars[j].lane == car.lane) {
						carInFront = cars[j];
						break;
					}
				}
				switch (car.image.dir) {
				case DIR_LEFT:
					newX = car.x - car.speed * timeFromLastFrame * .001f;
					// When the car ahead blocks it, this car is placed
					// MIN_DISTANCE_FROM_CAR_IN_FRONT behind it. Behind a stopped or braking car it
					// brakes, with the brake sound only on the change from moving. Behind a moving
					// car it takes that car's speed, and the brake sound is chosen on every such
					// frame.
					if (carInFront == null || newX >= carInFront.x
							+ carInFront.image.width + 2.0f) {
						car.state = Car.STATE_MOVING;
					} else {
						newX = carInFront.x + carInFront.image.width + MIN_DISTANCE_FROM_CAR_IN_FRONT;
						if (carInFront.state == Car.STATE_STOPPED || carInFront.state == Car.STATE_STOPPING) {
							if (car.state == Car.STATE_MOVING) {
								soundId = soundIdBrake;
							}
							car.state = Car.STATE_STOPPING;
						} else {
							car.state = Car.STATE_MOVING;
							car.speed = carInFront.speed;
							soundId = soundIdBrake;
						}
					}
					car.x = newX;
					// The car is fully past the left edge. Removal waits until all cars have
					// moved, so the loop indices stay valid during this pass.
					if (car.x + car.image.width < 0) {
						car.pendingCleanup = true;
						anyRemoved = true;
					}
					break;
				case DIR_RIGHT:
					newX = car.x + car.speed * timeFromLastFrame * .001f;
					if (carInFront == null || newX + car.image.width + 2.0f <= carInFront.x) {
						car.state = Car.STATE_MOVING;
					} else {
						newX = carInFront.x - car.image.width - MIN_DISTANCE_FROM_CAR_IN_FRONT;
						if (carInFront.state == Car.STATE_STOPPED || carInFront.state == Car.STATE_STOPPING) {
							if (car.state == Car.STATE_MOVING) {
								soundId = soundIdBrake;
							}
							car.state = Car.STATE_STOPPING;
						} else {
							car.state = Car.STATE_MOVING;
							car.speed = carInFront.speed;
							soundId = soundIdBrake;
						}
					}
					car.x = newX;
					if (car.x > w) {
						car.pendingCleanup = true;
						anyRemoved = true;
					}
					break;
				case DIR_UP:
					newY = car.y - car.speed * timeFromLastFrame * .001f;
					if (carInFront == null || newY >= carInFront.y
							+ carInFront.image.height + 2.0f) {
						car.state = Car.STATE_MOVING;
					} else {
						newY = carInFront.y + carInFront.image.height
								+ MIN_DISTANCE_FROM_CAR_IN_FRONT;
						if (carInFront.state == Car.STATE_STOPPED
								|| carInFront.state == Car.STATE_STOPPING) {
							if (car.state == Car.STATE_MOVING) {
								soundId = soundIdBrake;
							}
							car.state = Car.STATE_STOPPING;
						} else {
							car.state = Car.STATE_MOVING;
							car.speed = carInFront.speed;
							soundId = soundIdBrake;
						}
					}
					car.y = newY;
					if (car.y + car.image.height < 0) {
						car.pendingCleanup = true;
						anyRemoved = true;
					} else {
						// Vertical cars keep their lane's anchor but are re-skewed for each new y,
						// so they follow the perspective lane lines.
						car.x = getPerspectiveX(car.lane == 4 ? xLeftLaneV3
								: xLeftLaneV4, (int) car.y);
					}
					break;
				case DIR_DOWN:
					newY = car.y + car.speed * timeFromLastFrame * .001f;
					if (carInFront == null || newY + car.image.height + 2.0f <= carInFront.y) {
						car.state = Car.STATE_MOVING;
					} else {
						newY = carInFront.y - car.image.height - MIN_DISTANCE_FROM_CAR_IN_FRONT;
						if (carInFront.state == Car.STATE_STOPPED || carInFront.state == Car.STATE_STOPPING) {
							if (car.state == Car.STATE_MOVING) {
								soundId = soundIdBrake;
							}
							car.state = Car.STATE_STOPPING;
						} else {
							car.state = Car.STATE_MOVING;
							car.speed = carInFront.speed;
							soundId = soundIdBrake;
						}
					}
					car.y = newY;
					if (car.y > h) {
						car.pendingCleanup = true;
						anyRemoved = true;
					} else {
						car.x = getPerspectiveX(car.lane == 6 ? xLeftLaneV1
								: xLeftLaneV2, (int) car.y);
					}
					break;
				}
			}
		}

		// Compacts the live range while keeping spawn order, and parks the removed Car just past
		// the range for reuse.
		if (anyRemoved) {
			for ( i = 0; i < numCars; i++ ) {
				Car car = cars[i];
				if (car.pendingCleanup) {
					car.pendingCleanup = false;
					for (int j = i + 1; j < numCars; j++) {
						cars[j - 1] = cars[j];
					}
					cars[--numCars] = car;
					clearedCars++;

					boolean isFireTruck = car.image == fireTruckImage1 || car.image == fireTruckImage2;
					
					// A normal car scores 10000 / travel ms + 1, so a car cleared in 5000 ms earns
					// 3 and any car taking over 10 s earns 1. The fire truck instead pays its
					// decaying value and ends the siren.
					int time = lastFrameTime - car.startTime;
					if (isFireTruck) {
						addPoints(fireTruckPoints);
						isFireTruckActive = false;
						stopSiren();
					}
					else
						addPoints((10000 / time) + 1);

					if (soundId == -1) {
						soundId = soundIdPoints;
					}

					// Runs when the road empties after a car had entered it. The bonus depends on
					// game time in seconds: 100 s falls in the under-130 band and pays 15. The
					// banner then shows for BONUS_SHOW_TIME ms.
					if (numCars == 0 && bonusState == BONUS_STATE_WAITING_FOR_CLEAR) {
						time = (lastFrameTime - gameStartTime) / 1000;
						if (time < 45) {
							addPoints(5);
							bonusActiveBitmap = bonus5;
						} else if (time < 90) {
							addPoints(10);
							bonusActiveBitmap = bonus10;
						} else if (time < 130) {
							addPoints(15);
							bonusActiveBitmap = bonus15;
						} else {
							addPoints(20);
							bonusActiveBitmap = bonus20;
						}
						bonusAnimationEndTime = lastFrameTime + BONUS_SHOW_TIME;
						bonusState = BONUS_STATE_WAITING_FOR_CARS;
					}
				}
			}
		}

		return soundId;

	}

	/**
	 * Only a horizontally moving car and a vertically moving car can crash; cars on the same axis
	 * are never tested. Body rectangles (image offsets added to car positions) are compared with
	 * inclusive edges. The first overlap found records the centre of the intersection as the crash
	 * point, along with the frame time, and ends the search.
	 */
	private void detectCrashes() {

		hasCrash = false;

		int i, j;
		for ( i = 0; i < numCars; i++ ) {
			Car c1 = cars[i];
			boolean c1LeftRight = (c1.image.dir == DIR_LEFT || c1.image.dir == DIR_RIGHT);
			for ( j = i + 1; j < numCars; j++ ) {
				Car c2 = cars[j];
				boolean c2LeftRight = (c2.image.dir == DIR_LEFT || c2.image.dir == DIR_RIGHT);
				if ( c1LeftRight && !c2LeftRight || !c1LeftRight && c2LeftRight) {
					float x1f = c1.x + c1.image.bodyLeft;
					float x1t = c1.x + c1.image.bodyRight;
					float y1f = c1.y + c1.image.bodyTop;
					float y1t = c1.y + c1.image.bodyBottom;

					float x2f = c2.x + c2.image.bodyLeft;
					float x2t = c2.x + c2.image.bodyRight;
					float y2f = c2.y + c2.image.bodyTop;
					float y2t = c2.y + c2.image.bodyBottom;

					if (x1f <= x2t && x1t >= x2f && y1f <= y2t
							&& y1t >= y2f) {
						float fx = Math.max(x1f, x2f);
						float tx = Math.min(x1t, x2t);
						float fy = Math.max(y1f, y2f);
						float ty = Math.min(y1t, y2t);
						crashX = (int) ( fx + tx ) / 2;
						crashY = (int) ( fy + ty ) / 2;
						crashTime = lastFrameTime;
						hasCrash = true;
						return;
					}
				}
			}
		}

	}

	/**
	 * Draws one frame over the prebuilt background in this order: bonus banner, headlight beams,
	 * fire-truck value and animation, cars, score, then the crash, pause or expired overlays.
	 * Drawing a finished crash also shows and saves the scores.
	 */
	private void drawGame(Canvas canvas) {

		canvas.drawBitmap(background, 0, 0, null);

		if (bonusAnimationEndTime > lastFrameTime) {
			// dy is negative while the banner is showing; 1100 ms before the end it is -33. The
			// banner therefore starts 33 px below bonusTitleY and rises to it.
			int dy = (int) ((lastFrameTime - bonusAnimationEndTime) * 0.03f);
			int bonusY = bonusTitleY - dy;
			canvas.drawBitmap(bonusTitle, bonusTitleX, bonusY, null);
			bonusY += bonusTitle.getHeight();
			int bonusValueX = (this.cx - bonusActiveBitmap.getWidth() / 2);
			canvas.drawBitmap(bonusActiveBitmap, bonusValueX, bonusY, null);
		}

		int i;
		// Headlight beams are drawn under the cars and skipped after a crash. They follow the same
		// 5000/5400/5600 ms blink timing as the lights-on bitmap chosen below.
		if (!hasCrash) {
			for ( i = 0; i < numCars; i++) {
				Car car = cars[i];
				if (car.state == Car.STATE_STOPPED) {
					int time = lastFrameTime - car.stopTime;
					if (time > STOPPED_CAR_BEEP_TIME
							&& ( time < STOPPED_CAR_HEADLIGHTS_OFF_TIME || time > STOPPED_CAR_HEADLIGHTS_ON_TIME) ) {
						float x = car.x;
						float y = car.y;
						switch (car.image.dir) {
						case DIR_LEFT:
							x -= headlightLeft.getWidth() * 0.95f;
							y -= headlightLeft.getHeight() * 0.2f;
							canvas.drawBitmap(headlightLeft, x, y, null);
							break;
						case DIR_RIGHT:
							x += car.image.width
									- headlightRight.getWidth() * 0.05f;
							y -= headlightRight.getHeight() * 0.2f;
							canvas.drawBitmap(headlightRight, x, y, null);
							break;
						case DIR_UP:
							y -= headlightUp.getHeight() * 0.95f;
							x -= headlightDown.getWidth() * 0.2f;
							canvas.drawBitmap(headlightUp, x, y, null);
							break;
						case DIR_DOWN:
							y += car.image.height
									- headlightDown.getHeight() * 0.05f;
							x -= headlightDown.getWidth() * 0.2f;
							canvas.drawBitmap(headlightDown, x, y, null);
							break;
						}
					}
				}
			}
		}

		if (isFireTruckActive) {
			for ( i = 0; i < numCars; i++ ) {
				Car car = cars[i];
				if (car.image == fireTruckImage1 || car.image == fireTruckImage2) {
					
					// draw points on the fire truck
					float x = car.x + car.image.width * 0.80f;
					// Shifts the label left by up to 70% of the truck's width as the truck moves
					// right across the screen.
					x -= x/w * car.image.width * 0.70f;
					float y = car.y + car.image.height * 1.6f;
					if (!hasCrash) {
						// The value freezes once a crash happens. For example, 4000 ms after the
						// truck appeared it is 100 - 40 = 60, and from 10 s on it is 0.
						fireTruckPoints = FIRE_TRUCK_FULL_POINTS
								- ((lastFrameTime - fireTruckStartTime)
										* FIRE_TRUCK_FULL_POINTS / FIRE_TRUCK_POINTS_TIME);
						fireTruckPoints = Math.max(0, fireTruckPoints);
					}

					if (fireTruckPoints > 0) {
						canvas.drawText(String.valueOf(fireTruckPoints), x, y,
								paintFireTruckPoints);
					}
					
					// animate car images				
					int imageInd = (lastFrameTime - fireTruckStartTime) % 1000;
					// Swaps the two truck images every 500 ms. moveCars recognises the truck by
					// either image, so both must stay in use.
					car.image = imageInd < 500 ? fireTruckImage1 : fireTruckImage2;
					break;
				}
			}
		}

		for ( i = 0; i < numCars; i++ ) {
			Car car = cars[i];
			CarImage img = car.image;
			Bitmap bmp = img.bitmap;
			if (car.state == Car.STATE_STOPPED) {
				int time = lastFrameTime - car.stopTime;
				if (time > STOPPED_CAR_BEEP_TIME
						&& ( time < STOPPED_CAR_HEADLIGHTS_OFF_TIME || time > STOPPED_CAR_HEADLIGHTS_ON_TIME) ) {
					bmp = img.bitmapLightsOn;
				}
			}
			canvas.drawBitmap(bmp, (int) car.x, (int) car.y, null);
		}

		canvas.drawText(pointsStr, pointsX, pointsY, paintPoints);

		if (hasCrash) {
			// Vibrates only on the frame whose time equals crashTime, which is the frame in which
			// detectCrashes found the crash.
			if (settings.isEnableVibrate() && lastFrameTime == crashTime) {
				Vibrator vibrator = (Vibrator) getContext().getSystemService(
						Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					vibrator.vibrate(CRASH_BUZZ_TIME);
				}
			}
			int timeSinceCrash = lastFrameTime - crashTime;
			// The scale shrinks from 3.0 at the crash to 0.9 at 840 ms (the 0.3 floor times 3) and
			// stays there. At 600 ms, for example, it is 0.5 × 3 = 1.5 times midInSize.
			float circleSizeFactor = 1f
					- (timeSinceCrash / CIRCLE_ANIMATION_TIME);
			circleSizeFactor = Math.min(CIRCLE_ANIMATION_MAX_FACTOR, Math
					.max(CIRCLE_ANIMATION_MIN_FACTOR, circleSizeFactor))
					* CIRCLE_ANIMATION_MAX_FACTOR;
			int sz = (int) (midInSize * circleSizeFactor);
			int circleLeft = crashX - sz / 2;
			int circleTop = crashY - sz / 2;
			crashCircle.setBounds(circleLeft, circleTop, circleLeft + sz, circleTop + sz);
			crashCircle.draw(canvas);

			// Four rectangles darken everything outside the circle's square without drawing over
			// it.
			if (circleTop > 0) {
				canvas.drawRect(0, 0, w, circleTop, crashCircleBackgroundPaint);
			}
			if (circleTop + sz < h) {
				canvas.drawRect(0, circleTop + sz, w, h, crashCircleBackgroundPaint);
			}
			if (circleLeft > 0) {
				canvas.drawRect(0, circleTop, circleLeft, circleTop + sz, crashCircleBackgroundPaint);
			}
			if (circleLeft + sz < w) {
				canvas.drawRect(circleLeft + sz, circleTop, w, circleTop + sz,
						crashCircleBackgroundPaint);
			}

			// Only a frame at or after 1200 ms shows the score panel, and that is the last frame
			// onDraw schedules.
			if (timeSinceCrash >= CIRCLE_ANIMATION_TIME) {
				displayHighScores(canvas);
				saveHighScores();
			}
		}

		// The paused image is loaded on first use, scaled to half the view width and centred.
		// onTouchEvent hit-tests the middle half of the view to match it.
		if (isPaused && !hasCrash) {
			if (btnPaused == null) {
				btnPaused = (BitmapDrawable) getResources().getDrawable(R.drawable.paused);
			}

			float factor = getWidth() * 0.5f / btnPaused.getBitmap().getWidth();
			int iw = (int)(btnPaused .getBitmap().getWidth() * factor);
			int ih = (int)(btnPaused.getBitmap().getHeight() * factor);
			int ix = (getWidth() - iw) / 2;
			int	iy = (getHeight() - ih) / 2;
			btnPaused.setBounds(ix, iy, ix + iw, iy + ih);
			btnPaused.draw(canvas);
		}
		
		if (isExpired) {
			saveHighScores();
			drawExpiredMessage(canvas);
			FlurryAgent.onEvent("GAME_EXPIRED");
		}

	}

	/**
	 * Draws a rounded panel 1.1 × midOutSize wide, plus a margin of 0.1 × midOutSize on each side,
	 * around the centre. Four title and value pairs are stacked down from its top-left. Each step
	 * adds the title height, a pad of 3% of sz, the value height and a further pad of 4.5%.
	 */
	private void displayHighScores(Canvas canvas) {
		int sz = (int)(1.1f * midOutSize), radius = (int)(.1f * midOutSize);
		int x = cx - sz / 2 - radius;
		int y = cy - sz / 2 - radius;
		RectF rect = new RectF(x, y, x + sz + radius * 2, y + sz + radius * 2);
		canvas.drawRoundRect(rect, radius, radius, pointsBackgroundPaint);

		Paint titlePaint = new Paint();
		titlePaint.setColor(Color.DKGRAY);
		titlePaint.setAntiAlias(true);
		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		Paint linkPaint = new Paint();
		linkPaint.setColor(Color.BLUE);
		linkPaint.setUnderlineText(true);
		linkPaint.setAntiAlias(true);

		int titleSize = (int)(sz * 0.09f);
		int textSize = (int)( sz * 0.12f);
		int textPad = (int)(sz * 0.03f);
		textPaint.setTextSize(textSize);
		titlePaint.setTextSize(titleSize);
		linkPaint.setTextSize(sz * 0.07f);

		x = cx - sz / 2;
		y = cy - sz / 2 + titleSize / 2;

		canvas.drawText("Score", x, y, titlePaint);

		y += titleSize + textPad;

		canvas.drawText(Integer.toString(points), x, y, textPaint);

		y += textSize + 1.5f * textPad;

		canvas.drawText("Cars cleared", x, y, titlePaint);

		y += titleSize + textPad;

		canvas.drawText(Integer.toString(clearedCars), x, y, textPaint);

		y += textSize + 1.5f * textPad;

		canvas.drawText("Top score today", x, y, titlePaint);

		y += titleSize + textPad;

		canvas.drawText(String.valueOf(todayHiScore), x, y, textPaint);

		y += textSize + 1.5f * textPad;

		canvas.drawText("Top score all time", x, y, titlePaint);

		y += titleSize + textPad;

		canvas.drawText(String.valueOf(hiScore), x, y, textPaint);

	}

	/**
	 * Does nothing unless a best score changed since the last save. This is called on each drawn
	 * frame after the crash animation and on the expired screen.
	 */
	private void saveHighScores() {
		if (shouldSaveHiScore) {
			// Asks for a user name only if all four conditions hold: the score beats HS_THRESHOLD,
			// the stored user name still equals the service id, the player has not declined, and
			// the game did not expire. Otherwise it saves at once.
			if (!isExpired && hiScore > HS_THRESHOLD && !declinedUsernameEntry &&
					settings.getUserName().equals(highScoreService.getId()))
				Settings.setUsernameDialog(getContext(), new Callback() {
					@Override
					public void execute() {
						// Reloads settings before saving, so the name the dialog stored is picked
						// up.
						settings.load();
						doSaveHighScores();
					}
					@Override
					public void setResult(Object result) {
						// A FALSE result marks the dialog as declined, so later saves skip it.
						if (result.equals(Boolean.FALSE))
							declinedUsernameEntry = true;
					}
				});
			else
				doSaveHighScores();
		}
	}

	/**
	 * Persists both bests and the day they belong to, then clears the save flag. Finally it posts
	 * the all-time best under the stored user name.
	 */
	private void doSaveHighScores() {
		settings.setHighScore(hiScore);
		settings.setTodaysHighScore(todayHiScore);
		settings.setRecordedWallTime(recordedWallTime);
		settings.save();
		shouldSaveHiScore = false;
		highScoreService.postScore(hiScore, settings.getUserName());
	}

	/**
	 * Dims the whole game and lays out two buttons across the top 20% of the height, with the
	 * purchase text below them. It also stores the button height that onTouchEvent uses.
	 */
	private void drawExpiredMessage(Canvas canvas) {
		Paint bg = new Paint();
		bg.setColor(Color.argb(180, 0x00, 0x00, 0x00));
		canvas.drawRect(0, 0, w, h, bg);

		int signsHeight = (int) (h * 0.20f);
		if (btnBuyNow == null) {
			btnBuyNow = (BitmapDrawable) getResources().getDrawable(
					R.drawable.buy_now);
			btnNoThanks = (BitmapDrawable) getResources().getDrawable(
					R.drawable.no_thanks);
		}
		// Finds the largest scale at which each button fits within w / 2.2 in width and within the
		// 20% band with a tenth to spare. signPad then splits the leftover width into three equal
		// gaps.
		float factor = Math.min(w / (2.2f * btnBuyNow.getBitmap().getWidth()),
				signsHeight / (1.1f * btnBuyNow.getBitmap().getHeight()));
		int iw = (int) (btnBuyNow.getBitmap().getWidth() * factor);
		int ih = (int) (btnBuyNow.getBitmap().getHeight() * factor);
		expiredButtonsHeight = ih;
		int signPad = (w - iw * 2) / 3;
		int ix = signPad;
		btnBuyNow.setBounds(ix, 0, ix + iw, ih);
		btnBuyNow.draw(canvas);
		ix += iw + signPad;
		btnNoThanks.setBounds(ix, 0, ix + iw, ih);
		btnNoThanks.draw(canvas);

		int textSize = (int) (midInSize * 0.12f);
		int textPad = (int) (midInSize * 0.07f);
		Paint textPaint = new Paint();
		textPaint.setColor(Color.rgb(0xfc, 0xB2, 0x03));
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);

		ix = textPad;
		// Sets the first text baseline below the button row and a pad, lifted by the font's
		// descent.
		int y = signsHeight + textPad + textSize - (int) textPaint.descent();
		canvas.drawText("Game Over.", ix, y, textPaint);

		y += textSize + textPad;
		canvas.drawText("The free version you are running", ix, y, textPaint);

		y += textSize;
		canvas.drawText("is limited to 2 minutes per game.", ix, y, textPaint);

		y += textSize + textPad;
		canvas.drawText("Please buy the full version, play longer", ix, y,
				textPaint);

		y += textSize;
		canvas.drawText("and enjoy more features.", ix, y, textPaint);

		y += textSize + textPad;
		canvas.drawText("It's only One Dollar.", ix, y, textPaint);

		y += textSize;
	}

	/**
	 * Rolls rand in [0, 8192) against a threshold that grows with play time. At 5 minutes,
	 * difficulty is 0.5 and the threshold is 40 + 984 × 0.5 = 532, a chance of about 6.5% per
	 * frame.
	 */
	private void addNewCar() {
		final int max = 8 * 1024;
		int rand = (int) (Math.random() * max);

		float difficulty = (lastFrameTime - gameStartTime)
				/ (float) TIME_TO_MAX_DIFFICULTY;
		int threshold = (int) (MIN_DIFFICULTY + ( MAX_DIFFICULTY - MIN_DIFFICULTY )
				* difficulty);
		// Early-game help: with no cars the threshold is 256 and with one car it is 128, until the
		// rising threshold reaches 128 by itself.
		if (threshold < MAX_DIFFICULTY / 8) {
			if (numCars < 1) {
				threshold = MAX_DIFFICULTY / 4;
			} else if (numCars < 2) {
				threshold = MAX_DIFFICULTY / 8 ;
			}
		}

		if (rand < threshold) {
			// which lane do we choose?
			int lane = rand % 8;
			// Since rand < threshold, rand % 8 also picks the lane. For example, rand 37 gives
			// lane 5 and direction 2, which is up.
			int dir = lane / 2;

			int carInd = (int) (Math.random() * carImage[dir].size());
			CarImage carImg = carImage[dir].get(carInd);
			addCar(carImg, lane, minSpeed);
		}

	}
	
	/**
	 * After 40 points, each frame has a 1-in-1000 chance of a fire truck in lane 3 (rightward,
	 * second lane). The timer, value and siren start only if addCar accepted the truck.
	 */
	private void addFireTruck() {
		// should we add a fire truck?
		if (!isFireTruckActive && points > 40 && Math.random() < 0.001) {
			isFireTruckActive = addCar(fireTruckImage1, 3, minSpeed);
			if (isFireTruckActive) {
				fireTruckStartTime = lastFrameTime;
				fireTruckPoints = FIRE_TRUCK_FULL_POINTS;
				startSiren();
			}
		}
	}

	/**
	 * Any old stream is paused first, so only one siren stream is tracked. Loop 10 repeats the
	 * sound ten more times, and priority 0 lets the other sounds win when streams run short.
	 */
	void startSiren() {
		stopSiren();
		if (settings.isAllowSound())
			sirenStreamId = soundPool.play(soundIdSiren, 1f, 1f, 0, 10, 1f);
	}

	/**
	 * Pauses the tracked siren stream and marks that none is playing.
	 */
	void stopSiren() {
		if (sirenStreamId != 0) {
			soundPool.pause(sirenStreamId);
			sirenStreamId = 0;
		}
	}
	
	/**
	 * Spawns a car just off-screen at the lane's entry edge. It refuses when the pool is full, or
	 * when the previous car in the lane has not yet moved 4 px clear of that edge. Returns whether
	 * a car was added.
	 */
	private boolean addCar(CarImage carImg, int lane, int speed) {
		int dir = lane / 2;

		Car lastCarInLane = null;
		for ( int i = numCars - 1; i >= 0; i-- ) {
			if (cars[i].lane == lane) {
				lastCarInLane = cars[i];
				break;
			}
		}

		boolean canAdd = true;

		if (numCars >= MAX_CARS) {
			canAdd = false;
		}

		if (canAdd && lastCarInLane != null) {
			switch (dir) {
			case DIR_LEFT:
				if (lastCarInLane.x + lastCarInLane.image.width + 4 >= w) {
					canAdd = false;
				}
				break;
			case DIR_RIGHT:
				if (lastCarInLane.x <= 4) {
					canAdd = false;
				}
				break;
			case DIR_UP:
				if (lastCarInLane.y + lastCarInLane.image.height + 4 >= h) {
					canAdd = false;
				}
				break;
			case DIR_DOWN:
				if (lastCarInLane.y <= 4) {
					canAdd = false;
				}
				break;
			}
		}

		if (canAdd) {
			// The first car entering an empty road arms the clear-the-road bonus.
			if (numCars==0 && bonusState == BONUS_STATE_WAITING_FOR_CARS) {
				bonusState = BONUS_STATE_WAITING_FOR_CLEAR;
			}
			Car newCar = cars[numCars++];
			newCar.state = Car.STATE_MOVING;
			newCar.image = carImg;
			newCar.speed = minSpeed;
			newCar.lane = lane;
			newCar.startTime = lastFrameTime;

			// Even lanes use the first anchor of their direction, odd lanes the second.
			boolean firstLane = (lane % 2) == 0;

			switch (dir) {
			case DIR_LEFT:
				newCar.x = w + 1;
				newCar.y = firstLane ? yBottomLaneH1 : yBottomLaneH2;
				newCar.y -= newCar.image.height;
				break;
			case DIR_RIGHT:
				newCar.x = -newCar.image.width - 1;
				newCar.y = firstLane ? yBottomLaneH3 : yBottomLaneH4;
				newCar.y -= newCar.image.height;
				break;
			case DIR_UP:
				newCar.y = h + 1;
				newCar.x = firstLane ? xLeftLaneV3 : xLeftLaneV4;
				newCar.x = getPerspectiveX((int) newCar.x, (int) newCar.y);
				break;
			case DIR_DOWN:
				newCar.y = -newCar.image.height - 1;
				newCar.x = firstLane ? xLeftLaneV1 : xLeftLaneV2;
				newCar.x = getPerspectiveX((int) newCar.x, (int) newCar.y);
				break;
			}

		}
		return canAdd;
	}
	 

	/**
	 * Skews x away from cx in proportion to how far y lies below cy, so lines converge toward the
	 * top. With cx 400, cy 240 and midInSize 240, the point (520, 480) gives fy 1 and dx 30, so it
	 * becomes 550. Points on the row cy or the column cx are unchanged.
	 */
	private int getPerspectiveX(int x, int y) {
		float fy = (y - cy) / (float) midInSize;
		int dx = (int) ( (x - cx) * fy * .25f );
		return x + dx;
	}

	/**
	 * Millisecond clock masked to its low 28 bits so it fits a positive int. The value restarts
	 * from 0 every 2^28 ms, about 74.6 hours.
	 */
	int getCurrentTime() {
		return ( (int) (System.currentTimeMillis() & 0x0fffffff) );
	}

	/**
	 * Resets score, counters, states and the clock for a new game without touching the loaded
	 * graphics. Setting numCars to 0 is enough to empty the road, because the Car objects stay in
	 * the pool.
	 */
	void restartGame() {
		points = 0;
		pointsStr = SCORE_STR + "0";
		clearedCars = 0;
		numCars = 0;
		gameStartTime = getCurrentTime();
		lastFrameTime = gameStartTime;
		hasCrash = false;

		isExpired = false;
		isPaused = false;
		touchUpTime = 0;
		touchDownTime = 0;
		bonusState = BONUS_STATE_WAITING_FOR_CARS;
		bonusAnimationEndTime = 0;
		isFireTruckActive = false;
		// Takes the start of today (00:00:01.001 local time). If the stored day is older, the
		// daily best belongs to an earlier day and is reset and flagged for saving.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 1);
		calendar.set(Calendar.MILLISECOND, 1);
		this.todaysMidnight = calendar.getTimeInMillis();
		if (todaysMidnight > this.recordedWallTime) {
			this.recordedWallTime = todaysMidnight;
			this.todayHiScore = 0;
			shouldSaveHiScore = true;
		}
		invalidate();
	}

	/**
	 * Only records gestures or switches screens; the frame loop acts on gestures. ACTION_DOWN is
	 * routed by state in this order: expired screen, pause screen, finished crash, then live play.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean handled = false;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			if (isExpired) {
				// Top button row: a touch on the right half (No thanks) restarts, a touch on the
				// left half starts the purchase.
				if (event.getY() <= this.expiredButtonsHeight) {
					if (event.getX() >= this.cx) {
						restartGame();
					} else {
						( (GameActivity) getContext() ).buyGame();
					}
				}
				handled = true;
			} else if (isPaused && !hasCrash) {
				// Taps inside the middle half of the view: the left half resumes and the right
				// half finishes the activity.
				if (event.getX() >= getWidth() / 4 
						&& event.getX() <= (getWidth() * 3) / 4
						&& event.getY() >= getHeight() / 4 
						&& event.getY() <= (getHeight() * 3) / 4) {
					if (event.getX() <= getWidth() / 2 ) {
						resumeGame();
					} else {
						( (GameActivity) getContext() ).finish();
					} 
				} 
				handled = true;
			} else if (hasCrash && lastFrameTime >= crashTime + CIRCLE_ANIMATION_TIME) {
				restartGame();
				handled = true;
			} else {
				touchDownTime = lastFrameTime;
				touchDownX = (int) ( event.getX() );
				touchDownY = (int) ( event.getY() );
				handled = true;
			}
			break;
		// An up is recorded in every state; processPendingActions ignores it unless a down was
		// recorded too.
		case MotionEvent.ACTION_UP:
			touchUpTime = lastFrameTime;
			touchUpX = (int) event.getX();
			touchUpY = (int) event.getY();
			handled = true;
			break;
		}

		return handled;

	}

	/**
	 * Pauses an active game and reports the key as handled. When the game is already paused or
	 * crashed it returns false, so the caller can handle the key.
	 */
	boolean handleBackKey() {
		boolean handled = false;
		if (!isPaused && !hasCrash) {
			handled = true;
			pauseGame();
		}
		return handled;
	}

	/**
	 * Needs the view's final size: every position below comes from w, h, cx, cy and midInSize,
	 * which must be set before the first getPerspectiveX call. loadProgress steps up as each stage
	 * finishes. loaded is set last, so onDraw does not start playing before the fields are filled.
	 */
	void load() {

		loadProgress = 0f;

		this.w = this.getWidth();
		this.h = this.getHeight();
		this.cx = this.w / 2;
		this.cy = this.h / 2;
		background = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(background);

		this.midInSize = (int) (Math.min(w, h) * .50f);
		int midInTop = (h - midInSize) / 2;
		int midInBottom = midInTop + midInSize;
		int midInLeft = (w - midInSize) / 2;
		int midInRight = midInLeft + midInSize;

		this.midOutSize = (int) (Math.min(w, h) * .70f);
		int midOutTop = (h - midOutSize) / 2;
		int midOutBottom = midOutTop + midOutSize;
		int midOutLeft = (w - midOutSize) / 2;
		int midOutRight = midOutLeft + midOutSize;

		Path inPath, outPath;
		int x, x2;
		int y;
		int dx;
		Paint p;
		int distanceCornerPicIn = (int) (midInSize * 0.04f);

		// Builds the inner and outer squares around the intersection, skewed by getPerspectiveX so
		// their top edges narrow and their bottom edges widen.
		inPath = new Path();
		inPath.moveTo(getPerspectiveX(midInLeft, midInTop), midInTop);
		inPath.lineTo(getPerspectiveX(midInRight, midInTop), midInTop);
		inPath.lineTo(getPerspectiveX(midInRight, midInBottom), midInBottom);
		inPath.lineTo(getPerspectiveX(midInLeft, midInBottom), midInBottom);
		inPath.close();

		outPath = new Path();
		outPath.moveTo(getPerspectiveX(midOutLeft, midOutTop), midOutTop);
		outPath.lineTo(getPerspectiveX(midOutRight, midOutTop), midOutTop);
		outPath.lineTo(getPerspectiveX(midOutRight, midOutBottom), midOutBottom);
		outPath.lineTo(getPerspectiveX(midOutLeft, midOutBottom), midOutBottom);
		outPath.close();

		// The road texture is tiled over the whole background bitmap.
		BitmapDrawable road = (BitmapDrawable) getResources().getDrawable(
				R.drawable.road);
		road.setBounds(0, 0, w, h);
		road.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		road.draw(canvas);

		
		loadProgress = .05f;
		
		// vertical shade gradient
		Paint shadePaint = new Paint();
		shadePaint.setStyle(Paint.Style.FILL);
		// The shade fades from black at alpha 70 at the top to clear at the bottom.
		Shader shader = new LinearGradient(0, 0, 0, h, Color.argb(70, 0, 0, 0),
				Color.argb(0, 0, 0, 0), Shader.TileMode.REPEAT);
		shadePaint.setShader(shader);
		canvas.drawRect(0, 0, w, h, shadePaint);

		loadProgress = .1f;
		
		p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(Math.max(1, midInSize * 0.02f));
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);

		canvas.drawPath(inPath, p);
		canvas.drawPath(outPath, p);

		loadProgress = .15f;
		
		// barriers
		int barrierWidth = (int) (midInSize * 0.20f);
		// The median barriers are 20% of midInSize tall. f scales the barrier image to that height
		// and is reused below for the buildings and, doubled, for the cars.
		int barrierWidthHalf = barrierWidth / 2;

		// Draws the centre line below the intersection.
		canvas.drawLine(cx, midInBottom, cx, h, p);
		canvas.drawRect(cx, 0, cx, midInTop, p);

		BitmapFactory.Options noScale = new BitmapFactory.Options();
		noScale.inScaled = false;
		Matrix scaleToScreen = new Matrix();
		Bitmap barrierLeft = BitmapFactory.decodeResource(getResources(), R.drawable.sep_left, noScale);
		int sw, ih; int sh;
		ih = barrierLeft.getHeight();
		float f = (barrierWidth) / (float) ih;
		
		sw = (int)(barrierLeft.getWidth() * f);
		scaleToScreen.setScale(f, f);
		// The left barrier ends at the inner square's left edge and is vertically centred on cy;
		// the right barrier starts at its right edge.
		scaleToScreen.postTranslate(midInLeft - sw, cy - barrierWidthHalf);
		canvas.drawBitmap(barrierLeft, scaleToScreen, null);

		int yBarrierTop = cy - barrierWidthHalf;
		
		loadProgress = .2f;
		
		Bitmap barrierRight = BitmapFactory.decodeResource(getResources(),
				R.drawable.sep_right, noScale);
		scaleToScreen.setScale(f, f);
		scaleToScreen.postTranslate(midInRight, cy - barrierWidthHalf);
		canvas.drawBitmap(barrierRight, scaleToScreen, null);

		loadProgress = .25f;
		
		// top left building
		Bitmap buildingTopLeft = BitmapFactory.decodeResource(getResources(),
				R.drawable.bldg_tl, noScale);
		sw = (int)(buildingTopLeft.getWidth() * f);
		sh = (int)(buildingTopLeft.getHeight() * f);
		// Places the buildings in the four corners, 0.53 × midInSize above or below the centre and
		// aligned to the skewed left and right edges of the inner square.
		int yBottom = cy - (int) ( midInSize * 0.53f );
		int xRight = getPerspectiveX(cx - (int)( midInSize * 0.50f), yBottom);
		scaleToScreen.setScale(f, f);
		scaleToScreen.postTranslate(xRight - sw, yBottom - sh);
		canvas.drawBitmap(buildingTopLeft, scaleToScreen, null);

		loadProgress = .3f;
		
		// top right building
		Bitmap buildingTopRight = BitmapFactory.decodeResource(getResources(),
				R.drawable.bldg_tr, noScale);
		sh = (int)(buildingTopRight.getHeight() * f);
		int xLeft = getPerspectiveX(cx + (int)( midInSize * 0.50f), yBottom);
		scaleToScreen.setScale(f, f);
		scaleToScreen.postTranslate(xLeft, yBottom - sh);
		canvas.drawBitmap(buildingTopRight, scaleToScreen, null);

		loadProgress = .35f;
		
		// bottom left building
		Bitmap buildingBottomLeft = BitmapFactory.decodeResource(
				getResources(), R.drawable.bldg_bl, noScale);
		sw = (int)(buildingBottomLeft.getWidth() * f);
		int yTop = cy + (int) ( midInSize * 0.53f );
		xLeft = getPerspectiveX(cx - (int)( midInSize * 0.50f), yTop);
		scaleToScreen.setScale(f, f);
		scaleToScreen.postTranslate(xLeft - sw, yTop);
		canvas.drawBitmap(buildingBottomLeft, scaleToScreen, null);

		int yRoadBottom = midInBottom - distanceCornerPicIn;
		
		loadProgress = .4f;
		
		// bottom right building
		Bitmap buildingBottomRight = BitmapFactory.decodeResource(
				getResources(), R.drawable.bldg_br, noScale);
		xRight = getPerspectiveX(cx + (int)( midInSize * 0.50f), yTop);
		scaleToScreen.setScale(f, f);
		scaleToScreen.postTranslate(xRight, yTop);
		canvas.drawBitmap(buildingBottomRight, scaleToScreen, null);

		loadProgress = .45f;
		
		// fire lane markings
		float fSmall = f * 1.40f;
		Bitmap fireLaneRight = BitmapFactory.decodeResource(getResources(), R.drawable.firelane_r, noScale);
		sh = (int)(fireLaneRight.getHeight() * fSmall);
		// yMidLaneBottom lies halfway between the barrier's lower edge and the road's bottom. The
		// fire lane signs are centred between it and the lower buildings, just outside the outer
		// square.
		int yMidLaneBottom = (yRoadBottom + yBarrierTop + barrierWidth) / 2;
		y = yMidLaneBottom + ( yTop - yMidLaneBottom - sh ) / 2;
		x = getPerspectiveX(midOutRight, y);
		scaleToScreen.setScale(fSmall, fSmall);
		scaleToScreen.postTranslate(x, y);
		canvas.drawBitmap(fireLaneRight, scaleToScreen, null);
	
		Bitmap fireLaneLeft = BitmapFactory.decodeResource(getResources(), R.drawable.firelane_l, noScale);
		sw = (int)(fireLaneLeft.getWidth() * fSmall);
		x = getPerspectiveX(midOutLeft, y) - sw;
		scaleToScreen.setScale(fSmall, fSmall);
		scaleToScreen.postTranslate(x, y);
		canvas.drawBitmap(fireLaneLeft, scaleToScreen, null);
		
		loadProgress = .5f;
		
		// draw lane divider lines
		p.setStrokeWidth(Math.max(1, midInSize * 0.012f));
		p.setColor(Color.argb(200, 255, 255, 255));

		// Dashes 10% of midInSize long repeat every 15%. They start at the outer square and go
		// outward until the skewed start passes the screen edge.
		int yMidLaneTop = (midInTop + yBarrierTop) / 2;
		int dashW = (int) (midInSize * 0.10f);
		int skipW = (int) (midInSize * 0.15f);
		for ( x = cx + midOutSize / 2; true; x += skipW ) {
			x2 = getPerspectiveX(x, yMidLaneTop);
			if ( x2 <= w ) {
				dx = getPerspectiveX(x + dashW, yMidLaneTop);
				canvas.drawLine(x2, yMidLaneTop, dx, yMidLaneTop, p);
			}
			else
				break;
		}
		for ( x = cx - midOutSize / 2; true; x -= skipW ) {
			x2 = getPerspectiveX(x, yMidLaneTop);
			if ( x2 >= 0 ) {
				dx = getPerspectiveX(x - dashW, yMidLaneTop);
				canvas.drawLine(x2, yMidLaneTop, dx, yMidLaneTop, p);
			}
			else
				break;
		}
		for ( x = cx + midOutSize / 2; true; x += skipW ) {
			x2 = getPerspectiveX(x, yMidLaneBottom);
			if ( x2 <= w ) {
				dx = getPerspectiveX(x + dashW, yMidLaneBottom);
				canvas.drawLine(x2, yMidLaneBottom, dx, yMidLaneBottom, p);
			}
			else
				break;
		}

		loadProgress = .55f;
		
		for ( x = cx - midOutSize / 2; true; x -= skipW ) {
			x2 = getPerspectiveX(x, yMidLaneBottom);
			if ( x2 >= 0 ) {
				dx = getPerspectiveX(x - dashW, yMidLaneBottom);
				canvas.drawLine(x2, yMidLaneBottom, dx, yMidLaneBottom, p);
			}
			else
				break;
		}

		// Vertical dividers at cx ± midInSize / 4 are drawn outward from the outer square to the
		// bottom and top edges.
		int xMidLaneRight = cx + midInSize / 4;
		int xMidLaneLeft = cx - midInSize / 4;
		for ( y = midOutBottom; y < h; y += skipW ) {
			x = getPerspectiveX(xMidLaneRight, y);
			x2 = getPerspectiveX(xMidLaneRight, y + dashW);
			canvas.drawLine(x, y, x2, y + dashW, p);

			x = getPerspectiveX(xMidLaneLeft, y);
			x2 = getPerspectiveX(xMidLaneLeft, y + dashW);
			canvas.drawLine(x, y, x2, y + dashW, p);
		}
		for ( y = midOutTop; y > 0; y -= skipW ) {
			x = getPerspectiveX(xMidLaneRight, y);
			x2 = getPerspectiveX(xMidLaneRight, y - dashW);
			canvas.drawLine(x, y, x2, y - dashW, p);

			x = getPerspectiveX(xMidLaneLeft, y);
			x2 = getPerspectiveX(xMidLaneLeft, y - dashW);
			canvas.drawLine(x, y, x2, y - dashW, p);
		}

		// Lane anchors are derived from the divider and barrier lines with a small inset of 2-4%
		// of midInSize. addCar and moveCars position every car from them.
		yBottomLaneH1 = (int)(yMidLaneTop - midInSize * 0.04f);
		yBottomLaneH2 = (int)(cy - barrierWidthHalf - midInSize * 0.02f);
		yBottomLaneH3 = (int)(yMidLaneBottom - midInSize * 0.02f);
		yBottomLaneH4 = (int)(midInBottom - midInSize * 0.02f);

		xLeftLaneV1 = (int)(midInLeft + midInSize * 0.02f);
		xLeftLaneV2 = (int)(xMidLaneLeft + midInSize * 0.02f);
		xLeftLaneV3 = (int)(cx + midInSize * 0.02f);
		xLeftLaneV4 = (int)(xMidLaneRight + midInSize * 0.02f);

		loadProgress = .6f;
		
		// car images
		Resources res = getResources();
		// Cars and overlay images are drawn at twice the barrier scale.
		float fCar = f * 2;

		carImage[DIR_LEFT].add(new CarImage(R.drawable.car_l_1, R.drawable.car_l_1_h,
				DIR_LEFT, fCar, res, 3, 3, 71, 28));
		carImage[DIR_LEFT].add(new CarImage(R.drawable.car_l_2, R.drawable.car_l_2_h,
				DIR_LEFT, fCar, res, 1, 4, 67, 28));
		carImage[DIR_LEFT].add(new CarImage(R.drawable.car_l_3, R.drawable.car_l_3_h,
				DIR_LEFT, fCar, res, 2, 3, 56, 26));

		loadProgress = .65f;
		
		carImage[DIR_RIGHT].add(new CarImage(R.drawable.car_r_1, R.drawable.car_r_1,
				DIR_RIGHT, fCar, res, 0, 3, 64, 28));
		carImage[DIR_RIGHT].add(new CarImage(R.drawable.car_r_2, R.drawable.car_r_2,
				DIR_RIGHT, fCar, res, 1, 1, 74, 28));
		carImage[DIR_RIGHT].add(new CarImage(R.drawable.car_r_3, R.drawable.car_r_3,
				DIR_RIGHT, fCar, res, 1, 3, 70, 27));

		loadProgress = .7f;
		
		carImage[DIR_UP].add(new CarImage(R.drawable.car_u_1, R.drawable.car_u_1,
				DIR_UP, fCar, res, 5, 1, 30, 64));
		carImage[DIR_UP].add(new CarImage(R.drawable.car_u_2, R.drawable.car_u_2,
				DIR_UP, fCar, res, 2, 0, 32, 51));
		carImage[DIR_UP].add(new CarImage(R.drawable.car_u_3, R.drawable.car_u_3,
				DIR_UP, fCar, res, 1, 2, 31, 55));

		loadProgress = .75f;
		
		carImage[DIR_DOWN].add(new CarImage(R.drawable.car_d_1, R.drawable.car_d_1_h,
				DIR_DOWN, fCar, res, 4, 3, 28, 57));
		carImage[DIR_DOWN].add(new CarImage(R.drawable.car_d_2, R.drawable.car_d_2_h,
				DIR_DOWN, fCar, res, 1, 0, 33, 80));
		carImage[DIR_DOWN].add(new CarImage(R.drawable.car_d_3, R.drawable.car_d_3_h,
				DIR_DOWN, fCar, res, 2, 2, 30, 71));
		carImage[DIR_DOWN].add(new CarImage(R.drawable.car_d_4, R.drawable.car_d_4_h,
				DIR_DOWN, fCar, res, 2, 2, 28, 61));

		loadProgress = .8f;
		
		fireTruckImage1 = new CarImage(R.drawable.fire_r_1, R.drawable.fire_r_1, DIR_RIGHT, fCar, res, 0, 0, 95, 34);
		fireTruckImage2 = new CarImage(R.drawable.fire_r_2, R.drawable.fire_r_2, DIR_RIGHT, fCar, res, 0, 0, 95, 34);
		
		crashCircle = (BitmapDrawable) getResources().getDrawable(
				R.drawable.center);

		bonusTitle = loadScaledImage(R.drawable.bonus_title, fCar);
		bonusTitleX = cx - bonusTitle.getWidth() / 2;
		bonusTitleY = cy - bonusTitle.getHeight() / 2;
		bonus5 = loadScaledImage(R.drawable.bonus_5, fCar);
		bonus10 = loadScaledImage(R.drawable.bonus_10, fCar);
		bonus15 = loadScaledImage(R.drawable.bonus_15, fCar);
		bonus20 = loadScaledImage(R.drawable.bonus_20, fCar);

		loadProgress = .85f;
		
		headlightDown = loadScaledImage(R.drawable.light_d, fCar);
		headlightUp = loadScaledImage(R.drawable.light_u, fCar);
		headlightLeft = loadScaledImage(R.drawable.light_l, fCar);
		headlightRight = loadScaledImage(R.drawable.light_r, fCar);

		// create cars pool
		for ( int i = 0; i < MAX_CARS; i++ ) {
			// The pool is filled here, so no Car exists until load() has run.
			cars[i] = new Car();
		}

		// Speeds in px/s scale with the intersection size. Taps, auto-restarts and every spawn use
		// 25% of midInSize per second, and flicks are capped at 260%.
		minSpeed = (int) ( midInSize * 0.25f );
		maxSpeed = (int) ( midInSize * 2.6f );

		// Allows up to four sounds at once on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		Context context = this.getContext();
		soundIdCrash = soundPool.load(context, R.raw.crash, 1);
		soundIdSiren = soundPool.load(context, R.raw.siren, 1);

		loadProgress = .9f;
		
		soundIdBrake = soundPool.load(context, R.raw.brake, 1);
		soundIdBeep = soundPool.load(context, R.raw.beep, 1);
		soundIdPoints = soundPool.load(context, R.raw.points, 1);

		loadProgress = .95f;
		
		// points painter
		paintPoints = new Paint();
		paintPoints.setTextSize( (int)( midInSize * 0.12f ) );
		paintPoints.setColor(Color.WHITE);
		paintPoints.setTypeface(Typeface.MONOSPACE);
		paintPoints.setAntiAlias(true);

		// fire truck points painter
		paintFireTruckPoints = new Paint();
		paintFireTruckPoints.setTextSize( (int)( midInSize * 0.10f ) );
		paintFireTruckPoints.setColor(Color.WHITE);
		paintFireTruckPoints.setTypeface(Typeface.MONOSPACE);
		paintFireTruckPoints.setAntiAlias(true);

		crashCircleBackgroundPaint = new Paint();
		crashCircleBackgroundPaint.setStyle(Paint.Style.FILL);
		crashCircleBackgroundPaint.setColor(Color.argb(127, 0, 0, 0));

		pointsBackgroundPaint = new Paint();
		pointsBackgroundPaint.setStyle(Paint.Style.FILL);
		pointsBackgroundPaint.setColor(Color.argb(180, 255, 255, 255));
		pointsBackgroundPaint.setAntiAlias(true);

		pointsX = 3;
		// The score baseline sits 10% of midInSize above the bottom edge, 3 px from the left.
		pointsY = h - (int) ( midInSize * 0.10f );

		loadProgress = .97f;
		
		System.gc();

		loadProgress = 1f;
		loaded = true;

	}

	/**
	 * Decodes the resource at its stored pixel size, with no density scaling. It then redraws the
	 * image into a new bitmap sizeFactor times larger, with the size truncated to whole pixels.
	 */
	private Bitmap loadScaledImage(int resId, float sizeFactor) {
		BitmapFactory.Options noScale = new BitmapFactory.Options();
		noScale.inScaled = false;
		Bitmap bitmapSmall = BitmapFactory.decodeResource(getResources(),
				resId, noScale);
		Canvas canvas;
		Matrix scaleToScreen = new Matrix();
		scaleToScreen.setScale(sizeFactor, sizeFactor);
		int sw = (int) (bitmapSmall.getWidth() * sizeFactor);
		int sh = (int) (bitmapSmall.getHeight() * sizeFactor);
		Bitmap bitmapLarge = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmapLarge);
		canvas.drawBitmap(bitmapSmall, scaleToScreen, null);
		return bitmapLarge;
	}

}
