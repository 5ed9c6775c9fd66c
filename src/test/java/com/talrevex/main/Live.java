package com.talrevex.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talrevex.main.Cam.Camera;
import com.talrevex.stubs.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Steps of the Live tab tests: the stand-in with fixed camera states, the tab's panel as the host shows it, touches. */
final class Live
{
	static final String DATA = "src/test/resources/live-standin.xml";

	private Live() {}

	static StandInServer standIn() { return StandIn.start(DATA); }

	/**
	 * The media store of a device where the app has legacy storage (it targets API 29 and asks for
	 * requestLegacyExternalStorage): it takes an entry that names its file (DATA). Robolectric's own
	 * fake refuses DATA as newer devices do for newer apps. Keeps the entries it was given.
	 */
	static class LegacyMediaStore extends android.content.ContentProvider
	{
		final List<android.content.ContentValues> inserted = new java.util.concurrent.CopyOnWriteArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values)
		{
			inserted.add(values);
			return android.content.ContentUris.withAppendedId(uri, inserted.size());
		}
		@Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(android.net.Uri uri) { return null; }
		@Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	static LegacyMediaStore mediaStore()
	{
		LegacyMediaStore store = new LegacyMediaStore();
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, store);
		return store;
	}

	/** Launch, add Main, log in as admin and choose the configuration (or, for a legacy server, just log in). */
	static MainActivity connect(StandInServer standIn, boolean legacy)
	{
		// as a user who let the app write to storage when it first asked
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = AppRun.launch().get();
		int key = StandIn.addServer(main, legacy ? "Annex" : "Main", "127.0.0.1", standIn.getPort() + (legacy ? 1 : 0));
		StandIn.login(main, key, "admin", "admin");
		if (!legacy)
			StandIn.chooseConfig(main, "Lobby");
		return main;
	}

	/** The Live tab, shown, with its surface created at the panel's laid-out size, and its tiles streaming. */
	static LiveViewController liveTab(MainActivity main)
	{
		main.getTabHost().setCurrentTab(1);
		AppRun.run(100);
		LiveViewController live = (LiveViewController) main.getLocalActivityManager().getCurrentActivity();
		showSurface(live.mPanel);
		assertTrue("tiles not streaming", AppRun.runUntil(() -> streaming(live.mLivePanel), 15000));
		return live;
	}

	/** What the system does once a surface view is laid out: surfaceCreated, then surfaceChanged with its size. */
	static void showSurface(Panel panel)
	{
		panel.surfaceCreated(panel.getHolder());
		panel.surfaceChanged(panel.getHolder(), 0, panel.getWidth(), panel.getHeight());
		AppRun.run(50);
	}

	/** The grid has tiles, and each camera that streams (and was not refused) has sent frames. */
	static boolean streaming(LivePanel panel)
	{
		if (panel.GetNumberOfViewItems() == 0)
			return false;
		for (ViewCameraItem item : new ArrayList<>(panel.GetViewItems()))
		{
			Camera cam = item.GetCamera();
			if (cam != null && cam.isShouldStream() && !cam.isNotAuthorized() && cam.mFrameCount < 2)
				return false;
		}
		return true;
	}

	static List<ViewCameraItem> tiles(LivePanel panel) { return new ArrayList<>(panel.GetViewItems()); }

	/** Names of the tiles' cameras, in tile order (null for an empty tile). */
	static List<String> cameraNames(LivePanel panel)
	{
		List<String> names = new ArrayList<>();
		for (ViewCameraItem item : tiles(panel))
			names.add(item.GetCamera() == null ? null : item.GetCamera().getmCameraName());
		return names;
	}

	/** The texts a tile draws when the panel paints it (its labels), on a canvas that records them. */
	static List<String> texts(ViewCameraItem item, LivePanel panel)
	{
		List<String> texts = new ArrayList<>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(panel.mOffScreenLayer.getWidth(), panel.mOffScreenLayer.getHeight(), Bitmap.Config.ARGB_8888))
		{
			@Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); super.drawText(text, x, y, paint); }
		};
		item.forcePictureRedraw = true; // as after a new frame
		item.Draw(canvas);
		return texts;
	}

	/** Share of the tile's pixels in the off-screen picture that are near the colour. */
	static double share(LivePanel panel, Rect tile, int color)
	{
		return share(panel.mOffScreenLayer, tile, color);
	}

	static double share(Bitmap picture, Rect tile, int color)
	{
		int near = 0, all = 0;
		for (int x = tile.left + 2; x < tile.right - 2; x += 3)
			for (int y = tile.top + 2; y < tile.bottom - 2; y += 3)
			{
				int p = picture.getPixel(x, y);
				all++;
				if (Math.abs(Color.red(p) - Color.red(color)) < 16 && Math.abs(Color.green(p) - Color.green(color)) < 16
						&& Math.abs(Color.blue(p) - Color.blue(color)) < 16)
					near++;
			}
		return all == 0 ? 0 : (double) near / all;
	}

	/** The stand-in paints camera id of server index s with this background (HSB hue (s*5+id)*0.17, 0.45, 0.35). */
	static int background(int serverIndex, int cameraId)
	{
		java.awt.Color c = java.awt.Color.getHSBColor(((serverIndex * 5 + cameraId) * 0.17f) % 1f, 0.45f, 0.35f);
		return Color.rgb(c.getRed(), c.getGreen(), c.getBlue());
	}

	/** A one-finger gesture through the given points, 40 ms apart, as the touch screen delivers it. */
	static void gesture(View view, float... xy)
	{
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2)
		{
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, down + 40L * i / 2, action, xy[i], xy[i + 1], 0);
			view.dispatchTouchEvent(e);
			e.recycle();
			AppRun.run(40);
		}
	}

	/** Touch and hold until the long press fires, then lift. */
	static void longPress(View view, float x, float y)
	{
		long down = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(e);
		AppRun.run(1000);
		e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(e);
		AppRun.run(50);
	}

	/** The row of the sliding panel (views, presets or IO) that shows this name. */
	static View row(SlidingPanel sliding, String name)
	{
		android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) sliding.getChildAt(0)).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (name.equals(((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.textSlidingElement)).getText().toString()))
				return rows.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/** Long press on the live panel (its top-left tile), then a toolbar button. */
	static void toolbar(LiveViewController live, int button)
	{
		toolbar(live, button, 10, 10);
	}

	/** Long press on the tile at (x, y), which selects it, then a toolbar button. */
	static void toolbar(LiveViewController live, int button, int x, int y)
	{
		longPress(live.mPanel, x, y);
		assertTrue("toolbar not open", live.toolbar.mOpen);
		live.findViewById(button).performClick();
		AppRun.run(50);
	}

	/** In the cameras panel the app opened: tick the named cameras, then Done. */
	static void pickCameras(MainActivity main, String... names)
	{
		org.robolectric.android.controller.ActivityController<CamerasPanelViewController> panel = StandIn.open(main, CamerasPanelViewController.class);
		android.widget.ListView list = (android.widget.ListView) panel.get().findViewById(R.id.listViewCameras);
		for (String name : names)
		{
			boolean found = false;
			for (int i = 0; i < list.getAdapter().getCount() && !found; i++)
			{
				View row = list.getAdapter().getView(i, null, list);
				if (name.equals(((android.widget.TextView) row.findViewById(R.id.txtCameraName)).getText().toString()))
				{
					row.findViewById(R.id.checkCam).performClick();
					found = true;
				}
			}
			assertTrue("camera not listed: " + name, found);
		}
		panel.get().findViewById(R.id.txtDone).performClick();
		StandIn.back(main, panel);
	}

	/** The resource id of the icon a sliding-panel row shows. */
	static int icon(View row)
	{
		return shadowOf(((android.widget.ImageView) row.findViewById(R.id.imageSlidingElement)).getDrawable()).getCreatedFromResId();
	}

	/** Two quick taps. */
	static void doubleTap(View view, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++)
		{
			view.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 30, MotionEvent.ACTION_UP, x, y, 0));
		}
		AppRun.run(100);
	}
}
