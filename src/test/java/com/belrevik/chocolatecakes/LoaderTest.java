/*
 * Checks background choice, slideshows, layered scenes, overlays, mist and the centre tap sound.
 * Each test sets preferences, attaches a wallpaper through WallpaperHost and reads posted pixels.
 * The placeholder assets are single colours, so one pixel shows which image is drawn.
 */
package com.belrevik.chocolatecakes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest
{
	// Colours of the placeholder assets: each background is a field with a band on its left quarter.
	static final int NAVY = 0xff2e4a62, GREEN = 0xff2f5d34, BROWN = 0xff5d3a1a, BROWN_BAND = 0xffc8a27a, CHERRY = 0xff8b1e3f;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final WallpaperHost host = new WallpaperHost();

	@Test
	public void portraitSlideshowFadesToTheNextSlideEveryPeriod() throws Exception
	{
		// period=5 is stored as a string; the slide has changed to green by 2.5 s and is back to
		// navy 5 s later.
		WallpaperHost.prefs("period=5,seekBarEnabled0=false");
		host.attach(360, 640, false);
		assertEquals(NAVY, host.pixel(200, 300));
		host.run(2500);
		assertEquals(GREEN, host.pixel(200, 300));
		host.run(5000);
		assertEquals(NAVY, host.pixel(200, 300));
	}

	@Test
	public void landscapeSlideshowTakesTheHorizontalSlides() throws Exception
	{
		// A 640 x 360 screen shows the horizontal slides, brown and then cherry.
		WallpaperHost.prefs("seekBarEnabled0=false");
		host.attach(640, 360, false);
		assertEquals(BROWN, host.pixel(300, 5));
		host.run(2500);
		assertEquals(CHERRY, host.pixel(300, 5));
	}

	@Test
	public void chosenBackgroundIsTwiceTheScreenWideAndPansClamped() throws Exception
	{
		WallpaperHost.prefs("listBackground=ground_1_hor.png,seekBarEnabled0=false");
		host.attach(360, 640, false);
		// 720 px wide and centred: its 180 px band is just off screen.
		assertEquals(BROWN, host.pixel(5, 5));
		// Dragging right by 280 px pans to the left edge, where image x equals screen x, so the
		// 180 px band ends between pixels 178 and 182.
		host.touch("down 20 100; move 300 100; up 300 100; wait 40");
		assertEquals(BROWN_BAND, host.pixel(178, 5));
		assertEquals(BROWN, host.pixel(182, 5));
		// Two long drags left reach the right end, where panning is clamped, so the last column
		// still shows field.
		host.touch("down 350 100; move 0 100; up 0 100; down 350 100; move 0 100; up 0 100; wait 40");
		assertEquals(BROWN, host.pixel(359, 5));
	}

	@Test
	public void chosenBackgroundInPreviewIsScreenWide() throws Exception
	{
		WallpaperHost.prefs("listBackground=ground_1_hor.png,seekBarEnabled0=false");
		host.attach(360, 640, true);
		// Scaled to 360 px, the quarter band is 90 px wide.
		assertEquals(BROWN_BAND, host.pixel(87, 5));
		assertEquals(BROWN, host.pixel(92, 5));
	}

	/**
	 * Writes a solid-colour PNG of the given size into the temporary folder, for addAssets to
	 * package.
	 */
	private void asset(String name, int width, int height, int color) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name)))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void layeredScenePansLayerZeroAndPinsTheOthers() throws Exception
	{
		asset("layer_0_sky.png", 200, 100, 0xff0000ff);
		asset("layer_1_hill_bottom.png", 100, 20, 0xffff0000);
		asset("layer_2_sun_top.png", 40, 20, 0xffffff00);
		WallpaperHost.addAssets(folder.getRoot().getPath());
		WallpaperHost.prefs("seekBarEnabled0=false");
		host.attach(360, 640, false);
		// One factor, max(720 / 200, 640 / 100) = 6.4, scales every layer.
		assertEquals(0xff0000ff, host.pixel(50, 300));
		// Layer 2 becomes 256 x 128 and sits at the top, from y 0 to 128. Layer 1 becomes 640 x
		// 128 at the bottom, from y 512 to 640. The point at x 50, y 5 is outside the sun, so the
		// sky shows there.
		assertEquals(0xffffff00, host.pixel(180, 127));
		assertEquals(0xff0000ff, host.pixel(180, 129));
		assertEquals(0xffff0000, host.pixel(180, 513));
		assertEquals(0xff0000ff, host.pixel(180, 511));
		assertEquals(0xff0000ff, host.pixel(50, 5));
	}

	@Test
	public void unreadableAssetLeavesTheWallpaperUndrawn() throws Exception
	{
		// An empty file is not an image, and the wallpaper must then post no frame at all.
		new File(folder.getRoot(), "sprite_9_bird.png").createNewFile();
		WallpaperHost.addAssets(folder.getRoot().getPath());
		host.attach(360, 640, false);
		host.run(100);
		assertNull(host.frame());
	}

	@Test
	public void crashGlassAndMistAreDrawnOverTheBackground() throws Exception
	{
		WallpaperHost.prefs("listBackground=ground_1_vert.png,crash_glass=true,mist_enabled=true,seekBarEnabled0=false");
		host.attach(360, 640, false);
		// Crash glass shows white at the centre, while the background still shows at y 450.
		assertEquals(0xffffffff, host.pixel(200, 300));
		assertEquals(NAVY, host.pixel(200, 450));
		// The mist is a cloud along the bottom that scrolls left 1 px a frame.
		assertNotEquals(NAVY, host.pixel(180, 572));
		host.run(8000);
		assertEquals(NAVY, host.pixel(180, 572));
	}

	@Test
	public void overlayIsDrawnOverTheBackground() throws Exception
	{
		WallpaperHost.prefs("overlay_enabled=true,seekBarEnabled0=false");
		host.attach(360, 640, false);
		assertEquals(0xffff8c00, host.pixel(180, 320));
	}

	@Test
	public void centreTapPlaysTheSound() throws Exception
	{
		host.attach(360, 640, false);
		// Only the tap at the centre is heard; the corner tap adds nothing.
		host.touch("down 180 320; up 180 320; wait 500; down 20 20; up 20 20; wait 500");
		assertEquals(Arrays.asList("tap"), host.sounds);
	}

	@Test
	public void centreTapIsSilentWhileSpriteZeroIsOff() throws Exception
	{
		// With sprite group 0 turned off, a centre tap plays nothing.
		WallpaperHost.prefs("seekBarEnabled0=false");
		host.attach(360, 640, false);
		host.touch("down 180 320; up 180 320; wait 500");
		assertEquals(Collections.emptyList(), host.sounds);
	}
}
