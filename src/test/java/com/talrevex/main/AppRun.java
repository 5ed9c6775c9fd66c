package com.talrevex.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.TalrevexServer.Servers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Does the host's part for tests and the launcher: starts the app as Android does and runs its main looper. */
public final class AppRun
{
	private AppRun() {}

	/** MainActivity from the launcher intent, created, started and resumed. */
	public static ActivityController<MainActivity> launch()
	{
		freshProcess();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/**
	 * A new process starts with the app's static state unset; Robolectric keeps it between tests
	 * and between launches, so it is cleared here (files and preferences stay, as on a device).
	 */
	static void freshProcess()
	{
		String[][] fields = {
			{"com.talrevex.main.AppContext", "instance"},
			{"com.talrevex.main.Configuration.SettingsXmlParser", "instance"},
			{"com.talrevex.main.Configuration.IOConfFile", "instance"},
			{"com.talrevex.main.RootViews.RootViewsFactory", "instance"},
			{"com.talrevex.main.Utility.ObservationManager", "mInstance"},
			{"com.talrevex.main.Utility.QuickToastManager", "mInstance"},
			{"com.talrevex.main.Utility.QuickProgressManager", "mInstance"}};
		try
		{
			endServers();
			for (String[] f : fields)
			{
				Field field = Class.forName(f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
			Field count = AppDelegate.class.getDeclaredField("count");
			count.setAccessible(true);
			count.setInt(null, 0);
			Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache"); // the provider's roots, kept per process
			roots.setAccessible(true);
			((java.util.Map<?, ?>) roots.get(null)).clear();
			endPlayers();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		ConfViewController.mConfigToConnect = "";
		ClientConfigsPanelViewController.IsOpen = false;
		MainActivity.mPanel = null; // the live panel view, shared by the Live and Player tabs
	}

	/** The old process's player panels end with it: their frame fetchers stop, and their queued buffer starts are dropped. */
	static void endPlayers()
	{
		try
		{
			Field panel = LivePanelRecorded.FrameFetcher.class.getDeclaredField("this$0");
			panel.setAccessible(true);
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread instanceof LivePanelRecorded.FrameFetcher)
				{
					((LivePanelRecorded.FrameFetcher) thread).alive = false;
					thread.join();
					((LivePanelRecorded) panel.get(thread)).RemoveCallback();
				}
		}
		catch (ReflectiveOperationException | InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The old process's server connections end with it: once the connections it was completing are
	 * complete, each server it holds that is connected or reconnecting is disconnected, and the main
	 * looper runs while their sockets report the closure, before its state is cleared (else its
	 * threads went on against the new process's state).
	 */
	static void endServers() throws ReflectiveOperationException
	{
		Field instance = AppContext.class.getDeclaredField("instance");
		instance.setAccessible(true);
		AppContext old = (AppContext) instance.get(null);
		if (old == null || old.getmAppSettings() == null)
			return;
		Servers servers = old.getmAppSettings().getmServers();
		java.util.Set<EServer> open = new java.util.HashSet<>(servers.getmEServerDictionary().values());
		for (int i = 0; i < servers.ActiveServerCount(); i++)
			open.add(servers.getmActiveServer(i));
		open.removeIf(server -> !server.getIsServerConnect() && !server.getShouldServerBeConnect());
		if (open.isEmpty())
			return;
		// a connection the old process was still completing ends first: cut off, its thread posted the failure into the new process
		runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("CompleteT ")), 10000);
		for (EServer server : open)
			server.Disconnect();
		run(500);
	}

	/** Runs the main looper, keeping its clock with real time, until the condition holds or the time is up. */
	public static boolean runUntil(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** Runs the main looper for the given time. */
	public static void run(long millis)
	{
		runUntil(() -> false, millis);
	}

	/** Writes what the view shows as a PNG. */
	public static void savePicture(View view, File file) throws IOException
	{
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
