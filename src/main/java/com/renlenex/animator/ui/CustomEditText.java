/*
 * Edit field that hides its cursor when the Back key is released before the input method handles
 * it, which is the key that dismisses an open soft keyboard.
 */
package com.renlenex.animator.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * An edit field that hides its cursor when Back closes the soft keyboard, the same way the
 * editor hides it when the name is confirmed with Enter.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP is acted on, so the cursor is hidden once per press, and the event is
        // still passed to super so Back keeps its usual effect.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            setCursorVisible(false);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
