package garteto.animator.res;

import com.renlenex.px.R;

/**
 * Style resource ids of the shared dialogs.
 */
public final class Style {
    public static final int Theme_Renlenex_Dialog_NoFrame = R.style.Theme_Renlenex_Dialog_NoFrame;
}
