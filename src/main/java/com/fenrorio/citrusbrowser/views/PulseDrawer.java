/*
 * Paints a pulsing ring animation into a rectangle of a host view's canvas: a background tint plus
 * overlapping expanding circles whose colours and sizes repeat every 2000 ms. The host calls
 * setBounds and calls draw from its own drawing; while running or fading, draw keeps requesting
 * the next frame through the view. start resets the clock, and stop begins a 1000 ms fade after
 * which drawing stops.
 */
package com.fenrorio.citrusbrowser.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class PulseDrawer {

    /**
     * Shared by all instances; eases both ring growth and the fade-out band.
     */
    private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final Paint paint = new Paint();
    private final RectF layerBounds = new RectF();

    private boolean running;
    private View view;
    private float progress;

    private long startTime;
    /**
     * Zero means no fade is pending; draw resets it to zero once 1000 ms have passed.
     */
    private long fadeStartTime;

    private int colorA;
    private int colorB;
    private int colorC;
    private int colorD;
    private Rect bounds = new Rect();


    public PulseDrawer(View view) {
        this.view = view;
        // Defaults are black at four decreasing opacities.
        colorA = 0xB3000000;
        colorB = 0x80000000;
        colorC = 0x4D000000;
        colorD = 0x1A000000;
    }

    public void setColors(int color1, int color2, int color3, int color4) {
        colorA = color1;
        colorB = color2;
        colorC = color3;
        colorD = color4;
    }

    /**
     * Ignored while already running; a restart resets startTime, so the first cycle again shows
     * colorA as background.
     */
    public void start() {
        if (!running) {
            progress = 0;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            running = true;
            view.postInvalidate();
        }
    }

    /**
     * Ends the pulse: the fade-out runs for 1000 ms, then drawing and invalidating stop.
     */
    public void stop() {
        if (running) {
            running = false;
            fadeStartTime = AnimationUtils.currentAnimationTimeMillis();
            view.postInvalidate();
        }
    }

    public void draw(Canvas canvas) {
        int width = bounds.width();
        int height = bounds.height();
        int cx = width / 2;
        int cy = height / 2;
        boolean drawingLayer = false;

        int saved = canvas.save();
        canvas.clipRect(bounds);

        // Frames are produced while running and during the fade that follows stop.
        if (running || fadeStartTime > 0) {
            // Animation cycles every 2000 ms; the fade-out layer sweeps over 1000 ms
            long animationTime = AnimationUtils.currentAnimationTimeMillis();
            long elapsedTimeAnimation = (animationTime - startTime) % 2000L;
            long elapsedCycles = (animationTime - startTime) / 2000L;
            // time runs from 0 to just under 100 in each cycle, e.g. 1300 ms into a cycle gives
            // 65.
            float time = elapsedTimeAnimation / 20.0f;

            float radius;
            if (!running) {
                long elapsedTime = animationTime - fadeStartTime;
                // Once the fade has lasted 1000 ms the fade flag is cleared and nothing more is
                // drawn or invalidated.
                if (elapsedTime >= 1000L) {
                    fadeStartTime = 0;
                    return;
                }
                elapsedTime %= 1000L;
                // factor is elapsed time over 1000, e.g. 500 ms gives 0.5; the interpolator maps
                // 0.5 to 0.5, so the band then spans half the width centred on cx.
                float factor = (elapsedTime / 10.0f) / 100.0f;
                radius = (width / 2) * interpolator.getInterpolation(factor);
                layerBounds.set(cx - radius, 0, cx + radius, height);
                // Everything drawn until the next restore goes into a layer with alpha 0x00 over
                // that band.
                canvas.saveLayerAlpha(layerBounds, 0x00, 0);
                drawingLayer = true;
            }

            // The first cycle after start keeps colorA as background; later cycles step D, A, B, C
            // by quarter, e.g. time 65 gives colorB.
            if (elapsedCycles == 0) {
                canvas.drawColor(colorA);
            } else if (time >= 0 && time < 25) {
                canvas.drawColor(colorD);
            } else if (time >= 25 && time < 50) {
                canvas.drawColor(colorA);
            } else if (time >= 50 && time < 75) {
                canvas.drawColor(colorB);
            } else {
                canvas.drawColor(colorC);
            }

            // Each ring grows over half a cycle, its input rising from 0 to 1 across 50 time
            // units; the colorA ring spans the wrap, growing from 0 to 0.5 over 75-100 and from
            // 0.5 to 1 over the next 0-25.
            if (time >= 0 && time <= 25) {
                drawRing(canvas, cx, cy, colorA, (time + 25) * 2 / 100.0f);
            }

            if (time >= 0 && time <= 50) {
                drawRing(canvas, cx, cy, colorB, time * 2 / 100.0f);
            }

            if (time >= 25 && time <= 75) {
                drawRing(canvas, cx, cy, colorC, (time - 25) * 2 / 100.0f);
            }

            if (time >= 50 && time <= 100) {
                drawRing(canvas, cx, cy, colorD, (time - 50) * 2 / 100.0f);
            }

            if (time >= 75 && time <= 100) {
                drawRing(canvas, cx, cy, colorA, (time - 75) * 2 / 100.0f);
            }

            if (progress > 0 && drawingLayer) {
                canvas.restoreToCount(saved);
                saved = canvas.save();
                canvas.clipRect(bounds);
                drawCenterFill(canvas, cx, cy);
            }

            // Requesting the next frame here is what keeps the pulse and the fade going.
            ViewCompat.postInvalidateOnAnimation(view);
        } else if (progress > 0 && progress <= 1) {
            drawCenterFill(canvas, cx, cy);
        }

        canvas.restoreToCount(saved);
    }

    private void drawCenterFill(Canvas canvas, int cx, int cy) {
        paint.setColor(colorA);
        float circleRadius = cx * progress;
        canvas.drawCircle(cx, cy, circleRadius, paint);
    }

    /**
     * Draws a circle of radius cx scaled about the centre, so input 1 gives a circle as wide as
     * the bounds; e.g. at time 65 the colorC ring gets input 0.8.
     */
    private void drawRing(Canvas canvas, float cx, float cy, int color, float input) {
        paint.setColor(color);
        canvas.save();
        canvas.translate(cx, cy);

        float scale = interpolator.getInterpolation(input);
        canvas.scale(scale, scale);
        canvas.drawCircle(0, 0, cx, paint);
        canvas.restore();
    }

    /**
     * Must be called before draw: with empty bounds the clip leaves nothing visible.
     */
    public void setBounds(int left, int top, int right, int bottom) {
        this.bounds.left = left;
        this.bounds.top = top;
        this.bounds.right = right;
        this.bounds.bottom = bottom;
    }
}
