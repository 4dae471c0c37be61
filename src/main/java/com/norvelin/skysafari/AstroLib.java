package com.norvelin.skysafari;

/**
 * Astronomy math: the current time as a Julian date, angle conversions, spherical and
 * rectangular coordinates and angular separations. Angles are radians unless named otherwise.
 */
public class AstroLib
	{
	public static final double JD_UNIX_EPOCH = 2440587.5;	// Julian date of 1970-01-01 00:00 UTC
	public static final double MILLIS_PER_DAY = 86400000.0;

	/**
	 * Returns the current UTC time as a Julian date.
	 */
	public static double AACurrentUTC()
		{
		return JD_UNIX_EPOCH + System.currentTimeMillis() / MILLIS_PER_DAY;
		}

	public static double DEG_TO_RAD(double degrees)
		{
		return degrees * Math.PI / 180.0;
		}

	public static double RAD_TO_DEG(double radians)
		{
		return radians * 180.0 / Math.PI;
		}

	/**
	 * The value C's HUGE_VAL stands for: positive infinity.
	 */
	public static double HUGE_VAL()
		{
		return Double.POSITIVE_INFINITY;
		}

	public static void AASphericalToXYZ(double lon, double lat, double r, MutableDouble x, MutableDouble y, MutableDouble z)
		{
		double cosLat = Math.cos(lat);
		double xv = r * cosLat * Math.cos(lon);
		double yv = r * cosLat * Math.sin(lon);
		double zv = r * Math.sin(lat);
		x.value = xv;
		y.value = yv;
		z.value = zv;
		}

	/**
	 * The inverse of AASphericalToXYZ. Longitude comes back in 0 to 2 pi; the zero vector gives
	 * all zeros. The outputs may be the same objects that held the inputs.
	 */
	public static void AAXYZToSpherical(double x, double y, double z, MutableDouble lon, MutableDouble lat, MutableDouble r)
		{
		double rv = Math.sqrt(x * x + y * y + z * z);
		double lonv = 0.0;
		double latv = 0.0;
		if (rv > 0.0)
			{
			lonv = Math.atan2(y, x);
			if (lonv < 0.0)
				lonv += 2.0 * Math.PI;
			latv = Math.asin(Math.max(-1.0, Math.min(1.0, z / rv)));
			}
		lon.value = lonv;
		lat.value = latv;
		r.value = rv;
		}

	/**
	 * Angular distance between two points on the sphere (Vincenty's formula, exact at all
	 * separations).
	 */
	public static double Separation(double lon1, double lat1, double lon2, double lat2)
		{
		double dLon = lon2 - lon1;
		double sinLat1 = Math.sin(lat1), cosLat1 = Math.cos(lat1);
		double sinLat2 = Math.sin(lat2), cosLat2 = Math.cos(lat2);
		double a = cosLat2 * Math.sin(dLon);
		double b = cosLat1 * sinLat2 - sinLat1 * cosLat2 * Math.cos(dLon);
		double c = sinLat1 * sinLat2 + cosLat1 * cosLat2 * Math.cos(dLon);
		return Math.atan2(Math.sqrt(a * a + b * b), c);
		}

	/**
	 * Angle between two vectors, whatever their lengths.
	 */
	public static double VectorSeparation(XYZ v1, XYZ v2)
		{
		double cx = v1.y * v2.z - v1.z * v2.y;
		double cy = v1.z * v2.x - v1.x * v2.z;
		double cz = v1.x * v2.y - v1.y * v2.x;
		double dot = v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
		return Math.atan2(Math.sqrt(cx * cx + cy * cy + cz * cz), dot);
		}
	}
