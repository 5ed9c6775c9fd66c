package com.talrevex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The Servers tab's jobs, each as a user runs it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServersTabTest
{
	/**
	 * Its port is the one addMain registers, and the Conf.txt and sibling-port checks compare
	 * against it.
	 */
	StandInServer standIn;
	/**
	 * Replaced by a second launch in selectedServerReconnectsWhenTheAppStartsAgain, so addMain and
	 * the other calls read this field rather than a captured copy.
	 */
	MainActivity main;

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

	/**
	 * Returns the key the app gave the new server; tests use it to find the server's row and,
	 * through GetServerWithID, its EServer.
	 */
	private int addMain()
	{
		return StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort());
	}

	@Test
	public void addServerShowsItsRowAndWritesConfTxt() throws Exception
	{
		int key = addMain();
		View row = StandIn.row(main, key);
		assertEquals("Main", ((TextView) row.findViewById(R.id.txtServerName)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.txtServerIP)).getText().toString());
		// Conf.txt in the app's files directory is read back as UTF-8; finding the port attribute
		// shows the server was stored, not only shown.
		String conf = new String(Files.readAllBytes(new File(main.getFilesDir(), "Conf.txt").toPath()), "UTF-8");
		assertTrue(conf, conf.contains("Port=\"" + standIn.getPort() + "\""));
	}

	@Test
	public void editServerShowsServerInfoAndSavesTheNewName()
	{
		int key = addMain();
		StandIn.login(main, key, "admin", "admin");
		StandIn.row(main, key).findViewById(R.id.btnEditServer).performClick();
		AppRun.run(50);
		// The edit button starts ChangeServerViewController; StandIn.open brings that started
		// screen up so its fields can be read and changed.
		ActivityController<ChangeServerViewController> screen = StandIn.open(main, ChangeServerViewController.class);
		Activity edit = screen.get();
		// The test types neither the license code nor the camera limit, so both must reach the
		// screen from the logged-in server.
		assertEquals("LC-1001-A", ((EditText) edit.findViewById(R.id.editTextLicenseCode)).getText().toString());
		assertEquals("16", ((EditText) edit.findViewById(R.id.editTextMaxCameras)).getText().toString());
		((EditText) edit.findViewById(R.id.editTextServerName)).setText("Head office");
		edit.findViewById(R.id.txtDone).performClick();
		// Going back to main finishes the edit screen; only after that is the new name checked on
		// the server object and the save toast compared.
		StandIn.back(main, screen);
		assertEquals("Head office", StandIn.servers().GetServerWithID(key).mESName);
		assertEquals(main.getString(R.string.ToastMsgSaveChangesToServer), StandIn.lastToast());
	}

	@Test
	public void roundTripShowsMilliseconds()
	{
		int key = addMain();
		StandIn.login(main, key, "admin", "admin");
		StandIn.row(main, key).findViewById(R.id.btnEditServer).performClick();
		AppRun.run(50);
		Activity edit = StandIn.open(main, ChangeServerViewController.class).get();
		TextView millis = (TextView) edit.findViewById(R.id.txtMillisRound);
		// Clearing the field first means the digits matched below come from this click and not
		// from text the screen already held.
		millis.setText("");
		ArrayList<View> rtt = new ArrayList<>();
		// The round-trip control is found by its visible label from lay_rtt, and the first view
		// carrying that text is clicked.
		edit.getWindow().getDecorView().findViewsWithText(rtt, edit.getString(R.string.lay_rtt), View.FIND_VIEWS_WITH_TEXT);
		rtt.get(0).performClick();
		assertTrue(AppRun.runUntil(() -> millis.getText().toString().matches("\\d+"), 5000));
	}

	@Test
	public void deleteIsRefusedWhileConnected()
	{
		int key = addMain();
		StandIn.login(main, key, "admin", "admin");
		// While the server is connected, Delete only shows ToastMsgDeleteServer and the server
		// remains.
		StandIn.contextMenu(main, key, R.id.Delete);
		assertEquals(main.getString(R.string.ToastMsgDeleteServer), StandIn.lastToast());
		StandIn.row(main, key).findViewById(R.id.btnConnectServer).performClick(); // disconnects
		// The disconnect is asynchronous, so the second Delete waits until the server reports it
		// is no longer connected.
		assertTrue(AppRun.runUntil(() -> !StandIn.servers().GetServerWithID(key).getIsServerConnect(), 5000));
		StandIn.contextMenu(main, key, R.id.Delete);
		// Once disconnected, the same menu item removes the server, so the lookup by key returns
		// null.
		assertNull(StandIn.servers().GetServerWithID(key));
	}

	@Test
	public void connectAndLogIn()
	{
		int key = addMain();
		EServer server = StandIn.login(main, key, "admin", "admin");
		assertEquals("TRX-ES-100", server.getmProductCode());
		// The Connected toast may come after login returns, hence the two-second poll.
		assertTrue(AppRun.runUntil(() -> StandIn.lastToast().equals(main.getString(R.string.ProgressConnected)), 2000));
	}

	@Test
	public void statusButtonOfTheConnectedServerDisconnects()
	{
		int key = addMain();
		EServer server = StandIn.login(main, key, "admin", "admin");
		StandIn.row(main, key).findViewById(R.id.btnConnectServer).performClick();
		// Both must hold together: the server is down and no configuration server remains.
		assertTrue(AppRun.runUntil(() -> !server.getIsServerConnect() && StandIn.servers().getmConfigurationServer() == null, 5000));
		// The flag saying the server should be connected is cleared as well, not just the live
		// connection.
		assertFalse(server.getShouldServerBeConnect());
	}

	@Test
	public void selectedServerReconnectsWhenTheAppStartsAgain()
	{
		int key = addMain();
		StandIn.login(main, key, "admin", "admin");
		// Yard is the configuration whose id is expected as c2 after the restart.
		StandIn.chooseConfig(main, "Yard");
		main = AppRun.launch().get(); // a new process: Conf.txt and EMS_SERVER are read back
		EServer server = StandIn.servers().GetServerWithID(key);
		// Reconnecting and loading the configuration happen in the background after launch, so the
		// limit here is 20 seconds.
		assertTrue(AppRun.runUntil(() -> server.getIsServerConnect() && server.getmConfig().mLoaded, 20000));
		assertEquals("c2", server.mClientConfigID);
	}

	@Test
	public void chooseConfigurationConnectsItsSiblingAndTheButtonOpensThePanelAgain()
	{
		int key = addMain();
		EServer server = StandIn.login(main, key, "admin", "admin");
		// Lobby is configuration c1, and choosing it brings a second active server with it.
		StandIn.chooseConfig(main, "Lobby");
		assertEquals("c1", server.mClientConfigID);
		assertEquals(2, StandIn.servers().ActiveServerCount());
		EServer annex = StandIn.servers().getmActiveServer(1);
		assertTrue(AppRun.runUntil(annex::getIsServerConnect, 15000));
		assertEquals(standIn.getPort() + 1, annex.GetCurrentPort());
		StandIn.serversTab(main).findViewById(R.id.btnClientConfig).performClick();
		// getNextStartedActivity takes the intent Robolectric's shadow recorded when the
		// client-config button was clicked.
		assertEquals(ClientConfigsPanelViewController.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpOpensTheGettingStartedPdf()
	{
		StandIn.serversTab(main).findViewById(R.id.btnHelp).performClick();
		// The viewer may be started some time after the click, so the test polls with
		// peekNextStartedActivity, which leaves the intent for getNextStartedActivity.
		assertTrue(AppRun.runUntil(() -> shadowOf((Activity) main).peekNextStartedActivity() != null, 5000));
		Intent viewer = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// The PDF is handed over through the app's FileProvider authority, and the copy in the
		// cache directory must not be empty.
		assertEquals("com.talrevex.main.fileprovider", viewer.getData().getAuthority());
		assertTrue(new File(main.getCacheDir(), "talrevex_mobile_getting_started.pdf").length() > 0);
	}

	@Test
	public void backSavesTheSelectedServerThenExits()
	{
		int key = addMain();
		StandIn.login(main, key, "admin", "admin");
		// Clearing EMS_SERVER first shows that the SelectedServer value read at the end was
		// written by the back press.
		main.getSharedPreferences("EMS_SERVER", Context.MODE_PRIVATE).edit().clear().commit();
		SecurityManager before = System.getSecurityManager();
		// System.exit is turned into a SecurityException so the test survives it; checkPermission
		// allows everything else, so only the exit is caught.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(java.security.Permission p) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try
		{
			StandIn.serversTab(main).onBackPressed();
			// Reached only if the back press returned without calling exit.
			throw new AssertionError("no exit");
		}
		catch (SecurityException exited)
		{
			// The back press must exit with status 0.
			assertEquals("exit 0", exited.getMessage());
		}
		finally
		{
			// The previous manager is restored even when an assertion fails, so later tests are
			// not affected.
			System.setSecurityManager(before);
		}
		// The default of -1 fails the check if the back press saved nothing.
		assertEquals(key, main.getSharedPreferences("EMS_SERVER", Context.MODE_PRIVATE).getInt("SelectedServer", -1));
	}
}
