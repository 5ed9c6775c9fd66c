package com.talrevex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrevex.stubs.StandInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The Alarms tab against the stand-in, with alarms that stay on (Every="1/1") or off. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTabTest
{
	/**
	 * Each test gets its own folder for the edited data file, and JUnit deletes it afterwards.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	StandInServer standIn;
	MainActivity main;

	/** The stand-in data with each replacement applied (pairs: text, new text). */
	static String data(TemporaryFolder folder, String... pairs) throws IOException
	{
		// StandIn.DATA is a path relative to the working directory of the test run.
		String xml = Files.readString(new File(StandIn.DATA).toPath());
		for (int i = 0; i < pairs.length; i += 2)
		{
			assertTrue(pairs[i], xml.contains(pairs[i]));
			// String.replace changes every occurrence, so a text that appears twice is changed in
			// both places.
			xml = xml.replace(pairs[i], pairs[i + 1]);
		}
		// TemporaryFolder.newFile throws when the file already exists, so data can be called only
		// once per folder in a test.
		File file = folder.newFile("standin-data.xml");
		Files.writeString(file.toPath(), xml);
		return file.getPath();
	}

	/**
	 * Main: "Motion Entrance" and "Door forced" on, "Lobby camera lost" off; Annex: "Yard motion" on, with the further
	 * replacements. Logged in, Lobby chosen, Alarms tab shown.
	 */
	ListView start(String user, String... more) throws IOException
	{
		// The pairs are text followed by new text. Three Every values become "1/1" and one becomes
		// empty, which per the class comment keeps three alarms on and one off.
		List<String> pairs = new ArrayList<>(List.of("Every=\"600/60\"", "Every=\"1/1\"", "Every=\"1800/20\"", "Every=\"\"",
				"Every=\"240/30\"", "Every=\"1/1\"", "Every=\"900/120\"", "Every=\"1/1\""));
		// The extra pairs are applied after these, so they must match the text as already edited.
		pairs.addAll(Arrays.asList(more));
		standIn = StandIn.start(data(folder, pairs.toArray(new String[0])));
		main = AppRun.launch().get();
		// The key returned for the added server is what login and the rest of the steps refer to.
		int key = StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort());
		StandIn.login(main, key, user, user);
		StandIn.chooseConfig(main, "Lobby");
		// Tab index 2 is the Alarms tab.
		main.getTabHost().setCurrentTab(2);
		AppRun.run(50);
		ListView list = (ListView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.listViewActiveAlarms);
		// Three rows are expected: the two Main alarms that stay on plus Annex's one. The alarm
		// switched off never appears. The wait is up to 15 seconds.
		assertTrue("alarms not listed", AppRun.runUntil(() -> list.getAdapter().getCount() == 3, 15000));
		return list;
	}

	@After
	public void tearDown()
	{
		StandIn.stop(standIn);
	}

	static int resId(ImageView view)
	{
		// A view without a drawable yields 0, so an empty icon counts as its own value in
		// tabIcons.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row whose objects text is given. */
	static View row(ListView list, String objects)
	{
		// getView with a null convertView builds a fresh row each time, and the first row whose
		// objects text matches exactly is returned.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.txtObject).equals(objects))
				return row;
		}
		throw new AssertionError("no alarm row for " + objects);
	}

	/** The icons the Alarms tab shows within the time (it stops at the second). */
	Set<Integer> tabIcons(long millis)
	{
		// The third child of the tab widget is the Alarms tab's indicator, and its first child is
		// taken as the icon.
		ImageView icon = (ImageView) ((ViewGroup) main.getTabWidget().getChildAt(2)).getChildAt(0);
		Set<Integer> seen = new HashSet<>();
		// Stops as soon as two different icons have been seen. A single-element result therefore
		// means the icon did not change within the time.
		AppRun.runUntil(() -> { seen.add(resId(icon)); return seen.size() > 1; }, millis);
		return seen;
	}

	@Test
	public void listShowsTheActiveAlarmsOfAllServersAndTheTabBlinks() throws Exception
	{
		ListView list = start("admin");
		View door = row(list, "Entrance, Lobby");
		assertEquals("Door opened without badge", text(door, R.id.txtAlarm)); // no string for its type: its text
		assertEquals(R.drawable.alarmactive_icon, resId((ImageView) door.findViewById(R.id.imgAlarmStatus)));
		// The shown time must parse with this pattern and lie within two minutes of the test's
		// clock.
		long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text(door, R.id.txtTimeStamp)).getTime();
		assertTrue(text(door, R.id.txtTimeStamp), Math.abs(System.currentTimeMillis() - shown) < 120_000);
		assertEquals(main.getString(R.string.CameraRecordEvent), text(row(list, "Entrance"), R.id.txtAlarm));
		assertEquals(main.getString(R.string.CameraRecordEvent), text(row(list, "Yard"), R.id.txtAlarm)); // Annex
		// Seeing both icons within three seconds is what counts as blinking.
		assertEquals(Set.of(R.drawable.active_alarm_notifycation_icon, R.drawable.tab_alarmspanel), tabIcons(3000));
	}

	@Test
	public void infoButtonOpensTheDetails() throws Exception
	{
		ListView list = start("admin");
		View door = row(list, "Entrance, Lobby");
		door.findViewById(R.id.btnAlarmInfo).performClick();
		AppRun.run(50);
		// Builds the details activity that the info click asked to start, so its views can be
		// read.
		ActivityController<AlarmDetailsViewController> screen = StandIn.open(main, AlarmDetailsViewController.class);
		View details = screen.get().getWindow().getDecorView();
		EditText group = details.findViewById(R.id.editTextAlarmGroup);
		assertEquals("Intrusion", group.getText().toString());
		// 0xFFFF0000 is opaque red, as a ColorDrawable reports it.
		assertEquals(0xFFFF0000, ((ColorDrawable) group.getBackground()).getColor());
		assertEquals("Door opened without badge", text(details, R.id.editTextAlarm));
		assertEquals(text(door, R.id.txtTimeStamp), text(details, R.id.editTextAlarmTime));
		assertEquals("4", text(details, R.id.editTextAlarmSeverity));
		assertEquals(main.getString(R.string.TxtAlarmActive), text(details, R.id.editTextAlarmState));
		assertEquals("Entrance, Lobby", text(details, R.id.editTextAlarmObject));
		assertEquals("Main", text(details, R.id.editTextAlarmServer));
		assertEquals(R.drawable.alarmactive_icon, resId(details.findViewById(R.id.imageViewAlarmStatus)));
		StandIn.back(main, screen);
	}

	@Test
	public void acknowledgeChangesTheStateOfTheTickedAlarms() throws Exception
	{
		// The replacement puts "Door forced" in groups 1 and 2, so acknowledging is also checked
		// for an alarm with several groups.
		ListView list = start("admin", "AlarmGroup=\"1\" Cameras=\"1,2\"", "AlarmGroup=\"1,2\" Cameras=\"1,2\""); // "Door forced" in two groups
		// The ticked alarms come from two servers: "Entrance, Lobby" on Main and "Yard" on Annex.
		row(list, "Entrance, Lobby").findViewById(R.id.checkAlarm).performClick();
		row(list, "Yard").findViewById(R.id.checkAlarm).performClick();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.btnAcknowledge).performClick();
		assertTrue("not acknowledged", AppRun.runUntil(() ->
				resId(row(list, "Yard").findViewById(R.id.imgAlarmStatus)) == R.drawable.alarmacked_icon
				&& resId(row(list, "Entrance, Lobby").findViewById(R.id.imgAlarmStatus)) == R.drawable.alarmacked_icon, 10000));
		// Once acknowledged, a row's check box can no longer be ticked.
		assertTrue(!row(list, "Yard").findViewById(R.id.checkAlarm).isEnabled());
		// The unticked alarm keeps its active icon, so only ticked alarms change.
		assertEquals(R.drawable.alarmactive_icon, resId(row(list, "Entrance").findViewById(R.id.imgAlarmStatus)));
		// One alarm is still unacknowledged: the tab still blinks; acknowledged too, it stays lit.
		row(list, "Entrance").findViewById(R.id.checkAlarm).performClick();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.btnAcknowledge).performClick();
		assertTrue(AppRun.runUntil(() -> resId(row(list, "Entrance").findViewById(R.id.imgAlarmStatus)) == R.drawable.alarmacked_icon, 10000));
		// The first call lets the icon settle after the second acknowledgement. The following 2.5
		// seconds must then show only the lit icon, with no blinking.
		tabIcons(1500);
		assertEquals(Set.of(R.drawable.active_alarm_notifycation_icon), tabIcons(2500));
	}

	@Test
	public void acknowledgeWithoutThePrivilegeSendsNothing() throws Exception
	{
		// The user "guard" stands for a login without the acknowledge privilege, as the test name
		// states.
		ListView list = start("guard");
		row(list, "Entrance, Lobby").findViewById(R.id.checkAlarm).performClick();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.btnAcknowledge).performClick();
		AppRun.run(1500);
		assertNull(standIn.lastCommand("AlarmStates"));
		assertEquals(R.drawable.alarmactive_icon, resId(row(list, "Entrance, Lobby").findViewById(R.id.imgAlarmStatus)));
	}
}
