/*
 * Launches the main screen under Robolectric and checks its five tab labels and a Servers list
 * holding only the demo server. A second test destroys the screen and checks that no alarm
 * observer answers a notification afterwards.
 */
package com.talrevex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talrevex.main.Utility.ObservationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void launcherShowsTheFiveTabsAndTheDemoServer()
	{
		MainActivity main = AppRun.launch().get();
		// Lets startup work queued on the main looper finish before the tabs and list are read.
		AppRun.run(200);

		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			labels.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		assertEquals(List.of("Servers", "Live", "Alarms", "Player", "Settings"), labels);

		// The Servers tab is the local activity manager's current child activity at launch.
		ConfViewController servers = (ConfViewController) main.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) servers.findViewById(R.id.listViewTalrevexServers);
		assertEquals(1, list.getAdapter().getCount());
		// Passing a null convertView makes the adapter build a fresh row.
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtServerName);
		assertNotNull(name);
		assertEquals("Talrevex Demo", name.getText().toString());
	}

	@Test
	public void aDestroyedMainScreenNoLongerListensForAlarms()
	{
		AppRun.launch().pause().stop().destroy(); // as a rotation does before the new screen starts
		// A false return is read as no observer being registered for this notification.
		assertFalse("still listening", ObservationManager.getInstance().NotifyObserver("AlarmGroupStatusNotification", new HashMap<String, Object>()));
	}
}
