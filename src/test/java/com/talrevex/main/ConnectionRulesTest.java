package com.talrevex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.Utility.ObservationManager;
import com.talrevex.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules the Servers tab's jobs rest on: failures, EAS names, Conf.txt, the configuration panel. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	StandInServer standIn;
	MainActivity main;

	@Before
	public void setUp()
	{
		main = AppRun.launch().get();
	}

	@After
	public void tearDown()
	{
		if (standIn != null)
			StandIn.stop(standIn);
		else
			StandIn.servers().DisconnectMe();
	}

	private void assertFailsWithToast(int key, int message)
	{
		// Waits up to 20 seconds for the toast and reports the last toast seen if it never
		// matches.
		assertTrue(StandIn.lastToast(), AppRun.runUntil(() -> StandIn.lastToast().equals(main.getString(message)), 20000));
		assertNull("selection kept", StandIn.servers().getmConfigurationServer());
		// The default of 0 makes the check fail if the key was never written, so -1 must have been
		// stored.
		assertEquals(-1, main.getSharedPreferences("EMS_SERVER", Context.MODE_PRIVATE).getInt("SelectedServer", 0));
		assertTrue(!StandIn.servers().GetServerWithID(key).getIsServerConnect());
	}

	@Test
	public void wrongPasswordGivesTheAuthorizationToastAndDropsTheSelection()
	{
		standIn = StandIn.start();
		int key = StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort());
		StandIn.startLogin(main, key, "admin", "wrong");
		assertFailsWithToast(key, R.string.ErrorFromConnectionAuthorizationFailure);
	}

	@Test
	public void serverNotAnsweringGivesTheConnectionFailedToast() throws Exception
	{
		int port;
		// Binding port 0 picks a free port, and closing it at once leaves nothing listening there,
		// so the login meets a refused connection.
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		int key = StandIn.addServer(main, "Gone", "127.0.0.1", port);
		StandIn.startLogin(main, key, "admin", "admin");
		assertFailsWithToast(key, R.string.ErrorFromConnectionFail);
	}

	@Test
	public void easNameIsResolvedThroughTheRelayAndAnUnknownNameFails()
	{
		standIn = StandIn.start(51473);
		// A host name with port 0 is taken as an EAS name, and this name is not known, so the
		// login fails.
		int unknown = StandIn.addServer(main, "Nowhere", "no-such-site", 0);
		StandIn.startLogin(main, unknown, "admin", "admin");
		assertFailsWithToast(unknown, R.string.ErrorFromConnectionFail);

		int key = StandIn.addServer(main, "Site", "main-site", 0);
		EServer server = StandIn.servers().GetServerWithID(key);
		// The stored port stays 0 for an EAS name; the real port is only known after resolution.
		assertEquals(0, server.mESLocalPort);
		assertTrue(server.mESUseEAS);
		StandIn.login(main, key, "admin", "admin");
		assertEquals(standIn.getPort(), server.GetCurrentPort());
	}

	@Test
	public void confTxtIsReadBackWithTheSameServers() throws Exception
	{
		int key = StandIn.addServer(main, "Main", "127.0.0.1", 4711);
		// The relaunch clears static state but keeps files, so the servers now come from Conf.txt
		// alone.
		main = AppRun.launch().get(); // a new process reads Conf.txt
		// Two servers means the one added plus the demo entry with ID 1, whose row and port are
		// checked below.
		assertEquals(2, StandIn.servers().GetServersCollectionCount());
		EServer server = StandIn.servers().GetServerWithID(key);
		assertEquals("Main", server.mESName);
		assertEquals(4711, server.mESDisplayPort);
		assertEquals(4711, server.GetCurrentPort());
		assertEquals("demo.cameraserver.example", ((TextView) StandIn.row(main, 1).findViewById(R.id.txtServerIP)).getText().toString());
		assertEquals(1235, StandIn.servers().GetServerWithID(1).mESDisplayPort);

		java.io.File conf = new java.io.File(main.getFilesDir(), "Conf.txt"); // the same file with a line break between its elements
		// Every "><" becomes ">\n<", and the reader must still find the same two servers in the
		// file.
		java.nio.file.Files.write(conf.toPath(), new String(java.nio.file.Files.readAllBytes(conf.toPath())).replace("><", ">\n<").getBytes());
		main = AppRun.launch().get();
		assertEquals(2, StandIn.servers().GetServersCollectionCount());
		assertEquals("Main", StandIn.servers().GetServerWithID(key).mESName);
	}

	@Test
	public void configurationsReceivedBeforeThePanelResumesAreListed()
	{
		standIn = StandIn.start();
		EServer server = StandIn.login(main, StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort()), "admin", "admin");
		// The login started the configuration panel; its intent is taken and the activity is only
		// created, not yet started.
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		ActivityController<ClientConfigsPanelViewController> panel = Robolectric.buildActivity(ClientConfigsPanelViewController.class, intent).create();
		// The configuration list arrives while the panel is created but not yet resumed.
		assertTrue(AppRun.runUntil(() -> server.getmConfigList().size() == 2, 5000));
		panel.start().resume();
		AppRun.run(100);
		// Resuming must list the two configurations received earlier.
		assertEquals(2, ((ListView) panel.get().findViewById(R.id.listViewConfigs)).getCount());
	}

	@Test
	public void aServerWithAFreeLicenceServesNoConfigurationButStaysConnected() throws Exception
	{
		standIn = StandIn.start(AlarmsTabTest.data(folder, "LicenseCode=\"LC-1001-A\" LicenseLevel=\"Professional\"", "LicenseCode=\"LC-1001-A\" LicenseLevel=\"Free\""));
		EServer server = StandIn.login(main, StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort()), "admin", "admin");
		StandIn.pickConfig(main, "Lobby");
		assertTrue(StandIn.lastToast(), AppRun.runUntil(() -> StandIn.lastToast().equals(main.getString(R.string.ErrorFromConfigLoadFailed)), 5000));
		AppRun.run(500);
		assertTrue(!server.getmConfig().mLoaded);
		// No GetClientConfig was sent, yet the server stays connected and should stay so.
		assertNull(standIn.lastCommand("GetClientConfig"));
		assertTrue(server.getIsServerConnect() && server.getShouldServerBeConnect());
		// peekNextStartedActivity leaves the intent in place; it shows the configuration panel was
		// asked for again.
		assertNotNull("no configuration panel again", shadowOf((Activity) main).peekNextStartedActivity());
	}

	@Test
	public void configurationUpdatedOnTheServerIsFetchedAgainAndRemovedIsClosed()
	{
		standIn = StandIn.start();
		EServer server = StandIn.login(main, StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort()), "admin", "admin");
		// Counts every ConnectionResultOK event. Each load gives two, so 2 means the first load
		// and 4 means the reload.
		AtomicInteger connected = new AtomicInteger(); // ConnectionResultOK of the configuration server and its sibling, each load
		ObservationManager.getInstance().AddObserver("ConnectionResultOK", (o, data) -> connected.incrementAndGet());
		StandIn.chooseConfig(main, "Lobby");
		assertTrue("not subscribed", AppRun.runUntil(() -> connected.get() == 2, 10000));
		Map<String, String> fetched = standIn.lastCommand("GetClientConfig");
		standIn.pushConfigUpdate("c1");
		assertTrue("not loaded again", AppRun.runUntil(() -> connected.get() == 4, 10000));
		// lastCommand is compared by identity, so a new map proves a second GetClientConfig
		// arrived.
		assertNotSame(fetched, standIn.lastCommand("GetClientConfig"));
		assertEquals("c1", standIn.lastCommand("GetClientConfig").get("ConfigID"));
		// After removal, the custom toast shows, the configuration is unloaded, its ID is emptied,
		// and the panel opens again.
		standIn.removeConfig("c1");
		assertTrue(AppRun.runUntil(() -> ShadowToast.showedCustomToast(main.getString(R.string.ErrorFromConfigRemoved), R.id.textViewCustomToast), 5000));
		assertTrue(!server.getmConfig().mLoaded);
		assertEquals("", server.mClientConfigID);
		assertTrue("no configuration panel", AppRun.runUntil(() -> shadowOf((Activity) main).peekNextStartedActivity() != null, 5000));
	}

	@Test
	public void cancellingTheConfigurationPanelDisconnectsWithoutReopeningIt()
	{
		standIn = StandIn.start();
		EServer server = StandIn.login(main, StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort()), "admin", "admin");
		// Waits for the login to ask for the configuration panel.
		assertTrue(AppRun.runUntil(() -> shadowOf((Activity) main).peekNextStartedActivity() != null, 5000));
		// Opening the panel and going back is the cancel.
		StandIn.back(main, StandIn.open(main, ClientConfigsPanelViewController.class));
		assertTrue(AppRun.runUntil(() -> !server.getShouldServerBeConnect(), 5000));
		// getNextStartedActivity consumes the intent, so null means no further panel was started
		// after the cancel.
		assertNull("panel opened again", shadowOf((Activity) main).getNextStartedActivity());
		assertEquals(-1, main.getSharedPreferences("EMS_SERVER", Context.MODE_PRIVATE).getInt("SelectedServer", 0));
	}
}
