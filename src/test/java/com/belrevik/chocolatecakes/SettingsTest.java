/*
 * Checks the settings screen: that a double tap opens it, how many entries it lists, and that
 * choices made on it reach the running wallpaper.
 */
package com.belrevik.chocolatecakes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Two taps at the centre, 100 ms apart.
	 */
	private static final String DOUBLE_TAP = "down 180 320; up 180 320; wait 100; down 180 320; up 180 320";
	private final WallpaperHost host = new WallpaperHost();

	@Test
	public void doubleTapOpensTheSettingsScreen() throws Exception
	{
		host.attach(360, 640, false);
		host.touch(DOUBLE_TAP);
		// touch opens any activity the wallpaper starts, so host.activity holds it.
		assertTrue(host.activity instanceof SettingsActivity);
		// Two lists, a heading and ten effects, a heading and three for sprites, and double tap.
		assertEquals(18, ((PreferenceActivity)host.activity).getListView().getAdapter().getCount());
	}

	@Test
	public void doubleTapDoesNothingWhenTurnedOff() throws Exception
	{
		WallpaperHost.prefs("double_tap=false");
		host.attach(360, 640, false);
		host.touch(DOUBLE_TAP);
		// Nothing is started, so host.activity stays null.
		assertNull(host.activity);
	}

	@Test
	public void changesOnTheScreenReachTheWallpaper() throws Exception
	{
		WallpaperHost.prefs("seekBarEnabled0=false");
		host.attach(360, 640, false);
		// Opens the screen as the wallpaper picker's Settings button would, hiding the wallpaper
		// behind it.
		host.open(WallpaperHost.settingsIntent());
		// Tick "Drops on glass", pick the second landscape background in the list's dialog, then go back.
		host.touch("down 100 487; wait 30; up 100 487; wait 300; down 100 90; wait 30; up 100 90; wait 300; "
				+ "down 100 190; wait 30; up 100 190; wait 300; back; wait 40");
		// The screen's choices are saved in the default preferences, which the test reads here.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertTrue(preferences.getBoolean("drops_on_glass", false));
		assertEquals("ground_2_hor.png", preferences.getString("listBackground", null));
		// Drops (translucent blue) over the cherry background, not over the slideshow's navy.
		int pixel = host.pixel(150, 500);
		// Each channel is compared within 2 of the expected value.
		assertEquals(0x7c, Color.red(pixel), 2);
		assertEquals(0xce, Color.blue(pixel), 2);
	}
}
