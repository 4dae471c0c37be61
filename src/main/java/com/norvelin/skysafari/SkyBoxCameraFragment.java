/*
 * Runs the screen that lines up a SkyBox camera with a telescope: optional HTML setup-assistant
 * pages, a live camera page for centering, and a draggable alignment view whose offset is saved.
 * Camera startup begins when the TextureView surface becomes available. initializeCamera then
 * builds the SkyBoxCameraUtility and its controller, reads the ISO range and minimum focus
 * distance, and updateCameraSettings applies the saved preferences. Default SharedPreferences are
 * the shared state for exposure, gain, focus, the long-exposure flag, alignment offsets and a
 * launch count. Navigation is held in currentMode plus setupAssistantPage. Both change only
 * through setCalibrating, which redraws the screen via updateUIForCalibrateChange.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class SkyBoxCameraFragment extends CustomTitleFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, CameraController.CameraCallback {

    private static final String TAG = "SkyBoxCameraFragment";
    /**
     * Current step of the flow. MODE_CENTER_CAMERA_OR_ASSIST covers both the assistant's HTML
     * pages and the live centering page, which setupAssistantPage tells apart.
     */
    private int currentMode = MODE_CENTER_CAMERA_OR_ASSIST;
    /**
     * When false, unchecking the long-exposure box saves the flag but does not reapply camera
     * settings. onCheckedChanged sets it back to true after each change it handles, so only one
     * such change is skipped.
     */
    private boolean doUpdateCameraSettings = true;
    /**
     * Set through setNeedsConnect. On Done in align mode, true makes the fragment connect the
     * scope and pop to the root instead of popping just this screen.
     */
    private boolean needsConnect;
    /**
     * Loaded from the "SkyBoxAdvancedCamera" preference in onCreateView. It chooses between the
     * exposure, focus and gain sliders and the plain long-exposure checkbox, and it gates
     * updateAdvancedCameraSettings.
     */
    public boolean advancedCamera = false;
    private TextureView textureView;

    /**
     * Values for currentMode. MODE_AUTO_EXPOSURE and MODE_LONG_EXPOSURE below reuse 0 and 1, but
     * they belong to exposureMode.
     */
    public static final int MODE_CENTER_CAMERA_OR_ASSIST = 0;
    public static final int MODE_ALIGN_SCOPE = 1;
    public static final int MODE_AUTO_EXPOSURE = 0;
    public static final int MODE_LONG_EXPOSURE = 1;
    public static final String SETUPASSISTANT_KEY = "AlwaysShowSetupAssistant";
    /**
     * The assistant opens by itself only while the stored launch count is below this value.
     */
    public static final int SETUPASSISTANT_AUTOSHOW_CNT = 3;
    /**
     * Counts completed alignments. It goes up by one each time Done is pressed in align mode.
     */
    private static final String SETUPASSISTANT_LAUNCH_COUNT_KEY = "SetupAssistantLaunchCount";
    /**
     * Assistant pages run 0 to 5. Page 2 is the live-camera centering page rather than an HTML
     * page, and page 5 is the last page before alignment.
     */
    private static final int SETUPASSISTANT_PAGE_FIRST = 0;
    private static final int SETUPASSISTANT_PAGE_CAMERA = 2;
    private static final int SETUPASSISTANT_PAGE_LAST = 5;
    private WebView webView;
    private ImageView crossHairVertical, crossHairHorizontal, longExposureImageView;
    private TextView instructionsTextView, autoAdjustStatusTextView, exposureTextView, focusTextView, gainTextView;
    private TextView exposureValueTextView, focusValueTextView, gainValueTextView;
    private CheckBox longExposureCheckBox;
    private Button backButton, applyButton, defaultsButton;
    private SeekBar exposureSeekBar, focusSeekBar, gainSeekBar;
    private int setupAssistantPage;
    private ImageButton cameraHelpButton;
    private AlignmentScrollView alignmentScrollView;
    private HistogramView histogram;
    private SkyBoxCameraUtility skyBoxCameraUtility;
    /**
     * Sensor ISO range from Camera2 characteristics. Both stay 0 when no range is reported, and
     * the gain slider then maps every position to 0.
     */
    private int minGain = 0, maxGain = 0;
    /**
     * Focus value that slider tick 0 stands for. Tick 1000 maps to 0.
     */
    private float minFocus = 0.0f;
    /**
     * Written on the caller's thread and read later inside the Runnable posted to the UI thread.
     */
    private String autoAdjustStatusMessage;

    /**
     * Kept in a field so onResume can reattach it when the texture is not yet available.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener;
    public static final String SKYBOX_CAMERA_EXPOSURE_SEC = "SkyBoxCameraExposureSec";
    public static final String SKYBOX_CAMERA_GAIN_ISO = "SkyBoxCameraGainISO";
    public static final String SKYBOX_CAMERA_FOCUS_M = "SkyBoxCameraFocusM";
    public static final String SKYBOX_ALIGN_OFFSET_X = "SkyBoxAlignOffsetX";
    public static final String SKYBOX_ALIGN_OFFSET_Y = "SkyBoxAlignOffsetY";
    public static final String SKYBOX_LONG_EXPOSURE = "SkyBoxLongExposure";

    private boolean showSetupAssistant;
    /**
     * Static, so it survives new fragment instances in the same process. Once set, the
     * launch-count rule stops showing the assistant by itself.
     */
    private static boolean setupAssistantAlreadyShown;

    /**
     * Does nothing when no utility was created. The stacking handler is stopped before the
     * controller is destroyed.
     */
    private void closeCamera() {
        if (skyBoxCameraUtility != null) {
            skyBoxCameraUtility.stopHandler();
            skyBoxCameraUtility.destroyCameraController();
        }
    }

    /**
     * Refreshed from the long-exposure preference by updateCameraSettings and
     * updateAdvancedCameraSettings, so the stored preference wins over any earlier value.
     */
    private int exposureMode = MODE_AUTO_EXPOSURE; //0=auto, 1=long

    /**
     * Uses the running SkySafariActivity as the context, so it works without an attached fragment.
     * Defaults to false.
     */
    public static boolean getAlwaysShowSetupAssistant() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
        return prefs.getBoolean(SETUPASSISTANT_KEY, false);
    }

    /**
     * Runs only once camera permission is granted. Otherwise onRequestPermissionsResult calls it
     * again after the user grants it. Order: pick the camera, create the gallery and controller,
     * and give the controller to the alignment view. Next it attaches the preview texture, sets
     * the orientation and reads the limits. Saved settings, including the 1280x720 size, are
     * applied before the background thread starts and the camera opens.
     */
    private void initializeCamera() {
        if (SkyBoxCameraUtility.checkPermissions(getActivity())) {
            skyBoxCameraUtility = new SkyBoxCameraUtility(getActivity(), 0, null, this);
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            skyBoxCameraUtility.determineCamera();
            skyBoxCameraUtility.createImageGallery(getActivity());
            skyBoxCameraUtility.createCameraController();
            alignmentScrollView.setCameraController(skyBoxCameraUtility.getCameraController());
            skyBoxCameraUtility.getCameraController().setPreviewTexture(surfaceTexture);
            CameraUtils.setCameraDisplayOrientation(getActivity(), skyBoxCameraUtility.getCameraController(), skyBoxCameraUtility.hardwareSupportsCamera2);
            try {
                // The controller's numeric id is turned into the string id that CameraManager
                // expects.
                int cameraId = skyBoxCameraUtility.getCameraController().getCameraId();
                CameraManager manager = (CameraManager) getActivity().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(Integer.toString(cameraId));
                Range<Integer> isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                if (isoRange != null) {
                    minGain = isoRange.getLower();
                    maxGain = isoRange.getUpper();
                }
                minFocus = skyBoxCameraUtility.getCameraController().getCameraFeatures().minimum_focus_distance;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // The only call that passes true, so the preview and picture size are set just once
            // per camera creation.
            updateCameraSettings(true);
            skyBoxCameraUtility.getCameraController().openBackgroundThread();
            skyBoxCameraUtility.getCameraController().openCamera();
        }
    }

    /**
     * commit() writes synchronously, so a read right after this call sees the new value.
     */
    public static void setAlwaysShowSetupAssistant(boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(SETUPASSISTANT_KEY, enabled);
        ed.commit();
    }

    /**
     * Shows or hides every advanced-camera control together, including the histogram and the
     * defaults button.
     */
    private void setSlidersVisibility(int visibility){
        exposureTextView.setVisibility(visibility);
        focusTextView.setVisibility(visibility);
        gainTextView.setVisibility(visibility);
        exposureValueTextView.setVisibility(visibility);
        focusValueTextView.setVisibility(visibility);
        gainValueTextView.setVisibility(visibility);
        exposureSeekBar.setVisibility(visibility);
        focusSeekBar.setVisibility(visibility);
        gainSeekBar.setVisibility(visibility);
        autoAdjustStatusTextView.setVisibility(visibility);
        histogram.setVisibility(visibility);
        defaultsButton.setVisibility(visibility);
    }

    /**
     * Reads the saved settings, with defaults of 2.0 s, ISO 1600 and focus 0. Plain preview is
     * used only when long exposure is off and the advanced camera is off. Otherwise it switches to
     * stacked exposures, shown in longExposureImageView instead of the live texture.
     */
    private void updateCameraSettings(boolean setResolution) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        float exposureSec = prefs.getFloat(SkyBoxCameraFragment.SKYBOX_CAMERA_EXPOSURE_SEC, 2.0f);
        int gainISO = prefs.getInt(SkyBoxCameraFragment.SKYBOX_CAMERA_GAIN_ISO, 1600);
        float focusM = prefs.getFloat(SkyBoxCameraFragment.SKYBOX_CAMERA_FOCUS_M, 0.0f);
        boolean useLongExposure = prefs.getBoolean(SKYBOX_LONG_EXPOSURE, false);
        boolean useAdvancedCamera = prefs.getBoolean("SkyBoxAdvancedCamera", false);
        exposureMode = useLongExposure ? MODE_LONG_EXPOSURE : MODE_AUTO_EXPOSURE;
        // With no controller, only exposureMode is updated.
        if (skyBoxCameraUtility != null && skyBoxCameraUtility.getCameraController() != null) {
            if (setResolution) {
                skyBoxCameraUtility.getCameraController().setPreviewSize(1280, 720);
                skyBoxCameraUtility.getCameraController().setPictureSize(1280, 720);
                skyBoxCameraUtility.setResolution(skyBoxCameraUtility.getCameraController().getPictureSize());
            }
            // Any running stack is stopped and metering cleared before focus or exposure changes.
            // The saved focus distance is applied with manual focus turned off.
            skyBoxCameraUtility.stopHandler();
            skyBoxCameraUtility.getCameraController().clearFocusAndMetering();
            skyBoxCameraUtility.getCameraController().setManualFocus(false);
            skyBoxCameraUtility.getCameraController().setFocusDistance(focusM);
            if (exposureMode == MODE_AUTO_EXPOSURE && !useAdvancedCamera) {
                skyBoxCameraUtility.getCameraController().setManualISO(false, 0);
                textureView.setVisibility(View.VISIBLE);
                textureView.setAlpha(1.0f);
                longExposureImageView.setVisibility(View.INVISIBLE);
                // Clears the last stacked image so it does not show through if long exposure is
                // turned on again.
                longExposureImageView.setImageResource(R.color.black);
            } else {
                // Each frame is 0.5 s (500,000,000 ns). The total stack length comes from the
                // saved seconds, for example 2.0 s becomes 2,000,000,000 ns.
                skyBoxCameraUtility.setExposure(500000000L);
                skyBoxCameraUtility.getCameraController().setExposureTime(skyBoxCameraUtility.getExposure());
                skyBoxCameraUtility.setStackDuration((long)(exposureSec * 1000000000.));
                skyBoxCameraUtility.getCameraController().setManualISO(true, gainISO);
                skyBoxCameraUtility.status = SkyBoxCameraUtility.STATUS_READY;
                skyBoxCameraUtility.stackExposure(textureView);
                textureView.setVisibility(View.VISIBLE);
                // Alpha 0 keeps the TextureView visible and its surface live while the stacked
                // result is drawn in longExposureImageView on top.
                textureView.setAlpha(0.0f);
                longExposureImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    public int getCurrentMode() {
        return currentMode;
    }

    /**
     * Saves the long-exposure flag with commit. Checking the box always reapplies the settings.
     * Unchecking reapplies them only when doUpdateCameraSettings allows it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == longExposureCheckBox) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor ed = prefs.edit();
            if (isChecked) {
                exposureMode = MODE_LONG_EXPOSURE;
                ed.putBoolean(SkyBoxCameraFragment.SKYBOX_LONG_EXPOSURE, isChecked);
                ed.commit();
                updateCameraSettings(false);
            } else {
                exposureMode = MODE_AUTO_EXPOSURE;
                ed.putBoolean(SkyBoxCameraFragment.SKYBOX_LONG_EXPOSURE, isChecked);
                ed.commit();
                if (doUpdateCameraSettings) {
                    updateCameraSettings(false);
                }
            }
            doUpdateCameraSettings = true;
        }
    }

    /**
     * Back and Next navigation. Back in align mode returns to page 5, which setCalibrating maps to
     * the camera page when the assistant is hidden. Back in center mode leaves the screen on page
     * 0 or when the assistant is hidden, and otherwise goes one page back. Next goes to align mode
     * from page 5 or when the assistant is hidden, and otherwise one page forward. For example,
     * page 2 goes to 3.
     */
    @Override
    public void onClick(View view) {
        if (view == backButton) {
            if (currentMode == MODE_ALIGN_SCOPE) {
                setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST, SETUPASSISTANT_PAGE_LAST);
            } else if (currentMode == MODE_CENTER_CAMERA_OR_ASSIST) {
                if (setupAssistantPage <= SETUPASSISTANT_PAGE_FIRST || !showSetupAssistant) {
                    popFragment();
                } else {
                    setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST, setupAssistantPage - 1);
                }
            }
        } else if (view == applyButton) {
            if (currentMode == MODE_CENTER_CAMERA_OR_ASSIST) {
                if (!showSetupAssistant || setupAssistantPage == SETUPASSISTANT_PAGE_LAST) {
                    setCalibrating(MODE_ALIGN_SCOPE, SETUPASSISTANT_PAGE_LAST);
                } else {
                    setCalibrating(currentMode, setupAssistantPage + 1);
                }
            } else if (currentMode == MODE_ALIGN_SCOPE) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor ed = prefs.edit();
                // Offsets are cut to int before being saved and before being passed to
                // skyBox.setAlignOffset.
                int ox = (int) alignmentScrollView.xOffset;
                int oy = (int) alignmentScrollView.yOffset;
                ed.putInt(SKYBOX_ALIGN_OFFSET_X, ox);
                ed.putInt(SKYBOX_ALIGN_OFFSET_Y, oy);
                // The launch count goes up only here, on a completed alignment, so the assistant
                // stops opening by itself after three completions.
                int launchCount = prefs.getInt(SETUPASSISTANT_LAUNCH_COUNT_KEY, 0);
                launchCount++;
                ed.putInt(SETUPASSISTANT_LAUNCH_COUNT_KEY, launchCount);
                ed.commit();
                SkySafariActivity.currentInstance.skyBox.setAlignOffset(ox, oy);
                // The message is resolved from resources before the fragment is popped, and the
                // delayed alert uses only this Spanned.
                final Spanned msgHtml = Html.fromHtml(getString(R.string.skyBox_readyToLocate));
                if (needsConnect) {
                    SkySafariActivity.currentInstance.connectScope();
                    popToFragmentNamed(null);
                } else {
                    popFragment();
                }
                if (showSetupAssistant) {
                    // After 200 ms an alert is shown on the running activity, and only when the
                    // assistant was active. setMessage replaces the plain text with the styled
                    // HTML.
                    Utility.runAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showAlert(SkySafariActivity.currentInstance, msgHtml.toString(), null).setMessage(msgHtml);
                        }
                    }, 200);
                }
            }
        } else if (view == cameraHelpButton) {
            // Forces the assistant on and restarts at page 0, whatever the launch count.
            showSetupAssistant = true;
            setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST, SETUPASSISTANT_PAGE_FIRST);
        } else if (view == defaultsButton) {
            // Moves the sliders to the utility's ideal values, or to 2.0 s, ISO 1600 and focus 0.
            // Each slider whose tick changes fires onProgressChanged, which saves and applies the
            // value. An unchanged slider only has its label refreshed.
            if (skyBoxCameraUtility.hasIdealSettings()) {
                setExposureSeekBarProgress(skyBoxCameraUtility.idealExposure);
                setGainSeekBarProgress(skyBoxCameraUtility.idealISO);
                setFocusSeekBarProgress(skyBoxCameraUtility.idealFocus);
            } else {
                setExposureSeekBarProgress(2.0f);
                setGainSeekBarProgress(1600);
                setFocusSeekBarProgress(0.0f);
            }
        }
    }

    @Override
    public void onConfigured() {
        // Controller callback. Reapplies the saved settings without changing the resolution.
        updateCameraSettings(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds and wires the views, and installs the surface listener that starts the camera. It
        // decides whether the assistant opens, begins on the first page of center mode, and keeps
        // the screen on until onStop.
        mainView = inflater.inflate(R.layout.skybox_camera, container, false);
        textureView = (TextureView) mainView.findViewById(R.id.skyBoxCamera_textureView);
        alignmentScrollView = (AlignmentScrollView) mainView.findViewById(R.id.skyBoxCamera_alignmentScrollView);
        webView = (WebView) mainView.findViewById(R.id.skyBoxCamera_webView);
        Resources res = getActivity().getResources();
        webView.setBackgroundColor(res.getColor(R.color.default_background));
        webView.setWebViewClient(new SSWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // reload the page's first video element
                view.loadUrl("javascript:(function() { var v = document.getElementsByTagName('video')[0]; if (v) {v.load();} })()");
            }
        });
        WebChromeClient webChromeClient = new FullscreenableChromeClient(getActivity());
        webView.setWebChromeClient(webChromeClient);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the video-reload script run in onPageFinished above.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        crossHairVertical = (ImageView) mainView.findViewById(R.id.skyBoxCamera_crossHairVertical);
        crossHairHorizontal = (ImageView) mainView.findViewById(R.id.skyBoxCamera_crossHairHorizontal);
        longExposureImageView = (ImageView) mainView.findViewById(R.id.skyBoxCamera_longExposureImageView);
        instructionsTextView = (TextView) mainView.findViewById((R.id.skyBoxCamera_instructionsTextView));
        longExposureCheckBox = (CheckBox) mainView.findViewById((R.id.skyBoxCamera_longExposureCheckBox));
        cameraHelpButton = (ImageButton) mainView.findViewById((R.id.skyBoxCamera_helpButton));
        backButton = (Button) mainView.findViewById(R.id.skyBoxCamera_backButton);
        applyButton = (Button) mainView.findViewById(R.id.skyBoxCamera_applyButton);
        longExposureCheckBox.setOnCheckedChangeListener(this);
        cameraHelpButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read once per view creation. updateCameraSettings reads the same preference again on
        // each call.
        advancedCamera = prefs.getBoolean("SkyBoxAdvancedCamera", false);
        exposureTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_exposureTextView);
        focusTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_focusTextView);
        gainTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_gainTextView);
        exposureValueTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_exposureValueTextView);
        focusValueTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_focusValueTextView);
        gainValueTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_gainValueTextView);
        exposureSeekBar = (SeekBar) mainView.findViewById(R.id.skyBoxCamera_exposureSeekBar);
        focusSeekBar = (SeekBar) mainView.findViewById(R.id.skyBoxCamera_focusSeekBar);
        gainSeekBar = (SeekBar) mainView.findViewById(R.id.skyBoxCamera_gainSeekBar);
        autoAdjustStatusTextView = (TextView) mainView.findViewById(R.id.skyBoxCamera_autoAdjustStatusTextView);
        histogram = (HistogramView) mainView.findViewById(R.id.skyBoxCamera_histogram);
        defaultsButton = (Button) mainView.findViewById(R.id.skyBoxCamera_defaultsButton);
        defaultsButton.setOnClickListener(this);
        exposureSeekBar.setOnSeekBarChangeListener(this);
        focusSeekBar.setOnSeekBarChangeListener(this);
        gainSeekBar.setOnSeekBarChangeListener(this);
        surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d(TAG, "Surface texture available");
                // The camera is created first, so the slider and checkbox callbacks below find a
                // controller.
                initializeCamera();
                doUpdateCameraSettings = false;
                // Keep the checkbox listener from applying settings when unchecked;
                // the settings are applied once at the end of this method.
                if (advancedCamera) {
                    float exposureSec = prefs.getFloat(SkyBoxCameraFragment.SKYBOX_CAMERA_EXPOSURE_SEC, 2.0f);
                    int gainISO = prefs.getInt(SkyBoxCameraFragment.SKYBOX_CAMERA_GAIN_ISO, 1600);
                    float focusM = prefs.getFloat(SkyBoxCameraFragment.SKYBOX_CAMERA_FOCUS_M, 0.0f);
                    // Restoring the sliders fires onProgressChanged for any tick that changes,
                    // which saves and applies that value.
                    setExposureSeekBarProgress(exposureSec);
                    setGainSeekBarProgress(gainISO);
                    setFocusSeekBarProgress(focusM);
                } else {
                    boolean useLongExposure = prefs.getBoolean(SkyBoxCameraFragment.SKYBOX_LONG_EXPOSURE, false);
                    // setChecked fires onCheckedChanged only if the state really changes.
                    longExposureCheckBox.setChecked(useLongExposure);
                    if (useLongExposure) {
                        exposureMode = MODE_LONG_EXPOSURE;
                    } else {
                        exposureMode = MODE_AUTO_EXPOSURE;
                    }
                }
                // A single final apply covers whichever branch ran above.
                updateCameraSettings(false);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        };
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        // Show the setup assistant automatically for the first few completed alignments
        // (once per app session), or always if the user asked for it.
        showSetupAssistant = prefs.getInt(SETUPASSISTANT_LAUNCH_COUNT_KEY, 0) < SETUPASSISTANT_AUTOSHOW_CNT && !setupAssistantAlreadyShown ||
                getAlwaysShowSetupAssistant();
        // Set after the decision above, so only this first screen in the process is shown the
        // assistant by the count rule.
        setupAssistantAlreadyShown = true;
        // Starts on page 0, or on the camera page when the assistant is hidden.
        setCalibrating(MODE_CENTER_CAMERA_OR_ASSIST);

        Utility.colorize(mainView, true, false);
        // Keeps the display awake while aligning. onStop clears the flag.
        CommonActivity.currentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return mainView;
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Called for user drags and for programmatic setProgress alike, so restoring a slider also
        // writes its preference.
        updateAdvancedCameraSettings(seekBar, progress);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == SkyBoxCameraUtility.PERMISSIONS_REQUEST_CAMERA) {
            // Only the camera request code is handled. The camera is started once the helper
            // reports success.
            if (SkyBoxCameraUtility.handlePermissionsCheckResult(getActivity(), requestCode, permissions, grantResults)) {
                initializeCamera();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens only when an earlier initializeCamera created a controller. The first start goes
        // through the surface listener instead. The camera still open from before the pause is
        // closed, and initializeCamera opens the new one.
        if (skyBoxCameraUtility != null && skyBoxCameraUtility.getCameraController() != null) {
            skyBoxCameraUtility.getCameraController().openBackgroundThread();
            if (textureView.isAvailable()) {
                closeCamera();
                initializeCamera();
            } else {
                // Without an available texture, the listener's onSurfaceTextureAvailable starts
                // the camera later.
                textureView.setSurfaceTextureListener(surfaceTextureListener);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing
    }

    @Override
    public void onStop() {
        // setFlags with value 0 and this mask clears only the keep-screen-on flag.
        CommonActivity.currentActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
        closeCamera();
        // Clears the static handle so later code does not reach a stopped fragment.
        currentInstance = null;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // nothing
    }

    /**
     * Enters the given mode at page 0. The two-argument overload repeats the mode assignment.
     */
    public void setCalibrating(int calibratingMode) {
        currentMode = calibratingMode;
        setCalibrating(currentMode, SETUPASSISTANT_PAGE_FIRST);
   }

    /**
     * With the assistant hidden the page is always forced to the camera page. For example, Back
     * from align mode asks for page 5 but lands on page 2.
     */
    public void setCalibrating(int calibratingMode, int assistPage) {
        currentMode = calibratingMode;
        if (showSetupAssistant) {
            setupAssistantPage = assistPage;
        } else {
            setupAssistantPage = SETUPASSISTANT_PAGE_CAMERA;
        }
        updateUIForCalibrateChange();
    }

    /**
     * Example: 2.0 s gives (2.0 - 1.0) * 2 = 2 ticks. setProgress fires no callback when the tick
     * is unchanged, so in that case the label is set here to "2000 ms". Otherwise the change
     * listener updates it.
     */
    public void setExposureSeekBarProgress(float exposure) {
        // Each slider tick is 0.5 s, starting at 1 s
        int ticks = (int)((exposure - 1.0f) * 2.0);
        if (ticks == exposureSeekBar.getProgress()) {
            exposureValueTextView.setText(String.format("%d ms", (int)(exposure * 1000)));
        } else {
            exposureSeekBar.setProgress(ticks);
        }
    }

    public void setFocusSeekBarProgress(float focus) {
        // Tick 0 is the minimum focus distance, tick 1000 is infinity
        int ticks = (int)((1.0 - focus / minFocus) * 1000);
        if (ticks == focusSeekBar.getProgress()) {
            focusValueTextView.setText(String.format("%.2f m", 1.0 / focus));
        } else {
            focusSeekBar.setProgress(ticks);
        }
    }

    public void setGainSeekBarProgress(int gain) {
        // Uses integer arithmetic. With minGain 100, maxGain 3200 and gain 1600: 100 * 1500 / 3100
        // = 48. This is the inverse of the gain formula in updateAdvancedCameraSettings. Without
        // a gain range (no camera or no ISO range) the slider stays at 0.
        int ticks = maxGain > minGain ? 100 * (gain - minGain) / (maxGain - minGain) : 0;
        if (ticks == gainSeekBar.getProgress()) {
            // The label shows the gain last stored in skyBox.gain, not the argument.
            gainValueTextView.setText(String.format("%d", SkySafariActivity.currentInstance.skyBox.gain));
        } else {
            gainSeekBar.setProgress(ticks);
        }
    }

    /**
     * Must be set before Done is pressed to take effect.
     */
    public void setNeedsConnect(boolean needsConnectParam) {
        needsConnect = needsConnectParam;
    }

    /**
     * Acts only in advanced mode with a controller, and picks the setting by the slider's id. Each
     * branch stores the value in skyBox, saves it with commit, applies it to the camera and
     * updates the label.
     */
    public void updateAdvancedCameraSettings(SeekBar seekBar, int progress) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean useLongExposure = prefs.getBoolean(SkyBoxCameraFragment.SKYBOX_LONG_EXPOSURE, false);
        // Keeps exposureMode in step with the saved flag even when the rest of this method does
        // nothing.
        exposureMode = useLongExposure ? MODE_LONG_EXPOSURE : MODE_AUTO_EXPOSURE;
        if (skyBoxCameraUtility != null && skyBoxCameraUtility.getCameraController() != null && advancedCamera) {
            SharedPreferences.Editor ed = prefs.edit();
            if (seekBar.getId() == R.id.skyBoxCamera_exposureSeekBar) {
                if (skyBoxCameraUtility != null) {
                    skyBoxCameraUtility.stopHandler();
                }
                // Example: tick 2 gives (1.0 + 2 * 0.5) s = 2,000,000,000 ns, saved as 2.0 s and
                // labelled "2000 ms".
                SkySafariActivity.currentInstance.skyBox.exposureTime = (long)((1.0 + progress * 0.5) * 1000000000);
                ed.putFloat(SkyBoxCameraFragment.SKYBOX_CAMERA_EXPOSURE_SEC,
                        SkySafariActivity.currentInstance.skyBox.exposureTime / 1000000000.0f);
                ed.commit();
                // The whole exposure becomes the stack length. The per-frame exposure time still
                // comes from the utility before stacking restarts.
                skyBoxCameraUtility.setStackDuration(SkySafariActivity.currentInstance.skyBox.exposureTime);
                skyBoxCameraUtility.getCameraController().setExposureTime(skyBoxCameraUtility.getExposure());
                skyBoxCameraUtility.stackExposure(textureView);
                exposureValueTextView.setText(String.format("%d ms", SkySafariActivity.currentInstance.skyBox.exposureTime / 1000000));
            } else if (seekBar.getId() == R.id.skyBoxCamera_focusSeekBar) {
                // Inverse of setFocusSeekBarProgress. With minFocus 10, tick 500 gives 10 - 0.5 *
                // 10 = 5, applied with manual focus on.
                SkySafariActivity.currentInstance.skyBox.focus = minFocus - (progress / 1000.0f) * minFocus;
                ed.putFloat(SkyBoxCameraFragment.SKYBOX_CAMERA_FOCUS_M, SkySafariActivity.currentInstance.skyBox.focus);
                ed.commit();
                skyBoxCameraUtility.getCameraController().setManualFocus(true);
                skyBoxCameraUtility.getCameraController().setFocusDistance(SkySafariActivity.currentInstance.skyBox.focus);
                focusValueTextView.setText(String.format("%.2f m", 1.0 / SkySafariActivity.currentInstance.skyBox.focus));
            } else if (seekBar.getId() == R.id.skyBoxCamera_gainSeekBar) {
                // Example: with range 100 to 3200, tick 48 gives (int)(100 + 0.48 * 3100) = 1588.
                // A saved 1600 therefore comes back as 1588 once its tick is applied.
                SkySafariActivity.currentInstance.skyBox.gain = (int)(minGain + (progress / 100.0) * (maxGain - minGain));
                ed.putInt(SkyBoxCameraFragment.SKYBOX_CAMERA_GAIN_ISO, SkySafariActivity.currentInstance.skyBox.gain);
                ed.commit();
                skyBoxCameraUtility.getCameraController().setManualISO(true, SkySafariActivity.currentInstance.skyBox.gain);
                gainValueTextView.setText(String.format("%d", SkySafariActivity.currentInstance.skyBox.gain));
            }
        }
    }

    /**
     * The status text is stored in the field and shown on the UI thread. A null builder leaves the
     * current text as is. Nothing is posted once the fragment has no activity.
     */
    public void updateAutoAdjustStatus(float max, int nonClippedSamples, StringBuilder sb) {
        autoAdjustStatusMessage = sb != null ? sb.toString() : null;
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (autoAdjustStatusMessage != null) {
                    autoAdjustStatusTextView.setText(autoAdjustStatusMessage);
                }
            }
        });
    }

    public void updateHistogram(final int[] histogramData) {
        // Posted to the UI thread because the histogram view may only be touched there.
        SkySafariActivity.currentInstance.runOnUiThread(new Runnable() {
            public void run() {
                histogram.updateData(histogramData);
            }
        });
    }

    /**
     * Redraws the screen from currentMode and setupAssistantPage. Center mode sets the button
     * labels and shows either the centering text or an HTML help page. Align mode shows the
     * crosshairs and a movable view at the saved or default offset. It returns true for either
     * known mode.
     */
    public boolean updateUIForCalibrateChange() {
        if (currentMode == MODE_CENTER_CAMERA_OR_ASSIST) {
            applyButton.setText(R.string.skyBox_next);
            if (setupAssistantPage == SETUPASSISTANT_PAGE_FIRST || (setupAssistantPage == SETUPASSISTANT_PAGE_CAMERA && !showSetupAssistant)) {
                // Cancel appears where Back would leave the screen: on page 0, or on the camera
                // page when the assistant is hidden.
                backButton.setText(R.string.generic_app_cancel);
            } else {
                backButton.setText(R.string.skyBox_back);
            }
            if (setupAssistantPage == SETUPASSISTANT_PAGE_CAMERA) {
                instructionsTextView.setText(R.string.skyBox_centerCamera);
            } else {
                String htmlPath = "file:///zip_asset/Help/EN/Setup" + setupAssistantPage + ".html" + Utility.getCSSFileString();
                webView.loadUrl(Utility.localizedUrl(htmlPath));
                switch (setupAssistantPage) {
                    case 0: instructionsTextView.setText(R.string.skyBox_setup0); break;
                    case 1: instructionsTextView.setText(R.string.skyBox_setup1); break;
                    case 2: instructionsTextView.setText(R.string.skyBox_centerCamera); break;
                    case 3: instructionsTextView.setText(R.string.skyBox_setup3); break;
                    case 4: instructionsTextView.setText(R.string.skyBox_setup4); break;
                    case 5: instructionsTextView.setText(R.string.skyBox_setup5); break;
                    default: break;
                }
            }
            crossHairHorizontal.setVisibility(View.INVISIBLE);
            crossHairVertical.setVisibility(View.INVISIBLE);
            alignmentScrollView.canMove(false);
            // The alignment view is reset and locked whenever center mode is shown, so a drag is
            // not carried back into it.
            alignmentScrollView.reset();
            alignmentScrollView.clearCoordinatesTextView();
        } else if (currentMode == MODE_ALIGN_SCOPE) {
            crossHairHorizontal.setVisibility(View.VISIBLE);
            crossHairVertical.setVisibility(View.VISIBLE);
            alignmentScrollView.canMove(true);
            instructionsTextView.setText(R.string.skyBox_alignScope);
            backButton.setText(R.string.skyBox_back);
            applyButton.setText(R.string.generic_app_done);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int x = prefs.getInt(SkyBoxCameraFragment.SKYBOX_ALIGN_OFFSET_X, Integer.MIN_VALUE);
            int y = prefs.getInt(SkyBoxCameraFragment.SKYBOX_ALIGN_OFFSET_Y, Integer.MIN_VALUE);
            // Both values at Integer.MIN_VALUE means no offset has ever been saved. Without a camera
            // there is no view angle to scale the default by, so the offset starts at 0.
            if (skyBoxCameraUtility == null && x == Integer.MIN_VALUE && y == Integer.MIN_VALUE)
                x = y = 0;
            if (x == Integer.MIN_VALUE && y == Integer.MIN_VALUE) {
                // Default offset: 15 degrees, scaled by the larger of the view angles
                float fov_deg = skyBoxCameraUtility.getCameraController().getCameraFeatures().view_angle_x > skyBoxCameraUtility.getCameraController().getCameraFeatures().view_angle_y ?
                        skyBoxCameraUtility.getCameraController().getCameraFeatures().view_angle_x :
                        skyBoxCameraUtility.getCameraController().getCameraFeatures().view_angle_y;
                x = 0;
                // Example: with a 1280x720 resolution and a 60 degree view angle, y = -(int)(15 *
                // 1280 / 60) = -320, and x = 0.
                y = -(int)(15.0 * Math.max(skyBoxCameraUtility.resolution.height, skyBoxCameraUtility.resolution.width) / fov_deg);
            }
            alignmentScrollView.setOffset(x, y);
        }
        // The web view appears only on the assistant's HTML pages. The camera view, help button
        // and controls appear elsewhere.
        final boolean showSetupAssistantScreen =
                currentMode == MODE_CENTER_CAMERA_OR_ASSIST && setupAssistantPage != SETUPASSISTANT_PAGE_CAMERA;
        webView.setVisibility(showSetupAssistantScreen ? View.VISIBLE : View.GONE);
        alignmentScrollView.setVisibility(showSetupAssistantScreen ? View.GONE : View.VISIBLE);
        cameraHelpButton.setVisibility(showSetupAssistantScreen ? View.INVISIBLE : View.VISIBLE);
        // The checkbox also stays visible in align mode, but the sliders appear only on the
        // centering page and only in advanced mode.
        longExposureCheckBox.setVisibility(showSetupAssistantScreen || advancedCamera ? View.GONE : View.VISIBLE);
        setSlidersVisibility(!showSetupAssistantScreen && advancedCamera && currentMode != MODE_ALIGN_SCOPE ? View.VISIBLE : View.INVISIBLE);
        return currentMode == MODE_CENTER_CAMERA_OR_ASSIST || currentMode == MODE_ALIGN_SCOPE;
    }


    /**
     * Set by the constructor and cleared in onStop, so other code can reach the live instance.
     */
    public static SkyBoxCameraFragment currentInstance;

    public SkyBoxCameraFragment() {
        currentInstance = this;
    }

}
