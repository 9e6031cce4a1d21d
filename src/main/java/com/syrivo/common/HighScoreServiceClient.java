/*
 * Builds query URLs for a remote high-score service and either reads the score list from it or
 * posts a score to it. The constructor reads the device's ANDROID_ID and a version string, and
 * every request carries both. makeUrlString assembles each request from alternating key and value
 * entries. getHighScores blocks on the caller's thread, while postScore runs its request on a new
 * thread. Network and URL failures are reported through the optional ScoreReportCallback instead
 * of being thrown.
 */
package com.syrivo.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.syrivo.nytrafficcontrol.app.VersionType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HighScoreServiceClient {
	
	protected static final String TAG = "HighScoreServiceClient";

	public interface ScoreReportCallback {
		void onError(Exception e);
	}

	/**
	 * Key bytes cycled over the score's bytes in encryptString.
	 */
	private static final String SECRET_KEY = "YOUR_SECRET_KEY";
	private static final String GET_SCORES = "/get";
	private static final String POST_SCORE = "/post";
	private static final String HIGH_SCORE_SERVLET = "http://www.highscores.example";
	private static final String ID = "i";
	private static final String VERSION = "v";
	private static final String NUM_RESULTS = "l";
	private static final String FORMAT = "f";
	private static final String TYPE = "t";
	private static final String NAME = "n";
	private static final String SCORE = "s";

	private ScoreReportCallback callback;
	/**
	 * A "highscores.url" system property, when set, replaces the built-in base URL for every
	 * request.
	 */
	private String highScoreServlet = System.getProperty("highscores.url", HIGH_SCORE_SERVLET);
	private String androidId;
	/**
	 * Holds "<versionCode>,<isDemo>", for example "42,true", or "-1" when the package lookup
	 * fails.
	 */
	private String versionCode;/*versionCode,VersionType.isDemo()*/ 

	public HighScoreServiceClient(Context context, ScoreReportCallback callback) {
		this.callback = callback;
		
		androidId =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode+","+VersionType.isDemo();
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = "-1";
		}
		
	}

	/**
	 * Builds the same request as getHighScores but with format "h", so the caller can load the URL
	 * itself, for example in a WebView.
	 */
	public String getHighScoresHtmlUrl(int numResults, boolean globalOrLocal) {
		return getHighScoresURL(numResults, globalOrLocal, "h");
	}
	
	/**
	 * Runs synchronously on the calling thread and returns one entry per response line. On any
	 * exception the callback is told and whatever lines were already read are returned, so the
	 * result is empty rather than null.
	 */
	public List<String> getHighScores(int numResults, boolean globalOrLocal) {
		String urlStr = getHighScoresURL(numResults, globalOrLocal, "t");

		List<String> result = new ArrayList<String>();

		try {
			URL url = new URL(urlStr);

			URLConnection connection = url.openConnection();

			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()))) {

				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					result.add(inputLine);
				}
			}

		} catch (Exception e) {
			if (callback != null)
				callback.onError(e);
		}

		return result;
	}

	/**
	 * The boolean picks the type value: true gives "g" and false gives "l".
	 */
	private String getHighScoresURL(int numResults, boolean globalOrLocal, String format) {
		return makeUrlString(highScoreServlet, GET_SCORES,
				new String[] {
						ID, androidId, 
						VERSION, versionCode,
						NUM_RESULTS, String.valueOf(numResults),
						FORMAT, format,
						TYPE, globalOrLocal ? "g" : "l",
					});
	}

	/**
	 * Sends the name as a post with score -1, reusing the score endpoint.
	 */
	public void setUserName(String userName) {
		postScore(-1, userName);
	}
	
	/**
	 * Returns at once. The request runs on a new thread, so onError is also called on that thread
	 * and not on the UI thread. Errors are logged only when a callback is set.
	 */
	public void postScore(final int score, final String username) {
		new Thread() {
			public void run() {
				try {
					String encryptedScore = encryptString(String.valueOf(score));
					String urlStr = makeUrlString(highScoreServlet, POST_SCORE,
							new String[] { ID, androidId, NAME, username, SCORE,
									encryptedScore, VERSION, versionCode });

					URL url = new URL(urlStr);
					URLConnection connection = url.openConnection();
					Log.d(TAG, "Posting high-score: "+urlStr);
					

					try (BufferedReader in = new BufferedReader(
							new InputStreamReader(connection.getInputStream()))) {

						// Drain the response
						while (in.readLine() != null) {
						}
					}
				} catch (MalformedURLException e) {
					if (callback != null) {
						callback.onError(e);
						Log.e(TAG, e.getLocalizedMessage());
					}
				} catch (IOException e) {
					if (callback != null) {
						callback.onError(e);
						Log.e(TAG, e.getLocalizedMessage());
					}
				}
			}
		}.start();
	}

	/**
	 * XORs each plaintext byte with the key byte at the same cyclic position. With a 3-byte key
	 * and a 5-byte score, key positions 0,1,2,0,1 are used. The bytes are then turned back into a
	 * String with the platform default charset.
	 */
	private static String encryptString(String plaintext) throws IOException {
		byte[] strBuf = plaintext.getBytes();
		byte[] keyBuf = SECRET_KEY.getBytes();
		int keyPos = 0;
		int keyLen = keyBuf.length;

		ByteArrayOutputStream baos = new ByteArrayOutputStream(strBuf.length);
		for (int i = 0; i < strBuf.length; i++) {
			byte strByte = strBuf[i];
			byte keyByte = keyBuf[keyPos];
			byte resultByte = (byte) (strByte ^ keyByte);
			if (keyPos < keyLen - 1)
				keyPos++;
			else
				keyPos = 0;
			baos.write(resultByte);
		}
		baos.flush();
		String result = baos.toString();
		baos.close();
		return result;
	}

	/**
	 * keyValuePairs alternates key and value, so its length must be even. Null values become empty
	 * strings, and values, not keys, are URL-encoded. For example, host, "/get", {"a","x y"} gives
	 * host + "/get?a=x+y". Every caller passes at least one pair, so there is always a trailing
	 * '&' to remove.
	 */
	private static String makeUrlString(String protocolHost, String action,
			String[] keyValuePairs) {
		StringBuilder url = new StringBuilder(protocolHost).append(action)
				.append('?');

		for (int i = 0; i < keyValuePairs.length; i += 2) {
			url.append(keyValuePairs[i]);
			url.append("=");
			String data = keyValuePairs[i + 1];
			if (data == null)
				data = "";
			url.append(URLEncoder.encode(data));
			url.append("&");

		}
		url.deleteCharAt(url.lastIndexOf("&"));
		return url.toString();
	}

	public String getId() {
		return androidId;
	}

}
