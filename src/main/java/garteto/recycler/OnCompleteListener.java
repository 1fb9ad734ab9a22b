package garteto.recycler;

/**
 * Single callback with no arguments, invoked on completion.
 */
public interface OnCompleteListener {
    void onComplete();
}
