package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.StatFs;

import com.norvelin.skysafari.iap.IapManager;

import java.io.File;

/**
 * An async task that downloads data for the
 * specified product ID.  
 * Installation of the data is also handled in the task.
 *
 */
public class StoreDataDownloader extends AsyncTask<Void, Void, Boolean>
{		
	String productId;
	StoreDownloadListener listener;
	private SSProgressDialog progressDialog;
	private String dataURL;
	private String filename;
	private String tempFilename;	//name of the file while it is being downloaded, before it is renamed

	//Keep the device awake during this potentially lengthy task.
	//Be sure to release the lock onPostExecute so we don't leave the
	//phone running.
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * When the filename has neither suffix, both names point to the same file.
	 */
	private void deleteFiles()
	{
		File doneFile = new File(Utility.getDocsDir(), filename);
		doneFile.delete();
		File tempFile = new File(Utility.getDocsDir(), tempFilename);
		tempFile.delete();
	}
	
	@Override
	protected Boolean doInBackground(Void... ignored) 
	{
		//Download to the Temp File
		File tempFile = new File(Utility.getDocsDir(), tempFilename);
		// Clears leftovers from an earlier attempt, including an already installed final file,
		// before downloading again.
		deleteFiles();
		if (Utility.downloadURL(dataURL, tempFile.getAbsolutePath(), progressDialog))
		{
			return Boolean.TRUE;
		}
		else
		{
			return Boolean.FALSE;
		}
	}
	
	@Override
	protected void onCancelled(Boolean b)
	{
		// The low-space path cancels before any lock is acquired, so wakeLock may be null here.
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
		SkySafariActivity.currentInstance.ignoreBackButton = false;
		Utility.cancelDownload = true;
		deleteFiles();
	}
	
	/**
	 * Wrap up (dismiss progress dialog) following completion of data update.  Unzip data files
	 * if necessary.
	 */
	@Override
	protected void onPostExecute(Boolean success) 
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		wakeLock.release();
		SkySafariActivity.currentInstance.ignoreBackButton = false;
		
		if (success)
		{
			File finalFile = new File(Utility.getDocsDir(), filename);
			File tempFile = new File(Utility.getDocsDir(), tempFilename);
			// Only a finished download receives the final name. An interrupted one stays under the
			// temporary name.
			tempFile.renameTo(finalFile);
			if (IapManager.isApolloMissions(productId))
			{
				// The archive is unpacked into the docs directory. deleteFiles then removes the
				// zip itself.
				Utility.unzip(finalFile.getAbsolutePath(),Utility.getDocsDir());
				deleteFiles();
			}
			else
			{
				// Each flag is true only for its own product id. The optional catalogs are re-read
				// with them.
				boolean ucac5Enabled = productId.equals("com.norvelin.skysafari6pro.ucac5_extension");
				boolean pgcEnabled = productId.equals("com.norvelin.skysafari6pro.pgc_extension");
				SkyChart.readOptionalCatalogs(ucac5Enabled, pgcEnabled);
		        
			}
			listener.downloadFinished();
		}
		else
		{
			deleteFiles();
			Fragment frag = listener.getFragment();
			String title = frag.getString(R.string.generic_app_downloadfailure);
			String message = frag.getString(R.string.generic_app_unabletodownloadfile);
			Utility.showAlert(frag.getActivity(), title, message, null);
		}
	}

	/**
	 * Prior to data download, make sure that there is sufficient storage free.
	 * If not sufficient, announce error.  Otherwise, prepare for data download.
	 */
	@Override
	protected void onPreExecute() 
	{
		Fragment frag = listener.getFragment();	
		dataURL = IapManager.getDownloadURL(productId);
		System.out.println("Downloading data from: " + dataURL);
		filename = Utility.lastPathComponent(dataURL);
		// For example, "stars.skydat" downloads as "stars.download" and "data.zip" as
		// "data.download".
		if (filename.endsWith(".skydat")) // for skydat files, replace .skydat suffix for temp file
			tempFilename = filename.replace(".skydat", ".download");
		else if (filename.endsWith(".zip")) // for .zip file, replace .zip suffix for temp file
			tempFilename = filename.replace(".zip", ".download");
		else // otherwise, use the same name for temp file
			tempFilename = filename;
		//Make sure that there is enough space to download
		StatFs stats = new StatFs(Utility.getExternalFilesDirFromActivity().getPath());
		// Casting before multiplying avoids int overflow. For example, 1,000,000 blocks × 4096
		// bytes = 4,096,000,000, which exceeds the int range.
		long spaceAvailable =  (((long) stats.getAvailableBlocks()) * ((long) stats.getBlockSize()));

		//Report that there is not sufficient space to
		//download.
		
		String title = null;
		String message = null;
		long bytesNeeded = IapManager.getDownloadSizeForSKU(productId);
		if (bytesNeeded > spaceAvailable)
		{
			cancel(true);
			// Integer division truncates, so 1.5 MB needed is reported as 1.
			long mbytesNeeded = bytesNeeded / (1024 * 1024);
			title = frag.getString(R.string.generic_app_downloadproblem);
			message = String.format(frag.getString(R.string.generic_app_notenoughspacemessage), Long.valueOf(mbytesNeeded));
			Utility.showAlert(frag.getActivity(), title, message, null);
		}
		else
		{
			PowerManager pm = (PowerManager) frag.getActivity().getSystemService(Context.POWER_SERVICE);
			// Held for the whole download and released in onPostExecute or onCancelled.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SkySafari Data Download:");
			wakeLock.acquire();
			SkySafariActivity.currentInstance.ignoreBackButton = true;
			progressDialog = new SSProgressDialog(frag.getActivity());
			progressDialog.handleBack = true;
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(frag.getString(R.string.assetupdater_downloadingfiles));
			// Progress is reported on a 0–10000 scale.
			progressDialog.setMax(10000);
			progressDialog.setProgressNumberFormat("");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the task routes cleanup through onCancelled.
					StoreDataDownloader.this.cancel(true);
				}});
			progressDialog.show();
		}
	}
}
