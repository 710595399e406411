/*
 * Draws a translucent fill behind a button's text in proportion to its progress, in PROGRESS mode
 * only. A click listener is staged with attachClickListener and becomes active on apply.
 */
package com.fenrorio.citrusbrowser.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that fills from the left as its progress runs from 0 to 100. The click listener is
 * attached first and takes effect on apply().
 */
public class ActionProcessButton extends Button {

    public enum Mode {
        PROGRESS
    }

    private final Paint progressPaint = new Paint();
    /**
     * Null until setMode, and while null no fill is drawn.
     */
    private Mode mode = null;
    private int progress = 0;
    private OnClickListener attachedListener = null;

    public ActionProcessButton(Context context) {
        super(context);
        progressPaint.setColor(0x66F7931E);
    }

    public ActionProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(0x66F7931E);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * invalidate schedules a redraw so the new fill shows.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public ActionProcessButton attachClickListener(OnClickListener listener) {
        // Returns this so apply can be chained; clicks keep the previous listener until apply
        // runs.
        attachedListener = listener;
        return this;
    }

    public void apply() {
        setOnClickListener(attachedListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No fill at 0, at 100 or beyond; a 300 px wide button at progress 40 fills 120 px.
        if (mode == Mode.PROGRESS && progress > 0 && progress < 100) {
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        }
        // The fill is drawn first so the button's own text lies on top of it.
        super.onDraw(canvas);
    }
}
