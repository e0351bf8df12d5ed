/*
 * Remembers which renderer was starting when the app last died in a native crash, and uses that to
 * choose OpenGL or to warn on the next launch. The constructor builds a key tied to this install
 * and system build, reloads the failure bits stored under that key, and adds in Android's most
 * recent exit record. During startup, graphicsPhase tags the process state summary with the
 * renderer being tried, so a crash leaves that tag in the exit record. A finished first frame
 * clears the tag and the matching failure bits.
 */
package com.bratevex.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Detects crashes during native Vulkan/OpenGL startup and retries with OpenGL. */
public final class PhoneRendererStartup {
	/**
	 * Bit flags that are ORed together in failed; attempted holds one of them.
	 */
	private static final int VULKAN = 0x1, OPENGL = 0x2;
	public final boolean unsupported;
	private final boolean manual;
	private final Activity activity;
	private final SharedPreferences prefs;
	private String key;
	private int failed, attempted;
	public final boolean forceGL;
	public final boolean warnBeforeRetry;

	public PhoneRendererStartup(final Activity activity, final String glVersion, final String fingerprint, final boolean manual) {
		this.activity = activity;
		this.manual = manual;
		prefs = activity.getSharedPreferences("renderer_startup", Context.MODE_PRIVATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !manual) {
			try {
				final long update = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
				key = UUID.nameUUIDFromBytes((update + "/" + Build.FINGERPRINT + "/" + fingerprint).getBytes(StandardCharsets.UTF_8)).toString();
				// Stored failures count only while the key matches, so an app update, a system
				// update or a new fingerprint starts again from zero.
				failed = key.equals(prefs.getString("key", "")) ? prefs.getInt("failed", 0) : 0;
				readLastExit();
			} catch (final Exception error) { Log.w("ACRenderer", "Startup history unavailable", error); }
		}
		// Vulkan 1.1 (major << 22 | minor << 12)
		final boolean vulkan = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x401000);
		final boolean openGl3 = glVersion != null && glVersion.matches("(?:3\\.[2-9][0-9]*|[4-9]\\.[0-9]+)");
		final boolean oldOpenGl = glVersion != null && glVersion.matches("(?:[12]\\.[0-9]+|3\\.[01])");
		unsupported = oldOpenGl && (manual || !vulkan);
		// OpenGL is forced when Vulkan 1.1 is absent or when only Vulkan crashed before; with
		// failed 3 both crashed, so a Vulkan device keeps its device profile.
		forceGL = manual || openGl3 && (!vulkan || failed == VULKAN);
		// No warning when only Vulkan failed and ES 3.2 or later lets the forced OpenGL path take
		// over; for example, failed 1 with ES 3.2 gives forceGL true and no warning.
		warnBeforeRetry = !manual && failed != 0 && (failed != VULKAN || !openGl3);
		Log.i("ACRenderer", "Graphics startup: " + (forceGL ? "OpenGL" : "device profile") + ", ES=" + glVersion + ", Vulkan1.1=" + vulkan + ", previous failures=" + failed);
	}

	private void readLastExit() {
		final ActivityManager manager = activity.getSystemService(ActivityManager.class);
		for (final ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(activity.getPackageName(), 0, 16)) {
			if (!activity.getPackageName().equals(info.getProcessName())) continue;
			final byte[] state = info.getProcessStateSummary();
			if (state != null && info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
				final String last = new String(state, StandardCharsets.UTF_8);
				if (last.equals(key + "/Vulkan")) saveFailed(failed | VULKAN);
				if (last.equals(key + "/OpenGL")) saveFailed(failed | OPENGL);
			}
			// Only the newest exit of the main process is examined; older records are never read.
			break;
		}
	}

	private void saveFailed(final int value) {
		// Skips the write when nothing changed; the key is stored with the value so a later launch
		// can tell whether the count still applies.
		if (value == failed) return;
		failed = value;
		prefs.edit().putString("key", key).putInt("failed", value).apply();
	}

	/** 1 Vulkan selected, 2 OpenGL selected, 0 first frame completed. */
	public void graphicsPhase(final int phase) {
		// key stays null when the history could not be read, and then no phase is recorded.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || manual || key == null) return;
		try {
			final ActivityManager manager = activity.getSystemService(ActivityManager.class);
			if (phase == 0) {
				manager.setProcessStateSummary(null);
				// Success after a Vulkan attempt clears every failure; after OpenGL it clears only
				// the OpenGL bit and keeps a recorded Vulkan crash.
				saveFailed(attempted == VULKAN ? 0 : failed & ~attempted);
				Log.i("ACRenderer", "First game frame completed");
			} else {
				attempted = phase;
				final String summary = key + (phase == VULKAN ? "/Vulkan" : "/OpenGL");
				// If the process dies natively before phase 0, this tag is what readLastExit finds
				// on the next launch.
				manager.setProcessStateSummary(summary.getBytes(StandardCharsets.UTF_8));
				Log.i("ACRenderer", "Starting " + (phase == VULKAN ? "Vulkan" : "OpenGL"));
			}
		} catch (final RuntimeException error) { Log.w("ACRenderer", "Could not record graphics startup phase", error); }
	}
}
