/*
 * Draws a rounded background bubble behind the first line of its text, then draws the text on top.
 */
package com.hp.ij.ereader.print;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hp.android.print.R;

public class TextBubble extends TextView {

	private Paint paint;

	public TextBubble(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaint();
	}

	public TextBubble(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaint();
	}

	private void initPaint(){
		// The padding matches the 5 and 1 pixel margins that draw adds around the line.
		setPadding(5, 0, 5, 1);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.dark_bubble_bg));
	}
	@Override
	public void draw(Canvas canvas)
	{
		Layout layout = getLayout();
		RectF rect = new RectF();

		int left = getCompoundPaddingLeft();
		int top = getCompoundPaddingTop();
		int scrollX = getScrollX();
		int rectRight = this.getRight();
		int viewLeft = this.getLeft();

		float lineLeft = 0;
		float lineTop = 0;
		float lineRight = 0;
		float lineBottom = 0;
		if(layout != null) {
			lineLeft = layout.getLineLeft(0);
			lineTop = layout.getLineTop(0);
			lineRight = layout.getLineRight(0);
			lineBottom = layout.getLineBottom(0);
		}

		// The right edge is clamped to the visible width: with lineRight 200 and left padding 5,
		// the edge 210 becomes 150 for a 150-wide view at scrollX 0.
		rect.set(lineLeft + left - 5, lineTop + top - 1,
				Math.min(lineRight + left + 5, scrollX + rectRight - viewLeft),
				lineBottom + top + 1);
		canvas.drawRoundRect(rect, 8, 8, paint);
		super.draw(canvas);
	}

	@Override
	protected void drawableStateChanged() {
		// Requests a redraw whenever the drawable state changes.
		invalidate();

		super.drawableStateChanged();
	}
}
