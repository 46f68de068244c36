/*
 * Robolectric shadows that let the engine draw off device. The display reports its real state, and
 * the surface holder hands out canvases over one bitmap. Tests read the last posted state of that
 * bitmap through WallpaperHost.frame and pixel.
 */
package com.belrevik.chocolatecakes;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Display;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

/** The shadows WallpaperHost needs, declared for the whole run in robolectric.properties. */
public class HostShadows
{
	/** Robolectric's own WallpaperManager shadow names an API 36 class; this empty one replaces it. */
	@Implements(WallpaperManager.class)
	public static class NoWallpaperManager
	{
	}

	/** Reports the display's real state as committed, so the engine sees the screen on. */
	@Implements(Display.class)
	public static class CommittedDisplay extends ShadowDisplay
	{
		@RealObject
		private Display display;

		@Implementation
		protected int getCommittedState()
		{
			return display.getState();
		}
	}

	/** Gives the engine a canvas over a bitmap of the surface's size and keeps the last posted one. */
	@Implements(BaseSurfaceHolder.class)
	public static class Surface
	{
		/**
		 * Static, so it is shared by every holder; attach sets it to null before each run.
		 */
		static Bitmap posted;

		@RealObject
		private BaseSurfaceHolder holder;
		private Bitmap bitmap;

		@Implementation
		protected Canvas lockCanvas()
		{
			return lockCanvas(null);
		}

		@Implementation
		protected Canvas lockCanvas(Rect dirty)
		{
			// No canvas is given while the surface is invalid; dirty is ignored and the whole
			// bitmap is always returned.
			if (!holder.getSurface().isValid())
				return null;
			Rect frame = holder.getSurfaceFrame();
			// The bitmap is reused until the surface size changes, so a new canvas starts with the
			// previous frame's pixels.
			if (bitmap == null || bitmap.getWidth() != frame.width() || bitmap.getHeight() != frame.height())
				bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
			return new Canvas(bitmap);
		}

		@Implementation
		protected void unlockCanvasAndPost(Canvas canvas)
		{
			// Keeps the bitmap itself, not a copy, so the next frame draws into it; frame() copies
			// it for that reason.
			posted = bitmap;
		}
	}
}
