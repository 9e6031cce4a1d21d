package com.syrivo.nytrafficcontrol.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.syrivo.common.HighScoreServiceClient;

/**
 * Game Settings
 *
 */
public class SettingsActivity extends Activity implements View.OnClickListener {
	
	// Preference UI elements
	private Button closeButton;
	private Button resetButton;
	private CheckBox enableSound;
	private CheckBox useVibration;
	private EditText usernameEdit;
	
	// The game settings
	private Settings settings;
	
	// Used to report the high score when the user name changes
	HighScoreServiceClient highScoreService;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		highScoreService = new HighScoreServiceClient(this, null);
		
		setContentView(R.layout.settings);
		
		this.enableSound = findViewById(R.id.sound_cb);
		this.useVibration = findViewById(R.id.vibrate_cb);
		
		this.resetButton  = findViewById(R.id.reset_scores_btn);
		this.resetButton.setOnClickListener(this);
		
		this.closeButton  = findViewById(R.id.close_btn);
		this.closeButton.setOnClickListener(this);
		
		this.usernameEdit = findViewById(R.id.username);
		
		// Not loaded here. onResume() loads it, so the screen shows changes saved while this
		// activity was paused.
		this.settings = new Settings(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reload the preferences
		settings.load();
		
		// Update UI elements
		updateUIfromPrefs();
	}

	/**
	 * Load elements from the preferences into the UI
	 */
	private void updateUIfromPrefs() {
		enableSound.setChecked(settings.isAllowSound());
		useVibration.setChecked(settings.isEnableVibrate());
		usernameEdit.setText(settings.getUserName());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saving on every pause keeps the edits however the screen is left, including through the
		// Close button.
		savePrefs();
	}

	/**
	 * Take the values from the UI and store the user preferences
	 */
	private void savePrefs() {
		updatePrefsFromUI();
		settings.save();
	}

	/**
	 * Save the values from the UI into the preferences
	 */
	private void updatePrefsFromUI() {
		settings.setAllowSound(enableSound.isChecked());
		settings.setEnableVibrate(useVibration.isChecked());
		
		final String oldName = settings.getUserName();
		final String newName = usernameEdit.getText().toString().trim();
		
		// The score is posted only when the trimmed name differs from the stored one, and it posts
		// the stored high score.
		if (newName.equals(oldName) == false) {
			settings.setUserName(newName);
			highScoreService.postScore(settings.getHighScore(), newName);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		
		// Only the reset and close buttons use this listener, so any other view means close.
		if (v.equals(resetButton)) {
			
			Toast.makeText(this, "Hi scores cleared", Toast.LENGTH_SHORT).show();
			settings.clearHighScore();
			// clearHighScore() only clears memory, so the cleared scores are saved at once.
			settings.save();
			
		} else {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The session started here is ended in onStop().
		FlurryAgent.onStartSession(this, VersionType.getAnalyticsId());
	}
	
	@Override
	protected void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
}
