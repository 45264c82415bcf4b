/*
 * Stand-in for the phone's text toast: on a phone, an app targeting API 29 gets a toast whose own
 * view holds the text in android.R.id.message, and the app styles that view. Robolectric's toast
 * has no view; this one gives it that view.
 */
package com.melvotor.soundrecorder.stubs;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class TextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        return toast;
    }
}
