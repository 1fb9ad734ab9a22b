/*
 * Draws a stroke as a bundle of particle trails that are pulled toward points sampled along the
 * stroke, which gives a smoky, lagging look. drawSegment steps along the stroke, moves every
 * particle and draws its newest curve piece; the same curve also builds up in each particle's full
 * path. snapshot keeps only those full paths and colors, so a snapshot's draw repaints them
 * instead of rerunning the simulation.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

public class SmokeBrush extends Brush{
	
	/**
	 * Fixed at 50 slots; trailCount fills at most 50 of them while thickness stays at or below
	 * 128.
	 */
	protected Particle[] trails;
	protected Paint paint;
	protected Params params;
	/**
	 * When true, draw repaints the stored trail paths instead of simulating the stroke.
	 */
	protected boolean cached;
	protected float[] pos = new float[2]; 
	protected float[] tan = new float[2];
	protected RectF bounds = new RectF();
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	protected SmokeBrush(){
		trails = new Particle[50];
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0.5f);
		params = new Params();
		cached = false;
	}
	
	/**
	 * Copies paint and params but no particles, and cached stays false, so the copy simulates on
	 * its first draw.
	 */
	protected SmokeBrush(SmokeBrush b){
		trails = new Particle[50];
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.set(b.paint);
		params = new Params();
		params.set(b.params);
	}
	
	public static Brush.Params defaultParams(){
		return new Brush.Params().setThickness(80);
	}
	
	public static SmokeBrush create(){
		return new SmokeBrush();
	}
	
	@Override
	public void setParams(Params p){
		params.set(p);
	}
	
	@Override
	public void getParams(Params p){
		p.set(params);
	}
	
	@Override
	public void draw(Stroke s, Canvas c) {
		if(cached){
			int trailCount = trailCount(params.getThickness());
			for(int t = 0; t < trailCount; t++){
				paint.setColor(trails[t].color);
				paint.setAlpha((int)(params.getAlpha() * 0.9f));
				c.drawPath(trails[t].path, paint);
			}
		}
		else{
			// Starting at 0 makes drawSegment reseed the particles, so a full redraw never carries
			// on from an earlier run.
			drawSegment(0, s.getLength(), s, c, null);
		}
	}
	
	public void drawSegment(float start, float end, Stroke s, Canvas c, RectF dirty) {
		
		if(s.getLength() == 0)
			return;
		float spacing = 5.0f * scale;
		int trailCount = trailCount(params.getThickness());
		
		// The first sample is the smallest multiple of spacing at or after start: with spacing 5
		// and start 12, num goes from 2 to 3 and sampling begins at 15.
		int num = (int)(start / spacing);
		if(num * spacing < start) num++;

		s.getPosTan(start, pos, tan);
		if(dirty != null) 
			dirty.set(pos[0], pos[1], pos[0], pos[1]);
		// Particles are seeded only at the stroke's start; later segments continue moving the
		// particles left by the previous call.
		if(start == 0) {
			initTrails(pos, trailCount);
			if(dirty != null) 
				dirty.union(pos[0], pos[1]);
		}
		while(num * spacing <= end){
			s.getPosTan(num * spacing, pos, tan);
			for(int t = 0; t < trailCount; t++){
				float velocity = s.getVelocity(num * spacing);
				// A NaN velocity skips this particle for this sample, leaving its position and
				// paths unchanged.
				if(Float.isNaN(velocity))
					continue;
				float vInv = 1 / velocity;
				// Below 0.05 the inverse is held at 20, which also covers zero velocity; slower
				// drawing therefore pulls the particles harder.
				if(velocity < 0.05f) vInv = 20.0f; 
				// The force points from the sample to the particle, and subtracting velocity below
				// moves the particle toward the sample.
				float forceX = (trails[t].x - pos[0]) * 0.1f * vInv;
				float forceY = (trails[t].y - pos[1]) * 0.1f * vInv;
				
				trails[t].vx += forceX;
				trails[t].vy += forceY;
				trails[t].vx *= trails[t].decay;
				trails[t].vy *= trails[t].decay;
				
				trails[t].x -= trails[t].vx;
				trails[t].y -= trails[t].vy;
				
				// Each quad ends at the midpoint between the previous and new positions, with the
				// previous position as control point, which smooths the trail.
				trails[t].path.quadTo(trails[t].prevX, trails[t].prevY, (trails[t].x + trails[t].prevX) / 2, (trails[t].y + trails[t].prevY) / 2);
				trails[t].drawPath.quadTo(trails[t].prevX, trails[t].prevY, (trails[t].x + trails[t].prevX) / 2, (trails[t].y + trails[t].prevY) / 2);
				trails[t].drawPath.computeBounds(bounds, true);
				if(dirty != null) 
					dirty.union(bounds);
				paint.setColor(trails[t].color);
				paint.setAlpha((int)(params.getAlpha() * 0.9f));
				c.drawPath(trails[t].drawPath, paint);
				// drawPath holds only the newest piece; it is drawn once, cleared and restarted at
				// the midpoint, while path keeps the whole trail.
				trails[t].drawPath.rewind();
				trails[t].drawPath.moveTo((trails[t].x + trails[t].prevX) / 2, (trails[t].y + trails[t].prevY) / 2);
				
				trails[t].prevX = trails[t].x;
				trails[t].prevY = trails[t].y;
			}
			num++;
		}
		// Widens the dirty rectangle by 0.5 on every side.
		if(dirty != null) dirty.inset(-0.5f, -0.5f);
	}
	
	protected void initTrails(float[] position, int trailCount){
		int color = params.getColor();
		// Colors start at half the brush color; the first half of the trails brighten and the rest
		// darken, each step by a 1/trailCount share.
		int r = Color.red(color) / 2;
		int g = Color.green(color) / 2;
		int b = Color.blue(color) / 2;

		for(int t=0; t < trailCount; t++){
			trails[t] = new Particle();
			if(t < trailCount/2){
				r += r/trailCount;
				g += g/trailCount;
				b += b/trailCount;
			}
			else{
				r -= r/trailCount;
				g -= g/trailCount;
				b -= b/trailCount;
			}
			trails[t].path.moveTo(position[0], position[1]);
			trails[t].x = position[0];
			trails[t].y = position[1];
			trails[t].prevX = position[0];
			trails[t].prevY = position[1];
			trails[t].drawPath.moveTo(position[0], position[1]);
			// Later trails damp less: trail 0 keeps 0.5 of its velocity per step, trail 31 keeps
			// 0.686.
			trails[t].decay = 0.5f + t * 0.006f;
			trails[t].color = Color.rgb(r, g, b);
		}
	}
	
	/**
	 * Clears the stored paths so a snapshot or cached draw starts empty; null slots are those
	 * never seeded.
	 */
	public void reset(){
		cached = false;
		int trailCount = trailCount(params.getThickness());
		
		for(int i = 0; i < trailCount; i++){
			if(trails[i] != null)
				trails[i].path.rewind();
		}
	}
	
	/**
	 * Needs seeded trails for the current thickness, because it copies path and color from each of
	 * them.
	 */
	public SmokeBrush snapshot() {
		SmokeBrush b = new SmokeBrush();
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
	public void computeBounds(float start, float end, Stroke s, RectF bounds) {
	}
	
	@Override
	public Brush copy() {
		SmokeBrush b = new SmokeBrush(this);
		// The params copied by the constructor are then replaced with baseParams.
		b.setParams(baseParams);
		return b;
	}
	
	@Override
	public int getType() {
		return 5;
	}
	
	@Override
	public void setXfermode(Xfermode mode) {
		paint.setXfermode(mode);
	}
	
	@Override
	public String toString() {
		return "Smoke";
	}
	
	/**
	 * Maps thickness linearly from 1 to 5 trails up to 128 to 50 trails; thickness 80 gives 5 +
	 * 79*45/127 = 32.99, truncated to 32.
	 */
	protected int trailCount(float thickness) {
		return (int)(5 + (thickness - 1) * 45 / 127);
	}

	
	protected class Particle {
		protected Path path = new Path();
		protected Path drawPath = new Path();
		protected float x, y, vx = 0f, vy = 0f;	
		protected float prevX = 0f, prevY = 0f;
		protected float decay;
		protected int color;
	}
}
