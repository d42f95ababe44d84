/*
 * Builds the shell's frosted-glass look from layered gradient drawables, and applies touch
 * filtering, screenshot blocking and background blur to views and dialogs. Sizes given in dp are
 * turned into pixels by dp, so each drawable follows the current screen density. Each builder call
 * returns new drawable instances, and button and bar are thin wrappers over panel. The dialog
 * helpers do nothing for a null dialog or a missing window, and they swallow any failure.
 */
package com.bravanix.shell;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public final class GlassUi {
    private GlassUi() {}

    /**
     * Rounds to the nearest pixel: at density 2.75, 18 dp is 49.5 and becomes 50, and at density
     * 1.5, 1 dp becomes 2.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static Drawable background(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFF8FCF9, 0xFFEAF5EE, 0xFFF3FAF5});
    }

    /**
     * Uses the same vertical gradient form as background, but every stop has full alpha, so
     * nothing behind the view shows through.
     */
    public static Drawable opaqueLock(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF07100B, 0xFF0A1710, 0xFF07100B});
    }

    /**
     * Stacks three layers with the same corner radius: a translucent base gradient with a 1 dp
     * outer stroke, a top-to-bottom sheen, and an empty fill that carries a second 1 dp stroke.
     * The dark flag picks the color set for dark surfaces.
     */
    public static Drawable panel(Context context, int radiusDp, boolean dark) {
        int radius = dp(context, radiusDp);
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                dark ? new int[]{0xE60C1A13, 0xCC07100B, 0xE60B1811} : new int[]{0xE6FFFFFF, 0xBFF1FAF4, 0xD9FFFFFF});
        base.setCornerRadius(radius);
        base.setStroke(dp(context, 1), dark ? 0x55FFFFFF : 0xE6FFFFFF);
        GradientDrawable sheen = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                dark ? new int[]{0x33FFFFFF, 0x0FFFFFFF, 0x00000000} : new int[]{0x66FFFFFF, 0x22FFFFFF, 0x00FFFFFF});
        sheen.setCornerRadius(radius);
        GradientDrawable inner = new GradientDrawable();
        // The fill is transparent, so only this layer's stroke is drawn.
        inner.setColor(0x00000000);
        inner.setCornerRadius(radius);
        inner.setStroke(dp(context, 1), dark ? 0x22FFFFFF : 0x336B8F7E);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{base, sheen, inner});
        // The base fills the whole bounds, while the sheen and the inner stroke are inset by 1 dp
        // on every side, so they sit inside the outer stroke instead of covering it.
        layers.setLayerInset(0, 0, 0, 0, 0);
        layers.setLayerInset(1, dp(context, 1), dp(context, 1), dp(context, 1), dp(context, 1));
        layers.setLayerInset(2, dp(context, 1), dp(context, 1), dp(context, 1), dp(context, 1));
        return layers;
    }

    public static Drawable bar(Context context, boolean dark) {
        // A panel with an 18 dp radius.
        return panel(context, 18, dark);
    }

    public static Drawable button(Context context, int radiusDp, boolean dark) {
        // The panel is passed as the ripple's content with a null mask, so the press ripple is
        // drawn over the panel itself. Dark panels get a light ripple and light panels a dark one.
        Drawable mask = panel(context, radiusDp, dark);
        int ripple = dark ? 0x33FFFFFF : 0x33000000;
        return new RippleDrawable(ColorStateList.valueOf(ripple), mask, null);
    }

    public static Drawable titleBar(Context context) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xF2FFFFFF, 0xE6F1FAF4});
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners are rounded by 16 dp and the bottom edge stays square.
        d.setCornerRadii(new float[]{dp(context,16), dp(context,16), dp(context,16), dp(context,16), 0, 0, 0, 0});
        d.setStroke(dp(context, 1), 0x88FFFFFF);
        return d;
    }

    /**
     * Any failure to query the activity service counts as not low-RAM, so blur is still attempted.
     */
    private static boolean lowRam(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return am != null && am.isLowRamDevice();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks the view tree depth-first and marks only the views present at the time of the call.
     * Views added later are not covered, so call it again after the tree changes.
     */
    public static void hardenTree(View root) {
        if (root == null) return;
        root.setFilterTouchesWhenObscured(true);
        // A view keeps a single OnTouchListener, so this replaces any listener set earlier, and a
        // later setOnTouchListener on the same view replaces it. For unobscured events the
        // listener returns false, so normal touch handling continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Swallow touches that arrive while another window obscures this one.
            root.setOnTouchListener((view, event) -> (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0 || (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) hardenTree(group.getChildAt(i));
        }
    }

    /**
     * Adds or clears the secure flag, so the same call switches protection on and off.
     */
    public static void secureDialog(Dialog dialog, boolean secure) {
        if (dialog == null) return;
        try {
            Window window = dialog.getWindow();
            if (window == null) return;
            if (secure) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Throwable ignored) {}
    }

    public static void blurDialog(Dialog dialog) {
        if (dialog == null) return;
        try {
            // Low-RAM devices get no blur.
            if (lowRam(dialog.getContext())) return;
            Window window = dialog.getWindow();
            if (window == null) return;
            // Background blur needs API 31 (S). On older releases the window is left untouched.
            // The blur radius is 22 dp converted to pixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                window.setBackgroundBlurRadius(dp(dialog.getContext(), 22));
            }
        } catch (Throwable ignored) {}
    }
}
