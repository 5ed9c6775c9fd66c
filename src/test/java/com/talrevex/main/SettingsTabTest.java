package com.talrevex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrevex.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

/** The Settings tab: what its controls store in EMUSERPREF, and where the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest
{
	MainActivity main;
	SettingsViewController settings;
	/**
	 * Only the tests that need a server start one, so tearDown stops it only when it was set.
	 */
	StandInServer standIn;

	@Before
	public void setUp()
	{
		main = AppRun.launch().get();
		settings = settingsTab(main);
	}

	@After
	public void tearDown()
	{
		if (standIn != null)
			StandIn.stop(standIn);
	}

	/**
	 * Tab index 4 holds the Settings screen; the short run lets its activity be created before the
	 * current activity is cast.
	 */
	static SettingsViewController settingsTab(MainActivity main)
	{
		main.getTabHost().setCurrentTab(4);
		AppRun.run(100);
		return (SettingsViewController) main.getLocalActivityManager().getCurrentActivity();
	}

	/** A tap on the bar where the progress lies, as a finger does it. */
	void drag(int bar, int progress)
	{
		SeekBar seekBar = settings.findViewById(bar);
		// The usable track is the bar's width less both paddings; a zero width means no layout has
		// run, and every x below would land on the bar's start.
		float width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		assertTrue("bar not laid out", width > 0);
		// Example: a bar with max 100 that is 400 px wide with 20 px of padding on each side has a
		// 360 px track, so progress 25 lands at 20 + 360 * 25 / 100 = 110.
		float x = seekBar.getPaddingLeft() + width * progress / seekBar.getMax();
		long down = SystemClock.uptimeMillis();
		// DOWN and UP share the same down time and the same x, which makes a tap at one spot
		// rather than a drag.
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
		{
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, seekBar.getHeight() / 2f, 0);
			seekBar.dispatchTouchEvent(e);
			e.recycle();
		}
		// The bar must land exactly on the requested value, which checks the position worked out
		// above.
		assertEquals(progress, seekBar.getProgress());
	}

	void type(int field, String text)
	{
		EditText edit = settings.findViewById(field);
		edit.setText(text);
	}

	static SharedPreferences prefs()
	{
		// The same store the Settings tab writes to, opened in private mode 0.
		return RuntimeEnvironment.getApplication().getSharedPreferences("EMUSERPREF", 0);
	}

	@Test
	public void everyControlIsStoredAndThePresetsSetTheBars()
	{
		drag(R.id.seekBarFPSWIFI, 7);
		drag(R.id.seekBarFPS3G, 25);
		drag(R.id.seekBarQWIFI, 79);
		drag(R.id.seekBarQ3G, 39);
		drag(R.id.seekBarPTZSpeed, 50);
		drag(R.id.seekBarPTZTransparency, 20);
		type(R.id.editTextUserName, "admin");
		type(R.id.editTextPassword, "secret");
		// Each box is clicked once, which flips it from its default.
		for (int box : new int[]{R.id.btnFlagMC, R.id.btnFlagCameraName, R.id.btnFlagFrame, R.id.btnFlagHideTabs, R.id.btnFlagStayAwake})
			settings.findViewById(box).performClick();
		// The FPS label shows progress plus one, so 7 reads 8, while 25 on the 3G bar reads TxtMax
		// instead of a number.
		assertEquals("8", ((TextView) settings.findViewById(R.id.textValueFPSWiFi)).getText().toString());
		assertEquals(settings.getString(R.string.TxtMax), ((TextView) settings.findViewById(R.id.textValueFPS3G)).getText().toString());

		SharedPreferences p = prefs();
		// The preferences hold the raw progress values, not the numbers the labels show.
		assertEquals(List.of(7, 25, 79, 39, 50, 20), List.of(p.getInt("EMFRAMERATEWIFI", -1), p.getInt("EMFRAMERATE3G", -1),
				p.getInt("EMQUALITYWIFI", -1), p.getInt("EMQUALITY3G", -1), p.getInt("EMPTZSENSIBILITY", -1), p.getInt("EMPTZTRANSPARENCY", -1)));
		assertEquals(List.of(true, "admin", "secret"), List.of(p.getBoolean("EMMASTERCREDENTIALS", false), p.getString("EMUSERNAME", ""), p.getString("EMPASSWORD", "")));
		// camera name and hide tabs were on by default, FPS and stay awake off
		assertEquals(List.of(false, true, false, true), List.of(p.getBoolean("EMSHOWCAMERANAME", true), p.getBoolean("EMSHOWFPS", false),
				p.getBoolean("EMHIDETABSINLANDSCAPE", true), p.getBoolean("EMSTAYAWAKE", false)));

		// The options menu's presets (the MENU key opens it: there is no action bar).
		Menu menu = new PopupMenu(settings, settings.findViewById(R.id.scrollView1)).getMenu();
		// onCreateOptionsMenu fills a Menu borrowed from a PopupMenu anchored to scrollView1, so
		// each item can be selected directly.
		assertTrue(settings.onCreateOptionsMenu(menu));
		// Each row holds the menu item, then the progress for both FPS bars, then the progress for
		// both quality bars.
		int[][] presets = {{R.id.menu_settings_quality, 10, 99}, {R.id.menu_settings_speed, 25, 49}, {R.id.menu_settings_default, 25, 59}};
		for (int[] preset : presets)
		{
			assertTrue(settings.onOptionsItemSelected(menu.findItem(preset[0])));
			for (int bar : new int[]{R.id.seekBarFPSWIFI, R.id.seekBarFPS3G})
				assertEquals(preset[1], ((SeekBar) settings.findViewById(bar)).getProgress());
			for (int bar : new int[]{R.id.seekBarQWIFI, R.id.seekBarQ3G})
				assertEquals(preset[2], ((SeekBar) settings.findViewById(bar)).getProgress());
			// A preset both moves the bars and stores their values.
			assertEquals(List.of(preset[1], preset[1], preset[2], preset[2]), List.of(p.getInt("EMFRAMERATEWIFI", -1),
					p.getInt("EMFRAMERATE3G", -1), p.getInt("EMQUALITYWIFI", -1), p.getInt("EMQUALITY3G", -1)));
		}
	}

	@Test
	public void settingsAreUsedWhereTheAppReadsThem()
	{
		// No Wi-Fi network is set up in this test, and these 3G bars show up in the request:
		// progress 4 and 29 arrive as MaxFrameRate 5 and Quality 30.
		drag(R.id.seekBarFPS3G, 4);
		drag(R.id.seekBarQ3G, 29);
		type(R.id.editTextUserName, "admin");
		type(R.id.editTextPassword, "admin");
		// Master credentials on, camera name off, FPS on and stay awake on; hide-tabs keeps its
		// default.
		for (int box : new int[]{R.id.btnFlagMC, R.id.btnFlagCameraName, R.id.btnFlagFrame, R.id.btnFlagStayAwake})
			settings.findViewById(box).performClick();

		standIn = StandIn.start();
		int key = StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort());
		// Connecting without logging in opens the login dialog, whose fields must already hold the
		// master credentials typed above.
		StandIn.row(main, key).findViewById(R.id.btnConnectServer).performClick();
		AppRun.run(50);
		AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("admin", ((EditText) login.findViewById(R.id.editTextLoginDialogUsername)).getText().toString());
		assertEquals("admin", ((EditText) login.findViewById(R.id.editTextLoginDialogPassword)).getText().toString());
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Logging in and connecting can take a while here, so the limit is 20 seconds.
		assertTrue("not connected", AppRun.runUntil(() -> StandIn.servers().GetServerWithID(key).getIsServerConnect(), 20000));
		StandIn.chooseConfig(main, "Lobby");

		LiveViewController live = Live.liveTab(main);
		Map<String, String> request = standIn.lastCommand("LiveVideo");
		assertEquals("5", request.get("MaxFrameRate"));
		assertEquals("30", request.get("Quality"));
		// With stay awake on, the window keeps the screen on while the Live tab is shown.
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		AppRun.run(1200); // one FPS sample
		List<String> texts = Live.texts(Live.tiles(live.mLivePanel).get(0), live.mLivePanel);
		// Camera name is off, so the tile's texts must not include Entrance.
		assertFalse(texts.toString(), texts.contains("Entrance"));
		// The FPS overlay shows a number with one decimal followed by fps.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+\\.\\d fps")));
		// Leaving the Live tab lets the screen sleep.
		settingsTab(main);
		// The keep-screen-on bit must be clear once the Settings tab is current again.
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void maxFrameRateLeavesMaxFrameRateOutOfTheLiveRequest()
	{
		// Progress 25 is the FPS bar's top value, the one shown as TxtMax, and quality progress 79
		// is expected to arrive as 80.
		drag(R.id.seekBarFPSWIFI, 25);
		drag(R.id.seekBarQWIFI, 79);
		ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Robolectric reports a connected Wi-Fi network, so the request is expected to follow the
		// Wi-Fi bars.
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		standIn = StandIn.start();
		main = Live.connect(standIn, false);
		Live.liveTab(main);
		Map<String, String> request = standIn.lastCommand("LiveVideo");
		// At the top frame rate the request carries no MaxFrameRate key at all.
		assertFalse(request.toString(), request.containsKey("MaxFrameRate"));
		assertEquals("80", request.get("Quality"));
	}
}
