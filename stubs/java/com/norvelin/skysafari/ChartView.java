// Stand-in for the native chart renderer behind the app's chart view.
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/*
 * Stand-in for the native chart renderer behind the app's chart view. It draws plainly: a dark
 * sky, the horizon line, the catalogue's objects that are above the horizon as dots (brighter =
 * larger) in a stereographic altitude/azimuth projection around the chart's center, with the
 * highlighted objects boxed and the selected one ringed and named.
 */
public class ChartView extends View
	{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ChartView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		}

	public void setNeedsDisplay()
		{
		invalidate();
		}

	public float getScaleFactor()
		{
		return getResources().getDisplayMetrics().density;
		}

	/**
	 * Screen position {x, y} of an azimuth/altitude, or null when it is too far behind the
	 * chart's center to draw.
	 */
	private float[] project(double az, double alt, double scale)
		{
		double az0 = SkyChart.getCenterLongitude();
		double alt0 = SkyChart.getCenterLatitude();
		double dAz = az - az0;
		double cosC = Math.sin(alt0) * Math.sin(alt) + Math.cos(alt0) * Math.cos(alt) * Math.cos(dAz);
		if (cosC < -0.5)
			return null;
		double k = 2.0 / (1.0 + cosC);
		double x = k * Math.cos(alt) * Math.sin(dAz);
		double y = k * (Math.cos(alt0) * Math.sin(alt) - Math.sin(alt0) * Math.cos(alt) * Math.cos(dAz));
		double rot = SkyChart.getRotationAngle();
		double xr = x * Math.cos(rot) - y * Math.sin(rot);
		double yr = x * Math.sin(rot) + y * Math.cos(rot);
		if (SkyChart.getHorizontalFlip())
			xr = -xr;
		if (SkyChart.getVerticalFlip())
			yr = -yr;
		return new float[] { (float)(getWidth() / 2.0 + xr * scale), (float)(getHeight() / 2.0 - yr * scale) };
		}

	@Override
	protected void onDraw(Canvas canvas)
		{
		super.onDraw(canvas);
		float density = getScaleFactor();
		canvas.drawColor(Color.rgb(0, 0, 24));
		double scale = (getWidth() / 2.0) / (2.0 * Math.tan(SkyChart.getFieldAngle() / 4.0));
		double jd = SkyChart.getJulianDate();

		if (SkyChart.getDrawHorizon())
			{
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.5f * density);
			paint.setColor(Color.rgb(0, 140, 0));
			Path path = new Path();
			boolean started = false;
			for (int deg = 0; deg <= 360; deg += 2)
				{
				float[] p = project(AstroLib.DEG_TO_RAD(deg), 0.0, scale);
				if (p == null)
					started = false;
				else if (!started)
					{
					path.moveTo(p[0], p[1]);
					started = true;
					}
				else
					path.lineTo(p[0], p[1]);
				}
			canvas.drawPath(path, paint);
			if (SkyChart.getHorizonCardinalPoints())
				{
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(14 * density);
				String[] names = { "N", "E", "S", "W" };
				for (int i = 0; i < 4; i++)
					{
					float[] p = project(i * Math.PI / 2.0, 0.0, scale);
					if (p != null)
						canvas.drawText(names[i], p[0] - 4 * density, p[1] + 16 * density, paint);
					}
				}
			}

		SkyObjectID selected = SkyChart.getSelectedObjectID();
		paint.setTextSize(12 * density);
		for (SkyDatabase.Entry e : SkyDatabase.entries)
			{
			if (e.type >= SkyObject.TYPE_CONSTELLATION)
				continue;
			double[] hz = SkyChart.horizonPosition(e, jd);
			if (hz[1] < 0.0)
				continue;
			float[] p = project(hz[0], hz[1], scale);
			if (p == null)
				continue;
			double mag = Double.isNaN(e.mag) ? 6.0 : Math.max(-2.0, Math.min(8.0, e.mag));
			float radius = (float)Math.max(1.0, (7.0 - mag) * 0.6) * density;
			boolean isSelected = SkyObjectID.skyObjectIDsEqual(selected, e.makeID());
			boolean isHilited = false;
			for (int i = 0; i < SkyChart.getNumHilitedObjects(); i++)
				if (e.makeID().equals(SkyChart.getHilitedObject(i)))
					isHilited = true;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(e.type <= SkyObject.TYPE_SATELLITE ? Color.rgb(255, 230, 150) : Color.WHITE);
			canvas.drawCircle(p[0], p[1], radius, paint);
			if (isHilited)
				{
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1.0f * density);
				paint.setColor(Color.rgb(80, 160, 255));
				float h = radius + 4 * density;
				canvas.drawRect(p[0] - h, p[1] - h, p[0] + h, p[1] + h, paint);
				}
			if (isSelected)
				{
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2.0f * density);
				paint.setColor(Color.rgb(255, 60, 60));
				canvas.drawCircle(p[0], p[1], radius + 8 * density, paint);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText(SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), selected, SkyObject.kObjectNameStyleCatalogOnly),
								p[0] + radius + 10 * density, p[1] - radius - 6 * density, paint);
				}
			}
		}
	}
