package com.norvelin.skysafari.scparse;

import android.os.Handler;
import android.os.Looper;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

/**
 * Keeps track of the current user, signs it up on the server and brings its data up at the start.
 */
public class SCParseUserMgr {
    private static SCParseUserMgr instance = null;

    private SCParseUser signingUpUser = null;

    public static SCParseUserMgr inst() {
        if (instance == null)
            instance = new SCParseUserMgr();
        return instance;
    }

    public SCParseUser currentUser() {
        return SCParseUser.currentUser();
    }

    /**
     * Loads the current user's data stored on this device first, so it shows without the server;
     * then signs the user up if needed, and syncs the data with the server. Errors are only logged:
     * without the server the app keeps working on the local data.
     */
    public void startCurrentUser() {
        final SCParseUser user = currentUser();
        if (user == null)
            return;
        SCParseLog.i("SCParse/DATA LOAD", "starting " + user.toLogName());
        user.loadLocalData(new CountCallback() {
            public void done(int count, ParseException e) {
                signUpCurrentUserIfNeeded(new SaveCallback() {
                    public void done(ParseException e) {
                        UserData.loadCurrentUserData(false, null);
                    }
                });
            }
        });
    }

    /**
     * A current user that exists on this device only (SCParseUser.isAnonymous) is signed up on the
     * server as an anonymous user, keeping its data. The SDK can sign such a user up only once
     * per run: a sign-up that fails on the way leaves it unable to, so the server is asked first
     * whether it answers. The callback gets the error, else null: the user is signed up, there is
     * nothing to do, or a sign-up of this user is already running.
     */
    public void signUpCurrentUserIfNeeded(final SaveCallback saveCallback) {
        final SCParseUser user = currentUser();
        if (user == null || !user.isAnonymous()) {
            if (saveCallback != null)
                saveCallback.done(null);
            return;
        }
        if (signingUpUser == user) {
            if (saveCallback != null)
                saveCallback.done(null);
            return;
        }
        signingUpUser = user;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final boolean answers = SCParse.inst().serverAnswers();
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (!answers) {
                            signingUpUser = null;
                            ParseException e = new ParseException(ParseException.CONNECTION_FAILED, "The server does not answer");
                            SCParse.inst().errorHandleFailure("SCParse/DATA SYNC", "sign-up of " + user.toLogName(), e);
                            if (saveCallback != null)
                                saveCallback.done(e);
                            return;
                        }
                        user.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                signingUpUser = null;
                                SCParse.inst().errorHandleSuccessOrFailure("SCParse/DATA SYNC", "sign-up of " + user.toLogName(), e);
                                if (saveCallback != null)
                                    saveCallback.done(e);
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
