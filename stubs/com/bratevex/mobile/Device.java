/*
 * Stand-in for the device, as Robolectric shadows: the process state summary is kept and goes into
 * the exit record when the process ends, and hasSystemFeature(name, version) answers from the
 * features set with ShadowPackageManager.addSystemAvailableFeature.
 */
package com.bratevex.mobile;

import android.app.ActivityManager;
import android.content.pm.FeatureInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;

public final class Device {
	@Implements(ActivityManager.class)
	public static class ActivityManagerShadow extends ShadowActivityManager {
		private byte[] summary;

		@Implementation
		protected void setProcessStateSummary(final byte[] state) { summary = state; }

		/** The main process ends for the given reason, such as REASON_CRASH_NATIVE; Android records the exit. */
		public void exit(final int reason) {
			addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(RuntimeEnvironment.getApplication().getPackageName())
					.setReason(reason).setTimestamp(System.currentTimeMillis()).setProcessStateSummary(summary).build());
		}
	}

	@Implements(className = "android.app.ApplicationPackageManager")
	public static class PackageManagerShadow extends ShadowApplicationPackageManager {
		@Implementation
		protected boolean hasSystemFeature(final String name, final int version) {
			final FeatureInfo[] features = getSystemAvailableFeatures();
			if (features != null) for (final FeatureInfo feature : features) if (name.equals(feature.name) && feature.version >= version) return true;
			return false;
		}
	}
}
