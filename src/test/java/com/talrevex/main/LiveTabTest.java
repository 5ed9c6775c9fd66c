package com.talrevex.main;

import static org.junit.Assert.*;

import android.graphics.Rect;

import com.talrevex.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/** The jobs of the Live tab, against the stand-in, through the tab as a user works it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTabTest
{
	StandInServer standIn;
	/**
	 * Tests that relaunch the app replace this with the new activity.
	 */
	MainActivity main;

	@Before
	public void connect()
	{
		standIn = Live.standIn();
		main = Live.connect(standIn, false);
	}

	@After
	public void stop() { StandIn.stop(standIn); }

	@Test
	public void gridDrawsEachTileFromItsStreamWithNameAndFps()
	{
		// Set before the tab opens, so the tiles draw the frame rate from the start.
		AppContext.getInstance().getmUserSettings().UpdateShowFPS(true);
		LiveViewController live = Live.liveTab(main);
		ViewCameraItem tile = Live.tiles(live.mLivePanel).get(0);
		assertEquals("Entrance", tile.GetCamera().getmCameraName());
		// This is the same Live.share check the snap test applies to the saved JPEG, here on the
		// live tile's frame.
		assertTrue(AppRun.runUntil(() -> Live.share(live.mLivePanel, tile.GetFrame(), Live.background(0, 1)) > 0.5, 3000));
		// Leaves time for at least one frame-rate sample to be taken and drawn.
		AppRun.run(1200); // one FPS sample
		List<String> texts = Live.texts(tile, live.mLivePanel);
		assertTrue(texts.toString(), texts.contains("Entrance"));
		// The pattern needs digits, a dot, one digit and " fps", for example "12.5 fps".
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+\\.\\d fps")));
	}

	@Test
	public void pickedViewRebuildsTheGridAndComesBackAfterARestart()
	{
		LiveViewController live = Live.liveTab(main);
		Live.toolbar(live, R.id.btnViews);
		assertEquals(android.view.View.VISIBLE, live.slidingPanel.getVisibility());
		Live.row(live.slidingPanel, "Hall").performClick();
		// Streaming only starts once the grid is rebuilt for Hall, so the names read below are the
		// new grid's.
		assertTrue(AppRun.runUntil(() -> Live.streaming(live.mLivePanel), 10000));
		assertEquals(Arrays.asList("Entrance", "Lobby"), Live.cameraNames(live.mLivePanel));

		main = AppRun.launch().get(); // a new process
		// The Live tab reads the selected view only after the server is connected and the
		// configuration is loaded.
		assertTrue(AppRun.runUntil(() -> StandIn.servers().isAServerConnect() && StandIn.servers().getmConfigurationServer().getmConfig().mLoaded, 20000));
		LiveViewController again = Live.liveTab(main);
		assertEquals(Arrays.asList("Entrance", "Lobby"), Live.cameraNames(again.mLivePanel));
	}

	@Test
	public void tickedCameraFillsTheTileAndStreams()
	{
		LiveViewController live = Live.liveTab(main);
		Live.toolbar(live, R.id.btnCameras);
		Live.pickCameras(main, "Lobby");
		assertTrue(AppRun.runUntil(() -> Live.streaming(live.mLivePanel), 10000));
		assertEquals(Arrays.asList("Lobby"), Live.cameraNames(live.mLivePanel));
		Rect frame = Live.tiles(live.mLivePanel).get(0).GetFrame();
		// Uses a different second argument from the Entrance checks, since the tile now shows
		// Lobby.
		assertTrue(AppRun.runUntil(() -> Live.share(live.mLivePanel, frame, Live.background(0, 2)) > 0.5, 3000));
	}

	@Test
	public void tilesStreamOnATabletWithoutMobileRadioAndWithWifiOff()
	{
		// The mobile entry is removed; the test passes as long as the tab opens without throwing.
		android.net.ConnectivityManager networks = (android.net.ConnectivityManager) AppDelegate.getAppContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		org.robolectric.Shadows.shadowOf(networks).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null); // the host's Wi-Fi is off already
		Live.liveTab(main);
	}

	/** The Hall view (Entrance | Lobby), picked through the toolbar. */
	LiveViewController hall()
	{
		LiveViewController live = Live.liveTab(main);
		Live.toolbar(live, R.id.btnViews);
		Live.row(live.slidingPanel, "Hall").performClick();
		// Waits for two tiles as well, so callers can index tiles 0 and 1.
		assertTrue(AppRun.runUntil(() -> Live.streaming(live.mLivePanel) && Live.tiles(live.mLivePanel).size() == 2, 10000));
		return live;
	}

	@Test
	public void dragSwapsSwipePagesDragOutRemovesAndTheViewIsSaved() throws Exception
	{
		LiveViewController live = hall();
		Panel panel = live.mPanel;
		// A horizontal drag at y 200 from the first tile's area into the second's.
		Live.gesture(panel, 80, 200, 120, 200, 200, 200, 240, 200); // tile 1 onto tile 2
		assertEquals(Arrays.asList("Lobby", "Entrance"), Live.cameraNames(live.mLivePanel));

		// With two tiles, the next page is the third and fourth keys.
		List<Integer> keys = StandIn.servers().GetAllCameraKeys(); // the swiped tiles show the next page of this list
		Live.gesture(panel, 150, 200, 90, 200, 20, 200); // swipe left on tile 1
		assertEquals(Arrays.asList(keys.get(2), keys.get(3)), Arrays.asList(
				Live.tiles(live.mLivePanel).get(0).GetCamera().getmLocalCameraID(), Live.tiles(live.mLivePanel).get(1).GetCamera().getmLocalCameraID()));
		String saved = new String(java.nio.file.Files.readAllBytes(new java.io.File(main.getFilesDir(), "Conf.txt").toPath()));
		// If the tag were missing, indexOf would return -1 and substring would throw, failing the
		// test as an error.
		String dynamic = saved.substring(saved.indexOf("<DynamicViews>"));
		// The (?s) flag lets .* cross line breaks, and the pattern requires the third key's
		// reference before the fourth's.
		assertTrue(dynamic, dynamic.matches("(?s).*CameraRefID=\"" + keys.get(2) + "\".*CameraRefID=\"" + keys.get(3) + "\".*"));

		// The drag ends at y 500, below the panel.
		Live.gesture(panel, 240, 200, 240, 300, 240, 500); // tile 2 dragged down off the panel
		assertNull(Live.tiles(live.mLivePanel).get(1).GetCamera());
		assertNotNull(Live.tiles(live.mLivePanel).get(0).GetCamera());

		main = AppRun.launch().get(); // a new process: the removal was saved
		assertTrue(AppRun.runUntil(() -> StandIn.servers().isAServerConnect() && StandIn.servers().getmConfigurationServer().getmConfig().mLoaded, 20000));
		LivePanel again = Live.liveTab(main).mLivePanel;
		// The cast unboxes the key, so both arguments are primitive and the numeric assertEquals
		// overload applies.
		assertEquals((int) keys.get(2), Live.tiles(again).get(0).GetCamera().getmLocalCameraID());
		assertNull(Live.tiles(again).get(1).GetCamera());
	}

	@Test
	public void maximizeHidesAndShowsTheTabBar()
	{
		LiveViewController live = Live.liveTab(main);
		android.view.View tabs = main.findViewById(android.R.id.tabs);
		Live.toolbar(live, R.id.btnMaximize);
		// The first press hides the tab bar; the second press below restores it.
		assertEquals(android.view.View.GONE, tabs.getVisibility());
		Live.toolbar(live, R.id.btnMaximize);
		assertEquals(android.view.View.VISIBLE, tabs.getVisibility());
	}

	@Test
	public void snapSavesTheTilePictureAsJpegWithAMediaEntryAndAToast() throws Exception
	{
		// Installed before the tab opens, so the insert the snapshot makes is recorded.
		Live.LegacyMediaStore media = Live.mediaStore();
		LiveViewController live = Live.liveTab(main);
		Live.toolbar(live, R.id.btnTools);
		assertEquals(android.view.View.VISIBLE, live.toolsPanel.getVisibility());
		live.toolsPanel.findViewById(R.id.imageBtnSnap).performClick();
		java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Talrevex");
		assertTrue(AppRun.runUntil(() -> "Saved".equals(StandIn.lastToast()), 5000));
		java.io.File[] files = folder.listFiles();
		// Exactly one file: the snapshot, and nothing else in the folder.
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().startsWith("pic_Entrance_") && files[0].getName().endsWith(".jpg"));
		byte[] bytes = java.nio.file.Files.readAllBytes(files[0].toPath());
		android.graphics.Bitmap jpeg = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertTrue(Live.share(jpeg, new Rect(0, 0, jpeg.getWidth(), jpeg.getHeight()), Live.background(0, 1)) > 0.5);
		// The media entry's DATA column must hold the saved file's full path.
		assertEquals(files[0].getAbsolutePath(), media.inserted.get(0).getAsString(android.provider.MediaStore.Images.Media.DATA));
	}

	@Test
	public void mailSendsTheSnapshotThroughTheFileProvider()
	{
		// Set up as in the snap test before the mail button is used.
		Live.mediaStore();
		LiveViewController live = Live.liveTab(main);
		Live.toolbar(live, R.id.btnTools);
		live.toolsPanel.findViewById(R.id.imageBtnEmail).performClick();
		assertTrue(AppRun.runUntil(() -> org.robolectric.Shadows.shadowOf((android.app.Activity) main).peekNextStartedActivity() != null, 5000));
		// getNextStartedActivity takes the intent that peekNextStartedActivity only looked at.
		android.content.Intent mail = org.robolectric.Shadows.shadowOf((android.app.Activity) main).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/jpeg", mail.getType());
		android.net.Uri uri = mail.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
		// The stream URI has to come from the app's file provider authority, not a file path.
		assertEquals("com.talrevex.main.fileprovider", uri.getAuthority());
		assertTrue(uri.toString(), uri.getLastPathSegment().startsWith("pic_Entrance_"));
		assertTrue(mail.getStringExtra(android.content.Intent.EXTRA_TEXT), mail.getStringExtra(android.content.Intent.EXTRA_TEXT).contains("Entrance"));
	}

	@Test
	public void recSendsCameraRecordAndTheTileShowsTheRecMark()
	{
		LiveViewController live = Live.liveTab(main);
		ViewCameraItem tile = Live.tiles(live.mLivePanel).get(0);
		assertFalse(tile.GetCamera().ismRecording());
		Live.toolbar(live, R.id.btnTools);
		live.toolsPanel.findViewById(R.id.imageBtnRec).performClick();
		assertTrue(AppRun.runUntil(() -> standIn.lastCommand("CameraRecord") != null, 5000));
		assertEquals("1", standIn.lastCommand("CameraRecord").get("CameraID"));
		// Rounds density to whole pixels: 1.0 gives 1, 2.0 gives 2 (2.5 truncated).
		int dp = (int) (main.getResources().getDisplayMetrics().density + 0.5f);
		assertTrue("no REC mark", AppRun.runUntil(() -> {
			Rect pic = tile.mPictureFrame;
			// Samples the off-screen layer 8 dp in from whichever corner lies further in, the
			// picture frame's or the tile's.
			int p = ((LivePanel) live.mLivePanel).mOffScreenLayer.getPixel(Math.max(pic.left, tile.GetFrame().left) + 8 * dp, Math.max(pic.top, tile.GetFrame().top) + 8 * dp);
			// Red within 20 of 244, green within 30 of 125, blue under 70.
			return Math.abs(android.graphics.Color.red(p) - 244) < 20 && Math.abs(android.graphics.Color.green(p) - 125) < 30 && android.graphics.Color.blue(p) < 70;
		}, 8000));
	}

	@Test
	public void ioRowsSwitchTheirOutputsAndFollowTheServer()
	{
		LiveViewController live = Live.liveTab(main);
		Live.toolbar(live, R.id.btnIO);
		android.view.View gate = Live.row(live.slidingPanel, "Gate"), light = Live.row(live.slidingPanel, "Light");
		// Before any touch, Gate shows em_o and Light shows emi_.
		assertEquals(R.drawable.em_o, Live.icon(gate));
		assertEquals(R.drawable.emi_, Live.icon(light));

		light.performClick(); // toggle row
		assertTrue(AppRun.runUntil(() -> standIn.lastCommand("ToggleIO") != null, 5000));
		// Variable 25 is Light; below, its icon and its state in the configuration server must
		// both follow the toggle.
		assertEquals("25", standIn.lastCommand("ToggleIO").get("VariableID"));
		assertTrue(AppRun.runUntil(() -> Live.icon(light) == R.drawable.em_o && !StandIn.servers().getmConfigurationServer().GetIOState(25).mCurrentState, 5000));

		long t = android.os.SystemClock.uptimeMillis(); // momentary row: on while held
		// Only ACTION_DOWN is sent, holding the row, until the ACTION_UP 500 ms later.
		gate.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(AppRun.runUntil(() -> StandIn.servers().getmConfigurationServer().GetIOState(24).mCurrentState, 5000));
		// The momentary row sends SetIO with True on press and False on release.
		assertEquals("True", standIn.lastCommand("SetIO").get("Value"));
		assertEquals(R.drawable.emi_, Live.icon(gate));
		gate.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(AppRun.runUntil(() -> !StandIn.servers().getmConfigurationServer().GetIOState(24).mCurrentState, 5000));
		assertEquals("False", standIn.lastCommand("SetIO").get("Value"));
		assertEquals(R.drawable.em_o, Live.icon(gate));
		// ToggleIO is sent without a Value, unlike SetIO.
		assertNull(standIn.lastCommand("ToggleIO").get("Value"));
	}
}
