package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Adjusts one chart property live with a slider while the chart stays in view. The only property
 * is "horizonAltitude", the altitude of the horizon, from -10 to +30 degrees in tenths. Done
 * returns to the screen that opened it, as Back does.
 */
public class LiveAdjustFragment extends CustomTitleFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
	{
	static final String HORIZON_ALTITUDE = "horizonAltitude";
	
	private static final double MIN_DEGREES = -10.0;
	private static final double MAX_DEGREES = 30.0;
	private static final double STEP_DEGREES = 0.1;
	
	String propertyName;
	String title;
	
	private SeekBar slider;
	private TextView valueText;
	private Button finishedBtn;
	
	public LiveAdjustFragment()
		{
		super();
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		// No title bar: the panel sits at the bottom and leaves the chart in view, so it shows
		// the title and its own Done button itself.
		mainView = inflater.inflate(R.layout.frag_live_adjust, container, false);
		
		TextView titleText = (TextView)mainView.findViewById(R.id.fragLiveAdjust_titleText);
		valueText = (TextView)mainView.findViewById(R.id.fragLiveAdjust_valueText);
		slider = (SeekBar)mainView.findViewById(R.id.fragLiveAdjust_slider);
		finishedBtn = (Button)mainView.findViewById(R.id.fragLiveAdjust_doneBtn);
		
		titleText.setText(title);
		
		slider.setMax((int)Math.round((MAX_DEGREES - MIN_DEGREES) / STEP_DEGREES));
		slider.setProgress(progressForDegrees(getDegrees()));
		slider.setOnSeekBarChangeListener(this);
		finishedBtn.setOnClickListener(this);
		
		showValue();
		
		Utility.colorize(mainView, true, false);
		
		return mainView;
		}
	
	private double getDegrees()
		{
		if (HORIZON_ALTITUDE.equals(propertyName))
			return AstroLib.RAD_TO_DEG(SkyChart.getHorizonAltitude());
		return 0.0;
		}
	
	private void setDegrees(double degrees)
		{
		if (HORIZON_ALTITUDE.equals(propertyName))
			SkyChart.setHorizonAltitude(AstroLib.DEG_TO_RAD(degrees));
		}
	
	/**
	 * A value outside the slider's range puts the thumb at the nearer end; the property itself is
	 * changed only when the slider is moved.
	 */
	private int progressForDegrees(double degrees)
		{
		int progress = (int)Math.round((degrees - MIN_DEGREES) / STEP_DEGREES);
		return Math.max(0, Math.min(slider.getMax(), progress));
		}
	
	private void showValue()
		{
		valueText.setText(String.format(getString(R.string.frag_liveadjust_degreesformat), getDegrees()));
		}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		setDegrees(MIN_DEGREES + progress * STEP_DEGREES);
		showValue();
		SkySafariActivity.currentInstance.chartView.setNeedsDisplay();
		}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
		{
		}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	
	@Override
	public void onClick(View v)
		{
		if (v == finishedBtn)
			CommonFragment.popFragment();
		}
	}
