/*
 * Works out the settings once, in the constructor; the getters only return them.
 */
package com.belrevik.chocolatecakes;

import java.util.Locale;

/**
 * How a sprite asset is animated, read from the tokens of its name, e.g.
 * sprite_0_snowfall_multiple.png or sprite_1_bird_2f.png: a SpriteType in lower case gives the
 * type (SNOWFALL without one), "multiple" makes a group of many, "Nf" gives N frames (1 without).
 */
public class SpriteConfig
{
	private SpriteType type = SpriteType.SNOWFALL;
	private boolean multiple;
	private int frameCount = 1;

	public SpriteConfig(String name)
	{
		// Drops the last extension, then splits on underscores. sprite_3_rain_multiple_4f.png
		// gives the tokens sprite, 3, rain, multiple and 4f, so the result is RAIN, multiple and 4
		// frames. Tokens that match nothing, such as the number, are ignored, and a later type
		// token overrides an earlier one.
		for (String token : name.replaceFirst("\\.[^.]*$", "").split("_"))
		{
			if (token.equals("multiple"))
				multiple = true;
			else if (token.matches("[0-9]+f"))
				frameCount = Integer.parseInt(token.substring(0, token.length() - 1));
			else
				for (SpriteType t : SpriteType.values())
					if (token.equals(t.name().toLowerCase(Locale.ROOT)))
						type = t;
		}
	}

	public SpriteType getType()
	{
		return type;
	}

	public boolean isMultiple()
	{
		return multiple;
	}

	public int getFrameCount()
	{
		return frameCount;
	}
}
