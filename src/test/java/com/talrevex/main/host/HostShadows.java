package com.talrevex.main.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host set-up: Robolectric's own shadows of TabHost, its TabSpec, ActivityGroup and TabActivity keep tab specs in a
 * list and never embed the tab activities. These shadows implement nothing, so the framework's real
 * code runs: the tab indicators are added and each tab's activity is started in its window, as on a
 * device. Tab activities start through ActivityThread.startActivityNow, which asks about an
 * SDK sandbox that the host does not run. They are named in robolectric.properties.
 */
public final class HostShadows
{
	private HostShadows() {}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	/** The host runs no SDK sandbox, so no activity is a sandboxed one. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox
	{
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
		{
			return false;
		}
	}

	/** Robolectric's getParent() ignores the parent an activity is attached with; a tab's activity needs its tab host. */
	@Implements(Activity.class)
	public static class RealParent extends ShadowActivity
	{
		@RealObject Activity real;

		@Implementation
		protected Activity getParent()
		{
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {}
}
