/*
 * Moves and draws one sprite. A constructor picks its start position and a per-type velocity. Each
 * draw call paints the current frame of the bitmap strip, then advances the frame and the
 * position. Sparks and fireworks reuse the group constructor and then overwrite position and
 * velocity. A push set through the three push setters adds extra movement for a number of draw
 * calls.
 */
package com.belrevik.chocolatecakes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Random;

/**
 * A sprite drawn from a horizontal strip of frames. Group sprites move by their type and, when
 * multiple, wrap around their area; sparks and fireworks fly from a point.
 */
public class AnimatedSprite
{
	private static final Random random = new Random();
	/**
	 * Pixels added per draw for each unit of pushX or pushY while pushFrames lasts; pushX 1 for 5
	 * frames moves the sprite 20 px in all.
	 */
	private static final int PUSH_STEP = 4;
	private static final float SPARK_SPEED = 12f;

	private final Bitmap bitmap;
	private final SpriteConfig config;
	private final int index;
	private final int areaWidth;
	private final int areaHeight;
	/**
	 * Only multiple sprites can be enlarged, one in three on average, and it doubles both drawn
	 * dimensions.
	 */
	private final boolean enlarged;
	private final long createdAt = System.currentTimeMillis();
	private float x;
	private float y;
	private float velocityX;
	private float velocityY;
	private int frame;
	private int pushX;
	private int pushY;
	private int pushFrames;

	/** A sprite of group index in a width x height area, centred on the background when bgWidth and bgHeight are both set. */
	public AnimatedSprite(Context context, int index, Bitmap bitmap, SpriteConfig config, int width, int height, int bgWidth, int bgHeight)
	{
		this.index = index;
		this.bitmap = bitmap;
		this.config = config;
		areaWidth = width;
		areaHeight = height;
		enlarged = config.isMultiple() && random.nextInt(3) == 0;
		if (bgWidth != 0 && bgHeight != 0)
		{
			// Integer division: a 32 x 32 sprite on a 720 x 1280 background starts at (344, 624).
			x = (bgWidth - getWidth()) / 2;
			y = (bgHeight - getHeight()) / 2;
		}
		else
		{
			// nextInt needs a positive bound, so width and height must be above 0 whenever no
			// background size is given.
			x = random.nextInt(width);
			y = random.nextInt(height);
		}
		// Velocities are pixels per draw call: RAIN falls 20 to 29, SNOWFALL falls 1 to 3 with a
		// drift under half a pixel either way, and BIRD flies 3 px to one side without falling.
		switch (config.getType())
		{
			case RAIN:
				velocityY = 20 + random.nextInt(10);
				break;
			case SNOWFALL:
				velocityY = 1 + random.nextFloat() * 2;
				velocityX = random.nextFloat() - 0.5f;
				break;
			case METEOR:
				velocityX = -10 - random.nextInt(5);
				velocityY = 15 + random.nextInt(5);
				break;
			case BIRD:
				velocityX = random.nextBoolean() ? 3 : -3;
				break;
		}
	}

	/** A spark (distance 0) running from (fromX, fromY) through (toX, toY), or a firework of ring distance flying out of (fromX, fromY). */
	public AnimatedSprite(Context context, Bitmap bitmap, SpriteConfig config, int width, int height, float distance, int fromX, int fromY, int toX, int toY)
	{
		// Runs the group constructor with index -1 and no background, so width and height must be
		// positive; the position and velocity set there are then replaced.
		this(context, -1, bitmap, config, width, height, 0, 0);
		x = fromX - getWidth() / 2;
		y = fromY - getHeight() / 2;
		double angle = Math.atan2(toY - fromY, toX - fromX);
		float speed = SPARK_SPEED;
		// A firework picks a random direction and flies at twice its ring distance, so distance 5
		// gives 10 px per draw; a spark whose two ends are equal stays still.
		if (distance > 0)
		{
			angle = random.nextDouble() * 2 * Math.PI;
			speed = 2 * distance;
		}
		else if (toX == fromX && toY == fromY)
			speed = 0;
		velocityX = (float)(Math.cos(angle) * speed);
		velocityY = (float)(Math.sin(angle) * speed);
	}

	/** Draws the current frame at (x + offsetX, y), then steps to the next frame and moves. */
	public void draw(Canvas canvas, int offsetX)
	{
		// The strip holds frameCount equal frames side by side; a 128 px strip of 4 frames draws
		// frame 2 from x 64 to 96.
		int frameWidth = bitmap.getWidth() / config.getFrameCount();
		Rect source = new Rect(frame * frameWidth, 0, (frame + 1) * frameWidth, bitmap.getHeight());
		// The position is read before the move below, so each call draws the sprite where the
		// previous call left it.
		Rect target = new Rect(getX() + offsetX, getY(), getX() + offsetX + getWidth(), getY() + getHeight());
		canvas.drawBitmap(bitmap, source, target, null);
		frame = (frame + 1) % config.getFrameCount();
		x += velocityX;
		y += velocityY;
		if (pushFrames > 0)
		{
			x += pushX * PUSH_STEP;
			y += pushY * PUSH_STEP;
			pushFrames--;
		}
		// Single sprites are never wrapped, so once they leave the area they stay out.
		if (config.isMultiple())
		{
			// A sprite that has fully left its area comes back at the opposite edge.
			if (x > areaWidth)
				x = -getWidth();
			else if (x < -getWidth())
				x = areaWidth;
			if (y > areaHeight)
				y = -getHeight();
			else if (y < -getHeight())
				y = areaHeight;
		}
	}

	public int getX()
	{
		return (int)x;
	}

	public int getY()
	{
		return (int)y;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public int getWidth()
	{
		return bitmap.getWidth() / config.getFrameCount() * (enlarged ? 2 : 1);
	}

	public int getHeight()
	{
		return bitmap.getHeight() * (enlarged ? 2 : 1);
	}

	public int getIndex()
	{
		return index;
	}

	public SpriteType getType()
	{
		return config.getType();
	}

	public boolean isEnlarged()
	{
		return enlarged;
	}

	public float getVelocityX()
	{
		return velocityX;
	}

	public float getVelocityY()
	{
		return velocityY;
	}

	public long getCreatedAt()
	{
		return createdAt;
	}

	public void setPushX(int pushX)
	{
		this.pushX = pushX;
	}

	public void setPushY(int pushY)
	{
		this.pushY = pushY;
	}

	public void setPushFrames(int pushFrames)
	{
		this.pushFrames = pushFrames;
	}
}
