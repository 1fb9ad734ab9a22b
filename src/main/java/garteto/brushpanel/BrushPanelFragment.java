/*
 * Base for the editor's brush chooser pages: subclasses supply onStateChanged and refreshBrush,
 * and this class holds the shared brush indices, parameters, lock and expand flags, and the
 * full-screen arrow button. findViews must run before bindClickListener or any expand or collapse
 * call, since all of them use the button it looks up. The host switches pages with setActive,
 * onPageShown and onPageHidden.
 */
package garteto.brushpanel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.BrushHistory;
import com.renlenex.animator.ui.activity.EditorActivity;
import com.renlenex.px.R;

public abstract class BrushPanelFragment extends Fragment {
    protected EditorActivity editorActivity;
    protected boolean locked;
    protected int brushTypeIndex = 0;
    protected int brushSizeIndex = 0;
    protected int brushColorIndex = 0;
    protected Brush.Params brushParams;
    protected boolean interactive;
    protected int displayWidth;
    protected boolean expanded;
    protected BrushHistory brushHistory;
    protected ImageButton fullScreenButton;
    private boolean activityCreated;
    protected boolean active;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Set before the bundle check, so setActive can rely on it even on a first launch; until
        // then setActive only records the flag.
        activityCreated = true;
        if (bundle != null) {
            // Reads what onSaveInstanceState stored under the same key; without a bundle the field
            // keeps its current value.
            displayWidth = bundle.getInt("display.width");
        }
    }

    public void findViews(View view) {
        fullScreenButton = (ImageButton) view.findViewById(R.id.chooser_full_screen_btn);
    }

    public void bindClickListener() {
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While locked, taps on the arrow are ignored.
                if (locked) return;
                toggleExpanded();
            }
        });
    }

    public BrushHistory saveBrushParams() {
        // Stores the parameters under the brush id selected for the current interactive mode, then
        // writes the whole history; brushHistory is never assigned in this class, so it must be
        // set before this runs.
        brushHistory.setBrushSelectedParams(brushHistory.getSelectedBrushId(interactive), brushParams, interactive);
        brushHistory.saveToFile();
        return brushHistory;
    }

    public void updateArrowRotation() {
        if (expanded) {
            fullScreenButton.animate().rotation(0f);
        } else {
            fullScreenButton.animate().rotation(-180f);
        }
    }

    public void toggleExpanded() {
        // expand and collapse each return early when the flag already matches, and otherwise only
        // turn the arrow: -180 degrees to expand, 0 to collapse.
        if (expanded) collapse();
        else expand();
    }

    public void collapse() {
        if (!expanded) return;
        fullScreenButton.animate().rotation(0f);
    }

    public void expand() {
        if (expanded) return;
        fullScreenButton.animate().rotation(-180f);
    }

    public abstract void onStateChanged(boolean expanded);

    public abstract void refreshBrush();

    public boolean isActivityCreated() {
        return activityCreated;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("display.width", displayWidth);
        super.onSaveInstanceState(outState);
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Activating a page whose views exist reloads it from the brush history, which the host may
     * have replaced or switched between draw and erase mode.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active && activityCreated) onStateChanged(true);
    }

    /**
     * Makes the brush history select this page's brush, so the brush applied from the panel is
     * the one of the page on show.
     */
    public void onPageShown() {
        refreshBrush();
    }

    public void onPageHidden() {
        // Only clears the flag; unlike setActive it never calls onStateChanged.
        active = false;
    }
}
