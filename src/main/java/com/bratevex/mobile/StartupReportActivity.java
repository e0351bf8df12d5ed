/*
 * Builds a plain-text diagnostic report and shows it in a dialog that can copy it to the
 * clipboard. The report lists the app version, device model, Android release, OpenGL ES version,
 * whether Vulkan 1.1 is advertised, and up to four recent exits of the main process. The activity
 * finishes when the dialog closes.
 */
package com.bratevex.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.text.DateFormat;
import java.util.Date;

/** Shows the device graphics capabilities and Android's recent exit reasons. */
public final class StartupReportActivity extends Activity {
	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		final StringBuilder report = new StringBuilder("AC:Unreal Mobile");
		try {
			// If the package lookup fails, the version is left out.
			report.append(' ').append(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (final PackageManager.NameNotFoundException ignored) {}
		report.append("\n").append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
		report.append(" · Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")");
		final ActivityManager manager = getSystemService(ActivityManager.class);
		// Without an ActivityManager the graphics line is skipped, and the exit section falls back
		// to the Android 11 notice even on newer versions.
		if (manager != null) {
			report.append("\nOpenGL ES ").append(manager.getDeviceConfigurationInfo().getGlEsVersion());
			// Vulkan 1.1 (major << 22 | minor << 12)
			report.append(" · Vulkan 1.1 advertised: ").append(getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x401000));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && manager != null) appendGameExits(report, manager);
		else report.append("\nAndroid exit history requires Android 11 or later.");
		final String text = report.toString();
		new AlertDialog.Builder(this)
				.setTitle("Startup report")
				.setMessage(text)
				.setPositiveButton("Copy report", (dialog, which) -> {
					final ClipboardManager clipboard = getSystemService(ClipboardManager.class);
					// Copies exactly the text shown in the dialog.
					if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("AC:Unreal startup report", text));
				})
				.setNegativeButton("Close", null)
				.setOnDismissListener(dialog -> finish())
				.show();
	}

	private void appendGameExits(final StringBuilder report, final ActivityManager manager) {
		int count = 0;
		final DateFormat dates = DateFormat.getDateTimeInstance();
		// Asks for up to 32 records but lists at most four from the main process, skipping the
		// package's other processes.
		for (final ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(getPackageName(), 0, 32)) {
			if (!getPackageName().equals(info.getProcessName())) continue;
			report.append("\n\n").append(dates.format(new Date(info.getTimestamp()))).append(" · ").append(info.getDescription());
			report.append("\nReason ").append(info.getReason()).append(", status ").append(info.getStatus());
			if (++count == 4) break;
		}
		// Also shown when records exist but none of them belong to the main process.
		if (count == 0) report.append("\nNo recent game exits recorded by Android.");
	}
}
