package com.talrevex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talrevex.main.TimeLine.TimeLine;
import com.talrevex.main.Utility.TimeStampUtility;
import com.talrevex.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The Player tab's jobs, as a user runs them against the stand-in (camera Entrance: continuous, events 60 s every 10 min). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTabTest
{
	static final long MIN = 60_000;

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	StandInServer standIn;
	MainActivity main;
	PlayerViewController player;

	@Before
	public void setUp()
	{
		standIn = StandIn.start();
		main = AppRun.launch().get();
	}

	@After
	public void tearDown()
	{
		StandIn.stop(standIn);
	}

	// ---- steps a user takes

	/** Logs in to Main, loads config Lobby and opens the Player tab; the cameras panel must open by itself. */
	void openPlayer(String camera)
	{
		int key = StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort());
		StandIn.login(main, key, "admin", "admin");
		StandIn.chooseConfig(main, "Lobby");
		main.getTabHost().setCurrentTab(3);
		AppRun.run(100);
		player = (PlayerViewController) main.getLocalActivityManager().getCurrentActivity();
		pickCamera(camera);
	}

	/**
	 * In the cameras panel the app opened: ticks the camera, Done; waits for its picture, or for the
	 * no-data mark where it recorded nothing at the player's time (Lobby records continuously by day only).
	 * Then, as a user looks before the next step, for the answer to the buffering that the picture
	 * starts 300 ms later: frames, or none after now (the stop that follows would drop a newer frame's answer).
	 */
	void pickCamera(String camera)
	{
		Map<String, String> buffering = standIn.lastCommand("RecordedVideo");
		ActivityController<CamerasPanelViewController> panel = StandIn.open(main, CamerasPanelViewController.class);
		ListView list = (ListView) panel.get().findViewById(R.id.listViewCameras);
		for (String name : rows(list))
			if (name.equals(camera))
				list.getAdapter().getView(rows(list).indexOf(name), null, list).findViewById(R.id.checkCam).performClick();
		panel.get().findViewById(R.id.txtDone).performClick();
		StandIn.back(main, panel);
		assertTrue("not playing " + camera, AppRun.runUntil(() -> tile().GetCamera() != null
				&& camera.equals(tile().GetCamera().getmCameraName()) && (tile().mPictureTimeStamp != null || tile().isNoData), 15000));
		assertTrue("no buffering answer", AppRun.runUntil(() -> standIn.lastCommand("RecordedVideo") != buffering
				&& (queued() > 0 || !tile().GetCamera().isShouldStream()), 10000));
	}

	static List<String> rows(ListView list)
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtCameraName)).getText().toString());
		return names;
	}

	/** Long press on the picture opens the toolbar; then the named toolbar button. */
	void toolbar(int button)
	{
		panel().onLongClick();
		AppRun.run(50);
		player.findViewById(button).performClick();
		AppRun.run(50);
	}

	/** Toolbar → date and time → sets the slider to the UTC minute given (shown in local time) → OK. */
	void chooseTime(long utc)
	{
		toolbar(R.id.btnSelectTime);
		Calendar local = Calendar.getInstance();
		local.setTime(TimeStampUtility.AdjustUTCToLocal(TimeStampUtility.GetDateFormatted(new Date(utc))));
		((DatePicker) player.dateTimeSlider.findViewById(R.id.dateSliderDatePicker))
				.updateDate(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) player.dateTimeSlider.findViewById(R.id.dateSliderTimePicker);
		time.setCurrentHour(local.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(local.get(Calendar.MINUTE));
		player.dateTimeSlider.findViewById(R.id.dateSliderOk).performClick();
	}

	/**
	 * chooseTime, then waits until the frame nearest the player's new time (that minute; the
	 * slider keeps the milliseconds it had) is shown and, as a user looks, until the buffer bar is full:
	 * a step taken while the batch still arrives can meet a late read of the stopped stream, whose
	 * no-data stop drops the next frame's answer. Returns the frame's time.
	 */
	long seek(long utc)
	{
		chooseTime(utc);
		assertTrue("player not moved to " + new Date(utc), AppRun.runUntil(() -> playerTime() / MIN * MIN == utc, 5000));
		long frame = Math.round(playerTime() / 500.0) * 500;
		assertTrue("no frame at " + new Date(frame), AppRun.runUntil(() -> shown() == frame, 10000));
		assertTrue("buffer not filled", AppRun.runUntil(() -> queued() == tile().GetCamera().mBufferQueue.GetMaxQueueSize(), 10000));
		return frame;
	}

	void click(int id)
	{
		player.findViewById(id).performClick();
		AppRun.run(50);
	}

	LivePanelRecorded panel() { return player.playerPanel; }

	RecordedCameraItem tile() { return panel().mViewItems.values().iterator().next(); }

	long shown() { Date d = tile().mPictureTimeStamp; return d == null ? -1 : d.getTime(); }

	long playerTime() { return panel().GetTimeStamp().getTime(); }

	int queued() { return tile().GetCamera().mBufferQueue == null ? 0 : tile().GetCamera().mBufferQueue.GetQueueSize(); }

	/** A whole UTC minute about an hour ago (UTC wall clock, as the player keeps it). */
	static long hourAgo()
	{
		long nowUtc = TimeStampUtility.AdjustLocalToUTC(TimeStampUtility.GetDateFormatted(new Date())).getTime();
		return (nowUtc - 60 * MIN) / MIN * MIN;
	}

	static long nowUtc()
	{
		return TimeStampUtility.AdjustLocalToUTC(TimeStampUtility.GetDateFormatted(new Date())).getTime();
	}

	/** Entrance's timeline blocks change at every 10 minutes (event starts) and 60 s later (event ends). */
	static long nextChangeAfter(long t)
	{
		long s = Math.floorMod(t, 10 * MIN);
		return s < MIN ? t - s + MIN : t - s + 10 * MIN;
	}

	// ---- the jobs

	@Test
	public void pickTheCamera()
	{
		openPlayer("Lobby");
		assertEquals("Lobby", tile().GetCamera().getmCameraName());

		toolbar(R.id.btnCameras);
		pickCamera("Entrance");
		assertEquals("Entrance", tile().GetCamera().getmCameraName());
		assertTrue("no picture", AppRun.runUntil(() -> tile().mPictureTimeStamp != null && !tile().isNoData, 15000)); // it records all day
		assertEquals("Entrance", player.timeLine.GetCam().getmCameraName());
	}

	@Test
	public void dateAndTimeShowsTheFrameThenBuffers()
	{
		openPlayer("Entrance");
		long t = hourAgo();
		chooseTime(t);
		assertTrue(AppRun.runUntil(() -> playerTime() / MIN * MIN == t, 5000));
		long p = playerTime();
		assertTrue(AppRun.runUntil(() -> shown() == Math.round(p / 500.0) * 500, 10000));
		ProgressBar bar = (ProgressBar) player.findViewById(R.id.player_buff_bar);
		assertTrue("buffer bar stays empty", AppRun.runUntil(() -> bar.getProgress() > 10, 10000));
		long head = tile().GetCamera().mBufferQueue.GetHeadTimeStamp().getTime();
		assertTrue(head >= p && head < p + 500);
	}

	@Test
	public void playPauseAndSpeed()
	{
		openPlayer("Entrance");
		seek(hourAgo());

		click(R.id.btn_play);
		long t0 = playerTime();
		AppRun.run(2000);
		long played = playerTime() - t0;
		assertTrue("1x played " + played, played > 1000 && played < 3500);

		click(R.id.btn_play);
		long t1 = playerTime();
		AppRun.run(700);
		assertEquals(t1, playerTime());

		click(R.id.btn_play_speed);
		player.onContextItemSelected(new RoboMenuItem(R.id.menu_player_speed_4));
		click(R.id.btn_play);
		long t2 = playerTime();
		AppRun.run(2000);
		long fast = playerTime() - t2;
		assertTrue("4x played " + fast, fast > 5000);
	}

	@Test
	public void stepForwardFastAndBack()
	{
		openPlayer("Entrance");
		seek(hourAgo());
		long head = tile().GetCamera().mBufferQueue.GetHeadTimeStamp().getTime();

		click(R.id.btn_step_forward);
		click(R.id.btn_step_forward);
		click(R.id.btn_step_forward);
		assertEquals(head + 1000, shown());

		View fast = player.findViewById(R.id.btn_c_step_forward);
		long down = SystemClock.uptimeMillis();
		fast.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		AppRun.run(300);
		fast.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 5, 5, 0));
		long after = shown();
		assertTrue("fast stepping reached " + (after - head), after >= head + 3000);

		click(R.id.btn_step_backward);
		assertEquals(after - 1000, playerTime());
		assertTrue(AppRun.runUntil(() -> shown() == after - 1000, 10000));
	}

	@Test
	public void previousAndNextEvent()
	{
		openPlayer("Entrance");
		seek(hourAgo() + 3 * MIN);
		long t = playerTime();
		assertTrue("no timeline data", AppRun.runUntil(() -> player.timeLine.GetNextEvent(new Date(t)) != null, 10000));

		long next = nextChangeAfter(t);
		click(R.id.btn_search_forward);
		assertTrue("next event " + new Date(next) + ", shown " + new Date(shown()), AppRun.runUntil(() -> shown() == next, 10000));

		long previous = next - (Math.floorMod(next, 10 * MIN) == 0 ? 9 * MIN : MIN);
		click(R.id.btn_search_backward);
		assertTrue("previous event " + new Date(previous) + ", shown " + new Date(shown()), AppRun.runUntil(() -> shown() == previous, 10000));
	}

	@Test
	public void goToNow()
	{
		openPlayer("Entrance");
		seek(hourAgo());

		click(R.id.btn_goto_now);
		assertTrue("timeline not at now", AppRun.runUntil(() -> Math.abs(player.timeLine.GetEndDate().getTime() - nowUtc()) < 5000, 10000));
		assertTrue("player not at now", Math.abs(playerTime() - nowUtc()) < 5000);
		assertTrue(playerTime() >= player.timeLine.GetStartDate().getTime());
	}

	@Test
	public void overlaysOffAndOn()
	{
		openPlayer("Entrance");
		seek(hourAgo());
		Rect stamp = new Rect(tile().mTimeFrame);
		Rect name = new Rect(tile().mCamNameFrame);
		assertFalse(stamp.isEmpty());
		Bitmap on = panel().mOffScreenLayer.copy(Bitmap.Config.ARGB_8888, false);

		toolbar(R.id.btnOverlay);
		Bitmap off = panel().mOffScreenLayer.copy(Bitmap.Config.ARGB_8888, false);
		assertTrue("timestamp still drawn", differ(on, off, stamp) > stamp.width() * stamp.height() / 10);
		assertTrue("camera name still drawn", differ(on, off, name) > 0);

		toolbar(R.id.btnOverlay);
		Bitmap again = panel().mOffScreenLayer.copy(Bitmap.Config.ARGB_8888, false);
		assertTrue("timestamp not drawn again", differ(again, off, stamp) > stamp.width() * stamp.height() / 10);
	}

	@Test
	public void timelineDragSpanAndArrows()
	{
		openPlayer("Entrance");
		seek(hourAgo());
		TimeLine line = player.timeLine;

		click(R.id.btn_select_timespan);
		player.onContextItemSelected(new RoboMenuItem(R.id.menu_player_time1h));
		AppRun.run(100);
		assertEquals(60 * MIN, line.GetEndDate().getTime() - line.GetStartDate().getTime());
		click(R.id.btn_select_expand_time);
		assertEquals(180 * MIN, line.interval);
		click(R.id.btn_select_shrink_time);
		assertEquals(60 * MIN, line.interval);

		long p = playerTime();
		line.findViewById(R.id.imgBtnStepIntervalBackward).performClick();
		AppRun.run(100);
		assertEquals(p - 60 * MIN, playerTime());
		line.findViewById(R.id.imgBtnStepIntervalForward).performClick();
		AppRun.run(100);
		assertEquals(p, playerTime());
		assertTrue(AppRun.runUntil(() -> queued() >= 10, 10000));

		// dragging the strip 50 px to the left moves 50 px later in time
		View strip = line.findViewById(R.id.TimeLineTrackingLayout);
		long before = playerTime();
		drag(strip, 200, 150);
		long expected = before + (long) (50 * com.talrevex.main.TimeLine.TimeLineTracking.secPx * 1000);
		assertTrue("strip drag seeks to " + new Date(playerTime()), Math.abs(playerTime() - expected) < 2000);
		assertTrue(AppRun.runUntil(() -> Math.abs(shown() - expected) < 2000, 10000));

		// the marker dragged 60 px right shows the time under it
		View marker = line.findViewById(R.id.TimeLineMarkerLayout);
		long atMarker = playerTime();
		int x = ((android.widget.RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin + 5;
		drag(marker, x, x - 60);
		assertTrue("marker drag seeks to " + new Date(playerTime()), playerTime() < atMarker - 30 * com.talrevex.main.TimeLine.TimeLineTracking.secPx * 1000);
	}

	static void drag(View v, int from, int to)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, to, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, 5, 0));
		AppRun.run(100);
	}

	@Test
	public void playbackGoesOnPastTheFirstBatchAndAfterItsSocketCloses() throws Exception
	{
		openPlayer("Entrance");
		long f = seek(hourAgo());
		click(R.id.btn_play_speed);
		player.onContextItemSelected(new RoboMenuItem(R.id.menu_player_speed_8));
		click(R.id.btn_play);
		// a batch is 100 frames, 50 s
		assertTrue("stopped at " + new Date(playerTime()), AppRun.runUntil(() -> playerTime() > f + 80_000, 30000));

		java.lang.reflect.Field handler = com.talrevex.main.Cam.Camera.class.getDeclaredField("mRecordedHandler");
		handler.setAccessible(true);
		((com.talrevex.StreamingHandlers.RecordedStreamingHandler) handler.get(tile().GetCamera())).GetSocket().Disconnect();
		long g = playerTime();
		assertTrue("stopped after the socket closed, at " + new Date(playerTime()), AppRun.runUntil(() -> playerTime() > g + 80_000, 30000));
	}

	// ---- rules the jobs rest on

	@Test
	public void noDataAtATimeBeforeTheRecordings()
	{
		openPlayer("Entrance");
		long shownBefore = shown();
		chooseTime(hourAgo() - 72 * 60 * MIN);
		assertTrue("no-data label not set", AppRun.runUntil(() -> tile().isNoData, 10000));
		assertEquals(shownBefore, shown());
		assertFalse(player.findViewById(R.id.btn_play).isSelected());
	}

	@Test
	public void eventSearchStaysAtTheEndsOfTheData()
	{
		openPlayer("Entrance");
		// recordings are kept 48 h: 60 h ago nothing comes before, the first recording next
		long early = hourAgo() - 59 * 60 * MIN;
		chooseTime(early);
		assertTrue(AppRun.runUntil(() -> playerTime() / MIN * MIN == early && player.timeLine.GetNextEvent(new Date(early)) != null
				&& Math.abs(player.timeLine.GetNextEvent(new Date(early)).getTime() - (nowUtc() - 48 * 60 * MIN)) < MIN, 10000));
		long p = playerTime();
		click(R.id.btn_search_backward);
		AppRun.run(500);
		assertEquals(p, playerTime());

		// recordings end now: after it nothing comes next
		long later = nowUtc() / MIN * MIN + 5 * MIN;
		chooseTime(later);
		assertTrue(AppRun.runUntil(() -> playerTime() / MIN * MIN == later
				&& player.timeLine.GetPreviousEvent(new Date(later)) != null, 10000));
		long q = playerTime();
		click(R.id.btn_search_forward);
		AppRun.run(500);
		assertEquals(q, playerTime());
	}

	/** The latest 06:00 or 22:00 (UTC) at least half an hour ago: camera Lobby records continuously 06:00-22:00, events (45 s every 5 min) all day. */
	static long lobbySwitch()
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nowUtc() - 30 * MIN);
		int h = c.get(Calendar.HOUR_OF_DAY);
		c.set(Calendar.HOUR_OF_DAY, h >= 22 ? 22 : h >= 6 ? 6 : -2);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void timelineBlockColours()
	{
		openPlayer("Lobby");
		click(R.id.btn_select_timespan);
		player.onContextItemSelected(new RoboMenuItem(R.id.menu_player_time1h));
		long b = lobbySwitch();
		chooseTime(b);
		assertTrue(AppRun.runUntil(() -> playerTime() / MIN * MIN == b, 5000));
		// continuous before 22:00 and after 06:00; the other side has events only
		long cont = new Date(b).getHours() == 22 ? -1 : 1;
		int red = 0xFFE53935, green = 0xFF43A047;
		long both = b + cont * 5 * MIN + 22_000, continuous = b + cont * 2 * MIN, event = b - cont * 5 * MIN + 22_000, idle = b - cont * 2 * MIN;
		Bitmap strip = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) player.timeLine
				.findViewById(R.id.img_timeline_tracking)).getDrawable()).getBitmap();
		// the timeline's window moves after the player's time, when the main looper runs: until then the event lies left of it
		assertTrue("event not painted", AppRun.runUntil(() -> column(event) >= 0 && top(strip, event) == red, 10000));
		assertEquals(red, bottom(strip, event));
		assertEquals(red, top(strip, both));
		assertEquals(green, bottom(strip, both));
		assertEquals(green, top(strip, continuous));
		assertEquals(green, bottom(strip, continuous));
		assertNotEquals(red, top(strip, idle));
		assertNotEquals(green, bottom(strip, idle));
	}

	int top(Bitmap strip, long t) { return strip.getPixel(column(t), 1); }

	int bottom(Bitmap strip, long t) { return strip.getPixel(column(t), strip.getHeight() - 2); }

	int column(long t) { return (int) ((t - player.timeLine.GetStartDate().getTime()) / 1000 / com.talrevex.main.TimeLine.TimeLineTracking.secPx); }

	@Test
	public void camerasOfAFreeLicenceServerAreLeftOut() throws Exception
	{
		standIn.close();
		standIn = StandIn.start(AlarmsTabTest.data(folder, "LicenseCode=\"LC-1002-B\" LicenseLevel=\"Professional\"", "LicenseCode=\"LC-1002-B\" LicenseLevel=\"Free\""));
		int key = StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort());
		StandIn.login(main, key, "admin", "admin");
		StandIn.chooseConfig(main, "Lobby");
		assertTrue("Annex cameras not loaded", AppRun.runUntil(() -> StandIn.servers().GetAllCameraKeys().size() == 5, 15000));
		main.getTabHost().setCurrentTab(3);
		AppRun.run(100);
		ActivityController<CamerasPanelViewController> panel = StandIn.open(main, CamerasPanelViewController.class);
		assertEquals(List.of("Entrance", "Lobby", "Storage"), rows((ListView) panel.get().findViewById(R.id.listViewCameras)));
		StandIn.back(main, panel);
	}

	@Test
	public void leavingThePlayerEndsItsFrameFetcherAndComingBackStartsOne()
	{
		openPlayer("Entrance");
		Thread fetcher = panel().mFrameThread;
		MainActivity.mPanel.surfaceDestroyed(MainActivity.mPanel.getHolder()); // as the system does when the tab's panel leaves the window
		main.getTabHost().setCurrentTab(1);
		AppRun.run(100);
		assertTrue("frame fetcher outlives the player's surface", AppRun.runUntil(() -> !fetcher.isAlive(), 2000));

		main.getTabHost().setCurrentTab(3);
		AppRun.run(100);
		Live.showSurface(MainActivity.mPanel);
		seek(hourAgo()); // the chosen time's frame is fetched again
	}

	@Test
	public void timelineStepWhilePlayingAfterAStopStillSeeksNextTime()
	{
		openPlayer("Entrance");
		seek(hourAgo());
		click(R.id.btn_play);
		TimeLine line = player.timeLine;
		// the buffer ran dry (WaitTookToLong) and the user steps the timeline before the stop is handled
		player.CommunicateStop(PlayerViewController.StopType.NORMAL);
		line.findViewById(R.id.imgBtnStepIntervalBackward).performClick();
		AppRun.run(200);
		assertFalse(player.findViewById(R.id.btn_play).isSelected());
		long p = playerTime();
		line.findViewById(R.id.imgBtnStepIntervalBackward).performClick();
		AppRun.run(100);
		assertEquals(p - line.interval, playerTime());
	}

	static int differ(Bitmap a, Bitmap b, Rect r)
	{
		int n = 0;
		for (int x = Math.max(0, r.left); x < Math.min(a.getWidth(), r.right); x++)
			for (int y = Math.max(0, r.top); y < Math.min(a.getHeight(), r.bottom); y++)
				if (a.getPixel(x, y) != b.getPixel(x, y))
					n++;
		return n;
	}
}
