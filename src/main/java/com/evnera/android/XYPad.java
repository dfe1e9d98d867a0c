/*
 * A touch pad that maps a finger position to two values in [0, 1]: x is complexity and y is
 * warmth, with the top meaning 1. It reports each change to a callback and draws a marker at the
 * current point. Touch and drawing share an 18 dp inset, so the inner edges map to exactly 0 and
 * 1.
 */
package com.evnera.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

final class XYPad extends View {
    /**
     * Receives the values on every down and move event.
     */
    interface Changed { void changed(float x, float y); }
    private final Changed listener; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int accent; private float complexity; private float warmth;

    XYPad(Context context, int color, float initialX, float initialY, Changed callback) {
        super(context); accent = color; complexity = initialX; warmth = initialY; listener = callback;
        // Excluded from accessibility and focus, so the pad is reachable by touch only.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); setFocusable(false);
    }
    /**
     * Moves the marker without calling the listener, for syncing from outside.
     */
    void values(float x, float y) { complexity = x; warmth = y; invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); float padding = dp(18), right = getWidth() - padding, bottom = getHeight() - padding;
        paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), new int[]{0xff1b303b,0xff31362c,0xff57412d}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(padding, padding, right, bottom, dp(20), dp(20), paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0x22ffffff);
        canvas.drawLine(getWidth()/2f, padding, getWidth()/2f, bottom, paint);
        canvas.drawLine(padding, getHeight()/2f, right, getHeight()/2f, paint);
        paint.setStyle(Paint.Style.FILL); float x = padding + complexity * (right - padding);
        // Warmth is inverted so that 1 draws at the top.
        float y = padding + (1f-warmth) * (bottom - padding); paint.setColor(0x55ffffff); canvas.drawCircle(x,y,dp(15),paint);
        paint.setColor(accent); canvas.drawCircle(x,y,dp(9),paint);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Stops a parent, such as a scrolling container, from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true); float padding = dp(18);
            // Maps into the inset area and clamps. With width 300 px at density 1, x 159 gives
            // (159 - 18) / 264 ≈ 0.534.
            complexity = Math.max(0, Math.min(1, (event.getX() - padding) / (getWidth() - padding * 2)));
            warmth = 1f - Math.max(0, Math.min(1, (event.getY() - padding) / (getHeight() - 2 * padding)));
            listener.changed(complexity, warmth); invalidate(); return true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
            // Only a finished touch counts as a click; a cancel does not.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }
    /**
     * Overridden so the click from onTouchEvent goes through the standard handling and always
     * reports handled.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
    /**
     * Converts dp to pixels using the display density.
     */
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
}
