/*
 * Adds no behaviour to ToggleButton; the two constructors let it be built in code or inflated from
 * a layout with attributes.
 */
package com.ixsarel.eatmydirt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * On/off switch for Android versions without android.widget.Switch; shows ON or OFF.
 */
public class Switch_GingerBread extends ToggleButton {

	public Switch_GingerBread(Context context) {
		super(context);
	}

	public Switch_GingerBread(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
