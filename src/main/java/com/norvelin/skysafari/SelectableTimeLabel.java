/*
 * Shows date and time text and underlines one unit of it: year, month, day, hour, minute or
 * second. On each draw it measures every word of the text and maps word positions to units by the
 * chart's local date format. The resulting pixel spans are shared with onTouchEvent, which picks
 * the unit under a touch, redraws, and reports the unit to the activity through
 * timeFlowUnitsChanged.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class SelectableTimeLabel extends TextView implements Constants 
	{
	/**
	 * When false, onDraw still measures the spans, so touches keep working, but no bar is drawn.
	 */
	private boolean drawUnderline;
	
	/**
	 * 0 year, 1 month, 2 day, 3 hour, 4 minute, 5 second. Any other value draws no visible
	 * underline.
	 */
	private int selectedTimeUnit;
	
	/**
	 * Pixel x spans of each unit's word, counted from the left padding. onDraw writes them and
	 * onTouchEvent reads them, and they stay 0 until the first draw.
	 */
	private float yearsStart, yearsEnd;
	private float monthsStart, monthsEnd;
	private float daysStart, daysEnd;
	private float hoursStart, hoursEnd;
	private float minutesStart, minutesEnd;
	private float secondsStart, secondsEnd;

	
	public SelectableTimeLabel(Context context)
		{
		super(context);
		
		drawUnderline = true;
		
		init();
		}
	
	public SelectableTimeLabel(Context context, AttributeSet attrs) 
		{
		super(context, attrs);
		
		drawUnderline = true;
		
		init();
		}
	
	public SelectableTimeLabel(Context context, AttributeSet attrs, int defStyle)
		{
		super(context, attrs, defStyle);
		
		drawUnderline = true;
		
		init();
		}
	
	private void init()
		{
		}
	
	@Override
	protected void onDraw(Canvas canvas)
		{
		super.onDraw(canvas);
		
		float scaleFactor = SkySafariActivity.currentInstance.chartView.getScaleFactor();
		
		String s = getText().toString();
		Paint p = getPaint();
		float[] widths = new float[s.length()];
		float[] starts = new float[9];	// need an array entry for each time unit selectable; currently, 9 parts
		float[] ends = new float[9];
	
		p.getTextWidths(s, widths);
		
		float y;
		float x = getPaddingLeft();
		boolean hasHours = false;
		boolean inWord = false;
		int count = 0;
		
		// find the horizontal extent of each word, separated by spaces and date/time punctuation
		for (int j = 0; j < s.length(); j++)
			{
			char c = s.charAt(j);

			// Each run of separators ends the current word only once, so "12:00" gives two words
			// and ", " between words gives one break.
			if (c == ' ' || c == ',' || c == ':' || c == '/')
				{
				if (inWord)
					{
					ends[count++] = x;
					inWord = false;
					}
				}
			else if (!inWord)
				{
				starts[count] = x;
				inWord = true;
				}
			
			x = x + widths[j];
			}
		
		// Closes a word that runs to the end of the string.
		if (inWord)
			ends[count++] = x;
		
		// With nine words, index 4 sits between date and time, so hour, minute and second shift
		// one place right; otherwise the time starts at index 4.
		if (count == 9)
			hasHours = true;
		
		String dateFormat = SkyChart.getLocalDateFormat();
		
		// Each format begins with %a, so index 0 is never a date unit, and the format decides
		// which of indexes 1 to 3 are year, month and day. An unmatched format leaves the date
		// spans from the previous draw.
		if (dateFormat.equals("%a %b %d, %Y BC") || dateFormat.equals("%a %m/%d/%Y BC"))
			{
			monthsStart = starts[1];
			monthsEnd = ends[1];
			daysStart = starts[2];
			daysEnd = ends[2];
			yearsStart = starts[3];
			yearsEnd = ends[3];
			}
		else if (dateFormat.equals("%a %d/%m/%Y BC"))
			{
			daysStart = starts[1];
			daysEnd = ends[1];
			monthsStart = starts[2];
			monthsEnd = ends[2];
			yearsStart = starts[3];
			yearsEnd = ends[3];
			}
		else if (dateFormat.equals("%a %Y/%m/%d BC") || dateFormat.equals("%a %Y, %b %d BC"))
			{
			yearsStart = starts[1];
			yearsEnd = ends[1];
			monthsStart = starts[2];
			monthsEnd = ends[2];
			daysStart = starts[3];
			daysEnd = ends[3];
			}
		else if (dateFormat.equals("%a %Y/%d/%m BC"))
			{
			yearsStart = starts[1];
			yearsEnd = ends[1];
			daysStart = starts[2];
			daysEnd = ends[2];
			monthsStart = starts[3];
			monthsEnd = ends[3];
			}
		
		if (hasHours)
			{
			hoursStart = starts[5];
			hoursEnd = ends[5];
			minutesStart = starts[6];
			minutesEnd = ends[6];
			secondsStart = starts[7];
			secondsEnd = ends[7];
			}
		else
			{
			hoursStart = starts[4];
			hoursEnd = ends[4];
			minutesStart = starts[5];
			minutesEnd = ends[5];
			secondsStart = starts[6];
			secondsEnd = ends[6];
			}

		if (drawUnderline)
			{
			float start = 0.0f;
			float end = 0.0f;
			
			if (selectedTimeUnit == 0)	// year
				{
				start = yearsStart;
				end = yearsEnd;
				}
			else if (selectedTimeUnit == 1)	// month
				{
				start = monthsStart;
				end = monthsEnd;
				}
			else 	if (selectedTimeUnit == 2)	// day
				{
				start = daysStart;
				end = daysEnd;
				}
			else if (selectedTimeUnit == 3)	// hour
				{
				start = hoursStart;
				end = hoursEnd;
				}
			else if (selectedTimeUnit == 4)	// minute
				{
				start = minutesStart;
				end = minutesEnd;
				}
			else if (selectedTimeUnit == 5)	// second
				{
				start = secondsStart;
				end = secondsEnd;
				}
			else
				{
				// A span from -1 to -1 has zero width, so nothing shows.
				start = -1.0f;
				end = -1.0f;
				}
			
			Paint mPaint = new Paint();
			// With scale 2 the bar is 4 px thick and ends 2 px above the bottom, spanning y from
			// height - 6 to height - 2.
			float otherMargin = 1.0f * scaleFactor;
			float thickness = 2.0f * scaleFactor;

			mPaint.setStyle(Paint.Style.FILL);
			
			mPaint.setColor(CommonActivity.getTintColor());
			
			y = getHeight() - thickness - otherMargin;
			
			canvas.drawRect(start, y, end, y + thickness, mPaint);
			}
		}
	
	@Override
    public boolean onTouchEvent(MotionEvent event)
	    {
		super.onTouchEvent(event);
		
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		if (action == MotionEvent.ACTION_DOWN)
			{
			// Only the first pointer's x is tested. A touch outside every span keeps the previous
			// unit but still redraws and reports it.
			float x = event.getX(0);
			
			if (x >= yearsStart && x <= yearsEnd)
				selectedTimeUnit = 0;
			else if (x >= monthsStart && x <= monthsEnd)
				selectedTimeUnit = 1;
			else if (x >= daysStart && x <= daysEnd)
				selectedTimeUnit = 2;
			else if (x >= hoursStart && x <= hoursEnd)
				selectedTimeUnit = 3;
			else if (x >= minutesStart && x <= minutesEnd)
				selectedTimeUnit = 4;
			else if (x >= monthsStart && x <= monthsEnd)
				selectedTimeUnit = 1;
			else if (x >= secondsStart && x <= secondsEnd)
				selectedTimeUnit = 5;
			
			invalidate();
			
			SkySafariActivity.currentInstance.timeFlowUnitsChanged(selectedTimeUnit);
			}

		// Returning true for every action keeps the label receiving the rest of the gesture.
		return true;	// event was handled
	    }
	
	public void setDrawUnderline(boolean drawUnderline)
		{
		this.drawUnderline = drawUnderline;
		
		invalidate();
		}
	
	public void setSelectedTimeUnit(int selectedTimeUnit)
		{
		// Unlike setDrawUnderline, this does not call invalidate, so the bar moves at the next
		// redraw.
		this.selectedTimeUnit = selectedTimeUnit;
		}
}
