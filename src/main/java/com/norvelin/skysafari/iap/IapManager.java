package com.norvelin.skysafari.iap;

import android.app.Activity;
import android.app.Fragment;

import com.norvelin.skysafari.R;
import com.norvelin.skysafari.StoreFragment;
import com.norvelin.skysafari.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashSet;

/**
 * The in-app products this edition sells, their data downloads, and whether each is paid for (as
 * the billing service last answered) and installed (its data file in the docs folder).
 */
public class IapManager
	{
	static final String HR_DIAGRAM = "com.norvelin.skysafari6pro.hr_diagram";
	static final String PGC_EXTENSION = "com.norvelin.skysafari6pro.pgc_extension";
	static final String UCAC5_EXTENSION = "com.norvelin.skysafari6pro.ucac5_extension";
	static final String APOLLO_MISSIONS = "com.norvelin.skysafari6pro.apollo_missions";
	static final String GALAXY_VIEW = "com.norvelin.skysafari6plus.galaxyview";
	static final String ORBIT_MODE = "com.norvelin.skysafari5.orbit_mode";
	static final String PRONUNCIATION = "com.norvelin.skysafari5.pronunciation";
	static final String AUDIO_TOURS = "com.norvelin.skysafari5.celestronaudio";
	
	/**
	 * The store shows each title with the app's name after it; the store screen cuts it off.
	 */
	private static final String TITLE_SUFFIX = " (SkySafari)";
	
	/**
	 * Folder the Apollo missions archive unpacks into, inside the docs folder.
	 */
	static final String APOLLO_MISSIONS_FOLDER = "ApolloMissions";
	
	/**
	 * One row per product: id, title, price, description, data file ("" = no data) and its size in
	 * bytes.
	 */
	private static final Object[][] PRODUCTS =
		{
			{ HR_DIAGRAM, "H-R Diagram", "$1.99",
			  "Plots the stars around the chart centre by colour and brightness on a Hertzsprung-Russell diagram.", "", 0L },
			{ PGC_EXTENSION, "PGC Galaxy Catalog", "$4.99",
			  "Adds the galaxies of the Principal Galaxy Catalogue, down to the faintest, to the chart and to search.", "PGC.skydat", 1048576L },
			{ UCAC5_EXTENSION, "UCAC5 Star Catalog", "$4.99",
			  "Adds the faint stars of the UCAC5 astrometric catalogue to the chart.", "UCAC5.skydat", 2097152L },
			{ APOLLO_MISSIONS, "Apollo Missions", "$0.99",
			  "Landing sites, orbits and timelines of the crewed Moon landings.", "ApolloMissions.zip", 65536L },
			{ GALAXY_VIEW, "Galaxy View", "$1.99",
			  "Shows where the Sun and the selected object lie in the Milky Way, face-on and edge-on.", "", 0L },
			{ ORBIT_MODE, "Orbit Mode", "$2.99",
			  "Leave the Earth's surface and fly among the planets of the solar system.", "", 0L },
			{ PRONUNCIATION, "Pronunciation Guide", "$0.99",
			  "Hear how the names of stars, constellations and planets are said.", "", 0L },
			{ AUDIO_TOURS, "Audio Tours", "$1.99",
			  "Narrated tours of the best sights of the night sky.", "", 0L },
		};
	
	private static HashSet<String> purchasedSKUs = new HashSet<String>();
	
	private static Object[] productFor(String sku)
		{
		for (Object[] product : PRODUCTS)
			if (product[0].equals(sku))
				return product;
		return null;
		}
	
	/**
	 * Each product as a JSON object string with "productId", "title", "price" and "description".
	 */
	public static String[] getAvailableSKUs()
		{
		String[] skus = new String[PRODUCTS.length];
		
		for (int i = 0; i < PRODUCTS.length; i++)
			{
			JSONObject json = new JSONObject();
			try
				{
				json.put("productId", PRODUCTS[i][0]);
				json.put("title", PRODUCTS[i][1] + TITLE_SUFFIX);
				json.put("price", PRODUCTS[i][2]);
				json.put("description", PRODUCTS[i][3]);
				}
			catch (JSONException e)
				{
				e.printStackTrace();
				}
			skus[i] = json.toString();
			}
		
		return skus;
		}
	
	/**
	 * Asks the billing service which products are paid for.
	 */
	public static void queryItems()
		{
		purchasedSKUs = new HashSet<String>(BillingService.queryPurchases());
		}
	
	/**
	 * Restores purchases: the billing service's answer replaces what was known.
	 */
	public static void retrievePurchasedItems()
		{
		queryItems();
		}
	
	/**
	 * As the billing service last answered (queryItems, retrievePurchasedItems or a purchase flow).
	 */
	public static boolean isIapPurchased(String sku)
		{
		return purchasedSKUs.contains(sku);
		}
	
	/**
	 * Runs the billing service's purchase flow; only a paid answer marks the product purchased
	 * and tells the store screen, which offers the product's data download.
	 */
	public static void startIapFlow(Activity activity, String sku)
		{
		if (BillingService.launchPurchaseFlow(activity, sku))
			{
			purchasedSKUs.add(sku);
			Fragment shown = activity.getFragmentManager().findFragmentById(R.id.mainContentView);
			if (shown instanceof StoreFragment)
				((StoreFragment)shown).purchaseCompleted();
			}
		}
	
	/**
	 * A catalogue is installed when its data file is in the docs folder; the Apollo missions when
	 * their archive has been unpacked there. Products without data are never "downloaded".
	 */
	public static boolean isIAPDownloaded(String sku)
		{
		if (isApolloMissions(sku))
			return new File(Utility.getDocsDir(), APOLLO_MISSIONS_FOLDER).isDirectory();
		
		Object[] product = productFor(sku);
		if (product == null || ((String)product[4]).length() == 0)
			return false;
		return new File(Utility.getDocsDir(), (String)product[4]).exists();
		}
	
	public static boolean isApolloMissions(String sku)
		{
		return APOLLO_MISSIONS.equals(sku);
		}
	
	/**
	 * Bytes of the product's data; 0 for a product without data or an unknown id.
	 */
	public static long getDownloadSizeForSKU(String sku)
		{
		Object[] product = productFor(sku);
		return (product == null) ? 0 : (Long)product[5];
		}
	
	/**
	 * <store server>/store/<data file>, or null for a product without data. The server is the
	 * system property store.server when set.
	 */
	public static String getDownloadURL(String sku)
		{
		Object[] product = productFor(sku);
		if (product == null || ((String)product[4]).length() == 0)
			return null;
		return System.getProperty("store.server", "https://store.example") + "/store/" + product[4];
		}
	}
