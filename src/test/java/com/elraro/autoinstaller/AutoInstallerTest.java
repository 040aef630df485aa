/*
 * Runs each install job end to end under Robolectric by starting the V2 activity, the V1 activity
 * or the installer service through Start with intent extras, then checking the screen text, the
 * broadcasts sent and the activity opened afterwards. Start.SystemSession holds committed sessions
 * until Start.play finishes them as succeeded or failed, per each test's flag. The SDK level and
 * the free file under PM_DATA, which some tests change, are put back after every test. The last
 * test drives the installing view's D-pad movement directly.
 */
package com.elraro.autoinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.elraro.autoinstaller.v2.AutoInstallerActivityV2;
import com.elraro.autoinstaller.v2.v.impl.view.InstallingViewImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/** One test a job of shared/JOBS.md, each started as the system starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.SystemSession.class)
public class AutoInstallerTest {
	/**
	 * Path of the APK under test, from the test.apk system property; PKG is the package name the
	 * tests expect to find in that APK.
	 */
	static final String APK = System.getProperty("test.apk");
	static final String PKG = "com.example.hello";

	/**
	 * Runs after each test so that a lowered SDK level or a filled device never reaches the next
	 * test; RulesTest also calls it from a finally block.
	 */
	@After
	public void restore() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		new File(System.getenv("PM_DATA"), "free").delete();
	}

	/** Leaves the pm stand-in's device no free space. */
	static void fillDevice() throws java.io.IOException {
		// The directory is created first because FileWriter cannot create a file in a missing
		// directory.
		new File(System.getenv("PM_DATA")).mkdirs();
		try (FileWriter free = new FileWriter(new File(System.getenv("PM_DATA"), "free"))) {
			free.write("0");
		}
	}

	static Intent started() {
		// Takes the next recorded activity start off the application shadow's queue, so each start
		// is returned once and null comes back when none remain.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String screen(Activity activity) {
		return Start.texts(activity.getWindow().getDecorView());
	}

	@Test
	public void v2InstallsBroadcastsOpensStartIntentAndFinishes() throws Exception {
		// A one-element array lets the lambda, which play calls on every loop, send the keys only
		// on its first call.
		final boolean[] pressed = { false };
		Activity activity = Start.launch(AutoInstallerActivityV2.class, true, a -> {
			if (!pressed[0]) {
				// Back and Home are ignored while the progress screen shows.
				pressed[0] = true;
				a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				a.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
				assertFalse(a.isFinishing());
				// Other keys, such as volume, are left to the system.
				assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
			}
		}, "apkfilepath", APK, "pkgName", PKG, "appName", "Hello", "versionName", "1.2",
				"doWhat", "startActivity", "startIntent", PKG + "/.MainActivity");

		// The screen must begin with the app name, then the version, then the waiting text; the
		// assertion message shows the whole screen on failure.
		assertTrue(screen(activity), screen(activity).startsWith("Hello | 1.2 | 正在安装，请稍候... | "));
		Intent success = Start.sent(DisplayScale.successAction);
		assertEquals(PKG, success.getStringExtra("pkgName"));
		// The result broadcast goes to DisplayScale.targetPackage and carries INSTALL_SUCCESS as
		// its errorReason even when nothing failed.
		Intent result = Start.sent(DisplayScale.errorAction);
		assertEquals("INSTALL_SUCCESS", result.getStringExtra("errorReason"));
		assertEquals(DisplayScale.targetPackage, result.getPackage());
		// "com.example.hello/.MainActivity" is unflattened by Start.intent into a component, so
		// the opened intent must name exactly that activity.
		assertEquals(PKG + "/.MainActivity", started().getComponent().flattenToShortString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void v2WithoutPkgNameOpensThePackageReadFromTheApk() throws Exception {
		// With no pkgName, the package must come from the APK itself; installType "1" reaches the
		// app as an int extra.
		Activity activity = Start.launch(AutoInstallerActivityV2.class, true, a -> {
		}, "apkfilepath", APK, "installType", "1");

		assertTrue(screen(activity).contains(activity.getString(R.string.install_tip_text)));
		Intent launch = started();
		assertEquals(PKG, launch.getComponent().getPackageName());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void v2FailedSessionShowsDataErrorAndBackFinishes() throws Exception {
		// Passing false makes play fail the committed session, which the app reports as
		// INSTALL_FAILED_UNKNOW on a screen that waits for Back.
		Activity activity = Start.launch(AutoInstallerActivityV2.class, false, a -> {
		}, "apkfilepath", APK, "pkgName", PKG);

		assertTrue(screen(activity).contains("数据出错，安装失败！"));
		assertEquals("INSTALL_FAILED_UNKNOW", Start.sent(DisplayScale.errorAction).getStringExtra("errorReason"));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void v2UnreadableApkShowsDataErrorAndItsButtonFinishes() throws Exception {
		Activity activity = Start.launch(AutoInstallerActivityV2.class, true, a -> {
		}, "apkfilepath", APK + ".missing", "pkgName", PKG);

		assertEquals("INSTALL_FAILED_INVALID_APK", Start.sent(DisplayScale.errorAction).getStringExtra("errorReason"));
		Button button = Start.find(activity.getWindow().getDecorView(), Button.class);
		assertEquals("返回", button.getText().toString());
		button.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void v2NoSpaceBeforeAndroid9ShowsNoSpaceErrorAndOpensSpaceManager() throws Exception {
		// SDK 27 with a device that has no free space makes the install fail for storage; the
		// button on that screen must open the manage-space action.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
		fillDevice();
		Activity activity = Start.launch(AutoInstallerActivityV2.class, true, a -> {
		}, "apkfilepath", APK, "pkgName", PKG);

		assertTrue(screen(activity).contains("空间不足，数据加载失败！"));
		assertEquals("INSTALL_FAILED_INSUFFICIENT_STORAGE",
				Start.sent(DisplayScale.errorAction).getStringExtra("errorReason"));
		Button button = Start.find(activity.getWindow().getDecorView(), Button.class);
		assertEquals("卸载应用", button.getText().toString());
		button.performClick();
		assertEquals("selsarix.intent.action.APP_STORE_MANAGE_SPACE", started().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void v1InstallsThroughPmAndOpensTheApp() throws Exception {
		// -1 means "not measured yet", so the timing is taken only once, on the first loop in
		// which the bar's runningAnim field is true.
		final long[] drawMillis = { -1 };
		Activity activity = Start.launch(AutoInstallerActivity.class, true, a -> {
			WaitingBar bar = Start.find(a.getWindow().getDecorView(), WaitingBar.class);
			if (drawMillis[0] < 0 && (boolean) ReflectionHelpers.getField(bar, "runningAnim")) {
				// The waiting animation's frames must not hold the UI thread.
				Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
				// The first draw is left untimed so that one-off work in it is not counted.
				bar.draw(canvas);
				long start = System.nanoTime();
				bar.draw(canvas);
				drawMillis[0] = (System.nanoTime() - start) / 1000000;
			}
		}, "apkfilepath", APK);

		// The V1 path installs through pm, whose copy of the APK must now be in PM_DATA.
		assertTrue(Start.stored(APK).exists());
		// A value of -1 would mean the animation never ran, so this checks both that a frame was
		// measured and that it took under 100 ms.
		assertTrue(drawMillis[0] + " ms", drawMillis[0] >= 0 && drawMillis[0] < 100);
		assertTrue(screen(activity), screen(activity).startsWith("Hello | 安装成功 | "));
		assertEquals(PKG, started().getComponent().getPackageName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void v1WithoutPathShowsInstallError() throws Exception {
		// With no extras at all, the activity must show its install error, open nothing and
		// finish.
		Activity activity = Start.launch(AutoInstallerActivity.class, true, a -> {
		});

		assertTrue(screen(activity).contains(activity.getString(R.string.install_error)));
		assertNull(started());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void serviceInstallsThenDoesWhatDaWhatSaysAndBroadcasts() throws Exception {
		// "com.example.hello.OPEN" has no slash, so Start.intent makes it an action intent, which
		// daWhat sendBroadcast sends as a broadcast.
		Start.startService(true, null, "apkfilepath", APK, "pkgName", PKG, "daWhat", "sendBroadcast",
				"startIntent", "com.example.hello.OPEN");

		assertNotNull(Start.sent("com.example.hello.OPEN"));
		assertEquals(PKG, Start.sent(DisplayScale.successAction).getStringExtra("pkgName"));
		Intent result = Start.sent(DisplayScale.errorAction);
		// The service reports success with the errorReason "SUCCESS", where the activity sends
		// "INSTALL_SUCCESS".
		assertEquals("SUCCESS", result.getStringExtra("errorReason"));
		assertEquals(DisplayScale.targetPackage, result.getPackage());
	}

	@Test
	public void serviceBroadcastsTheFailure() throws Exception {
		Start.startService(true, null, "apkfilepath", APK + ".missing", "pkgName", PKG);

		Intent result = Start.sent(DisplayScale.errorAction);
		assertEquals("INSTALL_FAILED_INVALID_APK", result.getStringExtra("errorReason"));
		assertNull(Start.sent(DisplayScale.successAction));
	}

	@Test
	public void rocketViewStepsWithDpadKeysWithin0To100() {
		DisplayScale.setScale(1f, 1f);
		// Scale 1 leaves the 1057 width unscaled; child 2 is the view whose offset the keys move.
		InstallingViewImpl view = new InstallingViewImpl(RuntimeEnvironment.getApplication(), 1);
		ViewGroup rocket = (ViewGroup) view.getChildAt(2);
		for (int i = 0; i < 3; i++) {
			view.OnClick(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		view.OnClick(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Three DOWN presses and one UP event must leave the offset at 0.15 × 1057 = 158.55 px.
		assertEquals(0.15f * 1057, rocket.getTranslationX(), 0.01f);

		for (int i = 0; i < 4; i++) {
			// Four LEFT presses, one more than the RIGHT presses, must stop the view at 0 rather
			// than move it below 0.
			view.OnClick(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(0f, rocket.getTranslationX(), 0.01f);
	}
}
