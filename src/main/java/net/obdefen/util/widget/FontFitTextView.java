/*
 * After each measure pass, shrinks the text size until the single-line text fits the width inside
 * the padding, or until the 8 px floor is reached.
 */
package net.obdefen.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 文字が幅に収まるまで文字サイズを小さくするTextView
 */
public class FontFitTextView extends TextView {
	// これより小さくはしない(px)
	private static final float MIN_TEXT_SIZE = 8f;

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		float size = getTextSize();
		// The size drops one pixel per pass, so going from 20 px to 12 px takes eight passes. A
		// zero or negative content width skips the shrinking.
		while (width > 0 && size > MIN_TEXT_SIZE && getPaint().measureText(getText().toString()) > width) {
			size--;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
