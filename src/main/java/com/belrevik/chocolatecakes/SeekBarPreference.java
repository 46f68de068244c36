/*
 * Shows a SeekBar in the preference's widget area and saves the user's moves as an int under the
 * preference's key. The saved value is restored when the screen is built again.
 */
package com.belrevik.chocolatecakes;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/** A count set with a seek bar and stored as an int; android:max bounds it. */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener
{
	private final int max;
	private int value;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Read from the android namespace; the value is 100 when the attribute is absent.
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		setWidgetLayoutResource(R.layout.seek_bar);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		// Without a persisted value, the XML default is used, read as an int by onGetDefaultValue.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer)defaultValue;
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		SeekBar bar = view.findViewById(R.id.seek_bar);
		bar.setMax(max);
		bar.setProgress(value);
		bar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		// Only moves made by the user are saved, and only when the change listener accepts them;
		// otherwise value keeps its old number.
		if (fromUser && callChangeListener(progress))
		{
			value = progress;
			persistInt(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{
	}
}
