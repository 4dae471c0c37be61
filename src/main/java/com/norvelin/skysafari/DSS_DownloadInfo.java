package com.norvelin.skysafari;

/**
 * In: the object's name and the size of the view that will show the image. Out (filled by
 * DSSViewerFragment.getInfoForDSSDownload): the image's address and its path in the cache.
 */
public class DSS_DownloadInfo
	{
	public int displayWidth;
	public int displayHeight;
	public String objectName;
	public String imagePath;
	public String downloadUrl;
	}
