/*
 * Draws a compass bitmap in the middle of the view, turned by the heading held in a sensor array.
 * A caller passes the array in through setSensorValues, and onDraw reads its first value on every
 * pass. Until an array is set, the bitmap is drawn unrotated.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.mirorix.alpregio.Oy_Mittelberg.R;

public class CompassView extends View{
	
	private float[] sensorValues;
	private Paint mPaint = new Paint();
	private Bitmap compassBmp;
	private int compassWidth;
	private int compassHeight;
	
	public CompassView(Context context, AttributeSet attr){
		super(context, attr);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		compassBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.kompass);
		compassWidth = compassBmp.getWidth();
		compassHeight = compassBmp.getHeight();
		
	}
	@Override
    protected void onDraw(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		int cx = w/2;
		int cy = h/2;
		
		// Moving the origin to the centre first makes the rotation below turn the bitmap about its
		// own middle rather than the view's top-left corner.
		canvas.translate(cx, cy);
		if (sensorValues != null){
			// Canvas.rotate takes degrees clockwise, so negating the value turns the other way: a
			// value of 90 turns the bitmap 90 degrees anticlockwise.
			canvas.rotate(-sensorValues[0]);
		}
		canvas.drawBitmap(compassBmp, -(compassWidth/2), -(compassHeight/2), mPaint);
	}
	
	public float[] getSensorValues(){
		return sensorValues;
	}
	/**
	 * Only the array reference is kept and no redraw is requested, so a new heading shows on the
	 * next draw pass.
	 */
	public void setSensorValues(float[] sensorValues){
		this.sensorValues = sensorValues;
	}
	

}
