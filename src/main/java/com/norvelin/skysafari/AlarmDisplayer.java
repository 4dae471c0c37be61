package com.norvelin.skysafari;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown when a stored alert fires (started by AlarmHandler with the alarm's extras): the alert's
 * message and an OK button that closes it.
 */
public class AlarmDisplayer extends Activity implements View.OnClickListener
	{
	public static final String ALARM_MESSAGE_KEY = "com.norvelin.satellitesafari.AlarmMessage";

	private Button okBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.core_alarm_displayer);

		TextView messageView = (TextView)findViewById(R.id.coreAlarmDisplayer_message);
		Bundle extras = getIntent().getExtras();
		String message = (extras != null ? extras.getString(ALARM_MESSAGE_KEY) : null);

		messageView.setText(message != null ? message : "");

		okBtn = (Button)findViewById(R.id.coreAlarmDisplayer_okBtn);
		okBtn.setOnClickListener(this);
		}

	public void onClick(View v)
		{
		if (v == okBtn)
			finish();
		}
	}
