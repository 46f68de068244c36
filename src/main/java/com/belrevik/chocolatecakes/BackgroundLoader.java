/*
 * Holds the wallpaper's bitmaps in one shared instance. load walks the assets in order of their
 * DesCipher.decrypt names, sorts each asset by prefix into parallel bitmap, config and name lists,
 * and then scales every layer by one factor. Backgrounds, overlays and the mist are decoded on
 * request through handOut and kept by asset and size. recycleBitmaps frees every bitmap and
 * clearResources empties the lists. clearResources must run before load is called again, because
 * load only appends.
 */
package com.belrevik.chocolatecakes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Reads the wallpaper's bitmaps from the assets, named through DesCipher.decrypt: "layer_" layers,
 * "sprite_", "firework_", "spark_" and "stamp_" sprites, backgrounds, overlays and the mist.
 */
public class BackgroundLoader
{
	private static BackgroundLoader instance;

	/**
	 * Entries at one index describe one asset: layerNames pairs with layerBitmaps; spriteBitmaps,
	 * spriteConfigs and spriteNames go together; and each firework, spark and stamp bitmap list
	 * pairs with its config list.
	 */
	public final ArrayList<Bitmap> layerBitmaps = new ArrayList<Bitmap>();
	public final ArrayList<String> layerNames = new ArrayList<String>();
	public final ArrayList<Bitmap> spriteBitmaps = new ArrayList<Bitmap>();
	public final ArrayList<SpriteConfig> spriteConfigs = new ArrayList<SpriteConfig>();
	public final ArrayList<String> spriteNames = new ArrayList<String>();
	public final ArrayList<Bitmap> fireworkBitmaps = new ArrayList<Bitmap>();
	public final ArrayList<SpriteConfig> fireworkConfigs = new ArrayList<SpriteConfig>();
	public final ArrayList<Bitmap> sparkBitmaps = new ArrayList<Bitmap>();
	public final ArrayList<SpriteConfig> sparkConfigs = new ArrayList<SpriteConfig>();
	public final ArrayList<Bitmap> stampBitmaps = new ArrayList<Bitmap>();
	public final ArrayList<SpriteConfig> stampConfigs = new ArrayList<SpriteConfig>();
	public int layerWidth;
	public int layerHeight;

	// Backgrounds, overlays and mist handed out, by name and size.
	private final HashMap<String, Bitmap> handedOut = new HashMap<String, Bitmap>();

	public static synchronized BackgroundLoader getInstance()
	{
		if (instance == null)
			instance = new BackgroundLoader();
		return instance;
	}

	/** Fills the lists from the assets for a width x height screen; false when an asset could not be read. */
	public boolean load(Context context, int width, int height)
	{
		try
		{
			// The order is by decrypted name, so layer_0 comes before layer_1 and layer 0 is the
			// layer the scale is taken from.
			for (String file : sortedAssets(context))
			{
				String name = DesCipher.decrypt(file);
				if (name.startsWith("layer_"))
				{
					layerBitmaps.add(decode(context, file));
					layerNames.add(name);
				}
				else if (name.startsWith("sprite_"))
				{
					spriteBitmaps.add(decode(context, file));
					spriteConfigs.add(new SpriteConfig(name));
					spriteNames.add(name);
				}
				else if (name.startsWith("firework_"))
				{
					fireworkBitmaps.add(decode(context, file));
					fireworkConfigs.add(new SpriteConfig(name));
				}
				else if (name.startsWith("spark_"))
				{
					sparkBitmaps.add(decode(context, file));
					sparkConfigs.add(new SpriteConfig(name));
				}
				else if (name.startsWith("stamp_"))
				{
					stampBitmaps.add(decode(context, file));
					stampConfigs.add(new SpriteConfig(name));
				}
			}
		}
		catch (IOException e)
		{
			// A failure part way leaves the lists holding the assets read before it; an asset that
			// is not an image also ends here, through decode.
			e.printStackTrace();
			return false;
		}
		if (layerBitmaps.size() > 0)
		{
			// One factor for all layers makes layer 0 at least twice the screen wide and the screen high.
			Bitmap first = layerBitmaps.get(0);
			// With the tests' 200 x 100 layer 0 on a 360 x 640 screen, max(720 / 200, 640 / 100) =
			// 6.4, so layer 0 becomes 1280 x 640 and a 100 x 20 layer becomes 640 x 128.
			float scale = Math.max(2f * width / first.getWidth(), (float)height / first.getHeight());
			for (int i = 0; i < layerBitmaps.size(); i++)
			{
				Bitmap layer = layerBitmaps.get(i);
				Bitmap scaled = Bitmap.createScaledBitmap(layer, Math.round(layer.getWidth() * scale), Math.round(layer.getHeight() * scale), true);
				layerBitmaps.set(i, scaled);
				// createScaledBitmap can hand back the same bitmap when the size is unchanged, and
				// that bitmap is now the one in the list.
				if (scaled != layer)
					layer.recycle();
			}
			layerWidth = layerBitmaps.get(0).getWidth();
			layerHeight = layerBitmaps.get(0).getHeight();
		}
		return true;
	}

	/** The named asset scaled to width x height. */
	public Bitmap loadBackground(Context context, String name, int width, int height)
	{
		return handOut(context, name, width, height);
	}

	/** The asset whose name starts with effect, scaled to width x height. */
	public Bitmap loadOverlay(Context context, String effect, int width, int height)
	{
		return handOut(context, find(context, effect), width, height);
	}

	/** The "mist_" asset scaled to width, its height in proportion. */
	public Bitmap loadMist(Context context, int width, int height)
	{
		return handOut(context, find(context, "mist_"), width, 0);
	}

	/** A short sound for a tap in the centre, released when it completes. */
	public void onCenterTap(Context context)
	{
		MediaPlayer player = MediaPlayer.create(context, R.raw.tap);
		// MediaPlayer.create returns null when the sound cannot be prepared, and then nothing
		// plays.
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
			}
		});
		player.start();
	}

	public void recycleBitmaps()
	{
		// handedOut's values are copied into a list so they go through the same loop; the lists
		// still hold the recycled bitmaps until clearResources empties them.
		for (ArrayList<Bitmap> list : Arrays.asList(layerBitmaps, spriteBitmaps, fireworkBitmaps, sparkBitmaps, stampBitmaps, new ArrayList<Bitmap>(handedOut.values())))
			for (Bitmap bitmap : list)
				bitmap.recycle();
	}

	public void clearResources()
	{
		for (ArrayList<?> list : Arrays.asList(layerBitmaps, layerNames, spriteBitmaps, spriteConfigs, spriteNames, fireworkBitmaps, fireworkConfigs, sparkBitmaps, sparkConfigs, stampBitmaps, stampConfigs))
			list.clear();
		handedOut.clear();
		layerWidth = 0;
		layerHeight = 0;
	}

	// A height of 0 keeps the asset's proportions at the given width.
	private Bitmap handOut(Context context, String file, int width, int height)
	{
		// The size is part of the key, so an asset asked for at two sizes is decoded twice and
		// both copies are kept.
		String key = file + ":" + width + "x" + height;
		Bitmap bitmap = handedOut.get(key);
		if (bitmap == null)
		{
			try
			{
				Bitmap decoded = decode(context, file);
				// A 400 x 100 asset at width 360 gets height 100 * 360 / 400 = 90; the floor of 1
				// stops a very wide asset from getting height 0.
				int scaledHeight = height > 0 ? height : Math.max(1, decoded.getHeight() * width / decoded.getWidth());
				bitmap = Bitmap.createScaledBitmap(decoded, width, scaledHeight, true);
				if (bitmap != decoded)
					decoded.recycle();
				handedOut.put(key, bitmap);
			}
			catch (IOException e)
			{
				// Nothing is cached on failure, so null is returned now and the asset is tried
				// again on the next call.
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	private String find(Context context, String prefix)
	{
		try
		{
			for (String file : sortedAssets(context))
				if (DesCipher.decrypt(file).startsWith(prefix))
					return file;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// When no name matches, the prefix itself comes back; opening it in handOut then fails,
		// and the caller gets null.
		return prefix;
	}

	private static Bitmap decode(Context context, String file) throws IOException
	{
		InputStream in = context.getAssets().open(file);
		try
		{
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// decodeStream gives null for data that is not an image; turning that into IOException
			// makes load return false.
			if (bitmap == null)
				throw new IOException("not an image: " + file);
			return bitmap;
		}
		finally
		{
			in.close();
		}
	}

	private static String[] sortedAssets(Context context) throws IOException
	{
		String[] files = context.getAssets().list("");
		Arrays.sort(files, new Comparator<String>() {
			@Override
			public int compare(String a, String b)
			{
				return DesCipher.decrypt(a).compareTo(DesCipher.decrypt(b));
			}
		});
		return files;
	}
}
