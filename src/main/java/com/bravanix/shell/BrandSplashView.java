/*
 * Builds a full-screen startup splash entirely in code. The constructor stacks a circular logo
 * badge, a two-colour title with a subtitle, and a status pill inside one centred hero frame, then
 * pins a footer to the bottom edge. onDraw paints the gradient-and-grid backdrop beneath those
 * children. setStatus replaces the pill text, and dismiss fades the view out once and then removes
 * it from layout. The hero children are placed by fixed top margins rather than by measured
 * heights, so their spacing depends on those numbers.
 */
package com.bravanix.shell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Native startup splash: launcher logo, brand title and a small status row
 * over a drawn gradient backdrop.
 */
public final class BrandSplashView extends FrameLayout {

    private static final int CORAL = 0xFFFF5A2D;

    /**
     * One Paint is reused by every layer in onDraw, and each layer resets the shader or colour, so
     * the order of those calls matters.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView statusView;
    /**
     * Set by the first dismiss call so that later calls cannot restart the fade.
     */
    private boolean dismissed;

    public BrandSplashView(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, and without this call the backdrop would never be
        // painted.
        setWillNotDraw(false);
        // Makes the splash consume touches so they do not reach views beneath it while it is
        // visible.
        setClickable(true);

        FrameLayout hero = new FrameLayout(context);
        // The hero is centred vertically, so the whole stack moves as one block, and its height
        // wraps the lowest child, the pill at 382dp.
        addView(hero, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        FrameLayout logoWrap = new FrameLayout(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xB8FFFFFF);
        circle.setStroke(dp(1), 0xEEFFFFFF);
        logoWrap.setBackground(circle);
        logoWrap.setElevation(dp(12));
        // The 270dp badge leaves a 39dp ring around the 192dp logo on each side, since (270 - 192)
        // / 2 = 39.
        LayoutParams wrapLp = new LayoutParams(dp(270), dp(270));
        wrapLp.gravity = Gravity.CENTER_HORIZONTAL;
        hero.addView(logoWrap, wrapLp);

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams logoLp = new LayoutParams(dp(192), dp(192));
        logoLp.gravity = Gravity.CENTER;
        logoWrap.addView(logo, logoLp);

        LinearLayout textWrap = new LinearLayout(context);
        textWrap.setOrientation(LinearLayout.VERTICAL);
        textWrap.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams textLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLp.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins count from the hero's top, so the text starts 30dp below the 270dp badge.
        textLp.topMargin = dp(300);
        hero.addView(textWrap, textLp);

        TextView title = new TextView(context);
        SpannableString name = new SpannableString("BravaNix DESK");
        // Span indices are tied to the literal: 0 to 8 is "BravaNix", 9 to 13 is "DESK", and the
        // space at 8 keeps the default colour; retyping the title means updating both spans.
        name.setSpan(new ForegroundColorSpan(0xFF0B0D0D), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        name.setSpan(new ForegroundColorSpan(CORAL), 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(name);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setLetterSpacing(-0.04f);
        textWrap.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView subtitle = new TextView(context);
        subtitle.setText("ON-CHAIN DESKTOP");
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
        subtitle.setTextColor(0xFF7B7468);
        subtitle.setLetterSpacing(0.32f);
        subtitle.setTypeface(Typeface.MONOSPACE);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(8);
        textWrap.addView(subtitle, subLp);

        LinearLayout status = new LinearLayout(context);
        status.setOrientation(LinearLayout.HORIZONTAL);
        status.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xB8FFFFFF);
        pill.setCornerRadius(dp(22));
        pill.setStroke(dp(1), 0xEEFFFFFF);
        status.setBackground(pill);
        status.setPadding(dp(15), dp(10), dp(15), dp(10));
        LayoutParams statusLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusLp.gravity = Gravity.CENTER_HORIZONTAL;
        // This sits 82dp below the text block's top, so the title, its 8dp gap and the subtitle
        // must fit in that space.
        statusLp.topMargin = dp(382);
        hero.addView(status, statusLp);

        View dot = new View(context);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(CORAL);
        dot.setBackground(dotBg);
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(7), dp(7));
        dotLp.rightMargin = dp(10);
        status.addView(dot, dotLp);

        // Kept as a field so setStatus can change it after construction.
        statusView = new TextView(context);
        statusView.setText("VERIFYING CONTAINER");
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
        statusView.setTextColor(0xFF635D53);
        statusView.setLetterSpacing(0.18f);
        statusView.setTypeface(Typeface.MONOSPACE);
        status.addView(statusView);

        TextView footer = new TextView(context);
        footer.setText("CONTAINER  \u00b7  DESKTOP  \u00b7  WEBVIEW");
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8f);
        footer.setTextColor(0xFF8A8175);
        footer.setLetterSpacing(0.30f);
        footer.setTypeface(Typeface.MONOSPACE);
        // Added to the splash rather than the hero, so it stays 38dp above the bottom edge
        // wherever the hero lands.
        LayoutParams footerLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        footerLp.bottomMargin = dp(38);
        addView(footer, footerLp);
    }

    private int dp(int value) {
        // Scales by display density and rounds to the nearest pixel, so at density 2.75, dp(7) =
        // 19.25, which rounds to 19px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setStatus(String value) {
        // A null value is ignored and the previous text stays.
        if (statusView != null && value != null) {
            statusView.setText(value);
        }
    }

    public void dismiss() {
        if (dismissed) return;
        dismissed = true;
        animate()
                .alpha(0f)
                .setDuration(360)
                .withEndAction(() -> setVisibility(GONE))
                .start();
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        // New shaders are built on each draw from the current size, so the diagonal always spans
        // corner to corner, for example (0,0) to (1080,2400).
        paint.setShader(new LinearGradient(0, 0, w, h,
                new int[] {0xFFFBF8F1, 0xFFF2EDE3, 0xFFF8F3EA},
                new float[] {0f, 0.55f, 1f},
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, paint);

        // Each glow is centred on a fraction of the size, with a radius tied to the width: for
        // w=1080 this one is centred at x=129.6 with radius 669.6, and it fades to fully
        // transparent at the rim.
        paint.setShader(new RadialGradient(w * 0.12f, h * 0.06f, w * 0.62f,
                new int[] {0x5CFF9A70, 0x00FF9A70}, null, Shader.TileMode.CLAMP));
        c.drawCircle(w * 0.12f, h * 0.06f, w * 0.62f, paint);
        paint.setShader(new RadialGradient(w * 0.92f, h * 0.22f, w * 0.58f,
                new int[] {0x4E9DBEFF, 0x009DBEFF}, null, Shader.TileMode.CLAMP));
        c.drawCircle(w * 0.92f, h * 0.22f, w * 0.58f, paint);
        // Without clearing the shader, the grid lines would be painted with the last radial
        // gradient instead of the flat colour.
        paint.setShader(null);

        paint.setColor(0x0D0B0D0D);
        paint.setStrokeWidth(dp(1));
        int grid = dp(32);
        // Lines start at 0 and stop before w, so w=1080 with a 96px step gives 12 lines, from 0 to
        // 1056.
        for (int x = 0; x < w; x += grid) c.drawLine(x, 0, x, h, paint);
        for (int y = 0; y < h; y += grid) c.drawLine(0, y, w, y, paint);
    }
}
