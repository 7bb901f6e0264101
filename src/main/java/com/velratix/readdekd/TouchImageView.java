package com.velratix.readdekd;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView drawn at a zoom of its natural pixel size, centred, with pinch zoom and one-finger pan.
 */
public class TouchImageView extends ImageView {
    private final Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    private float minZoom = 1f;
    private float maxZoom = 3f;
    private float baseZoom = 1f;    // the zoom last given to setZoom; min/max are relative to it
    private float zoom = 1f;        // the scale the image is drawn at now
    private float transX, transY;   // where the image's top-left corner is drawn
    private boolean centred;        // false until the image has been centred for the view size
    private float lastX, lastY;
    /**
     * -1 means no finger is followed. MOVE events are ignored until a DOWN sets it.
     */
    private int activePointer = -1;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The focus is in view coordinates, but the matrix works inside the padding, so
                // the focus is shifted by the left and top padding.
                zoomBy(detector.getScaleFactor(), detector.getFocusX() - getPaddingLeft(),
                        detector.getFocusY() - getPaddingTop());
                return true;
            }
        });
    }

    /** Lowest pinch zoom, as a factor of the zoom given to setZoom (or of the natural size). */
    public void setMinZoom(float min) {
        minZoom = min;
    }

    /** Highest pinch zoom, as a factor of the zoom given to setZoom (or of the natural size). */
    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    /**
     * Draws the image at z times its pixel size, centred in the view. Not clamped by min/max zoom;
     * may be called before layout, in which case it is applied once the view has its size.
     */
    public void setZoom(float z) {
        // Zero or negative zoom would collapse or flip the image, and zoomBy divides by zoom.
        if (z <= 0) return;
        baseZoom = z;
        zoom = z;
        centred = false;
        applyMatrix();
    }

    /** The scale the image is drawn at now (1 = natural pixel size). */
    public float getCurrentZoom() {
        return zoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by the ImageView constructor before this class's fields exist.
        if (mMatrix != null) {
            centred = false;
            applyMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size recentres the image and drops any pan.
        centred = false;
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointer = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Keep following a finger that stays down, without a jump.
                int keep = 0;
                // If the finger at index 0 lifts, follow index 1 instead. lastX and lastY are
                // reset so the next move measures from the followed finger.
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) keep = 1;
                activePointer = event.getPointerId(keep);
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int idx = event.findPointerIndex(activePointer);
                if (idx < 0) break;
                float x = event.getX(idx), y = event.getY(idx);
                // A pinch does not pan. lastX and lastY still update, so panning resumes without a
                // jump when the pinch ends.
                if (!mScaleDetector.isInProgress()) {
                    transX += x - lastX;
                    transY += y - lastY;
                    applyMatrix();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointer = -1;
                break;
        }
        return true;
    }

    /** Multiplies the zoom by factor around (fx, fy) in the padded area, within min/max zoom. */
    private void zoomBy(float factor, float fx, float fy) {
        // The limits are relative to baseZoom: after setZoom(2) with min 1 and max 3, pinching
        // stays within 2 to 6.
        float z = Math.max(baseZoom * minZoom, Math.min(baseZoom * maxZoom, zoom * factor));
        float f = z / zoom;
        // This keeps the image point under the focus fixed. With transX 0, fx 100 and f 2, transX
        // becomes -100, and the pixel once at 100 is drawn at -100 + 200 = 100.
        transX = fx - (fx - transX) * f;
        transY = fy - (fy - transY) * f;
        zoom = z;
        applyMatrix();
    }

    /**
     * Sets the image matrix from zoom and translation. An image smaller than the view is centred
     * on that axis; a larger one may be panned but never leaves a gap at its edges.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout or without a drawable nothing is set, and centred stays false, so the
        // first call with a size does the centring.
        if (d == null || vw <= 0 || vh <= 0) return;
        float iw = d.getIntrinsicWidth() * zoom;
        float ih = d.getIntrinsicHeight() * zoom;
        if (!centred) {
            transX = (vw - iw) / 2f;
            transY = (vh - ih) / 2f;
            centred = true;
        }
        transX = fit(transX, vw, iw);
        transY = fit(transY, vh, ih);
        // Scale comes first, so the translation is in view pixels and is not scaled.
        mMatrix.setScale(zoom, zoom);
        mMatrix.postTranslate(transX, transY);
        setImageMatrix(mMatrix);
    }

    private static float fit(float t, float view, float content) {
        // With view 100 and content 60, t becomes 20. With content 300, t is kept within -200 to
        // 0.
        if (content <= view) return (view - content) / 2f;
        return Math.max(view - content, Math.min(0f, t));
    }
}
