/*
 * Swaps Robolectric's recording shadows for the tab and activity-group classes with empty ones, so
 * the real framework code runs on the host. It adds two behaviours: the SDK sandbox check answers
 * false for every intent, and a network info's type name is derived from its numeric type.
 */
package com.raltelin.host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration (robolectric.properties): Robolectric's own shadows of TabHost, TabSpec,
 * TabActivity and ActivityGroup record tabs instead of running them. These empty ones let the
 * framework's own code run the tab shell and the product page's child activities. The network
 * infos it makes lack the type name that a device's carry.
 */
public class FrameworkShadows {

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(className = "android.widget.TabHost$TabSpec")
	public static class TabSpecShadow {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	/**
	 * TabActivity is an ActivityGroup, so its shadow extends the group's empty shadow and keeps
	 * the same chain down to the activity shadow.
	 */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	/** LocalActivityManager asks this; no package manager stands behind it on the host. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Answering false for every intent lets the children of a tab or group start as
			// ordinary activities.
			return false;
		}
	}

	@Implements(NetworkInfo.class)
	public static class NetworkInfoShadow extends ShadowNetworkInfo {
		@Implementation
		protected String getTypeName() {
			// The name comes from the framework's lookup for getType(), so it always agrees with
			// the numeric type the shadow reports.
			return ConnectivityManager.getNetworkTypeName(getType());
		}
	}
}
