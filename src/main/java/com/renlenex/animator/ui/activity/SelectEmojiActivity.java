/*
 * Shows the emoji selection screen, doing nothing beyond inflating its layout on creation.
 */
package com.renlenex.animator.ui.activity;

import android.os.Bundle;

import com.renlenex.px.R;

public class SelectEmojiActivity extends AnimatorBaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_emoji);
    }
}
