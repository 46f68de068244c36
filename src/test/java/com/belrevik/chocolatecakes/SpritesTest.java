/*
 * Checks sprite behaviour: name parsing, wrapping, group size set by its seek bar, scrolling with
 * the background, and how long sparks, fireworks and stamps last. Most tests count or sample
 * pixels of known colours in the posted frames.
 */
package com.belrevik.chocolatecakes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpritesTest
{
	private final WallpaperHost host = new WallpaperHost();

	private int count(int color)
	{
		// Counts on a copy of the last posted frame, so a frame must already have been posted.
		Bitmap frame = host.frame();
		int count = 0;
		for (int x = 0; x < frame.getWidth(); x++)
			for (int y = 0; y < frame.getHeight(); y++)
				if (frame.getPixel(x, y) == color)
					count++;
		return count;
	}

	private void reshow(String prefs) throws Exception
	{
		// The preferences are written while the wallpaper is hidden, and it is then shown again;
		// run(0) runs whatever is due at each step.
		host.engine.setVisibility(false);
		host.run(0);
		WallpaperHost.prefs(prefs);
		host.engine.setVisibility(true);
		host.run(0);
	}

	@Test
	public void configIsReadFromTheAssetName()
	{
		SpriteConfig config = new SpriteConfig("sprite_3_rain_multiple_4f.png");
		assertEquals(SpriteType.RAIN, config.getType());
		assertTrue(config.isMultiple());
		assertEquals(4, config.getFrameCount());
		// A name with no type, flag or frame token gets the defaults.
		config = new SpriteConfig("stamp_1.png");
		assertEquals(SpriteType.SNOWFALL, config.getType());
		assertFalse(config.isMultiple());
		assertEquals(1, config.getFrameCount());
	}

	@Test
	public void multipleSpritesWrapAroundTheirAreaAndSingleOnesGoOn()
	{
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// The constructor does not use the context, so null is accepted. Rain falls 20 to 29 px a
		// draw, so 50 draws move the single sprite at least 1000 px down.
		AnimatedSprite multiple = new AnimatedSprite(null, 0, bitmap, new SpriteConfig("sprite_0_rain_multiple.png"), 100, 100, 0, 0);
		AnimatedSprite single = new AnimatedSprite(null, 1, bitmap, new SpriteConfig("sprite_1_rain.png"), 100, 100, 0, 0);
		for (int i = 0; i < 50; i++)
		{
			multiple.draw(canvas, 0);
			single.draw(canvas, 0);
			// After each draw, a wrapped sprite lies between -height and the area height.
			assertTrue(multiple.getY() >= -multiple.getHeight() && multiple.getY() <= 100);
		}
		assertTrue(single.getY() > 100);
	}

	@Test
	public void spriteGroupCountFollowsItsSeekBar() throws Exception
	{
		WallpaperHost.prefs("listBackground=ground_1_vert.png,seekBar0=20");
		host.attach(360, 640, false);
		int few = count(0xffffffff);
		reshow("seekBar0=300");
		// 300 in the seek bar must give more than five times the white pixels of 20.
		assertTrue(few > 0 && count(0xffffffff) > 5 * few);
		reshow("seekBarEnabled0=false");
		assertEquals(0, count(0xffffffff));
	}

	@Test
	public void spritesScrollWithTheBackground() throws Exception
	{
		WallpaperHost.prefs("listBackground=ground_1_vert.png,seekBarEnabled0=false");
		host.attach(360, 640, false);
		// The single bird is centred on the 720 px background: at x 164 to 196 with the view centred.
		assertEquals(0xff141414, host.pixel(180, 320));
		host.touch("down 20 100; move 300 100; up 300 100; wait 40");
		assertEquals(0xff141414, host.pixel(356, 320));
	}

	@Test
	public void sparksStayAtMostTwoSeconds() throws Exception
	{
		WallpaperHost.prefs("sparks_enabled=true,seekBarEnabled0=false");
		host.attach(360, 640, false);
		host.touch("down 100 100; move 100 100; move 200 300; wait 1900");
		// Still yellow at 1.9 s, and gone 0.2 s later.
		assertEquals(0xffffff00, host.pixel(100, 100));
		host.run(200);
		assertEquals(0, count(0xffffff00));
	}

	@Test
	public void fireworksAddTenRingsAtTheTap() throws Exception
	{
		WallpaperHost.prefs("fireworks_enabled=true,seekBarEnabled0=false");
		host.attach(360, 640, false);
		host.touch("down 180 320; up 180 320; wait 200");
		// Ten 8 px particles, 52 px each, spread at 2 to 20 px a frame.
		assertTrue(count(0xffff7800) > 400);
		host.run(2000);
		// All rings are gone 2 s later.
		assertEquals(0, count(0xffff7800));
	}

	@Test
	public void stampIsCentredOnTheTapAndMovesOff() throws Exception
	{
		WallpaperHost.prefs("stamps_enabled=true,seekBarEnabled0=false");
		host.attach(360, 640, false);
		host.touch("down 100 200; up 100 200; wait 40");
		assertEquals(0xffff00aa, host.pixel(100, 200));
		// Pixels 23 px above and 22 px below the tap are covered, so the stamp is centred there.
		assertEquals(0xffff00aa, host.pixel(100, 177));
		assertEquals(0xffff00aa, host.pixel(100, 222));
		host.run(10000);
		assertEquals(0, count(0xffff00aa));
	}
}
