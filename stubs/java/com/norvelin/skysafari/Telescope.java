// Stand-in for the native telescope-control facade (see the class comment).
package com.norvelin.skysafari;

/*
 * Stand-in for the native telescope-control facade: no mount is driven; the telescope's
 * position (RA/Dec, radians), its field widths and its chart markers are plain state.
 */
public class Telescope
	{
	private static double telescopeRA;
	private static double telescopeDec;
	private static double[] fieldWidths = { AstroLib.DEG_TO_RAD(1.0) };
	private static boolean drawTargetMarker;
	private static boolean drawCrosshairs;

	public static double getTelescopeRA()
		{
		return telescopeRA;
		}

	public static double getTelescopeDec()
		{
		return telescopeDec;
		}

	static void setTelescopeRA(double ra)
		{
		telescopeRA = ra;
		}

	static void setTelescopeDec(double dec)
		{
		telescopeDec = dec;
		}

	/**
	 * Field width (radians) of the index-th eyepiece/camera field; 0 past the end.
	 */
	public static double getTelescopeFieldWidth(int index)
		{
		return index >= 0 && index < fieldWidths.length ? fieldWidths[index] : 0.0;
		}

	/**
	 * Sets the index-th field width (radians); 0 means no such field.
	 */
	public static void setTelescopeFieldWidth(int index, double width)
		{
		if (index < 0)
			return;
		if (index >= fieldWidths.length)
			fieldWidths = java.util.Arrays.copyOf(fieldWidths, index + 1);
		fieldWidths[index] = width;
		}

	public static void setDrawTargetMarker(boolean draw)
		{
		drawTargetMarker = draw;
		}

	public static void setDrawCrosshairs(boolean draw)
		{
		drawCrosshairs = draw;
		}

	/**
	 * Syncs the telescope on the given position: from now on it reports being there.
	 */
	public static void alignTelescope(double ra, double dec)
		{
		telescopeRA = ra;
		telescopeDec = dec;
		}
	}
