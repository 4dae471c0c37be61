/*
 * Drives camera-assisted telescope tracking. Each call to processMotion builds a device
 * orientation matrix from sensor fusion, turns it into horizon and then equatorial coordinates for
 * the chart's telescope marker, and decides whether the camera should stack a new exposure for
 * plate solving. The constructor sets up a transparent TextureView and loads exposure, gain, focus
 * and alignment offset from shared preferences. setTrackingActive(true) calls initializeCamera,
 * which creates the camera utility and applies updateCameraSettings before opening the camera;
 * onConfigured applies those settings again. processMotion dereferences the camera utility without
 * a null check, and gyroRate, lastGyroTime and lastSelObjSep carry state from one call to the
 * next.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Registered with the camera utility as its callback, so the camera side reaches this object
 * through onConfigured and the other empty hooks.
 */
public class SkyBox implements CameraController.CameraCallback
{
    public static final String TAG = "SkyBox";

    /**
     * ISO gain passed to setManualISO; defaults to 1600 when the preference is absent.
     */
    public int gain;
    public float focus;
    /**
     * Held in nanoseconds and used as the stack duration, not the per-frame exposure, which
     * updateCameraSettings fixes at 0.5 s.
     */
    public long exposureTime;

    int xOffset;
    int yOffset;

    /**
     * Within this angle of the calibration direction the crosshairs are drawn and objects may be
     * selected; beyond it a new stack is started.
     */
    private static final double PLATE_SOLVE_RADIUS = 0.0872665;      // 5 degree
    /**
     * A smoothed gyroRate above this, in radians per second, sets abortPlateSolve.
     */
    private static final double MAX_MOTION_RATE = 0.0174533;      // 1 degree/sec

    // maximum age of a plate solve, in days (10 seconds)
    private static final double MAX_PLATE_SOLVE_AGE = 0.00011574074074074075;

    private SkyBoxCameraUtility skyBoxCameraUtility;
    private boolean trackingActive;

    /**
     * Unit vector of the previous gyro azimuth/altitude, used to measure how far the device turned
     * between calls.
     */
    private XYZ gyroXYZ;

    /**
     * Exponentially smoothed angular speed in radians per second; reset to 0 on the first sample.
     */
    private double gyroRate;
    /**
     * Wall-clock milliseconds of the previous sample; 0 means no sample has been taken yet.
     */
    private long lastGyroTime;
    /**
     * Starts at PI so the first call cannot count as having just left the target.
     */
    private double lastSelObjSep = Math.PI;
    /**
     * Limits automatic object selection to one attempt per 1000 ms.
     */
    public long lastSelObjTime = 0;

    private TextureView textureView;
    private TextureView.SurfaceTextureListener surfaceTextureListener;

    private SkySafariActivity skySafariActivity;

    public static native void getSkyBoxModelInfo(String modelName, SkyBoxModelInfo modelInfo);
    public static native int setSkyBoxTelescopeFields(String parms);

    public static native int stackImageBuffers(int[] stackBufferInt, int width, int height, int[] cImageData);

    public static native int getSkyImageWidth(long cImageData);
    public static native int getSkyImageHeight(long cImageData);
    public static native double getSkyImageCenterRA(long cImageData);
    public static native double getSkyImageCenterDec(long cImageData);
    public static native double getSkyImageCenterPA(long cImageData);
    public static native double getSkyImageScale(long cImageData);
    public static native float getSkyImageCenterX(long cImageData);
    public static native float getSkyImageCenterY(long cImageData);
    public static native double getSkyImageLatitude(long cImageData);
    public static native double getSkyImageLongitude(long cImageData);
    public static native double getSkyImageJulianDate(long cImageData);
    public static native void convertSkyImageXYToUVWVector(long cImageData, float x, float y, double[] uvw);
    public static native double convertSkyImageAngleToScale(long cImageData, double angle, double rot);
    public static native double convertSkyImageScaleToAngle(long cImageData, double angle, double rot);
    public static native void astrometryLog(long pImage, String filename);

    /**
     * Built when tracking starts; second resolution, so two starts within the same second give the
     * same name.
     */
    String astrometryLogFileName;

    public SkyBox(SkySafariActivity safariActivity) {

        skySafariActivity = safariActivity;
        textureView = safariActivity.findViewById(R.id.skyBoxTracking_textureView);
        textureView.setVisibility(View.VISIBLE);
        // Only logs availability; returning false from onSurfaceTextureDestroyed means TextureView
        // does not release the SurfaceTexture itself.
        surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

                Log.d(TAG, "Surface texture available");
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        };

        textureView.setSurfaceTextureListener(surfaceTextureListener);
        // The view stays VISIBLE so a preview surface exists, but alpha 0 keeps it from covering
        // the chart.
        textureView.setAlpha(0.f);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(skySafariActivity);

        setAlignOffset(sharedPreferences.getInt("SkyBoxAlignOffsetX", 0),
                sharedPreferences.getInt("SkyBoxAlignOffsetY", 0));

        // Preference is in seconds; the default of 2 s becomes 2,000,000,000 ns.
        exposureTime = (long)(sharedPreferences.getFloat("SkyBoxCameraExposureSec", 2.f) * 1000000000.f);
        gain = sharedPreferences.getInt("SkyBoxCameraGainISO", 1600);
        focus = sharedPreferences.getFloat("SkyBoxCameraFocusM", 0.f);

    }

    /**
     * Does nothing when the camera was never created, for example when permissions were missing.
     * Status goes to DISABLED before the handler stops so processMotion's STATUS_READY checks stop
     * starting exposures.
     */
    private void closeCamera() {

        if (skyBoxCameraUtility != null) {

            // camera disabled
            skyBoxCameraUtility.status = SkyBoxCameraUtility.STATUS_DISABLED;
            skyBoxCameraUtility.stopHandler();

            skyBoxCameraUtility.destroyCameraController();

        }
    }

    /**
     * Sets a fixed 1280x720 preview and picture size, a 0.5 s frame exposure, a stack duration of
     * exposureTime, and manual focus and ISO from the fields. STATUS_READY is set only after every
     * setting is applied.
     */
    private void updateCameraSettings() {

        boolean advancedCamera = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance)
                .getBoolean("SkyBoxAdvancedCamera", false);

        skyBoxCameraUtility.getCameraController().setPreviewSize(1280, 720);
        skyBoxCameraUtility.getCameraController().setPictureSize(1280, 720);
        // Reads the picture size back from the controller, so the utility uses whatever size the
        // controller reports after the request.
        skyBoxCameraUtility.setResolution(skyBoxCameraUtility.getCameraController().getPictureSize());
        skyBoxCameraUtility.setExposure(500000000L);
        skyBoxCameraUtility.setStackDuration(exposureTime);
        skyBoxCameraUtility.getCameraController().setExposureTime(skyBoxCameraUtility.getExposure());
        skyBoxCameraUtility.getCameraController().clearFocusAndMetering();
        skyBoxCameraUtility.getCameraController().setManualFocus(true);
        skyBoxCameraUtility.getCameraController().setFocusDistance(focus);
        skyBoxCameraUtility.getCameraController().setManualISO(true, gain);

        // camera ready
        skyBoxCameraUtility.status = SkyBoxCameraUtility.STATUS_READY;
    }

    /**
     * Returns early without a texture view. If checkPermissions fails, nothing is created and
     * skyBoxCameraUtility keeps its previous value. The camera is determined before the controller
     * is created, and the texture, orientation and settings are applied before the background
     * thread and the camera are opened.
     */
    public void initializeCamera() {

        Log.d(TAG, "Initializing camera");
        if (textureView == null) {
            Log.e(TAG, "No such view skyBoxTracking_textureView");
            return;

        }

        if (SkyBoxCameraUtility.checkPermissions(skySafariActivity)) {

            skyBoxCameraUtility = new SkyBoxCameraUtility(skySafariActivity,
                    SkyBoxCameraUtility.MODE_TRACKING, this, null);

            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();

            skyBoxCameraUtility.determineCamera();
            skyBoxCameraUtility.createImageGallery(skySafariActivity);

            skyBoxCameraUtility.createCameraController();
            skyBoxCameraUtility.getCameraController().setPreviewTexture(surfaceTexture);

            CameraUtils.setCameraDisplayOrientation(skySafariActivity,
                    skyBoxCameraUtility.getCameraController(),
                    skyBoxCameraUtility.hardwareSupportsCamera2);

            updateCameraSettings();

            skyBoxCameraUtility.getCameraController().openBackgroundThread();
            skyBoxCameraUtility.getCameraController().openCamera();
        }
    }

    boolean isTrackingActive() {

        return trackingActive;
    }

    public void onDisconnected() {

    }

    public void onError() {

    }

    public void onOpened() {

    }

    public void onConfigured() {

        updateCameraSettings();
    }

    /**
     * True once the utility holds a nonzero native sky image handle, that is, a plate solve
     * result.
     */
    boolean alignedWithCamera() {

        return skyBoxCameraUtility != null && skyBoxCameraUtility.pSkyImage != 0;
    }

    /**
     * Refreshes the telescope pointing from the sensors, updates marker color, crosshairs and
     * status, and schedules plate-solve stacks. Requires initializeCamera to have created
     * skyBoxCameraUtility.
     */
    void processMotion(SkySafariActivity activity) {

        // Stays at 2*PI unless a solved image exists, which keeps the crosshairs off and forces a
        // new stack below.
        double cameraSep = Math.PI * 2.;

        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        double[] rotMatrix = new double[] { 1., 0., 0., 0., 1., 0., 0., 0., 1. };

        // north vector in screen coordinates
        double[] northScreenVector = {1.0,0,0};
        // east vector in screen coordinates
        double[] eastScreenVector = {0,1.0,0};
        // toward earth vector in screen coordinates
        double[] towardEarth = {0, 0, 1.0};

        // if the device support gyroscope
        if(activity.sensorFusion.hasGyroscope) {
            // Splits the 3x3 row-major sensor matrix into its three rows at offsets 0, 3 and 6.
            for(int i=0; i<3; i++) {
                // we notice that the Y vector on screen is the opposite of the orientation sensor
                northScreenVector[i] =  -activity.sensorFusion.gameRotationSensorMatrix[i];
                // the X vector on screen is the orientation sensor X vector
                eastScreenVector[i] = activity.sensorFusion.gameRotationSensorMatrix[i + 3];
                // the toward earth vector is the orientation sensor Z vector
                towardEarth[i] = activity.sensorFusion.gameRotationSensorMatrix[i + 6];
            }
        }
        else
        {
            for(int i=0; i<3; i++) {
                // we notice that the Y vector on screen is the opposite of the orientation sensor
                northScreenVector[i] = -activity.sensorFusion.smoothedAccMagSensorMatrix[i];
                // the X vector on screen is the orientation sensor X vector
                eastScreenVector[i] = activity.sensorFusion.smoothedAccMagSensorMatrix[i + 3];
                // the toward earth vector is the orientation sensor Z vector
                towardEarth[i] = activity.sensorFusion.smoothedAccMagSensorMatrix[i + 6];
            }
        }

        // Reassembles those rows into a row-major matrix with the east row negated.
        rotMatrix[0] = northScreenVector[0];
        rotMatrix[1] = northScreenVector[1];
        rotMatrix[2] = northScreenVector[2];
        rotMatrix[3] = -eastScreenVector[0];
        rotMatrix[4] = -eastScreenVector[1];
        rotMatrix[5] = -eastScreenVector[2];
        rotMatrix[6] = towardEarth[0];
        rotMatrix[7] = towardEarth[1];
        rotMatrix[8] = towardEarth[2];

        // rotate a quarter turn about the -X axis
        float[] remapRotationMatrix = activity.sensorFusion.calculateRotationMatrix((float)(Math.PI / 2.), new float[] {-1,0,0} );

        float[] rotMatrixFloat = new float[9];
        for(int i=0; i< rotMatrix.length; i++) {
            rotMatrixFloat[i] = (float)rotMatrix[i];
        }

        // Applies the quarter-turn remap to the assembled matrix before it is reordered.
        rotMatrixFloat = activity.sensorFusion.matrixMultiplication(rotMatrixFloat, remapRotationMatrix);

        // -----------------------

        rotMatrix[0] = -rotMatrixFloat[2];
        rotMatrix[1] = -rotMatrixFloat[5];
        rotMatrix[2] = -rotMatrixFloat[8];
        rotMatrix[3] = -rotMatrixFloat[0];
        rotMatrix[4] = -rotMatrixFloat[3];
        rotMatrix[5] = -rotMatrixFloat[6];
        rotMatrix[6] = rotMatrixFloat[1];
        rotMatrix[7] = rotMatrixFloat[4];
        rotMatrix[8] = rotMatrixFloat[7];

        // ---------------------

        MutableDouble ra = new MutableDouble();
        MutableDouble dec = new MutableDouble();
        ra.value = Telescope.getTelescopeRA();
        dec.value = Telescope.getTelescopeDec();

        // Writes the device azimuth, altitude and rotation into the utility's gyroAzm, gyroAlt and
        // gyroRot holders.
        SkyChart.getChartCenterFromMatrix(
                rotMatrix[0], rotMatrix[1], rotMatrix[2],
                rotMatrix[3], rotMatrix[4], rotMatrix[5],
                rotMatrix[6], rotMatrix[7], rotMatrix[8],
                skyBoxCameraUtility.gyroAzm, skyBoxCameraUtility.gyroAlt,
                skyBoxCameraUtility.gyroRot);
        double latitude = SkyChart.getCenterLatitude();
        double longitude = SkyChart.getCenterLongitude();
        double rotation = SkyChart.getRotationAngle();

        // Stored transposed for scopeVectorToAzmAlt below.
        skyBoxCameraUtility.gyroMatrix = activity.sensorFusion.transposeMatrix(rotMatrix);

        MutableDouble gyroXMutable = new MutableDouble();
        MutableDouble gyroYMutable = new MutableDouble();
        MutableDouble gyroZMutable = new MutableDouble();
        AstroLib.AASphericalToXYZ(skyBoxCameraUtility.gyroAzm.value, skyBoxCameraUtility.gyroAlt.value, 1, gyroXMutable, gyroYMutable, gyroZMutable);
        XYZ gyroXYZTmp = new XYZ(gyroXMutable.value, gyroYMutable.value, gyroZMutable.value);

        // Example: old rate 0.01, dt 0.2 s, turn 0.004 rad gives sep 0.02 and a new rate of
        // 0.01*0.8 + 0.02*0.2 = 0.012. When dt exceeds 1 s the new value replaces the old one
        // outright. When dt is at most 1 ms the rate is left unchanged, which also discards the
        // non-finite quotient from dt = 0.
        if (lastGyroTime > 0) {

            long tt = System.currentTimeMillis() - lastGyroTime;

            double dt = tt / 1000.; // dt is in seconds
            double sep = AstroLib.VectorSeparation(gyroXYZTmp, gyroXYZ) / dt;

            if (dt > 1.) {

                gyroRate = sep;
            }
            else if (dt > .001) { // avoid rollover in time

                gyroRate = gyroRate * (1. - dt) + sep * dt;
            }
        }
        else {

            gyroRate = 0.;
        }

        lastGyroTime = System.currentTimeMillis();
        gyroXYZ = new XYZ(gyroXYZTmp.x, gyroXYZTmp.y, gyroXYZTmp.z);

        // Red by default, yellow inside the plate-solve radius, green when the selected object is
        // within half a field; night vision sets all three channels to 1.
        float[] color = new float[] { 1,0,0 };

        MutableDouble gx = new MutableDouble(), gy = new MutableDouble(), gz = new MutableDouble();
        MutableDouble nx = new MutableDouble(), ny = new MutableDouble(), nz = new MutableDouble();

        double gyroAzm = skyBoxCameraUtility.gyroAzm.value;
        double gyroAlt = skyBoxCameraUtility.gyroAlt.value;
        double calibrationAzm = skyBoxCameraUtility.calibrationAzm.value;
        double calibrationAlt = skyBoxCameraUtility.calibrationAlt.value;
        // 2*PI keeps the target marker off unless an object's separation is measured.
        double minSep = Math.PI * 2.;
        MutableDouble az = new MutableDouble();
        MutableDouble alt = new MutableDouble();

        // Carries the calibrated camera direction through the current gyro matrices to get the
        // present azimuth and altitude.
        SkyChart.scopeVectorToAzmAlt(skyBoxCameraUtility.calibrationVector,
                skyBoxCameraUtility.gyroMatrix, skyBoxCameraUtility.cameraGyroMatrix,
                az, alt);

        double halfFieldWidth = Telescope.getTelescopeFieldWidth(0) / 2.f;

        if (skyBoxCameraUtility.pSkyImage != 0) {

            cameraSep = AstroLib.Separation(az.value, alt.value, calibrationAzm, calibrationAlt);
            if (cameraSep < PLATE_SOLVE_RADIUS) {

                // lastSelObjTime advances even when nothing gets selected, so attempts stay one
                // second apart.
                long interval = lastGyroTime - lastSelObjTime;

                if (interval > 1000) {

                    if (SkyChart.telescopeSelectHighlightedObject()) {

                        SkySafariActivity.currentInstance.updateSelectedObject();
                    }

                    lastSelObjTime = lastGyroTime;
                }

                // draw telescope in yellow
                color = new float[]{1.f, 1.f, 0.f};

                AstroLib.AASphericalToXYZ(ra.value, dec.value, 1.f, gx, gy, gz);
                XYZ telescopePosXYZ = new XYZ(gx.value, gy.value, gz.value);

                SkyObject selectedObject = SkyChart.getSelectedObject();
                if (selectedObject != null) {

                    selectedObject.getDirection(selectedObject.cSkyObjectPtr, nx, ny, nz);

                    XYZ selectedXYZ = new XYZ(nx.value, ny.value, nz.value);
                    minSep = AstroLib.VectorSeparation(telescopePosXYZ, selectedXYZ);

                    if (minSep < halfFieldWidth) {

                        // The on-target message is shown only while the camera status is READY.
                        if (skyBoxCameraUtility.status == SkyBoxCameraUtility.STATUS_READY) {

                            skyBoxCameraUtility.showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxActivityTelescopeOnTargetMessage));
                        }

                        color = new float[]{0.f, 1.f, 0.f};
                    }
                    else if (lastSelObjSep < halfFieldWidth) {

                        skyBoxCameraUtility.showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxActivityTelescopePositionFoundMessage));
                    }

                    lastSelObjSep = minSep;
                }
            }
        }

        if (SkySafariActivity.isNightVision()) {

            color[1] = 1.f;
            color[2] = 1.f;
            color[0] = 1.f;
        }

        SkyChart.setTelescopeColor(color[0], color[1], color[2]);
        Telescope.setDrawTargetMarker(minSep < halfFieldWidth);
        Telescope.setDrawCrosshairs(cameraSep < PLATE_SOLVE_RADIUS);

        // Fast motion aborts solving. Otherwise, in continual mode every call stacks. Otherwise
        // the code waits 3 s after a failure, then stacks if the pointing is more than 5 degrees
        // from calibration or the solve is older than 10 s. With no solved image, cameraSep is
        // still 2*PI, so a stack starts as soon as that wait is over.
        if (gyroRate > MAX_MOTION_RATE) {

            skyBoxCameraUtility.abortPlateSolve = true;
        }
        else if (skyBoxCameraUtility.status == SkyBoxCameraUtility.STATUS_READY) {

            skyBoxCameraUtility.abortPlateSolve = false;
            if (skyBoxCameraUtility.continualPlateSolve) {

                skyBoxCameraUtility.stackExposure(textureView);
            }
            else {

                if (skyBoxCameraUtility.failTime == 0 || System.currentTimeMillis() - skyBoxCameraUtility.failTime > 3000) {

                    skyBoxCameraUtility.failTime = 0;

                    if (cameraSep > PLATE_SOLVE_RADIUS) {

                        skyBoxCameraUtility.stackExposure(textureView);
                    }
                    else if (skyBoxCameraUtility.pSkyImage != 0) {

                        double dt = AstroLib.AACurrentUTC();
                        // Both values are Julian dates, so dt is in days; a solve 20 s old gives
                        // about 0.00023, which exceeds the limit.
                        dt -= getSkyImageJulianDate(skyBoxCameraUtility.pSkyImage);

                        if (dt > MAX_PLATE_SOLVE_AGE) {

                            skyBoxCameraUtility.stackExposure(textureView);
                        }
                    }
                }
            }
        }

        // convert horizontal coordinates to apparent RA/Dec
        MutableDouble outRA = new MutableDouble();
        MutableDouble outDec = new MutableDouble();
        // The converted RA/Dec aligns the telescope, sets its chart position and recenters the
        // chart, which then takes the gyro rotation angle.
        SkyChart.convertCoordinates(2, 0, az.value, alt.value, outRA, outDec);
        Telescope.alignTelescope(outRA.value, outDec.value);

        SkyChart.setTelescopeRA(outRA.value);
        SkyChart.setTelescopeDec(outDec.value);

        SkyChart.centerTelescope();

        SkyChart.setRotationAngle(skyBoxCameraUtility.gyroRot.value);

        activity.centerCoordsChanged();

        activity.chartView.setNeedsDisplay();
    }

    void setAlignOffset(int x, int y) {

        xOffset = x;
        yOffset = y;
    }

    /**
     * Acts only on a change of state; repeated calls with the same value just reassign
     * trackingActive. The flag is set at the end even if initializeCamera returned early.
     */
    void setTrackingActive(boolean tracking) {

        Window window = CommonActivity.currentActivity.getWindow();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);

        boolean autoZoom = sharedPreferences.getBoolean("SkyBoxAutoZoomKey", true);

        if (tracking && !trackingActive) {

            initializeCamera();

            // Keeps the screen awake while tracking runs.
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
            Date date = new Date();
            astrometryLogFileName = "AstrometryLog" + dateFormat.format(date) + ".txt";

            astrometryLog(0, null);

            SkySafariActivity.currentInstance.showSkyBoxStatus("");
            SkySafariActivity.currentInstance.stopSkyBoxScopeButtonAnimation();

            if (autoZoom) {

                SkyChart.setSkyBoxAutoZoom(true);
            }
        }
        else if (!tracking && trackingActive) {

            closeCamera();

            // A zero value with the keep-screen-on mask clears only that flag.
            window.setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            SkySafariActivity.currentInstance.showSkyBoxStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxStatusReadyToObserve));
            SkySafariActivity.currentInstance.startSkyBoxScopeButtonAnimation();

            if (autoZoom) {

                SkyChart.setSkyBoxAutoZoom(false);
            }
        }

        trackingActive = tracking;
    }
}
