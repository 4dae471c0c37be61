/*
 * Check box with a fixed 18 text size and 15 px vertical padding that tints its button drawable to
 * match the current display mode.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class SSCheckBox extends AppCompatCheckBox {

	public SSCheckBox(Context context) {
		super(context);
		commonInit();
	}

	public SSCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public SSCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	private void commonInit() {
		setTextSize(18);
		setPadding(0, 15, 0, 15);
	}

	@Override
	public void setButtonDrawable(Drawable d) {
		// The SKY_BOX filter takes priority, then the night-vision red tint; otherwise any earlier
		// filter is cleared.
		if (CommonActivity.SKY_BOX) {
			Utility.applyColorFilter(d, false, true);
		} else if (SkySafariActivity.isNightVision()) {
			d.setColorFilter(0xFFAA0000, PorterDuff.Mode.SRC_IN);
		} else {
			Utility.clearColorFilter(d);
		}
		super.setButtonDrawable(d);
	}
}
