/*
 * Tests the high-score client, the options and leaders screens and the score posted after a crash
 * against a HighScoreServer started for each test on a free loopback port. Each test points the
 * app at it through the highscores.url system property and fixes the device id, so every post in a
 * test comes from one player. Posts finish in the background, so scoresBecome polls until the
 * server's list matches, and client errors are gathered in errors through the callback.
 */
package com.syrivo.nytrafficcontrol.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings.Secure;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.highscores.HighScoreServer;
import com.sun.net.httpserver.HttpServer;
import com.syrivo.common.HighScoreServiceClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/** Leaders, options and the score posted after a crash, against the stand-in high-score server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	HttpServer server;
	HighScoreServiceClient client;
	/**
	 * A thread-safe list, since the callback can run on a background thread after postScore has
	 * returned.
	 */
	final List<Exception> errors = new CopyOnWriteArrayList<Exception>();

	@Before
	public void startServer() throws Exception {
		// Port 0 takes any free port.
		server = HighScoreServer.start(0);
		System.setProperty("highscores.url", "http://127.0.0.1:" + server.getAddress().getPort());
		Secure.putString(GameTest.app().getContentResolver(), Secure.ANDROID_ID, "device-1");
		client = new HighScoreServiceClient(GameTest.app(), errors::add);
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Clearing the property keeps one test's server address out of the next.
		System.clearProperty("highscores.url");
	}

	/** The world-wide text lines, once they are as expected or after 5 s. */
	List<String> scoresBecome(String... expected) throws Exception {
		// Polls up to 100 × 50 ms and returns the last lines, so a failing assertEquals shows what
		// the server last held.
		List<String> lines = client.getHighScores(10, true);
		for (int i = 0; i < 100 && !lines.equals(List.of(expected)); i++) {
			Thread.sleep(50);
			lines = client.getHighScores(10, true);
		}
		return lines;
	}

	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void clientPostsNamesAndFetchesTopScores() throws Exception {
		client.postScore(120, "Ann");
		assertEquals(List.of("Ann\t120"), scoresBecome("Ann\t120"));
		// A lower score from the same device doesn't replace 120, and the rename only changes the
		// name beside it.
		client.postScore(90, "Ann");
		client.setUserName("Bea");
		assertEquals(List.of("Bea\t120"), scoresBecome("Bea\t120"));
		// The country list has the same row, since the server groups players by the address they
		// posted from and every post here comes from loopback.
		assertEquals(List.of("Bea\t120"), client.getHighScores(10, false));
		assertTrue(errors.isEmpty());
	}

	@Test
	public void unreachableServerReportsToTheCallback() throws Exception {
		server.stop(0);
		// A failed fetch gives an empty list and one error; the failed post reports its error
		// later.
		assertTrue(client.getHighScores(10, true).isEmpty());
		assertEquals(1, errors.size());
		client.postScore(5, "Ann");
		for (int i = 0; i < 100 && errors.size() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, errors.size());
	}

	@Test
	public void optionsSaveOnLeavingPostRenamesResetAndClose() throws Exception {
		Settings settings = new Settings(GameTest.app());
		settings.load();
		settings.setHighScore(77);
		settings.setUserName("Ann");
		settings.save();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity options = controller.get();
		CheckBox sound = options.findViewById(R.id.sound_cb);
		assertTrue(sound.isChecked());
		sound.setChecked(false);
		// Pausing saves the options: sound off, vibrate unchanged.
		controller.pause();
		settings.load();
		assertFalse(settings.isAllowSound());
		assertTrue(settings.isEnableVibrate());
		// With the name unchanged nothing is posted, checked after a short wait.
		Thread.sleep(300);
		assertTrue(client.getHighScores(10, true).isEmpty());

		controller.resume();
		((EditText) options.findViewById(R.id.username)).setText("  Zed ");
		// Pausing saves the trimmed name and posts it with the saved top score of 77.
		controller.pause();
		settings.load();
		assertEquals("Zed", settings.getUserName());
		assertEquals(List.of("Zed\t77"), scoresBecome("Zed\t77"));

		controller.resume();
		// Reset clears the saved top score and says so in a toast.
		options.findViewById(R.id.reset_scores_btn).performClick();
		assertEquals("Hi scores cleared", ShadowToast.getTextOfLatestToast());
		settings.load();
		assertEquals(0, settings.getHighScore());
		options.findViewById(R.id.close_btn).performClick();
		assertTrue(options.isFinishing());
	}

	@Test
	public void leadersLoadWorldOrCountryPageAndShowConnectionErrors() throws Exception {
		client.postScore(300, "Ann");
		scoresBecome("Ann\t300");
		HighscoresActivity leaders = Robolectric.buildActivity(HighscoresActivity.class).setup().get();
		TextView title = leaders.findViewById(R.id.title);
		WebView web = leaders.findViewById(R.id.web_view);
		assertEquals("World-wide High-Scores", title.getText().toString());
		// The leaders screen opens on the world-wide page of 20 rows, whose HTML lists the posted
		// score.
		assertEquals(client.getHighScoresHtmlUrl(20, true), shadowOf(web).getLastLoadedUrl());
		assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("<td>Ann</td><td>300</td>"));

		// The country button loads the country page, and the global button goes back to the
		// world-wide one.
		leaders.findViewById(R.id.local_scores_button).performClick();
		assertEquals("Your Country's High-Scores", title.getText().toString());
		assertEquals(client.getHighScoresHtmlUrl(20, false), shadowOf(web).getLastLoadedUrl());
		assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("<td>Ann</td><td>300</td>"));
		leaders.findViewById(R.id.global_scores_button).performClick();
		assertEquals(client.getHighScoresHtmlUrl(20, true), shadowOf(web).getLastLoadedUrl());

		// A load error, code -2 here, replaces the page with a connection error message.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no route", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadData().data.contains("Connection error"));
		leaders.findViewById(R.id.close_button).performClick();
		assertTrue(leaders.isFinishing());
	}

	@Test
	public void crashSavesAndPostsTheTopScoreUnderThePlayerName() throws Exception {
		Settings settings = new Settings(GameTest.app());
		settings.load();
		settings.setUserName("Gus");
		settings.save();
		// A GameTest instance plays the game here and crashes with 33 points.
		GameTest game = new GameTest();
		game.startGame();
		game.call("addPoints", 33);
		game.stageCrash();
		game.frame(1200);
		// After the panel, the top score is posted under the saved name.
		assertEquals(List.of("Gus\t33"), scoresBecome("Gus\t33"));
	}
}
