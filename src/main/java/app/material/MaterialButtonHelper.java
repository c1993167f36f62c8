package app.material;

/* first-commit code kept out of the compile: it needs library internals with no public API
import app.shape.DrawableShapeState;
import app.shape.ShapeHolder;
import app.shape.ShapeModel;
import app.shape.ShapeModelDrawable;

import app.view.ViewPadding;
import app.view.ViewRegistry;

import app.color.MaterialColors;

import app.drawable.DrawableTints;

import app.ripple.RippleColors;
import app.ripple.RippleShapeDrawable;
import app.ripple.RippleState;
*/

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
/* first-commit code kept out of the compile: it needs library internals with no public API
import android.graphics.drawable.InsetDrawable;
*/
import android.graphics.drawable.LayerDrawable;
/* first-commit code kept out of the compile: it needs library internals with no public API
import android.graphics.drawable.RippleDrawable;
*/
import android.os.Build;

/* first-commit code kept out of the compile: it needs library internals with no public API
import com.google.android.material.button.MaterialButton;
*/

/* first-commit code kept out of the compile: it needs library internals with no public API
import java.util.WeakHashMap;
*/

/**
 * Builds and updates the layered background of a MaterialButton from its shape, tint, stroke,
 * ripple and inset fields.
 */
public final class MaterialButtonHelper {

    public static final boolean supportsRipple = true;

    /**
     * Only true up to API 22; there a shape change rebuilds the whole background instead of
     * updating the existing drawables.
     */
    public static final boolean legacyPadding = supportsRipple && Build.VERSION.SDK_INT <= 22;

/* first-commit code kept out of the compile: it needs library internals with no public API
    public final MaterialButton button;
    public ShapeModel shapeAppearance;
*/

    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public int insetBottom;

    public int cornerRadius;
    public int strokeWidth;

    public PorterDuff.Mode tintMode;
    public ColorStateList tintList;
    public ColorStateList strokeColor;
    public ColorStateList rippleColor;

    public Drawable maskDrawable;
    public LayerDrawable layerDrawable;

    public int elevation;

    public boolean checkable;

    public boolean hasStroke = false;
    public boolean suppressLayout = false;
    public boolean hasRippleCheck = false;
    public boolean shouldDraw = true;

/* first-commit code kept out of the compile: it needs library internals with no public API
    public MaterialButtonHelper(MaterialButton button, ShapeModel shapeAppearanceModel) {
        this.button = button;
        this.shapeAppearance = shapeAppearanceModel;
    }

*/
    /**
     * With three layers the mask sits at index 2; with the two layers of a RippleDrawable
     * (content, mask) it sits at index 1. Returns null before a background is built.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public final ShapeHolder getRippleShape() {
        if (this.layerDrawable != null && this.layerDrawable.getNumberOfLayers() > 1) {
            if (this.layerDrawable.getNumberOfLayers() > 2) {
                return (ShapeHolder)this.layerDrawable.getDrawable(2);
            } else {
                return (ShapeHolder)this.layerDrawable.getDrawable(1);
            }
        } else {
            return null;
        }
    }

*/
    /**
     * Inside the inset content, index 0 is the stroke surface (toggled) and index 1 is the filled
     * background. Returns null before updateBackground has run.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public final ShapeModelDrawable getBackgroundDrawable(boolean isToggled) {
        if (this.layerDrawable != null && this.layerDrawable.getNumberOfLayers() > 0) {
            return (ShapeModelDrawable)(supportsRipple ? ((LayerDrawable)((InsetDrawable)this.layerDrawable.getDrawable(0)).getDrawable())
                    .getDrawable(isToggled ? 0 : 1) : this.layerDrawable.getDrawable(isToggled ? 0 : 1));
        } else {
            return null;
        }
    }

    public final void setShapeAppearance(ShapeModel shapeAppearance) {
        this.shapeAppearance = shapeAppearance;
        // Replacing the background can change the view's padding, so the relative padding is saved
        // first and put back after the rebuild.
        if (legacyPadding && !this.suppressLayout) {
            WeakHashMap views = ViewRegistry.views;
            MaterialButton button = this.button;
            int paddingStart = ViewPadding.getPaddingStart(button);
            int paddingTop = button.getPaddingTop();
            int paddingEnd = ViewPadding.getPaddingEnd(button);
            int paddingBottom = button.getPaddingBottom();
            this.updateBackground();
            ViewPadding.setPaddingRelative(button, paddingStart, paddingTop, paddingEnd, paddingBottom);
        } else {
            // Otherwise the existing drawables are updated in place; each may be null if no
            // background exists yet.
            if (this.getBackgroundDrawable(false) != null) {
                this.getBackgroundDrawable(false).setShapeAppearanceModel(shapeAppearance);
            }

            if (this.getBackgroundDrawable(true) != null) {
                this.getBackgroundDrawable(true).setShapeAppearanceModel(shapeAppearance);
            }

            if (this.getRippleShape() != null) {
                this.getRippleShape().setShapeAppearanceModel(shapeAppearance);
            }

        }
    }

*/
    /**
     * Padding moves by the change in inset. Example: padding top 20, old inset 6, new inset 10
     * gives padding top 24.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public final void setInsets(int top, int bottom) {
        WeakHashMap views = ViewRegistry.views;
        MaterialButton button = this.button;
        int start = ViewPadding.getPaddingStart(button);
        int initialPaddingTop = button.getPaddingTop();
        int end = ViewPadding.getPaddingEnd(button);
        int initialPaddingBottom = button.getPaddingBottom();
        int initialInsetTop = this.insetTop;
        int initialInsetBottom = this.insetBottom;
        this.insetBottom = bottom;
        this.insetTop = top;
        // When layout is suppressed only the inset fields and padding change; the background keeps
        // its old insets until the next rebuild.
        if (!this.suppressLayout) {
            this.updateBackground();
        }

        ViewPadding.setPaddingRelative(button, start, initialPaddingTop + top - initialInsetTop,
                end, initialPaddingBottom + bottom - initialInsetBottom);
    }

*/
    /**
     * Builds a new background and installs it on the button; any earlier drawables are dropped, so
     * state lives in these fields.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public final void updateBackground() {
        ShapeModelDrawable backgroundDrawable = new ShapeModelDrawable(this.shapeAppearance);
        MaterialButton button = this.button;
        backgroundDrawable.initElevationOverlay(button.getContext());
        DrawableTints.setTintList(backgroundDrawable, this.tintList);
        if (this.tintMode != null) {
            DrawableTints.setTintMode(backgroundDrawable, this.tintMode);
        }

        backgroundDrawable.shapeState.strokeWidth = this.strokeWidth;
        backgroundDrawable.invalidateSelf();
        DrawableShapeState backgroundState = backgroundDrawable.shapeState;
        // Stroke colors are compared by reference; onStateChange is needed so the new list is
        // resolved against the current drawable state.
        if (backgroundState.strokeColor != this.strokeColor) {
            backgroundState.strokeColor = this.strokeColor;
            backgroundDrawable.onStateChange(backgroundDrawable.getState());
        }
        ShapeModelDrawable rippleDrawable = new ShapeModelDrawable(this.shapeAppearance);
        // Tint 0 makes the surface fill transparent; it shows only its stroke.
        rippleDrawable.setTint(0);
        // Without a stroke the surface stroke color is 0, fully transparent.
        int surfaceStrokeColor = this.hasStroke ? MaterialColors.getColor(button, 2130968838) : 0;
        rippleDrawable.shapeState.strokeWidth = this.strokeWidth;
        rippleDrawable.invalidateSelf();
        ColorStateList surfaceStrokeList = ColorStateList.valueOf(surfaceStrokeColor);
        DrawableShapeState surfaceState = rippleDrawable.shapeState;
        if (surfaceState.strokeColor != surfaceStrokeList) {
            surfaceState.strokeColor = surfaceStrokeList;
            rippleDrawable.onStateChange(rippleDrawable.getState());
        }
        Drawable rippleDrawableForDrawableContainer;
        if (supportsRipple) {
            this.maskDrawable = new ShapeModelDrawable(this.shapeAppearance);
            // Tint -1 is opaque white; a RippleDrawable mask only uses alpha to bound the ripple.
            DrawableTints.setTint(this.maskDrawable, -1);
            ColorStateList sanitizedRippleColor = RippleColors.sanitize(this.rippleColor);
            Drawable backgroundDrawableForDrawableContainer;

            // Surface first, background second; getBackgroundDrawable depends on this order.
            backgroundDrawableForDrawableContainer = new LayerDrawable(new Drawable[]{rippleDrawable, backgroundDrawable});
            rippleDrawableForDrawableContainer = this.layerDrawable = new RippleDrawable(sanitizedRippleColor, new InsetDrawable(backgroundDrawableForDrawableContainer, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom), this.maskDrawable);
        } else {
            ShapeModelDrawable maskShape = new ShapeModelDrawable(this.shapeAppearance);
            RippleState maskState = new RippleState();
            maskState.shapeDrawable = maskShape;
            maskState.enabled = false;
            this.maskDrawable = new RippleShapeDrawable(maskState);
            DrawableTints.setTintList(this.maskDrawable, RippleColors.sanitize(this.rippleColor));
            rippleDrawableForDrawableContainer = this.layerDrawable = new LayerDrawable(new Drawable[]{rippleDrawable, backgroundDrawable, this.maskDrawable});
            rippleDrawableForDrawableContainer = new InsetDrawable(rippleDrawableForDrawableContainer, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
        }

        // Elevation and drawable state go to the filled background after installing, since
        // getBackgroundDrawable reads the new layerDrawable.
        button.setInternalBackground(rippleDrawableForDrawableContainer);
        ShapeModelDrawable background = this.getBackgroundDrawable(false);
        if (background != null) {
            background.setElevation(this.elevation);
            background.setState(button.getDrawableState());
        }

    }

*/
    /**
     * Updates only stroke width and colors on the current drawables; does nothing before a
     * background exists, and touches the surface only when the background exists.
     */
/* first-commit code kept out of the compile: it needs library internals with no public API
    public final void updateTintColors() {
        ShapeModelDrawable backgroundDrawable = this.getBackgroundDrawable(false);
        ShapeModelDrawable rippleDrawable = this.getBackgroundDrawable(true);
        if (backgroundDrawable != null) {
            backgroundDrawable.shapeState.strokeWidth = this.strokeWidth;
            backgroundDrawable.invalidateSelf();
            DrawableShapeState backgroundState = backgroundDrawable.shapeState;
            if (backgroundState.strokeColor != this.strokeColor) {
                backgroundState.strokeColor = this.strokeColor;
                backgroundDrawable.onStateChange(backgroundDrawable.getState());
            }
            if (rippleDrawable != null) {
                int surfaceStrokeColor = this.hasStroke ? MaterialColors.getColor(this.button,
                        2130968838) : 0;
                rippleDrawable.shapeState.strokeWidth = this.strokeWidth;
                rippleDrawable.invalidateSelf();
                ColorStateList surfaceStrokeList = ColorStateList.valueOf(surfaceStrokeColor);
                DrawableShapeState surfaceState = rippleDrawable.shapeState;
                if (surfaceState.strokeColor != surfaceStrokeList) {
                    surfaceState.strokeColor = surfaceStrokeList;
                    rippleDrawable.onStateChange(rippleDrawable.getState());
                }
            }

        }
    }
*/

}
