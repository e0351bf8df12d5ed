/*
 * The start, left out of mvn test by its name: does Android's part for each item of -Dlaunches, in
 * order, on a device set from -Dgl, -Dvulkan, -Dmanual and -Dfingerprint (see README.md).
 */
package com.bratevex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Packs the major version into the high 16 bits and the minor into the low 16. For example,
	 * "3.2" gives 3<<16|2 = 0x30002. device writes it and start reads it, so device must run
	 * before any launch.
	 */
	private static int glEsVersion;

	@Test
	public void run() {
		// If a property is unset, the device defaults to OpenGL ES 3.2 with no Vulkan, because
		// Boolean.getBoolean returns false for a missing property.
		device(System.getProperty("gl", "3.2"), Boolean.getBoolean("vulkan"));
		// An empty or missing -Dlaunches splits into one empty item, which is not a game item, so
		// a single report launch still runs.
		for (final String item : System.getProperty("launches", "").split(",")) {
			if (item.startsWith("game:")) {
				final GameActivity game = game(System.getProperty("fingerprint", ""), Boolean.getBoolean("manual"));
				System.out.println(item + ": forceGL=" + game.startup.forceGL + ", warnBeforeRetry=" + game.startup.warnBeforeRetry
						+ ", unsupported=" + game.startup.unsupported + ", renderer=" + game.renderer);
				// Only "game:crash" ends in a native crash. Any other game item, such as
				// "game:ok", completes a first frame and then exits as the user closing it.
				if (item.equals("game:crash")) crash(game);
				else frame(game);
			} else {
				final StartupReportActivity report = start(StartupReportActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
				// This relies on StartupReportActivity showing its dialog during setup; without
				// one, the result is null.
				final AlertDialog dialog = report();
				System.out.println(item + ": " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
				// "report:copy" taps the positive button and prints the clipboard. Any other
				// non-game item taps the negative button and prints whether the activity is
				// finishing.
				final boolean copy = item.equals("report:copy");
				tap(dialog, copy ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
				System.out.println(copy ? "Clipboard:\n" + clipboard() : "Finished: " + report.isFinishing());
			}
		}
	}

	/** Sets the emulated device's OpenGL ES version, such as "3.2", and whether it has Vulkan 1.1. */
	static void device(final String gl, final boolean vulkan) {
		// gl must be "major.minor". "3" throws ArrayIndexOutOfBoundsException, and non-digits
		// throw NumberFormatException.
		final String[] version = gl.split("\\.");
		glEsVersion = Integer.parseInt(version[0]) << 16 | Integer.parseInt(version[1]);
		final FeatureInfo feature = new FeatureInfo();
		feature.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
		// This is the version GameActivity passes to hasSystemFeature. PackageManagerShadow
		// answers true only for an added feature of the same name with a version at or above the
		// one asked for.
		feature.version = 0x401000;
		if (vulkan) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(feature);
	}

	static <T extends Activity> T start(final Class<T> type, final Intent intent) {
		final ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		final ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = glEsVersion;
		// This must be set on the unstarted activity, because setup() runs onCreate, and
		// GameActivity reads getDeviceConfigurationInfo there.
		shadowOf(controller.get().getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(info);
		return controller.setup().get();
	}

	static GameActivity game(final String fingerprint, final boolean manual) {
		// GameActivity.onCreate reads these extras, with manual defaulting to false.
		return start(GameActivity.class, new Intent().putExtra("fingerprint", fingerprint).putExtra("manual", manual));
	}

	/** The game's process dies in a native crash. */
	static void crash(final GameActivity game) { exit(game, ApplicationExitInfo.REASON_CRASH_NATIVE); }

	/** The first frame completes; later the user closes the game and its process ends. */
	static void frame(final GameActivity game) {
		game.firstFrame();
		exit(game, ApplicationExitInfo.REASON_USER_REQUESTED);
	}

	/**
	 * The cast holds because Device.ActivityManagerShadow shadows ActivityManager. Its exit adds a
	 * record for the package-named process with this reason, the current time and the last summary
	 * passed to setProcessStateSummary.
	 */
	private static void exit(final GameActivity game, final int reason) {
		((Device.ActivityManagerShadow) Shadow.extract(game.getSystemService(ActivityManager.class))).exit(reason);
	}

	static AlertDialog report() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

	static void tap(final AlertDialog dialog, final int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs work the click posted, so the clipboard or the finishing
		// flag is up to date when it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CharSequence clipboard() {
		// getPrimaryClip is null if nothing was copied, and this line then throws.
		return RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText();
	}
}
