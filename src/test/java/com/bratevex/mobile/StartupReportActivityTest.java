/*
 * Tests StartupReportActivity's dialog: its title and message, copying it with the positive
 * button, closing with the negative one, and how many and which exits it lists. The activity is
 * started with Launch.start, and its dialog is read through Launch.report. Exit records are added
 * straight to the ActivityManager shadow by exit(), so the list's contents and order are set by
 * the test.
 */
package com.bratevex.mobile;

import static com.bratevex.mobile.Launch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class StartupReportActivityTest {
	@Test
	public void reportIsShownCopiedAndClosed() {
		device("3.2", false);
		final String shown = open();
		assertEquals("Startup report", shadowOf(report()).getTitle());
		// The message opens with the app name and version line, then a line built from
		// Build.MANUFACTURER and Build.MODEL.
		assertTrue(shown, shown.startsWith("AC:Unreal Mobile 1.0\n" + Build.MANUFACTURER + " " + Build.MODEL + " · Android "));
		assertTrue(shown, shown.endsWith("\nNo recent game exits recorded by Android."));
		// The positive button copies exactly the text that was shown.
		tap(report(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(shown, clipboard().toString());

		// report() returns the newest dialog, so this tap reaches the second activity's dialog,
		// not the first one.
		final StartupReportActivity closed = start(StartupReportActivity.class, new Intent());
		tap(report(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(closed.isFinishing());
	}

	@Test
	public void listsAtMostFourExitsOfTheMainProcess() {
		device("3.2", false);
		exit("com.bratevex.mobile:other", "other");
		// An exit of a process other than the main one counts as no exit at all.
		assertTrue(open().endsWith("\nNo recent game exits recorded by Android."));
		// Main exits are added oldest first. The report lists the four newest, main5 down to
		// main2, so main1 is dropped and "other" is never shown.
		for (final String name : new String[] {"main1", "main2", "other", "main3", "main4", "main5"})
			exit(name.equals("other") ? "com.bratevex.mobile:other" : "com.bratevex.mobile", name);
		final String shown = open();
		assertTrue(shown, shown.contains(" · main5\n") && shown.contains(" · main2\n"));
		assertFalse(shown, shown.contains("main1") || shown.contains("other") || shown.contains("No recent"));
	}

	private static String open() {
		start(StartupReportActivity.class, new Intent());
		return shadowOf(report()).getMessage().toString();
	}

	/** Android's record of an exit of the given process, newest first. */
	static void exit(final String process, final String description) {
		// Unlike Device.ActivityManagerShadow.exit, these records carry only a process name and a
		// description: no reason, timestamp or state summary.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
				.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setDescription(description).build());
	}
}
