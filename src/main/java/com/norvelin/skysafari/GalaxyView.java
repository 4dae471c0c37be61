/*
 * Draws a map of the Milky Way, face-on or edge-on, as a bitmap scaled so the view spans
 * fieldWidth light years, then overlays optional arm labels and constellation sector lines, the
 * Sun, and the selected or highlighted sky objects placed by distance and direction. onDraw
 * decodes the bitmap on first use and derives imageScale, then draws the image, the labels, the
 * Sun and the objects through processObject. Every position goes through
 * screenCoordsForLocationFromSun, which puts the Sun at a fixed place relative to the galactic
 * center and shifts it by the pan offsets. Scrolling pans, while pinching and double taps change
 * fieldWidth; each change is copied to otherView and both views redraw. A single tap reruns
 * processObject in hit-test mode to pick a highlighted object, so otherView and galaxyViewFragment
 * must be assigned before any drawing or touch.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class GalaxyView extends View {

    /**
     * Multiplier read from the chart view in init and applied to text size, stroke width, symbol
     * radii and every inset, so sizes stay similar across screen densities.
     */
    private float screenScaleFactor;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Written by onDown and read by the hit test in processObject during onSingleTapConfirmed.
     */
    private PointF tapPoint;

    /**
     * Pass types for processObject: OBJECT_DRAW paints on the canvas, while OBJECT_HIT_TEST paints
     * nothing and only tests tapPoint.
     */
    private static int OBJECT_HIT_TEST = 1;
    private static int OBJECT_DRAW = 0;

    /**
     * Width the whole galaxy bitmap covers in light years; onDraw divides it by the bitmap width
     * to get light years per bitmap pixel.
     */
    private static int IMAGE_WIDTH_IN_LIGHT_YEARS = 137037;
    /**
     * In edge-on mode screenCoordsForLocationFromSun places the Sun this many light years toward
     * negative y from the galactic center.
     */
    private static int SUN_DIST_ABOVE_PLANE = 67;
    /**
     * The Sun sits this many light years on the negative-x side of the galactic center in both
     * orientations.
     */
    private static int SUN_DIST_FROM_GC_IN_LIGHT_YEARS = 26000;

    /**
     * Bitmap width that the arm label points are given in; drawArmLabels rescales them by the
     * decoded width over this, so they stay on the arms whatever size the bitmap was decoded at.
     */
    private static float NATIVE_IMAGE_WIDTH = 2800f;
    private static int STAR_RADIUS_IN_PIXELS = 3;
    private static int DSO_RADIUS_IN_PIXELS = 5;

    /**
     * Any orientation value other than FACE_ON takes the edge-on branches throughout.
     */
    static int FACE_ON = 1;
    static int EDGE_ON = 2;

    /**
     * Pan in light years, added to every screen position; with both at zero the galactic center
     * lands at the view center. Package-private so the paired view can write them directly.
     */
    float galacticCenterOffsetX;
    float galacticCenterOffsetY;
    /**
     * Selected object's position relative to the Sun, in light years, from the last draw pass;
     * infinity means that pass did not draw it.
     */
    private float selectedObjectSunOffsetX;
    private float selectedObjectSunOffsetY;

    /**
     * Decoded on the first onDraw and never reloaded, so the orientation in effect at that first
     * draw fixes which image is shown.
     */
    private Bitmap galaxyImageBitmap;

    /**
     * Set only while the selected object is drawn; otherwise they keep their previous values.
     */
    boolean selectedObjectNeedsZoomIn;
    boolean selectedObjectNeedsZoomOut;

    private int orientation;

    /**
     * True from the moment more than one pointer is down until a pointer goes up; while set,
     * onScroll does not pan.
     */
    private boolean doingScale;
    /**
     * Light years spanned by the view's width; lightYearsPerPixel divides it by the width in
     * pixels. Package-private so the paired view can copy it.
     */
    float fieldWidth;

    /**
     * Screen bounds of the bitmap from the latest drawGalaxyImage; drawArmLabels uses it, so the
     * image must be drawn first in each pass.
     */
    private Rect imageRect;

    /**
     * When true every highlighted object is drawn and taps can select among them; when false only
     * the selected object is drawn.
     */
    boolean showHighlightedList;

    /**
     * Paired view whose fieldWidth and pan are kept equal to this one's by the gesture handlers.
     */
    GalaxyView otherView;
    GalaxyViewFragment galaxyViewFragment;

    /**
     * View pixels per bitmap pixel, recomputed at the start of each onDraw.
     */
    private float imageScale;

    /**
     * Label anchors in pixel coordinates of the native-width image, converted to screen positions
     * in drawArmLabels.
     */
    private PointF outerArmPt;
    private PointF perseusArmPt;
    private PointF orionArmPt;
    private PointF sagittariusArmPt;
    private PointF scutumArmPt;

    private PointF normaArmPt;

    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * Stays null unless night vision was on when init ran, and drawBitmap then draws the image
     * unfiltered; the filter's red multiplier keeps only the red channel.
     */
    private Paint tintedPaint;

    private static int TEXT_COLOR = 0xffeeeeee;

    private static int ORANGE = 0xffffa500;
    private static int PLN_NEB_COLOR = 0xffbfffbf;
    private static int BRT_NEB_COLOR = 0xffbfffbf;

    private static int GLOB_COLOR = 0xffffcc33;

    /**
     * Reads the scale factor from the activity's chart view and builds the gesture detectors with
     * the activity as context, so SkySafariActivity.currentInstance must exist before any
     * constructor runs. Night vision is checked once here for the image tint, while labels and
     * symbols check it on every draw.
     */
    private void init() {

        screenScaleFactor = SkySafariActivity.currentInstance.chartView.getScaleFactor();

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTextSize(16.0f * screenScaleFactor);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(screenScaleFactor);
        strokePaint.setAntiAlias(true);

        outerArmPt = new PointF(780.0f, 840.0f);
        perseusArmPt = new PointF(800.0f, 1120.0f);
        orionArmPt = new PointF(890.0f, 1290.0f);
        normaArmPt = new PointF(1390.0f, 1710.0f);
        sagittariusArmPt = new PointF(920.0f, 1600.0f);
        scutumArmPt = new PointF(1200.0f, 1815.0f);

        setClickable(true);

        gestureDetector = new GestureDetector(SkySafariActivity.currentInstance, new MyGestureListener());
        scaleDetector = new ScaleGestureDetector(SkySafariActivity.currentInstance, new ScaleListener());

        tapPoint = new PointF();

        if (SkySafariActivity.isNightVision()) {
            tintedPaint = new Paint();
            LightingColorFilter filter = new LightingColorFilter(0xffff0000, 0x00000001);
            tintedPaint.setColorFilter(filter);
        }
    }

    /**
     * Maps a point given in light years from the Sun to view pixels. It starts from the Sun's
     * place relative to the galactic center, adds the pan and the point's offset, divides by
     * lightYearsPerPixel and adds the view center. Example, face-on with no pan, fieldWidth 50000
     * on a 1000 px view (50 light years per pixel): a point 5000 light years along +x gives -26000
     * + 5000 = -21000, that is -420 px, so screenX = 500 - 420 = 80. When lightYearsPerPixel is 0
     * the float division yields infinities or NaN.
     */
    private PointF screenCoordsForLocationFromSun(float offsetXFromSun, float offsetYFromSun) {

        float offsetX;
        float offsetY;
        float lightYearsPerPixel;

        lightYearsPerPixel = lightYearsPerPixel();

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        offsetX = -SUN_DIST_FROM_GC_IN_LIGHT_YEARS;

        if (orientation == FACE_ON) {
            offsetY = 0;
        }
        else {
            offsetY = -SUN_DIST_ABOVE_PLANE;
        }

        // Adding the pan here is what centerOnSun and centerOnSelectedObject rely on: offsets that
        // cancel the Sun term put the target at the view center.
        offsetX += galacticCenterOffsetX;
        offsetY += galacticCenterOffsetY;

        offsetX += offsetXFromSun;
        offsetY += offsetYFromSun;

        offsetX /= lightYearsPerPixel;
        offsetY /= lightYearsPerPixel;

        float screenX = (viewWidth / 2.0f) + offsetX;
        float screenY = (viewHeight / 2.0f) + offsetY;

        return new PointF(screenX, screenY);
    }

    private void drawArmLabels(Canvas canvas) {

        if (SkySafariActivity.isNightVision())
            fillPaint.setColor(0xffff0000);
        else
            fillPaint.setColor(0xffffff00);

        // Converts native-image coordinates to view pixels. Example: a 1400 px bitmap at
        // imageScale 0.5 gives 0.5 * 1400 / 2800 = 0.25, so the Orion anchor (890, 1290) lands at
        // imageRect.left + 222.5, imageRect.top + 322.5.
        float scale = imageScale * (galaxyImageBitmap.getWidth() / NATIVE_IMAGE_WIDTH);

        canvas.drawText(getContext().getString(R.string.galaxyview_outerarm), imageRect.left + (outerArmPt.x * scale), imageRect.top + (outerArmPt.y * scale), fillPaint);
        canvas.drawText(getContext().getString(R.string.galaxyview_perseusarm), imageRect.left + (perseusArmPt.x * scale), imageRect.top + (perseusArmPt.y * scale), fillPaint);
        canvas.drawText(getContext().getString(R.string.galaxyview_orionspur), imageRect.left + (orionArmPt.x * scale), imageRect.top + (orionArmPt.y * scale), fillPaint);
        canvas.drawText(getContext().getString(R.string.galaxyview_sagittariusarm), imageRect.left + (sagittariusArmPt.x * scale), imageRect.top + (sagittariusArmPt.y * scale), fillPaint);
        canvas.drawText(getContext().getString(R.string.galaxyview_scutumcentaurusarm), imageRect.left + (scutumArmPt.x * scale), imageRect.top + (scutumArmPt.y * scale), fillPaint);

        canvas.drawText(getContext().getString(R.string.galaxyview_normaarm), imageRect.left + (normaArmPt.x * scale), imageRect.top + (normaArmPt.y * scale), fillPaint);
    }

    /**
     * Expects the canvas origin at the Sun, as drawSectors arranges. The text runs outward along
     * the sector's middle angle; the rotation is negative because screen y points down, so growing
     * angles turn counterclockwise on screen. Mirroring adds 180 degrees and draws the text ending
     * 80 px before the origin, so labels on the left half read upright yet still sit on their own
     * sector. Example: 98 to 114.8 gives a middle of 106.4, drawn at 286.4. The baseline at half
     * the text height roughly centers the text on the ray.
     */
    private void drawSectorLabel(Canvas canvas, float cha1, float cha2, String name, boolean mirror) {
        float angle = (cha1 + cha2) / 2;
        if (mirror) {
            angle += 180;
        }
        canvas.rotate(-angle);
        Rect textBounds = new Rect();
        fillPaint.getTextBounds(name, 0, name.length(), textBounds);
        if (mirror) {
            canvas.drawText(name, -(textBounds.width() + 80.0f * screenScaleFactor), textBounds.height() / 2, fillPaint);
        } else {
            canvas.drawText(name, 80.0f * screenScaleFactor, textBounds.height() / 2, fillPaint);
        }
        // Undoes the rotation so the next line and label start from the same unrotated frame.
        canvas.rotate(angle);
    }

    private void drawSectorLine(Canvas canvas, float angle) {
        canvas.rotate(-angle);
        // A 100000 px ray from the Sun is long enough to cross the edge of any view at any zoom.
        canvas.drawLine(0, 0, 100000f, 0, strokePaint);
        canvas.rotate(angle);
    }

    /**
     * Moves the origin to the Sun, then draws each boundary ray followed by the label for the
     * sector that starts there, and restores the origin at the end. The mirror flags are true
     * exactly for labels whose middle angle falls between 90 and 270 degrees, the half to the left
     * of the Sun.
     */
    private void drawSectors(Canvas canvas) {
        if (orientation != FACE_ON || !galaxyViewFragment.showSectors) {
            return;
        }

        if (SkySafariActivity.isNightVision())
            fillPaint.setColor(0xffff0000);
        else
            fillPaint.setColor(0xffffff00);

        if (SkySafariActivity.isNightVision())
            strokePaint.setColor(0xffff0000);
        else
            strokePaint.setColor(0xffffff00);

        PointF sunScreenPos = screenCoordsForLocationFromSun(0, 0);
        canvas.translate(sunScreenPos.x, sunScreenPos.y);
        drawSectorLine(canvas, -3);
        drawSectorLabel(canvas, -3, 15, getContext().getString(R.string.sagittarius), false);
        drawSectorLine(canvas, 15);
        drawSectorLabel(canvas, 15, 28, getContext().getString(R.string.scutum), false);
        drawSectorLine(canvas, 28);
        drawSectorLabel(canvas, 28, 59, getContext().getString(R.string.aquila), false);
        drawSectorLine(canvas, 59);
        drawSectorLabel(canvas, 59, 98, getContext().getString(R.string.cygnus), false);
        drawSectorLine(canvas, 98);
        drawSectorLabel(canvas, 98, 114.8f, getContext().getString(R.string.cepheus), true);
        drawSectorLine(canvas, 114.8f);
        drawSectorLabel(canvas, 114.8f, 140, getContext().getString(R.string.cassiopeia), true);
        drawSectorLine(canvas, 140);
        drawSectorLabel(canvas, 140, 160, getContext().getString(R.string.perseus), true);
        drawSectorLine(canvas, 160);
        drawSectorLabel(canvas, 160, 180, getContext().getString(R.string.auriga), true);
        drawSectorLine(canvas, 180);
        drawSectorLabel(canvas, 180, 203, getContext().getString(R.string.oriongemeni), true);
        drawSectorLine(canvas, 203);
        drawSectorLabel(canvas, 203, 223.4f, getContext().getString(R.string.monoceros), true);
        drawSectorLine(canvas, 223.4f);
        drawSectorLabel(canvas, 223.4f, 240.7f, getContext().getString(R.string.canismajor), true);
        drawSectorLine(canvas, 240.7f);
        drawSectorLabel(canvas, 240.7f, 261.3f, getContext().getString(R.string.puppis), true);
        drawSectorLine(canvas, 261.3f);
        drawSectorLabel(canvas, 261.3f, 287, getContext().getString(R.string.vela), false);
        drawSectorLine(canvas, 287);
        drawSectorLabel(canvas, 287, 317, getContext().getString(R.string.centaurus_crux), false);
        drawSectorLine(canvas, 317);
        drawSectorLabel(canvas, 317, 340.7f, getContext().getString(R.string.norma_circinius), false);
        drawSectorLine(canvas, 340.7f);
        drawSectorLabel(canvas, 340.7f, 360, getContext().getString(R.string.scorpius), false);
        canvas.translate(-sunScreenPos.x, -sunScreenPos.y);
    }

    /**
     * Centers the scaled bitmap in the view, then shifts it by the pan converted to pixels,
     * matching screenCoordsForLocationFromSun so the image's center is the galactic center.
     * Coordinates are truncated to int for imageRect, and imageRect is left unchanged when there
     * is no bitmap.
     */
    private void drawGalaxyImage(Canvas canvas) {

        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (galaxyImageBitmap != null) {
            int imageWidth = galaxyImageBitmap.getWidth();
            int imageHeight = galaxyImageBitmap.getHeight();

            float scaledWidth = imageWidth * imageScale;
            float scaledHeight = imageHeight * imageScale;
            float drawX = (viewWidth - scaledWidth) / 2.0f;
            float drawY = (viewHeight - scaledHeight) / 2.0f;
            drawX += galacticCenterOffsetX / lightYearsPerPixel();
            drawY += galacticCenterOffsetY / lightYearsPerPixel();
            Rect src = new Rect(0, 0, imageWidth, imageHeight);
            imageRect = new Rect((int) drawX, (int) drawY, (int) (drawX + scaledWidth), (int) (drawY + scaledHeight));

            canvas.drawBitmap(galaxyImageBitmap, src, imageRect, tintedPaint);
        }
    }

    private void drawSun(Canvas canvas) {

        // The Sun is the origin of the offset system, so offset (0, 0) gives its screen position;
        // it is drawn as a filled dot with a black outline and labelled slightly up and to the
        // right.
        PointF sunPos = screenCoordsForLocationFromSun(0, 0);
        float radius = STAR_RADIUS_IN_PIXELS * screenScaleFactor;
        RectF mapRect = new RectF(sunPos.x - radius, sunPos.y - radius, sunPos.x + radius, sunPos.y + radius);
        fillPaint.setColor((SkySafariActivity.isNightVision()) ? 0xffff0000 : ORANGE);
        canvas.drawOval(mapRect, fillPaint);
        strokePaint.setColor(0xff000000);
        canvas.drawOval(mapRect, strokePaint);

        fillPaint.setColor((SkySafariActivity.isNightVision()) ? 0xffff0000 : 0xffffffff);
        canvas.drawText(getContext().getString(R.string.generic_sun), sunPos.x + (2.0f * screenScaleFactor), sunPos.y + (-6.0f * screenScaleFactor), fillPaint);
    }

    /**
     * Returns 0 while the view has no width, before layout, instead of dividing by zero. Example:
     * fieldWidth 137037 on a 1000 px view gives about 137.04.
     */
    private float lightYearsPerPixel() {
        float viewWidth = getWidth();
        if (viewWidth != 0) {
            return fieldWidth / viewWidth;
        }
        else {
            return 0;
        }
    }

    /**
     * Places one object by its distance and direction and, in the draw pass, paints its symbol and
     * any selection marks. In the hit-test pass it paints nothing, which is why the canvas may be
     * null there, and returns whether tapPoint lies in the object's enlarged box. It returns false
     * for a missing object, an infinite or NaN distance, the draw pass, the selected object, or
     * when the highlighted list is off.
     */
    private boolean processObject(SkyObjectID objectID, int passType, Canvas canvas) {

        RectF objRect;
        float cX;
        float cY;

        SkyObject object = SkyDatabase.getSkyObject(objectID);

        if (object != null) {

            double distanceInLightYears;
            char objectType;

            double distanceInParsecs = object.getDistance(object.cSkyObjectPtr);
            objectType = object.getType(object.cSkyObjectPtr);

            // A distance that is not finite cannot be placed on the map, so the object is skipped.
            if (Double.isInfinite(distanceInParsecs) || Double.isNaN(distanceInParsecs)) {
                return false;
            }

            // parsecs to light years
            distanceInLightYears = distanceInParsecs * 3.261563761905889;
            MutableDouble cha = new MutableDouble();
            MutableDouble dec = new MutableDouble();
            MutableDouble r = new MutableDouble();
            // The direction is passed through SkyChart.fundamental2Galactic and then turned into
            // spherical angles, which the trigonometry below takes as radians.
            object.getDirection(object.cSkyObjectPtr, cha, dec, r);
            SkyChart.fundamental2Galactic(cha.value, dec.value, r.value, cha, dec, r);
            AstroLib.AAXYZToSpherical(cha.value, dec.value, r.value, cha, dec, r);
            // Both angles are negated because screen y grows downward. Example, face-on: an object
            // 1000 light years away at longitude 90 degrees and latitude 0 gives offsetX 0 and
            // offsetY -1000, so it draws straight above the Sun, the same direction the sector ray
            // for 90 degrees would take.
            double decR = -dec.value;
            double chaR = -cha.value;
            // Projection of the distance onto the plane; the latitude shortens it.
            double radius = distanceInLightYears * Math.cos(decR);
            double offsetX;
            double offsetY;
            if (orientation == FACE_ON) {
                offsetX = Math.cos(chaR) * radius;
                offsetY = Math.sin(chaR) * radius;
            }
            else {
                offsetX = Math.cos(chaR) * radius;
                offsetY = Math.sin(decR) * distanceInLightYears;
            }

            float offsetXFromSun = (float) (offsetX);
            float offsetYFromSun = (float) (offsetY);

            PointF screenPos = screenCoordsForLocationFromSun(offsetXFromSun, offsetYFromSun);
            PointF sunScreenPos = screenCoordsForLocationFromSun(0, 0);

            // Default square for deep-sky symbols; the star and galaxy branches resize it, but
            // only in the draw pass.
            float radiusInPixels = DSO_RADIUS_IN_PIXELS * screenScaleFactor;
            objRect = new RectF(screenPos.x - radiusInPixels, screenPos.y - radiusInPixels, screenPos.x + radiusInPixels, screenPos.y + radiusInPixels);

            boolean selected = (SkyObjectID.skyObjectIDsEqual(SkyChart.getSelectedObjectID(), objectID));

            if (passType == OBJECT_DRAW) {
                if (selected) {
                    // Recorded for centerOnSelectedObject; onDraw resets them to infinity before
                    // each pass.
                    selectedObjectSunOffsetX = offsetXFromSun;
                    selectedObjectSunOffsetY = offsetYFromSun;

                    if (SkySafariActivity.isNightVision())
                        strokePaint.setColor(0xffff0000);
                    else
                        strokePaint.setColor(0xff0000ff);
                    RectF selRect = new RectF(objRect);
                    // Selection ring drawn 4 scaled pixels outside the symbol box.
                    selRect.inset(screenScaleFactor * -4.0f, screenScaleFactor * -4.0f);
                    canvas.drawOval(selRect, strokePaint);

                    RectF screenRect = new RectF(0, 0, getWidth(), getHeight());

                    // The guide line from the Sun is drawn only when the object or the Sun is
                    // off-screen, so the user can see which way the other lies.
                    if (!screenRect.contains(screenPos.x, screenPos.y) || !screenRect.contains(sunScreenPos.x, sunScreenPos.y)) {
                        canvas.drawLine(sunScreenPos.x, sunScreenPos.y, screenPos.x, screenPos.y, strokePaint);
                    }

                    String selectedObjectName = SkyObject.nameForObject(0, objectID, SkyObject.kObjectNameStyleCatalogOnly);

                    if (SkySafariActivity.isNightVision())
                        fillPaint.setColor(0xffff0000);
                    else
                        fillPaint.setColor(TEXT_COLOR);

                    canvas.drawText(selectedObjectName, selRect.right, selRect.top, fillPaint);

                    RectF zoomOutRect = new RectF(screenRect);
                    // Zoom-out is flagged when the object is outside the central 80 percent of the
                    // view, zoom-in when it is inside the central 40 percent. Example on 1000 px:
                    // zoom out if x is below 100 or at least 900; zoom in if x is from 300 up to
                    // 700 and y fits the same way.
                    zoomOutRect.inset(screenRect.width() * 0.10f, screenRect.height() * 0.10f);
                    selectedObjectNeedsZoomOut = !zoomOutRect.contains(screenPos.x, screenPos.y);

                    RectF zoomInRect = new RectF(screenRect);
                    zoomInRect.inset(screenRect.width() * 0.30f, screenRect.height() * 0.30f);
                    selectedObjectNeedsZoomIn = zoomInRect.contains(screenPos.x, screenPos.y);
                }
            }

            // Star types are matched as a range of char values, which relies on the type constants
            // between the two bounds being contiguous; the galaxy branch does the same.
            if (objectType >= SkyObject.TYPE_SINGLE_STAR && objectType <= SkyObject.TYPE_NON_STAR) {
                if (passType == OBJECT_DRAW) {
                    cX = screenPos.x;
                    cY = screenPos.y;
                    // Stars use the smaller 3-pixel radius, replacing the default box.
                    float pixelRadius = STAR_RADIUS_IN_PIXELS * screenScaleFactor;
                    objRect.set(cX - pixelRadius, cY - pixelRadius, cX + pixelRadius, cY + pixelRadius);
                    fillPaint.setColor((SkySafariActivity.isNightVision()) ? 0xffff0000 : 0xffffffff);
                    canvas.drawOval(objRect, fillPaint);

                    strokePaint.setColor((SkySafariActivity.isNightVision()) ? 0xffff0000 : 0xffffffff);
                    canvas.drawOval(objRect, strokePaint);
                }
            }
            else if (objectType == SkyObject.TYPE_GLOBULAR_CLUSTER) {
                if (passType == OBJECT_DRAW) {
                    cX = screenPos.x;
                    cY = screenPos.y;
                    float pixelRadius = DSO_RADIUS_IN_PIXELS * screenScaleFactor;
                    fillPaint.setColor((SkySafariActivity.isNightVision()) ? 0xffff0000 : GLOB_COLOR);
                    canvas.drawOval(objRect, fillPaint);
                    strokePaint.setColor(0xff444444);
                    canvas.drawOval(objRect, strokePaint);
                    canvas.drawLine(cX - pixelRadius, cY, cX + pixelRadius, cY, strokePaint);
                    canvas.drawLine(cX, cY - pixelRadius, cX, cY + pixelRadius, strokePaint);
                }
            }
            else if (objectType == SkyObject.TYPE_OPEN_CLUSTER) {
                if (passType == OBJECT_DRAW) {
                    fillPaint.setColor((SkySafariActivity.isNightVision()) ? 0xffff0000 : 0xffffff00);
                    canvas.drawOval(objRect, fillPaint);
                    strokePaint.setColor(0xff444444);
                    canvas.drawOval(objRect, strokePaint);
                }
            }
            else if (objectType == SkyObject.TYPE_BRIGHT_NEBULA) {
                if (passType == OBJECT_DRAW) {
                    fillPaint.setColor((SkySafariActivity.isNightVision()) ? 0xffff0000 : BRT_NEB_COLOR);
                    canvas.drawRect(objRect, fillPaint);
                    strokePaint.setColor(0xff444444);
                    canvas.drawRect(objRect, strokePaint);
                }
            }
            else if (objectType == SkyObject.TYPE_PLANETARY_NEBULA) {
                if (passType == OBJECT_DRAW) {
                    cX = screenPos.x;
                    cY = screenPos.y;
                    // The cross arms reach (5 + 3) scaled pixels, past the 5-pixel circle.
                    float pixelRadius = (DSO_RADIUS_IN_PIXELS + 3) * screenScaleFactor;
                    fillPaint.setColor((SkySafariActivity.isNightVision()) ? 0xffff0000 : PLN_NEB_COLOR);
                    canvas.drawOval(objRect, fillPaint);
                    strokePaint.setColor(0xff444444);
                    canvas.drawOval(objRect, strokePaint);
                    canvas.drawLine(cX - pixelRadius, cY, cX + pixelRadius, cY, strokePaint);
                    canvas.drawLine(cX, cY - pixelRadius, cX, cY + pixelRadius, strokePaint);
                }
            }
            else if (objectType == SkyObject.TYPE_DARK_NEBULA) {
                if (passType == OBJECT_DRAW) {
                    fillPaint.setColor((SkySafariActivity.isNightVision()) ? 0xffff0000 : 0xff444444);
                    canvas.drawRect(objRect, fillPaint);
                    strokePaint.setColor(0xff444444);
                    canvas.drawRect(objRect, strokePaint);
                }
            }
            else if (objectType >= SkyObject.TYPE_GALAXY && objectType <= SkyObject.TYPE_QUASAR) {
                if (passType == OBJECT_DRAW) {
                    cX = screenPos.x;
                    cY = screenPos.y;
                    float pixelRadius = DSO_RADIUS_IN_PIXELS * screenScaleFactor;
                    // DSO_RADIUS_IN_PIXELS / 2 is integer division: 5 / 2 = 2, so the ellipse is
                    // 10 by 4 pixels before scaling.
                    float radiusMinor = (DSO_RADIUS_IN_PIXELS / 2) * screenScaleFactor;
                    objRect.set(cX - pixelRadius, cY - radiusMinor, cX + pixelRadius, cY + radiusMinor);
                    fillPaint.setColor(0xffff0000);
                    canvas.drawOval(objRect, fillPaint);
                    strokePaint.setColor(0xff444444);
                    canvas.drawOval(objRect, strokePaint);
                }
            }
            else {
                if (passType == OBJECT_DRAW) {
                    fillPaint.setColor((SkySafariActivity.isNightVision()) ? 0xffff0000 : 0xffcccccc);
                    canvas.drawRect(objRect, fillPaint);
                    strokePaint.setColor(0xff444444);
                    canvas.drawRect(objRect, strokePaint);
                }
            }

            // In the hit-test pass every type uses the 5-pixel default box, since resizing happens
            // only when drawing. The box grows 8 scaled pixels per side; at scale 2 a half-width
            // of 10 becomes 26.
            if (showHighlightedList && passType == OBJECT_HIT_TEST && !selected) {
                objRect.inset(screenScaleFactor * -8.0f, screenScaleFactor * -8.0f);
                return (objRect.contains(tapPoint.x, tapPoint.y));
            }
        }

        return false;
    }

    /**
     * Order matters: the image must come before the labels that read imageRect, and the Sun before
     * the objects so symbols paint over it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int resID;
        int viewWidth;
        int viewHeight;

        if (galaxyImageBitmap == null) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            if (orientation == FACE_ON) {
                resID = R.drawable.galaxy_face_on;
            }
            else {
                resID = R.drawable.galaxy_edge_on;
            }
            // The bitmap is decoded for the current view size.
            galaxyImageBitmap = Utility.decodeSampledBitmapFromResource(getResources(), resID, viewWidth, viewHeight);
        }
        int imageWidth = galaxyImageBitmap.getWidth();

        float lightYearsPerPixel;
        lightYearsPerPixel = lightYearsPerPixel();
        // Light years per bitmap pixel over light years per view pixel. Example: a 2800 px bitmap
        // gives 48.94; with a field of 137037 light years across 1000 px (137.04 per pixel),
        // imageScale is about 0.357, so the bitmap draws 1000 px wide.
        imageScale = ((float)IMAGE_WIDTH_IN_LIGHT_YEARS / imageWidth) / lightYearsPerPixel;

        // Floor keeps the image from shrinking below 1 percent of its pixel size when zoomed far
        // out.
        if (imageScale < 0.01f) {
            imageScale = 0.01f;
        }

        drawGalaxyImage(canvas);

        // Arm labels and sectors appear only face-on and once the image is drawn above 10 percent
        // of its pixel size, where the text fits.
        if (imageScale > 0.10 && orientation == FACE_ON) {
            if (galaxyViewFragment.labelArms) {
                drawArmLabels(canvas);
            }
            if (galaxyViewFragment.showSectors) {
                drawSectors(canvas);
            }
        }

        drawSun(canvas);

        // Cleared once per draw pass and set again when the pass draws the selected object, so
        // centerOnSelectedObject acts only if the last draw showed the selected object.
        selectedObjectSunOffsetX = Float.POSITIVE_INFINITY;
        selectedObjectSunOffsetY = Float.POSITIVE_INFINITY;

        if (showHighlightedList) {
            int i = 0;
            SkyObjectID objectID = SkyChart.getHilitedObject(i);
            // The highlighted list is walked until getHilitedObject returns null; the tap handler
            // walks the same list by count.
            while (objectID != null) {
                processObject(objectID, OBJECT_DRAW, canvas);
                i++;
                objectID = SkyChart.getHilitedObject(i);
            }
        }
        else {
            SkyObjectID objectID = SkyChart.getSelectedObjectID();
            processObject(objectID, OBJECT_DRAW, canvas);
        }
    }


    public GalaxyView(Context context) {
        super(context);
        init();
    }

    public GalaxyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GalaxyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Neither setter redraws; callers must call invalidate.
     */
    public void setGalacticCenterOffsetX(float galacticCenterOffsetX) {
        this.galacticCenterOffsetX = galacticCenterOffsetX;
    }

    public void setGalacticCenterOffsetY(float galacticCenterOffsetY) {
        this.galacticCenterOffsetY = galacticCenterOffsetY;
    }

    /**
     * Does not reload the bitmap, so after the first draw only the coordinate math follows the new
     * orientation.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Sets the pan so the Sun term in screenCoordsForLocationFromSun cancels and the Sun lands at
     * the view center. Only this view changes; otherView is not updated.
     */
    public void centerOnSun() {
        if (orientation == FACE_ON) {
            galacticCenterOffsetX = SUN_DIST_FROM_GC_IN_LIGHT_YEARS;
            galacticCenterOffsetY = 0.0f;
        }
        else {
            galacticCenterOffsetX = SUN_DIST_FROM_GC_IN_LIGHT_YEARS;
            galacticCenterOffsetY = SUN_DIST_ABOVE_PLANE;
        }
        invalidate();
    }

    /**
     * Acts only when the last draw recorded the selected object. Example, face-on: the object at
     * (5000, -2000) from the Sun gives pan (21000, 2000), and -26000 + 21000 + 5000 = 0 and 0 +
     * 2000 - 2000 = 0 place it at the center.
     */
    public void centerOnSelectedObject() {
        if (!Float.isInfinite(selectedObjectSunOffsetX) && !Float.isInfinite(selectedObjectSunOffsetY)) {
            if (orientation == FACE_ON) {
                galacticCenterOffsetX = SUN_DIST_FROM_GC_IN_LIGHT_YEARS - selectedObjectSunOffsetX;
                galacticCenterOffsetY = -selectedObjectSunOffsetY;
            }
            else {
                galacticCenterOffsetX = SUN_DIST_FROM_GC_IN_LIGHT_YEARS - selectedObjectSunOffsetX;
                galacticCenterOffsetY = SUN_DIST_ABOVE_PLANE - selectedObjectSunOffsetY;
            }
            invalidate();
        }
    }

    /**
     * Zero pan puts the galactic center, which is also the image center, at the view center.
     */
    public void centerOnGalaxy() {
        galacticCenterOffsetX = 0.0f;
        galacticCenterOffsetY = 0.0f;
        invalidate();
    }

    /**
     * Truncates the float width to whole light years.
     */
    public int getFieldWidth() {
        return (int) fieldWidth;
    }

    /**
     * Zooms in by narrowing the field to 80 percent, for example 100000 to 80000 light years,
     * copies it to otherView, redraws both and tells the fragment the field of view changed.
     */
    public boolean onDoubleTap(MotionEvent event) {

        fieldWidth *= 0.8;
        otherView.fieldWidth = fieldWidth;

        invalidate();
        otherView.invalidate();

        galaxyViewFragment.fovChanged();

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking the action strips the pointer index so ACTION_POINTER_UP matches whichever
        // finger lifts.
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;

        // Set before the detectors see the event so a scroll reported during a pinch is ignored.
        if (event.getPointerCount() > 1) {
            doingScale = true;
        }

        scaleDetector.onTouchEvent(event);
        boolean rval = gestureDetector.onTouchEvent(event);

        // Cleared only after the detectors have handled the event, so the lifting event itself
        // does not pan.
        if (actionCode == MotionEvent.ACTION_POINTER_UP) {
            doingScale = false;
        }

        // Only the gesture detector's result is returned; returning true from its onDown keeps
        // later events of the gesture coming.
        return rval;
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return GalaxyView.this.onDoubleTap(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e, float distanceX, float distanceY) {

            if (!doingScale) {
                galacticCenterOffsetX -= distanceX * lightYearsPerPixel();
                galacticCenterOffsetY -= distanceY * lightYearsPerPixel();
                otherView.galacticCenterOffsetX = galacticCenterOffsetX;
                otherView.galacticCenterOffsetY = galacticCenterOffsetY;
                invalidate();
                otherView.invalidate();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            tapPoint.x = event.getX();
            tapPoint.y = event.getY();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (showHighlightedList) {
                SkyObjectID objectID;

                for (int i = SkyChart.getNumHilitedObjects() - 1; i >= 0; i--) {
                    objectID = SkyChart.getHilitedObject(i);
                    if (processObject(objectID, OBJECT_HIT_TEST, null)) {
                        SkyChart.setSelectedObject(objectID);
                        SkySafariActivity.currentInstance.updateSelectedObject();
                        invalidate();
                        otherView.invalidate();
                        return true;
                    }
                }
            }

            return false;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            return true;
        }

        /**
         * A spreading pinch gives a factor above 1 and narrows the field, zooming in; example:
         * factor 1.25 turns 100000 light years into 80000. The new width is shared with otherView
         * and the fragment is notified.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float scaleFactor = detector.getScaleFactor();
            fieldWidth /= scaleFactor;
            otherView.fieldWidth = fieldWidth;

            invalidate();
            otherView.invalidate();

            galaxyViewFragment.fovChanged();

            return true;
        }
    }
}
