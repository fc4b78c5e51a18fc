/*
 * Draws a full-size background bar with a half-width indicator on top, whose left edge sits at
 * half the stored startX. setStartX stores a new offset and invalidates the view, so onDraw
 * repaints the indicator at its new place.
 */
package com.ralderex.apkshare.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ralderex.apkshare.R;

public class NavigationLine extends View {
	
	int startX = 0;

	public NavigationLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigationLine(Context context) {
		super(context);
	}
	
	public void setStartX(int startX) {
		this.startX = startX;
		invalidate();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//背景色
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getResources().getColor(R.color.navigation_line_color));
		Rect rect = new Rect(0, 0, getWidth(), getHeight());
		canvas.drawRect(rect, paint);
		//指示条：半个宽度，随滚动位置的一半移动
		paint.setColor(getResources().getColor(R.color.back_color));
		// Example: with width 1000 and startX 400, the indicator spans 200 to 700.
		Rect indicatorRect = new Rect(startX/2, 0, startX/2 + getWidth()/2, getHeight());
		canvas.drawRect(indicatorRect, paint);
	}

}
