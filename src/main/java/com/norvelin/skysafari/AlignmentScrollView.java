package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * This ScrollView allows the user to zoom and pan its child
 */
public class AlignmentScrollView extends ScrollView {
    private static final String TAG = "AlignmentScrollView";

    private FrameLayout frameLayout;
    private CameraController cameraController;
    private float scaleFactor = 1.0f;      // The scaling factor for the content

    /**
     * Set when a secondary pointer goes up. In this state, the child is not moved
     * even though the user is still tracking their finger across the screen. The
     * state is cleared when the gesture ends.
     */
    private boolean stayPut = false;
    /**
     * Gates both panning and pinch zoom; toggled through canMove(boolean).
     */
    private boolean canMove = true;

    /**
     * Captured on ACTION_DOWN so the child keeps its offset from the finger instead of jumping
     * under it.
     */
    float dX, dY;                       // Touch event difference between finger position and child's anchor position
    float xOffset, yOffset;             // Child offset in camera preview pixels

    private ScaleGestureDetector scaleDetector;
    /**
     * Listens for a tracking event that signals the user is attempting to scale
     * content within the scroll view.  The scale is clamped between 10% and 5x.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	if (canMove) {
	            scaleFactor *= detector.getScaleFactor();
	            // Clamped to 0.1–5.0; e.g. 4.0 × 1.5 = 6.0 is stored as 5.0.
	            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
	
	            if (frameLayout != null) {
	                // A zero-length animation applies the scale at once.
	                frameLayout.animate()
	                        .scaleX(scaleFactor)
	                        .scaleY(scaleFactor)
	                        .setDuration(0)
	                        .start();
	            }
	            else {
	                Log.e(TAG, "Error: No FrameLayout child to zoom/pan");
	            }
        	}

            // Returns true even when canMove is false, so the detector keeps consuming the
            // gesture.
            return true;
        }
    }

    public AlignmentScrollView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public AlignmentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public AlignmentScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public AlignmentScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }


    /**
     * Returns a child of this AlignmentScrollView that is a FrameLayout responsible for all translation and scaling
     * @return Child FrameLayout, or null
     */
    private FrameLayout getFrameLayout() {
        if (getChildCount() == 0) {
            return null;
        }

        for (int idx = 0; idx < getChildCount(); idx++) {
        	View childView = getChildAt(idx);
        	int id = childView.getId();
        	// Matched by both id and type; the first match wins.
        	if (id == R.id.skyBoxCamera_cameraFrameLayout && (childView instanceof  FrameLayout)) {
        		return (FrameLayout) childView;
        	}
        }

        return null;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Looked up once after inflation; children added later are not seen.
        frameLayout = getFrameLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case (MotionEvent.ACTION_DOWN):
                dX = frameLayout.getX() - event.getRawX();
                dY = frameLayout.getY() - event.getRawY();
                break;

            case (MotionEvent.ACTION_UP):
            	stayPut = false;
            	break;

            case (MotionEvent.ACTION_POINTER_UP):
                // When one finger of a pinch lifts, the remaining finger no longer matches dX/dY.
                // Panning therefore stops until the whole gesture ends on ACTION_UP.
                stayPut = true;
                break;

            case (MotionEvent.ACTION_MOVE):
	             if (frameLayout != null) {
                     if (!stayPut && canMove) {
                         frameLayout.animate()
                                 .x(event.getRawX() + dX)
                                 .y(event.getRawY() + dY)
                                 .setDuration(0)
                                 .start();

                         if (getContext() instanceof Activity) {
                             TextView textView = ((Activity) getContext()).findViewById(R.id.skyBoxCamera_coordinatesTextView);

                             // Dividing by scaleFactor removes the zoom so offsets are in unscaled
                             // layout pixels.
                             xOffset = frameLayout.getX() / scaleFactor;
                             yOffset = frameLayout.getY() / scaleFactor;

                             if (cameraController != null) {
                            	 // Preview height pairs with layout width and preview width with
                            	 // layout height, the same pairing as setOffset. E.g. preview
                            	 // height 1080 and layout width 540 give a factor of 2, so layout
                            	 // x 100 becomes preview x 200.
                            	 float previewToLayoutWidthFactor = (float) cameraController.getPreviewSize().height / frameLayout.getWidth();
                                 xOffset *= previewToLayoutWidthFactor;
                            	 float previewToLayoutHeightFactor = (float) cameraController.getPreviewSize().width / frameLayout.getHeight();
                                 yOffset *= previewToLayoutHeightFactor;
                             }

                             // Shown rounded to whole preview pixels.
                             textView.setText(String.format("(%.0f, %.0f)", xOffset, yOffset));
                         }
                     }
                 }
                 else {
                     Log.e(TAG, "Error: No FrameLayout child to zoom/pan");
                 }
                 break;

            default:
                // Other actions are not handled and never reach the scale detector.
                return false;
        }

        scaleDetector.onTouchEvent(event);

        return true;
    }

    public void canMove(boolean enable) {
    	canMove = enable;
    }

    public void clearCoordinatesTextView() {
        // Assumes the view's context is an Activity.
        Activity activity = (Activity) getContext();
        final TextView textView = activity.findViewById(R.id.skyBoxCamera_coordinatesTextView);
        if (textView == null) {
            return;
        }

        textView.setText("");
    }

    /**
     * Restores the child's position and view scale, and the scaling factor with it.
     */
    public void reset() {
        scaleFactor = 1.0f;
        frameLayout.setX(0);
        frameLayout.setY(0);
        frameLayout.setScaleX(1.0f);
        frameLayout.setScaleY(1.0f);
    }

    public void setCameraController(CameraController cameraController) {
    	this.cameraController = cameraController;

    }

    /**
     * Places the child at requested (x, y) coordinates without changing its scaling factor.
     * The coordinates are treated as pixel coordinates on the camera preview grid.
     */
    public void setOffset(int x, int y) {
        // With a preview height of 1080 and a layout width of 540, x = 200 places the child at
        // layout x 100. Without a controller, only the stored and displayed offsets change.
        xOffset = x;
        yOffset = y;
        if (cameraController != null) {
        	float xPos = xOffset * ((float) frameLayout.getWidth() / cameraController.getPreviewSize().height);
        	float yPos = yOffset * ((float) frameLayout.getHeight() / cameraController.getPreviewSize().width);

            frameLayout.setX(xPos);
            frameLayout.setY(yPos);
        }

        if (getContext() instanceof Activity) {
            TextView textView = ((Activity) getContext()).findViewById(R.id.skyBoxCamera_coordinatesTextView);
            textView.setText(String.format("(%.0f, %.0f)", xOffset, yOffset));
        }
    }
}
