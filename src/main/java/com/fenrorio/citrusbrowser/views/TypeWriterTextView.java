/*
 * Shows its text growing one character at a time by reposting a runnable on the main looper until
 * the whole text is shown.
 */
package com.fenrorio.citrusbrowser.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Types its text out one character at a time.
 */
public class TypeWriterTextView extends TextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence typedText = "";
    private int index = 0;
    /**
     * Read at every step, so a change applies to the next character even mid-animation.
     */
    private long characterDelay = 50;

    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            index++;
            setText(typedText.subSequence(0, index));
            if (index < typedText.length()) {
                handler.postDelayed(this, characterDelay);
            }
        }
    };

    public TypeWriterTextView(Context context) {
        super(context);
    }

    public TypeWriterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears the view, waits startDelay ms, then adds a character every character delay.
     */
    public void animateText(CharSequence text, long startDelay) {
        // A new call cancels the unfinished one, so only the latest text is typed.
        handler.removeCallbacks(characterAdder);
        typedText = text;
        index = 0;
        setText("");
        // Empty text only clears the view.
        if (text.length() > 0) {
            // For "OTP" with startDelay 100 and the default 50 ms, "O" appears at 100 ms, "OT" at
            // 150 ms and "OTP" at 200 ms.
            handler.postDelayed(characterAdder, startDelay);
        }
    }

    public void setCharacterDelay(long millis) {
        characterDelay = millis;
    }
}
