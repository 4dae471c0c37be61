package com.norvelin.skysafari;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

public class PlutoBrowserActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Near-invisible alpha for toggleDevBtn while the app home URL is in use; it becomes fully
	 * opaque once the dev URL is selected.
	 */
	public static final float APP_ALPHA = 0.02f;
	/**
	 * Each home URL can be overridden through a JVM system property, and the literal is used when
	 * the property is unset.
	 */
	private static String APP_HOME_URL = System.getProperty("pluto.app.url", "https://app.orbitview.example/");
	private static String DEV_HOME_URL = System.getProperty("pluto.dev.url", "https://dev.app.orbitview.example/");
	public final static int PLUTO_BUTTON_PRESS_SND = R.raw.pluto_button_twinkle;
	private static String SOUNDS_ON_KEY = "SoundsOn";
	Button toggleDevBtn;
	boolean usingDev;
	Button toggleSoundBtn;
	boolean soundsOn;
	WebView webView;
	String homeURL;
	/**
	 * Time of the last played click sound, used by shouldInterceptRequest to limit the sound to
	 * one play per second.
	 */
	long lastClickSoundMillis;
	/**
	 * Counts taps on toggleDevBtn and returns to 0 each time it reaches 5 and flips usingDev.
	 */
	int toggleDevCnt;

	private void flashScrollbars() {
		// nudging the scroll position makes the scrollbars flash, so the
		// user knows there is more content to be viewed
		int scrollY = webView.getScrollY();
		webView.setScrollY(scrollY + 1);
		webView.setScrollY(scrollY);
	}

	private void setSoundBtnImage() {
		toggleSoundBtn.setCompoundDrawablesWithIntrinsicBounds(
				0,
				soundsOn ? R.drawable.pluto_sound_on
						: R.drawable.pluto_sound_muted, 0, 0);
	}

	private void showImageActivity(Uri uri) {
		ImageViewFragment frag = new ImageViewFragment();
		frag.uri = uri;
		CommonFragment.addFragment(frag, R.id.mainContentView);
	}

	private void showSkySafariActivity(Uri uri) {
		Intent intent = new Intent(getBaseContext(), SkySafariActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.putExtra("ViewSettingsMode", true);
		startActivity(intent);
	}

	private void showVideoActivity(Uri uri) {
		Intent intent = new Intent(getBaseContext(), VideoViewActivity.class);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// History is only walked back while away from the home page; once on home, or with no
		// history, back leaves the activity.
		if (!homeURL.equals(webView.getUrl()) && webView.canGoBack()) {
			webView.goBack();
		} else
			super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == toggleDevBtn) {
			toggleDevCnt++;
			// The switch needs five taps, so a stray tap on the nearly transparent button does
			// nothing.
			if (toggleDevCnt >= 5) {
				toggleDevCnt = 0;
				usingDev = !usingDev;
				toggleDevBtn.setAlpha(usingDev ? 1 : APP_ALPHA);
				homeURL = usingDev ? DEV_HOME_URL : APP_HOME_URL;
				webView.loadUrl(homeURL);
			}
		} else if (view == toggleSoundBtn) {
			soundsOn = !soundsOn;
			setSoundBtnImage();
			if (soundsOn) {
				AmbientSoundMgr.playAmbientSound(this,
						"AmbientSounds/pluto_ambient.mp3");
			} else {
				AmbientSoundMgr.pauseAmbientSound();
			}
			// The new state is saved under SOUNDS_ON_KEY so onCreate starts with it next time;
			// commit writes synchronously.
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			editor.putBoolean(SOUNDS_ON_KEY, soundsOn);
			editor.commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pluto_browser);
		AmbientSoundMgr.init();

		homeURL = APP_HOME_URL;

		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new PlutoWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// enables local storage for Pluto
		webView.getSettings().setDomStorageEnabled(true);
		// Transparent background so the activity's own layout shows behind the page.
		webView.setBackgroundColor(0x00000000);
		toggleDevBtn = (Button) findViewById(R.id.toggleDevBtn);
		toggleDevBtn.setAlpha(APP_ALPHA);
		toggleDevBtn.setOnClickListener(this);
		toggleSoundBtn = (Button) findViewById(R.id.toggleSoundBtn);
		toggleSoundBtn.setOnClickListener(this);

		soundsOn = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(SOUNDS_ON_KEY, true);
		setSoundBtnImage();
		if (soundsOn) {
			AmbientSoundMgr.playAmbientSound(this,
					"AmbientSounds/pluto_ambient.mp3");
		}

		// add Pluto info to user agent
		String userAgentStr = webView.getSettings().getUserAgentString();
		userAgentStr += " Pluto Safari";
		webView.getSettings().setUserAgentString(userAgentStr);
		// Callers get RESULT_CANCELED unless something later sets another result.
		setResult(RESULT_CANCELED);
		// Without a connection neither the home page nor the announcement check is started;
		// onResume then shows the no-connection alert.
		if (Utility.hasNetworkConnection(this, false)) {
			webView.loadUrl(homeURL);
			AnnouncementChecker checker = new AnnouncementChecker(this);
			checker.urlStr = System.getProperty("announcement.url", "https://stardeck.example/updates/orbitview/android/announcement.txt");
			checker.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (AmbientSoundMgr.hasAmbientSound()) {
			// The pause is deferred, and onResume cancels it, so the sound can carry on across a
			// quick return to this screen.
			AmbientSoundMgr.delayedPauseAmbientSound();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (AmbientSoundMgr.hasAmbientSound()) {
			AmbientSoundMgr.cancelDelayedPauseAmbientSound();
		}
		if (Utility.hasNetworkConnection(this, false)) {
			// A null URL means nothing has loaded yet, for example when onCreate had no network,
			// so the home page is loaded instead of reloaded.
			if (webView.getUrl() == null) {
				webView.loadUrl(homeURL);
			} else {
				webView.reload();
			}
		} else {
			Utility.showAlert(this, "Pluto Safari", getString(R.string.generic_app_nointernetconnectiondetected), null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private class PlutoWebViewClient extends SSWebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After each page load, the scrollbars are flashed 2000 ms later.
			Utility.runAfterDelay(new Runnable() {
				public void run() {
					flashScrollbars();
				}
			}, 2000);
			// The sound button is shown only on the home page, and onPageStarted hides it for any
			// other URL.
			if (url.equals(homeURL)) {
				toggleSoundBtn.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals(homeURL)) {
				toggleSoundBtn.setVisibility(View.GONE);
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			// check if we have a Pluto event of some sort, and play the
			// appropriate sound if set
			if (url.startsWith("plutosafari://PlutoButtonClick")) {
				long timeMillis = System.currentTimeMillis();
				// play the click sound at most once per second
				if (timeMillis - lastClickSoundMillis > 1000 && soundsOn) {
					Utility.playSound(PlutoBrowserActivity.this,
							R.raw.pluto_button_twinkle, 1f, null, true, 0);
					lastClickSoundMillis = timeMillis;
				}
			}
			// The request is still passed on, so the page gets whatever the base client returns
			// for it.
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String ext = "";
			// The extension is everything from the last '.' in the whole URL, lowercased:
			// ".../m42.JPG" gives ".jpg". A query after it, as in "a.jpg?x=1", gives ".jpg?x=1",
			// which matches nothing.
			int ix = url.lastIndexOf('.');
			if (ix > 0) {
				ext = url.toLowerCase().substring(ix);
			}
			if (ext.equals(".skyset")) {
				new SettingsDownloader(url).execute();
				return true;
			} else if (ext.equals(".jpg") || ext.equals(".jpeg")) {
				showImageActivity(Uri.parse(url));
				return true;
			} else if (ext.equals(".mp4") || ext.equals(".mov")) {

				showVideoActivity(Uri.parse(url));
				return true;
			}
			// Returning false lets the WebView load any other URL itself.
			return false;
		}
	}

	/**
	 * Downloads a settings file on a background thread while a cancelable progress dialog shows.
	 * On success it opens the file in SkySafariActivity.
	 */
	private class SettingsDownloader extends AsyncTask<Void, Void, Boolean> {
		private boolean canceled;
		private ProgressDialog progressDialog;
		private String url;
		private File localFile;

		public SettingsDownloader(String url) {
			this.url = url;
			String segment = Uri.parse(url).getLastPathSegment();
			// Wrapping the segment in File and taking getName keeps only its final name component
			// for the cache-directory file.
			localFile = new File(PlutoBrowserActivity.this.getCacheDir(),
					new File(segment).getName());
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return Utility.downloadURL(url, localFile.getAbsolutePath(), null);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// After the user cancels the dialog, the download still finishes, but its result is
			// ignored and no activity or toast appears.
			if (canceled) {
				return;
			}
			progressDialog.dismiss();
			if (result) {
				showSkySafariActivity(Uri.fromFile(localFile));
			} else {
				Toast.makeText(PlutoBrowserActivity.this,
						getString(R.string.generic_app_unabletodownloadfile), Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is indeterminate and cancelable (the last two flags), and cancelling only
			// sets the canceled flag.
			progressDialog = ProgressDialog.show(PlutoBrowserActivity.this,
					null, getString(R.string.generic_app_downloadingfile), true, true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							canceled = true;
						}
					});
		}
	}
}
