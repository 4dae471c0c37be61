package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import java.io.File;
import java.util.Locale;

/**
 * The camera side of the SkyBox: picks and opens the camera, stacks preview frames into one long
 * exposure and, while tracking, hands the stack to the plate solver and keeps the calibration
 * that ties the solved sky position to the motion sensors.
 *
 * Mode 0 serves the camera alignment screen (SkyBoxCameraFragment): each finished stack updates
 * its histogram and status, and the next stack starts until the handler is stopped. Mode 1 serves
 * tracking (SkyBox): each finished stack is plate-solved once.
 *
 * The calibration: with gyroMatrix the current 3x3 row-major sensor matrix, the scope points
 * along gyroMatrix x cameraGyroMatrix x calibrationVector (horizon coordinates). Before any solve
 * cameraGyroMatrix is the identity and calibrationVector is (1, 0, 0); after a solve
 * cameraGyroMatrix is the transpose of the sensor matrix at the start of the exposure and
 * calibrationVector the horizon unit vector of the solved scope position.
 */
public class SkyBoxCameraUtility
	{
	public static final int PERMISSIONS_REQUEST_CAMERA = 7000;
	
	public static final int MODE_TRACKING = 1;
	
	public static final int STATUS_READY = 0;
	public static final int STATUS_DISABLED = 1;
	public static final int STATUS_STACKING = 2;
	
	public static final int HISTOGRAM_BINS = 64;
	
	public int status = STATUS_DISABLED;
	// native handle of the last plate-solved image, 0 = none
	public long pSkyImage;
	public boolean hardwareSupportsCamera2;
	public CameraController.Size resolution;
	
	public MutableDouble gyroAzm = new MutableDouble();
	public MutableDouble gyroAlt = new MutableDouble();
	public MutableDouble gyroRot = new MutableDouble();
	public MutableDouble calibrationAzm = new MutableDouble();
	public MutableDouble calibrationAlt = new MutableDouble();
	
	public double[] gyroMatrix = identityMatrix();
	public double[] cameraGyroMatrix = identityMatrix();
	public double[] calibrationVector = new double[] { 1., 0., 0. };
	
	public boolean abortPlateSolve;
	public boolean continualPlateSolve;
	// millis of the last failed solve, 0 = none
	public long failTime;
	
	public float idealExposure;
	public int idealISO;
	public float idealFocus;
	
	private Activity activity;
	private int mode;
	private CameraController.CameraCallback cameraCallback;
	private SkyBoxCameraFragment cameraFragment;
	private int cameraId;
	private CameraController cameraController;
	private File imageGalleryDir;
	private SkyBoxModelInfo modelInfo;
	
	// nanoseconds: one frame, and the whole stack
	private long exposure = 500000000L;
	private long stackDuration = 2000000000L;
	
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable frameRunnable = new Runnable()
		{
		public void run()
			{
			takeFrame();
			}
		};
	private TextureView stackTextureView;
	private int[] stackBuffer;
	private int stackWidth, stackHeight;
	private int stackFrames, stackTicks, stackTicksWanted;
	private double[] stackGyroMatrix;
	private double stackRA, stackDec, stackPA, stackJD;
	
	public SkyBoxCameraUtility(Activity activity, int mode, CameraController.CameraCallback cameraCallback, SkyBoxCameraFragment cameraFragment)
		{
		this.activity = activity;
		this.mode = mode;
		this.cameraCallback = cameraCallback;
		this.cameraFragment = cameraFragment;
		hardwareSupportsCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	
	/**
	 * True when the app may use the camera; otherwise asks for it (request code 7000) and returns
	 * false.
	 */
	public static boolean checkPermissions(Activity activity)
		{
		if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			return true;
		
		activity.requestPermissions(new String[] { android.Manifest.permission.CAMERA }, PERMISSIONS_REQUEST_CAMERA);
		return false;
		}
	
	/**
	 * True when the answer to the camera request grants the camera.
	 */
	public static boolean handlePermissionsCheckResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
		{
		if (requestCode != PERMISSIONS_REQUEST_CAMERA || permissions == null || grantResults == null)
			return false;
		
		for (int i = 0; i < permissions.length && i < grantResults.length; i++)
			if (android.Manifest.permission.CAMERA.equals(permissions[i]))
				return grantResults[i] == PackageManager.PERMISSION_GRANTED;
		return false;
		}
	
	/**
	 * Picks the first camera facing away from the screen, or camera 0.
	 */
	public void determineCamera()
		{
		cameraId = 0;
		CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
		if (manager == null)
			return;
		
		try
			{
			for (String id : manager.getCameraIdList())
				{
				Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
				if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)
					{
					cameraId = Integer.parseInt(id);
					break;
					}
				}
			}
		catch (CameraAccessException | NumberFormatException e)
			{
			e.printStackTrace();
			}
		}
	
	/**
	 * The folder for the tracking session's astrometry log.
	 */
	public void createImageGallery(Activity activity)
		{
		imageGalleryDir = new File(activity.getFilesDir(), "SkyBox");
		imageGalleryDir.mkdirs();
		}
	
	public void createCameraController()
		{
		cameraController = new CameraController(cameraId, cameraCallback != null ? cameraCallback : cameraFragment);
		}
	
	public void destroyCameraController()
		{
		handler.removeCallbacks(frameRunnable);
		if (cameraController != null)
			{
			cameraController.closeCamera();
			cameraController = null;
			}
		}
	
	public CameraController getCameraController()
		{
		return cameraController;
		}
	
	/**
	 * Stops a stack in progress; the camera is ready again unless it was disabled.
	 */
	public void stopHandler()
		{
		handler.removeCallbacks(frameRunnable);
		if (status == STATUS_STACKING)
			status = STATUS_READY;
		}
	
	public void setResolution(CameraController.Size size)
		{
		resolution = size;
		}
	
	public void setExposure(long nanos)
		{
		exposure = nanos;
		}
	
	public long getExposure()
		{
		return exposure;
		}
	
	public void setStackDuration(long nanos)
		{
		stackDuration = nanos;
		}
	
	/**
	 * Starts a stack: one frame from the texture view after each exposure, until the stack
	 * duration is filled. Only a ready camera starts one.
	 */
	public void stackExposure(TextureView textureView)
		{
		if (status != STATUS_READY || cameraController == null)
			return;
		
		status = STATUS_STACKING;
		stackTextureView = textureView;
		stackBuffer = null;
		stackFrames = 0;
		stackTicks = 0;
		stackTicksWanted = (int)Math.max(1, stackDuration / Math.max(1, exposure));
		stackGyroMatrix = gyroMatrix != null ? gyroMatrix.clone() : identityMatrix();
		
		if (mode == MODE_TRACKING)
			{
			// where the sensors say the camera points when the exposure starts
			MutableDouble ra = new MutableDouble();
			MutableDouble dec = new MutableDouble();
			SkyChart.convertCoordinates(2, 0, gyroAzm.value, gyroAlt.value, ra, dec);
			stackRA = ra.value;
			stackDec = dec.value;
			stackPA = gyroRot.value;
			stackJD = AstroLib.AACurrentUTC();
			}
		
		handler.postDelayed(frameRunnable, exposure / 1000000L);
		}
	
	private void takeFrame()
		{
		// Moving too fast gives the stack up; a new one starts once motion slows.
		if (abortPlateSolve)
			{
			status = STATUS_READY;
			return;
			}
		
		Bitmap bitmap = stackTextureView != null ? stackTextureView.getBitmap() : null;
		if (bitmap != null)
			addFrame(bitmap);
		
		stackTicks++;
		if (stackTicks < stackTicksWanted)
			handler.postDelayed(frameRunnable, exposure / 1000000L);
		else
			finishStack();
		}
	
	private void addFrame(Bitmap bitmap)
		{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (stackBuffer == null)
			{
			stackBuffer = new int[width * height];
			stackWidth = width;
			stackHeight = height;
			}
		else if (width != stackWidth || height != stackHeight)
			return;
		
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++)
			{
			int c = pixels[i];
			stackBuffer[i] += (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
			}
		stackFrames++;
		}
	
	private void finishStack()
		{
		status = STATUS_READY;
		
		if (mode == MODE_TRACKING)
			plateSolve();
		else
			{
			if (stackFrames > 0)
				showStackStatistics();
			// the camera screen keeps its long exposure going
			stackExposure(stackTextureView);
			}
		}
	
	private void plateSolve()
		{
		if (stackFrames == 0)
			{
			failTime = System.currentTimeMillis();
			return;
			}
		
		// the plate scale from the camera's field of view
		CameraController.CameraFeatures features = cameraController.getCameraFeatures();
		double scale = Math.toRadians(Math.max(features.view_angle_x, features.view_angle_y)) / Math.max(stackWidth, stackHeight);
		SkyBox.setSkyBoxTelescopeFields(String.format(Locale.US, "ra=%.9f;dec=%.9f;pa=%.9f;scale=%.12f;jd=%.9f",
													  stackRA, stackDec, stackPA, scale, stackJD));
		
		int[] handle = new int[2];
		if (SkyBox.stackImageBuffers(stackBuffer, stackWidth, stackHeight, handle) != 0)
			{
			pSkyImage = ((long)handle[1] << 32) | (handle[0] & 0xffffffffL);
			failTime = 0;
			calibrate();
			
			String logFileName = cameraCallback instanceof SkyBox ? ((SkyBox)cameraCallback).astrometryLogFileName : null;
			if (imageGalleryDir != null && logFileName != null)
				SkyBox.astrometryLog(pSkyImage, new File(imageGalleryDir, logFileName).getPath());
			}
		else
			{
			failTime = System.currentTimeMillis();
			showStatus(activity.getString(R.string.skyBoxUtility_noStarsFound));
			}
		}
	
	/**
	 * The scope sits at the image centre moved by the alignment offset; its horizon position and
	 * the sensor matrix of the exposure become the calibration.
	 */
	private void calibrate()
		{
		SkyBox skyBox = cameraCallback instanceof SkyBox ? (SkyBox)cameraCallback : null;
		float x = SkyBox.getSkyImageCenterX(pSkyImage) + (skyBox != null ? skyBox.xOffset : 0);
		float y = SkyBox.getSkyImageCenterY(pSkyImage) + (skyBox != null ? skyBox.yOffset : 0);
		
		double[] uvw = new double[3];
		SkyBox.convertSkyImageXYToUVWVector(pSkyImage, x, y, uvw);
		
		MutableDouble ra = new MutableDouble();
		MutableDouble dec = new MutableDouble();
		MutableDouble r = new MutableDouble();
		AstroLib.AAXYZToSpherical(uvw[0], uvw[1], uvw[2], ra, dec, r);
		SkyChart.convertCoordinates(0, 2, ra.value, dec.value, calibrationAzm, calibrationAlt);
		
		MutableDouble cx = new MutableDouble();
		MutableDouble cy = new MutableDouble();
		MutableDouble cz = new MutableDouble();
		AstroLib.AASphericalToXYZ(calibrationAzm.value, calibrationAlt.value, 1., cx, cy, cz);
		calibrationVector = new double[] { cx.value, cy.value, cz.value };
		
		double[] m = stackGyroMatrix;
		cameraGyroMatrix = new double[] { m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8] };
		}
	
	/**
	 * Hands the camera screen the histogram of the stacked image and how bright it got.
	 */
	private void showStackStatistics()
		{
		int[] histogram = new int[HISTOGRAM_BINS];
		int count = stackWidth * stackHeight;
		int maxValue = 0;
		int nonClippedSamples = 0;
		
		for (int i = 0; i < count; i++)
			{
			int value = Math.min(255, stackBuffer[i] / stackFrames);
			histogram[value * HISTOGRAM_BINS / 256]++;
			maxValue = Math.max(maxValue, value);
			if (value < 255)
				nonClippedSamples++;
			}
		
		float max = maxValue / 255.f;
		StringBuilder sb = new StringBuilder(activity.getString(R.string.skyBoxUtility_autoAdjustStatus,
																max * 100.f, nonClippedSamples, count));
		if (cameraFragment != null)
			{
			cameraFragment.updateHistogram(histogram);
			cameraFragment.updateAutoAdjustStatus(max, nonClippedSamples, sb);
			}
		}
	
	public void showStatus(String message)
		{
		if (cameraFragment != null)
			cameraFragment.updateAutoAdjustStatus(0.f, 0, new StringBuilder(message));
		else if (activity instanceof SkySafariActivity)
			((SkySafariActivity)activity).showSkyBoxStatus(message);
		}
	
	/**
	 * True when the camera library knows ideal settings for this phone model; they are then in
	 * idealExposure (seconds), idealISO and idealFocus (diopters).
	 */
	public boolean hasIdealSettings()
		{
		if (modelInfo == null)
			{
			modelInfo = new SkyBoxModelInfo();
			SkyBox.getSkyBoxModelInfo(Build.MODEL, modelInfo);
			idealExposure = modelInfo.exposure;
			idealISO = modelInfo.iso;
			idealFocus = modelInfo.focus;
			}
		return modelInfo.found;
		}
	
	private static double[] identityMatrix()
		{
		return new double[] { 1., 0., 0., 0., 1., 0., 0., 0., 1. };
		}
	}
