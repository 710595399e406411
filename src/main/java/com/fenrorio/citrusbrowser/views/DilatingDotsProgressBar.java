/*
 * Draws three dots whose radii swell and shrink one after another, redrawn frame by frame. show
 * posts a starter that, after the delay, makes the view visible and records the start time. onDraw
 * draws nothing before that.
 */
package com.fenrorio.citrusbrowser.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Three dots that grow and shrink in turn, shown after a delay.
 */
public class DilatingDotsProgressBar extends View {

    private static final int DOTS = 3;
    private static final long CYCLE_MS = 1200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means the starter has not run yet.
     */
    private long startTime = -1;

    private final Runnable starter = new Runnable() {
        @Override
        public void run() {
            setVisibility(VISIBLE);
            startTime = AnimationUtils.currentAnimationTimeMillis();
            invalidate();
        }
    };

    public DilatingDotsProgressBar(Context context) {
        super(context);
        paint.setColor(0xFFF7931E);
    }

    public DilatingDotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFF7931E);
    }

    public void show(int delay) {
        // Removing a pending starter first makes repeat calls restart the delay instead of
        // starting twice.
        removeCallbacks(starter);
        postDelayed(starter, delay);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (startTime < 0) {
            return;
        }
        // Fraction of the 1200 ms cycle elapsed, e.g. 300 ms in gives 0.25.
        float phase = ((AnimationUtils.currentAnimationTimeMillis() - startTime) % CYCLE_MS) / (float) CYCLE_MS;
        // The radius fits three dots across and the full height, e.g. 300 × 40 px gives min(50,
        // 20) = 20 px.
        float maxRadius = Math.min(getWidth() / (2f * DOTS), getHeight() / 2f);
        for (int i = 0; i < DOTS; i++) {
            // Scale runs from 0.5 to 1 and each dot lags the one before by a third of a cycle; dot
            // i is largest when phase is i/3 + 0.5, modulo 1.
            float scale = 0.5f + 0.5f * (float) Math.abs(Math.sin(Math.PI * (phase - i / (float) DOTS)));
            // Centres sit at one sixth, half and five sixths of the width: 50, 150 and 250 px when
            // 300 wide.
            canvas.drawCircle(getWidth() * (2 * i + 1) / (2f * DOTS), getHeight() / 2f, maxRadius * scale, paint);
        }
        // Asking for the next frame here keeps the animation running as long as the view is drawn.
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
