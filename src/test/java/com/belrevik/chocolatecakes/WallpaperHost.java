/*
 * Drives the wallpaper inside Robolectric as a device would. attach binds LiveWallpaperService,
 * receives its engine through a connection callback and makes the engine visible. touch turns a
 * short script into pointer events, looper time, home-screen offsets and back presses. frame and
 * pixel read what the HostShadows surface last posted. Tests set preferences and assets, call
 * attach, then touch, run and read pixels, in that order. Run as a test, start reads system
 * properties so one command can render a frame, and any opened activity, to PNG files.
 */
package com.belrevik.chocolatecakes;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.IWindow;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Does the wallpaper system's part for LiveWallpaperService under Robolectric: binds the service,
 * attaches an engine on a surface of a given size, shows it, delivers touches, lets its loop run
 * and keeps the frames it posts. Activities that the wallpaper starts are opened as Android would.
 * Started with: mvn test -Dtest=WallpaperHost and the properties that start() reads.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost
{
	/**
	 * Names of the raw sounds, in the order their players started.
	 */
	public final List<String> sounds = new ArrayList<String>();
	private final Set<MediaPlayer> players = new HashSet<MediaPlayer>();
	public IWallpaperEngine engine;
	/** The last activity opened, and whether it is still in front of the wallpaper. */
	public Activity activity;
	public boolean activityInFront;

	@Test
	public void start() throws Exception
	{
		// The defaults give a 360 x 640 portrait wallpaper with no extra settings or assets, run
		// for 1 s.
		String[] size = System.getProperty("size", "360x640").split("x");
		prefs(System.getProperty("prefs", ""));
		addAssets(System.getProperty("assets", ""));
		attach(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Boolean.getBoolean("preview"));
		// The settings property opens the wallpaper's settings screen in front before any touches.
		if (Boolean.getBoolean("settings"))
			open(settingsIntent());
		touch(System.getProperty("touches", ""));
		run(Long.getLong("run", 1000));
		png(frame(), System.getProperty("out", "target/wallpaper.png"));
		// The activity is drawn only when one was opened, either by the settings property or by a
		// touch.
		if (activity != null)
			png(screen(activity), System.getProperty("activityOut", "target/activity.png"));
	}

	/** Stores key=value pairs, split by commas, as the settings screen would. */
	public static void prefs(String pairs)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// A value's type comes from its text: true or false is a boolean, an integer under a key
		// starting with seekBar is an int, and anything else is a string. So period=5 is stored as
		// the string 5, and pairs with no = are skipped.
		for (String pair : pairs.split(","))
		{
			String[] keyValue = pair.trim().split("=", 2);
			if (keyValue.length < 2)
				continue;
			if (keyValue[1].equals("true") || keyValue[1].equals("false"))
				editor.putBoolean(keyValue[0], Boolean.parseBoolean(keyValue[1]));
			else if (keyValue[0].startsWith("seekBar") && keyValue[1].matches("-?[0-9]+"))
				editor.putInt(keyValue[0], Integer.parseInt(keyValue[1]));
			else
				editor.putString(keyValue[0], keyValue[1]);
		}
		// commit writes at once, so the preferences are in place when the next call reads them.
		editor.commit();
	}

	/** Adds the files of a folder to the app's assets for this run, as a package of assets only. */
	public static void addAssets(String folder) throws Exception
	{
		File[] files = new File(folder).listFiles();
		// An empty path or an unreadable folder adds nothing.
		if (folder.isEmpty() || files == null)
			return;
		File zip = File.createTempFile("assets", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (File file : files)
			{
				// Each file becomes an entry under assets/, the folder that assets are read from
				// in an asset path, so the files join the app's own assets by name.
				out.putNextEntry(new ZipEntry("assets/" + file.getName()));
				out.write(Files.readAllBytes(file.toPath()));
			}
		}
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(zip.getPath());
	}

	/** Binds the service and attaches a shown engine on a width x height surface. */
	public void attach(int width, int height, boolean preview) throws Exception
	{
		// Robolectric's qualifiers set the configuration's screen size, in dp, to the surface
		// size.
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp");
		// The app's classes are instrumented (robolectric.properties), so they read this clock, set to the date as on a device.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		// The device's player knows every raw sound; the host prints each one that starts.
		for (Field raw : R.raw.class.getFields())
		{
			if (!Modifier.isStatic(raw.getModifiers()))
				continue;
			final String name = raw.getName();
			// Each raw sound is 100 ms long and has an event 1 ms in, which records its name.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(100, 0);
			// Robolectric's player may run an event more than once; each player counts once.
			info.scheduleEventAtOffset(1, (player, shadow) -> {
				if (players.add(player))
				{
					sounds.add(name);
					System.out.println("sound: " + name);
				}
			});
			// Keyed by the package's android.resource URI for the raw id.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw.getInt(null)), info);
		}
		// Cleared so that frame() returns null until this engine posts.
		HostShadows.Surface.posted = null;
		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		// The connection's attachEngine callback is what sets engine; the other callbacks do
		// nothing.
		IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE))).attach(new IWallpaperConnection.Stub() {
			@Override
			public void attachEngine(IWallpaperEngine attached, int displayId)
			{
				engine = attached;
			}

			@Override
			public void engineShown(IWallpaperEngine shown)
			{
			}

			@Override
			public ParcelFileDescriptor setWallpaper(String name)
			{
				return null;
			}

			@Override
			public void onWallpaperColorsChanged(WallpaperColors colors, int displayId)
			{
			}

			@Override
			public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId)
			{
			}
		}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 0, 0, new Rect(), 0, 1, null);
		// Runs pending main-looper work so that engine is set before it is shown.
		ShadowLooper.idleMainLooper();
		engine.setVisibility(true);
		// Runs the work that showing the engine queued, so a test can read pixels right after
		// attach.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Delivers a series of steps split by semicolons: "down x y", "move x y", "up x y" touch
	 * the window in front (the wallpaper, or an activity it opened), "wait ms" lets time pass
	 * "offset x" scrolls the home screen to x (0 to 1) and "back" closes the activity in front.
	 */
	public void touch(String series) throws Exception
	{
		for (String step : series.split(";"))
		{
			// A step that is empty or has the wrong number of words, such as the one an empty
			// series leaves, does nothing.
			String[] words = step.trim().split("\\s+");
			if (words[0].equals("wait"))
				run(Long.parseLong(words[1]));
			else if (words[0].equals("back"))
				back();
			else if (words[0].equals("offset"))
			{
				// The window manager reports the home screen's scroll through the wallpaper's window.
				IWindow window = ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "mEngine"), "mWindow");
				// Only the x offset comes from the step; the other values are fixed.
				window.dispatchWallpaperOffsets(Float.parseFloat(words[1]), 0.5f, 0.25f, 0, 1, false);
				ShadowLooper.idleMainLooper();
			}
			else if (words.length == 3)
			{
				// Any word other than down or up is taken as a move.
				int action = words[0].equals("down") ? MotionEvent.ACTION_DOWN : words[0].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				long now = SystemClock.uptimeMillis();
				MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0);
				// A showing dialog takes the touch first, then an activity in front, and only then
				// the wallpaper's engine.
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing())
					dialog.dispatchTouchEvent(event);
				else if (activityInFront)
					activity.dispatchTouchEvent(event);
				else
					engine.dispatchPointer(event);
				ShadowLooper.idleMainLooper();
				// An activity started by this touch, for example by the wallpaper's double tap, is
				// opened and put in front.
				Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (started != null)
					open(started);
			}
		}
	}

	/** Lets the engine's loop run for ms of the main looper's clock. */
	public void run(long ms)
	{
		// Advances the looper's clock by ms and runs every task that falls due on the way; run(0)
		// runs only what is due now.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** A copy of the last frame the engine posted, null before the first. */
	public Bitmap frame()
	{
		Bitmap posted = HostShadows.Surface.posted;
		// Copied because the shadow surface reuses the posted bitmap for the next frame.
		return posted == null ? null : posted.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** A pixel of the last frame the engine posted. */
	public int pixel(int x, int y)
	{
		// Reads the live bitmap, so a frame must already have been posted, and it sees any frame
		// drawn since.
		return HostShadows.Surface.posted.getPixel(x, y);
	}

	/** The settings activity that res/xml/wallpaper.xml names, as the picker's Settings button starts it. */
	public static Intent settingsIntent()
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent service = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName());
		try
		{
			// The first service of the package that answers the wallpaper interface is used; any
			// failure on the way is rethrown as IllegalStateException.
			WallpaperInfo info = new WallpaperInfo(app, app.getPackageManager().queryIntentServices(service, PackageManager.GET_META_DATA).get(0));
			return new Intent().setClassName(info.getPackageName(), info.getSettingsActivity());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Opens an activity in front of the wallpaper, which is hidden behind it. */
	public void open(Intent intent) throws Exception
	{
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs the activity's create, start and resume, and visible attaches its window so
		// that it can be drawn and touched.
		activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		activityInFront = true;
		System.out.println("activity: " + type.getName());
		// Hiding the engine matches the wallpaper being covered.
		engine.setVisibility(false);
		ShadowLooper.idleMainLooper();
	}

	/** Closes the activity in front; the wallpaper is shown again. */
	public void back() throws Exception
	{
		// activity still refers to the finished activity, so start can still draw it.
		activity.finish();
		activityInFront = false;
		engine.setVisibility(true);
		ShadowLooper.idleMainLooper();
	}

	/** What an activity's window shows, with its dialog where Robolectric placed it (top left). */
	public static Bitmap screen(Activity activity)
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is drawn second, so it lies over the activity.
		for (View window : dialog != null && dialog.isShowing() ? new View[] {root, dialog.getWindow().getDecorView()} : new View[] {root})
		{
			// Drawable animations (a box being ticked) don't run here; show their end state.
			window.jumpDrawablesToCurrentState();
			window.draw(canvas);
		}
		return bitmap;
	}

	public static void png(Bitmap bitmap, String path) throws Exception
	{
		try (OutputStream out = new FileOutputStream(path))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Prints the absolute path so the output can be found after a run.
		System.out.println("wrote " + new File(path).getAbsolutePath());
	}
}
