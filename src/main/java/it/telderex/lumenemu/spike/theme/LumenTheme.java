/*
 * Static palette of opaque RGB colours plus helpers that turn dp sizes into pixels, apply opacity
 * and build rounded backgrounds. rounded relies on dp for its radius and stroke, and the
 * navigation helpers combine rounded drawables and palette colours into state-dependent
 * backgrounds and text colours.
 */
package it.telderex.lumenemu.spike.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;

/** Small theme primitives for the UI. */
public final class LumenTheme {
    public static final int CANVAS = Color.rgb(10, 14, 18);
    public static final int SURFACE = Color.rgb(18, 24, 32);
    public static final int RAISED = Color.rgb(25, 35, 45);
    public static final int BORDER = Color.rgb(43, 57, 70);
    public static final int TEXT_PRIMARY = Color.rgb(244, 247, 250);
    public static final int TEXT_SECONDARY = Color.rgb(170, 182, 195);
    public static final int MINT = Color.rgb(93, 224, 192);
    public static final int BLUE = Color.rgb(105, 175, 255);
    public static final int AMBER = Color.rgb(255, 184, 107);
    public static final int VIOLET = Color.rgb(169, 148, 255);
    public static final int RED = Color.rgb(255, 112, 120);

    private LumenTheme() { }

    /**
     * The length is in dp; it is scaled by the display metrics and rounded to whole pixels, so
     * 12 dp at a scale of 2.0 gives 24.
     */
    public static int dp(Context context, float lengthDp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, lengthDp,
                context.getResources().getDisplayMetrics()));
    }

    public static int withAlpha(int color, float opacity) {
        // Opacity is scaled and clamped to 0..255, so 0.5 becomes round(127.5) = 128 and values
        // outside 0..1 saturate; the colour's own alpha is discarded.
        int alpha = Math.max(0, Math.min(255, Math.round(opacity * 255f)));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static GradientDrawable rounded(
            Context context, int fill, float radiusDp, int border, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        // A zero or negative stroke width leaves the border colour unused and draws no outline.
        if (strokeDp > 0f) drawable.setStroke(dp(context, strokeDp), border);
        return drawable;
    }

    /** Rounded navigation item background, highlighted when selected or pressed. */
    public static StateListDrawable navigationBackground(Context context) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, rounded(
                context, RAISED, 12, MINT, 1));
        states.addState(new int[]{android.R.attr.state_pressed}, rounded(
                context, RAISED, 12, MINT, 1));
        // A state list uses the first entry that matches, so this catch-all empty state must stay
        // last or it would hide the selected and pressed looks.
        states.addState(new int[]{}, rounded(context, Color.TRANSPARENT, 12, BORDER, 1));
        return states;
    }

    public static ColorStateList navigationTextColors() {
        return new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{TEXT_PRIMARY, TEXT_SECONDARY});
    }

    /** Removes elevation and the default state list animator so the view stays flat. */
    public static void removeDefaultElevation(View view) {
        view.setElevation(0f);
        view.setStateListAnimator(null);
    }
}
