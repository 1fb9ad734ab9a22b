/*
 * Fills optional blend-mode and alpha controls from the overlay that the provider returns. refresh
 * reads the overlay's alpha and last-handle value, or falls back to 255 and -1 when there is no
 * provider or overlay. Each control is updated only if it is non-null.
 */
package com.renlenex.animator.draw.select;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlenex.animator.util.BlendModes;

public class SelectionOptionsPanel {
    
    public static interface SettingsProvider {
        public SelectionOverlay getOverlay();
    }

    private SeekBar seekBar;
    private Button labelButton;
    private TextView valueText;
    private SettingsProvider provider;
    private Spinner spinner = null;

    public SelectionOptionsPanel(Activity activity, SettingsProvider provider, View view) {
        this.provider = provider;
        // The controls are filled at once, so with a null provider they show the defaults.
        refresh();
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
    }

    public void setProvider(SelectionOptionsPanel.SettingsProvider provider) {
        this.provider = provider;
    }

    public void refresh() {

        int selectedBlendMode = -1;
        int alpha = 255;
        SelectionOverlay overlay;
        if (provider != null && (overlay = provider.getOverlay()) != null) {
            alpha = overlay.getAlpha();
            // The last-handle value is used as the key into the blend mode name table.
            selectedBlendMode = overlay.getLastHandle();
        }
        if (spinner != null) {
            // The spinner is reset to its first entry whatever the overlay holds.
            spinner.setSelection(0);
        }
        if (labelButton != null) {
            labelButton.setText(BlendModes.blendModeNames.get(selectedBlendMode));
        }
        if (seekBar != null) {
            seekBar.setProgress(alpha);
        }
        if (valueText != null) {
            // The seek bar and the text show the same alpha value, 0 to 255.
            valueText.setText(": " + alpha);
        }
    }
}
