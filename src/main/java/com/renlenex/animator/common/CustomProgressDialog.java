package com.renlenex.animator.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.renlenex.px.R;

/**
 * This class wraps the custom dialog.
 * Gives the {@link android.app.ProgressDialog} a possibility to be manageable.
 */
public class CustomProgressDialog extends ProgressDialog {

    private View view = null;

    /**
     * Custom {@link Dialog}.
     */
    private Dialog dialog = null;

    private OnCancelListener cancelListener = null;
    private Message dismissMessage = null;
    private Context context = null;
    private OnDismissListener dismissListener = null;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;

    public CustomProgressDialog(Context context) {
        this(context, R.style.Theme_Renlenex_Dialog_NoFrame);
    }

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        this.context = context;
        view = inflater.inflate(R.layout.custom_progress_dialog_layout, null);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Intentionally ignored.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDismissMessage(Message msg) {
        dismissMessage = msg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void show() {
        // Builds a fresh inner dialog when none exists or the last one is no longer showing;
        // nothing is shown while the context is unusable, and calling show() again while it is
        // showing does nothing.
        if (!isContextValid()) {
            return;
        }
        if (dialog == null || !dialog.isShowing()) {
            // Re-inflate so the new dialog gets its own view, since a view still attached to the
            // previous dialog cannot be given another parent.
            initView(context);
            dialog = new Dialog(context, R.style.Theme_Renlenex_Dialog_NoFrame);
            dialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Listeners and the dismiss message stored earlier are applied to every newly built
            // dialog.
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            if (dismissMessage != null) {
                dialog.setDismissMessage(dismissMessage);
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }

            dialog.setContentView(view);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCancelable(boolean flag) {
        // Updates the live dialog, if any, and keeps the value for dialogs built by later show()
        // calls.
        if (dialog != null) {
            dialog.setCancelable(flag);
        }
        cancelable = flag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
        canceledOnTouchOutside = cancel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
        dismissListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        if (dialog != null) {
            dialog.setOnCancelListener(listener);
        }
        cancelListener = listener;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void dismiss() {
        // Only the inner dialog is ever shown, because show() never calls the superclass, so
        // dismiss, cancel and isShowing act on it alone.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isShowing() {
        return dialog == null ? false : dialog.isShowing();
    }

    /**
     * Checks if existed {@link Context} instance of current {@link CustomProgressDialog} is
     * valid for showing this dialog instance.
     *
     * @return {@code true} if this dialog could be shown, {@code false} otherwise
     */
    private boolean isContextValid() {
        // A null context or a finishing Activity cannot host a dialog; any other non-null context
        // counts as valid.
        return (context == null) ? false
                : (context instanceof Activity) ? !((Activity) context).isFinishing()
                : true;
    }
}
