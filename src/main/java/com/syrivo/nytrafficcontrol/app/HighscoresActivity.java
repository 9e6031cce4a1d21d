/*
 * Shows the online leaderboard in a full-screen WebView, switching between world-wide and country
 * lists. It builds the list URL through HighScoreServiceClient and lets the WebView load it.
 * ProgressWebViewClient swaps a "please wait" pane with the WebView as each page starts and
 * finishes, and shows an inline message on load errors. An analytics session spans onStart to
 * onStop.
 */
package com.syrivo.nytrafficcontrol.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.syrivo.common.HighScoreServiceClient;

public class HighscoresActivity extends Activity implements View.OnClickListener {

	private ImageButton globalBtn;

	private ImageButton countryBtn;

	/**
	 * true selects the world-wide list and false the country list. It is passed straight to the
	 * client as globalOrLocal.
	 */
	private boolean globalOrCountry;

	private ImageButton closeBtn;

	private WebView webView;

	private LinearLayout loadingPane;

	HighScoreServiceClient highScoresClient;

	private TextView titleView;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		highScoresClient = new HighScoreServiceClient(this,
				new HighScoreServiceClient.ScoreReportCallback() {
					@Override
					public void onError(Exception e) {
						Toast.makeText(getApplicationContext(),
										"Can't access internet. No signal?",
										Toast.LENGTH_SHORT).show();
					}
				});

		setContentView(R.layout.high_scores);

		globalBtn = findViewById(R.id.global_scores_button);
		countryBtn = findViewById(R.id.local_scores_button);
		closeBtn = findViewById(R.id.close_button);

		globalBtn.setOnClickListener(this);
		countryBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);

		titleView = findViewById(R.id.title);

		webView = findViewById(R.id.web_view);
		// The view stays hidden until the first page finishes, and the loading pane shows
		// meanwhile.
		webView.setVisibility(View.INVISIBLE);
		webView.setWebViewClient(new ProgressWebViewClient());
		webView.setMinimumHeight(140);

		loadingPane = findViewById(R.id.please_wait);

		loadingPane.setVisibility(View.VISIBLE);
		loadingPane.setBackgroundColor(Color.WHITE);

		globalOrCountry = true;

		showScores();
	}

	@Override
	public void onClick(View v) {
		// A tab reloads only when it changes the current selection. Tapping the already active tab
		// does nothing.
		if (v.equals(globalBtn) && globalOrCountry == false) {
			globalOrCountry = true;
			showScores();
		} else if (v.equals(countryBtn) && globalOrCountry == true) {
			globalOrCountry = false;
			showScores();
		} else if (v.equals(closeBtn)) {
			finish();
		}
	}

	private void showScores() {
		if (globalOrCountry)
			titleView.setText("World-wide High-Scores");
		else
			titleView.setText("Your Country's High-Scores");

		// Asks for 20 entries in the HTML format and loads them directly in the WebView.
		String url = highScoresClient.getHighScoresHtmlUrl(20, globalOrCountry);
		webView.loadUrl(url);
	}

	/**
	 * Keeps the loading pane and the WebView mutually exclusive. One is visible while a page
	 * loads, and the other once it is done.
	 */
	class ProgressWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loadingPane.setVisibility(View.INVISIBLE);
			webView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingPane.setVisibility(View.VISIBLE);
			webView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Replaces the failed page with a short HTML message, so the user sees text instead of
			// the WebView's default error page.
			webView
					.loadData(
							"<p><p><p><h2>Connection error, please try again later.</h2><p><p><p>",
							"text/html", "utf-8");
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opens an analytics session with the build's analytics id. onStop closes it.
		FlurryAgent.onStartSession(this, VersionType.getAnalyticsId());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
