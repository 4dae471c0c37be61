/*
 * Shows and applies the settings for a single list, which is either an object list or an observing
 * list, held in the objectList and observingList fields. onCreateView hides the buttons that do
 * not apply to the list it has, checks the highlight box and the radio button for the current sort
 * type, and sends every click to onClick. onClick either runs one action (make an observing list,
 * email the list, download DSS images, toggle highlighting) or turns a radio button into a sort
 * type number and stores it on the list. When both fields are set, objectList wins in each of
 * these checks. Static helpers convert between sort type numbers and localized sort names using
 * two arrays kept in the same order.
 */
package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class ListSettingsFragment extends CustomTitleFragment implements Constants, View.OnClickListener
{
    /**
     * Background task that walks the observing list's sorted objects and fetches a DSS image for
     * each one. onPreExecute runs on the UI thread: it resets the flags, takes a snapshot of the
     * objects and shows a cancelable progress dialog. doInBackground then loops until it runs out
     * of objects or the downloading flag is cleared. onPostExecute shows an alert if the user
     * cancelled or the cache overflowed.
     */
    private class FileDownloader extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        /**
         * Volatile because the cancel listener writes it on the UI thread while the background
         * loop reads it.
         */
        private volatile boolean downloading;
        private boolean downloadCancelled;
        /**
         * Set when flushing the cache after a download reports that the size limit was passed; it
         * stops the loop and leads to the overflow alert.
         */
        private boolean downloadOverflowed;
        /**
         * Snapshot taken in onPreExecute; its size becomes the progress bar's maximum.
         */
        private ArrayList<HashMap> sortedSkyObjects;

        @Override
        protected Boolean doInBackground(Void ... params) {
            // Counts only objects that have a non-null ID, so if any IDs are null the bar stops
            // short of its maximum.
            int numSkyObjectsProcessed = 0;

            for (HashMap skyObject : sortedSkyObjects) {
                // Checked once per object, so a cancel or overflow takes effect only after the
                // current download has finished.
                if (!downloading)
                    break;
                SkyObjectID skyObjectID = SkyObjectHashMap.getSkyObjectID(skyObject);
                String objectName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), skyObjectID, SkyObject.kObjectNameStyleCatalogThenCommon);
                // Objects with no ID are skipped completely: no title change, no pause and no
                // progress step.
                if (skyObjectID != null) {
                    DSS_DownloadInfo downloadInfo = new DSS_DownloadInfo();
                    downloadInfo.displayWidth = mainView.getWidth();
                    downloadInfo.displayHeight = mainView.getHeight();
                    downloadInfo.objectName = objectName;
                    // The result picks the downloading or skipping title; imagePath and
                    // downloadUrl are read from downloadInfo only when it is true.
                    boolean dssAvailable = DSSViewerFragment.getInfoForDSSDownload(skyObjectID, downloadInfo);
                    final String title = String.format(getString(dssAvailable ? R.string.listSettings_downloadingTitle : R.string.listSettings_skippingTitle), objectName);
                    // the dialog title has to be changed on the UI thread
                    Runnable runnable = new Runnable() {
                        public void run() {
                            progressDialog.setTitle(title);
                        }
                    };
                    getActivity().runOnUiThread(runnable);
                    if (dssAvailable) {
                        File file = new File(downloadInfo.imagePath);
                        // Images already on disk are not fetched again; the loop pauses 200 ms
                        // instead, just as it does for objects with no image.
                        if (!file.exists()) {
                            Log.i("ListSettingsFragment", "Downloading from: " + downloadInfo.downloadUrl);
                            Log.i("ListSettingsFragment", String.format("Downloading to: %s", downloadInfo.imagePath));
                            // The cache is flushed only after a download succeeds; a failed
                            // download just moves on to the next object.
                            if (Utility.downloadURL(downloadInfo.downloadUrl, downloadInfo.imagePath, null)) {
                                // flush the cache, because the new image may have put it over its size limit;
                                // stop downloading if it did.
                                downloadOverflowed = Utility.flushDSSCache(false);
                                if (downloadOverflowed) {
                                    // Clearing this ends the loop at the next check, the same way
                                    // a cancel does.
                                    downloading = false;
                                }
                            }
                        }
                        else {
                            Utility.sleep(200);
                        }
                    }
                    else {
                        Utility.sleep(200);
                    }
                    numSkyObjectsProcessed += 1;
                    progressDialog.setProgress(numSkyObjectsProcessed);
                }
            }
            // Cleared on every way out of the loop, including when the list runs out.
            downloading = false;
            // The result is always true, and onPostExecute never reads it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Lets the back button work again; onPreExecute turned it off.
            SkySafariActivity.currentInstance.ignoreBackButton = false;
            // A cancel has already closed the cancelable dialog, so this branch only shows the
            // alert. The overflow alert appears only when the user did not cancel.
            if (downloadCancelled) {
                String title = getString(R.string.listSettings_dssDownloadAlertTitle);
                String message = getString(R.string.listSettings_downloadDSSCancelledMsg);
                Utility.showAlert(getActivity(), title, message, null);
            }
            else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (downloadOverflowed) {
                    String title = getString(R.string.listSettings_dssDownloadAlertTitle);
                    String message = getString(R.string.listSettings_downloadDSSOverflowedMsg);
                    Utility.showAlert(getActivity(), title, message, null);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The activity ignores the back button until onPostExecute resets this flag.
            SkySafariActivity.currentInstance.ignoreBackButton = true;

            downloading = true;
            downloadCancelled = false;
            downloadOverflowed = false;

            // Reads from observingList, which is the list type the download button is left visible
            // for.
            sortedSkyObjects = observingList.getSortedObjects();
            progressDialog = new SSProgressDialog(SkySafariActivity.currentInstance);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(R.string.listSettings_downloadDSSImagesBtnTitle);
            // One progress step per processed object, so the bar is full only when every object
            // had an ID.
            progressDialog.setMax(sortedSkyObjects.size());
            progressDialog.show();
            Utility.colorizeDialog(progressDialog);
            // Cancelling through the dialog sets both flags; the loop sees them at its next check
            // and onPostExecute picks the cancelled branch.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // set flags that make the download loop exit early
                    downloadCancelled = true;
                    downloading = false;
                }
            });
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
    /**
     * Title given by the caller for an object list; onCreateView replaces it with the observing
     * list's title when observingList is set.
     */
    String listTitle;
    /**
     * Only one of this and objectList is expected to be set; each branch below checks objectList
     * first.
     */
    ObservingList observingList;

    private Button makeObservingListBtn;
    private Button emailListBtn;
    private Button downloadDSSImagesBtn;
    private CheckBox highlightListCB;
    private RadioButton defaultOrderRB;
    private RadioButton properNameRB;
    private RadioButton catalogNumberRB;
    private RadioButton numberThenNameRB;
    private RadioButton visualMagnitudeRB;
    private RadioButton distanceRB;
    private RadioButton constellationRB;
    private RadioButton riseTimeRB;
    private RadioButton transitTimeRB;
    private RadioButton setTimeRB;
    private RadioButton rightAscensionRB;
    private RadioButton declinationRB;
    private RadioButton azimuthRB;
    private RadioButton altitudeRB;
    private RadioButton dateRB;

    ObjectList objectList;

    /**
     * Starts nothing when there is no network; the user gets an alert instead.
     */
    private void downloadDSSImages() {
        if (! Utility.hasNetworkConnection(getActivity(), false)) {
            String title = getString(R.string.listSettings_dssDownloadAlertTitle);
            String message = getString(R.string.listSettings_noInternetMsg);
            Utility.showAlert(getActivity(), title, message, null);
        }
        else {
            FileDownloader fileDownloader = new FileDownloader();
            fileDownloader.execute();
        }
    }

    /**
     * Calls the cloud function "exportObservingList" with the list's ID, writes the text it
     * returns to "<title>.skylist" in the cache directory, and offers it through a send chooser. A
     * list with no object ID gets an alert and no call is made.
     */
    private void emailList() {
        // get the listID, which is the parse ID of this observing list, so that
        // we can pass that to our parse cloud function
        final String listID = observingList.getObjectId();
        final String listTitle = observingList.getTitle();
        if (listID == null) {
            String title = getString(R.string.listSettings_emailListBtnTitle);
            String message = String.format(getString(R.string.listSettings_emailListDoesntExistMsg), listTitle);
            Utility.showAlert(getActivity(), title, message, null);
        }
        else {
            SCParse.inst().showSpinner(true);
            // Double-brace initialisation creates an anonymous HashMap subclass that holds just
            // the list ID.
            HashMap<String, String> map = new HashMap<String, String>() {
                {
                    put("observingListID", listID);
                }
            };
            ParseCloud.callFunctionInBackground("exportObservingList", map, new FunctionCallback<String>() {
                public void done(String listContents, ParseException e) {
                    // The spinner is hidden before the result is checked, so it goes away on both
                    // success and error.
                    SCParse.inst().showSpinner(false);
                    if (e == null) {
                        try {
                            File file = new File(getActivity().getCacheDir(), listTitle + ".skylist");
                            // PrintWriter(File) empties any existing file of the same name and
                            // throws FileNotFoundException, which is an IOException and is caught
                            // below.
                            PrintWriter printWriter = new PrintWriter (file);
                            printWriter.print(listContents);
                            printWriter.close();

                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            String mimeType = "application/x-skysafari_list";
                            emailIntent.setType(mimeType);
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.observingList_emailtitle), listTitle));
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.observingList_emailcontent));
                            // If the file is missing, no chooser appears and no message is shown.
                            if (file.exists()) {
                                // The attachment is passed as a content URI made from
                                // CachedFileProvider.AUTHORITY and the file name, not as a file
                                // path.
                                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/" + file.getName()));
                                startActivity(Intent.createChooser(emailIntent, getString(R.string.observingList_sendObservingList)));
                            }
                        } catch (IOException exception) {
                            Utility.showAlert(getActivity(), getString(R.string.listSettings_emailListBtnTitle), exception.getLocalizedMessage(), null);
                            Log.e("ListSettingsFragment", exception.getLocalizedMessage());
                        }
                    }
                    else {
                        String title = getString(R.string.listSettings_emailListBtnTitle);
                        Utility.showAlert(getActivity(), title, e.getLocalizedMessage(), null);
                        Log.e("ListSettingsFragment", e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Returns 15 localized names; position i matches sortTypes[i], so adding or reordering an
     * entry means changing sortTypes the same way.
     */
    public static ArrayList<String> getSortKeyNames() {
        ArrayList<String> sortKeyNames = new ArrayList<String>();
        String defaultOrderName = MyApplication.retrieveString(R.string.sortby_defaultorder);
        String properNameName = MyApplication.retrieveString(R.string.sortby_propername);
        String catalogNumberName = MyApplication.retrieveString(R.string.sortby_catalognumber);
        String numberThenNameName = MyApplication.retrieveString(R.string.sortby_numberthenname);
        String visualMagnitudeName = MyApplication.retrieveString(R.string.sortby_visualmagnitude);
        String distanceName = MyApplication.retrieveString(R.string.sortby_distance);
        String constellationName = MyApplication.retrieveString(R.string.sortby_constellation);
        String riseTimeName = MyApplication.retrieveString(R.string.sortby_risetime);
        String transitTimeName = MyApplication.retrieveString(R.string.sortby_transittime);
        String setTimeName = MyApplication.retrieveString(R.string.sortby_settime);
        String rightAscensionName = MyApplication.retrieveString(R.string.sortby_rightascension);
        String declinationName = MyApplication.retrieveString(R.string.sortby_declination);
        String azimuthName = MyApplication.retrieveString(R.string.sortby_azimuth);
        String altitudeName = MyApplication.retrieveString(R.string.sortby_altitude);
        String dateName = MyApplication.retrieveString(R.string.sortby_date);
        sortKeyNames.add(defaultOrderName);
        sortKeyNames.add(properNameName);
        sortKeyNames.add(catalogNumberName);
        sortKeyNames.add(numberThenNameName);
        sortKeyNames.add(visualMagnitudeName);
        sortKeyNames.add(distanceName);
        sortKeyNames.add(constellationName);
        sortKeyNames.add(riseTimeName);
        sortKeyNames.add(transitTimeName);
        sortKeyNames.add(setTimeName);
        sortKeyNames.add(rightAscensionName);
        sortKeyNames.add(declinationName);
        sortKeyNames.add(azimuthName);
        sortKeyNames.add(altitudeName);
        sortKeyNames.add(dateName);
        return sortKeyNames;
    }

    /**
     * Stores the name of the highlighted list under "HighlightedListName". An object list uses
     * listTitle, an observing list uses getListName() rather than its title, and unchecking the
     * box removes the key. If the box is checked but neither list is set, nothing is written, yet
     * commit and refresh still run.
     */
    private void highlightList() {
        Context context = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (highlightListCB.isChecked()) {
            if (objectList != null) {
                editor.putString("HighlightedListName", listTitle);
            }
            else if (observingList != null) {
                String listName = observingList.getListName();
                editor.putString("HighlightedListName", listName);
            }
        }
        else {
            editor.remove("HighlightedListName");
        }
        // commit writes synchronously, so the value is saved before refreshHighlightedList runs.
        editor.commit();
        SkySafariActivity.currentInstance.refreshHighlightedList();
    }

    private void makeIntoObservingList() {
        ObservingListsMgr.makeIntoObservingList(objectList);
    }

    /**
     * Linear search by localized name. For example, the constellation name sits at index 6 and
     * gives sortTypes[6] = 10. A name that does not match returns 0 (default order), and a null
     * string throws NullPointerException at equals.
     */
    public static int sortTypeForString(String sortTypeStr) {
        int retval = 0;
        int numSortTypes = sortTypes.length;
        ArrayList<String> sortKeyNames = ListSettingsFragment.getSortKeyNames();
        for (int i = 0; i < numSortTypes; ++i) {
            String sortKeyName = sortKeyNames.get(i);
            if (sortTypeStr.equals(sortKeyName)) {
                retval = sortTypes[i];
                break;
            }
        }
        return retval;
    }

    /**
     * Reverse of sortTypeForString. For example, 13 is found at index 8 and gives the transit time
     * name. A number not in sortTypes returns an empty string.
     */
    public static String stringForSortType(int val) {
        String retval = "";
        ArrayList<String> sortKeyNames = ListSettingsFragment.getSortKeyNames();
        for (int i = 0; i < ListSettingsFragment.sortTypes.length; ++i) {
            if (ListSettingsFragment.sortTypes[i] == val) {
                retval = sortKeyNames.get(i);
                break;
            }
        }
        return retval;
    }

    // sort type for each entry of getSortKeyNames(), in the same order
    private static int[] sortTypes = { 0, 1, 2, 3, 4, 5, 10, 11, 13, 12, 6, 7, 8, 9, 14 };

    @SuppressWarnings("rawtypes")
    public void onClick(View view) {
        // The action buttons, the checkbox and any unknown view clear this, so only a radio button
        // changes the sort.
        boolean applySort = true;
        int sortType = 0;
        if (view == makeObservingListBtn) {
            makeIntoObservingList();
            applySort = false;
        }
        else if (view == emailListBtn) {
            emailList();
            applySort = false;
        }
        else if (view == downloadDSSImagesBtn) {
            downloadDSSImages();
            applySort = false;
        }
        else if (view == highlightListCB) {
            highlightList();
            applySort = false;
        }
        else if (view == defaultOrderRB) {
            sortType = 0;
        }
        else if (view == properNameRB) {
            sortType = 1;
        }
        else if (view == catalogNumberRB) {
            sortType = 2;
        }
        else if (view == numberThenNameRB) {
            sortType = 3;
        }
        else if (view == visualMagnitudeRB) {
            sortType = 4;
        }
        else if (view == distanceRB) {
            sortType = 5;
        }
        else if (view == constellationRB) {
            sortType = 10;
        }
        else if (view == riseTimeRB) {
            sortType = 11;
        }
        else if (view == transitTimeRB) {
            sortType = 13;
        }
        else if (view == setTimeRB) {
            sortType = 12;
        }
        else if (view == rightAscensionRB) {
            sortType = 6;
        }
        else if (view == declinationRB) {
            sortType = 7;
        }
        else if (view == azimuthRB) {
            sortType = 8;
        }
        else if (view == altitudeRB) {
            sortType = 9;
        }
        else if (view == dateRB) {
            sortType = 14;
        }
        else {
            applySort = false;
        }
        if (applySort) {
            // An object list's sort is set in memory only; an observing list's sort is also saved
            // through persistForUserData.
            if (objectList != null) {
                objectList.sortType = sortType;
            }
            else if (observingList != null) {
                observingList.setSortType(sortType);
                observingList.persistForUserData(null);
            }
        }
    }

    /**
     * Reads objectList and observingList, so the caller must set them before the view is created.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mainView = inflater.inflate(R.layout.list_settings, container, false);
        if (observingList != null) {
            listTitle = observingList.getTitle();
        }
        String title;
        // With neither a listTitle nor an observing list, the generic settings title is used.
        if (listTitle != null) {
            title = listTitle;
        }
        else {
            title = getString(R.string.listSettings_listSettingsTitle);
        }
        installCustomTitle(title);

        highlightListCB = (CheckBox)mainView.findViewById(R.id.listSettings_highlightListCB);
        makeObservingListBtn = (Button)mainView.findViewById(R.id.listSettings_makeObservingListBtn);
        emailListBtn = (Button)mainView.findViewById(R.id.listSettings_emailListBtn);
        downloadDSSImagesBtn = (Button)mainView.findViewById(R.id.listSettings_downloadDSSImagesBtn);
        highlightListCB.setOnClickListener(this);
        makeObservingListBtn.setOnClickListener(this);
        emailListBtn.setOnClickListener(this);
        downloadDSSImagesBtn.setOnClickListener(this);
        // Email and download are hidden for object lists, and "make observing list" is hidden for
        // observing lists; with neither list, all three buttons stay visible.
        if (objectList != null) {
            emailListBtn.setVisibility(View.GONE);
            downloadDSSImagesBtn.setVisibility(View.GONE);
        }
        else if (observingList != null) {
            makeObservingListBtn.setVisibility(View.GONE);
        }

        if (objectList != null) {
            boolean listHighlighted = SkySafariActivity.isListHighlighted(listTitle);
            highlightListCB.setChecked(listHighlighted);
        }
        else if (observingList != null) {
            boolean listHighlighted = SkySafariActivity.isListHighlighted(observingList.getListName());
            highlightListCB.setChecked(listHighlighted);
        }

        @SuppressWarnings("unused")
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        defaultOrderRB = (RadioButton)mainView.findViewById(R.id.listSettings_defaultOrderRB);
        properNameRB = (RadioButton)mainView.findViewById(R.id.listSettings_properNameRB);
        catalogNumberRB = (RadioButton)mainView.findViewById(R.id.listSettings_catalogNumberRB);
        numberThenNameRB = (RadioButton)mainView.findViewById(R.id.listSettings_numberThenNameRB);
        visualMagnitudeRB = (RadioButton)mainView.findViewById(R.id.listSettings_visualMagnitudeRB);
        distanceRB = (RadioButton)mainView.findViewById(R.id.listSettings_distanceRB);
        constellationRB = (RadioButton)mainView.findViewById(R.id.listSettings_constellationRB);
        riseTimeRB = (RadioButton)mainView.findViewById(R.id.listSettings_riseTimeRB);
        transitTimeRB = (RadioButton)mainView.findViewById(R.id.listSettings_transitTimeRB);
        setTimeRB = (RadioButton)mainView.findViewById(R.id.listSettings_setTimeRB);
        rightAscensionRB = (RadioButton)mainView.findViewById(R.id.listSettings_rightAscensionRB);
        declinationRB = (RadioButton)mainView.findViewById(R.id.listSettings_declinationRB);
        azimuthRB = (RadioButton)mainView.findViewById(R.id.listSettings_azimuthRB);
        altitudeRB = (RadioButton)mainView.findViewById(R.id.listSettings_altitudeRB);
        dateRB = (RadioButton)mainView.findViewById(R.id.listSettings_dateRB);
        defaultOrderRB.setOnClickListener(this);
        properNameRB.setOnClickListener(this);
        catalogNumberRB.setOnClickListener(this);
        numberThenNameRB.setOnClickListener(this);
        visualMagnitudeRB.setOnClickListener(this);
        distanceRB.setOnClickListener(this);
        constellationRB.setOnClickListener(this);
        riseTimeRB.setOnClickListener(this);
        transitTimeRB.setOnClickListener(this);
        setTimeRB.setOnClickListener(this);
        rightAscensionRB.setOnClickListener(this);
        declinationRB.setOnClickListener(this);
        azimuthRB.setOnClickListener(this);
        altitudeRB.setOnClickListener(this);
        dateRB.setOnClickListener(this);

        // the date sort option is only shown for the meteor showers list
        if ((objectList == null) || (!objectList.settingsSortTypeMethodName.equals("setMeteorShowersSort"))) {
            dateRB.setVisibility(View.GONE);
        }

        // objectList is used first, then observingList; with neither, 0 checks the default order
        // button.
        int sortType = objectList != null ? objectList.sortType : ((observingList != null) ? observingList.getSortType() : 0);
        // Must mirror the mapping in onClick. A value outside 0 to 14 leaves every radio button
        // unchecked.
        switch (sortType) {
            case 0: defaultOrderRB.setChecked(true); break;
            case 1: properNameRB.setChecked(true); break;
            case 2: catalogNumberRB.setChecked(true); break;
            case 3: numberThenNameRB.setChecked(true); break;
            case 4: visualMagnitudeRB.setChecked(true); break;
            case 5: distanceRB.setChecked(true); break;
            case 6: rightAscensionRB.setChecked(true); break;
            case 7: declinationRB.setChecked(true); break;
            case 8: azimuthRB.setChecked(true); break;
            case 9: altitudeRB.setChecked(true); break;
            case 10: constellationRB.setChecked(true); break;
            case 11: riseTimeRB.setChecked(true); break;
            case 12: setTimeRB.setChecked(true); break;
            case 13: transitTimeRB.setChecked(true); break;
            case 14: dateRB.setChecked(true); break;
            default: break;
        }
        // Runs after every view has been set up and had its visibility chosen.
        Utility.colorize(mainView, true, false);
        return mainView;
    }

}
