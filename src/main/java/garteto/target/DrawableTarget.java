/*
 * Adapts Glide's drawable callback to a subclass hook typed with Object and this package's
 * Transition. The adapter wraps Glide's transition so that each call is forwarded to it.
 */
package garteto.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;

import garteto.transition.Transition;

/**
 * A Glide target for drawables. When the drawable is loaded, it is handed with Glide's transition
 * to {@link #onResourceReady(Object, Transition)}, where the subclass shows it.
 */
public abstract class DrawableTarget extends SimpleTarget<Drawable> {

    @Override
    public void onResourceReady(Drawable resource,
                                final com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
        // The Object cast selects the abstract overload; without it, the call would resolve to
        // this method and recurse.
        onResourceReady((Object) resource, new Transition<Drawable>() {
            @Override
            public boolean transition(Drawable current, ViewAdapter adapter) {
                // The wrapper adds nothing and returns whatever Glide's transition decides.
                return transition.transition(current, adapter);
            }
        });
    }

    public abstract void onResourceReady(Object resource, Transition transition);
}
