/*
 * Builds its screen from the preferences XML resource, and the preferences themselves save each
 * change.
 */
package com.belrevik.chocolatecakes;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The wallpaper's settings, stored in the default SharedPreferences that LiveWallpaperService reads. */
public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
