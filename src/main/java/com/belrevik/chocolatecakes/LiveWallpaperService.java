/*
 * Runs an Android live wallpaper that draws a background, animated sprites and optional mist,
 * glass, web, spark, firework and stamp effects. The background is one of three things: a single
 * image, a timed cross-fading slideshow, or a stack of layer bitmaps held by BackgroundLoader. At
 * construction the engine sorts asset names into portrait and landscape lists. On every visibility
 * or surface change it calls reset and then, if visible, loadSettings, which loads bitmaps, reads
 * preferences, builds sprites and starts the frame loop. Touch handlers only change shared state,
 * such as the scroll offset, glass trails and sprite lists, which drawFrame reads. The ready flag
 * gates both drawing and touch handling.
 */
package com.belrevik.chocolatecakes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class LiveWallpaperService extends WallpaperService
{

	/**
	 * Belongs to the service, so every engine from onCreateEngine posts to it; each engine removes
	 * only its own redrawTask.
	 */
	private final Handler handler = new Handler();
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine()
	{
		// Each call builds a fresh engine with its own state, but all engines share the handler
		// above and whatever BackgroundLoader.getInstance returns.
		return new LiveEngine();
	}

	class LiveEngine extends Engine
	{
		/**
		 * Points at horizontalFiles or verticalFiles itself, as chosen in loadSettings; entries
		 * are the undeciphered asset names.
		 */
		private ArrayList<String> slides;
		/**
		 * Advanced in drawFrame after each completed fade and wrapped to 0 after the last slide.
		 */
		private int slideIndex = 0;
		private Bitmap backgroundBitmap;
		/**
		 * Slide preloaded so that drawTransition can fade it in over backgroundBitmap.
		 */
		private Bitmap nextBackground;
		private boolean mistEnabled;
		private Bitmap mistBitmap;
		private boolean glassEnabled;
		/**
		 * Mutable copy of glassBitmap; trails are erased into it with the transparent SRC_OUT
		 * paint, and it is recopied from glassBitmap when needsRedraw is set.
		 */
		private Bitmap bufferBitmap;
		private Canvas bufferCanvas;

		private Bitmap glassBitmap;
		/**
		 * Points of the stroke in progress; trails holds finished strokes, and trailTimers holds
		 * each one's remaining frame count at the same index.
		 */
		private ArrayList<Point> currentTrail;
		private ArrayList<ArrayList<Point>> trails;
		private ArrayList<Integer> trailTimers;
		/**
		 * Set when a trail expires, so that the end of that frame restores the buffer from
		 * glassBitmap and drops the expired erasure.
		 */
		private boolean needsRedraw;
		/**
		 * "0" means no overlay; any other value is also the name handed to loader.loadOverlay.
		 */
		private String glassEffect;
		private Paint paint;
		private Random random;   
		private boolean webEnabled; 
		private boolean touching;
		private boolean sparksEnabled;
		/**
		 * Start point of the next spark sprite; -1 until the first spark, and not cleared on touch
		 * up.
		 */
		private int lastSparkX;
		private int lastSparkY;
		private boolean fireworksEnabled;
		private boolean stampsEnabled;
		private int touchX;
		private int touchY;
		
		private int screenWidth;
		private int screenHeight;

		private boolean ready;

		private ArrayList<String> horizontalFiles;
		private ArrayList<String> verticalFiles;

		private ArrayList<AnimatedSprite> seekBarSprites;  //all active sprites of the groups, counted by the seek bars
		private boolean slideshow;
		private Context context;
		
		/**
		 * Moves left one pixel per frame and wraps back to 0 after a full mist width.
		 */
		private int mistOffsetX;
		/**
		 * Horizontal scroll into the background or first layer, in pixels; drawn as -offsetX.
		 */
		private int offsetX;
		/**
		 * Touch x plus offsetX at ACTION_DOWN, so that offsetX = dragOrigin - current x keeps the
		 * image under the finger.
		 */
		private int dragOrigin;
		
		private long transitionElapsed = 0;
		private int periodMillis;
		private long lastSlideTime;
		/**
		 * Alpha units gained per millisecond of fade.
		 */
		private float transitionSpeed = 0.125f;
		/**
		 * True while the current slide is shown and false while drawTransition is fading to the
		 * next one.
		 */
		private boolean holdingSlide = true;
		private SharedPreferences preferences;
		private long frameStartTime;
		private ArrayList<AnimatedSprite> sparkSprites;
		private ArrayList<AnimatedSprite> stampSprites;
		private GestureDetector gestureDetector;

		private BackgroundLoader loader;

		/**
		 * Computed on the first touch, because the screen size is only known after
		 * onSurfaceChanged.
		 */
		private int trailRadius = 0;
		
		/**
		 * Frames left before the in-progress trail is cleared; each frame that draws a non-empty
		 * currentTrail counts it down from 100.
		 */
		private int trailFrames;

		LiveEngine()
		{
			random = new Random();
			lastSparkX = -1;
			lastSparkY = -1;
			horizontalFiles = new ArrayList<String>();
			verticalFiles = new ArrayList<String>();
			slides = new ArrayList<String>();
			context = getBaseContext();
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			loader = BackgroundLoader.getInstance();
			
			String[] files = null;
			try
			{
				files = context.getAssets().list("");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			for (String f : files)
			{
				// Names are deciphered only for matching; the stored entries keep the asset name
				// as listed, since those are what loadBackground is given.
				String fileName = DesCipher.decrypt(f);
				// Keeps names containing "ground_" but neither "blankstub" nor "background"; names
				// without an orientation marker are dropped.
				if (fileName.contains("ground_") && !fileName.contains("blankstub") && !fileName.contains("background"))
				{
					if (fileName.contains("_vert") || fileName.contains("_portrait"))
						verticalFiles.add(f);
					else if (fileName.contains("_hor") || fileName.contains("_landscape"))
						horizontalFiles.add(f);
				}
			}
			// With no marked files, listBackground is forced to "0", which turns the slideshow off
			// in loadSettings, and every "ground_" asset, including the excluded kinds, is treated
			// as landscape.
			if (verticalFiles.size() == 0 && horizontalFiles.size() == 0)
			{
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("listBackground");
				editor.commit();
				editor.putString("listBackground", "0");
				editor.commit();
				for (String f : files)
				{
					String fileName = DesCipher.decrypt(f);
					try
					{
						if (fileName.contains("ground_"))
							horizontalFiles.add(f);
					}
					catch (Exception e)
					{

					}
				}
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			// Required for onTouchEvent to receive touches.
			setTouchEventsEnabled(true);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// SRC_OUT with a fully transparent source gives result alpha Sa*(1-Da) = 0, so any
			// path drawn with this paint clears those pixels of the glass buffer.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
			paint.setColor(Color.TRANSPARENT);
			paint.setAlpha(0);
			currentTrail = new ArrayList<Point>();
			trailTimers = new ArrayList<Integer>();
			sparkSprites = new ArrayList<AnimatedSprite>();
			trails = new ArrayList<ArrayList<Point>>();
			mistOffsetX = 0;
			// Double tap opens SettingsActivity unless "double_tap" is false; NEW_TASK is needed
			// because the context is a service, not an activity.
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					if (preferences.getBoolean("double_tap", true))
					{
						Intent settingsIntent = new Intent(context, SettingsActivity.class);
						settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(settingsIntent);
					}
					
					return true;
				}
			});
		}
		
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			// Bitmaps are released when hidden as well as when shown, so every return to view
			// reloads everything through loadSettings.
			reset();
			if (visible)
				loadSettings();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			// Stored before loadSettings, which sizes bitmaps, sprites and the scroll range from
			// these values.
			screenWidth = width;
			screenHeight = height;
			reset();
			if (isVisible())
				loadSettings();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
		{
			// The reported offsets are ignored; in glass or web mode the view is only recentred,
			// for example (1440 - 720) / 2 = 360.
			if (glassEnabled || webEnabled)
			{
				if(loader.layerBitmaps.size() == 0){
					offsetX = (backgroundBitmap.getWidth() - screenWidth) / 2;
				}
				else {
					offsetX = (loader.layerBitmaps.get(0).getWidth() - screenWidth) / 2;
				}
			}
		}

		private void loadSettings()
		{
			ready = loader.load(context, screenWidth, screenHeight);
			stampSprites = new ArrayList<AnimatedSprite>();
			preferences = PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this);
			// The preference holds seconds as a string, so the default "15" becomes 15000 ms.
			periodMillis = Integer.valueOf(preferences.getString("period", "15")) * 1000;
			// Slideshow mode when listBackground is "-1" or unset; any stored file name or "0"
			// shows a single background.
			slideshow = preferences.getString("listBackground", "-1").equals("-1");
			glassEffect = "0";
			// If only one orientation has files it is used; if both do, portrait files are used
			// when the screen is taller than wide.
			if(verticalFiles.size() == 0){
				slides = horizontalFiles;
			}
			else if(horizontalFiles.size() == 0){
				slides = verticalFiles;
			}
			else if(screenWidth < screenHeight){
				slides = verticalFiles;
			}
			else {
				slides = horizontalFiles;
			}
			if(loader.layerBitmaps.size() == 0){
				if(slideshow){
					backgroundBitmap = loader.loadBackground(context, slides.get(slideIndex), screenWidth, screenHeight);
					// The following slide wraps: with 3 slides and slideIndex 2 it is slide 0.
					nextBackground = loader.loadBackground(context, slides.get((slideIndex + 1 == slides.size()) ? 0 : slideIndex + 1), screenWidth, screenHeight);
				}
				else {
					// Outside preview, a chosen background with landscape files present is
					// requested at twice the screen width, which gives the drag scrolling its
					// room.
					if (!isPreview() && horizontalFiles.size() != 0)
						backgroundBitmap = loader.loadBackground(context, preferences.getString("listBackground", slides.get(0)), screenWidth * 2, screenHeight);
					else
						backgroundBitmap = loader.loadBackground(context, preferences.getString("listBackground", slides.get(0)), screenWidth, screenHeight);
				}
			}
			// Mist is independent, but the else-if chain applies only the first enabled of web,
			// sparks, fireworks, stamps and the five overlays; flags are only set here because
			// reset has already cleared them.
			mistEnabled = preferences.getBoolean("mist_enabled", false);
			if(preferences.getBoolean("web_enabled", false))
				webEnabled = true;
			else if (preferences.getBoolean("sparks_enabled", false))
				sparksEnabled = true;
			else if (preferences.getBoolean("fireworks_enabled", false))
				fireworksEnabled = true;
			else if (preferences.getBoolean("stamps_enabled", false))
				stampsEnabled = true;
			else if (preferences.getBoolean("drops_on_glass", false))
				glassEffect = "drops_on_glass";
			else if (preferences.getBoolean("frozen_glass", false))
				glassEffect = "frozen_glass";
			else if (preferences.getBoolean("misted_glass", false))
				glassEffect = "misted_glass";
			else if (preferences.getBoolean("crash_glass", false))
				glassEffect = "crash_glass";
			else if (preferences.getBoolean("overlay_enabled", false))
				glassEffect = "overlay";

			if (!glassEffect.equals("0"))
			{
				// Only misted, drops and frozen glass get a wipeable buffer; crash_glass and
				// overlay are drawn unchanged from glassBitmap.
				glassEnabled = (glassEffect.equals("misted_glass")) || (glassEffect.equals("drops_on_glass")) || (glassEffect.equals("frozen_glass"));
				glassBitmap = loader.loadOverlay(context , glassEffect, screenWidth, screenHeight); 
				if (glassEnabled)
				{
					bufferBitmap = glassBitmap.copy(Bitmap.Config.ARGB_8888, true);
					bufferCanvas = new Canvas(bufferBitmap);
				}
			}	
			if (mistEnabled)
			{
				mistBitmap = loader.loadMist(context , screenWidth * 2, screenHeight);
			}
			// Web mode reuses the glass machinery with the "web_" overlay, so touches wipe it like
			// glass.
			if (webEnabled) {
				glassEnabled = true;
				glassBitmap = loader.loadOverlay(context , "web_", screenWidth, screenHeight); 
				bufferBitmap = glassBitmap.copy(Bitmap.Config.ARGB_8888, true);
				bufferCanvas = new Canvas(bufferBitmap);
			}
			// Runs after the backgrounds load, because non-edge sprites are sized from
			// backgroundBitmap or the loader's layer size.
			buildSeekBarSprites();
			
			if(loader.layerBitmaps.size() == 0){
				offsetX = (backgroundBitmap.getWidth() - screenWidth) / 2;
			}
			else{
				offsetX = (loader.layerBitmaps.get(0).getWidth() - screenWidth) / 2;
			}
			// The first frame starts the self-rescheduling redraw loop.
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent e)
		{
			int action = e.getAction();
        	// Touches are ignored until loader.load has succeeded, because much of the state used
        	// below comes from it.
        	if (isVisible() && ready )
        	{
        		if(trailRadius == 0)
        			trailRadius = ((screenWidth + screenHeight) / 2) / 15;
				gestureDetector.onTouchEvent(e);
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
						touching = true;
						dragOrigin = (int)e.getX() + offsetX;
						// Push radius is a fifth of the height, for example 1280 / 5 = 256.
						int radius = screenHeight/5;
						if (glassEnabled)
						{
							currentTrail = new ArrayList<Point>();
							trailFrames = 100;
							currentTrail.add(new Point((int)e.getX(), (int)e.getY()));
						}
						// Centre region is x and y between one third and 0.6 of the screen; it
						// reuses the enable key of sprite group 0.
						if( e.getX() > screenWidth/3 && e.getX() < screenWidth * .6 && e.getY() > screenHeight/3 && e.getY() < screenHeight *.6 )
						{
							if(preferences.getBoolean("seekBarEnabled0", true))
							{
								loader.onCenterTap(context);
							}
						}
						// Distances are measured in background coordinates (touch x plus offsetX)
						// against each sprite's centre.
						if (seekBarSprites != null && seekBarSprites.size() > 0)
						{
							for (AnimatedSprite sprite : seekBarSprites)
							{
								int x = sprite.getX() + sprite.getWidth()/2;
								int y = sprite.getY() + sprite.getHeight()/2; 
								int distance = (int)Math.abs(Math.sqrt((Math.pow(x - (e.getX() + offsetX), 2) + Math.pow(y - (e.getY()), 2))));
								if(sprite.isEnlarged() && sprite.getType()!=SpriteType.RAIN && !sprite.getType().equals(SpriteType.METEOR) && !sprite.getType().equals(SpriteType.BIRD) && distance < radius){
									// Push direction points away from the touch on each axis.
									if(sprite.getX()+sprite.getWidth()/2 > e.getX() + offsetX)
										sprite.setPushX(1);
									else
										sprite.setPushX(-1);
									if(sprite.getY()+sprite.getHeight()/2 > e.getY())
										sprite.setPushY(1);
									else
										sprite.setPushY(-1);
									// Closer touches push longer: radius 256 and distance 56 give
									// (256 - 56) / 10 = 20 frames.
									sprite.setPushFrames((radius - distance) / 10);
								}
							}
						}
						// Adds 10 rings, with distance index 1 to 10, of each firework bitmap, all
						// starting at the touch point: 10 times fireworkBitmaps.size() sprites.
						if (fireworksEnabled)
						{
							for (int distanceIndex = 0; distanceIndex < 10; distanceIndex++)
							{
								for (int i = 0; i < loader.fireworkBitmaps.size(); i++)
								{
									touchX  = (int)e.getX();
									touchY = (int)e.getY();
									sparkSprites.add(new AnimatedSprite(context, loader.fireworkBitmaps.get(i), loader.fireworkConfigs.get(i),
											screenWidth, screenHeight, distanceIndex+1 ,
											touchX, touchY, touchX, touchY));
								}
							}
						}
						if (stampsEnabled)
						{
							int r = random.nextInt(loader.stampBitmaps.size());
							touchX  = (int)e.getX();
							touchY = (int)e.getY();
							AnimatedSprite sprite = new AnimatedSprite(context, stampSprites.size() , loader.stampBitmaps.get(r), loader.stampConfigs.get(r), screenWidth, screenHeight, 0, 0);
							// Centres one animation frame on the touch; a 400-pixel strip of 4
							// frames gives 400 / 4 / 2 = 50, so x = touchX - 50.
							int x = touchX - (loader.stampBitmaps.get(r).getWidth() / loader.stampConfigs.get(r).getFrameCount()/2);
							int y = touchY - (loader.stampBitmaps.get(r).getHeight()/2);
							sprite.setX(x);
							sprite.setY(y);
							stampSprites.add(sprite);							
						}
						break;
					// The finished stroke lives 200 frames, about 8 s at the 40 ms frame pacing,
					// before it expires in drawFrame.
					case MotionEvent.ACTION_UP:
						touching = false;
						if (glassEnabled)
						{
							trails.add(currentTrail);
							currentTrail = new ArrayList<Point>();
							trailTimers.add(200);
						}
						break;
				}
				// Runs for ACTION_DOWN and every later event until ACTION_UP.
				if(touching)
				{
					if (glassEnabled)
					{
						currentTrail.add(new Point((int)e.getX(), (int)e.getY()));
					}
					else if(!webEnabled && !sparksEnabled && !fireworksEnabled)
					{	
						// Drag scrolling, clamped to 0 through the bitmap width minus the screen
						// width; stamp mode still scrolls.
						offsetX = dragOrigin - (int)e.getX();
						if(offsetX < 0)
							offsetX = 0;
						else{
							if(loader.layerBitmaps.size() == 0){
								if(offsetX > backgroundBitmap.getWidth() - screenWidth)
									offsetX = backgroundBitmap.getWidth() - screenWidth;
							}
							else{
								if(offsetX > loader.layerBitmaps.get(0).getWidth() - screenWidth)
									offsetX = loader.layerBitmaps.get(0).getWidth() - screenWidth;
							}
						}
					}
					if (sparksEnabled)
					{
						int r = random.nextInt(loader.sparkBitmaps.size());
						touchX = (int)e.getX();
						touchY = (int)e.getY();
						// Each event adds a spark from the previous spark point to this one, so a
						// new stroke's first spark starts where the last stroke ended.
						sparkSprites.add(new AnimatedSprite(context, loader.sparkBitmaps.get(r), loader.sparkConfigs.get(r), screenWidth, screenHeight, 0.0f, lastSparkX, lastSparkY, touchX, touchY));
						lastSparkX = touchX;
						lastSparkY = touchY;
					}
				}
            }
        	// Forwards the event to the base engine after the wallpaper's own handling.
        	super.onTouchEvent(e);
		}
		
		private final Runnable redrawTask = new Runnable() {
			@Override
			public void run()
			{
				drawFrame();
			}
		};

		void drawFrame()
		{
			Canvas canvas = null;
			SurfaceHolder holder = getSurfaceHolder();
			// Start time of this frame, used to shorten the delay of the next post.
			frameStartTime = System.currentTimeMillis();
			try
			{
				if (ready)
				{
					// lockCanvas can return null, for example while the surface is not ready; the
					// frame is then skipped but still rescheduled.
					canvas = holder.lockCanvas();
					if (canvas != null)
					{
						canvas.drawColor(Color.BLACK);
						if(loader.layerBitmaps.size() == 0){
							if(slideshow){
								// Slideshow states: drawSlide holds the slide until periodMillis
								// passes, then drawTransition fades; when it reports full alpha,
								// the next slide becomes current and another is preloaded.
								if (!holdingSlide){
									if (drawTransition(canvas)){
										transitionElapsed = 0;
										holdingSlide = true;
										backgroundBitmap = nextBackground;
										offsetX = (backgroundBitmap.getWidth() - screenWidth) / 2;
										// The ternary chain maps slideIndex into range: negative
										// values add the size, larger ones subtract it, and the
										// size itself becomes 0.
										nextBackground = loader.loadBackground(context, slides.get(
												(slideIndex < 0) ? slides.size() + slideIndex:
												(slideIndex > slides.size()) ? slideIndex - slides.size():
												(slideIndex == slides.size()) ? 0 : slideIndex)
												, screenWidth, screenHeight);
										if (slideIndex + 1 == slides.size())
											slideIndex = 0;
										else
											slideIndex++;
										// Re-read after each slide, so a changed period applies
										// from the next slide on.
										periodMillis = Integer.valueOf(preferences.getString("period", "15")) * 1000;
									}
								}
								else
									drawSlide(canvas);
							}
							else{
								canvas.drawBitmap(backgroundBitmap, -offsetX, 0, null);
							}
							// Sprite groups draw in index order, with stamps on top.
							for (int i = 0; i < loader.spriteBitmaps.size(); i++){
								drawSprites(canvas, i);
							}
							drawStampSprites(canvas);
						}
						else{
							// Interleaves up to the larger of the two counts: layer i, then sprite
							// group i, so each group sits above its layer and below the next.
							for (int i = 0; i < (loader.layerBitmaps.size() > loader.spriteBitmaps.size() ? loader.layerBitmaps.size(): loader.spriteBitmaps.size() ); i++)
							{  
								if (i < loader.layerBitmaps.size())
								{
									// Only the first layer scrolls with offsetX and is centred
									// vertically; later layers are centred horizontally and
									// anchored by "_top", "_bottom" or the middle in their names.
									if (i == 0){
										canvas.drawBitmap(loader.layerBitmaps.get(i), -offsetX, -(loader.layerBitmaps.get(i).getHeight() - screenHeight)/2, null);
									}
									else{
										if(loader.layerNames.get(i).contains("_top")){
											canvas.drawBitmap(loader.layerBitmaps.get(i), -(loader.layerBitmaps.get(i).getWidth() - screenWidth)/2, 0, null);
										}
										else if(loader.layerNames.get(i).contains("_bottom")){
											canvas.drawBitmap(loader.layerBitmaps.get(i), -(loader.layerBitmaps.get(i).getWidth() - screenWidth)/2, screenHeight  - loader.layerBitmaps.get(i).getHeight(), null);
										}
										else{
											canvas.drawBitmap(loader.layerBitmaps.get(i), -(loader.layerBitmaps.get(i).getWidth() - screenWidth)/2, -(loader.layerBitmaps.get(i).getHeight() - screenHeight)/2, null);
										}
									}
								}
								if (i < loader.spriteBitmaps.size())
									drawSprites(canvas, i);
								drawStampSprites(canvas);
							}
						}
						// Two copies side by side scroll left; once the offset passes minus one
						// width, restarting at 0 looks seamless, for example after 1441 frames for
						// a 1440-pixel mist.
						if (mistEnabled)
						{
							canvas.drawBitmap(mistBitmap, mistOffsetX, screenHeight - mistBitmap.getHeight(), null);
							canvas.drawBitmap(mistBitmap, mistOffsetX +  mistBitmap.getWidth(), screenHeight - mistBitmap.getHeight(), null);
							mistOffsetX--;
							if (mistOffsetX < -mistBitmap.getWidth())
								mistOffsetX = 0;
						}
						// While a stroke is in progress only it is erased; otherwise every stored
						// trail is erased again each frame, which restores them after a buffer
						// rebuild.
						if (glassEnabled){
							if (currentTrail.size() > 0){
								Path newPath = new Path();
								newPath.moveTo(currentTrail.get(0).x, currentTrail.get(0).y);
								for (int i = 1; i < currentTrail.size(); i++)
								{
									// Each point after the first adds a circle of trailRadius; the
									// first point is only a moveTo and is not erased.
									newPath.addCircle(currentTrail.get(i).x, currentTrail.get(i).y, trailRadius, Path.Direction.CW);
								}
								bufferCanvas.drawPath(newPath, paint);
								if (trailFrames > 0)
									trailFrames--;
								else
									currentTrail.clear();
							}
							else if (trails.size() > 0){
								for (int i = 0; i < trails.size(); i++)
								{
									Path oldPath = new Path();
									ArrayList<Point> trail = trails.get(i);
									if (trail.size() > 0)
									{
										oldPath.moveTo(trail.get(0).x, trail.get(0).y);
										for(int j = 1; j < trail.size(); j++)
										{
											oldPath.addCircle(trail.get(j).x, trail.get(j).y, trailRadius, Path.Direction.CW);
										}
									}
									bufferCanvas.drawPath(oldPath, paint);
								}
							}
							// Each frame counts every trail timer down; the first timer at or
							// below zero removes its trail and stops the loop, so one trail
							// expires per frame and the indices stay aligned.
							for (int i = 0; i < trails.size(); i++)
							{
								if (trailTimers.get(i) <= 0)
								{
									trails.remove(i);
									trailTimers.remove(i);
									needsRedraw = true;
									break;
								}
								trailTimers.set(i, trailTimers.get(i)-1);			}
							canvas.drawBitmap(bufferBitmap, 0, 0, null);
						}
						else if (!glassEffect.equals("0")){
							// The non-wipeable overlays are drawn as loaded.
							canvas.drawBitmap(glassBitmap, 0, 0, null);
						}
						if (sparksEnabled || fireworksEnabled){
							for (AnimatedSprite s : sparkSprites)
								s.draw(canvas, 0);

							// Backward iteration keeps removals from skipping elements; sprites
							// leave once off screen or older than 2000 ms, and continue avoids
							// reading a removed index.
							for (int i = sparkSprites.size() - 1; i >= 0; i--)
							{
								if(sparkSprites.get(i).getX()<0 || sparkSprites.get(i).getX()>screenWidth ||
										sparkSprites.get(i).getY()<0 || sparkSprites.get(i).getY()>screenHeight)
								{
									sparkSprites.remove(i);
									continue;
								}
								if (System.currentTimeMillis() - sparkSprites.get(i).getCreatedAt() > 2000)
								{
									sparkSprites.remove(i);
								}
							}
						}
						// Rebuilding from the clean overlay drops the erasure of the expired
						// trail; the remaining trails are erased again on later frames.
						if (glassEnabled && needsRedraw){
							if (glassBitmap != null)
							{
								bufferBitmap = glassBitmap.copy(Bitmap.Config.ARGB_8888, true);
								bufferCanvas = new Canvas(bufferBitmap);
							}
							needsRedraw = false;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Drawing errors are only logged, and the loop still reschedules below.
				e.printStackTrace();
			}
			finally
			{
				if (canvas != null)
				{
					try
					{
						holder.unlockCanvasAndPost(canvas);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			// Keeps at most one pending redraw for this engine.
			handler.removeCallbacks(redrawTask);
			if (isVisible())
			{
				long elapsed = System.currentTimeMillis() - frameStartTime;
				// Aims for one frame per 40 ms (25 fps); a frame slower than that gives a negative
				// delay and the task runs as soon as possible. When hidden, no post is made and
				// the loop stops until loadSettings draws again.
				handler.postDelayed(redrawTask, 40 - elapsed);
			}
		}

		/**
		 * Scans every sprite for each group, so the cost is groups times sprites per frame.
		 */
		private void drawSprites(Canvas canvas, int spriteIndex)
		{
			if(seekBarSprites != null){
				for (AnimatedSprite s : seekBarSprites)
				{
					if (s.getIndex() == spriteIndex)
					{
						// Edge-anchored sprites are drawn in screen coordinates; all others move
						// with the background scroll.
						if (loader.spriteNames.get(spriteIndex).contains("_left") || loader.spriteNames.get(spriteIndex).contains("_right")
								|| loader.spriteNames.get(spriteIndex).contains("_top") || loader.spriteNames.get(spriteIndex).contains("_bottom")){
							s.draw(canvas, 0);
						}
						else{
							s.draw(canvas, -offsetX);
						}
					}
				}
			}
		}

		private void drawStampSprites(Canvas canvas)
		{
			if(stampSprites != null && stampSprites.size() > 0){
				for (int i = stampSprites.size() - 1; i >= 0; i--)
				{
					stampSprites.get(i).draw(canvas, 0);
					// A stamp is removed only after it has passed the edge in its direction of
					// travel, for example y past screenHeight while moving down or x below minus
					// its width while moving left; a stamp with zero velocity stays.
					if(((stampSprites.get(i).getVelocityY() > 0 && stampSprites.get(i).getY() > screenHeight) ||
							(stampSprites.get(i).getVelocityY() < 0 && stampSprites.get(i).getY() < -stampSprites.get(i).getHeight())) ||
							(((stampSprites.get(i).getVelocityX() > 0 && stampSprites.get(i).getX() > screenWidth) ||
							(stampSprites.get(i).getVelocityX() < 0 && stampSprites.get(i).getX() < -stampSprites.get(i).getWidth()))))
						stampSprites.remove(stampSprites.get(i));
				}
			}	
		}

		/**
		 * Rebuilt on every loadSettings; group i's entries get index i, which drawSprites matches.
		 */
		private void buildSeekBarSprites()
		{
			int defaultCount;
			seekBarSprites = new ArrayList<AnimatedSprite>();
			for (int i = 0; i < loader.spriteBitmaps.size(); i++){
				// Multiple groups take their count from "seekBar" + i when "seekBarEnabled" + i is
				// not false; single groups always add exactly one sprite.
				if (loader.spriteConfigs.get(i).isMultiple()){
					if (preferences.getBoolean("seekBarEnabled" + i, true)){
						// Rain and snowfall default to 100 sprites and other multiple groups to
						// 10.
						defaultCount = (loader.spriteConfigs.get(i).getType() == SpriteType.RAIN || loader.spriteConfigs.get(i).getType() == SpriteType.SNOWFALL) ? 100: 10;
						for (int j = 0; j < preferences.getInt("seekBar" + i, defaultCount); j++){
							// Edge-named sprites get twice the screen width; others get the
							// background width or the loader's layer width.
							if(loader.layerBitmaps.size() == 0){
								if (loader.spriteNames.get(i).contains("_left") || loader.spriteNames.get(i).contains("_right")
										|| loader.spriteNames.get(i).contains("_top") || loader.spriteNames.get(i).contains("_bottom")){
									seekBarSprites.add(new AnimatedSprite(context, i, loader.spriteBitmaps.get(i), loader.spriteConfigs.get(i), screenWidth*2, screenHeight, 0, 0));
								}
								else{
									seekBarSprites.add(new AnimatedSprite(context, i, loader.spriteBitmaps.get(i), loader.spriteConfigs.get(i), backgroundBitmap.getWidth(), screenHeight, backgroundBitmap.getWidth(), 0));
								}
							}
							else{
								if (loader.spriteNames.get(i).contains("_left") || loader.spriteNames.get(i).contains("_right")
									|| loader.spriteNames.get(i).contains("_top") || loader.spriteNames.get(i).contains("_bottom")){
									seekBarSprites.add(new AnimatedSprite(context, i, loader.spriteBitmaps.get(i), loader.spriteConfigs.get(i), screenWidth*2, screenHeight, 0, 0));

								}
								else{
									seekBarSprites.add(new AnimatedSprite(context, i, loader.spriteBitmaps.get(i), loader.spriteConfigs.get(i), loader.layerWidth, screenHeight, loader.layerWidth, 0));
								}
							}
						}
					}
				}
				else{
					// Single sprites are given the screen size, plus the background or layer size
					// unless their name is edge-anchored.
					if(loader.layerBitmaps.size() == 0){
						if (loader.spriteNames.get(i).contains("_left") || loader.spriteNames.get(i).contains("_right")
								|| loader.spriteNames.get(i).contains("_top") || loader.spriteNames.get(i).contains("_bottom")){
							seekBarSprites.add(new AnimatedSprite(context, i, loader.spriteBitmaps.get(i), loader.spriteConfigs.get(i), screenWidth, screenHeight, 0, 0));
						}
						else{
							seekBarSprites.add(new AnimatedSprite(context, i, loader.spriteBitmaps.get(i), loader.spriteConfigs.get(i), screenWidth, screenHeight, backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
						}
					}
					else{
						if (loader.spriteNames.get(i).contains("_left") || loader.spriteNames.get(i).contains("_right")
								|| loader.spriteNames.get(i).contains("_top") || loader.spriteNames.get(i).contains("_bottom")){
							seekBarSprites.add(new AnimatedSprite(context, i, loader.spriteBitmaps.get(i), loader.spriteConfigs.get(i), screenWidth, screenHeight, 0, 0));

						}
						else{
							seekBarSprites.add(new AnimatedSprite(context, i, loader.spriteBitmaps.get(i), loader.spriteConfigs.get(i), screenWidth, screenHeight, loader.layerWidth, loader.layerHeight));
						}
					}
				}
			}
		}

		private void reset()
		{
			// The redraw is stopped and ready cleared before the loader recycles and clears its
			// resources, so no queued frame runs against them.
			handler.removeCallbacks(redrawTask);
			loader.recycleBitmaps();
			ready = false;
			loader.clearResources();
			// Every effect flag is cleared because loadSettings only ever sets them to true; stamp
			// and spark lists are left as they are.
			glassEnabled = false;
			glassBitmap = null;
			needsRedraw = false;
			seekBarSprites = null;
			currentTrail = new ArrayList<Point>();
			trailFrames = 100;
			trails = new ArrayList<ArrayList<Point>>();
			trailTimers = new ArrayList<Integer>();
			bufferBitmap = null;
			webEnabled = false;
			backgroundBitmap = null;
			nextBackground = null;
			glassEffect = "0";
			sparksEnabled = false;
			fireworksEnabled = false;
			stampsEnabled = false;
			System.gc();
		}

		/**
		 * Draws the current slide and, once periodMillis has passed, starts the fade;
		 * lastSlideTime then also marks the fade's start.
		 */
		private void drawSlide(Canvas canvas)
		{
			canvas.drawBitmap(backgroundBitmap, -offsetX, 0, null);
			long now = System.currentTimeMillis();
			if (now - lastSlideTime > periodMillis)
			{
				lastSlideTime = now;
				holdingSlide = false;
			}
		}
		
		private boolean drawTransition(Canvas canvas)
		{
			// The fade takes 255 / 0.125 = 2040 ms of running time since the transition started
			// at lastSlideTime. Alpha is capped at 255, and the caller swaps slides on the frame
			// that reaches it.
			transitionElapsed = System.currentTimeMillis() - lastSlideTime;
			int alpha = (int)Math.ceil(transitionElapsed * transitionSpeed);
			if (alpha > 255)
				alpha = 255;
			Paint currentPaint = new Paint();
			currentPaint.setAlpha(255 - alpha);
			Paint nextPaint = new Paint();
			nextPaint.setAlpha(alpha);
			// When only portrait files exist and the screen is landscape, both slides are centred
			// using the current slide's width; when only landscape files exist they scroll with
			// offsetX; otherwise both are drawn at the origin.
			if (horizontalFiles.size() == 0 && screenWidth > screenHeight){
				canvas.drawBitmap(backgroundBitmap, (screenWidth - backgroundBitmap.getWidth())/2, 0, currentPaint);
				canvas.drawBitmap(nextBackground, (screenWidth - backgroundBitmap.getWidth())/2, 0, nextPaint);
			}
			else if(verticalFiles.size() == 0){
				canvas.drawBitmap(backgroundBitmap, -offsetX, 0, currentPaint);
				canvas.drawBitmap(nextBackground, -offsetX, 0, nextPaint);
			}
			else{
				canvas.drawBitmap(backgroundBitmap, 0, 0, currentPaint);
				canvas.drawBitmap(nextBackground, 0, 0, nextPaint);
			}
			return alpha == 255;
		}
	}
}
