/*
 * A smoke brush variant that keeps the parent's particle simulation and drawing but seeds the
 * trails differently. Trail colors start at the full brush color and darken one step per trail,
 * and each trail's damping gets a random share. Snapshot and copy return this class, so replays
 * keep the variant.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Color;

public class Smoke2Brush extends SmokeBrush {
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public SmokeBrush snapshot() {
		return copyForReplay();
	}
	
	public static Brush.Params newDefaultParams(){
		return new Brush.Params().setThickness(80);
	}
	
	public static Smoke2Brush newInstance(){
		return new Smoke2Brush();
	}
	
	public Smoke2Brush(){
		super();
		
	}
	
	public Smoke2Brush(Smoke2Brush b){
		super(b);
	}
	
	@Override
	protected void initTrails(float[] position, int trailCount){
		int color = params.getColor();
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		for(int t=0; t < trailCount; t++){
			trails[t] = new Particle();
			// Each trail is a little darker than the previous one: with red 200 and 32 trails, red
			// drops by 200/64 = 3, to 197, on the first trail.
			r -= r/(trailCount * 2);
			g -= g/(trailCount * 2);
			b -= b/(trailCount * 2);
			trails[t].path.moveTo(position[0], position[1]);
			trails[t].x = position[0];
			trails[t].y = position[1];
			trails[t].prevX = position[0];
			trails[t].prevY = position[1];
			trails[t].drawPath.moveTo(position[0], position[1]);
			// Damping lies between 0.5 and 0.5 + t*0.006, so trail 0 always gets exactly 0.5.
			trails[t].decay = (float) (0.5f + (t*0.006f) * Math.random());
			trails[t].color = Color.rgb(r, g, b);
		}
	}
	
	@Override
	public int getType() {
		return 6;
	}
	
	@Override
	public Brush copy() {
		Smoke2Brush b = new Smoke2Brush(this);
		b.setParams(baseParams);
		return b;
	}
	
	public Smoke2Brush copyForReplay() {
		Smoke2Brush b = new Smoke2Brush();
		b.cached = true;
		b.paint.set(paint);
		b.params.set(params);
		int trailCount = trailCount(params.getThickness());
		for(int i = 0; i < trailCount;i++){
			b.trails[i] = new Particle();
			b.trails[i].path.set(trails[i].path);
			b.trails[i].color = trails[i].color;
		}
		return b;
	}
	
	@Override
	public String toString() {
		return "Smoke2";
	}
}
