/*
 * Checks glass wiping and finger trails by touching a 360 x 640 wallpaper through WallpaperHost
 * and reading the posted pixels.
 */
package com.belrevik.chocolatecakes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlassTest
{
	private static final int NAVY = 0xff2e4a62;
	private final WallpaperHost host = new WallpaperHost();

	@Test
	public void wipedGlassComesBackAfterTwoHundredFrames() throws Exception
	{
		WallpaperHost.prefs("listBackground=ground_1_vert.png,misted_glass=true,seekBarEnabled0=false");
		host.attach(360, 640, false);
		// A misted point, which differs from the navy background beneath it.
		int glass = host.pixel(110, 500);
		assertNotEquals(NAVY, glass);
		// Dragging wipes circles at the touched points and does not pan.
		host.touch("down 100 500; move 200 500; up 200 500; wait 40");
		assertEquals(NAVY, host.pixel(110, 500));
		// Points away from the drag keep the mist, which also shows the view did not scroll.
		assertEquals(glass, host.pixel(300, 100));
		assertEquals(glass, host.pixel(5, 100));
		// The glass is still wiped about 7 s after the drag and misted again 1.5 s later.
		host.run(7000);
		assertEquals(NAVY, host.pixel(110, 500));
		host.run(1500);
		assertEquals(glass, host.pixel(110, 500));
	}

	@Test
	public void trailAfterReshowKeepsItsOwnTimer() throws Exception
	{
		WallpaperHost.prefs("listBackground=ground_1_vert.png,web_enabled=true,seekBarEnabled0=false");
		host.attach(360, 640, false);
		host.touch("down 100 500; move 200 500; up 200 500; wait 4000");
		// The second trail, drawn after hiding and showing, must still show 5 s later, so its
		// timer starts when it is drawn.
		host.engine.setVisibility(false);
		host.engine.setVisibility(true);
		host.touch("down 100 300; move 200 300; up 200 300; wait 5000");
		assertEquals(NAVY, host.pixel(110, 300));
	}
}
