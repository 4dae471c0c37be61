// Stand-in for the device camera: the camera controller the SkyBox screens drive. It opens no
// hardware; it keeps the sizes, ISO and focus it is given, ignores the other settings, and
// reports opening and configuring through its callback on the main looper, as a camera would.
package com.norvelin.skysafari;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

public class CameraController
	{
	public interface CameraCallback
		{
		void onOpened();
		void onConfigured();
		void onDisconnected();
		void onError();
		}

	public static class Size
		{
		public int width;
		public int height;

		public Size(int width, int height)
			{
			this.width = width;
			this.height = height;
			}
		}

	public static class CameraFeatures
		{
		public float minimum_focus_distance = 10.0f;	// diopters
		public float view_angle_x = 66.0f;				// degrees
		public float view_angle_y = 39.0f;
		}

	private int cameraId;
	private CameraCallback callback;
	private CameraFeatures cameraFeatures = new CameraFeatures();
	private Size previewSize = new Size(1920, 1080);
	private Size pictureSize = new Size(1920, 1080);
	private float focusDistance;
	private boolean manualISO;
	private int iso;
	private boolean cameraOpen;
	private Handler handler = new Handler(Looper.getMainLooper());

	public CameraController(int cameraId, CameraCallback callback)
		{
		this.cameraId = cameraId;
		this.callback = callback;
		}

	public int getCameraId()
		{
		return cameraId;
		}

	public CameraFeatures getCameraFeatures()
		{
		return cameraFeatures;
		}

	// the sensor is mounted a quarter turn from the device's natural orientation
	public int getCameraOrientation()
		{
		return 90;
		}

	public void setDisplayOrientation(int degrees)
		{
		}

	public void setPreviewSize(int width, int height)
		{
		previewSize = new Size(width, height);
		}

	public Size getPreviewSize()
		{
		return previewSize;
		}

	public void setPictureSize(int width, int height)
		{
		pictureSize = new Size(width, height);
		}

	public Size getPictureSize()
		{
		return pictureSize;
		}

	public void setPreviewTexture(SurfaceTexture texture)
		{
		}

	public void setExposureTime(long nanos)
		{
		}

	// Back to automatic focus and metering.
	public void clearFocusAndMetering()
		{
		}

	public void setManualFocus(boolean manual)
		{
		}

	public void setFocusDistance(float diopters)
		{
		focusDistance = diopters;
		}

	public void setManualISO(boolean manual, int iso)
		{
		manualISO = manual;
		this.iso = iso;
		}

	public void openBackgroundThread()
		{
		}

	// Opens the camera: the callback hears onOpened and then onConfigured on the main looper,
	// unless the camera was closed in the meantime.
	public void openCamera()
		{
		cameraOpen = true;
		handler.post(new Runnable()
			{
			public void run()
				{
				if (cameraOpen && callback != null)
					{
					callback.onOpened();
					if (cameraOpen)
						callback.onConfigured();
					}
				}
			});
		}

	public void closeCamera()
		{
		cameraOpen = false;
		}
	}
