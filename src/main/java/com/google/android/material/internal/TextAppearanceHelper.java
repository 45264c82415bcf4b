/*
 * Measures text with a TextPaint that is styled from a TextAppearance, and caches the width until
 * something marks it dirty. setTextAppearance writes the measure and draw state onto the one
 * shared paint, marks the cache dirty and notifies the callback. The anonymous font callback does
 * the same marking and invalidation when an asynchronous font load finishes or fails. The callback
 * is held weakly, so every use checks it for null first.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class TextAppearanceHelper {
    private float textWidth;
    private TextAppearance textAppearance;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared with TextAppearance for font loading; both outcomes force a remeasure on the next
     * getTextWidth call.
     */
    private final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int ascentPx) {
            TextAppearanceHelper.this.dirty = true;
            Callback callback = TextAppearanceHelper.this.callback.get();
            if (callback != null) {
                callback.invalidate();
            }
        }

        @Override
        public void onFontRetrieved(Typeface font, boolean updateRequired) {
            // With updateRequired true the font result neither dirties the cache nor invalidates
            // the callback.
            if (updateRequired) {
                return;
            }
            TextAppearanceHelper.this.dirty = true;
            Callback callback = TextAppearanceHelper.this.callback.get();
            if (callback != null) {
                callback.invalidate();
            }
        }
    };

    private boolean dirty = true;
    /**
     * Starts as an empty reference so get() returns null before setCallback runs; the owner can be
     * collected while this helper lives.
     */
    private WeakReference<Callback> callback = new WeakReference<>(null);

    public TextAppearanceHelper(Callback callback) {
        setCallback(callback);
    }

    private float measureWidth(CharSequence text) {
        return text == null ? 0 : paint.measureText(text, 0, text.length());
    }

    public float getTextWidth(String text) {
        // The cached width is returned whatever text is passed. A different string is only
        // measured again after setDirty(true), a new appearance or a font event.
        if (!dirty) {
            return textWidth;
        }

        textWidth = measureWidth(text);
        dirty = false;

        return textWidth;
    }

    public TextAppearance getTextAppearance() {
        return textAppearance;
    }

    public void refreshFont(Context context) {
        // Requires an earlier setTextAppearance with a non-null appearance, because the field is
        // dereferenced directly.
        textAppearance.updateDrawState(context, paint, fontCallback);
    }

    public void setTextAppearance(TextAppearance newAppearance, Context context) {
        // Passing the same instance again does nothing. Passing null clears the field without
        // dirtying the cache but still notifies the callback.
        if (textAppearance != newAppearance) {
            textAppearance = newAppearance;
            if (newAppearance != null) {
                newAppearance.updateMeasureState(context, paint, fontCallback);

                Callback callback = this.callback.get();
                if (callback != null) {
                    // Copied before updateDrawState, so the draw state is applied with the
                    // callback's current drawable state.
                    paint.drawableState = callback.getState();
                }

                newAppearance.updateDrawState(context, paint, fontCallback);
                dirty = true;
            }

            Callback callback = this.callback.get();
            if (callback != null) {
                callback.invalidate();
                callback.onStateChange(callback.getState());
            }
        }
    }

    public void setCallback(Callback newCallback) {
        callback = new WeakReference<>(newCallback);
    }

    public void setDirty(boolean isDirty) {
        dirty = isDirty;
    }

    public TextPaint getTextPaint() {
        return paint;
    }

    public interface Callback {
        int[] getState();

        boolean onStateChange(int[] state);

        void invalidate();
    }
}
