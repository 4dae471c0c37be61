package com.norvelin.skysafari;

import android.app.Fragment;

/**
 * Told when a store data download has been installed; getFragment gives the screen that shows
 * the download's alerts.
 */
public interface StoreDownloadListener
	{
	void downloadFinished();

	Fragment getFragment();
	}
