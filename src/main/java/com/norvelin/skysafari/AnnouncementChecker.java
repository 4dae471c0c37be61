/*
 * Runs in the background to fetch announcement text from urlStr, then reads its first three
 * non-empty lines as title, body and optional link. Back on the UI thread it compares the text
 * with the last one saved in SharedPreferences. New text is saved, and when it has both a title
 * and a body it is shown in a dialog, whose View button opens the link.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.BasicResponseHandler;

class AnnouncementChecker extends AsyncTask<Void, Void, Boolean> {
	/**
	 * When true, the dialog appears even if the text matches the saved one.
	 */
	private static final boolean TESTING = false;

	private static final String LAST_ANNOUNCEMENT_KEY = "LastAnnouncement";
	/**
	 * Must be assigned before execute(), because doInBackground reads it to build the request.
	 */
	String urlStr;
	private Activity activity;
	private String announcementStr = null;
	private String announcementTitle = "";
	private String announcementBody = "";
	private String announcementURL = null;

	public AnnouncementChecker(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// The finally block closes the client on every path, including after an exception.
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("SkySafari");
		try {
			try {
				HttpClientParams.setRedirecting(httpClient.getParams(), true);

				final HttpGet request = new HttpGet(urlStr);

				// BasicResponseHandler throws HttpResponseException for error statuses. That case
				// is caught silently, announcementStr stays null and the task returns false.
				announcementStr = httpClient.execute(request, new BasicResponseHandler());
				if (announcementStr != null) {
					announcementStr = announcementStr.trim();
					if (announcementStr.length() <= 0) {
						announcementStr = null;
					} else {
						try {
							// Each character of "\r\n" is a separate delimiter, so blank lines and
							// CRLF pairs are skipped. For "A\r\nB" the title is A and the body is
							// B; the third nextToken throws, and the URL stays null.
							StringTokenizer st = new StringTokenizer(announcementStr);
							announcementTitle = st.nextToken("\r\n");
							announcementBody  = st.nextToken("\r\n");
							announcementURL   = st.nextToken("\r\n");
						} catch (NoSuchElementException e) {}
					}
				}
			} catch (HttpResponseException e) {
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			httpClient.close();
		}

		// Any non-empty text counts as success, even when fewer than three lines were parsed.
		if (announcementStr == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result && (announcementStr != null)) {
			SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(activity);
			String last = defaults.getString(LAST_ANNOUNCEMENT_KEY, "").trim();
			// CRLF is changed to LF before comparing and saving, so the same text sent with
			// different line endings counts as already seen.
			announcementStr = announcementStr.replace("\r\n", "\n");
			if ((last.equals(announcementStr)) && (!TESTING)) {
				// nothing to do -- we've already been here for this text.
			} else {
				final SharedPreferences.Editor editor = defaults.edit();
				// The text is saved before the title and body are checked, so text without them is
				// recorded and is not processed again.
				editor.putString(LAST_ANNOUNCEMENT_KEY, announcementStr);
				editor.commit();
				if ((announcementTitle != null) && (announcementTitle.length() > 0)) {
					if ((announcementBody != null) && (announcementBody.length() > 0)) {
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Cancel, or a dialog with no URL, only closes the dialog.
								if ((announcementURL != null) && (which == DialogInterface.BUTTON_POSITIVE)) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(announcementURL));
									activity.startActivity(intent);
								}
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(announcementTitle);
						builder.setMessage(announcementBody);
						// With a link the dialog offers Cancel and View; without one it offers
						// only OK.
						if (announcementURL != null) {
							builder.setNegativeButton(R.string.generic_app_cancel, listener);
							builder.setPositiveButton(R.string.generic_app_view, listener);
						} else {
							builder.setPositiveButton(R.string.generic_app_ok, listener);
						}
						final AlertDialog dialog = builder.create();
						dialog.show();

						// Called after show(), so it works on the dialog once it is on screen.
						Utility.colorizeDialog(dialog);
					}
				}
			}
		}

	}
}
