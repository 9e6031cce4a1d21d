/*
 * Entry activity of the game. It sets up VersionType, shows MainView as the only content and
 * starts the game, options or leaderboard activities when MainView asks. Options and the game are
 * started for a result. A RESULT_BUY_NOW result from either opens the purchase page and finishes
 * this activity, and any other result clears the menu's button highlight. The first game start
 * without a recorded high score shows a help dialog, whose button launches the game.
 */
package com.syrivo.nytrafficcontrol.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

public class NewYorkTrafficControl extends Activity {
	
	MainView view;
			
	static final int GAME_REQUEST = 1;
    static final int RESULT_BUY_NOW = 2;
    
    public enum SubActivity {GAME, OPTIONS, SHOW_LEADERS}
    	    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before the view exists, because MainView and the analytics calls query VersionType.
        VersionType.init(getApplicationContext());
                        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    // Just one view: the start menu
	    view = new MainView(this);
	    setContentView(view);
    }
    
	public void startSubActivity(SubActivity type) {
    	switch(type) {
    	case GAME:
    		FlurryAgent.onEvent("GAME_CLICKED");
    		startGame();
    		break;
    	case OPTIONS:
    		FlurryAgent.onEvent("OPTIONS_CLICKED");
    		// Request code 0 is not checked. onActivityResult treats its result the same way as
    		// the game's.
    		startActivityForResult((new Intent(NewYorkTrafficControl.this,
    				SettingsActivity.class)), 0);
    		break;
    	case SHOW_LEADERS:
    		FlurryAgent.onEvent("SHOW_LEADERS_CLICKED");
    		startActivity(new Intent(this, HighscoresActivity.class));
    		break;
    	}
    }
    
    public void buyGame() {
    	Intent buyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(VersionType.BUY_GAME_URL));
    	startActivity(buyIntent);
    	// The menu closes after sending the user to the store.
    	finish();
    }
        
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, so either sub-activity can trigger a purchase.
        if (resultCode == RESULT_BUY_NOW) {
        	FlurryAgent.onEvent("BUY_MAIN_CLICKED");
        	buyGame();
	    } else {
	    	view.resetSelectedButton();
	    }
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
    
    void showInstructions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle("How to play");

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.help, null);

		builder.setView(view); 

		builder.setPositiveButton("Got it", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startGameActivity();
			}
		}); 
		
		builder.show();
    }
    
    void startGameActivity() {
    	startActivityForResult(
				new Intent(NewYorkTrafficControl.this, GameActivity.class),
				GAME_REQUEST);
    }
    
    /**
     * Instructions are shown only on the first start, when the player has no high score and has
     * not seen them. The flag is saved before the dialog opens, so dismissing it still counts as
     * shown.
     */
    void startGame() {
    	// Start new game, possibly after reading instructions
    	
		Settings settings = new Settings(this);
		settings.load();
		if(settings.getHighScore()>0 || settings.wereInstructionsShown()) {
			startGameActivity();
		} else {
			settings.setInstructionsShown();
			settings.save();
			showInstructions();
		}
    }
    
}
