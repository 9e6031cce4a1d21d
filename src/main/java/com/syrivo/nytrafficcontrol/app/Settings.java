package com.syrivo.nytrafficcontrol.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;
import android.widget.EditText;

import com.syrivo.common.Callback;

/**
 * Used to manage the user preferences and state of the game
 */
public class Settings {
	
	// Names for shared prefs
	private static final String PREFS = "NYTC_PREFS";
	/**
	 * Key names are what is stored on the device; renaming one makes existing installs fall back
	 * to the default for that setting.
	 */
	private static final String PREF_HI = "HI";
	private static final String PREF_TODAY = "TODAY";
	private static final String PREF_DAY_TIME = "MIDNIGHT";
	private static final String PREF_SOUND = "SOUND";
	private static final String PREF_USERNAME = "USER";
	private static final String PREF_VIBRATE = "VIBRATE";
	private static final String PREF_INSTRUCTIONS_SHOWN = "INSTRUCTIONS_SHOWN";
	
	// The context that can be used to get preferences from Android
	private Context context;
	
	// The highest score
	private int highScore;
	
	// The highest score today
	private int todaysHighScore;
	
	// The midnight point according to the system clock of today's high score
	private long recordedWallTime;
	
	// true if sound is allowed
	private boolean allowSound;
	
	// true if vibrate is allowed
	private boolean enableVibrate;
	
	// true if the instruction dialog was previously shown
	private boolean wereInstructionsShown;
	
	// The user name for public high score reporting
	private String userName;
	
	/**
	 * Fields hold zero, false or null until load() is called.
	 */
	public Settings(final Context context) {
		this.context = context;
	}

	public int getHighScore() {
		return highScore;
	}

	public void setHighScore(final int highScore) {
		this.highScore = highScore;
	}

	public int getTodaysHighScore() {
		return todaysHighScore;
	}

	public void setTodaysHighScore(final int todaysHighScore) {
		this.todaysHighScore = todaysHighScore;
	}

	public long getRecordedWallTime() {
		return recordedWallTime;
	}

	public void setRecordedWallTime(final long recordedWallTime) {
		this.recordedWallTime = recordedWallTime;
	}

	public boolean isAllowSound() {
		return allowSound;
	}

	public void setAllowSound(final boolean allowSound) {
		this.allowSound = allowSound;
	}

	public boolean isEnableVibrate() {
		return enableVibrate;
	}

	public void setEnableVibrate(final boolean enableVibrate) {
		this.enableVibrate = enableVibrate;
	}
	
	public boolean wereInstructionsShown() {
		return wereInstructionsShown;
	}

	public void setInstructionsShown() {
		this.wereInstructionsShown = true;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	/**
	 * Loads the game settings from android shared preferences
	 */
	void load() {
		// On first run the defaults apply: scores and time 0, sound and vibrate on, instructions
		// not yet shown.
		final SharedPreferences prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		this.highScore = prefs.getInt(PREF_HI, 0);
		this.todaysHighScore = prefs.getInt(PREF_TODAY, 0);
		this.recordedWallTime = prefs.getLong(PREF_DAY_TIME, 0);
		this.allowSound = prefs.getBoolean(PREF_SOUND, true);
		this.enableVibrate = prefs.getBoolean(PREF_VIBRATE, true);
		// With no stored name, the device's ANDROID_ID is used as the leaderboard name.
		this.userName = prefs.getString(PREF_USERNAME, Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		this.wereInstructionsShown = prefs.getBoolean(PREF_INSTRUCTIONS_SHOWN, false);
	}
	
	/**
	 * Saves the game settings using the android shared preferences
	 */
	void save() {
		final SharedPreferences.Editor prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		prefs.putInt(PREF_HI, this.highScore);
		prefs.putInt(PREF_TODAY, this.todaysHighScore);
		prefs.putLong(PREF_DAY_TIME, this.recordedWallTime);
		prefs.putBoolean(PREF_SOUND, this.allowSound);
		prefs.putBoolean(PREF_VIBRATE, this.enableVibrate);
		prefs.putString(PREF_USERNAME, this.userName);
		prefs.putBoolean(PREF_INSTRUCTIONS_SHOWN, this.wereInstructionsShown);
		// commit() writes synchronously, so the values are stored by the time save() returns.
		prefs.commit();
	}
	
	/**
	 * Clears settings for highest score
	 */
	public void clearHighScore() {
		// This only changes memory; call save() afterwards to keep the cleared scores.
		this.todaysHighScore = 0;
		this.recordedWallTime = 0;
		this.highScore = 0;
	}


	
	
	/**
	 * This brings a dialog from which we can obtain the name of the high score owner. On "Ok" the
	 * name is stored in the settings. The callback then gets a boolean result saying "ok/cancel"
	 * and is executed.
	 * @param context - Some widget, activity, anything you want - will be used to show the dialog
	 * @param callback - The callback to handle the "ok/cancel" result
	 */
	public static void setUsernameDialog(final Context context, final Callback callback) {
		// A fresh instance is loaded here, so Ok writes back every other field as read at this
		// moment. Unsaved changes held by another Settings instance are overwritten.
		final Settings settings = new Settings(context);
		settings.load();
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Congratulations, a new record !");
		builder.setMessage("Enter you name for high-score leaderboard: ");
		final EditText edit = new EditText(context);
		builder.setView(edit);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The name is trimmed, and an empty entry is still stored.
				settings.setUserName(edit.getText().toString().trim());
				settings.save();
				
				if (callback != null) {
					// The result is set before execute() so the callback sees TRUE for Ok and
					// FALSE for Cancel.
					callback.setResult(Boolean.TRUE);
					callback.execute();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.setResult(Boolean.FALSE);
					callback.execute();
				}
			}
		});
		builder.show();
	}
}
