/*
 * Builds the in-app store screen as a list with one row per SKU that IapManager reports, each row
 * holding a buy button whose label and enabled state follow the purchase and download status.
 * Clicks on a buy button either start the purchase flow, start a StoreDataDownloader, or open the
 * missions view. For the two catalog extensions, a second button switches a per-product inactive
 * flag in the default shared preferences, closing or reloading the catalog data. The list is
 * rebuilt on resume, after a download finishes and after a purchase completes. purchaseCompleted
 * then offers to download any data that came with the product.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.iap.IapManager;

import java.util.ArrayList;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, StoreDownloadListener {

	/**
	 * Appended to a product id to form the shared-preferences key of its inactive flag; a missing
	 * key reads as false, so an extension counts as active.
	 */
	static String INACTIVE_SUFFIX = "_inactive";

	private ListView mainList;
	private BaseAdapter listAdapter;
	private SSProgressDialog progressDialog;
	private ArrayList<JSONObject> entries;
	/**
	 * Maps each buy button built by getView to its product id; onClick reads the product from here
	 * rather than from the button.
	 */
	private WeakHashMap<Button, String> buttonHashMap;
	/**
	 * Set by onClick just before the purchase flow starts, and read by purchaseCompleted to size
	 * and start the follow-up download.
	 */
	private String purchasingProductId;
	private Button restorePurchasesBtn;
	/**
	 * Set in onCreateView and cleared in onDestroy, so it is null whenever no store view exists.
	 */
	static StoreFragment currentInstance;

	/**
	 * Called by StoreDataDownloader through its listener; reloading the list lets the row's label
	 * move from download to its installed state.
	 */
	@Override
	public void downloadFinished() {
		Utility.reloadListView(mainList, listAdapter);
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	/**
	 * Handles three kinds of click: the restore button, the tagged active toggles of the extension
	 * rows, and the untagged buy buttons.
	 */
	public void onClick(View v) {
		if (v == restorePurchasesBtn) {
			IapManager.retrievePurchasedItems();
			return;
		}


		// Only the toggle buttons get a String tag, which is their product id, so any other button
		// falls through to the buy path.
		Object tag = v.getTag();
		if (tag != null && tag instanceof String) {
			Button button = (Button) v;
			String key = (String) tag + INACTIVE_SUFFIX;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
			// This holds the state before the click, and storing it as the inactive flag flips it.
			// For example, with no key stored, active is true, the key becomes true, the button
			// shows the inactive text and the catalog is closed.
			boolean active = !prefs.getBoolean(key, false);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, active);
			editor.commit();
			if (active) {
				button.setText(R.string.store_inactive);
				// Select the Sun so no object from the closed catalog stays selected.
				SkyObjectID id = new SkyObjectID();
				SkyObjectID.setSunSkyObjectID(id);
				SkyChart.setSelectedObject(id);

				// Each extension has its own closeSkyDataFile argument; any other tag only changes
				// the flag and the label.
				if (tag.equals("com.norvelin.skysafari6pro.ucac5_extension"))
					SkyDatabase.closeSkyDataFile(8);
				else if (tag.equals("com.norvelin.skysafari6pro.pgc_extension"))
					SkyDatabase.closeSkyDataFile(9);
			} else {
				button.setText(R.string.store_active);
				// With the flag cleared, the reload is expected to open this extension's data
				// again.
				SkySafariActivity.currentInstance.readExtensionDatabases();
			}
			return;
		}

		Button buyButton = (Button) v;
		String productId = buttonHashMap.get(buyButton);

		boolean needToPurchase = false;
		boolean needToDownload = false;
		
		// Mirrors the labels set in getView. A product that is purchased but not downloaded, and
		// that has a nonzero download size, gets the download. A product that is not purchased
		// gets the purchase flow.
		if (IapManager.isIapPurchased(productId)) {
			if (IapManager.getDownloadSizeForSKU(productId) != 0 && !IapManager.isIAPDownloaded(productId))
				needToDownload = true;
		} else {
			needToPurchase = true;
		}

		if (needToPurchase) {
			purchasingProductId = productId;
			IapManager.startIapFlow(SkySafariActivity.currentInstance, productId);
		} else if (needToDownload) {
			StoreDataDownloader downloader = new StoreDataDownloader();
			downloader.listener = this;
			downloader.productId = productId;
			downloader.execute();
		} else if (IapManager.isApolloMissions(productId)) {
			SkySafariActivity.currentInstance.showApolloMissions();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		currentInstance = this;

		mainView = inflater.inflate(R.layout.store, container, false);

		installCustomTitle(getString(R.string.store_title));
		buttonHashMap = new WeakHashMap<Button, String>();
		entries = new ArrayList<JSONObject>();
		// Each SKU is a JSON string. A string that fails to parse is logged and left out, so it
		// gets no row.
		String skuArr[] = IapManager.getAvailableSKUs();
		for (String sku : skuArr) {
			try {
				JSONObject jsonObj = new JSONObject(sku);
				entries.add(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mainList = (ListView) mainView.findViewById(R.id.store_mainList);
		mainList.setOnItemClickListener(this);
		listAdapter = new StoreListAdapter();
		mainList.setAdapter(listAdapter);
		Utility.removeOverscroll(mainList);
		
		// Don't show dividers.
		mainList.setDivider(null);

		restorePurchasesBtn = (Button)mainView.findViewById(R.id.store_restorePurchasesBtn);
		// The restore-purchases button is hidden at creation; onClick still handles it if other
		// code shows it.
		restorePurchasesBtn.setVisibility(View.GONE);
		Utility.colorize(mainView, true, false);
		// The item query is issued after the adapter is in place, so a later reload can show the
		// results.
		IapManager.queryItems();
		return mainView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		currentInstance = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	private class StoreListAdapter extends BaseAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		public int getCount() {
			return entries.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * With ListView's ignore type rows are not recycled. This matches getView inflating a
		 * fresh row on every call and ignoring convertView.
		 */
		public int getItemViewType(int position) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		public android.view.View getView(int position,
				android.view.View convertView,
				android.view.ViewGroup parent) {
			// A new row is inflated on every call, so each button starts in the layout's default
			// enabled state, and only the branches below disable it.
			JSONObject entry = entries.get(position);
			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View row = layoutInflater.inflate(R.layout.store_row, null, true);
			try {
				String productId = entry.getString("productId");
				String title = entry.getString("title");
				String price = entry.getString("price");
				String desc = entry.getString("description");
				// Everything from the marker text onward is cut from the title, for example "Name
				// (marker…" becomes "Name "; a title without the marker is kept whole.
				int index = title.indexOf("(SkySafari");
				if (index >= 0)
					title = title.substring(0, index);
				
				TextView titleView = (TextView) row.findViewById(R.id.storeRow_titleView);
				TextView descView = (TextView) row.findViewById(R.id.storeRow_descriptionView);
				ImageView imageView = (ImageView) row.findViewById(R.id.storeRow_imageView);
				Button buyButton = (Button) row.findViewById(R.id.storeRow_purchaseBtn);
				buyButton.setOnClickListener(StoreFragment.this);
				// Each new row button is mapped to its product, and onClick looks the product up
				// from the button. The map holds buttons weakly, so discarded rows drop out.
				buttonHashMap.put(buyButton, productId);
				
				// Only these two extensions show the active toggle. It is enabled only once the
				// data is downloaded, since toggling closes or reloads that data.
				if (productId.equals("com.norvelin.skysafari6pro.ucac5_extension") || productId.equals("com.norvelin.skysafari6pro.pgc_extension")) {
					Button activeBtn = (Button) row.findViewById(R.id.storeRow_activeBtn);
					activeBtn.setVisibility(View.VISIBLE);
					activeBtn.setOnClickListener(StoreFragment.this);
					activeBtn.setTag(productId);
					String key = productId + INACTIVE_SUFFIX;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
					boolean active = !prefs.getBoolean(key, false);
					if (active)
						activeBtn.setText(R.string.store_active);
					else
						activeBtn.setText(R.string.store_inactive);
					boolean downloaded = IapManager.isIAPDownloaded(productId);
					activeBtn.setEnabled(downloaded);
				}
				
				titleView.setText(title);
				descView.setText(desc);

				// Label choice for a purchased product. Nonzero size and downloaded gives view
				// missions for the missions product, enabled, or installed, disabled, for other
				// products. Nonzero size and not downloaded gives download. Zero size gives
				// purchased, disabled. A product not yet purchased shows its price.
				if (IapManager.isIapPurchased(productId)) {
					if (IapManager.getDownloadSizeForSKU(productId) != 0) {
						if (IapManager.isIAPDownloaded(productId)) {
							if (IapManager.isApolloMissions(productId)) {
								buyButton.setText(getText(R.string.store_viewMissions));
								buyButton.setEnabled(true);
							} else {
								buyButton.setText(getText(R.string.store_installed));
								buyButton.setEnabled(false);
							}
						} else {
							buyButton.setText(getText(R.string.store_download));
						}
					} else {
						buyButton.setText(getText(R.string.store_purchased));
						buyButton.setEnabled(false);
					}
				} else {
					buyButton.setText(price);
				}

				// Zero means no product matched, and the row keeps whatever image its layout
				// supplies.
				int resourceId = 0;
				if (productId.equals("com.norvelin.skysafari6plus.hr_diagram") || productId.equals("com.norvelin.skysafari6pro.hr_diagram")) {
					resourceId = R.drawable.store_hr_diagram;
				} else if (productId.equals("com.norvelin.skysafari6pro.pgc_extension")) {
					resourceId = R.drawable.store_pgc;
				} else if (productId.equals("com.norvelin.skysafari6pro.ucac5_extension")) {
					resourceId = R.drawable.store_ucac5;
				} else if (IapManager.isApolloMissions(productId)) {
					resourceId = R.drawable.store_apollo_missions;
				} else if (productId.equals("com.norvelin.skysafari5.galaxyview") || productId.equals("com.norvelin.skysafari6plus.galaxyview")) {
					resourceId = R.drawable.store_galaxy_view;
				} else if (productId.equals("com.norvelin.skysafari5.orbit_mode")) {
					resourceId = R.drawable.store_orbit;
				} else if (productId.equals("com.norvelin.skysafari5.pronunciation")) {
					resourceId = R.drawable.store_pronounce;
				} else if (productId.equals("com.norvelin.skysafari5.celestronaudio")) {
					resourceId = R.drawable.store_audio;
				} else if (productId.equals("com.norvelin.skysafari5.cosmosbundle")) {
					resourceId = R.drawable.store_pgc;
				}
				if (resourceId > 0) {
					Drawable drawable = getActivity().getResources().getDrawable(resourceId);
					imageView.setImageDrawable(drawable);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Utility.colorize(row, true, false);
			return row;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isEmpty() {
			return false;
		}

		public boolean isEnabled(int position) {
			return true;
		}
		
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}

	/**
	 * Reloads on return so that flags, purchases or downloads changed while paused show in the
	 * labels.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Utility.reloadListView(mainList, listAdapter);
	}

	@Override
	public void onPause() {
		super.onPause();

	}


	/**
	 * Relies on purchasingProductId having been set by the buy click that started this purchase.
	 */
	public void purchaseCompleted() {
		Utility.reloadListView(mainList, listAdapter);
		
		// A size of zero or less means the product has no data to fetch, and no dialog is shown.
		long size = IapManager.getDownloadSizeForSKU(purchasingProductId);
		if (size > 0) {
			String app = SkySafariActivity.appName();

			// Shared by both dialog buttons, but only the positive button starts the download;
			// download later just closes the dialog.
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						StoreDataDownloader downloader = new StoreDataDownloader();
						downloader.listener = StoreFragment.this;
						downloader.productId = purchasingProductId;
						downloader.execute();
					}
				}
			};

			// The two strings are joined into one format, filled in order with the app name, the
			// whole size in MiB and the app name again. For example, 52428800 bytes gives 50, and
			// integer division drops any remainder.
			String message = String.format(
					getString(R.string.generic_app_downloadadditonaldatafiles) +
					getString(R.string.generic_app_keepactivewhiledownloading),
					app, size/1048576, app);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.generic_app_downloadneeded);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.generic_app_downloadnow, clickListener);
			builder.setNeutralButton(R.string.store_downloadLater, clickListener);
			AlertDialog dialog = builder.create();
			dialog.show();
			Utility.colorizeDialog(dialog);
		}
	}
}
