package com.norvelin.skysafari.scparse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.norvelin.skysafari.CommonActivity;
import com.norvelin.skysafari.MyApplication;
import com.norvelin.skysafari.SkySafariActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import bolts.AggregateException;

/**
 * The app's link to its Parse server: starts Parse with the local datastore, owns the rules that
 * decide how sync errors are handled, and gives the data layer its strings, alerts and spinner.
 * <p>
 * Settings (system properties): parse.server, parse.appId, parse.clientKey name the server;
 * parse.maxRetries sets how often the SDK retries a request that could not reach the server.
 */
public class SCParse {
    public static final String DEFAULT_SERVER = "http://127.0.0.1:1337/parse/";
    public static final String DEFAULT_APPLICATION_ID = "skychart";
    public static final String DEFAULT_CLIENT_KEY = "skychart-client";

    private static SCParse instance = null;
    private static boolean initialized = false;

    private String serverURL = DEFAULT_SERVER;

    public static SCParse inst() {
        if (instance == null)
            instance = new SCParse();
        return instance;
    }

    /**
     * This build keeps its user data with Parse.
     */
    public static boolean doesParse() {
        return true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Registers every model class and starts Parse with the local datastore. The current user is
     * the one stored by an earlier run; otherwise an automatic user that lives on this device until
     * its first save signs it up on the server as an anonymous user. Calling it again does nothing
     * while Parse is running.
     */
    public static void initialize(Context context) {
        ParseObject.registerSubclass(SCParseUser.class);
        ParseObject.registerSubclass(Equipment.class);
        ParseObject.registerSubclass(FOVIndicator.class);
        ParseObject.registerSubclass(SavedSettings.class);
        ParseObject.registerSubclass(ObservingList.class);
        ParseObject.registerSubclass(ObservingListAux.class);
        ParseObject.registerSubclass(StaticObservingList.class);
        ParseObject.registerSubclass(ObservingSite.class);
        ParseObject.registerSubclass(ObservingSession.class);
        ParseObject.registerSubclass(SkyObjectObservation.class);

        inst().serverURL = System.getProperty("parse.server", DEFAULT_SERVER);
        if (!inst().serverURL.endsWith("/"))
            inst().serverURL += "/";
        Parse.Configuration.Builder builder = new Parse.Configuration.Builder(context.getApplicationContext())
                .applicationId(System.getProperty("parse.appId", DEFAULT_APPLICATION_ID))
                .clientKey(System.getProperty("parse.clientKey", DEFAULT_CLIENT_KEY))
                .server(inst().serverURL)
                .enableLocalDataStore();
        String maxRetries = System.getProperty("parse.maxRetries");
        if (maxRetries != null)
            builder.maxRetries(Integer.parseInt(maxRetries));
        Parse.initialize(builder.build());
        ParseUser.enableAutomaticUser();
        initialized = true;
    }

    /**
     * The start: initializes Parse if needed, then has the current user's data load what is on
     * this device and sync with the server, in the background. Call once the sky database is open.
     */
    public static void start(Context context) {
        initialize(context);
        SCParseUserMgr.inst().startCurrentUser();
    }

    /**
     * The activity in front, or null.
     */
    public Activity getActivity() {
        return CommonActivity.currentActivity;
    }

    public String getStringFromOwner(int resId) {
        if (getActivity() != null)
            return getActivity().getString(resId);
        return MyApplication.retrieveString(resId);
    }

    /**
     * Without an activity to show it on, the answer is Cancel.
     */
    public void showAlertOKCancel(String title, String message, String okLabel, String cancelLabel, DialogInterface.OnClickListener listener) {
        if (getActivity() == null) {
            if (listener != null)
                listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okLabel, listener)
                .setNegativeButton(cancelLabel, listener)
                .show();
    }

    public void showSpinner(boolean show) {
        if (SkySafariActivity.currentInstance != null)
            SkySafariActivity.currentInstance.showActivity(show);
    }

    /**
     * Logs a failure; a null error is no failure. A refused session marks the current user as
     * having to sign in again.
     */
    public void errorHandleFailure(String tag, String msg, ParseException e) {
        if (e == null)
            return;
        SCParseLog.e(tag, msg + " failed (" + e.getCode() + "): " + e.getMessage());
        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN && SCParseUser.currentUser() != null)
            SCParseUser.currentUser().setMustReauthenticate(true);
    }

    public void errorHandleSuccessOrFailure(String tag, String msg, ParseException e) {
        if (e == null)
            SCParseLog.d(tag, msg + " succeeded");
        else
            errorHandleFailure(tag, msg, e);
    }

    /**
     * True when the error stands for several errors, one for each object of a batch.
     */
    public boolean errorRepresentsMultiple(ParseException e) {
        return e != null && e.getCause() instanceof AggregateException;
    }

    /**
     * True for errors that mean the server can't be used now: it could not be reached or did not
     * answer in time, it refuses for load, or it refuses this user's session. For an error that
     * stands for several, true when one of them is such an error.
     */
    public boolean errorShouldStopSyncWithServer(ParseException e) {
        if (e == null)
            return false;
        if (errorRepresentsMultiple(e)) {
            for (Throwable inner : ((AggregateException)e.getCause()).getInnerThrowables())
                if (inner instanceof ParseException && errorShouldStopSyncWithServer((ParseException)inner))
                    return true;
            return false;
        }
        switch (e.getCode()) {
            case ParseException.CONNECTION_FAILED:
            case ParseException.TIMEOUT:
            case ParseException.EXCEEDED_QUOTA:
            case ParseException.REQUEST_LIMIT_EXCEEDED:
            case ParseException.INVALID_SESSION_TOKEN:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when the data stays on this device only: Parse has not been started, or the current
     * user is not signed up on the server yet (a save would have to sign it up, and a sign-up that
     * fails on the way leaves the user unable to sign up at all; see
     * SCParseUserMgr.signUpCurrentUserIfNeeded).
     */
    public boolean dontSyncDataWithServer() {
        if (!initialized)
            return true;
        SCParseUser user = SCParseUser.currentUser();
        return user == null || user.isAnonymous();
    }

    /**
     * Whether the server answers its health check now. It waits for the answer, so call it off the
     * main thread.
     */
    boolean serverAnswers() {
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(serverURL + "health").openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int status = connection.getResponseCode();
            connection.disconnect();
            return status == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True once Parse has been started, so its API may be called.
     */
    public boolean isParseServerConnected() {
        return initialized;
    }
}
