package com.talrevex.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.TalrevexServer.Servers;
import com.talrevex.stubs.StandInServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/** The stand-in server for tests, and the Servers-tab steps a user takes to reach it. */
public final class StandIn
{
	public static final String DATA = "stubs/standin-data.xml";

	private StandIn() {}

	private static final Map<Activity, Integer> requestCodes = new HashMap<>();

	/** Stand-in on free ports (Main = P, Annex = P+1), no relay. */
	public static StandInServer start() { return start(DATA, -1); }

	/** With a relay on relayPort (0 = any free, -1 = none). */
	public static StandInServer start(int relayPort) { return start(DATA, relayPort); }

	public static StandInServer start(String dataFile) { return start(dataFile, -1); }

	public static StandInServer start(String dataFile, int relayPort)
	{
		StandInServer server = new StandInServer(0, dataFile, relayPort);
		try { server.start(); } catch (IOException e) { throw new UncheckedIOException(e); }
		return server;
	}

	/**
	 * Ends a test as the end of its process would: its player panels stop, the app lets go of its servers, the stand-in closes, and the main
	 * looper runs while the app's sockets report the closure, so that nothing they post lands in the next test.
	 */
	public static void stop(StandInServer standIn)
	{
		AppRun.endPlayers(); // before the cameras go, or a queued buffer start ran against none
		servers().DisconnectMe();
		standIn.close();
		AppRun.run(500);
	}

	public static Servers servers()
	{
		return AppContext.getInstance().getmAppSettings().getmServers();
	}

	/** The Servers tab, shown. */
	public static ConfViewController serversTab(MainActivity main)
	{
		main.getTabHost().setCurrentTab(0);
		AppRun.run(50);
		return (ConfViewController) main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
	}

	/** The row view of a server in the Servers list. */
	public static View row(MainActivity main, int key)
	{
		ListView list = (ListView) serversTab(main).findViewById(R.id.listViewTalrevexServers);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItemId(i) == key)
				return adapter.getView(i, null, list);
		throw new AssertionError("no row for server " + key);
	}

	/**
	 * Opens the activity the app last asked to start, as Android does: MainActivity pauses and
	 * stops behind it. Close it with {@link #back}.
	 */
	public static <T extends Activity> ActivityController<T> open(MainActivity main, Class<T> cls)
	{
		ShadowActivity.IntentForResult started = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertNotNull("no activity started", started);
		shadowOf((Activity) main).getNextStartedActivity(); // the same start, in the plain list
		Intent intent = started.intent;
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(main);
		ActivityController<T> sub = Robolectric.buildActivity(cls, intent).setup();
		requestCodes.put(sub.get(), started.requestCode);
		host.callActivityOnStop(main);
		AppRun.run(50);
		return sub;
	}

	/** Returns from a sub-screen that has finished (or is left with Back): MainActivity comes back and gets its result. */
	public static void back(MainActivity main, ActivityController<? extends Activity> sub)
	{
		if (!sub.get().isFinishing())
			sub.get().onBackPressed();
		sub.pause();
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnRestart(main);
		host.callActivityOnStart(main);
		ShadowActivity closed = shadowOf(sub.get());
		int requestCode = requestCodes.remove(sub.get());
		if (requestCode >= 0) // asked for by the tab's activity: its result goes back to it, as ActivityGroup does
			ReflectionHelpers.callInstanceMethod(Activity.class, main.getLocalActivityManager().getCurrentActivity(), "onActivityResult",
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, closed.getResultCode()),
				ClassParameter.from(Intent.class, closed.getResultIntent()));
		host.callActivityOnResume(main);
		sub.stop().destroy();
		AppRun.run(50);
	}

	/** Servers tab → btnNewServer → name, address, port (0 = tick EAS) → Done. Returns the new key. */
	public static int addServer(MainActivity main, String name, String address, int port)
	{
		int before = servers().MaxID;
		serversTab(main).findViewById(R.id.btnNewServer).performClick();
		ActivityController<NewServerViewController> screen = open(main, NewServerViewController.class);
		NewServerViewController form = screen.get();
		((EditText) form.findViewById(R.id.editTextServerName)).setText(name);
		if (port == 0)
			form.findViewById(R.id.cbUseEAS).performClick();
		((EditText) form.findViewById(R.id.editTextServerIP)).setText(address);
		if (port != 0)
			((EditText) form.findViewById(R.id.editTextServerPort)).setText(String.valueOf(port));
		form.findViewById(R.id.txtDone).performClick();
		back(main, screen);
		assertTrue("server not added", AppRun.runUntil(() -> servers().MaxID > before, 2000));
		return servers().MaxID;
	}

	/** The row's status button → login dialog → user, password → Connect. Does not wait. */
	public static AlertDialog startLogin(MainActivity main, int key, String user, String password)
	{
		row(main, key).findViewById(R.id.btnConnectServer).performClick();
		AppRun.run(50);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no login dialog", dialog);
		((EditText) dialog.findViewById(R.id.editTextLoginDialogUsername)).setText(user);
		((EditText) dialog.findViewById(R.id.editTextLoginDialogPassword)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/** Logs in through the row's status button and waits (bounded) until the server is connected. */
	public static EServer login(MainActivity main, int key, String user, String password)
	{
		startLogin(main, key, user, password);
		EServer server = servers().GetServerWithID(key);
		assertTrue("not connected", AppRun.runUntil(() -> server.getIsServerConnect() && server.getShouldServerBeConnect(), 20000));
		return server;
	}

	/** In the configuration panel the app opened, taps the named configuration and waits until it is loaded. */
	public static void chooseConfig(MainActivity main, String configName)
	{
		pickConfig(main, configName);
		EServer server = servers().getmConfigurationServer();
		assertTrue("configuration not loaded", AppRun.runUntil(() -> server.getmConfig().mLoaded && server.getIsServerConnect(), 20000));
	}

	/** In the configuration panel the app opened, taps the named configuration. Does not wait. */
	public static void pickConfig(MainActivity main, String configName)
	{
		assertTrue("no configuration panel", AppRun.runUntil(() -> shadowOf((Activity) main).peekNextStartedActivity() != null, 5000));
		ActivityController<ClientConfigsPanelViewController> panel = open(main, ClientConfigsPanelViewController.class);
		ListView list = (ListView) panel.get().findViewById(R.id.listViewConfigs);
		View[] row = new View[1];
		assertTrue("configuration not listed: " + configName, AppRun.runUntil(() -> {
			for (int i = 0; i < list.getCount(); i++) // as many rows as the list was told of
			{
				View v = list.getAdapter().getView(i, null, list);
				if (configName.equals(((TextView) v.findViewById(R.id.txtConfigName)).getText().toString()))
					row[0] = v;
			}
			return row[0] != null;
		}, 5000));
		row[0].performClick();
		back(main, panel);
	}

	/** Chooses an item (R.id.Delete, Edit, Login) of a server row's context menu. */
	public static void contextMenu(MainActivity main, int key, int itemId)
	{
		View row = row(main, key);
		serversTab(main).onContextItemSelected(new RoboMenuItem(itemId) {
			@Override public ContextMenu.ContextMenuInfo getMenuInfo() { return new AdapterView.AdapterContextMenuInfo(row, 0, key); }
		});
		AppRun.run(50);
	}

	/** Text of the latest toast, plain or the app's own toast view; "" if none. */
	public static String lastToast()
	{
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null)
			return "";
		if (toast.getView() != null)
		{
			TextView text = (TextView) toast.getView().findViewById(R.id.textViewCustomToast);
			if (text != null)
				return text.getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
