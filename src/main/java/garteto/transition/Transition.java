package garteto.transition;

/**
 * The Glide transition that puts a loaded resource into its view, as {@link
 * garteto.target.DrawableTarget} hands it to its subclasses.
 */
public interface Transition<R> extends com.bumptech.glide.request.transition.Transition<R> {
}
