package com.talrevex.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talrevex.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;

/** The single-camera view opened from the Live tab: stream, PTZ, presets, digital zoom, snapshot and e-mail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleCameraTest
{
	StandInServer standIn;
	MainActivity main;
	LiveViewController live;

	@Before
	public void connect()
	{
		standIn = Live.standIn();
		main = Live.connect(standIn, false);
		live = Live.liveTab(main);
	}

	@After
	public void stop() { StandIn.stop(standIn); }

	/** Double-tap on a tile of the grid: the single view opens as its own screen and streams. */
	ActivityController<SingleLiveViewController> open(int tile)
	{
		// The tile's frame, in panel coordinates, gives the point to double-tap.
		Rect r = Live.tiles(live.mLivePanel).get(tile).GetFrame();
		Live.doubleTap(live.mPanel, r.centerX(), r.centerY());
		ActivityController<SingleLiveViewController> single = StandIn.open(main, SingleLiveViewController.class);
		single.windowFocusChanged(true);
		Live.showSurface(single.get().mSurface);
		// Waits up to ten seconds, so every test that calls open begins with a live stream.
		assertTrue("single view not streaming", AppRun.runUntil(() -> Live.streaming(single.get().mLivePanel), 10000));
		return single;
	}

	@Test
	public void doubleTapOpensTheTileCameraAloneAndDoubleTapReturns()
	{
		ActivityController<SingleLiveViewController> single = open(0);
		LivePanel panel = single.get().mLivePanel;
		// The single view holds one item, the camera from the tapped tile.
		assertEquals(1, panel.GetNumberOfViewItems());
		assertEquals("Entrance", Live.cameraNames(panel).get(0));
		Rect frame = Live.tiles(panel).get(0).GetFrame();
		assertTrue(AppRun.runUntil(() -> Live.share(panel, frame, Live.background(0, 1)) > 0.5, 3000));

		Live.doubleTap(single.get().mSurface, frame.centerX(), frame.centerY());
		// A second double-tap on the single view finishes it; StandIn.back then returns to main.
		assertTrue(single.get().isFinishing());
		StandIn.back(main, single);
		// The same Live activity instance is current again, and its grid must resume streaming.
		assertSame(live, main.getLocalActivityManager().getCurrentActivity());
		assertTrue(AppRun.runUntil(() -> Live.streaming(live.mLivePanel), 10000));
	}

	@Test
	public void ptzButtonsMoveWhileHeldInContinuousModeAndByStepsInStepMode()
	{
		SingleLiveViewController single = open(0).get();
		View up = single.findViewById(R.id.img_btn_ptz_u);
		touch(up, MotionEvent.ACTION_DOWN);
		assertCommand("PTZMove", "0", "25", "0"); // moving while held
		touch(up, MotionEvent.ACTION_UP);
		assertCommand("PTZMove", "0", "0", "0"); // stopped on release

		View left = single.findViewById(R.id.img_btn_ptz_l);
		// The mode toggle is the second child of the arrow's parent layout.
		View mode = ((ViewGroup) left.getParent()).getChildAt(1);
		mode.performClick(); // step mode
		touch(left, MotionEvent.ACTION_DOWN);
		AppRun.run(300);
		// In step mode, holding the button sends nothing, so no relative move exists even after
		// 300 ms.
		assertNull(standIn.lastCommand("PTZRelativeMove")); // a step is sent on release
		touch(left, MotionEvent.ACTION_UP);
		// A left step is X -250 for camera 1.
		assertCommand("PTZRelativeMove", "-250", "0", "0");

		((ViewGroup) left.getParent().getParent()).getChildAt(((ViewGroup) left.getParent().getParent()).getChildCount() - 1).performClick(); // next page
		View zoomIn = single.findViewById(R.id.img_btn_ptz_zi);
		// The zoom-in button must sit on the flipper's current page, which shows the page changed.
		assertSame(zoomIn.getParent().getParent(), single.PtzFlipper.getCurrentView().findViewById(R.id.img_btn_ptz_zi).getParent().getParent());
		touch(zoomIn, MotionEvent.ACTION_DOWN);
		touch(zoomIn, MotionEvent.ACTION_UP);
		// A zoom-in step goes in Z with 250.
		assertCommand("PTZRelativeMove", "0", "0", "250");

		Rect r = Live.tiles(single.mLivePanel).get(0).GetFrame(); // drag on the picture pans optically
		long t = SystemClock.uptimeMillis();
		single.mSurface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		single.mSurface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, r.centerX() + 120, r.centerY(), 0));
		// Moving 120 px right while pressed must pan with a positive X.
		assertTrue(AppRun.runUntil(() -> Integer.parseInt(standIn.lastCommand("PTZMove").get("X")) > 0, 5000));
		assertEquals("0", standIn.lastCommand("PTZMove").get("Y"));
		single.mSurface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r.centerX() + 120, r.centerY(), 0));
		// Lifting the finger stops the pan with a zero move.
		assertCommand("PTZMove", "0", "0", "0");
	}

	void touch(View v, int action)
	{
		long t = SystemClock.uptimeMillis();
		// A touch at (5, 5) inside the view, with equal down and event times.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
	}

	void assertCommand(String identity, String x, String y, String z)
	{
		// Polls for up to five seconds; if nothing matches, the message shows the last command of
		// that kind.
		assertTrue(identity + " " + x + "," + y + "," + z + " not sent; last " + standIn.lastCommand(identity), AppRun.runUntil(() -> {
			Map<String, String> c = standIn.lastCommand(identity);
			// Only commands for camera 1, the camera of tile 0, count.
			return c != null && "1".equals(c.get("CameraID")) && x.equals(c.get("X")) && y.equals(c.get("Y")) && z.equals(c.get("Z"));
		}, 5000));
	}

	@Test
	public void presetRowSendsGotoPreset()
	{
		SingleLiveViewController single = open(0).get();
		// A long press on the picture brings up the toolbar that holds btnPresets.
		Live.longPress(single.mSurface, 20, 20);
		single.findViewById(R.id.btnPresets).performClick();
		AppRun.run(50);
		Live.row(single.slidingPanel, "Parking").performClick();
		assertTrue(AppRun.runUntil(() -> standIn.lastCommand("GotoPreset") != null, 5000));
		assertEquals("Parking", standIn.lastCommand("GotoPreset").get("PresetName"));
		// The preset is sent for camera 1, the one the single view shows.
		assertEquals("1", standIn.lastCommand("GotoPreset").get("CameraID"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void pinchZoomsDigitallyAndFromThreeTimesAFullSizeStreamTakesOver()
	{
		Live.toolbar(live, R.id.btnCameras);
		Live.pickCameras(main, "Lobby");
		// The Cameras toolbar puts Lobby into the first tile, and the grid must stream it before
		// the tile is opened.
		assertTrue(AppRun.runUntil(() -> Live.streaming(live.mLivePanel) && "Lobby".equals(Live.cameraNames(live.mLivePanel).get(0)), 10000));
		SingleLiveViewController single = open(0).get();
		ViewCameraItem tile = Live.tiles(single.mLivePanel).get(0);
		int width = tile.GetFrame().width();
		// At xhdpi the first stream is half the tile's width, within one pixel.
		assertEquals(width / 2, tile.GetCamera().GetFrame().getWidth(), 1); // density-optimised stream

		// Half-spans grow from 175 to 800, so the fingers end 1600 px apart after starting 350 px
		// apart, a ratio of about 4.6, enough for a scale of three or more.
		pinch(single.mSurface, tile.GetFrame().centerX(), tile.GetFrame().centerY(), 175, 800); // spans from the minimum scaling span up
		assertTrue(tile.Scale() >= 3f);
		// At three times zoom or more, frames as wide as the tile must arrive within eight
		// seconds.
		assertTrue("no full-size stream", AppRun.runUntil(() -> {
			android.graphics.Bitmap f = tile.GetCamera().GetFrame();
			return f != null && Math.abs(f.getWidth() - width) <= 1;
		}, 8000));
		int frames = tile.GetCamera().mFrameCount;
		// More than three further frames must arrive, showing the full-size stream continues.
		assertTrue(AppRun.runUntil(() -> tile.GetCamera().mFrameCount > frames + 3, 5000)); // it keeps streaming

		int x = tile.Offset().x;
		// A one-finger drag of 80 px to the right must move the zoomed picture's offset.
		Live.gesture(single.mSurface, tile.GetFrame().centerX(), tile.GetFrame().centerY(), tile.GetFrame().centerX() + 40, tile.GetFrame().centerY(), tile.GetFrame().centerX() + 80, tile.GetFrame().centerY());
		assertNotEquals(x, tile.Offset().x); // and pans
	}

	/** Two fingers from half a span to half another, around (cx, cy). */
	static void pinch(View view, int cx, int cy, int from, int to)
	{
		long down = SystemClock.uptimeMillis();
		// Twenty move steps, 20 ms apart; for example, from 175 to 800, step 10 gives a half-span
		// of 175 + 625 * 10 / 20 = 487.
		int steps = 20;
		view.dispatchTouchEvent(fingers(down, down, MotionEvent.ACTION_DOWN, 1, cx, cy, from));
		// The pointer index 1 is packed into the action, so it is the second finger that goes
		// down.
		view.dispatchTouchEvent(fingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from));
		for (int i = 1; i <= steps; i++)
		{
			view.dispatchTouchEvent(fingers(down, down + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, cx, cy, from + (to - from) * i / steps));
			AppRun.run(20);
		}
		// In the same way, the second finger lifts before the first one's final UP.
		view.dispatchTouchEvent(fingers(down, down + 250, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, to));
		view.dispatchTouchEvent(fingers(down, down + 260, MotionEvent.ACTION_UP, 1, cx, cy, to));
		AppRun.run(50);
	}

	static MotionEvent fingers(long down, long t, int action, int count, int cx, int cy, int half)
	{
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits half a span left of the centre and finger 1 half a span right, both at
			// cy.
			coords[i].x = i == 0 ? cx - half : cx + half;
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event is marked as coming from the touchscreen, like a real finger event.
		return MotionEvent.obtain(down, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void snapAndMailFromTheSingleView()
	{
		// Captures the media store inserts so the snapshot's registration can be checked
		// afterwards.
		Live.LegacyMediaStore media = Live.mediaStore();
		SingleLiveViewController single = open(0).get();
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Talrevex");
		assertFalse(folder.exists()); // the first snapshot also makes the folder
		Live.longPress(single.mSurface, 20, 20);
		single.findViewById(R.id.btnTools).performClick();
		single.toolsPanel.findViewById(R.id.imageBtnSnap).performClick();
		assertTrue(AppRun.runUntil(() -> "Saved".equals(StandIn.lastToast()), 5000));
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().startsWith("pic_Entrance_"));
		// The saved file's absolute path must be registered in the MediaStore DATA column.
		assertEquals(files[0].getAbsolutePath(), media.inserted.get(0).getAsString(android.provider.MediaStore.Images.Media.DATA));

		AppRun.run(1100); // a new file name (the name has the time to the second)
		single.toolsPanel.findViewById(R.id.imageBtnEmail).performClick();
		assertTrue(AppRun.runUntil(() -> shadowOf(single).peekNextStartedActivity() != null, 5000));
		Intent mail = shadowOf(single).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The attachment is a FileProvider content URI whose last segment is the picture's file
		// name.
		android.net.Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.talrevex.main.fileprovider", uri.getAuthority());
		assertTrue(uri.toString(), uri.getLastPathSegment().startsWith("pic_Entrance_"));
	}

	@Test
	public void snapAndMailOfACameraWithoutPictureGiveNeitherToastNorMail()
	{
		Live.toolbar(live, R.id.btnViews);
		Live.row(live.slidingPanel, "Labels").performClick();
		// The Labels view has four tiles, and the fourth one's camera must report that it is not
		// authorized.
		assertTrue(AppRun.runUntil(() -> Live.tiles(live.mLivePanel).size() == 4 && Live.tiles(live.mLivePanel).get(3).GetCamera().isNotAuthorized(), 10000));
		SingleLiveViewController single = open(3).get(); // Vault: the stream is refused, no picture comes
		Live.longPress(single.mSurface, 20, 20);
		single.findViewById(R.id.btnTools).performClick();
		single.toolsPanel.findViewById(R.id.imageBtnSnap).performClick();
		single.toolsPanel.findViewById(R.id.imageBtnEmail).performClick();
		AppRun.run(1000);
		// Neither the Saved toast nor a started activity may follow the snap and mail clicks.
		assertNotEquals("Saved", StandIn.lastToast());
		assertNull(shadowOf(single).peekNextStartedActivity());
	}
}
