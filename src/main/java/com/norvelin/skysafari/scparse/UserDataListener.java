package com.norvelin.skysafari.scparse;

/**
 * Told by UserData about data events: load and fetch start/finish, and the update and complete
 * keys of each class.
 */
public interface UserDataListener {
    void handleDataEvent(String key);
}
