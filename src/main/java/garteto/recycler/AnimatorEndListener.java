package garteto.recycler;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose callbacks all do nothing, so an anonymous subclass overrides only the
 * ones it needs (usually onAnimationEnd) and may still call super.
 */
public class AnimatorEndListener extends AnimatorListenerAdapter {
}
