/*
 * Builder gathers the settings. build() stores the title, layout and closeable flag in the
 * arguments Bundle, sets style and cancelable, and copies the binder and listener into fields.
 * onCreateDialog reads the arguments back, inflates the layout, lets the binder fill it, and adds
 * a positive button only for closeable dialogs.
 */
package garteto.layerpreview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A dialog that shows a layout filled by a {@link ViewBinder}, with an optional closing button.
 * Built with {@link Builder}. The title, layout and closing flag are kept in the arguments and
 * survive recreation; the binder and the button listener do not, so the host sets the binder
 * again on a restored dialog with {@link #setBinder(ViewBinder)}. A restored dialog without a
 * button listener is simply closed by its button.
 */
public class PreviewDialog extends DialogFragment {

    /**
     * These are the argument keys; ARG_TITLE holds the button text, not a dialog title.
     */
    private static final String ARG_TITLE = "preview.title";
    private static final String ARG_LAYOUT = "preview.layout";
    private static final String ARG_CLOSEABLE = "preview.closeable";

    /**
     * This must be non-null when onCreateDialog runs, because it is called without a check.
     */
    private ViewBinder binder;
    private View.OnClickListener positiveListener;

    /**
     * Fills the inflated layout each time the dialog is created.
     */
    public interface ViewBinder {
        void bindView(View view, DialogFragment dialog);
    }

    public void setBinder(ViewBinder binder) {
        this.binder = binder;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getTheme() returns the theme that build() passed to setStyle, and 0 leaves the platform
        // default.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        // getInt returns 0 when setLayout was never called, so a layout is required. With no
        // parent, the root view's layout_ attributes are ignored.
        View content = LayoutInflater.from(builder.getContext()).inflate(args.getInt(ARG_LAYOUT), null);
        binder.bindView(content, this);
        builder.setView(content);

        // The title is the text of the closing button, which the dialog shows only when closeable.
        if (args.getBoolean(ARG_CLOSEABLE)) {
            builder.setPositiveButton(args.getString(ARG_TITLE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveListener != null) {
                        // which is BUTTON_POSITIVE, so the listener receives that Button view;
                        // AlertDialog still dismisses after the click.
                        positiveListener.onClick(((AlertDialog) dialog).getButton(which));
                    }
                }
            });
        }
        return builder.create();
    }

    public static class Builder {
        private final Bundle args = new Bundle();
        /**
         * By default the style is STYLE_NORMAL and the theme is 0.
         */
        private int style = STYLE_NORMAL;
        private int theme;
        /**
         * Dialogs can be cancelled by back or outside touch unless setCancelable(false) is called.
         */
        private boolean cancelable = true;
        private ViewBinder binder;
        private View.OnClickListener positiveListener;

        public Builder setStyle(int style, int theme) {
            this.style = style;
            this.theme = theme;
            return this;
        }

        public Builder setTitle(String title) {
            args.putString(ARG_TITLE, title);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setBinder(ViewBinder binder) {
            this.binder = binder;
            return this;
        }

        public Builder setLayout(int layoutResId) {
            args.putInt(ARG_LAYOUT, layoutResId);
            return this;
        }

        public Builder setCloseable(boolean closeable) {
            args.putBoolean(ARG_CLOSEABLE, closeable);
            return this;
        }

        public Builder setPositiveListener(View.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public PreviewDialog build() {
            PreviewDialog dialog = new PreviewDialog();
            dialog.setArguments(args);
            // DialogFragment keeps the style, theme and cancelable flag in its saved state.
            dialog.setStyle(style, theme);
            dialog.setCancelable(cancelable);
            // The binder and listener are assigned straight to fields, bypassing the arguments.
            dialog.binder = binder;
            dialog.positiveListener = positiveListener;
            return dialog;
        }
    }
}
