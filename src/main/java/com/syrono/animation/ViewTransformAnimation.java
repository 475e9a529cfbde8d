/*
 * Emulates the View transform properties (translation, scale, rotation, pivot, alpha and position)
 * by attaching a zero-length, fill-after Animation to a view and re-applying the stored values
 * each time the view draws. Callers get the instance through of and then call setters. Each
 * geometric setter records the view's transformed rectangle with saveBounds, updates its field,
 * and then invalidateBounds repaints the union of the old and new rectangles in the parent.
 * applyMatrix is the single place that turns the fields into a Matrix, and both drawing
 * (applyTransformation) and bounds calculation (computeBounds) use it. The view is held weakly, so
 * each method first checks that it still exists and does nothing, or returns 0, once it is gone.
 */
package com.syrono.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation extends Animation {

    /**
     * True if the Android version is less than 3.0 (Honeycomb).
     */
    public static final boolean preHoneycomb =
            Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;

    //
    // A weak reference map from view->animation so the same view reuses its animation
    //
    private static final WeakHashMap<View, ViewTransformAnimation> animators =
            new WeakHashMap<View, ViewTransformAnimation>();

    /**
     * Reused by applyMatrix for the three rotations; save and restore around each use keep its
     * state from building up between draws.
     */
    private final Camera camera = new Camera();

    /**
     * Stored transform values start at identity (no shift, full opacity, unit scale, no rotation)
     * and reach the screen only when the view draws through applyTransformation.
     */
    private float translationX;
    private float translationY;
    private float alpha = 1;
    private float scaleX = 1;
    private float scaleY = 1;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    /**
     * Pivot coordinates are in the view's own pixels; while pivotSet is false, applyMatrix ignores
     * them and uses the view's centre.
     */
    private float pivotX;
    private float pivotY;
    /**
     * Becomes true on the first setPivotX or setPivotY and is never cleared, so setting one pivot
     * axis also fixes the other at its stored value, 0 by default.
     */
    private boolean pivotSet;

    private final WeakReference<View> viewRef;
    /**
     * Transformed rectangle in parent coordinates captured by saveBounds before a change;
     * invalidateBounds unions it with the new rectangle.
     */
    private final RectF bounds = new RectF();
    /**
     * Scratch rectangle for the post-change bounds, kept separate so bounds still holds the
     * earlier area.
     */
    private final RectF tempBounds = new RectF();
    /**
     * Scratch matrix that computeBounds resets and refills, so bounds calculation never touches
     * the Transformation's matrix.
     */
    private final Matrix matrix = new Matrix();

    /**
     * Create an animation for the given view and attach it to the view
     *
     * @param view the View to manipulate
     */
    private ViewTransformAnimation(final View view) {
        // A zero duration ends the animation at once, and fill-after keeps its final
        // Transformation, so the stored values stay applied on every later draw.
        setDuration(0);
        setFillAfter(true);
        // Attaching here lets of detect later whether something else has replaced this animation
        // on the view.
        view.setAnimation(this);
        viewRef = new WeakReference<View>(view);
    }

    /**
     * Returns the animation attached to the given view, creating a new one if needed
     *
     * @param view the view to animate (in a listview for example)
     * @return the animation for this view
     */
    public static ViewTransformAnimation of(final View view) {
        // Example: after another caller runs view.setAnimation on a different animation, the
        // cached instance no longer equals view.getAnimation(), so a fresh one with identity
        // values is created and attached; earlier transform values are not carried over.
        ViewTransformAnimation existingAnimation = animators.get(view);
        if (existingAnimation == null || existingAnimation != view.getAnimation()) {
            // either we have no animation on it or
            // someone else replaced the previous animation for this view
            existingAnimation = new ViewTransformAnimation(view);
            // The new animation holds the view only weakly, so this map entry does not keep its
            // key view from being collected.
            animators.put(view, existingAnimation);
        }
        return existingAnimation;
    }

    /**
     * {@link View#getAlpha()}
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * {@link View#setAlpha(float)}
     */
    public void setAlpha(float alpha) {
        // Alpha does not change the drawn area, so only the view itself is invalidated, not a
        // rectangle in the parent.
        if (this.alpha == alpha) return;
        this.alpha = alpha;
        View view = viewRef.get();
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * {@link View#setScrollX(int)}
     */
    public void setScrollX(int scrollX) {
        // Scroll is not stored here; it goes straight to the view's real scroll position and keeps
        // the other axis unchanged.
        View view = viewRef.get();
        if (view != null) {
            view.scrollTo(scrollX, view.getScrollY());
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime is ignored because the output depends only on the stored fields, so
        // every frame produces the same transform.
        View view = viewRef.get();
        if (view != null) {
            t.setAlpha(alpha);
            applyMatrix(t.getMatrix(), view);
        }
    }

    /**
     * {@link View#getPivotX()}
     */
    public float getPivotX() {
        return pivotX;
    }

    /**
     * {@link View#setPivotX(float)}
     */
    public void setPivotX(float pivotX) {
        // The pivotSet check lets the first call through even when the value equals the default 0,
        // because that call moves the pivot away from the view's centre.
        if (pivotSet && this.pivotX == pivotX) return;
        // Every geometric setter must save bounds with the old value before changing the field;
        // otherwise the area the view leaves would not be repainted.
        saveBounds();
        pivotSet = true;
        this.pivotX = pivotX;
        invalidateBounds();
    }

    /**
     * {@link View#setScrollY(int)}
     */
    public void setScrollY(int scrollY) {
        View view = viewRef.get();
        if (view != null) {
            view.scrollTo(view.getScrollX(), scrollY);
        }
    }

    /**
     * {@link View#getPivotY()}
     */
    public float getPivotY() {
        return pivotY;
    }

    /**
     * {@link View#setPivotY(float)}
     */
    public void setPivotY(float pivotY) {
        if (pivotSet && this.pivotY == pivotY) return;
        saveBounds();
        pivotSet = true;
        this.pivotY = pivotY;
        invalidateBounds();
    }

    /**
     * {@link View#getRotation()}
     */
    public float getRotationZ() {
        return rotationZ;
    }

    /**
     * {@link View#setRotation(float)}
     */
    public void setRotationZ(float rotationZ) {
        if (this.rotationZ == rotationZ) return;
        saveBounds();
        this.rotationZ = rotationZ;
        invalidateBounds();
    }

    /**
     * {@link View#getRotationX}
     */
    public float getRotationX() {
        return rotationX;
    }

    /**
     * {@link View#setRotationX}
     */
    public void setRotationX(float rotationX) {
        if (this.rotationX == rotationX) return;
        saveBounds();
        this.rotationX = rotationX;
        invalidateBounds();
    }

    /**
     * {@link View#getRotationY}
     */
    public float getRotationY() {
        return rotationY;
    }

    /**
     * {@link View#setRotationY}
     */
    public void setRotationY(float rotationY) {
        if (this.rotationY == rotationY) return;
        saveBounds();
        this.rotationY = rotationY;
        invalidateBounds();
    }

    /**
     * {@link View#getScaleX}
     */
    public float getScaleX() {
        return scaleX;
    }

    /**
     * {@link View#setScaleX}
     */
    public void setScaleX(float scaleX) {
        if (this.scaleX == scaleX) return;
        saveBounds();
        this.scaleX = scaleX;
        invalidateBounds();
    }

    /**
     * {@link View#getScaleY}
     */
    public float getScaleY() {
        return scaleY;
    }

    /**
     * {@link View#setScaleY}
     */
    public void setScaleY(float scaleY) {
        if (this.scaleY == scaleY) return;
        saveBounds();
        this.scaleY = scaleY;
        invalidateBounds();
    }

    /**
     * {@link View#getScrollX()}
     */
    public int getScrollX() {
        View view = viewRef.get();
        // Returns 0 once the view has been collected.
        return view == null ? 0 : view.getScrollX();
    }

    /**
     * {@link View#setTranslationX(float)}
     */
    public void setTranslationX(float translationX) {
        if (this.translationX == translationX) return;
        saveBounds();
        this.translationX = translationX;
        invalidateBounds();
    }

    /**
     * {@link View#getScrollY()}
     */
    public int getScrollY() {
        View view = viewRef.get();
        return view == null ? 0 : view.getScrollY();
    }

    /**
     * {@link View#setTranslationY(float)}
     */
    public void setTranslationY(float translationY) {
        if (this.translationY == translationY) return;
        saveBounds();
        this.translationY = translationY;
        invalidateBounds();
    }

    /**
     * {@link View#getTranslationX}
     */
    public float getTranslationX() {
        return translationX;
    }

    /**
     * {@link View#setX}
     */
    public void setX(float x) {
        View view = viewRef.get();
        if (view != null) {
            // Stored as an offset from the layout position; for example, left 100 and x 150 give
            // translationX 50.
            setTranslationX(x - view.getLeft());
        }
    }

    /**
     * {@link View#getTranslationY}
     */
    public float getTranslationY() {
        return translationY;
    }

    /**
     * {@link View#setY}
     */
    public void setY(float y) {
        View view = viewRef.get();
        if (view != null) {
            setTranslationY(y - view.getTop());
        }
    }

    /**
     * {@link View#getX}
     */
    public float getX() {
        View view = viewRef.get();
        // Layout left plus the stored translation, the inverse of setX.
        return view == null ? 0 : view.getLeft() + translationX;
    }

    /**
     * {@link View#getY}
     */
    public float getY() {
        View view = viewRef.get();
        return view == null ? 0 : view.getTop() + translationY;
    }

    private void applyMatrix(final Matrix matrix, final View view) {
        // get pre transformation parameters
        float width = view.getWidth();
        float height = view.getHeight();
        // Without an explicit pivot, rotation and scale act about the centre, for example (50, 30)
        // for a 100 by 60 view.
        float originX = pivotSet ? pivotX : width / 2f;
        float originY = pivotSet ? pivotY : height / 2f;
        float rotationX = this.rotationX;
        float rotationY = this.rotationY;
        float rotationZ = this.rotationZ;

        // take into account 3D transforms
        if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {
            Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            // Camera.getMatrix overwrites the target, so when any rotation is present the earlier
            // content of the passed matrix is replaced.
            camera.getMatrix(matrix);
            camera.restore();
            // The camera rotates about the origin; moving the pivot to the origin first and back
            // afterwards makes the rotation happen about the pivot.
            matrix.preTranslate(-originX, -originY);
            matrix.postTranslate(originX, originY);
        }

        float sX = this.scaleX;
        float sY = this.scaleY;
        if (sX != 1.0f || sY != 1.0f) {
            // postScale scales about (0, 0), so the translation that follows moves the pivot back.
            // Example: width 100, originX 50 and sX 2 put the pivot at 100, and the shift
            // -(50/100)*(200-100) = -50 returns it to 50.
            matrix.postScale(sX, sY);
            matrix.postTranslate(-(originX / width) * ((sX * width) - width),
                    -(originY / height) * ((sY * height) - height));
        }

        // Translation comes last, so rotation and scale do not affect it.
        matrix.postTranslate(translationX, translationY);
    }

    private void computeBounds(RectF bounds, View view) {
        bounds.set(0, 0, view.getWidth(), view.getHeight());

        // apply matrix
        Matrix matrix = this.matrix;
        // Reset so each computation starts from identity rather than from the last result.
        matrix.reset();
        applyMatrix(matrix, view);
        matrix.mapRect(bounds);

        // offset to global coordinates
        bounds.offset(view.getLeft(), view.getTop());

        // ensure that right > left and bottom > top
        if (bounds.right < bounds.left) {
            final float f = bounds.right;
            bounds.right = bounds.left;
            bounds.left = f;
        }
        if (bounds.bottom < bounds.top) {
            final float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    /**
     * Does nothing when the view is gone, and bounds keeps its previous content.
     */
    private void saveBounds() {
        View view = viewRef.get();
        if (view != null) {
            computeBounds(bounds, view);
        }
    }

    private void invalidateBounds() {
        View view = viewRef.get();
        // Views without a parent are skipped, because the repaint request goes to the parent.
        if (view != null && view.getParent() != null) {
            RectF bounds = tempBounds;
            computeBounds(bounds, view);
            // Rounding outward with floor and ceil makes the integer dirty rectangle cover every
            // partly touched pixel. Invalidating the parent also covers any area outside the
            // view's own bounds that the transform reaches.
            bounds.union(this.bounds);
            ((View) view.getParent()).invalidate((int) Math.floor(bounds.left),
                    (int) Math.floor(bounds.top),
                    (int) Math.ceil(bounds.right),
                    (int) Math.ceil(bounds.bottom));
        }
    }
}
