package garteto.recycler;

/**
 * Single callback with no arguments, invoked on dismissal.
 */
public interface OnDismissListener {
    void onDismiss();
}
