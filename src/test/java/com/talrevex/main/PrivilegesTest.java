package com.talrevex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabWidget;

import com.talrevex.stubs.StandInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tabs and the Live Cameras button follow the privileges of the user logged in. */
@RunWith(RobolectricTestRunner.class)
public class PrivilegesTest
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	StandInServer standIn;

	@After
	public void tearDown()
	{
		StandIn.stop(standIn);
	}

	/** The Live toolbar as a long press on the live panel opens it: the Cameras button's visibility. */
	static int camerasButton(MainActivity main)
	{
		main.getTabHost().setCurrentTab(1);
		AppRun.run(200);
		LiveViewController live = (LiveViewController) main.getLocalActivityManager().getCurrentActivity();
		live.PrepareToolbar();
		return live.findViewById(R.id.btnCameras).getVisibility();
	}

	@Test
	public void tabsAndCamerasButtonFollowTheLoggedInUser() throws Exception
	{
		// "viewer" may see the player only: no alarm list, no camera list.
		standIn = StandIn.start(AlarmsTabTest.data(folder, "<User Name=\"guard\"",
				"<User Name=\"viewer\" Password=\"viewer\" Cameras=\"*\" Privileges=\"ClientShowPlayer,ClientStart\"/><User Name=\"guard\""));
		MainActivity main = AppRun.launch().get();
		TabWidget tabs = main.getTabWidget();
		int key = StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort());
		StandIn.login(main, key, "viewer", "viewer");
		StandIn.chooseConfig(main, "Lobby"); // privileges come from the configuration's security server
		assertTrue("Alarms tab shown", AppRun.runUntil(() -> tabs.getChildAt(2).getVisibility() == View.GONE, 5000));
		assertEquals(View.VISIBLE, tabs.getChildAt(3).getVisibility());
		assertEquals(View.INVISIBLE, camerasButton(main));

		// Logged out, no privilege hides a tab; "guard" may not use the player.
		main.getTabHost().setCurrentTab(0);
		StandIn.row(main, key).findViewById(R.id.btnConnectServer).performClick();
		assertTrue("tabs not shown after logout", AppRun.runUntil(() ->
				tabs.getChildAt(2).getVisibility() == View.VISIBLE && tabs.getChildAt(3).getVisibility() == View.VISIBLE, 5000));
		StandIn.login(main, key, "guard", "guard"); // Lobby again
		assertTrue("Player tab shown", AppRun.runUntil(() -> tabs.getChildAt(3).getVisibility() == View.GONE, 15000));
		assertEquals(View.VISIBLE, tabs.getChildAt(2).getVisibility());
		assertEquals(View.VISIBLE, camerasButton(main));
	}
}
