package garteto.animator.res;

import com.renlenex.px.R;

/**
 * Layout resource ids of the shared dialogs.
 */
public final class Layout {
    public static final int custom_progress_dialog_layout = R.layout.custom_progress_dialog_layout;
}
