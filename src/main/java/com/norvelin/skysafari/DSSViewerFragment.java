package com.norvelin.skysafari;

import android.app.Fragment;

import java.io.File;
import java.util.Locale;

/**
 * Holder of the sky-survey (DSS) image look-up used by the observing list's image download.
 */
public class DSSViewerFragment extends Fragment
	{
	// The survey server; the system property dss.server points runs and tests elsewhere.
	private static final String DSS_SERVER = "https://archive.stsci.edu/cgi-bin/dss_search";

	// Height of the requested field in arcminutes; the width follows the view's shape.
	private static final double FIELD_HEIGHT_ARCMIN = 30.0;

	public DSSViewerFragment()
		{
		super();
		}

	/**
	 * Fills in the image's address (RA/Dec of the object, J2000) and its cache path
	 * <cache>/DSS/<objectName>.gif. Returns false for an object that can't be found and for moving
	 * objects (planets, moons, asteroids, comets, satellites), which a survey image can't show.
	 */
	public static boolean getInfoForDSSDownload(SkyObjectID skyObjectID, DSS_DownloadInfo info)
		{
		SkyObject object = SkyDatabase.getSkyObject(skyObjectID);
		if (object == null)
			return false;
		int type = object.getType(object.cSkyObjectPtr);
		if (type == SkyObject.TYPE_PLANET || type == SkyObject.TYPE_MOON || type == SkyObject.TYPE_ASTEROID
				|| type == SkyObject.TYPE_COMET || type == SkyObject.TYPE_SATELLITE)
			return false;

		MutableDouble x = new MutableDouble();
		MutableDouble y = new MutableDouble();
		MutableDouble z = new MutableDouble();
		object.getDirection(object.cSkyObjectPtr, x, y, z);
		MutableDouble ra = new MutableDouble();
		MutableDouble dec = new MutableDouble();
		MutableDouble r = new MutableDouble();
		AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, r);
		double raDeg = AstroLib.RAD_TO_DEG(ra.value);
		if (raDeg < 0)
			raDeg += 360.0;
		double decDeg = AstroLib.RAD_TO_DEG(dec.value);

		double width = FIELD_HEIGHT_ARCMIN;
		if (info.displayWidth > 0 && info.displayHeight > 0)
			width = FIELD_HEIGHT_ARCMIN * info.displayWidth / info.displayHeight;

		String server = System.getProperty("dss.server", DSS_SERVER);
		info.downloadUrl = String.format(Locale.US, "%s?r=%.5f&d=%.5f&e=J2000&h=%.1f&w=%.1f&f=gif",
				server, raDeg, decDeg, FIELD_HEIGHT_ARCMIN, width);
		// A '/' in a name would make a sub-folder.
		String fileName = info.objectName.replace('/', '-') + ".gif";
		info.imagePath = new File(Utility.dssCacheDir(), fileName).getAbsolutePath();
		return true;
		}
	}
