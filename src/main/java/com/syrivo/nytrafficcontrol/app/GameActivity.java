package com.syrivo.nytrafficcontrol.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

public class GameActivity extends Activity {

	GameView view;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		view = new GameView(this);
		setContentView(view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The view pauses a running game; when paused or crashed the key is the activity's.
		if (keyCode == KeyEvent.KEYCODE_BACK && view.handleBackKey()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		view.pauseGame();
	}

	/** The menu opens the market page when it gets this result. */
	public void buyGame() {
		setResult(NewYorkTrafficControl.RESULT_BUY_NOW);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, VersionType.getAnalyticsId());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
