/*
 * Keeps one process-wide login session with a remote sessions server, with all state in static
 * fields. initialize() must run first: it picks the sid by app edition, loads the alias, remember
 * flag and any stored session id from default shared preferences, creates the listener list, and
 * ends a session left over from a previous run. execute() posts an action to the server. It sends
 * alias and sid as form fields when no session is held, or the session cookie otherwise, and
 * adopts any _session_id cookie in the reply. Every change of session id goes through
 * setSessionID, which notifies listeners and persists the id.
 */
package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginManager {
	
	/**
	 * Callbacks run synchronously from setSessionID, on whatever thread called execute, once for
	 * each change of session id.
	 */
	interface LoginListener {
		public void loginChanged();
	}
	
	private static String alias;
	/**
	 * Null until initialize() runs, so listeners can only be added or removed after that call.
	 */
	private static ArrayList<LoginListener> loginListeners;
	private static boolean initialized = false;
	/**
	 * Null means logged out; otherwise this value is sent as the _session_id cookie.
	 */
	private static String sessionID;
	/**
	 * Sent as the sid form field when starting a conversation; initialize() may replace the empty
	 * default according to the edition flags.
	 */
	private static String sid = "";
	private static boolean rememberAlias;

  private static final String ALIAS = "alias";
  private static final String SESSION_ID = "_session_id";
  private static final String SET_COOKIE = "Set-Cookie";
  private static final String SID = "sid";

  private static final boolean USE_DEBUG_SERVER = false;

	
	static final String START_SESSION = "start";
	static final String REFRESH_SESSION = "refresh";
	static final String VALIDATE_SESSION = "check";
	static final String END_SESSION = "end";
  static final String TAG = "LoginManager";
  static final String STARRY_NIGHT_ALIAS_KEY = "StarryNightAlias";
  static final String STARRY_NIGHT_SESSION_ID_KEY = "StarryNightSessionID";
  static final String STARRY_NIGHT_REMEMBER_ALIAS_KEY = "StarryNightRememberAlias";

  /* Response strings from server or error messages */
  static final String TOO_MANY_SESSIONS_FOR_CONSUMER = "TOO_MANY_SESSIONS_FOR_CONSUMER";
  static final String SESSION_STARTED = "SESSION_STARTED";
  static final String SESSION_ENDED = "SESSION_ENDED";
  static final String SESSION_VALID = "SESSION_VALID";
  static final String SESSION_REFRESHED = "SESSION_REFRESHED";
  static final String SESSION_INVALID = "SESSION_INVALID";
  static final String NO_SUCH_CONSUMER = "NO_SUCH_CONSUMER";
  static final String LICENSE_NOT_YET_VALID = "LICENSE_NOT_YET_VALID";
  static final String LICENSE_EXPIRED = "LICENSE_EXPIRED";

	public static void addLoginListener(LoginListener listener)
	{
		loginListeners.add(listener);
	}

  public static String execute (String action)
  {
    Log.d(TAG, "executing = " + action);
    HttpResponse response = null;

    // Clearing first makes the request below send alias and sid instead of an old cookie.
    if (action.equals(START_SESSION)) {
      // reset sessionID to null at start
      setSessionID(null);
    }

    // By default, Android does not allow network I/O in the main thread
    // This temporarily allows us to do so.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
    // A default-built policy detects nothing, so network calls on this thread are not flagged; the
    // old policy is put back after the request.
    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().build());

    String responseString;

    try {
      HttpClient httpClient = new DefaultHttpClient();
      // The action name is appended to the base, so a base ending in "/" plus "check" posts to
      // .../check.
      String serverUrl = System.getProperty("login.server", "https://accounts.example/api/sessions/");
      HttpPost httpPost = new HttpPost(String.format("%s%s", serverUrl, action));
      // With no session the server identifies the user from the form body; with one, only the
      // cookie is sent.
      if (sessionID == null) {
        // construct a new conversation
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(ALIAS, alias));
        params.add(new BasicNameValuePair(SID, sid));
        httpPost.setEntity(new UrlEncodedFormEntity(params));
      } else {
        // continue a previous conversation
        httpPost.addHeader("Cookie", String.format("%s=%s", SESSION_ID, sessionID));
      }
      response = httpClient.execute(httpPost);

      Header[] cookies = response.getHeaders(SET_COOKIE);
      // When a session was already held, the outer loop stops after the first Set-Cookie header,
      // so only that header can replace it; with no session it searches every header until one
      // carries _session_id.
      for (int i = 0; i < cookies.length; i++) {
        HeaderElement[] headerelements = cookies[i].getElements();
        for (int j = 0; j < headerelements.length; j++) {
          if (headerelements[j].getName().equals(SESSION_ID)) {
            setSessionID(headerelements[j].getValue());
            break;
          }
        }
        if (sessionID != null) {
          break;
        }
      }

      BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
      // Only the first line of the body is kept as the result.
      responseString = reader.readLine();
      reader.close();
      // Substring match on the first body line only; either marker drops the local session even if
      // none was held. An empty body has no first line and is returned as null.
      if (responseString != null && (responseString.contains(SESSION_ENDED) || responseString.contains(SESSION_INVALID))) {
        // the session has ended whether we thought it was logged in previously or not.
        setSessionID(null);
      }
    } catch (IOException e) {
      if (response != null) {
        response.getStatusLine().getStatusCode();
      }
      // On I/O failure the three resource strings are joined and formatted with -1, and that text
      // is returned in place of a server reply.
      responseString = String.format(SkySafariActivity.currentInstance.getString(R.string.starrynightedu_licensefailed1) +
          SkySafariActivity.currentInstance.getString(R.string.starrynightedu_licensefailed2) +
          SkySafariActivity.currentInstance.getString(R.string.starrynightedu_licensefailed3),
          -1);
    }

    StrictMode.setThreadPolicy(oldPolicy);

    Log.d(TAG, "response string = " + responseString);
    return responseString;
  }

	public static String getAlias()
	{
		return alias;
	}
	
	public static boolean getRememberAlias()
	{
		return rememberAlias;
	}
	
	public static String getSid() {
		return sid;
	}
	
	public static void initialize()
	{
		// Repeat calls do nothing, so listeners and session state are set up once per process.
		if (!initialized) {
			
			// Set the SID based on the app edition
			if (CommonActivity.STARRY_NIGHT_HS) {
				sid = "4";
			} else if (CommonActivity.STARRY_NIGHT_MS) {
				sid = "5";
			} else if (CommonActivity.STARRY_NIGHT_COL) {
				sid = "6";
			}
			SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
			alias = appPrefs.getString(STARRY_NIGHT_ALIAS_KEY, null);

			rememberAlias = appPrefs.getBoolean(STARRY_NIGHT_REMEMBER_ALIAS_KEY, false);

			// Created before the END_SESSION call below, since execute may call setSessionID,
			// which iterates this list.
			loginListeners = new ArrayList<LoginListener>();

      sessionID = appPrefs.getString(STARRY_NIGHT_SESSION_ID_KEY, null);

      if (sessionID != null) {
        // this sessionID persisted from the last time the app ran
        Log.d(TAG, "clearing sessionID = " + sessionID);

        // make sure the session is ended
        execute(LoginManager.END_SESSION);

        // now, clear it
        SharedPreferences.Editor editor = appPrefs.edit();
        // Cleared whatever the server replied; no listener is told, and the list is still empty at
        // this point.
        sessionID = null;
        editor.remove(STARRY_NIGHT_SESSION_ID_KEY);
        editor.commit();
      }

			initialized = true;
		}
	}

	public static boolean isLoggedIn()
	{
		return sessionID != null;
	}

	public static void removeLoginListener(LoginListener listener)
	{
		loginListeners.remove(listener);
	}

	public static void setAlias(String newAlias)
	{
		alias = newAlias;

		// If the user checked "remember me", set alias
		if (rememberAlias) {
			SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
			
			SharedPreferences.Editor editor = appPrefs.edit();
			editor.putString(STARRY_NIGHT_ALIAS_KEY, newAlias);
			editor.commit();
		}
	}	
	
	public static void setRememberAlias(boolean remember)
	{
		rememberAlias = remember;		
		
		// Persist the remember state
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putBoolean(STARRY_NIGHT_REMEMBER_ALIAS_KEY, remember);		
		
		// If "remember me" is unchecked, remove persisted alias
		if (!remember)
			editor.remove(STARRY_NIGHT_ALIAS_KEY);
		
		editor.commit();	
	}		

  private static void setSessionID (String sessionIDin)
  {
    // True whenever old and new differ, counting null as a value: null→"a", "a"→null and "a"→"b"
    // give true; null→null and "a"→"a" give false.
    boolean loginStatusChanged = ((sessionID == null
                                      || sessionID.equals(sessionIDin))
                                     && (sessionIDin == null
                                            || sessionIDin.equals(sessionID)))
                                 ? false : true;
    sessionID = sessionIDin;
    if (loginStatusChanged) {
		  // Listeners run after the field is updated, so isLoggedIn() inside a callback already
		  // sees the new state.
		  for (LoginListener listener : loginListeners) {
			  listener.loginChanged();
		  }
      // Persist the login status
      SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
      SharedPreferences.Editor editor = appPrefs.edit();
      // A null id is stored as null, which shared preferences treat as removing the key, so a
      // logged-out state leaves nothing for initialize() to end.
      editor.putString(STARRY_NIGHT_SESSION_ID_KEY, sessionID);		
      Log.d(TAG, "Storing sessionID = " + sessionID);
      editor.commit();
    }
  }		

  public static void setSid (String newSid)
  {
    // Takes effect on the next request that starts a conversation; a held session is unaffected.
    sid = newSid;
  }
}
