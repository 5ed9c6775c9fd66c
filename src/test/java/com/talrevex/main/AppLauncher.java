package com.talrevex.main;

import com.talrevex.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The app's start here: the launcher intent on MainActivity, AppDelegate as the application, with
 * Robolectric as the host. It starts the stand-in server on port 1235 (the demo entry's port) unless
 * one already listens there, runs the main looper for launcher.seconds (default 10), then writes
 * target/app.png (the window) and target/app.log (the app's log).
 * Run: mvn test -Dtest=AppLauncher -Dlauncher.seconds=10
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
	@Test
	public void launch() throws Exception
	{
		File out = new File(System.getProperty("launcher.out", "target"));
		out.mkdirs();
		ShadowLog.stream = new PrintStream(new FileOutputStream(new File(out, "app.log")), true);
		StandInServer standIn = new StandInServer(1235, "stubs/standin-data.xml");
		try
		{
			standIn.start();
		}
		catch (IOException busy)
		{
			standIn = null;    // one is running already
		}
		try
		{
			MainActivity activity = AppRun.launch().get();
			AppRun.run(1000L * Integer.getInteger("launcher.seconds", 10));
			AppRun.savePicture(activity.getWindow().getDecorView(), new File(out, "app.png"));
		}
		finally
		{
			if (standIn != null)
				standIn.close();
		}
	}
}
