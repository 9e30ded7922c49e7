/*
 * Tints the background with translucent black while the button is pressed and clears the tint when
 * it is released, on every drawable state change.
 */
package ru.alrolor.tlen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button whose background darkens while it is pressed.
 */
public class SAutoBgButton extends Button {

	public SAutoBgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (getBackground() == null) return;
		// Black at alpha 100 of 255 under SRC_ATOP darkens only where the background is opaque, so
		// transparent corners stay clear.
		if (isPressed()) getBackground().setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
		else getBackground().clearColorFilter();
	}
}
