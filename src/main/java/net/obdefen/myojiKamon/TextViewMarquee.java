/*
 * Only the constructor taking attributes is defined, so this view can be inflated from layout XML
 * but not created from a Context alone.
 */
package net.obdefen.myojiKamon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 常にフォーカスがあることにしてマーキーを流し続けるTextView
 */
public class TextViewMarquee extends TextView {

	public TextViewMarquee(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
