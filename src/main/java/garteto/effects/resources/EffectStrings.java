package garteto.effects.resources;

import com.renlenex.px.R;

/**
 * String resource ids of the effect parameter labels, kept apart from R so the effect tables can
 * name them without knowing the app package.
 */
public final class EffectStrings {

    public static final int effect_param_blendmode_normal = R.string.effect_param_blendmode_normal;
    public static final int effect_param_blendmode_screen = R.string.effect_param_blendmode_screen;
    public static final int effect_param_blendmode_multiply = R.string.effect_param_blendmode_multiply;
    public static final int effect_param_blendmode_darken = R.string.effect_param_blendmode_darken;
    public static final int effect_param_blendmode_lighten = R.string.effect_param_blendmode_lighten;
    public static final int effect_param_blendmode_overlay = R.string.effect_param_blendmode_overlay;
    public static final int effect_param_blendmode_add = R.string.effect_param_blendmode_add;
}
