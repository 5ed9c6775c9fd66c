package com.talrevex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import android.widget.EditText;

import com.talrevex.main.Alarms.Alarm;
import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.TalrevexServer.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The alarm rules, fed the server's own replies through EServer's parsers. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest
{
	/**
	 * Every reply handed to the parsers starts with this declaration and opening root element, and
	 * each reply closes the root itself.
	 */
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-16\"?><Talrevex>";
	EServer server;
	Servers servers;

	@Before
	public void setUp()
	{
		// Clears the static state that Robolectric keeps between tests, so the Servers used here
		// starts without the previous test's servers and alarms.
		AppRun.freshProcess();
		servers = StandIn.servers();
		server = new EServer();
		server.mELocalName = "Main";
		servers.AddActiveServer(server);
		// Only cameras 1 and 2 exist, so the camera reference 9 in alarms 5 points at nothing the
		// server has.
		server.ParseSessionSocketCmd(HEAD + "<QueryCamera Result=\"OK\"><Cameras>"
				+ "<Camera CameraID=\"1\" CameraName=\"Entrance\" State=\"Active\" Enabled=\"True\"/>"
				+ "<Camera CameraID=\"2\" CameraName=\"Lobby\" State=\"Active\" Enabled=\"True\"/>"
				+ "</Cameras></QueryCamera></Talrevex>");
		// The definitions are alarm 1 (group 1, severity 3), alarm 2 (groups "1,2"), alarm 3
		// (unknown group 9), alarm 4 (severity 0), and alarm 5 (cameras 1 and 9).
		server.ParseSubscribeCmd(HEAD + "<Subscribe Result=\"OK\"><AlarmGroups>"
				+ "<AlarmGroup ID=\"1\" Name=\"Intrusion\" DisplayColor=\"FF0000\"/>"
				+ "<AlarmGroup ID=\"2\" Name=\"Technical\" DisplayColor=\"FFA500\"/></AlarmGroups><AlarmDefinitions>"
				+ alarm(1, "1", 3, "1") + alarm(2, "1,2", 2, "2") + alarm(3, "9", 1, "1") + alarm(4, "1", 0, "1")
				+ alarm(5, "2", 2, "1;9")
				+ "</AlarmDefinitions><AlarmStates/></Subscribe></Talrevex>");
	}

	/**
	 * Cameras are split on ';', so "1;9" gives two Camera references. The group goes into the
	 * attribute verbatim, so "1,2" stays one AlarmGroup value.
	 */
	static String alarm(int id, String group, int severity, String cameras)
	{
		StringBuilder b = new StringBuilder("<Alarm ID=\"" + id + "\" Name=\"A" + id + "\" Type=\"DoorAlarm\" Text=\"Door " + id
				+ "\" Severity=\"" + severity + "\" AlarmGroup=\"" + group + "\"><Cameras>");
		for (String c : cameras.split(";"))
			b.append("<Camera CameraRefID=\"").append(c).append("\"/>");
		return b.append("</Cameras></Alarm>").toString();
	}

	/**
	 * Each entry is "id:state". For example, "1:3" becomes Alarm ID="1" State="3", and every entry
	 * gets the same fixed timestamp.
	 */
	void states(String... idState)
	{
		StringBuilder b = new StringBuilder(HEAD + "<AlarmStates>");
		for (String s : idState)
		{
			String[] p = s.split(":");
			b.append("<Alarm ID=\"").append(p[0]).append("\" TimeStamp=\"2024-05-01 10:00:00.000\" State=\"").append(p[1]).append("\"/>");
		}
		server.ParseSubscribeCmd(b.append("</AlarmStates></Talrevex>").toString());
	}

	List<Integer> listed()
	{
		// Sorting makes the comparison independent of the order in which Servers returns the
		// alarms.
		return servers.getAllActiveAlarms().stream().map(Alarm::getmID).sorted().toList();
	}

	@Test
	public void stateDecidesListTabIconAndBlink()
	{
		// State 1..3 lists the alarm; only 3 (active, not acknowledged) blinks; 0 and 4 do not count.
		int[][] expected = {{0, 0, 0}, {1, 1, 0}, {2, 1, 0}, {3, 1, 1}, {4, 0, 0}};
		// Each row holds state, listed, and blinks. For example, {3, 1, 1} means state 3 lists
		// alarm 1 and blinks the tab, while {2, 1, 0} lists it without blinking.
		for (int[] e : expected)
		{
			states("1:" + e[0]);
			// As the assertions show, first goes with whether anything is listed, and second goes
			// with blinking.
			Pair<Boolean, Boolean> state = servers.getAlarmState();
			assertEquals("state " + e[0], e[1] == 1 ? List.of(1) : List.of(), listed());
			assertEquals("state " + e[0], e[1] == 1, state.first);
			assertEquals("state " + e[0], e[2] == 1, state.second);
		}
		// No severity, or a camera the server does not have: never counted.
		states("1:0", "4:3", "5:3");
		assertEquals(List.of(), listed());
		assertEquals(Pair.create(false, false), servers.getAlarmState());
	}

	@Test
	public void objectsNameEveryCameraAndTheUnknownOne()
	{
		Alarm alarm = server.getmAlarmDefinitions().GetAlarmWithID(5);
		// Object names follow the definition's camera order and are joined with ", ". The missing
		// camera 9 shows as the literal "<Unknown>".
		assertEquals("Entrance, <Unknown>", alarm.GetAlarmObjs());
	}

	@Test
	public void detailsOfAnAlarmWithSeveralOrAnUnknownGroupOpen()
	{
		// Both alarms chosen here lack a single known group: alarm 2 has "1,2" and alarm 3 has 9.
		states("2:3", "3:3");
		for (int id : new int[]{2, 3})
		{
			// The selection is static, and the details activity reads it when it is created. That
			// is why the selection is set before each build.
			AlarmDetailsViewController.setSelectedAlarm(server.getmAlarmDefinitions().GetAlarmWithID(id));
			AlarmDetailsViewController details = Robolectric.buildActivity(AlarmDetailsViewController.class).setup().get();
			assertEquals("", ((EditText) details.findViewById(R.id.editTextAlarmGroup)).getText().toString());
			assertEquals("Door " + id, ((EditText) details.findViewById(R.id.editTextAlarm)).getText().toString());
		}
		// With no alarm to show, the screen is expected to finish at once when set up.
		AlarmDetailsViewController.alarmRef = null; // the screen restored in a new process
		assertTrue(Robolectric.buildActivity(AlarmDetailsViewController.class).setup().get().isFinishing());
	}
}
