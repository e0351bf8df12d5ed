/*
 * Stand-in for the native engine's game activity: it does only what that activity does with
 * PhoneRendererStartup. It picks the renderer at launch and reports the first frame.
 */
package com.bratevex.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class GameActivity extends Activity {
	public PhoneRendererStartup startup;
	/** "Vulkan", "OpenGL", or null when no renderer started. */
	public String renderer;

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		startup = new PhoneRendererStartup(this, getSystemService(ActivityManager.class).getDeviceConfigurationInfo().getGlEsVersion(),
				getIntent().getStringExtra("fingerprint"), getIntent().getBooleanExtra("manual", false));
		if (startup.unsupported) return;
		final boolean vulkan = !startup.forceGL && getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x401000);
		renderer = vulkan ? "Vulkan" : "OpenGL";
		startup.graphicsPhase(vulkan ? 1 : 2);
	}

	/** The renderer's first frame completed. */
	public void firstFrame() { startup.graphicsPhase(0); }
}
