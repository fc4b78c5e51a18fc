/*
 * Draws a 5dp-thick gray line across the full width, then an orange segment over it whose length
 * is progress over max times the width.
 */
package com.ralderex.apkshare.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class LineProgressBar extends View {
	
	private int max = 0;
	private int progress = 0;

	public LineProgressBar(Context context) {
		super(context);
	}
	
	public LineProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Does not invalidate, so a new max shows only at the next redraw, such as the one setProgress
	 * triggers.
	 */
	public void setMax(int max) {
		this.max = max;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
																5, getResources().getDisplayMetrics());
		// Sets the layout height to the 5dp stroke thickness during drawing.
		getLayoutParams().height = (int) height;
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(130, 130, 130));
		paint.setStrokeWidth(height);
		
		// Drawing along half the stroke height lets the thick stroke reach the top edge.
		canvas.drawLine(0, height / 2, width, height / 2, paint);
		paint.setColor(Color.parseColor("#D89C2F"));
		// With width 400, progress 30 and max 120, the segment ends at 100.
		float progressWidth = (float) width * progress / max;
		canvas.drawLine(0, height / 2, progressWidth, height / 2, paint);
	}

}
