package com.norvelin.skysafari.scparse;

import com.parse.CountCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseClassName;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;

/**
 * The app's user. Each user has its own UserData, made on first use.
 */
@ParseClassName("_User")
public class SCParseUser extends ParseUser {
    private UserData userData = null;
    private Date synchronizeTime = null;
    private boolean synchronizedOnStartup = false;
    private boolean mustReauthenticate = false;

    /**
     * The current user: the one stored on this device, or the automatic one. Null only before
     * SCParse.initialize.
     */
    public static SCParseUser currentUser() {
        if (!SCParse.isInitialized())
            return null;
        ParseUser user = ParseUser.getCurrentUser();
        return user instanceof SCParseUser ? (SCParseUser)user : null;
    }

    public UserData getUserData() {
        if (userData == null)
            userData = new UserData(this);
        return userData;
    }

    public String toLogName() {
        String id = getObjectId();
        return (isAnonymous() ? "anonymous user " : "user ") + (id != null ? id : "(local only)");
    }

    /**
     * True for the automatic user while it exists on this device only, before its first save signs
     * it up on the server. Its data is on this device alone, so the server has nothing newer.
     */
    public boolean isAnonymous() {
        return ParseAnonymousUtils.isLinked(this) && getObjectId() == null;
    }

    /**
     * True for a user whose data only this device changes. This build has none: every user's data
     * may change on the server.
     */
    public boolean isOpaque() {
        return false;
    }

    /**
     * True once the server has refused this user's session; syncing stops until the user signs in
     * again.
     */
    public boolean mustReauthenticate() {
        return mustReauthenticate;
    }

    void setMustReauthenticate(boolean value) {
        mustReauthenticate = value;
    }

    public void synchronizeTimeSetToNow() {
        synchronizeTime = new Date();
    }

    public void synchronizeTimeReset() {
        synchronizeTime = null;
    }

    /**
     * Called after each completed sync. While the user exists on this device only, a later sync
     * than the first of the run (whose start has just tried) tries to sign the user up, and on
     * success syncs again so the data made meanwhile reaches the server. The first time in a run
     * for a signed-up user, it saves the user's own changed fields.
     */
    public void synchronizeWithServerOnStartup() {
        boolean first = !synchronizedOnStartup;
        synchronizedOnStartup = true;
        if (isAnonymous()) {
            if (first)
                return;
            SCParseUserMgr.inst().signUpCurrentUserIfNeeded(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null && !isAnonymous())
                        UserData.loadCurrentUserData(false, null);
                }
            });
            return;
        }
        if (first && isDirty() && !SCParse.inst().dontSyncDataWithServer())
            saveInBackground();
    }

    /**
     * Loads this user's objects stored on this device, if there are any.
     */
    public void loadLocalData(CountCallback countCallback) {
        getUserData().loadLocalDataIfItExists(countCallback);
    }
}
