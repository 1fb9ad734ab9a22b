/*
 * Interpolates between two RectF values for Android property animators. evaluate casts its generic
 * arguments and fills one shared rectangle through Geom.interpolate, so callers that keep a result
 * must copy it.
 */
package com.renlenex.animator.utils;

import android.animation.TypeEvaluator;
import android.graphics.RectF;

import com.renlenex.animator.util.Geom;

public class RectFEvaluator implements TypeEvaluator{
	
    private RectF result = new RectF();
    
	@Override
	public Object evaluate(float fraction, Object from, Object to) {
		return interpolate(fraction,(RectF) from,(RectF) to);
	}
	
    // reuses a single RectF for every returned value
    public RectF interpolate(float fraction, RectF from, RectF to) {
        Geom.interpolate(result, from, to, fraction);
        return result;
    }

}
