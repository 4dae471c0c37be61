package com.norvelin.skysafari;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * The radio button the settings screens add at run time, sized like SSCheckBox.
 */
public class SSRadioButton extends RadioButton
	{
	public SSRadioButton(Context context)
		{
		super(context);
		commonInit();
		}

	public SSRadioButton(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		commonInit();
		}

	private void commonInit()
		{
		setTextSize(18);
		setPadding(0, 15, 0, 15);
		}
	}
