package com.norvelin.skysafari;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Lets a page's video go full screen: the custom view the WebView hands over covers the whole
 * window until the page or the user leaves full screen.
 */
public class FullscreenableChromeClient extends WebChromeClient
	{
	private Activity activity;
	private View customView;
	private CustomViewCallback customViewCallback;
	
	public FullscreenableChromeClient(Activity activity)
		{
		this.activity = activity;
		}
	
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback)
		{
		// Only one view can be full screen at a time.
		if (customView != null)
			{
			callback.onCustomViewHidden();
			return;
			}
		
		customView = view;
		customViewCallback = callback;
		ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
		decorView.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																	ViewGroup.LayoutParams.MATCH_PARENT));
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
									  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	
	@Override
	public void onHideCustomView()
		{
		if (customView == null)
			return;
		
		ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
		decorView.removeView(customView);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		customView = null;
		
		CustomViewCallback callback = customViewCallback;
		customViewCallback = null;
		callback.onCustomViewHidden();
		}
	}
