package com.talrevex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServersTabTest
{
	StandInServer standIn;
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
		StandIn.servers().DisconnectMe();
		standIn.close();
	}

	@Test
	public void connectAndLogIn()
	{
		int key = StandIn.addServer(main, "Main", "127.0.0.1", standIn.getPort());
		EServer server = StandIn.login(main, key, "admin", "admin");
		assertTrue(server.getIsServerConnect());
		assertEquals("TRX-ES-100", server.getmProductCode());
		assertTrue(AppRun.runUntil(() -> StandIn.lastToast().equals(main.getString(R.string.ProgressConnected)), 2000));
	}
}
