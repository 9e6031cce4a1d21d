/*
 * Checks the menu activity under Robolectric with its view laid out at 800×480, where taps at
 * (100, 100), (400, 100) and (700, 100) hit Start, Options and Leaders, and a tap at (400, 400)
 * buys only in the demo build. It reuses GameTest's tap and presentDemo helpers and reads started
 * activities, dialogs and logs through Robolectric's shadows.
 */
package com.syrivo.nytrafficcontrol.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	static NewYorkTrafficControl launch() {
		NewYorkTrafficControl menu = Robolectric.buildActivity(NewYorkTrafficControl.class).setup().get();
		// Laid out by hand so the buttons have known places.
		menu.view.layout(0, 0, 800, 480);
		return menu;
	}

	@Test
	public void launchDrawsOpeningPictureAndButtons() {
		NewYorkTrafficControl menu = launch();
		assertTrue((menu.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(VersionType.isDemo());
		// A bitmap-backed canvas records, in its description, each drawable drawn by resource
		// name.
		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		menu.view.draw(canvas);
		String drawn = shadowOf(canvas).getDescription();
		for (String image : new String[] { "opening", "start", "options", "leaders" }) {
			assertTrue(drawn, drawn.contains("drawable/" + image));
		}
	}

	@Test
	public void startShowsHowToPlayTheFirstTimeThenGoesStraightIn() {
		NewYorkTrafficControl menu = launch();
		GameTest.tap(menu.view, 100, 100);
		// Start is selected while the how-to-play dialog is open, and no activity has started yet.
		assertEquals(0, menu.view.selectedButton);
		ShadowActivity shadow = shadowOf(menu);
		assertNull(shadow.getNextStartedActivity());
		AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("How to play", shadowOf(help).getTitle());
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted, so the main looper is idled before looking for the
		// game intent.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(GameActivity.class.getName(), started.intent.getComponent().getClassName());
		// The game is started for a result, so the menu hears how it ended.
		assertEquals(NewYorkTrafficControl.GAME_REQUEST, started.requestCode);

		// A cancelled game result clears the selection; a second Start goes straight in with no
		// new dialog.
		shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(-1, menu.view.selectedButton);
		GameTest.tap(menu.view, 100, 100);
		assertEquals(GameActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void optionsAndLeadersOpenTheirScreens() {
		NewYorkTrafficControl menu = launch();
		GameTest.tap(menu.view, 400, 100);
		assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		GameTest.tap(menu.view, 700, 100);
		assertEquals(HighscoresActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void analyticsSessionsAndEventsReachTheAgent() {
		org.robolectric.android.controller.ActivityController<NewYorkTrafficControl> controller =
				Robolectric.buildActivity(NewYorkTrafficControl.class).setup();
		controller.get().view.layout(0, 0, 800, 480);
		GameTest.tap(controller.get().view, 400, 100);
		// Stopping the activity ends the analytics session.
		controller.stop();
		StringBuilder logged = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			logged.append(item.msg).append('|');
		}
		// The agent logs the session start with the app's analytics id, the options event and the
		// session end, in that order.
		assertEquals("start session NewYorkTrafficControl " + VersionType.getAnalyticsId()
				+ "|event OPTIONS_CLICKED|end session NewYorkTrafficControl|", logged.toString());
	}

	@Test
	public void lowerHalfOpensTheMarketOnlyInTheDemo() {
		NewYorkTrafficControl menu = launch();
		GameTest.tap(menu.view, 400, 400);
		// In the full build nothing starts and the menu stays open.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertFalse(menu.isFinishing());
		try {
			GameTest.presentDemo();
			GameTest.tap(menu.view, 400, 400);
			Intent market = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals(VersionType.BUY_GAME_URL, market.getDataString());
			// The demo opens BUY_GAME_URL with ACTION_VIEW and closes the menu; the finally block
			// sets the full build back.
			assertTrue(menu.isFinishing());
		} finally {
			VersionType.init(RuntimeEnvironment.getApplication());
		}
	}
}
