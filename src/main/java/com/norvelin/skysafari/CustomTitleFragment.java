package com.norvelin.skysafari;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * A screen with a title bar: the title, an Edit toggle (hidden unless the subclass shows it) and
 * a Done button that closes the screen. The subclass inflates its layout into mainView and calls
 * installCustomTitle, which puts mainView below the title bar; mainView is then the whole screen.
 */
public class CustomTitleFragment extends CommonFragment
	{
	protected View mainView;
	protected String helpFilename;
	protected int containerResourceID;
	protected ToggleButton editBtn;
	protected Button doneBtn;

	private TextView titleView;

	public CustomTitleFragment()
		{
		super();
		}

	protected void installCustomTitle(String title)
		{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		ViewGroup screen = (ViewGroup)inflater.inflate(R.layout.core_custom_title, null, false);
		FrameLayout content = (FrameLayout)screen.findViewById(R.id.coreCustomTitle_content);

		titleView = (TextView)screen.findViewById(R.id.coreCustomTitle_title);
		editBtn = (ToggleButton)screen.findViewById(R.id.coreCustomTitle_editBtn);
		doneBtn = (Button)screen.findViewById(R.id.coreCustomTitle_doneBtn);

		doneBtn.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				popFragment();
				}
			});

		content.addView(mainView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
															   ViewGroup.LayoutParams.MATCH_PARENT));
		mainView = screen;

		setTitle(title);
		}

	/**
	 * Does nothing before installCustomTitle, which sets the title it is given.
	 */
	public void setTitle(String title)
		{
		if (titleView != null)
			titleView.setText(title);
		}

	public ToggleButton getEditButton()
		{
		return editBtn;
		}
	}
