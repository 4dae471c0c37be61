package com.norvelin.skysafari;

import android.app.Activity;
import android.view.Surface;

public class CameraUtils
	{
	/**
	 * Turns the camera preview to match the screen: the camera's mounting angle less the
	 * display's rotation.
	 */
	public static void setCameraDisplayOrientation(Activity activity, CameraController cameraController, boolean hardwareSupportsCamera2)
		{
		if (cameraController == null)
			return;
		
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation())
			{
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			default: break;
			}
		
		cameraController.setDisplayOrientation((cameraController.getCameraOrientation() - degrees + 360) % 360);
		}
	}
