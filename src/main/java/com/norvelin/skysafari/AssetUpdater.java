package com.norvelin.skysafari;

import android.content.Context;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Puts the app's expansion file (the zip with icons, sounds, panoramas and help pages) in the
 * app's OBB folder, from the APK asset main.obb, and opens it as Utility.expansionZipResourceFile.
 */
public class AssetUpdater
	{
	public static final String EXPANSION_FILE_NAME = "main.1.com.norvelin.skysafari6pro.obb";
	private static final String EXPANSION_ASSET_NAME = "main.obb";

	public static File expansionFile(Context context)
		{
		File obbDir = context.getObbDir();	// null while shared storage is not available
		return new File(obbDir != null ? obbDir : new File(context.getFilesDir(), "obb"), EXPANSION_FILE_NAME);
		}

	/**
	 * Whether the expansion file is in place.
	 */
	public static boolean assetsDownloaded(Context context)
		{
		return expansionFile(context).isFile();
		}

	/**
	 * Copies the expansion file from the APK's assets when it is not in place yet, then opens it.
	 * Returns whether Utility.expansionZipResourceFile is open.
	 */
	public static boolean installAssets(Context context)
		{
		File file = expansionFile(context);
		if (!file.isFile())
			{
			File temp = new File(file.getPath() + ".download");
			try
				{
				file.getParentFile().mkdirs();
				Utility.copyAndClose(context.getAssets().open(EXPANSION_ASSET_NAME), new FileOutputStream(temp));
				temp.renameTo(file);
				}
			catch (IOException e)
				{
				Log.e("AssetUpdater", "Unable to install the expansion file: " + e);
				temp.delete();
				return false;
				}
			}
		try
			{
			Utility.expansionZipResourceFile = new ZipResourceFile(file.getAbsolutePath());
			}
		catch (IOException e)
			{
			Log.e("AssetUpdater", "Unable to open the expansion file: " + e);
			return false;
			}
		return true;
		}
	}
