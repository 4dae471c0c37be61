package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers shared by the screens: the app's folders, the expansion zip, downloads, alerts,
 * night-vision colouring, list and keyboard helpers, sounds and bitmaps.
 */
public class Utility
	{
	// The expansion zip (icons, sounds, panoramas, help pages); opened by AssetUpdater.installAssets.
	public static ZipResourceFile expansionZipResourceFile;

	// Set to stop a downloadURL in progress; each download starts with it cleared.
	public static boolean cancelDownload;

	// The sky-survey image cache may hold this many bytes.
	public static final long DSS_CACHE_LIMIT = 50L * 1024 * 1024;

	// The colour of night vision (red on black).
	private static final int NIGHT_VISION_RED = 0xFFAA0000;

	private static Context context()
		{
		return MyApplication.getAppContext();
		}

	private static File madeDir(File dir)
		{
		dir.mkdirs();
		return dir;
		}

	/**
	 * The user's documents folder: "Documents" in the app's external files folder, or in its
	 * files folder when there is no external storage. Store data, the history and custom
	 * panoramas live here; "${Documents}/" in a stored name stands for it.
	 */
	public static File getDocsDir()
		{
		File base = context().getExternalFilesDir(null);
		if (base == null)
			base = context().getFilesDir();
		return madeDir(new File(base, "Documents"));
		}

	/**
	 * Where settings files (Alerts.txt, the selected object) are kept.
	 */
	public static File savedSettingsDir()
		{
		return madeDir(new File(context().getFilesDir(), "SavedSettings"));
		}

	/**
	 * Custom panoramas are stored as "${Documents}/<name>", so they live in the documents folder
	 * itself.
	 */
	public static File panoramasDir()
		{
		return getDocsDir();
		}

	/**
	 * The app's external files folder (the files folder without external storage), whose volume
	 * the downloads go to.
	 */
	public static File getExternalFilesDirFromActivity()
		{
		File dir = context().getExternalFilesDir(null);
		if (dir == null)
			dir = context().getFilesDir();
		return madeDir(dir);
		}

	static File dssCacheDir()
		{
		return madeDir(new File(context().getCacheDir(), "DSS"));
		}

	/**
	 * A descriptor of the file at pathInObb in the expansion zip; null for a null path, a missing
	 * entry or when the zip isn't open.
	 */
	public static AssetFileDescriptor getOBBFileDescriptor(String pathInObb)
		{
		if (pathInObb == null || expansionZipResourceFile == null)
			return null;
		return expansionZipResourceFile.getAssetFileDescriptor(pathInObb);
		}

	/**
	 * Fetches url into destPath with an HTTP GET. A progress dialog, if given, shows the share
	 * received on its own scale (getMax()). Stops when cancelDownload is set or the thread is
	 * interrupted. Returns true when the whole file was written; otherwise no file is left at
	 * destPath.
	 */
	public static boolean downloadURL(String url, String destPath, final ProgressDialog progressDialog)
		{
		cancelDownload = false;
		File dest = new File(destPath);
		Handler mainHandler = new Handler(Looper.getMainLooper());
		HttpURLConnection connection = null;
		boolean success = false;
		try
			{
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			long total = connection.getContentLengthLong();
			if (dest.getParentFile() != null)
				dest.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(dest);
			try
				{
				byte[] buffer = new byte[65536];
				long received = 0;
				int lastProgress = -1;
				int n;
				while ((n = in.read(buffer)) > 0)
					{
					if (cancelDownload || Thread.currentThread().isInterrupted())
						return false;
					out.write(buffer, 0, n);
					received += n;
					if (progressDialog != null && total > 0)
						{
						final int progress = (int)(received * progressDialog.getMax() / total);
						if (progress != lastProgress)
							{
							lastProgress = progress;
							mainHandler.post(new Runnable()
								{
								public void run()
									{
									progressDialog.setProgress(progress);
									}
								});
							}
						}
					}
				success = !cancelDownload && (total < 0 || received == total);
				}
			finally
				{
				in.close();
				out.close();
				}
			}
		catch (IOException e)
			{
			success = false;
			}
		finally
			{
			if (connection != null)
				connection.disconnect();
			if (!success)
				dest.delete();
			}
		return success;
		}

	/**
	 * Copies the stream to the end, then closes both.
	 */
	static void copyAndClose(InputStream in, OutputStream out) throws IOException
		{
		try
			{
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			}
		finally
			{
			in.close();
			out.close();
			}
		}

	/**
	 * Extracts every entry of the zip file into destDir, keeping its folders.
	 */
	public static void unzip(String zipPath, File destDir)
		{
		try
			{
			ZipFile zip = new ZipFile(zipPath);
			try
				{
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements())
					{
					ZipEntry entry = entries.nextElement();
					File file = new File(destDir, entry.getName());
					if (entry.isDirectory())
						{
						file.mkdirs();
						continue;
						}
					file.getParentFile().mkdirs();
					copyAndClose(zip.getInputStream(entry), new FileOutputStream(file));
					}
				}
			finally
				{
				zip.close();
				}
			}
		catch (IOException e)
			{
			android.util.Log.e("Utility", "unzip of " + zipPath + " failed: " + e);
			}
		}

	/**
	 * The part after the last '/', e.g. "a/b/c.zip" gives "c.zip".
	 */
	public static String lastPathComponent(String path)
		{
		return path.substring(path.lastIndexOf('/') + 1);
		}

	/**
	 * The name without its extension, e.g. "Beach.png" gives "Beach"; a name without '.' stays.
	 */
	public static String removeExtention(String name)
		{
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
		}

	public static void setLastModifiedTime(File file, long millis)
		{
		file.setLastModified(millis);
		}

	/**
	 * Keeps the sky-survey image cache within DSS_CACHE_LIMIT: when it holds more, the oldest
	 * images are deleted until it fits and true (overflowed) is returned. emptyCache deletes
	 * every image.
	 */
	public static boolean flushDSSCache(boolean emptyCache)
		{
		File[] files = dssCacheDir().listFiles();
		if (files == null)
			return false;
		if (emptyCache)
			{
			for (File file : files)
				file.delete();
			return false;
			}
		long total = 0;
		for (File file : files)
			total += file.length();
		if (total <= DSS_CACHE_LIMIT)
			return false;
		Arrays.sort(files, new Comparator<File>()
			{
			public int compare(File a, File b)
				{
				return Long.compare(a.lastModified(), b.lastModified());
				}
			});
		for (int i = 0; i < files.length && total > DSS_CACHE_LIMIT; i++)
			{
			total -= files[i].length();
			files[i].delete();
			}
		return true;
		}

	public static void sleep(int millis)
		{
		try
			{
			Thread.sleep(millis);
			}
		catch (InterruptedException e)
			{
			Thread.currentThread().interrupt();
			}
		}

	public static double currentTimeInSeconds()
		{
		return System.currentTimeMillis() / 1000.0;
		}

	/**
	 * Whether the device has a connected network; with showAlert, says so in an alert when not.
	 */
	public static boolean hasNetworkConnection(Context context, boolean showAlert)
		{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected && showAlert)
			showAlert(context, CommonActivity.appName, context.getString(R.string.generic_app_nointernetconnectiondetected));
		return connected;
		}

	/**
	 * Shows an alert with an OK button, which calls listener (may be null).
	 */
	public static AlertDialog showAlert(Context context, String title, String message, DialogInterface.OnClickListener listener)
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.generic_app_ok, listener);
		AlertDialog dialog = builder.create();
		dialog.show();
		colorizeDialog(dialog);
		return dialog;
		}

	public static AlertDialog showAlert(Context context, String title, String message)
		{
		return showAlert(context, title, message, null);
		}

	/**
	 * Night vision: texts, images and backgrounds of the view (and with recursive, of everything
	 * inside it) turn red. Otherwise, with tint, images take the app's tint colour.
	 */
	public static void colorize(View view, boolean recursive, boolean tint)
		{
		if (view == null)
			return;
		boolean nightVision = SkySafariActivity.isNightVision();
		if (!nightVision && !tint)
			return;
		if (nightVision)
			{
			if (view instanceof TextView)
				{
				((TextView)view).setTextColor(NIGHT_VISION_RED);
				((TextView)view).setHintTextColor(NIGHT_VISION_RED);
				}
			if (view.getBackground() != null)
				applyColorFilter(view.getBackground(), true, false);
			}
		if (view instanceof ImageView && ((ImageView)view).getDrawable() != null)
			applyColorFilter(((ImageView)view).getDrawable(), nightVision, tint);
		if (recursive && view instanceof ViewGroup)
			{
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++)
				colorize(group.getChildAt(i), true, tint);
			}
		}

	/**
	 * Colours an alert or progress dialog for night vision.
	 */
	public static void colorizeDialog(AlertDialog dialog)
		{
		if (dialog.getWindow() != null)
			colorize(dialog.getWindow().getDecorView(), true, false);
		}

	/**
	 * Red for night vision, else the app's tint colour with tint, else no filter.
	 */
	public static void applyColorFilter(Drawable drawable, boolean nightVision, boolean tint)
		{
		if (drawable == null)
			return;
		if (nightVision)
			drawable.setColorFilter(NIGHT_VISION_RED, PorterDuff.Mode.SRC_IN);
		else if (tint)
			drawable.setColorFilter(CommonActivity.getTintColor(), PorterDuff.Mode.SRC_IN);
		else
			drawable.clearColorFilter();
		}

	public static void clearColorFilter(Drawable drawable)
		{
		if (drawable != null)
			drawable.clearColorFilter();
		}

	/**
	 * Shows the adapter's current rows. The app's adapters take no observers, so the adapter is
	 * set again, keeping the scroll position; while an EditableListView is editing, its editing
	 * adapter is told instead.
	 */
	public static void reloadListView(ListView listView, BaseAdapter adapter)
		{
		ListAdapter current = listView.getAdapter();
		if (current instanceof EditableListView.EditingAdapter)
			{
			((BaseAdapter)current).notifyDataSetChanged();
			return;
			}
		int position = listView.getFirstVisiblePosition();
		View first = listView.getChildAt(0);
		int top = first == null ? 0 : first.getTop();
		listView.setAdapter(adapter);
		listView.setSelectionFromTop(position, top);
		}

	public static void removeOverscroll(ListView listView)
		{
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

	public static void hideKeyboard(Fragment fragment)
		{
		Activity activity = fragment.getActivity();
		if (activity == null)
			return;
		View view = activity.getCurrentFocus();
		if (view == null)
			view = fragment.getView();
		if (view == null)
			return;
		InputMethodManager manager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

	/**
	 * Runs the runnable on the main thread after the delay.
	 */
	public static void runAfterDelay(Runnable runnable, int millis)
		{
		new Handler(Looper.getMainLooper()).postDelayed(runnable, millis);
		}

	/**
	 * Plays a raw sound resource at the volume (0..1) after delayMillis. The listener (may be
	 * null) hears when it ends; with releaseWhenDone the player is then released. Returns the
	 * player, or null when the sound can't be played.
	 */
	public static MediaPlayer playSound(Context context, int rawResId, float volume, final MediaPlayer.OnCompletionListener listener,
			final boolean releaseWhenDone, int delayMillis)
		{
		final MediaPlayer player = MediaPlayer.create(context, rawResId);
		if (player == null)
			return null;
		player.setVolume(volume, volume);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
			public void onCompletion(MediaPlayer mp)
				{
				if (listener != null)
					listener.onCompletion(mp);
				if (releaseWhenDone)
					mp.release();
				}
			});
		if (delayMillis > 0)
			runAfterDelay(new Runnable()
				{
				public void run()
					{
					player.start();
					}
				}, delayMillis);
		else
			player.start();
		return player;
		}

	/**
	 * Decodes the image resource at the largest power-of-two reduction that still covers
	 * reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
		{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0 && (options.outHeight > reqHeight || options.outWidth > reqWidth))
			{
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
				inSampleSize *= 2;
			}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
		}

	/**
	 * The query that picks the help pages' style sheet: the night one in night vision, else none.
	 */
	public static String getCSSFileString()
		{
		return SkySafariActivity.isNightVision() ? "?css=night" : "";
		}

	/**
	 * Points an English help page ("/Help/EN/") at the device language's pages when the expansion
	 * zip has them.
	 */
	public static String localizedUrl(String url)
		{
		String language = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
		if (language.equals("EN") || !url.contains("/Help/EN/") || expansionZipResourceFile == null)
			return url;
		if (expansionZipResourceFile.getEntriesAt("Help/" + language + "/").length == 0)
			return url;
		return url.replace("/Help/EN/", "/Help/" + language + "/");
		}
	}
