/*
 * Tests how PhoneRendererStartup picks the renderer over a run of launches. Each test sets the
 * emulated device with Launch.device and starts GameActivity launches with Launch.game. It ends
 * each launch with crash, which records a native crash exit, or with frame, which reports a first
 * frame and then records a user exit. It then checks the state of the next launch. All launches in
 * one test share the same ActivityManager exit records, so the order of these calls is the
 * scenario under test.
 */
package com.bratevex.mobile;

import static com.bratevex.mobile.Launch.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneRendererStartupTest {
	@Test
	public void vulkanCrashMakesTheNextLaunchForceOpenGlWithoutWarning() {
		device("3.2", true);
		final GameActivity first = game("f", false);
		// A first launch on a Vulkan device with no recorded exits forces nothing and starts
		// Vulkan.
		assertEquals("false,false,false,Vulkan", state(first));
		crash(first);
		// The crash happened while Vulkan was starting, so the next launch switches to OpenGL with
		// no warning.
		assertEquals("true,false,false,OpenGL", state(game("f", false)));
	}

	@Test
	public void bothRenderersCrashedKeepsTheDeviceProfileAndWarns() {
		device("3.2", true);
		crash(game("f", false));
		crash(game("f", false));
		// The first crash is under Vulkan and the second is under the forced OpenGL launch. With
		// both renderers failed, the third launch goes back to Vulkan and sets warnBeforeRetry.
		assertEquals("false,true,false,Vulkan", state(game("f", false)));
	}

	@Test
	public void withoutVulkan() {
		device("3.0", false);
		// OpenGL ES 3.0 is marked unsupported, and onCreate returns before choosing a renderer, so
		// renderer stays null.
		assertEquals("false,false,true,null", state(game("f", false)));
		device("3.2", false);
		crash(game("f", false));
		// Without Vulkan, a single OpenGL crash is enough to set the warning.
		assertEquals("true,true,false,OpenGL", state(game("f", false)));
	}

	@Test
	public void manualForcesOpenGlAndRecordsNothing() {
		device("3.2", true);
		final GameActivity manual = game("f", true);
		assertEquals("true,false,false,OpenGL", state(manual));
		crash(manual);
		// The manual launch's crash leaves no trace, so the next launch starts as if nothing had
		// happened.
		assertEquals("false,false,false,Vulkan", state(game("f", false)));
	}

	@Test
	public void firstFrameClearsWhatTheAttemptProved() {
		device("3.2", false);
		crash(game("f", false));
		frame(game("f", false));
		assertEquals("true,false,false,OpenGL", state(game("f", false)));

		// Exit records from the first half remain, so this half builds on them.
		device("3.2", true);
		crash(game("f", false));
		frame(game("f", false));
		// OpenGL's first frame keeps the Vulkan crash.
		assertEquals("true,false,false,OpenGL", state(game("f", false)));
		crash(game("f", false));
		frame(game("f", false));
		// Vulkan's first frame clears both crashes.
		assertEquals("false,false,false,Vulkan", state(game("f", false)));
	}

	@Test
	public void newFingerprintStartsFromZero() {
		device("3.2", false);
		crash(game("a", false));
		// A crash recorded under fingerprint "a" does not affect "b", which shows no warning.
		assertEquals("true,false,false,OpenGL", state(game("b", false)));
	}

	@Test
	public void onlyTheNewestExitOfTheMainProcessCounts() {
		device("3.2", true);
		crash(game("a", false));
		// An exit of another process is added after the crash and is newer, but it does not hide
		// the main process crash.
		StartupReportActivityTest.exit("com.bratevex.mobile:other", "other");
		assertEquals("true,false,false,OpenGL", state(game("a", false)));
		crash(game("b", false));
		// A newer exit of the main process with no crash reason replaces the crash, so "b" goes
		// back to Vulkan.
		StartupReportActivityTest.exit("com.bratevex.mobile", "main");
		assertEquals("false,false,false,Vulkan", state(game("b", false)));
	}

	/** forceGL,warnBeforeRetry,unsupported,renderer */
	private static String state(final GameActivity game) {
		// The field order matches the javadoc, so each assertion reads as
		// forceGL,warnBeforeRetry,unsupported,renderer.
		return game.startup.forceGL + "," + game.startup.warnBeforeRetry + "," + game.startup.unsupported + "," + game.renderer;
	}
}
