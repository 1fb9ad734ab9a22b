/*
 * Declares the two hooks of a Glide setup step, each given a Context: one adjusts GlideBuilder
 * options, and the other adds components to the Registry.
 */
package garteto.glide;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

/**
 * A Glide setup step: it changes the Glide builder options and registers components such as
 * decoders with the registry.
 */
public interface GlideSetupModule {
    void applyOptions(Context context, GlideBuilder builder);

    void registerComponents(Context context, Registry registry);
}
