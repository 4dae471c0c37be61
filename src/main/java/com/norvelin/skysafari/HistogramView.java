/*
 * updateData stores a copy of the counts and asks for a redraw; onDraw then gives each bin an
 * equal slice of the width, with its bar rising from the bottom edge.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the brightness histogram of the camera image as bars, each scaled to the fullest bin.
 */
public class HistogramView extends View
	{
	private int[] data;
	private Paint barPaint = new Paint();
	
	public HistogramView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		barPaint.setColor(Color.WHITE);
		barPaint.setStyle(Paint.Style.FILL);
		}
	
	public void updateData(int[] histogram)
		{
		// The copy keeps later changes to the caller's array off screen until the next update.
		data = histogram != null ? histogram.clone() : null;
		invalidate();
		}
	
	@Override
	protected void onDraw(Canvas canvas)
		{
		super.onDraw(canvas);
		if (data == null || data.length == 0)
			return;
		
		int max = 0;
		for (int count : data)
			max = Math.max(max, count);
		// When no count is above zero, nothing is drawn, and the division below never sees a zero.
		if (max == 0)
			return;
		
		float barWidth = (float)getWidth() / data.length;
		float height = getHeight();
		for (int i = 0; i < data.length; i++)
			{
			// For example, with a fullest bin of 200 in a 300-pixel-high view, a count of 50 gives
			// a 75-pixel bar.
			float barHeight = height * data[i] / max;
			canvas.drawRect(i * barWidth, height - barHeight, (i + 1) * barWidth, height, barPaint);
			}
		}
	}
